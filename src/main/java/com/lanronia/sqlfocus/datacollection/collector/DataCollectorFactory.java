/*
 * Makes a new DataCollector on each getInstance call, while allowing one factory per class: the
 * first constructor call stores itself in the static singleton field, and any later construction
 * throws a RuntimeException.
 */
package com.lanronia.sqlfocus.datacollection.collector;

import com.lanronia.sqlfocus.core.datacollection.IDataCollector;
import com.lanronia.sqlfocus.core.datacollection.IDataCollectorFactory;

/**
 * A factory class for the DataCollector.
 * 
 * @see IDataCollector
 */
public class DataCollectorFactory implements IDataCollectorFactory {

    private static IDataCollectorFactory singleton;

    public DataCollectorFactory() {
        if (singleton == null) {
            singleton = this;
        } else {
            throw new RuntimeException();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lanronia.sqlfocus.core.datacollection.IDataCollectorFactory#
     * getInstance()
     */
    @Override
    public IDataCollector getInstance() {
        return new DataCollector();
    }

}
