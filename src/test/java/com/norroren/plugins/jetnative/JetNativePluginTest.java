/*
 * Drives JetNative methods through the same bridge a web page uses, with Start.call on a fresh
 * MainActivity for each test. Each test checks the reply and what the plugin left in Robolectric's
 * shadows: queued downloads, permission requests, toasts, started share intents, copied files and
 * the colour behind the web view. Permission tests set the release to 9, feed the result back
 * through onRequestPermissionsResult themselves, then run the main looper to read the reply. The
 * crash test posts to the bridge directly and catches the exception on the thread that throws it.
 */
package com.norroren.plugins.jetnative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.getcapacitor.MessageHandler;
import com.norroren.app.MainActivity;
import com.norroren.app.Start;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JetNativePluginTest {

    /**
     * The options use the relaxed syntax org.json accepts, with unquoted keys and single quotes.
     * Both files are expected to be queued in the order listed.
     */
    private static final String TWO_FILES =
            "{files:[{filename:'a.pdf',url:'https://files.test/a.pdf'},{filename:'b.pdf',url:'https://files.test/b.pdf'}]}";

    private MainActivity activity;

    @Before
    public void start() {
        // Each test gets a new activity and bridge, so download and permission checks start from
        // none.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private JSONObject call(String method, String options) throws Exception {
        return Start.call(activity, new JSONObject().put("pluginId", "JetNative").put("methodName", method)
                .put("options", new JSONObject(options)));
    }

    private static String error(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("message");
    }

    /** The reply that a permission result sends, once the main looper has run. */
    private JSONObject replyAfterMainLooper() throws Exception {
        // No call is posted here, so Start.call cannot wait for this reply. Running the main
        // looper lets the reply script be evaluated, and it is read back as the last evaluated
        // JavaScript.
        shadowOf(Looper.getMainLooper()).idle();
        return Start.fromNative(shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void downloadQueuesEachFileIntoDownloads() throws Exception {
        assertEquals("success", call("download", TWO_FILES).getJSONObject("data").getString("value"));

        assertEquals(2, downloads().getRequestCount());
        for (int id = 0; id < 2; id++) {
            String name = id == 0 ? "a.pdf" : "b.pdf";
            DownloadManager.Request request = downloads().getRequest(id);
            assertEquals(Uri.parse("https://files.test/" + name), shadowOf(request).getUri());
            // Each destination must be a file named after its filename inside a Download
            // directory.
            assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/" + name));
        }
        assertEquals("Must provide files array [{filename,url}] to JetNative plugin", error(call("download", "{}")));
    }

    @Test
    public void belowAndroid10DownloadAsksForWriteStorageAndQueuesOnceGranted() throws Exception {
        // Only the release string is set to 9, and the test expects that alone to route download
        // through a WRITE_EXTERNAL_STORAGE request.
        ShadowBuild.setVersionRelease("9");

        // No reply comes yet because the call waits on the permission result, so Start.call
        // returns null.
        assertNull(call("download", TWO_FILES));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals(0, downloads().getRequestCount());
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is not delivered on its own, so the test feeds back the captured request code
        // with GRANTED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("success", replyAfterMainLooper().getJSONObject("data").getString("value"));
        assertEquals(2, downloads().getRequestCount());
    }

    @Test
    public void belowAndroid10DownloadShowsTheRationaleThenRejectsWhenDenied() throws Exception {
        ShadowBuild.setVersionRelease("9");
        // With the rationale flag set, the test expects a toast first and no request until later.
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        assertNull(call("download", TWO_FILES));
        assertEquals("NorroRen needs access to save to Downloads", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Moves the main looper clock forward by 1800 ms and runs the tasks that fall due in that
        // time.
        ShadowLooper.idleMainLooper(1800, TimeUnit.MILLISECONDS);
        call("makeInspectable", "{}"); // lets the plugin thread run the delayed request
        // The request has now been made, and a DENIED result must reject the call and queue
        // nothing.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied", error(replyAfterMainLooper()));
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void shareWithCopiesTheFilesAndSharesThemThroughTheFileProvider() throws Exception {
        // A temporary file passed as a file: URI, so the copy reads local bytes.
        File source = File.createTempFile("doc", ".pdf");
        Files.write(source.toPath(), "%PDF-1.4 a document".getBytes());
        String url = source.toURI().toString();
        File pdfs = new File(activity.getFilesDir(), "pdfs");

        JSONObject reply = call("shareWith", "{files:[{filename:'a.pdf',url:'" + url + "'}]}");
        assertEquals("success", reply.getJSONObject("data").getString("value"));
        // The copy under filesDir/pdfs must match the source byte for byte.
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(pdfs, "a.pdf").toPath()));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        assertEquals("Document: a.pdf", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The stream must be a content URI with authority com.norroren.app.fileprovider whose path
        // names pdfs and the file.
        assertEquals(Uri.parse("content://com.norroren.app.fileprovider/pdfs/a.pdf"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Two files switch the share to SEND_MULTIPLE, with one stream per file in the given
        // order.
        call("shareWith", "{files:[{filename:'a.pdf',url:'" + url + "'},{filename:'b.pdf',url:'" + url + "'}]}");
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("content://com.norroren.app.fileprovider/pdfs/b.pdf"), streams.get(1));
        assertEquals(2, streams.size());
    }

    @Test
    public void shareWithRejectsWhatItCannotShare() throws Exception {
        String url = File.createTempFile("doc", ".pdf").toURI().toString();

        assertEquals("Must provide files array [{filename,url}] to JetNative plugin", error(call("shareWith", "{}")));
        assertEquals("No documents available for sharing", error(call("shareWith", "{files:[]}")));
        // A filename that climbs out of pdfs with ../ must fail and leave no x.pdf in filesDir.
        assertFalse(call("shareWith", "{files:[{filename:'../x.pdf',url:'" + url + "'}]}").getBoolean("success"));
        assertFalse(new File(activity.getFilesDir(), "x.pdf").exists());
        // Appending .missing names a source that does not exist, so the call must fail.
        assertFalse(call("shareWith", "{files:[{filename:'a.pdf',url:'" + url + ".missing'}]}").getBoolean("success"));
        // None of the rejected calls may start a share.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void crashEchoesItsValueAndThrowsOnForce() throws Exception {
        // A value other than force comes back in both value and crash.
        JSONObject data = call("crash", "{value:'x'}").getJSONObject("data");
        assertEquals("x", data.getString("value"));
        assertEquals("x", data.getString("crash"));

        AtomicReference<Throwable> thrown = new AtomicReference<>();
        CountDownLatch crashed = new CountDownLatch(1);
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Replaced for this test so that the exception on the thread running the call is recorded
        // instead of ending the run. It is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            thrown.set(e);
            crashed.countDown();
        });
        // Posted straight to the bridge interface with its own callbackId, and the test waits up
        // to 10 seconds on the latch instead of for a reply.
        try {
            ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
                    .postMessage("{callbackId:'force',pluginId:'JetNative',methodName:'crash',options:{value:'force'}}");
            assertTrue(crashed.await(10, TimeUnit.SECONDS));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        Throwable cause = thrown.get();
        // The thrown exception may be wrapped, so the chain is followed to its root, which must be
        // a NullPointerException.
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        assertTrue(cause instanceof NullPointerException);
    }

    @Test
    public void setStatusBarColorColoursTheViewBehindTheWebView() throws Exception {
        assertTrue(call("setStatusBarColor", "{color:'#112233'}").getBoolean("success"));
        View behind = (View) activity.getBridge().getWebView().getParent();
        // '#112233' becomes opaque 0xFF112233: red 0x11, green 0x22, blue 0x33, with full alpha
        // added.
        assertEquals(0xFF112233, ((ColorDrawable) behind.getBackground()).getColor());

        assertEquals("setStatusBarColor: Missing color #RRGGBB", error(call("setStatusBarColor", "{}")));
        // Four hex digits do not match #RRGGBB, so the call must fail.
        assertFalse(call("setStatusBarColor", "{color:'#1122'}").getBoolean("success"));
    }

    @Test
    public void launchInAppReviewRejectsWithoutThePlayStore() throws Exception {
        // In this test environment the review request fails, and the call must reject with this
        // message.
        assertEquals("Request review failed", error(call("launchInAppReview", "{}")));
    }
}
