/*
 * Carries no data; LockerMainView posts one on the default EventBus each time it is constructed.
 */
package org.galvalor.sdk.event;

public final class ResetEvent {
}
