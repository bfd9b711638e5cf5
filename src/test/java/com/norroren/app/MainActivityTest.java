/*
 * Starts MainActivity with a plain launch and checks that its bridge holds the JetNative plugin
 * and answers a makeInspectable call with success true.
 */
package com.norroren.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startBuildsTheBridgeWithJetNativeAndAnswersACall() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.getBridge().getPlugin("JetNative"));
        JSONObject reply = Start.call(activity,
                new JSONObject("{\"pluginId\":\"JetNative\",\"methodName\":\"makeInspectable\",\"options\":{}}"));
        // Start.call returns null when no reply arrives, so a missing reply ends the test with an
        // exception.
        assertTrue(reply.getBoolean("success"));
    }
}
