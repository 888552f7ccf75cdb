/*
 * Plays short sound effects and voice clips through a SoundPool, using one shared instance created
 * by the first getInstance call. The constructor reads the sound toggle from shared preferences;
 * when it is off, no pool is built and every play call returns at once. Otherwise each raw
 * resource in the three id arrays is loaded and mapped from its resource id to a MusicTrack that
 * holds the pool's sample id, which playSound looks up. release frees the pool and drops the
 * instance, so the next getInstance reads the preference again.
 */
package com.evsanix.android.memory.meister.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import com.evsanix.android.memory.meister.AppSettings;
import com.evsanix.android.memory.meister.R;

import java.util.HashMap;
import java.util.Map;

public class SoundEffectManager {
  static SoundEffectManager instance;

  private SoundPool soundPool;
  private AudioManager audioManager;
  private float volume;
  Map<Integer, MusicTrack> sounds;
  boolean muted;

  SoundEffectManager(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(AppSettings.preferencesFileName, Context.MODE_PRIVATE);
    // The stored value is a Toggle ordinal, and it defaults to on when the key is absent.
    AppSettings.Toggle sound = AppSettings.Toggle.values()[prefs.getInt(AppSettings.sfxKey, AppSettings.Toggle.on.ordinal())];
    muted = AppSettings.Toggle.off.equals(sound);
    Log.i("SoundEffectManager", "init  sound=" + sound);
    sounds = new HashMap<>();

    // When muted, soundPool and audioManager stay null and sounds stays empty; the muted check in
    // playSound keeps them from being used.
    if (muted) return;

    // AudioManager audio settings for adjusting the volume
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    // Effects follow the music stream's volume as a fraction of its maximum, fixed at
    // construction, e.g. index 6 of 15 gives 0.4.
    float currentVolumeIndex = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

    //Get the maximum volume
    float maxVolumeIndex = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

    //Volume (0 --> 1)
    volume = currentVolumeIndex / maxVolumeIndex;

    //Build Sound Pool
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      AudioAttributes audioAttributes = new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_GAME)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build();

      // SoundPool.Builder needs API 21, and older versions use the stream-based constructor
      // instead; both branches allow at most 5 effects playing at once.
      SoundPool.Builder spb = new SoundPool.Builder();
      spb.setAudioAttributes(audioAttributes).setMaxStreams(5);
      soundPool = spb.build();
    } else {
      soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    }

    soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
      @Override
      public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        MusicTrack track = sounds.get(sampleId);
        Log.i("SoundEffectManager", "loaded id:"+sampleId+"  sound:"+(track!= null ? track.sampleId:" not found!"));
      }
    });
    // The id arrays are instance field initializers, which run before this constructor body even
    // though they are declared below it, so they are already filled here. load returns the sample
    // id at once while the loading itself finishes later.
    for(int soundId : effectIds) {
      int sampleId = soundPool.load(context, soundId, 1);
      MusicTrack track =  new MusicTrack(soundId);
      track.sampleId = sampleId;
      sounds.put(soundId,track);
    }

    for(int soundId : niceVoiceIds) {
      int sampleId = soundPool.load(context, soundId, 1);
      MusicTrack track =  new MusicTrack(soundId);
      track.sampleId = sampleId;
      sounds.put(soundId,track);
    }

    for(int soundId : leadVoiceIds) {
      int sampleId = soundPool.load(context, soundId, 1);
      MusicTrack track =  new MusicTrack(soundId);
      track.sampleId = sampleId;
      sounds.put(soundId,track);
    }
  }

  int[] niceVoiceIds = new int[]{
          R.raw.nice_voices_effect1,
          R.raw.nice_voices_effect2,
          R.raw.nice_voices_effect3,
          R.raw.nice_voices_effect4,
          R.raw.nice_voices_effect5,
          R.raw.nice_voices_effect6,
          R.raw.nice_voices_effect7,
          R.raw.nice_voices_effect8,
          R.raw.nice_voices_effect9,
          R.raw.nice_voices_effect10,
          R.raw.nice_voices_effect11
  };

  int[] leadVoiceIds = new int[]{
          R.raw.lead_voices_effect1,
          R.raw.lead_voices_effect2,
          R.raw.lead_voices_effect3,
          R.raw.lead_voices_effect4,
          R.raw.lead_voices_effect5,
          R.raw.lead_voices_effect6,
  };

 int[] effectIds = new int[]{

   R.raw.ui_quirky3_open_main,
   R.raw.ui_quirky2_button,
   R.raw.swoosh_effect,
   R.raw.score_count_effect,
   R.raw.sound_hit,
   R.raw.applause_effect,
   R.raw.aww_effect,
 };


  public static SoundEffectManager getInstance(Context context) {
    if (instance == null) instance = new SoundEffectManager(context);
    return instance;
  }

  /**
   * Works without a live instance; after it runs, getInstance builds a new manager.
   */
  public static void release() {
    if (instance != null && instance.soundPool != null) {
      instance.soundPool.release();
      instance.sounds.clear();
    }
    instance = null;
  }

  private void playRandom(int[] ids){
    // Math.random lies in [0,1), so the index stays between 0 and length-1, e.g. 0 to 10 for the
    // eleven nice voices.
    playSound(ids[(int)(Math.random() * ids.length)]);
  }

  /**
   * Runs on a new thread so the caller is not blocked. It plays the sound the given number of
   * times, sleeping delay ms after each play including the last; an interrupt is only logged and
   * the loop goes on.
   */
  public void playRepeated(final int soundId, final int delay, final int times) {
    new Thread(){
      public void run(){
        for(int i=0; i<times;i++){
          playSound(soundId);
          try {
            Thread.sleep(delay);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
    }.start();
  }

  /**
   * Plays with chance (n-1)/n for a streak of n matched pairs, e.g. 4 gives 75%. Below 2 it never
   * plays.
   */
  public boolean maybePlayNice(int matchStreak){
    if(matchStreak < 2 )return false;
    if(Math.random() < (matchStreak - 1) / (float) matchStreak){
      playRandom(niceVoiceIds);
      return true;
    }
    return false;
  }


  public void playClick() {
    playSound(R.raw.ui_quirky2_button);
  }

  public void playSound(int soundId) {
    if (muted) return;
    // Resource ids that the constructor did not load are ignored silently.
    if (sounds.get(soundId) == null ) return;
    int sampleId = sounds.get(soundId).sampleId;

    Log.i("SoundEffectManager", "play id:"+soundId+"  sound:"+sampleId);
    // Plays at the same volume on left and right, with priority 1, no loop and normal rate 1.
    soundPool.play(sampleId, volume, volume, 1, 0, 1f);
  }

  public void playOpen() {
    playSound(R.raw.ui_quirky3_open_main);
  }

  public void playLeadVoice(){
    playRandom(leadVoiceIds);
  }

  public void playApplause(){
    playSound(R.raw.applause_effect);
  }

  public void playAww(){
    playSound(R.raw.aww_effect);
  }

  public void playHit(){
    playSound(R.raw.sound_hit);
  }
  public void playScoreCount(){
    playSound(R.raw.score_count_effect);
  }

}
