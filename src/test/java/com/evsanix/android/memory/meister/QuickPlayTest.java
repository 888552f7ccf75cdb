/*
 * Plays quick games end to end under Robolectric: settings go straight into the shared
 * preferences, MainActivity's play button or a plain intent starts GameActivity, and the tests
 * click card views and then wait for the game's own timers and threads. waitFor is the pump they
 * all share: it lets real time pass for worker threads and advances the main looper so that their
 * posted UI work runs. Each activity controller built here is kept in screens, and tearDown ends
 * them after every test. The tests cover a two-player game through a win and its auto restart, a
 * computer opponent, the move and time counters, and the in-game buttons.
 */
package com.evsanix.android.memory.meister;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evsanix.android.memory.meister.AppSettings.AiLevel;
import com.evsanix.android.memory.meister.AppSettings.BoardSize;
import com.evsanix.android.memory.meister.AppSettings.CounterMode;
import com.evsanix.android.memory.meister.AppSettings.Toggle;
import com.evsanix.android.memory.meister.ai.ComputerPlayer;
import com.evsanix.android.memory.meister.ai.PlayerScore;
import com.evsanix.android.memory.meister.audio.MusicManager;
import com.evsanix.android.memory.meister.campaign.PlayerList;
import com.evsanix.android.memory.meister.campaign.PlayerProfile;
import com.evsanix.android.memory.meister.view.CardImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Quick play: MainActivity's play button, a board from stock, turns, pairs, computer opponent, counters, buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w731dp-h411dp-land")
public class QuickPlayTest {
    /**
     * Player list in the form PlayerList parses: entries split by "/", each a name and an active
     * flag after ";". Only the first two are active, so the game has two human players and no
     * computer.
     */
    private static final String TWO_PLAYERS = "Ann;true/Bob;true/Player2;false/Player3;false/as thick as a brick;false";

    /**
     * Controllers from mainScreen and startGame, in build order; tearDown ends each of them.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        Host.setUp();
    }

    /** Ends the screens so that their loops and restart threads stop with the test. */
    @After
    public void tearDown() {
        for (ActivityController<?> controller : screens) {
            // setup() leaves an activity resumed, so its lifecycle has to run back through pause
            // and stop before destroy.
            controller.pause().stop().destroy();
        }
    }

    private MainActivity mainScreen() {
        // setup() runs create, start and resume, so the main screen's views exist before the test
        // clicks them.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(controller);
        return controller.get();
    }

    /**
     * Polls done until it holds and fails after 8 s of wall-clock time; a condition that is
     * already true returns at once without pumping anything.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // The real sleep gives background threads time to run, since they advance only with
            // wall-clock time.
            Thread.sleep(20);
            // The main looper runs queued tasks only when the test moves its clock. Each round
            // runs what falls due in the next 50 ms, including work posted from worker threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Saves the settings as SettingActivity does (music off where a test is about the board, not the sound). */
    private static void saveSettings(BoardSize size, CounterMode counter, AiLevel ai, String players, Toggle music) {
        // commit() writes synchronously, so the values are in place before any activity built
        // afterwards reads them. The play mode is stored as a PlayerProfile string, and
        // GameManager reads the board size, counter mode and AI level from it.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppSettings.preferencesFileName, Context.MODE_PRIVATE).edit()
                .putInt(AppSettings.imageSourceKey, AppSettings.ImageSource.stock.ordinal())
                .putString(AppSettings.imageCategoryKey, "")
                .putInt(AppSettings.musicKey, music.ordinal())
                .putString(AppSettings.playModeKey, new PlayerProfile(size, counter, ai, "Ann", 0).toString())
                .putString(AppSettings.playPlayersKey, new PlayerList(players).toString())
                .commit();
    }

