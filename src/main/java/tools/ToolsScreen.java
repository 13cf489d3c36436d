/*
 * A dialog with one row per tool, row i labelled with text TEXTS[i]. onItemSelected lets the base
 * dialog handle the selection first, then opens the matching screen or sends the matching action
 * to the map view.
 */
package tools;

import app.flight.DialogBox;
import game.engine.GameEngine;
import notes.NoteList;
import print.PrintScreen;
import rescue.RescueScreen;
import weather.WeatherScreen;

/**
 * A list of the map's tools; choosing one opens it or switches it.
 */
public class ToolsScreen extends DialogBox {
	/**
	 * Row positions; they must follow the order of TEXTS, since a row's position picks its case.
	 */
	static final int LAYERS = 0, COORDINATES = 1, SEARCH = 2, NOTES = 3, WEATHER = 4, RESCUE = 5, PRINT = 6,
			NORTH_UP = 7, SOUND = 8;
	static final int[] TEXTS = { 1572, 699, 743, 1538, 802, 1505, 1506, 1573, 1575 };

	public ToolsScreen() {
		super(GameEngine.getText(1574));
		for (int i = 0; i < TEXTS.length; i++)
			addItem(GameEngine.getText(TEXTS[i]), Integer.valueOf(i));
	}

	@Override
	public void onItemSelected(int index, int code) {
		super.onItemSelected(index, code);
		switch (index) {
		case LAYERS:
			GameEngine.show(new LayersScreen());
			break;
		case COORDINATES:
			// These cases expect GameEngine.mapView to be set, because it is used without a check.
			GameEngine.mapView.handleAction(GameEngine.mapView.ACTION_GOTO_COORD, null);
			break;
		case SEARCH:
			GameEngine.mapView.handleAction(GameEngine.mapView.ACTION_SEARCH, null);
			break;
		case NOTES:
			GameEngine.show(NoteList.getInstance());
			break;
		case WEATHER:
			GameEngine.show(new WeatherScreen());
			break;
		case RESCUE:
			GameEngine.show(new RescueScreen());
			break;
		case PRINT:
			GameEngine.show(new PrintScreen());
			break;
		case NORTH_UP:
			GameEngine.mapView.handleAction(GameEngine.mapView.ACTION_NORTH_UP, null);
			break;
		case SOUND:
			GameEngine.mapView.handleAction(GameEngine.mapView.ACTION_SOUND, null);
			break;
		default:
			break;
		}
	}
}
