/*
 * Declares an empty abstract base type with no members or behavior.
 */
package org.galvalor.sdk.base;

public abstract class SdkBase {
}
