/*
 * Acts as the app's static hub: it holds shared fonts, colours, caches and service references in
 * static fields, turns preference keys into live state changes, and drives the lifecycle. start
 * brings up the task runner, main thread and display helper, loads config and resources when the
 * application changes, and on the first start creates the screen, message notifier and main loop;
 * onPause and onResume then suspend and wake those services. setOption stores each value through
 * PrefUtils and then applies its side effect, so stored preferences and runtime state stay in
 * step. shutdownAll tears everything down and sets resetPending, after which getInstance builds a
 * fresh engine and clears the static service references so the next start initialises again.
 * Images come through a path-keyed cache and ImageSource, which loads, scales or zooms on demand.
 */
package game.engine;

import util.Format;
import util.KeyCodes;
import util.MapDisplay;
import util.PrefUtils;
import util.StorageFile;
import base.Task;

import android.content.res.Resources;
import android.util.Log;
import android.view.ViewConfiguration;

import java.io.InputStream;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;

import sched.Compat;
import sched.TaskScheduler;

import config.Config;
import config.Settings;
import config.SettingsHolder;

import audio.AudioHost;

import data.DataStore;

import app.search.SearchWindow;

import net.rendador.MessageNotifier;

import ui.input.ZoomListener;
import ui.widget.ActionListener;
import ui.ButtonHolder;
import ui.widget.RootView;
import ui.widget.Skin;
import ui.widget.ViewHost;

import render.Renderer;

import app.ui.Font;
import app.ui.Image;
import graphics.Profile;

import app.device2.DeviceManager;

import text.Flusher;
import text.Reset;
import text.Strings;
import text.TextUtil;
import text.Ticker;

import runtime.ConfigListener;
import runtime.DisplayHelperImpl;
import runtime.HostImpl;
import runtime.LruCache;
import runtime.MainThread;
import runtime.Media;
import runtime.TaskRunner;

import app.map.MapConfig;

import cleanup.Cleaner;

import app.flight.Screen;
import app.theme.ThemeColors;

import location.LocationModule;

import map.MapCanvas;
import app.map.MapView;

import tasks.Tasks;

import display.DisplayHelper;

import env.Environment;

import play.GameScreen;

import app.gps.GpsManager;
import app.gps.TrackManager;

import o0.DeviceStore;

import prefs.Prefs;

import client.GameScreenImpl;

import zoom.Zoom;

import log.Logger;

import net.Network;

import events.EventBus;

import app.Application;

import com.gpslook.android.MainActivity;

/**
 * All state is static apart from the active and enabled flags, which live on the single instance
 * that getInstance hands out and replaces after a shutdown.
 */
public class GameEngine {
  /**
   * Text shown on the status line; getMessage clears it once its duration has passed, and a fresh
   * engine starts with none.
   */
  private static String statusMessage = null;

  /**
   * Each teardown step runs in its own try block, so a failure in one still lets the rest run. The
   * order matters: the search index is written before PrefUtils closes, and the canvas saves its
   * state before release destroys it and clears canvasView.
   */
  public static void shutdownAll() {
    try {
      setOption("LSTI", SearchWindow.getLastIndex());
    } catch (Exception e) {
    }

    try {
      if (getGpsManager() != null) getGpsManager().destroy();
    } catch (Exception e) {
    }

    try {
      if (trackManager != null) trackManager.destroy();
    } catch (Exception e) {
    }

    try {
      canvasView.saveState();
    } catch (Exception e) {
    }

    try {
      displayHelper.destroy();
    } catch (Exception e) {
    }

    try {
      if (getMap() != null) getMap().destroy();
    } catch (Exception e) {
    }

    try {
      getInstance().release();
    } catch (Exception e) {
    }

    try {
      PrefUtils.close();
    } catch (Exception e) {
    }

    try {
      logWarning("Quit Normal！");
      onExit();
    } catch (Exception e) {
    }

    try {
      // The application is copied to a local first because the next getInstance after resetPending
      // clears the field; the thread still exits the app two seconds later through its own copy.
      final Application app = application;
      new Thread() {
        @Override
        public void run() {
          try {
            Thread.sleep(2000L);
            app.exit();
          } catch (Exception exception) {
            exception.printStackTrace();
          }
        }
      }
      .start();
    } catch (Exception e) {
      reportError(-1003, e);
    }


    // With resetPending set and instance cleared, the next getInstance builds a new engine and
    // drops the old service references.
    resetPending = true;

    instance = null;
  }

  /**
   * Both conditions matter: the canvas is null before initResources and after release.
   */
  public static boolean isCanvasReady() {
    return (canvasView != null) && (canvasView.isVisible());
  }

  public static void logInfo(String message) {
    Log.i(LOG_TAG, message);
  }

  public static boolean isBusy() {
    return busy;
  }

  public static void logTrace(String message) {
    Log.v(LOG_TAG, message);
  }

  public static void refreshHelper() {
    displayHelper.refresh();
  }

  /**
   * Only marks the request; collectGarbage runs the collection later.
   */
  public static void requestGC() {
    gcPending = true;
  }

