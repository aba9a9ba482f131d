/*
 * Keeps the most recently constructed plugin instance in a static field so getDefault can return
 * it.
 */
package com.lanronia.sqlfocus.datacollection;

import org.eclipse.core.runtime.Plugin;

public class DataCollectionPlugin extends Plugin {

    private static DataCollectionPlugin plugin;

    public DataCollectionPlugin() {
        plugin = this;
    }

    public static DataCollectionPlugin getDefault() {
        return plugin;
    }
}
