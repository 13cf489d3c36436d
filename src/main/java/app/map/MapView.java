/*
 * Runs the main map screen: a panel that hosts the map renderer (MapConfig), lays floating icon
 * buttons around it, and turns taps, drags, swipes, keys, wheel and pinch input into map moves,
 * menus and screens. initialize builds the MapConfig, the buttons and the menus in one pass and
 * then sets initialized, and paint, onUpdate, onDragUpdate, onDoubleTap and onKeyPress return
 * early until it has. Layout runs in two passes. layoutChildren stacks the bottom bar, flight info
 * and track panel up from the bottom edge and stores their total height in reservedHeight.
 * layoutButtons then places the two button columns in the height that is left. Floating button
 * taps all arrive in onAction, menu ids go through handleAction, and requestRefresh only sets a
 * flag that onUpdate turns into one rebuild of the compact-mode bottom bar.
 */
package app.map;

import java.util.Hashtable;
import java.util.Vector;

import achievements.AchievementPanel;
import app.device.DeviceState;
import app.devices.BluetoothScreen;
import app.devices.DeviceSettingsScreen;
import app.gps.BluetoothGpsModule;
import app.gps.GpsMenu;
import receivers.GpsSource;
import app.search.SearchWindow;
import app.ui.Graphics;
import app.ui.Image;
import audio.AudioState;
import events.EventBus;
import fence.FenceLayer;
import game.engine.GameEngine;
import game.engine.GeoPoint;
import geom.Shape;
import layers.GpsLayer;
import layers.Layer;
import measure.MeasureItem;
import measure.MeasureLine;
import media.ResultCallback;
import nav.Navigator;
import net.JsonObject;
import net.Response;
import net.ResponseListener;
import notes.LocationScreen;
import notes.Note;
import notes.NoteEditor;
import notes.NoteList;
import notes.NoteStore;
import notice.NoticeItem;
import prefs.DiagnosticsPanel;
import prefs.NetworkPanel;
import prefs.OptionsPanel;
import print.PrintScreen;
import records.Waypoint;
import results.ResultScreen;
import rescue.RescueScreen;
import services.AutoTrackService;
import services.Services;
import shapes.AreaShape;
import shapes.CircleShape;
import shapes.PolygonShape;
import social.SocialPanel;
import startup.Warmup;
import tools.AccountScreen;
import tools.LayersScreen;
import tools.SettingsScreen;
import tools.ToolsScreen;
import tools.TrackInfoPanel;
import app.device2.DeviceListPage;
import la.DeviceRepository;
import track.Track;
import track.WaypointScreen;
import tracks.TrackListScreen;
import ui.dialog.Dialogs;
import ui.dialog.InputDialog;
import ui.dialog.InputListener;
import ui.dialog.MenuItemFactory;
import ui.dialog.MessageCenter;
import location.StateCallback;
import ui.input.ZoomListener;
import ui.panel.BannerPanel;
import ui.panel.BottomBar;
import app.flight.FlightInfoPanel;
import app.flight.ItemList;
import app.flight.ItemContent;
import app.flight.ModalPanel;
import ui.panel.OptionPopup;
import app.flight.Screen;
import ui.prompt.DialogListener;
import ui.widget.ActionListener;
import ui.widget.Button2;
import ui.widget.Button3;
import ui.widget.Component;
import ui.widget.ListPanel;
import ui.widget.Overlay;
import ui.widget.PanelView;
import map.MapCanvas;
import ui.widget.Skin;
import util.Format;
import util.Ids;
import util.KeyCodes;
import util.Point;
import util.PrefUtils;
import util.Rect;
import util.ServerApi;
import util.TimeFormat;
import voice.VoiceManager;
import app.gps.TrackManager;
import runtime.ConfigListener;
import terrain.AltitudeLookup;
import weather.WeatherScreen;

/**
 * Main map view panel showing the map with overlay controls
 */
public class MapView extends PanelView implements Screen, StateCallback, ResponseListener, ZoomListener, EventBus.Listener, VoiceManager.Listener, ConfigListener {

	/**
	 * Action ids that key the iconLoader menu items and select the branch in handleAction. Some of
	 * these values also appear as bare literals elsewhere: 23 in fillMenu equals ACTION_SETTINGS,
	 * 10 equals ACTION_ONLINE, and case 33 in handleAction equals ACTION_TRACK_NEW.
	 */
	public final int ACTION_CONNECT = 0;
	public final int ACTION_TRACK = 1;
	public final int ACTION_ZOOM_IN = 2;
	public final int ACTION_ZOOM_OUT = 3;
	public final int ACTION_NORTH_UP = 4;
	public final int ACTION_MARK = 5;
	public final int ACTION_SAVE_WAYPOINT = 6;
	public final int ACTION_ONLINE = 10;
	public final int ACTION_TRACK_LIST = 20;
	public final int ACTION_CHAT = 21;
	public final int ACTION_SEARCH = 22;
	public final int ACTION_SETTINGS = 23;
	public final int ACTION_GOTO_COORD = 24;
	public final int ACTION_CONFIG = 26;
	public final int ACTION_LAYERS = 27;
	public final int ACTION_SOUND = 28;
	public final int ACTION_TRACK_EDIT = 30;
	public final int ACTION_MEASURE_POINT = 31;
	public final int ACTION_COORD = 32;
	public final int ACTION_TRACK_NEW = 33;
	public final int ACTION_DOWNLOAD_TRACKS = 34;
	public final int ACTION_ADD_WAYPOINT = 35;
	public final int ACTION_SETTINGS_MENU = 36;
	public final int ACTION_SYSTEM = 40;
	public final int ACTION_TOOLS = 46;
	public final int ACTION_BLUETOOTH_MODE = 490;
	public final int ACTION_MAP_SCALE = 50;
	public final int ACTION_52 = 52;
	public final int ACTION_54 = 54;
	public final int ACTION_55 = 55;
	public final int ACTION_56 = 56;
	public final int ACTION_DISTANCE = 57;
	public final int ACTION_WEATHER = 58;
	public final int ACTION_GPS_STATUS = 59;
	public final int ACTION_DOWNLOAD_MAP = 701;
	public final int ACTION_PRINT = 702;
	public final int ACTION_TRACKS = 703;
	public final int ACTION_704 = 704;
	public final int ACTION_705 = 705;
	public final int ACTION_RESCUE = 706;
	public final int ACTION_MULTIMEDIA = 707;
	public final int ACTION_PHOTO = 708;
	public final int ACTION_709 = 709;
	public final int ACTION_80 = 80;
	public final int ACTION_TRACE = 81;
	public final int ACTION_VOICE = 82;
	final int ACTION_100 = 100;
	final int ACTION_101 = 101;

	public int frameCounter = 0;
	/**
	 * Menu items for the list menus. initialize fills the ones it uses from iconLoader, keyed by
	 * the action ids above, and onAction matches a tapped Component against these fields by
	 * identity.
	 */
	Button3 spareButton1 = null;
	Button3 previousButton = null;
	Button3 settingsButton = null;
	Button3 locateButton = null;
	Button3 coordButton = null;
	Button3 nextButton = null;
	Button3 downloadButton = null;
	Button3 refreshButton = null;
	Button3 clearButton = null;
	Button3 rescueButton = null;
	Button3 spareButton2 = null;
	Button3 printerButton = null;
	Button3 extraButton = null;
	Button3 spareButton3 = null;
	Button3 traceButton = null;
	public Button3 layersButton = null;
	Button3 searchButton = null;
	Button3 rulesButton = null;
	Button3 weatherButton = null;
	Button3 distanceButton = null;
	Button3 toolsButton = null;
	Button3 spareButton4 = null;
	Button3 spareButton5 = null;
	Button3 systemButton = null;
	Button3 mmButton = null;
	Button3 photoButton = null;
	Button3 configButton = null;
	Button3 spareButton6 = null;
	Button3 noopButton = null;
	Button3 chatButton = null;
	Button3 settingsMenuButton = null;
	Button3 dialogsButton = null;
	Button3 trackListButton = null;
	Button3 searchItemButton = null;
	Button3 emptyButton = null;
	Button3 carButton = null;
	Button3 spareButton7 = null;
	Button3 sendButton = null;
	Button3 sendButton2 = null;
	Button3 spareButton8 = null;
	Button3 gpsButton = null;
	Button3 quitButton = null;
	public int idleTime = 3000;
	private ListPanel rootPanel = null;
	private ListPanel layersPanel = null;
	Image mapIcon = null;
	boolean touchMode = true;
	boolean autoRefresh = false;
	long lastRedraw = 0L;
	/**
	 * Floating icon buttons drawn over the map. Most are made by createButton or createIconButton,
	 * which also add them to panelButtons, so mode changes and setButtonsVisible reach them.
	 */
	public Button2 statusButton = null;
	Button2 backButton = null;
	Button2 sceneModeButton = null;// car or hiking
	Button2 reloadButton = null;
	Button2 zoomInButton = null;
	Button2 zoomOutButton = null;
	public Button2 layersButton2 = null;
	Button2 settingButton = null;
	Button2 bluetoothButton = null;
	Button2 gpsButton2 = null;
	Button2 toolsButton2 = null;
	Button2 spareBtn1 = null;
	Button2 spareBtn2 = null;
	Button2 anchorButton = null;
	Button2 startRecButton = null;
	Button2 noteButton = null;
	Button2 saveButton = null;
	Button2 tracksButton = null;
	Button2 searchButton2 = null;
	Button2 searchTabButton = null;
	Button2 compassButton = null;
	Button2 mmToggle = null;
	Button2 photoToggle = null;
	Button2 weatherButton2 = null;
	Button2 distanceButton2 = null;
	Button2 cleanButton = null;
	Button2 traceButton2 = null;
	Button2 spareBtn3 = null;
	Button2 chatButton2 = null;
	VoiceIndicator voiceIndicator = null;
	BottomBar bottomPanel = null;
	public Button2 dashboardButton = null;
	Button2 toolbarButton = null;
	FlightInfoPanel flightInfo = null;
	/**
	 * Created eagerly, so it is never null. layoutChildren reserves height for it only while it is
	 * shown, and onUpdate hides it whenever the selected layer is not a Track.
	 */
	TrackInfoPanel layerPanel = new TrackInfoPanel();

	ModalPanel dialogPanel = null;
	/**
	 * Cached by getModalPanel and rebuilt there once it has been destroyed.
	 */
	ModalPanel messagesPanel = null;
	/**
	 * Cleared once in initialize, right after GameEngine.onFirstLayout. isSetupDone reads it, and
	 * relayout does not lay out children or buttons while it is still true.
	 */
	boolean firstRun = true;
	private MapConfig mapConfig = null;
	/**
	 * The screen most recently opened from the map. The back button brings it to the front again.
	 * It is dropped when it is destroyed or no longer has a root.
	 */
	private Screen activeScreen = null;
	/**
	 * onUpdate drops this once the menu is destroyed and then repositions the buttons.
	 */
	private OptionsPanel contextMenu = null;
	/**
	 * Device list page kept between taps of the trace buttons and replaced only after it has been
	 * destroyed.
	 */
	private DeviceListPage tracePage = null;

	/**
	 * Set only near the end of initialize. Input and paint handlers check it so that nothing
	 * touches mapConfig before it exists.
	 */
	boolean initialized = false;
	boolean inSetup = false;

	/**
	 * Parallel arrays: modeNames[i] pairs with modeValues[i], so "anchor" goes with 21.
	 */
	String[] modeNames = new String[] { "bottom_up", "right_left", "anchor" };
	int[] modeValues = new int[] { 3, 2, 21 };

	/**
	 * -1 means no mode is pending. While it holds any other value, a tap on statusButton does
	 * nothing.
	 */
	int pendingMode = -1;
	Image photoIcon = null;
	Image mmIcon = null;
	Image bluetoothIcon = null;
	Image bluetoothRecIcon = null;
	Image bluetoothAltIcon = null;
	public MenuItemFactory iconLoader = new MenuItemFactory();
	ItemList itemList = null;
	/**
	 * Every button made by createButton or createIconButton. setTrackButton, setTrafficButton and
	 * setZoomButtons remove buttons from it, which takes them out of bulk show and hide.
	 */
	Vector<Button2> panelButtons = new Vector<>();
	/**
	 * Makes connectIfNeeded run only once per view, whether it is triggered from initialize or
	 * from the first qualifying refresh.
	 */
	boolean startupDone = false;
	boolean layoutEnabled = true;
	/**
	 * Pointer position at the last touch-down. onDragEnd measures swipes against it when touchMode
	 * is off.
	 */
	int touchDownX = -1;
	int touchDownY = -1;
	/**
	 * Set by requestRefresh and consumed by onUpdate. It is volatile because requests may be
	 * posted from threads other than the one running updates.
	 */
	volatile boolean refreshPending = false;
	/**
	 * Time of the last wheel event. It is updated on every event, so onScroll throttles on the gap
	 * between successive events, not between zoom steps.
	 */
	long lastWheelTime = 0L;
	/**
	 * The shown state applied to panelButtons. areButtonsVisible reads it when MBHM2 is neither 0
	 * nor 2.
	 */
	public boolean buttonsVisible = true;

	/**
	 * Registers this view with GameEngine as the map view and as a zoom and general listener. It
	 * subscribes to VIEW_OPENED and LOGIN before publishing LOGIN. onMessage acts on LOGIN only
	 * once isSetupDone is true, and initialize itself shows any message still pending when it
	 * finishes.
	 */
	public MapView() {
		opaque = true;
		GameEngine.setMapView(this);
		setFlag(32, true);
		GameEngine.addZoomListener(this);
		EventBus.getInstance().subscribe("VIEW_OPENED", this);
		EventBus.getInstance().subscribe("LOGIN", this);
		EventBus.getInstance().publish("LOGIN", null);
		GameEngine.addListener(this);
	}

	/**
	 * Apply current MBHM2 mode to all panel buttons (used in setup and after mode change)
	 */
	public void applyModeToAll() {
		// An MBHM2 value of 0 means edge-aligned buttons; any other value turns edge alignment
		// off. Every registered button is also made visible again, so hidden buttons reappear
		// after a mode change. mapConfig mirrors both flags, so initialize must already have
		// created it.
		boolean alignEdge = GameEngine.getIntSetting("MBHM2", 0) == 0;
		buttonsVisible = true;
		for (int i = 0; i < panelButtons.size(); i++) {
			Button2 b = panelButtons.get(i);
			b.alignEdge = alignEdge;
			b.setDisplayed(buttonsVisible);
		}
		MapConfig config = this.mapConfig;
		config.showControls = true;
		config.edgeAligned = alignEdge;
	}

