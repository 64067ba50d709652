/*
 * Plays sound resources through a SoundPool limited to two simultaneous streams and loads each
 * resource the first time it is requested. The first playSound call for a resource only starts an
 * asynchronous load. The completion listener then plays every entry whose sound id matches, and
 * later calls play the cached entry directly. Stream ids of successful plays collect in
 * activeStreams.
 */
package jp.melvalia.speaker.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public final class SoundPlayer {
  public final SoundPool soundPool;
  public final List<Integer> activeStreams;
  private final Context context;
  /**
   * Maps a resource id to its sound entry; an entry is added before its load finishes and is never
   * removed.
   */
  private final SparseArray<SoundEntry> loadedSounds = new SparseArray<>();

  public void playSound(int resId) {
    if (loadedSounds.indexOfKey(resId) < 0) {
      int soundId = soundPool.load(context, resId, 0);
      SoundEntry entry = new SoundEntry(soundId);
      loadedSounds.append(resId, entry);
      // Each first-time load installs a new listener that replaces the previous one; because every
      // listener scans all entries, the latest one handles every completion.
      soundPool.setOnLoadCompleteListener(new LoadListener());
    } else {
      playEntry(loadedSounds.get(resId));
    }
  }

  final void playEntry(SoundEntry entry) {
    // Loop -1 repeats until the stream is stopped, and 0 plays once; muted starts false and this
    // class never sets it.
    int loop = entry.muted ? -1 : 0;
    int streamId = soundPool.play(entry.soundId, 1.0f, 1.0f, 0, loop, 1.0f);
    if (streamId != 0) {
      // play returns 0 on failure, so only real stream ids are kept; the list grows here and is
      // never trimmed.
      activeStreams.add(streamId);
    }
  }

  private static final class SoundEntry {
    int soundId;
    boolean muted;

    SoundEntry(int soundId) {
      this.soundId = soundId;
      this.muted = false;
    }
  }

  private final class LoadListener implements SoundPool.OnLoadCompleteListener {
    @Override
    public void onLoadComplete(SoundPool pool, int soundId, int status) {
      // Status 0 means the load succeeded; failed loads never play. The pool has one listener, so
      // the entry that finished loading is looked up by its sound id.
      if (status == 0) {
        for (int i = 0; i < loadedSounds.size(); i++) {
          if (loadedSounds.valueAt(i).soundId == soundId) {
            playEntry(loadedSounds.valueAt(i));
          }
        }
      }
    }
  }

  /**
   * audioStream is passed to setUsage, so it must be an AudioAttributes usage constant, not an
   * AudioManager stream type.
   */
  public SoundPlayer(@NonNull Context context, int audioStream) {
    this.context = context;
    AudioAttributes attr = new AudioAttributes.Builder()
        .setUsage(audioStream)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build();
    soundPool = new SoundPool.Builder()
        .setAudioAttributes(attr)
        .setMaxStreams(2)
        .build();
    activeStreams = new ArrayList<>(2);
  }
}
