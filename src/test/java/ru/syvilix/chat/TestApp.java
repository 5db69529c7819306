package ru.syvilix.chat;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts MainActivity as the device would and calls its plugins as the web app does. */
final class TestApp {
    private TestApp() {}

    static ActivityController<MainActivity> start() {
        // The device's WebView, which Capacitor checks before it builds the bridge.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Posts a plugin call to the bridge's JavaScript interface and returns the answer sent back. */
    static String call(MainActivity activity, String pluginId, String method, JSONObject options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject()
            .put("callbackId", "cb")
            .put("pluginId", pluginId)
            .put("methodName", method)
            .put("options", options)
            .toString());
        // Plugin methods run on the bridge's own thread; its queue is done once the latch runs.
        CountDownLatch done = new CountDownLatch(1);
        activity.getBridge().execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** The window, status bar and navigation bar colors, which MainActivity keeps in step. */
    static int[] barColors(MainActivity activity) {
        return new int[] {
            ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor(),
            activity.getWindow().getStatusBarColor(),
            activity.getWindow().getNavigationBarColor()
        };
    }

    static int[] allBars(int color) {
        return new int[] {color, color, color};
    }
}
