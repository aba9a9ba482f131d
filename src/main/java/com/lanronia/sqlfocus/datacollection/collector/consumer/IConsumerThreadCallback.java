package com.lanronia.sqlfocus.datacollection.collector.consumer;

/**
 * This interface represents a callback for the consumer threads.
 * 
 */
public interface IConsumerThreadCallback {

	/**
	 * Called when a consumer thread has stopped consuming and is completely finished with
	 * its work.
	 * @param consumerThread
	 */
	void consumerThreadFinished(AbstractConsumerThread consumerThread);
}
