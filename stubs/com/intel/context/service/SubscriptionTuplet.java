// Stand-in for the context framework's API, which can't be had: written from BatteryJavaSource's calls.
package com.intel.context.service;

/**
 * One subscription's options, a JSON object.
 */
public class SubscriptionTuplet {
    public String options;
}
