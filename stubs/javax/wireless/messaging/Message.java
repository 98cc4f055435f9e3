/*
 * Stand-in for JSR-120 javax.wireless.messaging.Message (no registry serves the WMA API).
 */
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);

    String getAddress();
}
