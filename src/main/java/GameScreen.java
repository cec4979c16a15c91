/*
 * Runs the game as a state machine. onTick sends the current state events through runState: 0
 * enter, 1 update, 2 paint and 3 leave, plus 4 and 5 from hide and show. changeState only records
 * a target, which is switched to at the end of the tick. Asset work is spread over ticks in state
 * 4, where updateLoad runs one step per tick for boot, level or unload and then moves to
 * pendingState. Level play in state 14 reads object records and keyframed scripts from level data,
 * steps entities and scripts, and paints map layers, entities, fades, bars and a speech bubble.
 * Sound requests pass through two request slots and a three-slot delay queue, are placed on three
 * channels by priority once per tick, and all state is static and shared with Entity, MenuScreen
 * and SoundManager.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Unqualified helpers such as loadResource, readBytes, setClip and fillRect come from GameBase or
 * GameLayout; GameLayout also supplies the screen sizes and the level load step numbers.
 */
public final class GameScreen extends GameBase implements GameLayout {

   /**
    * The state left at the last switch, or -1 before the first one. States 7, 11, 14 and 15 test
    * it on entry, and menu event 1 returns to it.
    */
   public static int prevState;
   /**
    * Current state id. onTick sends it events through runState: 0 on entry, 1 to update, 2 to
    * paint and 3 on leaving; onHide and onShow send 4 and 5.
    */
   public static int state;
   /**
    * Target of a pending switch, or -1. isPaused reads it so that a pause requested this tick
    * already counts.
    */
   public static int nextState;
   /**
    * Set by changeState. At the end of the tick onTick sends event 3 to the old state and then
    * swaps state and nextState, so several changeState calls in one tick leave only the last
    * target.
    */
   private static boolean stateChanged;
   /**
    * Makes the next onTick zero frameCount and stateTime before sending event 0, so a new state's
    * entry code runs one tick after the switch.
    */
   private static boolean needsInit;

   public static int frameCount;
   /**
    * Milliseconds in the current state, summed from frameDelta. State 2 waits for 5000, state 14
    * times the no-tries prompt with it, and updateGame zeroes it when the last try is lost.
    */
   private static int stateTime;
   private static int totalTime;

   /**
    * Ticks left before pendingSound is replayed; onTick plays it when the count reaches 1.
    */
   private static int replayDelay;
   /**
    * Sound to replay after a hide and show, or -1; onShow stores only sound 0 here.
    */
   private static int pendingSound = -1;
   /**
    * nowMillis of the last tick with a held key, also moved forward each time the backlight is
    * refreshed.
    */
   private static int lastInputTime = 0;
   /**
    * nowMillis of the last System.gc call; onTick calls it again after 15 seconds.
    */
   private static int lastGcTime = 0;

   /**
    * Selects what updateLoad does in state 4: 0 boot assets, 1 level load, 2 level unload. Leaving
    * state 4 and entering state 14 set it to 3, for which updateLoad has no branch.
    */
   public static int mode;
   /**
    * State entered when a load finishes; set back to -1 after the switch.
    */
   private static int pendingState;
   /**
    * Next load step to run; updateLoad runs one step per call and then counts it up.
    */
   public static int stepIndex;
   /**
    * Number of load steps for the current mode: 10 for boot, GameLayout.stageSteps for a level, 5
    * for an unload.
    */
   public static int stepCount;
   /**
    * Set when a load begins and cleared as it switches to pendingState, so the switch is made
    * once.
    */
   private static boolean loadPending;
   /**
    * Set by updateLoad when stepIndex reaches stepCount.
    */
   private static boolean loadDone;
   /**
    * Also required for state 4 to switch. The spawn step of a level load clears it unless
    * firstLoad is set, holding the load screen until menu event 27 sets it again.
    */
   private static boolean loadStarted;

   /**
    * Index of the next entry to read from the open map resource; the map steps advance it by three
    * for each enabled layer.
    */
   private static int mapEntry;

   /**
    * Raw bytes of music ids 0–9 when rawMusic is set, handed to SoundManager.load just before each
    * play. Ids 3–7 are filled per level and cleared again by unloadSound.
    */
   private static byte[][]     soundData = new byte[10][];
   /**
    * For each script, one byte array per track, copied from the level blob with two extra bytes at
    * the end for the track's key cursor.
    */
   private static byte[][][]   scripts;
   /**
    * Script ids in file order, matched by findScript.
    */
   private static short[]      scriptIds;
   /**
    * Per-script tick counter: -1 not started, 0 and up running (the tick to run next), -2
    * finished.
    */
   public  static short[]      scriptPos;
   /**
    * Largest key time seen in each script while parsing.
    */
   private static short[]      scriptMax;
   /**
    * Per-script bits: 1 started and not finished, 2 restart on finish (such scripts do not count
    * as runnable), 4 finished at least once.
    */
   public  static byte[]       scriptFlags;

   /**
    * Set while runAllScripts steps every script to its end; speech bubble commands are not shown
    * while it is set.
    */
   private static boolean inScriptLoop;

   /**
    * When set, the next script to finish calls Entity.resetTimer and clears it. Script action 9
    * and restoreLevel clear it too.
    */
   public static boolean pendingRefresh;
   /**
    * When set, the next finishing script skips Entity.releaseHold once and clears it.
    */
   public static boolean skipRefresh;
   public static boolean dirty;

   /**
    * Bits read when a script moves an entity: bit 1 keeps its x, bit 2 keeps its y, and both
    * together stop the move. Script command 38 with actions 1 and 2 sets or clears them.
    */
   public static int controlFlags;

   /**
    * Height in pixels of the black bars at top and bottom; they are drawn while this is positive.
    */
   private static int barHeight;
   /**
    * Added to barHeight by updateGame while barHeight is not negative: -4 shrinks the bars from
    * 25, 4 grows them from 0 up to the clamp at 25.
    */
   private static int barStep;

   /**
    * Chosen by menu events 3 and 5; decides whether picking a type with event 15 starts a game or
    * goes to state 7.
    */
   private static boolean startsNewGame;
   /**
    * Level picked from the list, or -1. It is kept while a confirmation popup is open, so event
    * 109 can re-enter event 18 with the same pick.
    */
   private static int chosenLevel;
   /**
    * Level type picked in the menu, or -1; copied to levelType when a game actually starts.
    */
   static int chosenType;

   /**
    * Save record bytes; saveProgress documents the layout. Byte 29 holds the level of a mid-level
    * save, or -1 for none.
    */
   static byte[] saveData;

   // pairs of { sound id, priority }
   private static byte[][] soundPriorities;

   /**
    * Music toggle: gates ids 0–9 in playSoundChecked and channel 0 in stopSound.
    */
   public static boolean musicOn;
   /**
    * Effect toggle: gates ids 10–39 in playSoundChecked and channels 1 and 2 in stopSound.
    */
   public static boolean sfxOn;

   /**
    * First of two sound requests for this tick, or -1. onTick plays and empties both slots after
    * draining the delayed queue.
    */
   private static int queuedSoundA;
   private static boolean queuedLoopA;
   /**
    * Second request slot, filled when the first is taken.
    */
   private static int queuedSoundB;
   private static boolean queuedLoopB;

   /**
    * Three delayed sound slots, -1 marking a free one. queueDelay counts down once per tick and
    * the sound moves into a request slot when it reaches 0.
    */
   private static int[] queueIds;
   private static int[] queueDelay;
   private static boolean[] queueLoop;

   /**
    * Screen x that the effectTable decorations are placed from; they sit at y 270 plus their row
    * offset.
    */
   private static int effectOffset;
   /**
    * Decoration rows for levels 0 and 1: { anim, x offset, y offset, min, max }. min and max bound
    * the sideways swing of the rows that move.
    */
   private static int[][] effectTable;
   /**
    * Level 2 decorations: { anim, x, y } with absolute positions, drawn from sprite 24.
    */
   private static int[][] hazardTable;
   /**
    * Current swing offset of each effectTable row.
    */
   private static int[] effectFrame;
   /**
    * Swing direction of each row: 0 fixed, 1 moving right, 2 moving left.
    */
   private static int[] effectState;
   /**
    * Animated instances for the decorations, built by drawEffects on its first call and dropped by
    * unloadAll.
    */
   private static SoundManager[] effectSprites;
   /**
    * Animation shown on levels 0 and 1, built on the first paint and dropped by unloadAll.
    */
   private static SoundManager markerSprite;
   /**
    * markerSprite is drawn and stepped only while this is set; unloadAll sets it.
    */
   static boolean spriteReset;
   static int spotY;

   /**
    * Fade progress in ticks; the strength drawn is this value clamped to 15.
    */
   public static int fadeFrames;
   /**
    * 0 no fade, 2 covering (counting up), 1 fully covered and held, 3 uncovering (counting down to
    * 0).
    */
   public static int fadeMode;
   /**
    * 1 draws a darkening fill over the screen; any other value draws a shrinking circle around the
    * player.
    */
   public static int fadeType;
   /**
    * What updateGame does in state 14: 0 normal play, 2 a try was lost, 3 the level is ending.
    * restoreLevel sets it back to 0.
    */
   public static int subMode;

   /**
    * Key sequence typed with getPressedKey; completing it in state 6 or 11 flips cheatEnabled.
    */
   private static int[] cheatKeys;
   /**
    * Per debug toggle, a mask of key codes. While key 17 is held, each toggle other than 0 whose
    * mask has bit cheatLastKey set is flipped; for example 258 has bits 1 and 8 set, so key 1 or
    * key 8 selects SHOW PHY.
    */
   private static int[] cheatMasks;
   /**
    * Banner text for each toggle, by toggle id.
    */
   private static String[] cheatNames;
   /**
    * How many keys of cheatKeys have been matched in a row.
    */
   private static int cheatIndex;
   /**
    * Bit n is set while debug toggle n is on; read by isCheatOn.
    */
   private static int cheatFlags;
   public static boolean cheatEnabled;
   /**
    * Banner drawn across the top of the screen by onTick until statusTimer runs out.
    */
   private static String statusText;
   private static int statusTimer;
   /**
    * Last key code 0–15 pressed while debug keys are enabled.
    */
   private static int cheatLastKey;

   /**
    * Set at boot on matching platforms; stopSound then leaves channels 1 and 2 alone.
    */
   private static boolean deviceQuirk;
   /**
    * When set, music ids 0–9 are kept as raw bytes and loaded into SoundManager each time they
    * play.
    */
   private static boolean rawMusic;
   /**
    * Added to every sound length at boot.
    */
   private static int soundLengthExtra;

   /**
    * These per-level tables are indexed by levelIndex 0–10: map resource, objects entry in "/14",
    * tileset resource, layer bits, text entry and music id.
    */
   private static String[] mapFiles;
   private static int[] objectEntries;
   private static String[] tileFiles;
   /**
    * Bit n enables map layer n; bit 3 also makes paintGame draw layer 3 above the entities.
    */
   public static final int[] layerFlags;
   private static int[] textEntries;
   /**
    * Music id per level; id 8 is loaded at boot and kept.
    */
   private static int[] levelMusic;
   /**
    * Set by goToLevel when level 9 ends; advanceLevel and menu event 20 then treat the next step
    * as leaving the bonus level.
    */
   public static boolean bonusLevel;

   public static final int[][] tileSprites;

   /**
    * Map size in cells, read from the layer 0 header.
    */
   public  static int     mapCols;
   public  static int     mapRows;
   /**
    * Map size in pixels, at 20 pixels per cell.
    */
   public  static int     mapPixelW;
   public  static int     mapPixelH;
   /**
    * Tile bytes of map layer 0.
    */
   static byte[] mapData;
   /**
    * 0 or 1; picks which best-level field goToLevel updates and is saved at byte 7.
    */
   public static int levelType;

   public static boolean hasProgress;
   /**
    * Best finished level for levelType 0 and 1, -1 for none.
    */
   public static int bestLevelA;
   public static int bestLevelB;
   /**
    * Current level 0–10. After level 5 the game plays level 10, which counts as level 5 again when
    * it ends.
    */
   public static int levelIndex;

   /**
    * Four ints per rectangle object: left, top, right, bottom. objectIds holds their ids at the
    * same index.
    */
   static int[] objects;
   static int[] objectIds;
   private static int objectCount;

   /**
    * Object records kept for spawning, with room for 1000; null after unloadAll.
    */
   static short[][] entities;
   static int entityCount;
   /**
    * Set to 2000 by loadObjects and 0 by unloadAll.
    */
   static short entityLimit;

   /**
    * Bit n marks sprite n for loading at the sprite steps. resetObjects restores its base value,
    * and loadObjects and parseScripts widen it.
    */
   private static long spriteMask;

   /**
    * True while restarting the current level in place: resetObjects then keeps collected items and
    * counters, and restoreLevel uses the mid-level save. restoreLevel clears it.
    */
   private static boolean reloading;
   /**
    * Set by menu event 25; makes the level's spawn step restore and fade in at once instead of
    * waiting for event 27.
    */
   private static boolean firstLoad;
   /**
    * When set, the first update in state 14 that finds a runnable script steps all scripts to
    * their end.
    */
   static boolean needsPlacement;

   /**
    * 0 hidden, 1 opening, 2 shown, 3 closing.
    */
   private static int dialogState;
   /**
    * Frame of the bubble's current animation, counted up by each paint.
    */
   private static int dialogTimer;
   /**
    * Pixels of bubble text scrolled past.
    */
   private static int bubbleScroll;
   /**
    * Screen x of the speaker, or negative for a bubble centred on screen.
    */
   private static int dialogTargetX;
   private static int dialogY;
   /**
    * Text id shown in the bubble.
    */
   private static int dialogText;
   /**
    * Distance from the screen centre and edges that picks the bubble's animation set; one fifth of
    * the screen width.
    */
   private static int dialogRadius;
   // Set while a speech bubble is shown.
   public static boolean hintVisible;

   /**
    * Set once a hide has opened the pause menu; cleared when state 11 is left.
    */
   public  static boolean popupShown;
   /**
    * images[1] is built from resource "/5" at the last boot step.
    */
   private static Image[] images;
   /**
    * 59 sprite slots; the boot code lists which index ranges hold what.
    */
   public  static Sprite[] sprites;

   /**
    * Chosen by menu events 21 and 28; state 99 calls showIgpMenu when set and showPanel otherwise.
    */
   private static boolean reloadRequested;
   /**
    * True when the URL-SUPPORT property exists and is not "0"; menu event 23 then requests it.
    */
   public  static boolean hasUrl;
   private static String urlProperty;

   private static int frameCounter;
   /**
    * Frame rate shown by the FPS toggle, from the time between two ticks.
    */
   private static int fps;
   private static long lastFrameTime;

   /**
    * 0 follows the idle camera area, 1 the fire area; restoreLevel sets it from player flag 4.
    */
   public static int cameraMode;

   /**
    * Set at the start of each tick from frameMillis.
    */
   public static int timeSeconds;

   /**
    * Text ids of the 8 help pages, { title, body } each.
    */
   public static final int[][] helpPages = {{92, 93}, {94, 95}, {96, 97}, {98, 99}, {100, 101}, {102, 103},
         {104, 105}, {106, 107}};

   /**
    * The full power-up time in milliseconds, which Entity.player.powerTime counts down from.
    */
   public static final int maxPowerTime = 10000;