	/**
	 * Connects the receiver when it is closed and either CONNECT_WITH_LAUNCH is 1 (the default) or
	 * a live track file from an earlier run still exists. The connect is posted 5000 ms later on
	 * the main thread. The runnable checks isOpen again because the receiver may have opened
	 * during the delay.
	 */
	void connectIfNeeded() {
		if (!GameEngine.getGpsManager().isOpen()
				&& (GameEngine.getIntSetting("CONNECT_WITH_LAUNCH", 1) == 1
						|| GameEngine.getTrackManager().exists(GameEngine.gpsInfo.getLiveTrackName()))) {
			GameEngine.mainThread.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!GameEngine.getGpsManager().isOpen()) {
						GameEngine.getGpsManager().connect();
					}
				}
			}, 5000);
		}
		// Separately from the connect, an existing live track that is not running is resumed with
		// restoreRecording.
		if (GameEngine.getTrackManager().exists(GameEngine.gpsInfo.getLiveTrackName())
				&& !GameEngine.getTrackManager().isRunning()) {
			GameEngine.getTrackManager().restoreRecording();
		}
	}

	/**
	 * Back is shown only when the engine is not busy and the root holds more than one primary
	 * view; in every other case it is hidden. The early returns skip setVisible when the button
	 * already has the wanted state, so only a real change reaches it. The method does nothing
	 * before initialize or without a backButton.
	 */
	void updateBackButton() {
		if (initialized && backButton != null) {
			if (!GameEngine.isBusy()) {
				if (getRoot().getPrimaryViewNum() > 1) {
					if (!backButton.isVisible())
						backButton.setVisible(true);
					return;
				} else if (!backButton.isVisible()) {
					return;
				}
			} else if (!backButton.isVisible()) {
				return;
			}
			backButton.setVisible(false);
		}
	}

	@Override
	public boolean acceptsPoint(int x, int y) {
		return super.acceptsPoint(x, y);
	}

	/**
	 * Runs on every paint. Focus decides whether the status and toolbar buttons show, and an
	 * activeScreen that has been destroyed is forgotten. In pick mode the status and zoom buttons
	 * are disabled and activeScreen is cleared, which also lets setActiveScreen schedule a bottom
	 * bar rebuild in compact mode.
	 */
	void updateButtonStates() {
		if (isFocused()) {
			if (statusButton != null)
				statusButton.setVisible(true);
			if (reloadButton != null)
				reloadButton.setVisible(true);
			Overlay overlay = activeScreen;
			if (overlay != null && overlay.isDestroyed())
				activeScreen = null;
			if (toolbarButton != null)
				toolbarButton.setVisible(true);
		} else {
			if (statusButton != null)
				statusButton.setVisible(false);
			if (toolbarButton != null)
				toolbarButton.setVisible(false);
		}

		if (mapConfig.isPickMode()) {
			statusButton.enabled = false;
			if (zoomInButton != null)
				zoomInButton.enabled = false;
			if (zoomOutButton != null)
				zoomOutButton.enabled = false;
			setActiveScreen(null);
		} else {
			statusButton.enabled = true;
			if (zoomInButton != null)
				zoomInButton.enabled = true;
			if (zoomOutButton != null)
				zoomOutButton.enabled = true;
		}
	}

	@Override
	public boolean isDismissable() {
		return true;
	}

	@Override
	public void onStateChanged(int state) {
		// A receiver state change schedules a bottom bar rebuild and repositions the buttons.
		// Repositioning also refreshes the gps button icon through updateGpsButtons.
		requestRefresh();
		layoutButtons();
	}

	/**
	 * Appends chat (only when SSC is 0), then go-to-coordinate, rescue, weather and download-map.
	 * Ids that iconLoader does not hold are skipped by addIfAvailable.
	 */
	void addModeItems(Button3 i) {
		if (GameEngine.getIntSetting("SSC", 1) == 0) {
			addIfAvailable(i, ACTION_CHAT, false);
		}
		addIfAvailable(i, ACTION_COORD, false);
		addIfAvailable(i, ACTION_RESCUE, false);
		addIfAvailable(i, ACTION_WEATHER, false);// weather
		addIfAvailable(i, ACTION_DOWNLOAD_MAP, false);
	}

	@Override
	public void onAxisEvent(int keyCode, int x, int y) {
		// Only key codes 32 and 48 zoom. A positive y zooms out; zero or a negative y zooms in.
		if (keyCode == 32 || keyCode == 48) {
			if (y > 0) {
				mapConfig.zoomOut();
			} else {
				mapConfig.zoomIn();
			}
		}
	}

	/**
	 * Builds a hidden icon button 7 line spacings square (70 by 70 when lineSpacing is 10) and
	 * sets its edge alignment from MBHM2. It then appends the button to panelButtons. Callers
	 * still have to attach it and make it visible.
	 */
	Button2 createButton(String icon, int alignment) {
		Button2 b = new Button2(-1L);
		int lh = GameEngine.lineSpacing;
		b.setIcon(icon, lh * 7, lh * 7);
		b.setAlignment(alignment);
		b.setVisible(false);
		b.alignEdge = GameEngine.getIntSetting("MBHM2", 0) == 0;
		panelButtons.addElement(b);
		return b;
	}

	@Override
	public void onAxisRelease(int keyCode, int x, int y) {
	}

	/**
	 * Same as createButton, but the caller supplies an image that is already scaled instead of an
	 * icon path.
	 */
	Button2 createIconButton(Image image, int alignment) {
		Button2 b = new Button2(-1L);
		b.setImage(image);
		b.setAlignment(alignment);
		b.setVisible(false);
		b.alignEdge = GameEngine.getIntSetting("MBHM2", 0) == 0;
		panelButtons.addElement(b);
		return b;
	}

	@Override
	public void onRepaintRequest(int key) {
		this.invalidate();
	}

	/**
	 * Rebuilds the root menu from scratch on each call: settings (id 23), tracks, the online item
	 * (id 10, which needs isStarted and is left out in small mode), the mode items, and quit last.
	 */
	public void fillMenu() {
		Button3 i = rootPanel.getRootItem();
		i.clear();
		addIfAvailable(i, 23, false);
		addIfAvailable(i, ACTION_TRACKS, false);
		if (!GameEngine.isSmallMode())
			addIfAvailable(i, 10, true);
		addModeItems(i);
		i.add(quitButton);
	}

	@Override
	public void paint(Graphics g) {
		// Errors while drawing the map are reported and swallowed, so the voice indicator below is
		// still drawn.
		try {
			if (!initialized) {
				return;
			}
			updateButtonStates();
			mapConfig.paint(g, true);
		} catch (Exception e) {
			GameEngine.reportError(-1129, e);
		}

		// The indicator shows a microphone while recording. While playing it shows a play icon,
		// with the speaker's name right-aligned so that the text ends at the icon's left edge.
		// With neither, nothing more is drawn.
		PanelView indicator = this.voiceIndicator;
		if (indicator != null && !indicator.hidden) {
			Image img;
			if (VoiceManager.getInstance().isRecording()) {
				img = GameEngine.getImage("/res/images/buttons/microphone_runing.png");
			} else if (VoiceManager.getInstance().isPlaying()) {
				img = GameEngine.getImage("/res/images/voice_play.png");
				g.setFont(GameEngine.defaultFont);
				g.setColor(0x5A9ACE);
				g.setShadowColor(GameEngine.display.isDark() ? 0x80FFFFFF : 0x80000000);
				g.drawText(VoiceManager.getInstance().speaker, indicator.bounds.centerX() - img.getWidth() / 2,
						indicator.bounds.centerY(), Graphics.RIGHT | Graphics.VCENTER, 0.0F, true, GameEngine.lineSpacing / 2);
			} else {
				return;
			}
			g.drawImage(img, indicator.bounds.centerX(), indicator.bounds.centerY(), Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * On confirm, resets the track recorder and schedules a bottom bar rebuild so its buttons
	 * reflect the reset. Cancel only shows a toast.
	 */
	void showResetDialog() {
		Dialogs.confirm(GameEngine.getText(43), GameEngine.getText(1513), 0, 5000, new DialogListener() {
			@Override
			public void onOpen() {
			}

			@Override
			public void onConfirm() {
				GameEngine.toast(GameEngine.getText(682));
				GameEngine.getTrackManager().getRecorder().reset();
				MapView.this.requestRefresh();
			}

			@Override
			public void onCancel() {
				GameEngine.toast(GameEngine.gpsInfo.getCancelText());
			}
		}, GameEngine.getText(423));
	}

	/**
	 * Fills the tools context menu. Several entries appear exactly when the matching floating
	 * button is switched off. The trace item appears while traceButton2 is hidden. The system item
	 * appears when SSSB is 0. Multimedia and photo appear during a live recording whose SSLWB or
	 * SSLPB is 0, which is when updateGpsButtons hides those toggles.
	 */
	public void addMenuItems(Button3 i) {
		addIfAvailable(i, ACTION_TRACKS, false);// tracks
		addIfAvailable(i, 13, false);// search tabs
		if (!traceButton2.isVisible())
			addIfAvailable(i, ACTION_TRACE, false);// devices
		addIfAvailable(i, ACTION_WEATHER, false);// weather
		if (GameEngine.getIntSetting("SSC", 1) == 0) {
			addIfAvailable(i, ACTION_CHAT, false);// chat
		}
		addIfAvailable(i, ACTION_COORD, false);// goto
		addIfAvailable(i, ACTION_RESCUE, false);// rescue
		addIfAvailable(i, ACTION_DOWNLOAD_MAP, false);// download map
		if (GameEngine.getIntSetting("SSSB", 1) == 0)
			addIfAvailable(i, ACTION_SYSTEM, false);
		if (VoiceManager.getInstance().isEnabled()) {
			addIfAvailable(i, ACTION_VOICE, false);
		}
		if (GameEngine.getTrackManager().isRunning()) {
			if (GameEngine.getIntSetting("SSLWB", 1) == 0)
				addIfAvailable(i, ACTION_MULTIMEDIA, false);
			if (GameEngine.getIntSetting("SSLPB", 1) == 0)
				addIfAvailable(i, ACTION_PHOTO, false);
		}
		i.add(quitButton);
	}

	/**
	 * Rebuilds the compact-mode bottom bar from the current state, and does nothing outside
	 * compactUi or without a map or bar. A Track being edited supplies its own edit menu, which
	 * replaces everything else. If that menu is empty, the bar stays cleared and no relayout runs.
	 */
	public void updateSideMenu() {
		if (!GameEngine.compactUi || GameEngine.getMap() == null) {
			return;
		}
		if (this.bottomPanel == null) {
			return;
		}
		bottomPanel.clear();
		Layer selectedLayer = GameEngine.getMap().getSelectedLayer();
		if (selectedLayer instanceof Track) {
			Track editing = (Track) selectedLayer;
			if (editing.isEditing()) {
				ListPanel p = editing.getEditMenu();
				if (p != null && p.getRootItem().count() > 0) {
					bottomPanel.setMenu(p);
					relayout();
				}
				return;
			}
		}
		// State is read once, here. simWay (TCPV enabled while a live track runs) suppresses the
		// navigation and recording buttons below.
		boolean routeMode = mapConfig.isRouteMode();
		boolean liveMode = mapConfig.isLiveMode();
		boolean traceMode = mapConfig.isTraceMode();
		boolean liveRunning = GameEngine.getTrackManager().isRunning();
		boolean rec = mapConfig.isRecording();
		boolean simWay = isTcpvEnabled() && liveRunning;
		// With a screen open from the map, the bar offers only back. That button runs the same
		// path as the floating back button.
		if (this.activeScreen != null) {
			bottomPanel.addButton(GameEngine.getText(131), "/res/images/buttons/back.png", false, new ActionListener() {
				@Override
				public void onAction(Component c) {
					MapView.this.onAction(MapView.this.backButton);
					MapView.this.requestRefresh();
				}
			});
		} else if (!GameEngine.getMap().isEditMode()) {
			Layer layer = GameEngine.getMap().getSelectedLayer();
			// While the map is recording outside simWay, the bar gets a button that calls
			// Navigator.stop. When live mode has no live track running, a simulate button is added
			// before it.
			if (rec && !simWay) {
				if (!liveRunning && liveMode)
					bottomPanel.addButton(GameEngine.getText(598), "/res/images/buttons/simulate_nav.png", false, new ActionListener() {
						@Override
						public void onAction(Component c) {
							// Each listener reads the selected layer again when tapped, because
							// the selection can change after the bar was built.
							Layer layer = GameEngine.getMap().getSelectedLayer();
							if (layer instanceof Track) {
								((Track) layer).simulate();
							}
						}
					});
				bottomPanel.addButton(GameEngine.getText(599), "/res/images/buttons/stop.png", false, new ActionListener() {
					@Override
					public void onAction(Component c) {
						Navigator.getInstance().stop();
					}
				});
			}
			if (layer instanceof Track) {
				Track track = (Track) layer;
				// An unsaved track (no remotePath) gets save. A saved track in route mode, outside
				// trace mode and not recording, gets navigate.
				if (track.remotePath == null) {
					bottomPanel.addButton(GameEngine.getText(688), "/res/skin/save.png", false, new ActionListener() {
						@Override
						public void onAction(Component c) {
							Layer layer = GameEngine.getMap().getSelectedLayer();
							if (layer instanceof Track) {
								((Track) layer).save();
							}
						}
					});
				} else if (routeMode && !traceMode && !rec) {
					bottomPanel.addButton(GameEngine.getText(606), "/res/images/buttons/navigate.png", false, new ActionListener() {
						@Override
						public void onAction(Component c) {
							Layer layer = GameEngine.getMap().getSelectedLayer();
							if (layer instanceof Track) {
								((Track) layer).navigate();
							}
						}
					});
				}

				// a saved track can be shared
				if (track.remotePath != null && !rec && !liveRunning) {
					Button2 share = bottomPanel.addButton(GameEngine.getText(614), "/res/skin/share.png", false, null);
					share.addMenuItem(new Button3(-1L, GameEngine.getText(1517), null, new ActionListener() {
						@Override
						public void onAction(Component c) {
							try {
								Layer layer = GameEngine.getMap().getSelectedLayer();
								if (layer instanceof Track) {
									String path = ((Track) layer).remotePath;
									// The id is remotePath without its first 7 and last 4
									// characters. A path shorter than 11 characters throws here,
									// and the catch logs the exception.
									String uuid = path.substring(7, path.length() - 4);
									String shareId = GameEngine.getTrackManager().encodeShareId(uuid, 0);
									GameEngine.application.dispatch("share:" + GameEngine.getServerUrl() + shareId);
								}
							} catch (Exception e) {
								GameEngine.logError(e);
							}
						}
					}));
					share.addMenuItem(new Button3(-1L, GameEngine.getText(1463), null, new ActionListener() {
						@Override
						public void onAction(Component c) {
							try {
								Layer layer = GameEngine.getMap().getSelectedLayer();
								if (layer instanceof Track) {
									Track track = (Track) layer;
									// The second share entry sends the server URL followed by the
									// full remotePath.
									String url = GameEngine.getServerUrl() + track.remotePath;
									GameEngine.application.dispatch("share:" + url);
								}
							} catch (Exception e) {
							}
						}
					}));
					// Edit is offered for saved tracks only while neither the map nor a live track
					// is recording.
					if (!rec && !liveRunning) {
						bottomPanel.addButton(GameEngine.gpsInfo.getEditLabel(), "/res/images/editS.png", false, new ActionListener() {
							@Override
							public void onAction(Component c) {
								Layer layer = GameEngine.getMap().getSelectedLayer();
								if (layer instanceof Track) {
									((Track) layer).edit();
								}
							}
						});
					}
				}
			}
			// Recording controls need an open receiver. During a live recording outside simWay the
			// bar offers reset, pause/resume and stop. With no live recording and canRecord set,
			// it offers start instead.
			if (GameEngine.getGpsManager().isOpen()) {
				if (liveRunning) {
					if (!simWay) {
						TrackManager trackManager = GameEngine.getTrackManager();
						if (trackManager.isRunning()) {
							bottomPanel.addButton(GameEngine.getText(689), "/res/images/buttons/plus.png", false, new ActionListener() {
								@Override
								public void onAction(Component c) {
									MapView.this.showResetDialog();
								}
							});
							// Colour, label and icon follow the paused state: a paused track shows
							// a reddish start button, a running one a greenish pause button.
							// Either way the tap goes to confirmStopRecording, which asks before
							// switching.
							bottomPanel.addColoredButton(GameEngine.getText(trackManager.isPaused() ? 960 : 649),
									trackManager.isPaused() ? 0xFF8080 : 0x80FF80,
									trackManager.isPaused() ? "/res/images/buttons/start.png" : "/res/images/buttons/pause.png",
									false, new ActionListener() {
								@Override
								public void onAction(Component c) {
									MapView.this.confirmStopRecording();
								}
							});
							// Stop goes through showRenameDialog, which stops the recording and
							// renames the track in one step.
							bottomPanel.addButton(GameEngine.getText(690), "/res/images/buttons/stop.png", false, new ActionListener() {
								@Override
								public void onAction(Component c) {
									MapView.this.showRenameDialog();
								}
							});
						}
					}
				} else if (GameEngine.canRecord) {
					bottomPanel.addColoredButton(GameEngine.getText(686), 0xFFFFFF, "/res/images/buttons/start_rec.png", false,
							new ActionListener() {
						@Override
						public void onAction(Component c) {
							MapView.this.confirmRecord();
						}
					});
				}
			}
		} else {
			// In map edit mode the bar holds three buttons that call collapse, simulate and expand
			// on the selected track.
			bottomPanel.addButton(GameEngine.getText(602), "/res/images/buttons/zoom_out.png", false, new ActionListener() {
				@Override
				public void onAction(Component c) {
					Layer layer = GameEngine.getMap().getSelectedLayer();
					if (layer instanceof Track) {
						((Track) layer).collapse();
					}
				}
			});
			bottomPanel.addButton(GameEngine.getText(687), "/res/images/buttons/stop.png", false, new ActionListener() {
				@Override
				public void onAction(Component c) {
					Layer layer = GameEngine.getMap().getSelectedLayer();
					if (layer instanceof Track) {
						((Track) layer).simulate();
					}
				}
			});
			bottomPanel.addButton(GameEngine.getText(601), "/res/images/buttons/zoom_in.png", false, new ActionListener() {
				@Override
				public void onAction(Component c) {
					Layer layer = GameEngine.getMap().getSelectedLayer();
					if (layer instanceof Track) {
						((Track) layer).expand();
					}
				}
			});
		}
		// Relayout lets layoutChildren pick up a bar height that changes with the item count (zero
		// when empty).
		relayout();
	}

	@Override
	public void onResize(int x, int y) {
		// The base class resizes first, then onSizeChanged relays out and invalidates, then the
		// layout is committed.
		super.onResize(x, y);
		onSizeChanged(x, y);
		commitLayout();
	}

	/**
	 * True only when the notice list exists and already holds an item under that sender title.
	 */
	boolean isDialogShown(String str) {
		ItemList list = itemList;
		return list != null && list.containsItem(str);
	}

	/**
	 * Builds the messages panel lazily with three tabs, the first one selected. It is rebuilt once
	 * destroyed, so a closed panel is never shown again.
	 */
	public ModalPanel getModalPanel() {
		PanelView panel = this.messagesPanel;
		if (panel == null || panel.isDestroyed()) {
			ModalPanel modal = new ModalPanel(GameEngine.getText(712));
			this.messagesPanel = modal;
			modal.closable = false;
			modal.scrollable = false;
			modal.addTab(GameEngine.getText(114), AchievementPanel.create(), true);
			this.messagesPanel.addTab(GameEngine.getText(713), new SocialPanel(null), false);
			this.messagesPanel.addTab(GameEngine.getText(1524), new DiagnosticsPanel(), false);
		}
		return this.messagesPanel;
	}

	@Override
	public void onUpdate() {
		// Runs every update tick. After initialize it advances the map, drops stale screens and
		// menus, consumes refresh requests and hides the track panel when it no longer fits the
		// selection.
		super.onUpdate();
		if (!initialized) {
			return;
		}
		mapConfig.update();
		// A screen without a root has been closed from elsewhere, so it is cleared here. Clearing
		// it also schedules a bar rebuild in compact mode.
		Screen screen = this.activeScreen;
		if (screen != null && screen instanceof PanelView && ((PanelView) screen).getRoot() == null) {
			setActiveScreen(null);
		}
		PanelView menu = this.contextMenu;
		if (menu != null && menu.isDestroyed()) {
			contextMenu = null;
			layoutButtons();
		}
		// Any number of requestRefresh calls between ticks collapse into one updateSideMenu. The
		// flag is cleared before the rebuild, so a request made during the rebuild is kept for the
		// next tick.
		if (refreshPending) {
			refreshPending = false;
			updateSideMenu();
		}
		if (layerPanel.isShown() && !(GameEngine.getMap().getSelectedLayer() instanceof Track)) {
			layerPanel.hide();
		}
	}

	/**
	 * Height the track panel takes plus 3 line spacings while the panel is attached to this view,
	 * otherwise 0. A panel 166 high with lineSpacing 10 gives 196.
	 */
	public int getSideOffset() {
		if (layerPanel.getParentView() == this) {
			return layerPanel.bounds.height + GameEngine.lineSpacing * 3;
		}
		return 0;
	}

	public ListPanel getRootPanel() {
		return rootPanel;
	}

	@Override
	public void relayout() {
		// Children and buttons are laid out only after setup. mapConfig is resized and moved only
		// when its size differs from this view's, so repeated calls with the same size leave it
		// alone.
		if (isSetupDone()) {
			layoutChildren();
			layoutButtons();
		}
		MapConfig config = this.mapConfig;
		if (config != null && (config.getBounds().width != bounds.width
				|| this.mapConfig.getBounds().height != bounds.height)) {
			mapConfig.setSize(bounds.width, bounds.height);
			mapConfig.setLocation(bounds.x, bounds.y);
		}
	}

	public boolean isFocused() {
		return GameEngine.viewManager.getFocusView() == this;
	}

	public boolean isSetupDone() {
		return !firstRun;
	}

	/**
	 * MBHM2 0 shows buttons unless the engine is idle, and 2 always shows them. Any other value
	 * follows buttonsVisible, which double tap toggles in mode 1.
	 */
	public boolean areButtonsVisible() {
		int mode = GameEngine.getIntSetting("MBHM2", 0);
		if (mode == 0) {
			return !GameEngine.isIdle();
		}
		if (mode == 2) {
			return true;
		}
		return buttonsVisible;
	}

	/**
	 * Needs flightInfo, which exists only after initialize has attached it.
	 */
	public boolean isTcpvEnabled() {
		return flightInfo.getTcpvEnabled();
	}

	/**
	 * Opens the receiver when it is closed. When it is open, turns following on if it was off.
	 * This method never disconnects.
	 */
	void toggleConnection() {
		if (!GameEngine.getGpsManager().isOpen()) {
			GameEngine.getGpsManager().connect();
		} else if (!GameEngine.getMap().isFollowing()) {
			GameEngine.getMap().setFollowing(true);
		}
	}

	public void refreshLayout() {
		relayout();
	}

	@Override
	public void onMessage(String msgName, Object payload) {
		// VIEW_OPENED re-evaluates the back button. LOGIN shows the pending banner only for the
		// active map view, after setup, and only when a message is pending.
		if ("VIEW_OPENED".equals(msgName)) {
			updateBackButton();
		} else if ("LOGIN".equals(msgName) && GameEngine.mapView == this && isSetupDone() && GameEngine.account.pendingMessage != null) {
			showPendingDialog();
		}
	}

	public void onLayoutChange() {
		relayout();
	}

	public void onSettingsChanged() {
		layoutButtons();
	}

	public void onDataChanged() {
		relayout();
	}

	/**
	 * Stacks panels up from the bottom edge. Example with height 800 and lineSpacing 10, in
	 * compact mode with bar items: bar 80, leaving 720. A flight info span of 60 leaves 660. The
	 * track panel, shown with no live track running, takes 660/4 + 1 = 166, leaving a map height
	 * of 494 and a reservedHeight of 306.
	 */
	void layoutChildren() {
		int h = bounds.height;
		int barHeight = 0;
		if (GameEngine.compactUi) {
			BottomBar bar = this.bottomPanel;
			if (bar != null) {
				if (bar.getItemCount() != 0) {
					barHeight = GameEngine.lineSpacing * 8;
				}
				// With no items the bar gets zero height at the bottom edge, so it takes no map
				// space.
				bottomPanel.setBounds(bounds.x, bounds.y + bounds.height - barHeight, bounds.width, barHeight);
			}
		}
		int mapHeight = h - barHeight;
		if (this.flightInfo != null) {
			// Flight info sits directly above the bar and takes its full row span.
			int infoHeight = flightInfo.getRowSpan();
			mapHeight -= infoHeight;
			flightInfo.setBounds(bounds.x, bounds.y + mapHeight, bounds.width, infoHeight);
		}
		if (this.layerPanel != null && layerPanel.isShown()) {
			int panelHeight;
			// The track panel takes an eighth of the remaining height while a live track runs
			// alongside flight info, otherwise a quarter. One more pixel is added after the
			// division.
			if (this.flightInfo != null && GameEngine.getTrackManager().isRunning()) {
				panelHeight = mapHeight / 8;
			} else {
				panelHeight = mapHeight / 4;
			}
			panelHeight++;
			mapHeight -= panelHeight;
			layerPanel.setBounds(bounds.x, bounds.y + mapHeight, bounds.width, panelHeight);
		}
		// A banner shown before the map had its size (the pending message at start) follows it.
		for (int i = 0; i < children.size(); i++) {
			if (children.elementAt(i) instanceof BannerPanel) {
				children.elementAt(i).setBounds(bounds.x, bounds.y + bounds.height - GameEngine.lineSpacing * 6,
						bounds.width, GameEngine.lineSpacing * 6);
			}
		}
		// layoutButtons subtracts this from the view height to get the area the buttons may use.
		reservedHeight = h - mapHeight;
		if (mapConfig != null) {
			mapConfig.setViewHeight(mapHeight);
		}
	}

	/**
	 * Places the right column (settings, layers, search, chat, trace, back), then the tools, gps
	 * and zoom buttons, then the left column and the bottom-left buttons. The positions are
	 * derived from lineSpacing, topInset and the height left by layoutChildren.
	 */
	public void layoutButtons() {
		int width = bounds.width;
		// horizontal shift of the side buttons
		int sideOffset = GameEngine.getIntSetting("SCP", 0) * GameEngine.lineSpacing * 4;
		int mapHeight = bounds.height - reservedHeight;
		updateGpsButtons();
		// In Bluetooth mode, the recording icon shows when the module state is connected or in
		// mode 1 while its status is not 3. Otherwise the plain icon shows. Other receiver types
		// get the greyscale icon.
		if (bluetoothButton != null) {
			Image icon;
			if (GameEngine.getGpsManager().isBluetooth()) {
				GpsSource device = GameEngine.getGpsManager().getDevice(null);
				if (device != null && ((BluetoothGpsModule) device).state != null) {
					DeviceState state = ((BluetoothGpsModule) device).state;
					if ((state.connected || state.mode == 1) && state.status != 3) {
						icon = bluetoothRecIcon;
					} else {
						icon = bluetoothIcon;
					}
				} else {
					icon = bluetoothIcon;
				}
			} else {
				icon = bluetoothAltIcon;
			}
			bluetoothButton.setImage(icon);
		}

		// p is a button's side (7 line spacings), and each slot adds one line spacing of gap.
		// Worked example with lineSpacing 10, bounds.y 0, topInset 0, a map height of 1000 and a
		// small font 20 high: p 70, topOffset 50, available 1000 − 50 − 30 = 920.
		int bindSpacing = GameEngine.lineSpacing;
		int p = bindSpacing * 7;
		int topOffset = bindSpacing * 5 + topInset;
		int left = bindSpacing * 7 + bounds.x + sideOffset;
		int right = bounds.x + bounds.width - bindSpacing / 2 - sideOffset;
		int available = mapHeight - topOffset - GameEngine.smallFont.getHeight() * 3 / 2;
		// The voice indicator shows only when voice is enabled and SSPT is 1. It becomes a square
		// 14 line spacings wide, centred horizontally, with its centre at three quarters of the
		// map height.
		if (this.voiceIndicator != null) {
			if (VoiceManager.getInstance().isEnabled()) {
				boolean showPt = GameEngine.getIntSetting("SSPT", 0) == 1;
				this.voiceIndicator.setShown(showPt);
				if (showPt) {
					int lh = GameEngine.lineSpacing;
					voiceIndicator.setBounds(bounds.centerX() - lh * 7, bounds.y + mapHeight * 3 / 4 - lh * 7,
							lh * 7 * 2, lh * 7 * 2);
				}
			} else {
				this.voiceIndicator.setShown(false);
			}
		}

		// settings, layers and chat become null when their setting is 0. A null takes no slot in
		// the column, so the buttons below it move up.
		Button2 settings = GameEngine.getIntSetting("SSSB", 1) == 1 ? settingButton : null;
		Button2 layers = GameEngine.getIntSetting("SSLB", 1) == 1 ? layersButton2 : null;
		Button2 search = searchButton2;
		DeviceRepository registry = (DeviceRepository) GameEngine.getDisplayHelper().find(DeviceRepository.class);
		Hashtable<Integer, DeviceStatus> entries;
		Button2 trace;
		// The trace button is shown only while the DeviceRepository exists and holds at least
		// one entry.
		if (registry != null && (entries = registry.devices) != null && entries.size() > 0) {
			trace = this.traceButton2;
		} else {
			trace = null;
		}
		Button2 chat = GameEngine.getIntSetting("SSC", 1) == 1 ? chatButton2 : null;
		Button2 distance = this.distanceButton2;
		Button2[] buttons = { settings, layers, search, chat, trace, backButton };
		// a button switched off (by its setting, or trace with no entries) is hidden, not left in place
		for (Button2 b : new Button2[] { settingButton, layersButton2, chatButton2, traceButton2 })
			if (b != null)
				b.setVisible(b == settings || b == layers || b == chat || b == trace);
		// Each present button moves y down by p + lineSpacing. hbtnSpacing sums the same amounts,
		// then drops the final gap. With four buttons: 4 × 80 = 320, minus 10 gives 310.
		int y = bounds.y + topOffset;
		int hbtnSpacing = 0;
		for (int i = 0; i < 6; i++) {
			Button2 b = buttons[i];
			if (b != null) {
				b.setPosition(right, y);
				int lh = GameEngine.lineSpacing;
				y += p + lh;
				hbtnSpacing += lh + p;
			}
		}
		if (hbtnSpacing != 0) {
			hbtnSpacing -= GameEngine.lineSpacing;
		}
		// With SSZB 1, the gps slot (p + 2 lines), zoom-in slot (p + 1 line) and zoom-out (p) need
		// 3p + 3 lines = 240. With SSZB 0 only the gps button's p is reserved.
		int zoomSpace = (GameEngine.getIntSetting("SSZB", 1) == 1 ? p * 2 + GameEngine.lineSpacing * 3 : 0) + p;
		// Continuing the example: rest = 920 − 240 − 310 = 370, and restSpace = 370 − 20 − 70 =
		// 280.
		int rest = available - zoomSpace - hbtnSpacing;
		int lh = GameEngine.lineSpacing;
		int restSpace = rest - lh * 2 - p - 0;
		int gap;
		// When space runs short, the reserve shrinks to p (gps only) if freeing the zoom pair is
		// enough, otherwise to 0. With room to spare, a 2-line gap is kept under the stack. In the
		// example, 280 ≥ 20 gives a gap of 20.
		if (restSpace < 0) {
			if (restSpace + (p * 2 + lh * 3) < 0) {
				zoomSpace = 0;
				gap = 0;
			} else {
				gap = 0;
				zoomSpace = p;
			}
		} else {
			gap = restSpace >= lh * 2 ? lh * 2 : 0;
		}
		// Example: bottom = 0 + 50 + 920 − 20 = 950, and zoomY = 950 − 240 = 710.
		int top = bounds.y;
		int bottom = top + topOffset + available - gap;
		int zoomY = bottom - zoomSpace;
		// The tools button sits midway between the end of the right column and the start of the
		// zoom stack. Example: (50 + 310 + 710)/2 − 70 = 465, so it is placed at 465 + 35 = 500.
		int toolsY = (top + topOffset + hbtnSpacing + zoomY) / 2 - p;
		if (toolsButton2 != null) {
			toolsButton2.setPosition(right, toolsY + p / 2);
		}
		if (gpsButton2 != null) {
			// gps, zoom-in and zoom-out stack downward from zoomY. Each is shown only while its
			// bottom edge stays within bottom, otherwise hidden. Example: gps at 710, zoom-in at
			// 800, zoom-out at 880, which fits because 950 ≤ 950.
			if (zoomY + p <= bottom) {
				gpsButton2.setVisible(true);
				gpsButton2.setPosition(right, zoomY);
				zoomY += GameEngine.lineSpacing * 2 + p;
			} else {
				gpsButton2.setVisible(false);
			}
		}
		if (zoomInButton != null) {
			if (zoomY + p <= bottom) {
				zoomInButton.setVisible(true);
				zoomInButton.setPosition(right, zoomY);
				zoomY += GameEngine.lineSpacing + p;
			} else {
				zoomInButton.setVisible(false);
			}
		}
		if (zoomOutButton != null) {
			if (zoomY + p <= bottom) {
				zoomOutButton.setVisible(true);
				zoomOutButton.setPosition(right, zoomY);
			} else {
				zoomOutButton.setVisible(false);
			}
		}

		// The left column starts one slot below topOffset: 50 + 70 + 10 = 130 in the example.
		int leftY = bounds.y + topOffset + p + GameEngine.lineSpacing;
		Button2 scene = GameEngine.getIntSetting("SSSMB", 0) == 1 ? sceneModeButton : null;
		Button2 clean = GameEngine.getIntSetting("SSCB", 0) == 1 ? cleanButton : null;
		Button2 mm = mmToggle != null && GameEngine.getIntSetting("SSLWB", 1) == 1 ? mmToggle : null;
		Button2 photo = photoToggle != null && GameEngine.getIntSetting("SSLPB", 1) == 1 ? photoToggle : null;
		// Left column, starting one row below the top offset. A null entry takes no slot.
		Button2[] buttons2 = { GameEngine.getIntSetting("SSB", 1) == 1 ? bluetoothButton : null, scene, clean, distance,
				weatherButton2, compassButton, photo, mm };
		// Bluetooth visibility follows SSB, since a null first entry means the setting hides it.
		if (bluetoothButton != null)
			bluetoothButton.setVisible(buttons2[0] != null);
		for (int i = 0; i < 8; i++) {
			Button2 b = buttons2[i];
			if (b != null) {
				b.setPosition(left, leftY);
				leftY += GameEngine.lineSpacing + p;
			}
		}
		// Example: the dashboard sits at 880, the start-record button at 950 in the horizontal
		// centre, and the anchor one slot above the dashboard at 800.
		int bottomY = bottom - p;
		if (this.dashboardButton != null) {
			dashboardButton.setPosition(left, bottomY);
		}
		if (this.startRecButton != null) {
			startRecButton.setPosition(bounds.x + bounds.width / 2, bottomY + p);
		}
		if (this.anchorButton != null) {
			anchorButton.setPosition(left, bottomY - p - GameEngine.lineSpacing);
		}
		// The GPS status label is centred between the two columns, level with their tops.
		if (statusButton != null) {
			statusButton.setPosition(bounds.centerX(), bounds.y + topOffset);
		}
	}

	/**
	 * Layout failures are reported instead of thrown, so a resize never propagates an exception to
	 * the caller.
	 */
	void onSizeChanged(int x, int y) {
		try {
			relayout();
			invalidate();
		} catch (Exception e) {
			GameEngine.reportErrorLevel(0, e, 0);
		}
	}

	@Override
	public void refresh() {
		// The first refresh after login, or before the engine has started, runs connectIfNeeded,
		// but only after initialize and only once.
		updateBackButton();
		if ((GameEngine.account.isLoggedIn() || !GameEngine.isStarted()) && initialized && !startupDone) {
			startupDone = true;
			connectIfNeeded();
		}
		super.refresh();
	}

	/**
	 * A null or destroyed screen clears activeScreen. In compact mode either case schedules a bar
	 * rebuild, so back appears or disappears there. Only setting a screen also re-evaluates the
	 * floating back button.
	 */
	public void setActiveScreen(Screen a) {
		if (a != null && !a.isDestroyed()) {
			this.activeScreen = a;
			if (GameEngine.compactUi) {
				requestRefresh();
			}
			updateBackButton();
			return;
		}
		this.activeScreen = null;
		if (GameEngine.compactUi) {
			requestRefresh();
		}
	}

	/**
	 * Stores DTCPV as 1 or 0, updates the flight info, and relays out so the layout picks up the
	 * flight info's current row span.
	 */
	public void setTcpvEnabled(boolean t) {
		GameEngine.setOption("DTCPV", t ? 1 : 0);
		flightInfo.setTcpvEnabled(t);
		relayout();
	}

	@Override
	public void cancel() {
	}

	@Override
	public void close() {
	}

	@Override
	public boolean onDrop(int x, int y) {
		return mapConfig.handleDrop(x, y);
	}

	/**
	 * Affects only buttons currently in panelButtons; buttons removed by the setTrackButton and
	 * setTrafficButton toggles stay hidden.
	 */
	public void setButtonsVisible(boolean b) {
		this.buttonsVisible = b;
		for (int i = 0; i < panelButtons.size(); i++) {
			panelButtons.get(i).setVisible(b);
		}
		mapConfig.showControls = b;
	}

	@Override
	public void destroy() {
		// Unsubscribes from voice, preference and bus events and stops GPS tracking. It then
		// blocks the calling thread for one second, and an interruption during that wait is
		// ignored.
		VoiceManager.getInstance().removeListener(this);
		PrefUtils.removeListener(this);
		EventBus.getInstance().unsubscribe("VIEW_OPENED", this);
		EventBus.getInstance().unsubscribe("LOGIN", this);
		GameEngine.getGpsManager().stopTracking();
		try {
			Thread.sleep(1000L);
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onDragUpdate(int x, int y) {
		// In touch mode drags pan the map. Drags are consumed either way, so they do not reach
		// views beneath.
		if (!initialized) {
			return true;
		}
		if (touchMode) {
			mapConfig.drag(x, y);
		}
		return true;
	}

	/**
	 * Showing the clean button puts it back in panelButtons, without duplicating it. Hiding it
	 * removes it, so bulk show calls leave it hidden. In MBHM2 mode 1 every remaining button is
	 * then shown again, and the columns are repositioned.
	 */
	public void setTrackButton(boolean visible) {
		Button2 clean = this.cleanButton;
		if (clean != null) {
			clean.setVisible(visible);
			if (visible) {
				if (!this.panelButtons.contains(this.cleanButton))
					this.panelButtons.add(this.cleanButton);
			} else {
				this.panelButtons.remove(this.cleanButton);
			}
		}
		if (GameEngine.getIntSetting("MBHM2", 0) == 1) {
			applyModeToAll();
		}
		layoutButtons();
	}

	@Override
	public boolean onDragEnd(int x, int y) {
		// Outside touch mode, a drag is read as a swipe along its dominant axis, with ties counted
		// as horizontal, past a 2 × touchSlop threshold. With touchSlop 8, moving down more than
		// 16 px zooms out and moving up more than 16 px zooms in. Moving right toggles the overlay
		// and moving left toggles sound_enable.
		if (touchMode) {
			this.mapConfig.dragEnd(x, y);
			return true;
		}
		if (getFocusedView() == this) {
			if (Math.abs(y - touchDownY) > Math.abs(x - touchDownX)) {
				if (y - touchDownY > GameEngine.touchSlop * 2) {
					this.mapConfig.zoomOut();
				} else if (y + GameEngine.touchSlop * 2 < touchDownY) {
					this.mapConfig.zoomIn();
				}
			} else {
				if (x > GameEngine.touchSlop * 2 + touchDownX) {
					mapConfig.setOverlayVisible(!mapConfig.isOverlayVisible());
				} else if (x + GameEngine.touchSlop * 2 < touchDownX) {
					// swipe left toggles sound
					if (PrefUtils.getInt("sound_enable", 1) == 1) {
						GameEngine.setOption("sound_enable", 0);
					} else {
						GameEngine.setOption("sound_enable", 1);
					}
				}
			}
		}
		return true;
	}

	/**
	 * Opens the root menu over the whole view, rebuilt fresh each time. Its root alignment follows
	 * whether a skin is loaded.
	 */
	public void showDefaultMenu() {
		if (GameEngine.skin == null) {
			rootPanel.rootAlign = 0;
		} else {
			rootPanel.rootAlign = 1;
		}
		rootPanel.setLayout(0);
		fillMenu();
		rootPanel.setArea(bounds);
		rootPanel.show(this);
	}

	@Override
	public boolean onDoubleTap(int x, int y) {
		if (!initialized) {
			return true;
		}
		invalidate();
		if (GameEngine.viewManager.getFocusView() != this) {
			getRoot().bringToFront(this);
			GameEngine.viewManager.setSubViewFocus(this);
		}
		if (!mapConfig.hitButtons(x, y) && !mapConfig.isPickMode()) {
			// Without touch mode the map centres on the tapped point and stops following. In touch
			// mode, a tap within 2 line spacings of the map centre (20 px with lineSpacing 10)
			// opens the point menu exactly at the centre. Elsewhere, in MBHM2 mode 1, the tap
			// toggles the buttons.
			if (!touchMode) {
				Point p = mapConfig.screenToMap(x, y);
				mapConfig.moveTo(p.x, p.y);
				mapConfig.stopFollowing();
			} else {
				Rect r = mapConfig.getBounds();
				if (Math.abs(x - r.x - r.width / 2) <= GameEngine.lineSpacing * 2
						&& Math.abs(y - r.y - r.height / 2) <= GameEngine.lineSpacing * 2) {
					MapPointMenu menu = new MapPointMenu();
					x = r.x + r.width / 2;
					y = r.height / 2 + r.y;
					menu.showAt(x, y);
				} else if (GameEngine.getIntSetting("MBHM2", 0) == 1) {
					setButtonsVisible(!buttonsVisible);
				}
			}
		}
		if (bounds.contains(x, y)) {
			return true;
		}
		return false;
	}

	/**
	 * Same as showDefaultMenu, but the menu is laid out as a popup anchored at the given point and
	 * alignment.
	 */
	public void showMenuAt(int x, int y, int alignment) {
		if (GameEngine.skin == null) {
			rootPanel.rootAlign = 0;
		} else {
			rootPanel.rootAlign = 1;
		}
		rootPanel.setLayout(1);
		rootPanel.setAnchor(alignment);
		fillMenu();
		rootPanel.setOrigin(x, y);
		rootPanel.show(this);
	}

	@Override
	public int getIdleTime() {
		return idleTime;
	}

	@Override
	public boolean onPointerMove(int x, int y) {
		super.onPointerMove(x, y);
		mapConfig.pointerMove(x, y);
		return true;
	}

	@Override
	public void onSettingChanged(String key, String value) {
		if (key.equals("DTCPV")) {
			boolean t = Integer.parseInt(value) == 1;
			flightInfo.setTcpvEnabled(t);
		} else if (!key.equals("CRCI") && !key.equals("SSLWB") && !key.equals("SSLPB") && !key.equals("SSPT")) {
			if (key.equals("SCP")) {
				layoutButtons();
			}
			return;
		}
		relayout();
	}

	/**
	 * Same list handling as setTrackButton, applied to the scene mode button.
	 */
	public void setTrafficButton(boolean visible) {
		Button2 scene = sceneModeButton;
		if (scene != null) {
			scene.setVisible(visible);
			if (visible) {
				if (!this.panelButtons.contains(sceneModeButton))
					this.panelButtons.add(sceneModeButton);
			} else {
				this.panelButtons.remove(sceneModeButton);
			}
		}
		if (GameEngine.getIntSetting("MBHM2", 0) == 1) {
			this.applyModeToAll();
		}
		layoutButtons();
	}

	@Override
	public boolean onKeyPress(int key) {
		try {
			if (!initialized) {
				return true;
			}
			invalidate();
			if (key == KeyCodes.MENU) {
				showDefaultMenu();
			} else if (key == KeyCodes.BACK) {
				onAction(backButton);
			} else if (key == KeyCodes.SELECT) {
				invalidate();
				if (!mapConfig.hitButtons(getWidth() / 2, getHeight() / 2) && !mapConfig.isPickMode()) {
					new MapPointMenu().showAt(getWidth() / 2, getHeight() / 2);
				}
			} else if (key == KeyCodes.ZOOM_IN || key == KeyCodes.VOLUME_UP) {
				mapConfig.zoomIn();
			} else if (key == KeyCodes.ZOOM_OUT || key == KeyCodes.VOLUME_DOWN) {
				mapConfig.zoomOut();
			} else if (key == KeyCodes.UP) {
				// In pick mode the arrow keys are remapped: up hides the overlay, down shows it,
				// left zooms in and right zooms out. Otherwise each arrow stops following before
				// panning.
				if (mapConfig.isPickMode()) {
					mapConfig.setOverlayVisible(false);
				} else {
					mapConfig.stopFollowing();
					mapConfig.panUp();
				}
			} else if (key == KeyCodes.DOWN) {
				if (mapConfig.isPickMode()) {
					mapConfig.setOverlayVisible(true);
				} else {
					mapConfig.stopFollowing();
					mapConfig.panDown();
				}
			} else if (key == KeyCodes.LEFT) {
				if (mapConfig.isPickMode()) {
					mapConfig.zoomIn();
				} else {
					mapConfig.stopFollowing();
					mapConfig.panLeft();
				}
			} else if (key == KeyCodes.RIGHT) {
				if (mapConfig.isPickMode()) {
					mapConfig.zoomOut();
				} else {
					mapConfig.stopFollowing();
					mapConfig.panRight();
				}
			} else if (key == KeyCodes.SEND || key == 1015) {
				if (!GameEngine.getTrackManager().isRunning() && !GameEngine.getMap().isRecording()) {
					return true;
				}
				((AutoTrackService) Services.getInstance().get("ATS")).announce(false);
			} else if (key == KeyCodes.END) {
				if (!GameEngine.getTrackManager().isRunning() && !GameEngine.getMap().isRecording()) {
					return true;
				}
				((AutoTrackService) Services.getInstance().get("ATS")).cycle();
			} else if (key == KeyCodes.CLEAR) {
				mapConfig.handleKey(key);
			}
		} catch (Exception e) {
			GameEngine.reportError(-1130, e);
		}
		return true;
	}

	/**
	 * The banner is added on the topmost layer as a strip 6 line spacings high along the bottom
	 * edge. layoutChildren keeps it there after resizes.
	 */
	public void showBanner(String msg, ActionListener l) {
		PanelView b = new BannerPanel(msg, 30000, l);
		this.addChild(b, true, Integer.MAX_VALUE);
		b.setBounds(bounds.x, bounds.y + bounds.height - GameEngine.lineSpacing * 6, bounds.width,
				GameEngine.lineSpacing * 6);
	}

	@Override
	public void onShow() {
		super.onShow();
	}

	/**
	 * Unlike showMenuAt, this fills the tools items from addMenuItems and attaches the panel to
	 * this view instead of showing it.
	 */
	public void showContextMenu(int x, int y, int alignment) {
		rootPanel.rootAlign = 1;
		rootPanel.setLayout(1);
		rootPanel.setAnchor(alignment);
		Button3 i = rootPanel.getRootItem();
		i.clear();
		addMenuItems(i);
		rootPanel.setOrigin(x, y);
		attach(rootPanel, true);
	}

	@Override
	public boolean onTouchDown(int x, int y) {
		// Recorded on every touch, even outside touch mode, because onDragEnd needs the start
		// point to measure swipes.
		touchDownX = x;
		touchDownY = y;
		if (touchMode) {
			mapConfig.press(x, y);
		}
		return true;
	}

	public void setAutoRefresh(boolean a) {
		this.autoRefresh = a;
	}

	@Override
	public boolean onTouchFocus(int x, int y) {
		if (this.getFocusedView() != this) {
			GameEngine.viewManager.setSubViewFocus(this);
		} else {
			if (mapConfig.tapAt(x, y)) {
				return true;
			}
			if (!mapConfig.isPickMode()) {
				new MapPointMenu().showAt(x, y);
			}
		}
		return true;
	}

	/**
	 * Opens the measure popup offset from the dashboard button by one line spacing across and four
	 * down.
	 */
	public void showMeasureMenu() {
		Button2 b = this.dashboardButton;
		int lh = GameEngine.lineSpacing;
		showPopupMenu(b.posX + lh, b.posY + lh * 4, 4);
	}

	/**
	 * An empty popup is never shown. The track panel is hidden instead and a toast explains.
	 */
	public void showPopupMenu(int x, int y, int alignment) {
		ListPanel menu = new ListPanel();
		menu.setListener(this);
		Button3 i = menu.getRootItem();
		addContextItems(i);
		if (i.count() > 0) {
			menu.setLayout(1);
			menu.setOrigin(x, y);
			menu.setAnchor(alignment);
			menu.show(this);
		} else {
			layerPanel.hide();
			GameEngine.toast(GameEngine.getText(693));
		}
	}

	@Override
	public void onAction(Component b) {
		// Dispatches by identity. Branches that only assign a go on to GameEngine.show(a) at the
		// end; every other branch returns on its own. A null component returns after the
		// invalidate.
		invalidate();
		if (b == null) {
			return;
		}
		if (b == zoomInButton) {
			mapConfig.zoomIn();
			return;
		}
		Screen a;
		// Without media permission the tap only requests it and shows a toast.
		if (b == bluetoothButton) {
			// Without media permission, permission is requested and the tap ends.
			// ensureBluetoothEnabled receives a runnable that opens device settings later when it
			// cannot proceed now.
			if (!GameEngine.media.hasPermission()) {
				GameEngine.media.requestPermission(null);
				GameEngine.toast(GameEngine.getText(1518));
				return;
			}
			if (!BluetoothScreen.ensureBluetoothEnabled(new Runnable() {
				@Override
				public void run() {
					GameEngine.show(new DeviceSettingsScreen());
				}
			}))
				return;
			// Reached only when ensureBluetoothEnabled returned true. Otherwise its runnable opens
			// the settings later.
			a = new DeviceSettingsScreen();
		} else if (b == layersButton2 || b == toolsButton) {
			toggleTools();
			return;
		} else if (b == gpsButton2) {
			// With the receiver closed, the GPS connect menu opens 7 line spacings left of the
			// button. With it open, the GPS layer's own menu opens at the same spot.
			if (!GameEngine.getGpsManager().isOpen()) {
				GpsMenu.show(gpsButton2.getLeft() - GameEngine.lineSpacing * 7, gpsButton2.getBottom(), 6);
				return;
			}
			if (GameEngine.getGpsManager().getGpsLayer() != null) {
				GameEngine.getGpsManager().getGpsLayer().showMenu(gpsButton2.getLeft() - GameEngine.lineSpacing * 7,
						gpsButton2.getBottom(), 6);
			}
			return;
		} else if (b == zoomOutButton) {
			mapConfig.zoomOut();
			return;
		} else if (b == statusButton) {
			// Ignored in pick and edit mode, and while a mode is pending.
			if (!GameEngine.getMap().isPickMode() && !GameEngine.getMap().isEditMode()) {
				if (pendingMode != -1) {
					return;
				}
				showDefaultMenu();
			}
			return;
		} else if (b == locateButton || b == compassButton) {
			mapConfig.resetRotation();
			mapConfig.setFollowing(true);
			return;
		} else if (b == mmToggle || b == mmButton) {
			GameEngine.media.openMultimedia();
			return;
		} else if (b == photoToggle || b == photoButton) {
			GameEngine.media.openCamera();
			return;
		} else if (b == anchorButton) {
			// A waypoint needs an open receiver with a fix; otherwise a toast is shown.
			if (GameEngine.getGpsManager().isOpen() && GameEngine.getGpsManager().hasFix()) {
				handleAction(ACTION_SAVE_WAYPOINT, GameEngine.getGpsManager().getPosition());
				return;
			}
			GameEngine.toast(GameEngine.getText(696));
			return;
		} else if (b == startRecButton) {
			confirmRecord();
			return;
		} else if (b == noteButton) {
			// A fix is cloned so the screen gets its own copy. Without a fix, the map centre is
			// used.
			GeoPoint position = GameEngine.getGpsManager().isOpen() && GameEngine.getGpsManager().hasFix()
					? GameEngine.getGpsManager().getPosition().clone()
					: mapConfig.getCenter();
			GameEngine.show(new LocationScreen(position));
			return;
		} else if (b == saveButton) {
			// The file name is fixed before capture and captured by the callback, so the note
			// refers to the same file the photo was written to.
			final String fileName = Ids.newFileName();
			ResultCallback callback = new ResultCallback() {
				@Override
				public void onResult(boolean ok) {
					// A cancelled or failed capture leaves no photo, so no note is made.
					if (!ok) {
						return;
					}
					try {
						GeoPoint position;
						if (GameEngine.getGpsManager().isOpen() && GameEngine.getGpsManager().hasFix()) {
							position = GameEngine.getGpsManager().getPosition().clone();
						} else {
							position = MapView.this.mapConfig.getCenter();
						}
						Note n = new Note();
						n.type = 0;
						n.fileName = fileName;
						n.title = GameEngine.getText(1521) + TimeFormat.format(System.currentTimeMillis(), "m.d H:i:s") + ")";
						n.location = position;
						// During a live track the note travels as a waypoint through the track
						// manager. Otherwise it is stored locally and then uploaded.
						if (GameEngine.getTrackManager().isRunning()) {
							Waypoint r = new Waypoint();
							r.setNote(n);
							GameEngine.getTrackManager().sendWaypoint(r);
						} else {
							n.location = position;
							NoteStore.getInstance().save(n, null);
							NoteStore.getInstance().upload(n);
						}
					} catch (Exception e) {
						GameEngine.reportError(-2060, e);
					}
				}
			};
			GameEngine.media.capturePhoto(GameEngine.getServerUrl() + "photos/" + fileName + ".dat", callback);
			return;
		} else if (b == reloadButton || b == refreshButton) {
			getRoot().reload();
			return;
		} else if (b == dashboardButton) {
			showMeasureMenu();
			return;
		} else if (b == sceneModeButton) {
			int msg;
			// Scene mode flips between 2 and 0, and any value other than 2 counts as 0. The icon
			// shows the new mode and SMN stores it.
			if (GameEngine.sceneMode == 2) {
				int lh = GameEngine.lineSpacing;
				sceneModeButton.setIcon("/res/images/buttons/scene_mode_car.png", lh * 7, lh * 7);
				GameEngine.setOption("SMN", 0);
				GameEngine.sceneMode = 0;
				msg = 697;
			} else {
				int lh = GameEngine.lineSpacing;
				sceneModeButton.setIcon("/res/images/buttons/scene_mode_hiking.png", lh * 7, lh * 7);
				GameEngine.setOption("SMN", 2);
				GameEngine.sceneMode = 2;
				msg = 698;
			}
			GameEngine.toast(GameEngine.getText(msg));
			return;
		} else if (b == backButton) {
			// Back tries in order: the remembered screen, then the screen below this one, then
			// turning following back on, and finally the menu at the view centre.
			Overlay active = this.activeScreen;
			if (active != null) {
				if (!active.isDestroyed())
					getRoot().bringToFront((PanelView) this.activeScreen);
				setActiveScreen(null);
			} else {
				Screen below = getRoot().findBelow(this);
				if (below != null) {
					getRoot().bringToFront((PanelView) below);
				} else if (GameEngine.getGpsManager().isOpen() && !GameEngine.getMap().isFollowing()) {
					GameEngine.getMap().setFollowing(true);
				} else {
					Rect r = bounds;
					showMenuAt(r.x + r.width / 2, r.y + r.height / 2, 5);
				}
			}
			return;
		} else if (b == gpsButton) {
			toggleConnection();
			return;
		} else if (b == settingsButton) {
			a = new CoordinatePanel(null);
		} else if (b == coordButton) {
			ModalPanel mp = new ModalPanel(GameEngine.getText(699));
			a = mp;
			// In hiking mode (2) the coordinate tab opens first; otherwise the location picker tab
			// does.
			if (GameEngine.sceneMode != 2) {
				mp.addTab(GameEngine.getText(183), new CoordinatePanel(null), false);
				mp.addTab(GameEngine.getText(700), new LocationPickerPanel(this), true);
			} else {
				mp.addTab(GameEngine.getText(183), new CoordinatePanel(null), true);
				mp.addTab(GameEngine.getText(700), new LocationPickerPanel(this), false);
			}
		} else if (b == printerButton) {
			a = new PrintScreen();
		} else if (b == downloadButton) {
			// Offers two geo-fence shapes around the map centre, but only once the engine has
			// started. Otherwise it shows the no-GPS error.
			if (GameEngine.isStarted()) {
				ListPanel menu = new ListPanel();
				menu.setLayout(1);
				Button3 i = menu.getRootItem();
				i.addItem(-1, GameEngine.getText(701), new ActionListener() {
					@Override
					public void onAction(Component c) {
						// The radius is a quarter of the shorter view side: a 480 × 800 view gives
						// 120.
						Rect r = MapView.this.mapConfig.getViewBounds();
						int l = r.height > r.width ? r.width : r.height;
						CircleShape p = new CircleShape(-1, GameEngine.getText(702), MapView.this.mapConfig.getCenter(), l / 4);
						MapView.this.mapConfig.addShape(p);
					}
				});
				i.addItem(-1, GameEngine.getText(703), new ActionListener() {
					@Override
					public void onAction(Component c) {
						// hexagonal geo-fence around the map center
						Rect r = MapView.this.mapConfig.getViewBounds();
						// Example with radius 100: w = 50 and h = 86 (100 × 0.866, truncated). The
						// six vertices, at 60° steps starting east of the centre, are (x+100, y),
						// (x+50, y+86), (x−50, y+86), (x−100, y), (x−50, y−86) and (x+50, y−86).
						int radius = (r.height > r.width ? r.width : r.height) / 4;
						Shape p = new PolygonShape(-1, GameEngine.getText(702));
						GeoPoint mid = MapView.this.mapConfig.getCenter();
						// in the pixel grid of the current zoom, where the radius is in pixels
						mid.setZoom(MapView.this.mapConfig.getZoom());
						int w = radius / 2;
						int h = (int) (radius * Math.sin(Math.PI / 3));
						p.addPoint(new GeoPoint(mid.x + radius, mid.y, mid.type));
						p.addPoint(new GeoPoint(mid.x + w, mid.y + h, mid.type));
						p.addPoint(new GeoPoint(mid.x - w, mid.y + h, mid.type));
						p.addPoint(new GeoPoint(mid.x - radius, mid.y, mid.type));
						p.addPoint(new GeoPoint(mid.x - w, mid.y - h, mid.type));
						p.addPoint(new GeoPoint(mid.x + w, mid.y - h, mid.type));
						p.close();
						MapView.this.mapConfig.addShape(p);
					}
				});
				menu.setOrigin(bounds.centerX(), bounds.centerY());
				menu.show(this);
				return;
			}
			// no gps connected
			Format.showError(GameEngine.gpsInfo.getNoGpsText());
			return;
		} else if (b == previousButton) {
			mapConfig.zoomIn();
			return;
		} else if (b == nextButton) {
			mapConfig.zoomOut();
			return;
		} else if (b == quitButton) {
			GameEngine.shutdownAll();
			return;
		} else if (b == layersButton) {
			mapConfig.showLegend();
			return;
		} else if (b == searchButton || b == searchTabButton) {
			a = SearchWindow.createSearchTabs();
		} else if (b == rulesButton) {
			a = TrackListScreen.getInstance();
		} else if (b == rescueButton) {
			a = new RescueScreen();
		} else if (b == cleanButton || b == clearButton) {
			mapConfig.clearMarks(true);
			return;
		} else if (b == distanceButton || b == distanceButton2) {
			// Works as a toggle. An open distance layer is closed. Otherwise a temporary measuring
			// track is created as a closed route that shows distance, area and points.
			if (mapConfig.findLayer(GameEngine.getText(671)) != null) {
				mapConfig.closeLayer(GameEngine.getText(671));
				return;
			}
			Track track = GameEngine.getTrackManager().newLayer(GameEngine.getText(671), null);
			track.temporary = true;
			track.showDistance = true;
			track.showSpeed = false;
			track.showTime = false;
			track.showAltitude = false;
			track.showSlope = false;
			track.showArea = true;
			track.showPoints = true;
			track.getRoute().closed = true;
			track.getRoute().measured = true;
			track.refresh();
			GameEngine.showStatus(GameEngine.getText(704), 0, false);
			return;
		} else if (b == weatherButton || b == weatherButton2) {
			a = new WeatherScreen();
		} else if (b == extraButton) {
			// Only one notice under this title is listed at a time.
			if (!isDialogShown(GameEngine.getText(705))) {
				NoticeItem item = new NoticeItem();
				showItem(GameEngine.getText(705), item);
			}
			return;
		} else if (b == carButton) {
			a = new ToolsScreen();
		} else if (b == settingsMenuButton) {
			ModalPanel mp = new ModalPanel(GameEngine.getText(196));
			a = mp;
			mp.addTab(GameEngine.getText(706), new DiagnosticsPanel(), true);
			mp.addTab(GameEngine.getText(707), new NetworkPanel(), false);
		} else if (b == toolsButton2) {
			// The tools menu opens 9 line spacings left of the button and 4 below its top.
			showContextMenu(toolsButton2.getLeft() - GameEngine.lineSpacing * 9,
					toolsButton2.getTop() + GameEngine.lineSpacing * 4, 6);
			return;
		} else if (b == chatButton || b == chatButton2) {
			a = this.getModalPanel();
		} else if (b == dialogsButton) {
			// The dialog is shown, and at the same time the downloads list is requested with the
			// dialog as its response listener.
			Dialogs dialogs = new Dialogs(this, GameEngine.getText(708), GameEngine.getText(1523), 1);
			a = dialogs;
			ServerApi.loadDownloads(0L, dialogs);
		} else if (b == trackListButton || b == tracksButton) {
			a = NoteList.getInstance();
		} else if (b == configButton) {
			new MessageCenter(false).open();
			return;
		} else if (b == searchButton2 || b == searchItemButton) {
			handleAction(ACTION_SEARCH, null);
			return;
		} else if (b == emptyButton) {
			return;
		} else if (b == traceButton2 || b == traceButton) {
			// One device list page is reused until it has been destroyed.
			PanelView page = this.tracePage;
			if (page == null || page.isDestroyed()) {
				this.tracePage = new DeviceListPage();
			}
			a = this.tracePage;
		} else if (b == systemButton || b == settingButton) {
			a = new SettingsScreen();
		} else if (b == noopButton) {
			return;
		} else if (b == sendButton) {
			ServerApi.queryDevice(0L, Format.prompt(GameEngine.getText(709), -1));
			return;
		} else if (b == sendButton2) {
			ServerApi.locateDevice(0L, Format.prompt(GameEngine.getText(710), -1));
			return;
		} else {
			return;
		}
		GameEngine.show(a);
	}

	/**
	 * pendingMessage is cleared once the banner is up, so each message is shown once. Tapping the
	 * banner opens the account screen.
	 */
	void showPendingDialog() {
		showBanner(GameEngine.account.pendingMessage, new ActionListener() {
			@Override
			public void onAction(Component c) {
				GameEngine.show(new AccountScreen(null, null));
			}
		});
		GameEngine.account.pendingMessage = null;
	}

	/**
	 * Creating is idempotent: a button that already exists is kept. Removing takes each button out
	 * of panelButtons, detaches it and nulls the field, and layoutButtons checks those fields for
	 * null. In MBHM2 mode 1 all remaining buttons are shown again.
	 */
	public void setZoomButtons(boolean b) {
		if (b) {
			if (this.zoomInButton == null) {
				zoomInButton = createButton("/res/images/buttons/zoom_in.png", 2);
				ActionListener l = new ActionListener() {
					@Override
					public void onAction(Component c) {
						// A long press on zoom-in opens a picker to the right of the button. Its
						// options come from a '|'-separated text, its current choice is DBLZF, and
						// a selection writes DBLZF.
						String[] optScaleModes = Format.split(GameEngine.getText(1372), '|');
						OptionPopup.Listener sl = new OptionPopup.Listener() {
							@Override
							public void onSelected(int id) {
								GameEngine.setOption("DBLZF", id);
							}
						};
						OptionPopup item = new OptionPopup(optScaleModes, GameEngine.getIntSetting("DBLZF", 0), sl);
						MapView.this.addChild(item, false, Integer.MAX_VALUE);
						Rect r = MapView.this.zoomInButton.bounds;
						item.showAt(r.x + r.width, r.centerY(), 4);
						MapView.this.getRoot().setPressedTarget(item);
					}
				};
				zoomInButton.setLongPressListener(l);
				attach(zoomInButton, false);
			}
			if (this.zoomOutButton == null) {
				attach(zoomOutButton = createButton("/res/images/buttons/zoom_out.png", 2), false);
			}
		} else {
			if (this.zoomInButton != null) {
				this.panelButtons.remove(zoomInButton);
				detach(zoomInButton);
				zoomInButton = null;
			}
			if (this.zoomOutButton != null) {
				this.panelButtons.remove(zoomOutButton);
				detach(zoomOutButton);
				zoomOutButton = null;
			}
		}
		if (GameEngine.getIntSetting("MBHM2", 0) == 1) {
			this.applyModeToAll();
		}
	}

	/**
	 * On confirm, the GPS layer starts recording; cancel shows a toast.
	 */
	void confirmRecord() {
		Dialogs.confirm(GameEngine.getText(43), GameEngine.getText(1516), 0, 5000, new DialogListener() {
			@Override
			public void onOpen() {
			}

			@Override
			public void onConfirm() {
				GameEngine.getGpsManager().getGpsLayer().startRecording();
			}

			@Override
			public void onCancel() {
				GameEngine.toast(GameEngine.gpsInfo.getCancelText());
			}
		}, GameEngine.getText(686));
	}

	@Override
	public boolean onScroll(int x, int y, int delta) {
		// Wheel events less than 200 ms after the previous one are ignored. Because the time is
		// stored for every event, steady scrolling at 150 ms intervals (at 0, 150 and 300) zooms
		// only at the first event.
		long now = System.currentTimeMillis();
		if (now - lastWheelTime > 200L) {
			if (delta < 0) {
				mapConfig.wheelDown(x, y);
			} else {
				mapConfig.wheelUp(x, y);
			}
		}
		lastWheelTime = now;
		return true;
	}

	/**
	 * The input field starts with the track manager's date name plus "_". Input is handled only
	 * while a live track runs, and the handler returns true on every path.
	 */
	public void showRenameDialog() {
		String name = GameEngine.getTrackManager().getRecorder().getName();
		InputDialog dialog = new InputDialog(GameEngine.getText(404), GameEngine.getTrackManager().getDateName() + "_", null,
				new InputListener() {
			@Override
			public boolean onInput(int index, String val, Object oldValue) {
				if (!GameEngine.getTrackManager().isRunning()) {
					return true;
				}
				String oldName = (String) oldValue;
				// A valid name is made unique first, then recording stops. When the name changed,
				// the old layer is dropped, the track renamed and the new name's memo removed.
				// Receiver sources are then refreshed. An empty or invalid name only shows a
				// toast.
				if (val != null && !"".equals(val) && Format.isValidName(val)) {
					String newName = GameEngine.getTrackManager().uniqueName(val);
					GameEngine.getTrackManager().stopRecording();
					if (!oldName.equals(newName)) {
						GameEngine.getTrackManager().dropLayer(oldName, true);
						GameEngine.getTrackManager().renameTrack(oldName, newName);
						GameEngine.getTrackManager().removeMemo(newName);
					}
					GameEngine.getGpsManager().refreshSource();
					GameEngine.getGpsManager().notifyChanged();
					MapView.this.requestRefresh();
					return true;
				}
				GameEngine.toast(GameEngine.getText(1512));
				return true;
			}
		}, 0, GameEngine.getText(115));
		dialog.param = name;
		GameEngine.show(dialog);
	}

	@Override
	public void onScale(float amount) {
		mapConfig.scale(amount);
	}

	/**
	 * A paused live track is offered resume, which also restarts the receiver. A running one is
	 * offered pause, which refreshes the receiver source. With no live track, nothing happens.
	 */
	void confirmStopRecording() {
		TrackManager trackManager = GameEngine.getTrackManager();
		if (trackManager.isRunning()) {
			if (trackManager.isPaused()) {
				Dialogs.confirm(GameEngine.getText(43), GameEngine.getText(1514), 0, 5000, new DialogListener() {
					@Override
					public void onOpen() {
					}

					@Override
					public void onConfirm() {
						GameEngine.getTrackManager().continueRecording();
						GameEngine.getGpsManager().restartReceiver();
						MapView.this.requestRefresh();
					}

					@Override
					public void onCancel() {
						GameEngine.toast(GameEngine.gpsInfo.getCancelText());
					}
				}, GameEngine.getText(423));
			} else {
				Dialogs.confirm(GameEngine.getText(43), GameEngine.getText(1515), 0, 5000, new DialogListener() {
					@Override
					public void onOpen() {
					}

					@Override
					public void onConfirm() {
						GameEngine.getTrackManager().pause();
						GameEngine.getGpsManager().refreshSource();
						MapView.this.requestRefresh();
					}

					@Override
					public void onCancel() {
						GameEngine.toast(GameEngine.gpsInfo.getCancelText());
					}
				}, GameEngine.getText(423));
			}
		}
	}

	/**
	 * Runs once; later calls return at once. Each stage has its own try, so a failure is reported
	 * and the later stages still run, though buttons after the failure point stay null.
	 */
	public void initialize(MapCanvas parentView) {
		if (initialized) {
			return;
		}
		inSetup = true;
		try {
			(mapConfig = new MapConfig()).setOwner(this);
			GameEngine.setMapConfig(mapConfig);
			// the remote devices of the user's list put their markers on this map
			GameEngine.getDeviceManager();
			// An early size pass gives the new mapConfig its bounds before anything draws.
			onSizeChanged(getWidth(), getHeight());
		} catch (Exception e) {
			GameEngine.reportError(-2032, e);
		}

		try {
			Button3 root = new Button3(0L, "Root", null);
			ListPanel panel = new ListPanel(this, root);
			rootPanel = panel;
			panel.align = 9;
			if (GameEngine.skin == null) {
				panel.rootAlign = 0;
			} else {
				panel.rootAlign = 1;
			}

			// Menu items are keyed by action id. searchButton uses 13, the same id handled by
			// addMenuItems and by case 13 in handleAction.
			traceButton = this.iconLoader.create(ACTION_TRACE, GameEngine.getText(877), "trace.png").item;
			rulesButton = this.iconLoader.create(ACTION_TRACKS, GameEngine.getText(2400), "rules.png").item;
			searchButton = this.iconLoader.create(13, GameEngine.getText(724), "search.png").item;
			chatButton = this.iconLoader.create(ACTION_CHAT, GameEngine.getText(180), "chat_r.png").item;
			coordButton = this.iconLoader.create(ACTION_COORD, GameEngine.getText(699), "map_go_coord.png").item;
			downloadButton = this.iconLoader.create(ACTION_DOWNLOAD_MAP, GameEngine.getText(702), "download.png").item;
			rescueButton = this.iconLoader.create(ACTION_RESCUE, GameEngine.getText(1505), "rescue.png").item;
			printerButton = this.iconLoader.create(ACTION_PRINT, GameEngine.getText(1506), "printer.png").item;
			systemButton = this.iconLoader.create(ACTION_SYSTEM, GameEngine.getText(274), "system.png").item;
			mmButton = this.iconLoader.create(ACTION_MULTIMEDIA, GameEngine.getText(1507), "mm.png").item;
			photoButton = this.iconLoader.create(ACTION_PHOTO, GameEngine.getText(1508), "photo.png").item;
			distanceButton = this.iconLoader.create(ACTION_DISTANCE, GameEngine.getText(671), "distance.png").item;
			weatherButton = this.iconLoader.create(ACTION_WEATHER, GameEngine.getText(802), "weather.png").item;
			gpsButton = this.iconLoader.create(ACTION_GPS_STATUS, GameEngine.getText(1259), "sys_gps.png").item;

			(quitButton = new Button3(GameEngine.getText(211))).icon = "quit.png";

			// layers overlay root panel
			(layersPanel = new ListPanel()).setLayout(1);
			// The layers panel lists distance, weather and GPS status.
			Button3 items = layersPanel.getRootItem();
			Button3 distance = distanceButton;
			if (distance != null) {
				items.add(distance);
			}
			items.add(weatherButton);
			items.add(gpsButton);
			layersPanel.setListener(this);

			Button2 status = statusButton = new Button2(100L);
			int lineColor = GameEngine.textColor;
			int fillColor = GameEngine.backgroundColor;
			Skin skin = GameEngine.skin;
			int borderColor;
			if (skin != null) {
				fillColor = skin.fillColor;
				lineColor = skin.lineColor;
				borderColor = skin.borderColor;
			} else {
				borderColor = 0;
			}
			// The label text depends on whether GPS is configured and DGS is 1. A loaded skin
			// supplies the colours; without one, the border is 0. onDgsChanged repeats the same
			// rule.
			status.setLabel(GameEngine.isGpsConfigured() && GameEngine.getIntSetting("DGS", 1) == 1
					? GameEngine.getText(1510)
					: GameEngine.getText(1511), lineColor, fillColor, borderColor, 2);
			// Placed at the bottom-left until layoutButtons moves it under the top offset.
			statusButton.setPosition(0, getHeight());
			statusButton.setListener(this);
			attach(statusButton, false);

			(dashboardButton = createButton("/res/images/buttons/dash_board.png", 2)).setVisible(true);
			attach(dashboardButton, false);

			attach(backButton = createButton("/res/images/buttons/back.png", 2), false);

			// The scene mode comes from SMN (default 2), and the starting icon matches it.
			GameEngine.sceneMode = 2;
			sceneModeButton = (GameEngine.sceneMode = GameEngine.getIntSetting("SMN", 2)) == 2
					? createButton("/res/images/buttons/scene_mode_hiking.png", 2)
					: createButton("/res/images/buttons/scene_mode_car.png", 2);
			sceneModeButton.setVisible(true);
			attach(sceneModeButton, false);

			(settingButton = createButton("/res/images/buttons/setting.png", 2)).setListener(this);
			attach(settingButton, false);
			settingButton.setVisible(true);

			// Icon buttons use images scaled to 7 line spacings. bluetoothAltIcon is a greyscale
			// copy of the plain Bluetooth icon.
			int lh = GameEngine.lineSpacing;
			(photoToggle = createIconButton(photoIcon = GameEngine.getScaledImage("/res/images/buttons/photo.png", lh * 7, lh * 7), 2)).setListener(this);
			attach(photoToggle, false);
			photoToggle.setVisible(false);

			(mmToggle = createIconButton(mmIcon = GameEngine.getScaledImage("/res/images/buttons/mm.png", lh * 7, lh * 7), 2)).setListener(this);
			attach(mmToggle, false);
			mmToggle.setVisible(false);

			bluetoothRecIcon = GameEngine.getScaledImage("/res/images/buttons/bluetooth_recording.png", lh * 7, lh * 7);
			(bluetoothButton = createIconButton(bluetoothAltIcon = Format.grayscale(bluetoothIcon = GameEngine
					.getScaledImage("/res/images/buttons/bluetooth.png", lh * 7, lh * 7)), 2)).setListener(this);
			attach(bluetoothButton, false);
			bluetoothButton.setVisible(true);

			(layersButton2 = createButton("/res/images/buttons/layers_r.png", 2)).setListener(this);
			attach(layersButton2, false);
			layersButton2.setVisible(true);

			(weatherButton2 = createButton("/res/images/buttons/weather.png", 2)).setListener(this);
			attach(weatherButton2, false);
			weatherButton2.setVisible(true);

			(distanceButton2 = createButton("/res/images/buttons/distance_r.png", 2)).setListener(this);
			attach(distanceButton2, false);
			distanceButton2.setVisible(true);

			(cleanButton = createButton("/res/images/buttons/clean_r.png", 2)).setListener(this);
			attach(cleanButton, false);
			cleanButton.setVisible(true);

			(anchorButton = createButton("/res/images/buttons/anchor_r.png", 2)).setListener(this);
			attach(anchorButton, false);
			anchorButton.setVisible(false);

			// The floating record button exists only when recording is allowed outside compact
			// mode. In compact mode the bottom bar offers start instead.
			if (GameEngine.canRecord && !GameEngine.compactUi) {
				(startRecButton = createButton("/res/images/buttons/start_rec.png", 9)).setListener(this);
				attach(startRecButton, false);
				startRecButton.setVisible(false);
			}

			(compassButton = createButton("/res/images/buttons/compass_r.png", 2)).setListener(this);
			attach(compassButton, false);
			compassButton.setVisible(true);

			(searchButton2 = createButton("/res/images/buttons/search.png", 2)).setListener(this);
			attach(searchButton2, false);
			searchButton2.setVisible(true);

			(traceButton2 = createButton("/res/images/buttons/trace.png", 2)).setListener(this);
			attach(traceButton2, false);
			traceButton2.setVisible(true);

			(voiceIndicator = new VoiceIndicator()).alignEdge = GameEngine.getIntSetting("MBHM2", 0) == 0;
			attach(voiceIndicator, false);
			voiceIndicator.setShown(false);

			(chatButton2 = createButton("/res/images/buttons/chat_r.png", 2)).setListener(this);
			attach(chatButton2, false);
			chatButton2.setVisible(true);

			(searchTabButton = createButton("/res/images/buttons/search.png", 2)).setListener(this);
			attach(searchTabButton, false);
			searchTabButton.setVisible(true);

			(toolsButton2 = createButton("/res/images/buttons/tools_r.png", 2)).setListener(this);
			attach(toolsButton2, false);
			toolsButton2.setVisible(true);

			(gpsButton2 = createButton("/res/images/buttons/gps_red.png", 2)).setVisible(true);
			attach(gpsButton2, false);

			// The bottom bar exists only in compact mode, 8 line spacings high at the bottom edge.
			attach(flightInfo = new FlightInfoPanel(true), false);
			if (GameEngine.compactUi) {
				BottomBar bar = bottomPanel = new BottomBar();
				int ls = GameEngine.lineSpacing;
				bar.setBounds(bounds.x, bounds.y + bounds.height - ls * 8, bounds.width, ls * 8);
				attach(bottomPanel, false);
			}
		} catch (Exception e) {
			GameEngine.reportError(-2034, e);
		}

		try {
			GameEngine.getMap().load();
			int h = getHeight();
			int w = getWidth();
			// The root menu covers the view except a 20-pixel strip at the top.
			rootPanel.setBounds(0, 20, w, h - 20);
		} catch (Exception e) {
			GameEngine.reportError(-1128, e);
		}

		// Set before the remaining steps, so the layout and refresh calls that follow are no
		// longer skipped.
		initialized = true;

		// set this view as the view to receive events
		GameEngine.getGpsManager().addStateListener(this);

		// Clearing firstRun makes isSetupDone true, so the onSizeChanged just below also lays out
		// children and buttons.
		if (firstRun) {
			GameEngine.onFirstLayout();
			firstRun = false;
		}
		onSizeChanged(getWidth(), getHeight());
		// SSZB, SSSMB and SSCB decide whether the zoom pair, scene button and clean button are
		// kept. Each of these setters repositions the buttons.
		if (GameEngine.getIntSetting("SSZB", 1) == 0) {
			setZoomButtons(false);
		} else {
			setZoomButtons(true);
		}
		if (GameEngine.getIntSetting("SSSMB", 0) == 0) {
			setTrafficButton(false);
		} else {
			setTrafficButton(true);
		}
		setTrackButton(GameEngine.getIntSetting("SSCB", 0) == 1);
		inSetup = false;
		// The map starts only after the buttons are configured and inSetup is cleared.
		mapConfig.start();

		new Thread("PY") {
			@Override
			public void run() {
				Warmup.start();
			}
		}.start();

		VoiceManager.getInstance().addListener(this);
		// Before the engine has started, the startup connect happens here. Otherwise refresh runs
		// it once the account is logged in.
		if (!startupDone && !GameEngine.isStarted()) {
			startupDone = true;
			connectIfNeeded();
		}
		if (GameEngine.account.pendingMessage != null) {
			this.showPendingDialog();
		}
	}

	/**
	 * Switches only between the recording and plain icons; layoutButtons may replace the image
	 * again.
	 */
	public void setBluetoothRecording(boolean recording) {
		bluetoothButton.setImage(recording ? bluetoothRecIcon : bluetoothIcon);
	}

	/**
	 * The unit's auto-connect flag decides whether the receiver connects on launch.
	 */
	public void setAutoConnect(boolean auto) {
		// Stores 1 or 0 under CONNECT_WITH_LAUNCH, which connectIfNeeded reads with a default of
		// 1.
		PrefUtils.putInt("CONNECT_WITH_LAUNCH", auto ? 1 : 0);
	}

	/** A receiver source opened: the gps buttons and the bottom bar follow. */
	public void refreshStatus() {
		requestRefresh();
		layoutButtons();
		invalidate();
	}

	/** Satellite data changed: the flight info is repainted. */
	public void refreshSatellites() {
		invalidate();
	}

	/** Clears the notice list shown over the map. */
	public void clearLog() {
		// The next showItem builds a new list.
		if (itemList != null) {
			itemList.destroy();
			itemList = null;
		}
		invalidate();
	}

	/** DGS changed: the status label follows it. */
	public void onDgsChanged() {
		if (statusButton == null) {
			return;
		}
		int lineColor = GameEngine.textColor;
		int fillColor = GameEngine.backgroundColor;
		int borderColor = 0;
		Skin skin = GameEngine.skin;
		if (skin != null) {
			fillColor = skin.fillColor;
			lineColor = skin.lineColor;
			borderColor = skin.borderColor;
		}
		statusButton.setLabel(GameEngine.isGpsConfigured() && GameEngine.getIntSetting("DGS", 1) == 1
				? GameEngine.getText(1510)
				: GameEngine.getText(1511), lineColor, fillColor, borderColor, 2);
	}

	/**
	 * While any area shape is active, the layers screen is blocked and a toast is shown. Otherwise
	 * an open layers screen is brought to the front instead of opening a second one.
	 */
	public void toggleTools() {
		Vector v = GameEngine.getMap().getLayersOfType(Layer.TYPE_AREA);
		boolean flag = false;
		if (v.size() > 0) {
			for (int i = 0; i < v.size(); i++) {
				if (((AreaShape) v.elementAt(i)).isActive()) {
					flag = true;
					break;
				}
			}
		}
		if (flag) {
			GameEngine.toast(GameEngine.getText(1519));
		} else {
			PanelView a = this.getRoot().findByType(LayersScreen.class);
			if (a != null) {
				this.getRoot().bringToFront(a);
			} else {
				GameEngine.show(new LayersScreen());
			}
		}
	}

	/**
	 * Only sets the flag. The bar rebuild happens on the next onUpdate, so calling this repeatedly
	 * costs nothing extra.
	 */
	public void requestRefresh() {
		refreshPending = true;
	}

	public void onCleanup() {
	}

	/**
	 * The list is built lazily as a strip 4.5 line spacings high at the top, on the topmost layer,
	 * and items are appended to it.
	 */
	public void showItem(String sender, ItemContent item) {
		if (itemList == null) {
			ItemList list = itemList = new ItemList();
			int lh = GameEngine.lineSpacing;
			list.setBounds(3, 0, bounds.width, lh * 4 + lh / 2);
			addChild(itemList, false, Integer.MAX_VALUE);
		}
		itemList.addItem(sender, item);
	}

	/**
	 * Returns null without adding when requiresGps is set and the engine has not started. A null
	 * menu means the root menu. An id that iconLoader does not know also returns null and adds
	 * nothing.
	 */
	Button3 addIfAvailable(Button3 menu, int actionId, boolean requiresGps) {
		if (requiresGps && !GameEngine.isStarted()) {
			return null;
		}
		if (menu == null) {
			menu = rootPanel.getRootItem();
		}
		Button3 btn = iconLoader.find(actionId);
		if (btn != null) {
			menu.add(btn);
		}
		return btn;
	}

	/**
	 * Builds the measure popup from the map's current mode and selection. Each toggle is added
	 * already checked to reflect its current state.
	 */
	public void addContextItems(Button3 menu) {
		boolean routeMode = mapConfig.isRouteMode();
		boolean liveMode = mapConfig.isLiveMode();
		boolean traceMode = mapConfig.isTraceMode();

		if (routeMode || liveMode) {
			// The save or navigate entry is offered outside compact mode and trace mode, for a
			// selected track that is neither the live track nor the distance measure layer.
			if (!GameEngine.compactUi && !traceMode && (routeMode && GameEngine.getGpsManager().isOpen() || liveMode)) {
				Layer layer = GameEngine.getMap().getSelectedLayer();
				if (layer instanceof Track) {
					Track item = (Track) layer;
					if (!item.getName().equals(GameEngine.gpsInfo.getLiveTrackName())
							&& !item.getName().equals(GameEngine.getText(671))) {
						String title;
						ActionListener listener;
						if (item.remotePath == null) {
							title = GameEngine.getText(688);
							listener = new ActionListener() {
								@Override
								public void onAction(Component c) {
									Layer layer = MapView.this.mapConfig.getSelectedLayer();
									if (layer instanceof Track) {
										Track track = (Track) layer;
										if (track.remotePath == null) {
											track.save();
										}
									}
								}
							};
						} else {
							// For a saved track the entry stops navigation in live mode and starts
							// it otherwise. The listener checks the selection again when tapped.
							title = GameEngine.getText(liveMode ? 599 : 606);
							listener = new ActionListener() {
								@Override
								public void onAction(Component c) {
									Layer layer = MapView.this.mapConfig.getSelectedLayer();
									if (layer instanceof Track) {
										Track track = (Track) layer;
										if (track.remotePath == null) {
											GameEngine.toast(GameEngine.getText(617));
											track.save();
										} else if (liveMode) {
											Navigator.getInstance().stop();
										} else if (track.getRoute() != null) {
											track.navigate();
										}
									}
								}
							};
						}
						menu.addItem(0, title, listener);
					}
				}
			}
			// Each chart toggle appears only when the track panel has data for that chart.
			if (layerPanel.hasSpeedChart()) {
				menu.addItem(0, GameEngine.getText(962), new ActionListener() {
					@Override
					public void onAction(Component c) {
						TrackInfoPanel panel = MapView.this.layerPanel;
						panel.setSpeedChartVisible(!panel.speedChartVisible);
					}
				}).setChecked(layerPanel.speedChartVisible);
			}
			if (layerPanel.hasAltitudeChart()) {
				menu.addItem(0, GameEngine.getText(820), new ActionListener() {
					@Override
					public void onAction(Component c) {
						TrackInfoPanel panel = MapView.this.layerPanel;
						panel.setAltitudeChartVisible(!panel.altitudeChartVisible);
					}
				}).setChecked(layerPanel.altitudeChartVisible);
			}
			if (layerPanel.hasHeartRate()) {
				menu.addItem(0, GameEngine.getText(964), new ActionListener() {
					@Override
					public void onAction(Component c) {
						TrackInfoPanel panel = MapView.this.layerPanel;
						panel.setHeartRateVisible(!panel.heartRateVisible);
					}
				}).setChecked(layerPanel.heartRateVisible);
			}
			if (layerPanel.hasCadence()) {
				menu.addItem(0, GameEngine.getText(968), new ActionListener() {
					@Override
					public void onAction(Component c) {
						TrackInfoPanel panel = MapView.this.layerPanel;
						panel.setCadenceVisible(!panel.cadenceVisible);
					}
				}).setChecked(layerPanel.cadenceVisible);
			}
			menu.addItem(0, GameEngine.getText(970), new ActionListener() {
				@Override
				public void onAction(Component c) {
					MapView.this.layerPanel.toggleDistanceAxis();
				}
			}).setChecked(layerPanel.isDistanceAxis());
			if (layerPanel.hasHeartRate()) {
				menu.addItem(0, GameEngine.getText(972), new ActionListener() {
					@Override
					public void onAction(Component c) {
						MapView.this.layerPanel.toggleSmoothing();
					}
				}).setChecked(layerPanel.isSmoothing());
			}
			if (layerPanel.hasPower()) {
				menu.addItem(0, GameEngine.getText(822), new ActionListener() {
					@Override
					public void onAction(Component c) {
						MapView.this.layerPanel.togglePower();
					}
				}).setChecked(layerPanel.isPowerShown());
			}
			menu.addItem(0, GameEngine.getText(974), new ActionListener() {
				@Override
				public void onAction(Component c) {
					MapView.this.layerPanel.toggleGrid();
				}
			}).setChecked(layerPanel.isGridShown());
			if (!liveMode) {
				menu.addItem(0, GameEngine.getText(691), new ActionListener() {
					@Override
					public void onAction(Component c) {
						MapView.this.layerPanel.showStatistics();
					}
				});
			}
			if (!traceMode && !liveMode) {
				menu.addItem(0, GameEngine.getText(623), new ActionListener() {
					@Override
					public void onAction(Component c) {
						MapView.this.layerPanel.showProfile();
					}
				});
			}
		}
		// Any selected track gets slope and results entries.
		Layer layer = GameEngine.getMap().getSelectedLayer();
		if (layer instanceof Track) {
			if (layerPanel.hasSlopes()) {
				menu.addItem(0, GameEngine.getText(530), new ActionListener() {
					@Override
					public void onAction(Component c) {
						TrackInfoPanel panel = MapView.this.layerPanel;
						panel.setSlopesShown(!panel.isSlopesShown());
					}
				}).setChecked(layerPanel.isSlopesShown());
			}
			menu.addItem(0, GameEngine.getText(934), new ActionListener() {
				@Override
				public void onAction(Component c) {
					Layer layer = MapView.this.mapConfig.getSelectedLayer();
					if (layer instanceof Track) {
						GameEngine.show(SearchWindow.createResultTabs(new ResultScreen((Track) layer)));
					}
				}
			});
		}
		// TCPV can be switched only during a live recording; the switch also schedules a bar
		// rebuild.
		if (GameEngine.getTrackManager().isRunning()) {
			menu.addItem(0, GameEngine.getText(976), new ActionListener() {
				@Override
				public void onAction(Component c) {
					MapView.this.setTcpvEnabled(!MapView.this.isTcpvEnabled());
					MapView.this.requestRefresh();
				}
			}).setChecked(isTcpvEnabled());
		}
		if (GameEngine.getGpsManager().hasFix()) {
			menu.addItem(0, GameEngine.getText(419), new ActionListener() {
				@Override
				public void onAction(Component c) {
					MapView.this.mapConfig.setShowAccuracy(!MapView.this.mapConfig.isShowAccuracy());
				}
			}).setChecked(mapConfig.isShowAccuracy());
		}
	}

	@Override
	public boolean onRelease(int x, int y) {
		return true;
	}

	@Override
	public void onResponse(Response response) {
		long type = response.type;
		if (type != 2L) {
			if (type == 3L) {
				if (response.success) {
					JsonObject json = response.getJson();
					if (json.getInt(0) == 0) {
						PrefUtils.putString("gps_offset_table", Format.join('|', json.getVector(1, json.size() - 1), 0));
					}
				}
			} else if (type == 5L && response.success) {
				// network based location
				JsonObject json = response.getJson();
				// A network location is used only while there is no satellite fix. It is built
				// with longitude as x and latitude as y.
				if (json.getInt(0) == 0 && !GameEngine.getGpsManager().hasFix()) {
					int lat = json.getInt(1);
					int lng = json.getInt(2);
					System.out.println("GSM LOCATION " + lat + " " + lng);
					GeoPoint position = new GeoPoint(lng, lat, GeoPoint.GEOGRAPHIC);
					GpsLayer t = GameEngine.getGpsManager().getGpsLayer();
					if (t != null) {
						t.setPosition(position);
					}
					mapConfig.setNetworkLocation(position);
					GameEngine.showStatus(GameEngine.getText(711), 2, false);
				}
			}
		}
	}

	/**
	 * Cases return after handling. ACTION_CONNECT and case 8 instead break when the receiver is
	 * closed, falling through to the connect call at the end. Unknown ids return without doing
	 * anything.
	 */
	public void handleAction(int action, Object args) {
		Screen screen;
		switch (action) {
		case ACTION_CONNECT:
			if (!GameEngine.getGpsManager().isOpen()) {
				break;
			}
			// When the receiver is open, ACTION_CONNECT stops tracking rather than connecting.
			GameEngine.getGpsManager().stopTracking();
			return;
		case ACTION_TRACK:
			if (this.mapConfig.isRecording()) {
				this.mapConfig.stopRecording();
				return;
			}
			this.mapConfig.startRecording();
			if (GameEngine.getGpsManager().isOpen()) {
				this.mapConfig.setFollowing(true);
			}
			return;
		case ACTION_ZOOM_IN:
			this.mapConfig.zoomIn();
			return;
		case ACTION_ZOOM_OUT:
			this.mapConfig.zoomOut();
			return;
		case ACTION_NORTH_UP:
			mapConfig.setNorthUp(!mapConfig.isNorthUp());
			return;
		case ACTION_SAVE_WAYPOINT: {
			// save waypoint
			Note n = new Note();
			n.createdAt = (int) (System.currentTimeMillis() / 1000L);
			n.id = Ids.newId();
			n.owner = GameEngine.account.userId;
			n.category = 1;
			n.id = 0L;
			n.location = args != null ? (GeoPoint) args : GameEngine.getMap().getCenter();
			// An altitude of 0 counts as missing. It is looked up when a lookup is available, but
			// hasAltitude stays false in that case.
			if (n.location.altitude == 0) {
				n.hasAltitude = false;
				if (AltitudeLookup.isAvailable()) {
					int elev = AltitudeLookup.lookup(n.location);
					n.location.altitude = elev;
				}
			} else {
				n.hasAltitude = true;
			}
			n.altitude = n.location.altitude;
			Waypoint r = new Waypoint(n);
			screen = new NoteEditor(null, r, null, this, true, false, true);
			GameEngine.show(screen);
			return;
		}
		case 8:
			if (!GameEngine.getGpsManager().isOpen()) {
				break;
			}
			if (!GameEngine.getMap().isFollowing()) {
				GameEngine.getMap().setFollowing(true);
			}
			return;
		// Adds a fence of size 50 around the given point, or around the map centre when none is
		// given.
		case 9:
			((FenceLayer) GameEngine.getMap().findLayer("`EFENCE_LAYER`"))
					.addFence(args != null ? (GeoPoint) args : GameEngine.getMap().getCenter(), 50);
			return;
		case 12:
			onAction(layersButton);
			return;
		case 13:
			onAction(searchButton);
			return;
		case 18:
			onAction(chatButton);
			return;
		case ACTION_TRACK_LIST:
			onAction(trackListButton);
			return;
		case ACTION_SEARCH:
			screen = SearchWindow.getSharedInstance();
			GameEngine.show(screen);
			return;
		case ACTION_SETTINGS:
			onAction(settingsButton);
			return;
		case ACTION_GOTO_COORD:
			onAction(coordButton);
			return;
		case ACTION_CONFIG:
			onAction(configButton);
			return;
		case ACTION_LAYERS:
			GameEngine.getMap().setOverlayVisible(!GameEngine.getMap().isOverlayVisible());
			return;
		case ACTION_SOUND:
			AudioState.setEnabled(!AudioState.isEnabled());
			return;
		// Appends the marker point to the selected track's measure line, if it has one.
		case ACTION_MEASURE_POINT: {
			Layer selectedLayer = GameEngine.getMap().getSelectedLayer();
			if (selectedLayer instanceof Track) {
				MeasureItem measureLayer = ((Track) selectedLayer).getMeasure();
				if (measureLayer != null && measureLayer instanceof MeasureLine) {
					((MeasureLine) measureLayer).points.add(null, this.mapConfig.getMarkerPoint());
					return;
				}
			}
			return;
		}
		// Starts a new measure line on the selected track, seeded with the given point when there
		// is one, and puts both the line and the track into editing.
		case 33: {
			Layer selectedLayer = GameEngine.getMap().getSelectedLayer();
			if (selectedLayer instanceof Track) {
				Track track = (Track) selectedLayer;
				Series p = new Series();
				if (args != null) {
					p.add(null, (GeoPoint) args);
				}
				MeasureLine pt = track.startMeasure(p);
				pt.active = true;
				pt.setEditing(true);
				track.setEditing(true);
				track.refresh();
			}
			return;
		}
		case ACTION_DOWNLOAD_TRACKS: {
			// download tracks in the area around the tapped point
			Point point = (Point) args;
			MapConfig map = GameEngine.getMap();
			int lh = GameEngine.lineSpacing;
			// The query box spans one line spacing on each side of the tapped screen point,
			// converted to map coordinates.
			Point topLeft = map.screenToMap(point.x - lh, point.y + lh);
			Point bottomRight = map.screenToMap(point.x + lh, point.y - lh);
			int since = GameEngine.getIntSetting("DMLTTL", 0);
			if (since > 0) {
				// Each DMLTTL step maps to a span in seconds: 1 is 30 days, 2 is 90, 3 is 180, 4
				// is 365, 5 is 730 and 6 is 1095. The span is then subtracted from server time to
				// give an absolute cutoff; any other value is passed through as is.
				switch (since) {
				case 1:
					since = 2592000;
					break;
				case 2:
					since = 7776000;
					break;
				case 3:
					since = 15552000;
					break;
				case 4:
					since = 31536000;
					break;
				case 5:
					since = 63072000;
					break;
				case 6:
					since = 94608000;
					break;
				default:
					break;
				}
				if (since > 0) {
					since = (int) (GameEngine.serverTime / 1000L) - since;
				}
			}
			int maxCount = GameEngine.getIntSetting("DMLTML", 0);
			int zoom = GameEngine.getMap().getZoom();
			byte mapType = GameEngine.getMap().getMapType();
			int x = topLeft.x;
			int y = topLeft.y;
			ServerApi.queryTracks(0L, zoom, mapType, x, y, bottomRight.x - x, bottomRight.y - y, since, maxCount,
					new ResponseListener() {
				@Override
				public void onResponse(Response response) {
					// The server's error message is shown as a toast. A positive id adds a
					// read-only track built from the returned data.
					if (response.success) {
						JsonObject json = response.getJson();
						if (json.getObject("error") != null) {
							GameEngine.toast(json.getObject("error").getString("msg"));
						} else {
							int id = json.getInt("id");
							if (id > 0) {
								byte[] data = json.getBytes("data");
								String name = json.getString("track_name");
								Track track = new Track(name, data);
								track.id = id;
								track.editable = false;
								GameEngine.getMap().addTrack(track);
							}
						}
					} else {
						Format.showError(GameEngine.getText(1525));
					}
				}
			});
			return;
		}
		// Only a track in editing gets the waypoint, placed at the given point or at the marker.
		// The waypoint editor then opens on it.
		case ACTION_ADD_WAYPOINT: {
			Layer selectedLayer = GameEngine.getMap().getSelectedLayer();
			if (selectedLayer instanceof Track) {
				Track track = (Track) selectedLayer;
				if (track.isEditing()) {
					GeoPoint point = (GeoPoint) (args == null ? GameEngine.getMap().getMarkerPoint() : args);
					Waypoint waypoint = new Waypoint(point.x, point.y, point.type);
					waypoint.flags = 33751040;
					waypoint.time = (int) (System.currentTimeMillis() / 1000L);
					track.addWaypoint(waypoint);
					GameEngine.show(new WaypointScreen(track, waypoint));
					return;
				}
			}
			return;
		}
		default:
			return;
		}
		// Reached only by the breaks above, which happen when the receiver is closed.
		GameEngine.getGpsManager().connect();
	}

	/**
	 * Updates button visibility and the gps icon from the receiver state. With the receiver open,
	 * anchor and start-record follow buttonsVisible (start-record only while no live track runs).
	 * During a live track the media toggles follow SSLWB and SSLPB. The icon reflects the receiver
	 * mode. With the receiver closed, all of these are hidden and the icon is red.
	 */
	void updateGpsButtons() {
		Button2 button;
		int w;
		int h;
		String icon;
		if (GameEngine.getGpsManager().isOpen()) {
			Button2 anchor = anchorButton;
			if (anchor != null) {
				anchor.setHidden(false);
				anchorButton.setVisible(buttonsVisible);
			}
			if (GameEngine.canRecord && !GameEngine.compactUi) {
				if (!GameEngine.getTrackManager().isRunning()) {
					startRecButton.setHidden(false);
					startRecButton.setVisible(buttonsVisible);
				} else {
					startRecButton.setVisible(false);
					startRecButton.setHidden(true);
				}
			}
			if (GameEngine.getTrackManager().isRunning()) {
				if (GameEngine.getIntSetting("SSLWB", 1) == 1) {
					mmToggle.setHidden(false);
					mmToggle.setVisible(buttonsVisible);
				} else {
					mmToggle.setVisible(false);
					mmToggle.setHidden(true);
				}
				if (GameEngine.getIntSetting("SSLPB", 1) == 1) {
					photoToggle.setHidden(false);
					photoToggle.setVisible(buttonsVisible);
				} else {
					photoToggle.setVisible(false);
					photoToggle.setHidden(true);
				}
			} else {
				mmToggle.setVisible(false);
				mmToggle.setHidden(true);
				photoToggle.setVisible(false);
				photoToggle.setHidden(true);
			}
			if (GameEngine.getGpsManager().getMode() == 0) {
				button = gpsButton2;
				int lh = GameEngine.lineSpacing;
				w = lh * 7;
				h = lh * 7;
				icon = "/res/images/buttons/gps_bluetooth.png";
			} else {
				button = gpsButton2;
				int lh = GameEngine.lineSpacing;
				w = lh * 7;
				h = lh * 7;
				icon = "/res/images/buttons/gps_ok.png";
			}
		} else {
			Button2 anchor = anchorButton;
			if (anchor != null) {
				anchor.setVisible(false);
				anchorButton.setHidden(true);
			}
			Button2 rec = startRecButton;
			if (rec != null && GameEngine.canRecord && !GameEngine.compactUi) {
				rec.setVisible(false);
				startRecButton.setHidden(true);
			}
			Button2 mm = mmToggle;
			if (mm != null) {
				mm.setVisible(false);
				mmToggle.setHidden(true);
				photoToggle.setVisible(false);
				photoToggle.setHidden(true);
			}
			button = gpsButton2;
			if (button == null) {
				return;
			}
			int lh = GameEngine.lineSpacing;
			w = lh * 7;
			h = lh * 7;
			icon = "/res/images/buttons/gps_red.png";
		}
		button.setIcon(icon, w, h);
	}
}
