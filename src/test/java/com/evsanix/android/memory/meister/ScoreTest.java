/*
 * Exercises the high score screen and the ScoreStore singleton, which keeps scores per image
 * source and loads, saves and deletes them asynchronously. Tests store scores with saveScores,
 * which waits until each one can be found, then open ScoreActivity for a source and read its table
 * back through column. They poll with Host.waitFor because the table fills in only after loading,
 * and they drive dialogs and delayed clicks by advancing the main looper with idle. The tests
 * cover which tab opens, best-first order, recreation, a cache reload, clearing one source, delete
 * notifications and the licence check in front of sign-in and world-wide ranking.
 */
package com.evsanix.android.memory.meister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evsanix.android.memory.meister.AppSettings.ImageSource;
import com.evsanix.android.memory.meister.score.Score;
import com.evsanix.android.memory.meister.score.ScoreActivity;
import com.evsanix.android.memory.meister.score.ScoreStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 7: the high score screen, its tabs, clearing, the licence gate and the world-wide board. */
@RunWith(RobolectricTestRunner.class)
public class ScoreTest {

    private Context app;

    @Before
    public void setUp() {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void scoreButtonOpensTabOfImageSourceWithScoresBestFirst() {
        // The stored image source decides which tab the score button opens.
        prefs().edit().putInt(AppSettings.imageSourceKey, ImageSource.WWW.ordinal()).commit();
        // Saved out of order, so the table has to sort them.
        saveScores(ImageSource.WWW, 300, 900, 500);
        saveScores(ImageSource.stock, 100);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_score).performClick();
        idle(1000);
        // The score screen is started for a result, so it is read from the for-result queue.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ScoreActivity.class.getName(), intent.getComponent().getClassName());

        ScoreActivity scores = Robolectric.buildActivity(ScoreActivity.class, intent).setup().get();
        Host.waitFor(() -> column(scores, ImageSource.WWW, 1).size() == 3);
        // Tabs follow ImageSource order, so the selected position equals the source's ordinal.
        assertEquals(ImageSource.WWW.ordinal(), scores.<com.google.android.material.tabs.TabLayout>findViewById(
                R.id.score_table_tab1).getSelectedTabPosition());
        assertEquals(Arrays.asList("900", "500", "300"), column(scores, ImageSource.WWW, 1));
        assertEquals(Arrays.asList("100"), column(scores, ImageSource.stock, 1));
        // A source with no scores shows no rows.
        assertEquals(Arrays.asList(), column(scores, ImageSource.my_photos, 1));
    }

    @Test
    public void rotatedScoreScreenStillShowsItsTable() {
        saveScores(ImageSource.stock, 200, 400);
        Intent intent = new Intent(app, ScoreActivity.class).putExtra("srcType", ImageSource.stock.name());
        ActivityController<ScoreActivity> controller = Robolectric.buildActivity(ScoreActivity.class, intent).setup();
        Host.waitFor(() -> column(controller.get(), ImageSource.stock, 1).size() == 2);

        // recreate() rebuilds the activity as a rotation would, and the new instance has to fill
        // its table again.
        ScoreActivity rotated = controller.recreate().get();
        Host.waitFor(() -> column(rotated, ImageSource.stock, 1).size() == 2);
        assertEquals(Arrays.asList("400", "200"), column(rotated, ImageSource.stock, 1));
    }

    @Test
    public void scoreFromBeforeCacheReloadKeepsItsPosition() {
        saveScores(ImageSource.stock, 400, 200);
        ScoreStore store = ScoreStore.getInstance(app);
        // The id is rebuilt the way saveScores made it, here for the 200 entry.
        Score before = store.findScore("" + (1500000000000L + 200), ImageSource.stock);
        // reset drops the cache, so the store reloads, and getScores stays null until that load
        // ends.
        store.reset();
        Host.waitFor(() -> store.getScores(ImageSource.stock) != null);
        // The Score object found before the reload is still located afterwards; 2 is its place
        // behind the 400 score.
        assertEquals(2, store.findIndexOf(before));
    }

