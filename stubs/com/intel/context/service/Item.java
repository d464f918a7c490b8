// Stand-in for the context framework's API, which can't be had: written from BatteryJavaSource's calls.
package com.intel.context.service;

/**
 * One update that a source publishes: its value and the data set it belongs to.
 */
public class Item {
    public String value;
    public DataSetIdent dataSet;
}
