package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for JSR-120 (Wireless Messaging API), which no registry serves: the connection that
 * Connector.open("sms://...") returns on a phone with messaging.
 */
public interface MessageConnection extends Connection {
	/**
	 * Lacks JSR-120's receive, listeners and binary messages.
	 */
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
