/*
 * Stand-in for the SMS network behind the JSR-120 message URLs the program opens. Their scheme is
 * the start of the address format the table gives (packed 399547, a neutral "elh://" there), and
 * MicroEmulator's Connector.open looks up org.microemu.cldc.<scheme>.Connection. This one opens a
 * MessageConnection that sends nothing over the air but appends each message it sends, one line
 * "address<TAB>text", to the file named by the system property "sms.outbox" (default
 * sms-outbox.txt), where a test or a person can read it.
 */
package org.microemu.cldc.elh;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private String url;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.url = name;
        return connection;
    }

    public Message newMessage(String type) {
        // The type is ignored and a text message always comes back; WMA throws
        // IllegalArgumentException for an unknown type.
        Text message = new Text();
        message.setAddress(url);
        return message;
    }

    public void send(Message message) throws IOException {
        if (url == null) {
            throw new IOException("closed");
        }
        if (message.getAddress() == null) {
            throw new IllegalArgumentException("no address");
        }
        String text = message instanceof TextMessage ? ((TextMessage) message).getPayloadText() : "";
        Writer out = new OutputStreamWriter(
                new FileOutputStream(System.getProperty("sms.outbox", "sms-outbox.txt"), true), "UTF-8");
        try {
            out.write(message.getAddress() + "\t" + text + "\n");
        } finally {
            out.close();
        }
    }

    public void close() {
        url = null;
    }

    static final class Text implements TextMessage {
        private String address;
        private String text;

        public void setAddress(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public String getPayloadText() {
            return text;
        }
    }
}
