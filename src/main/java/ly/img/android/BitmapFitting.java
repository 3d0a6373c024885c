/*
 * Passes a bitmap through untouched; fit returns the same instance it receives.
 */
package ly.img.android;

import android.graphics.Bitmap;

public class BitmapFitting {

    public static Bitmap fit(Bitmap src) {
        return src;
    }

}
