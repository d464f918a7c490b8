// Stand-in for the context framework's API, which can't be had: written from BatteryJavaSource's calls.
package com.intel.context.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A source that the framework's host loads as an Android service, initialises and subscribes.
 */
public abstract class SourceAccessService extends Service {

    public abstract void init(SourceEngineAccess engineAccess);

    public abstract boolean activateContext(SubscriptionTuplet subscriptionTuplet,
            DataSetIdent dataSetIdent, SourcePublisher sourcePublisher) throws CFException;

    public abstract boolean deactivateContext(DataSetIdent ds) throws CFException;

    public abstract void updateContext();

    /**
     * The host calls the source directly, not through a binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
