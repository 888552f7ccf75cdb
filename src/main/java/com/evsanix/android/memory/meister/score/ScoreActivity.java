/*
 * Shows the local high scores of each image source in a ScoreTable and offers clearing a category,
 * signing in or out, and submitting the top score of the selected category to its leaderboard.
 * After a submission, loadScoreOfLeaderBoard fetches a leaderboard entry and merges its rank and
 * submitter name into the cached local scores, which are then written back through ScoreStore or
 * ScoreDatabaseHelper before the table reloads. The sign-in, sign-out and world-wide actions are
 * only reachable while the TrialLicense built in onCreate is active, and each button action runs
 * after its spin animation ends.
 */
package com.evsanix.android.memory.meister.score;

import android.animation.Animator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.common.api.k;
import com.google.android.gms.games.c.j;
import com.google.android.gms.games.c_2.i;
import com.evsanix.android.memory.meister.AnimationManager;
import com.evsanix.android.memory.meister.AppSettings;
import com.evsanix.android.memory.meister.AppSettings.ImageSource;
import com.evsanix.android.memory.meister.DialogUtils;
import com.evsanix.android.memory.meister.R;
import com.evsanix.android.memory.meister.TrialLicense;
import com.evsanix.android.memory.meister.database.ScoreDatabaseHelper;
import com.evsanix.android.memory.meister.database.ScoreDatabaseHelper.ResultListener;
import com.evsanix.android.memory.meister.view.BackgroundLoop;

public class ScoreActivity extends com.google.a.a.a.a {

    /**
     * Prefix of each submitter token that loadScoreOfLeaderBoard appends to a score's submitters
     * text.
     */
    public static String submittedBy = "submitted by ";

    View logoButton;
    View signInButton;
    View signOutButton;
    View clearButton;
    View worldWideButton;
    ImageView backgroundView;
    ImageSource sourceType;
    BackgroundLoop animationHandle;
    ScoreTable scoreTable;
    TrialLicense signInState;


    /**
     * Picks the leaderboard id string of a source, so stock and any source without its own case
     * use the stock leaderboard.
     */
    private String getLeaderboardId(ImageSource source) {
        int resourceId = R.string.leaderboard_high_score_stock_id;
        switch (source) {
            case my_photos:
                resourceId = R.string.leaderboard_high_score_photo_id;
                break;
            case WWW:
                resourceId = R.string.leaderboard_high_score_web_id;
                break;
            default:
        }
        return getString(resourceId);
    }

    /**
     * Fetches an entry of the source's leaderboard asynchronously and merges it into the cached
     * scores of that source only when the result passes isValid.
     */
    private void loadScoreOfLeaderBoard(final ImageSource source) {
        Log.e("ScoreActivity", "start loadScoreOfLeaderBoard()" + source);
        final String leaderboardId = getLeaderboardId(source);
        i.a(l(), leaderboardId, 2, 0)
                .a(new k<j.b>() {

                    // A result counts only when it is non-null, b().e() is zero, and c() and
                    // c().k() are non-null, because c().k() is the tag matched below.
                    private boolean isValid(j.b result) {
                        return (result != null && result.b().e() == 0
                                && result.c() != null
                                && result.c().k() != null);
                    }


                    @Override
                    public void a(j.b result) {
                        Log.e("ScoreActivity", "got return of loadScoreOfLeaderBoard()...");
                        if (isValid(result)) {
                            Log.e("ScoreActivity", "loadScoreOfLeaderBoard(): was valid...");
                            String newToken = submittedBy + result.c().g();
                            // getScores returns the cached array itself, so the rank, current flag
                            // and submitter changes below edit the cache entries directly.
                            Score[] localScores = ScoreStore.getInstance(ScoreActivity.this).getScores(source);
                            int counter = 0;
                            boolean found = false;
                            for (Score oldScore : localScores) {
                                /* does googleScore belongs to local score? */
                                counter++;
                                Log.e("ScoreActivity", "loadScoreOfLeaderBoard: comparing " + counter + " : " + oldScore.timestamp + " = " + result.c().k() + " ?");
                                // Every score is cleared first, so only a score matching the
                                // fetched tag stays marked current.
                                oldScore.isCurrent = false;
                                // The trailing "-" keeps a timestamp from matching a longer one:
                                // tag "1000-420-3" matches timestamp "1000" but not "100".
                                if (result.c().k().startsWith(oldScore.timestamp + "-")) {
                                    /* yes -> update world wide rank */
                                    oldScore.rank = "" + (result.c().b());
                                    oldScore.isCurrent = true;
                                    // Tokens accumulate: "" becomes "submitted by X", and the next
                                    // match gives "submitted by X / submitted by Y". A token
                                    // already there is not appended again.
                                    if (!(" / " + oldScore.submitters + " / ").contains(" / " + newToken + " / ")) {
                                        oldScore.submitters = oldScore.submitters +
                                                (oldScore.submitters.length() > 0 ? " / " : "") +
                                                newToken;
                                    }
                                    Log.e("ScoreActivity", "loadScoreOfLeaderBoard: "
                                            + counter + " changed wwRank to " + oldScore.rank);
                                    found = true;
                                } else if (found && !oldScore.rank.equals("*") && !oldScore.rank.startsWith("old:")) {
                                    oldScore.rank = "old:" + oldScore.rank;
                                    Log.e("ScoreActivity", "loadScoreOfLeaderBoard: "
                                            + counter + " changed wwRank to " + oldScore.rank);
                                }
                            }

                            // Both write paths below call this when done, so the table shows the
                            // merged data.
                            ResultListener listener = new ResultListener() {
                                @Override
                                public void onResult(Score[] result, String... optMessage) {
                                    scoreTable.reloadTable();
                                }
                            };

                            if (!found) {
                                // With no local match, the entry is rebuilt from its own tag and
                                // saved; saveScore updates this object instead of recreating it
                                // because the timestamps are equal, so its rank and submitters are
                                // kept.
                                Score newScore = new Score(result.c().k(), (int) result.c().b(), source.name());
                                newScore.isCurrent = true;
                                newScore.submitters = newToken;
                                ScoreStore.getInstance(ScoreActivity.this).saveScore(newScore.points,
                                        newScore.timestamp,
                                        newScore.difficulty,
                                        source,
                                        newToken,
                                        newScore,
                                        listener
                                );
                            } else {
                                // At least one score matched, so the whole edited array is written
                                // back.
                                ScoreDatabaseHelper.getInstance(ScoreActivity.this)
                                        .updateAsync(listener, localScores);
                            }


                            Log.i("ScoreActivity", "loadScoreOfLeaderBoard(): found values to update=" + found);
                        }
                    }
                });
    }

