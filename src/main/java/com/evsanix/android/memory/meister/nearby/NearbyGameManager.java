/*
 * Runs a networked memory game between one host and joining devices on top of the NearbyManager
 * singleton, turning received events into changes on the GameActivity and its game manager. The
 * constructor tears down any earlier session, registers itself and any extra listeners, then
 * starts advertising as host or discovery as joiner. A host also starts a 45-second timer that
 * finishes the activity unless a player list arrives first. Joiners get the host's player names
 * and send back those of their own names not yet taken; the host answers with game data, then both
 * sides exchange ready events until the host unlocks play. Card taps are broadcast as int events
 * and replayed on the receiving side.
 */
package com.evsanix.android.memory.meister.nearby;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.evsanix.android.memory.meister.DialogUtils;
import com.evsanix.android.memory.meister.GameActivity;
import com.evsanix.android.memory.meister.MainActivity;
import com.evsanix.android.memory.meister.R;
import com.evsanix.android.memory.meister.ai.PlayerScore;
import com.evsanix.android.memory.meister.view.MySpinner;
import com.evsanix.android.memory.meister.view.TintedArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NearbyGameManager implements NearbyManager.NearbyListener {

    GameActivity activity;

    /**
     * True on the advertising side; it decides which branches of onEvent and onConnectionInitiated
     * run and whether ready players are tracked.
     */
    boolean host;

    /**
     * Host only: maps each joiner's sender endpoint to the StringListEvent it sent, so those names
     * can be removed if that endpoint is rejected; its key set is also the set of endpoints that
     * must report ready.
     */
    Map<String,NearbyEvent.StringListEvent> joinRequests;



    /**
     * Starts as the local players' names; on a joiner it is narrowed to the names the host did not
     * already know, and isPlayer and updatePlayerConnection test against it.
     */
    List<String> playerNames;

    /**
     * Host only: senders whose ResetEvent arrived since the last reset, with "me" standing for the
     * host itself.
     */
    List<String> readyPlayers;


    /**
     * First name in the host's StringArrayEvent, shown in the waiting messages.
     */
    String opponentName;
    /**
     * Set by a StringListEvent on the host and a StringArrayEvent on the joiner; volatile because
     * the host's timeout thread reads it.
     */
    volatile boolean gameStarted;


    /**
     * Reads the players already in the game manager, so they must be set up before construction;
     * the first player's name becomes the local Nearby name.
     */
    public NearbyGameManager(final GameActivity activity, boolean host, NearbyManager.NearbyListener ... listeners) {
        // Clears the listeners, endpoints and connection of any earlier session, so the
        // getInstance calls below build a fresh manager.
        NearbyManager.destroy();

        this.activity = activity;
        this.host = host;
        joinRequests = new HashMap<>();
        playerNames = new ArrayList<>();

        readyPlayers = new ArrayList<>();
        for(PlayerScore p: activity.gameManager.getPlayers()) {
            playerNames.add(p.getName());
        }
        NearbyManager.getInstance(activity).setLocalName(activity.gameManager.getPlayers().get(0).getName());
        NearbyManager.getInstance(activity).addListener(this);
        for(NearbyManager.NearbyListener listener : listeners) {
            NearbyManager.getInstance(activity).addListener(listener);
        }


        gameStarted = false;
        NearbyManager.getInstance(activity).startSession(host);

        if(this.host) {
            final NearbyManager nearbyManager = NearbyManager.getInstance(activity);
            // give up hosting if nobody joined within 45 seconds
            new Thread(){
                public void run() {
                    try {
                        // An interrupt only prints the trace and falls through to the check below
                        // early.
                        Thread.sleep(45000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // The host gives up after 45000 ms unless a StringListEvent has set
                    // gameStarted by then or its session is no longer the current one.
                    if(!isGameStarted() && NearbyManager.instance == nearbyManager) {
                        NearbyManager.destroy();
                        activity.setResult(MainActivity.RESULT_TIMEOUT);
                        activity.finish();
                    }
                }
            }.start();
        }
    }

    /**
     * Returns true only when Play services report SUCCESS; otherwise it shows the resolution
     * dialog with request code 9000 if the error is user resolvable, or logs, and returns false.
     */
    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result,
                        9000).show();
            }
            else {
                Log.i("NearbyGameManager", "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Enables input and shows the timer only when the given current player's name is in
     * playerNames.
     */
    private void updatePlayerConnection(String name) {
        activity.setEnabledState(playerNames.contains(name));
        activity.setTimerVisible(playerNames.contains(name));
    }

    /**
     * Known endpoints are keys of the form name;id. With more than one, a spinner lists just the
     * names and the user's pick is connected; otherwise the first entry is connected directly.
     */
    public void joinGame() {
        final String[] endpoints = NearbyManager.getInstance(activity).getKnownEndpoints();
        if(endpoints.length > 1) {
            MySpinner mySpinner = new MySpinner(activity);

            String[] display = new String[endpoints.length];
            // Keeps only the part before the semicolon, so "player;ep1" is shown as "player".
            for (int i = 0; i < endpoints.length; i++)
                display[i] = endpoints[i].split(";")[0];


            ArrayAdapter arrayAdapter = new TintedArrayAdapter(activity, R.layout.custom_list_layout, display);

            mySpinner.setAdapter(arrayAdapter);

            mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                    String endpoint = endpoints[position];
                    String[] nameAndId = endpoint.split(";");
                    Log.i("NearbyGameManager", "joinGame  choosen for " + endpoint);
                    NearbyManager.getInstance(activity).acceptConnection(nameAndId[0], nameAndId[1]);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapter) {

                }
            });

            // Show the list
            mySpinner.performClick();
        }
        else {
            Log.i("NearbyGameManager", "joinGame  only choice"+ endpoints[0]);
            String[] nameAndId = endpoints[0].split(";");
            NearbyManager.getInstance(activity).acceptConnection(nameAndId[0], nameAndId[1]);
        }
    }

    /**
     * Sends a tapped card's index; the receiver replays it through simulateCardClick in onEvent.
     */
    public void sendCardClick(int cardIndex) {
        NearbyEvent.IntEvent event = new NearbyEvent.IntEvent();
        event.value = cardIndex;
        NearbyManager.getInstance(activity).broadcast(event);
    }

    @Override
    public void onEvent(final NearbyEvent.Event event) {
        Log.i("NearbyGameManager", "received event:" + event.serialize());


        if(event instanceof NearbyEvent.GameDataEvent) {
            final NearbyEvent.GameDataEvent gameDataEvent = (NearbyEvent.GameDataEvent) event;
            // Cards, configuration and image source are replaced wholesale by the sender's state
            // before the players are merged.
            activity.gameManager.cards = gameDataEvent.gameData.states;
            activity.gameManager.playerConfig = gameDataEvent.gameData.profile;
            activity.gameManager.imageSource = gameDataEvent.gameData.phase;

            // Captured before the players change so switchPlayerViews can move from the old
            // current player to the new one.
            final PlayerScore previousPlayer = activity.gameManager.getCurrentPlayer();

            // A received player whose name matches a local one replaces it, bringing its score;
            // unknown names are added.
            for(PlayerScore receivedPlayer : gameDataEvent.gameData.players){
                boolean isnew = true;
                for(PlayerScore player : activity.gameManager.getPlayers()) {
                    if(receivedPlayer.getName().equals(player.getName())) {
                        isnew = false;
                        activity.gameManager.replacePlayer(receivedPlayer);
                        Log.i("NearbyGameManager", "GameStateEvent: reset player " + receivedPlayer.getName() + " "  + receivedPlayer.getScore() + "pts");
                    }
                }
                if(isnew) {
                    activity.gameManager.addPlayer(receivedPlayer);
                    Log.i("NearbyGameManager", "GameStateEvent: add player " + receivedPlayer.getName());
                }
            }

            // Collected first and removed afterwards, because removing during the for-each over
            // the same list would invalidate its iterator.
            List<PlayerScore> toremove = new ArrayList<>();
            for(PlayerScore player : activity.gameManager.getPlayers()) {
                boolean isold = true;
                for(PlayerScore receivedPlayer : gameDataEvent.gameData.players){
                    if(receivedPlayer.getName().equals(player.getName())) {
                        isold = false;
                    }
                }
                if(isold) {
                    toremove.add(player);
                    Log.i("NearbyGameManager", "GameStateEvent: remove player " + player.getName());
                }
            }
            activity.gameManager.getPlayers().removeAll(toremove);

            // Selects the sender's current player by label, re-registers players, then updates
            // local input and views; used by both the immediate and the deferred path below.
            GameActivity.LockCallback callback = new GameActivity.LockCallback() {
                @Override
                public void onLocked() {
                    Log.i("Callback", "register players");
                        activity.gameManager.selectPlayer(gameDataEvent.gameData.label);
                        activity.registerPlayers("nearby");
                    updatePlayerConnection(activity.gameManager.getCurrentPlayer().getName());
                    activity.switchPlayerViews(previousPlayer, activity.gameManager.getCurrentPlayer(), true);
                }
            };
            // Plain game data runs the callback at once; a request event hands it to
            // setLockCallback instead of running it now.
            if(!(event instanceof NearbyEvent.GameDataRequestEvent) ){
                activity.registerPlayers(gameDataEvent.gameData.label);
                callback.onLocked();
            }
            else {
                activity.setLockCallback(callback);
            }

        }

        // Applies the sender's lock flag; a joiner also shows a waiting overlay, posted through
        // runOnUiThread.
        if(event instanceof NearbyEvent.GameDataFlagEvent) {
            activity.setLocked(((NearbyEvent.GameDataFlagEvent) event).flag);
            if(!host) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        activity.showLoading("Waiting for " + opponentName + " to set up new game...");
                    }
                };
                activity.runOnUiThread(r);
            }
        }


        // Rebuilds the level from the sender's card states on the UI thread.
        if(event instanceof NearbyEvent.GameDataRequestEvent) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    activity.startLevel(true, ((NearbyEvent.GameDataRequestEvent) event).gameData.states);
                }
            };
            activity.runOnUiThread(r);
        }


        // The ping sent by resetReadyState locks the game until the ready round ends with a
        // ResetEvent.
        if(event instanceof NearbyEvent.PingEvent) {
            activity.setLocked(true);
        }

        // The host records each sender once, a null sender meaning its own sendReady, and unlocks
        // only when every joinRequests key plus "me" is ready, then broadcasts a ResetEvent so
        // joiners unlock too. Example: joinRequests {ep1, ep2} with ready [me, ep1] stays locked;
        // a ResetEvent from ep2 completes it. A joiner just unlocks.
        if(event instanceof NearbyEvent.ResetEvent) {
            if(host) {
                String sender = event.sender!=null ? event.sender: "me";

                if(readyPlayers.contains(sender)) {
                    // silently ignore further events
                    return;
                }

                readyPlayers.add(sender);

                // Starts false when nobody has joined, so a lone host never unlocks here.
                boolean isReady = joinRequests.keySet().size() > 0;
                for(String p : joinRequests.keySet()) {
                    isReady &= readyPlayers.contains(p);
                }
                isReady &= readyPlayers.contains("me");

                Log.i("NearbyGameManager", " received ready from : " + Arrays.toString(readyPlayers.toArray(new String[]{})));
                if(isReady) {
                    Log.i("NearbyGameManager", " received ready from all: unleash the kraken");
                    NearbyManager.getInstance(activity).broadcast(new NearbyEvent.ResetEvent());
                    activity.lockGame(false, "Lets play!");
                }
            }
            else {
                activity.lockGame(false, "Lets play!");
            }
        }


        // Host only: a joiner's new names arrive here. Each becomes a PlayerScore, the sender is
        // remembered, setting gameStarted stops the timeout, and resetReadyState(sender) pings and
        // sends game data only to that endpoint.
        if(event instanceof NearbyEvent.StringListEvent) {
            if(host) {

                gameStarted = true;
                joinRequests.put(event.sender, ((NearbyEvent.StringListEvent) event));

                for(String name: ((NearbyEvent.StringListEvent) event).items) {
                    Log.i("NearbyGameManager", " add new player: " + name);
                    activity.gameManager.addPlayer(new PlayerScore(name));
                }
                activity.registerPlayers("nearby");

                resetReadyState(event.sender);
            }
        }

        // Joiner side: the host's player names. With fewer than four names, the joiner keeps those
        // of its own names not already taken and sends them to the host; if all are taken it
        // leaves with RESULT_NAME_TAKEN, and with four or more it leaves with RESULT_GAME_FULL.
        // Example: host [A, B], local [B, C] sends [C].
        if(event instanceof NearbyEvent.StringArrayEvent) {
            gameStarted = true;

            String[] nameArray = ((NearbyEvent.StringArrayEvent) event).names;
            opponentName = nameArray[0];

            if(nameArray.length < 4) {
                List<String> newPlayers = new ArrayList<>();
                List<String> oldPlayers = new ArrayList<>();

                for (String name : playerNames) {
                    boolean isnew = true;

                    for (String n: nameArray) {
                        isnew &= !name.equals(n);
                    }

                    if (isnew) {
                        newPlayers.add(name);
                    }
                    else {
                        oldPlayers.add(name);
                    }

                }

                if(newPlayers.size() > 0) {
                    // we found players that are unknown by the host
                    playerNames = newPlayers;

                    // so send them to master
                    NearbyManager.getInstance(activity).sendToMaster(new NearbyEvent.StringListEvent(newPlayers.toArray(new String[]{})));

                    DialogUtils.showInfoDialog(activity, R.drawable.btn_nearby_logo, R.drawable.gradient_green_white, "Connection Found", "connected to " + opponentName + "...");
                    activity.showLoading("wait for network game information...");
                }
                else {
                    NearbyManager.getInstance(activity).disconnect();
                    activity.setResult(MainActivity.RESULT_NAME_TAKEN);
                    activity.finish();
                }
            }
            else {
                NearbyManager.getInstance(activity).disconnect();
                activity.setResult(MainActivity.RESULT_GAME_FULL);
                activity.finish();
            }


        }

        // A StringEvent from the endpoint this device is connected to means this joiner was
        // rejected; otherwise the names that sender's join request added are removed and the new
        // state is broadcast.
        if(event instanceof NearbyEvent.StringEvent) {
            if(event.sender.equals(NearbyManager.getInstance(activity).getConnectedEndpoint())) {
                // host rejected connection request
                NearbyManager.getInstance(activity).disconnect();
                activity.finish();
            }
            else {
                NearbyEvent.StringListEvent playerEvent = joinRequests.get(event.sender);
                // Senders with no recorded join request are ignored.
                if (playerEvent == null)
                    return;

                for (String name : playerEvent.items) {
                    activity.gameManager.removePlayer(name);
                }
                activity.registerPlayers("nearby");
                // Refreshes local controls for the current player and broadcasts the updated
                // state.
                onPlayerConnected(activity.gameManager.getCurrentPlayer().getName());

            }
        }

        if(event instanceof NearbyEvent.IntEvent) {
            activity.simulateCardClick(((NearbyEvent.IntEvent) event).value);
        }
    }

    @Override
    public void onConnectionInitiated(NearbyConnection conn, final String endpointId) {
        if(this.host) {
            if(!activity.trialLicense.isActive() && joinRequests.size() > 0) {
                // block nearby connections in demo mode
                NearbyEvent.StringEvent e = new NearbyEvent.StringEvent();
                NearbyManager.getInstance(activity).broadcast(e, endpointId);
                DialogUtils.showMessageDialog(activity, R.drawable.gradient_red_white, "2nd nearby connection rejected", "Multiple nearby connections are only allowed in FULL app mode!");
                e.sender = endpointId;
                onEvent(e);
            }
            else {
                NearbyManager.getInstance(activity).broadcast(new NearbyEvent.StringArrayEvent(activity.gameManager.getPlayerNames()), endpointId);
            }
        }
    }



    @Override
    public void onConnectionResult(NearbyConnection conn, String endpointName, String endpointId) {
    }

    @Override
    public void onError(String endpointId, Exception e) {
        activity.setResult(MainActivity.RESULT_VERSION_CONFLICT);
        activity.finish();
    }

    @Override
    public void onShutdown() {

    }

    /**
     * Broadcasts the full game state together with the lock flag; a joiner then shows a waiting
     * overlay.
     */
    public void sendNewGame(boolean locked) {

        NearbyManager.getInstance(activity).broadcast(new NearbyEvent.GameDataFlagEvent(activity.gameManager.buildGameState(), locked));
        if(!host) {
            activity.showLoading("waiting for " + opponentName + " to start new game...");
        }

    }

    /**
     * With sender filters, only those are cleared from readyPlayers and the ping and game data
     * request go only to them; with none, all are cleared and the empty filter is passed on to
     * broadcast as is. Joiners do nothing.
     */
    public void resetReadyState(String ... filter) {

        if(host) { // only the host keeps track of ready players
            if(filter!=null && filter.length > 0) {
                for (String f : filter) {
                    readyPlayers.remove(f);
                }
            } else
                readyPlayers.clear();

            NearbyManager.getInstance(activity).broadcast(new NearbyEvent.PingEvent(), filter);
            NearbyManager.getInstance(activity).broadcast(new NearbyEvent.GameDataRequestEvent(activity.gameManager.buildGameState()), filter);
        }
    }



    public boolean isPlayer(String name) {
        for(String p : playerNames) {
            if(p.equals(name))
                return true;
        }
        return false;
    }

    /**
     * Refreshes the local controls for the given name, then broadcasts the game state.
     */
    public void onPlayerConnected(String name) {
        updatePlayerConnection(name);
        broadcastGameState();
    }

    boolean isGameStarted() {
        return gameStarted;
    }

    public boolean isHost() {
        return host;
    }

    public void broadcastGameState() {
        NearbyManager.getInstance(activity).broadcast(new NearbyEvent.GameDataEvent(activity.gameManager.buildGameState()));
    }

    /**
     * The host feeds a ResetEvent into its own onEvent, where a null sender is recorded as "me"; a
     * joiner sends it to the host.
     */
    public void sendReady() {
        if(host) {
            onEvent(new NearbyEvent.ResetEvent());
        }
        else {
            NearbyManager.getInstance(activity).sendToMaster(new NearbyEvent.ResetEvent());
        }
    }
}