  /**
   * Stores the value under key first, then applies the change for known keys; any other key is
   * just stored. For LANG, TTLA and SKIN_TYPE the value indexes a two-entry array, so it must be 0
   * or 1.
   */
  public static void setOption(String key, int value) {
    // Read before the put below, so the backlight branch can tell a change.
    int oldBacklight = PrefUtils.getInt("BACK_LIGHT_BRIGHT", 1);
    PrefUtils.putInt(key, value);
    if (key.equals("LANG")) {
      // Reloads the three text tables that depend on language; uiLanguage is handled separately
      // under TTLA.
      language = locales[value];

      Strings.reload();
      Flusher.reload();


      Reset.reload();
    }
        else if (key.equals("TTLA")) {
      uiLanguage = locales[value];

      TextUtil.reload();
      Ticker.reload();

      // The location module is told first, then every LANG_CHANGED subscriber receives the new
      // locale string, for example en_US for value 1.
      uiManager.setLanguage(uiLanguage);

      EventBus.getInstance().publish("LANG_CHANGED", uiLanguage);
    }
        else if (key.equals("UD")) {
      userLevel = value;
    }
        else if (key.equals("UT")) {
      userType = value;
    }
        else if (key.equals("USE_ALPHA_BLEND")) {
      // Any non-zero value turns alpha blending on.
      if (value == 0) {
        alphaBlend = false;
      } else {
        alphaBlend = true;
      }
    }
        else if (key.equals("TMN")) {
      // Only a value of exactly 1 starts a notifier, because startNetworkThread reads TMN again
      // and requires 1.
      if (value == 0) {
        stopNetworkThread();
      } else {
        startNetworkThread();
      }
    }
        else if (key.equals("SKIN_TYPE")) {
      // A skin that fails to load leaves both skinLoader and skin null.
      skinLoader = new Skin(skinPaths[value]);

      if (!skinLoader.loaded) {
        skinLoader = null;
      }
      skin = skinLoader;
    }
        else if (key.equals("SSZ")) {
      // This requires a map controller to have been set, since getMap can return null.
      getMap().setSsz(value == 1);
    }
        else if (key.equals("BACK_LIGHT_BRIGHT")) {
      // The value was already stored above, so the comparison is against the reading taken before
      // that put; an unchanged value skips reapplying the backlight.
      if (value != oldBacklight) {
        PrefUtils.putInt("BACK_LIGHT_BRIGHT", value);
        uiManager.applyBackLight();
      }
    }
        else if (key.equals("sound_enable")) {
      // PrefUtils keeps every value as a string, so readers may still use getInt.
      if (value == 1) {
        PrefUtils.putString("sound_enable", "1");


        Logger.setMuted(false);
      } else {
        // Any value other than 1 lands here, storing "0" and muting the logger.
        PrefUtils.putString("sound_enable", "0");


        Logger.setMuted(true);
      }
    }
        else if (key.equals("DGS")) {
      PrefUtils.putInt(key, value);
      // mapView must already be set by setMapView; the same holds for the SSZB, SSSMB, SSCB and
      // MBHM2 branches below.
      mapView.onDgsChanged();
    }
        else if (key.equals("TIME_ZONE")) {
      PrefUtils.putInt(key, value);
      // Recomputes timeZone from the new index; the index only takes effect when the device zone
      // is GMT or UTC.
      initTimeZone();
    }
        else if (key.equals("SSZB")) {
      PrefUtils.putInt(key, value);
      mapView.setZoomButtons(value == 1);
    }
        else if (key.equals("SSSMB")) {
      PrefUtils.putInt(key, value);
      mapView.setTrafficButton(value == 1);
    }
        else if (key.equals("SSCB")) {
      PrefUtils.putInt(key, value);
      mapView.setTrackButton(value == 1);
    }
        else if (key.equals("MBHM2")) {
      PrefUtils.putInt(key, value);
      mapView.applyModeToAll();
    }
        else if (key.equals("NADA")) {
      PrefUtils.putInt(key, value);
      double d;
      // Maps the choice to a zoom factor: 0 gives 0.01, 3 gives 0.1, 5 gives 0.5.
      switch (value) {
        case 0:
          d = 0.01D;
          break;
        case 1:
          d = 0.03D;
          break;
        case 2:
          d = 0.05D;
          break;
        case 3:
          d = 0.1D;
          break;
        case 4:
          d = 0.3D;
          break;
        case 5:
          d = 0.5D;
          break;
        default:
          // Values outside 0 to 5 stay stored but leave Zoom.factor unchanged.
          return;
      }



      Zoom.factor = d;
    }
        else if (key.equals("wapproxy_enable")) {
      ((GameScreenImpl) getScreen()).wapProxy = (value == 1);
    }
        else if (key.equals("AST")) {
      // AST and GBAE both keep the location module running: a positive value starts it, and a zero
      // only stops it when the other key is also zero. Example: AST set to 0 while GBAE is 1
      // returns early and the module keeps running.
      if (value > 0) {
        uiManager.start();
        return;
      }
      if (getIntSetting("GBAE", 0) != 0) {
        return;
      }

      uiManager.stop();
    }
        else if (key.equals("GBAE")) {
      if (value > 0) {
        uiManager.start();
        return;
      }
      if (getIntSetting("AST", 0) != 0) {
        return;
      }

      uiManager.stop();
    }
        else if (key.equals("GUCC"))
      Compat.enabled = (value == 0);
  }

  public static Screen getCurrentScreen() {
    return getInstance().getActionHandler().getCurrentScreen();
  }

  /**
   * Stores longs as strings; only Install_Id also updates installId in memory.
   */
  public static void setLongOption(String key, long value) {
    PrefUtils.putString(key, String.valueOf(value));
    if (key.equals("Install_Id")) {
      installId = value;
    }
  }

  /** The device names the app server gave. */
  public static DeviceStore getDeviceStore() {
    return DeviceStore.getInstance();
  }

  public static void setStringOption(String key, String value) {
    PrefUtils.putString(key, value);
  }

  public static String getImageCacheDir() {
    return getStringSetting("ImageCacheDir", null);
  }

  public static void setImageCacheDir(String dir) {
    setStringOption("ImageCacheDir", dir);
  }

  /**
   * Makes the map canvas the host's current screen; the host is created on first use.
   */
  public static void bindCanvas() {
    getInstance().getActionHandler().setScreen(canvasView);
  }

  /**
   * Indexed by the SKIN_TYPE preference; initResources defaults to index 1.
   */
  public static final String[] skinPaths = {
    "/res/skin.ini", "/res/skin/conf.ini"
  };



  /**
   * Indexed by the LANG and TTLA preferences.
   */
  public static final String[] locales = { "zh_CN", "en_US" };

  public static Font defaultFont = null;

  public static Font boldFont = null;

  public static int fontHeight = 0;

  public static int lineSpacing = 0;

  public static Font boldFont0 = null;
  public static Font plainFont0 = null;
  public static Font boldFont16 = null;
  public static Font plainFont16 = null;
  public static Font boldFont32 = null;
  public static Font plainFont32 = null;
  public static Font plainFont48 = null;
  public static Font boldFont48 = null;
  public static Font boldFont64 = null;
  public static Font plainFont64 = null;
  public static Font boldFont80 = null;
  public static Font plainFont80 = null;
  public static Font boldFont96 = null;
  public static Font plainFont96 = null;
  public static Font largePlainFont = null;
  public static Font largeBoldFont = null;
  public static Font[][] fontTable = null;

  /** Small labels (plain 32). */
  public static Font fontSecondary = null;
  /** Status-line text (bold 32). */
  public static Font fontSecondaryAlt = null;
  /** Table rows (plain 48). */
  public static Font fontTertiary = null;
  /** Table values (bold 64). */
  public static Font fontTertiaryAlt = null;
  /** The smallest text (plain 16). */
  public static Font smallFont = null;

