/*
 * Gives page JavaScript a one-shot current position from the Android LocationManager.
 * requestCurrentPosition moves to the main thread and checks permission and enabled providers. It
 * then listens on every enabled provider, keeping the best fix seen together with recent cached
 * fixes. It finishes when the best fix is within goodAccuracy or when timeoutMs elapses. Each
 * request ends with one JSON result, with ok true or false, passed with its callback id to
 * window.__pedeumLocationResolve.
 */
package br.com.fensavia.rotas;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class PedeumLocationBridge {
    /**
     * Defaults in metres and milliseconds, used when the options JSON omits a key.
     */
    private static final float DEFAULT_GOOD_ACCURACY_METERS = 35f;
    private static final float DEFAULT_MAX_ACCURACY_METERS = 120f;
    private static final long DEFAULT_TIMEOUT_MS = 22000L;
    private static final long DEFAULT_MAX_AGE_MS = 15000L;

    private final MainActivity activity;
    private final LocationManager locationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PedeumLocationBridge(MainActivity activity) {
        this.activity = activity;
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    @JavascriptInterface
    public boolean isAvailable() {
        return locationManager != null;
    }

    /**
     * WebView calls JavascriptInterface methods on a background thread, so the work is posted to
     * the main looper. Listeners and the timeout also run there.
     */
    @JavascriptInterface
    public void requestCurrentPosition(String callbackId, String optionsJson) {
        mainHandler.post(() -> requestCurrentPositionOnMain(callbackId, optionsJson));
    }

    private void requestCurrentPositionOnMain(String callbackId, String optionsJson) {
        // Permission is requested again, but this call still fails at once, so the page must retry
        // after the user answers.
        if (!hasLocationPermission()) {
            activity.requestRoutesRuntimePermissions();
            sendError(callbackId, "GPS sem permissao. Autorize localizacao precisa para o Rotas FensaVia.");
            return;
        }
        if (locationManager == null || !isAnyProviderEnabled()) {
            sendError(callbackId, "GPS desligado no celular. Ative a localizacao do aparelho.");
            return;
        }

        JSONObject options = parseOptions(optionsJson);
        // Options are clamped: the timeout is at least 6 s, the max age is not negative,
        // goodAccuracy is at least 5 m, and maxAccuracy is never below goodAccuracy. For example,
        // {"goodAccuracy":50,"maxAccuracy":20} gives 50 and 50.
        long timeoutMs = Math.max(6000L, options.optLong("timeoutMs", DEFAULT_TIMEOUT_MS));
        long maxAgeMs = Math.max(0L, options.optLong("maxAgeMs", DEFAULT_MAX_AGE_MS));
        float goodAccuracy = Math.max(5f, (float) options.optDouble("goodAccuracy", DEFAULT_GOOD_ACCURACY_METERS));
        float maxAccuracy = Math.max(goodAccuracy, (float) options.optDouble("maxAccuracy", DEFAULT_MAX_ACCURACY_METERS));
        final boolean freshOnly = options.optBoolean("fresh", true);

        // Captured locals must be effectively final, so the best fix and the finish runnable live
        // in one-element arrays. finished makes the finish body run once, even though both a good
        // fix and the timeout invoke it.
        final AtomicBoolean finished = new AtomicBoolean(false);
        final Location[] best = new Location[]{freshOnly ? null : bestLastKnownLocation(maxAgeMs)};
        final List<LocationListener> listeners = new ArrayList<>();
        final Runnable[] finishHolder = new Runnable[1];

        finishHolder[0] = () -> {
            if (!finished.compareAndSet(false, true)) return;
            for (LocationListener listener : listeners) {
                try {
                    locationManager.removeUpdates(listener);
                } catch (SecurityException ignored) {
                }
            }
            Location location = best[0];
            // No fix gives an error. A fix less precise than maxAccuracy gives an error quoting
            // its rounded radius. A fix with no accuracy value is still sent.
            if (location == null || !location.hasAccuracy() || location.getAccuracy() > maxAccuracy) {
                if (location == null || location.hasAccuracy()) {
                    sendError(callbackId, "Nao consegui fixar GPS preciso. Va para area aberta e tente novamente. Precisao atual: " + (location == null || !location.hasAccuracy() ? "indisponivel" : Math.round(location.getAccuracy()) + "m") + ".");
                    return;
                }
            }
            sendLocation(callbackId, location);
        };

        for (String provider : enabledProviders()) {
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(@NonNull Location location) {
                    if (location == null || finished.get()) return;
                    if (isBetterLocation(location, best[0])) {
                        best[0] = location;
                    }
                    Location current = best[0];
                    // Early finish depends on the best fix so far. With goodAccuracy 35, a 30 m
                    // fix ends the wait at once, while 40 m keeps listening until the timeout.
                    if (current != null && current.hasAccuracy() && current.getAccuracy() <= goodAccuracy) {
                        finishHolder[0].run();
                    }
                }

                @Override
                public void onProviderDisabled(@NonNull String provider) {
                }

                @Override
                public void onProviderEnabled(@NonNull String provider) {
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };
            listeners.add(listener);
            try {
                // Zero minimum time and distance request every update, delivered on the main
                // looper alongside finish.
                locationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
            } catch (SecurityException ignored) {
            }
        }

        // Cached fixes within maxAgeMs are merged even when fresh is true, so a recent cached fix
        // can become the result. It cannot trigger early finish, though.
        Location cached = bestLastKnownLocation(maxAgeMs);
        if (isBetterLocation(cached, best[0])) {
            best[0] = cached;
        }

        // The timeout is never cancelled; after an early finish it runs and stops at the finished
        // check.
        mainHandler.postDelayed(finishHolder[0], timeoutMs);
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isAnyProviderEnabled() {
        for (String provider : enabledProviders()) {
            if (provider != null) return true;
        }
        return false;
    }

    /**
     * Providers are checked in the order GPS, network, passive, and one whose check throws is left
     * out.
     */
    private List<String> enabledProviders() {
        List<String> providers = new ArrayList<>();
        addProviderIfEnabled(providers, LocationManager.GPS_PROVIDER);
        addProviderIfEnabled(providers, LocationManager.NETWORK_PROVIDER);
        addProviderIfEnabled(providers, LocationManager.PASSIVE_PROVIDER);
        return providers;
    }

    private void addProviderIfEnabled(List<String> providers, String provider) {
        try {
            if (locationManager != null && locationManager.isProviderEnabled(provider)) {
                providers.add(provider);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * With maxAgeMs 0 the age filter is off. A fix timestamped in the future counts as age 0.
     */
    private Location bestLastKnownLocation(long maxAgeMs) {
        long now = System.currentTimeMillis();
        Location best = null;
        for (String provider : enabledProviders()) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location == null) continue;
                long age = Math.max(0L, now - location.getTime());
                if (maxAgeMs > 0 && age > maxAgeMs) continue;
                if (isBetterLocation(location, best)) {
                    best = location;
                }
            } catch (SecurityException ignored) {
            }
        }
        return best;
    }

    /**
     * When both fixes have accuracy and the values differ, the smaller radius wins. Otherwise a
     * fix with accuracy beats one without, and ties go to the newer timestamp. For example, 20 m
     * beats 40 m regardless of time, and of two 30 m fixes the later one wins.
     */
    private boolean isBetterLocation(Location candidate, Location currentBest) {
        if (candidate == null) return false;
        if (currentBest == null) return true;
        boolean candidateHasAccuracy = candidate.hasAccuracy();
        boolean bestHasAccuracy = currentBest.hasAccuracy();
        if (candidateHasAccuracy && bestHasAccuracy && candidate.getAccuracy() != currentBest.getAccuracy()) {
            return candidate.getAccuracy() < currentBest.getAccuracy();
        }
        if (candidateHasAccuracy != bestHasAccuracy) {
            return candidateHasAccuracy;
        }
        return candidate.getTime() > currentBest.getTime();
    }

    /**
     * Null or malformed JSON yields an empty object, so every option takes its default.
     */
    private JSONObject parseOptions(String optionsJson) {
        try {
            return new JSONObject(optionsJson == null ? "{}" : optionsJson);
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    private void sendLocation(String callbackId, Location location) {
        try {
            JSONObject result = new JSONObject();
            result.put("ok", true);
            result.put("lat", location.getLatitude());
            result.put("lng", location.getLongitude());
            // Rounded to whole metres with a floor of 1, so 0.4 m becomes 1; 99999 marks a fix
            // with no accuracy.
            result.put("accuracy", location.hasAccuracy() ? Math.max(1, Math.round(location.getAccuracy())) : 99999);
            result.put("provider", location.getProvider());
            result.put("time", location.getTime());
            result.put("age_ms", Math.max(0L, System.currentTimeMillis() - location.getTime()));
            sendPayload(callbackId, result);
        } catch (Exception error) {
            // JSONObject.put throws on NaN or infinite doubles, which ends up here.
            sendError(callbackId, "GPS retornou dados invalidos.");
        }
    }

    private void sendError(String callbackId, String message) {
        try {
            JSONObject result = new JSONObject();
            result.put("ok", false);
            result.put("error", message);
            sendPayload(callbackId, result);
        } catch (Exception ignored) {
        }
    }

    private void sendPayload(String callbackId, JSONObject result) {
        // Without a WebView the result is silently dropped.
        WebView webView = activity.getBridge() != null ? activity.getBridge().getWebView() : null;
        if (webView == null) return;
        // The result JSON is quoted as a string, so the page receives text it must parse. The
        // guard skips the call when window.__pedeumLocationResolve is undefined.
        String script = "window.__pedeumLocationResolve && window.__pedeumLocationResolve("
                + JSONObject.quote(callbackId == null ? "" : callbackId)
                + ","
                + JSONObject.quote(result.toString())
                + ");";
        // evaluateJavascript must run on the WebView's thread, hence the post.
        webView.post(() -> webView.evaluateJavascript(script, null));
    }
}
