/*
 * Checks how GpsHelper reports a position to JS. The boolean picks the target: true gives
 * CallLobbyFunc and false gives CallTableFunc, each with 'UpdateGPS' and a JSON string. A last
 * known GPS fix plus a geocoded address gives code 0, and the address comes out as 北京市东城区, with
 * the equal admin area and locality appearing once. Without permission it asks for permission
 * again and reports the no-location error; with no provider enabled it first sends
 * CallOpenGPS('1') and then reports the same error.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

public class GpsHelperTest extends AppTestBase {

    /**
     * Ends with the closing quote and parenthesis, so a test only prepends the call name and
     * 'UpdateGPS',.
     */
    private static final String NO_LOCATION =
        "'{\"berror\":true,\"code\":-1,\"address\":\"\",\"msg\":\"no location\"}')";

    private LocationManager locationManager() {
        // Grants fine location first, so tests that use this get past the permission check to the
        // provider checks; the permission test does not call it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /** GpsHelper makes its own Geocoder, so the address is given to every instance. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        /**
         * Static, because the shadow stands for every Geocoder instance; a test sets it before
         * calling GpsHelper.
         */
        static Address address;

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = FixedGeocoder.class)
    public void positionAndAddressReachLobby() throws Exception {
        LocationManager lm = locationManager();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLongitude(116.5);
        loc.setLatitude(39.75);
        loc.setTime(1);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
        Address ad = new Address(Locale.CHINA);
        ad.setAdminArea("北京市");
        ad.setLocality("北京市");
        ad.setSubLocality("东城区");
        FixedGeocoder.address = ad;

        GpsHelper.request(true);
        assertEquals("CallLobbyFunc('UpdateGPS','{\"berror\":false,\"code\":0,\"longitude\":116.5,"
            + "\"latitude\":39.75,\"address\":\"北京市东城区\",\"msg\":\"success\"}')",
            awaitScript("CallLobbyFunc"));
    }

    @Test
    public void withoutPermissionAsksForItAndReportsError() throws Exception {
        // Taken before the call; a different request object afterwards shows that GpsHelper asked
        // for permission again.
        ShadowActivity.PermissionsRequest atStart = shadowOf(activity).getLastRequestedPermission();
        GpsHelper.request(false);
        assertEquals("CallTableFunc('UpdateGPS'," + NO_LOCATION, awaitScript("CallTableFunc"));
        assertNotSame(atStart, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void withoutProviderAsksToOpenGps() throws Exception {
        LocationManager lm = locationManager();
        for (String p : lm.getAllProviders()) {
            shadowOf(lm).setProviderEnabled(p, false);
        }
        GpsHelper.request(true);
        assertEquals("CallLobbyFunc('UpdateGPS'," + NO_LOCATION, awaitScript("CallLobbyFunc"));
        // The open-GPS prompt is the first script, sent before the error result.
        assertEquals("CallOpenGPS('1')", scripts().get(0));
    }
}
