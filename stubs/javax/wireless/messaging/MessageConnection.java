package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: the members that
 * GameLauncher calls. Nothing here opens one: MicroEmulator has no sms: connection, so
 * Connector.open refuses every payment and the copy stays unpaid.
 */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
