/*
 * Checks License parsing and LicenseVerifier's refusal. CONTENT is a licence body left open, so
 * each test appends either a signature member and the closing brace, or only the brace.
 */
package ly.img.android.authorization.license;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private static final String CONTENT = "{\"owner\":\"Example App\",\"domains\":[\"a.example\",\"b.example\"],"
        + "\"app_identifier\":\"ly.img.android\",\"platform\":\"android\",\"api_token\":\"token\","
        + "\"available_actions\":[\"crop\",\"magic\"]";

    @Test
    public void readsItsFieldsAndSignedContent() throws LicenseException {
        // The signature contains escaped \n and \r\n breaks, which getSignature must drop.
        // getRawJson must return the text without the signature member.
        License license = new License(CONTENT + ",\"signature\":\"ab\\ncd\\r\\nef\"}");
        assertArrayEquals(new String[]{"a.example", "b.example"}, license.getDomains());
        assertEquals("ly.img.android", license.getAppIdentifier());
        assertEquals("android", license.getPlatform());
        assertEquals("token", license.getApiToken());
        assertEquals("abcdef", license.getSignature());
        assertEquals(CONTENT + "}", license.getRawJson());
    }

    @Test
    public void actionNamesMatchInLowercaseOnly() {
        assertEquals(License.ActionType.CROP, License.ActionType.fromName("crop"));
        assertEquals(License.ActionType.MAGIC, License.ActionType.fromName("magic"));
        // fromName matches names exactly, so a capitalised or unknown name gives null rather than
        // throwing.
        assertNull(License.ActionType.fromName("Crop"));
        assertNull(License.ActionType.fromName("rotate"));
    }

    @Test
    public void aFileMissingAMemberIsRefused() {
        // Without a signature member, the constructor throws the generic parse message.
        LicenseException e = assertThrows(LicenseException.class, () -> new License(CONTENT + "}"));
        assertEquals("The license file could not be parsed.", e.getMessage());
    }

    @Test
    public void verifyRefusesASignatureThatDoesNotMatch() throws LicenseException {
        License license = new License(CONTENT + ",\"signature\":\"dW5zaWduZWQ=\"}");
        // This signature parses but does not match CONTENT, so verify returns a refusal with a
        // message instead of throwing.
        LicenseVerifier.VerificationResult result = new LicenseVerifier().verify(license);
        assertFalse(result.isAuthorized());
        assertEquals("The license signature does not match its content.", result.getMessage());
    }
}
