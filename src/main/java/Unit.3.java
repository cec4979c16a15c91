/*
 * Runs one frame of behaviour for every game object, all of which share this single Unit class.
 * Each instance holds a fixed-point position (posX/posY) and a pixel position (x/y), velocities, a
 * flag word, a per-type attributes table and pixel rectangles (bounds, hitBounds). Static fields
 * hold state the units share: the linked list of units, the player, partner and companion
 * references, key states, the camera row and the active zone. updateByType switches on type and
 * either runs logic inline or hands off to a per-type update method. Units affect each other
 * through rectangle overlap tests and shared references such as carrier, linked, focusUnit,
 * currentZone and switchTarget.
 */
import javax.microedition.lcdui.Image;

final class Unit implements GameConstants {
    private static Unit[] unitPool = new Unit[20];
    private static Unit[] pendingUnits = new Unit[20];
    private static Unit[] removedUnits = new Unit[20];
    private static int[][] spawnBoxes = new int[10][4];
    private static int[][] triggerBoxes = new int[10][4];
    public static boolean frozen;
    private static int[] tmpRect = new int[4];
    private static Unit[] childUnits = new Unit[10];
    static Image[] images = null;
    private static int globalFrame;
    private static int[][] viewRects = new int[2][4];
    public int mode;
    public int state;
    private int[] values;
    private int subState;
    private static int tickCount;
    private static boolean actionKey;
    private static boolean leftKey;
    private static boolean rightKey;
    /**
     * The movement keys come in pairs, and either key of a pair counts as pressed; the
     * pushable-block code tests the two left keys before the two right keys.
     */
    private static boolean leftKeyAlt;
    private static boolean rightKeyAlt;
    private static boolean upKey;
    private static boolean attackKey;
    /**
     * Direction code from the previous tick; the type 21 movement code compares the new direction
     * with it to detect a turn, which restarts the run speed and may start a dash action.
     */
    private int lastDirection;
    /**
     * Holds a wall-clock millisecond timestamp. Type 21 back-dates it by 3000 ms when it enters
     * the dead state, so anything that measures elapsed time from it sees three seconds as already
     * gone.
     */
    public static long stateStartTime;
    /**
     * A one-shot override for type 80 zones in modes 2 and 3: when set, the next zone entered
     * raises flag 16777216 even though it has flag 256, and then it resets to false.
     */
    private static boolean forceTrigger = false;
    private static int[][] eventTable = new int[100][5];
    public static boolean cutsceneActive = false;
    /**
     * The type 38 switch whose activation is in progress; it is set when the action key is pressed
     * and cleared together with switchTarget when the target's release animation finishes.
     */
    private static Unit activeSwitch = null;
    /**
     * The unit found through a switch's attributes[9] id; while it is non-null, idle switches stop
     * offering their prompt and cannot be activated.
     */
    static Unit switchTarget = null;
    /**
     * The idle pushable block the player currently overlaps, or null. Every idle block rewrites it
     * each tick, so when several blocks exist the last one processed in the tick decides the
     * value.
     */
    private static Unit nearbyPlatform;
    /**
     * Shared run speed, built up by type 21 while a direction is held. Because it is static, type
     * 22 can zero it when it releases the companion from flag 128.
     */
    private static int runSpeed;
    private static boolean enabled = true;
    /**
     * Latched true by the first type 41 unit whose hit box touches the player's; after that no
     * other exit unit reacts.
     */
    public static boolean exitReached = false;
    private static byte levelType = 0;
    private static Unit exitUnit;
    /**
     * Created and loaded on the first exit contact only and then reused, so later exits never
     * reload it.
     */
    private static Sprite exitSprite;
    /**
     * The last unit spawned by a type 40 spawner; it is killed before each new spawn, so each
     * spawner keeps at most one child alive.
     */
    private Unit spawnedChild;
    private static int[] clipRect = new int[4];
    /**
     * Top row of the visible area in pixels; type 21 is kept between it and cameraY + VIEW_HEIGHT,
     * and type 23 stores its height as an offset from it.
     */
    static int cameraY;
    /**
     * The active zone. Type 80 units make themselves current on entry and restore defaultZone on
     * exit, but only when they are still the current one, so a zone entered later is not
     * overwritten.
     */
    static Unit currentZone;
    static Unit defaultZone;
    /**
     * The unit the zones in modes 2 and 3 test against. Type 16 moves it to a linked unit, and
     * type 8 hands it back to the player when it reaches state 1006.
     */
    private static Unit focusUnit;
    /**
     * tileCenter, tileBelow, tileLeft and tileRight hold tile codes probed around a unit. Type 21
     * writes them in its own probe step, and type 4 reads tileBelow after moveAndCollide.
     */
    private static int tileCenter;
    private static int tileBelow;
    private static int tileLeft;
    private static int tileRight;
    private static boolean blockedLeft;
    private static boolean blockedRight;
    public static int globalCounter;
    static Sprite overlaySprite;
    /**
     * Units form a singly linked list starting at firstUnit; the targeting, bridge and type-22
     * scans walk it through next until null.
     */
    private Unit next;
    private static Unit firstUnit;
    static Unit lastUnit;
    int type;
    /**
     * posX and posY carry 8 fractional bits: pixel values are shifted left by 8 when stored (x <<
     * 8), and Engine.fromFixed turns them back into pixels before dividing by the 40-pixel tile
     * size.
     */
    int posX;
    int posY;
    int prevPosX;
    int prevPosY;
    /**
     * Pixel position used for tile lookups and distance checks; where the code sets both, posX is
     * x << 8.
     */
    int x;
    int y;
    int velX;
    int velY;
    /**
     * Extra speed from a turn-around dash. It is set to plus or minus DASH_SPEED when a dash
     * starts and decays by DASH_DECEL every moving tick.
     */
    private int dashSpeed;
    /**
     * Bit flags. Code mixes decimal and hex for the same bits, so 128 is 0x80, 4096 is 0x1000, 256
     * is 0x100 and 1048576 is 0x100000.
     */
    int flags;
    /**
     * Per-type settings indexed from 7 upward, such as animation bases, trigger rectangles, target
     * ids and edge masks; type 23 also writes its camera offset into attributes[8].
     */
    private short[] attributes;
    /**
     * Used by type 40 as a three-slot state: counters[0] picks the sweep orientation, counters[1]
     * the current sweep direction and counters[2] the spawn position between 1 and 9.
     */
    int[] counters;
    /**
     * Clamped by type 21 to the range 100 to 150 while rising in steps of 5 in state 201, and
     * dropped to 0 in state 203 once it falls below 100.
     */
    private int power;
    /**
     * Collision radius used by type 22's circle test, where two units touch when their center
     * distance is below the sum of both radii.
     */
    private int radius;
    /**
     * Count-down decreased by Engine.frameTime each tick; type 40 reloads it from attributes[10]
     * after each spawn.
     */
    private long timer;
    Sprite toDraw;
    /**
     * Compared against Engine.frameMask(6) each tick; when they share a set bit, a type 38 unit
     * only runs its collision and prompt code and skips its switch logic.
     */
    private int activeMask;
    /**
     * The unit that types 22, 23 and 27 react to; type 22 may set itself as the companion's
     * carrier and drag it along.
     */
    private static Unit companion;
    static Unit player;
    static Unit partner;
    /**
     * Type 21 may only start an attack while this is above zero; a sliding type 4 block sets it to
     * 0 whenever it overlaps the player.
     */
    public static int hitCounter;
    /**
     * A link to another unit whose meaning depends on the type: the player's current interaction
     * target, a prompt's owner or a type 16 unit's target.
     */
    public Unit linked;
    /**
     * The unit this one rides on. Pushable blocks set it on the player and partner on landing and
     * clear it when the block falls.
     */
    private Unit carrier;
    /**
     * The single prompt unit on screen; code compares its animation and linked owner before hiding
     * it, so one unit does not hide another's prompt.
     */
    public static Unit promptUnit;
    /**
     * Pixel rectangle as left, top, right, bottom; widths come from index 2 minus index 0 and
     * vertical midpoints from (index 1 + index 3) >> 1.
     */
    public int[] bounds;
    /**
     * Second rectangle used instead of bounds whenever useHitBounds() is true; type 80 enlarges
     * the follower's copy downward in place.
     */
    private int[] hitBounds;
    /**
     * The previous frame's rectangle; type 13 treats a copy with equal left and right as empty.
     */
    private int[] prevBounds;

