package prefs;

import ui.widget.ListPanel;

/**
 * A menu of options shown over the map.
 */
public class OptionsPanel extends ListPanel {
}
