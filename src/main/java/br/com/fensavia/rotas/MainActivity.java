/*
 * Hosts the Capacitor web app and keeps the screen on while it runs. It exposes a native location
 * bridge to page script as "PedeumLocation", and at startup asks for any location permissions not
 * yet granted, plus notification permission on Android 13 and later. The bridge calls
 * requestRoutesRuntimePermissions again whenever a position is requested without permission.
 */
package br.com.fensavia.rotas;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {
    private static final int ROUTES_PERMISSIONS_REQUEST = 7301;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // If the bridge or its WebView is missing, the page simply gets no PedeumLocation object.
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().addJavascriptInterface(new PedeumLocationBridge(this), "PedeumLocation");
        }

        requestRoutesRuntimePermissions();
    }

    public void requestRoutesRuntimePermissions() {
        List<String> permissions = new ArrayList<>();
        addPermissionIfNeeded(permissions, Manifest.permission.ACCESS_FINE_LOCATION);
        addPermissionIfNeeded(permissions, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            addPermissionIfNeeded(permissions, Manifest.permission.POST_NOTIFICATIONS);
        }
        // Only permissions still missing are requested, and no prompt is shown once all are
        // granted.
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), ROUTES_PERMISSIONS_REQUEST);
        }
    }

    private void addPermissionIfNeeded(List<String> permissions, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(permission);
        }
    }

}
