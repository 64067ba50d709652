/*
 * Streams a named asset from the application's AssetManager into a caller-supplied stream in 4 KB
 * chunks; AppContext must already hold the application context, or IllegalStateException is
 * thrown.
 */
package jp.melvalia.speaker.util;

import android.content.res.Resources;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * アセットファイルをコピーするクラス
 */
public final class AssetCopier {

  /**
   * アセットファイルの内容を指定されたストリームにコピーします。
   * @param name アセット名
   * @param os コピー先のストリーム
   * @throws IOException 何らかの例外が発生した際にスローされます
   */
  public static void copyAsset(@NonNull String name, @NonNull OutputStream os) throws IOException {
    Resources res = AppContext.getApplicationContext().getResources();
    // Only the asset stream is closed here; the output stream is left open and unflushed for the
    // caller.
    try (InputStream is = res.getAssets().open(name)) {
      byte[] buffer = new byte[4096];
      int num = -1;
      while ( (num = is.read(buffer)) != -1 ) {
        os.write(buffer, 0, num);
      }
    }
  }
}
