/*
 * Plain holder for one track cloud reply, filled once by the constructor; getJson never returns
 * null, handing out a new empty node whenever json is null.
 */
package net;

/**
 * A reply of the track cloud (util.CloudApi): success, the id the request was made with, and the
 * JSON the server sent.
 */
public class Reply {
  public boolean success;
  public long id;
  JsonObject json;

  public Reply(long id, boolean success, JsonObject json) {
    this.id = id;
    this.success = success;
    this.json = json;
  }

  /** The reply's JSON; an empty node when the request failed. */
  public JsonObject getJson() {
    return json != null ? json : new JsonObject();
  }
}
