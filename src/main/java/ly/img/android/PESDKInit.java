package ly.img.android;

/**
 * Called by {@link PESDK#init(android.content.Context)} through reflection, right after the app
 * context is set: starts the parts of the SDK that need it.
 */
final class PESDKInit {

    /**
     * Result unused: the call builds and caches the RenderScript context.
     */
    private PESDKInit() {}

    static void init() {
        PESDK.getAppRsContext();
    }
}
