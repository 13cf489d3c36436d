/*
 * Holds one RootView created with the host and hands out that same instance every time.
 */
package runtime;

import ui.widget.RootView;
import ui.widget.ViewHost;

/** The engine's screen host: each engine has its own root view, so a restart leaves no old screens. */
public class HostImpl implements ViewHost {
  final RootView view = new RootView();

  public RootView getView() {
    return view;
  }
}
