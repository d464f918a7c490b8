// Stand-in for the context framework's API, which can't be had: written from BatteryJavaSource's calls.
package com.intel.context.service;

/**
 * Handed in by the host with each subscription; takes the source's updates.
 */
public interface SourcePublisher {
    void publishContextUpdate(DataSetIdent dataSet, Item item);
}
