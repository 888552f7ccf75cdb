/*
 * Runs the campaign screen shown between games, rendered in onResume either as a start view or,
 * when a game has just returned scores, as a results view that adds those scores to the player
 * profile and advances it. The next and restart buttons spin, then save progress to shared
 * preferences and launch GameActivity for a result, unless the trial license blocks the level.
 * onActivityResult deserializes the returned CampaignResult into lastResult, which the following
 * onResume passes to updateLevelView and then clears. restartCallback, chosen by updateLevelView,
 * decides what restart replaces the profile with before the next launch.
 */
package com.evsanix.android.memory.meister;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.evsanix.android.memory.meister.audio.SoundEffectManager;
import com.evsanix.android.memory.meister.campaign.GameManager;
import com.evsanix.android.memory.meister.campaign.PlayerProfile;
import com.evsanix.android.memory.meister.decoding.SerializationUtil;
import com.evsanix.android.memory.meister.decoding.TextViewStyler;
import com.evsanix.android.memory.meister.view.AnimationStep;
import com.evsanix.android.memory.meister.view.BackgroundLoop;

public class CampaignActivity extends AppCompatActivity {

    /**
     * Carries a finished game's scores back as the "campaign" extra string, which onActivityResult
     * decodes with SerializationUtil; updateLevelView reads scores[0] as base points and scores[1]
     * as bonus points.
     */
    public static class CampaignResult {
        public int[] scores;

        CampaignResult(){
        }

        public CampaignResult(int[] actuals) {
            scores = actuals;
        }
    }
    /**
     * gameRequestCode tags the launch in doNextLevel and gameResultCode marks a result that
     * carries scores; onActivityResult checks both before decoding anything.
     */
    public static int gameRequestCode = 123;
    public static int gameResultCode = 88;

    GameManager campaignManager;
    TrialLicense license;
    BackgroundLoop backgroundAnimation;
    View restartButton;
    TextView mainText;
    TextView splitText;
    TextView countText;
    TextView diffText;
    TextView scoreText;
    TextView levelText;
    /**
     * Scores from the last game, set by onActivityResult and consumed once by onResume, so a later
     * resume without a new game shows the start view again.
     */
    int[] lastResult;
    View nextButton;
    View logoButton;
    /**
     * Set on each updateLevelView call to match the view shown; null only on the start view of a
     * default profile, where the restart button is hidden.
     */
    CampaignActivity.RestartCallback restartCallback;

    interface RestartCallback {
        void perform();
    }


