/*
 * Keeps turn order and scores for a memory card game. The constructor reads saved preferences to
 * choose the image source, the category, the player profile and the active players, and in
 * campaign mode it sets the AI player from the saved mode. The players list and currentPlayerIndex
 * together mark whose turn it is: selectPlayer, removePlayer, switchToNextPlayer and
 * findNextPlayer move that index, and each of them resets matchStreak. onTurnFinished raises the
 * current player's score and uses groupPlayersByScore to decide whether to play the lead sound.
 * With a NearbyGameManager listener set, events go to it; without one, the GameActivity is called
 * directly. Card binding and selection events are passed to any ComputerPlayer in the list.
 */
package com.evsanix.android.memory.meister.campaign;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.ImageView;

import com.evsanix.android.memory.meister.AppSettings;
import com.evsanix.android.memory.meister.AppSettings.ImageSource;
import com.evsanix.android.memory.meister.GameActivity;
import com.evsanix.android.memory.meister.R;
import com.evsanix.android.memory.meister.ai.ComputerPlayer;
import com.evsanix.android.memory.meister.ai.PlayerScore;
import com.evsanix.android.memory.meister.audio.SoundEffectManager;
import com.evsanix.android.memory.meister.images.LoadedImage;
import com.evsanix.android.memory.meister.images.assets.AssetImageLoader;
import com.evsanix.android.memory.meister.nearby.NearbyGameManager;
import com.evsanix.android.memory.meister.view.GridImageAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class GameManager implements GridImageAdapter.CardBindListener {
    /**
     * Replaced by setCards and put into each GameState by reference.
     */
    public LoadedImage[] cards;
    GameActivity activity;
    /**
     * getCurrentPlayer reads players at this index, so removePlayer and switchToNextPlayer keep it
     * inside the list.
     */
    int currentPlayerIndex;
    /**
     * Counts onTurnFinished calls since the turn last changed; a nice sound played for it also
     * resets it.
     */
    int matchStreak;

    public String imageCategory;
    public ImageSource imageSource;
    /**
     * Null in a local game; when set, turn, progress and state events go to it instead of the
     * activity.
     */
    NearbyGameManager listener;
    SoundEffectManager soundEffects;
    /**
     * Players taking part, in turn order; filled from the active slots of playerList and extended
     * by addPlayer.
     */
    private List<PlayerScore> players;
    public PlayerProfile playerConfig, backupConfig;
    ComputerPlayer aiPlayer;
    PlayerList playerList;

    /**
     * Only a GameActivity is kept; for any other activity the field stays null and the methods
     * that use it will fail. When campaign is true, the saved per-source config is read, players 1 to
     * 4 are cleared, and the AI player is enabled at the difficulty implied by the saved mode.
     */
    public GameManager(Activity activity, boolean campaign) {
        if (activity instanceof GameActivity) {
            this.activity = ((GameActivity) activity);
        }
        SharedPreferences pref = activity.getSharedPreferences(com.evsanix.android
                .memory.meister.AppSettings.preferencesFileName, Context.MODE_PRIVATE);

        imageCategory = pref.getString(AppSettings.imageCategoryKey, AssetImageLoader.ImageCategory.all.name());

        // The saved int is used as an ImageSource ordinal, so a stored value outside the enum's
        // range throws here.
        imageSource = ImageSource.values() [pref.getInt(AppSettings.imageSourceKey, ImageSource.stock
                .ordinal ())];
        soundEffects = SoundEffectManager.getInstance(activity);
        // An empty string is passed when no player setup was saved.
        playerList = new PlayerList(pref.getString(AppSettings.playPlayersKey, ""));
        String config;
        if (!campaign) {
            config = pref.getString(AppSettings.playModeKey, "");
            playerConfig = new PlayerProfile(config);
        } else {
            config = pref.getString (AppSettings.campaignModeKey(imageSource), "");
            playerConfig = new PlayerProfile (config);
            for (int i = 1; i<5;i++) {
                playerList.getPlayer (i).setActive (false);
            }
            // when resuming, the AI player is configured from the saved mode
            if (playerConfig.getMode ().equals (com.evsanix.android.memory.meister
                    .AppSettings.AiLevel.AI_clever)) {
                playerList.getAiPlayer ().setActive (true);
                playerList.getAiPlayer ().setDifficulty (ComputerPlayer.Difficulty.CLEVER_GUY);
            }
            // Genius, outgray and rotating modes all give the AI the same hardest difficulty; any
            // other mode leaves the AI as set above.
            if (playerConfig.getMode ().equals (com.evsanix.android.memory.meister
                    .AppSettings.AiLevel.AI_genius) ||
                    playerConfig.getMode ().equals (com.evsanix.android.memory.meister
                    .AppSettings.AiLevel.outgray) ||
                    playerConfig.getMode ().equals (com.evsanix.android.memory.meister
                    .AppSettings.AiLevel.rotating)
                    ) {
                playerList.getAiPlayer ().setActive (true);
                playerList.getAiPlayer ().setDifficulty (ComputerPlayer.Difficulty
                        .ALMOST_UNBEATABLE);
            }
        }
        players = new ArrayList<PlayerScore> ();
        // Only players whose active flag is set take part, kept in playerList order.
        for (PlayerScore ps : playerList.players) {
            if (ps.isActive ()) {
                players.add (ps);
            }
        }
        // Slot 4 becomes the AI player only when its flag is set, and the cast
        // assumes that slot holds a ComputerPlayer.
        aiPlayer = playerList.players [4].isActive() ? (ComputerPlayer) playerList.players [4] :
                null;
        // The profile takes its name from slot 0 whether or not that slot is active.
        playerConfig.name =  playerList.players [0].getName();
        // backupConfig is a separate profile rebuilt from playerConfig's string form as it stands
        // at this point.
        this.backupConfig = new PlayerProfile(playerConfig.toString ());
    }

    /**
     * Player scores are copied one by one, while the cards array and the profile go in by
     * reference; getCurrentPlayer makes this throw when there are no players.
     */
    public GameState buildGameState() {
        GameState gs = new GameState();
        gs.states = cards;
        gs.profile = playerConfig;
        PlayerScore [] snapshot = new PlayerScore [players.size()];
        for (int i = 0; i < snapshot.length; i++) {
            snapshot [i] = new PlayerScore (players.get(i));
        }
        gs.players = snapshot;
        gs.label = getCurrentPlayer().getName();
        gs.phase = imageSource;
        return gs;
    }

    /**
     * Only a networked game reports the clicked card; a local game ignores it.
     */
    public void notifyProgress(int cardIndex) {
        if (listener != null) {
            listener.sendCardClick(cardIndex);
        }
    }

    /**
     * Passes each bound card view to every computer player so it can observe the board.
     */
    @Override
    public void onCardBound(int position, ImageView view) {
        for (PlayerScore player : players) {
            if (player instanceof ComputerPlayer) ((ComputerPlayer) player).onCardBound(position,view);
        }
    }

    public void setListener(NearbyGameManager listener) {
        this.listener = listener;
    }

    /**
     * Copies the given player's data into the first player with the same name and keeps that list
     * entry itself; nothing happens when no name matches.
     */
    public void replacePlayer(PlayerScore player) {
        for (PlayerScore existing : players) {
            if (existing.getName().equals(player.getName())) {
                existing.copyFrom (player);
                break;
            }
        }
    }

    /**
     * Example: with players A, B and C and C current at index 2, removing A moves the index to 1,
     * so C keeps the turn. Removing C itself leaves index 2, which is past the end and wraps to 0.
     * An unknown name removes nothing.
     */
    public void removePlayer(String name) {
        PlayerScore removed = null;
        for (int i = 0; i< players.size();i++) {
            if (name.equals(players.get(i).getName())) {
                removed = players.get(i);
                if (currentPlayerIndex > i) {
                    currentPlayerIndex--;
                }
                break;
            }
        }
        players.remove(removed);
        if (currentPlayerIndex >= players.size()) {
            currentPlayerIndex = 0;
        }
        matchStreak = 0;
    }

    /**
     * Sends the flag as a new-game message in a networked game; locally it does nothing.
     */
    public void setEnabledState(boolean locked) {
        if (listener != null) {
            listener.sendNewGame(locked);
        }
    }

    /**
     * Every computer player is told the new card count; a null array throws here.
     */
    public void setCards(LoadedImage[] cards) {
        this.cards = cards;
        for (PlayerScore player : players) {
            if (player instanceof ComputerPlayer) ((ComputerPlayer) player).setCardCount(cards.length);
        }
    }

    /**
     * Returns the first player with an equal name, or null when none matches.
     */
    public PlayerScore findPlayer(String name) {
        Iterator<PlayerScore> playerIterator = players.iterator();

        while (playerIterator.hasNext()) {
            PlayerScore next = playerIterator.next();

            if (next.getName ().equals (name)) {
                return next;
            }
        }

        return null;
    }

    /**
     * Clicks are ignored while the activity is locked; otherwise each computer player sees the
     * selected card.
     */
    @Override
    public void onCardSelected(ImageView view, LoadedImage image) {
        if (activity.locked) {
            return;
        }
        for (PlayerScore player : players) {
            if (player instanceof ComputerPlayer) ((ComputerPlayer) player).onCardSelected(view,image);
        }
    }

    /**
     * Appends to the end, so the new player takes the last turn of each round.
     */
    public void addPlayer(PlayerScore player) {
        players.add(player);
    }

    /**
     * Returns the live list, not a copy, so changes made by callers alter turn order and what
     * currentPlayerIndex points at.
     */
    public List<PlayerScore> getPlayers() {
        return players;
    }

    /**
     * Sorts a copy of the players by PlayerScore's own ordering and splits it in two. The first
     * group is the first entry plus each following entry with the same score and non-negative
     * moves and time; the second group is everyone else. Example: sorted scores 5, 5, 3 give
     * groups of two and one. With no players the first group holds one null, because copyOfRange
     * pads past the end.
     */
    public PlayerScore[] [] groupPlayersByScore() {
        PlayerScore [] ranked = getPlayers().toArray(new PlayerScore[0]);
        Arrays.sort (ranked);
        int limit = 1;
        while (limit < ranked.length && ranked[limit] .getScore () == ranked[0] .getScore ()
                && ranked[limit] .getMoves() >= 0
                && ranked[limit] .getTime() >= 0) {
            limit++;
        }
        return new PlayerScore [] [] {
                Arrays.copyOfRange(ranked, 0, limit),
                Arrays.copyOfRange(ranked, limit, ranked.length)
        };
    }

    /**
     * In a networked game the name goes to the listener; locally the activity is simply
     * re-enabled.
     */
    public void announceTurn(String name) {
        if (listener != null) {
            listener.onPlayerConnected(name);
        } else {
            activity.setEnabledState(true);
        }
    }

    /**
     * matchStreak is reset even when the name is not found, and then the current index stays
     * unchanged.
     */
    public boolean selectPlayer(String name) {
        boolean result = false;
        for (int i = 0 ; i < players.size ();i++) {
            PlayerScore player = players.get(i);
            // The first player with this name wins; a later player with the same name is never
            // selected.
            if (player.getName().equals(name)) {
                currentPlayerIndex = i;
                result  = true;
                break;
            }
        }
        matchStreak = 0;
        return result;
    }

    /**
     * The loss dialog and sound appear only when the current player is not the AI and, in a
     * networked game, only when the listener's isPlayer accepts the current player's name.
     */
    public void onPlayerLost(String name) {
        Log.i ("GameManager", "currentPlayerLost \"" + name + "\"");
        if (getCurrentPlayer () != aiPlayer) {
            if (listener == null || listener.isPlayer(getCurrentPlayer ().getName ())) {
                activity.showResultDialog(R.drawable.msg_looser, R.drawable.gradient_black_grey,
                        "Sorry",
                        "You " + name);
                SoundEffectManager.getInstance (activity).playAww();
            }
        }

        // The game goes on while any player is still within limits; otherwise it ends.
        if (findNextPlayer() != null) {
            activity.doSwitchPlayer(null);
        } else {
            activity.finishGame(true);
        }
    }

    public String [] getPlayerNames() {
        // Returns an empty array rather than null when there are no players.
        if (players == null || players.size () == 0) {
            return new String [0];
        }
        String [] result = new String [players.size ()];
        for (int i = 0; i < players.size ();i++) {
            result[i] = players.get (i).getName ();
        }
        return result;
    }

    /**
     * Throws when players is empty.
     */
    public PlayerScore getCurrentPlayer() {
        return players.get(currentPlayerIndex);
    }

    public ComputerPlayer getAiPlayer() {
        return aiPlayer;
    }

    public PlayerScore switchToNextPlayer() {
        Log.i ("GameManager", "switchToNextPlayer");
        PlayerScore next = findNextPlayer();
        // findNextPlayer stored the chosen player's index in rank, which becomes the new turn. If
        // no one qualifies, the current player keeps the turn and is announced again.
        if (next != null) this.currentPlayerIndex =  next.rank;
        matchStreak = 0;
        announceTurn(players.get(currentPlayerIndex).getName());
        return players.get(currentPlayerIndex);
    }

    /**
     * Only a local game or the host of a networked game restarts.
     */
    public void checkAndFinish() {
        if (listener == null || listener.isHost ()) {
            activity.restartIfEnabled();
        }
    }

    /**
     * A networked game signals readiness to the listener; a local one unlocks the board right
     * away.
     */
    public void startGame() {
        if (listener != null) {
            listener.sendReady();
        } else {
            activity.lockGame(false, "Lets play");
        }
    }

    public PlayerScore findNextPlayer() {
        int nextPlayerIndex = currentPlayerIndex+1;
        // walks once around the player list, starting after the current player
        do {
            // Stops after size steps, so the current player is tried last. Example: with three
            // players and current index 1, indexes 2, 0 and 1 are tested, and the raw index 5 ends
            // the search with null.
            if (nextPlayerIndex >= currentPlayerIndex+players.size()+1) {
                return null;
            }
            // One subtraction is enough because the raw index never exceeds currentPlayerIndex
            // plus size.
            int playerIndex = nextPlayerIndex < players.size() ? nextPlayerIndex : nextPlayerIndex -  players.size();
            PlayerScore nextPlayer = players.get(playerIndex);
            // rank is written on every player visited, including skipped ones; switchToNextPlayer
            // reads it from the returned player.
            nextPlayer.rank = playerIndex;
            boolean nextPlayerIsInLimits = nextPlayer.isWithinLimits ();
            if (nextPlayerIsInLimits) {
                return nextPlayer;
            } else {
                nextPlayerIndex++;
            }
        } while (true);
    }

    public void onTurnFinished() {
        matchStreak++;
        // Compared by reference; with no AI player, no turn counts as the computer's.
        boolean computerTurn = aiPlayer == players.get(currentPlayerIndex);
        // The computer's turns never trigger maybePlayNice; for human turns its result can reset
        // matchStreak.
        boolean playedNice = !computerTurn ? soundEffects.maybePlayNice(matchStreak) : false;
        if (playedNice) {
            matchStreak = 0;
        }
        // For computer turns no ranking is built, and alreadyLeading short-circuits before
        // indexing the null.
        PlayerScore[][] ranked = computerTurn ? null : groupPlayersByScore ();
        // True only when the current player alone leads with a positive score before this point is
        // added.
        boolean alreadyLeading = !computerTurn  &&
                ranked [0] .length == 1 &&
                ranked [0] [0] == getCurrentPlayer() &&
                getCurrentPlayer().getScore() > 0;

        // the score is increased only after the lead check above
        getCurrentPlayer ().setScore (getCurrentPlayer().getScore()+1);
        ranked = groupPlayersByScore ();
        // Example: A and B both have 2 and A moves, so A is not leading; once A reaches 3, A leads
        // alone and the lead voice plays. If A had already been at 3 against B's 2, nothing plays.
        // A game with only one player never plays it.
        boolean tookLead = getPlayers().size() > 1 &&
                !computerTurn &&
                !alreadyLeading &&
                ranked [0] .length == 1 &&
                getCurrentPlayer() == ranked [0][0];


        if (tookLead) {
            soundEffects.playLeadVoice();
        }

        // The broadcast comes after the score change, so peers receive the new score.
        if (listener != null) {
            listener.broadcastGameState ();
        }

        activity.setEnabledState(true);
    }

    /**
     * Only a networked game resets the ready state, passing an empty name list.
     */
    public void clearSelection() {
        if (listener != null)
            listener.resetReadyState (new String[0]);
     }

    public boolean hasListener() {
        return listener != null;
    }

    /**
     * Example: with one player an AI is always added, even if that player is a computer player.
     * With two or three players one is added only when the last is not a ComputerPlayer, and with
     * four or more it never is.
     */
    public void addAiPlayerIfNeeded() {
        if (players.size() != 1 && (players.size () >= 4 ||
                players.get(players.size()-1) instanceof ComputerPlayer )) {
            return;
        }
        ComputerPlayer computerPlayer = null;
        // The new AI's index argument is the list size, which is the position it takes once
        // appended.
        if (playerConfig.getMode ().equals (com.evsanix.android.memory.meister
                .AppSettings.AiLevel.AI_clever)) {
            computerPlayer = new ComputerPlayer (ComputerPlayer.Difficulty.CLEVER_GUY,
                    players.size(), true);
        }
        if (playerConfig.getMode ().equals (com.evsanix.android.memory.meister
                .AppSettings.AiLevel.AI_genius) ||
                playerConfig.getMode ().equals (com.evsanix.android.memory.meister
                        .AppSettings.AiLevel.outgray) ||
                playerConfig.getMode ().equals (com.evsanix.android.memory.meister
                        .AppSettings.AiLevel.rotating)
                ) {
            computerPlayer = new ComputerPlayer (ComputerPlayer.Difficulty.ALMOST_UNBEATABLE,
                    players.size(), true);
        }
            // A mode that names no AI level adds nothing.
            if (computerPlayer != null) {
                addPlayer (computerPlayer);
            }
    }
}