  /** Padding around list and grid cells, pixels: a third of the font height. */
  public static int cellPadding = 0;

  /** Distance a touch may move and still count as a tap, pixels. */
  public static int touchSlop = 8;

  /** The compact layout (bottom bar) of small screens, narrower than 600 dp. */
  public static boolean compactUi = false;

  /** Track recording is offered in the map's menus and buttons. */
  public static boolean canRecord = true;

  /** The map's scene mode: 0 car, 2 hiking (pref SMN). */
  public static int sceneMode = 0;

  /** Units: 0 metric, 1 imperial. */
  public static int unitSystem = 0;

  public static int textColor = 0x000000;

  public static Prefs settings = new Prefs();

  /** The logged-in account: the same object as settings. */
  public static Prefs account = settings;

  /**
   * Read at class load straight from PrefUtils; initResources reads them again.
   */
  public static String language = locales[PrefUtils.getInt("LANG", 0)];

  public static String uiLanguage = locales[PrefUtils.getInt("TTLA", 0)];

  public static int userLevel = getIntSetting("UD", 0);

  public static int userType = getIntSetting("UT", 0);

  public static boolean sscBlend = true;

  public static boolean ssrbEnabled = true;


  public static boolean debugFlag = false;

  /**
   * Reference clock for message timing, idle time and garbage collection; resetTimer copies it
   * into startTime.
   */
  public static volatile long startMillis = System.currentTimeMillis();

  /** Time in ms for server requests; the main loop keeps it at the device clock. */
  public static volatile long serverTime = startMillis;

  public static int loadCount = 0;

  public static int pendingCount = 0;

  public static boolean inited = false;

  public static long lastTick = 0L;

  /**
   * isSmallMode is true only for mode 2.
   */
  public static int engineMode = 3;

  public static int cacheTtl = 2592000;

  public static int canvas = 160;

  static TaskScheduler scheduler = new TaskScheduler();

  static Vector taskQueue = new Vector();

  public static Thread networkThread = null;

  public static boolean busy = false;

  /**
   * Replaced by getInstance whenever resetPending is set.
   */
  private static GameEngine instance = null;

  /**
   * Set by shutdownAll; read and cleared by the next getInstance.
   */
  public static boolean resetPending = false;

  /**
   * True between onPause and the next onResume.
   */
  public static boolean paused = false;

  public static long lastActivity = System.currentTimeMillis();

  public static long installId = 0L;

  public static int faceCount = 0;
  public static long startSeconds = System.currentTimeMillis() / 1000L;
  public static int fontIndex = 0;
  public static boolean alphaBlend = true;

  public static int transparentMask = 0xC0000000;
  static boolean gcPending = false;
  /**
   * Start of the current idle period, moved forward by resetTimer.
   */
  static long startTime = startMillis;

  public static AudioHost audioHost = new AudioHost();

  /** The GPS texts: the same object as audioHost. */
  public static AudioHost gpsInfo = audioHost;

  public static String snapshotEncoding = null;

  public static boolean started = false;

  public static boolean needsRedraw = false;

  public static int colorIndex = 0;
  public static int colorShadow = 46080;
  public static int colorBackground = 15790320;
  /** The name the widgets use for colorBackground. */
  public static int backgroundColor = colorBackground;
  public static int colorHighlight = 16777178;
  public static int colorWhite = 16777215;

  public static TimeZone timeZone = TimeZone.getDefault();

  public static Skin skinLoader = null;
  /** The name the widgets use for skinLoader, set with it; null when no skin loaded. */
  public static Skin skin = null;
  static Timer timer = new Timer();
  public static volatile Application application = null;
  public static volatile MainThread mainThread = null;

  public static volatile TaskRunner taskRunner = null;
  static GameScreen screen = null;


  static MessageNotifier messageNotifier = null;
  static ViewHost actionHandler = null;
  static DisplayHelper displayHelper = null;
  static TrackManager trackManager = null;
  static GpsManager gpsManager = null;
  static MapConfig mapConfig = null;

  public static MapCanvas canvasView = null;
  public static MapView mapView = null;

  /** The view tree's focus, set at start. */
  public static RootView viewManager = null;

  /** Camera, gallery and permissions. */
  public static final Media media = new Media();

  /** Listeners of axis and pinch input (MapCanvas delivers it). */
  public static final Vector<ZoomListener> zoomListeners = new Vector<ZoomListener>();

  /** The day/night level: the same for every use (Toggle's members are static). */
  public static final Toggle toggle = new Toggle();
  public static final Toggle display = toggle;


  public static volatile boolean disposed = false;

  /**
   * Status message timing: when it was shown, its duration in seconds, and whether getMessage
   * appends the remaining seconds.
   */
  private static long messageStart = 0L;
  private static long messageBaseTime = 0L;
  private static int messageDuration = 0;
  private static boolean messageCountdown = true;

  public static boolean softDecoder = false;

  /**
   * The language, backlight, AST, GBAE, zoom and day/night paths call this module, so it must be
   * set before those run.
   */
  public static LocationModule uiManager = null;

  public static ButtonHolder createWidget(int id, String title, String text, ActionListener listener, int[] values, boolean flag) {
    ButtonHolder holder = mapView.iconLoader.create(id, title, text);
    holder.item.listener = listener;
    return holder;
  }

  /**
   * Lazy caches of the 79 face images, indices 0 to 78; the blended array holds the Format.blend
   * result of the matching plain face.
   */
  static Image[] faceCache = new Image[79];


  static Image[] faceCacheBlended = new Image[79];


  public static Image getFace(int index) {
    // Indices above 78 fall back to face 0.
    if (index > 78) {
      index = 0;
    }

    if (faceCache[index] == null) {
      faceCache[index] = getCachedImage("/res/face/" + index + ".PNG");
    }

    return faceCache[index];
  }

  public static Image getFaceByName(String name) {
    // The name must be a decimal index; parseInt throws on anything else.
    int n = Integer.parseInt(name);
    return getFace(n);
  }

  public static Image getBlendedFace(int index) {
    if (index > 78) {
      index = 0;
    }

    // The plain face is loaded first because the blended one is derived from it.
    if (faceCache[index] == null) {
      faceCache[index] = getCachedImage("/res/face/" + index + ".PNG");
    }
    if (faceCacheBlended[index] == null) {
      faceCacheBlended[index] = Format.blend(faceCache[index]);
    }


    return faceCacheBlended[index];
  }

