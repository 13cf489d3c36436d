/*
 * Clears the engine's status message and requests a repaint so that the empty line gets drawn.
 */
package text;

import game.engine.GameEngine;

/**
 * The status line, the engine's ticker text (GameEngine.showMessage/getMessage). reload, run on a
 * language change, clears the message shown, since it was made in the language before.
 */
public class Ticker {
  public static void reload() {
    GameEngine.showMessage(null);
    GameEngine.requestRepaint();
  }
}
