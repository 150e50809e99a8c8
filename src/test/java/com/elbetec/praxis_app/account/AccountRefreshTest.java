/*
 * Logs the demo user in and has the in-process server delete that account. It then takes the push
 * the server queued and hands it to the app's Firebase service by hand. Finally it waits until the
 * app logs out, clears the stored user id and starts the launch screen. The server is started once
 * before the class and stopped after it.
 */
package com.elbetec.praxis_app.account;

import static com.elbetec.praxis_app.account.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elbetec.praxis_app.core.activities.LaunchActivityII;
import com.elbetec.praxis_app.core.firebase.GcmMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

import app.form.layout.LayoutTestRunner;

/** The practice deletes the account; its push makes the app reload it, wipe the data and start over. */
@RunWith(LayoutTestRunner.class)
public class AccountRefreshTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    @Test
    public void deletedAccountIsWipedAndTheStartScreenOpens() throws Exception {
        login(DEMO_EMAIL, DEMO_PASSWORD);
        String userId = AccountInfo.getInstance().getCredentials().getUserId();

        // The user id is put in unquoted, as a JSON number, so it has to be numeric.
        server.staff("delete_account", "{\"patient_id\":" + userId + "}");
        JsonArray outbox = JsonParser.parseString(server.staff("outbox", null)).getAsJsonArray();
        // Only the last outbox entry is read, so the delete has to be the last thing the server
        // sent.
        JsonObject push = outbox.get(outbox.size() - 1).getAsJsonObject();
        assertEquals("clean_account", push.getAsJsonObject("data").get("action").getAsString());
        Map<String, String> data = new HashMap<>();
        // RemoteMessage data is a string map, so each JSON value is read with getAsString.
        for (Map.Entry<String, JsonElement> e : push.getAsJsonObject("data").entrySet()) {
            data.put(e.getKey(), e.getValue().getAsString());
        }
        Robolectric.setupService(GcmMessagingService.class).onMessageReceived(new RemoteMessage("practice", data));

        // The wipe finishes asynchronously, so the test polls instead of asserting at once.
        waitFor("the wipe", () -> !AccountInfo.getInstance().isLoggedIn());
        nextIntent(LaunchActivityII.class);
        assertNull(AccountInfo.getInstance().getCredentials().getUserId());
    }
}
