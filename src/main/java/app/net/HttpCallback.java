/*
 * One-method callback that receives the finished download's answer.
 */
package app.net;

/** Gets the answer of an HTTP download (app.util.AssistService). */
public interface HttpCallback {
  void onResponse(HttpResponse response);
}
