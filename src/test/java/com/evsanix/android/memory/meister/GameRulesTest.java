/*
 * Tests the rules under quick play and the campaign. The profile behaves like an odometer of three
 * wheels, board size, counter mode and AI level, advanced one level at a time through 9 * 3 * 5 =
 * 135 levels and saved as a string. A GameManager built from a stored player list picks the next
 * player and groups players by score, skipping or ranking last those whose time or moves are
 * negative. Further tests cover a computer player's pass, the CounterManager's time and move
 * budgets per profile, and TrialLicense's free, running, expired and permanent states.
 */
package com.evsanix.android.memory.meister;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;

import com.evsanix.android.memory.meister.AppSettings.AiLevel;
import com.evsanix.android.memory.meister.AppSettings.BoardSize;
import com.evsanix.android.memory.meister.AppSettings.CounterMode;
import com.evsanix.android.memory.meister.ai.ComputerPlayer;
import com.evsanix.android.memory.meister.ai.PlayerScore;
import com.evsanix.android.memory.meister.campaign.GameManager;
import com.evsanix.android.memory.meister.campaign.PlayerProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules quick play and the campaign rest on: the profile odometer, turn order, ranking, counters, licence. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void profileOdometerCountsEveryLevelOnceAndStopsAtTheEnd() {
        // An empty string reads as the default profile; toIndices gives the current level first
        // and the total count second.
        PlayerProfile profile = new PlayerProfile("");
        int[] indices = profile.toIndices();
        assertEquals(1, indices[0]);
        assertEquals(9 * 3 * 5, indices[1]);
        // Each advance returns its labels and raises the level index by exactly one, from 2 to
        // 135.
        for (int level = 2; level <= indices[1]; level++) {
            CounterMode suit = profile.suit;
            String[] labels = profile.advance();
            assertNotNull("level " + level, labels);
            assertEquals("level " + level, level, profile.toIndices()[0]);
            if (suit == CounterMode.timer_counter) {
                // the suit wheel turns over: back to the first suit, the next wheel moves up
                assertEquals(PlayerProfile.defaultSuit, profile.suit);
                assertTrue(labels[1].contains("back to"));
            }
        }
        // At level 135 every wheel sits on its last value, and the profile is not wrapped yet.
        assertEquals(BoardSize.L58, profile.rank);
        assertEquals(CounterMode.timer_counter, profile.suit);
        assertEquals(AiLevel.rotating, profile.mode);
        assertFalse(profile.isWrapped());

        // One more advance returns null and marks the profile wrapped, while the level index stays
        // at 135.
        assertNull(profile.advance());
        assertTrue(profile.isWrapped());
        assertEquals(indices[1], profile.toIndices()[0]);

        // the last board size with a mode left rolls over to the first size of the next mode
        PlayerProfile lastRank = new PlayerProfile(BoardSize.L58, CounterMode.timer_counter, AiLevel.AI_none, "A", 0);
        String[] labels = lastRank.advance();
        assertEquals(PlayerProfile.defaultRank, lastRank.rank);
        assertEquals(AiLevel.AI_clever, lastRank.mode);
        assertEquals("up to\nAI_clever", labels[2]);
        assertFalse(lastRank.isWrapped());

        // the saved profile reads back whole, a name holding the separator included
        PlayerProfile saved = new PlayerProfile(BoardSize.L36, CounterMode.timer, AiLevel.AI_clever, "Ann-Marie", 2);
        // wrapped is set so the string round trip covers that flag too.
        saved.wrapped = true;
        PlayerProfile read = new PlayerProfile(saved.toString());
        assertEquals("Ann-Marie", read.name);
        assertEquals(saved.toString(), read.toString());
    }

    /**
     * The stored list holds name;flag entries joined by '/', and only the three marked true become
     * players.
     */
    private GameManager threePlayers() {
        RuntimeEnvironment.getApplication().getSharedPreferences(AppSettings.preferencesFileName, Context.MODE_PRIVATE).edit()
                .putString(AppSettings.playPlayersKey, "A;true/B;true/C;true/Player3;false/as thick as a brick;false")
                .commit();
        // The activity is built without setup and serves only as the manager's context.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        GameManager manager = new GameManager(activity, false);
        assertArrayEquals(new String[]{"A", "B", "C"}, manager.getPlayerNames());
        return manager;
    }

    @Test
    public void nextPlayerSkipsPlayersPastTheirLimits() {
        GameManager manager = threePlayers();
        PlayerScore a = manager.findPlayer("A"), b = manager.findPlayer("B"), c = manager.findPlayer("C");
        // With B current, the next in order is C.
        manager.selectPlayer("B");
        assertSame(c, manager.findNextPlayer());

        // Negative time puts C past its limit, so the turn wraps past C to A, whose rank is 0.
        c.setTime(-40);
        assertSame(a, manager.findNextPlayer());
        assertEquals(0, a.rank);

        a.setMoves(-1);
        // With A out of moves and C out of time, only B, the current player, is left.
        assertSame("only the current player is left", b, manager.findNextPlayer());

        b.setTime(-1);
        // Once all three are past a limit, there is no next player.
        assertNull(manager.findNextPlayer());
    }

    @Test
    public void playersPastTheirLimitsRankBehindTheLeaders() {
        GameManager manager = threePlayers();
        PlayerScore a = manager.findPlayer("A"), b = manager.findPlayer("B"), c = manager.findPlayer("C");
        // B's 3 beats the 2 of A and C, so B alone forms the first group.
        a.setScore(2);
        b.setScore(3);
        c.setScore(2);
        PlayerScore[][] groups = manager.groupPlayersByScore();
        assertArrayEquals(new PlayerScore[]{b}, groups[0]);

        // Out of moves, B drops to the second group behind the tied A and C, and its out message
        // reads "moves out".
        b.setMoves(-1);
        groups = manager.groupPlayersByScore();
        assertEquals(2, groups[0].length);
        assertTrue(groups[0][0] != b && groups[0][1] != b);
        assertArrayEquals(new PlayerScore[]{b}, groups[1]);
        assertEquals("moves out", b.getOutMessage());

        // a player tied with the leader but out of time does not share the win
        c.setTime(-1);
        groups = manager.groupPlayersByScore();
        assertArrayEquals(new PlayerScore[]{a}, groups[0]);
    }

    @Test
    public void dumbComputerWithOneCardLeftPasses() {
        ComputerPlayer dumb = new ComputerPlayer(ComputerPlayer.Difficulty.AS_THICK_AS_A_BRICK, 2, true);
        dumb.setCardCount(2);
        Context context = RuntimeEnvironment.getApplication();
        ImageView taken = new ImageView(context), left = new ImageView(context);
        boolean[] clicked = {false};
        left.setOnClickListener(v -> clicked[0] = true);
        dumb.onCardBound(0, taken);
        dumb.onCardBound(1, left);
        assertTrue(dumb.canPlay());
        // Idling runs anything the computer player posted; the click flag must stay false.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("no pair can be picked from one card", clicked[0]);
    }

    @Test
    public void counterBudgetsFollowBoardSizeAiLevelAndMode() {
        // create() alone is enough to reach the counter and game managers without starting the
        // activity.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).create().get();
        CounterManager counter = game.counterManager;
        PlayerScore player = game.gameManager.getCurrentPlayer();

        game.gameManager.playerConfig = new PlayerProfile(BoardSize.L46, CounterMode.timer_counter, AiLevel.AI_none, "A", 0);
        // timer_counter with AI_none on a 40 argument gives 110800 time and 25 moves.
        counter.onInit(40, null);
        assertEquals(110800, player.getTime());
        assertEquals(25, player.getMoves());

        game.gameManager.playerConfig = new PlayerProfile(BoardSize.L46, CounterMode.counter, AiLevel.rotating, "A", 0);
        // Counter mode with rotating AI gives no time and 21 moves.
        counter.onInit(40, null);
        assertEquals(0, player.getTime());
        assertEquals(21, player.getMoves());
        // moves count only once the counter has started
        assertTrue(counter.consumeMove());
        assertEquals(21, player.getMoves());
        // Starting the counter at 0 makes the next move count, so 21 becomes 20.
        counter.setCounterStart(0);
        assertTrue(counter.consumeMove());
        assertEquals(20, player.getMoves());

        game.gameManager.playerConfig = new PlayerProfile(BoardSize.L46, CounterMode.timer, AiLevel.rotating, "A", 0);
        // Timer mode with rotating AI gives 38800 time and no moves.
        counter.onInit(40, null);
        assertEquals(38800, player.getTime());
        assertEquals(0, player.getMoves());
        assertTrue(counter.consumeMove());
        // A tick after a move takes 40 off the time: 38800 becomes 38760.
        counter.onTick();
        assertEquals(38760, player.getTime());
    }

    @Test
    public void trialLicenseStates() {
        // A null or empty string gives an inactive licence with no time left.
        TrialLicense freeware = new TrialLicense((String) null);
        assertFalse(freeware.isActive());
        assertFalse(freeware.hasTimeRemaining());
        assertFalse(new TrialLicense("").isActive());

        long now = System.currentTimeMillis();
        // Started a second ago for 7 days: active, with just under seven days left, checked within
        // a one-minute window.
        TrialLicense period = new TrialLicense((now - 1000) + ":7");
        assertTrue(period.isActive());
        assertTrue(period.hasTimeRemaining());
        long left = period.getRemainingMillis();
        assertTrue(left > 7 * 24L * 3600 * 1000 - 60_000 && left < 7 * 24L * 3600 * 1000);

        // Started eight days ago for 7 days: inactive, and the remaining time is held at 0 rather
        // than going negative.
        TrialLicense expired = new TrialLicense((now - 8 * 24L * 3600 * 1000) + ":7");
        assertFalse(expired.isActive());
        assertFalse(expired.hasTimeRemaining());
        assertEquals(0, expired.getRemainingMillis());

        // A day count of maxDays is permanent: active without a countdown, and its string parses
        // back to the same string.
        TrialLicense permanent = new TrialLicense(now + TrialLicense.separator.toString() + TrialLicense.maxDays);
        assertTrue(permanent.isActive());
        assertFalse("a permanent licence shows no countdown", permanent.hasTimeRemaining());
        assertEquals(permanent.toString(), new TrialLicense(permanent.toString()).toString());
    }
}
