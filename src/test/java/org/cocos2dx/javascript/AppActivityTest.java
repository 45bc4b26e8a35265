/*
 * Checks that launching AppActivity binds it in JsBridge and asks for fine location, coarse
 * location and audio recording, in that order.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;

public class AppActivityTest extends AppTestBase {

    @Test
    public void startAttachesBridgeAndRequestsPermissions() {
        assertSame(activity, JsBridge.activity());
        assertArrayEquals(new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO
        }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