  public static Image getBlendedFaceByName(String name) {
    int n = Integer.parseInt(name);
    return getBlendedFace(n);
  }

  /**
   * ImageSource stores this false flag inverted as noCache = true, so the image loads straight
   * through loadImageFile with no zoom scaling.
   */
  public static Image newImage(String path) {
    return new Image(new ImageSource(path, false));
  }

  /**
   * Each call builds a new image outside the cache; its source scales to the given width and
   * height.
   */
  public static Image newScaledImage(String path, int width, int height) {
    return new Image(new ImageSource(path, width, height));
  }

  public static Image getScaledImage(String path, int width, int height) {
    return newScaledImage(path, width, height);
  }

  public static Image getImageNoCache(String path, boolean forceReload) {
    // Shares imageCache with getCachedImage; forceReload only applies to the new source made on a
    // miss, so a cached entry is returned unchanged.
    Image image = (Image) imageCache.get(path);
    if (image == null) {
      ImageSource source = new ImageSource(path);
      source.forceReload = forceReload;
      image = new Image(source);
      imageCache.put(path, image);
    }
    return image;
  }

  public static String getPlatform() {
    // Since isCompatMode always returns true, a resolved name is returned at once; otherwise the
    // name is looked up once and cached, falling back from microedition.platform to java.vm.name
    // and then to an empty string.
    if (isCompatMode() && platformName != null)
      return platformName;
    if (platformName == null)
    {
      platformName = System.getProperty("microedition.platform");
      if (platformName == null) {
        platformName = System.getProperty("java.vm.name");
      }
      if (platformName == null) platformName = "";
    }
    return platformName;
  }

  static LruCache imageCache = new LruCache(32);
  public static String platformName = null;
  static boolean initDone = false;
  public static long lastResumeTime = System.currentTimeMillis();
  public static boolean pendingTick = false;

  public static boolean isReady() {
    if (!isStarted())
      return false;
    return true;
  }
  public static boolean isSupported() {
    return true;
  }
  public static boolean isCompatMode() {
    return true;
  }

  public static void setTimeout(long timeout)
  {
    screen.setTimeout(timeout);
  }

  public static void setScreenValue(int value)
  {
    screen.setValue(value);
  }

  public static boolean isInstanceCreated()
  {
    return instance != null;
  }

  public static void addListener(ConfigListener listener) {
    PrefUtils.addListener(listener);
  }

  public static void putParam(ConfigListener listener, String key) {
    PrefUtils.addKeyListener(listener, key);
  }

  public static void collectGarbage() {
    // Runs only if a collection was requested and more than 3 s have passed since the last
    // resetTimer.
    if ((gcPending) && (startMillis - startTime > 3000L)) {
      System.gc();
      gcPending = false;
    }
  }

  public static boolean isEnabledFlag() {
    return getInstance().enabled;
  }

  /**
   * Instance flags: setActive drives active, which isStarted and isActive read; setEnabled drives
   * enabled.
   */
  boolean active = true;
  boolean enabled = true;

  public static boolean isActive() {
    // Besides answering, an inactive engine stops the audio player each time this is asked.
    if (!getInstance().active) {
      Format.stop(audioHost.getPlayer());
      return false;
    }

    return true;
  }

  public static boolean isIdle() {
    // Idle when the time since the last resetTimer exceeds the host model's idle time; false while
    // the host or its model is missing.
    return (actionHandler != null) && (actionHandler.getModel() != null) && (startMillis - startTime > actionHandler.getModel().getIdleTime());
  }

  public static boolean isCuidInRange() {
    int cuid = settings.cuid;
    // Both bounds are exclusive: 2000001 counts, 2000000 and 3000000 do not.
    return cuid > 2000000 && cuid < 3000000;
  }

  public static int getIdleMillis() {
    // Milliseconds since resetTimer, narrowed to int.
    return (int) (startMillis - startTime);
  }

  public static void resetTimer() {
    // Marks a redraw and restarts the idle period that isIdle, getIdleMillis and collectGarbage
    // measure.
    needsRedraw = true;
    startTime = startMillis;

  }

  public static MapDisplay getDisplay() {
    // Requires a map controller; getMap returns null until setMapConfig is called.
    return getMap().getViewState();
  }

  public static void logEvent(String message) {
    Logger.event(message);
  }

  public static String getStringSetting(String key, String defaultValue) {
    String str = PrefUtils.getString(key);

    // A missing key yields the default; an empty string is returned as stored.
    if (str == null)
      return defaultValue;
    return str;
  }

  public static int getIntSetting(String key, int defaultValue) {
    return PrefUtils.getInt(key, defaultValue);
  }

  public static long getLongSetting(String key, long defaultValue) {
    return PrefUtils.getLong(key, defaultValue);
  }

  public static String getSeparator(String lang) {
    // Locales starting with zh_ join words with no separator; every other locale uses a space.
    if (lang.startsWith("zh_")) {
      return "";
    }
    return " ";
  }

  public static void scheduleTask(int delay, Task task) {
    // Needs start to have created taskRunner.
    taskRunner.schedule(delay, task);
  }

  public static void post(Task task) {
    // A delay of 0 queues the task to run as soon as the runner gets to it.
    taskRunner.schedule(0, task);
  }

  public static void removeTask(Task task) {
    taskRunner.remove(task);
  }

  public static void runOnMainThread(Runnable runnable, int delay) {
    // Without a main thread the runnable is dropped and only a warning is logged; a delay of 0
    // posts it, any other delay posts it that many milliseconds later.
    if (mainThread != null) {
      if (delay == 0) {
        mainThread.post(runnable);
      } else {
        mainThread.postDelayed(runnable, delay);
      }
    } else {
      logWarning("MainThread is Not ready");
    }
  }

  public static String getString(int id) {
    return Strings.get(id);
  }

  public static String getText(int id) {
    return getString(id);
  }

  /** A network thread started. */
  public static void onThreadStarted() {
    logTrace(Thread.currentThread().getName() + " started");
  }

  /** A network thread ended. */
  public static void onThreadEnded() {
    logTrace(Thread.currentThread().getName() + " ended");
  }

  /** The map view has been laid out for the first time. */
  public static void onFirstLayout() {
    // Marks the engine as laid out and asks for a first full repaint.
    inited = true;
    requestRepaint();
  }

