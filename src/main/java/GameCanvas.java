/*
 * Runs a 128×128 MIDP game as a single canvas. A background thread asks for a repaint about every
 * 66 ms, and paint() takes in the key events, measures the frame time and drives a numbered state
 * machine through updateState, which enters, updates, paints and leaves each state. changeState
 * only records the target, so a switch takes effect at the end of the current frame and the new
 * state's enter phase runs on the next one. Sprites, level data, text tables and sounds come from
 * packed resource files read through openResource, seekEntry and readEntry, with a built-in LZMA
 * decoder, and doLoadStep spreads that loading over frames. Static fields shared by all methods
 * hold menus, dialogs, key masks and an 838-byte save buffer kept in the record store.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Nearly every member is static and shared; the constructor stores the one created canvas in
 * instance, and only the run loop and lastFrameTime belong to the object.
 */
public final class GameCanvas extends Canvas implements GameConstants, Runnable
{
	// state machine variables
	private static int previousState;
	/**
	 * Current state number; it selects the case of updateState that runs every frame.
	 */
	public static int state;
	/**
	 * Target recorded by changeState; at the end of a frame it is copied into state after the
	 * leave phase, then set back to -1.
	 */
	private static int nextState;
	private static boolean stateChanged;
	/**
	 * Set at startup and after each switch; the next paint resets frameCount and elapsedTime and
	 * runs the enter phase before anything else.
	 */
	private static boolean firstFrame;
	private static int frameCount;
	/**
	 * Milliseconds spent in the current state, added from frameDelta after each frame; the splash
	 * (3000 and 6000) and game over (2000) timers compare against it.
	 */
	private static int elapsedTime;
	/**
	 * Frames left after pauseGame sets it to 10; paint counts it down, and when it reaches 1 in
	 * state 17 the music restarts.
	 */
	private static int transitionTimer;
	/**
	 * Selects the work of doLoadStep: 0 loads boot assets over 10 steps, 1 builds a level over 20,
	 * 2 tears a level down over 5; leaving state 4 sets 3, for which doLoadStep does nothing.
	 */
	private static int loadPhase;
	/**
	 * State entered after a fade with transitionAction 4, or after the loading screen is
	 * confirmed; set to -1 once used there.
	 */
	private static int pendingState;
	private static int loadStep;
	private static int loadStepCount;
	/**
	 * Set by startLoading; the loading screen takes the confirm key only while this and
	 * assetsLoaded are both true.
	 */
	private static boolean inputEnabled;
	private static boolean assetsLoaded;
	/**
	 * Sprite slots whose palette 0 is cached and finished as soon as the level build loads them.
	 */
	private static int[] preloadIds;
	private static int loadIndex;
	private static String loadName;
	private static boolean finishingLevel;
	/**
	 * Text ids of the soft key labels; -1 draws nothing and -2 draws a sprite icon. setSoftKeys
	 * takes the right key first.
	 */
	private static int leftSoftKey;
	private static int rightSoftKey;
	private static boolean softKeysFlag;
	private static int firstLaunch;
	// menu variables
	private static int[] menuSelections;
	/**
	 * Array last passed to setMenu; null in level select, where labels are built from menuLabelId
	 * and the entry number.
	 */
	private static int[] menuItems;
	/**
	 * Working copy of the current menu: the low 28 bits hold a text id, bit 31 marks a greyed
	 * entry that navigation skips, and bit 30 selects the highlight palette. Because it is a copy,
	 * these flags never reach the shared arrays below.
	 */
	private static int[] menuEntries;
	private static int menuLabelId;
	private static int menuIndex;
	private static int menuScroll;
	private static int menuCount;
	private static int menuVisibleCount;
	/**
	 * Action carried out when updateFade completes: 1 opens the loading screen, 2 opens the
	 * dialog, 3 closes it, 4 switches to pendingState, 0 does nothing.
	 */
	private static int transitionAction;
	/**
	 * State 6 picks one of these by whether a level is saved (saveData[5] != -1) and whether
	 * PromoMenu has an extra entry, which also decides between 4 and 5 visible rows.
	 */
	private static int[] mainMenuNew;
	private static int[] mainMenuNewPromo;
	private static int[] mainMenuContinue;
	private static int[] mainMenuContinuePromo;
	private static int[] newGameMenu;
	private static int[] pauseMenu;
	private static int[] optionsMenu;
	private static int[] characterMenu;
	private static int[] languages;
	// dialog variables
	private static boolean dialogActive;
	/**
	 * Set when the box is confirmed; the state's update then reads dialogTextId and dialogChoice
	 * and clears it.
	 */
	private static boolean dialogConfirmed;
	/**
	 * 0 is a plain message, 1 a two-option confirmation, 2 an info box with an icon; drawDialog
	 * picks its layout by it.
	 */
	private static int dialogType;
	private static int dialogTextId;
	private static String dialogText;
	/**
	 * In a confirmation, 1 selects the upper option (text 35) and 0 the lower one (text 34).
	 */
	private static int dialogChoice;
	/**
	 * Pixel height of the wrapped dialog text, measured when the box is set up.
	 */
	private static int dialogHeight;
	/**
	 * Save buffer of 838 bytes mirrored into the record store; byte 837 holds the first-launch
	 * flag, and saveGame lists the other offsets.
	 */
	static byte[] saveData;
	static boolean debugMode;
	private static boolean debugStepped;
	private static boolean showMemory;
	private static boolean levelSkipArmed;
	/**
	 * Frames the item counter stays on the HUD; while it is positive, the cached item count is not
	 * updated.
	 */
	static int itemCounterTimer;
	/**
	 * Divisor for the energy bar; energy equal to barMax fills barLayout[4] pixels.
	 */
	static int barMax;
	/**
	 * Energy bar layout: back frame, fill frame, right edge x, top y plus one, and full width in
	 * pixels.
	 */
	private static short[] barLayout;
	/**
	 * Letterbox fade: fadeMode 2 closes the bars one step per frame up to 15 and then holds at
	 * mode 1, mode 3 opens them back to 0 and ends at mode 0; fadeStep is the current step.
	 */
	public static int fadeStep;
	public static int fadeMode;
	/**
	 * Read by state 16's update: 0 runs the level normally, 2 handles a lost life, 3 ends the
	 * level.
	 */
	public static int playState;
	/**
	 * Sequence of key actions that must be released in this order on the main menu to set
	 * cheatsEnabled; cheatCodePos is the index expected next.
	 */
	private static int[] cheatCode;
	private static int cheatCodePos;
	private static boolean cheatsEnabled;
	/**
	 * Tables indexed by currentLevel 0–5: map pack, object entry in '/9', sprite pack, and the
	 * text entry passed to loadTexts.
	 */
	private static String[] levelPacks;
	private static int[] levelObjectIds;
	private static String[] levelSpritePacks;
	private static int[] levelTitleIds;
	public static boolean musicEnabled;
	public static boolean soundEnabled;
	private static boolean firstDraw;
	private static boolean gameCompleted;
	private static boolean endingReached;
	private static boolean storyShown;
	private static boolean ignoreBackKey;
	public static int selectedCharacter;
	private static int helpPage;
	private static boolean helpFromOptions;
	private static int[][] helpTextIds;
	private static String versionString;
	private static int aboutPage;
	private static boolean promptShown;
	private static Actor[] resultActors;
	private static boolean endingShown;
	private static int completedLevel;
	// level object data
	static Hashtable objectTable;
	static Hashtable objectsById;
	static short[][] levelObjects;
	static int levelObjectCount;
	static short nextObjectId;
	/**
	 * Bit mask of the sprite slots the level needs; it starts at 32 (slot 5) and loadLevelObjects
	 * adds bits to it.
	 */
	private static long requiredSprites;
	private static boolean continuingGame;
	private static boolean levelSelectMode;
	private static boolean restartMusic;
	/**
	 * Sprite slot for each object type below 91, indexed by type; -1 means none.
	 */
	private static int[] objectSpriteIds;
	// text wrapping
	private static int[] lineBreaks;
	private static int lineBreakCount;
	/**
	 * Last text wrapped; wrapText does nothing when it gets equal text again.
	 */
	private static String wrappedText;
	private static int[] paragraphBreaks;
	private static int[] wordBreaks;
	/**
	 * When 0 or more, the number of characters per line shown; it grows by one each draw while
	 * text is cut and returns to -1 once everything is shown.
	 */
	private static int revealLimit;
	/**
	 * markupEnabled turns on parsing of '<n ... >' in drawWrappedText and getTextWidth;
	 * markupColors lets those ranges change the palette.
	 */
	private static boolean markupEnabled;
	private static boolean markupColors;
	private static int[] markerPositions;
	// in-game tutorial text
	public static int tutorialLine;
	public static int tutorialLineCount;
	private static boolean tutorialNewText;
	public static boolean tutorialAdvanced;
	public static int tutorialIndex;
	public static int tutorialActive;
	private static int blinkFrame;
	private static int language;
	public static boolean inPauseMenu;
	private static boolean firstRun;
	private static Image[] images;
	public static Sprite[] sprites;
	private static String screenText;
	/**
	 * Direction of the menu fade run by updateFade (1 in, -1 out, 0 still); fadeTimer is its
	 * progress in milliseconds, up to 300.
	 */
	private static int fadeDirection;
	private static long fadeTimer;
	private static boolean needsRedraw;
	// HUD values drawn last time
	private static int cachedHealth;
	private static int cachedScore;
	private static int cachedItems;
	private static int cachedBonus;
	private static int cachedLives;
	private static boolean hudDirty;
	private static boolean dialogDirty;
	private static boolean fullRepaint;
	/**
	 * Menu row or dialog choice before the latest move; it goes back to -1 after drawing, so
	 * redrawMenu and the dialog skip repaints while nothing moves.
	 */
	private static int previousIndex;
	private static String supportUrl;
	/**
	 * Map size read from the layer 0 header, and the same size multiplied by 8 for pixels.
	 */
	public static int mapWidth;
	public static int mapHeight;
	public static int mapPixelWidth;
	public static int mapPixelHeight;
	/**
	 * Collision data of layer 0, read right after the layer's three entries.
	 */
	static byte[] mapCollision;
	public static int currentLevel;
	/**
	 * Highest unlocked level index for each of the two characters; level select greys every level
	 * above it.
	 */
	private static int[] unlockedLevels;
	private static String[] tutorialTexts;
	/**
	 * Text ids of four tutorial lines for each of six levels, filled in state 1.
	 */
	private static int[][] tutorialTextIds;
	/**
	 * Music index played when each level starts.
	 */
	private static int[] levelMusic;
	private static String languagePath;
	public static int statusBarHeight;
	/**
	 * Graphics of the paint in progress; every draw helper uses it, so they are only valid during
	 * paint.
	 */
	public static Graphics g = null;
	private static Graphics screenGraphics = null;
	static boolean paused;
	/**
	 * The run loop continues while this is 0 or more; a negative value ends it and destroys the
	 * MIDlet.
	 */
	static int runState;
	private static long currentTime;
	private static boolean resumed;
	// screen dimensions
	static int screenWidth = 128;
	static int screenHeight = 128;
	private static Display display;
	private static boolean painting;
	private static MIDlet midlet;
	/**
	 * Target frame interval of the run loop in milliseconds, about 15 frames per second.
	 */
	private static int frameDelay = 66;
	private long lastFrameTime;
	/**
	 * Milliseconds since the previous paint, clamped to 0–1000.
	 */
	static int frameDelta;
	private static long lastTick;
	private static int totalTime;
	static int paintCount;
	private static GameCanvas instance;
	// key state
	private static int pressedKeys;
	private static int releasedKeys;
	private static int downKeys;
	private static int heldKeys;
	private static int pressedEvents;
	private static int releasedEvents;
	/**
	 * Key code currently held, or -9999 for none.
	 */
	private static int lastKey = -9999;
	/**
	 * While positive, paint clears all keys every frame; the value Integer.MAX_VALUE keeps it from
	 * counting down.
	 */
	private static int resumeCountdown;
	/**
	 * Maps absolute key codes to actions; fixedKeyMap is consulted only when keyMap has no entry
	 * for the code.
	 */
	private static Hashtable keyMap;
	private static Hashtable fixedKeyMap;
	// fixed point math
	private static int trigScale = 256;
	private static Random random;
	/**
	 * Quarter-wave table loaded from '/1', indexed 0 to angle90; angleTable caches arctangent
	 * results for slopes 0 to 1 and is built on the first atan2 call.
	 */
	private static int[] sinTable;
	private static int[] angleTable;
	/**
	 * A full turn is 256 units, so angle90 is 64, angle180 is 128 and angle270 is 192; because 256
	 * is a power of two, cos can wrap angles with a mask.
	 */
	private static int angleUnits = 256;
	static final int angle90 = 90 * angleUnits / 360;
	private static int angle180 = 180 * angleUnits / 360;
	private static int angle270 = 270 * angleUnits / 360;
	private static int angle360 = 360 * angleUnits / 360;
	// resource stream and data buffers
	private static String currentResourcePath;
	private static InputStream resourceStream;
	/**
	 * Bytes consumed from resourceStream; seekEntry uses it to decide between skipping forward and
	 * reopening.
	 */
	private static int resourcePos;
	/**
	 * Number of entries in the pack; chunkOffsets holds the first entry index of each chunk file,
	 * and chunkPositions the byte offsets of the current chunk's entries plus one end offset.
	 */
	private static short resourceCount;
	private static int[] chunkPositions;
	private static short chunkCount;
	private static short[] chunkOffsets;
	private static int chunkIndex;
	/**
	 * First byte of the entry last sought; 127 or more marks it compressed, and 127 is subtracted.
	 */
	private static int resourceCode;
	private static boolean resourceCompressed;
	private static byte[] skipBuffer;
	/**
	 * Byte chunks read once from '/0' and kept until the run loop ends.
	 */
	private static byte[][] resourceChunks;
	// LZ decompression buffers
	private static byte[] inputBytes;
	private static int inputLength;
	private static long rangeRange;
	private static long rangeCode;
	private static byte[] decodedData;
	private static int inputPos;
	private static short[] probs;
	private static int bytesRead = 0;
	// text table
	private static int entryCount;
	private static String textEncoding = "UTF-8";
	private static byte[] entryData;
	private static int[] entryOffsets;
	private static String langEn = "EN";
	private static String langDe = "DE";
	private static String langFr = "FR";
	private static String langIt = "IT";
	private static String langEs = "ES";
	private static String langBr = "BR";
	private static String langPt = "PT";
	private static String langJp = "JP";
	private static String langCn = "CN";
	private static String langKr = "KR";
	private static String langRu = "RU";
	private static String langTr = "TR";
	private static String langPl = "PL";
	private static String langCz = "CZ";
	private static String langNl = "NL";
	private static RecordStore recordStore;
	/**
	 * Color filling fillPattern, a 256-entry 16×16 block drawn by fillTranslucentRect.
	 */
	private static int fillPatternColor;
	private static int[] fillPattern;

	static {
		transitionTimer = 0;
		preloadIds = new int[] { 1, 2, 3, 4, 6, 7, 8 };
		loadName = "";
		finishingLevel = false;
		leftSoftKey = -1;
		rightSoftKey = -1;
		softKeysFlag = false;
		firstLaunch = 1;
		menuSelections = new int[10];
		menuEntries = new int[22];
		// Values here are text ids; the 5-item variants add id 102.
		mainMenuNew = new int[] { 3, 5, 26, 7 };
		mainMenuNewPromo = new int[] { 3, 5, 26, 102, 7 };
		mainMenuContinue = new int[] { 4, 5, 26, 7 };
		mainMenuContinuePromo = new int[] { 4, 5, 26, 102, 7 };
		newGameMenu = new int[] { 2, 6 };
		pauseMenu = new int[] { 1, 22, 23, 8, 38, 0, 10 };
		int[] extraMenuItems = { 17, 18 };
		optionsMenu = new int[] { 22, 23, 39, 8, 9 };
		characterMenu = new int[] { 20, 21 };
		languages = new int[] { 0 };
		debugMode = false;
		debugStepped = false;
		showMemory = false;
		levelSkipArmed = false;
		barLayout = new short[] { 6, 7, 102, 109, 70 };
		cheatCode = new int[] { 7, 6, 7, 9, 7, 7, 15, 13, 9, 16 };
		cheatsEnabled = false;
		levelPacks = new String[] { "/3", "/4", "/5", "/6", "/7", "/8" };
		levelObjectIds = new int[] { 0, 1, 2, 3, 4, 5 };
		levelSpritePacks = new String[] { "/14", "/14", "/14", "/15", "/15", "/14" };
		levelTitleIds = new int[] { 1, 2, 3, 4, 5, 6 };
		firstDraw = true;
		gameCompleted = false;
		helpTextIds = new int[][] { { 50, 51 }, { 52, 53 }, { 54, 55 }, { 56, 57 } };
		promptShown = false;
		resultActors = new Actor[3];
		endingShown = false;
		completedLevel = 0;
		objectTable = new Hashtable();
		objectsById = new Hashtable();
		requiredSprites = 32L;
		objectSpriteIds = new int[] { -1, -1, 1, -1, -1, -1, 2, -1, 9, -1, 3, -1, -1, -1, -1, -1, 4, -1, -1, -1, -1, 2, -1,
				-1, -1, -1, 6, 7, -1, -1, -1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 3, -1, -1, -1, 8, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 2 };
		lineBreaks = new int[400];
		paragraphBreaks = new int[200];
		wordBreaks = new int[200];
		revealLimit = -1;
		markupEnabled = false;
		markupColors = true;
		markerPositions = new int[] { 0, 0, 0 };
		tutorialLine = 0;
		tutorialLineCount = 0;
		tutorialNewText = true;
		tutorialAdvanced = false;
		tutorialIndex = 0;
		tutorialActive = 0;
		blinkFrame = 0;
		cachedHealth = -1;
		cachedScore = -1;
		cachedItems = -1;
		cachedBonus = -1;
		cachedLives = -1;
		hudDirty = false;
		dialogDirty = false;
		fullRepaint = false;
		previousIndex = -1;
		currentLevel = -1;
		// One unlocked-level counter per character, two in all.
		unlockedLevels = new int[2];
		tutorialTexts = new String[4];
		// Six levels by four tutorial lines.
		tutorialTextIds = new int[6][4];
		levelMusic = new int[] { 4, 6, 4, 5, 4, 6 };
		languagePath = null;
	}

	/**
	 * Only records the request. paint runs the leave phase and switches at the end of the same
	 * frame, so code after this call still runs in the old state, and a second call in one frame
	 * replaces the first.
	 */
	private static void changeState(int newState) {
		nextState = newState;
		stateChanged = true;
	}

