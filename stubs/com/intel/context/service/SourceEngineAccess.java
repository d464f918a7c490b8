// Stand-in for the context framework's API, which can't be had: written from BatteryJavaSource's calls.
package com.intel.context.service;

/**
 * The host's access to its engine, handed to a source's init.
 */
public interface SourceEngineAccess {
}