   static {
      startsNewGame = false;
      chosenLevel = -1;
      chosenType = -1;
      // Lower numbers win: a sound only displaces a playing one whose number is higher. Ids
      // missing from the table get -1 from soundPriority.
      soundPriorities = new byte[][]{{0, 2}, {1, 1}, {2, 2}, {3, 3}, {4, 3}, {5, 3}, {6, 3}, {7, 3}, {8, 3}, {9, 2}, {10, 7},
            {11, 8}, {12, 8}, {13, 6}, {14, 5}, {15, 7}, {16, 6}, {17, 8}, {18, 6}, {19, 7}, {20, 6}, {21, 5},
            {22, 8}, {23, 6}, {24, 6}, {25, 5}, {26, 6}, {27, 6}, {28, 6}, {29, 8}, {30, 6}, {31, 8}, {32, 5},
            {33, 6}, {34, 5}, {35, 7}, {36, 8}, {37, 8}, {38, 7}, {39, 5}};
      musicOn = true;
      sfxOn = true;
      queuedSoundA = -1;
      queuedLoopA = false;
      queuedSoundB = -1;
      queuedLoopB = false;
      queueIds = new int[3];
      queueDelay = new int[3];
      queueLoop = new boolean[3];
      effectOffset = GameLayout.halfScreenWidth;
      // The last row uses anim 0 and swings across the whole screen width, from -halfScreenWidth
      // to halfScreenWidth.
      effectTable = new int[][]{{1, -64, -32, -20, 20}, {2, 114, -27, 0, 0}, {3, 78, -34, 0, 0}, {4, -10, 30, 0, 0},
            {5, 14, -26, 0, 0}, {6, 57, -18, 0, 0}, {0, 0, 0, -GameLayout.halfScreenWidth, GameLayout.halfScreenWidth}};
      hazardTable = new int[][]{{22, -20, 216}, {22, 130, 216}, {20, 80, 235}, {20, 100, 270}, {21, 160, 245}, {21, 190, 270}};
      spriteReset = true;
      // Ten key presses in this order complete the sequence checked in onTick.
      cheatKeys = new int[]{7, 6, 7, 9, 7, 7, 15, 13, 9, 16};
      cheatMasks = new int[]{65536, 128, 258, 512, 1032, 2080, 4112, 8192, 16388, 32768};
      cheatNames = new String[]{"FAST MOVE", "SHOW RECT", "SHOW PHY", "UNLOCK LEVELS", "INVINCABILITY", "FPS",
            "LEVEL COMPLETE", "LEVEL FAILED", "NO USED", "NO USED"};
      deviceQuirk = false;
      rawMusic = true;
      soundLengthExtra = 0;
      // The tables are parallel by level. Level 9 uses "/25", objects entry 20 and text 11, while
      // level 10 uses "/24", entry 18 and text 10.
      mapFiles = new String[]{"/15", "/16", "/17", "/18", "/19", "/20", "/21", "/22", "/23", "/25", "/24"};
      objectEntries = new int[]{0, 2, 4, 6, 8, 10, 12, 14, 16, 20, 18};
      tileFiles = new String[]{"/8", "/8", "/9", "/8", "/12", "/12", "/8", "/8", "/11", "/10", "/12"};
      layerFlags = new int[]{7, 7, 7, 11, 15, 15, 11, 7, 15, 7, 15};
      textEntries = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 10};
      levelMusic = new int[]{3, 5, 6, 7, 4, 6, 7, 3, 4, 8, 6};
      tileSprites = new int[][]{{96, 97}, {98, 99}, {100, 100}, {100, 100}, {102, 103}, {104, 105}, {106, 107}, {108, 109}};
      levelType = 0;
      hasProgress = false;
      bestLevelA = -1;
      bestLevelB = -1;
      // Base sprite set for every level; resetObjects restores the same value.
      spriteMask = 6291776L;
      firstLoad = false;
      needsPlacement = false;
      dialogState = 0;
      dialogRadius = GameLayout.screenWidth / 5;
      cameraMode = 0;
   }

   /**
    * Only records the target; the switch happens at the end of the current onTick, after update
    * and paint.
    */
   private static void changeState(int newState) {
      nextState = newState;
      stateChanged = true;
   }

   /**
    * Runs one event in the current state's code, then always passes it to MenuScreen.handleEvent.
    * Events: 0 enter, 1 update, 2 paint, 3 leave, 4 hide, 5 show.
    */
   private void runState(int event) {
      switch (state) {

         // Boot: event 0 loads sounds and sets up the sprite table in one go, and the first update
         // moves on to the splash state 2.
         case 1:
            if (event == 0) {
               // On platforms whose name contains this token, every sound length gets an extra 100
               // and stopSound never stops channels 1 and 2.
               if (System.getProperty("microedition.platform").toLowerCase().indexOf("j108a") != -1) {
                  deviceQuirk = true;
                  soundLengthExtra = 100;
               }

               // Free queue slots must hold -1; the array starts at 0, which enqueueSound would
               // see as taken.
               for (int i = 0; i < queueIds.length; ++i) {
                  queueIds[i] = -1;
               }

               try {
                  // Resource "/1" is only needed during this block and is unloaded right after it.
                  loadResource("/1");
                  openResource("/0");
                  // Room for 40 sound ids, 0–39, matching the loop below and soundPriorities.
                  SoundManager.allocate(40);
                  loadResource("/3");

                  // With rawMusic, ids 0–9 are kept as raw bytes. Ids 3–7 are skipped here
                  // and read per level at the final mode-1 step; 8 and 9 stay loaded for the whole
                  // run. Ids 10–39, and every id when rawMusic is false, go through
                  // SoundManager.loadSound.
                  for (int i = 0; i < 40; ++i) {
                     if (rawMusic && i < 10) {
                        if (i >= 3 && i <= 7) {
                           continue;
                        }

                        soundData[i] = readBytes(i);
                     } else {
                        SoundManager.loadSound("/3", i);
                     }

                     // Also runs for the skipped ids. On platforms matched at boot, soundLengthExtra
                     // adds 100 to every length.
                     SoundManager.setSoundLength(i, GameLayout.soundLengths[i] + soundLengthExtra);
                  }
               } catch (Exception e) {}

               unloadResource("/1");
               clearBuffers();
               // Text loaded later is decoded as UTF-8.
               setEncoding("UTF-8");
               images = new Image[2];
               // Sprite slots: 0–48 are level sprites chosen by spriteMask bits, 49 is the
               // background of levels 0–2, 50–53 are map layers, and 56–58 come from resource
               // "/2".
               sprites = new Sprite[59];
               popupShown = false;
               Sprite.initAll();
               Sprite.setSpeed(0, 100);
               Sprite.setSpeed(1, 100);
               Platform.initPlatform(GloftMOUN.instance, GloftMOUN.display, screenWidth, screenHeight);
               new StringBuffer().append("IGP available ").append(Platform.isIgpAvailable());
               new StringBuffer().append("ZVIP available ").append(Platform.isZvipAvailable());

               try {
                  // getAppProperty returns null for a missing property; equals then throws and
                  // hasUrl ends up false.
                  urlProperty = midlet.getAppProperty("URL-SUPPORT");
                  hasUrl = !urlProperty.equals("0");
               } catch (Exception e) {
                  hasUrl = false;
               }
            }

            if (event == 1) {
               changeState(2);
            }
            break;

         // Splash: reads the save on entry, and after 5 seconds starts the boot load (mode 0) that
         // leads to state 5.
         case 2:
            if (event == 0) {
               loadProgress();
            }

            if (event == 1 && stateTime > 5000) {
               mode = 0;
               pendingState = 5;
               changeState(4);
            }

            if (event == 3) {
               // Empties slot 0 when the splash ends; the level sprite steps can fill it again.
               sprites[0] = null;
            }
            break;

         // These states have no code here; MenuScreen.handleEvent below drives them.
         case 3:
         case 5:
         case 6:
         case 8:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
            break;

         // Load screen: event 0 resets the step counter and sets stepCount from mode, and each
         // update runs one step.
         case 4:
            if (event == 0) {
               loadStarted = true;
               loadDone = false;
               loadPending = true;
               stepIndex = 0;
               switch (mode) {
                  case 0:
                     stepCount = 10;
                     break;
                  case 1:
                     stepCount = GameLayout.stageSteps;
                     break;
                  case 2:
                     stepCount = 5;
                     break;
                  default:
                     break;
               }

               // Music stops while loading.
               stopSound(0);
            }

            if (event == 3) {
               // mode 3 makes updateLoad do nothing until the next load sets a mode.
               mode = 3;
            }

            if (event == 1) {
               updateLoad();
               // All three flags must hold. A level load whose spawn step cleared loadStarted
               // stays here until menu event 27.
               if (loadPending && loadDone && loadStarted) {
                  changeState(pendingState);
                  loadPending = false;
                  pendingState = -1;
               }
            }
            break;

         // Coming from a load, starts sound 0 looping.
         case 7:
            if (event == 0) {
               if (prevState == 4) {
                  playSoundNow(0, true);
               }
            }
            break;

         case 11:
            if (event == 0) {
               // Leaving play for pause stops every channel except one still playing sound 22.
               if (prevState == 14) {
                  stopAllChannels();
               }
            }

            if (event == 3) {
               popupShown = false;
            }
            break;

         case 14:
            if (event == 0) {
               if (prevState == 4) {
                  // Only after a load: the bars start at full height and shrink away.
                  shrinkBars();
               }

               mode = 3;
               playLevelMusic();
               // Byte 8 of -1 means no current level is saved, so the level is written at once.
               if (readByte(saveData, 8) == -1) {
                  saveProgress();
               }
            }

            if (event == 1) {
               // A first play that has scripts ready runs them straight to their end once, hides
               // any bubble and clears the request.
               if (needsPlacement && hasRunnableScript()) {
                  runAllScripts();
                  hideBubble();
                  needsPlacement = false;
               }

               // A negative Entity.tries means no tries are left. For the first 5 seconds a no-tries
               // prompt shows; after that the full dialog replaces it and Entity.tries is pinned at
               // -1. Painting stops in this case.
               if (Entity.tries <= -1) {
                  if (stateTime < 5000) {
                     if (!MenuScreen.dialogActive) {
                        MenuScreen.pushNoTriesPrompt();
                     }
                  } else if (stateTime > 5000) {
                     if (MenuScreen.isNoTriesPrompt()) {
                        MenuScreen.popDialog();
                     }

                     if (!MenuScreen.dialogActive) {
                        Entity.tries = -1;
                        MenuScreen.pushDialogFull(-1, 87, 106, 107, 0);
                     }
                  }
               } else {
                  updateGame();
               }
            }

            if (event == 2 && Entity.tries > -1) {
               paintGame();
            }

            if (event == 4) {
               // A hide during play opens pause once the first frame is drawn; popupShown blocks
               // repeats until state 11 is left.
               if (firstFrameDone && !popupShown) {
                  popupShown = true;
                  changeState(11);
               }
            }
            break;

         case 15:
            if (event == 0) {
               if (prevState == 4) {
                  playSoundNow(0, true);
               }
            }
            break;

         case 19:
            if (event == 0) {
               // Level complete sound 2, played once on entry.
               playSoundNow(2, false);
            }

            if (event == 3) {
               unloadLevel();
               // Leaving the level-complete screen moves on to the next level and saves it, with
               // the best level.
               advanceLevel();
            }
            break;

         // Platform menu: event 0 maps five keys and opens either the IGP menu or a panel with
         // text 31.
         case 99:
            if (event == 0) {
               stopSound(0);
               mapKey(false, 50, 1);
               mapKey(false, 52, 3);
               mapKey(false, 54, 4);
               mapKey(false, 56, 2);
               mapKey(false, 53, 5);
               if (reloadRequested) {
                  Platform.showIgpMenu();
               } else {
                  Platform.showPanel(getString(31), 0);
               }

               reloadRequested = false;
            }

            if (event == 3) {
               playSoundNow(0, true);
            }

            if (event == 1) {
               // Held key ids become the platform's codes: 1→21, 2→32, 3→23, 4→24, 5 and 18→25,
               // 19→26, anything else 0. When Platform.canShow takes the code, state 6 follows.
               int keyCode;
               switch (getHeldKey()) {
                  case 1:
                     keyCode = 21;
                     break;
                  case 2:
                     keyCode = 32;
                     break;
                  case 3:
                     keyCode = 23;
                     break;
                  case 4:
                     keyCode = 24;
                     break;
                  default:
                     keyCode = 0;
                     break;
                  case 18:
                  case 5:
                     keyCode = 25;
                     break;
                  case 19:
                     keyCode = 26;
               }

               if (Platform.canShow(keyCode)) {
                  changeState(6);
               }
            }

            if (event == 2) {
               try {
                  // Any throwable from the overlay is swallowed so the tick goes on.
                  Platform.renderOverlay(graphics);
               } catch (Throwable e) {}
            }

            if (event == 4) {
               // Events 4 and 5 hide and show the overlay together with the canvas.
               Platform.setOverlayVisible(false);
            }

            if (event == 5) {
               Platform.setOverlayVisible(true);
            }
            break;

         default:
            break;
      }

      // Runs for every state and event, after the code above.
      MenuScreen.handleEvent(state, event);
   }

   protected final void onShow() {
      try {
         // While inactive with nothing pending, records whether sound 0 is on any channel. onTick
         // replays it, looping, when replayDelay counts down to 1.
         if (!active && pendingSound == -1) {
            for (int i = 0; i < 3; ++i) {
               int sound;
               if ((sound = SoundManager.channelSound(i)) != -1 && sound == 0) {
                  pendingSound = sound;
               }
            }
         }

         // super.onShow runs before event 5, so the state sees the canvas shown again.
         super.onShow();
         runState(5);
      } catch (Exception e) {}
   }

   protected final void onHide() {
      try {
         // Only an active canvas is hidden, so a repeated hide does nothing.
         if (active) {
            super.onHide();
            // Event 4: in play it opens pause, in state 99 it hides the overlay.
            runState(4);
            // Outside level play, the replay waits for nine decrements of replayDelay.
            if (state != 14) {
               replayDelay = 10;
            }
         }
      } catch (Exception e) {}
   }

   /**
    * Runs one load step per call, chosen by mode and stepIndex. Any exception inside a step is
    * swallowed and the step still counts, so a failed asset leaves its slot empty and loading
    * carries on.
    */
   private static void updateLoad() {
      try {
         if (mode == 0) {
            switch (stepIndex) {
               case 0:
                  // Language text, entry 0, used by the menus.
                  loadText(new StringBuffer().append("/").append(getLanguageCode(0)).toString(), 0);
                  break;
               case 1:
                  loadResource("/2");
                  break;
               case 2:
                  loadSprite(56);
                  loadSprite(57);
                  loadSprite(58);
                  break;
               case 3:
                  // The three font sprites share one character map, so this step must follow step
                  // 2.
                  short[] charMap = (short[]) loadRaw(0);
                  sprites[56].setCharMap(charMap);
                  sprites[57].setCharMap(charMap);
                  sprites[58].setCharMap(charMap);
                  break;
               case 4:
                  finishLoad();
                  break;
               case 5:
                  // loadSprite opens "/4" itself whenever another resource is loaded.
                  loadSprite(2);
                  loadSprite(1);
                  break;
               case 6:
                  loadSprite(4);
                  loadSprite(5);
                  break;
               case 7:
                  loadSprite(8);
                  break;
               case 8:
                  loadSprite(7);
                  break;
               case 9:
                  // The last boot step builds images[1] from "/5" entry 0 and sets up the platform
                  // again with the canvas.
                  loadResource("/5");
                  byte[] imageData = readBytes(0);
                  images[1] = Image.createImage(imageData, 0, imageData.length);
                  finishLoad();
                  Platform.initPlatform(GloftMOUN.instance, canvasHandle, getScreenWidth(), getScreenHeight());
                  break;
               default:
                  break;
            }
         } else if (mode == 1) {
            // Level steps in order: text, start-level sprite, tilesets, background, map layers,
            // objects and scripts, sprites, music, spawn. Objects and scripts must come before the
            // sprite steps, because they add the spriteMask bits those steps read.
            if (stepIndex == 0) {
               // Clears the entity list and resets spriteMask before anything adds to them.
               resetObjects();
               loadText(new StringBuffer().append("/").append(getLanguageCode(0)).toString(), textEntries[levelIndex]);
            } else if (stepIndex == 1) {
               mapEntry = 0;
               // Levels 0–2 use decoration sprite 23.
               if (isStartLevel(levelIndex)) {
                  loadSprite(23);
               }
            } else if (stepIndex < GameLayout.tilesetEnd) {
               loadResource(tileFiles[levelIndex]);
               // Step 2 handles layer 1 (sprite 51), step 3 layer 2, and so on; layer 0 has no
               // sprite.
               int layer = stepIndex - 1;
               // Bit n of layerFlags enables map layer n; for example, 11 (binary 1011) enables
               // layers 0, 1 and 3. The tileset resource is opened each step because loadSprite
               // for 51–53 reads from whatever resource is open.
               if ((layerFlags[levelIndex] & 1L << layer) != 0L) {
                  loadSprite(layer + 50);
               }
            } else if (stepIndex == GameLayout.tilesetEnd) {
               if (isStartLevel(levelIndex)) {
                  // Background for levels 0–2, read from "/7".
                  loadSprite(49);
               }

               SoundManager.setScreenSize(getScreenWidth(), getScreenHeight());
            } else if (stepIndex < GameLayout.mapEnd) {
               if (stepIndex == GameLayout.mapStart) {
                  loadResource(mapFiles[levelIndex]);
                  mapEntry = 0;
               }

               // mapStart handles layer 0, whose tiles become mapData.
               int layer = stepIndex - GameLayout.mapStart;
               // The map resource holds three entries per enabled layer, in layer order: tiles,
               // flags and header. A disabled layer uses none, so mapEntry only advances here.
               if ((layerFlags[levelIndex] & 1L << layer) != 0L) {
                  byte[] tileData = readBytes(mapEntry++);
                  byte[] flagData = readBytes(mapEntry++);
                  byte[] header = readBytes(mapEntry++);
                  // Layer 0 skips the pruning below, since slot 50 is never filled.
                  if (sprites[layer + 50] != null) {
                     // drop the images of modules the map never uses
                     Sprite sprite = sprites[layer + 50];
                     // Every module starts as unused; the tiles in the map then mark theirs.
                     boolean[] unused = new boolean[sprite.getModuleCount()];
                     int length = unused.length;
                     while (--length >= 0) {
                        unused[length] = true;
                     }

                     int tileCount = tileData.length;
                     if (sprite.getFrameCount() == 0) {
                        while (--tileCount >= 0) {
                           // A tile byte of -1 is an empty cell; the others are read unsigned,
                           // 0–254. When the sprite has frames, a tile names a frame, and every
                           // module in that frame counts as used.
                           if (tileData[tileCount] != -1) {
                              // Example: tile byte 0x85 reads as 133, so module 133 stays.
                              unused[tileData[tileCount] & 0xff] = false;
                           }
                        }
                     } else {
                        boolean[] usedFrames = new boolean[sprite.getFrameCount()];
                        while (--tileCount >= 0) {
                           if (tileData[tileCount] != -1) {
                              usedFrames[tileData[tileCount] & 0xff] = true;
                           }
                        }

                        int frame = sprite.getFrameCount();
                        while (--frame >= 0) {
                           if (usedFrames[frame]) {
                              for (int j = 0; j < sprite.getPieceCount(frame); j++) {
                                 unused[sprite.getPieceModule(frame, j)] = false;
                              }
                           }
                        }
                     }

                     int module = sprite.getModuleCount();
                     int palette = sprite.getPaletteCount();
                     Image[] moduleImages = null;
                     // Pruning acts only on the last palette that has images, found by searching
                     // from the highest index down.
                     while (--palette >= 0) {
                        if ((moduleImages = sprite.getImages()[palette]) != null) {
                           break;
                        }
                     }

                     // Setting the entry to null drops the image reference for each module no tile
                     // uses.
                     if (moduleImages != null) {
                        while (--module >= 0) {
                           if (unused[module]) {
                              moduleImages[module] = null;
                           }
                        }
                     }
                  }

                  // Layers 1–3 go to SoundManager for drawing; layer 0 is kept only as mapData.
                  if (layer != 0) {
                     // Layers 1 and 2 use loadCachedLayer except on level 8; layer 3 always
                     // uses loadLayer.
                     if (layer != 1 && layer != 2 || isLevel8()) {
                        SoundManager.loadLayer(layer, header, tileData, flagData, sprites[layer + 50]);
                     } else {
                        SoundManager.loadCachedLayer(layer, header, tileData, flagData, sprites[layer + 50]);
                     }
                  }

                  if (layer == 0) {
                     mapData = tileData;
                     // Header shorts at 0 and 2 give columns and rows; at 20 pixels a cell, 120
                     // columns make a map 2400 pixels wide.
                     mapCols = readShort(header, 0);
                     mapRows = readShort(header, 2);
                     mapPixelW = mapCols * 20;
                     mapPixelH = mapRows * 20;
                  }
               }
            } else if (stepIndex == GameLayout.mapEnd) {
               // Resource "/14" holds two entries per level, objects at objectEntries and scripts
               // right after, so the table steps by two.
               loadResource("/14");
               // Objects first, then scripts, then finishLoad before the sprite steps open "/4".
               loadObjects(objectEntries[levelIndex]);
               parseScripts(readBytes(objectEntries[levelIndex] + 1));
               finishLoad();
            } else if (stepIndex < GameLayout.spriteEnd) {
               if (stepIndex == GameLayout.spriteStart) {
                  loadResource("/4");
               }

               int index = stepIndex - GameLayout.spriteStart;
               // Boss levels always load sprite 34 (0x400000000 is bit 34). Each sprite step loads
               // index stepIndex - spriteStart only when its spriteMask bit is set and the slot is
               // empty.
               if (isBossLevel() && (spriteMask & 0x400000000L) == 0L) {
                  spriteMask |= 0x400000000L;
               }

               // Slots still filled from an earlier level, such as 4, 5, 7 and 8 which the unloads
               // keep, are not read again.
               if ((spriteMask & 1L << index) != 0L && sprites[index] == null) {
                  loadSprite(index);
               }
            } else if (stepIndex == GameLayout.spriteEnd) {
               finishLoad();
            } else if (stepIndex != GameLayout.spareStep) {
               if (stepIndex == GameLayout.musicStep) {
                  // Music 8 was read at boot and stays; other level music is read from "/3" here.
                  if (rawMusic && levelMusic[levelIndex] != 8) {
                     loadResource("/3");
                     soundData[levelMusic[levelIndex]] = readBytes(levelMusic[levelIndex]);
                     finishLoad();
                  }
               } else if (stepIndex == GameLayout.spawnStep) {
                  // Sprite 3 loads while state is 4, so loadSprite builds only its frames 2–5.
                  loadSprite(3);
                  spawnEntities();
                  if (firstLoad) {
                     restoreLevel();
                     fadeIn();
                     fadeOut(3);
                  } else {
                     loadStarted = false;
                     // Without firstLoad the level waits on the load screen: loadStarted is
                     // cleared and menu elements 1, 3, 4 and 5 are adjusted; menu event 27 then
                     // restores the level and lets state 4 switch.
                     MenuScreen.getElement(3).setHidden(true);
                     MenuScreen.getElement(4).setHidden(true);
                     MenuScreen.getElement(1).setLabelIndex();
                     MenuScreen item = MenuScreen.getElement(5);
                     item.markUsed();
                     item.setDefaultAction();
                  }
               }
            }
         } else if (mode == 2) {
            switch (stepIndex) {
               case 0:
                  for (int i = 0; i < 49; ++i) {
                     // Sprites 4, 5, 7 and 8 survive this unload; unloadLevel keeps the same set.
                     if (i != 5 && i != 4 && i != 8 && i != 7) {
                        unloadSprite(i);
                     }
                  }
                  break;
               case 1:
                  unloadAll();
                  break;
               case 2:
                  // Map layers 0–3 held by SoundManager.
                  for (int i = 0; i < 4; ++i) {
                     SoundManager.unload(i);
                  }
                  break;
               case 3:
                  // Background and map layer sprites.
                  for (int i = 49; i <= 53; ++i) {
                     unloadSprite(i);
                  }
                  break;
               case 4:
                  unloadSound();
                  break;
               default:
                  break;
            }
         }
      } catch (Exception e) {}

      // Once this is set stepIndex stops moving; if loadStarted is false, state 4 keeps calling
      // this method with stepIndex at stepCount.
      if (!loadDone && ++stepIndex >= stepCount) {
         loadDone = true;
      }
   }

   /**
    * Returns at once for a filled slot or for 50. Otherwise it reads the entry, builds images
    * according to the index and stores the sprite. Always returns true.
    */
   public static boolean loadSprite(int index) {
      if (sprites[index] != null) {
         return true;
      }

      String resource = "/4";
      int entry = index;
      // Map layer sprites read from whichever resource is open: 51 reads entry 0, 52 entry 1, 53
      // entry 2, or entry 1 on boss levels.
      if (index >= 50 && index <= 53) {
         if (50 == index) {
            return true;
         }

         if (isBossLevel() && index == 53) {
            entry = 1;
         } else {
            entry = index - 50 - 1;
         }
      } else {
         // Font sprites 56–58 are entries 1–3 of "/2".
         if (index >= 56 && index <= 58) {
            resource = "/2";
            entry = index - 56 + 1;
         } else if (index == 49) {
            // Background: entry 1 on level 2, entry 0 otherwise.
            resource = "/7";
            if (isLevel2()) {
               entry = 1;
            } else {
               entry = 0;
            }
         }

         // Resources are switched only when needed, so several sprites loaded from "/4" in a row
         // open it once.
         if (!resource.equals(getLoadedResource())) {
            finishLoad();
            loadResource(resource);
         }
      }

      Sprite sprite = new Sprite();
      sprite.load(readBytes(entry), 0);
      int lastPalette = sprite.paletteCount;
      boolean buildImages = false;
      boolean transform = false;
      boolean releaseColours = false;
      // By default every palette, 0 to paletteCount - 1, is processed.
      lastPalette--;
      // Bit n of each mask below selects sprite index n. Indices 2, 13 and 14 build only palette 0
      // and keep their colours. For 2, the paletteMode 4 branch further down replaces lastPalette
      // again.
      if ((0x3a710e084f6f4fL & 1L << index) != 0L) {
         buildImages = true;
         releaseColours = true;
         if (index == 14 || index == 13 || index == 2) {
            lastPalette = 0;
            releaseColours = false;
         }
      } else if ((0L & 1L << index) != 0L) {
         transform = true;
      }

      // 0x100000 is bit 20, so sprite 20 builds its images but keeps its colours.
      if (buildImages && (0x100000L & 1L << index) != 0L) {
         releaseColours = false;
      }

      int paletteMode;
      // The first matching mask decides, so a sprite in more than one mask takes the earlier mode.
      if ((0x50040400000L & 1L << index) != 0L) {
         paletteMode = 2;
      } else if ((0xba4b8e9f60b8L & 1L << index) != 0L) {
         paletteMode = 3;
      } else if ((0x200004L & 1L << index) != 0L) {
         paletteMode = 4;
      } else {
         paletteMode = 0;
      }

      if (paletteMode == 2) {
         // paletteMode 2 leaves the last palette untouched.
         --lastPalette;
      } else if (paletteMode == 4) {
         // Palettes in the first half take the colours of the second half: with 10 palettes,
         // palettes 0–4 copy 5–9.
         lastPalette = (sprite.paletteCount - 1) / 2;
      }

      for (int palette = 0; palette <= lastPalette; ++palette) {
         if (paletteMode != 0) {
            if (paletteMode == 1) {
               sprite.scalePalette(palette, 80);
            } else if (paletteMode == 2) {
               sprite.resetPalette(palette);
            } else if (paletteMode == 4) {
               sprite.copyPalette(palette, palette + (sprite.paletteCount + 1) / 2);
            } else if (paletteMode == 3) {
               // replace pure black colours with a fixed translucent colour
               int[][] colours = sprite.paletteColours[0];
               for (int c = 0; c < colours[palette].length; ++c) {
                  // The test ignores alpha, so any colour with black RGB is replaced whatever its
                  // alpha. Only the current colours are changed.
                  if ((colours[palette][c] & 0xffffff) == 0) {
                     colours[palette][c] = -1306001368;
                  }
               }
            }
         }

         if (buildImages) {
            // Every sprite without a case of its own builds all modules for each processed
            // palette.
            switch (index) {
               default:
                  sprite.buildModules(palette, 0, -1, -1);
                  break;
               case 2:
                  // In states 11 and 19 only frames 14–17, 27 and 28 of sprite 2 are built;
                  // elsewhere all its modules. Both cases build module 13.
                  if (11 != state && 19 != state) {
                     sprite.buildModules(palette, 0, -1, -1);
                  } else {
                     sprite.buildFrame(palette, 14);
                     sprite.buildFrame(palette, 15);
                     sprite.buildFrame(palette, 16);
                     sprite.buildFrame(palette, 17);
                     sprite.buildFrame(palette, 27);
                     sprite.buildFrame(palette, 28);
                  }

                  sprite.buildModule(palette, 13);
                  break;
               case 3:
                  // During a load (state 4) sprite 3 builds frames 2–5 only.
                  if (4 == state) {
                     sprite.buildFrame(palette, 2);
                     sprite.buildFrame(palette, 3);
                     sprite.buildFrame(palette, 4);
                     sprite.buildFrame(palette, 5);
                  } else {
                     sprite.buildModules(palette, 0, -1, -1);
                  }
                  break;
               case 8:
                  // Only palette 0: modules 0–67 are built with the palette as loaded, and modules
                  // 68 and up after resetPalette.
                  if (palette == 0) {
                     sprite.buildModules(palette, 0, 67, -1);
                     sprite.resetPalette(palette);
                     sprite.buildModules(palette, 68, -1, -1);
                  }
                  break;
               case 49:
                  // The background builds frames rather than modules.
                  sprite.buildFrames(palette, 0, 0);
            }
         }
      }

      if (transform) {
         if (index >= 56 && index <= 58) {
            sprite.applyTransform(0);
         } else {
            sprite.applyTransform(1);
         }
      }

      // Sprites 2, 13, 14 and 20 keep their colours; other image-building sprites release them
      // here, after their images exist.
      if (buildImages && releaseColours) {
         sprite.dropColours();
      }

      // Stored last, so an exception while building leaves the slot empty.
      sprites[index] = sprite;
      return true;
   }

   /**
    * Releases the sprite and empties the slot; an empty slot is left as it is.
    */
   public static void unloadSprite(int index) {
      if (sprites[index] != null) {
         sprites[index].release();
         sprites[index] = null;
      }
   }

   /**
    * Frees the raw bytes of the current level's music. Nothing happens without rawMusic, or when
    * the level uses music 8, which stays loaded.
    */
   private static void unloadSound() {
      if (!rawMusic) {
         return;
      }

      if (levelMusic[levelIndex] == 8) {
         return;
      }

      soundData[levelMusic[levelIndex]] = null;
   }

   /**
    * Builds the script tables from the level blob in one pass, reading each track's commands only
    * to find its length and then copying the track bytes. The argument sizes skipped here must
    * match what stepScripts reads, or the keys after them are read out of step.
    */
   private static void parseScripts(byte[] buffer) {
      int pos = 0;
      pos++;
      short count;
      // Blob layout: a byte script count. Each script has a short id, a byte track count and two
      // skipped bytes. Each track has a type byte and a spare byte, then for types 2 and 3 a short
      // at offset 2 naming the target (type 3 also adds sprite bits to spriteMask). A short key
      // count follows, then keys of short time, byte command count and commands.
      scripts = new byte[count = (short) buffer[0]][][];
      scriptIds = new short[count];
      scriptMax = new short[count];
      scriptPos = new short[count];
      scriptFlags = new byte[count];
      int length = scriptPos.length;
      for (int i = 0; i < length; i++) {
         // -1: no script has started.
         scriptPos[i] = -1;
      }

      for (int i = 0; i < count; i++) {
         short maxTime = 0;
         short id = readShort(buffer, pos);
         pos += 2;
         scriptIds[i] = id;
         byte trackCount = buffer[pos++];
         pos += 2;
         scripts[i] = new byte[trackCount][];
         for (int t = 0; t < trackCount; t++) {
            int start = pos;
            byte trackType = buffer[pos++];
            pos++;
            switch (trackType) {
               case 2:
                  // Skips the target id.
                  pos += 2;
                  break;
               case 3: {
                  short type = readShort(buffer, pos);
                  pos += 2;
                  // Sprites for the target's type join spriteMask so the sprite steps load them.
                  spriteMask |= spriteBits(type);
                  break;
               }
               default:
                  break;
            }

            short keyCount = readShort(buffer, pos);
            pos += 2;
            for (int k = 0; k < keyCount; k++) {
               short time = readShort(buffer, pos);
               pos += 2;
               if (time > maxTime) {
                  maxTime = time;
               }

               byte commandCount = buffer[pos++];
               for (int c = 0; c < commandCount; c++) {
                  // skip the arguments of each command
                  switch (buffer[pos++] & 0xff) {
                     // Sizes follow the reads in stepScripts: for example command 103 carries
                     // three shorts, 6 bytes, and commands 102, 122 and 123 carry none.
                     case 11:
                     case 12:
                     case 13:
                     case 21:
                     case 22:
                     case 23:
                     case 24:
                     case 31:
                     case 38:
                     case 41:
                     case 43:
                     case 44:
                     case 104:
                     case 121:
                     case 124:
                        pos += 4;
                        break;
                     case 32:
                     case 37:
                     case 42:
                     case 101:
                     case 125:
                        pos += 2;
                        break;
                     case 39:
                     case 103:
                        pos += 6;
                        break;
                     default:
                        break;
                  }
               }
            }

            // Bytes of this track from its type byte through its last key.
            int size = pos - start;
            // two spare bytes at the end hold the playback position
            scripts[i][t] = new byte[size + 2];
            System.arraycopy(buffer, start, scripts[i][t], 0, size);
         }

         scriptMax[i] = maxTime;
      }
   }

   /**
    * Linear search by id; returns the slot, or -1 when no script has that id.
    */
   static int findScript(int scriptId) {
      int length = scriptIds.length;
      for (int i = 0; i < length; i++) {
         if (scriptIds[i] == scriptId) {
            return i;
         }
      }

      return -1;
   }

   /**
    * True when some started, non-repeating script is still running. Null tables, before any level
    * data is parsed, count as none.
    */
   static boolean hasRunnableScript() {
      if (scriptIds == null) {
         return false;
      }

      int length = scriptIds.length;
      for (int i = 0; i < length; i++) {
         if ((scriptFlags[i] & 1) != 0 && (scriptFlags[i] & 2) == 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * The bars snap to full height and then shrink by 4 pixels each update.
    */
   private static void shrinkBars() {
      barHeight = 25;
      barStep = -4;
   }

   /**
    * Starts or restarts a script: tick 0, started bit set, and every track cursor back at its
    * first key.
    */
   static void startScript(int index) {
      byte[][] tracks = scripts[index];
      scriptPos[index] = 0;
      scriptFlags[index] |= 1;
      for (int i = 0; i < tracks.length; i++) {
         byte[] track = tracks[i];
         byte trackType = track[0];
         // Sets each track's cursor, kept in its last two bytes, to its first key. That is offset
         // 6 for type 2 and 3 tracks (type, spare byte, target id, key count) and 4 for the others.
         int start = 4;
         switch (trackType) {
            case 2:
            case 3:
               start = 6;
               break;
            default:
               break;
         }

         // The cursor is kept as a short in the last two bytes of the track.
         writeShort(track, track.length - 2, (short) start);
      }
   }

   /**
    * Steps scripts until no non-repeating one is left running, all within one call, so no frame is
    * drawn between the steps.
    */
   private static void runAllScripts() {
      inScriptLoop = true;

      while (hasRunnableScript()) {
         stepScripts();
      }

      inScriptLoop = false;
   }

   /**
    * Advances every running script by one tick. Each track is scanned from its cursor: commands on
    * a key whose time equals the tick run now, and the first key at or after the tick that moves
    * something gives the goal for movement. Returns how many non-repeating scripts were running.
    */
   private static int stepScripts() {
      int running = 0;
      int length = scriptIds.length;
      for (int i = 0; i < length; i++) {
         // Skips scripts not started (-1) or finished (-2).
         if (scriptPos[i] >= 0) {
            if ((scriptFlags[i] & 2) == 0) {
               running++;
            }

            boolean finished = true;
            byte[][] tracks = scripts[i];
            // time is this tick; the counter moves on before the tracks run.
            short time = scriptPos[i]++;
            for (int t = 0; t < tracks.length; t++) {
               byte[] track = tracks[t];
               byte trackType = track[0];
               Entity target = null;
               short targetId = -1;
               switch (trackType) {
                  case 2:
                  case 3:
                     // A type 2 or 3 track whose target is not found is skipped this tick and does
                     // not keep the script running.
                     if ((target = Entity.find(targetId = readShort(track, 2), false)) != null) {
                        break;
                     }
                     continue;
                  default:
                     break;
               }

               // Scanning starts at the saved cursor, not at the first key.
               int pos = readShort(track, track.length - 2);
               int end = track.length - 2;
               int destX = 0;
               int destY = 0;
               short destTime = -1;
               while (pos < end) {
                  short keyTime = readShort(track, pos);
                  // A key still ahead keeps the script running. When it is due on the very next
                  // tick the cursor is moved to it, so the next scan starts there.
                  if (time < keyTime) {
                     finished = false;
                     if (time + 1 == keyTime) {
                        writeShort(track, track.length - 2, (short) pos);
                     }

                     if (target != null) {
                        // The target carries flag 32768 while it has keys ahead; finishing clears
                        // it for type 2 targets.
                        target.setFlag(32768);
                     }
                  }

                  pos += 2;
                  byte commandCount = track[pos++];
                  boolean moved = false;
                  for (int c = 0; c < commandCount; c++) {
                     int command = track[pos++] & 0xff;
                     // now: the key is this tick. upcoming: the key is this tick or later, used
                     // for movement goals.
                     boolean now = keyTime == time;
                     boolean upcoming = keyTime >= time;
                     switch (command) {
                        case 11:
                        case 12:
                        case 21:
                        case 31:
                        case 41: {
                           short argX = readShort(track, pos);
                           pos += 2;
                           short argY = readShort(track, pos);
                           pos += 2;
                           if (upcoming) {
                              destX = argX;
                              destY = argY;
                              // Command 12 gives a point to centre on, so half a screen is taken
                              // off.
                              if (command == 12) {
                                 destX -= GameLayout.halfScreenWidth;
                                 destY -= GameLayout.halfScreenHeight;
                              }

                              destTime = keyTime;
                              moved = true;
                           }
                           break;
                        }
                        case 22:
                        case 42: {
                           // Bit index and value are single bytes, each followed by a spare byte.
                           // A value of 1 passes 1 to setBits, any other value passes 2.
                           int bitIndex = track[pos] & 0xff;
                           pos += 2;
                           int value = track[pos] & 0xff;
                           pos += 2;
                           if (now && target != null) {
                              target.setBits(bitIndex, 1 << (value == 1 ? 0 : 1));
                           }
                           break;
                        }
                        case 23:
                        case 43: {
                           int bits = readInt(track, pos);
                           pos += 4;
                           if (now) {
                              if ((bits & 0x800000) != 0) {
                                 // Bit 0x800000 in the data stands for flag 0x20.
                                 bits = bits & ~0x800000 | 0x20;
                              }

                              if (target != null) {
                                 target.flags |= bits;
                              }
                           }
                           break;
                        }
                        case 24:
                        case 44: {
                           int bits = readInt(track, pos);
                           pos += 4;
                           if (now) {
                              if ((bits & 0x800000) != 0) {
                                 bits = bits & ~0x800000 | 0x20;
                              }

                              target.flags &= ~bits;
                           }
                           break;
                        }
                        case 32:
                           pos += 2;
                           break;
                        case 37:
                        case 38:
                        case 39: {
                           // 37 gives 1 argument, 38 gives 2 and 39 gives 3; for example (38 - 34)
                           // % 3 + 1 = 2.
                           int argCount = (command - 34) % 3 + 1;
                           short action = -1;
                           short value = -1;
                           if (argCount >= 1) {
                              action = readShort(track, pos);
                              pos += 2;
                           }

                           if (argCount >= 2) {
                              value = readShort(track, pos);
                              pos += 2;
                           }

                           if (argCount >= 3) {
                              pos += 2;
                           }

                           if (now) {
                              if (argCount == 1) {
                                 switch (action) {
                                    case 0:
                                       fadeIn();
                                       break;
                                    case 1:
                                       fadeOut(0);
                                       break;
                                    case 2:
                                       goToLevel(true);
                                       break;
                                    case 3:
                                       barHeight = 0;
                                       barStep = 4;
                                       break;
                                    case 4:
                                       shrinkBars();
                                       break;
                                    case 5:
                                       Entity.partner.addFlags(33554432);
                                       break;
                                    case 6:
                                       Entity.partner.removeFlags(33554432);
                                       Entity.runFrame();
                                       break;
                                    case 7:
                                       Entity.partner.addFlags(33554432);
                                       Entity.player.resetAction();
                                       Entity.player.setMode(131072, 101, 0);
                                       Entity.playerShot.setFlag(16777216);
                                       Entity.player.addFlags(8);
                                       break;
                                    case 8:
                                       Entity.resetTimer();
                                       break;
                                    case 9:
                                       // Starts the timer as if one second had already passed.
                                       Entity.startTime = System.currentTimeMillis() - 1000L;
                                       Entity.player.setMode(393216, 56, 0);
                                       Entity.cameraJumpFrames = 0;
                                       pendingRefresh = false;
                                       break;
                                    case 10:
                                       Entity.player.removeFlags(67108864);
                                       break;
                                    case 11:
                                       Entity.inputLocked = false;
                                       break;
                                    case 12: {
                                       Entity next;
                                       for (Entity entity = Entity.firstEntity; entity != null; entity = next) {
                                          // next is read first so the walk carries on after
                                          // dismiss.
                                          next = entity.next;
                                          if (entity.type == 30 || entity.type == 5) {
                                             entity.dismiss();
                                          }
                                       }
                                       break;
                                    }
                                    default:
                                       break;
                                 }
                              } else if (argCount == 2) {
                                 // Two-argument actions: 0 spawns entity value; 1 and 2 set (value
                                 // 1) or clear bits 1 and 2 of controlFlags.
                                 switch (action) {
                                    case 0:
                                       Entity.spawnById(value);
                                       break;
                                    case 1:
                                       if (value == 1) {
                                          controlFlags |= 1;
                                          break;
                                       }
                                       controlFlags &= ~1;
                                       break;
                                    case 2:
                                       if (value == 1) {
                                          controlFlags |= 2;
                                          break;
                                       }
                                       controlFlags &= ~2;
                                       break;
                                    default:
                                       break;
                                 }
                              }
                           }

                           // Once a spawn key is in the past, each later tick whose scan reaches
                           // it calls Entity.holdOnSpawned.
                           if (action == 0 && argCount == 2 && time > keyTime) {
                              Entity.holdOnSpawned();
                           }
                           break;
                        }
                        case 101: {
                           short soundId = readShort(track, pos);
                           pos += 2;
                           if (now) {
                              playSoundNow(soundId, false);
                           }
                           break;
                        }
                        case 102:
                           if (now) {
                              stopSound(0);
                           }
                           break;
                        case 103: {
                           short entityId = readShort(track, pos);
                           pos += 2;
                           short op = readShort(track, pos);
                           pos += 2;
                           short arg = readShort(track, pos);
                           pos += 2;
                           Entity other;
                           if (now && (other = Entity.find(entityId, false)) != null) {
                              applyEntityOp(other, op, arg);
                           }
                           break;
                        }
                        case 104: {
                           short entityId = readShort(track, pos);
                           pos += 2;
                           short textId = readShort(track, pos);
                           pos += 2;
                           // Bubbles are not shown while runAllScripts is running.
                           if (now && !inScriptLoop) {
                              Entity speaker;
                              if ((speaker = Entity.find(entityId, false)) == null) {
                                 showBubble(-1, -1, levelTextId(textId));
                                 break;
                              }

                              // levelTextId combines the text id with the level's textEntries entry.
                              showBubble(speaker.worldX, speaker.bounds[1], levelTextId(textId));
                           }
                           break;
                        }
                        case 122:
                           if (upcoming) {
                              // Command 122 takes the current position as the goal, so the camera
                              // or entity holds still until that key.
                              if (trackType == 1) {
                                 destX = toPixel(Entity.cameraX);
                                 destY = toPixel(Entity.cameraY);
                              } else {
                                 destX = toPixel(target.x);
                                 destY = toPixel(target.y);
                              }

                              destTime = keyTime;
                              moved = true;
                           }
                           break;
                        case 123:
                           if (upcoming) {
                              target.clearFlag(32768);
                              moved = true;
                           }
                           break;
                        case 124: {
                           short op = readShort(track, pos);
                           pos += 2;
                           short arg = readShort(track, pos);
                           pos += 2;
                           if (now && target != null) {
                              applyEntityOp(target, op, arg);
                           }
                           break;
                        }
                        case 125: {
                           short which = readShort(track, pos);
                           pos += 2;
                           if (now) {
                              if (which == 0) {
                                 Entity.setCameraArea(Entity.idleArea);
                                 break;
                              }

                              if (which == 1) {
                                 Entity.setCameraArea(Entity.fireArea);
                              }
                           }
                           break;
                        }
                        default:
                           break;
                     }
                  }

                  // Keys without a movement command do not end the scan; the first one with
                  // movement does.
                  if (!moved) {
                     continue;
                  }

                  // If this movement key is now and more keys follow, the cursor moves to the
                  // following key when it is due on the next tick.
                  if (time == keyTime && pos < end) {
                     finished = false;
                     if (time + 1 == readShort(track, pos)) {
                        writeShort(track, track.length - 2, (short) pos);
                     }
                  }
                  break;
               }

               short[] shape = null;
               // A non-camera track without a live target moves the level record of targetId
               // instead.
               if (trackType != 1 && target == null) {
                  shape = Entity.findRecord(targetId);
               }

               // Positions are handled in 8-bit fixed point; camera pixels are shifted left by 8
               // to match.
               if (destTime >= 0 && (trackType == 1 || target != null || shape != null)) {
                  int currentX;
                  int currentY;
                  if (trackType == 1) {
                     currentX = Entity.cameraX << 8;
                     currentY = Entity.cameraY << 8;
                  } else if (target != null) {
                     currentX = target.x;
                     currentY = target.y;
                  } else {
                     currentX = toFixed(shape[2]);
                     currentY = toFixed(shape[3]);
                  }

                  if (destTime >= 0) {
                     int goalX = destX << 8;
                     int goalY = destY << 8;
                     int stepX;
                     int newX;
                     int newY;
                     if (destTime == time) {
                        stepX = goalX - currentX;
                        newX = goalX;
                        newY = goalY;
                     } else {
                        // move an even share of the remaining distance each tick
                        int steps = destTime - time + 1;
                        stepX = (goalX - currentX) / steps;
                        int stepY = (goalY - currentY) / steps;
                        newX = currentX + stepX;
                        newY = currentY + stepY;
                     }

                     if (trackType == 1) {
                        Entity.setCameraPos(toPixel(newX), toPixel(newY));
                        continue;
                     }

                     if (target != null) {
                        target.prevX = target.x;
                        target.prevY = target.y;
                        // Movable entities in move mode 65536 or 327680 face the way they move:
                        // flag 1 is set going left and cleared going right, and a zero step leaves
                        // it.
                        if (target.isMovable() && (target.moveMode == 65536 || target.moveMode == 327680)) {
                           if (stepX < 0) {
                              if (!target.hasFlag(1)) {
                                 target.setFlag(1);
                              }
                           } else if (stepX > 0 && target.hasFlag(1)) {
                              target.clearFlag(1);
                           }
                        }

                        if ((controlFlags & 1) != 0 && (controlFlags & 2) != 0) {
                           continue;
                        }

                        if ((controlFlags & 1) != 0) {
                           target.moveTo(target.x, newY);
                           continue;
                        }

                        if ((controlFlags & 2) != 0) {
                           target.moveTo(newX, target.y);
                           continue;
                        }

                        target.moveTo(newX, newY);
                        continue;
                     }

                     if (shape != null) {
                        // Without a live entity, the record found by findRecord gets the new
                        // position in pixels at slots 2 and 3.
                        shape[2] = (short) toPixel(newX);
                        shape[3] = (short) toPixel(newY);
                     }
                  }
               }
            }

            // finished stays true only when no track had a key ahead of this tick.
            if (finished) {
               if (scriptPos[i] >= 0) {
                  byte[][] doneTracks = scripts[i];
                  // -2 marks the script done, bit 4 records it, bit 1 is cleared, and type 2
                  // targets lose flag 32768.
                  scriptPos[i] = -2;
                  scriptFlags[i] |= 4;
                  scriptFlags[i] &= ~1;
                  int trackCount = doneTracks.length;
                  for (int t = 0; t < trackCount; t++) {
                     byte[] track;
                     switch ((track = doneTracks[t])[0]) {
                        case 2: {
                           Entity entity;
                           if ((entity = Entity.find(readShort(track, 2), false)) != null) {
                              entity.clearFlag(32768);
                           }
                           break;
                        }
                        default:
                           break;
                     }
                  }
               }

               if (pendingRefresh) {
                  Entity.resetTimer();
                  pendingRefresh = false;
               }

               // skipRefresh suppresses one Entity.releaseHold after a script finishes.
               if (skipRefresh) {
                  skipRefresh = false;
               } else {
                  Entity.releaseHold();
               }

               // Repeating scripts start over at once.
               if ((scriptFlags[i] & 2) != 0) {
                  startScript(i);
               }
            }
         }
      }

      return running;
   }

   /**
    * Entity operations for script commands 103 and 124: 0 set action, 1 toggle by arg, 2 dismiss,
    * 3 set states[0], 4 shorten the camera jump, 5 toggle flag 2048, 6 place the attached entity,
    * 7 set flag bit arg.
    */
   private static void applyEntityOp(Entity entity, short op, short arg) {
      switch (op) {
         case 0:
            // Negative args are ignored for ops 0 and 3.
            if (arg >= 0) {
               entity.setAction(arg);
            }
            break;
         case 1:
            switch (arg) {
               // arg 0 toggles flag 32768, 1 resumes or pauses by flag 2048, 2 toggles flag 16, 3
               // resumes and sets flag 256.
               case 0:
                  if (entity.hasFlag(32768)) {
                     entity.clearFlag(32768);
                  } else {
                     entity.setFlag(32768);
                  }
                  break;
               case 1:
                  if (entity.hasFlag(2048)) {
                     entity.resumeAction();
                  } else {
                     entity.pauseAction();
                  }
                  break;
               case 2:
                  if (entity.hasFlag(16)) {
                     entity.clearFlag(16);
                  } else {
                     entity.setFlag(16);
                  }
                  break;
               case 3:
                  entity.resumeAction();
                  entity.setFlag(256);
                  break;
               default:
                  break;
            }
            break;
         case 2:
            entity.dismiss();
            break;
         case 3:
            if (arg >= 0) {
               entity.states[0] = arg;
            }
            break;
         case 4:
            // Subtracts levelType plus arg from cameraJumpFrames.
            Entity.cameraJumpFrames -= levelType + arg;
            break;
         case 5:
            if (entity.testFlag(2048)) {
               entity.removeFlags(2048);
            } else {
               entity.addFlags(2048);
            }
            break;
         case 6:
            if (entity.attached == null) {
               return;
            }

            // Moves the attached entity to the current animation frame's offset from this entity,
            // with the x offset added when flag 1 is set and subtracted otherwise; an offset of
            // (10, -4) gives x + toFixed(10), y + toFixed(-4) with flag 1 set.
            int shown = entity.animator.getFrame();
            int[] frame = {entity.animator.getSprite().getOffsetX(shown), entity.animator.getSprite().getOffsetY(shown)};
            if (entity.hasFlag(1)) {
               entity.attached.moveTo(entity.x + toFixed(frame[0]), entity.y + toFixed(frame[1]));
            } else {
               entity.attached.moveTo(entity.x - toFixed(frame[0]), entity.y + toFixed(frame[1]));
            }
            break;
         case 7:
            if (!entity.testFlag(1 << arg)) {
               entity.addFlags(1 << arg);
            }
            break;
         default:
            break;
      }
   }

   public static long bitOf(int bit) {
      return 1L << bit;
   }

   /**
    * Runs the action for a menu event id from MenuScreen. Most actions only set mode and
    * pendingState and call changeState, so the work happens over the following ticks. Every id
    * except -1 ends with resetKeys.
    */
   public static void onMenuAction(int eventId) {
      if (eventId == -1) {
         return;
      }

      switch (eventId) {
         case 0:
            changeState(6);
            break;
         case 1:
            // Back: 21 goes to 23, 22 to 11, 23 to 6, and any other state to the one before.
            if (state == 21) {
               changeState(23);
            } else if (state == 22) {
               changeState(11);
            } else if (state == 23) {
               changeState(6);
            } else {
               changeState(prevState);
            }
            break;
         case 3:
            changeState(21);
            startsNewGame = true;
            break;
         case 4:
            // Continue: reloads the saved level with reloading set, so restoreLevel uses the
            // mid-level save.
            levelIndex = readByte(saveData, 8);
            reloading = true;
            pendingState = 14;
            mode = 1;
            changeState(4);
            break;
         case 5:
            changeState(21);
            startsNewGame = false;
            break;
         case 6:
            changeState(8);
            break;
         case 7:
            MenuScreen.pushDialog(-1, 74, 102);
            break;
         case 8:
            MenuScreen.pushDialog(81, 84, 103);
            break;
         case 9:
            // Channel 0 is stopped before musicOn is cleared, because stopSound ignores channel 0
            // once music is off.
            if (musicOn) {
               if (SoundManager.isPlaying(0)) {
                  stopSound(0);
               }

               musicOn = false;
               break;
            }

            musicOn = true;
            // Turning music on restarts sound 0 looping in state 8, or plays sound 2 in state 22.
            if (state == 8) {
               playSoundNow(0, true);
               break;
            }

            if (state == 22) {
               playSoundNow(2, false);
            }
            break;
         case 10:
            pendingState = 20;
            changeState(20);
            break;
         case 11:
            MenuScreen.popDialog();
            changeState(15);
            break;
         case 12:
            // In pause this asks first (event 105 confirms); on level complete it unloads and goes
            // to state 6; elsewhere it closes the dialog and goes to state 6.
            if (state == 11) {
               MenuScreen.showPopup(72, 105);
            } else if (state == 19) {
               mode = 2;
               pendingState = 6;
               changeState(4);
               MenuScreen.popDialog();
            } else {
               MenuScreen.popDialog();
               changeState(6);
            }
            break;
         case 14:
            MenuScreen.showPopup(80, 104);
            break;
         case 15:
            chosenType = MenuScreen.listScroll + MenuScreen.values[10];
            // chosenType becomes levelType if a game starts. Without startsNewGame, state 7 follows.
            // With no level in progress (byte 8 is -1) a new game starts; otherwise popup 121 asks
            // first, and event 108 confirms.
            if (!startsNewGame) {
               changeState(7);
            } else if (readByte(saveData, 8) == -1) {
               levelType = chosenType;
               levelIndex = 0;
               pendingState = 14;
               mode = 1;
               changeState(4);
            } else {
               MenuScreen.showPopup(121, 108);
            }
            break;
         case 16:
            popupShown = true;
            changeState(11);
            break;
         case 17:
            changeState(14);
            break;
         case 18:
            // chosenLevel is taken once, then reset to -1 when the level starts.
            if (chosenLevel == -1) {
               chosenLevel = MenuScreen.listScroll + MenuScreen.values[11];
            }

            // A mid-level save at byte 29 asks first with popup 122; confirming sends event 109,
            // which resets the level and comes back here.
            if (readByte(saveData, 29) != -1) {
               MenuScreen.showPopup(122, 109);
            } else {
               levelType = chosenType;
               chosenType = -1;
               reloading = false;
               Entity.triesLost = 0;
               Entity.levelsAllTaken = 0;
               // A new game starts with 3 tries, no lost tries and no mid-level save.
               Entity.tries = 3;
               writeByte(saveData, 29, (byte) -1);
               levelIndex = chosenLevel;
               pendingState = 14;
               mode = 1;
               changeState(4);
               chosenLevel = -1;
               saveProgress();
            }
            break;
         case 19:
            runAllScripts();
            hideBubble();
            Entity.releaseHold();
            break;
         case 20:
            // After the bonus level, type 0 may show text 91 before event 11, and type 1 shows
            // text 123; otherwise the next level loads and progress is saved.
            if (levelType == 0 && bonusLevel) {
               if (MenuScreen.wantsBack) {
                  MenuScreen.pushTextDialog(91, new StringBuffer().append(getString(89)).append("\n ").append(getString(91)).toString(), 11);
                  break;
               }

               onMenuAction(11);
               break;
            }

            if (levelType == 1 && bonusLevel) {
               MenuScreen.pushTextDialog(123, new StringBuffer().append(getString(89)).append("\n ").append(getString(123)).toString(), 11);
               break;
            }

            pendingState = 14;
            mode = 1;
            changeState(4);
            saveProgress();
            break;
         case 21:
            MenuScreen.popDialog();
            reloadRequested = false;
            changeState(99);
            break;
         case 22:
            // Turning effects on plays sound 22 as a sample in every state.
            if (sfxOn) {
               sfxOn = false;
               break;
            }

            sfxOn = true;
            if (state == 8) {
               playSoundNow(22, false);
               break;
            }

            playSoundNow(22, false);
            break;
         case 23:
            if (hasUrl) {
               try {
                  // Requests the URL from URL-SUPPORT; errors are ignored.
                  GloftMOUN.instance.platformRequest(urlProperty);
                  Thread.sleep(200L);
               } catch (Exception e) {}
            }
            break;
         case 24:
            changeState(22);
            break;
         case 25:
            // First play: level 0 of type 0, with firstLoad and needsPlacement set.
            firstLoad = true;
            needsPlacement = true;
            levelType = 0;
            levelIndex = 0;
            pendingState = 14;
            mode = 1;
            changeState(4);
            break;
         case 26:
            chosenType = -1;
            changeState(23);
            break;
         case 27:
            // Runs once per load: setting loadStarted both lets state 4 switch and blocks a second
            // restore.
            if (!loadStarted) {
               loadStarted = true;
               restoreLevel();
               fadeIn();
               fadeOut(3);
            }
            break;
         case 28:
            MenuScreen.popDialog();
            reloadRequested = true;
            changeState(99);
            break;
         case 101:
            MenuScreen.popDialog();
            break;
         case 102:
            // Saves, then quits.
            saveProgress();
            shutdown();
            break;
         case 103:
            // Clears progress and saves, then updates the menu and shows hint 85.
            resetProgress();
            MenuScreen.removeSlot(8, false, 4);
            MenuScreen.popDialog();
            MenuScreen.showHint(85);
            break;
         case 104:
            // Retry: restarts the level in place without a load screen, behind a fade.
            startLevel(false);
            changeState(14);
            fadeIn();
            fadeOut(3);
            MenuScreen.popDialog();
            break;
         case 105:
            goToLevel(false);
            MenuScreen.popDialog();
            break;
         case 106:
         case 107: {
            // 106 restarts the level and 107 unloads to state 6; both reset tries and the
            // mid-level marker, then write levelType to byte 7 and save the record.
            int savedType = levelType;
            resetSaveSlots();
            levelType = savedType;
            if (eventId == 107) {
               resetObjects();
               goToLevel(false);
            } else {
               startLevel(false);
               fadeIn();
               fadeOut(3);
               playLevelMusic();
            }

            writeByte(saveData, 7, (byte) levelType);
            writeRecord("Rover", saveData);
            MenuScreen.popDialog();
            break;
         }
         case 108:
            MenuScreen.popDialog();
            levelType = chosenType;
            chosenType = -1;
            // Starting over clears only the best level of the chosen type.
            if (levelType == 0) {
               bestLevelA = -1;
            } else {
               bestLevelB = -1;
            }

            resetSaveSlots();
            levelIndex = 0;
            pendingState = 14;
            mode = 1;
            changeState(4);
            saveProgress();
            break;
         case 109:
            // Resets the level state, then reruns event 18 with the kept chosenLevel.
            Entity.resetLevel();
            onMenuAction(18);
            MenuScreen.popDialog();
            break;
         case 110:
            MenuScreen.popDialog();
            // Unloads, then goes to state 24.
            mode = 2;
            pendingState = 24;
            changeState(4);
            break;
         default:
            break;
      }

      resetKeys();
   }

   public static String getText(int id) {
      return getString(id);
   }

   /**
    * Example: levelIndex 0 (textEntries 1) with offset 5 gives 1029. Offsets must stay below 1024.
    */
   private static int levelTextId(int offset) {
      return textEntries[levelIndex] << 10 | offset;
   }

   /**
    * Save layout: byte 3 is zero, 4 hasProgress, 5 and 6 the best level per levelType, 7
    * levelType, 8 the current level (-1 for none), and 9 and 10 the Entity stats. A short at 21
    * holds Entity.tries; byte 29 is written elsewhere.
    */
   static void saveProgress() {
      writeByte(saveData, 3, (byte) 0);
      writeByte(saveData, 4, (byte) (hasProgress ? 1 : 0));
      writeByte(saveData, 5, (byte) bestLevelA);
      writeByte(saveData, 6, (byte) bestLevelB);
      writeByte(saveData, 7, (byte) levelType);
      writeByte(saveData, 8, (byte) levelIndex);
      writeByte(saveData, 9, (byte) Entity.triesLost);
      writeByte(saveData, 10, (byte) Entity.levelsAllTaken);
      writeShort(saveData, 21, (short) Entity.tries);
      writeRecord("Rover", saveData);
   }

   /**
    * Moves past the finished level and saves. Normally levelIndex goes up by one; after the bonus
    * level, type 0 switches to type 1 at level 0 and type 1 keeps levelIndex.
    */
   static void advanceLevel() {
      if (!bonusLevel) {
         ++levelIndex;
      } else if (levelType == 0) {
         levelType = 1;
         levelIndex = 0;
      }

      saveProgress();
   }

   /**
    * Reads the save record into the fields. Without a record it makes a fresh 1653-byte buffer and
    * writes default progress.
    */
   private static void loadProgress() {
      if ((saveData = readRecord("Rover")) == null) {
         saveData = new byte[1653];
         resetProgress();
         return;
      }

      hasProgress = readByte(saveData, 4) == 1;
      bestLevelA = readByte(saveData, 5);
      bestLevelB = readByte(saveData, 6);
      levelType = readByte(saveData, 7);
      levelIndex = readByte(saveData, 8);
      Entity.triesLost = readByte(saveData, 9);
      Entity.levelsAllTaken = readByte(saveData, 10);
      Entity.tries = readShort(saveData, 21);
   }

   /**
    * Default progress: no best levels and no current level (-1 at byte 8), then saved.
    */
   private static void resetProgress() {
      hasProgress = false;
      bestLevelA = -1;
      bestLevelB = -1;
      levelIndex = -1;
      resetSaveSlots();
      saveProgress();
   }

   /**
    * Resets the per-run counters and clears the mid-level marker in saveData only; the record is
    * written by the callers.
    */
   static void resetSaveSlots() {
      Entity.triesLost = 0;
      Entity.levelsAllTaken = 0;
      Entity.tries = 3;
      writeByte(saveData, 29, (byte) -1);
   }

   /**
    * Linear lookup in soundPriorities; -1 for ids not listed.
    */
   private static int soundPriority(int soundId) {
      int length = soundPriorities.length;
      for (int i = 0; i < length; i++) {
         if (soundId == soundPriorities[i][0]) {
            return soundPriorities[i][1];
         }
      }

      return -1;
   }

   /**
    * A channel counts as busy when its time left is non-zero or SoundManager.isPlaying reports
    * it. A thrown exception counts as free.
    */
   private static boolean soundPlaying(int channel) {
      try {
         if (SoundManager.channelTime(channel) != 0) {
            return true;
         }

         return SoundManager.isPlaying(channel);
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Ids 0–9 are music for channel 0; ids 10–39 are effects for channels 1 and 2.
    */
   private static boolean isMusicId(int soundId) {
      if (soundId >= 0 && soundId < 10) {
         return true;
      }
      return false;
   }

   private static boolean isSfxId(int soundId) {
      if (soundId >= 10 && soundId < 40) {
         return true;
      }
      return false;
   }

   public static void playSound(int soundId) {
      playSoundNow(soundId, false);
   }

   public static void queueSound(int soundId, int delay) {
      enqueueSound(soundId, delay, false);
   }

   /**
    * Takes the first free slot; when all three are taken the sound is dropped. One is added to the
    * delay because onTick decrements before testing, so delay 1 plays on the second tick.
    */
   private static void enqueueSound(int soundId, int delay, boolean loop) {
      for (int i = 0; i < queueIds.length; ++i) {
         if (queueIds[i] == -1) {
            queueIds[i] = soundId;
            queueDelay[i] = delay + 1;
            queueLoop[i] = loop;
            return;
         }
      }
   }

   /**
    * Requests a sound for the end of this tick. A request equal to one already pending is ignored;
    * otherwise it fills a free slot or replaces the pending sound with the larger priority number.
    * Example: with 13 (6) and 17 (8) pending, a new request replaces 17.
    */
   public static void playSoundNow(int soundId, boolean loop) {
      if (soundId != queuedSoundA && soundId != queuedSoundB) {
         if (queuedSoundA == -1) {
            queuedSoundA = soundId;
            queuedLoopA = loop;
            return;
         }

         if (queuedSoundB == -1) {
            queuedSoundB = soundId;
            queuedLoopB = loop;
            return;
         }

         if (soundPriority(queuedSoundA) > soundPriority(queuedSoundB)) {
            queuedSoundA = soundId;
            queuedLoopA = loop;
            return;
         }

         queuedSoundB = soundId;
         queuedLoopB = loop;
      }
   }

   /**
    * Picks a channel and starts the sound, or drops it. Music uses channel 0 only and displaces
    * what plays there when its priority number is lower. Effects use channel 1 or 2 without
    * doubling a sound already on the other channel; with both busy, channel 1 is tested for
    * displacement first, then channel 2.
    */
   private static void playSoundChecked(int soundId, boolean loop) {
      if (isSfxId(soundId) && sfxOn || musicOn && isMusicId(soundId)) {
         try {
            if (isSfxId(soundId)) {
               // Effects never loop.
               loop = false;
            }

            int channel;
            if (isMusicId(soundId)) {
               if (!soundPlaying(0)) {
                  channel = 0;
               } else {
                  int current = SoundManager.channelSound(0);
                  if (soundPriority(soundId) < soundPriority(current)) {
                     stopSound(0);
                     channel = 0;
                  } else {
                     channel = -1;
                  }
               }
            } else {
               boolean busyFirst = soundPlaying(1);
               boolean busySecond = soundPlaying(2);
               if (!busyFirst) {
                  if (!busySecond || SoundManager.channelSound(2) != soundId) {
                     channel = 1;
                  } else {
                     channel = -1;
                  }
               } else if (!busySecond) {
                  if (!busyFirst || SoundManager.channelSound(1) != soundId) {
                     channel = 2;
                  } else {
                     channel = -1;
                  }
               } else {
                  int current = SoundManager.channelSound(1);
                  if (soundPriority(soundId) < soundPriority(current)) {
                     stopSound(1);
                     channel = 1;
                  } else {
                     int other = SoundManager.channelSound(2);
                     if (soundPriority(soundId) < soundPriority(other)) {
                        stopSound(2);
                        channel = 2;
                     } else {
                        channel = -1;
                     }
                  }
               }
            }

            if (channel != -1) {
               if (rawMusic && soundId < 10) {
                  // Raw music is loaded into SoundManager just before each play.
                  SoundManager.load(soundData[soundId], 0, soundId, true);
               }

               // A loop count of 0 repeats; 1 plays once.
               SoundManager.play(channel, soundId, loop ? 0 : 1, soundPriority(soundId));
            }
         } catch (Exception e) {}
      }
   }

   /**
    * Stops one channel, unless the toggle for that channel is off or deviceQuirk protects channels
    * 1 and 2.
    */
   private static void stopSound(int channel) {
      if (musicOn || sfxOn) {
         if (!musicOn && channel == 0) {
            return;
         }

         if (!sfxOn && channel != 0) {
            return;
         }

         try {
            if (deviceQuirk && channel != 0) {
               return;
            }

            SoundManager.stop(channel);
            // Stopping channel 0 also closes the players of sounds 0–9.
            if (rawMusic && channel == 0) {
               for (int i = 0; i < 10; ++i) {
                  SoundManager.closePlayer(i);
               }
            }
         } catch (Exception e) {}
      }
   }

   /**
    * Stops channels 0–2, except one still playing sound 22.
    */
   private static void stopAllChannels() {
      for (int channel = 0; channel < 3; ++channel) {
         int sound = SoundManager.channelSound(channel);
         if (!soundPlaying(channel) || sound != 22) {
            stopSound(channel);
         }
      }
   }

   /**
    * Draws the background and decorations of levels 0–2. The decorations are built on the first
    * call and drawn from the next call on.
    */
   static void drawEffects() {
      if (isStartLevel(levelIndex)) {
         Sprite background = sprites[49];
         // parallax scroll of the background relative to the camera
         int scroll = (background.getFrameWidth(0) - GameLayout.screenWidth) * Entity.cameraX / (mapPixelW - GameLayout.screenWidth);
         background.drawAt(graphics, 0, -scroll, 0, 0);
         if (isLevel2()) {
            // Level 2: six decorations at fixed places from hazardTable, using sprite 24.
            if (effectSprites == null) {
               effectSprites = new SoundManager[hazardTable.length];

               for (int i = 0; i < hazardTable.length; ++i) {
                  effectSprites[i] = new SoundManager();
                  effectSprites[i].setSprite(sprites[24]);
                  effectSprites[i].setAnim(hazardTable[i][0], -1);
                  effectSprites[i].setPosition(hazardTable[i][1], hazardTable[i][2]);
               }
            } else {
               for (int i = 0; i < effectSprites.length; ++i) {
                  effectSprites[i].draw();
               }
            }
         } else if (effectSprites == null) {
            effectSprites = new SoundManager[effectTable.length];
            effectFrame = new int[effectTable.length];
            effectState = new int[effectTable.length];

            for (int i = 0; i < effectTable.length; ++i) {
               // Rows with a non-zero min oscillate: the x offset moves by one per call between
               // min and max, and setMirror switches between 2 and 0 at each turn.
               if (effectTable[i][3] != 0) {
                  effectState[i] = 1;
               }

               effectSprites[i] = new SoundManager();
               effectSprites[i].setSprite(sprites[23]);
               effectSprites[i].setAnim(effectTable[i][0], -1);
               effectSprites[i].setPosition(effectOffset + effectTable[i][1], 270 + effectTable[i][2]);
            }
         } else {
            // Example for the first row (min -20, max 20): the offset climbs 1 per call to 20,
            // turns and mirrors, falls to -20, then turns back.
            for (int i = 0; i < effectTable.length; ++i) {
               if (effectState[i] != 0) {
                  if (effectState[i] == 1) {
                     ++effectFrame[i];
                     if (effectFrame[i] > effectTable[i][4]) {
                        effectFrame[i] = effectTable[i][4];
                        effectState[i] = 2;
                        effectSprites[i].setMirror(2);
                     }
                  } else if (effectState[i] == 2) {
                     --effectFrame[i];
                     if (effectFrame[i] < effectTable[i][3]) {
                        effectFrame[i] = effectTable[i][3];
                        effectState[i] = 1;
                        effectSprites[i].setMirror(0);
                     }
                  }

                  effectSprites[i].setPosition(effectOffset + effectTable[i][1] + effectFrame[i], 270 + effectTable[i][2]);
               }

               // Rows that don't swing are drawn without moving.
               effectSprites[i].draw();
            }
         }
      }
   }

   /**
    * Splits the visible map into bands around the focus rectangle and draws them normally. The
    * focus rectangle is then drawn with extra layer sprites active: sprite 53 with layer 3 when
    * drawLayer3 is set, sprites 51 and 52 with layers 1 and 2 otherwise.
    */
   private static void drawOverlay(boolean drawLayer3) {
      drawRegion(0, 0, Entity.focus.bounds[0], Entity.cameraY + GameLayout.screenHeight, drawLayer3);
      drawRegion(Entity.focus.bounds[2], 0, GameLayout.screenWidth + Entity.cameraX, Entity.cameraY + GameLayout.screenHeight, drawLayer3);
      drawRegion(Entity.focus.bounds[0], 0, Entity.focus.bounds[2], Entity.focus.bounds[1], drawLayer3);
      drawRegion(Entity.focus.bounds[0], Entity.focus.bounds[3], Entity.focus.bounds[2], Entity.cameraY + GameLayout.screenHeight, drawLayer3);
      if (drawLayer3) {
         sprites[53].setActivePalette(1);
      } else {
         sprites[51].setActivePalette(1);
         sprites[52].setActivePalette(1);
      }
      drawRegion(Entity.focus.bounds[0], Entity.focus.bounds[1], Entity.focus.bounds[2], Entity.focus.bounds[3], drawLayer3);
      if (drawLayer3) {
         sprites[53].setActivePalette(0);
      } else {
         sprites[51].setActivePalette(0);
         sprites[52].setActivePalette(0);
      }
      setClip(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
   }

   /**
    * Clips drawing to the part of a world rectangle that is on screen, then draws layer 3 or
    * layers 1 and 2 into it; empty or off-screen rectangles draw nothing. Example: camera x 100,
    * rectangle left 80 and right 160: clip x 0, width 60.
    */
   private static void drawRegion(int left, int top, int right, int bottom, boolean drawLayer3) {
      if (left < right && top < bottom && left <= Entity.cameraX + GameLayout.screenWidth && top <= Entity.cameraY + GameLayout.screenHeight && right >= Entity.cameraX && bottom >= Entity.cameraY) {
         int clipX;
         if (left < Entity.cameraX) {
            clipX = 0;
         } else {
            clipX = left - Entity.cameraX;
         }

         int clipY;
         if (top < Entity.cameraY) {
            clipY = 0;
         } else {
            clipY = top - Entity.cameraY;
         }

         int clipW;
         if (right > Entity.cameraX + GameLayout.screenWidth) {
            clipW = GameLayout.screenWidth - clipX;
         } else {
            clipW = right - Entity.cameraX - clipX;
         }

         int clipH;
         if (bottom > Entity.cameraY + GameLayout.screenHeight) {
            clipH = GameLayout.screenHeight - clipY;
         } else {
            clipH = bottom - Entity.cameraY - clipY;
         }

         setClip(clipX, clipY, clipW, clipH);
         if (drawLayer3) {
            SoundManager.drawLayer(graphics, 3);
            return;
         }

         SoundManager.drawLayer(graphics, 1);
         SoundManager.drawLayer(graphics, 2);
      }
   }

   /**
    * Draws one frame of play: background, map layers, entities, HUD, top layer, marker, fade, bars
    * and speech bubble, in that order, so later parts cover earlier ones.
    */
   private void paintGame() {
      // Background map layers and the tile debug view are drawn below the entities, layer 3
      // above them.
      setClip(0, 0, getScreenWidth(), getScreenHeight());
      if (isStartLevel(levelIndex)) {
         drawEffects();
      }

      // On level 8 with a focus entity, layers are drawn around and inside its bounds, with
      // palette 1 inside.
      if (isLevel8() && Entity.focus != null) {
         drawOverlay(false);
      } else {
         if (hasLayer1(levelIndex)) {
            SoundManager.drawLayer(graphics, 1);
         }

         if (hasLayer2(levelIndex)) {
            SoundManager.drawLayer(graphics, 2);
         }
      }

      // Debug toggle 2 shows the collision grid.
      if (isCheatOn(2)) {
         drawTileDebug();
      }

      Entity.render();
      if (Entity.hudVisible) {
         Entity.drawHud();
      }

      if (isLevel8() && Entity.focus != null) {
         drawOverlay(true);
      } else {
         // Layer 3 is drawn over the entities when bit 3 of the level's layerFlags is set.
         if ((layerFlags[levelIndex] & 8) != 0) {
            SoundManager.drawLayer(graphics, 3);
         }
      }

      if (isLevel3Or8()) {
         Entity.updateHazards();
      }

      Entity.drawOnTop();
      // When isTimerDone(0) holds, movable entities and those with flag 524288 are also drawn with
      // drawEntity above the top layer.
      if (isTimerDone(0)) {
         for (Entity entity = Entity.firstEntity; entity != null; entity = entity.next) {
            if (entity.isMovable() || entity.hasFlag(524288)) {
               entity.drawEntity();
            }
         }
      }

      // Levels 0 and 1 show an animation at the screen's right edge; it is created on the first
      // frame and drawn from the next.
      if (levelIndex == 0 || levelIndex == 1) {
         if (markerSprite == null) {
            markerSprite = new SoundManager();
            markerSprite.setSprite(sprites[22]);
            markerSprite.setAnim(0, -1);
            markerSprite.setPosition(GameLayout.screenWidth, 0);
         } else if (spriteReset) {
            markerSprite.draw();
            markerSprite.step(frameDelta);
         }
      }

      // screen transition
      if (fadeMode == 2) {
         // Entity.beginTransition runs on the first tick of a cover.
         if (fadeFrames == 0) {
            Entity.beginTransition();
         }

         if (++fadeFrames >= 15) {
            fadeFrames = 15;
            fadeMode = 1;
         }
      } else if (fadeMode == 3 && --fadeFrames <= 0) {
         fadeFrames = 0;
         fadeMode = 0;
      }

      int level;
      // Example: fadeOut(3) starts at 18, which draws as 15 until the count falls below 16.
      if ((level = fadeFrames) > 15) {
         level = 15;
      }

      if (fadeFrames > 0) {
         graphics.setClip(0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
         if (fadeType == 1) {
            // Alpha is level × 17, so 15 gives 255, fully opaque, and 5 gives 85.
            setAlphaColor(level * 17 << 24);
            fillAlpha(graphics, 0, 0, GameLayout.screenWidth, GameLayout.screenHeight);
         } else {
            // closing circle around the player
            graphics.setColor(0);
            Graphics g = graphics;
            int centerX = Entity.player.worldX - Entity.cameraX;
            int centerY = (Entity.player.bounds[1] + Entity.player.bounds[3]) / 2 - Entity.cameraY;
            // The hole starts at the screen width in radius and shrinks by 20 pixels per step.
            int radius = Math.max(GameLayout.screenWidth - level * 20, 0);
            int corner = radius * 150 >> 8;
            g.setColor(-16777216);
            // Rings from the radius outwards, repeated one pixel left and right, blacken the area
            // between the circle and its bounding square; the triangles cut the square's corners
            // and the rectangles cover everything outside the square.
            for (int r = radius; r < radius * 277 >> 8; r++) {
               g.drawArc(centerX - r, centerY - r, r << 1, r << 1, 0, 360);
            }
            for (int r = radius; r <= radius * 277 >> 8; r++) {
               g.drawArc(centerX - r - 1, centerY - r, r << 1, r << 1, 0, 360);
            }
            for (int r = radius; r <= radius * 277 >> 8; r++) {
               g.drawArc(centerX - r + 1, centerY - r, r << 1, r << 1, 0, 360);
            }
            g.fillTriangle(centerX + radius - corner, centerY - radius, centerX + radius, centerY - radius, centerX + radius, centerY - radius + corner);
            g.fillTriangle(centerX + radius - corner, centerY + radius, centerX + radius, centerY + radius, centerX + radius, centerY + radius - corner);
            g.fillTriangle(centerX - radius + corner, centerY + radius, centerX - radius, centerY + radius, centerX - radius, centerY + radius - corner);
            g.fillTriangle(centerX - radius + corner, centerY - radius, centerX - radius, centerY - radius, centerX - radius, centerY - radius + corner);
            if (centerY - radius > 0) {
               g.fillRect(0, 0, GameLayout.screenWidth, centerY - radius);
            }
            if (centerX - radius > 0) {
               g.fillRect(0, 0, centerX - radius, GameLayout.screenHeight);
            }
            if (GameLayout.screenWidth - centerX + radius > 0) {
               g.fillRect(centerX + radius, 0, GameLayout.screenWidth - centerX + radius, GameLayout.screenHeight);
            }
            if (GameLayout.screenHeight - centerY + radius > 0) {
               g.fillRect(0, centerY + radius, GameLayout.screenWidth, GameLayout.screenHeight - centerY + radius);
            }
         }
      }

      // cinematic bars
      if (barHeight > 0) {
         setColor(0);
         // After shrinkBars, barHeight goes 25, 21, ..., 1, -3 and then
         // stops changing, because updateGame steps it only while it is non-negative.
         fillRect(0, 0, getScreenWidth(), barHeight);
         fillRect(0, getScreenHeight() - barHeight, getScreenWidth(), barHeight);
      }

      // speech bubble
      if (dialogState != 0) {
         int bubbleX = GameLayout.halfScreenWidth;
         int bubbleY = dialogY;
         // Bubbles for speakers on the right half are mirrored.
         int flip = dialogTargetX <= GameLayout.halfScreenWidth ? 0 : 1;
         if (dialogTargetX >= 0) {
            bubbleX = dialogTargetX;
         }

         String text = getString(dialogText);
         Sprite bubble = sprites[8];
         int frame = dialogTimer++;
         int openAnim = 0;
         int closeAnim = 0;
         int idleAnim;
         // The anim set follows the speaker: a centred bubble (negative x) uses idle 16 and skips
         // opening; within dialogRadius of the centre uses 13–15; between that and the edge
         // margins 10–12; within dialogRadius of an edge 7–9.
         if (dialogTargetX < 0) {
            idleAnim = 16;
            dialogState = 2;
         } else if (dialogTargetX >= dialogRadius && dialogTargetX <= GameLayout.screenWidth - dialogRadius) {
            if (dialogTargetX > GameLayout.halfScreenWidth - dialogRadius && dialogTargetX < GameLayout.halfScreenWidth + dialogRadius) {
               openAnim = 13;
               closeAnim = 14;
               idleAnim = 15;
            } else {
               openAnim = 10;
               closeAnim = 11;
               idleAnim = 12;
            }
         } else {
            openAnim = 7;
            closeAnim = 8;
            idleAnim = 9;
         }

         switch (dialogState) {
            case 1:
               bubble.drawAnim(graphics, openAnim, frame, bubbleX, bubbleY, flip);
               // Opening ends on the tick the frame equals its length.
               if (bubble.getAnimLength(openAnim) == frame) {
                  dialogState = 2;
                  dialogTimer = 0;
                  return;
               }
               break;
            case 2: {
               bubble.drawAnim(graphics, idleAnim, 0, bubbleX, bubbleY, flip);
               int[] rect = new int[4];
               bubble.getFrameRect(idleAnim, 0, 0, rect, flip);
               sprites[56].setActivePalette(0);
               // Text wraps to the width of the idle frame's rectangle.
               short[] lines = sprites[56].wrapText(text, rect[2]);
               sprites[56].drawText(graphics, text, lines, bubbleX + rect[0] + (rect[2] >> 1), bubbleY + rect[1] + (rect[3] >> 1), bubbleScroll, 3, 3);
               // The arrow animation 23 loops.
               if (frame >= bubble.getAnimLength(23)) {
                  dialogTimer = 0;
                  frame = 0;
               }

               if (dialogTargetX >= 0) {
                  int arrowX;
                  // The arrow is kept 12 pixels inside the right edge.
                  if ((arrowX = bubbleX + rect[0] + (rect[2] >> 1) + 76) > GameLayout.screenWidth - 12) {
                     arrowX = GameLayout.screenWidth - 12;
                  }

                  bubble.drawAnim(graphics, 23, frame, arrowX, bubbleY + rect[1] + rect[3] + 5, 0);
               } else {
                  bubble.drawAnim(graphics, 23, frame, bubbleX + rect[0] + rect[2], bubbleY + rect[1] + rect[3] * 3 / 4 - 2, 0);
               }

               if (!isKeyHeld(5) && !isKeyHeld(11)) {
                  break;
               }

               playSoundNow(37, false);
               // bubbleScroll moves the text by 3 per tick while key 5 or 11 is held. Once it
               // reaches lines[0] the bubble closes, or vanishes at once if centred.
               if ((bubbleScroll += 3) >= lines[0]) {
                  if (dialogTargetX < 0) {
                     hideBubble();
                     return;
                  }

                  dialogState = 3;
                  dialogTimer = 0;
                  return;
               }
               break;
            }
            case 3:
               bubble.drawAnim(graphics, closeAnim, frame, bubbleX, bubbleY, flip);
               // Closing ends on its last frame.
               if (bubble.getAnimLength(closeAnim) - 1 == frame) {
                  hideBubble();
               }
               break;
            default:
               break;
         }
      }
   }

   /**
    * Starts covering the screen unless already covering or covered; an uncover in progress
    * continues from its current level.
    */
   public static void fadeIn() {
      if (fadeMode != 2 && fadeMode != 1) {
         fadeType = 1;
         fadeMode = 2;
         if (fadeFrames <= 0) {
            fadeFrames = 0;
         }
      }
   }

   /**
    * Starts uncovering only from a cover in progress or done; frames adds ticks of full cover
    * first. The common fadeIn() then fadeOut(3) pair covers at once and uncovers over 18 ticks, as
    * fadeIn sets mode 2 and fadeOut then sets 18.
    */
   public static void fadeOut(int frames) {
      if (fadeMode != 3 && fadeMode != 0) {
         fadeType = 1;
         fadeMode = 3;
         fadeFrames = frames + 15;
      }
   }

   /**
    * Runs one play update according to subMode, then moves the bars and advances timing by
    * frameDelta.
    */
   private static void updateGame() {
      if (subMode == 0) {
         if (effectSprites != null) {
            for (int i = 0; i < effectSprites.length; ++i) {
               if (effectSprites[i] != null) {
                  effectSprites[i].step(frameDelta);
               }
            }
         }

         // Scripts pause while a speech bubble is open.
         if (dialogState == 0 && hasRunnableScript()) {
            stepScripts();
         }

         Entity.prepareFrame();
         Entity.updateEntities();
         if (hasLayer1(levelIndex)) {
            SoundManager.activate(1);
         }

         if (hasLayer2(levelIndex)) {
            SoundManager.activate(2);
         }

         // View bounds in pixels from SoundManager cells 9 and 10 at 20 pixels each, sized by its
         // layout.
         Entity.viewBounds[0] = SoundManager.getCell(9) * 20;
         Entity.viewBounds[1] = SoundManager.getCell(10) * 20;
         Entity.viewBounds[2] = Entity.viewBounds[0] + SoundManager.layoutWidth();
         Entity.viewBounds[3] = Entity.viewBounds[1] + SoundManager.layoutHeight();
      } else if (subMode == 2) {
         // Entity.tries counts the tries left. While one remains the level restarts; reaching -1
         // plays sound 1 and resets stateTime for the prompt in state 14.
         if (--Entity.tries <= -1) {
            if (Entity.tries == -1) {
               playSoundNow(1, false);
               stateTime = 0;
            }
         } else {
            // Another try: restart in place, cover and uncover, and restart the level music.
            startLevel(true);
            fadeIn();
            fadeOut(3);
            playLevelMusic();
         }
      } else if (subMode == 3) {
         // Level end: entities and scripts keep running until the exit test passes.
         Entity.updateEntities();
         stepScripts();
         boolean done = false;
         // With a type 82 attached to the player, the level ends when the player leaves the area
         // on boss levels, or both player and partner are out, or the player is dead and out; with
         // anything else or nothing attached it ends at once.
         if (Entity.player.attached != null && Entity.player.attached.type == 82) {
            if (isBossLevel() && !Entity.isInside(Entity.player.bounds)) {
               done = true;
            } else if (!Entity.isInside(Entity.player.bounds) && !Entity.isInside(Entity.partner.bounds) || Entity.isPlayerDead() && !Entity.isInside(Entity.player.bounds)) {
               Entity.player.resetAction();
               Entity.partner.resetAction();
               done = true;
            }
         } else {
            done = true;
         }

         if (done) {
            goToLevel(true);
         }
      }

      // Example with barStep 4 from 0: 4, 8, ..., 24, then 28 clamps to 25.
      if (barHeight >= 0 && (barHeight += barStep) >= 25) {
         barHeight = 25;
      }

      advance(frameDelta);
   }

   public static boolean isCheatOn(int id) {
      if ((cheatFlags & 1 << id) != 0) {
         return true;
      }
      return false;
   }

   /**
    * Draws the collision grid one cell beyond the view on each side, colouring each cell by its
    * tile code, with a cross for 7 and 9 and a line for slope codes. Codes -1 and -2 get no
    * outline or number.
    */
   public static void drawTileDebug() {
      setClip(0, 0, getScreenWidth(), getScreenHeight());
      int[] view;
      (view = new int[4])[0] = Entity.cameraX;
      view[1] = Entity.cameraY;
      view[2] = Entity.cameraX + GameLayout.screenWidth;
      view[3] = Entity.cameraY + GameLayout.screenHeight;

      // Example: cameraY 95 starts at row 4, so the loop starts one row earlier, at row 3.
      for (int row = view[1] / 20 - 1; row <= view[3] / 20 + 1; ++row) {
         for (int col = view[0] / 20 - 1; col <= view[2] / 20 + 1; ++col) {
            int tile = Entity.tileAt(col, row);
            int x = col * 20 - view[0];
            int y = row * 20 - view[1];
            if (tile == 2) {
               setColor(7238005);
               fillRect(x, y, 19, 19);
            } else if (tile == 1) {
               setColor(5085420);
               fillRect(x, y, 19, 19);
            } else if (tile == 0) {
               setColor(16302859);
               fillRect(x, y, 19, 19);
            } else if (tile == 4) {
               setColor(5292405);
               fillRect(x, y, 19, 19);
            } else if (tile == 10) {
               setColor(65535);
               fillRect(x, y, 19, 19);
            } else if (tile == 8) {
               setColor(5131963);
               fillRect(x, y, 19, 19);
            } else if (tile == 9 || tile == 7) {
               setColor(16711680);
               drawLine(x + 4, y + 4, x + 20 - 4, y + 20 - 4);
               drawLine(x + 20 - 4, y + 4, x + 4, y + 20 - 4);
            } else if (tile == 11 || tile == 12 || tile == 13 || tile == 14) {
               setColor(5131963);
               fillRect(x, y, 19, 19);
               setColor(16711935);
               if (tile == 11) {
                  drawLine(x, y, x + 20, y + 10);
               } else if (tile == 12) {
                  drawLine(x, y + 10, x + 20, y + 20);
               } else if (tile == 13) {
                  drawLine(x, y + 20, x + 20, y + 10);
               } else if (tile == 14) {
                  drawLine(x, y + 10, x + 20, y);
               }
            } else if (tile == 5 || tile == 6) {
               setColor(5131963);
               fillRect(x, y, 19, 19);
               setColor(16711935);
               if (tile == 5) {
                  drawLine(x, y, x + 20, y + 20);
               } else if (tile == 6) {
                  drawLine(x + 20, y, x, y + 20);
               }
            }

            if (tile != -1 && tile != -2) {
               setColor(65280);
               drawRect(x, y, 19, 19);
               drawString(new StringBuffer().append("").append(tile).toString(), x + 10, y + 10, 3);
            }
         }
      }
   }

   /**
    * Flips a debug toggle and shows its name, with " DISABLE" when switched off. During play, 6
    * ends the level, 7 restarts it fresh, and 8 restarts it as a reload with an uncover.
    */
   private static void toggleCheat(int cheatId) {
      if (isCheatOn(cheatId)) {
         cheatFlags &= ~(1 << cheatId);
      } else {
         cheatFlags |= 1 << cheatId;
      }

      statusText = cheatNames[cheatId];
      if (!isCheatOn(cheatId)) {
         statusText = new StringBuffer().append(statusText).append(" DISABLE").toString();
      }

      if (state == 14) {
         switch (cheatId) {
            case 6:
               subMode = 3;
               break;
            case 7:
               startLevel(false);
               break;
            case 8:
               startLevel(true);
               fadeOut(0);
               break;
            default:
               break;
         }
      }

      statusTimer = Options.defaultStatusTime;
   }

   /**
    * Levels 0–2, which have a background and decorations.
    */
   private static boolean isStartLevel(int index) {
      if (index != 0 && index != 1 && index != 2) {
         return false;
      }
      return true;
   }

   /**
    * Bit 1 of layerFlags; hasLayer2 tests bit 2.
    */
   private static boolean hasLayer1(int index) {
      if ((layerFlags[index] & 2) != 0) {
         return true;
      }
      return false;
   }

   private static boolean hasLayer2(int index) {
      if ((layerFlags[index] & 4) != 0) {
         return true;
      }
      return false;
   }

   /**
    * Levels 3 and 6; they load sprite 34 and read layer sprite 53 from entry 1.
    */
   public static boolean isBossLevel() {
      if (levelIndex != 3 && levelIndex != 6) {
         return false;
      }
      return true;
   }

   public static boolean isLevel3Or8() {
      if (levelIndex != 3 && levelIndex != 8) {
         return false;
      }
      return true;
   }

   public static boolean isLevel8() {
      if (levelIndex == 8) {
         return true;
      }
      return false;
   }

   private static boolean isLevel2() {
      if (levelIndex == 2) {
         return true;
      }
      return false;
   }

   public static boolean isLevel10() {
      if (levelIndex == 10) {
         return true;
      }
      return false;
   }

   /**
    * True while the pause menu (state 11) is open or asked for: the hide event asks in state 14,
    * and the next tick still updates and paints state 14.
    */
   public static boolean isPaused() {
      return state == 11 || nextState == 11;
   }

   /**
    * Index of the rectangle with this id, or -1; the index times 4 is its start in objects.
    */
   static int findObjectIndex(int id) {
      for (int i = 0; i < objectCount; i++) {
         if (objectIds[i] == id) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Reads the level's object records in three passes: count rectangles (type 83), store them,
    * then keep every other record for spawning. Each record is a length byte n followed by n
    * shorts.
    */
   private static void loadObjects(int entry) {
      byte[] data = readBytes(entry);
      objectCount = 0;
      int length = data.length;
      short pos = 0;
      // first pass: count the rectangles (type 83)
      while (pos < length) {
         short start = pos;
         pos++;
         int size;
         short[] record = new short[size = data[start] & 0xff];
         for (int i = 0; i < size; i++) {
            record[i] = readShort(data, pos);
            pos += 2;
         }

         if (record[0] == 83) {
            objectCount++;
         }
      }

      objects = new int[objectCount << 2];
      objectIds = new int[objectCount];
      objectCount = 0;
      pos = 0;
      while (pos < length) {
         short start = pos;
         pos++;
         int size;
         short[] record = new short[size = data[start] & 0xff];
         for (int i = 0; i < size; i++) {
            record[i] = readShort(data, pos);
            pos += 2;
         }

         if (record[0] == 83) {
            objectIds[objectCount] = record[1];
            objects[objectCount << 2] = record[2];
            objects[(objectCount << 2) + 1] = record[3];
            // Width and height become right and bottom: x 40, y 60, w 100, h 20 gives 40, 60, 140,
            // 80.
            objects[(objectCount << 2) + 2] = objects[objectCount << 2] + record[4];
            objects[(objectCount << 2) + 3] = objects[(objectCount << 2) + 1] + record[5];
            objectCount++;
         }
      }

      int index = 0;
      while (index < length) {
         int size;
         short[] record = new short[size = data[index++] & 0xff];
         for (int i = 0; i < size; i++) {
            record[i] = readShort(data, index);
            index += 2;
         }

         if (record[0] != 83) {
            // Every other record is kept for spawning (resetObjects gives room for 1000), and the
            // sprites for the record's type get their spriteMask bits.
            entities[entityCount++] = record;
            short type = -1;
            int slot;
            // Entity.recordSlot gives where in this record type the item type sits, or -1 for
            // none.
            if ((slot = Entity.recordSlot(1, record[0])) != -1) {
               type = record[slot];
            }

            if (type != -1) {
               spriteMask |= spriteBits(type);
            }
         }
      }

      entityLimit = 2000;
   }

   /**
    * Bits of the sprites a type needs: its slot from ItemTable.itemTypes, plus bit 9 with slot 4
    * and bit 36 with slot 28. A slot of -1 gives no bits.
    */
   private static long spriteBits(int type) {
      byte slot = ItemTable.itemTypes[type];
      long bits = 0L;
      if (slot != -1) {
         bits = 1L << slot;
      }

      if (slot == 4) {
         bits |= 0x200L;
      } else if (slot == 28) {
         bits |= 0x1000000000L;
      }

      return bits;
   }

   /**
    * Fresh entity list and base sprite set. A reload keeps what was collected; otherwise the 400
    * taken ids and 10 counters are cleared.
    */
   private static void resetObjects() {
      entities = new short[1000][];
      entityCount = 0;
      spriteMask = 6291776L;
      if (!reloading) {
         Entity.takenCount = 0;

         for (int i = 0; i < 400; ++i) {
            Entity.takenIds[i] = 0;
         }

         for (int i = 0; i < 10; ++i) {
            Entity.counters[i] = 0;
         }

         Entity.savedCount = 0;
      }

      Entity.tileMap = null;
      Entity.trail = null;
   }

   /**
    * Drops every live entity, the references into the level and the decoration instances, so the
    * next draw rebuilds them.
    */
   private static void unloadAll() {
      Entity.dropAnimators();
      entities = null;
      entityCount = 0;
      entityLimit = 0;
      Entity.fireArea = null;
      Entity.idleArea = null;
      Entity.touchables = null;
      Entity.playerShot = null;
      Entity.clearAllEntities();
      Entity.focus = null;
      Entity.lastEntity = null;
      spotY = 0;
      effectSprites = null;
      markerSprite = null;
      spriteReset = true;
      Entity.lastSpawned = null;
   }

   /**
    * Restarts the current level in place without the load screen: drops entities, reads objects
    * and scripts again from "/14", spawns, restores and starts the bars. With reload, progress
    * within the level is kept.
    */
   private static void startLevel(boolean reload) {
      reloading = reload;
      // On first play, while counter 0 is still 0, scripts are run through on the next update.
      if (firstLoad && Entity.counters[0] == 0) {
         needsPlacement = true;
      }

      if (!reloading) {
         Entity.resetLevel();
      }

      unloadAll();
      resetObjects();
      loadResource("/14");
      loadObjects(objectEntries[levelIndex]);
      parseScripts(readBytes(objectEntries[levelIndex] + 1));
      finishLoad();
      spawnEntities();
      restoreLevel();
      Entity.cameraJumpFrames = 5;
      Entity.resetEntities();
      shrinkBars();
   }

   /**
    * Spawns the stored records; types 6 and 26 go after all others unless their slots 8 and 9 are
    * both 1. Then counts takeables and sets flag 16777216 on the player's shot.
    */
   private static void spawnEntities() {
      int[] deferred = new int[100];
      int deferredCount = 0;
      for (int i = 0; i < entityCount; i++) {
         short[] data;
         if ((data = entities[i]) != null) {
            if (data[0] != 6 && data[0] != 26) {
               Entity.spawn(data);
            } else if (data[8] == 1 && data[9] == 1) {
               Entity.spawn(data);
            } else {
               deferred[deferredCount++] = i;
            }
         }
      }

      for (int i = 0; i < deferredCount; i++) {
         short[] data;
         if ((data = entities[deferred[i]]) != null) {
            Entity.spawnLate(data);
         }
      }

      Entity.setTakeableCount(Entity.countTakeables());
      Entity.playerShot.setFlag(16777216);
   }

   /**
    * Puts entities back after spawning, applies saved progress where needed, picks the camera
    * area, and clears fade, bubble, subMode and reloading.
    */
   private static void restoreLevel() {
      Entity.restoreEntities();
      // On the same level as the mid-level save, saved entities are refreshed and those listed in
      // Entity.takenIds are deactivated, along with attachments of type 3 and of flagged type 7.
      // A different level reloads progress but keeps Entity.tries.
      if (reloading && readByte(saveData, 29) == levelIndex) {
         if (readByte(saveData, 29) == levelIndex) {
            Entity.restoreSavedPosition();

            for (int i = 0; i < Entity.takenCount; ++i) {
               Entity entity;
               if ((entity = Entity.find(Entity.takenIds[i], false)) != null) {
                  if (entity.type == 3 || entity.type == 7 && entity.testFlag(32)) {
                     entity.attached.setActive(false);
                  }

                  entity.setActive(false);
               }
            }
         }
      } else if (reloading && readByte(saveData, 29) != levelIndex) {
         // Level 10 is kept across loadProgress, since the save holds another index.
         boolean wasLevel10 = isLevel10();
         // Tries left are kept across the reload.
         int rounds = Entity.tries;
         loadProgress();
         Entity.tries = rounds;
         if (wasLevel10) {
            levelIndex = 10;
         }
      } else if (!reloading && readByte(saveData, 8) != -1) {
         boolean wasLevel10 = isLevel10();
         loadProgress();
         if (wasLevel10) {
            levelIndex = 10;
         }
      }

      if (isBossLevel()) {
         // Boss levels keep the current camera area.
         cameraMode = 0;
      } else if (Entity.player.hasFlag(4)) {
         cameraMode = 1;
         Entity.setCameraArea(Entity.fireArea);
      } else {
         cameraMode = 0;
         Entity.setCameraArea(Entity.idleArea);
      }

      // On a reload the partner joins the player unless it has flag 16.
      if (reloading && Entity.partner != null && !Entity.partner.hasFlag(16)) {
         Entity.partner.moveTo(Entity.player.x, Entity.player.y);
      }

      fadeMode = 0;
      fadeFrames = 0;
      dialogState = 0;
      hintVisible = false;
      pendingRefresh = false;
      dirty = false;
      subMode = 0;
      reloading = false;
   }

   /**
    * Unloads a finished level in one call: entities, sprites other than 4, 5, 7 and 8, map layers,
    * background and level music, the same set as an unload through state 4.
    */
   private static void unloadLevel() {
      Entity.resetEntities();
      unloadAll();

      for (int i = 0; i < 49; ++i) {
         if (i != 5 && i != 4 && i != 8 && i != 7) {
            unloadSprite(i);
         }
      }

      for (int i = 0; i < 4; ++i) {
         SoundManager.unload(i);
      }

      unloadSprite(49);

      for (int i = 0; i < 4; ++i) {
         unloadSprite(i + 50);
      }

      try {
         unloadSound();
      } catch (Exception e) {}
   }

   /**
    * Ends the level. With nextLevel, level 5 goes straight to level 10 through a load; any other
    * level records its best and opens the complete screen 19, with level 10 counted as 5, so
    * leaving state 19 moves on to 6. Without nextLevel it unloads to state 6.
    */
   private static void goToLevel(boolean nextLevel) {
      firstLoad = false;
      if (nextLevel) {
         if (levelIndex == 5) {
            unloadAll();

            for (int i = 0; i < 4; ++i) {
               SoundManager.unload(i);
            }

            for (int i = 49; i <= 53; ++i) {
               unloadSprite(i);
            }

            try {
               unloadSound();
            } catch (Exception e) {}

            levelIndex = 10;
            pendingState = 14;
            mode = 1;
            saveProgress();
            changeState(4);
            return;
         }

         if (levelIndex == 10) {
            levelIndex = 5;
         }

         if (levelType == 0 && bestLevelA < levelIndex) {
            bestLevelA = levelIndex;
         }

         if (levelType == 1 && bestLevelB < levelIndex) {
            bestLevelB = levelIndex;
         }

         if (levelIndex == 9) {
            bonusLevel = true;
         } else {
            bonusLevel = false;
         }

         changeState(19);
         // Clears the mid-level marker in saveData.
         writeByte(saveData, 29, (byte) -1);
         return;
      }

      mode = 2;
      pendingState = 6;
      changeState(4);
   }

   public static void resetHud() {
      resetTimers(0);
   }

   /**
    * Opens a bubble at a world position converted to screen coordinates; a negative x centres it
    * at half the screen height.
    */
   private static void showBubble(int worldX, int worldY, int textId) {
      if (worldX < 0) {
         dialogTargetX = worldX;
      } else {
         dialogTargetX = worldX - Entity.cameraX;
      }

      if (worldX < 0) {
         dialogY = GameLayout.screenHeight / 2;
      } else {
         dialogY = worldY - Entity.cameraY;
      }

      dialogState = 1;
      hintVisible = true;
      dialogText = textId;
      dialogTimer = 0;
      bubbleScroll = 0;
   }

   /**
    * Closes the bubble at once; does nothing when none is open.
    */
   private static void hideBubble() {
      if (dialogState == 0) {
         return;
      }

      dialogState = 0;
      hintVisible = false;
      dialogTimer = 0;
   }

   public static void playLevelMusic() {
      stopSound(0);
      // Level music is a looping id from levelMusic. It goes through the queue and starts on the
      // second tick, after channel 0 stops.
      enqueueSound(levelMusic[levelIndex], 1, true);
   }

   /**
    * Menu music is id 8, looping, started through the queue like level music.
    */
   public static void playMenuMusic() {
      stopSound(0);
      enqueueSound(8, 1, true);
   }

   public static void setCameraMode(int newMode) {
      cameraMode = newMode;
      // Entity.applyCameraMode reads the new cameraMode.
      Entity.applyCameraMode();
   }

   /**
    * Starts in boot state 1 with needsInit set, so the first onTick runs the boot entry.
    */
   GameScreen(Object app, Object appDisplay) {
      super(app, appDisplay);
      state = 1;
      prevState = -1;
      nextState = -1;
      stateChanged = false;
      needsInit = true;
      frameCount = 0;
      stateTime = 0;
   }

   /**
    * One frame: timers and housekeeping, state entry if due, debug keys, update and paint of the
    * current state, the deferred state switch, then sound requests and debug overlays.
    */
   final void onTick() {
      timeSeconds = toFixed(frameMillis) / 1000;
      if (replayDelay > 0) {
         --replayDelay;
      }

      // Replays sound 0, looping, when the delay set by a hide runs down.
      if (replayDelay == 1 && pendingSound != -1) {
         playSoundNow(pendingSound, true);
         pendingSound = -1;
      }

      if (getHeldKey() != -1) {
         lastInputTime = nowMillis;
      }

      // keep the backlight on while idle
      if (nowMillis - lastInputTime > 5000) {
         DeviceControl.setLights(0, 100);
         lastInputTime = nowMillis;
      }

      // Garbage collection at most every 15 seconds.
      if (nowMillis - lastGcTime > 15000) {
         lastGcTime = nowMillis;
         System.gc();
      }

      if (needsInit) {
         needsInit = false;
         frameCount = 0;
         stateTime = 0;
         runState(0);
      }

      int key;
      // Each press matching the next key of cheatKeys advances the match; any other press starts
      // over.
      if ((key = getPressedKey()) == cheatKeys[cheatIndex]) {
         if (++cheatIndex == cheatKeys.length) {
            cheatIndex = 0;
            // Completing the sequence flips debug keys only in states 6 and 11.
            if (state == 6 || state == 11) {
               if (!cheatEnabled) {
                  cheatEnabled = true;
                  statusText = "CHEAT ENABLE";
               } else {
                  cheatEnabled = false;
                  statusText = "CHEAT DISABLE";
               }
            }

            statusTimer = Options.defaultStatusTime;
         }
      } else if (key != -1) {
         cheatIndex = 0;
      }

      // Key 16 toggles 0; key 17 toggles each other toggle that cheatLastKey selects through
      // cheatMasks.
      if (isKeyHeld(16) && cheatEnabled) {
         toggleCheat(0);
      } else if (isKeyHeld(17) && cheatEnabled && cheatLastKey != -1) {
         for (int i = 0; i < cheatMasks.length; ++i) {
            if (i != 0 && (1 << cheatLastKey & cheatMasks[i]) != 0) {
               toggleCheat(i);
            }
         }
      }

      if (cheatEnabled && key > -1 && key < 16) {
         cheatLastKey = key;
      }

      runState(1);
      runState(2);
      // The switch comes after update and paint, so the old state gets its full tick and event 3
      // before the new one starts.
      if (stateChanged) {
         runState(3);
         stateChanged = false;
         needsInit = true;
         prevState = state;
         state = nextState;
         nextState = -1;
      }

      ++frameCount;
      stateTime += frameDelta;
      totalTime += frameDelta;

      // Due entries move into a free request slot. With both slots taken, one is replaced only
      // when the entry has a lower priority number than that slot and that slot has a higher
      // number than the other.
      for (int i = 0; i < queueIds.length; ++i) {
         if (queueIds[i] != -1) {
            --queueDelay[i];
            if (queueDelay[i] == 0) {
               if (queuedSoundA == -1) {
                  queuedSoundA = queueIds[i];
                  queuedLoopA = queueLoop[i];
                  queueIds[i] = -1;
               } else if (queuedSoundB == -1) {
                  queuedSoundB = queueIds[i];
                  queuedLoopB = queueLoop[i];
                  queueIds[i] = -1;
               } else if (soundPriority(queueIds[i]) < soundPriority(queuedSoundA) && soundPriority(queuedSoundA) > soundPriority(queuedSoundB)) {
                  queuedSoundA = queueIds[i];
                  queuedLoopA = queueLoop[i];
                  queueIds[i] = -1;
               } else if (soundPriority(queueIds[i]) < soundPriority(queuedSoundB) && soundPriority(queuedSoundA) < soundPriority(queuedSoundB)) {
                  queuedSoundB = queueIds[i];
                  queuedLoopB = queueLoop[i];
                  queueIds[i] = -1;
               }
            }
         }
      }

      // Both requests start this tick and the slots are emptied.
      if (queuedSoundA != -1 || queuedSoundB != -1) {
         if (queuedSoundA != -1) {
            playSoundChecked(queuedSoundA, queuedLoopA);
            queuedSoundA = -1;
            queuedLoopA = false;
         }

         if (queuedSoundB != -1) {
            playSoundChecked(queuedSoundB, queuedLoopB);
            queuedSoundB = -1;
            queuedLoopB = false;
         }
      }

      SoundManager.tick();
      if (isCheatOn(5)) {
         ++frameCounter;
         long now;
         if ((now = System.currentTimeMillis()) != lastFrameTime) {
            // Frames per second from the gap between two ticks, skipped when both fall in the same
            // millisecond.
            fps = (int) (1000L / (now - lastFrameTime));
         }

         lastFrameTime = now;
         if (sprites[56] != null && sprites[56].getCharMap() != null) {
            setClip(0, 0, getScreenWidth(), getScreenHeight());
            setColor(-16777216);
            fillRect(0, 0, getScreenWidth() / 3, 20);
            sprites[56].setActivePalette(1);
            sprites[56].drawText(graphics, new StringBuffer().append("FPS = ").append(fps).toString(), 1, 5, 20);
         }
      }

      if (statusText != null) {
         // An expired banner is removed and the tick ends.
         if (statusTimer <= 0) {
            statusText = null;
            return;
         }

         // The FAST MOVE banner is matched by reference, never counts down, and shows the player's
         // position.
         if (statusText != cheatNames[0]) {
            --statusTimer;
         }

         setClip(0, 0, getScreenWidth(), getScreenHeight());
         setColor(-16777216);
         fillRect(0, 0, getScreenWidth(), 20);
         sprites[56].setActivePalette(1);
         if (statusText == cheatNames[0]) {
            sprites[56].drawText(graphics, new StringBuffer().append(statusText).append(": ").append(Entity.player.worldX).append(",").append(Entity.player.worldY).toString(), 0, 0, 20);
            return;
         }

         sprites[56].drawText(graphics, statusText, 0, 0, 20);
      }
   }

}
