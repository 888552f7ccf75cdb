/*
 * Tests SettingActivity: values stored in the shared preferences appear when it opens, are edited
 * through spinner list dialogs and the opponent dialog, are saved by the save button and come back
 * through a new GameManager. Further tests open the image source picker through a game's settings
 * result, fall back to stock when photo access is denied, and let the AI level add, change or drop
 * the computer player while at most four players stay active. clicked and pick drive the buttons
 * and spinner dialogs, idling the main looper so that delayed work runs.
 */
package com.evsanix.android.memory.meister;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evsanix.android.memory.meister.ai.ComputerPlayer;
import com.evsanix.android.memory.meister.campaign.GameManager;
import com.evsanix.android.memory.meister.view.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppSettings.preferencesFileName, Context.MODE_PRIVATE);
    }

    private static Intent clicked(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Lets delayed starts run before the started intent is taken; the result is null if
        // nothing started.
        idle(3000);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Picks a row in the list dialog the spinner has open. */
    private static void pick(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The spinner's choices sit in a ListView that is the first child of the dialog's custom
        // frame.
        ListView list = (ListView) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        // Clicks the row by position without a row view; a pick has to close the dialog.
        list.performItemClick(null, position, 0);
        assertFalse(dialog.isShowing());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void storedValuesShownEditedSavedAndDealt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Written after the main screen is built but before the settings open, so SettingActivity
        // reads these values; "L36-timer-AI_clever-0-Player0" shows as 3x6 cards, timer and
        // AI_clever.
        prefs().edit().putString(AppSettings.playModeKey, "L36-timer-AI_clever-0-Player0")
                .putString(AppSettings.imageCategoryKey, "nature")
                .putInt(AppSettings.showCardsKey, AppSettings.Toggle.off.ordinal()).commit();
        Intent intent = clicked(main, R.id.btn_settings);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        assertEquals("3x6 cards", text(settings, R.id.setting_split));
        assertEquals("timer", text(settings, R.id.setting_counter));
        assertEquals("AI_clever", text(settings, R.id.setting_diff));
        // No image source is stored here, and the source shows stock.
        assertEquals("stock", text(settings, R.id.setting_sourceType));
        assertEquals("nature", text(settings, R.id.setting_selection));
        assertTrue(settings.cardsButton.isOffState());
        assertFalse(settings.musicButton.isOffState());

        settings.findViewById(R.id.setting_split).performClick();
        // Row 0 of the board sizes, which is saved as L23.
        pick(0);
        // Music starts on, so this click turns it off, as the saved value shows.
        settings.findViewById(R.id.setting_music).performClick();

        settings.findViewById(R.id.setting_opp_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.opponent_view_player1_name)).setText("Anna");
        // Four human toggles followed by the computer's.
        int[] toggles = {R.id.opponent_view_player0_toggle, R.id.opponent_view_player1_toggle, R.id.opponent_view_player2_toggle,
                R.id.opponent_view_player3_toggle, R.id.opponent_view_aiplayer_toggle};
        for (int id : toggles) {
            dialog.findViewById(id).performClick();
        }
        // The first player stays on, and switching on the fifth switched the last human off.
        assertFalse(((ImageButton) dialog.findViewById(toggles[0])).isOff());
        assertTrue(((ImageButton) dialog.findViewById(toggles[3])).isOff());
        // The computer's name opens a list dialog; row 1 is saved as AI_clever, as checked below.
        dialog.findViewById(R.id.opponent_view_aiplayer_name).performClick();
        pick(1);
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
        // The first three humans and the computer are on.
        assertEquals("4 players", text(settings, R.id.setting_opp_summary_txt));

        settings.findViewById(R.id.setting_save_btn).performClick();
        idle(3000);
        assertTrue(settings.isFinishing());
        assertEquals(AppSettings.Toggle.off.ordinal(), prefs().getInt(AppSettings.musicKey, -1));
        // The category from the preferences is saved unchanged.
        assertEquals("nature", prefs().getString(AppSettings.imageCategoryKey, ""));

        // A new GameManager reads the saved settings: active player names in order with the
        // computer last, board L23 from row 0, the timer kept and AI_clever from the computer's
        // row.
        GameManager next = new GameManager(main, false);
        assertArrayEquals(new String[]{"Player0", "Anna", "Player2", "clever guy"}, next.getPlayerNames());
        assertEquals(AppSettings.BoardSize.L23, next.playerConfig.rank);
        assertEquals(AppSettings.CounterMode.timer, next.playerConfig.suit);
        assertEquals(AppSettings.AiLevel.AI_clever, next.playerConfig.mode);
    }

    @Test
    public void gameSettingsOpenSourcePickerAndDeniedPhotosFallBackToStock() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent game = clicked(main, R.id.playBtn);
        // The game's RESULT_SETTINGS is fed back to MainActivity, which opens the settings with
        // showSrcKey set.
        shadowOf(main).receiveResult(game, MainActivity.RESULT_SETTINGS, null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra(SettingActivity.showSrcKey, false));
        // With showSrcKey set, the source picker opens at once, so pick acts on its dialog.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();

        // The rows follow ImageSource order.
        pick(AppSettings.ImageSource.my_photos.ordinal());
        assertEquals("my photos", text(settings, R.id.setting_sourceType));
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertEquals(99, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);

        // The denial is sent straight to the handler with the same request code.
        settings.onRequestPermissionsResult(99, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("stock", text(settings, R.id.setting_sourceType));
        assertEquals(AppSettings.ImageSource.stock.ordinal(), settings.sourceSpinner.getSelectedItemPosition());
        // The fallback also resets the category to "all".
        assertEquals("all", text(settings, R.id.setting_selection));
    }

    @Test
    public void aiLevelSwitchesComputerPlayerKeepingAtMostFour() {
        // Four humans active and the computer off.
        prefs().edit().putString(AppSettings.playPlayersKey, "Ann;true/Bob;true/Cid;true/Dan;true/AS THICK AS A BRICK;false").commit();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("4 players", text(settings, R.id.setting_opp_summary_txt));
        settings.findViewById(R.id.setting_diff).performClick();
        pick(AppSettings.AiLevel.AI_clever.ordinal());
        // Adding the computer turns the fourth human off, so the count stays at four.
        assertEquals("4 players", text(settings, R.id.setting_opp_summary_txt));
        assertFalse(settings.players.getPlayer(3).isActive());
        assertTrue(settings.players.getAiPlayer().isActive());
        assertEquals(ComputerPlayer.Difficulty.CLEVER_GUY, settings.players.getAiPlayer().getDifficulty());
        settings.findViewById(R.id.setting_diff).performClick();
        pick(AppSettings.AiLevel.AI_genius.ordinal());
        // Each AI level maps to a computer difficulty.
        assertEquals(ComputerPlayer.Difficulty.ALMOST_UNBEATABLE, settings.players.getAiPlayer().getDifficulty());

        settings.findViewById(R.id.setting_diff).performClick();
        pick(AppSettings.AiLevel.AI_none.ordinal());
        // AI_none switches the computer off and does not bring back the fourth human.
        assertEquals("3 players", text(settings, R.id.setting_opp_summary_txt));
        settings.findViewById(R.id.setting_save_btn).performClick();
        idle(3000);
        // The computer's name may be anything, so the regex accepts any text without "/" there.
        assertTrue(prefs().getString(AppSettings.playPlayersKey, "").matches("Ann;true/Bob;true/Cid;true/Dan;false/[^/]*;false"));
    }
}
