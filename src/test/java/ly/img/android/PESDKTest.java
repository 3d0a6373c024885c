/*
 * Checks PESDK's start-up and static accessors under Robolectric against the licence files in the
 * test resources. Each init call is expected to end in an AuthorizationException, and the tests
 * fix its message. PESDK keeps its state in static fields that outlive a test, so several tests
 * first call init and then read or reset those fields through field().
 */
package ly.img.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import ly.img.android.authorization.AuthorizationException;

@RunWith(RobolectricTestRunner.class)
public class PESDKTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void initChecksTheDefaultLicenceAndRefusesItsSignature() throws Exception {
        // The default licence is refused, yet the test expects the app context and the
        // RenderScript context to be set by the time init throws.
        AuthorizationException e = assertThrows(AuthorizationException.class, () -> PESDK.init(context));
        assertEquals("The license signature does not match its content.", e.getMessage());
        assertSame(context, PESDK.getAppContext());
        assertNotNull(field("rs").get(null));
    }

    @Test
    public void initWithAMissingFileRefusesAndShowsAToast() {
        AuthorizationException e = assertThrows(AuthorizationException.class, () -> PESDK.init(context, "NO_SUCH_LICENSE"));
        assertTrue(e.getMessage().startsWith("Could not find \"LICENSE\" file"));
        // The same message is expected as the latest toast, so a missing file is both thrown and
        // shown.
        assertEquals(e.getMessage(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void initWithAMalformedFileRefuses() {
        AuthorizationException e = assertThrows(AuthorizationException.class, () -> PESDK.init(context, "LICENSE_MALFORMED"));
        assertEquals("The license file could not be parsed.", e.getMessage());
    }

    @Test
    public void theDeprecatedAliasRunsTheSameInit() {
        // ImgLySdk must give the same message and the same shared context as PESDK.
        AuthorizationException e = assertThrows(AuthorizationException.class, () -> ImgLySdk.init(context));
        assertEquals("The license signature does not match its content.", e.getMessage());
        assertSame(context, ImgLySdk.getAppContext());
    }

    @Test
    public void beforeInitTheContextIsMissingAndSystemResourcesStandIn() throws Exception {
        // PESDK's state is static and outlives a test: put it back as an app starts.
        field("appContext").set(null, null);
        // With appContext null, reading it throws, but getAppResource falls back to the system
        // Resources.
        assertThrows(RuntimeException.class, PESDK::getAppContext);
        assertSame(Resources.getSystem(), PESDK.getAppResource());
    }

    @Test
    public void afterInitTheAppContextServesResourcesAndServices() {
        // The throw is expected; only the context that init stores is needed below.
        assertThrows(AuthorizationException.class, () -> PESDK.init(context));
        assertSame(context.getResources(), PESDK.getAppResource());
        assertSame(context.getSystemService(Context.ACTIVITY_SERVICE), PESDK.getAppSystemService(Context.ACTIVITY_SERVICE));
    }

    @Test
    public void theRenderScriptContextIsMadeOnceThenReused() throws Exception {
        assertThrows(AuthorizationException.class, () -> PESDK.init(context));
        // Clearing rs makes the first call create an instance; the second must return that same
        // object.
        field("rs").set(null, null);
        assertSame(PESDK.getAppRsContext(), PESDK.getAppRsContext());
    }

    @Test
    public void checkFittingGivesBackItsArgument() {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        assertSame(bitmap, PESDK.checkFitting(bitmap));
    }

    /** PESDK's private static state, which the tests read or put back. */
    private static Field field(String name) throws Exception {
        // getDeclaredField finds PESDK's own private fields, and setAccessible lets get and set
        // reach them.
        Field field = PESDK.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
