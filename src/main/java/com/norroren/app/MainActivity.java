/*
 * Hands on intents whose action is the ARC view action as copies with the standard ACTION_VIEW
 * action, both when the activity's intent is read and when a new intent arrives.
 */
package com.norroren.app;

import android.content.Intent;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public Intent getIntent() {
        Intent i = super.getIntent();
        if (i != null && "org.chromium.arc.intent.action.VIEW".equals(i.getAction())) {
            // Returning a copy leaves the stored intent's action unchanged.
            Intent intent = new Intent(i);
            intent.setAction(Intent.ACTION_VIEW);
            return intent;
        }
        return i;
    }

    @Override
    public void onNewIntent(Intent inIntent) {
        if (inIntent != null && "org.chromium.arc.intent.action.VIEW".equals(inIntent.getAction())) {
            Intent intent = new Intent(inIntent);
            intent.setAction(Intent.ACTION_VIEW);
            super.onNewIntent(intent);
        } else {
            // Null intents and all other actions pass through as received.
            super.onNewIntent(inIntent);
        }
    }
}