  /** A GPS source (receiver or the phone's location) is set up. */
  public static boolean isGpsConfigured() {
    // getGpsManager creates the manager on demand, so this never sees null.
    return getGpsManager().hasAnySource();
  }

  public static void addZoomListener(ZoomListener listener) {
    // A listener is added at most once.
    if (!zoomListeners.contains(listener)) {
      zoomListeners.addElement(listener);
    }
  }

  public static void afterInit() {
  }

  public static void update() {
  }

  static final String LOG_TAG = "GameEngine";

  public static void logError(Throwable throwable) {
    Log.e(LOG_TAG, "error", throwable);
  }

  public static void logWarning(String message) {
    Log.w(LOG_TAG, message);
  }

  public static void reportError(int code, Throwable throwable) {
    Log.e(LOG_TAG, "error " + code, throwable);
  }

  /** Level 0 is a warning, higher levels are errors. */
  public static void reportErrorLevel(int code, Throwable throwable, int level) {
    // Levels of 0 and below are warnings; above that the error path is used.
    if (level <= 0) {
      Log.w(LOG_TAG, "error " + code, throwable);
    } else {
      reportError(code, throwable);
    }
  }

  public static GameScreen getScreen() {
    return screen;
  }

  public static boolean isSmallMode() {
    return engineMode == 2;
  }

  public static GameEngine getInstance() {
    // A fresh engine is built on first use and after shutdownAll sets resetPending. Cached images,
    // the scheduler and fonts other than the two cleared below are left as they were.
    if ((instance == null) || (resetPending)) {
      instance = new GameEngine();

      // Environment is reset together with the engine.
      Environment.reset();

      resetPending = false;

      statusMessage = null;

      // A new engine runs initConfig and initResources again on its next start.
      application = null;

      mainThread = null;


      taskRunner = null;

      screen = null;





      messageNotifier = null;



      actionHandler = null;

      gpsManager = null;

      displayHelper = null;

      canvasView = null;

      mapConfig = null;

      uiManager = null;

      boldFont = defaultFont = null;


      initDone = false;

      mapView = null;

      networkThread = null;

      trackManager = null;
    }

    return instance;
  }

  static void notifyEngine() {
    // Wakes every thread waiting on the engine object; notifyAll must be called while holding that
    // object's monitor.
    synchronized (getInstance()) {
      try {
        getInstance().notifyAll();
      } catch (Exception e) {
        logError(e);
      }
    }
  }

  public static void stopEngine(int reason) {
    try {
      logWarning("Engine Stop for " + reason);
      // Records the stop time in epoch seconds under LRT.
      setOption("LRT", (int) (System.currentTimeMillis() / 1000L));
    } catch (Exception e) {
      logError(e);
    }
    // disposed makes the wake-up happen once per start and stops getTrackManager from creating a
    // new manager.
    if (!disposed) {
      disposed = true;
      notifyEngine();
    }
  }

  public static void logMessage(String message) {
    PrefUtils.log(message);
  }

  public static void logDebug(String message) {
    Logger.debug(message);
  }

  public static void bindMenu() {
    getInstance().getActionHandler().setScreen(mapView);
  }

  public static void bindDisplay(Screen display) {
    getInstance().getActionHandler().setScreen(display);
  }

  public static void show(Screen screen) {
    bindDisplay(screen);
  }

  public static void showDialog(Screen dialog) {
    bindDisplay(dialog);
  }

  public static DisplayHelper getDisplayHelper() {
    return displayHelper;
  }

  public ViewHost getActionHandler() {
    // The host is created on first use and cleared by getInstance on reset.
    if (actionHandler == null) {
      actionHandler = new HostImpl();
    }
    return actionHandler;
  }

  public static void registerListener(ConfigListener listener) {
    PrefUtils.addListener(listener);
  }

  public static DeviceManager getDeviceManager() {
    return DeviceManager.getInstance();
  }

  /** A handle on the app's file store (each call a new one; see StorageFile). */
  public static StorageFile getStorageFile() {
    return new StorageFile();
  }

  public static DataStore getDataStore() {
    return DataStore.getInstance();
  }

  public static int getDefaultValue() {
    return 1;
  }

  public static void requestRepaint() {
    needsRedraw = true;
    // Without a canvas only the flag is set.
    if (canvasView != null)
      canvasView.postInvalidate();
  }

  /** Holds the engine's tasks until the matching resumeTasks (calls nest). */
  public static void pauseTasks() {
    scheduler.pause();
  }

  public static void resumeTasks() {
    scheduler.resume();
  }

  public static Image loadImage(String imageName) {
    Image image = null;
    try
    {
      // Bare names get the resource prefix: icon.png becomes /res/icon.png. Any failure is
      // reported as -1005 and yields null.
      if (!imageName.startsWith("/res/"))
        imageName = "/res/" + imageName;
      image = Image.load(imageName);
    }
    catch (Exception e) {
      reportError(-1005, e);
    }

    return image;
  }

  public static Image loadImageFile(String imageName, boolean forceReload) {
    Image image = null;
    try
    {
      if (!imageName.startsWith("/res/"))
        imageName = "/res/" + imageName;
      // Same prefixing and error handling as loadImage, passing forceReload through.
      image = Image.loadWithReload(imageName, forceReload);
    }
    catch (Exception e) {
      reportError(-1005, e);
    }

    return image;
  }



  public static void toast(String message) {
    showMessage(message);
  }

  public synchronized static void showMessage(String message) {
    // An empty or null message clears the status line. Any other text stays for 3 seconds without
    // a countdown.
    if (("".equals(message)) || (message == null)) {
      statusMessage = null;
    } else {
      statusMessage = message;

      messageDuration = 3;
      messageCountdown = false;
      messageBaseTime = messageStart = startMillis;
    }
    needsRedraw = true;
  }

  // A duration of -1 keeps the message until it is replaced.
  public synchronized static void showTimedMessage(String message, int duration, boolean countdown) {
    // Countdown is turned off for -1, so the remaining time, which would be near
    // Integer.MAX_VALUE, is never shown.
    statusMessage = message;
    messageDuration = duration;
    if (duration == -1) {
      messageDuration = Integer.MAX_VALUE;
    }
    messageCountdown = countdown && duration != -1;
    messageBaseTime = messageStart = startMillis;
    needsRedraw = true;
  }

  public static void showStatus(String message, int duration, boolean countdown) {
    showTimedMessage(message, duration, countdown);
  }

