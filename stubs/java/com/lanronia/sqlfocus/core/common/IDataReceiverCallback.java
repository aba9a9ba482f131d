// Stand-in for the host program's API: told by a receiver whether it took the data handed to it.
package com.lanronia.sqlfocus.core.common;

public interface IDataReceiverCallback {

	void receive(boolean success, Throwable throwable);
}
