/*
 * Drives the app's nearby multiplayer under Robolectric: each test opens the game from the main
 * screen's nearby button and plays the far device through a Peer, which owns a client of its own
 * and encodes and decodes messages with NearbyEvent.EventRegistry. Peer's listeners fill its event
 * list, its endpoint id and its connected flag from callbacks, and send, find, await and picks
 * work from those. Time moves only through waitFor, which sleeps 20 ms and then idles the paused
 * main looper by the same 20 ms, so every check after an asynchronous step polls a condition. Each
 * client made, in setUp or by a Peer, goes into clients so tearDown reaches it.
 */
package com.evsanix.android.memory.meister.nearby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.evsanix.android.memory.meister.AppSettings;
import com.evsanix.android.memory.meister.ai.PlayerScore;
import com.evsanix.android.memory.meister.campaign.GameState;
import com.evsanix.android.memory.meister.campaign.PlayerProfile;
import com.evsanix.android.memory.meister.GameActivity;
import com.evsanix.android.memory.meister.Host;
import com.evsanix.android.memory.meister.MainActivity;
import com.evsanix.android.memory.meister.R;
import com.evsanix.android.memory.meister.images.LoadedImage;
import com.google.android.gms.nearby.a.b;
import com.google.android.gms.nearby.a.c;
import com.google.android.gms.nearby.a.d;
import com.google.android.gms.nearby.a.e;
import com.google.android.gms.nearby.a.h;
import com.google.android.gms.nearby.a.i;
import com.google.android.gms.nearby.a.j;
import com.google.android.gms.nearby.a.k;
import com.google.android.gms.nearby.a.l;
import com.google.android.gms.nearby.a.m;
import com.google.android.gms.nearby.a.n;
import com.google.android.gms.nearby.a_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The nearby network game: the app hosts (or joins) and the test plays the other device through
 * the Nearby stand-in with a client of its own, speaking the app's own event encoding.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w731dp-h411dp-land")
public class NearbyTest {
    /**
     * The service id used by both the test's advertising and its discovery; the app's own session
     * is found under it, and the app finds the test's host under it.
     */
    private static final String SERVICE = "com.example.android.memory.meister.nearby";

    private Application app;
    /**
     * Every client made during one test, in creation order: setUp's first, then one per Peer.
     * tearDown walks this list.
     */
    private final List<e> clients = new ArrayList<>();

    @Before
    public void setUp() {
        Host.setUp();
        // The app's waiting message loops its flip until the game starts: frames then come only
        // with the clock, or the looper would never be idle.
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so the permission is already held when the app's
        // nearby code runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Made from the application itself, unlike Peer's clients, whose context wrapper answers
        // itself as its application context.
        clients.add(a_2.a(app));
    }

    @After
    public void tearDown() {
        // The same three calls are made on each client in list order, so setUp's client comes
        // first and a client already partly closed in a test is called again.
        for (e client : clients) {
            client.f();
            client.g();
            client.h();
        }
    }

