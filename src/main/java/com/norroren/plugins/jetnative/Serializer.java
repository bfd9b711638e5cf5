package com.norroren.plugins.jetnative;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the documents that an incoming intent carries as {"items":[{"uri","type"}]}: the stream
 * of ACTION_SEND, each stream of ACTION_SEND_MULTIPLE, the data of ACTION_VIEW.
 */
class Serializer {

    public static JSONObject toJSONObject(ContentResolver cr, Intent intent) throws JSONException {
        List<Uri> uris = new ArrayList<Uri>();
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            uris.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            List<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) {
                uris.addAll(streams);
            }
        } else if (Intent.ACTION_VIEW.equals(action)) {
            uris.add(intent.getData());
        }
        JSONArray items = new JSONArray();
        for (Uri uri : uris) {
            if (uri == null) {
                continue;
            }
            // the provider's type for the document, else the type the intent was sent with
            String type = cr.getType(uri);
            JSONObject item = new JSONObject();
            item.put("uri", uri.toString());
            item.put("type", type != null ? type : intent.getType());
            items.put(item);
        }
        return new JSONObject().put("items", items);
    }
}
