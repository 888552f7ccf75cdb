package com.evsanix.android.memory.meister.audio;

/**
 * In SoundEffectManager, streamId holds the sample id returned by SoundPool.load.
 */
public class MusicTrack {
  int resId;
  int streamId;
  boolean loaded;

  MusicTrack(int resId) {
    this.resId = resId;
    this.streamId = streamId;
    loaded = false;
  }
}
