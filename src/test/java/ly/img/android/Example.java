package ly.img.android;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import licenceserver.LicenceServer;
import ly.img.android.authorization.AuthorizationException;

/**
 * The host app's part, run under Robolectric: start the SDK as Application.onCreate would, then
 * report two exported edits to the licence-server stand-in. Not a test: it prints what happens.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Started before init so that the licence server is already listening when the first edit
        // is reported.
        LicenceServer server = new LicenceServer(SaveEditTest.PORT);
        try {
            try {
                // A refused licence throws, but the SDK stays set up, so the edits below still go
                // out.
                PESDK.init(app);
                System.out.println("Licence check: accepted");
            } catch (AuthorizationException e) {
                System.out.println("Licence check: refused: " + e.getMessage());
            }

            // The SDK's preference file is named after the app package, with this suffix.
            SharedPreferences preferences = app.getSharedPreferences(
                app.getPackageName() + "_authorization_preferences", Context.MODE_PRIVATE);
            for (int edit = 1; edit <= 2; edit++) {
                PESDK.saveEdit();
                // The report runs on its own thread; wait for the server's reply, ten seconds at most.
                long deadline = System.currentTimeMillis() + 10_000;
                // Both are needed: the query reaches the server before the reply is stored and
                // edit_count is reset to 0.
                while ((server.queries().size() < edit || preferences.getInt("edit_count", -1) != 0)
                    && System.currentTimeMillis() < deadline) {
                    Thread.sleep(20);
                }
            }

            System.out.println("Licence server got: " + server.queries());
            System.out.println("Stored authorization_state: " + preferences.getInt("authorization_state", -1)
                + ", edit_count: " + preferences.getInt("edit_count", -1));
        } finally {
            // Frees the port, which SaveEditTest uses as well.
            server.stop();
        }
    }
}
