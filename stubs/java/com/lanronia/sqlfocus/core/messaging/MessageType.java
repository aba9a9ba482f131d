// Stand-in for the host program's API: the severity of a message.
package com.lanronia.sqlfocus.core.messaging;

public enum MessageType {
	ERROR, WARN, INFO
}