    /**
     * With actuals it adds base plus bonus to playerConfig.slot and calls advance(), where a
     * non-null changes array means a next level exists and null means the campaign is done;
     * without actuals it shows the start view. Example: slot 100 and actuals {40, 15} give slot
     * 155, and the score counts up from 100 to 155.
     */
    private void updateLevelView(int[] actuals) {
        restartButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        TextViewStyler.applyShadowedStyle(splitText);
        TextViewStyler.applyShadowedStyle(countText);
        TextViewStyler.applyShadowedStyle(diffText);
        TextViewStyler.applyShadowedStyle(scoreText);
        // Read before advance(), so the results text names the level just finished; the strings
        // treat indices[0] as the level and indices[1] as the level count.
        int[] indices = campaignManager.playerConfig.toIndices();

        String level;
        String message;
        String split;
        String count;
        String diff;
        AnimationStep sequence = null;
        if (actuals != null) {
            // Captured before the score is added and the profile advanced, so the restart
            // callbacks in this branch rebuild the pre-game profile and doNextLevel replays the
            // same level.
            final String previousConfig = campaignManager.playerConfig.toString();
            int startScore = campaignManager.playerConfig.slot;
            campaignManager.playerConfig.slot += (actuals[0]+actuals[1]);
            String[] changes = campaignManager.playerConfig.advance();
            if (changes != null) {
                level = "Finished: " + campaignManager.imageSource.name() + " Level " + indices[0] + " of " + indices[1];
                message = "Congratulation, you have earned " + actuals[0] + " (base) + " +actuals[1] + " (bonus) points!";

                // get text views
                View levelTextView, levelButton, levelBlock, firstBlock, secondBlock;

                // Split is highlighted if changes[0] starts with "up", else count if changes[1] does,
                // else diff. The other two blocks fade in first.
                if (changes[0] != null && changes[0].startsWith("up")) {
                    levelTextView = splitText;
                    levelButton = findViewById(R.id.campaignView_split_btn);
                    levelBlock = findViewById(R.id.campaignView_split_blk);
                    firstBlock = findViewById(R.id.campaignView_count_blk);
                    secondBlock = findViewById(R.id.campaignView_diff_blk);
                } else if (changes[1] == null || !changes[1].startsWith("up")) {
                    firstBlock = findViewById(R.id.campaignView_split_blk);
                    secondBlock = findViewById(R.id.campaignView_count_blk);
                    levelTextView = diffText;
                    levelButton = findViewById(R.id.campaignView_diff_btn);
                    levelBlock = findViewById(R.id.campaignView_diff_blk);
                } else {
                    firstBlock = findViewById(R.id.campaignView_split_blk);
                    levelTextView = countText;
                    levelButton = findViewById(R.id.campaignView_count_btn);
                    levelBlock = findViewById(R.id.campaignView_count_blk);
                    secondBlock = findViewById(R.id.campaignView_diff_blk);
                }

                // Hidden so the highlighted value shows up only when its ZoomIn step runs at the
                // end of the sequence, in red to mark it.
                levelTextView.setVisibility(View.INVISIBLE);
                ((TextView) levelTextView).setTextColor(ContextCompat.getColor(this, R.color.lightred));

                // The score counts from the pre-game slot to the new total, then the two other
                // blocks fade in one after the other and the highlighted block zooms in last.
                int endScore = campaignManager.playerConfig.slot;
                // cool choreagraphy
                sequence = new AnimationStep.ScoreCountUp(this, scoreText, startScore, endScore,
                        new AnimationStep.DelayedAction(null),
                        new AnimationStep.ZoomIn(scoreText,
                                new AnimationStep.FadeIn(findViewById(R.id.campaignView_score_btn)),
                                new AnimationStep.DelayedText(this, mainText, "Next level changes to: ", 500,
                                        new AnimationStep.VisibilityToggle(firstBlock, true),
                                        new AnimationStep.FadeIn(firstBlock,
                                                new AnimationStep.VisibilityToggle(secondBlock, true),
                                                new AnimationStep.FadeIn(secondBlock,
                                                        new AnimationStep.VisibilityToggle(levelBlock, true),
                                                        new AnimationStep.DelayedAction(null),
                                                        new AnimationStep.ZoomIn(levelTextView,
                                                                new AnimationStep.FadeIn(levelButton)))))));
                restartCallback = new RestartCallback() {
                    @Override
                    public void perform() {
                        campaignManager.playerConfig = new PlayerProfile(previousConfig);
                    }
                };
            } else {
                // advance() returned null, so the last level is done; the next button is hidden
                // and only restart, which restores the pre-game profile, remains.
                level = "Finished: " + campaignManager.imageSource.name() + " All of " + indices[1];
                message = "Congratulation," +
                        "you have finished the last level\n" +
                        "and earned " + actuals[0] + " (base) + "+actuals[1] + " (bonus) points!\n";
                nextButton.setVisibility(View.GONE);
                restartCallback = new RestartCallback() {
                    @Override
                    public void perform() {
                        campaignManager.playerConfig = new PlayerProfile(previousConfig);
                    }
                };
            }
            // Each label shows the change reported by advance() when there is one, otherwise the
            // profile's current rank, suit or mode; after the final level changes is null, so all
            // three come from the profile.
            split = (changes!=null && changes[0]!=null) ? changes[0] : campaignManager.playerConfig.rank.toString();
            count = (changes!=null && changes[1]!=null) ? changes[1] : campaignManager.playerConfig.suit.toString();
            diff = (changes!=null && changes[2]!=null) ? changes[2] : campaignManager.playerConfig.mode.toString();
        } else {
            // Start view: the score counts up from 0 and the blocks are revealed count, then
            // split, then diff.
            level = "Start: " + campaignManager.imageSource.name() + " Level " + indices[0] + " of " + indices[1];
            split = campaignManager.playerConfig.rank.toString();
            count = campaignManager.playerConfig.suit.toString();
            diff = campaignManager.playerConfig.mode.toString();
            // A default profile has nothing to restart, so restart is hidden and no callback is
            // kept.
            if (campaignManager.playerConfig.isDefault()) {
                message = "Solve the puzzle, challenge your self and earn high scores!\n" +
                        "You will start with:";
                restartButton.setVisibility(View.GONE);
                restartCallback = null;
            } else {
                // A wrapped profile has no level left to play, so only restart is offered.
                if (campaignManager.playerConfig.isWrapped()) {
                    level = "Finished: " + campaignManager.imageSource.name() + " All of " + indices[1];
                    message = "You have already finished all levels!\n" +
                            "Do you want to restart the campaign?\n";
                    nextButton.setVisibility(View.GONE);
                } else {
                    message = "Restart complete campaign,\nor go on with with your last level?\n";
                }
                // Unlike the results branch, restart here builds the profile from null instead of
                // a saved string.
                restartCallback = new RestartCallback() {
                    @Override
                    public void perform() {
                        campaignManager.playerConfig = new PlayerProfile(null);
                    }
                };
            }
            int endScore = campaignManager.playerConfig.slot;
            sequence = new AnimationStep.ScoreCountUp(this, scoreText, 0, endScore,
                    new AnimationStep.DelayedAction(null),
                    new AnimationStep.ZoomIn(scoreText,
                            new AnimationStep.FadeIn(findViewById(R.id.campaignView_score_btn)),
                            new AnimationStep.VisibilityToggle(findViewById(R.id.campaignView_count_blk), true),
                            new AnimationStep.DelayedAction(null),
                            new AnimationStep.ZoomIn(countText,
                                    new AnimationStep.FadeIn(findViewById(R.id.campaignView_count_btn)),
                                    new AnimationStep.VisibilityToggle(findViewById(R.id.campaignView_split_blk), true),
                                    new AnimationStep.DelayedAction(null),
                                    new AnimationStep.ZoomIn(splitText,
                                            new AnimationStep.FadeIn(findViewById(R.id.campaignView_split_btn)),
                                            new AnimationStep.VisibilityToggle(findViewById(R.id.campaignView_diff_blk), true),
                                            new AnimationStep.DelayedAction(null),
                                            new AnimationStep.ZoomIn(diffText,
                                                    new AnimationStep.FadeIn(findViewById(R.id.campaignView_diff_btn)))))));

        }
        mainText.setText(message);
        levelText.setText(level);
        splitText.setText(split);
        countText.setText(count);
        diffText.setText(diff);
        // sequence stays null after the final level, where no animation runs.
        if (sequence!=null) {
            sequence.start();
        }
    }

