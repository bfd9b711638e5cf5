package com.norroren.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: opens MainActivity on Robolectric (the host here) and plays a file of JSON lines.
 * A line {"pluginId":…,"methodName":…,"options":{…}} is posted to the bridge as the web page
 * posts it, and the reply is printed; a line {"intent":{"action","type","data","streams":[…]}}
 * reaches the running app as another app's intent does (onNewIntent). After each line it prints
 * the activities that the app started and the downloads that it queued.
 *
 * Run: mvn -q test-compile exec:exec -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static int callbackId;
    private int downloadsShown;

    public static void main(String[] args) {
        System.setProperty("calls", args[0]);
        // as on a device, an exception that no thread catches ends the app
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            System.out.println("crashed on " + thread.getName() + ": " + cause);
            System.exit(1);
        });
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            JSONObject json = new JSONObject(line);
            if (json.has("intent")) {
                app.newIntent(intent(json.getJSONObject("intent")));
            } else {
                System.out.println("< " + call(app.get(), json));
            }
            printRequests(app.get());
        }
    }

    /** Builds an intent as another app sends it. */
    static Intent intent(JSONObject json) {
        Intent intent = new Intent(json.optString("action", null));
        String data = json.optString("data", null);
        String type = json.optString("type", null);
        intent.setDataAndType(data == null ? null : Uri.parse(data), type);
        JSONArray streams = json.optJSONArray("streams");
        if (streams != null && streams.length() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(streams.optString(0)));
        } else if (streams != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < streams.length(); i++) {
                uris.add(Uri.parse(streams.optString(i)));
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        return intent;
    }

    /**
     * Posts a call to the bridge as the web page does and returns the reply that the bridge sends
     * back through window.Capacitor.fromNative, or null when none comes.
     */
    public static JSONObject call(MainActivity activity, JSONObject call) throws Exception {
        String id = String.valueOf(++callbackId);
        call.put("callbackId", id);
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(call.toString());
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        boolean busy = true;
        while (busy) {
            // let the plugin thread finish what it has, then run the main looper a task at a time
            CountDownLatch pluginThreadIdle = new CountDownLatch(1);
            activity.getBridge().execute(pluginThreadIdle::countDown);
            pluginThreadIdle.await(10, TimeUnit.SECONDS);
            busy = !main.isIdle();
            while (!main.isIdle()) {
                main.runOneTask();
                String script = webView.getLastEvaluatedJavascript();
                if (script != null && script.contains("\"callbackId\":\"" + id + "\"")) {
                    return fromNative(script);
                }
            }
        }
        return null;
    }

    /** The reply in a script window.Capacitor.fromNative({…}). */
    public static JSONObject fromNative(String script) throws Exception {
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    private void printRequests(MainActivity activity) {
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            StringBuilder text = new StringBuilder("started: " + started.getAction() + " " + started.getType());
            Bundle extras = started.getExtras();
            for (String key : extras == null ? new ArrayList<String>() : extras.keySet()) {
                text.append(" ").append(key).append("=").append(extras.get(key));
            }
            System.out.println(text);
        }
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        for (; downloadsShown < downloads.getRequestCount(); downloadsShown++) {
            DownloadManager.Request request = downloads.getRequest(downloadsShown);
            System.out.println("queued download: " + shadowOf(request).getUri() + " -> " + shadowOf(request).getDestination());
        }
    }
}
