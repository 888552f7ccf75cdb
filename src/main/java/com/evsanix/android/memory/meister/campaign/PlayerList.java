/*
 * Keeps a fixed table of five player slots and converts it to and from text made of five
 * "name;active" entries joined by "/". The constructor makes each of the first four slots a
 * computer player when its name is accepted as a difficulty label, and a human score otherwise.
 * Slot 4 is always built as a computer player, which is what getAiPlayer's cast relies on.
 * countActive, updatePlayer and toString then read or change these slots in place.
 */
package com.evsanix.android.memory.meister.campaign;

import android.util.Log;

import com.evsanix.android.memory.meister.ai.ComputerPlayer;
import com.evsanix.android.memory.meister.ai.PlayerScore;

public class PlayerList {
    public PlayerScore[] players;
    public String entrySeparator = "/";
    public String fieldSeparator =";";

    public PlayerList(String serialized) {
        players = new PlayerScore[5];
        String[] names;
        boolean[] active;
        // Starts at one because only slot 0 is active in the default table; the parsed branch
        // resets it to zero and counts again.
        int activeCount =  1;
        if(serialized==null || serialized.trim().length()==0)  {
            names = new String[]{"Player0", "Player1", "Player2", "Player3", ComputerPlayer.Difficulty.AS_THICK_AS_A_BRICK.name()};
            active = new boolean[]{true, false, false, false, false};
        } else {
            names = new String[5];
            active = new boolean[5];
            activeCount=0;
            String[] entries = serialized.split(entrySeparator);
            for (int i=0; i<5; i++) {
                // Exactly five entries, each with at least two fields, are read; fewer entries or
                // a missing field throw ArrayIndexOutOfBoundsException out of the constructor.
                String[] fields = entries[i].split(fieldSeparator);
                names[i]= fields[0];
                // Boolean.valueOf gives true only for "true", ignoring case, so any other text
                // leaves the slot inactive.
                active[i] = Boolean.valueOf(fields[1]);
                activeCount += active[i] ? 1 : 0;
            }
        }
        for (int i=0; i<4; i++) {
            try {
                setPlayer(new ComputerPlayer(ComputerPlayer.Difficulty.fromLabel(names[i]), activeCount, active[i]), i);
                Log.i("PlayerMode", "set Player "+i+" to AI");
            }catch (Exception e) {
                setPlayer(new PlayerScore(names[i], active[i]),i);
            }
        }
        // the last player in the list should always be an AI of some sort
        setPlayer(new ComputerPlayer(ComputerPlayer.Difficulty.fromLabel(names[4]), activeCount, active[4]),  4);
    }

    public int countActive() {
        int ret = 0;
        for (PlayerScore player : players){
            ret += player.isActive() ? 1:0;
        }
        return ret;
    }

    public PlayerScore getPlayer(int playerIndex) {
        return players[playerIndex];
    }

    public void setPlayer(PlayerScore player, int playerIndex) {
        players[playerIndex] = player;
    }

    public void updatePlayer(String name, boolean active, int playerIndex) {
        players[playerIndex].setName(name);
        players[playerIndex].setActive(active);
    }

    public ComputerPlayer getAiPlayer() {
        return  (ComputerPlayer)players[4];
    }

    @Override
    public String toString() {
        String ret ="";
        for (PlayerScore player: players) {
            ret += player.getName()+fieldSeparator+ player.isActive() + entrySeparator;
        }
        // Drops the trailing "/" so the result has the same shape the constructor splits, e.g.
        // "Player0;true/Player1;false/...".
        return ret.substring(0, ret.length()-1);
    }
}