	// phase: 0 enter, 1 update, 2 paint, 3 leave
	private void updateState(int phase) throws Exception {
		// Phases 4 and 5 are handled only by states 99 and 100, which use them to hide and show
		// PromoMenu.
		switch (state) {
		case 1:
			if (phase == 0) {
				// Read from the application descriptor; the pause menu opens it after confirming
				// dialog 32.
				supportUrl = midlet.getAppProperty("URL-SUPPORT");
				loadTrigTables("/1");
				textEncoding = "UTF-8";
				images = new Image[1];
				sprites = new Sprite[70];
				musicEnabled = false;
				inPauseMenu = false;
				// With languages set to {0}, the pack path becomes '/EN'; 15 and 16 have their own
				// paths.
				if ((language = languages[0]) == 15) {
					languagePath = "/TH";
				} else if (language == 16) {
					languagePath = "/VI";
				} else {
					StringBuffer buffer = new StringBuffer().append("/");
					String code;
					switch (language) {
					case 0:
						code = langEn;
						break;
					case 1:
						code = langDe;
						break;
					case 2:
						code = langFr;
						break;
					case 3:
						code = langIt;
						break;
					case 4:
						code = langEs;
						break;
					case 5:
						code = langBr;
						break;
					case 6:
						code = langPt;
						break;
					case 7:
						code = langJp;
						break;
					case 8:
						code = langCn;
						break;
					case 9:
						code = langKr;
						break;
					case 10:
						code = langRu;
						break;
					case 11:
						code = langTr;
						break;
					case 12:
						code = langPl;
						break;
					case 13:
						code = langCz;
						break;
					case 14:
						code = langNl;
						break;
					default:
						code = null;
						break;
					}
					languagePath = buffer.append(code).toString();
				}
				// PromoMenu receives the MIDlet, this canvas and the screen size before any promo
				// state opens it.
				PromoMenu.init(GloftMOUN.instance, instance, screenWidth, screenHeight);
				// Level 0's tutorial lines start at text 108; the other five levels use the lines
				// from 107.
				for (int i = 0; i < tutorialTextIds[0].length; i++) {
					tutorialTextIds[0][i] = i + 108;
					tutorialTextIds[1][i] = i + 107;
					tutorialTextIds[2][i] = i + 107;
					tutorialTextIds[3][i] = i + 107;
					tutorialTextIds[4][i] = i + 107;
					tutorialTextIds[5][i] = i + 107;
				}
			}
			// State 1 moves on after a single update.
			if (phase == 1) {
				changeState(2);
			}
			return;
		case 2:
			if (phase == 0) {
				// Splash: sprite 0 from '/11' is shown while the boot assets load one step per
				// frame.
				openResource("/11");
				sprites[0] = loadSprite(0, 1, true, true);
				closeResource();
				needsRedraw = true;
				loadTrigTables("/1");
				// loadGame fills saveData before any state reads it; without a record it starts
				// fresh.
				loadGame();
				loadPhase = 0;
				startLoading();
				// Sprite 62 from '/2' is the font that every text call draws with; its four
				// palettes are cached and entry 0 gives its character map.
				openResource("/2");
				sprites[62] = loadSprite(1, 7, false, false);
				sprites[62].cachePalette(0, 0, -1, -1);
				sprites[62].cachePalette(1, 0, -1, -1);
				sprites[62].cachePalette(2, 0, -1, -1);
				sprites[62].cachePalette(3, 0, -1, -1);
				sprites[62].finishLoading();
				short[] charMap = (short[]) readEntryObject(0);
				sprites[62].setCharMap(charMap);
			}
			if (phase == 1) {
				if (!assetsLoaded) {
					doLoadStep();
				}
				// The splash stays at least 3 s and moves to state 3 after 6 s, but only once all
				// 10 boot steps have run.
				if (elapsedTime > 3000 && assetsLoaded) {
					if (elapsedTime > 6000) {
						changeState(3);
					} else {
						needsRedraw = true;
					}
				}
			}
			// Centres sprite 0 as (128 - width) >> 1; a 100-pixel frame lands at x 14.
			if (phase == 2 && (needsRedraw || resumed)) {
				g.setColor(-1);
				fillRect(0, 0, screenWidth, screenHeight);
				sprites[0].paintFrame(g, 0, screenWidth - sprites[0].getFrameWidth() >> 1,
						screenHeight - sprites[0].getFrameHeight() >> 1, 0, 0, 0);
				needsRedraw = false;
			}
			// Frees the splash sprite on leaving.
			if (phase == 3) {
				sprites[0] = null;
			}
			return;
		case 3:
			if (phase == 0) {
				// Opens confirmation 37 with the upper option preselected, directly instead of
				// through a fade.
				setSoftKeys(-1, -1, false);
				showConfirm(37, 1);
				dialogActive = true;
				fullRepaint = true;
				fadeDirection = 1;
				fadeTimer = 0L;
			}
			if (phase == 1) {
				// Choice 1 turns music and sound on and starts track 0; loadSounds runs in both
				// cases.
				if (dialogConfirmed) {
					dialogConfirmed = false;
					if (dialogTextId == 37) {
						if (dialogChoice == 1) {
							musicEnabled = true;
							soundEnabled = true;
							loadSounds();
							Sound.playMusic(0);
						} else {
							musicEnabled = false;
							soundEnabled = false;
							loadSounds();
						}
						fullRepaint = true;
					}
				}
				int key;
				// After the box closes, a released confirm key goes to the main menu.
				if ((key = getReleasedKey()) == 5 || key == 11) {
					changeState(6);
					if (dialogActive) {
						firstDraw = true;
					}
				}
			}
			if (phase == 2) {
				// While the box is up, the background is cleared once and drawDialog paints the
				// box.
				if (dialogActive) {
					if (fullRepaint) {
						g.setColor(16777215);
						fillRect(0, 0, 128, 128);
						fullRepaint = false;
					}
				} else if (fullRepaint && images[0] != null) {
					g.drawImage(images[0], 0, 0, 0);
					fullRepaint = false;
				}
				if (!dialogActive) {
					// After the first full draw, only the strip near the bottom that holds the
					// prompt is repainted.
					if (!firstDraw && !resumed) {
						setClip(0, screenHeight - 30, screenWidth, 20);
					}
					if (images[0] != null) {
						g.drawImage(images[0], 0, 0, 0);
					}
					drawLabel(0, getText(11), screenWidth >> 1, screenHeight - 2, 33);
					// Bit 0x200 of the clock flips every 512 ms, which blinks the prompt.
					if ((System.currentTimeMillis() & 0x200L) != 0L) {
						drawLabel(1, getText(33), screenWidth >> 1, screenHeight - 18, 33);
					}
					firstDraw = false;
				}
			}
			return;
		case 4:
			if (phase == 0) {
				// Loading screen: progress is reset for the current loadPhase, and a level build
				// also loads the common texts plus the level's own text entry.
				setSoftKeys(-1, -1, false);
				startLoading();
				if (Sound.currentMusic != 12) {
					Sound.stopMusic();
				}
				if (loadPhase == 1) {
					if (currentLevel == 0 && !storyShown) {
						storyShown = true;
					}
					// loadTexts replaces the text table, and the level entry's ids follow the
					// common ones.
					loadTexts(languagePath, 0, levelTitleIds[currentLevel]);
				}
				firstDraw = true;
			}
			if (phase == 3) {
				// Leaving clears the screen and sets loadPhase to 3, which doLoadStep ignores.
				g.setColor(0);
				fillRect(0, 0, 128, 128);
				loadPhase = 3;
			}
			if (phase == 1) {
				// One load step runs per frame; the confirm key is accepted only after loading has
				// finished.
				doLoadStep();
				int key;
				if (inputEnabled && assetsLoaded && ((key = getReleasedKey()) == 5 || key == 11)) {
					Sound.playSound(12);
					changeState(pendingState);
					inputEnabled = false;
					pendingState = -1;
				}
			}
			if (phase == 2) {
				if (!firstDraw && !resumed && inputEnabled) {
					setClip(0, screenHeight - 25, screenWidth, 25);
				}
				firstDraw = false;
				int progress;
				// Bar width out of 64 pixels: step 5 of 20 gives 16. The value is capped at 64.
				if ((progress = 64 * loadStep / loadStepCount) > 64) {
					progress = 64;
				}
				if (loadPhase == 1) {
					g.setColor(16777215);
					fillRect(0, 0, screenWidth, screenHeight);
					drawLabel(0, new StringBuffer().append(getText(13)).append("  ").append(currentLevel + 1).toString(), 64,
							3, 1);
					markupEnabled = true;
					markupColors = false;
					markupEnabled = false;
					markupColors = true;
				} else {
					g.setColor(16777215);
					fillRect(0, 0, screenWidth, screenHeight);
				}
				int textId;
				// A different hint text is shown when the next state is not 16.
				if (pendingState != 16) {
					textId = 55;
				} else {
					textId = 105;
				}
				drawWrappedText(g, sprites[62], getText(textId), 64, 65, 3, 2, 127, 0, 999, 1);
				// Once loading is done, a blinking icon replaces the progress bar.
				if (inputEnabled && assetsLoaded) {
					if (++blinkFrame > 1) {
						blinkFrame = 0;
					}
					if (sprites[5] != null) {
						sprites[5].paintAnimFrame(g, 6, blinkFrame, 72, 128, 0, 0, 0);
						return;
					}
				} else {
					g.setColor(5418952);
					fillRect(32, 120, 64, 5);
					g.setColor(-16621189);
					fillRect(32, 120, progress, 5);
				}
			}
			return;
		case 6:
			if (phase == 0) {
				// saveData[5] holds the saved level; -1 means no level is in progress, which
				// selects the menus that have item 3 instead of item 4.
				if (saveData[5] == -1) {
					if (PromoMenu.hasExtraEntry()) {
						setMenu(0, mainMenuNewPromo, 5);
					} else {
						setMenu(0, mainMenuNew, 4);
					}
				} else if (PromoMenu.hasExtraEntry()) {
					setMenu(0, mainMenuContinuePromo, 5);
				} else {
					setMenu(0, mainMenuContinue, 4);
				}
				setSoftKeys(10, 40, false);
				fadeDirection = 1;
				fadeTimer = 0L;
				needsRedraw = true;
				fullRepaint = true;
				// After the ending of level 5 in story mode, the saved level is cleared.
				if (endingReached && !levelSelectMode && currentLevel == 5) {
					currentLevel = -1;
					saveGame();
				}
				if (saveData[5] == -1) {
					disableMenuItem(4, false);
				}
				if (saveData[5] == -1) {
					disableMenuItem(6, false);
				}
				if (!PromoMenu.isEnabled()) {
					disableMenuItem(26, true);
				}
				// Loads the selection frame (sprite 64 from '/17') and the background image from
				// '/12' when missing. Opening '/12' closes '/17', so the later closeResource finds
				// nothing open.
				openResource("/17");
				if (sprites[64] == null) {
					sprites[64] = loadSprite(0, 1, true, false);
				}
				if (images[0] == null) {
					openResource("/12");
					byte[] data = readEntry(0);
					images[0] = Image.createImage(data, 0, data.length);
					closeResource();
				}
				closeResource();
				if (PromoMenu.hasNewGames()) {
					// Item 26 is replaced by 26 | 0x40000000 = 1073741850, which sets bit 30 and
					// draws it in the highlight palette.
					replaceMenuItem(26, 1073741850);
					if (!PromoMenu.hasExtraEntry()) {
						disableMenuItem(102, true);
					}
				} else {
					disableMenuItem(99, true);
				}
				// On the first run after a fresh save the flag is written as 1; later runs read it
				// back from byte 837.
				if (firstRun) {
					firstLaunch = 1;
					firstRun = false;
					storeByte(saveData, 837, (byte) firstLaunch);
					saveRecord("Asterix", saveData);
				} else {
					firstLaunch = saveData[837];
				}
				// Menu music restarts only when arriving from the loading screen or the results
				// screen.
				if (previousState == 4 || previousState == 21) {
					Sound.playMusic(0);
				}
				elapsedTime = 0;
			}
			if (phase == 3) {
				menuSelections[0] = menuIndex;
			}
			if (phase == 1) {
				if (dialogConfirmed) {
					dialogConfirmed = false;
					fadeTimer = 0L;
					fadeDirection = 1;
					// A confirmed 31 saves and ends the run loop; a confirmed 29 wipes progress
					// and loads level 0 through the loading screen.
					if (dialogTextId == 31 && dialogChoice == 1) {
						saveGame();
						runState = -1;
						return;
					}
					if (dialogTextId == 29 && dialogChoice == 1) {
						resetProgress();
						levelSelectMode = false;
						currentLevel = 0;
						continuingGame = false;
						pendingState = 16;
						loadPhase = 1;
						changeState(4);
						return;
					}
				} else {
					int key;
					// Each released action must equal the next cheatCode element; any other
					// released key restarts the sequence, while frames with no key leave it alone.
					// The first full match shows text 49.
					if ((key = getReleasedKey()) == cheatCode[cheatCodePos]) {
						if (++cheatCodePos == cheatCode.length) {
							cheatCodePos = 0;
							if (!cheatsEnabled) {
								transitionAction = 2;
								showMessage(getText(49));
								cheatsEnabled = true;
							}
						}
					} else if (key != -1) {
						cheatCodePos = 0;
					}
					// With cheats on, the current character has all six levels unlocked and the
					// menu's third entry loses its greyed bit.
					if (cheatsEnabled) {
						unlockedLevels[selectedCharacter] = 6;
						menuEntries[2] &= 0x7fffffff;
					}
					updateMenuNavigation();
					int action;
					// releasedKeys is not cleared during a frame, so this second call returns the
					// same action as the cheat check and navigation.
					if ((action = getReleasedKey()) != 18 && action != 5 && action != 11) {
						// Back asks to confirm exit, except for one back press after the promo
						// screen, which ignoreBackKey absorbs.
						if (action == 19 && !ignoreBackKey) {
							Sound.playSound(12);
							transitionAction = 2;
							showConfirm(31, 0);
						} else if (ignoreBackKey && action == 19) {
							Sound.playSound(12);
							ignoreBackKey = false;
						}
					} else {
						Sound.playSound(12);
						// Entry ids are compared with the flag bits masked off.
						if ((menuEntries[menuIndex] & 0xfffffff) == 4) {
							// Item 4 reloads the save and resumes its level through the loading
							// screen.
							transitionAction = 1;
							pendingState = 16;
							loadPhase = 1;
							loadGame();
							currentLevel = saveData[5];
							continuingGame = true;
							levelSelectMode = false;
						} else if ((menuEntries[menuIndex] & 0xfffffff) != 26 && (menuEntries[menuIndex] & 0xfffffff) != 100
								&& (menuEntries[menuIndex] & 0xfffffff) != 101) {
							if ((menuEntries[menuIndex] & 0xfffffff) == 102) {
								transitionAction = 4;
								pendingState = 100;
							} else if ((menuEntries[menuIndex] & 0xfffffff) == 7) {
								transitionAction = 4;
								pendingState = 10;
								menuSelections[2] = 0;
							} else if ((menuEntries[menuIndex] & 0xfffffff) == 5) {
								transitionAction = 4;
								pendingState = 7;
								menuSelections[2] = 0;
							} else if ((menuEntries[menuIndex] & 0xfffffff) == 3) {
								transitionAction = 1;
								pendingState = 16;
								loadPhase = 1;
								storyShown = true;
								currentLevel = 0;
								continuingGame = false;
								levelSelectMode = false;
							}
						} else {
							// Ids 26, 100 and 101 open promo state 99.
							transitionAction = 4;
							pendingState = 99;
						}
					}
				}
				// updateFade carries out the transitionAction chosen above in this same frame.
				updateFade();
			}
			// The menu is drawn only on a full repaint or after a resume.
			if (phase == 2 && (fullRepaint || resumed)) {
				g.setColor(16777215);
				fillRect(0, 0, 128, 128);
				if (!dialogActive) {
					drawMenu(64, 15);
					setClip(0, 0, 128, 128);
				}
				fullRepaint = false;
			}
			return;
		case 7:
			if (phase == 0) {
				// Item 6 is greyed when no level is saved and cheats are off.
				setMenu(1, newGameMenu, 2);
				setSoftKeys(36, 40, false);
				if (saveData[5] == -1 && !cheatsEnabled) {
					disableMenuItem(6, false);
				}
				fadeDirection = 1;
				fadeTimer = 0L;
				needsRedraw = true;
				fullRepaint = true;
			}
			if (phase == 1) {
				if (dialogConfirmed) {
					dialogConfirmed = false;
					fadeTimer = 0L;
					fadeDirection = 1;
					if (dialogTextId == 29 && dialogChoice == 1) {
						resetProgress();
						levelSelectMode = false;
						currentLevel = 0;
						continuingGame = false;
						pendingState = 16;
						loadPhase = 1;
						changeState(4);
						return;
					}
				} else {
					updateMenuNavigation();
					int key;
					if ((key = getReleasedKey()) == 19) {
						Sound.playSound(12);
						changeState(6);
					}
					// Item 2 starts level 0 at once when nothing is saved, or asks to overwrite
					// the save (text 29, lower option preselected). Item 6 opens character
					// selection in level-select mode.
					if (key == 18 || key == 5 || key == 11) {
						Sound.playSound(12);
						if ((menuEntries[menuIndex] & 0xfffffff) == 2) {
							if (saveData[5] == -1) {
								currentLevel = 0;
								continuingGame = false;
								levelSelectMode = false;
								storyShown = false;
								transitionAction = 1;
								pendingState = 16;
								loadPhase = 1;
							} else {
								storyShown = false;
								transitionAction = 2;
								showConfirm(29, 0);
							}
						} else if ((menuEntries[menuIndex] & 0xfffffff) == 6) {
							continuingGame = false;
							levelSelectMode = true;
							transitionAction = 4;
							pendingState = 9;
						}
					}
				}
				updateFade();
			}
			if (phase == 2) {
				// A full repaint draws the frame and the whole menu; otherwise redrawMenu repaints
				// only after the cursor has moved.
				if (fullRepaint || resumed) {
					g.setColor(16777215);
					fillRect(0, 0, 128, 128);
					if (!dialogActive) {
						drawMenuFrame(-2147449601);
						drawMenu(64, 15);
						setClip(0, 0, 128, 128);
					}
					fullRepaint = false;
					return;
				}
				if (!dialogActive) {
					redrawMenu(64);
					setClip(0, 0, 128, 128);
				}
				needsRedraw = false;
			}
			return;
		case 8:
			updateLevelSelect(phase);
			return;
		case 9:
			if (phase == 0) {
				// Character selection; item 21 stays greyed until the game is completed or cheats
				// are on.
				setMenu(9, characterMenu, 4);
				setSoftKeys(36, 40, false);
				if (!gameCompleted && !cheatsEnabled) {
					disableMenuItem(21, false);
				}
				needsRedraw = true;
			}
			if (phase == 1) {
				updateMenuNavigation();
				int key;
				if ((key = getReleasedKey()) == 19) {
					Sound.playSound(12);
					changeState(7);
				} else if (key == 18 || key == 5 || key == 11) {
					Sound.playSound(12);
					// The menu index becomes the character number.
					selectedCharacter = menuIndex;
					if (levelSelectMode) {
						changeState(8);
					} else {
						pendingState = 16;
						loadPhase = 1;
						// Story mode starts with three lives and goes straight to loading; level
						// select goes through state 8 first.
						GameObject.lives = 3;
						changeState(4);
					}
				}
			}
			if (phase == 2 && (needsRedraw || resumed)) {
				setClip(0, 0, 128, 128);
				if (!dialogActive) {
					drawMenu(74, 15);
					sprites[62].setPalette(0);
					sprites[62].drawString(g, getText(19), 64, 60, 3, true);
				}
				needsRedraw = false;
			}
			if (phase == 3) {
				menuSelections[9] = menuIndex;
				// Sprite 64 is kept for the level select menu and dropped otherwise.
				if (!levelSelectMode) {
					sprites[64] = null;
				}
			}
			return;
		case 10:
			if (phase == 0) {
				setMenu(2, optionsMenu, 3);
				setSoftKeys(36, 40, false);
				fadeDirection = 1;
				fadeTimer = 0L;
				needsRedraw = true;
				// Item 39 is greyed when no level is saved.
				if (saveData[5] == -1) {
					disableMenuItem(39, false);
				}
				fullRepaint = true;
			}
			if (phase == 3) {
				menuSelections[2] = menuIndex;
			}
			if (phase == 1) {
				if (dialogConfirmed) {
					dialogConfirmed = false;
					fadeTimer = 0L;
					fadeDirection = 1;
					// A confirmed 42 wipes progress, shows text 43 and greys item 39 again.
					if (dialogTextId == 42 && dialogChoice == 1) {
						resetProgress();
						showMessage(getText(43));
						disableMenuItem(39, false);
						dialogActive = true;
						menuIndex = 0;
						menuScroll = 0;
					}
				} else {
					updateMenuNavigation();
					int key;
					if ((key = getReleasedKey()) == 19) {
						Sound.playSound(12);
						transitionAction = 4;
						pendingState = 6;
					}
					if (key == 18 || key == 5 || key == 11) {
						if ((menuEntries[menuIndex] & 0xfffffff) == 22) {
							// Turning music off stops it and waits 100 ms before clearing the
							// flag; turning it on plays track 0.
							if (musicEnabled) {
								Sound.stopMusic();
								Thread.sleep(100L);
								musicEnabled = false;
							} else {
								musicEnabled = true;
								Sound.playMusic(0);
							}
							needsRedraw = true;
							fullRepaint = true;
						}
						if ((menuEntries[menuIndex] & 0xfffffff) == 23) {
							if (soundEnabled) {
								Sound.stopSounds();
								Thread.sleep(100L);
								soundEnabled = false;
							} else {
								soundEnabled = true;
								Sound.resumeSounds();
								Sound.playSound(12);
							}
							needsRedraw = true;
							fullRepaint = true;
						} else if ((menuEntries[menuIndex] & 0xfffffff) == 39) {
							Sound.playSound(12);
							transitionAction = 2;
							showConfirm(42, 0);
						} else if ((menuEntries[menuIndex] & 0xfffffff) == 8) {
							Sound.playSound(12);
							helpFromOptions = true;
							transitionAction = 4;
							pendingState = 22;
						} else if ((menuEntries[menuIndex] & 0xfffffff) == 9) {
							Sound.playSound(12);
							transitionAction = 4;
							pendingState = 17;
						}
					}
				}
				updateFade();
			}
			if (phase == 2) {
				if (fullRepaint || resumed) {
					g.setColor(0);
					fillRect(0, 0, screenWidth, screenHeight);
					if (!dialogActive) {
						drawMenuFrame(-2147449601);
						sprites[62].drawString(g, getText(7), screenWidth >> 1, -17, 3, true);
						drawMenu(64, 15);
						setClip(0, 0, screenWidth, screenHeight);
					}
					fullRepaint = false;
					return;
				}
				if (!dialogActive) {
					redrawMenu(64);
					setClip(0, 0, screenWidth, screenHeight);
				}
				needsRedraw = false;
			}
			return;
		case 13:
			if (phase == 0) {
				// Pause menu: sprite 64 is loaded, the cursor goes back to the top unless
				// returning from help, and music other than track 12 stops.
				setMenu(4, pauseMenu, 7);
				setSoftKeys(36, 40, false);
				openResource("/17");
				if (sprites[64] == null) {
					sprites[64] = loadSprite(0, 1, true, false);
				}
				closeResource();
				fadeDirection = 1;
				fadeTimer = 0L;
				if (previousState != 22) {
					menuIndex = 0;
					menuScroll = 0;
				}
				needsRedraw = true;
				fullRepaint = true;
				if (Sound.currentMusic != 12) {
					Sound.stopMusic();
				}
			}
			if (phase == 3) {
				menuSelections[4] = menuIndex;
				inPauseMenu = false;
				if (Sound.currentMusic != 12) {
					Sound.stopMusic();
				}
			}
			if (phase == 1) {
				if (dialogConfirmed) {
					dialogConfirmed = false;
					fadeTimer = 0L;
					fadeDirection = 1;
					// A confirmed 32 opens the support URL through the MIDlet's platformRequest
					// and then ends the run loop; failures there are ignored.
					if (dialogTextId == 32 && dialogChoice == 1) {
						try {
							GloftMOUN.instance.platformRequest(supportUrl);
							Thread.sleep(200L);
						} catch (Exception e) {
						}
						runState = -1;
					} else {
						// A confirmed 30 quits to the menu, 31 exits, and 25 restarts the level
						// from scratch; in level select mode, 25 also resets lives, score and
						// items.
						if (dialogTextId == 30 && dialogChoice == 1) {
							finishLevel(false);
							return;
						}
						if (dialogTextId == 31 && dialogChoice == 1) {
							runState = -1;
							return;
						}
						if (dialogTextId == 25 && dialogChoice == 1) {
							restartLevel(false);
							changeState(16);
							if (levelSelectMode) {
								GameObject.lives = 3;
								GameObject.score = 0;
								GameObject.items = 0;
							}
							return;
						}
					}
				} else {
					updateMenuNavigation();
					int key;
					if ((key = getReleasedKey()) != 18 && key != 5 && key != 11) {
						// Back returns to state 21 if the pause came from there, otherwise to
						// gameplay.
						if (key == 19) {
							Sound.playSound(12);
							if (previousState != 21) {
								transitionAction = 4;
								pendingState = 16;
							} else {
								transitionAction = 4;
								pendingState = 21;
							}
						}
					} else if ((menuEntries[menuIndex] & 0xfffffff) == 14) {
						Sound.playSound(12);
						transitionAction = 4;
						pendingState = 16;
					} else if ((menuEntries[menuIndex] & 0xfffffff) == 22) {
						if (musicEnabled) {
							Sound.stopMusic();
							Thread.sleep(100L);
							musicEnabled = false;
						} else {
							musicEnabled = true;
							Sound.playMusic(1);
						}
						needsRedraw = true;
						fullRepaint = true;
					} else if ((menuEntries[menuIndex] & 0xfffffff) == 23) {
						if (soundEnabled) {
							Sound.stopSounds();
							Thread.sleep(100L);
							soundEnabled = false;
						} else {
							soundEnabled = true;
							Sound.resumeSounds();
							Sound.playSound(12);
						}
						needsRedraw = true;
						fullRepaint = true;
					} else if ((menuEntries[menuIndex] & 0xfffffff) == 8) {
						Sound.playSound(12);
						helpFromOptions = false;
						transitionAction = 4;
						pendingState = 22;
					} else if ((menuEntries[menuIndex] & 0xfffffff) == 38) {
						Sound.playSound(12);
						transitionAction = 2;
						showConfirm(25, 0);
					} else if ((menuEntries[menuIndex] & 0xfffffff) == 0) {
						Sound.playSound(12);
						transitionAction = 2;
						showConfirm(30, 0);
					} else if ((menuEntries[menuIndex] & 0xfffffff) == 10) {
						Sound.playSound(12);
						transitionAction = 2;
						showConfirm(31, 0);
					} else if ((menuEntries[menuIndex] & 0xfffffff) == 1) {
						Sound.playSound(12);
						transitionAction = 2;
						showConfirm(32, 0);
					}
					updateFade();
				}
			}
			if (phase == 2) {
				if (fullRepaint || resumed) {
					g.setColor(16777215);
					fillRect(0, 0, screenWidth, screenHeight);
					if (!dialogActive) {
						sprites[5].paintAnimFrame(g, 1, 0, 64, 64, 3, 0, 0);
						drawMenu(screenHeight >> 1, 15);
					}
					fullRepaint = false;
					return;
				}
				if (!dialogActive) {
					redrawMenu(screenHeight >> 1);
					setClip(0, 0, screenWidth, screenHeight);
				}
				needsRedraw = false;
			}
			return;
		case 16:
			// Gameplay: entering saves progress and starts the level's music unless coming back
			// from the pause menu without a restart.
			if (phase == 0) {
				sprites[64] = null;
				setSoftKeys(-1, -2, false);
				loadPhase = 3;
				hudDirty = true;
				saveGame();
				if (restartMusic || previousState != 13) {
					Sound.playMusic(levelMusic[currentLevel]);
					restartMusic = false;
				}
			}
			if (phase == 1) {
				// When the canvas is shown again after a pause, play goes straight to the pause
				// menu.
				if (resumed && !inPauseMenu) {
					hudDirty = true;
					inPauseMenu = true;
					changeState(13);
					return;
				}
				if (dialogConfirmed) {
					dialogConfirmed = false;
					fadeTimer = 0L;
					fadeDirection = 1;
					// In game over dialog 45, the upper option resets the counters and replays the
					// level; the lower one quits to the menu through the unloading screen.
					if (dialogTextId == 45) {
						fadeMode = 0;
						fadeStep = 0;
						if (dialogChoice == 1) {
							resetGame();
							restartLevel(false);
							sprites[64] = null;
							Sound.playMusic(levelMusic[currentLevel]);
							restartMusic = false;
							return;
						}
						finishLevel(false);
						resetGame();
						Sound.stopMusic();
						Sound.playSound(12);
					}
					return;
				}
				// With no lives left, the game over text shows for 2000 ms, timed from the
				// elapsedTime reset, before the dialog opens on a black screen.
				if (GameObject.lives <= 0) {
					if (elapsedTime >= 2000) {
						if (!dialogActive) {
							openResource("/17");
							if (sprites[64] == null) {
								sprites[64] = loadSprite(0, 1, true, false);
							}
							closeResource();
							GameObject.lives = 0;
							g.setColor(0);
							fillRect(0, 0, screenWidth, screenHeight);
							transitionAction = 2;
							showConfirm(45, 1);
							updateFade();
							return;
						}
					} else {
						setSoftKeys(-1, -1, false);
					}
					return;
				}
				// playState 0 updates and animates the objects. State 2 takes a life and either
				// restarts from the checkpoint or starts game over. State 3 finishes the level,
				// but waits while the player carries a type 20 object on a tile where checkTile is
				// true.
				if (playState == 0) {
					GameObject.updateAll();
					GameObject.animateAll();
				} else if (playState == 2) {
					// When lives reach exactly 0, elapsedTime is reset so the game over text is
					// timed from here.
					if (--GameObject.lives <= 0) {
						if (GameObject.lives == 0) {
							elapsedTime = 0;
						}
						Sound.playMusic(2);
					} else {
						restartLevel(true);
						startFadeIn(0);
						GameObject.updateAll();
					}
				} else if (playState == 3) {
					GameObject.animateAll();
					boolean finished = false;
					if (GameObject.player.carried != null && GameObject.player.carried.type == 20) {
						if (!GameObject.checkTile(GameObject.player.tile)) {
							GameObject.player.dropCarried();
							finished = true;
						}
					} else {
						finished = true;
					}
					if (finished) {
						if (!finishingLevel) {
							finishingLevel = true;
						}
						finishLevel(true);
						finishingLevel = false;
					}
				}
				// Cheat keys: action 17 steps a free-memory readout (first press arms it, second
				// shows it, third hides it) and toggles levelSkipArmed. Action 16 then ends the
				// level if armed, or else toggles debugMode.
				if (cheatsEnabled) {
					if (isKeyPressed(17)) {
						if (!showMemory) {
							if (!debugStepped) {
								debugStepped = true;
							} else {
								showMemory = true;
							}
						} else {
							showMemory = false;
							debugStepped = false;
						}
						levelSkipArmed = !levelSkipArmed;
					} else if (isKeyPressed(16)) {
						if (levelSkipArmed) {
							playState = 3;
							levelSkipArmed = false;
						} else {
							debugMode = !debugMode;
						}
					}
				}
				setSoftKeys(-1, -2, false);
				// The pause key is ignored while the level is finishing.
				if (getReleasedKey() == 18 && playState != 3) {
					Sound.playSound(12);
					inPauseMenu = true;
					changeState(13);
				}
				if (transitionTimer > 0) {
					return;
				}
			}
			if (phase == 2) {
				if (GameObject.lives > 0) {
					// The playfield is clipped to rows 16–119, between the top HUD and the bottom
					// strip.
					setClip(0, 16, 128, 104);
					g.setColor(0);
					fillRect(0, 0, 128, 128);
					Actor.paintLayers(g, 0, 16, 0);
					GameObject.paintAll();
					if (GameObject.tutorialVisible) {
						g.setColor(0);
						fillRect(0, 93, 128, 35);
						String line = tutorialTexts[tutorialIndex];
						// Each tutorial text is wrapped once, and lineBreakCount >> 1 gives its
						// line count. Two lines are drawn from tutorialLine, and a text with no
						// lines moves on to the next.
						if (tutorialNewText) {
							wrapText(line, 128, sprites[62]);
							tutorialLineCount = lineBreakCount >> 1;
							tutorialLine = 0;
							tutorialNewText = false;
						}
						drawWrappedText(g, sprites[62], line, 5, 94, 20, 2, 128, tutorialLine, 2, 2);
						if (tutorialLineCount < 1) {
							tutorialIndex++;
							tutorialAdvanced = true;
							tutorialNewText = true;
						}
					}
					// the HUD is only redrawn when one of its values changed
					hud: {
						if (!hudDirty) {
							boolean changed;
							// Only the first changed value is copied into its cache each frame;
							// values further down the chain are picked up on later frames, each of
							// which redraws the HUD again.
							if (GameObject.player.state == 5) {
								changed = true;
							} else if (GameObject.health != cachedHealth) {
								cachedHealth = GameObject.health;
								changed = true;
							} else if (GameObject.score != cachedScore) {
								cachedScore = GameObject.score;
								changed = true;
							} else if (GameObject.items != cachedItems) {
								// While the item counter shows, cachedItems is left stale, so the
								// HUD redraws every frame until the timer runs out.
								if (itemCounterTimer == 0) {
									cachedItems = GameObject.items;
								}
								changed = true;
							} else if (GameObject.lives != cachedLives) {
								cachedLives = GameObject.lives;
								changed = true;
							} else if (GameObject.bonus != cachedBonus) {
								cachedBonus = GameObject.bonus;
								changed = true;
							} else {
								// The HUD also redraws while the player has flag 128, which shows
								// the energy bar, and at fade step 1.
								changed = GameObject.player.hasFlag(128) ? true : fadeStep == 1;
							}
							if (!changed) {
								break hud;
							}
						}
						hudDirty = false;
						g.setColor(0);
						setClip(0, screenHeight - 8, screenWidth, 8);
						fillRect(0, screenHeight - 8, screenWidth, 8);
						setClip(0, 0, screenWidth, 16);
						fillRect(0, 0, screenWidth, 16);
						sprites[1].drawFrameSimple(g, 2, -1, -1, 0);
						sprites[5].paintAnimFrame(g, 5, 0, 22, 8, 0, 0, 0);
						if (GameObject.lives > 0) {
							// Lives use frame 8 + (lives - 1) % 10, so 3 lives draws frame 10.
							sprites[5].paintFrame(g, 8 + (GameObject.lives - 1) % 10, 25, 8, 0, 0, 0);
						}
						sprites[5].paintFrame(g, 0 + GameObject.health, 25, -2, 0, 0, 0);
						sprites[5].paintFrame(g, 18, 153, -8, 0, 0, 0);
						// Score shows its last two decimal digits as frames counted from 8: 347
						// draws frames 12 and 15.
						sprites[5].paintFrame(g, 8 + GameObject.score % 100 / 10, 115, 8, 0, 0, 0);
						sprites[5].paintFrame(g, 8 + GameObject.score % 10, 121, 8, 0, 0, 0);
						setClip(0, 0, screenWidth, screenHeight);
						if (GameObject.player.hasFlag(128)) {
							int value = GameObject.player.energy;
							sprites[5].paintFrame(g, barLayout[0], 128, 128, 1, 0, 0);
							// The fill clip grows leftwards from x barLayout[2]: energy 5 with
							// barMax 10 gives 5 * 70 / 10 = 35 pixels starting at x 67.
							g.setClip(barLayout[2] - value * barLayout[4] / barMax, barLayout[3] - 1,
									value * barLayout[4] / barMax, 4);
							sprites[5].paintFrame(g, barLayout[1], 128, 128, 1, 0, 0);
							g.setClip(0, 0, 128, 128);
						}
						if (itemCounterTimer > 0) {
							itemCounterTimer--;
							sprites[3].paintFrame(g, 7, 10, 35, 0, 0, 0);
							sprites[5].paintAnimFrame(g, 5, 0, 24, 25, 0, 0, 0);
							sprites[5].paintFrame(g, 8 + GameObject.items % 10, 30, 25, 0, 0, 0);
						} else if (GameObject.items == 3) {
							GameObject.items = 0;
						}
					}
					// The letterbox moves one step per painted frame.
					if (fadeMode == 2) {
						if (++fadeStep >= 15) {
							fadeStep = 15;
							fadeMode = 1;
						}
					} else if (fadeMode == 3 && --fadeStep <= 0) {
						fadeStep = 0;
						fadeMode = 0;
					}
					int step;
					if ((step = fadeStep) > 15) {
						step = 15;
					}
					if (fadeStep > 0) {
						setClip(0, 0, 128, 128);
						g.setColor(0);
						// Bar height is (step + 1) * 128 / 28: step 1 gives 9 pixels and step 15
						// gives 73, so the two bars meet and cover the whole 128-pixel screen.
						int barHeight = (step + 1 << 7) / 28;
						fillRect(0, 0, 128, barHeight);
						fillRect(0, 128 - barHeight, 128, barHeight);
					}
					setClip(0, 0, screenWidth, screenHeight);
				}
				if (GameObject.lives <= 0 && elapsedTime < 2000) {
					setClip(0, 0, screenWidth, screenHeight);
					g.setColor(0);
					fillRect(0, 0, screenWidth, screenHeight);
					sprites[62].drawTextBlock(g, getText(44), 64, 64, 3);
				}
			}
			return;
		case 17:
			if (phase == 0) {
				setSoftKeys(36, -1, false);
				aboutPage = 0;
				// Page 0 is text 59 with '%s0' replaced by MIDlet-Version, and then '*' replaced
				// by the version too.
				if ((screenText = getText(59)) != null) {
					String version = midlet.getAppProperty("MIDlet-Version");
					screenText = formatText(screenText, new String[] { version });
				}
				if (versionString == null) {
					versionString = GloftMOUN.instance.getAppProperty("MIDlet-Version");
				}
				int star;
				if ((star = screenText.indexOf(42)) >= 0) {
					screenText = new StringBuffer().append(screenText.substring(0, star)).append(versionString)
							.append(screenText.substring(star + 1, screenText.length())).toString();
				}
			}
			if (phase == 1) {
				Sound.playMusic(0);
				// Confirming dialog 103 opens promo state 99.
				if (dialogConfirmed) {
					if (PromoMenu.isEnabled() && dialogTextId == 103) {
						resetKeys();
						promptShown = false;
						changeState(99);
						return;
					}
					if (PromoMenu.isEnabled() && dialogTextId == 103 && dialogChoice == 0) {
						resetKeys();
						changeState(6);
					}
				} else {
					int key;
					// Actions 4 and 12 move forward and 3 and 10 move back through 40 pages,
					// wrapping at both ends.
					if ((key = getReleasedKey()) != 4 && key != 12) {
						if (key != 3 && key != 10) {
							if (key == 19) {
								Sound.playSound(12);
								// Back after arriving from the loading screen shows prompt 103
								// when PromoMenu is enabled, or else goes to the menu; otherwise
								// it returns to options.
								if (previousState == 4) {
									if (PromoMenu.isEnabled()) {
										showMessage(103);
										dialogActive = true;
										needsRedraw = true;
										dialogDirty = true;
										endingShown = true;
										promptShown = true;
									} else {
										changeState(6);
									}
								} else {
									changeState(10);
								}
							}
						} else if (aboutPage > 0) {
							aboutPage--;
						} else {
							aboutPage = 39;
						}
					} else if (aboutPage < 39) {
						aboutPage++;
					} else {
						aboutPage = 0;
					}
				}
			}
			if (phase == 2 && (!promptShown || resumed)) {
				g.setColor(0);
				fillRect(0, 0, screenWidth, screenHeight);
				setClip(0, 1, 128, 113);
				markupEnabled = true;
				if (aboutPage == 0) {
					drawWrappedText(g, sprites[62], screenText, 64, 2, 1, 1, 128, 0, 999, 1);
				} else {
					drawWrappedText(g, sprites[62], getText(59 + aboutPage), 64, 2, 1, 1, 128, 0, 999, 1);
				}
				markupEnabled = false;
				setClip(0, 0, 128, 128);
				if (!dialogActive) {
					sprites[62].setPalette(1);
					// Draws the page counter 'n/40' with frames 21 and 19 on either side.
					sprites[62].drawString(g, new StringBuffer().append(aboutPage + 1).append("/").append(40).toString(),
							74, 123, 40, true);
					sprites[5].paintFrame(g, 21, 47, 120, 3, 0, 0);
					sprites[5].paintFrame(g, 19, 86, 120, 3, 0, 0);
				}
			}
			return;
		case 21:
			updateLevelComplete(phase);
			return;
		case 22:
			// Help has four pages with the same paging keys; back returns to options or to the
			// pause menu according to helpFromOptions.
			if (phase == 0) {
				setSoftKeys(36, -1, false);
				helpPage = 0;
			}
			if (phase == 1) {
				int key;
				if ((key = getReleasedKey()) != 4 && key != 12) {
					if (key != 3 && key != 10) {
						if (key == 19) {
							Sound.playSound(12);
							if (helpFromOptions) {
								changeState(10);
							} else {
								changeState(13);
							}
						}
					} else if (helpPage > 0) {
						helpPage--;
					} else {
						helpPage = 3;
					}
				} else if (helpPage < 3) {
					helpPage++;
				} else {
					helpPage = 0;
				}
			}
			if (phase == 2) {
				if (helpFromOptions) {
					if (images[0] != null) {
						g.drawImage(images[0], 0, 0, 0);
					}
				} else {
					g.setColor(0);
					fillRect(0, 0, screenWidth, screenHeight);
					setClip(0, 0, 128, 128);
				}
				sprites[5].paintAnimFrame(g, 3, 0, 64, 64, 3, 0, 0);
				sprites[62].drawString(g, getText(helpTextIds[helpPage][0]), 64, 5, 1, true);
				// Page 1 is drawn without markup parsing.
				if (helpPage != 1) {
					markupEnabled = true;
					drawWrappedText(g, sprites[62], getText(helpTextIds[helpPage][1]), 64, 64, 3, 1, 128, 0, 999, 2);
					markupEnabled = false;
				} else {
					drawWrappedText(g, sprites[62], getText(helpTextIds[helpPage][1]), 64, 64, 3, 1, 128, 0, 999, 2);
				}
				sprites[62].setPalette(1);
				sprites[62].drawString(g, new StringBuffer().append(helpPage + 1).append("/").append(4).toString(), 74,
						122, 40, true);
				sprites[5].paintFrame(g, 21, 55, 120, 3, 0, 0);
				sprites[5].paintFrame(g, 19, 84, 120, 3, 0, 0);
			}
			return;
		case 99:
			if (phase == 0) {
				// Promo screen: the number keys with codes 50, 52, 54, 56 and 53 get the same
				// actions the constructor gave them, and the first-launch flag is cleared and
				// saved.
				setSoftKeys(-1, -1, false);
				Sound.stopMusic();
				remapKey(false, 50, 1);
				remapKey(false, 52, 3);
				remapKey(false, 54, 4);
				remapKey(false, 56, 2);
				remapKey(false, 53, 5);
				PromoMenu.open(getRawText(24));
				firstLaunch = 0;
				storeByte(saveData, 837, (byte) firstLaunch);
				saveRecord("Asterix", saveData);
			}
			if (phase == 3) {
				ignoreBackKey = true;
			}
			// Here PromoMenu gets pressed keys, while state 100 passes released keys; a true
			// result returns to the main menu.
			if (phase == 1 && PromoMenu.update(mapPromoKey(getPressedKey()))) {
				changeState(6);
			}
			if (phase == 2) {
				// Exceptions thrown while PromoMenu paints are swallowed.
				try {
					PromoMenu.paint(g);
				} catch (Throwable e) {
				}
			}
			if (phase == 4) {
				PromoMenu.setVisible(false);
			}
			if (phase == 5) {
				PromoMenu.setVisible(true);
			}
			return;
		case 100:
			if (phase == 0) {
				setSoftKeys(-1, -1, false);
				Sound.stopMusic();
				remapKey(false, 50, 1);
				remapKey(false, 52, 3);
				remapKey(false, 54, 4);
				remapKey(false, 56, 2);
				remapKey(false, 53, 5);
				PromoMenu.openExtra();
			}
			// Leaving state 100 maps the same number keys to actions 8, 10, 12, 14 and 11 instead.
			if (phase == 3) {
				remapKey(false, 50, 8);
				remapKey(false, 52, 10);
				remapKey(false, 54, 12);
				remapKey(false, 56, 14);
				remapKey(false, 53, 11);
			}
			if (phase == 1 && PromoMenu.update(mapPromoKey(getReleasedKey()))) {
				Sound.playSound(12);
				changeState(6);
			}
			if (phase == 2) {
				try {
					PromoMenu.paint(g);
				} catch (Throwable e) {
				}
			}
			if (phase == 4) {
				PromoMenu.setVisible(false);
			}
			if (phase == 5) {
				PromoMenu.setVisible(true);
			}
			return;
		default:
			return;
		}
	}

