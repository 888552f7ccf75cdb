/*
 * Runs GameActivity's board dealing under Robolectric for three picture sources: the stock
 * categories, pictures listed on a web page and served by a local HTTP server, and albums inserted
 * into the media store. Each test writes its choices to preferences through startGame, builds the
 * activity, then uses await to pump the paused main looper until the game manager holds cards, and
 * assertPairs checks that every picture lies on exactly two cards. Failure cases let the game run
 * until it finishes, then hand its result to a new MainActivity to read the dialog. Host.setUp
 * resets singletons and device state before each test, and tearDown stops the HTTP server that one
 * test starts.
 */
package com.evsanix.android.memory.meister;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanix.android.memory.meister.AppSettings.ImageSource;
import com.evsanix.android.memory.meister.campaign.PlayerProfile;
import com.evsanix.android.memory.meister.images.LoadedImage;
import com.evsanix.android.memory.meister.images.gallery.PhotoLoader;
import com.evsanix.android.memory.meister.view.CardImageView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Job 3 (image sources) and issue 10 (my photos): boards dealt by GameActivity from stock, from
 * the web and from the device's albums, and the failures that end in "Problem occured".
 */
@RunWith(RobolectricTestRunner.class)
public class ImageSourcesTest {

    /**
     * Only the web test assigns this; it stays null in the other tests, which is why tearDown
     * checks it.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // Must come before any activity is built, so that the app's singletons pick up this test's
        // application and the network reads as connected.
        Host.setUp();
        // frames only as the clock moves: the loading view's flip loops until a board is shown
        ShadowChoreographer.setPaused(true);
        // a fresh process has read no albums yet
        PhotoLoader.albums = null;
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once, without waiting for open exchanges to finish.
        if (server != null) server.stop(0);
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Stores the source as its ordinal, the category name and a profile with the given board size,
     * no counter and no AI, then builds the activity through setup(). commit() writes
     * synchronously, so the values are in place before the activity reads them.
     */
    private static GameActivity startGame(ImageSource source, String category, AppSettings.BoardSize size) {
        app().getSharedPreferences(AppSettings.preferencesFileName, Context.MODE_PRIVATE).edit()
                .putInt(AppSettings.imageSourceKey, source.ordinal())
                .putString(AppSettings.imageCategoryKey, category)
                .putString(AppSettings.playModeKey, new PlayerProfile(size, AppSettings.CounterMode.none, AppSettings.AiLevel.AI_none, "Ann", 0).toString())
                // music off: its fade-out runs on a timer thread of its own
                .putInt(AppSettings.musicKey, AppSettings.Toggle.off.ordinal()).commit();
        return Robolectric.buildActivity(GameActivity.class, new Intent(app(), GameActivity.class)).setup().get();
    }

    /**
     * Each round sleeps 20 ms of real time so loader threads can work, then advances the main
     * looper's clock by 50 ms so posted tasks and paused frames run. At most 750 rounds gives
     * about 15 s of wall time and 37.5 s of looper time; the final assert fails the test if the
     * condition still does not hold.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The board has rows*columns cards, every picture on exactly two; returns the pictures. */
    private static Set<String> assertPairs(GameActivity game) {
        LoadedImage[] cards = game.gameManager.cards;
        assertEquals(game.gameManager.playerConfig.rank.rows * game.gameManager.playerConfig.rank.columns, cards.length);
        Map<String, Integer> counts = new HashMap<>();
        for (LoadedImage card : cards) {
            assertNotNull(card.bitmap);
            // Counts the cards that show each picture path; a path on one card or on three fails
            // the check just below.
            counts.merge(card.path, 1, Integer::sum);
        }
        for (int count : counts.values()) assertEquals(2, count);
        assertEquals(cards.length / 2, counts.size());
        // Returns the distinct paths, so callers can compare a board with an earlier one or with
        // an expected set.
        return counts.keySet();
    }

    /**
     * Encodes a single-colour RGB image as JPEG bytes in memory. The web test uses 48×32, which is
     * wider than tall, and the album pictures use 30×40.
     */
    private static byte[] jpeg(int width, int height, int color) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * The id must name a TextView inside the dialog; if it is absent, findViewById returns null
     * and the cast text call throws.
     */
    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void stockBoardFromCategoryAndReloadAvoidsUsedPictures() throws Exception {
        GameActivity game = startGame(ImageSource.stock, "animals", AppSettings.BoardSize.L45);
        await(() -> game.gameManager.cards != null);
        LoadedImage[] first = game.gameManager.cards;
        Set<String> firstPaths = assertPairs(game);
        for (String path : firstPaths) assertTrue(path, path.startsWith("animals_"));

        // the reload button deals anew: the 10 animals not shown yet
        game.doReload(null);
        // Compares identities: the reload counts as done once gameManager.cards refers to a
        // different array than the first board.
        await(() -> game.gameManager.cards != first);
        Set<String> secondPaths = assertPairs(game);
        for (String path : secondPaths) {
            assertTrue(path, path.startsWith("animals_"));
            assertTrue(path + " dealt again", !firstPaths.contains(path));
        }
    }

