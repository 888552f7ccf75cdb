/*
 * Runs one memory-card match screen. It loads card images for the current image source, sometimes
 * after an interstitial ad, fills the grid, and hands control to gameManager once the grid has
 * laid out. Card events come back through GameZoomCallback, which consumes moves via
 * counterManager, switches players and calls finishGame on the last pair; finishGame ranks players
 * on a worker thread and either returns a campaign result or shows a winner dialog. backgroundLoop
 * drives the timer and is stopped and recreated around locks, pauses and loads, while
 * lockCallback, adPending and firstResume carry state between the async load, the ad and the
 * lifecycle callbacks.
 */
package com.evsanix.android.memory.meister;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.evsanix.android.memory.meister.AppSettings.ImageSource;
import com.evsanix.android.memory.meister.AppSettings.Toggle;
import com.evsanix.android.memory.meister.ai.ComputerPlayer;
import com.evsanix.android.memory.meister.ai.PlayerScore;
import com.evsanix.android.memory.meister.audio.MusicManager;
import com.evsanix.android.memory.meister.audio.SoundEffectManager;
import com.evsanix.android.memory.meister.campaign.GameManager;
import com.evsanix.android.memory.meister.decoding.ScreenSize;
import com.evsanix.android.memory.meister.decoding.SerializationUtil;
import com.evsanix.android.memory.meister.decoding.TextViewStyler;
import com.evsanix.android.memory.meister.images.ImageListener;
import com.evsanix.android.memory.meister.images.ImageLoader;
import com.evsanix.android.memory.meister.images.ImageRequest;
import com.evsanix.android.memory.meister.images.LoadedImage;
import com.evsanix.android.memory.meister.nearby.NearbyConnection;
import com.evsanix.android.memory.meister.nearby.NearbyGameManager;
import com.evsanix.android.memory.meister.nearby.NearbyManager;
import com.evsanix.android.memory.meister.view.AnimationStep;
import com.evsanix.android.memory.meister.view.BackgroundLoop;
import com.evsanix.android.memory.meister.view.CardImageView;
import com.evsanix.android.memory.meister.view.GridImageAdapter;
import com.evsanix.android.memory.meister.view.ImageButton;
import com.evsanix.android.memory.meister.view.ImageZoomer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered with each new BackgroundLoop in startSpinner; both loop callbacks are empty, so the
 * loop reaches the screen only through counterManager, which it is constructed with.
 */
public class GameActivity extends AppCompatActivity implements BackgroundLoop.LoopCallback {

    /**
     * Built in onCreate from the stored full-state string; while it is not active, loadLevel
     * inserts an interstitial before every adInterval-th level.
     */
    public TrialLicense trialLicense;
    TextView loadingText, gameInfoText, centerTagText;
    View loadingView, increaseDiffButton, reloadButton, switchPlayerButton, settingButton;
    Animation blinkAnimation;
    GridView gridView;
    BackgroundLoop backgroundLoop;
    public GameManager gameManager;
    ImageZoomer.ZoomCallback zoomCallback;
    /**
     * Set by setLocked and cleared in the grid's layout listener right before startGame; while
     * true, simulated clicks and most card callbacks are dropped and finishGame returns early.
     */
    public boolean locked = false;
    AutoRestartThread autoRestartThread;
    /**
     * Handed to each ImageRequest and replaced by the request's own list after a successful load,
     * so each load sees what the previous one returned.
     */
    List<String> usedPaths;
    /**
     * retryCount is reset per level and bounds image load retries; matchesWon starts at -1 and
     * rises with each grid shown; adCounter counts calls to loadLevel.
     */
    int retryCount, matchesWon, adCounter;
    CounterManager counterManager;
    /**
     * Rebuilt on every registerPlayers call; maps each player to the label and corner index used
     * for blinking and the pop-up on a turn change.
     */
    Map<PlayerScore, PlayerSlot> slotsByPlayer;

    boolean musicEnabled = true;
    boolean sfxEnabled = true;
    boolean cardsEnabled = false;

    /**
     * Set just before an interstitial shows; startLevel then skips restarting the loop and onPause
     * skips stopping music and saving. startLevel clears it again.
     */
    boolean adPending = false;
    /**
     * True until the first onResume has run, which makes that resume force a full level load.
     */
    boolean firstResume = true;
    /**
     * Runs once after the next successful image load and is then cleared; used to lock the game
     * after new cards are in place.
     */
    LockCallback lockCallback = null;

    boolean nearbyMode;
    boolean campaignMode;
    boolean autoRestartEnabled;
    /**
     * Winner of the last finished match, set in finishGame and used by showLastWinner to give that
     * player the first turn of the next level.
     */
    PlayerScore lastWinner = null;

    /**
     * Created once, from the first grid shown, so they measure the laid-out expand image views and
     * keep that level's image source.
     */
    ExpandContainer leftExpand, rightExpand;

    /**
     * Clears any countdown, shows the loading overlay and updates the info line, then loads images
     * either directly or from the ad's finish callback.
     */
    private void loadLevel(final ImageSource source, String category, final LoadedImage... images) {
        centerTagText.setVisibility(View.GONE);
        cancelAutoRestart();
        showLoading("loading " + source.name() + "...");

        if (campaignMode) {
            setButtonsVisible(false);
        }

        // Only read in campaign mode, where entries 0 and 1 appear as a progress fraction followed
        // by the slot points.
        int[] levelIndices = gameManager.playerConfig.toIndices();

        gameInfoText.setText(gameManager.imageSource + " - " + gameManager.playerConfig.mode + " - " + gameManager.playerConfig.rank + " - " + gameManager.playerConfig.suit +
                (campaignMode ? " - " + levelIndices[0] + "/" + levelIndices[1] + " - " + gameManager.playerConfig.slot + "pts" : ""));

        // without a full license every adInterval-th level shows an ad first
        adCounter++;
        // adCounter is raised before the check, so with an interval of 3 it reads 1, 2, 3 over
        // three calls and the third call shows the ad first.
        if (!trialLicense.isActive() && (adCounter % AppSettings.adInterval) == 0) {
            // Marks the ad so the pause and resume it causes do not stop music, save or restart
            // the loop.
            adPending = true;

            Log.i("GameActivity", "before ad");
            AdManager.getInstance(this).showInterstitial(new AdManager.AdFinishedListener() {
                @Override
                public void onFinished() {
                    loadImages(source, category, images);
                }
            });

        } else {
            loadImages(source, category, images);
        }
    }


