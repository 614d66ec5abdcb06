package jp.renranex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own client reaches the talk service (the stub server) through the host name in its code. */
@RunWith(RobolectricTestRunner.class)
public class TalkServiceTest {

    @Test
    public void initializeThenOpenTalkGiveAUserAndATalkTheServerKnows() throws Exception {
        UDTServiceClient client = UDTServiceClient.getSharedInstance();
        SRLJSONObject user = answer(d -> client.pushInitialize("0", "Alice", d));
        String userId = user.getJSONObject("users").getString("id");
        assertNotNull(userId);
        assertNotEquals("0", userId);

        SRLJSONObject talk = answer(d -> client.pushOpenTalk(userId, "Meeting", null, d));
        assertEquals(1, talk.getInt("status"));
        String talkId = talk.getString("talkId");
        String entryKey = talk.getString("entryKey");
        assertNotNull(talkId);

        // The server made the talk: it knows it under its entry key, and under no other key.
        assertEquals(1, answer(d -> client.pullTalkCurrent(talkId, entryKey, d)).getInt("status"));
        assertEquals(0, answer(d -> client.pullTalkCurrent(talkId, "wrong", d)).getInt("status"));
    }

    @Test
    public void requestWithABodyGoesOutWithTheMethodItNames() {
        WebApiAsyncTask task = new WebApiAsyncTask("https://acp-udtalk.peldato.com/diarization/v1/meeting/m7/speakers", "{\"all\":true}", null);
        task.httpMethod = "DELETE";
        HashMap<String, String> result = task.doInBackground().get(0);
        assertEquals("200", result.get("statusCode"));
        assertEquals("m7", new SRLJSONObject(result.get("parameters")).getString("meetingId"));
    }

    interface Call {
        void send(UDTServiceClient.UDTServiceClientDelegate delegate);
    }

    /** Sends the request and runs the main looper (where the client calls back) until the answer comes. */
    static SRLJSONObject answer(Call call) throws InterruptedException {
        SRLJSONObject[] answer = {null};
        boolean[] done = {false};
        call.send((result, parameters, statusCode) -> {
            assertEquals("HTTP status " + statusCode, true, result);
            answer[0] = parameters;
            done[0] = true;
        });
        for (int i = 0; i < 300 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(true, done[0]);
        return answer[0];
    }
}
