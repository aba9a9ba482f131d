package com.lanronia.sqlfocus.datacollection.heartbeat;

import com.lanronia.sqlfocus.core.common.IDataReceiverCallback;
import com.lanronia.sqlfocus.core.configuration.CollectionType;
import com.lanronia.sqlfocus.core.configuration.ICollectSQL;

/**
 * A heartbeat is run as a Runnable and also receives data callbacks.
 */
public interface IHeartbeat extends Runnable, IDataReceiverCallback{

	/**
	 * Checks if this heartbeat thread is in running state.
	 * @return <code>True</code> if the thread is running, otherwise
	 *   <code>False</code>.
	 */
	public boolean isRunning();
	
	/**
	 * Finishes the execution of this heartbeat thread.
	 */
	public void finish();
	
	/**
	 * Gets the interval period for consecutive thread executions.
	 * @return The interval period.
	 */
	public long getInterval();
	
	/**
	 * Gets the delta time since the last time the heartbeat 
	 * was executed.
	 * @return The time delta between the last executions of the 
	 *   heartbeat thread.
	 */
	public long getLastPulseTimeInterval();
	
	/**
	 * Gets the collection type of the heartbeat. 
	 * @return The collection type.
	 */
	public CollectionType getCollectionType();
	
	/**
	 * Gets the configuration under which this heartbeat is running.
	 * @return The utilized configuration.
	 */
    public ICollectSQL getCollectSQL();
}
