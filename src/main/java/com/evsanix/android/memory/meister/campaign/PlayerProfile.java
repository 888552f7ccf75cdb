/*
 * Holds one player's campaign position, made of a board size, a counter mode and an AI level,
 * together with a name, slot, id and end flag, and converts it to and from a "-"-joined string.
 * advance steps the three settings like an odometer: suit is the fastest digit, then rank, then
 * mode. It sets wrapped once it steps past the last combination. toIndices turns the same position
 * into a 1-based step number and the total number of steps. isDefault compares the settings
 * against the three static defaults.
 */
package com.evsanix.android.memory.meister.campaign;

import android.text.TextUtils;

import com.evsanix.android.memory.meister.AppSettings;
import com.evsanix.android.memory.meister.AppSettings.BoardSize;
import com.evsanix.android.memory.meister.AppSettings.CounterMode;

import java.util.Arrays;

public class PlayerProfile {
    private static final String SEPARATOR = "-";
    public String id;
    public String name;
    public AppSettings.BoardSize rank;
    public AppSettings.CounterMode suit;
    public AppSettings.AiLevel mode;
    public int slot;
    public boolean wrapped; // signal that profile has reached the end

    public static final AppSettings.CounterMode defaultSuit = AppSettings.CounterMode.counter;
    public static final AppSettings.BoardSize defaultRank = AppSettings.BoardSize.L24;
    public static final AppSettings.AiLevel defaultMode = AppSettings.AiLevel.AI_none;

    PlayerProfile(){}

    public PlayerProfile(BoardSize rank, CounterMode suit, AppSettings.AiLevel mode, String name, int slot) {
        this.rank = rank;
        this.suit = suit;
        this.mode = mode;
        this.slot = slot;
        id = ""+ System.currentTimeMillis();
        wrapped = false;
        this.name = name;
    }

    public PlayerProfile(String profile) {
        if (profile == null || profile.trim().length() == 0) {
            rank = defaultRank;
            suit = defaultSuit;
            // When AI is allowed, an empty profile starts at the configured AI level, so isDefault
            // can be false even for a fresh profile.
            mode =  AppSettings.aiAllowed?  AppSettings.aiLevel : defaultMode;
            slot = 0;
            id = System.currentTimeMillis()+"";
            name = "Player0";
        } else {
            String[] parts = profile.split(SEPARATOR);
            // valueOf throws IllegalArgumentException for a name that is not in the enum, so a
            // malformed string fails here.
            rank =  BoardSize.valueOf(parts[0]);
            suit = AppSettings.CounterMode.valueOf(parts[1]);
            mode = AppSettings.AiLevel.valueOf(parts[2]);
            slot = Integer.valueOf(parts[3]);
            // A name may hold the separator itself: it takes every part but the last two.
            int nameEnd = Math.max(5, parts.length - 2);
            name = TextUtils.join(SEPARATOR, Arrays.copyOfRange(parts, 4, nameEnd));
            // Example: "L24-counter-AI_none-0-Ann-Lee-123-false" has 8 parts, so nameEnd is 6, the
            // name is "Ann-Lee", the id is "123" and wrapped is false. A 6-part string gives
            // nameEnd 5, takes parts[5] as the id and leaves wrapped false.
            id = (parts.length>nameEnd)? parts[nameEnd] : String.valueOf(System.currentTimeMillis());
            wrapped= (parts.length>nameEnd+1)? Boolean.valueOf(parts[nameEnd+1]): false;
        }
    }

    public boolean isDefault() {
        return rank.equals(defaultRank) && suit.equals(defaultSuit) && mode.equals(defaultMode);
    }

    public boolean isWrapped() {
        return wrapped;
    }

    public AppSettings.AiLevel getMode() {
        return mode;
    }

    public int[] toIndices(){
        int[] indices = new int[2];
        // Total number of combinations advance can reach: the product of how many values each enum
        // has from its default onward. For example, 3 sizes, 2 modes and 2 levels, each defaulting
        // to ordinal 0, give 12.
        indices[1] =  (BoardSize.values().length-defaultRank.ordinal())*(CounterMode.values().length-defaultSuit.ordinal())*( AppSettings.AiLevel.values().length-defaultMode.ordinal());
        // Mixed-radix position with mode as the most significant digit and suit as the least, plus
        // 1. The default combination gives 1 and the last one gives indices[1]. This holds only
        // when each field is at or after its default ordinal.
        indices[0] = (mode.ordinal()-defaultMode.ordinal())* (BoardSize.values().length-defaultRank.ordinal())*(CounterMode.values().length-defaultSuit.ordinal())+
                1+
                (rank.ordinal()-defaultRank.ordinal())*(CounterMode.values().length-defaultSuit.ordinal())+
                (suit.ordinal()-defaultSuit.ordinal());
        return indices;

    }

    // An odometer-style enumeration over all the game options available to the player
    public String[] advance() {
        // Index 0 describes rank, 1 suit and 2 mode; an entry stays null when its digit did not
        // change.
        String[] labels  =  new String[3];
        int nextSuit = suit.ordinal() +1 ;
        if (nextSuit < CounterMode.values().length) {
            suit = CounterMode.values()[nextSuit];
            labels[1] = "up to\n"+suit;
        } else {
            // Suit overflowed, so it resets to its default and the step carries into rank.
            suit = defaultSuit;
            labels[1] = " back to\n"+suit;
            int nextRank = rank.ordinal() +1 ;
            if (nextRank< BoardSize.values().length) {
                rank = BoardSize.values()[nextRank];
                labels[0] = "up to\n"+rank;
            } else {
                rank = defaultRank;
                labels[0] = "back to\n"+rank+" / ";
                int nextMode = mode.ordinal()+1;
                if (nextMode< AppSettings.AiLevel.values().length) { // only proceed if there are additional AI modes
                    mode = AppSettings.AiLevel.values()[nextMode];
                    labels[2]= "up to\n"+mode;
                } else { // recognize the highest figure on the odometer, and signal we've reached the end of the campaign
                    // At the end, all three digits are set to their last values rather than their
                    // defaults, so the profile stays on the final combination; returning null
                    // tells the caller there is no further step.
                    suit = CounterMode.values()[CounterMode.values().length-1];
                    rank = BoardSize.values()[BoardSize.values().length-1];
                    mode = AppSettings.AiLevel.values()[AppSettings.AiLevel.values().length-1];
                    wrapped = true;
                    return null;
                }
            }
        }
        return labels;
    }

    public String toString() {
        // Fields are written in the order the string constructor reads them, with the name before
        // the id and the wrapped flag.
        return rank.name()+SEPARATOR+suit.name()+SEPARATOR+mode.name()+SEPARATOR+slot+SEPARATOR+name+SEPARATOR+id + SEPARATOR+wrapped;
    }
}
