/*
 * Checks that ViewerSdkService is declared exported, so other apps may bind to it, and that
 * binding it by explicit package and class name under Robolectric returns its SdkBinder.
 */
package com.adobe.dps.sdk;

import static org.junit.Assert.assertTrue;

import bravimex.hub.AppTestBase;

import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.ComponentName;

import org.junit.Test;
import org.robolectric.Robolectric;

/** An SDK client binds to the viewer's exported service and gets its binder. */
public class ViewerSdkServiceTest extends AppTestBase {

    @Test
    public void sdkClientBindsAndGetsTheBinder() throws Exception {
        ServiceInfo declared = app().getPackageManager().getServiceInfo(new ComponentName(app(), ViewerSdkService.class), 0);
        assertTrue(declared.exported);

        Intent bind = new Intent().setClassName("bravimex.hub", ViewerSdkService.class.getName());
        // create() runs onCreate first, as the system does before any onBind.
        ViewerSdkService service = Robolectric.buildService(ViewerSdkService.class, bind).create().get();
        assertTrue(service.onBind(bind) instanceof ViewerSdkService.SdkBinder);
    }
}