    /**
     * Allows and counts a retry while retryCount is at most 3, so a level gets its first load plus
     * four retries; the fifth null result returns RESULT_DATA_ERROR with the source name in the
     * 'source' extra and finishes. Returns false only in that case.
     */
    private boolean consumeRetry(ImageSource source) {

        if (retryCount > 3) {

            Intent intent = new Intent();
            Bundle extras = new Bundle();
            extras.putString("source", source.name());
            intent.putExtras(extras);
            setResult(MainActivity.RESULT_DATA_ERROR, intent);
            finish();
            return false;
        }

        retryCount++;
        return true;
    }

    /**
     * Starts an async load of rows × columns card images sized to the screen; onImagesLoaded is
     * the only continuation, showing the grid, clearing the selection and firing lockCallback
     * once.
     */
    private void loadImages(final ImageSource source, final String category, final LoadedImage... images) {
        Log.i("GameActivity", "after ad");

        ImageListener listener = new ImageListener() {

            @Override
            public void onImageLoaded(ImageRequest request, LoadedImage image) {
                // NOP
            }

            @Override
            public void onImagesLoaded(ImageRequest request, LoadedImage[] loadedImages) {
                if (loadedImages != null) {
                    usedPaths = request.usedPaths;
                    Log.i("GameActivity", "loadImageWithOutAd getImages  #" + loadedImages.length);
                    showImages(loadedImages);
                    gameManager.clearSelection();
                    // The pending callback runs after the grid is set up and is then dropped, so a
                    // later load does not repeat it.
                    if (lockCallback != null) lockCallback.onLocked();
                    lockCallback = null;
                } else {
                    Log.i("GameActivity", "image was NULL!");
                    if (!consumeRetry(source)) {
                        return;
                    }
                    // Retries with the same source, category and images. This recursion ends only
                    // through a non-null result or consumeRetry finishing the activity.
                    loadImages(source, category, images);
                }
            }
        };

        try {
            source.loader.load(
                    new ImageRequest(this, listener, usedPaths, ScreenSize.getMaxScreenDimension(this), ScreenSize.getMinScreenDimension(this), gameManager.playerConfig.rank.rows, gameManager.playerConfig.rank.columns),
                    category, images);
        } catch (ConfigException e) {
            // A configuration problem shows a message and ends the activity; no retry is attempted
            // for it.
            DialogUtils.showMessageDialog(GameActivity.this, R.drawable.gradient_red_white, "Problem occured", e.getMessage());
            finish();
        }
        // Runs right after the load is started, not after it finishes, so the labels reflect the
        // players known at this point.
        registerPlayers("");
    }


    /**
     * Asks the loop to stop and waits at most 100 ms for its thread before dropping the reference,
     * so a new loop may start while the old one is still ending. With clear set, the grid adapter
     * is cleared too.
     */
    private void stopSpinnerThread(boolean clear) {
        if (backgroundLoop != null) {
            Log.i("GameActivity", "stopTask ");
            backgroundLoop.stopLoop();
            try {
                backgroundLoop.join(100);
            } catch (Exception e) {
            }
            backgroundLoop = null;
            if (clear) ((GridImageAdapter) gridView.getAdapter()).clear();
        }
    }


