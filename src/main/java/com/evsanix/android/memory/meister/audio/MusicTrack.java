package com.evsanix.android.memory.meister.audio;

/**
 * In SoundEffectManager, sampleId holds the sample id returned by SoundPool.load.
 */
public class MusicTrack {
  int resId;
  int sampleId;
  boolean loaded;

  MusicTrack(int resId) {
    this.resId = resId;
    loaded = false;
  }
}