	/**
	 * Called from hideNotify. Actor.pauseAll runs once per pause, and a full repaint plus a
	 * 10-frame transitionTimer are set for the return.
	 */
	protected static void pauseGame() {
		if (!paused) {
			paused = true;
			Actor.pauseAll();
		}
		fullRepaint = true;
		transitionTimer = 10;
	}

	/**
	 * Resets the loader for loadPhase with 10, 20 or 5 steps; any other phase keeps the previous
	 * step count.
	 */
	private static void startLoading() {
		assetsLoaded = false;
		inputEnabled = true;
		loadStep = 0;
		switch (loadPhase) {
		case 0:
			loadStepCount = 10;
			return;
		case 1:
			loadStepCount = 20;
			return;
		case 2:
			loadStepCount = 5;
			break;
		default:
			break;
		}
	}

	// performs one step of the current loading phase per frame
	private static void doLoadStep() {
		// Exceptions in a step are swallowed and the step still counts, so a failed load leaves
		// its slot null instead of halting the loading screen.
		try {
			if (loadPhase == 0) {
				switch (loadStep) {
				// Boot step 0 loads the common text table, unpacking a compressed entry first or
				// else reading straight from the stream.
				case 0: {
					clearTexts();
					openResource(languagePath);
					seekEntry(0);
					if (resourceCompressed) {
						readTextTable(new ByteArrayInputStream(readEntry(0)));
					} else {
						readTextTable(resourceStream);
					}
					closeResource();
					break;
				}
				case 4:
					closeResource();
					break;
				case 5: {
					openResource("/12");
					byte[] data = readEntry(0);
					images[0] = Image.createImage(data, 0, data.length);
					closeResource();
					break;
				}
				case 7:
					if (sprites[5] == null) {
						openResource("/11");
						sprites[5] = loadSprite(5, 0, false, false);
						sprites[5].cachePalette(0, 0, -1, -1);
						sprites[5].finishLoading();
						closeResource();
					}
					break;
				case 8:
					// Sprite 64 is loaded here only when sprites 3 and 4 are not both present.
					if (sprites[4] != null && sprites[3] != null) {
						break;
					}
					openResource("/17");
					if (sprites[64] == null) {
						sprites[64] = loadSprite(0, 1, true, false);
					}
					closeResource();
					break;
				default:
					break;
				}
			} else if (loadPhase == 1) {
				// Level build, with menu assets dropped on every step: step 0 resets level state,
				// 2 loads sprite 58 from the level's sprite pack, 3 clears layers, 4 reads layer
				// 0, 5 reads objects, 6–15 load needed sprites 0–9 from '/11', 16 closes, 17 puts
				// the '/16' palette on sprite 2, and 19 creates the objects.
				sprites[64] = null;
				images[0] = null;
				if (loadStep == 0) {
					initLevel();
				} else if (loadStep == 1) {
					loadIndex = 0;
				} else if (loadStep < 3) {
					openResource(levelSpritePacks[currentLevel]);
					// Only step 2 reaches this branch, so slot is 0 and sprite 58 is loaded.
					int slot = loadStep - 1 - 1;
					sprites[slot + 58] = loadSprite(loadIndex++, 1, true, true);
				} else if (loadStep == 3) {
					Actor.resetLayers();
				} else if (loadStep < 5) {
					if (loadStep == 4) {
						openResource(levelPacks[currentLevel]);
						loadIndex = 0;
					}
					int layer = loadStep - 4;
					// The mask 1 admits only layer 0. Its entries are a header, two data entries
					// and then the collision map.
					if ((1L & 1L << layer) != 0L) {
						byte[] header = readEntry(loadIndex++);
						Actor.loadLayer(layer, header, readEntry(loadIndex++), readEntry(loadIndex++), sprites[58]);
						if (layer == 0) {
							mapCollision = readEntry(loadIndex++);
							mapWidth = readShort(header, 0);
							mapHeight = readShort(header, 2);
							// Shifting by 3 multiplies by 8, so a width of 40 gives 320 pixels.
							mapPixelWidth = mapWidth << 3;
							mapPixelHeight = mapHeight << 3;
						}
					}
				} else if (loadStep == 5) {
					openResource("/9");
					loadLevelObjects(levelObjectIds[currentLevel]);
					closeResource();
				} else if (loadStep < 16) {
					if (loadStep == 6) {
						openResource("/11");
					}
					int spriteIndex = loadStep - 6;
					// Loads slot loadStep - 6 when its bit is in requiredSprites and the slot is
					// empty; step 9, for example, checks bit 3 for sprite 3.
					if ((requiredSprites & 1L << spriteIndex) != 0L && sprites[spriteIndex] == null) {
						sprites[spriteIndex] = loadSprite(spriteIndex, 0, false, false);
						for (int i = 0; i < preloadIds.length; i++) {
							if (spriteIndex == preloadIds[i]) {
								sprites[spriteIndex].cachePalette(0, 0, -1, -1);
								sprites[spriteIndex].finishLoading();
							}
						}
					}
				} else if (loadStep == 16) {
					closeResource();
				} else if (loadStep == 17) {
					openResource("/16");
					byte[] palette = readEntry(0);
					closeResource();
					if (sprites[2] != null) {
						sprites[2].setPaletteData(0, palette);
					}
				} else if (loadStep == 19) {
					createObjects();
					setupLevel();
				}
			} else if (loadPhase == 2) {
				// Unloading keeps sprites 3, 4 and 5 among slots 0–9.
				switch (loadStep) {
				case 0:
					for (int i = 0; i < 10; i++) {
						if (i != 5 && i != 3 && i != 4) {
							sprites[i] = null;
						}
					}
					break;
				case 1:
					unloadLevel();
					break;
				case 2:
					for (int i = 0; i < 1; i++) {
						Actor.freeLayers();
					}
					break;
				case 3:
					sprites[58] = null;
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
		}
		// loadStep counts up only until the phase's step count is reached, which sets
		// assetsLoaded.
		if (!assetsLoaded && ++loadStep >= loadStepCount) {
			assetsLoaded = true;
		}
	}

	/**
	 * Loads the given entry of the open pack into a new Sprite. When cache is true, each palette
	 * whose bit is set in palettes is cached, and finishLoading follows only if finish is also
	 * true. When loadName equals '/11', every palette is cached and finished instead.
	 */
	private static Sprite loadSprite(int index, int palettes, boolean cache, boolean finish) {
		Sprite sprite;
		(sprite = new Sprite()).load(readEntry(index), 0);
		int mask = palettes;
		boolean allPalettes = false;
		if (loadName.equals("/11")) {
			allPalettes = true;
			mask = 1;
		}
		// Visits bits from 0 until no higher bit remains: mask 5 visits bits 0 to 2 and caches
		// palettes 0 and 2.
		for (int bit = 0; mask >> bit != 0; bit++) {
			if ((mask >> bit & 1) != 0) {
				if (allPalettes) {
					for (int p = 0; p < sprite.paletteCount; p++) {
						sprite.cachePalette(p, 0, -1, -1);
					}
					break;
				}
				if (cache) {
					sprite.cachePalette(bit, 0, -1, -1);
				}
			}
		}
		if (allPalettes || cache && finish) {
			sprite.finishLoading();
		}
		return sprite;
	}

	/**
	 * Reads '/0' once into resourceChunks: a count byte, then for each chunk a size byte and its
	 * bytes, so no chunk exceeds 255 bytes. It then initialises Sound and loads indices 0–14 with
	 * '/10' open. Any failure ends quietly.
	 */
	private static void loadSounds() {
		try {
			if (resourceChunks == null) {
				// The current stream is kept aside and restored, because the chunks are read
				// through readStreamByte on the same field.
				InputStream previous = resourceStream;
				resourceStream = getResourceStream("/0");
				int count;
				resourceChunks = new byte[count = readStreamByte()][];
				for (int i = 0; i < count; i++) {
					int size = readStreamByte();
					resourceChunks[i] = new byte[size];
					readStreamBytes(resourceChunks[i], 0, size);
				}
				try {
					resourceStream.close();
				} catch (Exception e) {
				}
				resourceStream = previous;
			}
			Sound.init();
			openResource("/10");
			for (int i = 0; i < 15; i++) {
				Sound.load(i);
			}
			closeResource();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Arguments come in the order right, then left.
	 */
	private static void setSoftKeys(int right, int left, boolean keysFlag) {
		leftSoftKey = left;
		rightSoftKey = right;
		softKeysFlag = keysFlag;
	}

	/**
	 * Draws the soft key slots at the bottom corners, left at x 2 and right at x 124; nothing is
	 * drawn while dialog 46 is up.
	 */
	private static void drawSoftKeys() {
		if (dialogTextId == 46) {
			return;
		}
		if (sprites[62] != null) {
			sprites[62].setPalette(0);
			if (leftSoftKey != -1) {
				if (leftSoftKey == -2) {
					sprites[5].paintAnimFrame(g, 4, 0, 12, 118, 0, 0, 0);
				} else {
					sprites[62].drawString(g, getText(leftSoftKey), 2, 126, 36, true);
					// When a confirm key was released with music on in state 13 or 10 and the
					// label is not text 36, the paint sleeps 100 ms.
					if (!getText(leftSoftKey).equals(getText(36)) && (isKeyReleased(18) || isKeyReleased(5) || isKeyReleased(11))
							&& musicEnabled && (state == 13 || state == 10)) {
						try {
							Thread.sleep(100L);
						} catch (Exception e) {
						}
					}
				}
			}
		}
		if (rightSoftKey != -1) {
			if (rightSoftKey == -2) {
				sprites[5].paintAnimFrame(g, 4, 0, 116, 118, 0, 0, 0);
			} else {
				sprites[62].drawString(g, getText(rightSoftKey), 124, 126, 40, true);
				if (!getText(rightSoftKey).equals(getText(36)) && (isKeyReleased(18) || isKeyReleased(5) || isKeyReleased(11))
						&& musicEnabled && (state == 13 || state == 10)) {
					try {
						Thread.sleep(100L);
					} catch (Exception e) {
					}
				}
			}
		}
		// During gameplay with tutorial text visible, a blinking icon and text 16 are drawn at the
		// bottom right.
		if (GameObject.tutorialVisible && state == 16) {
			if (++blinkFrame > 1) {
				blinkFrame = 0;
			}
			sprites[5].paintAnimFrame(g, 6, blinkFrame, 72, 130, 0, 0, 0);
			sprites[62].drawString(g, getText(16), 128, 127, 40, true);
		}
	}

	/**
	 * Copies the item ids into menuEntries, so flag bits set later stay off the shared arrays;
	 * menuEntries has 22 slots.
	 */
	private static void setMenu(int selectionSlot, int[] items, int visible) {
		menuItems = items;
		menuCount = items.length;
		for (int i = 0; i < menuCount; i++) {
			menuEntries[i] = items[i];
		}
		resetMenuSelection(selectionSlot, visible);
	}

	/**
	 * Takes the cursor from menuSelections[selectionSlot], or 0 for a negative slot, and scrolls
	 * it into view: index 5 with 3 visible rows gives menuScroll 3.
	 */
	private static void resetMenuSelection(int selectionSlot, int visible) {
		menuScroll = 0;
		menuVisibleCount = visible;
		if ((menuIndex = selectionSlot < 0 ? 0 : menuSelections[selectionSlot]) > menuCount) {
			menuIndex = 0;
		}
		if (menuIndex > menuVisibleCount - 1) {
			menuScroll = menuIndex - (menuVisibleCount - 1);
		}
	}

	// greys out an item (high bit), optionally removing it from the list
	private static void disableMenuItem(int item, boolean remove) {
		// Matches the id exactly, so an entry that already has a flag bit is not matched again.
		// With remove, every entry from the match on is overwritten by its successor, the count
		// drops by one and the cursor is brought back into range.
		boolean removed = false;
		for (int i = 0; i < menuCount; i++) {
			if (menuEntries[i] == item) {
				menuEntries[i] |= 0x80000000;
				if (remove) {
					removed = true;
				}
			}
			if (removed) {
				menuEntries[i] = menuEntries[i + 1];
			}
		}
		if (removed) {
			menuCount--;
			if (menuIndex > menuCount) {
				menuIndex = 0;
			}
			if (menuIndex > menuVisibleCount - 1) {
				menuScroll = menuIndex - (menuVisibleCount - 1);
			}
		}
	}

	/**
	 * Replaces the first entry whose value is 26 with newItem.
	 */
	private static void replaceMenuItem(int oldItem, int newItem) {
		for (int i = 0; i < menuCount; i++) {
			if (menuEntries[i] == 26) {
				menuEntries[i] = newItem;
				return;
			}
		}
	}

	/**
	 * Up (actions 1 or 8) and down (2 or 14) move the cursor with wrap-around, keep it inside the
	 * scroll window and repeat while the landing entry has bit 31 set, so greyed entries are
	 * skipped. Any move sets needsRedraw and fullRepaint and remembers previousIndex.
	 */
	private static void updateMenuNavigation() {
		int key;
		if ((key = getReleasedKey()) == 1 || key == 8) {
			previousIndex = menuIndex;
			do {
				if (menuIndex > 0) {
					menuIndex--;
				} else {
					menuIndex = menuCount - 1;
					if (state == 8) {
						// Wrapping to the bottom in level select scrolls to show the highest
						// unlocked levels: 4 unlocked gives scroll 2.
						menuScroll = 0 > unlockedLevels[selectedCharacter] - 2 ? 0 : unlockedLevels[selectedCharacter] - 2;
					} else {
						menuScroll = 0 > menuCount - menuVisibleCount ? 0 : menuCount - menuVisibleCount;
					}
					fullRepaint = true;
				}
				if (menuIndex < menuScroll) {
					menuScroll--;
					fullRepaint = true;
				}
				if (menuIndex == 0 && (menuEntries[menuIndex] & 0x80000000) == Integer.MIN_VALUE) {
					menuIndex--;
				}
			} while ((menuEntries[menuIndex] & 0x80000000) == Integer.MIN_VALUE);
			needsRedraw = true;
			fullRepaint = true;
		}
		if (key == 2 || key == 14) {
			previousIndex = menuIndex;
			do {
				// In states 7, 8 and 9, the cursor never steps onto a greyed next entry; it wraps
				// to the top instead.
				if (menuIndex < menuCount - 1 && ((menuEntries[menuIndex + 1] & 0x80000000) != Integer.MIN_VALUE
						|| state != 8 && state != 9 && state != 7)) {
					menuIndex++;
				} else {
					menuIndex = 0;
					menuScroll = 0;
					fullRepaint = true;
				}
				if (menuIndex > menuScroll + menuVisibleCount - 1) {
					menuScroll++;
					fullRepaint = true;
				}
				if (menuIndex == menuCount - 1 && (menuEntries[menuIndex] & 0x80000000) == Integer.MIN_VALUE) {
					menuIndex++;
				}
			} while ((menuEntries[menuIndex] & 0x80000000) == Integer.MIN_VALUE);
			needsRedraw = true;
			fullRepaint = true;
		}
	}

	/**
	 * fadeDirection and fadeTimer are forced to -1 and 0 before the tests, so the closing branch
	 * always runs and ends at once: previous is 0 and fadeTimer drops to -frameDelta. The pending
	 * transitionAction is therefore carried out in this call, which then returns true.
	 */
	private static boolean updateFade() {
		if (transitionAction != 0 && fadeDirection == 0) {
			fadeDirection = -1;
		}
		fadeDirection = -1;
		fadeTimer = 0L;
		if (fadeDirection > 0) {
			fadeTimer += frameDelta;
			needsRedraw = true;
			if (fadeTimer > 300L) {
				fadeTimer = 300L;
				fadeDirection = 0;
				return true;
			}
		} else if (fadeDirection < 0) {
			long previous = fadeTimer;
			fadeTimer -= frameDelta;
			needsRedraw = true;
			if (previous <= 0L && fadeTimer <= 0L) {
				fadeTimer = 0L;
				fadeDirection = 0;
				// Keys are cleared first, so the press that chose the entry does not reach the
				// next state.
				if (transitionAction == 4) {
					resetKeys();
					changeState(pendingState);
				} else if (transitionAction == 1) {
					changeState(4);
				} else if (transitionAction == 2) {
					dialogActive = true;
					fadeDirection = 1;
				} else if (transitionAction == 3) {
					dialogActive = false;
					fadeDirection = 1;
				}
				transitionAction = 0;
				return true;
			}
		}
		return false;
	}

	/**
	 * Fills and outlines a 91-pixel-wide panel at x 18 and a strip at y -27, above the visible
	 * area.
	 */
	private static void drawMenuFrame(int color) {
		g.setColor(color);
		fillRect(18, 3, 91, 122);
		fillRect(18, -27, 91, 20);
		g.setColor(-1);
		drawFrameRect(3, 122);
		drawFrameRect(-27, 20);
	}

	/**
	 * Draws four row backgrounds, the marker frames and the visible rows. Outside the pause menu,
	 * rows sit at y 57 + (offset + row) * 15, where offset is 4 / visibleRows - 1, or 4 /
	 * visibleRows in states 8, 9 and 10; four rows in state 6 land at 57, 72, 87 and 102. The
	 * pause menu centres its rows on y instead.
	 */
	private static void drawMenu(int y, int spacing) {
		if (state != 13 && images[0] != null) {
			g.drawImage(images[0], 0, 0, 0);
		}
		for (int i = 0; i < 4; i++) {
			if (state != 13) {
				sprites[5].paintFrame(g, 29, 61, 57 + i * 15, 0, 0, 0);
			} else {
				sprites[5].paintFrame(g, 29, 61, 37 + i * 15, 0, 0, 0);
			}
		}
		int itemY;
		// itemY starts 7 pixels higher for each extra row: 3 rows around y 64 start at 64 - 2 * 7
		// = 50.
		int arrowY = (itemY = y - ((menuCount < menuVisibleCount ? menuCount : menuVisibleCount) - 1) * 7) - 15;
		if (state != 13) {
			arrowY += 20;
		}
		if (state == 8) {
			if (state != 13 && (state != 8 || unlockedLevels[selectedCharacter] != 0)) {
				sprites[5].paintFrame(g, 28, 64, arrowY, 3, 0, 0);
			}
		} else if (state == 10) {
			sprites[5].paintFrame(g, 28, 64, arrowY, 3, 0, 0);
		}
		for (int row = 0; row < (menuCount < menuVisibleCount ? menuCount : menuVisibleCount); row++) {
			int entry;
			// The entry index wraps through menuCount, so scrolled rows stay in range.
			if ((entry = (menuScroll + row) % menuCount) >= 0) {
				// Without menuItems, the label is text menuLabelId plus the entry number; for
				// level select (13) the number shown is entry + 1.
				String label = menuItems != null ? getText(menuEntries[entry] & 0xfffffff)
						: new StringBuffer().append(getText(menuLabelId)).append(" ").append(entry).toString();
				if ((menuEntries[entry] & 0xfffffff) == 22) {
					label = new StringBuffer().append(label).append(" ").append(getText(musicEnabled ? 17 : 18)).toString();
				} else if ((menuEntries[entry] & 0xfffffff) == 23) {
					label = new StringBuffer().append(label).append(" ").append(getText(soundEnabled ? 17 : 18)).toString();
				} else if (menuItems == null && menuLabelId == 13) {
					label = new StringBuffer().append(getText(13)).append("  ").append(entry + 1).toString();
				}
				sprites[62].computeTextSize(label.toUpperCase(), null);
				int textHeight = Sprite.textHeight;
				int offset;
				if (state != 9 && state != 8 && state != 10) {
					offset = 4 / menuVisibleCount - 1;
				} else {
					offset = 4 / menuVisibleCount;
				}
				sprites[62].setPalette(0);
				// Palette 3 marks greyed entries, palette 2 entries with bit 30 or id 102, and
				// palette 1 the selected row unless it is flagged.
				if ((menuEntries[entry] & 0x80000000) == Integer.MIN_VALUE) {
					sprites[62].setPalette(3);
				} else if ((menuEntries[entry] & 0x40000000) == 1073741824) {
					sprites[62].setPalette(2);
				} else if (menuEntries[entry] == 102) {
					sprites[62].setPalette(2);
				}
				if (row + menuScroll == menuIndex) {
					if ((menuEntries[menuIndex] & 0x40000000) == 1073741824) {
						sprites[62].setPalette(2);
					} else if (menuEntries[menuIndex] == 102) {
						sprites[62].setPalette(2);
					} else {
						sprites[62].setPalette(1);
					}
					if (state != 13) {
						// With the 5-item promo menu in state 6, rows start 4 pixels lower.
						if (state == 6 && PromoMenu.hasExtraEntry()) {
							sprites[64].paintFrame(g, 0, 61, 61 + (offset + row) * 15, 0, 0, 0);
							sprites[62].drawString(g, label.toUpperCase(), 64, 61 + (offset + row) * 15 + 4, 3, true);
						} else {
							sprites[64].paintFrame(g, 0, 61, 57 + (offset + row) * 15, 0, 0, 0);
							sprites[62].drawString(g, label.toUpperCase(), 64, 57 + (offset + row) * 15 + 4, 3, true);
						}
					} else {
						g.setColor(-16423933);
						sprites[64].paintFrame(g, 0, 61, itemY - (textHeight >> 1) + 4, 0, 0, 0);
						sprites[62].drawString(g, label.toUpperCase(), screenWidth >> 1, itemY, 3, true);
					}
				} else if (state != 13) {
					if (state == 6 && PromoMenu.hasExtraEntry()) {
						sprites[62].drawString(g, label.toUpperCase(), 64, 61 + (offset + row) * 15 + 4, 3, true);
					} else {
						sprites[62].drawString(g, label.toUpperCase(), 64, 57 + (offset + row) * 15 + 4, 3, true);
					}
				} else {
					sprites[62].drawString(g, label.toUpperCase(), screenWidth >> 1, itemY, 3, true);
				}
			}
			itemY += 15;
		}
		if (state != 13) {
			itemY += 20;
		}
		// Frame 27 is drawn below the last row in level select (when a level is unlocked) and in
		// options.
		if (state == 8 && unlockedLevels[selectedCharacter] != 0) {
			sprites[5].paintFrame(g, 27, 64, itemY, 3, 0, 0);
		}
		if (state == 10) {
			sprites[5].paintFrame(g, 27, 64, itemY, 3, 0, 0);
		}
	}

	/**
	 * Repaints only after a cursor move (previousIndex set) and then clears the marker; on the
	 * first-launch main menu it repaints every time.
	 */
	private static void redrawMenu(int y) {
		if (firstLaunch == 1 && state == 6) {
			drawMenu(y, 15);
			return;
		}
		if (previousIndex == -1) {
			return;
		}
		drawMenu(y, 15);
		if (previousIndex != -1) {
			previousIndex = -1;
		}
	}

	/**
	 * Wraps the text to 98 pixels into screenText and measures its height for drawDialog;
	 * dialogTextId keeps the id so states can react when the box is confirmed.
	 */
	private static void showMessage(int textId) {
		dialogType = 0;
		dialogTextId = textId;
		dialogText = getText(textId);
		screenText = sprites[62].wrapString(dialogText, 98);
		sprites[62].computeTextSize(screenText, null);
		dialogHeight = Sprite.textHeight;
		needsRedraw = true;
		dialogDirty = true;
	}

	/**
	 * Same for a literal string; dialogTextId -1 matches none of the states' checks.
	 */
	private static void showMessage(String text) {
		dialogType = 0;
		dialogTextId = -1;
		dialogText = text;
		screenText = sprites[62].wrapString(dialogText, 98);
		sprites[62].computeTextSize(screenText, null);
		dialogHeight = Sprite.textHeight;
		needsRedraw = true;
		dialogDirty = true;
	}

	/**
	 * Message with an icon, drawn as type 2.
	 */
	private static void showInfo(int textId) {
		showMessage(textId);
		dialogType = 2;
	}

	/**
	 * defaultChoice 1 preselects the upper option and 0 the lower; a full repaint is also
	 * requested.
	 */
	private static void showConfirm(int textId, int defaultChoice) {
		dialogType = 1;
		dialogTextId = textId;
		dialogText = getText(textId);
		dialogChoice = defaultChoice;
		screenText = sprites[62].wrapString(dialogText, 98);
		sprites[62].computeTextSize(screenText, null);
		dialogHeight = Sprite.textHeight;
		needsRedraw = true;
		dialogDirty = true;
		fullRepaint = true;
	}

	/**
	 * Box height is the text height plus 32, centred on y 64: text 20 pixels high gives a 52-pixel
	 * box from y 38. Confirmations add 30 more, so for that text the centre is at 49, the upper
	 * option at 74 and the lower at 86, with sprite 64's frame behind the chosen one.
	 */
	private static void drawDialog() {
		if (fullRepaint) {
			g.setColor(0);
			fillRect(0, 0, screenWidth, screenHeight);
		}
		int boxHeight = dialogHeight + 32;
		if (dialogType == 0) {
			g.setColor(0);
			fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(-2147449601);
			fillRect(15, 64 - (boxHeight >> 1), 98, boxHeight);
			sprites[62].drawTextBlock(g, screenText, screenWidth >> 1, 64, 3);
			return;
		}
		if (dialogType == 2) {
			g.setColor(-2147449601);
			fillRect(15, 64 - (boxHeight >> 1), 98, boxHeight);
			sprites[5].paintAnimFrame(g, 1, 0, 64, 64, 3, 0, 0);
			sprites[62].drawTextBlock(g, screenText, screenWidth >> 1, 64, 3);
			return;
		}
		if (dialogType == 1) {
			boxHeight += 30;
			sprites[64].paintFrame(g, 4, 0, 25, 0, 0, 0);
			int textY = 64 - (boxHeight >> 1) + 16 + (dialogHeight >> 1);
			sprites[62].setPalette(0);
			sprites[62].drawTextBlock(g, screenText, screenWidth >> 1, textY, 3);
			int optionY = textY + ((dialogHeight >> 1) + 15);
			sprites[62].computeTextSize(getText(35), null);
			int optionHeight = Sprite.textHeight;
			g.setColor(-7208704);
			if (dialogChoice != 2) {
				g.setColor(-16423933);
				sprites[64].paintFrame(g, 0, 61, optionY - (optionHeight >> 1) + (dialogChoice == 1 ? 0 : 12), 0, 0, 0);
			}
			sprites[62].setPalette(0);
			sprites[62].setPalette(dialogChoice == 1 ? 1 : 0);
			sprites[62].drawString(g, getText(35), screenWidth >> 1, optionY, 3, true);
			optionY += 12;
			sprites[62].setPalette(dialogChoice == 0 ? 1 : 0);
			sprites[62].drawString(g, getText(34), screenWidth >> 1, optionY, 3, true);
		}
	}

	/**
	 * Upper-cased text for an id; negative ids and empty or missing entries give null.
	 */
	private static String getText(int id) {
		if (id < 0) {
			return null;
		}
		String text;
		if ((text = getRawText(id)) != null) {
			return text.toUpperCase();
		}
		return null;
	}

	/**
	 * Clears unlocked levels, level, character and completion, sets byte 23 to -1, and lets
	 * resetGame write the cleared state to the record store.
	 */
	private static void resetProgress() {
		storeByte(saveData, 23, (byte) -1);
		unlockedLevels[0] = 0;
		unlockedLevels[1] = 0;
		currentLevel = -1;
		selectedCharacter = 0;
		gameCompleted = false;
		resetGame();
	}

	/**
	 * Writes only the level and character bytes before saving the record.
	 */
	private static void saveLevelProgress() {
		storeByte(saveData, 5, (byte) currentLevel);
		storeByte(saveData, 2, (byte) selectedCharacter);
		saveRecord("Asterix", saveData);
	}

	/**
	 * Save layout: byte 0 completion flag, 1 language, 2 character, 3–4 score as a little-endian
	 * short, 5 level (-1 for none), 6 items, 17–18 lives, 37 and 38 unlocked levels per character.
	 * Values are cut to a byte or a short, so a score above 32767 reads back negative.
	 */
	private static void saveGame() {
		storeByte(saveData, 1, (byte) language);
		storeByte(saveData, 2, (byte) selectedCharacter);
		storeByte(saveData, 0, (byte) (gameCompleted ? 1 : 0));
		writeShort(saveData, 17, (short) GameObject.lives);
		writeShort(saveData, 3, (short) GameObject.score);
		storeByte(saveData, 5, (byte) currentLevel);
		storeByte(saveData, 6, (byte) GameObject.items);
		storeByte(saveData, 37, (byte) unlockedLevels[0]);
		storeByte(saveData, 38, (byte) unlockedLevels[1]);
		saveRecord("Asterix", saveData);
	}

	/**
	 * Restores counters and unlock state from the record. Without a record it sets firstRun,
	 * allocates an empty 838-byte buffer and resets progress, which also saves it.
	 */
	private static void loadGame() {
		if ((saveData = loadRecord("Asterix")) == null) {
			firstRun = true;
			saveData = new byte[838];
			resetProgress();
			return;
		}
		gameCompleted = saveData[0] == 1;
		GameObject.lives = readShort(saveData, 17);
		GameObject.score = readShort(saveData, 3);
		GameObject.items = saveData[6];
		unlockedLevels[0] = saveData[37];
		unlockedLevels[1] = saveData[38];
		selectedCharacter = saveData[2];
	}

	/**
	 * Sets three lives, zero score and items, cheats off and character byte 0, then saves.
	 */
	private static void resetGame() {
		GameObject.lives = 3;
		GameObject.score = 0;
		GameObject.items = 0;
		cheatsEnabled = false;
		storeByte(saveData, 23, (byte) -1);
		storeByte(saveData, 2, (byte) 0);
		saveGame();
	}

	/**
	 * The write helpers return the offset after the bytes written so calls can be chained; shorts
	 * and ints are little-endian, so 300 is written as 0x2C then 0x01.
	 */
	static int writeByte(byte[] buffer, int offset, int value) {
		buffer[offset++] = (byte) value;
		return offset;
	}

	static int writeShort(byte[] buffer, int offset, short value) {
		buffer[offset++] = (byte) value;
		buffer[offset++] = (byte) (value >>> 8);
		return offset;
	}

	static int writeInt(byte[] buffer, int offset, int value) {
		buffer[offset++] = (byte) value;
		buffer[offset++] = (byte) (value >>> 8);
		buffer[offset++] = (byte) (value >>> 16);
		buffer[offset++] = (byte) (value >> 24);
		return offset;
	}

	static byte readByte(byte[] buffer, int offset) {
		return buffer[offset];
	}

	/**
	 * Rebuilds a signed little-endian short: bytes 0xFF, 0xFF give -1.
	 */
	static short readShort(byte[] buffer, int offset) {
		return (short) (buffer[offset++] & 0xff | (buffer[offset] & 0xff) << 8);
	}

	static int readInt(byte[] buffer, int offset) {
		return buffer[offset++] & 0xff | (buffer[offset++] & 0xff) << 8 | (buffer[offset++] & 0xff) << 16
				| (buffer[offset] & 0xff) << 24;
	}

	private static void drawLabel(int palette, String text, int x, int y, int anchor) {
		sprites[62].setPalette(palette);
		sprites[62].drawString(g, text, x, y, anchor, true);
	}

	/**
	 * Starts closing the letterbox from step 0 unless it is already closing or closed.
	 */
	public static void startFadeOut() {
		if (fadeMode != 2 && fadeMode != 1) {
			fadeMode = 2;
			fadeStep = 0;
			return;
		}
	}

	/**
	 * Starts opening from delay + 15; drawing caps the step at 15, so the screen stays covered for
	 * delay frames first. Nothing happens when it is already opening or open.
	 */
	public static void startFadeIn(int delay) {
		if (fadeMode != 3 && fadeMode != 0) {
			fadeMode = 3;
			fadeStep = delay + 15;
			return;
		}
	}

	/**
	 * Level select for the chosen character: six numbered entries, three rows visible, and every
	 * index above unlockedLevels[selectedCharacter] greyed; with 2 unlocked, entries 3 to 5 (shown
	 * as 4 to 6) are greyed.
	 */
	private void updateLevelSelect(int phase) {
		if (phase == 0) {
			menuItems = null;
			menuCount = 6;
			menuLabelId = 13;
			for (int i = 0; i < menuCount; i++) {
				menuEntries[i] = i;
			}
			resetMenuSelection(-1, 3);
			setSoftKeys(36, 40, false);
			if (sprites[64] == null) {
				openResource("/17");
				if (sprites[64] == null) {
					sprites[64] = loadSprite(0, 1, true, false);
				}
				closeResource();
			}
			if (images[0] == null) {
				openResource("/12");
				byte[] data = readEntry(0);
				images[0] = Image.createImage(data, 0, data.length);
				closeResource();
			}
			for (int i = 0; i < 6; i++) {
				if (i > unlockedLevels[selectedCharacter]) {
					disableMenuItem(menuEntries[i], false);
				}
			}
			fadeDirection = 1;
			fadeTimer = 0L;
			needsRedraw = true;
			fullRepaint = true;
		}
		if (phase == 1) {
			updateMenuNavigation();
			int key;
			if ((key = getReleasedKey()) == 19) {
				Sound.playSound(12);
				transitionAction = 4;
				pendingState = 9;
			} else if (key == 18 || key == 5 || key == 11) {
				Sound.playSound(12);
				// Picking a level resets lives to 3 and score and items to 0 before loading.
				if (menuLabelId == 13) {
					transitionAction = 1;
					pendingState = 16;
					loadPhase = 1;
					currentLevel = menuIndex;
					levelSelectMode = true;
					GameObject.lives = 3;
					GameObject.score = 0;
					GameObject.items = 0;
				}
			}
			updateFade();
		}
		if (phase == 2) {
			if (fullRepaint || resumed) {
				g.setColor(0);
				fillRect(0, 0, screenWidth, screenHeight);
				if (!dialogActive) {
					drawMenuFrame(-2147449601);
					sprites[62].drawString(g, getText(0), screenWidth >> 1, -17, 3, true);
					drawMenu(64, 15);
					setClip(0, 0, screenWidth, screenHeight);
				}
				fullRepaint = false;
				return;
			}
			if (!dialogActive) {
				redrawMenu(64);
				setClip(0, 0, screenWidth, screenHeight);
			}
			needsRedraw = false;
		}
	}

	/**
	 * Results screen after a level, or the ending after level 5. On entry, a normal finish moves
	 * currentLevel on, unlocks it for the character if it is the next one and not past 5, and
	 * saves; finishing level 1 with 1 unlocked raises it to 2.
	 */
	private static void updateLevelComplete(int phase) {
		if (phase == 0) {
			completedLevel = currentLevel;
			if (previousState != 13) {
				Sound.playMusic(1);
			}
			endingShown = false;
			if (endingReached) {
				setSoftKeys(-1, 15, false);
				fadeDirection = 1;
				fadeTimer = 0L;
				if (!levelSelectMode) {
					currentLevel = -1;
				}
				needsRedraw = true;
			} else {
				setSoftKeys(36, 15, false);
				// resultActors are reused between visits; only actor 0 gets sprite 4's animation,
				// placed at 22, 78.
				for (int i = 0; i < 3; i++) {
					if (resultActors[i] == null) {
						resultActors[i] = new Actor();
					}
				}
				resultActors[0].setSprite(sprites[4]);
				resultActors[0].setAnimation(0, -1);
				Actor actor;
				(actor = resultActors[0]).x = 22;
				actor.y = 78;
			}
			if (!endingReached) {
				currentLevel++;
				if (unlockedLevels[selectedCharacter] < currentLevel && unlockedLevels[selectedCharacter] < 5) {
					unlockedLevels[selectedCharacter]++;
				}
				saveGame();
			}
		}
		if (phase == 1) {
			if (dialogConfirmed) {
				dialogConfirmed = false;
				fadeTimer = 0L;
				fadeDirection = 1;
				// Confirming 47 saves level 0 with character 1 and unloads the level through the
				// loading screen into state 17.
				if (dialogTextId == 47) {
					currentLevel = 0;
					selectedCharacter = 1;
					saveLevelProgress();
					loadPhase = 2;
					pendingState = 17;
					changeState(4);
					return;
				}
			}
			int key = getReleasedKey();
			if (endingReached) {
				if (!gameCompleted) {
				}
			} else {
				resultActors[0].update(frameDelta);
				resultActors[1].update(frameDelta);
				resultActors[2].update(frameDelta);
				// Action 18 loads the next level, whose index was already raised on entry; action
				// 19 returns to the menu.
				if (key == 18) {
					Sound.playSound(12);
					transitionAction = 1;
					pendingState = 16;
					loadPhase = 1;
				}
			}
			if (key == 19) {
				Sound.playSound(12);
				changeState(6);
			}
			updateFade();
		}
		if (phase == 2) {
			setClip(0, 0, screenWidth, screenHeight);
			if (endingReached) {
				if (!endingShown) {
					g.setColor(0);
					fillRect(0, 0, 128, 128);
				}
				dialogActive = true;
				needsRedraw = true;
				if (endingShown) {
					return;
				}
				// The ending shows info 46 for 3000 ms. It then goes straight to state 17 if the
				// game was already completed or cheats are on, or else shows 47 and marks the game
				// completed.
				if (elapsedTime < 3000) {
					showInfo(46);
				} else {
					if (gameCompleted || cheatsEnabled) {
						currentLevel = 0;
						selectedCharacter = 1;
						saveLevelProgress();
						promptShown = false;
						dialogActive = false;
						dialogTextId = 0;
						loadPhase = 2;
						pendingState = 17;
						changeState(4);
						return;
					}
					showInfo(47);
					endingShown = true;
					gameCompleted = true;
				}
			} else {
				g.setColor(0);
				fillRect(0, 0, screenWidth, screenHeight);
				sprites[5].paintAnimFrame(g, 3, 0, 64, 64, 3, 0, 0);
				sprites[62].drawString(g, getText(28), 64, 5, 1, true);
				sprites[62].drawString(g, new StringBuffer().append(getText(13)).append(" ").append(completedLevel + 1).toString(),
						64, 46, 1, true);
				resultActors[0].paint();
				sprites[5].paintAnimFrame(g, 5, 0, 59, 74, 0, 0, 0);
				// Level points are drawn as three digits from frame 8: 125 draws frames 9, 10 and
				// 13.
				sprites[5].paintFrame(g, 8 + GameObject.levelPoints / 100, 83, 74, 0, 0, 0);
				sprites[5].paintFrame(g, 8 + GameObject.levelPoints % 100 / 10, 90, 74, 0, 0, 0);
				sprites[5].paintFrame(g, 8 + GameObject.levelPoints % 10, 97, 74, 0, 0, 0);
			}
		}
		if (phase == 3) {
			// Leaving frees the level except sprites 2 to 5 and reloads sprite 64 for the menus.
			unloadLevelResources();
			for (int i = 0; i < 3; i++) {
				resultActors[i] = null;
			}
			if (sprites[64] == null) {
				openResource("/17");
				if (sprites[64] == null) {
					sprites[64] = loadSprite(0, 1, true, false);
				}
				closeResource();
			}
		}
	}

	// translates key actions into the promo screen's key codes
	private static int mapPromoKey(int key) {
		// Actions not listed map to 0.
		switch (key) {
		case 1:
			return 21;
		case 2:
			return 32;
		case 3:
			return 23;
		case 4:
			return 24;
		case 5:
		case 18:
			return 25;
		case 19:
			return 26;
		default:
			return 0;
		}
	}

	/**
	 * Parses records of one count byte followed by that many little-endian shorts; field 0 is the
	 * type and field 1 the key in objectsById. A record starting 03 yields three shorts. Records
	 * are stored in order, and each record's sprite adds its bit to requiredSprites, with sprite 2
	 * also requiring slot 4.
	 */
	private static void loadLevelObjects(int index) {
		byte[] data;
		int length = (data = readEntry(index)).length;
		short pos = 0;
		while (pos < length) {
			short start = pos;
			pos++;
			int count;
			short[] object = new short[count = data[start] & 0xff];
			for (int i = 0; i < count; i++) {
				object[i] = readShort(data, pos);
				pos += 2;
			}
			objectsById.put(new Integer(object[1]), object);
			levelObjects[levelObjectCount++] = object;
			int spriteId = getObjectSprite(object);
			long bits = 0L;
			if (spriteId != -1) {
				bits = 1L << spriteId;
			}
			if (spriteId == 2) {
				bits |= 0x10L;
			}
			requiredSprites |= bits;
		}
		// nextObjectId restarts at 2000 after each load.
		nextObjectId = 2000;
	}

	/**
	 * Type 0 names its sprite in field 7; other types below 91 use objectSpriteIds; -1 means no
	 * sprite.
	 */
	public static int getObjectSprite(short[] object) {
		int sprite = -1;
		short type;
		if ((type = object[0]) == 0) {
			sprite = object[7];
		} else if (type < 91) {
			sprite = objectSpriteIds[type];
		}
		return sprite;
	}

	/**
	 * Resets tutorial state, takes the level's four tutorial texts from the current table, makes
	 * room for 1000 objects, clears lookups and the sprite mask, and wipes removed ids and flags
	 * unless a game is being continued.
	 */
	private static void initLevel() {
		tutorialIndex = 0;
		tutorialLine = 0;
		tutorialLineCount = 0;
		tutorialNewText = true;
		tutorialAdvanced = false;
		GameObject.tutorialVisible = false;
		if (currentLevel == 2) {
			tutorialActive = 0;
		} else if (currentLevel == 4) {
			tutorialActive = 0;
		}
		for (int i = 0; i < tutorialTexts.length; i++) {
			tutorialTexts[i] = getText(tutorialTextIds[currentLevel][i]);
		}
		levelObjects = new short[1000][];
		objectsById.clear();
		objectTable.clear();
		levelObjectCount = 0;
		requiredSprites = 32L;
		GameObject.checkpoint = 0;
		if (!continuingGame) {
			GameObject.removedCount = 0;
			for (int i = 0; i < 398; i++) {
				GameObject.removedIds[i] = 0;
			}
			for (int i = 0; i < 10; i++) {
				GameObject.flags[i] = 0;
			}
			GameObject.checkpoint = 0;
		}
	}

	/**
	 * Frees every object and clears the object tables and the player, focus and camera references.
	 */
	private static void unloadLevel() {
		GameObject.freeAll();
		objectsById.clear();
		objectTable.clear();
		levelObjects = null;
		levelObjectCount = 0;
		nextObjectId = 0;
		GameObject.player = null;
		GameObject.focusObject = null;
		GameObject.cameraObject = null;
	}

	/**
	 * Rebuilds the objects from '/9' without reloading sprites or layers. fromCheckpoint keeps
	 * removed ids and flags through continuingGame. Health returns to 5, and
	 * GameObject.resetProgress runs when the restart is not from the checkpoint.
	 */
	private static void restartLevel(boolean fromCheckpoint) {
		restartMusic = true;
		continuingGame = fromCheckpoint;
		unloadLevel();
		initLevel();
		openResource("/9");
		loadLevelObjects(levelObjectIds[currentLevel]);
		closeResource();
		createObjects();
		setupLevel();
		GameObject.health = 5;
		if (!continuingGame) {
			GameObject.resetProgress();
		}
	}

	/**
	 * Two passes: type 16 records with fields 7 and 8 both 1, and every other type, are created
	 * first; the remaining type 16 records (up to 100) go through createLinked after all of those
	 * exist. A camera object with bit 24 (16777216) set comes last.
	 */
	private static void createObjects() {
		int[] deferred = new int[100];
		int deferredCount = 0;
		for (int i = 0; i < levelObjectCount; i++) {
			short[] object;
			if ((object = levelObjects[i]) != null) {
				if (object[0] == 16) {
					if (object[7] == 1 && object[8] == 1) {
						GameObject.create(object);
					} else {
						deferred[deferredCount++] = i;
					}
				} else {
					GameObject.create(object);
				}
			}
		}
		for (int i = 0; i < deferredCount; i++) {
			short[] object;
			if ((object = levelObjects[deferred[i]]) != null) {
				GameObject.createLinked(object);
			}
		}
		(GameObject.cameraObject = GameObject.createCamera()).addFlags(16777216);
	}

	/**
	 * When continuing and save byte 23 equals the level, the saved state is restored and removed
	 * objects are deactivated. Otherwise level select zeroes score and items, or story mode
	 * reloads the save but keeps the current lives. A fresh story start with a saved level reloads
	 * the save counters. Fades, playState and the item counter then reset, tutorial text shows on
	 * fresh starts of levels other than 0, and continuingGame is cleared.
	 */
	private static void setupLevel() {
		GameObject.initLevel();
		if (continuingGame) {
			if (saveData[23] == currentLevel) {
				GameObject.restoreSavedState();
				for (int i = 0; i < GameObject.removedCount; i++) {
					GameObject object;
					if ((object = GameObject.findById(GameObject.removedIds[i], false)) != null) {
						object.setActive(false);
					}
				}
			} else {
				if (levelSelectMode) {
					GameObject.score = 0;
					GameObject.items = 0;
				} else {
					int lives = GameObject.lives;
					loadGame();
					GameObject.lives = lives;
				}
				restartMusic = false;
			}
		} else if (!levelSelectMode && saveData[5] != -1) {
			loadGame();
		}
		GameObject.startLevel();
		fadeMode = 0;
		fadeStep = 0;
		playState = 0;
		if (!continuingGame && currentLevel != 0) {
			GameObject.tutorialVisible = true;
			tutorialActive = 1;
		}
		itemCounterTimer = 0;
		continuingGame = false;
	}

	/**
	 * Frees the objects, sprite slots 0–9 except 2 to 5, the layers and sprite 55.
	 */
	private static void unloadLevelResources() {
		unloadLevel();
		for (int i = 0; i < 10; i++) {
			if (i != 2 && i != 5 && i != 3 && i != 4) {
				sprites[i] = null;
			}
		}
		for (int i = 0; i < 1; i++) {
			Actor.freeLayers();
		}
		for (int i = 0; i < 1; i++) {
			sprites[55] = null;
		}
	}

	/**
	 * Completing level 5 sets endingReached and still leads to state 21; leaving without
	 * completion unloads through loading phase 2 and returns to the menu.
	 */
	private static void finishLevel(boolean completed) {
		endingReached = false;
		if (currentLevel == 5 && completed) {
			endingReached = true;
			completed = false;
		}
		if (completed) {
			changeState(21);
			return;
		}
		if (endingReached) {
			changeState(21);
			return;
		}
		loadPhase = 2;
		pendingState = 6;
		changeState(4);
	}

	// draws wrapped text; "<n ... >" switches to palette n when markup is enabled
	private static boolean drawWrappedText(Graphics graphics, Sprite font, String text, int x, int y, int anchor,
			int palette, int maxWidth, int firstLine, int lineCount, int spacing) {
		// Null text, or text with no lines, counts as fully drawn.
		if (text == null) {
			return true;
		}
		wrapText(text, maxWidth, font);
		if (lineBreakCount <= 0) {
			return true;
		}
		int visibleLines;
		// visibleLines is how many of the requested lines exist from firstLine: 5 lines with
		// firstLine 4 and lineCount 2 give 2 - (6 - 5) = 1.
		if (lineCount < lineBreakCount / 2) {
			if (firstLine + lineCount > lineBreakCount >> 1) {
				visibleLines = lineCount - (firstLine + lineCount - (lineBreakCount >> 1));
			} else {
				visibleLines = lineCount;
			}
		} else {
			visibleLines = lineBreakCount >> 1;
		}
		int lineHeight = font.getFontHeight() + font.getLineSpacing();
		// Anchor bits match the Graphics constants: 2 (VCENTER) centres the block on y and 32
		// (BOTTOM) ends it at y. Three lines of height 10 with spacing 2 centred on y start at y -
		// 17 + 6 = y - 11.
		if ((anchor & 2) != 0) {
			y = y - ((lineHeight + spacing) * visibleLines - spacing) / 2 + (lineHeight + spacing >> 1);
		} else if ((anchor & 0x20) != 0) {
			y -= (lineHeight + spacing) * visibleLines - spacing;
		}
		int firstChar = lineBreaks[firstLine << 1];
		int last = Math.min(firstLine + lineCount - 1 << 1, lineBreakCount - 2);
		boolean truncated = false;
		int markerCount = 0;
		for (int index = firstLine << 1; index <= last; index += 2) {
			int end;
			// A line end past the last break is pulled back to one before it.
			if ((end = lineBreaks[index + 1]) >= lineBreaks[lineBreakCount - 1]) {
				end = lineBreaks[lineBreakCount - 1] - 1;
			}
			// With revealLimit set, characters past the limit, counted from the first line's
			// start, are cut, and drawing stops after that line.
			if (revealLimit >= 0 && end - firstChar > revealLimit) {
				end = firstChar + revealLimit;
				truncated = true;
			}
			int start = lineBreaks[index];
			if (markupEnabled && start <= end) {
				int[] ranges = new int[20];
				byte rangeCount = 0;
				int[] rangePalettes = new int[10];
				int lineWidth = 0;
				String line;
				char[] chars = (line = text.substring(start, end)).toCharArray();
				boolean hasMarkup = false;
				// '<' and the digit after it ('3' - 48 gives palette 3) are hidden as '^', and '>'
				// closes the range. Markup characters add no width, and a space once maxWidth is
				// passed becomes a line break.
				for (int i = 0; i < chars.length; i++) {
					if (chars[i] == '<') {
						ranges[rangeCount << 1] = i + 2;
						rangePalettes[rangeCount] = chars[i + 1] - 48;
						chars[i] = '^';
						chars[i + 1] = '^';
						if (line.charAt(i) == '<') {
							hasMarkup = true;
						} else {
							markerPositions[markerCount++ % 3] = y - 7;
						}
					} else if (line.charAt(i) == '>') {
						ranges[(rangeCount << 1) + 1] = i - 1;
						rangeCount++;
						chars[i] = '^';
					} else if (chars[i] != '\n' && chars[i] != '^') {
						lineWidth += font.getCharWidth(line.charAt(i));
					}
					if (lineWidth > maxWidth && chars[i] == ' ') {
						chars[i] = '\n';
					}
				}
				int drawX = x;
				int align = anchor;
				// Bit 1 (HCENTER) centres the measured line within 128 pixels around x, so width
				// 60 at x 64 starts at 34; bit 8 (RIGHT) right-aligns it. Characters are then
				// drawn one at a time with bit 4 (LEFT).
				if ((anchor & 1) != 0) {
					drawX = x - 64 + (128 - lineWidth) / 2;
					align = anchor & ~1;
				} else if ((anchor & 8) != 0) {
					drawX = x - lineWidth;
					align = anchor & ~8;
				}
				int drawAnchor = align | 4;
				byte rangeIndex = 0;
				for (int i = 0; i < chars.length; i++) {
					// Inside a range its palette is used when markupColors is on; past the range's
					// end, the next range becomes current.
					if (hasMarkup) {
						if (i >= ranges[rangeIndex << 1] && i <= ranges[(rangeIndex << 1) + 1]) {
							if (markupColors) {
								font.setPalette(rangePalettes[rangeIndex]);
							}
						} else {
							if (i == ranges[(rangeIndex << 1) + 1] + 1 && ranges[(rangeIndex << 1) + 1] != 0) {
								rangeIndex++;
							}
							font.setPalette(palette);
						}
					} else {
						font.setPalette(palette);
					}
					// Each character is drawn as a one-character substring through
					// Sprite.substringStart and substringEnd, which are reset right after so other
					// draws see whole strings.
					if (chars[i] != '^') {
						Sprite.substringStart = i;
						Sprite.substringEnd = i + 1;
						font.drawChars(graphics, null, chars, drawX, y, drawAnchor, true);
						Sprite.substringStart = -1;
						Sprite.substringEnd = -1;
						drawX += font.getCharWidth(chars[i]);
					}
				}
			} else {
				// Without markup, the line is drawn in one call as the substring from start to
				// end.
				Sprite.substringStart = start;
				Sprite.substringEnd = end;
				font.setPalette(palette);
				font.drawString(g, text, x, y, anchor, true);
			}
			if (truncated) {
				break;
			}
			y += lineHeight + spacing;
		}
		if (revealLimit >= 0) {
			if (truncated) {
				revealLimit++;
			} else {
				revealLimit = -1;
			}
		}
		Sprite.substringStart = -1;
		Sprite.substringEnd = -1;
		// Returns true when the window reaches the last line.
		if (firstLine + lineCount >= lineBreakCount / 2) {
			return true;
		}
		return false;
	}

	/**
	 * Writes the index before from, each separator position and finally to into positions, and
	 * returns the number of segments between them: 'ab cd' with a space separator gives -1, 2, 5
	 * and returns 2.
	 */
	private static int findSeparators(String text, int from, int to, char[] separators, int[] positions) {
		int count = 0;
		positions[0] = from - 1;
		int length = separators.length;
		for (; from < to; from++) {
			for (int i = length - 1; i >= 0; i--) {
				if (text.charAt(from) == separators[i]) {
					count++;
					positions[count] = from;
					break;
				}
			}
		}
		count++;
		positions[count] = to;
		return count;
	}

	// fills lineBreaks with start/end pairs of every wrapped line
	private static void wrapText(String text, int maxWidth, Sprite font) {
		// Splits the text into paragraphs at newline or '^' and into words at space or '^', then
		// breaks a line whenever adding the next word, with a space width in front, would pass
		// maxWidth. An empty paragraph is stored as the pair -2, -2.
		if (wrappedText != null && wrappedText.equals(text) || text == null) {
			return;
		}
		wrappedText = text;
		char[] newlines = { '\n', '^' };
		int paragraphs = findSeparators(text, 0, text.length(), newlines, paragraphBreaks);
		int count = 0;
		for (int p = 0; p < paragraphs; p++) {
			if (paragraphBreaks[p + 1] - paragraphBreaks[p] == 0) {
				lineBreaks[count] = -2;
				lineBreaks[count + 1] = -2;
				count += 2;
			} else {
				int lineStart = paragraphBreaks[p] + 1;
				char[] spaces = { ' ', '^' };
				int words = findSeparators(text, paragraphBreaks[p] + 1, paragraphBreaks[p + 1], spaces, wordBreaks);
				int width = 0;
				for (int w = 0; w < words; w++) {
					int wordEnd = wordBreaks[w + 1];
					boolean glued = false;
					char ch;
					// When the boundary character is not a separator, it stays at the end of the
					// line and the next line starts on it.
					if (wordEnd < text.length() && wordEnd >= 0 && (ch = text.charAt(wordEnd)) != ' ' && ch != '\n'
							&& ch != '^') {
						glued = true;
						wordEnd++;
					}
					width += font.getCharWidth(' ') + getTextWidth(font, text, wordBreaks[w] + 1, wordBreaks[w + 1]);
					if (w < words - 1) {
						if (width + font.getCharWidth(' ') + getTextWidth(font, text, wordBreaks[w + 1] + 1, wordBreaks[w + 2]) > maxWidth) {
							width = 0;
							lineBreaks[count] = lineStart;
							lineBreaks[count + 1] = wordEnd;
							lineStart = wordEnd + 1;
							if (glued) {
								lineStart--;
							}
							count += 2;
						}
					} else {
						// The paragraph's last word closes the final line, with its end index
						// moved on by one.
						wordEnd++;
						lineBreaks[count] = lineStart;
						lineBreaks[count + 1] = wordEnd;
						count += 2;
					}
				}
			}
		}
		lineBreakCount = count;
	}

	/**
	 * Measures text from start up to end through the font's substring fields; with markup on, a
	 * leading '<n' and the last character are left out.
	 */
	private static int getTextWidth(Sprite font, String text, int start, int end) {
		if (markupEnabled && text.substring(start, end).indexOf("<") == 0) {
			start += 2;
			end--;
		}
		Sprite.substringStart = start;
		Sprite.substringEnd = end;
		font.computeTextSize(text, null);
		return Sprite.textWidth;
	}

	/**
	 * painting starts true, so paint does nothing until run() clears it. Key codes 48–57 are the
	 * MIDP KEY_NUM0 to KEY_NUM9, 35 is KEY_POUND and 42 KEY_STAR; codes 6 and 7 are matched after
	 * getKeyAction drops the sign, so -6 and -7 map there too. State 1 is entered on the first
	 * frame.
	 */
	GameCanvas(Object app, Object appDisplay) {
		super();
		instance = this;
		runState = -1;
		painting = true;
		midlet = (MIDlet) app;
		display = (Display) appDisplay;
		ensureCurrent();
		fixedKeyMap = new Hashtable();
		(keyMap = new Hashtable()).put(new Integer(48), new Integer(6));
		keyMap.put(new Integer(49), new Integer(7));
		keyMap.put(new Integer(50), new Integer(1));
		keyMap.put(new Integer(51), new Integer(9));
		keyMap.put(new Integer(52), new Integer(3));
		keyMap.put(new Integer(53), new Integer(5));
		keyMap.put(new Integer(54), new Integer(4));
		keyMap.put(new Integer(55), new Integer(13));
		keyMap.put(new Integer(56), new Integer(2));
		keyMap.put(new Integer(57), new Integer(15));
		keyMap.put(new Integer(35), new Integer(17));
		keyMap.put(new Integer(42), new Integer(16));
		keyMap.put(new Integer(6), new Integer(18));
		keyMap.put(new Integer(7), new Integer(19));
		fixedKeyMap.put(new Integer(5), new Integer(5));
		fixedKeyMap.put(new Integer(1), new Integer(1));
		fixedKeyMap.put(new Integer(2), new Integer(2));
		fixedKeyMap.put(new Integer(3), new Integer(3));
		fixedKeyMap.put(new Integer(4), new Integer(4));
		lastTick = System.currentTimeMillis();
		lastFrameTime = lastTick;
		state = 1;
		previousState = -1;
		nextState = -1;
		stateChanged = false;
		firstFrame = true;
		frameCount = 0;
		elapsedTime = 0;
	}

	/**
	 * Does nothing while the loop runs; otherwise it sets the screen to 128×128, seeds random from
	 * the clock and starts the run thread.
	 */
	protected final void start() {
		if (runState >= 0) {
			return;
		}
		screenWidth = 128;
		screenHeight = 128;
		long now = System.currentTimeMillis();
		if (random == null) {
			random = new Random(now);
		} else {
			random.setSeed(now);
		}
		runState = 0;
		new Thread(this).start();
	}

	/**
	 * Acts only after a pause: timing restarts so the pause does not count in frameDelta, full
	 * screen is restored, resumed makes states redraw fully, and keys are cleared.
	 */
	protected final void resume() {
		if (paused) {
			long now;
			currentTime = now = System.currentTimeMillis();
			lastTick = now;
			lastFrameTime = now;
			paused = false;
			ensureCurrent();
			resumed = true;
			if (!painting) {
				repaint();
			}
			resetKeys();
		}
	}

	public final void hideNotify() {
		pauseGame();
	}

	public final void showNotify() {
		resume();
	}

	/**
	 * start sets the size back to 128×128.
	 */
	public final void sizeChanged(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	/**
	 * Shows this canvas if another displayable is current, then asks for full-screen mode.
	 */
	private void ensureCurrent() {
		if (display != null && display.getCurrent() != this) {
			display.setCurrent(this);
		}
		setFullScreenMode(true);
	}

	/**
	 * Requests a repaint, then sleeps for the rest of the 66 ms frame and at least 1 ms: 20 ms of
	 * work leaves a 46 ms sleep. While paused it polls every millisecond. When runState turns
	 * negative, or an exception occurs, the sound chunks are released and the MIDlet is destroyed.
	 */
	public final void run() {
		try {
			ensureCurrent();
			painting = false;
			while (runState >= 0) {
				if (!paused) {
					repaint();
					long now = System.currentTimeMillis();
					lastFrameTime = Math.min(lastFrameTime, now);
					Thread.sleep(Math.max(1L, frameDelay - (now - lastFrameTime)));
					lastFrameTime = System.currentTimeMillis();
					continue;
				}
				lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
				Thread.sleep(1L);
			}
		} catch (Exception e) {
			runState = -1;
		}
		resourceChunks = null;
		System.gc();
		midlet.notifyDestroyed();
	}

	/**
	 * One frame: takes in key events, clamps frameDelta, enters a new state on its first frame,
	 * then either routes input to the dialog or runs the state's update and paint, and finally
	 * performs any pending switch. The painting flag blocks reentry, and any exception ends the
	 * run loop.
	 */
	public final void paint(Graphics graphics) {
		if (!paused && !painting) {
			painting = true;
			pressedKeys = pressedEvents;
			releasedKeys = releasedEvents;
			downKeys = heldKeys;
			pressedEvents = 0;
			releasedEvents = 0;
			if (resumeCountdown > 0) {
				if (resumeCountdown != Integer.MAX_VALUE) {
					resumeCountdown -= frameDelta;
				}
				resetKeys();
			}
			// A clock that goes backwards yields 0, and long stalls count as at most 1000 ms.
			if ((frameDelta = (int) ((currentTime = System.currentTimeMillis()) - lastTick)) < 0) {
				frameDelta = 0;
			}
			if (frameDelta > 1000) {
				frameDelta = 1000;
			}
			lastTick = currentTime;
			totalTime += frameDelta;
			paintCount++;
			try {
				screenGraphics = graphics;
				g = graphics;
				statusBarHeight = 8;
				if (transitionTimer > 0) {
					transitionTimer--;
				}
				if (transitionTimer == 1 && state == 17) {
					Sound.playMusic(0);
				}
				if (firstFrame) {
					firstFrame = false;
					frameCount = 0;
					elapsedTime = 0;
					updateState(0);
				}
				// On resume, an open box gets its default choice back (upper for 45, lower
				// otherwise) and its fade is cancelled. Up selects the upper option and down the
				// lower; a confirm key closes the box through updateFade, and the state's update
				// reads the result in this same frame.
				if (dialogActive) {
					if (resumed) {
						needsRedraw = true;
						if (dialogTextId == 45) {
							dialogChoice = 1;
						} else {
							dialogChoice = 0;
						}
						fadeDirection = 0;
						transitionAction = 0;
						fadeTimer = 300L;
						dialogConfirmed = false;
					}
					if (dialogTextId == 46) {
						needsRedraw = true;
					} else {
						int key = getReleasedKey();
						if (dialogType == 1) {
							if (key != 2 && key != 14 || dialogChoice <= 0) {
								if ((key == 1 || key == 8) && dialogChoice < 1) {
									previousIndex = dialogChoice;
									dialogChoice = (dialogChoice + 1) % 2;
									needsRedraw = true;
								}
							} else {
								previousIndex = dialogChoice;
								dialogChoice = (dialogChoice + 1) % 2;
								needsRedraw = true;
							}
						}
						if (key == 18 || key == 5 || key == 11) {
							Sound.playSound(12);
							transitionAction = 3;
							dialogConfirmed = true;
							fullRepaint = true;
						}
						updateFade();
					}
					if (needsRedraw && dialogActive) {
						updateState(2);
						// Without dialogDirty or a resume, the box is repainted only after the
						// choice has moved.
						if (!dialogDirty && !resumed) {
							if (previousIndex != -1) {
								drawDialog();
								if (previousIndex != -1) {
									previousIndex = -1;
								}
							}
						} else {
							drawDialog();
							dialogDirty = false;
						}
						// The dialog's soft keys are set just for drawing, then the state's own
						// labels are restored.
						int left = leftSoftKey;
						int right = rightSoftKey;
						boolean keysFlag = softKeysFlag;
						if (dialogType == 1) {
							setSoftKeys(-1, 40, true);
						} else if (dialogType != 2) {
							setSoftKeys(-1, 41, true);
						}
						drawSoftKeys();
						setSoftKeys(right, left, keysFlag);
						needsRedraw = false;
					}
					if (!dialogActive) {
						resetKeys();
						updateState(1);
					}
				} else {
					updateState(1);
					if (!dialogActive) {
						updateState(2);
						drawSoftKeys();
					}
				}
				// The switch comes after this frame's update and paint: leave phase, previousState
				// recorded, and the new state's enter phase on the next frame.
				if (stateChanged) {
					updateState(3);
					stateChanged = false;
					firstFrame = true;
					previousState = state;
					state = nextState;
					nextState = -1;
				}
				frameCount++;
				elapsedTime += frameDelta;
				// With cheats and showMemory on, free heap in KB is drawn at the top.
				if (cheatsEnabled && showMemory) {
					long free = Runtime.getRuntime().freeMemory() / 1024L;
					sprites[62].drawString(g, new StringBuffer().append("Free: ").append(free).toString(), 100, 0, 20, true);
				}
			} catch (Exception e) {
				runState = -1;
			}
			resumed = false;
			painting = false;
			return;
		}
	}

	/**
	 * Only one key counts as held: pressing a different key first produces the release of the
	 * previous one. The action's bit is set in the pending press mask and the held mask; key code
	 * 50 maps to action 1 and sets bit 2.
	 */
	protected final void keyPressed(int keyCode) {
		if (lastKey != keyCode && lastKey != -9999) {
			keyReleased(lastKey);
		}
		lastKey = keyCode;
		int bit = 1 << getKeyAction(keyCode);
		pressedEvents |= bit;
		heldKeys |= bit;
	}

	/**
	 * Clears the held bit and records a release; lastKey is cleared only when it was this key.
	 */
	protected final void keyReleased(int keyCode) {
		if (keyCode == lastKey) {
			lastKey = -9999;
		}
		int bit = 1 << getKeyAction(keyCode);
		releasedEvents |= bit;
		heldKeys &= ~bit;
	}

	/**
	 * Replaces the action mapped to a key code in keyMap.
	 */
	private static void remapKey(boolean unused, int keyCode, int action) {
		Integer key = new Integer(keyCode);
		if (keyMap.get(key) != null) {
			keyMap.remove(key);
		}
		keyMap.put(key, new Integer(action));
	}

	/**
	 * Negative codes are made positive; keyMap wins over fixedKeyMap, and unmapped keys give
	 * action 0.
	 */
	private static byte getKeyAction(int keyCode) {
		if (keyCode < 0) {
			keyCode = -keyCode;
		}
		Integer key = new Integer(keyCode);
		if (keyMap == null) {
			return 0;
		}
		Integer action;
		if ((action = (Integer) keyMap.get(key)) != null) {
			return action.byteValue();
		}
		Integer fixed;
		if ((fixed = (Integer) fixedKeyMap.get(key)) != null) {
			return fixed.byteValue();
		}
		return 0;
	}

	/**
	 * Clears both the frame's key masks and the pending ones.
	 */
	private static void resetKeys() {
		pressedKeys = 0;
		releasedKeys = 0;
		downKeys = 0;
		heldKeys = 0;
		pressedEvents = 0;
		releasedEvents = 0;
	}

	public static boolean isKeyHeld(int action) {
		if ((downKeys & 1 << action) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the highest action below 20 whose bit is set this frame, or -1; pressing actions 5
	 * and 18 together yields 18. The mask is not cleared, so every call in one frame sees the same
	 * key.
	 */
	private static int getPressedKey() {
		if (pressedKeys == 0) {
			return -1;
		}
		int action = 20;
		while (--action >= 0) {
			if ((pressedKeys & 1 << action) != 0) {
				return action;
			}
		}
		return -1;
	}

	/**
	 * The same scan over this frame's releases; states call it several times per frame and get one
	 * answer.
	 */
	public static int getReleasedKey() {
		if (releasedKeys == 0) {
			return -1;
		}
		int action = 20;
		while (--action >= 0) {
			if ((releasedKeys & 1 << action) != 0) {
				return action;
			}
		}
		return -1;
	}

	public static boolean isKeyPressed(int action) {
		if ((pressedKeys & 1 << action) != 0) {
			return true;
		}
		return false;
	}

	private static boolean isKeyReleased(int action) {
		if ((releasedKeys & 1 << action) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Entry 0 of the pack becomes sinTable; entry 1 is read and discarded.
	 */
	private static void loadTrigTables(String path) {
		openResource(path);
		sinTable = (int[]) readEntryObject(0);
		readEntryObject(1);
		closeResource();
	}

	/**
	 * Rounds 8.8 fixed point to the nearest integer: 384 (1.5) gives (384 + 128) >> 8 = 2.
	 */
	static final int fixedToInt(int value) {
		return value + (trigScale >> 1) >> 8;
	}

	/**
	 * Picks a value from min up to max - 1 using the absolute value of nextInt; equal bounds
	 * return max.
	 */
	static int randomRange(int min, int max) {
		if (max != min) {
			int value;
			if ((value = random.nextInt()) < 0) {
				value = -value;
			}
			return min + value % (max - min);
		}
		return max;
	}

	/**
	 * Cosine by quarter-wave symmetry: the angle is made non-negative, wrapped with & 255 and
	 * folded onto indices 0–64, with the sign set by quadrant. Angle 200 reads sinTable[56] and
	 * angle 100 reads -sinTable[28].
	 */
	static int cos(int angle) {
		if (angle < 0) {
			angle = -angle;
		}
		int wrapped;
		if ((wrapped = angle & angle360 - 1) <= angle90) {
			return sinTable[wrapped];
		}
		if (wrapped < angle180) {
			return -sinTable[angle180 - wrapped];
		}
		if (wrapped <= angle270) {
			return -sinTable[wrapped - angle180];
		}
		return sinTable[angle360 - wrapped];
	}

	/**
	 * Tangent as cos(64 - a) * 256 / cos(a); a zero cosine gives Integer.MAX_VALUE.
	 */
	private static int tan(int angle) {
		int cosine;
		if ((cosine = cos(angle)) == 0) {
			return Integer.MAX_VALUE;
		}
		return (cos(angle90 - angle) << 8) / cosine;
	}

	/**
	 * Searches linearly for the angle in [from, to) whose scaled tangent brackets value. Without a
	 * hit it returns 64 or 192 when either bound equals that value, and 0 otherwise.
	 */
	private static int findAngle(int from, int to, int value) {
		for (int angle = from; angle < to; angle++) {
			if (tan(angle) <= value && value < tan(angle + 1)) {
				return angle;
			}
		}
		if (from != angle90 && to != angle90) {
			if (from != angle270 && to != angle270) {
				return 0;
			}
			return angle270;
		}
		return angle90;
	}

	/**
	 * Angle of the vector (x, y) in 256ths of a turn. Each call reduces to an octant using the
	 * signs and by comparing |x| with |y|, then mirrors the table value; x = -10, y = 5 gives 128
	 * - angleTable[128].
	 */
	static int atan2(int x, int y) {
		if (angleTable == null) {
			angleTable = new int[trigScale + 1];
			for (int i = 0; i < trigScale + 1; i++) {
				// dx is fixed at 256 and dy runs from 0 up, so each entry is findAngle(0, 64, i),
				// or 0 for i = 0.
				int dx = trigScale;
				int dy = i;
				angleTable[i] = dx > 0 ? dy > 0 ? findAngle(0, angle90, dy * trigScale / dx)
						: dy == 0 ? 0 : findAngle(angle270, angle360, dy * trigScale / dx)
						: dx == 0 ? dy > 0 ? angle90 : dy == 0 ? 0 : angle270
						: dy > 0 ? findAngle(angle90, angle180, dy * trigScale / dx)
								: dy == 0 ? angle180 : findAngle(angle180, angle270, dy * trigScale / dx);
			}
		}
		if (x == 0) {
			if (y > 0) {
				return angle90;
			}
			if (y == 0) {
				return 0;
			}
			return angle270;
		}
		if (x > 0) {
			if (y >= 0) {
				if (x >= y) {
					return angleTable[y * trigScale / x];
				}
				return angle90 - angleTable[x * trigScale / y];
			}
			int negY = -y;
			if (x >= negY) {
				return angle360 - angleTable[negY * trigScale / x];
			}
			return angle270 + angleTable[x * trigScale / negY];
		}
		int negX = -x;
		if (y >= 0) {
			if (negX >= y) {
				return angle180 - angleTable[y * trigScale / negX];
			}
			return angle90 + angleTable[negX * trigScale / y];
		}
		int negY = -y;
		if (negX >= negY) {
			return angle180 + angleTable[negY * trigScale / negX];
		}
		return angle270 - angleTable[negX * trigScale / negY];
	}

	// returns 1 if the segments cross, -1 if they are parallel and touch, 0 otherwise
	static int segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		// Rejects pairs whose x or y extents do not overlap, then expresses both crossing
		// positions as numerators over a shared denominator and requires each to lie between 0 and
		// the denominator, whatever its sign. Products are taken in long to avoid overflow.
		long ax = x2 - x1;
		long bx = x3 - x4;
		int maxX;
		// After this, maxX is segment 1's larger x and x2 its smaller one.
		if (ax < 0L) {
			maxX = x1;
		} else {
			maxX = x2;
			x2 = x1;
		}
		if (bx > 0L) {
			if (maxX < x4 || x3 < x2) {
				return 0;
			}
		} else if (maxX < x3 || x4 < x2) {
			return 0;
		}
		long ay = y2 - y1;
		long by = y3 - y4;
		int minY;
		if (ay < 0L) {
			minY = y2;
			y2 = y1;
		} else {
			minY = y1;
		}
		if (by > 0L) {
			if (y2 < y4 || y3 < minY) {
				return 0;
			}
		} else if (y2 < y3 || y4 < minY) {
			return 0;
		}
		long cx = x1 - x3;
		long cy = y1 - y3;
		long numerator1 = by * cx - bx * cy;
		long denominator;
		if ((denominator = ay * bx - ax * by) > 0L) {
			if (numerator1 < 0L || numerator1 > denominator) {
				return 0;
			}
		} else if (numerator1 > 0L || numerator1 < denominator) {
			return 0;
		}
		long numerator2 = ax * cy - ay * cx;
		if (denominator > 0L) {
			if (numerator2 < 0L || numerator2 > denominator) {
				return 0;
			}
		} else if (numerator2 > 0L || numerator2 < denominator) {
			return 0;
		}
		if (denominator == 0L) {
			return -1;
		}
		return 1;
	}

	/**
	 * Multiplies 8.8 values in 64 bits with rounding: 512 * 384 (2 * 1.5) gives 768 (3.0).
	 */
	static int fixedMul(int a, int b) {
		return (int) ((long) a * b + (trigScale >> 1) >> 8);
	}

	/**
	 * Divides 8.8 values with rounding by working out twice the quotient: 256 / 512 gives ((131072
	 * / 512) + 1) >> 1 = 128 (0.5). b must not be 0.
	 */
	static int fixedDiv(int a, int b) {
		return (int) (((long) a << 8 << 1) / b + 1L) >> 1;
	}

	/**
	 * Pack header: entry count, chunk count and the first entry index of each chunk, all
	 * little-endian shorts, followed by chunk 0's offset table. Entries of later chunks come from
	 * files named path.1, path.2 and so on. Opening the path that is already open does nothing and
	 * does not rewind the stream.
	 */
	private static void openResource(String path) {
		if (currentResourcePath != null && path.compareTo(currentResourcePath) == 0) {
			return;
		}
		closeResource();
		currentResourcePath = path;
		resourceStream = getResourceStream(path);
		resourceCount = (short) readStreamShort();
		chunkOffsets = new short[chunkCount = (short) readStreamShort()];
		for (int i = 0; i < chunkCount; i++) {
			chunkOffsets[i] = (short) readStreamShort();
		}
		chunkIndex = 0;
		readChunkTable();
	}

	/**
	 * Absolute paths are resolved from the root of the application JAR through a class object.
	 */
	private static InputStream getResourceStream(String path) {
		return "".getClass().getResourceAsStream(path);
	}

	/**
	 * Reads count + 1 little-endian ints, the start of each entry in the current chunk and the end
	 * of the last, so each entry's size is the difference between neighbours. A chunk's entry
	 * count is the gap to the next chunk's first index, or to resourceCount for the last chunk.
	 */
	private static void readChunkTable() {
		int count;
		if (chunkIndex == chunkCount - 1) {
			count = resourceCount - chunkOffsets[chunkIndex];
		} else {
			count = chunkOffsets[chunkIndex + 1] - chunkOffsets[chunkIndex];
		}
		chunkPositions = new int[count + 1];
		for (int i = 0; i < count + 1; i++) {
			chunkPositions[i] = readStreamByte() & 0xff | (readStreamByte() & 0xff) << 8
					| ((readStreamByte() & 0xff) << 16 | (readStreamByte() & 0xff) << 24);
		}
	}

	/**
	 * Also resets resourcePos and runs the garbage collector; currentResourcePath is kept so
	 * seekEntry can reopen the file.
	 */
	private static void closeResource() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception e) {
			}
			resourceStream = null;
		}
		resourcePos = 0;
		System.gc();
	}

	// positions the stream at an entry and returns its size in bytes
	private static int seekEntry(int index) {
		// Finds the last chunk whose first index is at most index: with chunk offsets 0 and 50,
		// index 70 selects chunk 1 at local entry 20.
		int chunk;
		for (chunk = chunkCount - 1; chunk >= 0 && chunkOffsets[chunk] > index; chunk--) {
		}
		// Changing chunk reopens the file: chunk 0 through openResource, which rereads its table,
		// and other chunks from path.N with their own table.
		if (chunkIndex != chunk) {
			chunkIndex = chunk;
			closeResource();
			if (chunkIndex == 0) {
				String path = currentResourcePath;
				currentResourcePath = null;
				openResource(path);
			} else {
				resourceStream = getResourceStream(
						new StringBuffer().append(currentResourcePath).append(".").append(chunkIndex).toString());
				readChunkTable();
			}
		} else if (resourceStream == null) {
			if (chunkIndex == 0) {
				String path = currentResourcePath;
				currentResourcePath = null;
				openResource(path);
			} else {
				resourceStream = getResourceStream(
						new StringBuffer().append(currentResourcePath).append(".").append(chunkIndex).toString());
			}
		}
		int local = index - chunkOffsets[chunkIndex];
		int offset = chunkPositions[local];
		int size = chunkPositions[local + 1] - chunkPositions[local];
		// The stream only moves forward: an earlier offset reopens the file and skips from its
		// start, and a later one skips the gap.
		if (resourcePos != offset) {
			if (resourcePos > offset) {
				closeResource();
				if (chunkIndex == 0) {
					resourceStream = getResourceStream(currentResourcePath);
				} else {
					resourceStream = getResourceStream(
							new StringBuffer().append(currentResourcePath).append(".").append(chunkIndex).toString());
				}
			} else {
				offset -= resourcePos;
			}
			skip(offset);
		}
		resourceCompressed = false;
		if (size > 0) {
			// The entry's first byte is a code, with 127 and above meaning compressed; the size
			// returned excludes that byte.
			if ((resourceCode = readStreamByte() & 0xff) >= 127) {
				resourceCode -= 127;
				resourceCompressed = true;
			}
			size--;
		}
		return size;
	}

	// reads an entry, unpacking it with the LZMA decoder when compressed
	static byte[] readEntry(int index) {
		// Uncompressed entries are read as they are. Compressed ones have a 13-byte header (a
		// properties byte, four dictionary bytes, then the output size, of which the low four
		// bytes are used) followed by range-coded data decoded into a buffer of that size.
		// Decoding failures return null.
		int size = seekEntry(index);
		byte[] data = null;
		if (resourceCompressed) {
			try {
				byte[] header = new byte[13];
				byte[] packed = new byte[size - 13];
				readFully(resourceStream, header, 0, 13);
				readFully(resourceStream, packed, 0, size - 13);
				int[] props = new int[5];
				for (int i = 0; i < 5; i++) {
					props[i] = header[i] & 0xff;
				}
				int outSize = 0;
				for (int i = 0; i < 4; i++) {
					outSize += (header[i + 5] & 0xff) << (i << 3);
				}
				int properties;
				// The properties byte p splits into pb = p / 45, lp = (p % 45) / 9 and lc = p % 9;
				// for 93 that gives pb 2, lp 0, lc 3 and 1846 + (768 << 3) = 7990 probabilities.
				int pb = (properties = props[0]) / 45;
				int rest;
				int lp = (rest = properties % 45) / 9;
				int lc = rest % 9;
				// Probability layout: 0 match flags, 192, 204, 216 and 228 repeat flags, 240
				// single-byte repeat flags, 432 distance slots, 688 special distances, 802 align
				// bits, 818 match lengths, 1332 repeat lengths, and from 1846 the literal coders
				// of 768 each.
				int probCount = 1846 + (768 << lc + lp);
				decodedData = new byte[outSize];
				probs = new short[probCount];
				int state = 0;
				int matchMode = 0;
				int prevByte = 0;
				int rep0 = 1;
				int rep1 = 1;
				int rep2 = 1;
				int rep3 = 1;
				int outPos = 0;
				int posMask = (1 << pb) - 1;
				int literalPosMask = (1 << lp) - 1;
				// Every probability starts at 1024, half of the 11-bit range.
				for (int i = 0; i < probCount; i++) {
					probs[i] = 1024;
				}
				inputBytes = packed;
				inputLength = packed.length;
				inputPos = 0;
				rangeCode = 0L;
				rangeRange = 4294967295L;
				// The range decoder loads its code from five input bytes.
				for (int i = 0; i < 5; i++) {
					rangeCode = rangeCode << 8 | readInputByte();
				}
				while (outPos < outSize) {
					int posState = outPos & posMask;
					// A 0 bit from the match flag for this state and position means a literal
					// follows.
					if (decodeBit(0 + (state << 4) + posState) == 0) {
						// The literal coder is picked by the low lp position bits and the top lc
						// bits of the previous byte.
						int literalBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 0xff) >> 8 - lc));
						// State after a literal: 0–3 become 0, 4–9 drop by 3, 10–11 drop by 6.
						if (state < 4) {
							state = 0;
						} else if (state < 10) {
							state -= 3;
						} else {
							state -= 6;
						}
						// Right after a match, the literal is decoded bit by bit against the byte
						// at distance rep0 until a bit differs, and the rest goes through the
						// plain tree.
						if (matchMode != 0) {
							byte matchByte = decodedData[outPos - rep0];
							int symbol = 1;
							do {
								int matchBit = matchByte >> 7 & 1;
								matchByte <<= 1;
								int bit = decodeBit(literalBase + (matchBit + 1 << 8) + symbol);
								symbol = symbol << 1 | bit;
								if (matchBit != bit) {
									for (; symbol < 256; symbol = symbol << 1 | decodeBit(literalBase + symbol)) {
									}
									break;
								}
							} while (symbol < 256);
							prevByte = symbol & 0xff;
							matchMode = 0;
						} else {
							int symbol = 1;
							while ((symbol = symbol << 1 | decodeBit(literalBase + symbol)) < 256) {
							}
							prevByte = symbol & 0xff;
						}
						decodedData[outPos++] = (byte) prevByte;
						continue;
					}
					matchMode = 1;
					int len;
					// A set repeat flag means a recent distance is reused; if the next two flags
					// are both 0, a single byte is copied from rep0.
					if (decodeBit(state + 192) == 1) {
						if (decodeBit(state + 204) == 0) {
							if (decodeBit(240 + (state << 4) + posState) == 0) {
								state = state < 7 ? 9 : 11;
								prevByte = decodedData[outPos - rep0] & 0xff;
								decodedData[outPos++] = (byte) prevByte;
								continue;
							}
						} else {
							// Otherwise rep1, rep2 or rep3 moves to the front of the four recent
							// distances.
							int distance;
							if (decodeBit(state + 216) == 0) {
								distance = rep1;
							} else {
								if (decodeBit(state + 228) == 0) {
									distance = rep2;
								} else {
									distance = rep3;
									rep3 = rep2;
								}
								rep2 = rep1;
							}
							rep1 = rep0;
							rep0 = distance;
						}
						len = decodeLength(1332, posState);
						state = state < 7 ? 8 : 11;
					} else {
						// A new match shifts the recent distances, decodes a length, and then
						// decodes a 6-bit slot chosen by min(length, 3).
						rep3 = rep2;
						rep2 = rep1;
						rep1 = rep0;
						state = state < 7 ? 7 : 10;
						len = decodeLength(818, posState);
						int posSlot;
						if ((posSlot = decodeBitTree(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
							// Slots from 4 up add (slot >> 1) - 1 extra bits to the base (2 | slot
							// & 1) << bits, so slot 9 gives base 24 plus 3 bits. Below slot 14
							// those bits come from context trees; above it, all but the last four
							// are direct bits and the last four come from the align tree.
							int directBits = (posSlot >> 1) - 1;
							int base = (2 | posSlot & 1) << directBits;
							if (posSlot < 14) {
								rep0 = base + decodeReverseBitTree(base + 688 - posSlot - 1, directBits);
							} else {
								long range = rangeRange;
								long code = rangeCode;
								int result = 0;
								for (int i = directBits - 4; i > 0; i--) {
									range >>= 1;
									result <<= 1;
									if (code >= range) {
										code -= range;
										result |= 1;
									}
									if (range < 16777216L) {
										range <<= 8;
										code = code << 8 | readInputByte();
									}
								}
								rangeRange = range;
								rangeCode = code;
								rep0 = base + (result << 4) + decodeReverseBitTree(802, 4);
							}
						} else {
							rep0 = posSlot;
						}
						// Distances are kept plus one, so outPos - rep0 points at the source byte
						// directly.
						rep0++;
					}
					// Lengths are stored minus 2, and the copy stops early at outSize.
					len += 2;
					do {
						prevByte = decodedData[outPos - rep0] & 0xff;
						decodedData[outPos++] = (byte) prevByte;
					} while (--len > 0 && outPos < outSize);
				}
				probs = null;
				inputBytes = null;
				System.gc();
				resourcePos += size;
				data = decodedData;
				decodedData = null;
			} catch (Exception e) {
			}
		} else {
			readStreamBytes(data = new byte[size], 0, data.length);
		}
		return data;
	}

	/**
	 * Discards count bytes by reading through a 256-byte scratch buffer: 600 reads 256, 256 and
	 * 88.
	 */
	private static void skip(int count) {
		if (count == 0) {
			return;
		}
		if (skipBuffer == null) {
			skipBuffer = new byte[256];
		}
		for (; count > 256; count -= 256) {
			readStreamBytes(skipBuffer, 0, 256);
		}
		if (count > 0) {
			readStreamBytes(skipBuffer, 0, count);
		}
	}

	/**
	 * Counts the byte even when the read fails, keeping resourcePos in step with the requests.
	 */
	private static int readStreamByte() {
		int value = 0;
		try {
			value = resourceStream.read();
		} catch (Exception e) {
		}
		resourcePos++;
		return value;
	}

	private static int readStreamShort() {
		return readStreamByte() & 0xff | (readStreamByte() & 0xff) << 8;
	}

	/**
	 * Loops until all bytes are in, then adds the full length to resourcePos.
	 */
	private static int readStreamBytes(byte[] buffer, int offset, int length) {
		int pos = 0;
		int remaining = length;
		try {
			while (remaining > 0) {
				int read = resourceStream.read(buffer, pos, remaining);
				remaining -= read;
				pos += read;
			}
		} catch (Exception e) {
		}
		resourcePos += length;
		return length;
	}

	/**
	 * Deserialises the entry with readObject; for uncompressed data the bytes counted during
	 * reading are added to resourcePos, because readObject reads the shared stream directly.
	 */
	private static Object readEntryObject(int index) {
		seekEntry(index);
		bytesRead = 0;
		Object result;
		if (resourceCompressed) {
			result = readObject(new ByteArrayInputStream(readEntry(index)));
		} else {
			result = readObject(resourceStream);
			resourcePos += bytesRead;
		}
		return result;
	}

	/**
	 * Past the end of input, the decoder is fed bytes of 255.
	 */
	private static int readInputByte() {
		if (inputPos == inputLength) {
			return 255;
		}
		return inputBytes[inputPos++] & 0xff;
	}

	/**
	 * bound = (range >> 11) * prob. A code below bound yields 0 and raises prob by (2048 - prob)
	 * >> 5; otherwise it yields 1 and lowers prob by prob >> 5. From 1024, a 0 raises it to 1056.
	 * When range falls below 2^24, one more input byte is shifted in.
	 */
	private static int decodeBit(int index) {
		long bound = (rangeRange >> 11) * probs[index];
		if (rangeCode < bound) {
			rangeRange = bound;
			probs[index] += 2048 - probs[index] >> 5;
			if (rangeRange < 16777216L) {
				rangeCode = rangeCode << 8 | readInputByte();
				rangeRange <<= 8;
			}
			return 0;
		}
		rangeRange -= bound;
		rangeCode -= bound;
		probs[index] -= probs[index] >> 5;
		if (rangeRange < 16777216L) {
			rangeCode = rangeCode << 8 | readInputByte();
			rangeRange <<= 8;
		}
		return 1;
	}

	/**
	 * Reads bits most significant first while walking a tree from node 1, then removes the leading
	 * 1, so 6 bits give 0–63.
	 */
	private static int decodeBitTree(int base, int bits) {
		int symbol = 1;
		for (int i = bits; i > 0; i--) {
			symbol = (symbol << 1) + decodeBit(base + symbol);
		}
		return symbol - (1 << bits);
	}

	/**
	 * Choice bits select a 3-bit low tree per posState (0–7), a 3-bit middle tree (8–15) or an
	 * 8-bit high tree (16–271).
	 */
	private static int decodeLength(int base, int posState) {
		if (decodeBit(base) == 0) {
			return decodeBitTree(base + 2 + (posState << 3), 3);
		}
		if (decodeBit(base + 1) == 0) {
			return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
		}
		return 16 + decodeBitTree(base + 258, 8);
	}

	/**
	 * Like decodeBitTree, but places the bits least significant first.
	 */
	private static int decodeReverseBitTree(int base, int bits) {
		int index = 1;
		int result = 0;
		for (int i = 0; i < bits; i++) {
			int bit = decodeBit(base + index);
			index = (index << 1) + bit;
			result |= bit << i;
		}
		return result;
	}

	static final void setClip(int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
	}

	private static void fillRect(int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	private static void drawFrameRect(int y, int height) {
		g.drawRect(18, y, 91, height);
	}

	static final Image createRGBImage(int[] pixels, int width, int height, boolean alpha) {
		return Image.createRGBImage(pixels, width, height, alpha);
	}

	/**
	 * Draws pixel data in untranslated coordinates. On the screen's Graphics it first clips
	 * against the screen and returns for blocks fully outside it; x -5 with width 16 draws from
	 * source pixel 5 at x 0 with width 11.
	 */
	private static void drawRGB(Graphics graphics, int[] pixels, int offset, int scanLength, int x, int y, int width,
			int height, boolean alpha) {
		int srcX = 0 % scanLength;
		int srcY = 0 / scanLength;
		int clipWidth = screenWidth;
		int clipHeight = screenHeight;
		int translateX = graphics.getTranslateX();
		int translateY = graphics.getTranslateY();
		graphics.translate(-translateX, -translateY);
		int drawX = x + translateX;
		int drawY = y + translateY;
		int start = srcX + srcY * scanLength;
		if (graphics == screenGraphics) {
			if (drawX >= clipWidth || drawX + width <= 0 || drawY >= clipHeight || drawY + height <= 0) {
				return;
			}
			if (drawX <= 0) {
				start -= drawX;
				width += drawX;
				drawX = 0;
			}
			if (drawX + width >= clipWidth) {
				width = clipWidth - drawX;
			}
			if (drawY + height >= clipHeight) {
				height = clipHeight - drawY;
			}
			if (drawY <= 0) {
				start -= drawY * scanLength;
				height += drawY;
				drawY = 0;
			}
		}
		graphics.drawRGB(pixels, start, scanLength, drawX, drawY, width, height, true);
		graphics.translate(translateX, translateY);
	}

	static int storeByte(byte[] buffer, int offset, byte value) {
		buffer[offset++] = value;
		return offset;
	}

	// reads a serialized array: header = element size << 4 | wide count flag | type
	private static Object readObject(InputStream stream) {
		// Reads through readCounted so bytesRead tracks consumption. Types 0 to 2 are flat byte,
		// short and int arrays whose element size 0, 1 or 2 and up means signed 8-, 16- or 32-bit
		// stored values. Higher types are arrays of arrays read recursively, with the base type
		// from type & 3 and element size 2 giving one level of nesting, else two. Header 0x1A
		// reads a 16-bit count and signed 16-bit ints.
		Object result = null;
		try {
			int header;
			int elementSize = (header = readCounted(stream)) >> 4;
			int type = header & 7;
			int count;
			if ((header & 8) != 0) {
				count = readCountedShort(stream);
			} else {
				count = readCounted(stream);
			}
			switch (type) {
			case 0: {
				byte[] bytes = new byte[count];
				for (int i = 0; i < count; i++) {
					bytes[i] = (byte) readCounted(stream);
				}
				result = bytes;
				break;
			}
			case 1: {
				short[] shorts = new short[count];
				if (elementSize == 0) {
					for (int i = 0; i < count; i++) {
						shorts[i] = (byte) readCounted(stream);
					}
				} else {
					for (int i = 0; i < count; i++) {
						shorts[i] = (short) readCountedShort(stream);
					}
				}
				result = shorts;
				break;
			}
			case 2: {
				int[] ints = new int[count];
				if (elementSize == 0) {
					for (int i = 0; i < count; i++) {
						ints[i] = (byte) readCounted(stream);
					}
				} else if (elementSize == 1) {
					for (int i = 0; i < count; i++) {
						ints[i] = (short) readCountedShort(stream);
					}
				} else {
					for (int i = 0; i < count; i++) {
						ints[i] = readCountedInt(stream);
					}
				}
				result = ints;
				break;
			}
			default: {
				Object[] array;
				switch (type & 3) {
				case 0:
					if (elementSize == 2) {
						array = new byte[count][];
						break;
					}
					array = new byte[count][][];
					break;
				case 1:
					if (elementSize == 2) {
						array = new short[count][];
						break;
					}
					array = new short[count][][];
					break;
				default:
					if (elementSize == 2) {
						array = new int[count][];
						break;
					}
					array = new int[count][][];
					break;
				}
				for (int i = 0; i < count; i++) {
					array[i] = readObject(stream);
				}
				result = array;
				break;
			}
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Counts only bytes actually returned.
	 */
	private static int readCounted(InputStream stream) throws IOException {
		int read;
		if ((read = stream.read()) >= 0) {
			bytesRead++;
		}
		return read;
	}

	private static int readCountedShort(InputStream stream) throws IOException {
		return readCounted(stream) & 0xff | (readCounted(stream) & 0xff) << 8;
	}

	private static int readCountedInt(InputStream stream) throws IOException {
		return readCounted(stream) & 0xff | (readCounted(stream) & 0xff) << 8
				| ((readCounted(stream) & 0xff) << 16 | (readCounted(stream) & 0xff) << 24);
	}

	/**
	 * Adds the full length to bytesRead whatever the reads returned.
	 */
	private static int readFully(InputStream stream, byte[] buffer, int offset, int length) {
		int pos = 0;
		int remaining = length;
		try {
			while (remaining > 0) {
				int read = stream.read(buffer, pos, remaining);
				remaining -= read;
				pos += read;
			}
		} catch (Exception e) {
		}
		bytesRead += length;
		return length;
	}

	/**
	 * Format: an int count, count end offsets (text 0 starts at 0), then the text bytes. Returns
	 * the bytes consumed: 3 texts in 40 bytes give 40 + 4 * 4 = 56.
	 */
	private static int readTextTable(InputStream stream) {
		try {
			entryOffsets = new int[(entryCount = readCountedInt(stream)) + 1];
			for (int i = 1; i < entryCount + 1; i++) {
				entryOffsets[i] = readCountedInt(stream);
			}
			entryData = new byte[entryOffsets[entryCount]];
			readFully(stream, entryData, 0, entryData.length);
		} catch (Exception e) {
		}
		return entryData.length + (entryCount + 1 << 2);
	}

	// appends the texts of one entry to the common texts of the pack
	private static void loadTexts(String path, int baseEntry, int entry) {
		// Reads entry 0 and the given entry as two tables, shifts the second table's offsets by
		// the first's data length and joins them, so the second table's texts get ids counting on
		// from the first's count: with 100 common texts, level text 0 becomes id 100.
		clearTexts();
		openResource(path);
		seekEntry(0);
		if (resourceCompressed) {
			readTextTable(new ByteArrayInputStream(readEntry(0)));
		} else {
			resourcePos += readTextTable(resourceStream);
		}
		int baseCount = entryCount;
		int[] baseOffsets = entryOffsets;
		byte[] baseData = entryData;
		clearTexts();
		seekEntry(entry);
		if (resourceCompressed) {
			readTextTable(new ByteArrayInputStream(readEntry(entry)));
		} else {
			resourcePos += readTextTable(resourceStream);
		}
		int extraCount = entryCount;
		int[] extraOffsets = entryOffsets;
		byte[] extraData = entryData;
		for (int i = 1; i < extraCount + 1; i++) {
			extraOffsets[i] += baseOffsets[baseCount];
		}
		clearTexts();
		closeResource();
		entryOffsets = new int[(entryCount = baseCount + extraCount) + 1];
		System.arraycopy(baseOffsets, 0, entryOffsets, 0, baseOffsets.length);
		System.arraycopy(extraOffsets, 1, entryOffsets, baseOffsets.length, extraOffsets.length - 1);
		entryData = new byte[entryOffsets[entryCount]];
		System.arraycopy(baseData, 0, entryData, 0, baseData.length);
		System.arraycopy(extraData, 0, entryData, baseData.length, extraData.length);
	}

	/**
	 * Decodes one-, two- and three-byte UTF-8 sequences; a malformed or truncated sequence makes
	 * the whole result an empty string.
	 */
	private static String decodeUtf8(byte[] bytes, int offset, int length) {
		char[] chars = new char[length];
		int count = 0;
		int pos = offset;
		int end = offset + length;
		while (pos < end) {
			if ((bytes[pos] & 0x80) == 0) {
				chars[count++] = (char) bytes[pos++];
				continue;
			}
			if ((bytes[pos] & 0xe0) == 224 && pos + 2 < end && (bytes[pos + 1] & 0xc0) == 128
					&& (bytes[pos + 2] & 0xc0) == 128) {
				chars[count++] = (char) ((bytes[pos] & 0xf) << 12 | (bytes[pos + 1] & 0x3f) << 6 | bytes[pos + 2] & 0x3f);
				pos += 3;
				continue;
			}
			if ((bytes[pos] & 0xc0) != 192 || pos + 1 >= end || (bytes[pos + 1] & 0xc0) != 128) {
				return "";
			}
			chars[count++] = (char) ((bytes[pos] & 0x1f) << 6 | bytes[pos + 1] & 0x3f);
			pos += 2;
		}
		return new String(chars, 0, count);
	}

	/**
	 * Decodes text id from entryData; an empty entry, a missing table or an id out of range gives
	 * null, and encodings other than UTF-8 go through the platform String decoder.
	 */
	private static String getRawText(int id) {
		try {
			int length;
			if ((length = entryOffsets[id + 1] - entryOffsets[id]) == 0) {
				return null;
			}
			if (!textEncoding.equals("UTF-8")) {
				return new String(entryData, entryOffsets[id], length, textEncoding);
			}
			return decodeUtf8(entryData, entryOffsets[id], length);
		} catch (Exception e) {
			return null;
		}
	}

	private static void clearTexts() {
		entryOffsets = null;
		entryData = null;
		entryCount = 0;
	}

	// replaces "%sN" with args[N]
	private static String formatText(String template, String[] args) {
		// Only '%s' followed by one digit is replaced, and other '%' characters are copied:
		// 'v%s0!' with {'1.2'} gives 'v1.2!'.
		String result = "";
		if (template.indexOf(37) < 0) {
			return template;
		}
		int copied = 0;
		int pos = 0;
		do {
			if ((pos = template.indexOf(37, pos)) >= 0 && pos != template.length() - 1) {
				if (template.charAt(pos + 1) == 's') {
					int arg = -1;
					if (pos + 2 < template.length()) {
						arg = template.charAt(pos + 2) - 48;
					}
					if (arg >= 0 && arg <= 9) {
						String prefix = new StringBuffer().append(result).append(template.substring(copied, pos)).toString();
						result = new StringBuffer().append(prefix).append(args[arg]).toString();
						pos = copied = pos + 3;
					} else {
						pos++;
					}
				} else {
					pos++;
				}
			} else {
				result = new StringBuffer().append(result).append(template.substring(copied)).toString();
				pos = -1;
			}
		} while (pos >= 0);
		return result;
	}

	private static void closeRecordStore() {
		if (recordStore == null) {
			return;
		}
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
		}
		recordStore = null;
	}

	private static void openRecordStore(String name) throws RecordStoreException {
		recordStore = RecordStore.openRecordStore(name, true);
	}

	/**
	 * Returns record 1 of the named store, creating the store if needed; an empty store or an
	 * error gives null.
	 */
	private static byte[] loadRecord(String name) {
		byte[] data = null;
		try {
			openRecordStore(name);
			if (recordStore.getNumRecords() > 0) {
				data = recordStore.getRecord(1);
			}
		} catch (RecordStoreException e) {
			data = null;
		}
		closeRecordStore();
		return data;
	}

	/**
	 * Overwrites record 1, or adds it when the store is empty; failures are ignored, and the store
	 * is closed in every case.
	 */
	static void saveRecord(String name, byte[] data) {
		int length = data.length;
		try {
			openRecordStore(name);
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, data, 0, length);
			} else {
				recordStore.addRecord(data, 0, length);
			}
		} catch (RecordStoreException e) {
		}
		closeRecordStore();
	}

	/**
	 * Refills the 16×16 block only on first use or when the color changes.
	 */
	public static void setFillColor(int color) {
		if (color != fillPatternColor || fillPattern == null) {
			fillPatternColor = color;
			if (fillPattern == null) {
				fillPattern = new int[256];
			}
			int i = 256;
			while (i > 0) {
				i--;
				fillPattern[i] = color;
			}
		}
	}

	// fills a rectangle with the (possibly translucent) fill color in 16x16 blocks
	public static void fillTranslucentRect(Graphics graphics, int x, int y, int width, int height) {
		// Intersects the rectangle with the current clip. Areas under 256 pixels are drawn with
		// one drawRGB whose scan length equals the width; larger ones are drawn as 16×16 tiles cut
		// at the edges by the clip. The previous clip is restored afterwards.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int left = x > clipX ? x : clipX;
		int top = y > clipY ? y : clipY;
		int visibleWidth = (x + width < clipX + clipWidth ? x + width : clipX + clipWidth) - left;
		int visibleHeight = (y + height < clipY + clipHeight ? y + height : clipY + clipHeight) - top;
		if (visibleWidth > 0 && visibleHeight > 0) {
			setClip(left, top, visibleWidth, visibleHeight);
			if (visibleWidth * visibleHeight < 256) {
				drawRGB(graphics, fillPattern, 0, visibleWidth, left, top, visibleWidth, visibleHeight, true);
			} else {
				int right = visibleWidth + left;
				int bottom = visibleHeight + top;
				for (int bx = left; bx < right; bx += 16) {
					for (int by = top; by < bottom; by += 16) {
						drawRGB(graphics, fillPattern, 0, 16, bx, by, 16, 16, true);
					}
				}
			}
			setClip(clipX, clipY, clipWidth, clipHeight);
			return;
		}
	}
}
