// Stand-in for Play Games' leaderboard result types.
package com.google.android.gms.games.c;

import com.google.android.gms.common.api.Status;

public interface j {

    /** Result of loading the player's score. */
    class b {

        private final Status status;
        private final Score score;

        public b(Status status, Score score) {
            this.status = status;
            this.score = score;
        }

        public Status b() {
            return status;
        }

        /** The player's score on the board, or null if there is none. */
        public Score c() {
            return score;
        }
    }

    /** Result of submitting a score. */
    class c {

        private final SubmissionData data;

        public c(SubmissionData data) {
            this.data = data;
        }

        public SubmissionData c() {
            return data;
        }
    }

    /** A leaderboard score. */
    class Score {

        private final long rank;
        private final String holderName;
        private final String tag;

        public Score(long rank, String holderName, String tag) {
            this.rank = rank;
            this.holderName = holderName;
            this.tag = tag;
        }

        /** Rank on the board. */
        public long b() {
            return rank;
        }

        /** The holder's display name. */
        public String g() {
            return holderName;
        }

        /** The score's tag. */
        public String k() {
            return tag;
        }
    }

    /** Data of a score submission. */
    class SubmissionData {

        private final SubmissionResult result;

        public SubmissionData(SubmissionResult result) {
            this.result = result;
        }

        /** The player's result for the given time span. */
        public SubmissionResult a(int timeSpan) {
            return result;
        }
    }

    /** The player's score after a submission. */
    class SubmissionResult {

        /** The score's tag. */
        public final String c;

        public SubmissionResult(String tag) {
            this.c = tag;
        }
    }
}
