/*
 * Checks a parsed License in a fixed order: first an RSA signature over the license text without
 * its signature, using SHA256withRSA and an embedded public key, then the platform and app
 * package. The first failed check ends verification, and every outcome, including failure, comes
 * back as a VerificationResult rather than as an exception.
 */
package ly.img.android.authorization.license;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import ly.img.android.PESDK;

public final class LicenseVerifier {

    /**
     * A LicenseException keeps its own message, while a SignatureException from malformed
     * signature data gets a fixed message.
     */
    public VerificationResult verify(License license) {
        try {
            this.verifySignature(license);
            this.verifyPlatform(license);
            return new VerificationResult(true, null, license.getApiToken());
        } catch (LicenseException e) {
            return new VerificationResult(false, e.getMessage(), null);
        } catch (SignatureException e) {
            return new VerificationResult(false, "Signature of given license was invalid.", null);
        }
    }

    private void verifySignature(License license) throws LicenseException, SignatureException {
        PublicKey publicKey = this.loadPublicKey();
        // Base64.DEFAULT tolerates line breaks, though License already removed them.
        byte[] decodedSignature = Base64.decode(license.getSignature(), Base64.DEFAULT);
        // Uses the platform default charset, which is UTF-8 on Android, matching how the asset was
        // decoded.
        byte[] rawLicense = license.getRawJson().getBytes();

        // Stays false when the algorithm or key setup throws, so those cases end in the same
        // mismatch exception as a wrong signature.
        boolean isValid = false;

        try {
            Signature signer = java.security.Signature.getInstance("SHA256withRSA");
            signer.initVerify(publicKey);
            signer.update(rawLicense);
            isValid = signer.verify(decodedSignature);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        if (!isValid) {
            throw new LicenseException("The license signature does not match its content.");
        }
    }

    private void verifyPlatform(License license) throws LicenseException {
        // Both comparisons ignore case, e.g. platform "Android" passes and an app_identifier
        // "Com.Example.App" matches package "com.example.app".
        if (!license.getPlatform().equalsIgnoreCase("android")) {
            throw new LicenseException("The given license does not cover the Android platform.");
        } else if (!PESDK.getAppContext().getPackageName().equalsIgnoreCase(license.getAppIdentifier())) {
            throw new LicenseException("The given license does not cover the current app.");
        }
    }

    /**
     * Decodes the embedded X.509 encoded RSA public key; on an algorithm or key spec error it
     * prints the trace and returns null.
     */
    private PublicKey loadPublicKey() {
        try {
            byte[] decodedKey = Base64.decode("MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEApyrjkkhdA7Si3lEBqQLD\n"+
                "8akWnd7jMCy7PQ5oKky4VDjHMFDR9cISLloI+X1bh/MJp71mdMWpYUfGl3A/Y3Og\n"+
                "03iKJMlrtcchDaSBI7oB7Dmr9sFfRdCKL4CbVPFQuGy4qj37dpESg61TCr7Poj50\n"+
                "Ff7b2idrnqB6uq5K4OrPYJyxa2QgI6VmSBJmp34xOC6YvTNK4iu2OsWsMtW2GkaR\n"+
                "0qD9Ge74ya4O354peaZGdaVvh01wJ7lT0eL0a6I8G5JzsfGRIZuavmzWb+fArGTW\n"+
                "0rONuD8jnXRwfsgmWAKIQgQgAeiIF9Y09H/zSSf5eb/NMKctOXcQ6qTUTBqW111x\n"+
                "Brhl5Ztmxs0SMNgMqxVP+9+tzsdomx4HucvF6GEwhtbmAB8hboWs/OjmmpvHnTUs\n"+
                "LkMcu37eCXidh0A+zEVIotmuO/LQS2rUz/1FbvWj5BFdn2Bp2QU2gCmoV+rak/sx\n"+
                "DFmc1jZTLsyD1foBAZ6uI7KIvaZ1NRx2cYYzzpUxH1fvk2bb4mnrZWcU0fALRJYP\n"+
                "1OLkVMMmsb0SOkNHUkwUzWMzhGpnkX8E4qvSMnqQCuluqQ3e5+f+xp4gf58EhvV0\n"+
                "2nqyQ+aSzxZsWDGlkUZG9GxRBAYPDkqQ7JGU/vWdjXu+FzsK3GbgjZTgKWSKvU3g\n"+
                "OIpYWB/GJLdzcHYyuOGxGF8CAwEAAQ==", Base64.DEFAULT);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decodedKey);
            return keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Carries the verdict and, on failure, the reason; the message is null when authorized.
     */
    public class VerificationResult {
        Boolean authorized;
        String message;

        VerificationResult(Boolean authorized, String message, String exportKey) {
            this.authorized = authorized;
            this.message = message;
        }

        public boolean isAuthorized() {
            // Unboxes the stored Boolean, which the verify method always sets.
            return this.authorized;
        }

        public String getMessage() {
            return this.message;
        }
    }
}