    // Per-frame behaviour, dispatched on the unit type.
    private int updateByType() {
        // The label lets code nested in loops and inner switches end the whole tick with break
        // tick. Every path falls out to return -99, so callers can't tell from the return value
        // which type ran or what happened.
        tick: switch (type) {
            case 0:
                // With attributes[14] == 0 the unit reacts to the player inside a trigger
                // rectangle: attributes[10] and [11] offset it from x/y, and [12] and [13] give
                // its width and height. For example, x = 100 with an offset of -20 and a width of
                // 40 covers pixels 80 to 120.
                if (attributes[14] == 0) {
                    int[] area = new int[4];
                    area[0] = attributes[10] + this.x;
                    area[1] = attributes[11] + y;
                    area[2] = area[0] + attributes[12];
                    area[3] = area[1] + attributes[13];
                    if (overlaps(area, player.bounds)) {
                        // Flag 0x80 latches the entry, so the reaction animation attributes[15]
                        // starts once per visit and not every frame; leaving the rectangle clears
                        // the latch so the next entry plays it again.
                        if ((flags & 0x80) == 0) {
                            setFlags(128);
                            setAnimation(attributes[15], 2);
                        }
                    } else {
                        flags &= ~0x80;
                    }
                    // When the one-shot reaction finishes, the unit falls back to its resting
                    // animation attributes[8].
                    if (isAnimationOver() && toDraw.animation == attributes[15]) {
                        setAnimation(attributes[8], 0);
                    }
                    break;
                }
                // Mode 2 fires only while the reaction animation is not already playing and has no
                // latch or reset of its own, so once it runs nothing here starts it again; the
                // test uses the player's hit box when useHitBounds() holds.
                if (attributes[14] == 2 && toDraw.animation != attributes[15]) {
                    int[] area = new int[4];
                    area[0] = attributes[10] + this.x;
                    area[1] = attributes[11] + y;
                    area[2] = area[0] + attributes[12];
                    area[3] = area[1] + attributes[13];
                    if (overlaps(area, useHitBounds() ? player.hitBounds : player.bounds)) {
                        setAnimation(attributes[15], 2);
                    }
                }
                break;
            case 1:
            case 2:
                handleInput();
                // These two bits are cleared after handleInput on every tick, so they never stay
                // set from one tick of this unit into the next.
                if (hasFlag(32768)) {
                    clearFlags(32768);
                }
                if (hasFlag(1048576)) {
                    clearFlags(1048576);
                }
                break;
            case 3:
                updateAttack();
                break;
            case 4:
                // attributes[8] == 1 gives a sliding block with three states: 1000 resting, 1002
                // without ground and 1005 sliding. It starts sliding on a slope and reverses its
                // speed on a left slope.
                if (attributes[8] == 1) {
                    moveAndCollide(true);
                    switch (state) {
                        case 1000:
                            if (isSlope(tileBelow)) {
                                applyAction(0, 1005, 0);
                                if (isSlopeLeft(tileBelow)) {
                                    setVelX(-velX);
                                }
                            }
                            break;
                        case 1002:
                            if (tileBelow >= 1) {
                                applyAction(0, 1000, 0);
                            }
                            break;
                        case 1005:
                            if (isSlope(tileBelow)) {
                                // On a slope, speed grows toward SLIDE_MAX_SPEED in the direction
                                // given by isSlopeLeft; off the slope, it loses FRICTION / 2 per
                                // step toward zero, with velX < 0 telling decelerate which sign it
                                // is shrinking.
                                setVelX(accelerate(velX, GameConstants.FRICTION, GameConstants.SLIDE_MAX_SPEED, isSlopeLeft(tileBelow)));
                            } else {
                                setVelX(decelerate(velX, GameConstants.FRICTION / 2, velX < 0));
                            }
                            // A blocked side stops the block only when it moves into that side,
                            // and a speed of zero then returns it to rest on the same tick.
                            if (blockedLeft && velX < 0 || blockedRight && velX > 0) {
                                setVelX(0);
                            }
                            if (velX == 0) {
                                applyAction(0, 1000, 0);
                            }
                            clampMove();
                            // Touching the player while sliding sets hitCounter to 0, which turns
                            // off the type 21 attack check until something raises it again.
                            if (overlaps(player.bounds, bounds)) {
                                hitCounter = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    // This runs after the state switch, so missing ground (tileBelow < 1) wins
                    // over any return to 1000 made above in the same tick.
                    if (tileBelow < 1) {
                        applyAction(0, 1002, 0);
                    }
                    break;
                }
                // Plain pushable block. width, left, right and top are shifted into fixed point so
                // they compare directly with posX and posY; bounds from 100 to 140 give a width of
                // 40 << 8 = 10240.
                if (!isDead()) {
                    moveAndCollide(true);
                    switch (state) {
                        case 1000:
                        case 1001:
                            {
                                int width = this.bounds[2] - this.bounds[0] << 8;
                                int left = this.bounds[0] << 8;
                                int right = this.bounds[2] << 8;
                                int top = this.bounds[1] << 8;
                                // the player stands on this block and pushes it with the direction keys
                                if (player.carrier == this && player.mode != 131072 && player.state != 24) {
                                    if (!leftKeyAlt && !leftKey) {
                                        if (rightKeyAlt || rightKey) {
                                            setVelX(accelerate(velX, GameConstants.PUSH_ACCEL, GameConstants.PUSH_MAX_SPEED, false));
                                            if (state != 1001) {
                                                applyAction(0, 1001, 0);
                                            }
                                            player.setFacing(false);
                                        }
                                    } else {
                                        setVelX(accelerate(velX, GameConstants.PUSH_ACCEL, GameConstants.PUSH_MAX_SPEED, true));
                                        if (state != 1001) {
                                            applyAction(0, 1001, 0);
                                        }
                                        player.setFacing(true);
                                    }
                                    player.setPos(this.posX, top);
                                }
                                // An idle block sets the player's flag 2048, the prompt and
                                // nearbyPlatform while touched, and clears them only when it is
                                // the nearbyPlatform, so another block's result survives.
                                if (state == 1000) {
                                    if (overlaps(player.bounds, this.bounds) && player.carrier != this && player.mode == 65536 && !player.hasFlag(4096)) {
                                        showPrompt(this, 10);
                                        player.addFlags(2048);
                                        nearbyPlatform = this;
                                    } else if (nearbyPlatform == this) {
                                        player.clearFlags(2048);
                                        if (promptUnit != null && promptUnit.toDraw.animation == 10) {
                                            hidePrompt();
                                        }
                                        nearbyPlatform = null;
                                    }
                                    // Landing rule: a player with flag 4096 counts as landed when
                                    // above the block's vertical midpoint (the sum is taken before
                                    // the shift), between its fixed-point left and right edges and
                                    // not rising. Both player and partner then get this block as
                                    // carrier.
                                    if (player.hasFlag(4096) && player.y < this.bounds[1] + this.bounds[3] >> 1
                                            && overlaps(player.bounds, this.bounds) && player.posX > left && player.posX < right && player.velY >= 0) {
                                        player.posY = top;
                                        player.posX = this.posX;
                                        player.resetMotion();
                                        player.clearFlags(4096);
                                        player.carrier = this;
                                        partner.carrier = this;
                                    }
                                } else if (state == 1001) {
                                    // Without pushing input, the block slows down unless its tile
                                    // below matches its facing: codes 5, 11 or 12 while facing
                                    // right, or 6, 13 or 14 while facing left. In that case it
                                    // speeds up toward SLOPE_MAX_SPEED in its facing direction.
                                    if (player.carrier != this || !leftKeyAlt && !leftKey && !rightKeyAlt && !rightKey) {
                                        if ((tileBelow != 5 && tileBelow != 11 && tileBelow != 12 || isFacingLeft())
                                                && (tileBelow != 6 && tileBelow != 14 && tileBelow != 13 || !isFacingLeft())) {
                                            if (player.carrier == this) {
                                                // A rider slows the block by PUSH_ACCEL per step,
                                                // and a riderless block slows by FRICTION.
                                                setVelX(decelerate(velX, GameConstants.PUSH_ACCEL, velX < 0));
                                            } else {
                                                setVelX(decelerate(velX, GameConstants.FRICTION, velX < 0));
                                            }
                                            if (velX == 0) {
                                                // Stopping on a slope flips the facing and keeps
                                                // state 1001, so the next ticks may speed it up
                                                // again; stopping on flat ground returns it to rest.
                                                if (isSlope(tileBelow)) {
                                                    setFacing(!isFacingLeft());
                                                } else {
                                                    applyAction(0, 1000, 0);
                                                }
                                            }
                                        } else {
                                            setVelX(accelerate(velX, GameConstants.FRICTION, GameConstants.SLOPE_MAX_SPEED, isFacingLeft()));
                                        }
                                    }
                                    clampMove();
                                }
                                // When the block loses support, it and the player move half its
                                // width in the direction of travel before it enters state 1002, so
                                // it drops clear of the edge. A width of 40 pixels gives a
                                // 20-pixel shift.
                                if (!isSupported()) {
                                    if (velX < 0) {
                                        this.posX -= width >> 1;
                                        player.setPos(player.posX - (width >> 1), player.posY);
                                    } else if (velX > 0) {
                                        this.posX += width >> 1;
                                        player.setPos(player.posX + (width >> 1), player.posY);
                                    }
                                    applyAction(0, 1002, 0);
                                }
                                // stop at a wall, unless a slope tile lets the block keep going
                                if (velX > 0) {
                                    // The column the leading right edge reaches after this frame's
                                    // move. With bounds[2] = 119 and a 3-pixel step, (3 + 119 - 1)
                                    // / 40 gives column 3.
                                    int aheadColumn = (Engine.fromFixed(scaleByFrame(velX)) + this.bounds[2] - 1) / 40;
                                    // A solid tile at the row of y - 20 in that column stops the
                                    // block, but not while the tile under its center-bottom is a
                                    // slope.
                                    if (tileAt(aheadColumn, (y - 20) / 40) >= 1
                                            && !isSlope(tileAt(this.x / 40, (this.bounds[3] + 1) / 40))) {
                                        // Before stopping, every tile row the block covers is
                                        // checked; codes 6, 13 or 14 ahead or under the center let
                                        // it keep its speed, and break tick then ends the whole
                                        // tick.
                                        for (int row = this.bounds[1] / 40; row <= this.bounds[3] / 40; row++) {
                                            int centerColumn = (Engine.fromFixed(scaleByFrame(velX)) + this.x) / 40;
                                            if (tileAt(aheadColumn, row) == 6 || tileAt(aheadColumn, row) == 13 || tileAt(aheadColumn, row) == 14
                                                    || tileAt(centerColumn, row) == 6 || tileAt(centerColumn, row) == 13 || tileAt(centerColumn, row) == 14) {
                                                break tick;
                                            }
                                        }
                                        setVelX(0);
                                    }
                                    // Ends the case after rightward movement, so the leftward
                                    // check below runs only when velX is negative.
                                    break;
                                }
                                if (velX < 0) {
                                    // The leftward check uses the block's left edge with no
                                    // one-pixel adjustment and accepts a different set of tile
                                    // codes in the ahead column.
                                    int aheadColumn = (Engine.fromFixed(scaleByFrame(velX)) + this.bounds[0]) / 40;
                                    if (tileAt(aheadColumn, (y - 20) / 40) >= 1
                                            && !isSlope(tileAt(this.x / 40, (this.bounds[3] + 1) / 40))) {
                                        for (int row = this.bounds[1] / 40; row <= this.bounds[3] / 40; row++) {
                                            int centerColumn = (Engine.fromFixed(scaleByFrame(velX)) + this.x) / 40;
                                            if (tileAt(aheadColumn, row) == 5 || tileAt(aheadColumn, row) == 11 || tileAt(aheadColumn, row) == 12
                                                    || tileAt(centerColumn, row) == 6 || tileAt(centerColumn, row) == 13 || tileAt(centerColumn, row) == 14) {
                                                break tick;
                                            }
                                        }
                                        setVelX(0);
                                    }
                                }
                                break;
                            }
                        case 1002:
                            // Once a falling block is supported again it returns to rest. While it
                            // has no support, a player riding it is detached, put into mode 131072
                            // state 103, and the block runs releaseCarrier and a cooldown of 5.
                            if (isSupported()) {
                                applyAction(0, 1000, 0);
                                break;
                            }
                            if (player.carrier == this) {
                                player.carrier = null;
                                player.applyAction(131072, 103, 0);
                                releaseCarrier();
                                setCooldown(5);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 5:
                updateFlying();
                break;
            case 6:
                updateMovement();
                break;
            case 7:
                updateProjectile();
                break;
            case 8:
                switch (state) {
                    case 1000:
                        // In state 1000, the player with flag 16 and not in mode 131072 advances
                        // the animation by one frame (playFrame(-1, 0)) for each tick it overlaps.
                        if (overlaps(player.bounds, bounds) && player.hasFlag(16) && player.mode != 131072) {
                            playFrame(-1, 0);
                        }
                        collideWithActor(player);
                        // Only while this unit holds the focus does the linked unit reaching state
                        // 1005 move it on to state 1001.
                        if (focusUnit == this && player.linked != null && player.linked.state == 1005) {
                            applyAction(0, 1001, 0);
                        }
                        break;
                    case 1001:
                        // Flag 0x1000 is 4096; without it, state 1001 waits. When the animation
                        // ends it goes to 1006, and the partner's flag 33554432 passes flag
                        // 67108864 on to the player.
                        if ((flags & 0x1000) != 0) {
                            if (isAnimationOver()) {
                                applyAction(0, 1006, 0);
                                if (partner.hasFlag(33554432)) {
                                    player.addFlags(67108864);
                                }
                            } else {
                                collideWithActor(player);
                            }
                        }
                        break;
                    case 1006:
                        // Flag 4 latches the handover. Focus returns to the player once, clearing
                        // the zone bit 0xfbffffff masks out (67108864, the bit type 16 sets on the
                        // zone) and the player's flag 2 set by the same step.
                        if (focusUnit != player && !hasFlag(4)) {
                            addFlags(4);
                            focusUnit = player;
                            currentZone.flags &= 0xfbffffff;
                            player.clearFlags(2);
                            player.linked = null;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                switch (state) {
                    case 1004:
                    case 1009:
                        carryActor(player);
                        // While the player is in state 48 with a linked unit, the first overlap
                        // marks the linked unit with flag 1024 and a later overlap moves this unit
                        // to 1010 or 1007. 1010 follows from 1009 and 1007 from 1004; a linked
                        // unit of type 14 never triggers it.
                        if (player.state == 48 && player.linked != null) {
                            if (overlaps(bounds, player.linked.bounds) && !player.linked.hasFlag(1024)) {
                                player.linked.addFlags(1024);
                            } else if (overlaps(bounds, player.linked.bounds) && player.linked.type != 14) {
                                applyAction(0, state == 1009 ? 1010 : 1007, 0);
                            }
                        } else {
                            tryAttack(player);
                        }
                        updateTargeting();
                        // Blocking contact applies only when the player's vertical distance is
                        // within three quarters of this unit's height; a height of 40 allows (40
                        // >> 2) * 3 = 30 pixels.
                        if (!player.hasFlag(128) && Math.abs(player.y - y) <= (bounds[3] - bounds[1] >> 2) * 3) {
                            collideWithActor(player);
                        }
                        if (useHitBounds()) {
                            updateActors();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                updateIdle();
                break;
            case 11:
                updateWalk();
                break;
            case 12:
                // Outside animation 2, flag 2 keeps this unit on the player's center, converted to
                // fixed point; without flag 1 it destroys itself once the animation finishes.
                if (toDraw.animation != 2) {
                    if (hasFlag(2)) {
                        setPos(player.bounds[0] + player.bounds[2] >> 1 << 8, player.bounds[1] + player.bounds[3] >> 1 << 8);
                    }
                    if (!hasFlag(1) && toDraw.isFinished()) {
                        destroy();
                    }
                }
                break;
            case 13:
                if (state == 1000) {
                    collideWithActor(player);
                    checkAssist(player);
                    // The player must be in state 3 with flag 1048576 and touch either its
                    // previous rectangle or its current one; the current rectangle counts only
                    // when the previous one has non-zero width.
                    if (player.hasFlag(1048576) && player.state == 3
                            && (overlaps(this.bounds, player.prevBounds) || overlaps(this.bounds, player.bounds) && player.prevBounds[0] != player.prevBounds[2])) {
                        playFrame(-1, 0);
                    }
                }
                break;
            case 14:
                updateCombat();
                break;
            case 15:
                updateBouncer();
                break;
            case 16:
                switch (state) {
                    case 1003:
                        // While the player overlaps, the unit shows prompt 1, sets itself as the
                        // player's link and begins an interaction. Leaving hides the prompt, ends
                        // it and clears the player's link only when the link still points here, so
                        // another unit's prompt, interaction and link survive.
                        if (overlaps(player.bounds, bounds)) {
                            showPrompt(this, 1);
                            player.linked = this;
                            Engine.beginInteraction(this);
                            break;
                        }
                        if (player.linked == this) {
                            hidePrompt();
                            Engine.endInteraction(this);
                            Engine.interacting = false;
                            player.linked = null;
                        }
                        break;
                    case 1004:
                        // The count-down is clamped at zero, which also ends the interaction; the
                        // above-20000 completion test runs before the zero test.
                        timer -= Engine.frameTime;
                        if (timer < 0L) {
                            timer = 0L;
                            Engine.interacting = false;
                        }
                        // Completion: message 19, state 1005 and a reset of keys. The unit named
                        // by attributes[8] becomes the focus unless it is missing or of type 81,
                        // and this unit, the player and the zone get the flags that type 8 later
                        // clears.
                        if (timer > 20000L) {
                            Engine.showMessage(19, 15);
                            state = 1005;
                            setAnimation(17, 2);
                            timer = 0L;
                            hidePrompt();
                            Engine.resetKeys();
                            Engine.interacting = false;
                            linked = findUnit(attributes[8], false);
                            if (linked != null && linked.type != 81) {
                                focusUnit = linked;
                                addFlags(2);
                                currentZone.setFlags(67108864);
                                player.addFlags(2);
                            }
                            player.setAnimation(44, 2);
                            player.changeState(65536, 0);
                            break;
                        }
                        // Running out of time returns to state 1003; both outcomes put the player
                        // back on animation 44 in mode 65536.
                        if (timer == 0L) {
                            setAnimation(17, 2);
                            state = 1003;
                            player.setAnimation(44, 2);
                            player.changeState(65536, 0);
                            break;
                        }
                        if (isAnimationOver()) {
                            setAnimation(18, 2);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                updateAttached();
                break;
            case 18:
                updateInteraction();
                break;
            case 19:
                updateJump();
                break;
            case 20:
                updateFloater();
                break;
            case 21:
                {
                    // While key 0 is held, movement ignores tiles and the camera. Each tick one
                    // direction key moves the unit 20480 fixed units, which is 80 pixels or two
                    // tiles; left is tested first, then right, up and down.
                    if (Engine.isKeyHeld(0)) {
                        alignTo(0, 0);
                        if (Engine.isKeyDown(3) || Engine.isKeyDown(10)) {
                            this.posX -= 20480;
                        } else if (Engine.isKeyDown(4) || Engine.isKeyDown(12)) {
                            this.posX += 20480;
                        } else if (Engine.isKeyDown(1) || Engine.isKeyDown(8)) {
                            this.posY -= 20480;
                        } else if (Engine.isKeyDown(2) || Engine.isKeyDown(14)) {
                            this.posY += 20480;
                        }
                        currentZone.setFlags(16777216);
                        break;
                    }
                    // In game mode 3, when this unit is the player and has a link, it only walks
                    // toward the linked unit's position and skips probing, states and attacks.
                    if (Engine.gameMode == 3 && player == this && linked != null) {
                        setAnimation(2, 0);
                        approachTarget(GameConstants.APPROACH_SPEED, linked.posX, linked.posY);
                        break;
                    }
                    // Probes at a quarter of the body height below the top (plus the fixed 8000)
                    // and below the feet; the columns come from the left and right edges, one tile
                    // inside each and one or two tiles outside the left edge.
                    int column = Engine.fromFixed(this.posX) / 40;
                    int left = bounds[0];
                    int probeY = bounds[1] + 8000 + (bounds[3] - bounds[1] >> 2);
                    int right = bounds[2];
                    int footY = bounds[3] + 8000;
                    tileLeft = tileAt(left / 40, probeY / 40);
                    tileRight = tileAt(right / 40, probeY / 40);
                    tileCenter = tileAt(column, probeY / 40);
                    tileBelow = tileAt(column, footY / 40);
                    int insideLeft = tileAt(left / 40 + 1, probeY / 40);
                    int insideRight = tileAt(right / 40 - 1, probeY / 40);
                    int outsideLeft = tileAt(left / 40 - 1, probeY / 40);
                    int farOutsideLeft = tileAt(left / 40 - 2, probeY / 40);
                    // push out of solid tiles on either side
                    if (tileLeft == 2 && outsideLeft == 2 && farOutsideLeft == 2) {
                        if (insideLeft == 2) {
                            this.posX += 10240;
                        } else {
                            this.posX += 40 - left % 40 << 8;
                        }
                    } else if (tileRight == 2) {
                        // The right side needs only the edge column. It moves back a whole tile or
                        // by right % 40: right = 125 moves back 5 pixels to 120.
                        if (insideRight == 2) {
                            this.posX -= 10240;
                        } else {
                            this.posX -= right % 40 << 8;
                        }
                    }
                    // keep inside the visible area vertically
                    if (bounds[1] < cameraY) {
                        // With cameraY = 200 and a top of 190, the unit moves down 10 pixels, so
                        // it never leaves the visible rows.
                        this.posY += cameraY - bounds[1] << 8;
                    } else if (bounds[3] > cameraY + GameConstants.VIEW_HEIGHT) {
                        this.posY -= bounds[3] - (cameraY + GameConstants.VIEW_HEIGHT) << 8;
                    }
                    switch (state) {
                        case 0:
                            // A dead unit back-dates stateStartTime by three seconds, switches to
                            // state 56 and uses break tick to skip the attack check; a live unit
                            // falls through into the movement states.
                            if (isDead()) {
                                stateStartTime = System.currentTimeMillis() - 3000L;
                                resetMotion();
                                changeState(65536, 56);
                                setAnimation(15, 2);
                                Engine.playSound(31);
                                break tick;
                            }
                        case 210:
                        case 211:
                        case 212:
                        case 215:
                            {
                                int direction = readDirection();
                                boolean turned = false;
                                // readDirection returns -1 for no input, which stops the unit and
                                // clears runSpeed. Flag 128 blocks animation and action changes
                                // but not the movement below.
                                if (direction == -1) {
                                    if (!hasFlag(128)) {
                                        setAnimation(0, 0);
                                        resetMotion();
                                    }
                                    runSpeed = 0;
                                } else {
                                    if (!hasFlag(128)) {
                                        // A changed direction restarts acceleration from zero.
                                        // Direction codes 2, 4 and 6 start action 208 with a
                                        // positive dash when the unit was moving right; the other
                                        // codes above 1 start action 209 with a negative dash when
                                        // it was moving left.
                                        if (direction != lastDirection) {
                                            runSpeed = 0;
                                            turned = true;
                                        }
                                        if (direction == 0) {
                                            setAnimation(2, 0);
                                        } else if (direction == 1) {
                                            setAnimation(1, 0);
                                        } else if (direction != 2 && direction != 4 && direction != 6) {
                                            if (turned) {
                                                if (velX < 0) {
                                                    dashSpeed = -GameConstants.DASH_SPEED;
                                                }
                                                applyAction(65536, 209, 0);
                                            } else {
                                                setAnimation(6, 0);
                                            }
                                        } else if (turned) {
                                            if (velX > 0) {
                                                dashSpeed = GameConstants.DASH_SPEED;
                                            }
                                            applyAction(65536, 208, 0);
                                        } else {
                                            setAnimation(4, 0);
                                        }
                                    }
                                    lastDirection = direction;
                                    // Run speed rises toward RUN_MAX_SPEED and dash speed decays
                                    // toward zero on every tick a direction is held.
                                    runSpeed = accelerate(runSpeed, GameConstants.RUN_ACCEL, GameConstants.RUN_MAX_SPEED, false);
                                    dashSpeed = decelerate(dashSpeed, GameConstants.DASH_DECEL, dashSpeed < 0);
                                    moveInDirection(runSpeed, direction);
                                }
                                break;
                            }
                        case 56:
                            updateRecovery();
                            break;
                        case 201:
                            // Rising power jumps straight to 100 if lower and then grows by 5 up
                            // to 150: 0 becomes 105 on the first tick.
                            if (power < 100) {
                                power = 100;
                            }
                            power += 5;
                            if (power > 150) {
                                power = 150;
                            }
                            break;
                        case 203:
                            // Falling power drops by 5, and once below 100 it is zeroed with a
                            // directed shake: 102 goes to 97 and then to 0.
                            power -= 5;
                            if (power < 100) {
                                power = 0;
                                startDirectedShake(10, 2);
                            }
                            break;
                        default:
                            break;
                    }
                    // attack: turn towards the nearest target first
                    if (attackKey && state != 2 && state != 200 && state != 201 && state != 202 && state != 203 && state != 204 && hitCounter > 0
                            && !hasFlag(128)) {
                        // The nearest target is a type 32 unit in state 1000 or 1002, or a type 35
                        // unit with attributes[13] of 0 or 1, found by distanceApprox on
                        // fixed-point offsets under 200000.
                        int nearestDistance = 200000;
                        Unit nearest = null;
                        for (Unit unit = firstUnit; unit != null; unit = unit.next) {
                            int distance;
                            if ((unit.type == 32 && (unit.state == 1000 || unit.state == 1002)
                                    || unit.type == 35 && (unit.attributes[13] == 0 || unit.attributes[13] == 1))
                                    && (distance = distanceApprox(this.posX - unit.posX, this.posY - unit.posY)) < nearestDistance) {
                                nearest = unit;
                                nearestDistance = distance;
                            }
                        }
                        // The unit faces right when the target is at or right of it;
                        // setFacing(true) matches the left push elsewhere, so without a target the
                        // unit faces left.
                        if (nearest != null && this.x <= nearest.x) {
                            setFacing(false);
                        } else {
                            setFacing(true);
                        }
                        applyAction(65536, 2, 0);
                    }
                    break;
                }
            case 22:
                switch (state) {
                    case 1000:
                        // State 1000 follows the companion and moves to 1003 on contact, but
                        // pauses while the companion is in mode 131072.
                        if (companion.mode != 131072) {
                            followUnit(companion);
                            if (overlaps(companion.bounds, bounds)) {
                                applyAction(0, 1003, 0);
                            }
                        }
                        break;
                    case 1001:
                        // The companion counts only when its top is below this unit's top and it
                        // is not already in mode 131072; the check repeats on every overlapping
                        // tick and then puts the companion in mode 131072 state 200.
                        if (overlaps(bounds, companion.bounds) && companion.bounds[1] > bounds[1] && companion.mode != 131072) {
                            Engine.playSound(29);
                            if (companion.hasFlag(128)) {
                                companion.clearFlags(128);
                                runSpeed = 0;
                            }
                            companion.applyAction(131072, 200, 0);
                        }
                        break;
                    case 1002:
                        {
                            Unit other = companion;
                            // Both centers use x and the vertical midpoint of the rectangle. dx =
                            // 30 and dy = 40 give a distance of 50, which touches only when the
                            // radii sum to more than 50.
                            int centerX = this.x;
                            int centerY = this.y - (bounds[3] - bounds[1] >> 1);
                            int otherX = other.x;
                            int otherY = other.y - (other.bounds[3] - other.bounds[1] >> 1);
                            int distX = Math.abs(centerX - otherX);
                            int distY = Math.abs(centerY - otherY);
                            if (Engine.sqrt(distX * distX + distY * distY) < this.radius + other.radius) {
                                // 6291456 covers two bits, 2097152 and 4194304. A companion with
                                // neither is captured into state 212 with this unit as carrier,
                                // and the pull starts on a later tick.
                                if (!companion.hasFlag(6291456)) {
                                    companion.applyAction(65536, 212, 0);
                                    companion.carrier = this;
                                    companion.addFlags(2097152);
                                    break;
                                }
                                // pull the companion towards this unit
                                int diffX = this.posX - companion.posX;
                                int diffY = this.posY - companion.posY;
                                int stepX = 0;
                                int stepY = 0;
                                int distance;
                                // Each axis step is PULL_SPEED times the offset divided by the
                                // approximate distance, so the companion moves along the line
                                // toward this unit at about PULL_SPEED. It stops when within one
                                // frame's step.
                                if ((distance = distanceApprox(diffX, diffY)) <= scaleByFrame(GameConstants.PULL_SPEED)) {
                                    companion.resetMotion();
                                    break;
                                }
                                if (diffX != 0) {
                                    stepX = Engine.divide(Engine.multiply(GameConstants.PULL_SPEED, diffX), distance);
                                }
                                if (diffY != 0) {
                                    stepY = Engine.divide(Engine.multiply(GameConstants.PULL_SPEED, diffY), distance);
                                }
                                companion.posX += scaleByFrame(stepX);
                                companion.posY += scaleByFrame(stepY);
                                break;
                            }
                            // Outside the circle, the companion is released only when this unit is
                            // its carrier, so another holder keeps it.
                            if (companion.carrier != null && companion.carrier == this) {
                                companion.clearFlags(2097152);
                                companion.carrier = null;
                                companion.applyAction(65536, 0, 0);
                            }
                            break;
                        }
                    case 1013:
                        if (isAnimationOver()) {
                            destroy();
                        }
                        break;
                    case 1014:
                        // Speed comes from the magnitude of attributes[9] in fixed point. While
                        // moving vertically, the position is set again from the pixel position on
                        // each tick, which drops any fraction.
                        setSpeed(Math.abs(attributes[9] << 8));
                        if (velY != 0) {
                            setPos(x << 8, y << 8);
                        }
                        if (overlaps(bounds, player.bounds)) {
                            applyAction(0, 1013, 0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 23:
                switch (state) {
                    case 1000:
                        // With flag 8 it rides above the companion until five frames before the
                        // animation ends, storing its height above the camera in attributes[8];
                        // without flag 8 it holds that screen height and sets flag 1048576.
                        if (hasFlag(8)) {
                            if (toDraw.frame < toDraw.frameCount() - 5) {
                                x = companion.bounds[0] + companion.bounds[2] >> 1;
                                y = companion.bounds[1] - (companion.bounds[3] - companion.bounds[1] >> 1);
                                posX = x << 8;
                                posY = y << 8;
                                attributes[8] = (short) (y - cameraY);
                            }
                            break;
                        }
                        y = cameraY + attributes[8];
                        posY = y << 8;
                        setFlags(1048576);
                        break;
                    case 1001:
                        // Once below its stored screen height it moves to 1002 and clears
                        // 0x100000, the same bit as 1048576. Every type 22 unit resting under it
                        // is then advanced to 1003.
                        if (y > cameraY + attributes[8]) {
                            applyAction(0, 1002, 0);
                            flags &= ~0x100000;
                            for (Unit unit = firstUnit; unit != null; unit = unit.next) {
                                if (unit.type == 22 && unit.state == 1000 && overlaps(bounds, unit.bounds)) {
                                    unit.applyAction(0, 1003, 0);
                                }
                            }
                        }
                        break;
                    case 1002:
                        followUnit(player);
                        break;
                    default:
                        break;
                }
                break;
            case 24:
                updateChase();
                break;
            case 25:
                if (hasFlag(128)) {
                    updateCarried();
                    break;
                }
                if (attributes[11] == 7) {
                    if (state == 1051) {
                        // Unless the center tile is code 2 or the player's hit box is touched, the
                        // unit waits for an overlapping type 33 unit with flag 0x1000. The inner
                        // break leaves only the loop, so a single match triggers 1052 and one
                        // shake.
                        if (tileAt((bounds[0] + bounds[2] >> 1) / 40, (bounds[1] + bounds[3] >> 1) / 40) != 2
                                && !overlaps(bounds, player.hitBounds)) {
                            for (Unit unit = firstUnit; unit != null; unit = unit.next) {
                                if ((unit.flags & 0x1000) != 0 && unit.type == 33 && overlaps(bounds, unit.bounds)) {
                                    applyAction(0, 1052, 0);
                                    startShake(6);
                                    break;
                                }
                            }
                            break;
                        }
                        // Inside a code-2 tile or on contact with the player, the unit enters 1052
                        // with its break animation and applies action 1 to the player only when
                        // touching.
                        applyAction(0, 1052, 2);
                        setAnimation(attributes[7] + 2, 2);
                        if (overlaps(bounds, player.hitBounds)) {
                            player.performAction(1, this);
                        }
                    }
                    break;
                }
                if (attributes[11] == 11) {
                    updateSwitchBlock();
                    break;
                }
                updateBlock();
                break;
            case 26:
                updateRope();
                break;
            case 27:
                if (state == 1004 && overlaps(this.bounds, companion.bounds)) {
                    applyAction(0, 1005, 0);
                }
                break;
            case 28:
                updateDoor();
                break;
            case 29:
                updateFollower();
                break;
            case 30:
                updateElevator();
                break;
            case 31:
                tickBounds();
                break;
            case 32:
                updateCannon();
                break;
            case 33:
                updateBridge();
                break;
            case 34:
                updateSpring();
                break;
            case 35:
                updateTrap();
                break;
            case 36:
                updateFan();
                break;
            case 38:
                toDraw.palette = attributes[8];
                // On ticks where activeMask shares a bit with frameMask(6), the unit only collides
                // with the player and shows or hides prompt 29. The switch logic below then waits
                // for a tick where the masks share no bit.
                if ((activeMask & Engine.frameMask(6)) != 0L) {
                    if (useHitBounds() && overlaps(hitBounds, player.hitBounds)) {
                        collideWithActor(player);
                        showPromptAt(this, 29, bounds[3] - bounds[1] >> 2, 32);
                    } else if (overlaps(bounds, player.bounds) && !useHitBounds()) {
                        collideWithActor(player);
                    }
                    if (useHitBounds() && overlaps(bounds, player.hitBounds)) {
                        showPromptAt(this, 29, bounds[3] - bounds[1] >> 2, 32);
                        break;
                    }
                    hidePrompt();
                    break;
                }
                // Its animations form a cycle starting at attributes[7]: base is idle, base + 1 is
                // pressed and base + 2 is release. As a target, it finishes a release by going
                // idle and clearing both switch globals.
                if (switchTarget != null && switchTarget.equals(this)) {
                    if (toDraw.animation == attributes[7] + 2 && toDraw.isFinished()) {
                        Engine.playSound(11);
                        setAnimation(attributes[7], 0);
                        switchTarget = null;
                        activeSwitch = null;
                    } else if (toDraw.animation == attributes[7] + 1 && toDraw.isFinished()) {
                        setAnimation(attributes[7] + 2, 2);
                    }
                }
                if (attributes[9] != -1) {
                    if (toDraw.animation == attributes[7] + 1) {
                        // A source switch with a target id in attributes[9] moves to release when
                        // the player reaches state 59. When the press finishes and the player is
                        // not in 58 or 59, touching the player finds the target and locks player
                        // and partner into the handover states.
                        if (player.state == 59 && toDraw.isFinished()) {
                            setAnimation(attributes[7] + 2, 2);
                            break;
                        }
                        if (toDraw.isFinished() && player.state != 58 && player.state != 59 && overlaps(bounds, player.bounds)) {
                            switchTarget = findUnit(attributes[9], false);
                            if (useHitBounds()) {
                                player.setAnimation(124, 2);
                                setFlags(16);
                                player.changeState(393216, 58);
                                if (partner.state != 50) {
                                    partner.setAnimation(124, 2);
                                    partner.changeState(524288, 17);
                                }
                            } else {
                                player.applyAction(65536, 58, 0);
                                partner.changeState(327680, 203);
                            }
                            // attributes[10] == 1 also stops the music and resets the music state.
                            if (attributes[10] == 1) {
                                Engine.stopMusic();
                                Engine.musicState = 0;
                            }
                        }
                        break;
                    }
                    if (toDraw.animation == attributes[7] + 2) {
                        if (toDraw.isFinished()) {
                            setAnimation(attributes[7], 0);
                            flags &= ~0x100;
                        }
                        break;
                    }
                    // While no switch target is pending, an idle switch offers prompt 10 and the
                    // action key activates it. The player is frozen on the switch's position and
                    // the partner too, unless it is in state 50.
                    if (toDraw.animation == attributes[7] && switchTarget == null) {
                        if (overlaps(bounds, useHitBounds() ? player.hitBounds : player.bounds)) {
                            showPromptAt(this, 10, bounds[3] - bounds[1] >> 1, 0);
                        } else if (promptUnit != null && promptUnit.linked != null && this.equals(promptUnit.linked)) {
                            hidePrompt();
                        }
                        if (actionKey && overlaps(bounds, useHitBounds() ? player.hitBounds : player.bounds)) {
                            activeSwitch = this;
                            setAnimation(attributes[7] + 1, 2);
                            Engine.playSound(12);
                            setFlags(256);
                            player.resetMotion();
                            player.addFlags(2);
                            player.setPos(this.posX, this.posY);
                            if (partner.state != 50) {
                                partner.resetMotion();
                                partner.addFlags(2);
                            }
                            hidePrompt();
                        }
                    }
                }
                break;
            case 40:
                {
                    collideWithActor(player);
                    timer -= Engine.frameTime;
                    if (timer < 0L) {
                        // Killing the previous child first keeps one spawned unit per spawner. The
                        // spawn uses the position from before the update below, and counters[1]
                        // goes into bit 0 of the spawn flags.
                        if (spawnedChild != null) {
                            spawnedChild.kill(true);
                        }
                        spawnedChild = spawn(11, 38, counters[2], x, y, (counters[1] == 1 ? 1 : 0) | 4, 0);
                        Engine.playSound(36);
                        timer = attributes[10];
                        // step the spawn position back and forth between 1 and 9
                        int position = counters[2];
                        // The position bounces between 1 and 9. With counters[0] == 1 and
                        // counters[1] == 0, position 8 goes to 9, then 9 turns around to 8 with
                        // counters[1] = 1, and counts down until 2 turns to 1.
                        if (counters[0] == 1) {
                            if (counters[1] == 1) {
                                if (position == 2) {
                                    position = 1;
                                    counters[1] = 0;
                                } else {
                                    position--;
                                }
                            } else if (position == 9) {
                                position = 8;
                                counters[1] = 1;
                            } else {
                                position++;
                            }
                        } else if (counters[1] == 1) {
                            if (position == 8) {
                                position = 9;
                                counters[1] = 0;
                            } else {
                                position++;
                            }
                        } else if (position == 1) {
                            position = 2;
                            counters[1] = 1;
                        } else {
                            position--;
                        }
                        counters[2] = position;
                    }
                    break;
                }
            case 41:
                // Touching the exit freezes the player in mode 393216 state 60 and records this
                // unit as the exit.
                if (!exitReached && overlaps(hitBounds, player.hitBounds)) {
                    Engine.playSound(26);
                    exitReached = true;
                    exitUnit = this;
                    setFlags(32);
                    player.resetMotion();
                    player.applyAction(393216, 60, 0);
                    if (exitSprite == null) {
                        exitSprite = new Sprite();
                        exitSprite.load(Engine.spriteData[47]);
                        exitSprite.play(0, -1);
                    }
                }
                break;
            case 42:
                if (attributes[10] == 1) {
                    // With attributes[10] == 1, touching the player on animation attributes[8]
                    // advances it by one and spawns a unit at its center already in state 1003;
                    // the unit destroys itself once the animation ends.
                    if (overlaps(this.bounds, player.bounds) && toDraw.animation == attributes[8]) {
                        setAnimation(attributes[8] + 1, 2);
                        spawn(6, 7, 0, this.bounds[0] + this.bounds[2] >> 1, this.bounds[1] + this.bounds[3] >> 1, 0, 0).applyAction(0, 1003, 0);
                    }
                    if (isAnimationOver()) {
                        destroy();
                    }
                }
                break;
            case 78:
                updatePortal();
                break;
            case 79:
                // attributes[7] values 2, 3 and 4 run updateBossPart; all other values run
                // updateBoss.
                if (attributes[7] != 2 && attributes[7] != 4 && attributes[7] != 3) {
                    updateBoss();
                    break;
                }
                updateBossPart();
                break;
            case 80:
                switch (attributes[8]) {
                    case 1:
                        {
                            // The unit named by attributes[11] is followed, or the player when no
                            // such unit exists. Entry counts only for the player, so a found unit
                            // never enters, though its hit box is still grown.
                            Unit follower = findUnit(attributes[11], false);
                            boolean riding = false;
                            if (follower != null && follower.isRiding()) {
                                riding = true;
                            }
                            if (follower == null) {
                                follower = player;
                            }
                            // The follower's hit box grows 10 pixels downward before the test, and
                            // the change is written into the follower's own array.
                            follower.hitBounds[3] += 10;
                            if (overlaps(bounds, follower.hitBounds) && follower == player) {
                                setZone(this);
                                if (riding && follower == player) {
                                    follower.addFlags(536870912);
                                }
                                if ((flags & 0x80) == 0) {
                                    setFlags(128);
                                }
                                // the zone's edge bits keep the follower from leaving on that side
                                if ((currentZone.attributes[12] & 1) != 0 && Engine.fromFixed(follower.posX) < bounds[0]
                                        && Engine.fromFixed(follower.prevPosX) >= bounds[0]) {
                                    follower.posX = bounds[0] << 8;
                                }
                                if ((currentZone.attributes[12] & 4) != 0 && Engine.fromFixed(follower.posX) > bounds[2]
                                        && Engine.fromFixed(follower.prevPosX) <= bounds[2]) {
                                    follower.posX = bounds[2] << 8;
                                }
                                // Bit 2 shifts the follower down while its box top is above the
                                // zone top. With a top of 100, a box of 90 to 130 and posY at 128
                                // pixels, the result is 100 - (90 - 130 + 2) = 138 pixels.
                                if ((currentZone.attributes[12] & 2) != 0) {
                                    int[] box = useHitBounds() ? follower.hitBounds : follower.bounds;
                                    int offset = box[3] - Engine.fromFixed(follower.posY);
                                    if (box[1] < bounds[1]) {
                                        follower.posY = bounds[1] - (box[1] - box[3] + offset) << 8;
                                    }
                                }
                                if ((currentZone.attributes[12] & 8) != 0 && Engine.fromFixed(follower.posY) > bounds[3]
                                        && Engine.fromFixed(follower.prevPosY) <= bounds[3]) {
                                    follower.posY = bounds[3] << 8;
                                }
                                break;
                            }
                            // Leaving the zone clears the entry latch and the riding flag, and
                            // restores defaultZone only when this zone is still current.
                            if ((flags & 0x80) != 0) {
                                flags &= ~0x80;
                                if (follower.hasFlag(536870912)) {
                                    follower.clearFlags(536870912);
                                }
                                if (currentZone == this) {
                                    setZone(defaultZone);
                                }
                            }
                            break;
                        }
                    case 2:
                    case 3:
                        // Modes 2 and 3 test focusUnit. The first entry makes this zone current
                        // and raises flag 16777216 unless flag 256 is set, and forceTrigger
                        // overrides flag 256 once.
                        if (overlaps(bounds, focusUnit.bounds)) {
                            if ((flags & 0x80) == 0) {
                                setZone(this);
                                setFlags(128);
                                if (!hasFlag(256) || forceTrigger) {
                                    setFlags(16777216);
                                    forceTrigger = false;
                                }
                            }
                            break;
                        }
                        if ((flags & 0x80) != 0) {
                            if (currentZone == this) {
                                setZone(defaultZone);
                            }
                            flags &= ~0x80;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 81:
                updateMarker();
                break;
            default:
                break;
        }
        return -99;
    }
}
