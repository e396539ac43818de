// Stand-in for the maker's org.uma.event.BusEvent (also named org.uma.event.EventMessage, callers point
// here): the payload posted on the lock-screen EventBus.
package org.uma.event;

public class BusEvent {
    public int type;
    public Object data;

    public BusEvent() {
    }

    public BusEvent(int type, Object data) {
        this.type = type;
        this.data = data;
    }
}
