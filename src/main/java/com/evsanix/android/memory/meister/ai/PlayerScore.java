/*
 * Holds one player's name, score, bonus, time, moves and rank, and orders players for a ranking. A
 * negative time or moves value marks a player who is past a limit; getOutMessage, isWithinLimits
 * and compareByScore all read that marker. Score changes go through setScore, so an attached
 * ScoreListener learns of each change together with the old value.
 */
package com.evsanix.android.memory.meister.ai;

public class PlayerScore implements Comparable {
  String name;
  boolean finished;

  ScoreListener listener;
  int bonus;
  int score;
  int time;
  int moves;
  public int rank;

  public PlayerScore() {
  }

  public PlayerScore(PlayerScore source) {
    copyFrom(source);
  }

  public PlayerScore(String name) {
    this(name, false);
  }

  public PlayerScore(String name, boolean active) {
    setName(name);
    setActive(active);
  }

  public void setListener(ScoreListener listener) {
    this.listener = listener;
  }

  /**
   * Copies name, score, time and moves only; bonus, rank, listener and the active flag keep their
   * values. The score goes through setScore, so this player's own listener is called.
   */
  public void copyFrom(PlayerScore source) {
    name = source.getName();
    setScore(source.score); //should trigger listener
    time = source.time;
    moves = source.moves;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setActive(boolean active) {
    this.finished = active;
  }

  /**
   * Players past a limit sort after the others, and equal among themselves. Otherwise higher scores
   * come first, e.g. 30 sorts before 10.
   */
  public int compareByScore(PlayerScore o) {
    if (moves < 0 || time < 0) return (o.moves < 0 || o.time < 0) ? 0 : 1;
    if (o.moves < 0 || o.time < 0) return -1;
    return -new Integer(getScore()).compareTo(o.getScore());
  }

  public void setMoves(int moves) {
    this.moves = moves;
  }

  public boolean canPlay() {
    return true;
  }

  public String getOutMessage() {
    // Time is checked first, so a player past both limits reads "time out"; null means the player
    // is still within limits.
    if (time < 0) return "time out";
    if (moves < 0) return "moves out";
    return null;
  }

  public void setTime(int time) {
    this.time = time;
  }

  @Override
  public int compareTo(Object o) {
    // Throws ClassCastException for any argument that is not a PlayerScore.
    return compareByScore((PlayerScore) o);
  }

  public int getTime() {
    return time;
  }

  public void setScore(int newScore) {
    int oldScore = score;
    score = newScore;
    // The listener receives the old value next to the new one, e.g. a change from 10 to 30.
    if (listener != null) listener.onScoreChanged(this, oldScore);
  }

  public int getMoves() {
    return moves;
  }

  public void setBonus(int bonus) {
    this.bonus = bonus;
  }

  public String getName() {
    return name;
  }

  public boolean isActive() {
    return finished;
  }

  public boolean isWithinLimits() {
    return time >= 0 && moves >= 0;
  }

  public int getScore() {
    return score;
  }

  public int getBonus() {
    return bonus;
  }

  public interface ScoreListener {
    void onScoreChanged(PlayerScore score, int oldScore);
  }
}