  public synchronized static void showAndLogMessage(String message) {
    showMessage(message);
    logDebug(message);
  }

  public synchronized static String getMessage() {
    String str = statusMessage;
    if (str != null) {
      // Elapsed whole seconds, measured against startMillis. Example: duration 3 and 4500 ms
      // elapsed gives 4, so the message is cleared, though this call still returns it.
      int i = (int) (startMillis - messageStart) / 1000;

      if (messageDuration < i) {
        statusMessage = null;
      }

      if (messageCountdown) {
        // With countdown the remaining seconds are appended: duration 5 after 1200 ms gives the
        // text followed by ...4.
        str = str + "..." + (messageDuration - i);
      }
    }

    return str;
  }

  public static void initTimeZone()
  {
    // Indexed by the TIME_ZONE preference; the default 4 selects GMT+8:00 and 12 selects GMT.
    String[] zones = { "GMT+12:00", "GMT+11:00", "GMT+10:00", "GMT+9:00", "GMT+8:00", "GMT+7:00", "GMT+6:00", "GMT+5:00", "GMT+4:00", "GMT+3:00", "GMT+2:00", "GMT+1:00", "GMT", "GMT-1:00", "GMT-2:00", "GMT-3:00", "GMT-4:00", "GMT-5:00", "GMT-6:00", "GMT-7:00", "GMT-8:00", "GMT-9:00", "GMT-10:00", "GMT-11:00", "GMT-12:00" };


    String id = TimeZone.getDefault().getID();
    // A fixed offset is applied only when the device zone is GMT or UTC; in any other zone
    // timeZone becomes null rather than the default it started with.
    if ((id.equalsIgnoreCase("GMT")) || (id.equalsIgnoreCase("UTC")))
      timeZone = TimeZone.getTimeZone(zones[getIntSetting("TIME_ZONE", 4)]);
    else
      timeZone = null;
  }

  public static void initConfig()
  {
    // The font index comes from the device profile before preferences are loaded below.
    fontIndex = getProfile().getFontIndex();



    InputStream stream = null;
    try {
      // Decoding a bundled test JPEG probes the platform decoder; any exception, including a
      // missing resource, switches to the soft decoder and shows a message.
      stream = application.getClass().getResourceAsStream("/res/test/test.jpg");
      Image.decode(stream);
      stream.close();
    } catch (Exception exception) {
      try {
        // stream may be null here when the resource is missing; the close failure is then reported
        // as -1006.
        stream.close();
      } catch (Exception closeException) {
        reportError(-1006, closeException);
      }
      showMessage("Use soft JPEG Decoder");
      softDecoder = true;
    }







    // Preferences are loaded before the settings that follow are read.
    PrefUtils.load();

    if (getIntSetting("USE_ALPHA_BLEND", 1) == 0) {
      alphaBlend = false;
    }


    initTimeZone();

    // Install_Id is kept as a decimal string by setLongOption and parsed back here.
    if (!"".equals(getStringSetting("Install_Id", ""))) {
      installId = Long.parseLong(getStringSetting("Install_Id", ""));
    }

    settings.cuid = getIntSetting("CUID", 0);
  }

  public static void initResources() {
    // Runs only once until initDone is cleared.
    if (!initDone) {
      initDone = true;
      // SKIN_TYPE defaults to 1 here, the second skin path.
      int skinType = PrefUtils.getInt("SKIN_TYPE", 1);
      skinLoader = new Skin(skinPaths[skinType]);
      if (!skinLoader.loaded) {
        skinLoader = null;
      }
      skin = skinLoader;
      language = locales[getIntSetting("LANG", 0)];
      uiLanguage = locales[getIntSetting("TTLA", 0)];
      userLevel = getIntSetting("UD", 0);
      userType = getIntSetting("UT", 0);
      // The second argument is 0 for the plain fonts and 1 for the bold ones; the third is the
      // size.
      plainFont0 = Font.getFont(0, 0, 0);
      boldFont0 = Font.getFont(0, 1, 0);
      plainFont16 = Font.getFont(0, 0, 16);
      boldFont16 = Font.getFont(0, 1, 16);
      plainFont32 = Font.getFont(0, 0, 32);
      boldFont32 = Font.getFont(0, 1, 32);
      plainFont48 = Font.getFont(0, 0, 48);
      boldFont48 = Font.getFont(0, 1, 48);
      plainFont64 = Font.getFont(0, 0, 64);
      boldFont64 = Font.getFont(0, 1, 64);
      plainFont80 = Font.getFont(0, 0, 80);
      boldFont80 = Font.getFont(0, 1, 80);
      plainFont96 = Font.getFont(0, 0, 96);
      boldFont96 = Font.getFont(0, 1, 96);
      largePlainFont = plainFont80;
      largeBoldFont = boldFont96;
      // Row 0 holds plain fonts and row 1 bold. The columns are sizes 0, 16, 32, 48, 64, 80 and
      // 96.
      fontTable = new Font[][] {
        { plainFont0, plainFont16, plainFont32, plainFont48, plainFont64, plainFont80, plainFont96 },
        { boldFont0, boldFont16, boldFont32, boldFont48, boldFont64, boldFont80, boldFont96 }
      };
      defaultFont = plainFont48;
      boldFont = boldFont32;
      fontSecondary = plainFont32;
      fontSecondaryAlt = boldFont32;
      fontTertiary = plainFont48;
      fontTertiaryAlt = boldFont64;
      smallFont = plainFont16;
      // Spacing and padding follow the default font: a height of 60 gives lineSpacing 15 and
      // cellPadding 20.
      fontHeight = plainFont48.getHeight();
      lineSpacing = fontHeight / 4;
      cellPadding = fontHeight / 3;
      // Reads the system configuration's smallest screen width in dp.
      compactUi = Resources.getSystem().getConfiguration().smallestScreenWidthDp < 600;
      if (MainActivity.instance != null) {
        // Without an activity the default slop of 8 pixels stays.
        touchSlop = ViewConfiguration.get(MainActivity.instance).getScaledTouchSlop();
      }
      viewManager = RootView.getInstance();
      ThemeColors.load();
      // The canvas is created last, after fonts, theme colours and the root view are ready, then
      // stored and made the host's screen.
      MapCanvas mapCanvas = new MapCanvas();
      setCanvas(mapCanvas);
      bindDisplay(mapCanvas);
    }
  }

