/*
 * Holds one high score with its points, difficulty, image source name, submitters, formatted date
 * and world-wide rank. A score is either built locally, with rank "*" and not current, or parsed
 * from a "timestamp-points-difficulty" tag, the form toString writes, which takes the given rank
 * and is marked current.
 */
package com.evsanix.android.memory.meister.score;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Score {
    public String timestamp;
    public String submitters;
    public String dateText;
    public String sourceName; // should match @link{ImageSource} == {AppSettings.ImageSource}

    public int points;
    public int difficulty;
    public String rank;
    public boolean isCurrent = false;
    static SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");

    public Score(String timestamp, String submitters, Date runAt, int score, int difficulty, String sourceName) {
        this.timestamp = timestamp;
        this.submitters = submitters;
        dateText = dateFormat.format(runAt);
        this.points = score;
        this.difficulty = difficulty;
        // "*" marks a score with no world-wide rank yet, and ScoreActivity never prefixes such a
        // rank with "old:".
        this.rank = "*";
        this.isCurrent = false;
        this.sourceName = sourceName;
    }

    public Score(String tag, int worldWideRank, String sourceName) {
        // For tag "1000-420-3" this gives timestamp "1000", points 420 and difficulty 3, and the
        // timestamp is read as epoch milliseconds for dateText.
        String[] parsed = tag.split("-");
        try {
            timestamp = parsed[0];
            points = Integer.valueOf(parsed[1]);
            difficulty = Integer.valueOf(parsed[2]);
            submitters = "";
            Date timeStampDate = new Date();
            timeStampDate.setTime(Long.valueOf(timestamp));
            dateText = dateFormat.format(timeStampDate);

            this.rank = "" + worldWideRank;
            this.isCurrent = true;
            this.sourceName = sourceName;

        } catch (Exception e) {
            // A missing part, a non-numeric part or an unknown date all end here, wrapped with the
            // bad tag.
            throw new RuntimeException("Wrong ScoreItem tag:" + tag, e);
        }
    }

    @Override
    public String toString() {
        // Writes the same tag that the tag constructor parses and that leaderboard entries are
        // matched against.
        return timestamp + "-" + points + "-" + difficulty;
    }

    public Score() {
        super();
    }
}
