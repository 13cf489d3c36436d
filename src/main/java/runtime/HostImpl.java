package runtime;

import ui.widget.ViewHost;

/** The engine's screen host: the shared RootView, as ViewHost's defaults do it. */
public class HostImpl implements ViewHost {
}