    /**
     * Builds a dialog with two paths: start hosts a game through a hosting NearbyGameManager,
     * discover joins one through a non-hosting manager that already listens for connections while
     * the dialog is open.
     */
    private void showNearbyDialog() {
        final View dialog = getLayoutInflater().inflate(R.layout.nearby_dialog, null);
        final DialogUtils.DialogHolder holder = new DialogUtils.DialogHolder();

        final ImageButton startButton = (ImageButton) dialog.findViewById(R.id.nearby_dialog_start);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.dismiss();

                // A hosted game never uses my_photos: it moves to stock images in category all and
                // drops the cards so they are loaded again.
                if (gameManager.imageSource.equals(ImageSource.my_photos)) {
                    gameManager.imageSource = ImageSource.stock;
                    gameManager.cards = null;
                    gameManager.imageCategory = "all";
                }

                // The hosting manager is attached only once the game is locked, which happens
                // after cards exist.
                lockCallback = new LockCallback() {
                    @Override
                    public void onLocked() {
                        Log.i("Callback", "Game locked! Set up network connection...");
                        lockGame(true, "waiting for others to enter game...");
                        NearbyGameManager nearbyGameManager = new NearbyGameManager(GameActivity.this, true);
                        gameManager.setListener(nearbyGameManager);
                    }
                };

                // Without cards the callback runs from the load listener after the grid is shown;
                // with cards it runs at once.
                if (gameManager.cards == null) {
                    showLoading("loading " + gameManager.imageSource.name() + " for nearby game...");
                    loadImages(gameManager.imageSource, gameManager.imageCategory);

                } else {
                    lockCallback.onLocked();
                    lockCallback = null;
                }

            }
        });

        final TextView names = (TextView) dialog.findViewById(R.id.nearby_connection_names);
        TextViewStyler.applyStyleWithSize(names, 12);
        names.setVisibility(View.GONE);
        final ImageButton button = (ImageButton) dialog.findViewById(R.id.nearby_dialog_discover);
        // Discover stays disabled until at least one connection result arrives.
        button.setEnabled(false);

        NearbyManager.NearbyListenerAdapter listener = new NearbyManager.NearbyListenerAdapter() {
            @Override
            public void onConnectionResult(NearbyConnection connection, String connectionName, String playerName) {
                button.setEnabled(true);
                names.setVisibility(View.VISIBLE);
                // Appends each found name: after text ending in a colon it adds a space, otherwise
                // a comma, so 'Found:' then A and B gives 'Found: A, B'.
                names.setText(names.getText() + (names.getText().toString().endsWith(":") ? " " : ", ") + connectionName);
            }
        };
        final NearbyGameManager nearby = new NearbyGameManager(this, false, listener);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Joining hides the game buttons and the reload button and waits on the loading
                // overlay while the manager connects.
                holder.dismiss();
                gameManager.setListener(nearby);
                setButtonsVisible(false);
                reloadButton.setVisibility(View.GONE);
                showLoading("try to connect...");
                nearby.joinGame();
            }
        });

        DialogUtils.buildAndShowDialog(GameActivity.this, dialog, R.drawable.gradient_green_white, "Nearby Network Game", "", null, null, null, holder, -1);
    }

    private void stopSpinner() {
        stopSpinnerThread(true);
    }

    /**
     * Replaces any running loop without clearing the grid, then starts a fresh BackgroundLoop on
     * counterManager with this activity as callback.
     */
    private void startSpinner() {
        stopSpinnerThread(false);
        Log.i("GameActivity", "startSpinningThread ");
        backgroundLoop = new BackgroundLoop(counterManager);
        backgroundLoop.addCallback(this);
        backgroundLoop.start();
    }


    /**
     * cancel only sets a flag and hides the countdown text; the thread itself notices the flag at
     * its next check.
     */
    private void cancelAutoRestart() {
        if (autoRestartThread != null) {
            autoRestartThread.cancel();
            autoRestartThread = null;
        }
    }

    /**
     * Returns score and effort for the first player: index 0 is score × 10, index 1 is moves × 10
     * (negative moves count as 0) plus whole seconds of time. E.g. score 5, 12 moves and 37500 ms
     * give [50, 157].
     */
    private int[] computeScore() {
        int[] result = new int[]{
                gameManager.getPlayers().get(0).getScore() * 10,
                Math.max(0, gameManager.getPlayers().get(0).getMoves()) * 10
        };
        result[1] += (int) Math.max(0f, gameManager.getPlayers().get(0).getTime() / 1000f);
        return result;
    }

    /**
     * Posts the dialog to the UI thread so finishGame's worker thread can call it.
     */
    public void showResultDialog(final int imageRes, final int backgroundRes, final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.showInfoDialog(GameActivity.this, imageRes, backgroundRes, title, message);
            }
        });
    }


    public void setLockCallback(LockCallback lockCallback) {
        this.lockCallback = lockCallback;
    }

    /**
     * On the UI thread: refreshes the counter and stops blinking on every label, then blinks the
     * new player's label when several players play and pops it out from its corner when the turn
     * really changed. With animate set, the new player's canPlay is called too.
     */
    public void switchPlayerViews(final PlayerScore from, final PlayerScore to, final boolean animate) {

        Log.i("GameActivity", "switch2PlayerViews from " + from.getName() + (from instanceof ComputerPlayer ? "[AI]" : "") + " to " + to.getName() + (to instanceof ComputerPlayer ? "[AI]" : ""));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                counterManager.updateDisplay();

                blinkAnimation.cancel();
                for (PlayerSlot ps : slotsByPlayer.values()) {
                    ps.label.clearAnimation();
                    ps.label.setAlpha(1);
                }

                PlayerSlot ps = slotsByPlayer.get(to);
                TextView label = ps.label;

                if (gameManager.getPlayers().size() > 1) {
                    label.startAnimation(blinkAnimation);
                }

                if (from != to) {
                    // ps.corner is the label's position 0..3, reused as an index into the Corner
                    // constants.
                    new AnimationStep.PopUpAnimation(label,
                            AnimationStep.PopUpAnimation.Corner.values()[ps.corner],
                            ScreenSize.getMaxScreenDimension(GameActivity.this),
                            ScreenSize.getMinScreenDimension(GameActivity.this)).start();
                }

                if (animate) {
                    to.canPlay();
                }
            }
        });

    }

    @Override
    public void onLoopStarted(BackgroundLoop loop) {
    }

    @Override
    public void onLoopStopped(BackgroundLoop loop) {
    }

    /**
     * Rebuilds the labels on the UI thread: all four are hidden and emptied, then each player in
     * list order takes the next label and gets a score listener writing into it. The corner index
     * walks the four ids, so the player list must hold at most four entries.
     */
    public void registerPlayers(final String tag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("GameActivity", "registerPlayer" + tag);

                final List<PlayerScore> players = gameManager.getPlayers();
                final boolean multiplePlayers = players.size() > 1;

                // The switch button is offered only in free play with several players.
                if (multiplePlayers && !campaignMode) {
                    switchPlayerButton.setVisibility(View.VISIBLE);
                } else {
                    switchPlayerButton.setVisibility(View.GONE);
                }

                slotsByPlayer = new HashMap<>();

                int[] ids = new int[]{
                        R.id.game_player0_tag,
                        R.id.game_player1_tag,
                        R.id.game_player2_tag,
                        R.id.game_player3_tag};

                for (int i : ids) {
                    TextView view = (TextView) findViewById(i);
                    view.setVisibility(View.GONE);
                    view.setText("");
                }

                int corner = 0;
                for (final PlayerScore playerScore : players) {
                    final TextView label = (TextView) findViewById(ids[corner]);
                    label.setVisibility(View.VISIBLE);
                    TextViewStyler.applyColor(Color.WHITE, label);

                    playerScore.setListener(new PlayerScore.ScoreListener() {

                        @Override
                        public void onScoreChanged(PlayerScore player, int points) {
                            // With several players, Ann at 3 points and bonus 1 while matchesWon
                            // is 2 gives 'Ann: 3pts<br><small>matches won:1/2</small>'. A single
                            // player at 3 points shows ' 3pts'; zero points shows only the name,
                            // or nothing for one player.
                            String res = (multiplePlayers ? player.getName() : "")
                                    + (player.getScore() > 0 ? (multiplePlayers ? ": " : " ") + player.getScore() + "pts" : "");
                            res += (players.size() > 1 && player.getBonus() > 0 ? "<br><small>matches won:" + player.getBonus() + "/" + matchesWon + "</small>" : "");
                            label.setText(Html.fromHtml(res), TextView.BufferType.SPANNABLE);
                        }

                    });
                    playerScore.setScore(playerScore.getScore());

                    slotsByPlayer.put(playerScore, new PlayerSlot(label, corner));
                    Log.i("GameActivity", tag + " register player " + playerScore.getName() + " " + playerScore.getScore() + "pts");
                    corner++;
                }
            }
        });

    }

    /**
     * Besides storing the flag, cancels both expand animations, stops the adapter's animation and
     * the loop, then blocks the calling thread for 500 ms.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;

        if (leftExpand != null && leftExpand.animator != null) leftExpand.animator.cancel();
        if (rightExpand != null && rightExpand.animator != null) rightExpand.animator.cancel();

        if (gridView != null) ((GridImageAdapter) gridView.getAdapter()).stopAnimation();
        stopSpinner();
        try {
            Thread.sleep(500);
        } catch (Exception e) {
        }
    }

    /**
     * Locking shows the reason on the overlay and stops the loop; unlocking hides the overlay,
     * restarts the counter from 0, starts a new loop and lets the current player act.
     */
    public void lockGame(boolean lock, String reason) {
        Log.i("GameActivity", " lockGame : " + lock + " : " + reason);

        if (lock) {
            showLoading(reason);
            stopSpinner();
        } else {
            showLoading(null);
            counterManager.setCounterStart(0);

            startSpinner();
            gameManager.getCurrentPlayer().canPlay();
        }
    }

    /**
     * Resets retries and starts music if enabled and idle. A forced call or a non-empty image
     * array loads a new level; otherwise the loop is restarted unless an ad is pending. adPending
     * is cleared in every case, so the resume that follows an ad skips the restart only once.
     */
    public void startLevel(boolean force, final LoadedImage... images) {
        retryCount = 0;
        if (musicEnabled && !MusicManager.getInstance(this).isPlaying()) {
            MusicManager.getInstance(this).playNext();
        }

        if (force || (images != null && images.length != 0)) {
            loadLevel(gameManager.imageSource, gameManager.imageCategory, images);

        } else {
            if (!adPending && !force) {
                startSpinner();
            }
        }

        adPending = false;
    }

    public void updateCards(final LoadedImage[] cards) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((GridImageAdapter) gridView.getAdapter()).updateCards(cards);
            }
        });
    }

    /**
     * Ignored while locked. getChildAt indexes the grid's attached child views; a null child is
     * skipped.
     */
    public void simulateCardClick(int idx) {
        if (locked) {
            return;
        }
        CardImageView v = (CardImageView) gridView.getChildAt(idx);
        if (v != null) {
            v.simulateClick();
        }
    }

    /**
     * On the UI thread, always cancels the current AnimationManager animation first. Null or blank
     * text such as '  ' hides the overlay; anything else shows it with a flip animation.
     */
    public void showLoading(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AnimationManager.getInstance(GameActivity.this).cancelCurrent();

                if (text != null && text.trim().length() != 0) {
                    loadingView.setVisibility(View.VISIBLE);
                    loadingText.setText(text);
                    Log.i("GameActivity", "start loading flip");
                    AnimationManager.getInstance(GameActivity.this).playWaitFlip(loadingText);
                } else {
                    Log.i("GameActivity", "stop loading flip");
                    AnimationManager.getInstance(GameActivity.this).cancelCurrent();
                    loadingView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Touches views directly, so it must be called on the UI thread.
     */
    public void setButtonsVisible(final boolean visible) {
        Log.i("GameActivity", "switchGameButtons " + visible);
        increaseDiffButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        switchPlayerButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        settingButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * In a campaign the loss is handled here and an auto restart is scheduled; in free play the
     * game manager decides what a loss means.
     */
    public void handleLoss(boolean counterTimeout, final String message) {
        if (campaignMode) {

            // In a campaign a timeout while the AI player has the turn shows no loss dialog.
            // Every other loss shows one. The auto restart is scheduled either way.
            if (!counterTimeout || (counterTimeout && gameManager.getCurrentPlayer() != gameManager.getAiPlayer())) {
                stopSpinner();
                showResultDialog(R.drawable.msg_looser, R.drawable.gradient_black_grey, "Sorry", "You " + message);
                SoundEffectManager.getInstance(this).playAww();
            }

            restartIfEnabled();

        } else {
            gameManager.onPlayerLost(message);
        }
    }

    /**
     * Counts a shown match, fades the info line out later, builds a new adapter for the cards and
     * starts the game only once the grid has laid out.
     */
    public void showImages(final LoadedImage[] images) {
        matchesWon++;
        retryCount = 0;

        Log.i("GameActivity", "image found!");
        gameInfoText.setVisibility(View.VISIBLE);
        gameInfoText.setAlpha(1);
        // The info text stays fully visible for 10 seconds, then fades over 500 ms and is set
        // INVISIBLE at the end.
        ObjectAnimator animator = ObjectAnimator.ofFloat(gameInfoText, View.ALPHA, 1f, 0f);
        animator.setStartDelay(10000);
        animator.setDuration(500);
        animator.addListener(new AnimationManager.EmptyAnimatorListener() {

            @Override
            public void onAnimationEnd(Animator animation) {
                gameInfoText.setVisibility(View.INVISIBLE);
            }
        });
        animator.start();

        if (leftExpand == null || rightExpand == null) {
            leftExpand = new ExpandContainer(this, (ImageView) findViewById(R.id.expanded_image_left), gameManager.imageSource);
            rightExpand = new ExpandContainer(this, (ImageView) findViewById(R.id.expanded_image_right), gameManager.imageSource);
        }

        // A new adapter per level; the game manager receives the same card array and becomes the
        // adapter's card listener.
        GridImageAdapter adapter = new GridImageAdapter(this, gameManager.playerConfig, zoomCallback, leftExpand, rightExpand, cardsEnabled);
        adapter.setCards(images);
        gameManager.setCards(images);
        adapter.setCardListener(gameManager);

        gridView.setNumColumns(gameManager.playerConfig.rank.columns);
        gridView.setAdapter(adapter);

        gridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed first so the start runs once for this layout pass, not on every
                        // later layout.
                        gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // A campaign always starts with the first named player; free play gives
                        // the first turn to the last winner, if any.
                        if (GameActivity.this.campaignMode) {
                            gameManager.selectPlayer(gameManager.getPlayerNames()[0]);
                        } else {
                            showLastWinner();
                        }

                        for (PlayerScore player : gameManager.getPlayers()) {
                            player.setMoves(0);
                        }
                        locked = false;
                        gameManager.startGame();
                    }

                });

        gridView.postInvalidate();

        // The swoosh repeats once per row or column, whichever is fewer: a 4 × 5 grid plays it 4
        // times.
        SoundEffectManager.getInstance(this).playRepeated(R.raw.swoosh_effect, 100, Math.min(gameManager.playerConfig.rank.columns, gameManager.playerConfig.rank.rows));

    }

    public void setEnabledState(boolean enabled) {
        Log.i("GameActivity", "switchCardViewClickability " + enabled);
        ((GridImageAdapter) gridView.getAdapter()).setClickable(enabled);
    }

    /**
     * INVISIBLE keeps the counter's layout space, so the grid does not shift when it hides.
     */
    public void setTimerVisible(boolean visible) {
        Log.i("GameActivity", "switchTimerView " + visible);
        ((TextView) findViewById(R.id.game_counterView)).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }


    public boolean isLocked() {
        return locked;
    }

    /**
     * Resolves the stored winner by name in the current player list; when that yields null or no
     * winner is stored, the current player keeps the turn. The stored winner is used once and then
     * cleared.
     */
    public void showLastWinner() {

        Log.i("GameActivity", "switch2LastWinner " + (lastWinner != null ? lastWinner.getName() : "-"));

        PlayerScore from = gameManager.getCurrentPlayer();

        if (lastWinner != null) {
            lastWinner = gameManager.findPlayer(lastWinner.getName());
        }

        if (lastWinner != null) {
            gameManager.announceTurn(lastWinner.getName());
            switchPlayerViews(from, lastWinner, false);
            lastWinner = null;
        } else {
            switchPlayerViews(from, from, false);
        }

    }

    /**
     * Both callbacks pass true as counterTimeout, which in a campaign suppresses the loss dialog
     * while the AI player holds the turn.
     */
    public void onTimeout() {
        handleLoss(true, "did run out of time!");
    }

    public void onNoMoves() {
        handleLoss(true, "have no moves left!");
    }


    /**
     * Always drops a pending countdown first, so at most one countdown stays live; a new one
     * starts only when the auto-restart option is on.
     */
    public void restartIfEnabled() {
        // if enabled shedule a reload!
        cancelAutoRestart();

        if (!autoRestartEnabled) {
            return;
        }

        Log.i("GameActivity", "autoRestart");
        autoRestartThread = new AutoRestartThread();
        autoRestartThread.start();
    }

    @Override
    public void onBackPressed() {
        synchronized (this) {
            Log.i("GameActivity", "onBackPressed");
            finish();
        }
    }


    /**
     * Reads mode flags from the intent and four toggles from preferences, sets up views, the
     * counter and the ad, and registers the initial players; the first level is loaded by onResume
     * unless nearby mode opens the nearby flow instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // window flags as a raw bit mask
        this.getWindow().addFlags(67114117);

        setContentView(R.layout.activity_game);

        AppSettings.loadFont(this);

        if (getIntent().getExtras() != null) {

            campaignMode = getIntent().getExtras().getBoolean("campaign", false);
            nearbyMode = getIntent().getExtras().getBoolean("nearby", false);
        } else {
            campaignMode = false;
            nearbyMode = false;
        }

        gameManager = new GameManager(this, campaignMode);

        SharedPreferences preferences = this.getSharedPreferences(AppSettings.preferencesFileName, Context.MODE_PRIVATE);

        retryCount = 0;

        trialLicense = new TrialLicense(preferences.getString(AppSettings.fullStateKey, null));

        // Toggles are stored as enum ordinals and default to on when missing.
        Toggle musicOption = Toggle.values()[preferences.getInt(AppSettings.musicKey, Toggle.on.ordinal())];
        musicEnabled = Toggle.on.equals(musicOption);
        Log.i("MusicManager", "loaded music option=" + musicOption + " / " + musicEnabled);

        Toggle sfxOption = Toggle.values()[preferences.getInt(AppSettings.sfxKey, Toggle.on.ordinal())];
        sfxEnabled = Toggle.on.equals(sfxOption);
        Log.i("MusicManager", "loaded sfx option=" + sfxOption + " / " + sfxEnabled);

        Toggle cardsOption = Toggle.values()[preferences.getInt(AppSettings.showCardsKey, Toggle.on.ordinal())];
        cardsEnabled = Toggle.on.equals(cardsOption);
        Log.i("MusicManager", "loaded cards option=" + cardsOption + " / " + cardsEnabled);

        Toggle autoRestartOption = Toggle.values()[preferences.getInt(AppSettings.autoRestartKey, Toggle.on.ordinal())];
        autoRestartEnabled = Toggle.on.equals(autoRestartOption);

        // Fades 0 to 1 over 500 ms and back, endlessly: one full blink per second.
        blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
        blinkAnimation.setDuration(500);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setRepeatCount(Animation.INFINITE);

        TextView counterView = (TextView) findViewById(R.id.game_counterView);
        TextViewStyler.applyDefaultStyle(counterView);
        counterManager = new CounterManager(this, counterView);
        counterView.setTextColor(Color.WHITE);

        adCounter = 0;
        AdManager.getInstance(this).loadInterstitial();

        loadingView = findViewById(R.id.loadingView);
        loadingView.setVisibility(View.VISIBLE);

        loadingText = (TextView) findViewById(R.id.loadingView_txt);
        TextViewStyler.applyDefaultStyle(loadingText);

        switchPlayerButton = findViewById(R.id.btn_game_switch_player);
        increaseDiffButton = findViewById(R.id.btn_game_increase_diff);
        reloadButton = findViewById(R.id.btn_reload);
        settingButton = findViewById(R.id.btn_setting_game);

        gameInfoText = (TextView) findViewById(R.id.game_info_txt);
        TextViewStyler.applyColor(AppSettings.lightBackgroundColor, gameInfoText);
        gameInfoText.setTextSize((int) (AppSettings.textSize * 2f / 3f));

        centerTagText = findViewById(R.id.center_tag);
        TextViewStyler.applyColor(AppSettings.lightBackgroundColor, centerTagText);
        centerTagText.setVisibility(View.GONE);

        zoomCallback = new GameZoomCallback();
        gridView = findViewById(R.id.gridview);
        // A placeholder adapter without expand containers, replaced once showImages has cards.
        gridView.setAdapter(new GridImageAdapter(this, gameManager.playerConfig, zoomCallback, null, null, cardsEnabled));

        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for ACTION_MOVE consumes drags so the GridView does not scroll;
                // taps still reach it.
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });

        Log.i("GameActivity", "  started in " + (campaignMode ? "CAMPAIGN" : "JUST_PLAY") +
                "  src=" + gameManager.imageSource + "/" + gameManager.imageCategory + "   mode=" + gameManager.playerConfig +
                "   called from: " + getCallingActivity());

        firstResume = true;
        adPending = false;

        registerPlayers("");

        // showImages increments before showing the first match, so the first level counts as 0.
        matchesWon = -1;
    }


    @Override
    public void onDestroy() {
        // Countdown and loop are stopped before music, ads and the nearby connection are released.
        cancelAutoRestart();
        stopSpinner();
        MusicManager.getInstance(this).stop();
        AdManager.getInstance(GameActivity.this).destroyRewardedVideo();
        NearbyManager.destroy();
        super.onDestroy();
    }

    /**
     * Locks, advances the level config and possibly adds an AI player, then loads a new level; the
     * lock callback shows a wait message after loading only when a game listener is attached.
     */
    public void doIncreaseDiff(View v) {
        setLocked(true);

        gameManager.playerConfig.advance();
        gameManager.addAiPlayerIfNeeded();

        setLockCallback(new LockCallback() {
            @Override
            public void onLocked() {
                if (gameManager.hasListener()) {
                    lockGame(true, "waiting for others to join in...");
                }
            }
        });

        loadLevel(gameManager.imageSource, gameManager.imageCategory);
    }

    /**
     * On API 23 and later without coarse location permission, requests it with code 111 and
     * returns; onRequestPermissionsResult opens the dialog only when the first result is a grant.
     */
    public void doNearby(View v) {
        showLoading("waiting for network connection ...");
        stopSpinner();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 111);
            return;
        }

        showNearbyDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        if (requestCode == 111 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showNearbyDialog();
        }
    }

    /**
     * Same flow as doIncreaseDiff without changing the level config; moves are zeroed first. Also
     * reached from the auto restart with a null view.
     */
    public void doReload(View v) {
        setLocked(true);

        for (PlayerScore player : gameManager.getPlayers()) {
            player.setMoves(0);
        }

        setLockCallback(new LockCallback() {
            @Override
            public void onLocked() {
                if (gameManager.hasListener()) {
                    lockGame(true, "waiting for others to join in...");
                }
            }
        });

        loadLevel(gameManager.imageSource, gameManager.imageCategory);

    }

    /**
     * Only in a campaign: stores the config string under a key per image source. The toast shows
     * only for a button press, so the save from onPause is silent.
     */
    public void doSave(View v) {
        if (campaignMode) {
            SharedPreferences preferences = this.getSharedPreferences(AppSettings.preferencesFileName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString(AppSettings.campaignModeKey(gameManager.imageSource), gameManager.playerConfig.toString());
            editor.apply();

            if (v != null) {
                DialogUtils.showTitleDialog(GameActivity.this, R.drawable.gradient_blue_white, "campaign saved!", 1000);
            }
        }
    }


    public void doSetting(View v) {
        // Locks the game and returns RESULT_SETTINGS to the caller.
        setLocked(true);
        setResult(MainActivity.RESULT_SETTINGS);
        finish();
    }

    public void doSwitchPlayer(View v) {
        Log.i("GameActivity", "doSwitchPlayer");
        PlayerScore from = gameManager.getCurrentPlayer();
        // switchToNextPlayer may return null, in which case the views stay as they are.
        PlayerScore to = gameManager.switchToNextPlayer();
        if (to != null) {
            switchPlayerViews(from, to, true);
        }
    }


    /**
     * Returns at once when locked or the activity is ending. Otherwise disables the cards, stops
     * the loop and ranks players on a worker thread after 500 ms; winners[0] holds the players
     * tied at the top and winners[1] the rest.
     */
    public void finishGame(final boolean campaignMatchLost) {

        Log.i("GameActivity", "finishGame " + campaignMatchLost);

        if (isLocked() || isFinishing() || isDestroyed()) {
            return;
        }

        setEnabledState(false);

        stopSpinner();

        new Thread() {
            @Override
            public void run() {

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                PlayerScore[][] winners = gameManager.groupPlayersByScore();

                // Kept for the next level's first turn; with a tie the first player of the top
                // group is used.
                lastWinner = winners[0][0];

                if (GameActivity.this.campaignMode) {
                    // A campaign match counts as lost only when the AI player alone holds the
                    // top score, or when the caller says so. A tie with the AI player counts
                    // as a win.
                    if ((winners[0].length == 1 && winners[0][0] == gameManager.getAiPlayer()) || campaignMatchLost) {
                        handleLoss(false, "lost\n against the AI player!");
                    } else {
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                int[] points = computeScore();

                                Intent intent = new Intent();
                                Bundle extras = new Bundle();

                                // Only the computeScore pair goes back to the caller, serialized
                                // into the 'campaign' extra.
                                String resultText = SerializationUtil.serialize(new CampaignActivity.CampaignResult(points));
                                Log.i("GameActivity", " got points: " + resultText);
                                extras.putString("campaign", resultText);
                                intent.putExtras(extras);

                                GameActivity.this.setResult(CampaignActivity.gameResultCode, intent);
                                GameActivity.this.finish();
                            }
                        };
                        runOnUiThread(r);
                    }

                } else {
                    // In free play a true flag skips the dialog and bonus and only lets the
                    // manager finish.
                    if (campaignMatchLost) {
                        gameManager.checkAndFinish();
                        return;
                    }

                    String winnerNames = "";
                    for (PlayerScore p : winners[0]) {
                        winnerNames += "<font color='red'>" + p.getName() + "</font> & ";
                        // Each tied winner gets one bonus, shown on the label as matches won.
                        p.setBonus(p.getBonus() + 1);
                    }
                    // Cuts the trailing '& ' so two winners read 'A & B won with ...'; the points
                    // are the top group's shared score.
                    winnerNames = winnerNames.substring(0, winnerNames.length() - 2) + ("won with <font color='red'>" + winners[0][0].getScore() + "pts</font>!<br>");

                    for (int i = 0; i < winners[1].length; i++) {
                        String outMsg = winners[1][i].getOutMessage();
                        // Others are numbered from 2 in ranking order and show their out message
                        // instead of points when they have one.
                        winnerNames += "<br>" + (i + 2) + ": " + winners[1][i].getName() + " (" + ((outMsg == null) ? winners[1][i].getScore() + "pts" : outMsg) + ")";
                    }

                    GameActivity.this.showResultDialog(R.drawable.msg_winner, R.drawable.gradient_gold_white, "Congratulations", winnerNames);
                    SoundEffectManager.getInstance(GameActivity.this).playApplause();
                    gameManager.checkAndFinish();
                }

            }

        }.start();

    }

    /**
     * Waits 5 s, then shows a countdown from 5 down to 0 updated each second, and finally calls
     * doReload(null) on the UI thread; a full run takes about 10 s unless cancelled.
     */
    class AutoRestartThread extends Thread {

        int delaySeconds = 5;
        int elapsed;
        boolean cancelled;
        String textPrefix = "automatic restart in ";
        String textSuffix = " sec...";

        public void cancel() {
            cancelled = true;
            Runnable doHideText = new Runnable() {
                @Override
                public void run() {
                    AnimationManager.getInstance(GameActivity.this).cancelCurrent();
                    centerTagText.setVisibility(View.GONE);
                }
            };
            runOnUiThread(doHideText);
        }

        @Override
        public void run() {
            cancelled = false;
            elapsed = 0;

            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }

            // Checked after the first wait so a cancel or a closing activity ends the thread
            // before any text shows.
            if (cancelled || isFinishing() || isDestroyed()) {
                return;
            }

            Runnable showText = new Runnable() {
                @Override
                public void run() {

                    AnimationManager.getInstance(GameActivity.this).cancelCurrent();
                    centerTagText.setTextColor(AppSettings.lightBackgroundColor);
                    centerTagText.setVisibility(View.VISIBLE);
                    centerTagText.setRotationX(0);
                    centerTagText.setAlpha(1f);
                    centerTagText.setText(textPrefix + (delaySeconds - elapsed) + textSuffix);
                    AnimationManager.getInstance(GameActivity.this).playWaitFlip(centerTagText);
                }
            };

            runOnUiThread(showText);

            while (!cancelled && elapsed < delaySeconds) {
                elapsed++;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        centerTagText.setText(textPrefix + (delaySeconds - elapsed) + textSuffix);
                    }
                });
            }

            if (!cancelled) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the UI thread because a cancel may arrive between
                        // posting and running.
                        if (!cancelled && !isFinishing() && !isDestroyed()) {
                            doReload(null);
                        }
                    }
                });
            }
        }
    }

    /**
     * Receives card events from the grid. Non-simulated events consume a move from counterManager,
     * and a true result advances the turn; simulated events only unpause the loop.
     */
    class GameZoomCallback implements ImageZoomer.ZoomCallback {

        @Override
        public void onCardFlipped(int index) {
            if (!locked && !isFinishing() && !isDestroyed()) {
                gameManager.notifyProgress(index);
            }
        }

        @Override
        public void onClickabilityChanged(boolean simulated) {
            Log.i("GameActivity", "receiveError " + simulated);
            if (!isFinishing() && !isDestroyed()) {
                if (backgroundLoop != null) backgroundLoop.setPaused(false);
                if (simulated) {
                    return;
                }
                if (counterManager.consumeMove()) {
                    doSwitchPlayer(null);
                }
            }

        }

        @Override
        public void onPairChecked(boolean simulated, boolean matching) {
            if (!locked && !isFinishing() && !isDestroyed()) {
                if (backgroundLoop != null) backgroundLoop.setPaused(true);
                if (matching) {

                    GameActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            centerTagText.setTextColor(ContextCompat.getColor(GameActivity.this, R.color.green));
                            centerTagText.setText("[MATCH]");
                            centerTagText.setRotationX(0f);
                            centerTagText.setAlpha(1f);
                            new AnimationStep(
                                    new AnimationStep.ZoomIn(centerTagText, new AnimationStep.VisibilityToggle(centerTagText, false)),
                                    new AnimationStep.FadeIn(centerTagText, new AnimationStep.FadeOut(centerTagText))
                            ).start();
                        }
                    });
                }
            }
        }

        @Override
        public void onRevealComplete(boolean simulated, boolean lastMatch) {
            Log.i("GameActivity", "receiveSuccess " + simulated + " " + lastMatch);

            if (!locked && !isFinishing() && !isDestroyed()) {
                if (backgroundLoop != null) backgroundLoop.setPaused(false);
                if (simulated) {
                    return;
                }
                if (counterManager.consumeMove()) {
                    gameManager.onTurnFinished();
                    // The turn passes only when the game goes on and the current player can no
                    // longer play; on the last match the manager's cards are disabled before
                    // finishing.
                    if (!lastMatch && !gameManager.getCurrentPlayer().canPlay()) {
                        doSwitchPlayer(null);
                    }

                    if (lastMatch) {
                        gameManager.setEnabledState(false);
                        finishGame(false);
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Nearby mode from the intent is handled once by opening the nearby flow; otherwise the
        // first resume loads a level, and later resumes restart the loop only if it is no longer
        // running.
        cancelAutoRestart();
        SoundEffectManager.getInstance(this);
        AdManager.getInstance(this).resumeRewardedVideo();

        if (nearbyMode) {
            nearbyMode = false;
            doNearby(null);

        } else if (backgroundLoop == null || !backgroundLoop.isAlive()) {
            startLevel(firstResume);
        }

        firstResume = false;

        super.onResume();
    }

    @Override
    public void onPause() {
        // Always stops countdown and loop; music stop and save are skipped while an ad is pending.
        cancelAutoRestart();
        stopSpinner();
        if (!adPending) {
            MusicManager.getInstance(this).stop();
            this.doSave(null);
        }

        AdManager.getInstance(GameActivity.this).pauseRewardedVideo();

        super.onPause();
    }

    /**
     * Default no-op; callers override onLocked, and the activity runs it once after the next image
     * load.
     */
    public static class LockCallback {
        public void onLocked() {
        }
    }

    /**
     * Shows a card's image enlarged in one of the two side views: expand starts a larger image
     * load, show displays the thumbnail until that load arrives, and postImage swaps bitmaps on
     * the view's thread.
     */
    public static class ExpandContainer {

        public ImageView imageView;
        public CardImageView cardView;
        public Point startOffset;
        public Rect startBounds;
        public Rect bounds;
        public Point originPoint;
        public Animator animator;
        public boolean started;
        boolean loaded;
        ImageSource imageSource;
        Context context;
        ImageLoader imageLoader;

        ExpandContainer(Context context, ImageView imageView, ImageSource src) {
            this.imageView = imageView;
            this.bounds = new Rect();
            this.originPoint = new Point();

            // bounds comes back in screen coordinates; shifting it by the global y offset, top 200
            // to 600 with origin y 200 becomes 0 to 400.
            imageView.getGlobalVisibleRect(bounds, originPoint);
            bounds.offset(0, -originPoint.y);

            // Snapshots of the measured bounds and offset; copy rebuilds from these rather than
            // the current values.
            this.startBounds = new Rect(bounds);
            startOffset = new Point(originPoint);
            started = false;
            imageSource = src;
            imageLoader = src.loader;
            this.context = context;
        }

        private void postImage(final Bitmap source) {
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    Bitmap result = source;
                    // A card that is not flipped gets its bitmap turned 90 degrees before display;
                    // a flipped card's bitmap is shown as is.
                    if (!cardView.cardImage.flipped) {
                        Matrix rotation = new Matrix();
                        rotation.postRotate(90);
                        result =
                                Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), rotation, true);
                    }
                    imageView.setImageBitmap(result);
                }
            });
        }

        /**
         * The copy shares the image view and source but gets its own Point and Rect objects, all
         * reset to this container's start values.
         */
        public ExpandContainer copy() {
            ExpandContainer copy = new ExpandContainer(context, imageView, imageSource);
            copy.startOffset = new Point(startOffset);
            copy.originPoint = new Point(startOffset);

            copy.startBounds = new Rect(startBounds);
            copy.bounds = new Rect(startBounds);

            return copy;
        }

        /**
         * Needs a card with a path; loaded is reset so show falls back to the thumbnail until the
         * larger image arrives. The request asks for one image of half the longer screen side by
         * the shorter side.
         */
        public void expand(CardImageView cardView) {
            this.cardView = cardView;
            this.loaded = false;

            cardView.resetImage();

            started = true;

            try {
                imageLoader.load(new ImageRequest(
                        context, new ImageListener() {

                    @Override
                    public void onImageLoaded(ImageRequest request, LoadedImage image) {
                        // A null image leaves loaded false, so show keeps the thumbnail.
                        if (image == null) {
                            return;
                        }

                        loaded = true;
                        postImage(image.bitmap);
                        Log.i("ExpandContainer", "loaded big image!");
                    }

                    @Override
                    public void onImagesLoaded(ImageRequest request, LoadedImage[] images) {
                        // NOP
                    }
                }, null, ScreenSize.getMaxScreenDimension(context) / 2, ScreenSize.getMinScreenDimension(context), 1, 1), cardView.cardImage.path);
            } catch (Throwable t) {
                // Any load failure is printed and the thumbnail stays.
                t.printStackTrace();
            }
        }

        /**
         * Compares by card image path; both containers need a card set by expand, and a null other
         * never matches.
         */
        public boolean isSame(ExpandContainer other) {

            if (other == null) {
                return false;
            }

            return cardView.cardImage.path.equals(other.cardView.cardImage.path);
        }

        public void show() {
            if (!loaded) {
                Log.i("ExpandContainer", " started with Thumbnail image");
                postImage(cardView.cardImage.bitmap);
            } else {
                Log.i("ExpandContainer", " big image already set");
            }
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * corner is both the index into the four label ids and the pop-up corner.
     */
    class PlayerSlot {
        TextView label;
        int corner;

        PlayerSlot(TextView label, int corner) {
            this.label = label;
            this.corner = corner;
        }
    }

}
