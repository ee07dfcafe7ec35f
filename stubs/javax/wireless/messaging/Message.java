package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: the message type
 * that GameLauncher creates and sends.
 */
public interface Message {
}
