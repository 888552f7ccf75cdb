// Stand-in for Play Games' leaderboards: no leaderboard service is contacted. Each board keeps
// the best score submitted, with its tag, while the app runs; the one local player holds it at
// rank 1.
package com.google.android.gms.games.c_2;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.c.j;

import java.util.HashMap;
import java.util.Map;

public class i {

    private static final int STATUS_OK = 0;
    private static final int STATUS_SIGN_IN_REQUIRED = 4;
    private static final String PLAYER_NAME = "Local player";

    private static Context boardsApplication;
    private static final Map<String, Best> boards = new HashMap<>();

    private static class Best {
        final long score;
        final String tag;

        Best(long score, String tag) {
            this.score = score;
            this.tag = tag;
        }
    }

    /** The boards of the client's application (a new application starts with empty boards). */
    private static Map<String, Best> boards(GoogleApiClient client) {
        if (boardsApplication != client.getApplicationContext()) {
            boardsApplication = client.getApplicationContext();
            boards.clear();
        }
        return boards;
    }

    /** Loads the signed-in player's score on the board. */
    public static PendingResult<j.b> a(GoogleApiClient client, String leaderboardId, int timeSpan, int collection) {
        if (!client.d()) {
            return new PendingResult<>(new j.b(new Status(STATUS_SIGN_IN_REQUIRED), null));
        }
        Best best = boards(client).get(leaderboardId);
        j.Score score = best == null ? null : new j.Score(1, PLAYER_NAME, best.tag);
        return new PendingResult<>(new j.b(new Status(STATUS_OK), score));
    }

    /** The intent of the leaderboards screen. */
    public static Intent a(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
    }

    /** Submits a score; a board keeps the best one. */
    public static PendingResult<j.c> a(GoogleApiClient client, String leaderboardId, long score, String tag) {
        Map<String, Best> boards = boards(client);
        Best best = boards.get(leaderboardId);
        if (best == null || score > best.score) {
            best = new Best(score, tag);
            boards.put(leaderboardId, best);
        }
        return new PendingResult<>(new j.c(new j.SubmissionData(new j.SubmissionResult(best.tag))));
    }
}
