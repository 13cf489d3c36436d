/*
 * Callback a ServerApi request calls with its Response, as NoteStore.upload uses it.
 */
package net;

/** Gets the reply of a ServerApi request. */
public interface ResponseListener {
  void onResponse(Response response);
}