    /**
     * Stored under a key per image source, so each source keeps its own progress. apply() writes
     * in the background.
     */
    private void saveProgress() {
        SharedPreferences sharedPref = getSharedPreferences(AppSettings.preferencesFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(AppSettings.campaignModeKey(campaignManager.imageSource), campaignManager.playerConfig.toString());
        editor.apply();
    }

    /**
     * A null view means the call came from doRestart, which has already spun its button, so the
     * callback runs at once with a null animator. Without an active license, levels whose index
     * exceeds AppSettings.aiDelay show the upgrade dialog instead of starting a game.
     */
    public void doNextLevel(View view) {

        AnimationManager.EmptyAnimatorListener callback = new AnimationManager.EmptyAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // Read inside the callback, so after a restart the check uses the profile that
                // restartCallback just put in place.
                int[] indices = campaignManager.playerConfig.toIndices();
                if (!license.isActive() && indices[0]>AppSettings.aiDelay) {
                    DialogUtils.showUpgradeDialog(CampaignActivity.this,"Free Campaign Level Limit reached!","Higher campaign levels are only accessible in FULL app mode!");
                } else {
                    saveProgress();
                    Intent intent = new Intent(CampaignActivity.this, GameActivity.class);
                    intent.putExtra("campaign", true);
                    startActivityForResult(intent, gameRequestCode);
                }
            }
        };
        if (view!=null) {
            AnimationManager.spin(this, view, callback);
        } else {
            callback.onAnimationEnd(null);
        }
    }

    /**
     * After the spin it applies restartCallback, if any, and then launches through
     * doNextLevel(null), which skips a second spin.
     */
    public void doRestart(View view) {

        AnimationManager.spin(this, view, new AnimationManager.EmptyAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                if (restartCallback!=null)
                    restartCallback.perform();
                doNextLevel(null);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared first so any other request, result code or failed decode leaves the next resume
        // in start mode.
        lastResult = null;
        if (requestCode == gameRequestCode) {
            if (resultCode == gameResultCode) {
                Bundle extra = data.getExtras();
                String campaign = extra.getString("campaign");
                Log.i("CampaignActivity", "onActivityResult() found " + campaign);
                try {
                    // A decode failure is logged and leaves lastResult null.
                    CampaignResult dto = (CampaignResult) SerializationUtil.deserialize(campaign);
                    lastResult = dto.scores;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("CampaignActivity", " onActivityResult got problem with String:" + campaign,e );
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Progress is saved before returning RESULT_SCORE to the caller.
        saveProgress();
        setResult(MainActivity.RESULT_SCORE);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(67114117);

        setContentView(R.layout.activity_campaign);

        AppSettings.loadFont(this);
        campaignManager = new GameManager(this,true);

        SharedPreferences prefs = getSharedPreferences(AppSettings.preferencesFileName, Context.MODE_PRIVATE);
        // Built from the string stored under fullStateKey; doNextLevel asks it whether higher
        // levels are open.
        license = new TrialLicense(prefs.getString(AppSettings.fullStateKey,null));

        restartButton = findViewById(R.id.btn_campaign_restart);
        nextButton = findViewById(R.id.btn_campaign_next);
        mainText = (TextView) findViewById(R.id.campaignView_mainTxt);
        splitText = (TextView) findViewById(R.id.campaignView_splitTxt);
        countText = (TextView) findViewById(R.id.campaignView_countTxt);
        diffText = (TextView) findViewById(R.id.campaignView_diffTxt);
        scoreText = (TextView) findViewById(R.id.campaignView_scoreTxt);
        levelText = (TextView) findViewById(R.id.campaignView_levelTxt);
        // Example: textSize 20 gives 30 for the level title and (int) 23.0 = 23 for the main text.
        int bigger = (int)(AppSettings.textSize*1.5);
        TextViewStyler.applyStyleWithSize(levelText, bigger);
        bigger = (int) (AppSettings.textSize*1.15);
        TextViewStyler.applyStyleWithSize(mainText, bigger);
        TextViewStyler.applyShadowedStyle(splitText);
        TextViewStyler.applyShadowedStyle(countText);
        TextViewStyler.applyShadowedStyle(diffText);
        TextViewStyler.applyShadowedStyle(scoreText);
        // The four value buttons take no taps; the animation sequences only fade them in.
        findViewById(R.id.campaignView_split_btn).setEnabled(false);
        findViewById(R.id.campaignView_count_btn).setEnabled(false);
        findViewById(R.id.campaignView_diff_btn).setEnabled(false);
        findViewById(R.id.campaignView_score_btn).setEnabled(false);

        logoButton = findViewById(R.id.main_btn_logo);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loop is stopped in both onPause and onDestroy and rebuilt in onResume.
        if (backgroundAnimation!=null) {
            backgroundAnimation.stopLoop();
            backgroundAnimation = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (backgroundAnimation!=null) {
            backgroundAnimation.stopLoop();
        }
        backgroundAnimation=null;
    }

    @Override
    public void onResume() {
        super.onResume();

        SoundEffectManager.getInstance(this);

        // The view is rebuilt on each resume; clearing lastResult afterwards keeps the same scores
        // from being added to the profile twice.
        updateLevelView(lastResult);
        AnimationManager.getInstance(this).playSpinXIn(logoButton);

        lastResult = null;
        // A new loop on each resume; onPause has already stopped and dropped the previous one.
        backgroundAnimation = AnimationManager.getInstance(this).animateCard((ImageView)findViewById(R.id.backgroundView));
    }



}