    @Test
    public void loadingAllCategoriesWithCallbackOnlyRefreshesTheCache() {
        saveScores(ImageSource.stock, 200);
        boolean[] called = {false};
        // A null category loads every source; the callback does not run, and only the cache is
        // refilled.
        ScoreStore.getInstance(app).loadScores(null, (result, msg) -> called[0] = true);
        idle(100);
        assertFalse(called[0]);
        assertEquals(1, ScoreStore.getInstance(app).getScores(ImageSource.stock).length);
    }

    @Test
    public void clearAsksThenDeletesOnlyThatSourcesScores() {
        saveScores(ImageSource.stock, 200, 400);
        saveScores(ImageSource.WWW, 700);
        ScoreActivity scores = openScores(ImageSource.stock);
        Host.waitFor(() -> column(scores, ImageSource.stock, 1).size() == 2);

        scores.findViewById(R.id.btn_clear_highscore).performClick();
        idle(1000);
        AlertDialog dialog = latestDialog();
        assertEquals("You really want to clear everything?", message(dialog));
        // Nothing is deleted while the confirmation is still open.
        assertEquals(2, column(scores, ImageSource.stock, 1).size());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Host.waitFor(() -> column(scores, ImageSource.stock, 1).isEmpty());
        // The clear button hides once the tab is empty.
        assertEquals(View.GONE, scores.findViewById(R.id.btn_clear_highscore).getVisibility());
        assertEquals(Arrays.asList("700"), column(scores, ImageSource.WWW, 1));
        // read back from the database
        ScoreStore.getInstance(app).reset();
        Host.waitFor(() -> ScoreStore.getInstance(app).getScores(ImageSource.WWW) != null);
        // After the reset, the data comes back from the database, where the cleared source reads
        // back as null rather than an empty array.
        assertNull(ScoreStore.getInstance(app).getScores(ImageSource.stock));
    }

    @Test
    public void deleteBeforeScoresAreLoadedStillNotifiesListener() {
        boolean[] notified = {false};
        // Called on a store that has not loaded anything yet.
        ScoreStore.getInstance(app).deleteScores(ImageSource.stock, (result, msg) -> notified[0] = true);
        Host.waitFor(() -> notified[0]);
    }

    @Test
    public void signInAndWorldWideNeedFullLicence() {
        saveScores(ImageSource.stock, 200);
        ScoreActivity scores = openScores(ImageSource.stock);
        Host.waitFor(() -> column(scores, ImageSource.stock, 1).size() == 1);

        scores.findViewById(R.id.sign_in_button).performClick();
        idle(1000);
        AlertDialog dialog = latestDialog();
        assertEquals("Sorry, but this is only accessible in FULL app mode!", message(dialog));
        // Dismissing the dialog leaves the sign-in button in place.
        dialog.dismiss();
        assertEquals(View.VISIBLE, scores.findViewById(R.id.sign_in_button).getVisibility());

        scores.findViewById(R.id.btn_world_wide_rank).performClick();
        idle(1000);
        dialog = latestDialog();
        assertEquals("Sorry, but this is only accessible in FULL app mode!", message(dialog));
        // Confirming the licence dialog finishes the score screen with RESULT_OPEN_PURCHASE.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(scores.isFinishing());
        assertEquals(MainActivity.RESULT_OPEN_PURCHASE, shadowOf(scores).getResultCode());
    }

