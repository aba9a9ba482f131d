// Stand-in for the host program's API: something that messages can be sent through.
package com.lanronia.sqlfocus.core.messaging;

public interface IMessenger {

	MessagingDelegate getMessagingDelegate();
}
