package com.lanronia.sqlfocus.datacollection.heartbeat;

import com.lanronia.sqlfocus.datacollection.collector.ResultRow;

import java.util.List;

/**
 * Receives lifecycle and snapshot events from a heartbeat; each call passes the heartbeat that
 * raised it.
 */
public interface ISnapshotListener {
	
	/***
	 * Notifies listener that heartbeat terminated gracefully.
	 * @param heartbeat
	 */
	public void heartbeatFinished(IHeartbeat heartbeat);
	
	/***
	 * Takes notice of a snapshot failure
	 * @param heartbeat 
	 * @param query
	 * @param e
	 */
	public void snapshotFailed(IHeartbeat heartbeat, String query, Throwable e);
	
	/**
	 * Called once a snapshot is taken correctly. To be used
	 * in the first collection process. 
	 * @param rowsCaptured List containing the collected 
	 *   values.
	 */
	public void initSnapshotTaken(IHeartbeat heartbeat, List<ResultRow> rowsCaptured);
}
