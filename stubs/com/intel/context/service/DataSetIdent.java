// Stand-in for the context framework's API, which can't be had: written from BatteryJavaSource's calls.
package com.intel.context.service;

/**
 * Names the data set that a subscription feeds.
 */
public class DataSetIdent {
    public byte[] value;

    public void setValue(byte[] value) {
        this.value = value;
    }
}
