/*
 * Keeps the game's options, per-size statistics and last screen size in a libGDX Preferences store
 * opened under the given title. Every setter writes one key and flushes at once, so values persist
 * without a separate save call. Getters supply defaults for missing keys. The constructor reads
 * each value and writes it back, so those defaults are stored on first run. Per-size stats use
 * keys built from a prefix plus the size number.
 */
package net.milerel.webbels.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

// persistent stats/options

class Storage {
  /**
   * While this is false, getFinish returns false whatever is stored.
   */
  public static final boolean AUTO_FINISH_ENABLED = false;

  private Preferences prefs;

  public Storage(String title) {
    prefs = Gdx.app.getPreferences(title);

    // set defaults implicitly
    setSize(getSize());
    setAnimation(getAnimation());
    setFinish(getFinish());
    setSquares(getSquares());
    // set game stats
    for (int s : Webbels.sizes) {
      setHighScore(s, getHighScore(s));
      setGamesPlayed(s, getGamesPlayed(s));
      setTotalScore(s, getTotalScore(s));
    }
    // set screen size
    setScreenHeight(getScreenHeight());
    setScreenWidth(getScreenWidth());

    flush();
  }

  /**
   * For example, key("highScore", 4) gives "highScore4".
   */
  private static String key(String prefix, int size) {
    return prefix + size;
  }

  /**
   * Searches Webbels.sizes linearly from the end; i reaches -1 only when size matches no entry.
   */
  private boolean isSizeLegal(int size) {
    int i = Webbels.sizes.length - 1;
    while (i >= 0 && size != Webbels.sizes[i]) {
      --i;
    }
    return i >= 0;
  }

  public void setSize(int size) {
    // Checked only when Java assertions are enabled; otherwise any int is stored.
    assert isSizeLegal(size);
    prefs.putInteger("size", size);
    flush();
  }
  public int getSize() {
    final int defaultSize = Webbels.sizes[0];
    int size = prefs.getInteger("size", defaultSize);
    // A stored size not in Webbels.sizes is replaced by the first size and written back, so the
    // bad value is not read again.
    if (!isSizeLegal(size)) {
      size = defaultSize;
      setSize(size);
    }
    return size;
  }

  public void setAnimation(boolean f) {
    prefs.putBoolean("animation", f);
    flush();
  }
  public boolean getAnimation() {
    return prefs.getBoolean("animation", true);
  }

  public void setFinish(boolean f) {
    prefs.putBoolean("finish", f);
    flush();
  }
  public boolean getFinish() {
    return AUTO_FINISH_ENABLED && prefs.getBoolean("finish", false);
  }

  public void setSquares(boolean f) {
    prefs.putBoolean("squares", f);
    flush();
  }
  public boolean getSquares() {
    return prefs.getBoolean("squares", false);
  }

  public void setHighScore(int size, int v) {
    prefs.putInteger(key("highScore", size), v);
    flush();
  }

  public int getHighScore(int size) {
    return prefs.getInteger(key("highScore", size), 0);
  }

  public void setGamesPlayed(int size, int v) {
    prefs.putInteger(key("gamesPlayed", size), v);
    flush();
  }

  public int getGamesPlayed(int size) {
    return prefs.getInteger(key("gamesPlayed", size), 0);
  }

  public void setTotalScore(int size, int v) {
    prefs.putInteger(key("totalScore", size), v);
    flush();
  }

  public int getTotalScore(int size) {
    return prefs.getInteger(key("totalScore", size), 0);
  }

  private boolean isOrientationLegal(String s) {
    return "none".equals(s) || "landscape".equals(s) || "portrait".equals(s);
  }

  public void setOrientation(String s) {
    assert isOrientationLegal(s);
    prefs.putString("orientation", s);
    flush();
  }
  public String getOrientation() {
    final String defaultOrientation = "none";
    String s = prefs.getString("orientation", defaultOrientation);
    // Any stored string other than the three legal ones falls back to "none" and is written back.
    if (!isOrientationLegal(s)) {
      s = defaultOrientation;
      setOrientation(s);
    }
    return s;
  }

  public void setScreenWidth(int w) {
    prefs.putInteger("screenWidth", w);
    flush();
  }
  public int getScreenWidth() {
    return prefs.getInteger("screenWidth", 400);
  }

  public void setScreenHeight(int h) {
    prefs.putInteger("screenHeight", h);
    flush();
  }
  public int getScreenHeight() {
    return prefs.getInteger("screenHeight", 640);
  }

  /**
   * Sets all three stats keys to 0 for each size. Each setter flushes, so this writes the store
   * three times per size.
   */
  public void resetStats() {
    for (int s : Webbels.sizes) {
      setTotalScore(s, 0);
      setGamesPlayed(s, 0);
      setHighScore(s, 0);
    }
  }

  private void flush() {
    prefs.flush();
  }

} // class Storage
