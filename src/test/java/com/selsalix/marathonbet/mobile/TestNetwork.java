package com.selsalix.marathonbet.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** Test helpers: the device's network state, and waiting for work that the selectors hand back to the main thread. */
final class TestNetwork {
    private TestNetwork() {
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    /** As on a device without Google Play services: AppMetrica's advertising-id service cannot be bound. */
    static void allowAppMetrica() {
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /** A mirror on MockWebServer: its version.js and payment.json, nothing else. */
    static final class MirrorDispatcher extends Dispatcher {
        private final String versionJs;
        private final String paymentJson;

        MirrorDispatcher(String versionJs, String paymentJson) {
            this.versionJs = versionJs;
            this.paymentJson = paymentJson;
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            String path = request.getPath();
            if (path.startsWith("/version.js")) {
                return new MockResponse().setBody(versionJs);
            }
            if (path.startsWith("/payment.json")) {
                return new MockResponse().setBody(paymentJson);
            }
            return new MockResponse().setResponseCode(404);
        }
    }
}
