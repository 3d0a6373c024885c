/*
 * Stand-in for the RenderScript support library, a renderer with native code that no registry
 * serves. It holds only the members that PESDK calls and renders nothing. It compiles with the
 * main code and stays out of the built jar: an app brings the real library.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    public enum Priority {
        LOW
    }

    private RenderScript() {
    }

    /**
     * Never fails or starts a native context, unlike the library's create.
     */
    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void setPriority(Priority priority) {
    }

    public void setErrorHandler(RSErrorHandler errorHandler) {
    }

    public void setMessageHandler(RSMessageHandler messageHandler) {
    }

    public static class RSMessageHandler implements Runnable {
        @Override
        public void run() {
        }
    }

    public static class RSErrorHandler implements Runnable {
        protected String mErrorMessage;
        protected int mErrorNum;

        @Override
        public void run() {
        }
    }
}
