package cleanup;

import java.io.File;

import com.gpslook.android.MainActivity;

import game.engine.GameEngine;

/**
 * Removes cached files older than GameEngine.cacheTtl seconds from the app's Android cache
 * directory; run at every engine start.
 */
public class Cleaner {
  static Cleaner instance = null;

  public static synchronized Cleaner getInstance() {
    if (instance == null) {
      instance = new Cleaner();
    }
    return instance;
  }

  public void clean() {
    if (MainActivity.instance == null) {
      return;
    }
    long oldest = System.currentTimeMillis() - GameEngine.cacheTtl * 1000L;
    clean(MainActivity.instance.getCacheDir(), oldest);
  }

  void clean(File dir, long oldest) {
    File[] files = dir == null ? null : dir.listFiles();
    if (files == null) {
      return;
    }
    for (int i = 0; i < files.length; i++) {
      if (files[i].isDirectory()) {
        clean(files[i], oldest);
      } else if (files[i].lastModified() < oldest && !files[i].delete()) {
        GameEngine.logWarning("cannot delete " + files[i]);
      }
    }
  }
}
