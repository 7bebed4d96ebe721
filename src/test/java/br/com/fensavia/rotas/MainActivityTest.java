/*
 * Checks that launching MainActivity loads the local app page into the bridge WebView, keeps the
 * screen on, registers the location bridge and asks for permissions only when they are not yet
 * granted.
 */
package br.com.fensavia.rotas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void installWebView() {
        // Robolectric's WebView shadow needs a current WebView package set before the activity
        // builds its WebView, so each test registers one first.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    @Test
    public void startLoadsAppKeepsScreenOnAddsBridgeAndAsksPermissions() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        WebView webView = activity.getBridge().getWebView();
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        // Tests the single keep-screen-on bit in the window flags, since other flags may be set as
        // well.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(shadowOf(webView).getJavascriptInterface("PedeumLocation") instanceof PedeumLocationBridge);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The first launch has no permissions granted, so it must request location and
        // notification permissions together under this request code.
        assertEquals(7301, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);

        // With all three permissions granted, a second launch must still load the page but must
        // not request anything.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://localhost", shadowOf(second.getBridge().getWebView()).getLastLoadedUrl());
        assertNull(shadowOf(second).getLastRequestedPermission());
    }
}