    /**
     * Calls b() when l().d() is true and A_() otherwise, which picks which of the two sign buttons
     * is visible.
     */
    private void refreshSignInView() {
        if (l().d()) {
            b();
        } else {
            A_();
        }
    }

    private void showFullAppOnlyMessage() {
        DialogUtils.showUpgradeDialog(ScoreActivity.this, "Participate on Google Play Services", "Sorry, but this is only accessible in FULL app mode!");
    }

    /**
     * The clear and world-wide buttons are hidden only once a table exists and has no entries;
     * before scoreTable is created they are shown with the given enabled state.
     */
    public void setButtonsEnabled(boolean enable, ImageSource source) {
        if (scoreTable != null && scoreTable.getEntryCount() <= 0) {
            worldWideButton.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
        } else {
            worldWideButton.setEnabled(enable);
            worldWideButton.setVisibility(View.VISIBLE);
            clearButton.setEnabled(enable);
            clearButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the sign-in button and hides sign-out.
     */
    @Override
    public void A_() {
        signInButton.setVisibility(View.VISIBLE);
        signOutButton.setVisibility(View.GONE);
    }

    /**
     * Shows the sign-out button and hides sign-in.
     */
    @Override
    public void b() {
        signInButton.setVisibility(View.GONE);
        signOutButton.setVisibility(View.VISIBLE);
    }

    public void doClear(View btn) {
        // The selected tab name must equal an ImageSource constant name, otherwise valueOf throws
        // IllegalArgumentException.
        final ImageSource source = ImageSource.valueOf(scoreTable.getSelectedTabName());
        AnimationManager.getInstance(this).spinRandom(btn, new AnimationManager.EmptyAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator a) {
                DialogUtils.buildAndShowDialog(
                        ScoreActivity.this,
                        null,
                        R.drawable.gradient_red_white,
                        "Clear all high scores!",
                        "You really want to clear everything?", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs only when the confirm button is pressed, deleting the
                                // category and reloading the table.
                                ScoreStore.getInstance(ScoreActivity.this).deleteScores(source, new ResultListener() {
                                    @Override
                                    public void onResult(Score[] result, String... optMsg) {
                                        scoreTable.reloadTable();
                                    }
                                });
                            }

                        },
                        null,
                        null, null,
                        new int[0]);
            }
        });
    }

    public void doSignInOut(final View btn) {
        AnimationManager.getInstance(this).spinRandom(btn, new AnimationManager.EmptyAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator a) {
                // An inactive license blocks both buttons with the upgrade message; otherwise the
                // button id picks m() or n().
                if (!signInState.isActive()) {
                    showFullAppOnlyMessage();
                } else if (btn.getId() == R.id.sign_in_button) {
                    m();
                } else if (btn.getId() == R.id.sign_out_button) {
                    n();

                    // The buttons are switched right after n() is called, without going through
                    // refreshSignInView.
                    signInButton.setVisibility(View.VISIBLE);
                    signOutButton.setVisibility(View.GONE);
                }
            }
        });
    }

    public void goWorldWide(View btn) {
        // The category and leaderboard are fixed when the button is pressed, not when the
        // animation ends.
        final ImageSource source = ImageSource.valueOf(scoreTable.getSelectedTabName());
        final String leaderboardId = getLeaderboardId(source);

        AnimationManager.getInstance(this).spinRandom(btn, new AnimationManager.EmptyAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (!signInState.isActive()) {
                    showFullAppOnlyMessage();
                } else if (l().d()) {

                    Dialog.OnClickListener worldClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Starts the activity returned by i.a(l()) with request code 2.
                            startActivityForResult(i.a(l()), 2);
                        }
                    };

                    // Stays null when the category has no cached scores, so there is nothing to
                    // submit.
                    Dialog.OnClickListener scoreClick = null;

                    // The array is read once here, so the submit button uses this snapshot of the
                    // cache.
                    final Score[] scores = ScoreStore.getInstance(ScoreActivity.this).getScores(source);
                    if (scores != null && scores.length != 0) {
                        String title = "submit " + source.name().toUpperCase() + " high score";
                        scoreClick = new DialogUtils.DialogButton(R.drawable.logo_score_flat, title) {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // Only scores[0] is submitted, which is the highest because the
                                // cache is sorted by points descending. Its tag
                                // "timestamp-points-difficulty" is what loadScoreOfLeaderBoard
                                // matches afterwards.
                                Log.i("ScoreActivity", "send submitScoreImmediate() with tag: " + scores[0].toString());
                                i.a(l(),
                                        leaderboardId,
                                        scores[0].points,
                                        scores[0].toString())
                                        .a(new k<j.c>() {
                                            @Override
                                            public void a(j.c result) {
                                                Log.i("ScoreActivity", "got return of submitScoreImmediate() with tag: " + result.c().a(0).c);
                                                Log.i("ScoreActivity", "complete Return of submitScoreImmediate(): " + result.c().toString());

                                                // After the submission returns, the leaderboard
                                                // entry is fetched again to merge its rank into the
                                                // local scores.
                                                loadScoreOfLeaderBoard(source);
                                            }
                                        });
                            }

                        };
                    }
                    DialogUtils.buildAndShowDialog(ScoreActivity.this, null, R.drawable.gradient_blue_white,
                            "Participate on Google Play Services",
                            "Submit local high score to Google leaderboard or show it?",
                            worldClick, scoreClick, null, null, new int[0]);
                } else {
                    // Shown when l().d() is false, offering m() from the dialog button.
                    Dialog.OnClickListener signInClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            m();
                        }
                    };

                    DialogUtils.showDialog(ScoreActivity.this, R.drawable.gradient_blue_white,
                            "Participate on Google Play Services",
                            "Sorry you are currently not signed in for Google services!",
                            signInClick, new int[]{10000});
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(67114117);

        setContentView(R.layout.activity_score);

        AppSettings.loadFont(this);
        // The "srcType" extra must hold an ImageSource constant name; without extras the stock
        // category is used.
        this.sourceType = getIntent().getExtras() != null ? ImageSource.valueOf(getIntent().getExtras().getString("srcType", ImageSource.stock.name())) : ImageSource.stock;

        SharedPreferences prefs = getSharedPreferences(AppSettings.preferencesFileName, MODE_PRIVATE);
        // The license is built from the stored full-state string, which is null when nothing was
        // saved.
        signInState = new TrialLicense(prefs.getString(AppSettings.fullStateKey, null));

        backgroundView = (ImageView) findViewById(R.id.backgroundView);

        logoButton = findViewById(R.id.main_btn_logo);
        signInButton = findViewById(R.id.sign_in_button);
        signOutButton = findViewById(R.id.sign_out_button);
        worldWideButton = findViewById(R.id.btn_world_wide_rank);
        clearButton = findViewById(R.id.btn_clear_highscore);
        // Hidden first. setButtonsEnabled below runs before scoreTable is created, so it shows
        // them again but disabled.
        worldWideButton.setVisibility(View.GONE);
        clearButton.setVisibility(View.GONE);
        // k().c(false) is called only when the license is inactive.
        if (!signInState.isActive()) {
            k().c(false);
        }
        refreshSignInView();

        setButtonsEnabled(false, sourceType);

        // Created last, after setButtonsEnabled, which relies on scoreTable still being null.
        scoreTable = new ScoreTable();
        scoreTable.setup(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The loop is stopped before dropping the handle, so no background animation outlives the
        // activity.
        if (animationHandle != null) {
            animationHandle.stopLoop();
            animationHandle = null;
        }
    }

    /**
     * Stops the background loop and drops the handle, so onResume always starts a fresh one.
     */
    protected void onPause() {
        super.onPause();
        if (animationHandle != null) {
            animationHandle.stopLoop();
        }
        animationHandle = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        AnimationManager.getInstance(this).playSpinXIn(logoButton);

        // Any loop still running is stopped before a new one replaces the handle.
        if (animationHandle != null) {
            animationHandle.stopLoop();
        }

        animationHandle = AnimationManager.getInstance(this).animateCard(backgroundView);

        // Each resume reloads the category passed in the intent, not the tab that was selected
        // before pausing.
        scoreTable.reloadCategory(sourceType);
    }

    static {
        // Runs once when the class loads and sets m to an object that styles any dialog given to
        // it with the red gradient and returns that same dialog.
        m = new com.google.a.a.a.b() {
            @Override
            public Dialog a(final Dialog d) {
                DialogUtils.styleDialog(d, R.drawable.gradient_red_white);
                return d;
            }
        };
    }
}
