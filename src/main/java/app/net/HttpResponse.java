/*
 * Pairs the success flag with the parsed JSON. getJson never returns null: it builds a new empty
 * node when none is held.
 */
package app.net;

import net.JsonObject;

/** An HTTP answer: ok when the server replied 200 with JSON, which getJson returns. */
public class HttpResponse {
  public boolean ok;
  JsonObject json;

  public HttpResponse(boolean ok, JsonObject json) {
    this.ok = ok;
    this.json = json;
  }

  /** The JSON of the answer; an empty node when it failed. */
  public JsonObject getJson() {
    return json != null ? json : new JsonObject();
  }
}
