/*
 * Checks that documents another app hands over come back from the JetNative call
 * checkForIncomingDocs with their display name, type and URI. The actions covered are SEND,
 * SEND_MULTIPLE, VIEW and the org.chromium.arc VIEW action. A provider registered under the
 * authority docs serves the documents, and Start.intent turns a JSON description into the incoming
 * intent. Each test either launches MainActivity with that intent or delivers it to the running
 * activity through newIntent, then calls check.
 */
package com.norroren.app;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IncomingDocsTest {

    /** Another app's documents: content://docs/NAME is "NAME.pdf". */
    public static class Docs extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every URI has this type, so items report application/pdf whichever document is asked
         * for.
         */
        @Override public String getType(Uri uri) { return "application/pdf"; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Returns one row with only DISPLAY_NAME, whatever columns, selection or order are
            // asked for.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment() + ".pdf"});
            return cursor;
        }
        /**
         * The write methods do nothing, since the tests only read.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void registerDocs() {
        Robolectric.setupContentProvider(Docs.class, "docs");
    }

    private static ActivityController<MainActivity> launch(String intent) throws Exception {
        // setup() takes the activity through create, start and resume with the given launch intent
        // before any call is made.
        return Robolectric.buildActivity(MainActivity.class, Start.intent(new JSONObject(intent))).setup();
    }

    private static JSONObject check(ActivityController<MainActivity> app) throws Exception {
        // Start.call gives each call a fresh callbackId, and only the data object of the reply is
        // returned.
        return Start.call(app.get(), new JSONObject("{\"pluginId\":\"JetNative\",\"methodName\":\"checkForIncomingDocs\"}"))
                .getJSONObject("data");
    }

    @Test
    public void aSharedDocumentIsAnsweredOnce() throws Exception {
        ActivityController<MainActivity> app = launch(
                "{\"action\":\"android.intent.action.SEND\",\"type\":\"application/pdf\",\"streams\":[\"content://docs/report\"]}");

        JSONArray items = check(app).getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals("report.pdf", items.getJSONObject(0).getString("name"));
        assertEquals("application/pdf", items.getJSONObject(0).getString("type"));
        assertEquals("content://docs/report", items.getJSONObject(0).getString("filePath"));
        // A second check on the same activity must find nothing, so one incoming intent is
        // answered once.
        assertEquals("No items found", check(app).getString("message"));
    }

    @Test
    public void sendMultipleAndViewAnswerEachDocument() throws Exception {
        // Two streams make Start.intent use an array-list EXTRA_STREAM, and the items must keep
        // the order a, b.
        JSONArray items = check(launch("{\"action\":\"android.intent.action.SEND_MULTIPLE\",\"type\":\"application/pdf\","
                + "\"streams\":[\"content://docs/a\",\"content://docs/b\"]}")).getJSONArray("items");
        assertEquals(2, items.length());
        assertEquals("a.pdf", items.getJSONObject(0).getString("name"));
        assertEquals("b.pdf", items.getJSONObject(1).getString("name"));

        // Docs does not serve a file URI, yet the name must still come out as notes.pdf and the
        // type as the intent's application/pdf.
        items = check(launch("{\"action\":\"android.intent.action.VIEW\",\"type\":\"application/pdf\","
                + "\"data\":\"file:///sdcard/Download/notes.pdf\"}")).getJSONArray("items");
        assertEquals("notes.pdf", items.getJSONObject(0).getString("name"));
        assertEquals("application/pdf", items.getJSONObject(0).getString("type"));
    }

    @Test
    public void chromeOsViewIsTreatedAsViewAtLaunchAndWhileRunning() throws Exception {
        String arcView = "{\"action\":\"org.chromium.arc.intent.action.VIEW\",\"type\":\"application/pdf\",\"data\":\"content://docs/%s\"}";
        ActivityController<MainActivity> app = launch(String.format(arcView, "first"));
        assertEquals("first.pdf", check(app).getJSONArray("items").getJSONObject(0).getString("name"));

        // The same action delivered to the already running activity must also be read, with check
        // reporting second.pdf as the first item.
        app.newIntent(Start.intent(new JSONObject(String.format(arcView, "second"))));
        assertEquals("second.pdf", check(app).getJSONArray("items").getJSONObject(0).getString("name"));
    }

    @Test
    public void aPlainLaunchHasNoItemsUntilAnIntentReachesTheRunningApp() throws Exception {
        ActivityController<MainActivity> app = launch("{\"action\":\"android.intent.action.MAIN\"}");
        // A MAIN intent carries no stream or data, so there is nothing to list.
        assertEquals("No items found", check(app).getString("message"));

        String send = "{\"action\":\"android.intent.action.SEND\",\"type\":\"application/pdf\",\"streams\":[\"content://docs/later\"]}";
        app.newIntent(Start.intent(new JSONObject(send)));
        assertEquals("later.pdf", check(app).getJSONArray("items").getJSONObject(0).getString("name"));

        // reaching the app before its first call, the intent is kept in place of the launch intent
        app = launch("{\"action\":\"android.intent.action.MAIN\"}");
        app.newIntent(Start.intent(new JSONObject(send)));
        assertEquals("later.pdf", check(app).getJSONArray("items").getJSONObject(0).getString("name"));
    }
}
