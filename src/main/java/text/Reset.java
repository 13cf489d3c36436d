/*
 * Hands a language change on to Ticker.reload, which clears the status line.
 */
package text;

/**
 * Resets the text on show after a change of the UI language (option LANG): the status line
 * (Ticker) is cleared, since its message was made in the language before.
 */
public class Reset {
  public static void reload() {
    Ticker.reload();
  }
}
