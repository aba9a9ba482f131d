// Stand-in for the host program's API: a message for the user of a session.
package com.lanronia.sqlfocus.core.messaging;

public interface IMessage {

	String getText();

	MessageType getType();

	Throwable getThrowable();
}
