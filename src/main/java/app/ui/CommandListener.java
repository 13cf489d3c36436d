package app.ui;

import android.view.View;

/**
 * A form that runs commands; getView gives the android view that shows it.
 */
public interface CommandListener {
	View getView();
}
