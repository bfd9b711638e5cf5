package com.norroren.plugins.jetnative;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.getcapacitor.util.WebColor;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Jet Native Plugin in Android
 * 
 * Work with incoming intents to parse documents and perform actions.
 * 
 */
@CapacitorPlugin(
    name = "JetNative",
    permissions = {
        @Permission(
			alias = "writeStorage",
			strings = {Manifest.permission.WRITE_EXTERNAL_STORAGE }
		),
	}
)
public class JetNativePlugin extends Plugin {
    // Force initPlugin to be called for watching changes to incoming intent
    boolean initPluginCalled = false;

    // Set only by processIntent when a send or view intent arrives without a call, and never
    // cleared. Reprocessing is stopped by the jetProcessed extra on that same Intent object.
    Intent pendingIntent; // starts out null then receive from handleOnNewIntent or initPlugin
    // Filled by processIncomingDocs when items exist but the call is null. checkForIncomingDocs
    // delivers it once, then resets it to null.
    JSONArray pendingItems = null; // items found in an intent while no call was available

    @PluginMethod
    // Download the given files into the public Downloads folder
    public void download(PluginCall call) {
        // Keeps the leading major.minor, e.g. "8.1.0" becomes 8.1. A release with no dot, like
        // "11", doesn't match and parses as 11.0. A non-numeric release throws
        // NumberFormatException.
        double androidRelease = Double.parseDouble(Build.VERSION.RELEASE.replaceAll("(\\d+[.]\\d+)(.*)", "$1"));
        Log.d("JetNative", "Check if we have permission, running Android v" + androidRelease);

        // From release 10 on, the permission request is skipped and DownloadManager is used
        // directly.
        if (androidRelease >= 10) {
            Log.d("JetNative", "Release >= 10, skip WRITE_EXTERNAL_STORAGE permission check for DownloadManager");
            downloadDocs(call);
            return;
        }
        // Older releases need the write storage permission first
        if (getPermissionState("writeStorage") == PermissionState.GRANTED) {
            Log.d("JetNative", "Download: Permission granted so continue with download");
            downloadDocs(call);
        } else {
            Log.d("JetNative", "Download: Requesting permission to save to external storage for downloads");
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Shows the rationale toast, then delays the system dialog by 1800 ms so the toast
                // can be read first.
                Toast.makeText(getActivity().getApplicationContext(), "NorroRen needs access to save to Downloads",
                        Toast.LENGTH_LONG).show();
                // wait 1.8 seconds with handler then run...
                final PluginCall boundCall = call;
                // Binds to the calling thread's Looper.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        requestWriteStorage(boundCall); // result arrives in writeStoragePermsCallback
                    }
                }, 1800);
            } else {
                this.requestWriteStorage(call); // result arrives in writeStoragePermsCallback
            }

            // Must save call prior to permission request so listener can call download
            // again
            saveCall(call);
        }
    }

    // Enqueue each file of the "files" array with the DownloadManager
    public void downloadDocs(PluginCall call) {

        // Check if we have a files array passed in...
        List filesArray = null;
        // A null result means the files array was missing or malformed.
        try {
            filesArray = JetDocOps.convertJSONArrayToList(call, call.getArray("files", null));
        } catch (Exception e) {
            call.reject("downloadDocs: Invalid JSON object conversion", null, e);
            return;
        }
        if (filesArray == null) {
            call.reject("downloadDocs: Invalid null files array (JSON) sent to JetNative plugin");
            return;
        }
        for (Iterator iterator = filesArray.iterator(); iterator.hasNext();) {
            JSONObject eachJSONFile = (JSONObject) iterator.next();
            JSObject eachFile = null;
            try {
                eachFile = JSObject.fromJSONObject(eachJSONFile);
            } catch (JSONException e) {
                call.reject("downloadDocs: Invalid JSON object sent to JetNative plugin", null, e);
                return;
            }
            try {
                // Getting file info
                String fileUrl = eachFile.getString("url");
                String fileName = eachFile.getString("filename");
                Log.d("JetNative", "Download " + fileName + " from " + fileUrl);

                Uri uri = Uri.parse(fileUrl);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                // The name from the JS side becomes the file name under the public Downloads
                // folder.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                DownloadManager downloadManager = (DownloadManager) getActivity().getApplicationContext()
                        .getSystemService(Context.DOWNLOAD_SERVICE);
                // enqueue only schedules the download. The call resolves before any file finishes,
                // and entries enqueued before a later failure keep downloading.
                downloadManager.enqueue(request);
            } catch (Exception e) {
                Log.d("JetNative", "Error while parsing array of files");
                call.reject("JetNative: Download manager error while processing file array ", null, e);
                return;
            }
        }
        JSObject res = new JSObject();
        res.put("value", "success");
        call.resolve(res);

    }

    @PluginMethod
    // Share the given files with other apps
    public void shareWith(PluginCall call) {
        Log.d("JetNative", "ShareWith() starting");
        // JetDocOps resolves or rejects the call itself; its boolean result is ignored.
        JetDocOps.shareWith(call, getActivity().getApplicationContext(), getActivity());
    }

    public void requestWriteStorage(PluginCall call) {
        Log.d("JetNative", "requestWriteStorage");
        // The callback is matched by method name, so renaming writeStoragePermsCallback stops the
        // result from arriving.
        requestPermissionForAlias("writeStorage", call, "writeStoragePermsCallback");
    }

    @PermissionCallback
    private void writeStoragePermsCallback(PluginCall call) {
        Log.d("JetNative", "writeStoragePermsCallback:");
        // Null when no call was kept for this permission request.
        if (call == null) {
            Log.d("JetNative", "writeStoragePermsCallback: No stored plugin call for permissions request result");
            return;
        }
        if (getPermissionState("writeStorage") == PermissionState.GRANTED) {
            Log.d("JetNative", "writeStoragePermsCallback Permission Granted");
            this.downloadDocs(call);
        } else {
            Log.d("JetNative", "writeStoragePermsCallback Permission Denied");
            call.reject("Permission denied");
        }
    }

    // first check for incoming documents: process the pending intent, or the activity's intent
    void initPlugin(PluginCall call) {
        log("initPlugin() Starting...");
        initPluginCalled = true;
        // A stored pending intent takes precedence over the activity's launch intent.
        Intent incomeIntent = pendingIntent != null ? pendingIntent : getActivity().getIntent();
        log("initPlugin calling handleOnNewIntent(intent)");
        processIntent(incomeIntent, call);
    }

    // handleOnNewIntent whenever a new or existing activity recieved file
    // from onNewIntent
    @Override
    protected void handleOnNewIntent(Intent incomingIntent) {
        super.handleOnNewIntent(incomingIntent);
        processIntent(incomingIntent, null); // no call available here, so the intent is kept as pendingIntent
    }

    protected void processIntent(Intent incomingIntent, PluginCall call) {
        String action = incomingIntent.getAction();
        // ---------------------------------------------------------------------------------
        log("handleOnNewIntent 1 action: " + action);
        // ---------------------------------------------------------------------------------
        String type = incomingIntent.getType();
        log("handleOnNewIntent 2 type: " + type);
        // ---------------------------------------------------------------------------------
        // Check if incoming intent is a document share intent, that has a JetProcessed
        // false for handling... If not, bail
        boolean checkingJetProcessed = incomingIntent.hasExtra("jetProcessed");
        // Only SEND, SEND_MULTIPLE and VIEW are treated as carrying documents. Any other action
        // answers "no items", or nothing when there is no call.
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)
                || Intent.ACTION_VIEW.equals(action)) {
            // The extra is added once items are reported. The same Intent object seen again, as
            // pendingIntent or the launch intent, therefore yields no items.
            if (checkingJetProcessed == true) {
                log("handleOnNewIntent 3 SKIP - JetProcessed already so SKIP copying...");
                // SKIP since already processed...
                sendNoItemsFoundToPlugin(call);
                return;
            }
            // handle specific expected intent, clean up incoming to a JSON array
            log("handleOnNewIntent 4 JetProcessed is FALSE so CONTINUE with action " + action);
            // if no call is available yet, store with pendingIntent
            if (call == null) {
                log("handleOnNewIntent 4A - call is null so store pending intent items");
                log("handleOnNewIntent 4C - store intent as a pendingIntent since there's no immediate call available");
                // Only the latest intent is kept; an earlier unprocessed one is replaced.
                pendingIntent = incomingIntent;
            } else {
                log("handleOnNewIntent 4B  - processIncomingDocs since call is available");
                // process docs from incoming intent and respond to the call
                processIncomingDocs(incomingIntent, action, type, call);
            }
        } else {
            log("handleOnNewIntent 6 SKIP - irrelevant action... ignore for now");
            sendNoItemsFoundToPlugin(call);
        }
    }

    // respond with documents sent to the app through an intent, if any
    @PluginMethod
    public void checkForIncomingDocs(PluginCall call) {
        log("AndroidJetOpenDoc1 - checkForIncomingDocs ");
        // The first call goes through initPlugin, which marks the plugin initialised and picks
        // pendingIntent or the launch intent.
        if (initPluginCalled == false) {
            // implicitly sets pendingItems or no results message to plugin
            log("checkForIncomingDocs A - initPlugin");
            this.initPlugin(call); // calls processIntent too so processIncomingDocs runs in there
            return;
        }
        // Items take priority over any stored intent, and each batch is answered once.
        if (pendingItems != null) {
            log("checkForIncomingDocs B2 - deliver pendingItems");
            JSObject res = new JSObject();
            res.put("items", pendingItems);
            call.resolve(res);
            log("checkForIncomingDocs " + "- responded with pendingItems of length " + pendingItems.length());
            pendingItems = null; // clear pending once delivered
            return;
        }
        if (pendingIntent != null) {
            log("checkForIncomingDocs C - no pending intent... call processIntent");
            this.processIntent(pendingIntent, call);
            return;
        }
        log("checkForIncomingDocs D1 - no pending intents or items... check for lastIntent");
        // Falls back to the launch intent. If that was already marked jetProcessed, the answer is
        // "no items".
        this.processIntent(getActivity().getIntent(), call);
        return;
    }

    // Convert the documents of an incoming intent to an array of JSON details
    public void processIncomingDocs(Intent incomingIntent, String action, String type, PluginCall call) {
        log("processIncomingDocs with action " + action + " and type " + type);

        try {

            ContentResolver cr = getActivity().getApplicationContext().getContentResolver();
            // getJSONArray throws JSONException when "items" is missing, which is answered in the
            // catch below.
            JSONObject incomingObj = Serializer.toJSONObject(cr, incomingIntent);
            JSONArray jsonArray = incomingObj.getJSONArray("items");
            int itemCount = jsonArray.length();
            log("processIncomingDocs with new itemCount:" + itemCount);
            JSONArray itemFiles = new JSONArray();

            // collect the details of each file
            for (int i = 0; i < itemCount; i++) {
                JSONObject newFile = jsonArray.getJSONObject(i);
                Uri contentUri = Uri.parse(newFile.getString("uri"));
                String contentType = newFile.getString("type");
                // get the filename from URI
                String fileName = getFilenameFromUri(cr, contentUri);

                // gather file details into JS Object for later use
                JSObject jsFile = new JSObject();
                jsFile.put("name", fileName);
                jsFile.put("type", contentType);
                jsFile.put("filePath", contentUri);
                itemFiles.put(jsFile);
                log("Added file for importing");
            }

            // An empty item list leaves the intent unmarked, so it can be examined again later.
            if (itemCount > 0) {
                // mark jetProcessed so we don't process this again...
                incomingIntent.putExtra("jetProcessed", true);
                log("jetProcessed marked true");
                // respond immediately if the call exists otherwise store the items for later...
                if (call == null) {
                    log("Call not found, skip sending response with " + itemCount
                            + " items; store items in pendingItems for later use");
                    // Overwrites any items not yet delivered.
                    pendingItems = itemFiles;
                } else {
                    log("Call.success with response with " + itemCount + " items");
                    JSObject res = new JSObject();
                    res.put("items", itemFiles);
                    call.resolve(res);
                }
            } else if (call != null) {
                log("No items available but call exists... respond with no items");
                this.sendNoItemsFoundToPlugin(call);
            }
        } catch (JSONException e) {
            log("Error converting file data to JSON: " + e.getMessage());
            log(Arrays.toString(e.getStackTrace()));
            JSObject res = new JSObject();
            res.put("err", e.toString());
            call.resolve(res);
        }
    }

    // Does nothing without a call, so intents handled from onNewIntent produce no response.
    public void sendNoItemsFoundToPlugin(PluginCall call) {
        JSObject resObj;
        if (call != null) {
            resObj = new JSObject();
            resObj.put("message", "No items found");
            log("sendNoItemsFoundToPlugin: Call found but no results");
            call.resolve(resObj);
        }
    }

    // Get Uri and get cursor, move to get display name using column
    public static String getFilenameFromUri(ContentResolver cr, Uri uri) {
        // Kept when the Uri is null, has any scheme other than file or content, the query returns
        // no row, or reading fails.
        String filename = "file";
        // must handle null so don't break app open
        if (uri != null) {
            try {
                // file Uris use the last path segment. content Uris ask the provider for
                // DISPLAY_NAME.
                if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                    File file = new File(uri.getPath());
                    filename = file.getName();
                } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                    try (Cursor returnCursor = cr.query(uri, null, null, null, null)) {
                        // read the display name from the first row, if there is one
                        if (returnCursor != null && returnCursor.moveToFirst()) {
                            filename = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        }
                    }
                }
            } catch (Exception e) {
                // errors while reading the name keep the default name
                Log.d("JetNative", "getFilenameFromUri Exception:" + e.getMessage());
            }
        }
        return filename;
    }

    // Helper localized logger
    void log(String message) {
        Log.d("JetNative", message);
    }

    @PluginMethod
    public void crash(PluginCall call) {
        String extra = call.getString("value");
        // ---------------------------------------------------------------------------------
        Log.d("JetNative", "Testing crash() from Java on Android...");
        // ---------------------------------------------------------------------------------
        if (!extra.equals("force")) {
            // safe crash to test that data is being handed-off
            JSObject res = new JSObject();
            res.put("value", extra);
            res.put("crash", extra);
            call.resolve(res);
            return; // don't continue to crash area
        }
        try {
            // ---------------------------------------------------------------------------------
            Log.d("JetNative", "Force a crash right now from Java on Android");
            // ---------------------------------------------------------------------------------
            String str = null;
            str.toUpperCase(); // error out now
        } catch (Exception e) {
                Log.d("JetNative", "Redirect error to Sentry");
            throw e;
        }
    }

    @PluginMethod
    public void makeInspectable(PluginCall call) {
        // ---------------------------------------------------------------------------------
        Log.d("JetNative", "makeInspectable() not implemented on Android");
        // ---------------------------------------------------------------------------------
        call.resolve();
    }

    @PluginMethod
    public void setStatusBarColor(PluginCall call) {
        // Must run on the ui thread in Android
        getActivity().runOnUiThread(() -> {
            try {
                String color = call.getString("color");
                // Expects a string like "#RRGGBB". Parse errors reach the catch and reject with
                // their message.
                if (color == null) {
                    call.reject("setStatusBarColor: Missing color #RRGGBB");
                    return;
                }
                // ---------------------------------------------------------------------------------
                Log.d("JetNative", "setStatusBarColor() on Android: " + color);
                // ---------------------------------------------------------------------------------
                // Color the view behind the web view
                ViewGroup contentView = ((ViewGroup) getBridge().getWebView().getParent());
                // Uppercased with Locale.ROOT, so the result doesn't vary with the device locale.
                contentView.setBackgroundColor(WebColor.parseColor(color.toUpperCase(Locale.ROOT)));
                // ---------------------------------------------------------------------------------
                Log.d("JetNative", "setStatusBarColor() success: " + color);
                call.resolve();
            } catch (Exception e) {
                // ---------------------------------------------------------------------------------
                Log.d("JetNative", "setStatusBarColor() error: " + e.getMessage());
                call.reject(e.getMessage());
            }
        });
        return;
    }

    // Launch in-app review dialog
    @PluginMethod
    public void launchInAppReview(PluginCall call) {
        // ---------------------------------------------------------------------------------
        Log.d("JetNative", "launchInAppReview()");
        // ---------------------------------------------------------------------------------
        // res is shared by every resolve path and always carries value "completed".
        AppCompatActivity act = getActivity();
        JSObject res = new JSObject();
        res.put("value", "completed");
        ReviewManager manager = ReviewManagerFactory.create(act);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        // A failed request fires both this listener and onComplete's else branch, so two rejects
        // are issued for the same call.
        request.addOnFailureListener(new OnFailureListener() {
             @Override public void onFailure(Exception e) {
                e.printStackTrace();
                call.reject("Request review failed", e);
            }});
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                Task<Void> flowTask = manager.launchReviewFlow(act, reviewInfo);
                flowTask.addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override public void onComplete(Task<Void> task) {
                      // The flow has finished. The API does not indicate whether the user
                      // reviewed or not, or even whether the review dialog was shown. Thus, no
                      // matter the result, we continue our app flow.
                      Log.i("JetNative", "onComplete: Request review flow finished");
                      call.resolve(res);
                    }});
                // onComplete and onSuccess both resolve on a successful flow, so resolve is issued
                // twice with the same res.
                flowTask.addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override public void onSuccess(Void result) {
                      // The flow has finished. The API does not indicate whether the user
                      // reviewed or not, or even whether the review dialog was shown. Thus, no
                      // matter the result, we continue our app flow.
                      Log.i("JetNative", "onSuccess: Request review flow finished");
                      call.resolve(res);
                    }});
                flowTask.addOnFailureListener(new OnFailureListener() {
                    @Override public void onFailure(Exception e) {
                    e.printStackTrace();
                    call.reject("Request review flow Failed", e);
                    }});
                }else{
                    call.reject("Request review task Failed");
                }
            }});
    }

}
