/*
 * Routes screen handling through one RootView. An implementing host supplies only getView; the
 * default methods show screens on it and read the top screen from it, and getModel returns that
 * same screen unless overridden.
 */
package ui.widget;

import app.flight.Screen;

/**
 * The screen host the engine binds screens to (runtime.HostImpl). The default methods keep the
 * screens in the host's RootView.
 */
public interface ViewHost {

	/** Shows a screen on top of the others. */
	default void setScreen(Screen s){
		getView().show(s);
	}

	/** The screen on top. */
	default Screen getCurrentScreen(){
		return getView().getCurrentScreen();
	}

	/** The root view: its size is the display size. */
	RootView getView();

	/** The screen whose idle time decides whether the engine is idle. */
	default Screen getModel(){
		return getCurrentScreen();
	}
}