    @Test
    public void hostPlaysWithGuestThroughStandIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent is kept because main is later handed the game's result for this same launch
        // through receiveResult.
        Intent intent = nearbyButton(main);
        GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.nearby_dialog_start).performClick();
        waitFor(() -> "waiting for others to enter game...".equals(text(game, R.id.loadingView_txt)));
        // Read before the guest joins, so the checks below can expect exactly one more player,
        // named "Guest", at index hostNames.length.
        String[] hostNames = game.gameManager.getPlayerNames();

        // names: the host sends its players, the guest answers with its new ones, the host adds
        // them and sends its board
        Peer guest = new Peer();
        guest.join("Guest");
        assertArrayEquals(hostNames, guest.await(NearbyEvent.StringArrayEvent.class).names);
        guest.send(new NearbyEvent.StringListEvent(new String[]{"Guest"}));
        NearbyEvent.GameDataRequestEvent board = guest.await(NearbyEvent.GameDataRequestEvent.class);
        // find looks through every event received so far, so this passes whether the ping came
        // before or after the board.
        assertNotNull(guest.find(NearbyEvent.PingEvent.class));
        assertEquals(game.gameManager.cards.length, board.gameData.states.length);
        // Spot check of one card: a board of fewer than four cards would fail here with an index
        // error.
        assertEquals(game.gameManager.cards[3].path, board.gameData.states[3].path);
        assertEquals(hostNames.length + 1, board.gameData.players.length);
        assertEquals("Guest", game.gameManager.getPlayerNames()[hostNames.length]);

        // ready handshake: the host answers the guest's ready and both start
        guest.send(new NearbyEvent.ResetEvent());
        guest.await(NearbyEvent.ResetEvent.class);
        assertEquals(View.GONE, game.findViewById(R.id.loadingView).getVisibility());

        // mirrored picks: the host picks a pair on its board, the guest sees both picks; then
        // the guest's picks of a pair are picked on the host's board
        GridView grid = game.findViewById(R.id.gridview);
        LoadedImage[] cards = game.gameManager.cards;
        // Four positions, two pairs; the first pair is clicked on the host's grid and the second
        // is sent by the guest.
        int[] pairs = pairs(cards);
        grid.getChildAt(pairs[0]).performClick();
        grid.getChildAt(pairs[1]).performClick();
        // Waits until both sides agree: the guest has received two picks and the host shows both
        // cards flipped.
        waitFor(() -> guest.picks().size() == 2 && cards[pairs[0]].flipped && cards[pairs[1]].flipped);
        assertEquals(Arrays.asList(pairs[0], pairs[1]), guest.picks());
        // n runs 2 and 3, so each position of the second pair is sent as its own IntEvent, one
        // pick per message.
        for (int n = 2; n < 4; n++) {
            NearbyEvent.IntEvent pick = new NearbyEvent.IntEvent();
            pick.value = pairs[n];
            guest.send(pick);
        }
        waitFor(() -> cards[pairs[2]].flipped && cards[pairs[3]].flipped);

        // without FULL a second guest is refused
        Peer second = new Peer();
        second.join("Second");
        // The refused guest is answered with a StringEvent, and the player count below stays at
        // the first guest's total.
        second.await(NearbyEvent.StringEvent.class);
        assertEquals("2nd nearby connection rejected", title(ShadowDialog.getLatestDialog()));
        assertEquals(hostNames.length + 1, game.gameManager.getPlayers().size());

        // a payload that does not decode ends the game with the version conflict
        guest.client.a(guest.other, k.a(new byte[]{1, 2, 3}));
        waitFor(game::isFinishing);
        assertEquals(MainActivity.RESULT_VERSION_CONFLICT, shadowOf(game).getResultCode());
        // Delivers the game's result to main as the answer to its launch, which is what makes main
        // show the titled dialog.
        shadowOf(main).receiveResult(intent, MainActivity.RESULT_VERSION_CONFLICT, null);
        assertEquals("Version Conflict!", title(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void guestLeavesWhenNamesTakenOrGameFull() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Row, result and title are indexed by run: run 0 includes "Player0", the guest's own
        // default name, and run 1 sends four names, which the app answers as a full game.
        String[][] hostPlayers = {{"Ann", "Player0"}, {"Ann", "Bob", "Cy", "Dan"}};
        int[] results = {MainActivity.RESULT_NAME_TAKEN, MainActivity.RESULT_GAME_FULL};
        String[] titles = {"Players already playing", "Game already complete"};
        for (int run = 0; run < 2; run++) {
            Intent intent = nearbyButton(main);
            GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
            Peer host = joinedHost();
            host.send(new NearbyEvent.StringArrayEvent(hostPlayers[run]));
            waitFor(game::isFinishing);
            assertEquals(results[run], shadowOf(game).getResultCode());
            shadowOf(main).receiveResult(intent, results[run], null);
            assertEquals(titles[run], title(ShadowDialog.getLatestDialog()));
            // The host's client gets two of tearDown's calls before the next run builds a new
            // host; it stays in clients, so tearDown calls it again later.
            host.client.f();
            host.client.h();
        }
    }

    @Test
    public void guestDealsTheHostsBoardAndBothReportReady() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the guest's own source is my photos: it deals the host's stock board all the same
        app.getSharedPreferences(AppSettings.preferencesFileName, Context.MODE_PRIVATE).edit()
                .putInt(AppSettings.imageSourceKey, AppSettings.ImageSource.my_photos.ordinal()).commit();
        GameActivity game = Robolectric.buildActivity(GameActivity.class, nearbyButton(main)).setup().get();
        Peer host = joinedHost();
        host.send(new NearbyEvent.StringArrayEvent(new String[]{"Ann"}));
        // The guest answers the host's names with its own new ones: only its default "Player0".
        assertArrayEquals(new String[]{"Player0"}, host.await(NearbyEvent.StringListEvent.class).items);

        // the host's 2x3 board, its players and whose turn it is
        GameState board = new GameState();
        // L23 is the 2x3 board, matching the six paths below: three pictures, each twice.
        board.profile = new PlayerProfile(AppSettings.BoardSize.L23, AppSettings.CounterMode.counter, AppSettings.AiLevel.AI_none, "Ann", 0);
        String[] paths = {"animals_01.jpg", "animals_02.jpg", "animals_03.jpg", "animals_02.jpg", "animals_01.jpg", "animals_03.jpg"};
        board.states = new LoadedImage[paths.length];
        for (int n = 0; n < paths.length; n++) {
            board.states[n] = new LoadedImage(null, paths[n], false);
        }
        board.players = new PlayerScore[]{new PlayerScore("Ann"), new PlayerScore("Player0")};
        board.label = "Ann";
        // The board's phase carries the image source; the guest must take stock from it, over its
        // own my_photos setting, as checked below.
        board.phase = AppSettings.ImageSource.stock;
        host.send(new NearbyEvent.PingEvent());
        host.send(new NearbyEvent.GameDataRequestEvent(board));

        // the guest deals the same board and reports ready; the host's ready lets it play
        host.await(NearbyEvent.ResetEvent.class);
        GridView grid = game.findViewById(R.id.gridview);
        assertEquals(paths.length, grid.getChildCount());
        for (int n = 0; n < paths.length; n++) {
            assertEquals(paths[n], game.gameManager.cards[n].path);
        }
        // The guest lists its own player first, then the host's remaining one, while the turn
        // comes from board.label.
        assertArrayEquals(new String[]{"Player0", "Ann"}, game.gameManager.getPlayerNames());
        assertEquals("Ann", game.gameManager.getCurrentPlayer().getName());
        assertEquals(AppSettings.ImageSource.stock, game.gameManager.imageSource);
        host.send(new NearbyEvent.ResetEvent());
        waitFor(() -> game.findViewById(R.id.loadingView).getVisibility() == View.GONE);
    }

    @Test
    public void destroyStopsAdvertisingBeforeAnyoneJoined() {
        // a host alone, then what GameActivity.onDestroy does: the test's discoverer loses it
        String name = "Alone " + System.nanoTime();
        NearbyManager.getInstance(app).setLocalName(name);
        NearbyManager.getInstance(app).startSession(true);
        // One-element arrays let the listener callbacks write results the test thread then polls.
        String[] found = new String[1];
        boolean[] lost = new boolean[1];
        new Peer().client.a(SERVICE, new j() {
            @Override
            public void a(String endpointId, h info) {
                if (name.equals(info.b())) {
                    found[0] = endpointId;
                }
            }

            @Override
            public void a(String endpointId) {
                // The OR keeps lost true once set, so losing some other endpoint afterwards cannot
                // clear it.
                lost[0] |= endpointId.equals(found[0]);
            }
        }, new i(n.a));
        waitFor(() -> found[0] != null);
        // Run while no guest has joined; the test passes only if the discoverer later reports the
        // endpoint it found as lost.
        NearbyManager.destroy();
        waitFor(() -> lost[0]);
    }

    @Test
    public void hostAloneTimesOutOnlyForItsOwnSession() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // host A leaves before anyone joined; host B starts hosting 2 s later
        ActivityController<GameActivity> first = hosting(main);
        // Taken right after A started hosting, so A's 45 s timer is due no later than firstTimer +
        // 45000.
        long firstTimer = System.currentTimeMillis();
        first.destroy();
        idleUntil(firstTimer + 2000);
        GameActivity second = hosting(main).get();
        // Kept to prove below that A's expiring timer leaves B's manager instance in place.
        NearbyManager session = NearbyManager.instance;

        // A's 45 s timer has run out by now and leaves B's session alone
        idleUntil(firstTimer + 46000);
        assertFalse(second.isFinishing());
        assertSame(session, NearbyManager.instance);

        // B's own timer gives up hosting
        waitFor(second::isFinishing);
        assertEquals(MainActivity.RESULT_TIMEOUT, shadowOf(second).getResultCode());
        assertNull(NearbyManager.instance);
    }

    @Test
    public void eventsRoundTripAndWrongTypeByteIsRejected() throws Exception {
        byte[] bytes = NearbyEvent.EventRegistry.encodeEvent(new NearbyEvent.StringArrayEvent(new String[]{"Ann", "Bob"}));
        NearbyEvent.Event back = NearbyEvent.EventRegistry.decodeEvent(bytes);
        assertArrayEquals(new String[]{"Ann", "Bob"}, ((NearbyEvent.StringArrayEvent) back).names);

        // another registered type byte and an unknown one are both refused
        byte[] other = NearbyEvent.EventRegistry.encodeEvent(new NearbyEvent.PingEvent());
        // The last byte is the type byte; the last byte of a PingEvent is a valid registered type,
        // yet it must not decode a StringArrayEvent's body.
        bytes[bytes.length - 1] = other[other.length - 1];
        assertDecodeFails(bytes);
        // 100 stands for a type byte no event is registered under.
        bytes[bytes.length - 1] = 100;
        assertDecodeFails(bytes);
    }

    /** Two pairs of the board: positions of equal pictures next to each other. */
    private static int[] pairs(LoadedImage[] cards) {
        // Slots not filled stay 0, so fewer than two pairs on the board leaves zeros in the
        // result.
        int[] pairs = new int[4];
        int found = 0;
        // Example: paths x, y, x, y gives a = 0 matching b = 2, then a = 1 matching b = 3, so {0,
        // 2, 1, 3}; the search stops once four slots are filled.
        for (int a = 0; a < cards.length && found < 4; a++) {
            for (int b = a + 1; b < cards.length; b++) {
                if (cards[a].path.equals(cards[b].path)) {
                    pairs[found++] = a;
                    pairs[found++] = b;
                    break;
                }
            }
        }
        return pairs;
    }

    private static void assertDecodeFails(byte[] bytes) {
        // Only Exception is caught, so the AssertionError that fail throws is an Error and still
        // fails the test.
        try {
            NearbyEvent.EventRegistry.decodeEvent(bytes);
            fail("decoded " + Arrays.toString(bytes));
        } catch (Exception expected) {
        }
    }

    /**
     * The test's host advertises; the nearby dialog's discover button comes alive, lists it and
     * joins it.
     */
    private Peer joinedHost() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View discover = dialog.findViewById(R.id.nearby_dialog_discover);
        // Discover starts disabled and only comes alive once the app's dialog has seen the test's
        // advertised host.
        assertFalse(discover.isEnabled());
        Peer host = new Peer();
        host.advertise("Ann");
        waitFor(discover::isEnabled);
        assertEquals("Players: Ann", text(dialog, R.id.nearby_connection_names));
        discover.performClick();
        // connected is set from the host Peer's lifecycle callback once the app's join succeeds.
        waitFor(() -> host.connected);
        return host;
    }

    /** The app hosts from the nearby dialog and waits alone for guests. */
    private static ActivityController<GameActivity> hosting(MainActivity main) {
        // The controller is returned, not the activity, so a caller can destroy the game as
        // GameActivity.onDestroy would run.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, nearbyButton(main)).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.nearby_dialog_start).performClick();
        waitFor(() -> "waiting for others to enter game...".equals(text(game.get(), R.id.loadingView_txt)));
        return game;
    }

    /** The main screen's nearby button; returns the intent it starts. */
    private static Intent nearbyButton(MainActivity main) {
        main.findViewById(R.id.playNearbyBtn).performClick();
        final Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the first started activity seen;
        // getNextStartedActivity takes it from the queue, so a second call would not return it
        // again.
        waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        Intent intent = started[0];
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("nearby", false));
        return intent;
    }

    private static String text(Object owner, int id) {
        // The owner must be an Activity or a Dialog; any other type fails the cast.
        View view = owner instanceof Activity ? ((Activity) owner).findViewById(id) : ((Dialog) owner).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static String title(Dialog dialog) {
        return text(dialog, R.id.alertTitle);
    }

    private static void waitFor(BooleanSupplier condition) {
        // The 30 s deadline is measured with System.currentTimeMillis, as every check inside
        // waitFor is.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
            // The real 20 ms sleep gives callbacks on other threads time to arrive; idling the
            // paused looper by 20 ms then runs the main-thread work and frames that are due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs the main looper as waitFor does until the clock reaches time, however far off. */
    private static void idleUntil(long time) {
        while (System.currentTimeMillis() < time) {
            // Each chunk ends at most 20000 ms ahead, inside waitFor's 30000 ms limit, so waiting
            // e.g. 46 s runs as chunks of 20 s, 20 s and 6 s without timing out.
            long end = Math.min(time, System.currentTimeMillis() + 20000);
            waitFor(() -> System.currentTimeMillis() >= end);
        }
    }

    /** The other device, played by the test with a Nearby client of its own. */
    private class Peer {
        final e client;
        /**
         * Filled in arrival order by the payload listener; find, picks and await read it from the
         * test thread.
         */
        final List<NearbyEvent.Event> events = new ArrayList<>();
        /**
         * The app's endpoint id, set when a connection is first reported; send needs it, so only
         * call send after join or advertise has connected.
         */
        String other;
        boolean connected;

        final l payloads = new l() {
            @Override
            public void a(String endpointId, k payload) {
                try {
                    // A payload that does not decode becomes an AssertionError on the callback's
                    // thread and is not added to events.
                    events.add(NearbyEvent.EventRegistry.decodeEvent(payload.c()));
                } catch (Exception ex) {
                    throw new AssertionError(ex);
                }
            }

            @Override
            public void a(String endpointId, m update) {
            }
        };

        final c lifecycle = new c() {
            @Override
            public void a(String endpointId, b info) {
                // Records the app's endpoint and registers the payload listener for it, so events
                // arrive from the first message on.
                other = endpointId;
                client.a(endpointId, payloads);
            }

            @Override
            public void a(String endpointId, d result) {
                // connected holds whether the result's code is 0; any other code leaves it false
                // and join keeps waiting.
                connected = result.a().e() == 0;
            }

            @Override
            public void a(String endpointId) {
                connected = false;
            }
        };

        Peer() {
            // The wrapper answers itself as its application context, so the Peer's client is made
            // from a context distinct from setUp's Application.
            Context context = new ContextWrapper(app) {
                @Override
                public Context getApplicationContext() {
                    return this;
                }
            };
            client = a_2.a(context);
            clients.add(client);
        }

        void advertise(String name) {
            client.a(name, SERVICE, lifecycle, new com.google.android.gms.nearby.a.a(n.a));
        }

        void join(String name) {
            final String[] found = new String[1];
            // Records whichever endpoint is found under SERVICE; the test relies on the app's
            // session being the one found.
            client.a(SERVICE, new j() {
                @Override
                public void a(String endpointId, h info) {
                    found[0] = endpointId;
                }

                @Override
                public void a(String endpointId) {
                }
            }, new i(n.a));
            // After an endpoint is found, the client's g call comes before the connection request,
            // and join returns only once connected is set.
            waitFor(() -> found[0] != null);
            client.g();
            client.a(name, found[0], lifecycle);
            waitFor(() -> connected);
        }

        void send(NearbyEvent.Event event) {
            client.a(other, k.a(NearbyEvent.EventRegistry.encodeEvent(event)));
        }

        <T> T find(Class<T> type) {
            // Returns the first event of that type in arrival order, or null when none has
            // arrived.
            for (NearbyEvent.Event event : events) {
                if (type.isInstance(event)) {
                    return type.cast(event);
                }
            }
            return null;
        }

        List<Integer> picks() {
            List<Integer> picks = new ArrayList<>();
            for (NearbyEvent.Event event : events) {
                // Only IntEvents count as picks, in the order they arrived.
                if (event instanceof NearbyEvent.IntEvent) {
                    picks.add(((NearbyEvent.IntEvent) event).value);
                }
            }
            return picks;
        }

        <T> T await(Class<T> type) {
            // An event already received satisfies the wait at once, so awaiting the same type
            // twice returns the same first event.
            waitFor(() -> find(type) != null);
            return find(type);
        }
    }
}
