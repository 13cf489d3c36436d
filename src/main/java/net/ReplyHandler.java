/*
 * Callback a track cloud request calls with its Reply.
 */
package net;

/** Gets the reply of a track cloud request. */
public interface ReplyHandler {
  void onReply(Reply reply);
}
