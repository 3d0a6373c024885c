/*
 * Reads a JSON license from the app's assets, verifies it, and then asks the license's domains
 * over HTTPS whether the app is authorized, storing the answer in private SharedPreferences.
 * authorize sets the license file name that both the verification path and recordEdit later read,
 * so recordEdit uses whichever name authorize last stored. recordEdit keeps a persistent
 * "edit_count", which a background reporter sends and resets to 0 once a domain answers. The
 * preferences name is computed when the class loads, so the SDK context must already be set by
 * then, or class initialization fails.
 */
package ly.img.android.authorization;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import ly.img.android.ImgLySdk;
import ly.img.android.PESDK;
import ly.img.android.authorization.license.License;
import ly.img.android.authorization.license.LicenseException;
import ly.img.android.authorization.license.LicenseVerifier;

import org.json.JSONObject;

public class LicenseManager {
    /**
     * Created lazily by getInstance; the background threads reach this same object through
     * getInstance to store state and reset the count.
     */
    private static LicenseManager instance;
    private static final LicenseVerifier verifier = new LicenseVerifier();
    /**
     * Defaults to "LICENSE" until authorize replaces it.
     */
    private String licenseFileName = "LICENSE";
    /**
     * Built from the package name, e.g. "com.example.app" gives
     * "com.example.app_authorization_preferences".
     */
    private static final String preferencesName = ImgLySdk.getAppContext()
        .getPackageName()+"_authorization_preferences";

    /**
     * setState stores the ordinal, so the stored numbers are UNKNOWN=0, AUTHORIZED=1,
     * UNAUTHORIZED=2; reordering the constants changes what stored values mean.
     */
    public enum AuthorizationState {
        UNKNOWN, AUTHORIZED, UNAUTHORIZED
    }

    public static LicenseManager getInstance() {
        if (LicenseManager.instance == null) {
            LicenseManager.instance = new LicenseManager();
        }
        return LicenseManager.instance;
    }

    public void authorize(String licenseFileName) {
        if (isLicenseCheckDisabled()) {
            return;
        }
        this.licenseFileName = licenseFileName;
        // Throws AuthorizationException if the asset is missing or is not parseable license JSON.
        License license = readLicense();

        LicenseVerifier.VerificationResult result = verifier.verify(license);
        // A failed signature, platform or package check throws here with the verifier's message
        // and no network call is made.
        if (result.isAuthorized()) {
            // Thread will ping the client API and update the current authorization state
            License authorizedLicence = readLicense();
            new AuthorizationCheckThread(authorizedLicence.getDomains(), authorizedLicence.getApiToken()).start();
        } else {
            throw new AuthorizationException(result.getMessage());
        }
    }

    public void recordEdit() {
        SharedPreferences sharedPreferences = ImgLySdk.getAppContext()
            .getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // A missing key counts as 0, so the first recorded edit stores 1.
        int editCount = sharedPreferences.getInt("edit_count", 0);

        // E.g. a stored 4 becomes 5, while a stored -3 is replaced by 1.
        if (editCount >= 0) {
            editCount++;
        } else {
            // A negative count means the stored value was tampered with
            Log.i("PESDK", "Do not hack the licence check, please! vendor.example");
            editCount = 1;
        }
        // apply writes asynchronously; the reporter thread receives the count directly rather than
        // reading it back.
        sharedPreferences.edit()
            .putInt("edit_count", editCount).apply();

        License license = readLicense();
        // The count is sent to the license's domains; if none answers, it stays stored and keeps
        // growing for the next report.
        new EditCountReporter(license.getDomains(), license.getApiToken(), editCount).start();
    }

    /**
     * Reads the whole asset into one buffer sized by available(), decodes it as UTF-8 and parses
     * it into a License.
     */
    private License readLicense() {
        License license = null;
        try {
            InputStream inputStream = ImgLySdk.getAppResource().getAssets().open(licenseFileName);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            String json = new String(buffer, "UTF-8");
            license = new License(json);
        } catch (IOException e) {
            // The missing-file case shows a long toast and then throws, so callers of authorize
            // and recordEdit both see an AuthorizationException.
            Toast.makeText(PESDK.getAppContext(), "Could not find \"LICENSE\" file in assets folder. Please provide one.", Toast.LENGTH_LONG).show();
            throw new AuthorizationException("Could not find \"LICENSE\" file in assets folder. Please provide one.");
        } catch (LicenseException licenseException) {
            // Parse errors keep the License message, e.g. "The license file could not be parsed.".
            throw new AuthorizationException(licenseException.getMessage());
        }
        return license;
    }

    /**
     * commit writes synchronously, so the zero is stored before the reporter thread finishes.
     */
    private void resetEditCount() {
        SharedPreferences sharedPreferences = ImgLySdk.getAppContext()
            .getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        sharedPreferences.edit()
            .putInt("edit_count", 0).commit();
    }

    private void setState(AuthorizationState state) {
        // Only the unauthorized answer starts the watchdog, and it does so before the state is
        // written.
        if (state == AuthorizationState.UNAUTHORIZED) {
            AuthorizationWatchdog.start();
        }

        SharedPreferences sharedPreferences = ImgLySdk.getAppContext()
            .getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        sharedPreferences.edit()
            .putInt("authorization_state", state.ordinal()).commit();
    }

