/*
 * Drives PedeumLocationBridge through a real MainActivity under Robolectric, simulating location
 * fixes and reading the bridge's reply from the last script run in the WebView. Each test grants
 * permissions and starts the activity, calls requestCurrentPosition and advances the main looper.
 * It then checks whether a reply arrived and what it holds. Together the tests cover an immediate
 * answer for an accurate fix, the best fix sent at the timeout, error texts, missing or malformed
 * options, and clamped options combined with cached fixes.
 */
package br.com.fensavia.rotas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PedeumLocationBridgeTest {
    private static final String GPS = LocationManager.GPS_PROVIDER;
    private static final String NETWORK = LocationManager.NETWORK_PROVIDER;

    private MainActivity activity;
    private PedeumLocationBridge bridge;
    private ShadowLocationManager locations;

    /**
     * Permissions are granted before the activity is built, so its start-up permission check
     * already sees them. The bridge is the object the activity registered on the WebView under
     * "PedeumLocation".
     */
    private void start(String... grantedPermissions) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(grantedPermissions);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (PedeumLocationBridge) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("PedeumLocation");
        locations = shadowOf(activity.getSystemService(LocationManager.class));
    }

    /** Runs the main looper for waitMs and returns the page's answer to callbackId, or null if none came yet. */
    private JSONObject answer(String callbackId, long waitMs) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMs));
        String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        // The reply is a call to a page resolver whose second argument is a JSON string literal.
        // JSONTokener unquotes that literal, and the resulting text is parsed again as the result
        // object.
        String call = "window.__pedeumLocationResolve && window.__pedeumLocationResolve(" + JSONObject.quote(callbackId) + ",";
        if (script == null || !script.startsWith(call)) return null;
        return new JSONObject((String) new JSONTokener(script.substring(call.length())).nextValue());
    }

    /**
     * The first zero-wait idle runs the work that requestCurrentPosition posted, so the bridge is
     * listening before any fix is simulated.
     */
    private JSONObject request(String callbackId, String options, Location... fixes) throws Exception {
        bridge.requestCurrentPosition(callbackId, options);
        answer(callbackId, 0);
        for (Location fix : fixes) {
            locations.simulateLocation(fix);
        }
        return answer(callbackId, 0);
    }

    /**
     * Every fix has the same coordinates; only the provider, accuracy and time differ between
     * tests.
     */
    private static Location fix(String provider, float accuracy, long time) {
        Location location = new Location(provider);
        location.setLatitude(-23.5505);
        location.setLongitude(-46.6333);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    @Test
    public void aFixWithinGoodAccuracyAnswersAtOnceAndLaterFixesChangeNothing() throws Exception {
        start(Manifest.permission.ACCESS_FINE_LOCATION);
        // No timeoutMs is given, so with the default options a 12.4 m GPS fix produces a reply at
        // once, and its accuracy reads back as 12.
        JSONObject result = request("a", "{}", fix(GPS, 12.4f, 1000L));

        assertTrue(result.getBoolean("ok"));
        assertEquals(-23.5505, result.getDouble("lat"), 1e-9);
        assertEquals(-46.6333, result.getDouble("lng"), 1e-9);
        assertEquals(12, result.getInt("accuracy"));
        assertEquals(GPS, result.getString("provider"));
        // A later and more accurate network fix must not trigger a second reply; the last
        // evaluated script stays the same.
        locations.simulateLocation(fix(NETWORK, 3f, 2000L));
        assertEquals(result.toString(), answer("a", 0).toString());
    }

    @Test
    public void atTheTimeoutTheBestFixWithinMaxAccuracyIsSentOrTheErrorSaysWhy() throws Exception {
        start(Manifest.permission.ACCESS_FINE_LOCATION);
        String options = "{\"timeoutMs\":6000}";

        // None of the 90, 60 or 80 m fixes triggers an early reply. After exactly 6000 ms the 60 m
        // network fix wins, even though it is not the newest fix.
        assertNull(request("best", options, fix(GPS, 90f, 1000L), fix(NETWORK, 60f, 1000L), fix(GPS, 80f, 2000L)));
        assertNull(answer("best", 5999));
        JSONObject best = answer("best", 1);
        assertTrue(best.getBoolean("ok"));
        assertEquals(60, best.getInt("accuracy"));
        assertEquals(NETWORK, best.getString("provider"));

        // A lone 150.4 m fix is still not accepted at the timeout, and the error text reports it
        // rounded to 150m.
        request("coarse", options, fix(GPS, 150.4f, 1000L));
        assertEquals("Nao consegui fixar GPS preciso. Va para area aberta e tente novamente. Precisao atual: 150m.",
                answer("coarse", 6000).getString("error"));

        // With no fix at all, the error says the current accuracy is unavailable.
        request("none", options);
        assertTrue(answer("none", 6000).getString("error").endsWith("Precisao atual: indisponivel."));

        // A fix that carries no accuracy value is still sent, with its accuracy reported as 99999.
        Location withoutAccuracy = fix(GPS, 0f, 1000L);
        withoutAccuracy.removeAccuracy();
        request("unknown", options, withoutAccuracy);
        assertEquals(99999, answer("unknown", 6000).getInt("accuracy"));
    }

    @Test
    public void withoutPermissionItSaysSoAndAsksAgain() throws Exception {
        // No permission is granted here, so atStart is the request made at launch. The bridge call
        // must then make a new, different request.
        start();
        ShadowActivity.PermissionsRequest atStart = shadowOf(activity).getLastRequestedPermission();

        JSONObject result = request("a", "{}");

        assertFalse(result.getBoolean("ok"));
        assertTrue(result.getString("error").startsWith("GPS sem permissao."));
        assertNotSame(atStart, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void withEveryProviderOffItSaysTheGpsIsOff() throws Exception {
        // Coarse permission passes the permission check, which leaves the disabled providers as
        // the only cause of the error.
        start(Manifest.permission.ACCESS_COARSE_LOCATION);
        locations.setProviderEnabled(GPS, false);
        locations.setProviderEnabled(NETWORK, false);
        locations.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);

        assertTrue(request("a", "{}").getString("error").startsWith("GPS desligado no celular."));
    }

    @Test
    public void nullOrMalformedOptionsTakeTheDefaults() throws Exception {
        start(Manifest.permission.ACCESS_FINE_LOCATION);
        // String.valueOf turns the null option into the callback id "null". For both inputs
        // nothing arrives by 21999 ms, and the 36 m fix arrives at 22000 ms, which is the default
        // timeout.
        for (String options : new String[]{null, "{not json"}) {
            String callbackId = String.valueOf(options);
            assertNull(request(callbackId, options, fix(GPS, 36f, 1000L)));
            assertNull(answer(callbackId, 21999));
            assertEquals(36, answer(callbackId, 1).getInt("accuracy"));
        }
    }

    @Test
    public void optionsAreClampedAndARecentCachedFixIsACandidate() throws Exception {
        // The reply comes at 6000 ms rather than after the requested 1000 ms, and the 40 m cached
        // network fix is sent even though maxAccuracy asks for 10. The fresh cached network fix is
        // used, while the 60-second-old GPS fix with 10 m accuracy is not chosen.
        start(Manifest.permission.ACCESS_FINE_LOCATION);
        locations.setProviderEnabled(NETWORK, true);
        long now = System.currentTimeMillis();
        locations.setLastKnownLocation(GPS, fix(GPS, 10f, now - 60000L));
        locations.setLastKnownLocation(NETWORK, fix(NETWORK, 40f, now));

        assertNull(request("a", "{\"timeoutMs\":1000,\"goodAccuracy\":50,\"maxAccuracy\":10}"));
        assertNull(answer("a", 5999));
        JSONObject result = answer("a", 1);
        assertEquals(40, result.getInt("accuracy"));
        assertEquals(NETWORK, result.getString("provider"));
    }
}
