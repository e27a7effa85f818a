package javax.wireless.messaging;

/** Stand-in for JSR-120 (Wireless Messaging API), which no registry serves: a message. */
public interface Message {
}
