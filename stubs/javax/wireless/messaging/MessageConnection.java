/*
 * Stand-in for JSR-120 javax.wireless.messaging.MessageConnection.
 */
package javax.wireless.messaging;

import java.io.IOException;

/**
 * This stub lacks JSR-120's receive and listener methods.
 */
public interface MessageConnection extends javax.microedition.io.Connection {
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
