package jp.melvalia.speaker.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import jp.melvalia.speaker.util.AppContext;
import jp.melvalia.speaker.util.AppLog;

public final class UrlPlayer implements MediaPlayer.OnErrorListener {
  private final String logTag = AppLog.getTag(UrlPlayer.class);

  public final MediaPlayer player;

  /**
   * Setup errors are only logged; the instance is built and the player kept either way.
   */
  public UrlPlayer(String url) {
    MediaPlayer player = new MediaPlayer();
    player.setOnErrorListener(this);
    try {
      player.setDataSource(AppContext.getApplicationContext(), Uri.parse(url));
      player.setAudioStreamType(AudioManager.STREAM_MUSIC);
      // prepare() is synchronous and blocks the calling thread until the source is ready.
      player.prepare();
    } catch (Exception e) {
      AppLog.logThrowable(this.logTag, e, new Object[0]);
    }
    this.player = player;
  }

  /**
   * Blocks the caller until playback ends, polling every 10 ms. A player that could not be set up
   * does not start, and this returns at once.
   */
  public final void playSync() {
    try {
      this.player.start();
    } catch (IllegalStateException e) {
      AppLog.logThrowable(this.logTag, e, new Object[0]);
      return;
    }
    // 再生が終わるまで待つ
    while (this.player.isPlaying()) {
      try {
        Thread.sleep(10L);
      }
      catch (Exception e) {}
    }
  }

  @Override
  public final boolean onError(MediaPlayer mp, int what, int extra) {
    return false;
  }
}