    /** The play button: it spins, then starts GameActivity for a result. */
    private static Intent play(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.playBtn).performClick();
        // A one-slot array lets the lambda store the intent, because lambdas can only capture
        // effectively final locals.
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the loop keeps the first
        // non-null one instead of asking twice.
        waitFor("the game to start", () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(GameActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    private GameActivity startGame(Intent intent, int cardCount) throws InterruptedException {
        // Waits with no previous adapter, so the first board dealt counts.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        screens.add(controller);
        GameActivity game = controller.get();
        waitForBoard(game, null, cardCount);
        return game;
    }

    private static void waitForBoard(GameActivity game, ListAdapter old, int cardCount) throws InterruptedException {
        // A board is ready once the grid has an adapter other than old, shows exactly cardCount
        // card views, is no longer locked and has its background loop running. Passing the old
        // adapter lets callers wait for a rebuilt board after a reload, a restart or a size
        // change.
        waitFor("a board of " + cardCount, () -> game.gridView.getAdapter() != old && game.gridView.getChildCount() == cardCount
                && !game.locked && game.backgroundLoop != null);
    }

    private static List<CardImageView> cards(GameActivity game) {
        // The grid's child views in order; after waitForBoard this is every card, since the child
        // count was checked.
        List<CardImageView> cards = new ArrayList<>();
        for (int i = 0; i < game.gridView.getChildCount(); i++) {
            cards.add((CardImageView) game.gridView.getChildAt(i));
        }
        return cards;
    }

    /** Two cards still on the board: with the same picture when equal is set, else with different ones. */
    private static CardImageView[] pick(GameActivity game, boolean equal) {
        for (CardImageView a : cards(game)) {
            for (CardImageView b : cards(game)) {
                // Requiring a.position < b.position checks each unordered pair once and never
                // pairs a card with itself. Flipped cards are skipped because they are matched or
                // face up.
                if (a.position < b.position && !a.cardImage.flipped && !b.cardImage.flipped
                        && a.cardImage.path.equals(b.cardImage.path) == equal) {
                    return new CardImageView[]{a, b};
                }
            }
        }
        // Reached, for instance, when equal is false and only one pair remains.
        throw new AssertionError("no such cards left");
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives an empty text when there is no dialog, the dialog is closed or it lacks the
        // message view, so waitFor conditions can call contains on the result directly.
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.infomsg_text);
        return text == null ? "" : text.getText().toString();
    }

    private static int darkPixels(Bitmap bitmap, int fromRow, int toRow) {
        int dark = 0;
        for (int y = fromRow; y < toRow; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // A pixel counts as dark when its channels sum below 150 out of a possible 765:
                // black at 0 counts, while mid grey at 3 * 128 = 384 does not.
                dark += Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 150 ? 1 : 0;
            }
        }
        return dark;
    }

