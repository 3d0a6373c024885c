/*
 * Checks that PESDK.saveEdit counts an edit in the app's authorization preferences and reports it
 * to a LicenceServer on localhost, which refuses every request. Each test starts its own server on
 * PORT and stops it afterwards, so queries() holds only that test's requests. The report finishes
 * off the test thread, so awaitReply polls the preferences until the reply has been handled.
 */
package ly.img.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import licenceserver.LicenceServer;
import ly.img.android.authorization.AuthorizationException;

@RunWith(RobolectricTestRunner.class)
public class SaveEditTest {
    /** The port that the test licences name for the licence server. */
    static final int PORT = 47811;

    private final Context context = RuntimeEnvironment.getApplication();
    private LicenceServer server;

    @Before
    public void startServer() throws Exception {
        server = new LicenceServer(PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void anEditIsCountedReportedAndTheRefusalStored() throws Exception {
        // Init throws with the default licence but is expected to leave the context that saveEdit
        // needs.
        assertThrows(AuthorizationException.class, () -> PESDK.init(context));
        PESDK.saveEdit();
        SharedPreferences preferences = awaitReply();
        // One edit gives count=1 with the licence's token as apiKey. The server's refusal is then
        // stored as authorization_state 2.
        assertEquals(Collections.singletonList("apiKey=test-token&count=1"), server.queries());
        assertEquals(2, preferences.getInt("authorization_state", -1));
    }

    @Test
    public void aCountBelowZeroStartsAgainAtOne() throws Exception {
        assertThrows(AuthorizationException.class, () -> PESDK.init(context));
        // commit writes synchronously, so the count of -7 is in place before saveEdit runs, and
        // the report is expected to start again at 1.
        preferences().edit().putInt("edit_count", -7).commit();
        PESDK.saveEdit();
        awaitReply();
        assertEquals(Collections.singletonList("apiKey=test-token&count=1"), server.queries());
    }

    @Test
    public void aDomainThatDoesNotAnswerPassesTheReportOn() throws Exception {
        // With LICENSE_FALLBACK, a domain that does not answer must not stop the report from
        // reaching this server exactly once.
        assertThrows(AuthorizationException.class, () -> PESDK.init(context, "LICENSE_FALLBACK"));
        PESDK.saveEdit();
        awaitReply();
        assertEquals(Collections.singletonList("apiKey=test-token&count=1"), server.queries());
    }

    private SharedPreferences preferences() {
        // The file name is the package name followed by _authorization_preferences, the same name
        // Example builds from getPackageName().
        return context.getSharedPreferences("ly.img.android_authorization_preferences", Context.MODE_PRIVATE);
    }

    /**
     * The report runs on its own thread: waits, for ten seconds at most, until the reply is stored
     * and the count reset.
     */
    private SharedPreferences awaitReply() throws InterruptedException {
        SharedPreferences preferences = preferences();
        long deadline = System.currentTimeMillis() + 10_000;
        // Polls every 20 ms for up to ten seconds. The assert below then fails with a message
        // instead of hanging.
        while (!replyStored(preferences) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue("no reply stored or count not reset", replyStored(preferences));
        return preferences;
    }

    private static boolean replyStored(SharedPreferences preferences) {
        // edit_count reads as -1 when absent, so a stored state whose count has not been reset to
        // zero still counts as not done.
        return preferences.contains("authorization_state") && preferences.getInt("edit_count", -1) == 0;
    }
}
