/*
 * Unchecked exception carrying the reason license authorization failed to the caller.
 */
package ly.img.android.authorization;

public class AuthorizationException extends RuntimeException {
    public AuthorizationException(String msg) {
        super(msg);
    }
}
