/*
 * Plays background music through a single shared instance. Tracks are the raw resources whose
 * names begin with music_; one is picked at random, played once or twice in a row with fades, and
 * then another is picked. playNext and the MediaPlayer completion listener call each other in a
 * chain, with loopCount counting the plays left for the current track. stop ends the chain by
 * releasing the player and the timer. Volume fades run as TimerTasks on the Timer's own thread.
 */
package com.evsanix.android.memory.meister.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import com.evsanix.android.memory.meister.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MusicManager {
  /**
   * Keeps whichever context was passed to the first getInstance call.
   */
  static MusicManager instance;

  private Context context;
  Random random;

  int currentResId;
  int loopCount;
  List<MusicTrack> tracks;
  Timer timer;
  MediaPlayer player;

  private MusicManager(Context context) {
    this.context = context;
    random = new Random();
    loadTracks();
  }

  /**
   * One MediaPlayer is reused: after it is first created, each new track resets it, sets the new
   * resource and prepares it synchronously so playback can start at once. Load errors are only
   * logged, and the player is returned as it is.
   */
  private MediaPlayer loadTrack(int resId) {
    if (player == null) {
      player = MediaPlayer.create(context, currentResId);
    } else {
      try {
        player.reset();
        AssetFileDescriptor afd = context.getResources().openRawResourceFd(resId);
        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        player.prepare();
      } catch (IOException e) {
        e.printStackTrace();
        Log.e("MusicManager", "Error!", e);
      }
    }
    return player;
  }

  public static MusicManager getInstance(Context context) {
    if (instance == null) instance = new MusicManager(context);
    return instance;
  }

  /**
   * Reads the public fields of R.raw by reflection. The getInt argument is ignored
   * for static fields.
   */
  private void loadTracks() {
    final Field[] rawIds = R.raw.class.getFields();
    tracks = new ArrayList<>(rawIds.length);

    for (Field field : rawIds) {
      if (!field.getName().startsWith("music_")) continue;

      field.setAccessible(true);
      try {
        int resourceId = field.getInt(field);
        Log.i("MusicManager", "loading music: " + field.getName() + " with res id: " + resourceId);
        tracks.add(new MusicTrack(resourceId));
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }
  }

  public void playNext() {

    // stop cancels the Timer and drops it, and a cancelled Timer cannot schedule again, so a new
    // one is created here.
    if(timer == null) {
      timer = new Timer(false);
    }

    // A count at or below zero means the current track is used up; stop sets it to zero, so the
    // next call picks a fresh track.
    if (loopCount <= 0) {
      Log.i("MusicManager", "reload music because  loopCount=" + loopCount);
      currentResId = 0;
      while (currentResId == 0) {
        // An empty track list makes nextInt throw IllegalArgumentException.
        currentResId = tracks.get(random.nextInt(tracks.size())).resId;
      }
      // The chosen track plays 1 or 2 times.
      loopCount = (random.nextInt(2) + 1);
      player = loadTrack(currentResId);

      TimerTask fadeIn = new TimerTask() {
        int volume = 0;

        @Override
        public void run() {
          // Raises the volume by 5% every 100 ms, so full volume comes after 20 runs, about 2
          // seconds; the task cancels itself on the run after that.
          volume += 5;
          float volume01 = volume / 100f;
          if (volume01 <= 1f) {
            player.setVolume(volume01, volume01);
          } else
            cancel();
        }
      };
      timer.schedule(fadeIn, 0, 100);
    }else{
      Log.i("MusicManager", "skip reload loopCount=" + loopCount);
    }

    // On the last play a fade-out starts 2000 ms before the end and drops 5% every 100 ms,
    // reaching silence as the track ends; for a 60000 ms track it starts at 58000 ms.
    if (loopCount == 1) {
      TimerTask fadeOut = new TimerTask() {
        int volume = 100;

        @Override
        public void run() {
          volume -= 5;
          float volume01 = volume / 100f;
          if (volume01 >= 0f) {
            player.setVolume(volume01, volume01);
          } else
            cancel();
        }
      };
      int duration = player.getDuration();
      timer.schedule(fadeOut, duration - 2000, 100);
    }

    timer.purge();

    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        Log.i("MusicManager", "finished music  resid=" + currentResId + " loopCount=" + loopCount);
        // With loopCount 2 this leaves 1, so playNext replays the already loaded track with no
        // fade-in and schedules the fade-out.
        loopCount--;
        playNext();
      }
    });
    Log.i("MusicManager", "started music: " + currentResId + " for " + loopCount + " times!");
    player.start();
  }

  public void stop() {
    loopCount = 0;
    if (player != null) {
      player.stop();
      player.reset();
      player.release();
      player = null;
    }

    if(timer != null) {
      timer.cancel();
      timer.purge();
      timer = null;
    }
  }

  public boolean isPlaying() {
    return player != null && player.isPlaying();
  }
}
