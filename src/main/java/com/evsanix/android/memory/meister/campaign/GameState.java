package com.evsanix.android.memory.meister.campaign;

import com.evsanix.android.memory.meister.AppSettings;
import com.evsanix.android.memory.meister.ai.PlayerScore;
import com.evsanix.android.memory.meister.images.LoadedImage;

// This class is for collating the parts of the game state that are sent to remote players
public class GameState {
    public LoadedImage[] states;
    public PlayerScore[] players;
    public String label;
    public PlayerProfile profile;
    public AppSettings.ImageSource phase;
}
