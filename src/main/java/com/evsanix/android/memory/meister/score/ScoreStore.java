package com.evsanix.android.memory.meister.score;

import android.content.Context;

import com.evsanix.android.memory.meister.AppSettings;
import com.evsanix.android.memory.meister.database.ScoreDatabaseHelper;
import com.evsanix.android.memory.meister.database.ScoreDatabaseHelper.ResultListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Process-wide cache of scores, with one array per image source indexed by ImageSource ordinal.
 * The loader builds exactly three.
 */
public class ScoreStore {
    static ScoreStore instance;
    Context context;
    // cached score lists per image source, sorted by points; reloaded from the database when missing
    Score[][] scores;

    /**
     * Only the first caller's application context is kept and used for all later database calls.
     */
    public static ScoreStore getInstance(Context context) {
        if (instance == null) {
            instance = new ScoreStore(context.getApplicationContext());
        }
        return instance;
    }

    ScoreStore(Context context) {
        this.context = context;

    }

    /**
     * Returns the 1-based slot a new score would take: the first cached score with fewer points.
     * With [500, 300], 600 gives 1, 400 gives 2, and 300 gives -1 since ties don't count. 0 means
     * nothing is cached for the category.
     */
    public int findPosition(int point, final AppSettings.ImageSource sourceType) {
        if (scores == null || scores.length == 0 || scores[sourceType.ordinal()] == null || scores[sourceType.ordinal()].length == 0) {
            return 0;
        }
        for (int i = 0; i < scores[sourceType.ordinal()].length; i++) {
            if (point > scores[sourceType.ordinal()][i].points) {
                return i + 1;
            }
        }
        return -1;
    }


    /**
     * @return the 1-based position of the score within its category, 0 if that category has no scores,
     * -1 if not found
     */
    public int findIndexOf(final Score score) {
        final AppSettings.ImageSource sourceType = AppSettings.ImageSource.valueOf(score.sourceName);
        if (scores == null || scores.length == 0 || scores[sourceType.ordinal()] == null || scores[sourceType.ordinal()].length == 0) {
            return 0;
        }

        for (int i = 0; i < scores[sourceType.ordinal()].length; i++) {
            if (score.timestamp.equals(scores[sourceType.ordinal()][i].timestamp)) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Null when the category is not cached or has no entry with an equal timestamp.
     */
    public Score findScore(String timestamp, final AppSettings.ImageSource sourceType) {
        if (scores == null || scores.length == 0 || scores[sourceType.ordinal()] == null || scores[sourceType.ordinal()].length == 0) {
            return null;
        }
        for (int i = 0; i < scores[sourceType.ordinal()].length; i++) {
            if (timestamp.equals(scores[sourceType.ordinal()][i].timestamp)) {
                return scores[sourceType.ordinal()][i];
            }
        }
        return null;
    }


    /**
     * Drops the whole cache and reloads every category with no callback.
     */
    public void reset() {
        scores = null;
        loadScores(null, null);
    }

    /**
     * Updates the given score or creates a new one, stores it and reloads the cache.
     *
     * @param runningScore may be null for creation
     * @param callback     may be null
     */
    public void saveScore(final int score, final String timeStamp, int difficulty, final AppSettings.ImageSource sourceType, final String submitters,
                          Score runningScore, final ResultListener callback) {

        // An existing entry is reused only for the same timestamp. Otherwise a new one is built
        // with the current date and rank "*".
        if (runningScore == null || !runningScore.timestamp.equals(timeStamp)) {
            runningScore = new Score(timeStamp, submitters, new Date(), score, difficulty, sourceType.name());
        } else {
            runningScore.points = score;
            runningScore.difficulty = difficulty;
        }


        ScoreDatabaseHelper.getInstance(context).updateAsync(
                new ResultListener() {
                    @Override
                    public void onResult(Score[] result, String... infoMsg) {
                        // The cache is dropped and reloaded after every write, then the caller is
                        // notified.
                        reset();
                        if (callback != null) {
                            callback.onResult(result, infoMsg);
                        }
                    }
                },
                runningScore);
    }


    /**
     * LOAD FROM DB
     *
     * @param sourceType may be null to load/reload all
     */
    public void loadScores(final AppSettings.ImageSource sourceType, final ScoreDatabaseHelper.ResultListener callback) {

        // Reads the database when nothing is cached or the requested category is empty, so an
        // empty category is re-read on every call. Otherwise it answers a requested category from
        // the cache.
        if (scores == null || scores.length == 0 || (sourceType != null && (scores[sourceType.ordinal()] == null || scores[sourceType.ordinal()].length == 0))) {
            ScoreDatabaseHelper.getInstance(context).readAllAsync(new ScoreDatabaseHelper.ResultListener() {
                @Override
                public void onResult(final Score[] result, String... optMessages) {

                    final List<Score>[] results = new List[]{new ArrayList<Score>(), new ArrayList<Score>(), new ArrayList<Score>()};
                    if (result != null && result.length != 0) {

                        for (Score s : result) {
                            // Each sourceName must be an ImageSource name; any other value makes
                            // valueOf throw.
                            AppSettings.ImageSource source = AppSettings.ImageSource.valueOf(s.sourceName);
                            results[source.ordinal()].add(s);
                        }

                        // Highest points come first. Equal points compare as 0 and, since
                        // Collections.sort is stable, keep the "points DESC" query order.
                        Comparator<Score> comparator = new Comparator<Score>() {
                            @Override
                            public int compare(Score o1, Score o2) {
                                if (o1.points > o2.points) {
                                    return -1;
                                }
                                if (o1.points < o2.points) {
                                    return 1;
                                }
                                return 0;
                            }
                        };
                        Collections.sort(results[0], comparator);
                        Collections.sort(results[1], comparator);
                        Collections.sort(results[2], comparator);
                    }

                    // Every category gets an array, which is empty rather than null when it has no
                    // rows.
                    scores = new Score[3][];
                    scores[0] = results[0].toArray(new Score[]{});
                    scores[1] = results[1].toArray(new Score[]{});
                    scores[2] = results[2].toArray(new Score[]{});

                    // With no category requested, only the cache is refreshed.
                    if (callback != null && sourceType != null) {
                        callback.onResult(scores[sourceType.ordinal()]);
                    }
                }
            }, "points DESC");
        } else if (callback != null && sourceType != null) {
            callback.onResult(scores[sourceType.ordinal()]);
        }
    }

    /**
     * @return the cached scores of the category, null if there are none
     */
    public Score[] getScores(final AppSettings.ImageSource sourceType) {
        if (scores == null || scores.length == 0 || scores[sourceType.ordinal()] == null || scores[sourceType.ordinal()].length == 0) {
            return null;
        }
        return scores[sourceType.ordinal()];
    }

    /**
     * After the database delete, the category's cache, if loaded, is cleared and the listener always
     * gets a null result.
     */
    public void deleteScores(final AppSettings.ImageSource sourceType, final ResultListener listener) {
        // delete locally
        ScoreDatabaseHelper.getInstance(context).deleteAllAsync(new ResultListener() {
            @Override
            public void onResult(final Score[] result, String... optMsg) {
                if (scores != null) {
                    scores[sourceType.ordinal()] = null;
                }
                listener.onResult(null, optMsg);
            }
        }, sourceType.name());
    }
}
