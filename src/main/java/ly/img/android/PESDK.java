package ly.img.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v8.renderscript.RenderScript;
import android.util.Log;

import java.lang.reflect.Method;

import ly.img.android.authorization.LicenseManager;

/**
 * The main SDK PESDK class
 * It offers the methods to init PESDK ({@link #init(Context, String)} and {@link #init(Context)})
 * Other methods are for that case that you have to make an instance of an Object but don't have a {@link Context} in this case use the static methods from {@link PESDK}
 */
public class PESDK {
    /**
     * Holds whatever Context was passed to init; every getter below reads it, so init must run
     * before them.
     */
    private static Context appContext;
    private static RenderScript rs = null;

    /**
     * Init PESDK with the default license file "LICENSE" from the assets folder.
     *
     * @param context - the context of application the {@link PESDK} will be init with
     */
    public static void init(Context context) {
        try {
            // Loads AsyncTask on the calling thread before any other SDK class touches it. Any
            // failure here is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            /* ignored */
        }

        // Set before PESDKInit and the license check run, because both go through getAppContext.
        appContext = context;
        try {
            // PESDKInit is called by reflection through its static no-arg init. Any reflection
            // failure is rethrown unchecked, so init stops before the license check.
            Class<?> clazz = Class.forName("ly.img.android.PESDKInit");
            Method method = clazz.getDeclaredMethod("init");
            method.setAccessible(true);
            method.invoke(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Throws AuthorizationException if the license cannot be read or does not verify.
        LicenseManager.getInstance().authorize("LICENSE");
    }

    /**
     * Init PESDK with given Context and the given license file
     *
     * @param context         - the context of application the {@link PESDK} will be init with
     * @param licenseFileName - name of the license file in the assets folder
     */
    public static void init(Context context, String licenseFileName) {
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            /* ignored */
        }

        appContext = context;
        try {
            Class<?> clazz = Class.forName("ly.img.android.PESDKInit");
            Method method = clazz.getDeclaredMethod("init");
            method.setAccessible(true);
            method.invoke(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Same steps as init(Context), but with the caller's asset file name.
        LicenseManager.getInstance().authorize(licenseFileName);
    }

    /**
     * Checks the bitmap for fitting.
     *
     * @param src bitmap to check
     * @return the source bitmap, unchanged.
     */
    public static Bitmap checkFitting(Bitmap src) {
        // Returns the same bitmap unchanged, since BitmapFitting.fit does nothing.
        return BitmapFitting.fit(src);
    }


    @NonNull
    public static Resources getAppResource() {

        // Falls back to system resources instead of throwing. Those resources do not hold the
        // app's assets, so a license read before init fails.
        if (appContext != null) {
            return appContext.getResources();
        } else {
            Log.e("ImgLySdk", "Please Call ImgLySdk init() in Application onCreate");
            return Resources.getSystem();
        }

    }

    @SuppressWarnings("deprecation")
    public static RenderScript getAppRsContext() {
        // Created lazily on first call and then reused. The check is not synchronized.
        if (rs == null) {
            // Throws if init was never called.
            rs = RenderScript.create(getAppContext());
            rs.setPriority(RenderScript.Priority.LOW);
            rs.setErrorHandler(new ErrorHandler());
            rs.setMessageHandler(new MessageHandler());
        }
        return rs;
    }

    @NonNull
    public static Context getAppContext() {
        if (appContext != null) {
            return appContext;
        }
        // Unchecked, so callers that run before init fail at once.
        throw new RuntimeException("Please Call ImgLySdk init() in Application onCreate");
    }

    public static Object getAppSystemService(@NonNull String name) {
        return getAppContext().getSystemService(name);
    }

    /**
     * Inform {@link PESDK} that user has edit something.
     * This method must be call every time when user ends and exports an image.
     * With this, the {@link PESDK} can count all images that user has export for statistic
     */
    public static void saveEdit() {
        // Must run after init, because LicenseManager reads the app context when the class loads.
        LicenseManager.getInstance().recordEdit();
    }

    @SuppressWarnings("deprecation")
    private static class MessageHandler extends RenderScript.RSMessageHandler {
        @Override
        public void run() {
        }
    }

    @SuppressWarnings("deprecation")
    private static class ErrorHandler extends RenderScript.RSErrorHandler {
        @Override
        public void run() {
            // mErrorNum and mErrorMessage are filled in by RenderScript before run is called.
            Log.e("SdkRs", "RenderscriptError:" + mErrorNum + " - " + mErrorMessage);
        }
    }


}