    /** The page's part: hands the WWW loader the HTML of a page that lists each picture at two sizes (the second is dropped) and a .png. */
    private static Set<String> showPage(String base, String... names) throws Exception {
        // For base ".../photos/" and name "apple" the page holds an img for
        // ".../photos/apple-1_640.jpg" and a link to the 1280 variant; only the 640 URLs go into
        // listed, because those are the ones expected on the board. The trailing .png is never
        // listed either.
        StringBuilder html = new StringBuilder("<head><body>");
        Set<String> listed = new TreeSet<>();
        for (String name : names) {
            listed.add(base + name + "-1_640.jpg");
            html.append("<img src=\"").append(base).append(name).append("-1_640.jpg\">")
                    .append("<a href=\"").append(base).append(name).append("-1_1280.jpg\">big</a>");
        }
        html.append("<img src=\"").append(base).append("plum.png\"></body></head>");
        // The HTML goes straight to the bridge's processHTML by reflection instead of through a
        // page load in a WebView.
        Object bridge = bridge();
        Method processHTML = bridge.getClass().getMethod("processHTML", String.class);
        // getMethod only finds public methods, but calling one through reflection still needs
        // setAccessible when the bridge's class is not public.
        processHTML.setAccessible(true);
        processHTML.invoke(bridge, html.toString());
        return listed;
    }