    /**
     * Native graphics mode decodes real pixel data, which darkPixels needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void quickPlayFromThePlayButton() throws Exception {
        // L23 deals 6 cards, three pairs; music is on for the check at the end.
        saveSettings(BoardSize.L23, CounterMode.none, AiLevel.AI_none, TWO_PLAYERS, Toggle.on);
        MainActivity main = mainScreen();
        GameActivity game = startGame(play(main), 6);

        List<String> pictures = Arrays.asList(game.getAssets().list("myimages"));
        for (CardImageView card : cards(game)) {
            // With the stock source, every card picture is a file from the myimages assets folder.
            assertTrue(card.cardImage.path, pictures.contains(card.cardImage.path));
        }
        PlayerScore ann = game.gameManager.getCurrentPlayer();
        assertEquals("Ann", ann.getName());
        // Only the two active entries of TWO_PLAYERS become players.
        assertEquals(2, game.gameManager.getPlayers().size());

        CardImageView[] pair = pick(game, true);
        pair[0].performClick();
        pair[1].performClick();
        assertEquals(View.VISIBLE, game.findViewById(R.id.expanded_image_left).getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.expanded_image_right).getVisibility());
        // the stock pictures are landscape with a black caption at the bottom: the zoom shows them upright
        ImageView zoomView = game.findViewById(R.id.expanded_image_left);
        // The drawable only appears after decoding, so the wait covers both its presence and its
        // orientation.
        waitFor("the zoomed picture", () -> zoomView.getDrawable() != null
                && zoomView.getDrawable().getIntrinsicWidth() > zoomView.getDrawable().getIntrinsicHeight());
        Bitmap zoom = ((BitmapDrawable) zoomView.getDrawable()).getBitmap();
        // The bands use integer division: for a 300-row bitmap the bottom band is rows 225 to 299
        // and the top band rows 0 to 74. The bottom needs over ten times as many dark pixels, for
        // example 500 against fewer than 50.
        assertTrue("caption at the bottom", darkPixels(zoom, zoom.getHeight() * 3 / 4, zoom.getHeight()) > 10 * darkPixels(zoom, 0, zoom.getHeight() / 4));
        // A matched card loses its click listener, so the second card having none shows that the
        // pair was taken and not just turned up.
        waitFor("Ann's pair", () -> ann.getScore() == 1 && !pair[1].hasOnClickListeners());
        assertTrue(pair[0].cardImage.flipped && pair[1].cardImage.flipped);
        assertSame("a pair lets the player pick again", ann, game.gameManager.getCurrentPlayer());

        CardImageView[] miss = pick(game, false);
        miss[0].performClick();
        miss[1].performClick();
        waitFor("the turn to pass", () -> game.gameManager.getCurrentPlayer() != ann);
        PlayerScore bob = game.gameManager.getCurrentPlayer();
        assertEquals("Bob", bob.getName());
        assertEquals(1, ann.getScore());
        // After a miss, the cards turn face down and accept clicks again.
        assertTrue("turned back", miss[0].hasOnClickListeners() && !miss[0].cardImage.flipped && miss[1].hasOnClickListeners());

        // Three pairs minus the one already taken leaves two, so pick always finds a pair here.
        // The second player ends with 2 points against 1, which the winner text checks.
        for (int found = 1; found <= 2; found++) {
            CardImageView[] next = pick(game, true);
            next[0].performClick();
            next[1].performClick();
            // The loop counter keeps changing, so the lambda gets a final copy.
            final int score = found;
            waitFor("Bob's pair " + found, () -> bob.getScore() == score);
        }
        waitFor("the winner dialog", () -> dialogText().contains("won with"));
        assertTrue(dialogText(), dialogText().startsWith("Bob won with 2pts!"));

        // auto restart is on by default: a new board follows (its sleeps give way to an interrupt)
        waitFor("the restart", () -> game.autoRestartThread != null);
        ListAdapter board = game.gridView.getAdapter();
        // The restart thread field is read again each round because it can change or become null
        // while the restart runs; interrupting the thread cuts its sleeps short.
        waitFor("a new board", () -> {
            Thread restart = game.autoRestartThread;
            if (restart != null) restart.interrupt();
            return game.gridView.getAdapter() != board;
        });
        // The restarted board has the same size and every card face down.
        waitForBoard(game, board, 6);
        for (CardImageView card : cards(game)) {
            assertFalse(card.cardImage.flipped);
        }

        // the music is on, as a first start sets it: its 4 s track plays once or twice, then the next one loads
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(MusicManager.getInstance(game).isPlaying());
    }

    @Test
    public void computerOpponentTakesItsTurn() throws Exception {
        // The fifth entry is active this time, and with one human active it becomes the second
        // player, which is checked to be a ComputerPlayer.
        saveSettings(BoardSize.L23, CounterMode.none, AiLevel.AI_genius,
                "Ann;true/Player1;false/Player2;false/Player3;false/clever guy;true", Toggle.off);
        GameActivity game = startGame(new Intent(RuntimeEnvironment.getApplication(), GameActivity.class), 6);
        PlayerScore ann = game.gameManager.getCurrentPlayer();
        PlayerScore ai = game.gameManager.getPlayers().get(1);
        assertTrue(ai instanceof ComputerPlayer);

        // The first player misses on purpose, which passes the turn to the computer.
        CardImageView[] miss = pick(game, false);
        miss[0].performClick();
        miss[1].performClick();
        // The computer's turn ends either with a miss that hands the turn back or with all 3 pairs
        // of the 6-card board taken.
        waitFor("the computer's turn", () -> game.gameManager.getCurrentPlayer() == ai);
        // no clicks from here on: the computer picks until it misses or the board is cleared
        waitFor("the computer to play", () -> game.gameManager.getCurrentPlayer() == ann || ai.getScore() == 3);
        int flipped = 0;
        for (CardImageView card : cards(game)) {
            flipped += card.cardImage.flipped ? 1 : 0;
        }
        // The first player's miss was turned back, so every face-up card belongs to a computer
        // pair: 2 points means 4 flipped cards.
        assertEquals(2 * ai.getScore(), flipped);
    }

    @Test
    public void countersEndEachPlayersGame() throws Exception {
        saveSettings(BoardSize.L23, CounterMode.timer_counter, AiLevel.AI_none, TWO_PLAYERS, Toggle.off);
        GameActivity game = startGame(new Intent(RuntimeEnvironment.getApplication(), GameActivity.class), 6);
        PlayerScore ann = game.gameManager.getPlayers().get(0), bob = game.gameManager.getPlayers().get(1);
        // L23 with AI_none: (6 + 4) * 0.9 = 9 moves and 750 * 6 * 6 + 2800 = 29800 ms each
        waitFor("Ann's clock", () -> ann.getTime() < 29800);
        // The first player's clock dropping below its start shows it runs; both players start with
        // the same 9 moves.
        assertEquals(9, ann.getMoves());
        assertEquals(9, bob.getMoves());
        assertEquals("only the current player's clock runs", 29800, bob.getTime());
        TextView counter = game.findViewById(R.id.game_counterView);
        waitFor("the counter display", () -> counter.getText().toString().contains("Moves left: 10"));

        // With no moves left, the next miss ends the first player's game.
        ann.setMoves(0);
        CardImageView[] miss = pick(game, false);
        miss[0].performClick();
        miss[1].performClick();
        waitFor("Ann out of moves", () -> dialogText().contains("You have no moves left!"));
        waitFor("Bob's turn", () -> game.gameManager.getCurrentPlayer() == bob);

        waitFor("Bob out of time", () -> {
            // Each round lowers the second player's clock to 120 ms whenever it is above 200, so
            // it runs out within a few rounds instead of after its full 29800 ms.
            if (bob.getTime() > 200) bob.setTime(120);
            return dialogText().contains("You did run out of time!");
        });
        // Ann's game is over too, so the game ends (and restarts) instead of passing the turn back
        waitFor("the game to end", () -> game.autoRestartThread != null);
        // A restart thread marks the end of the game; findNextPlayer returns null because neither
        // player may move.
        assertSame(bob, game.gameManager.getCurrentPlayer());
        assertNull(game.gameManager.findNextPlayer());
    }

    @Test
    public void gameButtons() throws Exception {
        saveSettings(BoardSize.L23, CounterMode.timer_counter, AiLevel.AI_none, TWO_PLAYERS, Toggle.off);
        MainActivity main = mainScreen();
        Intent intent = play(main);
        GameActivity game = startGame(intent, 6);

        // The switch button passes the turn without any card being clicked.
        game.findViewById(R.id.btn_game_switch_player).performClick();
        assertEquals("Bob", game.gameManager.getCurrentPlayer().getName());

        // a card view recycled from another position is not handed back as this position's card
        ListAdapter board = game.gridView.getAdapter();
        assertEquals(1, ((CardImageView) board.getView(1, game.gridView.getChildAt(0), game.gridView)).position);

        // Reload deals a new board of the same size, so the wait compares adapters.
        game.findViewById(R.id.btn_reload).performClick();
        waitForBoard(game, board, 6);

        board = game.gridView.getAdapter();
        // Raising the difficulty changes playerConfig at once, while the larger board is dealt
        // afterwards.
        game.findViewById(R.id.btn_game_increase_diff).performClick();
        // timer_counter is the last counter mode: it turns back to counter and the board grows
        assertEquals(BoardSize.L24, game.gameManager.playerConfig.rank);
        assertEquals(CounterMode.counter, game.gameManager.playerConfig.suit);
        // L24 deals 8 cards.
        waitForBoard(game, board, 8);

        game.findViewById(R.id.btn_setting_game).performClick();
        ShadowActivity shadow = shadowOf(game);
        // The settings button finishes the game with RESULT_SETTINGS instead of opening the
        // settings itself.
        assertTrue(game.isFinishing());
        assertEquals(MainActivity.RESULT_SETTINGS, shadow.getResultCode());
        // The game's result is handed to MainActivity against the play intent, as if the game had
        // returned; MainActivity then starts SettingActivity.
        shadowOf(main).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue("the settings open at the image source", settings.getBooleanExtra(SettingActivity.showSrcKey, false));
    }
}