  public static boolean setActive(boolean active) {
    // Before start creates the screen this does nothing and reports true.
    if (screen == null) {
      return true;
    }
    if (active) {
      getInstance().active = true;
      screen.resume();
      // A paused engine does not restart the message notifier here.
      if (!paused) {
        startNetworkThread();
      }
      // The network connection starts again only when the account has autoConnect set.
      if (settings.autoConnect) {
        Network.getInstance().start();
      }
    } else {
      // Going inactive stops both the message notifier and the network; setActive(true) brings
      // them back.
      getInstance().active = false;
      stopNetworkThread();
      Network.getInstance().stop();
    }

    return getInstance().active;
  }

  public static void setEnabled(boolean value) {
    if (!value) {
      // Shows string 1006 when disabling; enabling shows nothing.
      showMessage(getString(1006));
    }
    getInstance().enabled = value;
  }

  public static void onResume() {
    lastActivity = System.currentTimeMillis();
    // The view is reset when the app comes back more than 5 s after onPause stamped
    // lastResumeTime, with the SAL preference at 1, a canvas present and no pending tick.
    if (!pendingTick && paused && System.currentTimeMillis() - lastResumeTime > 5000L && canvasView != null && getIntSetting("SAL", 0) == 1) {
      canvasView.resetView();
      needsRedraw = true;
    }
    // Checked before resetTimer below, which would zero the idle time; after more than 30 s idle
    // with the GPS open, the map is suspended.
    if (getIdleMillis() > 30000 && paused && getGpsManager().isOpen()) {
      getMap().setSuspended(true);
    }
    resetTimer();
    if (pendingTick) {
      pendingTick = false;
    }
    // The message notifier is resumed only when the map canvas is absent or hidden.
    if ((canvasView == null || !canvasView.isVisible()) && isStarted()) {
      resumeNotifier();
    }
    // paused is cleared only after the checks above, which depend on it.
    paused = false;
    if (mainThread != null) {
      mainThread.resume();
    }
    // Resumes GPS, then syncs the data store if the account needs it.
    getGpsManager().resume();
    if (settings.needsSync()) {
      getDataStore().sync();
    }
  }

  public static void onPause() {
    // Stamps the pause time that onResume compares against its 5 s threshold.
    lastResumeTime = System.currentTimeMillis();
    paused = true;
    if (mainThread != null) {
      mainThread.pause();
    }
    try {
      if (getMap() != null) {
        getMap().saveState();
        getMap().pause();
      }
      if (getGpsManager() != null) {
        getGpsManager().pause();
      }
      // The message notifier is paused on pause only while GUE is 0.
      if (getIntSetting("GUE", 0) == 0) {
        pauseNotifier();
      }
      // Drops cached images and asks for a collection that collectGarbage performs later.
      Image.clearCache();
      requestGC();
    } catch (Exception e) {
      logError(e);
    }
  }

  public static void onExit()
  {

  }

  public static int getScreenHeight()
  {
    // Sizes come from the host's current view.
    return getInstance().getActionHandler().getView().getHeight();
  }

  public static int getScreenWidth()
  {
    return getInstance().getActionHandler().getView().getWidth();
  }

  public static Profile getProfile() {
    return Profile.getInstance(application);
  }

  public static Settings getSettings() {
    return SettingsHolder.getSettings();
  }

  public static TrackManager getTrackManager() {
    // No track manager is created after the engine is disposed. start() clears disposed before
    // calling this.
    if ((trackManager == null) && (!disposed)) {
      trackManager = new TrackManager();
    }
    return trackManager;
  }

  public static void setCanvas(MapCanvas mapCanvas) {
    canvasView = mapCanvas;
  }

  public static Image getImage(String path) {
    return getCachedImage(path);
  }

  public static Image getCachedImage(String path) {
    // Returns the shared image for path, building it on a miss; callers for the same path get the
    // same Image object while it stays cached.
    Image image = (Image) imageCache.get(path);
    if (image == null) {
      ImageSource source = new ImageSource(path);
      image = new Image(source);
      imageCache.put(path, image);
    }
    return image;
  }

  private static Image getZoomedImage(String path, double zoom, boolean forceReload) {
    Image image = null;
    try {
      image = loadImageFile(path, forceReload);
      // The module zoom times the requested zoom; only a result above 1.01 scales the image.
      // Example: 1.5 on a 40 by 20 image gives 60 by 30, while 1.0 returns it as loaded.
      double scale = uiManager.getZoom() * zoom;
      if (scale > 1.01) {
        image = Format.scale(image, (int) (image.getWidth() * scale), (int) (image.getHeight() * scale));
      }
    } catch (Exception e) {
      // Failures are logged with the path and reported as -1005, and null is returned.
      logInfo("getZoomedLocalImage " + path);
      reportError(-1005, e);
    }

    return image;
  }

  public static int getLineHeight() {
    return fontHeight;
  }

  public static GpsManager getGpsManager() {
    if (gpsManager == null)
    {
      gpsManager = new GpsManager();
    }
    return gpsManager;
  }

  /**
   * Reads the active flag, which starts out true on a new engine and follows setActive.
   */
  public static boolean isStarted() {
    return getInstance().active;
  }

  public static Font getDefaultFont() {
    return defaultFont;
  }

  public static Renderer getRenderer() {
    return Renderer.getInstance();
  }

  public static void sendAndFlush(String message) {
    // screen must exist, so this only works after start; the notifier, if running, is woken
    // afterwards.
    screen.send(message);
    if (messageNotifier != null)
      messageNotifier.wakeReceiver();
  }

  /** The login session (the account object). */
  public static Prefs getSession() {
    return settings;
  }

  /** The app server's base URL, ending in "/": pref SERVER_URL. */
  public static String getServerUrl() {
    String url = getStringSetting("SERVER_URL", "http://127.0.0.1:8480/");
    // A stored URL without a trailing slash gets one appended; the default already ends in one.
    return url.endsWith("/") ? url : url + "/";
  }

  public static void startNetworkThread()
  {
    // Only one message notifier exists at a time, and only while TMN is 1 (the default).
    if ((getIntSetting("TMN", 1) == 1) && (messageNotifier == null)) {
      messageNotifier = new MessageNotifier();
      messageNotifier.start();
    }
  }

  public static void stopNetworkThread()
  {
    if (messageNotifier != null) {
      // The stopped notifier is dropped so the next startNetworkThread creates a fresh one.
      messageNotifier.requestStop();
      messageNotifier = null;
    }
  }

