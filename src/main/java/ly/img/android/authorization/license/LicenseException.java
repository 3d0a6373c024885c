/*
 * Checked exception for license parse or verification failures, optionally with cause.
 */
package ly.img.android.authorization.license;

public class LicenseException extends Exception {
    public LicenseException(String msg) {
        super(msg);
    }

    public LicenseException(String msg, Exception e) {
        super(msg, e);
    }
}
