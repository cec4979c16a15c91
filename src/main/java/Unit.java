/*
 * Advances every active unit by one frame, walking a doubly linked unit list that starts at
 * unitListHead. For each unit it refreshes a set of static keypad flags, checks the unit's script
 * wait condition against timers, overlaps with the player or companion, or its own movement, and
 * applies the frame's action when that condition fires. It then moves the unit by its velocity,
 * scaled by Engine.timeScale, optionally runs physics or collision, clamps it into the map, and
 * recomputes its cell coordinates. Units share state through statics such as player, companion,
 * focusTarget, cameraY, bonusOffset and markerHit, and two cleanup calls run after every unit has
 * been stepped.
 */
import javax.microedition.lcdui.Image;

/**
 * Each instance is one node of the unit list, linked through nextUnit and prevUnit, while the
 * static fields hold input, camera and bookkeeping state shared by every unit.
 */
final class Unit implements GameConstants {
    public static boolean globalFlag = false;
    public static Unit selectedUnit = null;
    public static Unit targetUnit = null;
    /**
     * Fixed capacity of 20, with pendingCount giving how many leading slots are in use; the
     * released and queued arrays below follow the same array-plus-count layout.
     */
    private static Unit[] pendingUnits = new Unit[20];
    private static int pendingCount = 0;
    private static Unit[] releasedUnits = new Unit[20];
    private static int releasedCount = 0;
    private static Unit[] queuedUnits = new Unit[20];
    private static int queuedCount = 0;
    /**
     * Every row is exactly six bytes; some rows hold -1 in the second and third columns, and two
     * rows hold -1 in columns two through five, so code reading a column must allow for -1.
     */
    private static byte[][] kindTable = {{42, 7, 8, 4, 5, 7}, {0, 7, 8, 4, 5, 13}, {2, 6, 7, 4, 5, 4}, {1, 6, 7, 4, 5, 5},
            {5, 6, 7, 4, 5, 13}, {6, 6, 7, 4, 5, 10}, {80, -1, -1, 4, 5, 11}, {9, 6, 7, 4, 5, 6}, {15, 6, 7, 4, 5, 15},
            {82, -1, -1, 4, 5, 6}, {3, 6, 7, 4, 5, 5}, {12, 6, 7, 4, 5, 4}, {7, 6, 7, 4, 5, 13}, {14, 6, 7, 4, 5, 7},
            {8, 6, 7, 4, 5, 5}, {16, 6, 7, 4, 5, 6}, {79, -1, -1, 4, 5, 4}, {4, 6, 7, 4, 5, 5}, {13, 6, 7, 4, 5, 5},
            {81, -1, -1, 4, 5, 11}, {33, 6, 7, 4, 5, 7}, {10, 18, 17, 4, 5, 19}, {83, -1, -1, -1, -1, 2},
            {17, 6, 7, 4, 5, 7}, {18, 6, 7, 4, 5, 4}, {27, 6, 7, 4, 5, 10}, {78, -1, -1, 4, 5, 7}, {11, 6, 7, 4, 5, 4},
            {37, -1, -1, 4, 5, 4}, {38, 6, 7, 4, 5, 7}, {28, 6, 7, 4, 5, 5}, {25, 6, 7, 4, 5, 14}, {26, 6, 7, 4, 5, 15},
            {21, 6, 7, 4, 5, 4}, {22, 6, 7, 4, 5, 6}, {32, 6, 7, 4, 5, 9}, {23, 6, 7, 4, 5, 5}, {24, 6, 7, 4, 5, 7},
            {39, -1, -1, 4, 5, 6}, {35, 6, 7, 4, 5, 13}, {29, 6, 7, 4, 5, 7}, {31, 6, 7, 4, 5, 9}, {40, 6, 7, 4, 5, 7},
            {85, -1, -1, -1, -1, 2}, {34, 6, 7, 4, 5, 6}, {36, 6, 7, 4, 5, 11}, {30, 6, 7, 4, 5, 9},
            {41, 6, 7, 4, 5, 4}, {20, 6, 7, 4, 5, 8}, {19, 6, 7, 4, 5, 9}};
    /**
     * Holds 26 entries laid out as thirteen consecutive two-int groups; an index into it must step
     * by two to stay aligned.
     */
    private static int[] kindPairs = {1, 101, 2, 101, 21, 101, 7, 100, 11, 100, 79, 97, 4, 99, 31, 99, 24, 104, 29, 82, 23,
            102, 15, 81, 14, 81};
    /**
     * Holds 16 entries, eight two-int groups, with the same even-step alignment rule as kindPairs.
     */
    private static int[] kindWeights = {1, 101, 2, 100, 4, 102, 80, 150, 17, 50, 15, 102, 78, 150, 23, 150};
    /**
     * Ten rectangles of four ints each for both the saved and working sets; rectCount and
     * rectsValid go with them.
     */
    private static int[][] savedRects = new int[10][4];
    private static int[][] workRects = new int[10][4];
    private static boolean rectsValid = false;
    private static int rectCount;
    public static boolean lockFlag;
    public static int originX;
    public static int originY;
    private static int[] tempRect = new int[4];
    private static Unit[] nearbyUnits = new Unit[10];
    private static int nearbyCount = 0;
    static Image[] images = null;
    private static int imageIndex;
    private static int imageCount;
    private static int[][] pairRects = new int[2][4];
    public int actionKey;
    public int actionId;
    private int nextAction;
    private int prevAction;
    private int[] script;
    private int scriptPos;
    private int waitCondition;
    private int waitCounter;
    private static int lastState;
    private static int frameLimit;
    private int elapsedTicks = 0;
    /**
     * These direction codes are static and writable, but update reassigns all but keyFire to these
     * same values before each unit reads input, so a change made elsewhere lasts only until the
     * next unit is stepped.
     */
    private static int keyUpLeft = 7;
    private static int keyDownLeft = 13;
    private static int keyDownRight = 15;
    private static int keyUpRight = 9;
    private static int keyUp = 1;
    private static int keyDown = 2;
    private static int keyFire = 6;
    /**
     * Names ending in Pressed come from Engine.isKeyPressed and names ending in Held from
     * Engine.isKeyDown; all of them are recomputed for every unit that update processes.
     */
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean upHeld;
    private static boolean downHeld;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean fireHeld;
    private static boolean firePressed;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean upLeftPressed;
    private static boolean upRightPressed;
    private static boolean upLeftHeld;
    private static boolean upRightHeld;
    private static boolean downLeftHeld;
    private static boolean downRightHeld;
    private static boolean downLeftPressed;
    private static boolean downRightPressed;
    private static boolean selectReleased;
    private static boolean selectHeld;
    private int hitTimer;
    private static int shakeTimer;
    public static long lastTime;
    private static boolean initialized = false;
    private static int[][] records = new int[100][5];
    private static int recordCount;
    private static int recordIndex;
    private static int recordLimit;
    private static int[] gaugeMax = {30, 30};
    private static int[] gaugeMin = {10, 10};
    private int cooldown;
    private static int[] counters = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static Unit lastHitUnit;
    private int comboCount = 0;
    private static int[] lookup;
    public static boolean stopped = false;
    private static int stopTimer;
    private static boolean firstFrame = true;
    private static Unit heldUnit = null;
    static Unit carriedUnit = null;
    private static Unit grabbedUnit;
    private static int[] specialKinds = {14};
    private static boolean markerHit;
    private static int markerTimer;
    private static boolean allowInput = true;
    private static Unit leaderUnit = null;
    public static boolean cutscene = false;
    private static byte mode = 0;
    private static Unit spawnSource;
    private static Sprite effectSprite;
    public static Unit bossUnit;
    private static Unit ridingUnit;
    private Unit ridden;
    private static int[] viewRect = new int[4];
    private static int[] oldViewRect = new int[4];
    private int layer;
    private static Unit doorUnit;
    static int cameraX;
    static int cameraY;
    static Unit cameraTarget;
    static Unit cameraTarget2;
    private static Unit lastUnit;
    private static int bonusOffset;
    private static int scrollTimer;
    private static int scrollLimit;
    public static int[] hudValues = new int[4];
    static int[] hudTargets = new int[4];
    static int[] hudSteps = new int[4];
    private static int[] hudTimers = new int[4];
    private static int itemCount;
    private static boolean itemCollected;
    private static int bonusScore;
    private static int bonusTime;
    private static int bonusCount;
    private static int bonusLimit;
    private static int chainCount;
    private static int chainTimer;
    private static int chainMax;
    private static int killCount;
    private static int hitCount;
    private static int missCount;
    private static int stageTime;
    private static int stageLimit;
    private static boolean stageClear;
    private static boolean stageFailed;
    private static boolean bonusActive;
    private static boolean chainActive;
    private static boolean timeUp;
    private static boolean resultShown;
    private static byte[] mapData;
    private static int[] spawnX;
    private static int[] spawnY;
    private static int spawnCount;
    private static int spawnIndex;
    private static int spawnTimer;
    private static int spawnDelay;
    private static int spawnLimit;
    private static int[] spawnHistory = new int[60];
    private static Dialog dialog;
    public static short messageId;
    public static short[] messageQueue = new short[400];
    public static int messageCount;
    public static short[] messageArgs = new short[10];
    /**
     * Eighteen entries, one per index from 0 to 17.
     */
    private static int[] frameSizes = {8, 56, 25, 8, 16, 16, 4, 2, 7, 30, 14, 2, 13, 48, 33, 18, 27, 16};
    static Sprite sharedSprite;
    private int spriteId;
    private Unit nextUnit;
    private Unit prevUnit;
    private static Unit unitListHead;
    Unit owner;
    private Unit child;
    static Unit freeList;
    private static Unit freeListTail;
    int kind;
    int posX;
    int posY;
    int prevX;
    int prevY;
    int cellX;
    int cellY;
    int velX;
    int velY;
    private int deltaX;
    private int deltaY;
    private int accelX;
    private int accelY;
    int flags;
    private short[] stats;
    int[] itemSlots;
    private int[][] bounceRects;
    private int hurtTimer;
    private int activationRange;
    private int recoilX;
    private int frameTick;
    private int abilityMask;
    private long lastActionTime;
    private int experience;
    int strength;
    Sprite sprite;
    private Animation animation;
    private int animId;
    int animSpeed = 0;
    private boolean alive = true;
    public static Unit primaryUnit;
    public static Unit secondaryUnit;
    private static Unit focusTarget;
    static Sprite hudSprite;
    static Unit player;
    static Unit companion;
    public static int boundsLeft;
    public static int boundsTop;
    public static int boundsRight;
    public static int boundsBottom;
    public static int spawnLeft;
    public static int spawnTop;
    public static int spawnRight;
    public static int spawnBottom;
    public Unit attackTarget;
    private boolean boundsPending = true;
    private Unit parentUnit;
    private static Unit mainUnit;
    public static Unit lastTarget;
    private static boolean targetLocked;
    private static int[] targetKinds;
    public static Unit pickedUnit;
    private static Unit dropUnit;
    private static int[] hitRect = new int[4];
    /**
     * The two maps have ten entries each and differ only at index 6, where the alternate map holds
     * -1.
     */
    private static int[] actionMap = {-1, 13, 6, 7, 0, 10, 11, 8, -1, 9};
    private static int[] actionMapAlt = {-1, 13, 6, 7, 0, 10, -1, 8, -1, 9};
    public int[] bounds;
    private int[] targetBox;
    private int[] attackBox;
    private int[] hitBox;
    private int[] bodyBox;
    private boolean visible = true;
    private static int[] scratchRect = new int[4];
    private int lifeCount = 2;
    private static boolean paused = false;

