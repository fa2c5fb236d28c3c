/*
 * Main Activity of a route timetable and map app, and the store of its state: every field is
 * static, so MainView, DrawHelper, MapRenderer and Refresher share them, and they outlive any one
 * Activity instance. onCreate picks the data directories, reads net_cont and the settings, and
 * starts MainView on its own thread. loadDataArchives reads four zip archives, each from external
 * storage, then app data, then the bundled resource. Settings are saved to alapok2020.mxe as
 * '¤'-separated 'Name|value' entries, and older save files are converted when that file cannot be
 * read. The Back key drives the screen flow through screenState codes. The file helpers report
 * progress in loadStatus, and several loaders spin on it until the expected value appears.
 */
package hu.renvidor.miskolc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class renvidor extends Activity {
    public static int lineIndex;
    /**
     * Text of the nevnapok raw resource as read in onCreate, with every newline replaced by '@'.
     */
    public static String nameDays;
    public static float zoomFactor;
    public static int[][] routeGrid;
    public static double currentLatitude;
    public static int[][][] departureTable;
    public static int listCount;
    public static double currentLongitude;
    static LocationManager locationManager;
    public static int[][][] arrivalTable;
    public static ScrollView scrollView;
    public static int scrollIndex;
    public static double mapDensity;
    public static int[][][] transferTable;
    public static int[][][] stopTimeTable;
    public static AbsoluteLayout absoluteLayout;
    public static int listOffset;
    public static double lastDensity;
    public static MainView mapView;
    public static ArrayList<Integer> routeStopXs = new ArrayList<>();
    public static String[][] stopRoutes;
    public static Button timeButton;
    public static int listPosition;
    public static float screenDensity;
    public static boolean[] routeFlags;
    public static Button mapButton;
    public static int scrollOffset;
    public static Bitmap mapBitmap;
    public static Button viewButton;
    public static Bitmap overlayBitmap;
    /**
     * Route lines read by filterFavorites and showTimetableView: '|'-separated, with field 0 the
     * route code and field 2 the two end names joined by ' -'.
     */
    public static String[] stationLines;
    public static ImageView barImageView;
    public static String[] mapStopTypes;
    public static ImageView contentImageView;
    /**
     * Raw char code at position 9 of the older mentes_uj.txt, copied into printSize during
     * conversion.
     */
    public static int legacyPrintSize;
    public static Bitmap iconBitmap;
    public static ImageView headerImageView;
    public static String statusText;
    public static Bitmap markerBitmap;
    /**
     * Raw text of mentes_uj.txt while loadSettings converts it, padded and cut at the first '#'
     * along the way.
     */
    public static String savedStateText;
    public static Bitmap positionBitmap;
    public static int menuIndex;
    public static Typeface rbcTypeface;
    public static Typeface webTypeface;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Set by initClock, either to now or to the custom date and time.
     */
    public static Calendar calendar;
    public static int startHour;
    public static boolean initialized;
    public static int charSize;
    public static int lineHeight;
    public static ArrayList stopIds;
    public static int mapWidth;
    public static String[] stopLabels;
    public static int mapHeight;
    public static int[][] stopCoordinates;
    public static int mapLeft;
    /**
     * Text of the jegyinfo.txt entry in the kiegeszito2019 archive.
     */
    public static String journeyInfoText;
    public static int mapTop;
    /**
     * Text of the datumkontroll.txt entry in the kiegeszito2019 archive.
     */
    public static String dateCheckText;
    /**
     * Contents of net_fuggo.mxe, read at startup and by loadFuggoConfig.
     */
    public static String netContText;
    public static String fuggoText;
    public static int currentMinute;
    public static int viewMode;
    public static int currentDay;
    public static int currentMonth;
    /**
     * Height of the last bounds fitTextSize measured, which is not always the height at the size
     * it returned.
     */
    public static int lastTextHeight;
    /**
     * Shared byte buffer that readBytesFromFile, downloadFile and onCreate each replace with a
     * whole file's bytes. updateDataEntry, updateDataStatus and bytesToUtf8String then work on
     * whatever it holds, so a read has to come right before the use.
     */
    public static byte[] fileBuffer;
    /**
     * Set by downloadFile to the same array as fileBuffer; updateDataEntry sizes its scratch
     * output from its length.
     */
    public static byte[] downloadBuffer;
    public static Bitmap backgroundBitmap;
    public static Bitmap busBitmap;
    public static Bitmap[] routeIcons;
    public static Bitmap stopBitmap;
    public static Bitmap logoBitmap;
    public static float mapScaleX;
    public static float mapScaleY;
    public static String[] lineNames;
    public static String[] lineDescriptions;
    public static float mapCenterX;
    public static int[][] lineStops;
    public static float mapCenterY;
    public static ArrayList routeList = new ArrayList<>();
    public static ArrayList stopList = new ArrayList<>();
    public static ArrayList timeList = new ArrayList<>();
    public static ArrayList dayList = new ArrayList<>();
    public static int columnCount = 5;
    public static int rowCount = 5;
    public static int currentPage = 0;
    public static int currentItem = 0;
    public static ArrayList resultList = new ArrayList<>();
    public static ArrayList resultTimes = new ArrayList<>();
    public static ArrayList resultNames = new ArrayList<>();
    /**
     * When true, initClock uses the custom fields below instead of the current time; Back from the
     * stop screen clears it.
     */
    public static boolean useCustomTime = false;
    public static int customYear = 2022;
    /**
     * Passed to Calendar.set, whose months start at 0, so 9 means October.
     */
    public static int customMonth = 9;
    public static int customDay = 3;
    public static int customHour = 11;
    public static int customMinute = 11;
    public static int selectedRow = -1;
    public static boolean filterActive = false;
    public static int filterIndex = 0;
    public static String downloadPath = "";
    public static boolean networkReachable = true;
    public static ArrayList departureList = new ArrayList<>();
    public static ArrayList arrivalList = new ArrayList<>();
    public static int touchedItem = -1;
    public static float dragOffset = 0.0F;
    public static float lineWidth = 3.0F;
    public static ArrayList pathX = new ArrayList<>();
    public static ArrayList pathY = new ArrayList<>();
    public static ArrayList pathColors = new ArrayList<>();
    public static String[] labelTexts = new String[2];
    public static ArrayList labelX = new ArrayList<>();
    public static ArrayList labelY = new ArrayList<>();
    public static ArrayList labelSizes = new ArrayList<>();
    public static ArrayList labelAligns = new ArrayList<>();
    public static ArrayList mapStops = new ArrayList<>();
    public static int timeOffset = 0;
    public static int eveningMinutes = 1260;
    public static int timeLimit = 14400;
    public static boolean showMap = true;
    public static ArrayList stopSearchResults = new ArrayList<>();
    public static ArrayList stopFilterList = new ArrayList<>();
    public static ArrayList stopFilterIds = new ArrayList<>();
    public static ArrayList stopFilterNames = new ArrayList<>();
    public static ArrayList transferList = new ArrayList<>();
    public static ArrayList transferTimes = new ArrayList<>();
    public static ArrayList transferStops = new ArrayList<>();
    public static ArrayList transferRoutes = new ArrayList<>();
    /**
     * Back on screen 202204 assigns filterBuilder to searchBuilder, after which both names refer
     * to one builder object.
     */
    public static StringBuilder searchBuilder = new StringBuilder("");
    public static StringBuilder filterBuilder = new StringBuilder("");
    public static ArrayList vectorX = new ArrayList<>();
    public static ArrayList vectorY = new ArrayList<>();
    public static ArrayList vectorTypes = new ArrayList<>();
    public static ArrayList vectorColors = new ArrayList<>();
    public static ArrayList vectorLabels = new ArrayList<>();
    public static ArrayList vectorLabelX = new ArrayList<>();
    public static ArrayList vectorLabelY = new ArrayList<>();
    public static ArrayList vectorWidths = new ArrayList<>();
    public static int minuteShift = -10;
    public static int minutesPerHour = 60;
    /**
     * Set when onCreate had to copy net_cont from the bundled resource; the older-format
     * conversion clears it.
     */
    public static boolean netContRefreshed = false;
    public static ArrayList noticeList = new ArrayList<>();
    public static boolean noticeShown = false;
    /**
     * Set by loadDataArchives at the first parser exception or missing named entry, which stops
     * the remaining archives and triggers the bundled-data path.
     */
    public static boolean archiveFailed = false;
    /**
     * Guards loadDataArchives so the archives are parsed once per process.
     */
    public static boolean archivesLoaded = false;
    /**
     * Entry texts of the most recently read zip archive; position i matches archiveNames at i, and
     * unzipEntries replaces both lists for every archive.
     */
    public static ArrayList archiveTexts = new ArrayList<>();
    public static ArrayList archiveNames = new ArrayList<>();
    /**
     * True only when the first archive came from externalDataDir and no later archive had to fall
     * back.
     */
    public static boolean archiveFromDownload = false;
    public static boolean routeChanged = false;
    /**
     * Favorite route codes: at most 8 through addFavorite, stored under KedvencJaratok, and pruned
     * by filterFavorites to codes still found in stationLines.
     */
    public static ArrayList favoriteRoutes = new ArrayList<>();
    public static boolean favoritesLoaded = false;
    /**
     * Favorite stop names, stored under KedvencMegallok; the older-format conversion takes exactly
     * four.
     */
    public static ArrayList favoriteStops = new ArrayList<>();
    /**
     * Full trimmed route codes in stationLines order, rebuilt each time showTimetableView runs.
     */
    public static ArrayList routeCodeList = new ArrayList<>();
    /**
     * Touch rectangles registered by addRect, one entry per rectangle in each of the four lists;
     * updateSelectedIndex reports a 1-based position into them.
     */
    public static ArrayList rectX = new ArrayList<>();
    public static ArrayList rectY = new ArrayList<>();
    public static ArrayList rectWidth = new ArrayList<>();
    public static ArrayList rectHeight = new ArrayList<>();
    /**
     * Segments from addSegment, stored as start point plus signed extent.
     */
    public static ArrayList segmentX = new ArrayList<>();
    public static ArrayList segmentY = new ArrayList<>();
    public static ArrayList segmentWidth = new ArrayList<>();
    public static ArrayList segmentHeight = new ArrayList<>();
    public static ArrayList segmentColors = new ArrayList<>();
    public static int segmentCount = 0;
    public static int nearestDistance = Integer.MAX_VALUE;
    public static int nearestStop = Integer.MAX_VALUE;
    public static int secondDistance = Integer.MAX_VALUE;
    public static int secondStop = Integer.MAX_VALUE;
    public static ArrayList nearbyStops = new ArrayList<>();
    public static ArrayList nearbyDistances = new ArrayList<>();
    public static boolean hardwareAccelerated = false;
    public static int lastKey = -1;
    /**
     * 0 before any request, 1 once requested or granted, 2 when the system asked for a rationale;
     * 2 blocks registering location listeners.
     */
    public static byte locationPermissionState = 0;
    /**
     * 1 after a check or grant, 2 after a denial or a rationale answer; onCreate goes to screen
     * 100 when it is 2 in memoryMode 1.
     */
    public static byte storagePermissionState = 0;
    /**
     * Set when the older save file's last char is not '%', which moves its favorite slots three
     * chars earlier.
     */
    public static boolean stateFromFile = false;
    public static int timeCode = 0;
    public static String serverVersion = "???";
    public static String serverTime = "???";
    public static String usageStatus = "nincs_haszn\u00e1latban";
    /**
     * "ok", or the text of the exception from the last failed settings read.
     */
    public static String loadError = "ok";
    /**
     * "ok", or "HIBA:" followed by the exception from the last failed settings write.
     */
    public static String saveStatus = "ok";
    public static String messageText = "";
    public static byte latestVersionCode = -50;
    public static byte minimumVersionCode = -51;
    public static byte baseVersionCode = -48;
    public static byte digitOne = 49;
    public static byte slashCode = 47;
    public static byte bracketCode = 40;
    /**
     * Loaded from Verziokod or from the first field of the older alapok.txt, narrowed to a byte.
     */
    public static byte versionCode = -50;
    public static boolean autoRefresh = true;
    public static int refreshCounter = 0;
    public static boolean refreshPending = false;
    public static boolean stopAdded = false;
    public static boolean dialogOpen = false;
    public static boolean dialogConfirmed = false;
    public static int[] buttonX = new int[4];
    public static int[] buttonY = new int[4];
    public static int[] buttonWidth = new int[4];
    public static boolean settingsLoaded = false;
    public static int touchStartX = 0;
    public static int touchStartY = 0;
    /**
     * Shared paint; fitTextSize and measureMinTextSize leave its text size at the last size they
     * tried.
     */
    public static Paint textPaint = new Paint();
    public static Paint fillPaint = new Paint();
    public static Paint linePaint = new Paint();
    public static String[] lineTexts = new String[400];
    public static boolean stopDisplayByMinutes = true;
    public static boolean routeWarning = false;
    public static boolean showClock = true;
    public static short swipeDeltaX = 0;
    public static short swipeDeltaY = 0;
    /**
     * 1 while a GPS request is pending on screen 400: Back then only stops updates, and onResume
     * restarts them.
     */
    public static byte gpsRequestState = 0;
    public static int minMapOffsetX = -3900;
    public static int minMapOffsetY = -1651;
    public static int mapRotation = 0;
    public static boolean vectorMap = false;
    /**
     * Read on Back from the stop screen opened in viewMode 3: 1 returns to 401, 2 returns to 74
     * and is reset to 0, anything else goes to 75.
     */
    public static byte startAction = 0;
    public static boolean showStops = true;
    public static boolean showRoutes = true;
    public static String fromStopName = "";
    public static String toStopName = "";
    public static String viaStopName = "";
    public static String routeSummary = "";
    public static int fromStopIndex = 0;
    public static int toStopIndex = 0;
    public static int viaStopIndex = 0;
    public static int plannerHour = 0;
    public static int plannerMinute = 0;
    public static int plannerDay = 0;
    public static boolean plannerActive = false;
    public static String[] plannerLines = new String[600];
    public static String plannerResult = "";
    /**
     * Planner result slots, emptied element by element on Back from screen 401.
     */
    public static String[] plannerRoutes = new String[50];
    public static String[] plannerTimes = new String[50];
    public static String[] plannerStops = new String[50];
    public static int[] plannerDurations = new int[200];
    public static int plannerLimit = 2000;
    public static int printSize = 4;
    /**
     * Code of the current screen, mapped by onKeyDown on Back: 99 at class load, 3000 during
     * onCreate, and 100 on the short start path.
     */
    public static int screenState = 99;
    public static boolean[] layerVisible = new boolean[30];
    /**
     * Multiplied by 10 each time downloadFile finishes.
     */
    static float downloadProgress = 1.0F;
    public static String[] layerNames = new String[30];
    public static byte[] layerTypes = new byte[30];
    public static byte[] layerOrders = new byte[30];
    public static int[] layerColors = new int[30];
    public static int colorLightRed = Color.argb(255, 239, 154, 154);
    public static int colorSkyBlue = Color.argb(255, 137, 207, 240);
    public static int colorTextBlack = Color.argb(255, 0, 0, 0);
    public static int colorBackground = Color.argb(255, 245, 245, 246);
    public static int colorLightCyan = Color.argb(255, 178, 235, 242);
    public static int colorPaleCyan = Color.argb(255, 229, 255, 255);
    public static int colorTeal = Color.argb(255, 129, 185, 191);
    public static int colorBlack = Color.argb(255, 0, 0, 0);
    public static int colorHeaderText = Color.argb(255, 0, 0, 0);
    public static int colorItemText = Color.argb(255, 0, 0, 0);
    public static int colorRose = Color.argb(255, 229, 115, 115);
    public static int colorSalmon = Color.argb(255, 255, 164, 162);
    public static int colorDarkRed = Color.argb(255, 175, 68, 72);
    public static int colorLabelText = Color.argb(255, 0, 0, 0);
    public static int colorDarkText = Color.argb(255, 0, 0, 0);
    public static int colorWhiteText = Color.argb(255, 255, 255, 255);
    public static int colorGreen = Color.argb(255, 129, 199, 132);
    public static int colorRed = Color.argb(255, 229, 115, 115);
    public static int colorBlue = Color.argb(255, 100, 181, 246);
    public static int colorPurple = Color.argb(255, 186, 104, 200);
    public static int colorOlive = Color.argb(255, 202, 191, 69);
    public static int colorMenuText;
    public static int colorLightBlue;
    public static int colorMenuBackground;
    public static int colorDeepBlue;
    public static int colorPanel;
    public static int colorMint;
    public static int colorPanelText;
    public static int colorSeaGreen;
    public static int colorTitleText;
    public static int colorCream;
    public static int colorShadow;
    public static int colorGrayShadow;
    public static int colorAccent;
    public static int colorHighlight;
    public static int colorHighlightText;
    public static int colorSelectedText;
    public static int colorSelected;
    public static int colorWhite;
    public static int colorAlert;
    public static int colorBrightRed;
    public static int colorGray;
    public static int colorLabelBackground;
    public static int colorDark;
    public static int colorYellow;
    public static int colorDarkGray;
    public static int colorTitle;
    public static int colorTranslucentWhite;
    public static int colorMidGray;
    public static int colorOverlay;
    public static boolean largeFavorites;
    public static byte themeId;
    public static int currentSecond;
    public static int currentHour;
    public static float mapVisibility;
    public static int dayOfWeek;
    public static int visibleRows;
    public static int firstVisibleRow;
    public static String dateText;
    public static int dragStartX;
    public static int dragStartY;
    public static int dragDistance;
    /**
     * Stored as TerkepnagyitasErtek; saveSettings writes mapZoomDefault instead while savedPosX is
     * set.
     */
    public static byte mapZoom;
    public static byte mapZoomDefault;
    public static boolean zoomingIn;
    public static boolean zoomingOut;
    public static int pinchStartX;
    public static int pinchStartY;
    public static int pinchEndX;
    public static int pinchEndY;
    public static double zoomStep;
    public static boolean zoomChanged;
    /**
     * On screen 100, makes Back go to 125 instead of exiting.
     */
    public static boolean deleteFromSettings;
    public static boolean trackingPaused;
    public static boolean redrawPending;
    public static boolean mapMode;
    public static float mapScale;
    public static int selectedRoute;
    public static int selectedStop;
    public static int pendingIndex;
    public static float scrollVelocity;
    public static byte scrollDirection;
    /**
     * Cleared for packages whose name contains "partfogo"; while false, the older save file is
     * always read with favorite slots from position 18.
     */
    public static boolean fileStateEnabled;
    public static boolean partfogoBuild;
    /**
     * 1 selects the external-storage path and asks for storage permission, 2 selects appDataDir,
     * and 100 becomes 1 when storage is granted; loadSettings forces 2 after conversion and on the
     * first successful load.
     */
    public static byte memoryMode;
    public static boolean locationWanted;
    public static boolean locationReceived;
    public static boolean needsRedraw;
    public static boolean gpsFixed;
    public static boolean networkFixed;
    public static int pageIndex;
    public static int lastPageIndex;
    public static boolean redrawNeeded;
    public static byte[] inputBytes;
    public static char[] inputChars;
    public static String[] messageLines;
    public static boolean messageVisible;
    public static int messageCount;
    public static String messageTitle;
    public static String messageBody;
    /**
     * 40 route-name slots; Back from the stop screen, outside viewMode 3, copies savedRouteCopies
     * back into them.
     */
    public static String[] savedRouteNames;
    public static String[] savedRouteCopies;
    /**
     * Completion handshake between the file helpers and the loaders: 1 after a download, 2 after a
     * write, 3 after a read, 4 after updateDataEntry finishes; loaders spin until the value they
     * expect appears.
     */
    public static byte loadStatus;
    /**
     * Stored as FagyasErtek; onCreate saves 3 on every start and picks its start path from the
     * value read before that save.
     */
    public static byte freezeValue;
    public static int[] historyStops;
    public static int[] historyTimes;
    /**
     * Set in onCreate to the app-specific external files directory, or the internal files
     * directory when storage is not mounted or that directory is null, or "?" below API 8;
     * searched first for the archives.
     */
    public static String externalDataDir;
    /**
     * The package's private data directory from PackageInfo, holding the settings files, caches
     * and the second copy of each archive.
     */
    public static String appDataDir;
    /**
     * appDataDir plus "/", set in memoryMode 2 and on the bundled-archive path; empty until then.
     */
    public static String dataDirWithSlash;
    public static boolean downloadRunning;
    public static boolean loadingFuggo;
    public static boolean downloadFinished;
    /**
     * 50 entries each; updateDataEntry writes entry index of adatok.txt from these three arrays,
     * and its count must lie in 0..99 to fit two digits.
     */
    public static String[] stopCodes;
    public static int[] stopCounts;
    public static String[] stopNames;
    /**
     * Written into files as one ASCII digit via + 48; onCreate resets it to 0 before
     * DrawHelper.checkDataVersion.
     */
    public static int dataVersion;
    public static Bitmap[] menuIcons;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int lastDragY;
    public static int hoveredMenuItem;
    public static int dragY;
    public static int menuScrollMax;
    public static float scrollPosition;
    public static float scrollTarget;
    public static boolean scrolling;
    public static boolean[] settingFlags;
    public static boolean[] tabFlags;
    public static boolean firstDraw;
    public static boolean drawing;
    public static int drawCount;
    public static int[] resultRouteIndexes;
    /**
     * 50 result rows of 40 details, emptied on Back from screen 401.
     */
    public static String[][] resultDetails;
    /**
     * Contents of valosinfo.egg as read by loadValosInfo.
     */
    public static String valosInfoText;
    public static boolean dataChecked;
    public static int realTimeRoute;
    public static int realTimeStop;
    public static int realTimeDelay;
    public static boolean realTimeActive;
    public static int realTimeInterval;
    public static boolean realTimeLoading;
    public static boolean menuOpen;
    public static boolean searchOpen;
    public static boolean favoritesOnly;
    /**
     * 30 drawable ids filled in onCreate in a fixed interleaved order.
     */
    public static int[] tileResIds;
    public static int iconIndex;
    public static int iconCount;
    /**
     * One listener is registered with both the network and GPS providers, so a single
     * removeUpdates call stops both.
     */
    public static LocationListener locationListener;
    public static String locationText;
    /**
     * Defaults -2000 and -770, stored as TerkepMozgatasPozX and Y; Back on screen 76 restores them
     * from savedOffsetX and savedOffsetY.
     */
    public static int mapOffsetX;
    public static int mapOffsetY;
    /**
     * 10000 means unset; any other value makes saveSettings store it as the X position, with Y 0
     * and the default zoom.
     */
    public static int savedPosX;
    public static int savedOffsetX;
    public static int savedOffsetY;
    /**
     * 1-based index of the touched rectangle from updateSelectedIndex, 0 when none matched.
     */
    public static int selectedIndex;
    public static float touchX;
    public static float touchY;
    public static int touchDownX;
    public static int touchDownY;
    public static byte errorCode;
    /**
     * Static, so it stays true for a new Activity instance in the same process, and a second
     * onCreate then takes the teardown path.
     */
    public static boolean activityCreated;
    /**
     * Lifecycle code: 10 running, 50 paused. 100 is folded back to 10 by reloadSettings and onCreate.
     * 25 marks a repeated onCreate, so that onDestroy's increment lands on 26, the only value that
     * skips System.exit.
     */
    public static byte appState;

    // Screen layout and drawing state shared by MainView, DrawHelper and the renderers.
    public static int colorCyan;
    public static int colorSecondary;
    public static Bitmap bufferBitmap;
    public static Bitmap bitmapC;
    public static Bitmap timetableHeaderBitmap;
    public static Bitmap timetableBarBitmap;
    public static int viewHeight;
    // {x, y, width, height} of the three stop-timetable buttons
    public static int[] mapButtonRect = new int[4];
    public static int[] viewButtonRect = new int[4];
    public static int[] timeButtonRect = new int[4];
    public static boolean needsFullMap;
    public static boolean needsSimpleMap;
    public static boolean viewUpdated;
    // set from canvas.isHardwareAccelerated(): the map then draws through an off-screen buffer;
    // cleared when that buffer cannot be made
    public static boolean useBuffer;
    public static int maxBitmapWidth = -1;
    public static boolean layerLimited;
    // Touch and drag state
    public static int pinchPhase;
    public static int dragX;
    public static int pointerDistX;
    public static int pointerDistY;
    public static int pinchDelta;
    public static int lastDragX;
    public static boolean dragging;
    public static boolean dragMoved;
    public static int heldIndex = -1;
    public static int heldSince;
    public static boolean repeatActive;
    // Stop search
    public static String inputText = "";
    public static boolean[] letterEnabled = new boolean[23];
    public static String currentText = "";
    public static ArrayList<String> choiceList = new ArrayList<>();
    public static ArrayList<String> selectedChoices = new ArrayList<>();
    public static int menuOffset;
    public static boolean reverseOrder;
    public static boolean clickPending;
    // Maps
    public static boolean followGps;
    public static boolean labelsStale;
    public static boolean mapDirty;
    public static boolean offsetReset;
    public static boolean zoomOutDisabled;
    public static boolean zoomInDisabled;
    public static ArrayList<String> selectableItems = new ArrayList<>();
    public static ArrayList<Boolean> lineVisible = new ArrayList<>();
    public static ArrayList<String> routeStopNames = new ArrayList<>();
    public static int pageCount;
    public static boolean mapOpening;
    public static int scrollTargetIndex;
    public static boolean dialogShown;
    public static boolean reloadNeeded;
    public static double tileScale = 1.0;
    public static Bitmap[] tileBitmaps = new Bitmap[9];
    public static int[] loadedColumns = new int[11];
    public static int tileCount;
    public static int lastDrawnPosition;
    public static boolean[] columnVisible = new boolean[11];
    public static boolean[] rowVisible = new boolean[3];
    public static boolean forceRedraw;
    public static boolean outOfMemory;
    public static boolean memoryLow;
    public static boolean forwardOrder;
    // Map stops: name, one type letter per point, flat x,y pairs in map units
    public static String[] mapStopNames = new String[0];
    public static int[][] mapStopPoints = new int[0][];
    public static int vehicleX;
    public static int vehicleY;
    public static int vehicleNextX;
    public static int vehicleNextY;
    public static double heading;
    public static float arrowTipX;
    public static float arrowTipY;
    public static float markerRadius;
    public static float arrowBaseX;
    public static float arrowBaseY;
    public static int markerRingColor = Color.argb(255, 0, 0, 0);
    public static int animationTick;
    public static int frameCount;
    public static int lastSecond;
    public static int maxFrameCount;
    public static int[] infoTextSizes = new int[10];
    public static int[] labelTextSizes = new int[10];
    public static int iconTextSize;
    public static short iconHeight;
    public static short labelHeight;
    public static ArrayList<Integer> touchAreas = new ArrayList<>();
    public static boolean actionPending;
    // own position in microdegrees
    public static int gpsLatitude;
    public static int gpsLongitude;
    public static int textSize;
    public static ArrayList<Integer> lineXs = new ArrayList<>();
    public static ArrayList<Integer> lineYs = new ArrayList<>();
    public static int stopLineColor = Color.argb(255, 30, 90, 200);
    public static int sharedLineColor = Color.argb(255, 120, 40, 160);
    public static int vehicleLineColor = Color.argb(255, 200, 30, 30);
    public static int elapsedSeconds;
    public static int infoSeconds = 3;
    public static boolean realLocationHidden;
    public static ArrayList<Integer> routeStopYs = new ArrayList<>();
    public static ArrayList<Integer> pointXs = new ArrayList<>();
    public static ArrayList<Integer> pointYs = new ArrayList<>();
    public static boolean fullLabels;
    public static ArrayList<Integer> rectCoords = new ArrayList<>();
    public static int fontColor = Color.argb(255, 255, 255, 255);
    public static int altTextColor = Color.argb(255, 90, 90, 90);
    public static int mainTextColor = Color.argb(255, 0, 0, 0);
    public static int delayTextColor = Color.argb(255, 200, 0, 0);
    public static int headerColor = Color.argb(255, 3, 155, 229);
    public static int headerTextColor = Color.argb(255, 255, 255, 255);
    public static int highlightColor = Color.argb(255, 255, 213, 79);
    public static int selectedColor = Color.argb(255, 255, 138, 101);
    public static int circleColor = Color.argb(255, 255, 255, 255);
    // Terminal stops: names, map positions, "|CODE_L_-1|..." templates and their per-minute copies
    public static ArrayList<String> terminalNames = new ArrayList<>();
    public static ArrayList initialStops = new ArrayList();
    public static ArrayList stopEntries = new ArrayList();
    // Timetable tables filled by the loaders, indexed by route and then variant
    public static int[][] stopTimes;
    public static int[][] stopIndexes;
    public static String[][] stopTexts2;
    public static int[][][] routeTable;
    public static int[][][] stopTable;
    public static int[][][] stopYTable;
    public static int longestRunMinutes;
    public static Calendar nowCalendar;
    public static boolean filterEnabled;
    public static boolean[] enabledFlags;
    public static String[][] timeTable;
    public static int[][][] timeTableInts;
    public static ArrayList<String> nameList = new ArrayList<>();
    public static ArrayList searchResults = new ArrayList();
    public static ArrayList filterResults = new ArrayList();
    public static ArrayList favoriteStopIds = new ArrayList();
    public static int lastRefreshMinute = -1;
    public static ArrayList lineList;
    // Screen flow
    public static int displayMode;
    public static int currentRoute;
    public static int resumeState;
    public static int routeIndex;
    public static int loadStep;
    public static int startupStep;
    public static int selectedRouteDetail;
    public static boolean routeHasData = true;
    public static ArrayList<Boolean> routeDataFlags = new ArrayList<>();
    public static boolean deleteMode;
    public static boolean stopMap;
    public static int menuStep;
    public static int savedMenuStep;
    public static int defaultMenuStep;
    public static int unlockMenuStep = -1;
    public static boolean menuUnlocked;
    public static boolean specialMode;
    public static int zoomLevel;
    public static int pageOffset = 1000;
    public static boolean canRetry;
    public static boolean dataLoadOnly;
    public static boolean downloadStarted;
    public static boolean appUpdated;
    public static boolean restartNeeded;
    public static boolean tracked;
    public static boolean showCounts;
    public static String downloadUrl = "";
    public static String unknownRoute = "ok";
    public static int infoWaitSeconds;
    public static int dataCount;
    public static int progressPercent;
    public static int lastProgressPercent;
    public static int mapPageX;
    public static int mapPageY;

    static {
        // Static field initializers and this block run in textual order, so colorDarkRed,
        // colorHeaderText and the others read in it are already set.
        colorMenuText = Color.argb(255, 0, 0, 0);
        colorLightBlue = Color.argb(255, 41, 182, 246);
        colorMenuBackground = Color.argb(255, 255, 255, 255);
        colorDeepBlue = Color.argb(255, 3, 155, 229);
        colorPanel = Color.argb(255, 255, 255, 255);
        colorMint = Color.argb(255, 178, 223, 219);
        colorPanelText = Color.argb(255, 0, 0, 0);
        colorSeaGreen = Color.argb(255, 128, 203, 196);
        colorTitleText = Color.argb(255, 0, 0, 0);
        colorCream = Color.argb(255, 244, 238, 236);
        colorShadow = Color.argb(180, 0, 0, 0);
        colorGrayShadow = Color.argb(180, 192, 192, 192);
        // Assigning an int copies the color value, so a later change to colorDarkRed or
        // colorDeepBlue is not followed by these aliases.
        colorAccent = colorDarkRed;
        colorHighlight = colorDeepBlue;
        colorHighlightText = colorTitleText;
        colorSelectedText = colorHeaderText;
        colorSelected = colorMint;
        colorWhite = Color.rgb(255, 255, 255);
        colorAlert = Color.rgb(204, 0, 0);
        colorBrightRed = Color.rgb(255, 30, 30);
        colorGray = Color.rgb(128, 128, 128);
        colorLabelBackground = Color.rgb(255, 255, 255);
        colorDark = Color.rgb(24, 24, 22);
        colorYellow = Color.argb(160, 253, 216, 53);
        colorDarkGray = Color.rgb(96, 96, 96);
        colorTitle = colorDarkRed;
        colorTranslucentWhite = Color.argb(200, 255, 255, 255);
        colorMidGray = Color.GRAY;
        colorOverlay = Color.argb(220, 255, 255, 255);
        largeFavorites = true;
        themeId = 3;
        currentSecond = 0;
        currentHour = 0;
        mapVisibility = 60.0F;
        dayOfWeek = 0;
        visibleRows = 20;
        firstVisibleRow = 0;
        dateText = "";
        dragStartX = 0;
        dragStartY = 0;
        dragDistance = 0;
        mapZoom = 2;
        mapZoomDefault = 2;
        zoomingIn = false;
        zoomingOut = false;
        pinchStartX = 0;
        pinchStartY = 0;
        pinchEndX = 0;
        pinchEndY = 0;
        zoomStep = 1.000100016593933;
        zoomChanged = false;
        deleteFromSettings = false;
        trackingPaused = false;
        redrawPending = false;
        mapMode = true;
        mapScale = 0.0F;
        selectedRoute = 0;
        selectedStop = 0;
        pendingIndex = 0;
        scrollVelocity = 0.0F;
        scrollDirection = 0;
        fileStateEnabled = true;
        partfogoBuild = false;
        memoryMode = 2;
        locationWanted = false;
        locationReceived = false;
        needsRedraw = false;
        gpsFixed = false;
        networkFixed = false;
        pageIndex = 0;
        lastPageIndex = -1;
        redrawNeeded = true;
        inputBytes = new byte[300];
        inputChars = new char[300];
        messageLines = new String[100];
        messageVisible = false;
        messageCount = 0;
        messageTitle = "";
        messageBody = "";
        savedRouteNames = new String[40];
        savedRouteCopies = new String[40];
        loadStatus = 0;
        freezeValue = 0;
        historyStops = new int[20];
        historyTimes = new int[20];
        externalDataDir = "";
        appDataDir = "";
        dataDirWithSlash = "";
        downloadRunning = false;
        loadingFuggo = false;
        downloadFinished = false;
        stopCodes = new String[50];
        stopCounts = new int[50];
        stopNames = new String[50];
        dataVersion = 0;
        menuIcons = new Bitmap[9];
        menuX = 0;
        menuY = 0;
        menuWidth = 0;
        menuHeight = 0;
        lastDragY = -1;
        hoveredMenuItem = -1;
        dragY = 0;
        menuScrollMax = 0;
        scrollPosition = 0.0F;
        scrollTarget = 0.0F;
        scrolling = false;
        settingFlags = new boolean[]{false, false, false, false, false, false, false, false, false, false, false};
        tabFlags = new boolean[]{false, false, false};
        firstDraw = true;
        drawing = false;
        drawCount = 0;
        resultRouteIndexes = new int[50];
        resultDetails = new String[50][40];
        valosInfoText = "";
        dataChecked = false;
        realTimeRoute = 0;
        realTimeStop = 0;
        realTimeDelay = 0;
        realTimeActive = false;
        realTimeInterval = 10;
        realTimeLoading = false;
        menuOpen = false;
        searchOpen = false;
        favoritesOnly = false;
        tileResIds = new int[30];
        iconIndex = 0;
        iconCount = 0;
        // Created once per process and shared by every registration and removal of location
        // updates.
        locationListener = new GpsLocationListener();
        locationText = "";
        mapOffsetX = -2000;
        mapOffsetY = -770;
        savedPosX = 10000;
        savedOffsetX = 0;
        savedOffsetY = 0;
        selectedIndex = 0;
        touchX = 0.0F;
        touchY = 0.0F;
        touchDownX = 0;
        touchDownY = 0;
        errorCode = 1;
        activityCreated = false;
        appState = 10;
    }

    /**
     * Returns b percent of a in float arithmetic: (200, 15) gives 200 * 15 / 100 = 30, and (5, 50)
     * gives 2.5 with no truncation.
     */
    static float multiplyPercent(float a, float b) {
        return a * b / 100.0F;
    }

    /**
     * Re-reads the settings into the static fields for the Back handlers that return to screen 74;
     * a pending 100 in appState is first folded to 10, the same way onCreate does it.
     */
    public static void reloadSettings() {
        if (appState == 100) {
            appState = 10;
        }
        loadSettings();
    }

    /**
     * Sets paint to one of seven fixed colors for index 0 to 6. The default color is set first and
     * each matching if overwrites it, so any other index, including a negative one, keeps the
     * default.
     */
    public static void setPaintColorByIndex(int index, Paint paint) {
        paint.setColor(Color.argb(255, 165, 214, 167));
        if (index == 0) {
            paint.setColor(Color.argb(255, 244, 143, 177));
        }
        if (index == 1) {
            paint.setColor(Color.argb(255, 255, 245, 157));
        }
        if (index == 2) {
            paint.setColor(Color.argb(255, 255, 255, 255));
        }
        if (index == 3) {
            paint.setColor(Color.argb(255, 179, 157, 219));
        }
        if (index == 4) {
            paint.setColor(Color.argb(255, 239, 220, 213));
        }
        if (index == 5) {
            paint.setColor(Color.argb(255, 144, 202, 249));
        }
        if (index == 6) {
            paint.setColor(Color.argb(255, 160, 160, 160));
        }
    }

    /**
     * Downloads address into fileDest and then reads the written file back into fileBuffer. The
     * copy moves up to 16 KiB per read and stops at the first read that returns zero or less. A
     * SocketTimeoutException is swallowed, so the method still reads back whatever was written;
     * other IOExceptions reach the caller. On success downloadBuffer and fileBuffer are the same
     * array, downloadProgress is multiplied by 10, and loadStatus becomes 1.
     */
    public static void downloadFile(String address, String fileDest) throws IOException {
        System.out.println("kiiras -----  " + fileDest);
        byte[] buffer = new byte[16384];
        try {
            URLConnection connection = new URL(address).openConnection();
            // URLConnection timeouts are in milliseconds, so 3000000 allows fifty minutes to
            // connect.
            connection.setConnectTimeout(3000000);
            connection.connect();
            InputStream input = connection.getInputStream();
            File file = new File(fileDest);
            FileOutputStream out = new FileOutputStream(file);
            while (true) {
                int read = input.read(buffer);
                if (read <= 0) {
                    input.close();
                    out.close();
                    break;
                }
                out.write(buffer, 0, read);
            }
        } catch (SocketTimeoutException e) {
        }
        File file = new File(fileDest);
        FileInputStream in = new FileInputStream(file);
        // The array is sized by available() and filled by a single read call.
        in.read(fileBuffer = new byte[in.available()]);
        in.close();
        downloadBuffer = fileBuffer;
        downloadProgress *= 10.0F;
        loadStatus = 1;
    }

    /**
     * Reads net_fuggo.mxe from appDataDir into fuggoText. loadStatus is set to 2, and readTextFile
     * sets it to 3 before returning even when the file is missing, so the wait loop ends as soon
     * as the read returns; a missing file gives an empty fuggoText.
     */
    static void loadFuggoConfig() {
        loadStatus = 2;
        String text = readTextFile(appDataDir + "/net_fuggo.mxe");
        while (loadStatus != 3) {
        }
        fuggoText = text;
    }

    /**
     * Rewrites entry index of the adatok.txt data held in fileBuffer from stopCodes, stopCounts
     * and stopNames, then saves the file and reloads it. Entries are separated by CR (13): record
     * counts the CRs seen so far, bytes of other entries are copied, and the bytes of the target
     * entry are dropped once the replacement has been written. The new entry is code, '#', a
     * two-digit count, '#', name, '#', then twenty '/' bytes.
     */
    static void updateDataEntry(int index) {
        // Scratch output sized from downloadBuffer plus 100 bytes of slack for a replacement
        // longer than the old entry; only its first outPos bytes become the new fileBuffer.
        byte[] rebuilt = new byte[downloadBuffer.length + 100];
        int outPos = 0;
        int record = 0;
        boolean written = false;
        for (int i = 0; i != fileBuffer.length; i++) {
            byte current = fileBuffer[i];
            // line breaks separate the entries
            if (current == 13) {
                record++;
            }
            // Once record passes index, at the CR that follows the old entry, copying resumes with
            // that CR, so later entries keep their separators.
            if (record != index) {
                rebuilt[outPos] = current;
            } else if (!written) {
                if (index == 0) {
                    // ASCII digit of the version: dataVersion 3 becomes byte 51, '3'. For index 0
                    // this replaces the very first byte of the data.
                    rebuilt[outPos] = (byte) (dataVersion + 48);
                } else {
                    // A fresh CR stands in for the one that moved record to index; that CR is not
                    // copied, because target bytes do not advance outPos.
                    rebuilt[outPos] = 13;
                }
                outPos++;
                for (int d = 0; d != stopCodes[index].length(); d++) {
                    rebuilt[outPos] = (byte) stopCodes[index].charAt(d);
                    outPos++;
                }
                rebuilt[outPos] = 35;
                outPos++;
                int count = stopCounts[index];
                // Tens, then units, as ASCII digits: a count of 42 gives '4' and '2', and a count
                // of 7 gives '0' and '7'.
                rebuilt[outPos] = (byte) (count / 10 + 48);
                outPos++;
                rebuilt[outPos] = (byte) (count - count / 10 * 10 + 48);
                outPos++;
                rebuilt[outPos] = 35;
                outPos++;
                for (int d = 0; d != stopNames[index].length(); d++) {
                    rebuilt[outPos] = (byte) stopNames[index].charAt(d);
                    outPos++;
                }
                rebuilt[outPos] = 35;
                outPos++;
                for (int d = 0; d != 20; d++) {
                    rebuilt[outPos] = 47;
                    outPos++;
                }
                written = true;
            }
            // Target-entry bytes leave outPos where it is, so they are overwritten by later bytes
            // or cut off by the final copy.
            if (record != index) {
                outPos++;
            }
        }
        fileBuffer = new byte[outPos];
        for (int i = 0; i != fileBuffer.length; i++) {
            fileBuffer[i] = rebuilt[i];
        }
        // loadStatus steps 0, then 2 once written, 3 once read back, and 4 when done. Each catch
        // sets the value its wait loop expects, so an I/O failure does not leave the thread
        // spinning.
        loadStatus = 0;
        try {
            writeBytesToFile(fileBuffer, appDataDir + "/adatok.txt");
        } catch (IOException ex) {
            loadStatus = 2;
            Logger.getLogger(renvidor.class.getName()).log(Level.SEVERE, null, ex);
        }
        while (loadStatus != 2) {
        }
        try {
            // Reading back replaces fileBuffer with the bytes actually stored on disk.
            readBytesFromFile(appDataDir + "/adatok.txt");
        } catch (IOException ex) {
            loadStatus = 3;
            Logger.getLogger(renvidor.class.getName()).log(Level.SEVERE, null, ex);
        }
        while (loadStatus != 3) {
        }
        loadStatus = 4;
    }

    /**
     * Reads valosinfo.egg into valosInfoText, with the same 2-to-3 loadStatus handshake as
     * loadFuggoConfig; a missing file leaves the text empty.
     */
    static void loadValosInfo() {
        loadStatus = 2;
        valosInfoText = "";
        valosInfoText = readTextFile(appDataDir + "/valosinfo.egg");
        while (loadStatus != 3) {
        }
    }

    /**
     * Reads every entry of a zip stream into archiveNames and archiveTexts, decoding each entry's
     * bytes as UTF-8, so position i in both lists belongs to one entry. Both lists are replaced at
     * the start, so they only hold the latest archive. Returns false on any IOException. A null
     * stream fails the same way, because BufferedInputStream reports a closed stream when it has
     * no source, and callers rely on this to fall through to the next copy.
     */
    private static boolean unzipEntries(InputStream binary) {
        archiveTexts = new ArrayList<>();
        archiveNames = new ArrayList<>();
        try {
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(binary));
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                archiveNames.add(ze.getName());
                int size;
                while ((size = zis.read(buffer)) != -1) {
                    baos.write(buffer, 0, size);
                }
                archiveTexts.add(new String(baos.toByteArray(), "UTF-8"));
                zis.closeEntry();
            }
            zis.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Loads the four data archives once per process. Each is tried from externalDataDir, then
     * appDataDir, then the copy bundled as a raw resource. The first entry of each of the first
     * three archives is handed to its parser; the fourth archive is read by entry name. A parser
     * exception or missing named entry stops the chain, and the final else branch then deletes the
     * appDataDir copies and loads all four from the bundled resources. filterFavorites runs at the
     * end of both paths.
     */
    static void loadDataArchives(renvidor act) {
        if (!archivesLoaded) {
            archiveFailed = false;
            FileInputStream fallbackStream = null;
            FileInputStream binary;
            try {
                binary = new FileInputStream(externalDataDir + "/adat2019.zip");
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                binary = null;
            }
            // archiveFromDownload is set true only when this first archive's external copy was
            // read; any later archive that falls back clears it.
            if (!unzipEntries(binary)) {
                archiveFromDownload = false;
                try {
                    binary = new FileInputStream(appDataDir + "/adat2019.zip");
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                    binary = null;
                }
                if (!unzipEntries(binary)) {
                    unzipEntries(act.getResources().openRawResource(R.raw.adat2019));
                }
            } else {
                archiveFromDownload = true;
            }
            try {
                // Only the first entry is parsed, so the order of entries inside the archive
                // matters.
                DrawHelper.terv_betoltes((String) archiveTexts.get(0));
            } catch (Exception ex) {
                archiveFailed = true;
                System.out.println("---->>>>>_ HIBA: adat2019.zip ");
            }
            if (!archiveFailed) {
                try {
                    binary = new FileInputStream(externalDataDir + "/utvonal2019.zip");
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                }
                if (!unzipEntries(binary)) {
                    archiveFromDownload = false;
                    try {
                        binary = new FileInputStream(appDataDir + "/utvonal2019.zip");
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                        binary = null;
                    }
                    if (!unzipEntries(binary)) {
                        unzipEntries(act.getResources().openRawResource(R.raw.utvonal2019));
                    }
                }
                try {
                    Refresher.loadSchedule((String) archiveTexts.get(0));
                } catch (Exception ex) {
                    archiveFailed = true;
                    System.out.println("---->>>>>_ HIBA: utvonal2019.zip ");
                }
            }
            if (!archiveFailed) {
                try {
                    binary = new FileInputStream(externalDataDir + "/vektorterkep2019.zip");
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                }
                if (!unzipEntries(binary)) {
                    archiveFromDownload = false;
                    try {
                        binary = new FileInputStream(appDataDir + "/vektorterkep2019.zip");
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                        binary = null;
                    }
                    if (!unzipEntries(binary)) {
                        unzipEntries(act.getResources().openRawResource(R.raw.vektorterkep2019));
                    }
                }
                try {
                    DrawHelper.vektorterkep_betoltes((String) archiveTexts.get(0));
                } catch (Exception ex) {
                    archiveFailed = true;
                    System.out.println("---->>>>>_ HIBA: vektortekep2019.zip ");
                }
            }
            if (!archiveFailed) {
                try {
                    binary = new FileInputStream(externalDataDir + "/kiegeszito2019.zip");
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                }
                if (!unzipEntries(binary)) {
                    archiveFromDownload = false;
                    try {
                        fallbackStream = new FileInputStream(appDataDir + "/kiegeszito2019.zip");
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                    }
                    if (!unzipEntries(fallbackStream)) {
                        unzipEntries(act.getResources().openRawResource(R.raw.kiegeszito2019));
                    }
                }
                // jegyinfo.txt and datumkontroll.txt are looked up by name; a missing entry counts
                // as a failure just like a parser exception.
                int i = archiveNames.indexOf("jegyinfo.txt");
                if (i != -1) {
                    try {
                        journeyInfoText = (String) archiveTexts.get(i);
                    } catch (Exception ex) {
                        archiveFailed = true;
                        System.out.println("---->>>>>_ HIBA: kiegeszito2019.zip jegyinfo.txt");
                    }
                } else {
                    archiveFailed = true;
                }
                i = archiveNames.indexOf("datumkontroll.txt");
                if (i != -1) {
                    try {
                        dateCheckText = (String) archiveTexts.get(i);
                    } catch (Exception ex) {
                        archiveFailed = true;
                        System.out.println("---->>>>>_ HIBA: kiegeszito2019.zip datumkontroll.txt");
                    }
                } else {
                    archiveFailed = true;
                }
            }
            if (!archiveFailed) {
                filterFavorites();
                archivesLoaded = true;
            } else {
                // a damaged archive is deleted and the built-in data is used instead
                ArrayList torolendok = new ArrayList<>();
                // Set here so the four paths below point into appDataDir even when
                // dataDirWithSlash was still empty.
                dataDirWithSlash = appDataDir + "/";
                torolendok.add(new File(dataDirWithSlash + "adat2019.zip"));
                torolendok.add(new File(dataDirWithSlash + "kiegeszito2019.zip"));
                torolendok.add(new File(dataDirWithSlash + "utvonal2019.zip"));
                torolendok.add(new File(dataDirWithSlash + "vektorterkep2019.zip"));
                for (int r = 0; r != torolendok.size(); r++) {
                    ((File) torolendok.get(r)).delete();
                }
                // Only the appDataDir copies are deleted above, while files in externalDataDir
                // stay. The bundled archives are parsed here without a try block, so an exception
                // in a parser propagates to the caller.
                unzipEntries(act.getResources().openRawResource(R.raw.adat2019));
                DrawHelper.terv_betoltes((String) archiveTexts.get(0));
                unzipEntries(act.getResources().openRawResource(R.raw.utvonal2019));
                Refresher.loadSchedule((String) archiveTexts.get(0));
                unzipEntries(act.getResources().openRawResource(R.raw.vektorterkep2019));
                DrawHelper.vektorterkep_betoltes((String) archiveTexts.get(0));
                unzipEntries(act.getResources().openRawResource(R.raw.kiegeszito2019));
                int i = archiveNames.indexOf("jegyinfo.txt");
                if (i != -1) {
                    try {
                        journeyInfoText = (String) archiveTexts.get(i);
                    } catch (Exception ex) {
                        System.out.println("---->>>>>_ HIBA BELS\u0150: kiegeszito2019.zip jegyinfo.txt");
                    }
                }
                i = archiveNames.indexOf("datumkontroll.txt");
                if (i != -1) {
                    try {
                        dateCheckText = (String) archiveTexts.get(i);
                    } catch (Exception ex) {
                        System.out.println("---->>>>>_ HIBA BELS\u0150: kiegeszito2019.zip datumkontroll.txt");
                    }
                }
                filterFavorites();
                archivesLoaded = true;
            }
        }
    }

    /**
     * Writes the whole array to fileDest, replacing the file, then sets loadStatus to 2 as the
     * write half of the handshake. On an exception loadStatus is left as it was, so the caller has
     * to set the value its wait loop expects.
     */
    public static void writeBytesToFile(byte[] bFile, String fileDest) throws IOException {
        File file = new File(fileDest);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bFile);
        out.close();
        loadStatus = 2;
    }

    /**
     * Loads fileDest into fileBuffer and sets loadStatus to 3. The buffer is sized by available()
     * and filled by one read call; any IOException, including a missing file, propagates before
     * loadStatus changes.
     */
    public static void readBytesFromFile(String fileDest) throws IOException {
        File file = new File(fileDest);
        FileInputStream in = new FileInputStream(file);
        in.read(fileBuffer = new byte[in.available()]);
        in.close();
        loadStatus = 3;
    }

    /**
     * Reads a text file char by char through FileReader, which uses the platform default charset,
     * and returns it. Errors are printed and swallowed: a missing file gives an empty string, and
     * a failing read returns what was read so far. loadStatus is set to 3 in every case, which is
     * the value the spin loops in loadFuggoConfig and loadValosInfo wait for.
     */
    public static String readTextFile(String fileDest) {
        StringBuilder sb = new StringBuilder();
        try {
            Reader input = new FileReader(fileDest);
            int c;
            while ((c = input.read()) != -1) {
                sb.append((char) c);
            }
            input.close();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        loadStatus = 3;
        return sb.toString();
    }

    /**
     * Subtracts a six-entry shift table from the characters in turn: character i uses shifts[i %
     * 6], since hibas wraps from 5 back to 0. After that pass, every '~' becomes '¤', the
     * separator loadSettings splits on.
     */
    public static String decodeText(String word) {
        StringBuilder sb = new StringBuilder();
        // per-character shift key (placeholder values)
        int[] shifts = {0, 0, 0, 0, 0, 0};
        int hibas = 0;
        for (int i = 0; i != word.length(); i++) {
            char ch = (char) (word.charAt(i) - shifts[hibas]);
            if (++hibas > 5) {
                hibas = 0;
            }
            sb.append(ch);
        }
        return new StringBuilder(sb.toString().replaceAll("~", "\u00a4")).toString();
    }

    /**
     * Hit-tests (touchX, touchY), truncated to int, against every rectangle from addRect and
     * stores the 1-based position of the match, or 0 for none. Edges are excluded: a rectangle at
     * x 10 with width 100 matches touch x 11 to 109 only. The loop does not stop at a hit, so when
     * rectangles overlap the last one added wins.
     */
    public static void updateSelectedIndex() {
        selectedIndex = 0;
        for (int i = 0; i != rectX.size(); i++) {
            int x = (Integer) rectX.get(i);
            int y = (Integer) rectY.get(i);
            int width = (Integer) rectWidth.get(i);
            int height = (Integer) rectHeight.get(i);
            int tx = (int) touchX;
            int ty = (int) touchY;
            if (x < tx && x + width > tx && y < ty && y + height > ty) {
                selectedIndex = i + 1;
            }
        }
    }

    /**
     * Registers a touch rectangle by appending to the four parallel lists, truncating toward zero:
     * (10.9, 5.2, 99.9, 40.5) is stored as 10, 5, 99, 40. The order of calls fixes the index that
     * updateSelectedIndex reports.
     */
    public static void addRect(float x, float y, float width, float height) {
        rectX.add(Integer.valueOf((int) x));
        rectY.add(Integer.valueOf((int) y));
        rectWidth.add(Integer.valueOf((int) width));
        rectHeight.add(Integer.valueOf((int) height));
    }

    /**
     * Loads the current time, or the custom date and time when useCustomTime is set, into
     * currentHour and currentMinute. It also copies the hour into startHour and then reloads the
     * settings.
     */
    static void initClock() {
        calendar = Calendar.getInstance();
        if (useCustomTime) {
            calendar.set(customYear, customMonth, customDay, customHour, customMinute, 0);
        }
        currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        currentMinute = calendar.get(Calendar.MINUTE);
        startHour = currentHour;
        loadSettings();
    }

    /**
     * Finds a text size at which text fits maxWidth by maxHeight, leaving textPaint set to the
     * last size tried. Pass one steps down from 950 in steps of 50 to the first size whose bounds
     * fit strictly. Pass two steps down by 1 from 50 above that until the height fits, and pass
     * three keeps stepping until the width fits too. A null text is measured as a fixed error
     * message.
     */
    static int fitTextSize(Paint textPaint, int maxWidth, int maxHeight, String text) {
        if (text == null) {
            text = "Hiba, nincs sz\u00f6veg.";
        }
        Rect boundingRect = new Rect();
        int currentSize;
        int nextSize;
        // coarse search in steps of 50
        for (currentSize = 1000; currentSize > 50; currentSize = nextSize) {
            nextSize = currentSize - 50;
            textPaint.setTextSize(nextSize);
            textPaint.getTextBounds(text, 0, text.length(), boundingRect);
            boolean fitsHeight = maxHeight > boundingRect.height();
            boundingRect = new Rect();
            textPaint.setTextSize(nextSize);
            textPaint.getTextBounds(text, 0, text.length(), boundingRect);
            // The break leaves currentSize one step above the fitting size: if 400 is the first
            // size that fits, currentSize stays 450 and the fine passes start at 449. If no size
            // fits, the loop ends at 50 and they start at 49.
            if (maxWidth > boundingRect.width() && fitsHeight) {
                break;
            }
        }
        int c_height = 10000;
        int c_width = 10000;
        int result;
        while (true) {
            // 12 is the fallback result when a fine pass runs below size 0.
            result = 12;
            // c_height starts at 10000, so this pass measures at least one smaller size unless
            // maxHeight is 10000 or more.
            if (maxHeight >= c_height) {
                break;
            }
            currentSize--;
            textPaint.setTextSize(currentSize);
            textPaint.getTextBounds(text, 0, text.length(), boundingRect);
            c_height = boundingRect.height();
            c_width = boundingRect.width();
            if (currentSize < 0) {
                currentSize = 12;
                break;
            }
        }
        Rect boundingRect2 = new Rect();
        do {
            // Sizes only shrink from here, so the height found above still fits once the width
            // does.
            if (maxWidth >= c_width) {
                result = currentSize;
                break;
            }
            currentSize--;
            textPaint.setTextSize(currentSize);
            textPaint.getTextBounds(text, 0, text.length(), boundingRect2);
            c_width = boundingRect2.width();
            c_height = boundingRect2.height();
        } while (currentSize >= 0);
        lastTextHeight = c_height;
        return result;
    }

    /**
     * Removes from favoriteRoutes every code that, after trimming, no longer equals the trimmed
     * first '|' field of some stationLines entry; empty fields are replaced with "*_*_" before the
     * comparison. The loop ends once the list is empty.
     */
    public static void filterFavorites() {
        ArrayList vonalak = new ArrayList<>();
        for (int r = 0; r != stationLines.length; r++) {
            vonalak.add(stationLines[r].split("\\|")[0].trim());
            if (((String) vonalak.get(r)).equals("")) {
                vonalak.set(r, "*_*_");
            }
        }
        for (int r = 0; r != favoriteRoutes.size() && favoriteRoutes.size() != 0; r++) {
            if (!vonalak.contains(((String) favoriteRoutes.get(r)).trim())) {
                favoriteRoutes.remove(r);
                if (favoriteRoutes.size() > 0) {
                    // Stepping back re-checks the element that shifted into slot r. Example: with
                    // favorites [A, X, B] and X unknown, X is removed at r 1, r drops to 0, and
                    // r++ returns to slot 1, which now holds B.
                    r--;
                }
            }
        }
    }

    /**
     * Appends a route code and saves at once, unless the code is empty, already present, or the
     * list already holds 8. The cap matches the eight 4-char favorite slots of the older save
     * format.
     */
    public static void addFavorite(String j_id) {
        if (!j_id.equals("") && favoriteRoutes.size() < 8 && !favoriteRoutes.contains(j_id)) {
            favoriteRoutes.add(j_id);
            saveSettings();
        }
    }

    /**
     * Same as saveSettings, including its settingsLoaded guard.
     */
    static void saveSettingsNow() {
        saveSettings();
    }

    /**
     * Records a segment as its start point plus signed extent, truncated to int: (10, 20) to (4,
     * 25) is stored as x 10, y 20, width -6, height 5. segmentColors and segmentCount are left
     * untouched.
     */
    public static void addSegment(float x1, float y1, float x2, float y2) {
        segmentX.add(Integer.valueOf((int) x1));
        segmentY.add(Integer.valueOf((int) y1));
        segmentWidth.add(Integer.valueOf((int) (x2 - x1)));
        segmentHeight.add(Integer.valueOf((int) (y2 - y1)));
    }

    /**
     * Replaces the four geometry lists with new empty ones; segmentColors and segmentCount keep
     * their contents.
     */
    public static void resetSegments() {
        segmentX = new ArrayList<>();
        segmentY = new ArrayList<>();
        segmentWidth = new ArrayList<>();
        segmentHeight = new ArrayList<>();
    }

    /**
     * Returns the smallest size fitTextSize finds over all strings, so one size fits every string
     * in the box: sizes 40, 32 and 36 give 32. An empty array returns 10000. textPaint and
     * lastTextHeight are left from the last string measured, which is not always the smallest.
     */
    public static int measureMinTextSize(int maxWidth, int maxHeight, String[] szov) {
        int minSize = 10000;
        for (int s = 0; s != szov.length; s++) {
            int size = fitTextSize(textPaint, maxWidth, maxHeight, szov[s]);
            if (minSize > size) {
                minSize = size;
            }
        }
        return minSize;
    }

    /**
     * Reads adatok.txt into fileBuffer, replaces its first byte with the ASCII digit of
     * dataVersion (2 gives '2'), and writes the whole buffer back, which leaves loadStatus at 2 on
     * success.
     */
    public static void updateDataStatus() {
        try {
            readBytesFromFile(appDataDir + "/adatok.txt");
        } catch (FileNotFoundException ex) {
        } catch (IOException ex) {
            Logger.getLogger(renvidor.class.getName()).log(Level.SEVERE, null, ex);
        }
        fileBuffer[0] = (byte) (dataVersion + 48);
        try {
            writeBytesToFile(fileBuffer, appDataDir + "/adatok.txt");
        } catch (FileNotFoundException ex) {
        } catch (IOException ex) {
            Logger.getLogger(renvidor.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Decodes all of fileBuffer as UTF-8. Every Java platform supports that charset, so the
     * empty-string fallback is not expected to run.
     */
    static String bytesToUtf8String() {
        String s;
        try {
            s = new String(fileBuffer, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            s = "";
        }
        return s;
    }

    /**
     * Fills the settings fields from alapok2020.mxe, a list of 'Name|value' entries separated by
     * '¤'. Each setting is looked up by name, so the order in the file does not matter, and a
     * missing scalar setting keeps its current value. If the file cannot be read, the older files
     * mentes_uj.txt, alapok.txt and ment_u.txt are converted instead. settingsLoaded is set at the
     * end, and saveSettings writes nothing until then.
     */
    static void loadSettings() {
        String filename = appDataDir + "/alapok2020.mxe";
        loadError = "ok";
        int settingsRead;
        try {
            StringBuilder sb = new StringBuilder();
            Reader input = new FileReader(filename);
            int c;
            while ((c = input.read()) != -1) {
                sb.append((char) c);
            }
            input.close();
            ArrayList nevek = new ArrayList<>();
            ArrayList ertekek = new ArrayList<>();
            // Example: 'Idokod|5¤KedvencJaratok|12|34|' splits into the entries 'Idokod|5' and
            // 'KedvencJaratok|12|34|', giving the names Idokod and KedvencJaratok and the values
            // '5' and '12|34|'.
            String[] parts = sb.toString().split("\u00a4");
            for (int a = 0; a != parts.length; a++) {
                String[] fields = parts[a].split("\\|");
                nevek.add(fields[0]);
                // The value is the entry with its leading 'Name|' removed; replaceFirst takes its
                // first argument as a regex, and the names used here contain only letters.
                ertekek.add(parts[a].replaceFirst(fields[0] + "\\|", ""));
            }
            int i = nevek.indexOf("Verziokod");
            if (i != -1) {
                versionCode = (byte) Integer.parseInt(((String) ertekek.get(i)).replace("\\|", ""));
            }
            i = nevek.indexOf("Idokod");
            if (i != -1) {
                timeCode = Integer.parseInt(((String) ertekek.get(i)).replace("\\|", ""));
            }
            i = nevek.indexOf("Hardwergyorsitas");
            if (i != -1) {
                hardwareAccelerated = Boolean.parseBoolean(((String) ertekek.get(i)).replace("\\|", ""));
            }
            i = nevek.indexOf("Hardwergyorsitas");
            if (i != -1) {
                hardwareAccelerated = Boolean.parseBoolean(((String) ertekek.get(i)).replace("\\|", ""));
            }
            i = nevek.indexOf("KiirasSormagassag");
            if (i != -1) {
                printSize = Integer.parseInt(((String) ertekek.get(i)).replace("\\|", ""));
            }
            i = nevek.indexOf("KarakternagysagHatarozo");
            if (i != -1) {
                charSize = Integer.parseInt(((String) ertekek.get(i)).replace("\\|", ""));
            }
            i = nevek.indexOf("HasznaltMemoria");
            if (i != -1) {
                memoryMode = (byte) Integer.parseInt(((String) ertekek.get(i)).replace("\\|", ""));
            }
            i = nevek.indexOf("VektorosTerkep");
            if (i != -1) {
                vectorMap = Boolean.parseBoolean(((String) ertekek.get(i)).replace("\\|", ""));
            }
            i = nevek.indexOf("MegallKijelPercVagyErkezes");
            if (i != -1) {
                stopDisplayByMinutes = Boolean.parseBoolean(((String) ertekek.get(i)).replace("\\|", ""));
            }
            i = nevek.indexOf("UtvonaltervFigyelmeztetes");
            if (i != -1) {
                routeWarning = Boolean.parseBoolean(((String) ertekek.get(i)).replace("\\|", ""));
            }
            i = nevek.indexOf("TerkepMozgatasPozX");
            if (i != -1) {
                mapOffsetX = Integer.parseInt(((String) ertekek.get(i)).replace("\\|", ""));
            }
            i = nevek.indexOf("TerkepMozgatasPozY");
            if (i != -1) {
                mapOffsetY = Integer.parseInt(((String) ertekek.get(i)).replace("\\|", ""));
            }
            i = nevek.indexOf("TerkepnagyitasErtek");
            if (i != -1) {
                mapZoom = (byte) Integer.parseInt(((String) ertekek.get(i)).replace("\\|", ""));
            }
            i = nevek.indexOf("FagyasErtek");
            if (i != -1) {
                freezeValue = (byte) Integer.parseInt(((String) ertekek.get(i)).replace("\\|", ""));
            }
            i = nevek.indexOf("TerkepenKedvencekDagik");
            if (i != -1) {
                largeFavorites = Boolean.parseBoolean(((String) ertekek.get(i)).replace("\\|", ""));
            }
            i = nevek.indexOf("TerkepLathatosagiEro");
            if (i != -1) {
                mapVisibility = Float.parseFloat(((String) ertekek.get(i)).replace("\\|", ""));
            }
            i = nevek.indexOf("MegjelenesTema");
            if (i != -1) {
                themeId = (byte) Integer.parseInt(((String) ertekek.get(i)).replace("\\|", ""));
            }
            i = nevek.indexOf("KedvencJaratok");
            favoriteRoutes = new ArrayList<>();
            // Favorites are '|'-separated. split drops the trailing empty piece left by the final
            // '|', and the length check skips other empty pieces, so '12|34|' yields [12, 34].
            String[] items = ((String) ertekek.get(i)).split("\\|");
            for (int r = 0; r != items.length; r++) {
                if (items[r].replace("\\|", "").length() != 0) {
                    favoriteRoutes.add(items[r].replace("\\|", ""));
                }
            }
            i = nevek.indexOf("KedvencMegallok");
            favoriteStops = new ArrayList<>();
            items = ((String) ertekek.get(i)).split("\\|");
            for (int r = 0; r != items.length; r++) {
                if (items[r].replace("\\|", "").length() != 0) {
                    favoriteStops.add(items[r].replace("\\|", ""));
                }
            }
            settingsRead = 1;
        } catch (IOException ex) {
            loadError = "" + ex;
            Logger.getLogger(renvidor.class.getName()).log(Level.SEVERE, null, ex);
            settingsRead = 0;
        }
        // settingsRead 0 means the settings file could not be read, so the older save files are
        // converted and a save in the current format is attempted.
        if (settingsRead == 0) {
            // fall back to the older save format
            String stopListText;
            int restored;
            try {
                StringBuilder sb2 = new StringBuilder();
                Reader input = new FileReader(appDataDir + "/mentes_uj.txt");
                int c;
                while ((c = input.read()) != -1) {
                    sb2.append((char) c);
                }
                input.close();
                String text = sb2.toString();
                savedStateText = text;
                // A last character other than '%', with fileStateEnabled set, marks the shorter
                // layout: only the size and memory chars are read, and favorite slots start 3
                // chars earlier. Otherwise the three flag chars at 15 to 17 are read too, each
                // true only when its char code is 1.
                if (text.charAt(text.length() - 1) != '%' && fileStateEnabled) {
                    savedStateText.charAt(7);
                    // Fixed positions: char 9 holds the row size and char 14 holds memoryMode,
                    // both taken as raw char codes.
                    legacyPrintSize = savedStateText.charAt(9);
                    memoryMode = (byte) savedStateText.charAt(14);
                    stateFromFile = true;
                    stopListText = "";
                } else {
                    savedStateText.charAt(7);
                    legacyPrintSize = savedStateText.charAt(9);
                    memoryMode = (byte) savedStateText.charAt(14);
                    vectorMap = (byte) savedStateText.charAt(15) == 1;
                    stopDisplayByMinutes = (byte) savedStateText.charAt(16) == 1;
                    routeWarning = (byte) savedStateText.charAt(17) == 1;
                    // When a '#' occurs at or after position 13, the text after the last '#' is
                    // the favorite-stop list, and the state text is cut at the first '#'.
                    if (savedStateText.indexOf("#", 13) == -1) {
                        stopListText = "";
                    } else {
                        stopListText = savedStateText.substring(savedStateText.lastIndexOf("#", savedStateText.length()) + 1, savedStateText.length());
                        savedStateText = savedStateText.substring(0, savedStateText.indexOf("#"));
                    }
                }
                printSize = legacyPrintSize;
                // The run of '¤' pads the text so the eight 4-char slots read below stay inside
                // the string even for a short save; the replace below then drops the padding from
                // each slot.
                savedStateText = savedStateText + "\u00a4\u00a4\u00a4\u00a4\u00a4\u00a4\u00a4\u00a4\u00a4\u00a4\u00a4\u00a4\u00a4\u00a4\u00a4\u00a4\u00a4\u00a4\u00a4\u00a4\u00a4\u00a4\u00a4\u00a4\u00a4\u00a4\u00a4\u00a4\u00a4\u00a4\u00a4\u00a4";
                int shift = stateFromFile ? 3 : 0;
                favoriteRoutes = new ArrayList<>();
                // Slot a covers chars start + 4a to start + 4a + 3: with start 18 the slots run
                // from 18–21 to 46–49, and with the shift of 3 from 15–18 to 43–46.
                int start = 18 - shift;
                savedStateText.charAt(start);
                for (int a = 0; a != 8; a++) {
                    favoriteRoutes.add(savedStateText.substring(start + a * 4, start + 4 + a * 4).replace("\u00a4", "").trim());
                }
                favoritesLoaded = true;
                netContRefreshed = false;
                if (memoryMode == 2) {
                    File[] torolendok = {new File(dataDirWithSlash + "idotabla2.mxes"),
                            new File(dataDirWithSlash + "terkepinfo.txt"),
                            new File(dataDirWithSlash + "jegyinfo.txt"),
                            new File(dataDirWithSlash + "megallotabla2.mxes"),
                            new File(dataDirWithSlash + "vektmegall.mxet"),
                            new File(dataDirWithSlash + "vektmap.mxet"),
                            new File(dataDirWithSlash + "datumkontroll.mxet")};
                    for (int r = 0; r != 7; r++) {
                        torolendok[r].delete();
                    }
                }
                restored = 1;
            } catch (IOException ex) {
                stopListText = "";
                Logger.getLogger(renvidor.class.getName()).log(Level.SEVERE, null, ex);
                restored = 0;
            }
            favoriteStops = new ArrayList<>();
            // stopListText holds '%'-terminated stop names; four are taken, with CRs removed.
            if (stopListText.length() != 0) {
                int offset = 0;
                for (int s = 0; s != 4; s++) {
                    // Names are '%'-terminated and " u." is written out as " utca": 'A u.%B%C%D%'
                    // gives 'A utca', 'B', 'C', 'D'.
                    favoriteStops.add(stopListText.substring(offset, stopListText.indexOf("%", offset)).replace("\r", "").replace(" u.", " utca"));
                    offset = stopListText.indexOf("%", offset) + 1;
                }
            }
            // alapok.txt and ment_u.txt are read only after mentes_uj.txt was converted; restored
            // 0 skips both.
            if (restored != 0) {
                loadError = "ok";
                String filename0 = appDataDir + "/alapok.txt";
                try {
                    StringBuilder sbb = new StringBuilder();
                    Reader inputb = new FileReader(filename0);
                    int c;
                    while ((c = inputb.read()) != -1) {
                        sbb.append((char) c);
                    }
                    inputb.close();
                    String text = decodeText(sbb.toString());
                    String[] ertekekb = new String[5];
                    int a = 0;
                    int fieldStart = 0;
                    int szamlal = 0;
                    while (a != -1) {
                        a++;
                        // 164 is the '\u00a4' separator
                        a = text.indexOf(164, a);
                        if (a != -1) {
                            // Example with decoded text '12¤34¤¤true¤': the fields become '12',
                            // '34', '' and 'true'. At the doubled '¤', a steps back, the next
                            // search stops on the second '¤', and the one-char '¤' piece is stored
                            // as an empty field. So versionCode 12, timeCode 34 and
                            // hardwareAccelerated false result.
                            if ((ertekekb[szamlal] = text.substring(fieldStart, a)).equals("\u00a4")) {
                                ertekekb[szamlal] = "";
                            }
                            if (text.length() > a + 1 && text.charAt(a + 1) == '\u00a4') {
                                a--;
                            }
                            fieldStart = a + 1;
                            szamlal++;
                            a = fieldStart;
                        }
                    }
                    // Only the first three fields are used: version code, time code and, when
                    // present, the hardware flag.
                    versionCode = (byte) Integer.parseInt(ertekekb[0]);
                    timeCode = Integer.parseInt(ertekekb[1]);
                    if (ertekekb[2] != null) {
                        hardwareAccelerated = Boolean.parseBoolean(ertekekb[2]);
                    }
                } catch (IOException ex) {
                    loadError = "" + ex;
                    Logger.getLogger(renvidor.class.getName()).log(Level.SEVERE, null, ex);
                }
                try {
                    File file = new File(appDataDir + "/ment_u.txt");
                    FileInputStream in = new FileInputStream(file);
                    // ment_u.txt is loaded into fileBuffer, and DrawHelper.utvonalKeres is called
                    // right after with that buffer in place.
                    in.read(fileBuffer = new byte[in.available()]);
                    in.close();
                    DrawHelper.utvonalKeres();
                } catch (IOException ex) {
                    Logger.getLogger(renvidor.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // After any conversion attempt, memoryMode is forced to 2 and a save is issued;
            // saveSettings writes only while settingsLoaded is true, and this method sets it just
            // below.
            memoryMode = 2;
            saveSettings();
        } else if (!settingsLoaded) {
            memoryMode = 2;
        }
        settingsLoaded = true;
    }

    /**
     * Writes the settings fields to alapok2020.mxe as 'Name|value' entries joined by '¤', in the
     * format loadSettings reads. Nothing is written until settingsLoaded is true; without that
     * guard, a save before the first load would replace the stored file with defaults. Write
     * errors go to saveStatus and the log instead of being thrown.
     */
    static void saveSettings() {
        if (settingsLoaded) {
            ArrayList nevek = new ArrayList<>();
            ArrayList ertekek = new ArrayList<>();
            String filename = appDataDir + "/alapok2020.mxe";
            nevek.add("Idokod");
            // separator is empty for the first entry and '¤' afterwards, so the text neither
            // starts nor ends with '¤': 'Idokod|0¤Hardwergyorsitas|false¤...'.
            String separator = "";
            ertekek.add("" + timeCode);
            nevek.add("Hardwergyorsitas");
            ertekek.add("" + hardwareAccelerated);
            nevek.add("KiirasSormagassag");
            ertekek.add("" + printSize);
            nevek.add("KarakternagysagHatarozo");
            ertekek.add("" + charSize);
            nevek.add("HasznaltMemoria");
            ertekek.add("" + memoryMode);
            nevek.add("VektorosTerkep");
            ertekek.add("" + vectorMap);
            nevek.add("MegallKijelPercVagyErkezes");
            ertekek.add("" + stopDisplayByMinutes);
            nevek.add("UtvonaltervFigyelmeztetes");
            ertekek.add("" + routeWarning);
            int posX = mapOffsetX;
            int posY = mapOffsetY;
            byte zoom = mapZoom;
            // While savedPosX is set, it replaces the live map position: X is stored from
            // savedPosX, Y as 0, and the zoom as mapZoomDefault instead of mapZoom.
            if (savedPosX != 10000) {
                zoom = mapZoomDefault;
                posX = savedPosX;
                posY = 0;
            }
            nevek.add("TerkepMozgatasPozX");
            ertekek.add("" + posX);
            nevek.add("TerkepMozgatasPozY");
            ertekek.add("" + posY);
            nevek.add("TerkepnagyitasErtek");
            ertekek.add("" + zoom);
            // Verziokod is written after the map fields, though loadSettings reads it first;
            // lookups there are by name, so the order does not matter.
            nevek.add("Verziokod");
            ertekek.add("" + versionCode);
            nevek.add("FagyasErtek");
            ertekek.add("" + freezeValue);
            nevek.add("TerkepenKedvencekDagik");
            ertekek.add("" + largeFavorites);
            nevek.add("TerkepLathatosagiEro");
            ertekek.add("" + mapVisibility);
            nevek.add("MegjelenesTema");
            ertekek.add("" + themeId);
            StringBuilder kedvJaratokConv = new StringBuilder();
            // Each favorite is followed by '|', so [12, 34] becomes '12|34|' and an empty list
            // gives an empty value.
            for (int r = 0; r != favoriteRoutes.size(); r++) {
                kedvJaratokConv.append((String) favoriteRoutes.get(r));
                kedvJaratokConv.append("|");
            }
            nevek.add("KedvencJaratok");
            ertekek.add("" + kedvJaratokConv);
            StringBuilder kedvMegallokConv = new StringBuilder();
            for (int r = 0; r != favoriteStops.size(); r++) {
                kedvMegallokConv.append((String) favoriteStops.get(r));
                kedvMegallokConv.append("|");
            }
            nevek.add("KedvencMegallok");
            ertekek.add("" + kedvMegallokConv);
            saveStatus = "ok";
            StringBuilder content = new StringBuilder();
            for (int r = 0; r != nevek.size(); r++) {
                content.append(separator);
                content.append((String) nevek.get(r));
                content.append("|");
                content.append((String) ertekek.get(r));
                separator = "\u00a4";
            }
            try {
                Writer pw = new FileWriter(filename);
                pw.write(content.toString());
                pw.close();
            } catch (IOException ex) {
                saveStatus = "HIBA:" + ex;
                Logger.getLogger(renvidor.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Builds the route list from stationLines and shows it as a ScrollableListView under
     * screenState 2017. Field 0 is kept whole in routeCodeList but cut to 4 chars for display, and
     * field 2 is split at ' -' into the two end names. Example: code 'ABCDE' with field 2 'X - Y'
     * shows 'ABCD', 'X' and 'Y'. A field 2 without ' -' gets ' -...' appended, so its second name
     * shows as '...'; only the first two pieces of the split are used.
     */
    public final void showTimetableView() {
        screenState = 2017;
        String[] vonalak2 = new String[stationLines.length];
        String[] vonalak3 = new String[stationLines.length];
        String[] vonalak4 = new String[stationLines.length];
        routeCodeList = new ArrayList<>();
        for (int v = 0; v != stationLines.length; v++) {
            String[] fields = stationLines[v].split("\\|");
            vonalak2[v] = fields[0].trim();
            routeCodeList.add(fields[0].trim());
            if (vonalak2[v].length() > 4) {
                vonalak2[v] = vonalak2[v].substring(0, 4);
            }
            if (!fields[2].contains(" -")) {
                fields[2] = fields[2] + " -...";
            }
            String[] lista = fields[2].split(" -");
            vonalak3[v] = lista[0].trim();
            vonalak4[v] = lista[1].trim();
        }
        setContentView(new ScrollableListView(this, textPaint, screenDensity, vonalak2, vonalak3, vonalak4,
                colorBlack, colorTeal, colorPaleCyan, colorDarkRed, colorWhiteText, colorRose, colorDarkText));
    }

    /**
     * Registers location updates on the shared listener when permission is held, and asks for it
     * first when needed. On API 23 and up without fine location, a rationale answer sets the state
     * to 2 and shows a toast instead of asking; otherwise a request with code 10 is sent. Minimum
     * time and distance of 0 ask for every update, and each provider is registered in its own try,
     * so a failing provider does not stop the other.
     */
    public final void requestLocationPermission() {
        locationPermissionState = 1;
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    locationPermissionState = 2;
                    Toast.makeText(this, "Helyadat hozz\u00e1f\u00e9r\u00e9s letiltva", Toast.LENGTH_LONG).show();
                }
                if (locationPermissionState != 2) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10);
                }
            } else {
                locationPermissionState = 1;
            }
        }
        // Registration needs API 23 or up, a state other than 2, and fine or coarse location
        // already granted. The answer to a request sent just above arrives later in
        // onRequestPermissionsResult, so this test only sees permissions granted before the call.
        if (locationPermissionState != 2 && sdk >= Build.VERSION_CODES.M
                && (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, locationListener);
            } catch (Exception ex) {
                Logger.getLogger(renvidor.class.getName()).log(Level.SEVERE, null, ex);
            }
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, locationListener);
            } catch (Exception ex) {
                Logger.getLogger(renvidor.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Handles request codes 10 (location, sent by requestLocationPermission) and 9 (storage). An
     * empty permissions array, as for a cancelled request, changes nothing. A storage grant sets
     * storagePermissionState to 1 and turns memoryMode 100 into 1. A storage denial sets the state
     * to 2, shows a toast chosen by whether memoryMode was 1, and falls back to memoryMode 2. A
     * location denial only shows a toast.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 10:
            case 9: {
                if (permissions.length == 0) {
                    return;
                }
                // Only the first result is read, matching the single permission each request asks
                // for.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == 9) {
                        if (memoryMode == 100) {
                            memoryMode = 1;
                        }
                        storagePermissionState = 1;
                    }
                } else {
                    if (requestCode == 9) {
                        storagePermissionState = 2;
                        if (memoryMode == 1) {
                            Toast.makeText(this, "SD enged\u00e9ly letilt\u00e1sra ker\u00fclt!", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, "Letiltva.", Toast.LENGTH_LONG).show();
                        }
                        memoryMode = 2;
                    }
                    if (requestCode == 10) {
                        Toast.makeText(this, "Helyadat letiltva", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Sets up the process on the first Activity instance: it resolves the data directories, reads
     * net_cont and the settings, chooses between the setup path and the short path to screen 100,
     * then creates MainView and starts it on its own thread. The common tail gets the location
     * service, fills the 30 tile ids, loads two asset typefaces, runs DrawHelper.initialize and
     * reads the nevnapok resource.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        screenState = 3000;
        PackageManager packageManager = getPackageManager();
        String packageName = getPackageName();
        // A package name containing "partfogo" sets partfogoBuild and clears fileStateEnabled,
        // which changes how loadSettings parses the older save file.
        if (packageName.contains("partfogo")) {
            partfogoBuild = true;
            fileStateEnabled = false;
        }
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packageInfo = null;
        }
        String dataDir = packageInfo.applicationInfo.dataDir;
        int sdk = Build.VERSION.SDK_INT;
        // getExternalFilesDir exists from API 8, so older systems get the placeholder "?" and
        // loadDataArchives finds nothing there.
        if (sdk >= Build.VERSION_CODES.FROYO) {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File extPath = getExternalFilesDir(null);
                externalDataDir = extPath == null ? getFilesDir().getAbsolutePath() : extPath.getAbsolutePath();
            } else {
                externalDataDir = getFilesDir().getAbsolutePath();
            }
        } else {
            externalDataDir = "?";
        }
        appDataDir = dataDir;
        if (sdk >= Build.VERSION_CODES.GINGERBREAD) {
            // permitAll lifts the StrictMode thread checks, so disk and network work such as
            // downloadFile and the spin-waiting loaders can run on the main thread without
            // StrictMode penalties.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        }
        try {
            try {
                // net_cont.mxe is missing on the first run. The bundled resource is then read,
                // decoded and written to appDataDir for later starts, and netContRefreshed records
                // that. Other I/O errors are ignored and leave netContText unset.
                File file = new File(appDataDir + "/net_cont.mxe");
                FileInputStream in = new FileInputStream(file);
                in.read(fileBuffer = new byte[in.available()]);
                in.close();
                netContText = bytesToUtf8String();
            } catch (FileNotFoundException e) {
                InputStream inputs = getResources().openRawResource(R.raw.net_cont);
                inputs.read(fileBuffer = new byte[inputs.available()]);
                inputs.close();
                // Set by hand because this read does not go through readBytesFromFile, which
                // normally sets it.
                loadStatus = 3;
                netContText = bytesToUtf8String();
                writeBytesToFile(fileBuffer, appDataDir + "/net_cont.mxe");
                netContRefreshed = true;
            }
        } catch (IOException ex) {
        }
        loadSettings();
        // Settings are loaded before this line because loadSettings fills freezeValue from
        // FagyasErtek.
        byte previousFreezeValue = freezeValue;
        // Storing 3 means the next start sees previousFreezeValue 3 and takes the short path to
        // screen 100; any other stored value runs the setup branch below.
        freezeValue = 3;
        saveSettings();
        if (previousFreezeValue != 3) {
            loadingFuggo = true;
            fuggoText = readTextFile(appDataDir + "/net_fuggo.mxe");
            if (dataVersion != 2000) {
                loadSettings();
                if (memoryMode == 1) {
                    requestStoragePermission();
                }
                if (memoryMode == 2) {
                    dataDirWithSlash = appDataDir + "/";
                }
                needsRedraw = true;
            }
            dataChecked = true;
            // The version is reset to 0 right before DrawHelper.checkDataVersion runs.
            dataVersion = 0;
            DrawHelper.checkDataVersion();
            if (memoryMode != 0) {
                needsRedraw = true;
            }
        } else {
            screenState = 100;
        }
        if (appState == 100) {
            appState = 10;
        }
        if (!activityCreated) {
            if (!hardwareAccelerated) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // The hardware acceleration flag exists from API 11; on older systems
                    // hardwareAccelerated is only marked true.
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                } else {
                    hardwareAccelerated = true;
                }
            }
            // requestWindowFeature has to run before setContentView a few lines below; Android
            // rejects it once content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            float density = displayMetrics.density;
            // The same density goes into lastDensity, mapDensity and screenDensity.
            lastDensity = mapDensity = density;
            screenDensity = density;
            new ImageView(this);
            new ImageView(this);
            // MainView is both the content view and the Runnable started on the new thread.
            setContentView(mapView = new MainView(this, this));
            new Thread(mapView).start();
            activityCreated = true;
            if (previousFreezeValue != 3) {
                loadSettings();
            }
            super.onCreate(savedInstanceState);
        } else {
            // Static fields outlive an Activity instance, so a new instance in the same process
            // arrives here with activityCreated already true.
            super.onCreate(savedInstanceState);
            appState = 25;
            onDestroy();
            super.onDestroy();
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Ids are stored as te0b, te10b, te20b, te1b, and so on: slot 3n + k holds te(10k + n)b
        // for n 0 to 9 and k 0 to 2, so slot 4 is te11b and slot 29 is te29b.
        tileResIds[0] = R.drawable.te0b;
        tileResIds[1] = R.drawable.te10b;
        tileResIds[2] = R.drawable.te20b;
        tileResIds[3] = R.drawable.te1b;
        tileResIds[4] = R.drawable.te11b;
        tileResIds[5] = R.drawable.te21b;
        tileResIds[6] = R.drawable.te2b;
        tileResIds[7] = R.drawable.te12b;
        tileResIds[8] = R.drawable.te22b;
        tileResIds[9] = R.drawable.te3b;
        tileResIds[10] = R.drawable.te13b;
        tileResIds[11] = R.drawable.te23b;
        tileResIds[12] = R.drawable.te4b;
        tileResIds[13] = R.drawable.te14b;
        tileResIds[14] = R.drawable.te24b;
        tileResIds[15] = R.drawable.te5b;
        tileResIds[16] = R.drawable.te15b;
        tileResIds[17] = R.drawable.te25b;
        tileResIds[18] = R.drawable.te6b;
        tileResIds[19] = R.drawable.te16b;
        tileResIds[20] = R.drawable.te26b;
        tileResIds[21] = R.drawable.te7b;
        tileResIds[22] = R.drawable.te17b;
        tileResIds[23] = R.drawable.te27b;
        tileResIds[24] = R.drawable.te8b;
        tileResIds[25] = R.drawable.te18b;
        tileResIds[26] = R.drawable.te28b;
        tileResIds[27] = R.drawable.te9b;
        tileResIds[28] = R.drawable.te19b;
        tileResIds[29] = R.drawable.te29b;
        rbcTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "rbc.ttf");
        webTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "webg.ttf");
        DrawHelper.initialize();
        // The resource is copied byte by byte and decoded with the platform default charset. A
        // read error is ignored and keeps the bytes read so far.
        InputStream inputs = getResources().openRawResource(R.raw.nevnapok);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try {
            for (int i = inputs.read(); i != -1; i = inputs.read()) {
                result.write(i);
            }
            inputs.close();
        } catch (IOException ex) {
        }
        nameDays = result.toString().replace("\n", "@");
        // In memoryMode 1 the storage permission is checked again, and a rationale answer (state
        // 2) sends the app to screen 100.
        if (memoryMode == 1) {
            requestStoragePermission();
            if (storagePermissionState == 2) {
                screenState = 100;
            }
        }
    }

    /**
     * Adds a single item with id 0, which onOptionsItemSelected treats as exit.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, 0, Menu.NONE, "Kil\u00e9p\u00e9s");
        return true;
    }

    /**
     * Counts appState up and ends the process unless the count reaches 26; from the running state
     * 10 this gives 11 and exits. Exiting also discards every static field, so the next start
     * begins again from the static initializers.
     */
    @Override
    public final void onDestroy() {
        appState++;
        super.onDestroy();
        if (appState != 26) {
            System.exit(0);
        }
    }

    /**
     * The first Back press, not its repeats, is consumed here and runs a state machine over
     * screenState; settings are saved first. The screen blocks are plain ifs checked top to bottom
     * on the same field, so a move to a code whose block sits further down runs that block in the
     * same press. Most moves go to codes checked earlier, such as 75 to 74 or 401 to 400. Example:
     * 100 with deleteFromSettings becomes 125, and the 125 block below then sets 0.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            menuOpen = false;
            saveSettings();
            // Screen 100 ends the process unless deleteFromSettings is set.
            if (screenState == 100) {
                if (!deleteFromSettings) {
                    System.exit(0);
                } else {
                    selectedIndex = 0;
                    trackingPaused = false;
                    screenState = 125;
                }
            }
            // 74 is checked before the blocks that move to 74, so reaching 74 during this press
            // does not also exit.
            if (screenState == 74) {
                saveSettings();
                System.exit(0);
            }
            if (screenState == 75) {
                // Leaving 75 stops location updates before returning to 74.
                locationManager.removeUpdates(locationListener);
                saveSettings();
                trackingPaused = false;
                scrollPosition = 0.0F;
                screenState = 74;
                reloadSettings();
                mapView.scheduleRedraw();
            }
            if (screenState == 1) {
                screenState = 74;
                reloadSettings();
                mapView.scheduleRedraw();
            }
            if (screenState == 400) {
                // With a GPS request pending, the first Back on 400 only stops location updates
                // and stays on 400; the next Back goes to 74.
                if (gpsRequestState == 1) {
                    locationManager.removeUpdates(locationListener);
                    gpsRequestState = 0;
                } else {
                    screenState = 74;
                    gpsRequestState = 0;
                    reloadSettings();
                    mapView.scheduleRedraw();
                }
            }
            // Returning from 401 to 400 clears the planner's target name, result arrays and detail
            // rows, stops location updates and sets startAction to 1.
            if (screenState == 401) {
                startAction = 1;
                lastDragY = 0;
                dragY = 0;
                menuOpen = false;
                scrollOffset = 0;
                redrawPending = true;
                realTimeActive = false;
                gpsRequestState = 0;
                plannerResult = "";
                toStopName = "";
                for (int r = 0; plannerRoutes.length != r; r++) {
                    plannerRoutes[r] = null;
                }
                for (int r = 0; plannerStops.length != r; r++) {
                    plannerStops[r] = null;
                }
                for (int r = 0; plannerTimes.length != r; r++) {
                    plannerTimes[r] = null;
                }
                for (int r = 0; resultDetails.length != r; r++) {
                    String[] row = resultDetails[r];
                    for (int c = 0; row.length != c; c++) {
                        row[c] = null;
                    }
                }
                locationManager.removeUpdates(locationListener);
                screenState = 400;
            }
            if (screenState == 2017) {
                screenState = 2018;
                mapView.scheduleRedraw();
            }
            if (screenState == 139) {
                // 139 goes to 74 when favoritesOnly is set; otherwise it returns to the route
                // list, rebuilt by showTimetableView.
                if (favoritesOnly) {
                    screenState = 74;
                    reloadSettings();
                    mapView.scheduleRedraw();
                } else {
                    screenState = 2017;
                    scrollIndex = 0;
                    showTimetableView();
                }
            }
            // 41 returns to 74 and puts MainView back as the content view.
            if (screenState == 41) {
                trackingPaused = false;
                screenState = 74;
                reloadSettings();
                mapView.scheduleRedraw();
                setContentView(mapView);
            }
            if (screenState == 76) {
                // 76 restores the map offsets kept in savedOffsetX and savedOffsetY and returns to
                // 139 with the title cleared.
                mapOffsetX = savedOffsetX;
                mapOffsetY = savedOffsetY;
                dialogShown = false;
                mapMode = true;
                screenState = 139;
                redrawNeeded = true;
                MapRenderer.titleText = "";
                setContentView(mapView);
            }
            // Moving to 390 here returns at once, so the 39/390 block further down does not
            // leave the timetable on the same press.
            if (screenState == 202204) {
                redrawPending = true;
                // The text up to the first '|' is the stop name, and only a name found in
                // stopFilterList opens its timetable; otherwise the press falls through to the
                // blocks below.
                String stopName = (searchBuilder = filterBuilder).toString().split("\\|")[0];
                if (stopFilterList.indexOf(stopName) != -1) {
                    DrawHelper.openStopTimetable();
                    screenState = 390;
                    mapMode = false;
                    initClock();
                    viewMode = 3;
                    mapScale = 0.0F;
                    trackingPaused = false;
                    scrollOffset = 0;
                    selectedIndex = 0;
                    screenState = 390;
                    mapView.scheduleRedraw();
                    return true;
                }
            }
            // Both 1000 and 13900 ask for location first and reset the selection; 1000 then goes
            // to 2019 and 13900 to 75.
            if (screenState == 1000) {
                requestLocationPermission();
                trackingPaused = false;
                redrawNeeded = true;
                selectedStop = 0;
                scrollIndex = 0;
                scrollPosition = 0.0F;
                screenState = 2019;
                mapView.scheduleRedraw();
            }
            if (screenState == 13900) {
                requestLocationPermission();
                trackingPaused = false;
                redrawNeeded = true;
                selectedStop = 0;
                scrollIndex = 0;
                scrollPosition = 0.0F;
                screenState = 75;
            }
            // With a search text of two or more characters, Back only clears the search and stays
            // on the stop screen. Otherwise it leaves the screen, and viewMode (3 when the view
            // was opened from the stop filter) and startAction choose where it goes.
            if (screenState == 39 || screenState == 390) {
                if (MapRenderer.titleText.length() > 1) {
                    MapRenderer.titleText = "";
                    trackingPaused = false;
                    selectedStop = 0;
                    mapScale = 0.0F;
                    saveSettings();
                    redrawPending = true;
                    redrawNeeded = true;
                    pendingIndex = -1;
                    stopAdded = true;
                    pageIndex = currentMinute - 1;
                    mapView.scheduleRedraw();
                    mapView.invalidate();
                } else {
                    useCustomTime = false;
                    mapMode = true;
                    trackingPaused = false;
                    redrawNeeded = true;
                    selectedStop = 0;
                    scrollIndex = 0;
                    scrollPosition = 0.0F;
                    pendingIndex = 0;
                    // Outside viewMode 3, Back returns to 139 and restores savedRouteNames from
                    // savedRouteCopies.
                    if (viewMode != 3) {
                        screenState = 139;
                        redrawNeeded = true;
                        for (int r = 0; r != savedRouteNames.length; r++) {
                            savedRouteNames[r] = savedRouteCopies[r];
                        }
                        setContentView(mapView);
                    } else if (startAction == 1) {
                        lastDragY = 0;
                        dragY = 0;
                        menuOpen = false;
                        scrollOffset = 0;
                        screenState = 401;
                        setContentView(mapView);
                    } else {
                        if (startAction == 2) {
                            lastDragY = 0;
                            dragY = 0;
                            menuOpen = false;
                            scrollOffset = 0;
                            screenState = 74;
                            startAction = 0;
                            setContentView(mapView);
                        } else {
                            screenState = 75;
                        }
                        setContentView(mapView);
                    }
                }
            }
            // 124 steps to 125 and saves again; 125 and 100 go to 0.
            if (screenState == 125 || screenState == 124 || screenState == 100) {
                saveSettings();
                if (screenState == 124) {
                    screenState = 125;
                    saveSettings();
                } else {
                    screenState = 0;
                }
                mapView.scheduleRedraw();
            }
            if (screenState == 500) {
                trackingPaused = false;
                screenState = 74;
                reloadSettings();
                mapView.scheduleRedraw();
            }
            swipeDeltaX = 0;
            swipeDeltaY = 0;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Item 0 stops location updates, saves the settings and ends the process; any other item
     * returns false for default handling.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == 0) {
            locationManager.removeUpdates(locationListener);
            saveSettings();
            System.exit(0);
        }
        return false;
    }

    /**
     * Marks the pause with appState 50 and removes every location registration of the shared
     * listener.
     */
    @Override
    protected final void onPause() {
        appState = 50;
        locationManager.removeUpdates(locationListener);
        super.onPause();
    }

    /**
     * Only after a pause (appState 50) are location updates restarted, and only on screen 75 with
     * locationWanted or on screen 400 with a GPS request pending. appState then returns to 10.
     */
    @Override
    protected final void onResume() {
        if (appState == 50) {
            if (screenState == 75 && locationWanted) {
                requestLocationPermission();
            }
            if (screenState == 400 && gpsRequestState == 1) {
                requestLocationPermission();
            }
            appState = 10;
        }
        super.onResume();
    }

    @Override
    protected final void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
    }

    @Override
    protected final void onStart() {
        super.onStart();
    }

    /**
     * Sets storagePermissionState to 1, or to 2 with a toast when, on API 23 and up, the write
     * permission is missing and the system asks for a rationale. In every other case the state
     * stays 1, and this method sends no request itself.
     */
    public final void requestStoragePermission() {
        storagePermissionState = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, "Az SD k\u00e1rtya \u00edr\u00e1s\u00e1hoz enged\u00e9ly sz\u00fcks\u00e9ges",
                            Toast.LENGTH_LONG).show();
                    storagePermissionState = 2;
                }
            } else {
                storagePermissionState = 1;
            }
        }
    }
}
