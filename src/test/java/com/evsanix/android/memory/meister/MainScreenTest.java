/*
 * Drives the splash, main and Easter egg screens under Robolectric. It covers the defaults written
 * on first start, the timed background and button animations, and the share, rate, more-apps and
 * website buttons, checked against the viewer apps the package manager lists. It also covers the
 * Easter egg's test and purchase-reset buttons. Host.setUp runs before each test. tearDown puts
 * back the AI flag and unpauses the choreographer, because both are static and would carry over
 * into later tests.
 */
package com.evsanix.android.memory.meister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.evsanix.android.memory.meister.AppSettings.ImageSource;
import com.evsanix.android.memory.meister.AppSettings.Toggle;
import com.evsanix.android.memory.meister.campaign.PlayerProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 1 (start), 10 (share, rate, more apps, website) and 11 (Easter egg) on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The application of this test's environment, used for preferences and the package manager.
     */
    private Application app;

    @Before
    public void setUp() {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        AppSettings.aiAllowed = false;
        ShadowChoreographer.setPaused(false);
    }

    @Test
    public void splashOpensMainWhichWritesDefaultsAndCyclesBackgroundColours() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // getNextStartedActivity takes the splash's launch off the queue, and the same intent is
        // passed on to build MainActivity.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        SharedPreferences prefs = prefs();
        // A default of -1 tells a key that was never written apart from a stored ordinal 0.
        assertEquals(ImageSource.stock.ordinal(), prefs.getInt(AppSettings.imageSourceKey, -1));
        assertEquals(Toggle.on.ordinal(), prefs.getInt(AppSettings.musicKey, -1));
        assertEquals(Toggle.on.ordinal(), prefs.getInt(AppSettings.sfxKey, -1));
        // The play mode is stored as a string, which PlayerProfile parses back.
        PlayerProfile mode = new PlayerProfile(prefs.getString(AppSettings.playModeKey, null));
        assertEquals(AppSettings.BoardSize.L23, mode.rank);
        assertEquals("Player0", mode.name);

        ImageView background = main.findViewById(R.id.backgroundView);
        // waitFor sleeps in real time while idling the looper. The first drawable appears once
        // loaded, and the next wait checks that it is replaced, which shows the colour cycle.
        Host.waitFor(() -> background.getDrawable() != null);
        Drawable first = background.getDrawable();
        Host.waitFor(() -> background.getDrawable() != first);

        // the website button fades out, pauses and shows its next frame
        ImageView appbs = main.findViewById(R.id.btn_appbs);
        Drawable frame = appbs.getDrawable();
        Host.waitFor(() -> appbs.getDrawable() != frame);
        // Full view alpha together with an image alpha of 255 shows that the fade ran its course
        // after the frame changed.
        Host.waitFor(() -> appbs.getAlpha() == 1f);
        assertEquals(255, appbs.getImageAlpha());
    }

    @Test
    public void shareRateMoreAppsAndWebsiteOpenTheirTargets() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(main);

        main.findViewById(R.id.btn_share).performClick();
        // Moves the looper's clock ahead by a second, so any delayed work after the click has run
        // before the started activity is read.
        idle(1000);
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(AppSettings.shareMessage, send.getStringExtra(Intent.EXTRA_TEXT));

        main.findViewById(R.id.btn_appbs).performClick();
        idle(1000);
        assertEquals(AppSettings.websiteUrl, shadow.getNextStartedActivityForResult().intent.getDataString());
        // The loop body is empty on purpose: it drains the queued launches, so the null check
        // further down sees only new ones.
        while (shadow.getNextStartedActivity() != null) {
            // drop the launches seen above
        }

        // no market app and no browser: a toast
        shadowOf(app).checkActivities(true);
        main.findViewById(R.id.btn_comment).performClick();
        assertEquals("Could not open Android market, please install the market app.", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());

        // a browser only: the web pages
        addViewer("com.browser", "https");
        main.findViewById(R.id.btn_comment).performClick();
        assertEquals(AppSettings.appWebUrl, shadow.getNextStartedActivity().getDataString());
        main.findViewById(R.id.btn_home).performClick();
        assertEquals(AppSettings.developerPageUrl, shadow.getNextStartedActivity().getDataString());

        // the market app
        addViewer("com.android.vending", "market");
        main.findViewById(R.id.btn_comment).performClick();
        assertEquals(AppSettings.appMarketUrl, shadow.getNextStartedActivity().getDataString());
        main.findViewById(R.id.btn_home).performClick();
        assertEquals(AppSettings.moreAppsMarketUrl, shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void eastereggClearsPurchasesAndOpensTestScreenOnlyWithAiAllowed() {
        // The logo spins without end: frames only advance with the clock here.
        ShadowChoreographer.setPaused(true);
        // Built without the intent from MainActivity, so the clear and test buttons stay hidden.
        EastereggActivity plain = Robolectric.buildActivity(EastereggActivity.class).setup().get();
        idle(500);
        assertTrue(AnimationManager.getInstance(plain).waitSpinAnimator.isRunning());
        assertEquals(View.GONE, plain.findViewById(R.id.btn_clear_easteregg).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.btn_test).getVisibility());

        AppSettings.aiAllowed = true;
        // A trial stored as the current time, the separator and the maximum days counts as active,
        // so the pay button is hidden.
        prefs().edit().putString(AppSettings.fullStateKey,
                System.currentTimeMillis() + "" + TrialLicense.separator + TrialLicense.maxDays).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View pay = main.findViewById(R.id.btn_pay);
        assertEquals(View.GONE, pay.getVisibility());
        main.findViewById(R.id.main_btn_logo).performClick();
        // The logo opens the Easter egg for a result, and receiveResult below delivers its reset
        // code against this same intent.
        Intent egg = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(EastereggActivity.class.getName(), egg.getComponent().getClassName());

        EastereggActivity allowed = Robolectric.buildActivity(EastereggActivity.class, egg).setup().get();
        allowed.findViewById(R.id.btn_test).performClick();
        Intent test = shadowOf(allowed).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), test.getComponent().getClassName());
        // Takes the test screen through its lifecycle from create to destroy; the only check is
        // that none of these steps throws.
        Robolectric.buildActivity(TestActivity.class, test).setup().pause().stop().destroy();

        allowed.findViewById(R.id.btn_clear_easteregg).performClick();
        assertTrue(allowed.isFinishing());
        assertEquals(MainActivity.RESULT_BILLING_RESET, shadowOf(allowed).getResultCode());
        // MainActivity handles the reset code by showing the pay button again and clearing the
        // stored state to an empty string.
        shadowOf(main).receiveResult(egg, shadowOf(allowed).getResultCode(), null);
        assertEquals(View.VISIBLE, pay.getVisibility());
        assertEquals("", prefs().getString(AppSettings.fullStateKey, null));
        assertTrue(!new TrialLicense(prefs().getString(AppSettings.fullStateKey, null)).isActive());
    }

    /** An installed app that views URIs of the scheme. */
    private void addViewer(String packageName, String scheme) throws Exception {
        ComponentName viewer = new ComponentName(packageName, packageName + ".View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(AppSettings.preferencesFileName, Context.MODE_PRIVATE);
    }

    /**
     * Moves the main looper's clock ahead and runs the tasks due in that span, without waiting in
     * real time.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