    /** The JavaScript bridge of the WWW loader's latest search. */
    private static Object bridge() {
        try {
            Object loader = ImageSource.WWW.loader;
            // The web test watches this object's identity: a different bridge object shows that
            // the loader has started a new search.
            Field bridgeField = loader.getClass().getDeclaredField("jsBridge");
            bridgeField.setAccessible(true);
            return bridgeField.get(loader);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** MainActivity gets the game's data error and shows "Problem occured!" for its source. */
    private static void assertProblemDialog(GameActivity game, String source) {
        // The game reports failure through its result code, with the failing source's name in the
        // "source" extra.
        assertEquals(MainActivity.RESULT_DATA_ERROR, shadowOf(game).getResultCode());
        Intent result = shadowOf(game).getResultIntent();
        assertEquals(source, result.getStringExtra("source"));

        // A new MainActivity takes the result through onActivityResult, because no MainActivity
        // started the game in these tests.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onActivityResult(99, MainActivity.RESULT_DATA_ERROR, result);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title is read from AppCompat's alert title; this dialog's title ends in "!", while
        // the no-network dialog's title does not.
        assertEquals("Problem occured!", dialogText(dialog, androidx.appcompat.R.id.alertTitle));
        // The message quotes the source name, for example "WWW" in double quotes.
        assertTrue(dialogText(dialog, android.R.id.message).contains("\"" + source + "\""));
    }

    @Test
    public void webBoardFromPageLinksDownloadedFromServer() throws Exception {
        // Counts every request, 404s included; the server's handler runs on its own thread, hence
        // the atomic counter.
        AtomicInteger requests = new AtomicInteger();
        byte[] picture = jpeg(48, 32, Color.BLUE);
        // Port 0 lets the system pick a free port, which is read back for the base URL below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Any path containing "broken" gets a 404, and a length of -1 sends no body.
            boolean broken = exchange.getRequestURI().getPath().contains("broken");
            exchange.sendResponseHeaders(broken ? 404 : 200, broken ? -1 : picture.length);
            try (OutputStream body = exchange.getResponseBody()) {
                if (!broken) body.write(picture);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/photos/";

        GameActivity game = startGame(ImageSource.WWW, "nature", AppSettings.BoardSize.L24);
        // The page is handed over only after the activity is set up, so the loader's search and
        // its bridge already exist at this point.
        Set<String> expected = showPage(base, "apple", "berry", "cherry", "damson");
        await(() -> game.gameManager.cards != null);
        assertEquals(expected, new TreeSet<>(assertPairs(game)));
        // There must be at least one download for each of the four listed pictures. The set
        // comparison above already shows that neither the 1280 links nor the png were dealt.
        assertTrue(requests.get() >= 4);

        // a pair's zoom downloads the landscape picture itself and shows it upright, not the turned thumbnail
        await(() -> game.gridView.getChildCount() == 8 && !game.locked);
        // Records the request count now, so that the zoom's own download shows up as an increase.
        int boardRequests = requests.get();
        CardImageView first = (CardImageView) game.gridView.getChildAt(0);
        // Looks for the card with the same path as the first card; each path lies on exactly two
        // cards, so exactly one match clicks a pair.
        for (int i = 1; i < 8; i++) {
            CardImageView other = (CardImageView) game.gridView.getChildAt(i);
            if (other.cardImage.path.equals(first.cardImage.path)) {
                first.performClick();
                other.performClick();
            }
        }
        ImageView zoom = game.findViewById(R.id.expanded_image_left);
        // The served picture is 48×32, so an intrinsic width greater than the height means the
        // full picture is shown upright.
        await(() -> zoom.getDrawable() != null && zoom.getDrawable().getIntrinsicWidth() > zoom.getDrawable().getIntrinsicHeight());
        assertTrue("the zoom's picture was requested", requests.get() > boardRequests);

        // the next pages have a link that answers 404: each such board fails whole and the game
        // searches again, four times, then ends
        Object shown = bridge();
        game.doReload(null);
        // Five pages in all: one for the reload and four for the retries. After each new search
        // the game must still be running. After the fifth page fails, it finishes.
        for (int attempt = 0; attempt < 5; attempt++) {
            Object last = shown;
            // last is copied into a fresh local on each pass, because the lambda can only capture
            // a variable that is effectively final.
            await(() -> bridge() != last);
            assertFalse(game.isFinishing());
            shown = bridge();
            // fresh links each time, so that all four are dealt
            showPage(base, "elder" + attempt, "fig" + attempt, "grape" + attempt, "broken" + attempt);
        }
        await(game::isFinishing);
        assertProblemDialog(game, "WWW");
    }

    @Test
    public void webWithoutNetworkShowsProblemAndCloses() {
        // Set before the activity is built, so the network check at game start finds no active
        // network.
        Host.setNetworkConnected(false);
        GameActivity game = startGame(ImageSource.WWW, "nature", AppSettings.BoardSize.L24);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Problem occured", dialogText(dialog, androidx.appcompat.R.id.alertTitle));
        assertEquals("No Internet connection!", dialogText(dialog, android.R.id.message));
        assertTrue(game.isFinishing());
    }

    /** Inserts a picture row and writes the picture where the media store says it lives. */
    private static String addPicture(String folder, String name, int color) throws Exception {
        // RELATIVE_PATH takes the folder with a trailing slash, e.g. "Pictures/".
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, folder);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        String path;
        // The media store assigns the file path in the DATA column. The picture is written to that
        // path so that decoding it finds real JPEG bytes.
        try (Cursor cursor = app().getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            path = cursor.getString(0);
        }
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(jpeg(30, 40, color));
        }
        return path;
    }

    @Test
    public void myPhotosAlbumsListedAndBoardDealtFromOneAlbum() throws Exception {
        List<String> pictures = new ArrayList<>();
        // Four pictures go into Pictures/, with red levels 0, 60, 120 and 180. One more goes into
        // DCIM/, so the device has two albums.
        for (int i = 0; i < 4; i++) pictures.add(addPicture("Pictures/", "trip" + i + ".jpg", Color.rgb(60 * i, 0, 0)));
        addPicture("DCIM/", "cam.jpg", Color.GREEN);

        // Each album name carries its picture count in parentheses. The array is sorted because
        // the test does not rely on the order listPhotos returns.
        String[] albums = PhotoLoader.listPhotos(app());
        java.util.Arrays.sort(albums);
        assertArrayEquals(new String[]{"DCIM(1)", "Pictures(4)"}, albums);

        // Cleared again after listPhotos, so the game starts from the same empty album list as a
        // fresh process.
        PhotoLoader.albums = null;
        // An L24 board here needs four pairs, so it must use every picture of the album and none
        // from DCIM.
        GameActivity game = startGame(ImageSource.my_photos, "Pictures(4)", AppSettings.BoardSize.L24);
        await(() -> game.gameManager.cards != null);
        assertEquals(new HashSet<>(pictures), assertPairs(game));
    }

    @Test
    public void failedLoadEndsInProblemDialog() throws Exception {
        // no pictures on the device: every retry comes back empty and the game gives up
        GameActivity game = startGame(ImageSource.my_photos, "Pictures(4)", AppSettings.BoardSize.L24);
        // No pictures were inserted in this test, so the chosen album is empty.
        await(game::isFinishing);
        assertProblemDialog(game, "my_photos");
    }
}
