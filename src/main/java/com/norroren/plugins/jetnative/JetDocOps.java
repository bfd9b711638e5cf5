package com.norroren.plugins.jetnative;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Document operations for the JetNative plugin.
 * 
 * Converts the incoming "files" JSON array to a list and shares those
 * files (downloaded to the app's pdfs/ folder first) with other apps.
 * 
 */

class JetDocOps {

    // Convert from JSArray to List, rejecting the call on failure
    public static List convertJSONArrayToList(PluginCall call, JSArray filesJSON) {
        // force files array into List object
        List list = null;
        // On missing or malformed input the call is already rejected and null is returned. Callers
        // treat null as "stop".
        if (filesJSON == null) {
            call.reject("Must provide files array [{filename,url}] to JetNative plugin");
        } else {
            // Convert files JSON array to java List
            try {
                list = filesJSON.toList();
            } catch (JSONException e) {
                call.reject("Provided file array format is invalid", null, e);
            }
        }
        return list;
    }

    /**
     * Downloads each {filename,url} entry into filesDir/pdfs, then shares them through the
     * FileProvider. Settles the call itself on every path; the return value is always false.
     */
    public static boolean shareWith(PluginCall call, Context applicationContext, Activity currentActivity) {
        // Check if we have a files array passed in...
        JSArray filesJSON = call.getArray("files", null);

        // force files array into List object
        List files = convertJSONArrayToList(call, filesJSON);

        // get ready for list of content URIs
        ArrayList<Uri> contentURIs = new ArrayList<Uri>();
        if (files == null) {
            return false;
        }
        Log.d("JetNative", "shareWith starting...");
        // Ends up holding the last entry's name; it is used as the subject only when exactly one
        // file is shared.
        String fileName = "";
        for (Iterator iterator = files.iterator(); iterator.hasNext();) {
            Log.d("JetNative", "filesJSON Iteration");
            JSONObject eachJSONFile = (JSONObject) iterator.next();
            JSObject eachFile = null;
            try {
                eachFile = JSObject.fromJSONObject(eachJSONFile);
            } catch (JSONException e) {
                call.reject("Invalid JSON object sent to NotificationPlugin", null, e);
                return false;
            }

            try {
                // Getting file info
                String fileUrl = eachFile.getString("url");
                URL url = new URL(fileUrl);

                fileName = eachFile.getString("filename");
                // create location /pdfs directory, if not already created... 
                File pdfDirectory = new File(applicationContext.getFilesDir(), "pdfs");
                pdfDirectory.mkdirs();
                File pdfFile = new File(pdfDirectory, fileName);
                // The trailing separator keeps the prefix check from accepting siblings such as
                // "pdfs2/". Names with "../" that canonicalize outside pdfs throw before any
                // download.
                String pdfDirectoryPath = pdfDirectory.getCanonicalPath() + File.separator;
                if (!pdfFile.getCanonicalPath().startsWith(pdfDirectoryPath)) {
                    throw new IllegalArgumentException("Filename is outside the pdfs folder: " + fileName);
                }

        // Copy the online file to local storage

                Log.d("JetNative", "copyURLToFile " + fileName + " from " + fileUrl);
                // Replaces any file of the same name already in pdfs.
                FileUtils.copyURLToFile(url, pdfFile);
                Log.d("JetNative", "successful downloaded! copyURLToFile " + fileName + " from " + fileUrl);
                Log.d("JetNative", "Saved to Location :" + pdfFile.getAbsolutePath());

                // get content uri for the saved file through the FileProvider
                Uri contentURI = FileProvider.getUriForFile(applicationContext,
                        "com.norroren.app.fileprovider", pdfFile);
                Log.d("JetNative", "Created contentURI for " + fileName); 
                contentURIs.add(contentURI);
            } catch (Exception e) {
                Log.d("JetNative", "Error while parsing array of files");
                call.reject("JetNative: Open With error while processing file array ", null, e);
                return false;
            }
        }

        // create a share intent for the content URIs,
        // or reject if there is nothing to share
        Intent theIntent = null;
        // An empty files array reaches here with no URIs and is rejected.
        if (contentURIs.size() > 0) {
            theIntent = new Intent();
            theIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            theIntent.setType("application/pdf");
            // A single file uses ACTION_SEND with one Uri. Several use ACTION_SEND_MULTIPLE with
            // the whole list.
            if (contentURIs.size() == 1) {
                theIntent.setAction(Intent.ACTION_SEND);
                if (fileName != "") {
                    theIntent.putExtra(Intent.EXTRA_SUBJECT,"Document: " + fileName);
                }
                theIntent.putExtra(Intent.EXTRA_STREAM, contentURIs.get(0));
            } else {
                theIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                theIntent.putExtra(Intent.EXTRA_SUBJECT,"Documents");
                theIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, contentURIs);
            }
            currentActivity.startActivity(theIntent);
            Log.d("JetNative", "started activity with intent for files");
            JSObject res = new JSObject();
            res.put("value", "success");
            call.resolve(res);
        } else {
            call.reject("No documents available for sharing");
        }
        return false;
    }

}
