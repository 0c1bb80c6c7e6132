package com.galretra.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The part of Android that Robolectric leaves to its callers: the device's storage; it runs the
 * main looper and hands each recorded service start to its service, creating the service once and
 * destroying it after it stops itself, as the system would; and it asks a WebView's client for a
 * page's URL, as the browser engine would.
 */
final class AndroidHost {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId = 0;

    AndroidHost() {
        // The device's storage: 4 GB, half of it free.
        ShadowStatFs.registerStats("/", 1_000_000, 500_000, 500_000);
    }

    /** Idles the main looper and delivers service starts until nothing more is pending. */
    void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
        destroyStoppedServices();
    }

    /** A service that stopped itself is gone: the next start creates a new one. */
    private void destroyStoppedServices() {
        for (Map.Entry<String, ServiceController<? extends Service>> entry : services.entrySet().toArray(new Map.Entry[0])) {
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                services.remove(entry.getKey());
                entry.getValue().destroy();
            }
        }
    }

    void deliver(Intent intent) {
        destroyStoppedServices();
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Settles until the condition holds, or fails after the timeout. */
    void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            settle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The response that the WebView's client gives for a GET of the URL. */
    static WebResourceResponse fetch(WebView web, String url) {
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }
}
