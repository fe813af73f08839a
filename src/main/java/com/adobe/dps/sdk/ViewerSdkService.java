package com.adobe.dps.sdk;

import bravimex.hub.MainApplication;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The viewer's bound SDK service. Clients that bind to it receive an {@link SdkBinder}.
 */
public class ViewerSdkService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        DpsLog.d(DpsLogCategory.SDK, "onBind: %s", intent);
        return new SdkBinder();
    }

    /**
     * The binder handed to SDK clients; it is injected from the application graph.
     */
    public class SdkBinder extends Binder {
        public SdkBinder() {
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }
    }
}
