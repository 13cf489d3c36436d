/*
 * Holder for one app server reply, with every field set once by the constructor; getJson and
 * getData both give its JSON and never return null.
 */
package net;

/**
 * A reply of the app server to a ServerApi request. type is the kind of request (ServerApi's
 * TYPE_ constants), requestId the id the caller passed, success whether the server answered with
 * JSON; the JSON itself is getJson().
 */
public class Response {
  public long type;
  public long requestId;
  public boolean success;
  JsonObject json;

  public Response(long type, long requestId, boolean success, JsonObject json) {
    this.type = type;
    this.requestId = requestId;
    this.success = success;
    this.json = json;
  }

  /** The reply's JSON; an empty node when the request failed. */
  public JsonObject getJson() {
    return json != null ? json : new JsonObject();
  }

  /**
   * Same result as getJson: the stored node, or a new empty one when no JSON came.
   */
  public JsonObject getData() {
    return getJson();
  }
}