  public static void resumeNotifier() {
    if (messageNotifier != null) {
      messageNotifier.resumeNotifier();
    }
  }

  public static void setMapView(MapView mapView)
  {
    GameEngine.mapView = mapView;
  }

  public static void pauseNotifier()
  {
    if (messageNotifier != null)
      messageNotifier.pause();
  }

  public static Config getConfig()
  {
    return Config.getInstance();
  }

  /** The map controller (MapView's MapConfig). */
  public static MapConfig getMap() {
    return mapConfig;
  }

  public static void setMapConfig(MapConfig mapConfig) {
    GameEngine.mapConfig = mapConfig;
  }

  public void start(Application app) {
    // Clearing disposed first lets getTrackManager create a manager at the end of this start.
    disposed = false;
    if (taskRunner == null) {
      taskRunner = new TaskRunner();
    }
    boolean firstStart;
    // A missing main thread marks a first start, including after shutdown, since release clears
    // mainThread.
    if (mainThread == null) {
      mainThread = new MainThread();
      firstStart = true;
    } else {
      firstStart = false;
    }
    if (displayHelper == null) {
      displayHelper = new DisplayHelperImpl();
    }
    // Configuration, key codes and resources are set up only when a different application is
    // passed; getInstance clears application on reset, so a new engine always does this.
    if (application != app) {
      application = app;
      initConfig();
      afterInit();
      KeyCodes.init();
      sscBlend = getIntSetting("SSCBT", 1) == 1;
      ssrbEnabled = getIntSetting("SSRB", getDefaultValue()) == 1;
      String encodings = System.getProperty("video.snapshot.encodings");
      if (encodings != null && !"".equals(encodings)) {
        class EncodingOption {
          int index;
          int width;
          int height;

          EncodingOption(int index, int width, int height) {
            this.index = index;
            this.width = width;
            this.height = height;
          }
        }
        Vector options = new Vector();
        // Entries are space-separated and lowercased; each entry is split on & into key=value
        // parts, and only entries with encoding=jpeg are kept.
        String[] entries = Format.split(encodings.toLowerCase(), ' ');
        for (int index = 0; index < entries.length; index++) {
          String[] parts = Format.split(entries[index], '&');
          // A missing width stays -1, so that entry scores 1025 against the target.
          int width = -1;
          boolean jpeg = false;
          int height = -1;
          for (int p = 0; p < parts.length; p++) {
            if (parts[p].equals("encoding=jpeg")) {
              jpeg = true;
            } else if (parts[p].startsWith("width=")) {
              width = Integer.parseInt(parts[p].substring(6));
            } else if (parts[p].startsWith("height=")) {
              height = Integer.parseInt(parts[p].substring(7));
            }
          }
          if (jpeg) {
            options.addElement(new EncodingOption(index, width, height));
          }
        }
        // pick the JPEG encoding whose width is closest to 1024
        if (options.size() > 0) {
          int bestDiff = Integer.MAX_VALUE;
          int best = 0;
          for (int i = 0; i < options.size(); i++) {
            EncodingOption option = (EncodingOption) options.elementAt(i);
            // Ties keep the earlier entry. Example: widths 640 and 1280 differ from 1024 by 384
            // and 256, so the second entry wins.
            if (Math.abs(option.width - 1024) < bestDiff) {
              best = option.index;
              bestDiff = Math.abs(option.width - 1024);
            }
          }
          // The whole lowercase entry string is stored, not just its width.
          snapshotEncoding = entries[best];
        }
      }
      if (isCompatMode()) {
        initResources();
      }
    }
    Cleaner.getInstance().clean();
    // The first start builds the screen, starts the notifier and main loop and posts the task
    // list; later starts only redraw the canvas and resume the main thread.
    if (firstStart) {
      screen = new GameScreenImpl();
      startNetworkThread();
      mainThread.startLoop();
      post(Tasks.getInstance());
    } else {
      if (canvasView != null) {
        canvasView.invalidate();
      }
      mainThread.resume();
    }
    // The GPS and track managers are created eagerly at the end of every start.
    getGpsManager();
    getTrackManager();
  }

  void release() {
    try {
      // Tasks stop first, then the notifier, the screen and the canvas; each failure is reported
      // with its own code and the later steps still run.
      timer.cancel();
      Tasks.getInstance().cancel();
    } catch (Exception e) {
      reportError(-1000, e);
    }
    stopNetworkThread();
    try {
      if (screen != null) {
        screen.destroy();
        screen = null;
      }
    } catch (Exception e) {
      reportError(-1001, e);
    }
    try {
      if (canvasView != null) {
        canvasView.destroy();
        canvasView = null;
      }
    } catch (Exception e) {
      reportError(-1002, e);
    }
    System.gc();
    // Clearing mainThread makes the next start treat itself as a first start.
    mainThread = null;
  }

  /**
   * Holds the day/night level in static state shared by every Toggle instance.
   */
  public static  class Toggle {
    public static int level;

    public static boolean isZero()
    {
      return level == 0;
    }

    /** Dark or black (level 1 or 2). */
    public static boolean isDark() {
      return level != 0;
    }

    public static void setLevel(int level) {
      // Changing the level reloads theme colours and refreshes the map through uiManager, which
      // must be set.
      Toggle.level = level;
      ThemeColors.load();
      GameEngine.uiManager.refreshMap();
    }

  }

  /**
   * Tells Image how to load a path: directly, scaled to a fixed size, or zoomed by the UI zoom.
   */
  public static class ImageSource
    implements Image.Source
  {
    String path;
    int width = -1;
    int height = -1;


    boolean noCache = false;

    boolean forceReload = false;

    public ImageSource(String path)
    {
      this.path = path;
    }

    public ImageSource(String path, boolean noCache) {
      this.path = path;
      // The flag is stored negated, so false here sets noCache and true clears it.
      this.noCache = (!noCache);
    }

    public ImageSource(String path, int width, int height) {
      this.width = width;
      this.height = height;
      this.path = path;
    }

    @Override
    public Image load() {
      // With noCache the file loads as is; a fixed width and height scale it to exactly that size;
      // otherwise it goes through getZoomedImage with zoom 1.0.
      if (noCache) {
        return GameEngine.loadImageFile(path, forceReload);
      }

      if ((width != -1) && (height != -1)) {
        Image image = GameEngine.loadImageFile(path, forceReload);
        return Format.scale(image, width, height);
      }
      return GameEngine.getZoomedImage(path, 1.0D, forceReload);
    }
  }
}