    /** Runs one frame of script, movement and clamping for every active unit in the list. */
    static void update() {
        // In network mode the layer list is re-sorted once, before any unit of this frame moves.
        if (isNetworkMode()) {
            resortLayers();
        }
        Unit next;
        // The successor is read before the body runs, so the walk survives a unit being unlinked
        // or recycled while it is being stepped.
        for (Unit u = unitListHead; u != null; u = next) {
            next = u.nextUnit;
            // While Engine.frozen is set, only kinds 37 and 6 keep running; in every case a unit
            // needs bit 0x1000 set and bits 0x800 and 0x10 clear to be stepped.
            if ((!Engine.frozen || u.kind == 37 || u.kind == 6) && (u.flags & 0x800) == 0 && (u.flags & 0x1000) != 0
                    && (u.flags & 0x10) == 0) {
                // The position from before this frame is kept so later code can compare it with
                // the moved position.
                u.prevX = u.posX;
                u.prevY = u.posY;
                keyUpLeft = 7;
                keyDownLeft = 13;
                keyDownRight = 15;
                keyUpRight = 9;
                keyUp = 1;
                keyDown = 2;
                upPressed = Engine.isKeyPressed(keyUp);
                downPressed = Engine.isKeyPressed(keyDown);
                upHeld = Engine.isKeyDown(keyUp);
                downHeld = Engine.isKeyDown(keyDown);
                fireHeld = Engine.isKeyDown(keyFire);
                firePressed = Engine.isKeyPressed(keyFire);
                upLeftPressed = Engine.isKeyPressed(keyUpLeft);
                upRightPressed = Engine.isKeyPressed(keyUpRight);
                // A diagonal counts as held either through its own key or through the pair of
                // plain keys; for example, codes 3 and 1 both down make upLeftHeld true even when
                // code 7 is up. The diagonal Pressed flags check only the dedicated key.
                upLeftHeld = Engine.isKeyDown(keyUpLeft) || Engine.isKeyDown(3) && Engine.isKeyDown(1);
                upRightHeld = Engine.isKeyDown(keyUpRight) || Engine.isKeyDown(4) && Engine.isKeyDown(1);
                leftHeld = Engine.isKeyDown(3);
                rightHeld = Engine.isKeyDown(4);
                leftPressed = Engine.isKeyPressed(3);
                rightPressed = Engine.isKeyPressed(4);
                selectReleased = Engine.isKeyReleased(5);
                selectHeld = Engine.isKeyDown(5);
                downLeftHeld = Engine.isKeyDown(keyDownLeft) || Engine.isKeyDown(3) && Engine.isKeyDown(2);
                downRightHeld = Engine.isKeyDown(keyDownRight) || Engine.isKeyDown(4) && Engine.isKeyDown(2);
                downLeftPressed = Engine.isKeyPressed(keyDownLeft);
                downRightPressed = Engine.isKeyPressed(keyDownRight);
                Unit current = u;
                // The blocked state is sampled once, before the script step, and every trigger
                // check below uses that same value.
                boolean blocked = u.isBlocked();
                // The wait value is snapshotted here, and the checks below mix this snapshot with
                // the live field, which matters when a call during this frame changes
                // waitCondition.
                int condition = current.waitCondition;
                boolean triggered = false;
                run: {
                    // A unit with no script, or with a negative scriptPos, only runs
                    // updateByType.
                    if (current.scriptPos >= 0 && current.script != null) {
                        // For waits from -9998 to -1 the counter runs down by one on each blocked
                        // frame; for any other wait it runs up by Engine.tickStep, and
                        // elapsedTicks counts the frame.
                        if (condition < 0 && current.waitCondition > -9999 && current.waitCondition != -10001) {
                            if (blocked && current.waitCondition > -9999) {
                                current.waitCounter--;
                            }
                        } else {
                            current.waitCounter += Engine.tickStep;
                            current.elapsedTicks++;
                        }
                        // Slot 6 of the current script frame holds the frame's flag bits; without
                        // bit 0x200 a blocked unit is forced to frame 0 every frame it stays
                        // blocked.
                        if (blocked && (current.script[current.scriptPos + 6] & 0x200) == 0) {
                            current.selectFrame(0, false);
                        }
                        // Negative wait values below -9999 are special trigger conditions
                        if ((current.script[current.scriptPos + 6] & 0x800) != 0) {
                            // Bit 0x800 in the frame flags overrides every other rule: the frame
                            // fires whenever the live wait value differs from Engine.sentinelCode.
                            triggered = current.waitCondition != Engine.sentinelCode;
                        } else if (condition == -10000) {
                            // Wait -10000 fires on exactly the frames the unit is blocked.
                            triggered = blocked;
                        } else if (condition != -10001 && current.waitCondition > -9999) {
                            // A non-negative wait fires once the counter reaches it, for example
                            // after the counter climbs to 12 for a wait of 12; bit 0x4000 also
                            // requires the unit to be blocked. A negative wait fires when the
                            // falling counter gets down to it, so from 0 a wait of -3 needs three
                            // blocked frames.
                            if (condition >= 0) {
                                if (current.waitCounter >= condition) {
                                    triggered = true;
                                    if ((current.script[current.scriptPos + 6] & 0x4000) != 0) {
                                        triggered = blocked;
                                    }
                                }
                            } else if (current.waitCounter <= condition) {
                                triggered = true;
                            }
                        } else if (current.waitCondition == -10003) {
                            // Wait -10003 fires on overlap with the player, using targetBox in
                            // network mode and bounds otherwise; in edit mode the player must also
                            // have a zero hurtTimer and an actionId outside 200 to 203.
                            if (isNetworkMode()) {
                                if (boxesOverlap(current.bounds, player.targetBox)) {
                                    triggered = true;
                                }
                            } else if (boxesOverlap(current.bounds, player.bounds)) {
                                if (Engine.isEditMode()) {
                                    if (player.hurtTimer == 0 && player.actionId != 203 && player.actionId != 200
                                            && player.actionId != 201 && player.actionId != 202) {
                                        triggered = true;
                                    }
                                } else {
                                    triggered = true;
                                }
                            }
                        } else if (current.waitCondition == -10004) {
                            // Wait -10004 is the inverse and fires when there is no overlap; in
                            // edit mode the box compared is focusTarget's bounds rather than the
                            // player's.
                            if (Engine.isEditMode()) {
                                if (!boxesOverlap(current.bounds, focusTarget.bounds)) {
                                    triggered = true;
                                }
                            } else if (isNetworkMode()) {
                                if (!boxesOverlap(current.bounds, player.targetBox)) {
                                    triggered = true;
                                }
                            } else if (!boxesOverlap(current.bounds, player.bounds)) {
                                triggered = true;
                            }
                        } else if (current.waitCondition == -10015) {
                            // Wait -10015 fires on overlap with companion's bounds.
                            if (boxesOverlap(current.bounds, companion.bounds)) {
                                triggered = true;
                            }
                        } else if (current.waitCondition == -10017) {
                            // Wait -10017 fires when the player's attackBox overlaps the unit, or
                            // when the bodies overlap while the attackBox's first and third
                            // entries differ.
                            if (boxesOverlap(current.bounds, player.attackBox)
                                    || boxesOverlap(current.bounds, player.bounds) && player.attackBox[0] != player.attackBox[2]) {
                                triggered = true;
                            }
                        } else if (current.waitCondition == -10009) {
                            // Wait -10009 fires once vertical velocity is zero or positive.
                            if (current.velY >= 0) {
                                triggered = true;
                            }
                        } else if (current.waitCondition == -10006) {
                            // Wait -10006 compares the cell row with cameraY; for example, cameraY
                            // 100 and cellY 90 give -10, which is inside both limits, so the wait
                            // does not fire. cellY is from the previous frame, because it is only
                            // recomputed further down.
                            if (current.cellY - cameraY >= GameConstants.SCREEN_HEIGHT || current.cellY - cameraY <= -160) {
                                triggered = true;
                            }
                        } else if (current.waitCondition == -10018) {
                            // Wait -10018 fires when isTouching reports contact.
                            if (current.isTouching()) {
                                triggered = true;
                            }
                        } else if (current.waitCondition == -10002) {
                            // Wait -10002 calls moveAndCollide as part of its check, so such a
                            // unit can collide twice in one frame if the ground step below also
                            // runs.
                            current.moveAndCollide(true);
                            if (current.isHit()) {
                                triggered = true;
                            }
                        } else if (current.waitCondition == -10019 && current.attackTarget != null
                                && current.attackTarget.kind == 36 && current.attackTarget.actionId != 1000) {
                            triggered = true;
                        }
                        // If bit 1 of the frame flags is clear, updateByType runs first;
                        // should that move scriptPos to another frame, the trigger worked out for
                        // the old frame is dropped and the unit goes straight to movement.
                        int oldPos = current.scriptPos;
                        int frameFlags;
                        if (((frameFlags = current.script[current.scriptPos + 6]) & 1) == 0) {
                            current.updateByType();
                            if (oldPos != current.scriptPos) {
                                break run;
                            }
                        }
                        if (triggered) {
                            // A triggered frame with bit 4 flips facing; with bit 8 it passes
                            // nextAction to applyEffect with option bits 0x30000000, otherwise it
                            // passes action -1 and options 0.
                            if ((frameFlags & 4) != 0) {
                                current.setFacing(!current.isFacingLeft());
                            }
                            int frameArg = current.script[current.scriptPos + 2];
                            // actionKey is read before applyEffect runs, so the comparison below
                            // uses the value from before the effect.
                            int key = current.actionKey;
                            int action = -1;
                            int options = 0;
                            if ((frameFlags & 8) != 0) {
                                action = current.nextAction;
                                options = 0x30000000;
                            }
                            // handleStatusFlags runs only when applyEffect returns true, the
                            // earlier key matches 43646976, and slot 2 of the frame is odd.
                            if (current.applyEffect(action, options) && key == 43646976 && (frameArg & 1) != 0) {
                                current.handleStatusFlags(0);
                            }
                        }
                    } else {
                        current.updateByType();
                    }
                }
                // Movement is applied after the script step, so an action chosen this frame
                // changes velocity in time for this same frame's move.
                u.posX += Engine.scaleDelta(u.velX, Engine.timeScale);
                if (Engine.isEditMode() && (u.flags & 0x100000) == 0) {
                    // In edit mode, units without bit 0x100000 fall by bonusOffset on top of their
                    // own vertical velocity.
                    u.posY += Engine.scaleDelta(u.velY + bonusOffset, Engine.timeScale);
                } else {
                    u.posY += Engine.scaleDelta(u.velY, Engine.timeScale);
                }
                // stepPhysics runs only for units with bit 4 that are either the player outside
                // action 6 or of kind 4.
                if (!Engine.isPaused(0) && (u.flags & 4) != 0 && (u == player && u.actionId != 6 || u.kind == 4)) {
                    u.stepPhysics();
                }
                // Grounded units without bit 4 collide here, unless mainUnit exists and reports
                // flag 2.
                if (!Engine.isPaused(0) && u.isOnGround() && (u.flags & 4) == 0 && (mainUnit == null || !mainUnit.hasFlag(2))) {
                    u.moveAndCollide(true);
                }
                // Keep the unit inside the map
                if ((u.isOnGround() || u.isFalling()) && player.actionId != 57) {
                    if (u.posX < 0) {
                        u.posX = 0;
                    } else if (u.posX > Engine.mapCols << 8) {
                        u.posX = Engine.mapCols << 8;
                    }
                    if (u.posY < 0) {
                        u.posY = 0;
                    } else if (u.posY > Engine.mapRows << 8) {
                        u.posY = Engine.mapRows << 8;
                    }
                }
                if (Engine.isEditMode()) {
                    // deltaX is added after the clamp, so this frame's shift is not clamped.
                    u.posX += Engine.scaleDelta(u.deltaX, Engine.timeScale);
                }
                // Cell coordinates are recomputed only after every position change of the frame,
                // and applyMotion then sees the updated cells.
                u.cellX = Engine.toCell(u.posX);
                u.cellY = Engine.toCell(u.posY);
                u.applyMotion();
                // The cooldown drops by one per stepped frame and stops at zero.
                if (u.cooldown > 0) {
                    u.cooldown--;
                }
                // markerHit is set when a kind 18 unit overlaps the player's attack target during
                // player action 48; it is never cleared in this method.
                if (u.kind == 18 && player.actionId == 48 && player.attackTarget != null
                        && boxesOverlap(u.bounds, player.attackTarget.bounds)) {
                    markerHit = true;
                }
            }
        }
        // Both cleanups run after the walk, even when no unit was stepped.
        clearPending();
        clearActive();
    }
}