    /* The check is skipped when the license test class is on the classpath. */
    private Boolean isLicenseCheckDisabled() {
        try {
            // Only the presence of the class by this exact name matters; it is never instantiated.
            Class.forName("ly.img.android.sdk.authorization.licensing.LicenseCheckerTest");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static URL buildUrl(String domain, String apiToken) throws MalformedURLException {
        // Same URL as the reporter uses, just without a count suffix.
        return buildUrlWithSuffix(domain, apiToken, "");
    }

    private static URL buildUrlWithSuffix(String domain, String apiToken, String suffix) throws MalformedURLException {
        return new URL("https://$DOMAIN$/auth?apiKey=$API_TOKEN$"
            .replace("$DOMAIN$", domain)
            .replace("$API_TOKEN$", apiToken)
            .concat(suffix));
    }

    /**
     * Background check started by authorize that records the first server answer it can parse.
     */
    private static class AuthorizationCheckThread extends Thread implements Runnable {
        private String[] urls;
        private String apiToken;

        public AuthorizationCheckThread(String[] urls, String apiToken) {
            this.apiToken = apiToken;
            this.urls = urls;
        }

        @Override
        public void run() {
            // Domains are tried in license order; any network or JSON failure moves to the next
            // one, and if every domain fails the stored state is left as it was.
            for (String url : urls) {
                try {
                    JSONObject json = new JSONObject(AuthorizationReader.readAll(url, apiToken));
                    // The response must contain a boolean "authorized" key, otherwise getBoolean
                    // throws and the next domain is tried.
                    if (!json.getBoolean("authorized")) {
                        LicenseManager.getInstance().setState(AuthorizationState.UNAUTHORIZED);
                    } else {
                        LicenseManager.getInstance().setState(AuthorizationState.AUTHORIZED);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                // Reached only after a state was stored, so at most one domain's answer is
                // recorded.
                break;
            }
        }

        /**
         * Wraps the HTTP response of the auth URL for one domain in a line reader.
         */
        private static class AuthorizationReader extends BufferedReader {

            private AuthorizationReader(String domain, String apiToken) throws IOException {
                super(new AuthorizationStreamReader(domain, apiToken));
            }

            private static String readAll(String domain, String apiToken) throws IOException {
                AuthorizationReader reader = new AuthorizationReader(domain, apiToken);
                String str = "";
                String s;
                while ((s = reader.readLine()) != null) {
                    // Lines are joined without separators, which still yields parseable JSON for
                    // the response.
                    str = str + s;
                }
                return str;
            }

            private static class AuthorizationStreamReader extends InputStreamReader {
                private AuthorizationStreamReader(String domain, String apiToken) throws IOException {
                    // The connection is opened in the constructor; an HTTP error status surfaces
                    // as an IOException from getInputStream and is handled by the caller's retry
                    // loop.
                    super(((HttpURLConnection) LicenseManager.buildUrl(domain, apiToken).openConnection())
                        .getInputStream());
                }
            }
        }
    }

    /**
     * Background report of an edit count that also refreshes the stored authorization state from
     * the reply.
     */
    private static class EditCountReporter extends Thread implements Runnable {
        private String[] urls;
        private String apiToken;
        private int editCount;

        public EditCountReporter(String[] urls, String apiToken, int editCount) {
            this.urls = urls;
            this.apiToken = apiToken;
            this.editCount = editCount;
        }

        @Override
        public void run() {
            for (String url : urls) {
                try {
                    // Appends "&count=" and the count to the same auth URL, e.g.
                    // "...?apiKey=t&count=5".
                    JSONObject json = new JSONObject(UrlReader.readAll(buildUrlWithSuffix(url, apiToken, "&count=" + editCount)));
                    if (!json.getBoolean("authorized")) {
                        LicenseManager.getInstance().setState(AuthorizationState.UNAUTHORIZED);
                    } else {
                        LicenseManager.getInstance().setState(AuthorizationState.AUTHORIZED);
                    }
                    // The count is reset only after a reply parsed and a state was stored; edits
                    // recorded meanwhile are lost by this reset.
                    LicenseManager.getInstance().resetEditCount();
                } catch (Exception e) {
                    // Failures are skipped without logging, unlike in the authorization check.
                    continue;
                }
                break;
            }
        }

        /**
         * Same line-joining reader as the check thread, but built from a finished URL so the count
         * suffix can be included.
         */
        private static class UrlReader extends BufferedReader {

            private UrlReader(URL url) throws IOException {
                super(new HttpStreamReader(url));
            }

            private static String readAll(URL url) throws IOException {
                UrlReader reader = new UrlReader(url);
                String str = "";
                String s;
                while ((s = reader.readLine()) != null) {
                    str = str + s;
                }
                return str;
            }

            private static class HttpStreamReader extends InputStreamReader {
                private HttpStreamReader(URL url) throws IOException {
                    super(openConnection(url).getInputStream());
                }

                private static HttpURLConnection openConnection(URL url) throws IOException {
                    return (HttpURLConnection) url.openConnection();
                }
            }
        }
    }
}
