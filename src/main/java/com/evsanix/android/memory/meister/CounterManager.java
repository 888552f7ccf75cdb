/*
 * Enforces per-player time and move limits as a BackgroundLoop listener. onInit loads the limits
 * from the game's player config and records the tick interval. Each onTick subtracts that interval
 * from the current player's time, and each consumeMove subtracts one move. When either count drops
 * below zero, started is cleared and the activity's onTimeout or onNoMoves is called. Moves are
 * counted and the status view is redrawn only after setCounterStart sets started, while the timer
 * in onTick is not gated by started.
 */
package com.evsanix.android.memory.meister;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.evsanix.android.memory.meister.AppSettings.CounterMode;
import com.evsanix.android.memory.meister.ai.PlayerScore;
import com.evsanix.android.memory.meister.decoding.TextViewStyler;
import com.evsanix.android.memory.meister.view.BackgroundLoop;
import com.evsanix.android.memory.meister.view.ColorUtil;

public class CounterManager extends BackgroundLoop.EmptyLifecycleListener {

    int counterStart;
    boolean started = false;
    CounterMode mode;
    int pingInterval;
    GameActivity activity;
    BackgroundLoop loop;
    TextView statusView;
    /**
     * The full time budget; updateDisplay divides the remaining time by it to get a fraction.
     */
    int totalTimeMillis;
    int totalMoves;

    public CounterManager(GameActivity activity, TextView statusView) {
        this.activity = activity;
        this.statusView = statusView;
    }
    
    /**
     * Example: a 3x4 board gives 12 cards. With five AiLevel values and ordinal 0, aiFactor is 4,
     * the time is 750*12*6+2800 = 56800 ms, and the moves are (int)(16*0.9) = 14. With ordinal 4,
     * aiFactor is 0, giving 20800 ms and 10 moves.
     */
    private void loadConfig() {
        this.mode = activity.gameManager.playerConfig.suit;
        float boardSize = activity.gameManager.playerConfig.rank.columns* activity.gameManager.playerConfig.rank.rows;
        int maxAiIndex = AppSettings.AiLevel.values().length;
        int currentAiIndex = activity.gameManager.playerConfig.mode.ordinal();
        float aiFactor = Math.max(0, (maxAiIndex - currentAiIndex - 1));
        totalTimeMillis = (int) ( (750 * boardSize) * (2f+aiFactor) + 2800 );
        totalMoves = (int) ( (boardSize+aiFactor) * 0.9 );
        int initialTime=0;
        int initialMoves=0;
        // For none, both limits stay at 0.
        switch( mode ){
          case timer_counter:
                initialTime = totalTimeMillis;
                // falls through: timer_counter also limits the moves
          case counter: 
                initialMoves = totalMoves;
                break;
          case timer:
                initialTime = totalTimeMillis;
                break;
          default:
        }
        // Every player starts with the same budget.
        for (PlayerScore player : activity.gameManager.getPlayers()) {
            player.setTime(initialTime);
            player.setMoves(initialMoves);
        }
        Log.i(CounterManager.class.getSimpleName(), "loadConfig timer="+initialTime+"  move="+initialMoves);
    }

    public void setCounterStart(int diffTime) {
        started = true;
        this.counterStart = diffTime;
    }
    
    /**
     * loadConfig runs before updateDisplay, which shows nothing unless setCounterStart has already
     * run.
     */
    @Override
    public void onInit(int interval, BackgroundLoop loop) {
        Log.i(CounterManager.class.getSimpleName(), "startPing");   
        loadConfig();
        updateDisplay();
        pingInterval = interval;
        this.loop = loop;
    }

    /**
     * Returns false only on the move that takes the count below zero; otherwise it returns true,
     * including when moves are not being counted. From N moves, N+1 calls are allowed: with 10,
     * the eleventh call reaches -1 and triggers onNoMoves.
     */
    public boolean consumeMove() {
        if (started && (mode.equals(CounterMode.counter) || mode.equals(CounterMode.timer_counter))) {
            int moves = activity.gameManager.getCurrentPlayer().getMoves();
            if (moves >= 0) {
                activity.gameManager.getCurrentPlayer().setMoves(moves-1);
                updateDisplay();
                if ( activity.gameManager.getCurrentPlayer().getMoves() < 0) {
                    this.started = false;
                    activity.onNoMoves();
                    return false;
                }
            }
        }
        return true;
    }

    public void updateDisplay() {
       if (!started) {
           Log.i(CounterManager.class.getSimpleName(), "not started yet! ");
           return;
       }
       // Mode none has no counter to show.
       if (!mode.equals(CounterMode.timer) && !mode.equals(CounterMode.counter) && !mode.equals(CounterMode.timer_counter)) return;
       int time = activity.gameManager.getCurrentPlayer().getTime();
       int moves = activity.gameManager.getCurrentPlayer().getMoves();
       String statusInfo = "";
       float timeLeftFraction = 1f, movesLeftFraction = 1f;
       if (mode.equals(CounterMode.timer) || mode.equals(CounterMode.timer_counter) ) {
           // Example: 56800 ms shows as "00:56:800".
           int minutes = (time / 1000) / 60;
           int seconds = (time / 1000) % 60;
           int millis = time% 1000;
           statusInfo = " Time left: "+TextViewStyler.padNumber(minutes, 2)+":"+TextViewStyler.padNumber(seconds, 2)+":"+TextViewStyler.padNumber(millis, 3)+" ";
           // abs keeps the fraction non-negative after the time has dropped below zero.
           timeLeftFraction = Math.abs ((float)time/ (float)totalTimeMillis);
       }
       if (mode.equals(CounterMode.timer_counter)) {
           statusInfo+=" / ";
       }
       if (mode.equals(CounterMode.counter) || mode.equals(CounterMode.timer_counter) ) {
           // Shows moves+1 to match the extra move consumeMove allows after the count reaches
           // zero.
           statusInfo = statusInfo +" Moves left: "+(moves+1)+" ";
           movesLeftFraction = Math.abs ((float)moves/ (float)totalMoves);
       }
       // Whichever budget is lower sets the colour: with 25% of the time left and 60% of the moves
       // left, 0.75 is passed to thresholdColor.
       final int color = ColorUtil.darken( ColorUtil.thresholdColor( (1f-Math.min( movesLeftFraction, timeLeftFraction ) ), 0.1f ), 0.3f );
       final String text = statusInfo;
       // Changes to the view are posted through runOnUiThread, so callers off the main thread can
       // update the status.
       activity.runOnUiThread(new Runnable() { public void run() { 
           statusView.setText(text);
           statusView.setVisibility(View.VISIBLE);
           statusView.setBackgroundColor(color);
           statusView.postInvalidate();
       } });
    }

    /**
     * Example: with a 100 ms interval and 20800 ms left, the 209th tick reaches -100 and triggers
     * onTimeout. After that, time stays below zero and nothing more is deducted.
     */
    @Override
    public void onTick() { 
        if (mode.equals(CounterMode.timer) || mode.equals(CounterMode.timer_counter) ) {
            int time = activity.gameManager.getCurrentPlayer().getTime();
            if ( time >= 0) {
                activity.gameManager.getCurrentPlayer().setTime(time-pingInterval);
                updateDisplay();
                if (activity.gameManager.getCurrentPlayer().getTime() < 0) {
                    this.started = false;
                    activity.onTimeout();
                }
            }

        }
    }
}
