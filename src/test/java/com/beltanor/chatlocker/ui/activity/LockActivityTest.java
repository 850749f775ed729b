/*
 * Runs LockActivity with the stub lock-screen fragment. The first launch creates a code entered
 * twice, later launches ask for that code or a fingerprint, and a showLock launch unlocks a chat
 * by setting the shown flag and finishing without opening MainActivity. The helpers reach into the
 * stub's view, whose first child is the title and second the code entry, so setting a full code
 * triggers the fragment at once. The remaining tests check that back is ignored and that the
 * banner gets an anchored adaptive size and starts loading.
 */
package com.beltanor.chatlocker.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beltanor.chatlocker.ChatLockerApplication;
import com.beltanor.chatlocker.R;
import com.beltanor.chatlocker.helper.PreferenceSettings;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {

    @Before
    public void launchedFresh() {
        // This static can carry over from an earlier test in the same sandbox; resetting it makes
        // each test behave like a fresh launch.
        LockActivity.isChatLocked = false;
    }

    private static ViewGroup lockScreen(LockActivity activity) {
        // The lock fragment's root view is the container's first child.
        return (ViewGroup) activity.<ViewGroup>findViewById(R.id.container_view).getChildAt(0);
    }

    /**
     * Setting all digits at once hands the fragment's text watcher a full-length entry, which it
     * handles and then clears for the next code.
     */
    private static void enterCode(LockActivity activity, String code) {
        ((EditText) lockScreen(activity).getChildAt(1)).setText(code);
    }

    private static String lockTitle(LockActivity activity) {
        return ((TextView) lockScreen(activity).getChildAt(0)).getText().toString();
    }

    private static LockActivity start(Intent intent) {
        // setup takes the activity through create, start and resume, so the fragment's views
        // exist, and any fingerprint request has been made, before the test acts.
        return Robolectric.buildActivity(LockActivity.class, intent).setup().get();
    }

    private static void assertOpenedMain(LockActivity activity) {
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Creates the code as the first start does, and returns the MainActivity intent that follows. */
    static Intent createCode(String code) {
        // A launcher-style intent without showLock, so this is the app lock rather than a chat
        // lock.
        LockActivity activity = start(new Intent(Intent.ACTION_MAIN));
        enterCode(activity, code);
        enterCode(activity, code);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void createCodeAsksTwiceStoresItEncodedAndOpensMain() {
        LockActivity activity = start(new Intent(Intent.ACTION_MAIN));
        assertEquals("Create Code", lockTitle(activity));
        // The first entry only switches the title to the confirmation prompt.
        enterCode(activity, "1234");
        assertEquals("Please confirm code again", lockTitle(activity));
        // A mismatch stores nothing, shows the failure toast and returns to the first prompt, so
        // the next two entries start over.
        enterCode(activity, "4321");
        assertEquals("Code validation error", ShadowToast.getTextOfLatestToast());
        assertEquals("", PreferenceSettings.getCode(activity));
        assertEquals("Create Code", lockTitle(activity));

        enterCode(activity, "1234");
        enterCode(activity, "1234");
        assertEquals("Code created", ShadowToast.getTextOfLatestToast());
        String stored = PreferenceSettings.getCode(activity);
        // The stored value is neither empty nor contains the digits; for example 1234 is not found
        // in it, so the code was encoded before saving.
        assertFalse(stored.isEmpty() || stored.contains("1234"));
        assertOpenedMain(activity);
    }

    @Test
    public void unlockAppWithRightCodeOnly() {
        // Preferences persist for the rest of the test, so the code saved here is the one the next
        // launch checks against.
        createCode("1234");
        LockActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // A saved code puts the activity in auth mode, with this title.
        assertEquals("Unlock with your pin code or fingerprint", lockTitle(activity));

        enterCode(activity, "9999");
        assertEquals("Pin failed", ShadowToast.getTextOfLatestToast());
        // A wrong code leaves the lock screen up for another try.
        assertFalse(activity.isFinishing());
        enterCode(activity, "1234");
        assertOpenedMain(activity);
    }

    @Test
    public void unlockLockedChatSetsShownAndClosesWithoutMain() {
        createCode("1234");
        // An intent with only showLock set, as the service sends for a locked chat.
        LockActivity activity = start(new Intent().putExtra("showLock", true));
        enterCode(activity, "1234");

        // The shown flag is what keeps the service from locking the same chat again straight away.
        assertTrue(((ChatLockerApplication) activity.getApplication()).isShown());
        assertTrue(activity.isFinishing());
        // Finishing is all that happens; no MainActivity is started after a chat unlock.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void chatLockLeftLockedThenAppUnlockOpensMain() {
        createCode("1234");
        // The chat lock is finished without a code. The next app launch must still lead to
        // MainActivity, so nothing the chat lock set, such as the static isChatLocked, carries
        // over.
        start(new Intent().putExtra("showLock", true)).finish();
        LockActivity activity = start(new Intent(Intent.ACTION_MAIN));
        enterCode(activity, "1234");
        assertOpenedMain(activity);
    }

    @Test
    public void fingerprintFailsThenUnlocks() {
        createCode("1234");
        // The shadow fakes detected hardware and one enrolled finger, and it lets the test answer
        // the pending authentication request.
        ShadowFingerprintManager fingerprints = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        // Launched after the fakes are set, because the fingerprint request is made when the
        // fragment resumes.
        LockActivity activity = start(new Intent(Intent.ACTION_MAIN));

        // A failed finger only shows a toast; the lock stays for a retry.
        fingerprints.authenticationFails();
        assertEquals("Fingerprint failed", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        fingerprints.authenticationSucceeds();
        assertOpenedMain(activity);
    }

    @Test
    public void backDoesNothing() {
        LockActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // Back would normally finish the activity; here it is ignored, so only a code or a finger
        // dismisses the lock.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bannerHasAnchoredAdaptiveSizeAndLoads() {
        LockActivity activity = start(new Intent(Intent.ACTION_MAIN));
        AdView adView = (AdView) activity.<FrameLayout>findViewById(R.id.banner_container).getChildAt(0);

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The width in dp is pixels divided by density, truncated; for example 1080 px at density
        // 2.625 gives 411 dp. The banner must carry the anchored adaptive size for that width in
        // the current orientation.
        assertEquals(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity,
                (int) (metrics.widthPixels / metrics.density)), adView.getAdSize());
        // isLoading being true shows that an ad request was made during setup.
        assertTrue(adView.isLoading());
    }
}