    @Test
    public void fullLicenceSubmitsBestScoreAndShowsWorldWideRank() {
        // A licence state built from the current time, TrialLicense.separator and
        // TrialLicense.maxDays; with it, sign-in and ranking go ahead instead of showing the
        // licence dialog.
        prefs().edit().putString(AppSettings.fullStateKey,
                System.currentTimeMillis() + "" + TrialLicense.separator + TrialLicense.maxDays).commit();
        saveScores(ImageSource.stock, 200, 800);
        ScoreActivity scores = openScores(ImageSource.stock);
        Host.waitFor(() -> column(scores, ImageSource.stock, 1).size() == 2);

        scores.findViewById(R.id.sign_in_button).performClick();
        idle(1000);
        // Signing in swaps the sign-in button for the sign-out one.
        assertEquals(View.VISIBLE, scores.findViewById(R.id.sign_out_button).getVisibility());
        assertEquals(View.GONE, scores.findViewById(R.id.sign_in_button).getVisibility());

        scores.findViewById(R.id.btn_world_wide_rank).performClick();
        idle(1000);
        AlertDialog dialog = latestDialog();
        assertEquals("Submit local high score to Google leaderboard or show it?", message(dialog));
        assertEquals("submit STOCK high score", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The negative button submits the local best score, while the positive one shows the
        // leaderboard.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Column 2 holds the rank, which appears once the submission returns.
        Host.waitFor(() -> column(scores, ImageSource.stock, 2).get(0).equals("1"));
        assertEquals(Arrays.asList("800", "200"), column(scores, ImageSource.stock, 1));
        // Only the submitted best score gets a rank; the other row shows "*".
        assertEquals(Arrays.asList("1", "*"), column(scores, ImageSource.stock, 2));
        // Column 3 shows the stored name, then submittedBy and the name of the submitting player.
        assertEquals("Anna / " + ScoreActivity.submittedBy + "Local player", column(scores, ImageSource.stock, 3).get(0));

        scores.findViewById(R.id.btn_world_wide_rank).performClick();
        idle(1000);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        // Showing the ranking starts the leaderboard intent for a result.
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS",
                shadowOf(scores).getNextStartedActivityForResult().intent.getAction());

        scores.findViewById(R.id.sign_out_button).performClick();
        idle(1000);
        assertEquals(View.VISIBLE, scores.findViewById(R.id.sign_in_button).getVisibility());
    }

    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences(AppSettings.preferencesFileName, Context.MODE_PRIVATE);
    }

    /** Stores each score the way MainActivity records a TOP10 entry. */
    private void saveScores(ImageSource source, int... points) {
        // Each id is derived from the points, so 200 gives "1500000000200" and findScore can find
        // it again; equal points in one call would give equal ids.
        for (int p : points) {
            String id = "" + (1500000000000L + p);
            ScoreStore.getInstance(app).saveScore(p, id, 3, source, "Anna", null, null);
            // Waits per score, so each save is visible before the next one starts.
            Host.waitFor(() -> ScoreStore.getInstance(app).findScore(id, source) != null);
        }
    }

    private ScoreActivity openScores(ImageSource source) {
        Intent intent = new Intent(app, ScoreActivity.class).putExtra("srcType", source.name());
        return Robolectric.buildActivity(ScoreActivity.class, intent).setup().get();
    }

    /** The texts of one column of a tab's table. */
    private static List<String> column(Activity activity, ImageSource source, int col) {
        // Each ViewPager page is tagged "viewpager:" plus the source ordinal; a page that has not
        // been built yet gives an empty list.
        View page = activity.findViewById(R.id.score_table_viewpager).findViewWithTag("viewpager:" + source.ordinal());
        List<String> texts = new ArrayList<>();
        if (page != null) {
            TableLayout table = page.findViewById(R.id.scrollable_part);
            for (int i = 0; i < table.getChildCount(); i++) {
                // Every table row is a ViewGroup whose children are the cells; the tests read
                // column 1 as points, 2 as rank and 3 as name.
                texts.add(((TextView) ((ViewGroup) table.getChildAt(i)).getChildAt(col)).getText().toString());
            }
        }
        return texts;
    }

    private static AlertDialog latestDialog() {
        // The cast fails if the latest dialog is not an AlertDialog, and the assertion rejects one
        // that is closed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void idle(long millis) {
        // Moves the main looper's clock, so delayed tasks due within millis run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
