/*
 * Runs one behaviour step per call for a single enemy-like unit, driven by a numeric action id
 * (the actionId field) that acts as a state. A unit is processed only when its flag bit 4 agrees
 * with Engine's network mode. In network mode with stateFlags2 equal to 393216 it runs a
 * four-direction state machine: it wanders inside boundsRect, flanks or chases the player,
 * attacks, and keeps a waypoint in timers[8] and timers[9]. Every other case runs a side-view
 * machine whose variant is chosen by stats[12], with a patrol range in stats[8] and stats[9]. Both
 * machines share the static scratch rectangle, the player reference, aggroLimit and heldUnit.
 * Collision with the player and update2 run after the state logic.
 */
import javax.microedition.lcdui.Image;

/**
 * posX and posY are compared against pixel values shifted left by 8, so they are fixed point.
 * posX2 and tileY serve as the matching pixel coordinates, and tile lookups divide them by 40.
 */
final class Unit implements GameConstants {
    public static Unit focusedUnit = null;
    private static Unit[] spawnQueue = new Unit[20];
    private static Unit[] despawnQueue = new Unit[20];
    private static Unit[] hitQueue = new Unit[20];
    private static int[] tempRect = new int[4];
    private static Unit[] effectSlots = new Unit[10];
    static Image[] images = null;
    private static int spawnCount;
    private static int[][] rectPairs = new int[2][4];
    public int stateFlags2;
    public int actionId;
    private int[] params;
    private static boolean paused;
    private static boolean inputLocked;
    private static boolean hideAll;
    private static boolean stopped;
    private int facing;
    public static long lastActionTime;
    /**
     * Indexed by Engine.guardHeld. In the network machine, a unit whose animSpeed is at or below
     * the entry is treated as low-aggression: it wanders to edge waypoints instead of flanking,
     * and kinds 7 and 35 move at double speed while in that state.
     */
    private static int[] aggroLimit = {10, 10};
    /**
     * Checked when a network-mode unit reaches striking distance: it attacks only while this is
     * null, otherwise it falls back to action 1000.
     */
    private static Unit heldUnit;
    /**
     * Set to 50 when action 1054 ends. While it is positive, stats[12] variant 4 units do not
     * re-enter attack or move states. The side-view machine counts it down once per call, but the
     * network machine counts it down only in its attack check.
     */
    private int cooldown3 = 0;
    public static boolean debugMode = false;
    static Unit anchor = null;
    private static byte mode = 0;
    /**
     * Static scratch rectangle that holds boundsRect shrunk on every side. Every call that
     * computes it overwrites it, so its contents are valid only inside the current call.
     */
    private static int[] scratch = new int[4];
    static int cameraX;
    public static int[] viewRect = new int[4];
    private static boolean blocked;
    /**
     * Read by the side-view patrol when deciding whether to turn; both are static, so they are
     * shared by every unit.
     */
    private static boolean blockedLeft;
    private static boolean blockedRight;
    /**
     * Units form a singly linked list that starts at unitListHead and follows nextUnit. The
     * vertical-blocking check walks it.
     */
    private Unit nextUnit;
    private static Unit unitListHead;
    int kind;
    int posX;
    int posY;
    int posX2;
    int tileY;
    int velX;
    int velY;
    private int layer;
    int flags;
    /**
     * stats[12] selects the behaviour variant (0, 1, 2 and 4 have branches here). stats[8] and
     * stats[9] bound the side-view patrol in pixels, stats[10] and stats[11] give the turn pauses,
     * stats[2] is compared with posX2 when the patrol range is a single point, and stats[14] is
     * passed to spawnTile.
     */
    private short[] stats;
    /**
     * timers[8] and timers[9] hold a waypoint in pixels. When wandering they are absolute; when
     * flanking they are an offset from the player. timers[4] marks that the tile for action 1010
     * has already been spawned.
     */
    int[] timers;
    private long timer;
    Sprite animator;
    private Animation animation;
    int animSpeed = 0;
    static Unit player;
    /**
     * Also reused to hold a unit this one spawned or carries, for example the falling child of
     * action 1012 or the carried unit of 1060 and 1061.
     */
    public Unit attackTarget;
    public int[] bounds;
    private int[] prevRect;
    /**
     * An attack box whose left and right edges are equal is treated as empty, so nothing is
     * spawned from it.
     */
    private int[] attackBox;
    /**
     * Roaming area in pixels as left, top, right, bottom. The network machine keeps the unit
     * inside it and picks waypoints on its edges.
     */
    private int[] boundsRect;
    private static boolean wasReset = false;

    /**
     * Called once per frame per unit. The branch taken depends on network mode, stateFlags2 and
     * stats[12]. Within a branch, actionId selects a case; a case changes the state through
     * setPosition or applyAction, and that new state takes effect on the next call. The network
     * branch returns early, so the shared tail at the end runs only for the side-view path.
     */
    private void updateState() {
        // Units whose flag bit 4 disagrees with the current mode are skipped entirely, including
        // collision and update2.
        if (((flags & 4) != 0) != isNetworkMode()) {
            return;
        }
        // Network mode with any other stateFlags2 value falls through to the side-view machine
        // below.
        if (isNetworkMode() && stateFlags2 == 393216) {
            // Variants 0 and 4 get the full wander, chase and attack logic. Variant 1 only reacts
            // in action 1000. Any other variant skips straight to the shared switch that follows.
            if (stats[12] != 0 && stats[12] != 4) {
                if (stats[12] == 1) {
                    switch (actionId) {
                    case 1000:
                        // Variant 1 in action 1000: when isTouching() holds, the delay is cleared
                        // and the unit enters 1004 with animation 33.
                        if (isTouching()) {
                            timer = 0L;
                            setPosition(393216, 1004);
                            setAnim(33, facing, 2);
                        }
                        break;
                    default:
                        break;
                    }
                }
            } else {
                // Runs before the state switch so that the static blocked flags reflect this
                // frame.
                checkBlockedEdges();
                switch (actionId) {
                case 1000:
                    //$FALL-THROUGH$
                case 1051:
                    // Idle states stop all motion every frame, so movement happens only in the
                    // move states.
                    resetMove();
                    // An engaged low-aggression unit has its delay cleared, so it does not linger
                    // in idle.
                    if (hasFlag(512) && animSpeed <= aggroLimit[Engine.guardHeld]) {
                        timer = 0L;
                    }
                    // Variant 4 enters its move state 1052 only when cooldown3 has run out. Other
                    // variants always enter 1001.
                    if (isTouching()) {
                        if (stats[12] == 4) {
                            if (cooldown3 <= 0) {
                                setPosition(393216, 1052);
                            }
                        } else {
                            setPosition(393216, 1001);
                        }
                        // inner rectangle, shrunk by a sixth on each side
                        int sx = (boundsRect[2] - boundsRect[0]) / 6, sy = (boundsRect[3] - boundsRect[1]) / 6;
                        scratch[0] = boundsRect[0] + sx;
                        scratch[1] = boundsRect[1] + sy;
                        scratch[2] = boundsRect[2] - sx;
                        scratch[3] = boundsRect[3] - sy;
                        // If the unit is already outside its allowed box (the full box when
                        // engaged, the inner one otherwise), it only gets a new delay and loses
                        // flag 16. The move state entered above then steers it back to the box
                        // centre.
                        if (!containsPoint(posX2, tileY, boundsRect) && hasFlag(512)
                                || !containsPoint(posX2, tileY, scratch) && !hasFlag(512)) {
                            if (kind == 7)
                                timer = Engine.randomInRange(500, 1000);
                            else if (kind == 35)
                                timer = Engine.randomInRange(500, 1000);
                            clearFlag(16);
                            break;
                        }
                        // Engaged units either flank the player at an offset or pick an edge of
                        // the box away from the player. Unengaged units pick a random edge of the
                        // inner box.
                        if (hasFlag(512)) {
                            int toPlayer = directionTo(player.posX - posX, player.posY - posY);
                            // Flanking applies only above the aggression limit and while flag 16,
                            // which marks retreat after an attack, is clear.
                            if (animSpeed > aggroLimit[Engine.guardHeld]
                                    && !hasFlag(16)) {
                                int dx = posX2 - player.posX2;
                                int dy = tileY - player.tileY;
                                // The waypoint calls pass an upper bound plus one, which shows the
                                // bound is exclusive, so this draws a side from 0 to 3.
                                int side = Engine.randomInRange(0, 4);
                                // Each reroll loop excludes the one offset that lies on the far
                                // side of the player, along one axis, from where the unit is.
                                // Example: with dx>0 and dy<0, side 2 (player.tileY + 100) is
                                // never chosen.
                                if (dx > 0 && dy < 0) {
                                    for (; side == 2; side = Engine.randomInRange(0, 4));
                                } else if (dx < 0 && dy < 0) {
                                    for (; side == 3; side = Engine.randomInRange(0, 4));
                                } else if (dx < 0 && dy > 0) {
                                    for (; side == 0; side = Engine.randomInRange(0, 4));
                                } else {
                                    for (; side == 1; side = Engine.randomInRange(0, 4));
                                }
                                // Sides map to pixel offsets from the player: 0 is y-100, 1 is
                                // x-100, 2 is y+100 and 3 is x+100.
                                if (side == 0) {
                                    timers[8] = 0;
                                    timers[9] = -100;
                                } else if (side == 1) {
                                    timers[8] = -100;
                                    timers[9] = 0;
                                } else if (side == 2) {
                                    timers[8] = 0;
                                    timers[9] = 100;
                                } else {
                                    timers[8] = 100;
                                    timers[9] = 0;
                                }
                                // Addition binds tighter than the shift, so (player.posX2 +
                                // timers[8]) is converted to fixed point as a whole before posX is
                                // subtracted.
                                facing = directionTo((player.posX2 + timers[8] << 8) - posX, (player.tileY + timers[9] << 8) - posY);
                            } else {
                                // Reverses the direction toward the player (0 and 1 swap, 2 and 3
                                // swap), so the unit heads away from it.
                                if (toPlayer == 0) {
                                    facing = 1;
                                } else if (toPlayer == 1) {
                                    facing = 0;
                                } else if (toPlayer == 2) {
                                    facing = 3;
                                } else {
                                    facing = 2;
                                }
                                // Facing 0 targets a random point on the top edge (boundsRect[1]),
                                // 1 the bottom edge, 2 the left edge and 3 the right edge. The +1
                                // makes the far corner reachable.
                                if (facing == 0) {
                                    timers[8] = Engine.randomInRange(boundsRect[0], boundsRect[2] + 1);
                                    timers[9] = boundsRect[1];
                                } else if (facing == 1) {
                                    timers[8] = Engine.randomInRange(boundsRect[0], boundsRect[2] + 1);
                                    timers[9] = boundsRect[3];
                                } else if (facing == 2) {
                                    timers[8] = boundsRect[0];
                                    timers[9] = Engine.randomInRange(boundsRect[1], boundsRect[3] + 1);
                                } else {
                                    timers[8] = boundsRect[2];
                                    timers[9] = Engine.randomInRange(boundsRect[1], boundsRect[3] + 1);
                                }
                            }
                            // Only kinds 7 and 35 get a new delay here. Other kinds keep whatever
                            // timer already held.
                            if (kind == 7)
                                timer = Engine.randomInRange(1000, 1500);
                            else if (kind == 35) {
                                timer = Engine.randomInRange(1000, 1500);
                            }
                        } else {
                            // Unengaged wandering draws a random facing and a point on the
                            // matching edge of the inner box, using the same edge mapping as
                            // above.
                            facing = Engine.randomInRange(0, 4);
                            if (kind == 7)
                                timer = Engine.randomInRange(500, 1000);
                            else if (kind == 35) {
                                timer = Engine.randomInRange(500, 1000);
                            }
                            if (facing == 0) {
                                timers[8] = Engine.randomInRange(scratch[0], scratch[2] + 1);
                                timers[9] = scratch[1];
                            } else if (facing == 1) {
                                timers[8] = Engine.randomInRange(scratch[0], scratch[2] + 1);
                                timers[9] = scratch[3];
                            } else if (facing == 2) {
                                timers[8] = scratch[0];
                                timers[9] = Engine.randomInRange(scratch[1], scratch[3] + 1);
                            } else {
                                timers[8] = scratch[2];
                                timers[9] = Engine.randomInRange(scratch[1], scratch[3] + 1);
                            }
                        }
                    }
                    break;
                case 1001:
                    //$FALL-THROUGH$
                case 1052: {
                    // Move state. speed is the steering speed, and limit is the distance in pixels
                    // at which the chase stops to attack.
                    int speed, limit;
                    speed = GameConstants.CHASE_SPEED;
                    limit = 100;
                    // Kind 35 uses its own speed and closes to 35 pixels instead of 100.
                    if (kind == 35) {
                        speed = GameConstants.HEAVY_CHASE_SPEED;
                        limit = 35;
                    }
                    int sx = (boundsRect[2] - boundsRect[0]) / 6, sy = (boundsRect[3] - boundsRect[1]) / 6;
                    scratch[0] = boundsRect[0] + sx;
                    scratch[1] = boundsRect[1] + sy;
                    scratch[2] = boundsRect[2] - sx;
                    scratch[3] = boundsRect[3] - sy;
                    // The next-step position is the current position plus mulFixed(velocity,
                    // Engine.nextInList), converted to pixels. While cooldown3 is active, a step
                    // that would leave the inner box sends the unit back to 1051.
                    if (cooldown3 > 0 && !containsPoint(Engine.fixedToPixels(posX + Engine.mulFixed(velX, Engine.nextInList)), Engine.fixedToPixels(
                            posY + Engine.mulFixed(velY, Engine.nextInList)), scratch)) {
                        setPosition(393216, 1051);
                        setAnim(0, facing, 0);
                        break;
                    }
                    // Outside the allowed box, the unit steers toward its centre. Example: left 0
                    // and right 120 give ((0+120)>>1)<<8 = 15360 in fixed point.
                    if (!containsPoint(posX2, tileY, boundsRect) && hasFlag(512)
                            || !containsPoint(posX2, tileY, scratch)
                            && !hasFlag(512)) {
                        int centerX = boundsRect[0] + boundsRect[2] >> 1 << 8;
                        int centerY = boundsRect[1] + boundsRect[3] >> 1 << 8;
                        // The unit keeps steering, leaving the switch early, while steerTo returns
                        // false and the predicted next position is still outside the relevant box.
                        // The code below runs only once steerTo reports true, the next step lands
                        // inside, or isTouching() holds.
                        if (!isTouching()) {
                            if (!steerTo(centerX, centerY, speed,
                                    Engine.mulFixed(speed, Engine.nextInList), 3,
                                    null)
                                    && (!containsPoint(Engine
                                    .fixedToPixels(posX
                                            + Engine.mulFixed(
                                            velX,
                                            Engine.nextInList)),
                                    Engine.fixedToPixels(posY
                                            + Engine.mulFixed(
                                            velY,
                                            Engine.nextInList)),
                                    boundsRect) || !hasFlag(512))
                                    && (!containsPoint(Engine
                                    .fixedToPixels(posX
                                            + Engine.mulFixed(
                                            velX,
                                            Engine.nextInList)),
                                    Engine.fixedToPixels(posY
                                            + Engine.mulFixed(
                                            velY,
                                            Engine.nextInList)),
                                    scratch) || hasFlag(512))) {
                                break;
                            }
                        }
                        // Variant 4 re-aims at the centre only when its cooldown is spent, but it
                        // always drops to 1051 with a fresh 500–1000 delay.
                        if (stats[12] == 4) {
                            if (cooldown3 <= 0) {
                                facing = directionTo(centerX - posX, centerY - posY);
                            }
                            setPosition(393216, 1051);
                            setAnim(0, facing, 0);
                        } else {
                            facing = directionTo(centerX - posX, centerY - posY);
                            setPosition(393216, 1000);
                            setAnim(0, facing, 0);
                        }
                        timer = Engine.randomInRange(500, 1000);
                        break;
                    }
                    // Kinds other than 7 and 35 always chase while engaged, whatever their
                    // animSpeed. Flag 16 still suppresses the chase during a retreat.
                    if (hasFlag(512)
                            && ((kind != 7 && kind != 35) || animSpeed > aggroLimit[Engine.guardHeld])
                            && !hasFlag(16)) {
                        int targetX = player.posX2 + timers[8];
                        int targetY = player.tileY + timers[9];
                        facing = directionTo((targetX << 8) - posX, (targetY << 8) - posY);
                        if (!hasFlag(512)) {
                            setPosition(393216, 1000);
                            setAnim(0, facing, 0);
                            if (!hasFlag(512)) {
                                timer = Engine.randomInRange(1000, 1500);
                                break;
                            }
                        } else {
                            // If the flank point itself falls outside boundsRect, the unit gives
                            // up and idles instead of leaving its area.
                            if (!containsPoint(targetX, targetY, boundsRect)) {
                                if (stats[12] == 4) {
                                    setPosition(393216, 1051);
                                    setAnim(0, facing, 0);
                                } else {
                                    setPosition(393216, 1000);
                                    setAnim(0, facing, 0);
                                }
                                timer = Engine.randomInRange(500, 1000);
                                break;
                            }
                            // distanceApprox works in fixed point, so limit is shifted to match.
                            // Example: limit 100 compares against 25600. While the player is
                            // farther than that, the unit steers to the flank point and leaves
                            // early whenever steerTo returns false.
                            if (distanceApprox(player.posX - posX, player.posY - posY) >= limit << 8) {
                                if (!steerTo(targetX << 8, targetY << 8, speed, Engine.mulFixed(speed, Engine.nextInList), 3, null)) {
                                    break;
                                }
                            }
                            // Within reach, the unit faces the player and stops. It attacks only
                            // while heldUnit is null.
                            facing = directionTo(player.posX - posX, player.posY - posY);
                            resetMove();
                            if (heldUnit == null) {
                                if (hasFlag(1)) {
                                    setPosition(393216, 1004);
                                    setAnim(33, facing, 2);
                                }
                                // Variant 4 ends in attack 1056 with animation 6. Other variants
                                // end in 1003 with animation 12, and that setPosition replaces any
                                // 1004 set just above.
                                if (stats[12] == 4) {
                                    setPosition(393216, 1056);
                                    setAnim(6, facing, 2);
                                    break;
                                }
                                setPosition(393216, 1003);
                                setAnim(12, facing, 2);
                                break;
                            }
                            setPosition(393216, 1000);
                            setAnim(0, facing, 0);
                        }
                    } else {
                        // Waypoint travel. Low-aggression kinds 7 and 35 move at twice the speed.
                        if ((kind == 7 || kind == 35) && animSpeed <= aggroLimit[Engine.guardHeld])
                            speed <<= 1;
                        int destX = timers[8] << 8, destY = timers[9] << 8;
                        // Flag 16 means the unit is retreating after an attack. steerTo is given
                        // the player here, and arrival or isTouching() ends the retreat by
                        // clearing the flag.
                        if (hasFlag(16)) {
                            if (steerTo(destX, destY, speed,
                                    Engine.mulFixed(speed, Engine.nextInList),
                                    3, player)
                                    || isTouching()) {
                                if (stats[12] == 4 && cooldown3 <= 0) {
                                    setPosition(393216, 1051);
                                    setAnim(0, facing, 0);
                                } else if (stats[12] != 4) {
                                    setPosition(393216, 1000);
                                    setAnim(0, facing, 0);
                                }
                                if (hasFlag(512)) {
                                    timer = Engine.randomInRange(500, 1000);
                                } else {
                                    timer = Engine.randomInRange(1000, 1500);
                                }
                                clearFlag(16);
                                break;
                            }
                        }
                        // An engaged low-aggression unit keeps walking as long as steerTo returns
                        // true, without the idle checks below.
                        if (steerTo(destX, destY, speed,
                                Engine.mulFixed(speed, Engine.nextInList),
                                3,
                                null) && hasFlag(512)
                                && animSpeed <= aggroLimit[Engine.guardHeld]) {
                            break;
                        }
                        // If isTouching() holds, the unit idles: variant 4 only when its cooldown
                        // is spent, and other variants always. Unengaged units then get the longer
                        // 1000–1500 delay.
                        if (isTouching()) {
                            if (stats[12] == 4 && cooldown3 <= 0) {
                                setPosition(393216, 1051);
                                setAnim(0, facing, 0);
                            } else if (stats[12] != 4) {
                                setPosition(393216, 1000);
                                setAnim(0, facing, 0);
                            }
                            if (!hasFlag(512)) {
                                timer = Engine.randomInRange(1000, 1500);
                                break;
                            }
                        } else {
                            // The unit stops only if its previous box overlaps the player's and it
                            // is moving toward the player on at least one axis. Example: the
                            // player is at or left of the unit and velX < 0. Otherwise it keeps
                            // moving.
                            if (!boxesOverlap(player.prevRect, prevRect) || (player.posX2 > posX2
                                    || velX >= 0) && (player.posX2 <= posX2
                                    || velX <= 0) && (player.tileY > tileY
                                    || velY >= 0) && (player.tileY <= tileY
                                    || velY <= 0)) {
                                break;
                            }
                            resetMove();
                            if (stats[12] == 4 && cooldown3 <= 0) {
                                setPosition(393216, 1051);
                                setAnim(0, facing, 0);
                            } else if (stats[12] != 4) {
                                setPosition(393216, 1000);
                                setAnim(0, facing, 0);
                            }
                        }
                    }
                    // Reached by every path through this case that did not set its own delay and
                    // leave early.
                    timer = Engine.randomInRange(500, 1000);
                    break;
                }
                case 1002:
                    //$FALL-THROUGH$
                case 1053:
                    // Wind-up states. The unit stands still until isBlocked() reports true, then
                    // faces the player and idles with a 500–1000 delay.
                    resetMove();
                    if (isBlocked()) {
                        facing = directionTo(player.posX - posX, player.posY - posY);
                        // The kind 35 block does not leave the switch, so the variant 4 check or
                        // the generic 1000 with animation 3 below decides the final state.
                        if (kind == 35) {
                            setPosition(393216, 1000);
                            setAnim(3, facing, 0);
                            timer = Engine.randomInRange(500, 1000);
                        }
                        if (stats[12] == 4) {
                            setPosition(393216, 1051);
                            setAnim(0, facing, 0);
                            timer = Engine.randomInRange(500, 1000);
                            break;
                        }
                        setPosition(393216, 1000);
                        setAnim(3, facing, 0);
                        timer = Engine.randomInRange(500, 1000);
                    }
                    break;
                case 1003:
                    // Action 1003 moves at half BASE_SPEED in its facing and then shares the
                    // checks of 1047.
                    moveInDirection(GameConstants.BASE_SPEED >> 1, facing);
                    //$FALL-THROUGH$
                case 1047:
                    // A counter is attempted every frame of the attack, whether or not it has
                    // finished.
                    tryCounter(player);
                    if (isBlocked()) {
                        facing = directionTo(player.posX - posX, player.posY - posY);
                        if (kind == 35) {
                            setPosition(393216, 1000);
                            setAnim(0, facing, 0);
                            if (hasFlag(512)) {
                                timer = Engine.randomInRange(500, 1000);
                            } else {
                                timer = Engine.randomInRange(1000, 1500);
                            }
                        } else if (kind == 7) {
                            if (stats[12] == 4) {
                                setPosition(393216, 1051);
                                setAnim(0, facing, 0);
                            } else {
                                setPosition(393216, 1000);
                                setAnim(0, facing, 0);
                            }
                            if (hasFlag(512)) {
                                timer = Engine.randomInRange(500, 1000);
                            } else {
                                timer = Engine.randomInRange(1000, 1500);
                            }
                        }
                        // Marks the unit as retreating. The move state then steers it away and
                        // clears the flag on arrival.
                        setFlag(16);
                    }
                    break;
                case 1005:
                    if (isBlocked()) {
                        facing = directionTo(player.posX - posX, player.posY - posY);
                        setPosition(393216, 1003);
                    }
                    break;
                // Value 528 clears both bit 512 (engaged) and bit 16 (retreating). The unit then
                // runs away in 1052 and cannot re-engage for 50 cooldown ticks.
                case 1054:
                    if (isBlocked()) {
                        clearFlag(528);
                        // face away from the player
                        int dir = directionTo(player.posX - posX, player.posY - posY);
                        // Example: directionTo returns 2, so facing becomes 3. The mapping swaps 0
                        // with 1 and 2 with 3.
                        facing = dir == 2 ? 3 : dir == 3 ? 2 : dir == 0 ? 1 : dir == 1 ? 0 : dir;
                        setPosition(393216, 1052);
                        setAnim(3, facing, 0);
                        cooldown3 = 50;
                    }
                    break;
                case 1056:
                    if (isBlocked()) {
                        facing = directionTo(player.posX - posX, player.posY - posY);
                        setPosition(393216, 1047);
                        setAnim(9, facing, 2);
                    }
                    break;
                default:
                    break;
                }
                // After the state switch, idle and move states toggle engagement from
                // canAttackFrom. Kind 35 and most others start wind-up 1002 with animation 24, and
                // kind 7 variant 4 uses 1053 once cooldown3 reaches zero.
                if (actionId == 1000 || actionId == 1001 || actionId == 1051
                        || actionId == 1052)
                    if (canAttackFrom(player) && !hasFlag(512)) {
                        if (kind == 35) {
                            facing = directionTo(player.posX - posX, player.posY - posY);
                            setPosition(393216, 1002);
                            setAnim(24, facing, 2);
                            setFlag(512);
                        } else if (kind == 7 && stats[12] == 4) {
                            if (cooldown3 <= 0) {
                                facing = directionTo(player.posX - posX, player.posY - posY);
                                setPosition(393216, 1053);
                                setAnim(12, facing, 2);
                                setFlag(512);
                            } else {
                                // This is the only place the network machine counts cooldown3
                                // down, and it happens only while an attack would be possible.
                                cooldown3--;
                            }
                        } else {
                            facing = directionTo(player.posX - posX, player.posY - posY);
                            setPosition(393216, 1002);
                            setAnim(24, facing, 2);
                            setFlag(512);
                        }
                    } else if (!canAttackFrom(player) && hasFlag(512)) {
                        setPosition(393216, 1000);
                        clearFlag(512);
                        if (kind == 35) {
                            setAnim(0, facing, 0);
                            timer = Engine.randomInRange(1000, 1500);
                        } else if (kind == 7) {
                            setAnim(0, facing, 0);
                            timer = Engine.randomInRange(1000, 1500);
                        }
                    }
            }
            // This switch runs for every variant in the network branch, including those skipped by
            // the machine above.
            switch (actionId) {
            case 1004:
                // Spawns one projectile from the attack box, provided the box is not empty, no
                // attackTarget is held and the unit's bounds are in view. Its horizontal mode
                // follows isFacingLeft() and it copies this unit's facing and layer.
                if (attackBox[0] != attackBox[2] && attackTarget == null
                        && isInView(bounds)) {
                    Unit projectile = spawnByType(11, 4, 32, attackBox[0], attackBox[1],
                            isFacingLeft() ? 1 : 0, 0);
                    projectile.facing = facing;
                    projectile.setPosition(393216, 1000);
                    projectile.setAnim(32, projectile.facing, 1);
                    projectile.setRange(layer);
                    Engine.playSound(37);
                }
                // When the attack ends, the unit idles for a fixed 2000 delay and forgets the
                // target.
                if (isBlocked()) {
                    attackTarget = null;
                    setPosition(393216, 1000);
                    setAnim(0, facing, 2);
                    timer = 2000L;
                }
                break;
            case 1007:
                //$FALL-THROUGH$
            case 1049:
                //$FALL-THROUGH$
            case 1058:
                // While moving vertically, any kind 25 unit with flag 0x1000, one of the listed
                // stats[11] values and bounds overlapping prevRect, lying in the direction of
                // motion (direction 0 with velY < 0, or direction 1 with velY > 0), stops the
                // unit. The break exits only the list walk.
                if (velY != 0) {
                    for (Unit blocker = unitListHead; blocker != null; blocker = blocker.nextUnit) {
                        if ((blocker.flags & 0x1000) != 0 && blocker.kind == 25 && (blocker.stats[11] == 3 || blocker.stats[11] == 8 || blocker.stats[11] == 11 || blocker.stats[11] == 4 || blocker.stats[11] == 15)
                                && boxesOverlap(blocker.bounds, prevRect)
                                && (directionTo(blocker.posX - posX, blocker.posY - posY) == 0 && velY < 0 || directionTo(blocker.posX - posX, blocker.posY - posY) == 1 && velY > 0)) {
                            resetMove();
                            break;
                        }
                    }
                }
                // When the state ends, kind 35 and non-variant-4 kind 7 go to 1008 with animation
                // 18, and kind 7 variant 4 goes to 1059 with animation 24.
                if (isBlocked()) {
                    resetMove();
                    if (kind == 35) {
                        setPosition(393216, 1008);
                        setAnim(18, facing, 2);
                    } else if (kind == 7) {
                        if (stats[12] == 4) {
                            setPosition(393216, 1059);
                            setAnim(24, facing, 2);
                        } else {
                            setPosition(393216, 1008);
                            setAnim(18, facing, 2);
                        }
                    }
                }
                break;
            case 1008:
                //$FALL-THROUGH$
            case 1050:
                //$FALL-THROUGH$
            case 1059:
                // These are terminal states: when they finish, the unit removes itself.
                if (isBlocked()) {
                    deactivate(true);
                }
                break;
            default:
                break;
            }
            // Collision with the player is skipped in the falling, dying and listed special
            // states.
            tryAttack(player);
            if (actionId != 1007 && actionId != 1049 && actionId != 1008 && actionId != 1050 && actionId != 1016
                    && actionId != 1017 && actionId != 1058 && actionId != 1059) {
                collideWithActor(player);
            }
            // Prevents the side-view tail below from also running for this unit.
            return;
        }
        // Only variant 2 has behaviour in this branch; other variants outside 0, 1 and 4 do
        // nothing here.
        if (stats[12] != 0 && stats[12] != 4 && stats[12] != 1) {
            if (stats[12] == 2) {
                // Pixel distances to the player. The thresholds below are 220 horizontally and 40
                // vertically.
                int dxAbs = Math.abs(player.posX2 - posX2),
                        dyAbs = Math.abs(player.tileY - tileY);
                switch (actionId) {
                case 1011:
                    if (player.posX2 > posX2) {
                        setFacing(false);
                    } else if (player.posX2 < posX2) {
                        setFacing(true);
                    }
                    // The unit faces the player. If the player is close enough, it switches to
                    // 1014. Otherwise, if the player's tileY is larger, the unit is in view,
                    // isTouching() holds and no child exists, it starts throwing with 1012.
                    if (dxAbs > 220 || dyAbs >= 40 && player.tileY >= tileY) {
                        if (isTouching() && isInView(bounds) && player.tileY > tileY && attackTarget == null) {
                            applyAction(0, 1012, 0);
                        }
                    } else {
                        applyAction(0, 1014, 0);
                        return;
                    }
                    break;
                case 1012:
                    // Spawns a child unit as variant 2 in action 1016 and turns it to match this
                    // unit's facing. It then scans tile rows downward from the child's row until a
                    // tile of code 2 is found and places a second unit at that row's top. Example:
                    // a child at tileY 100 starts at row 2; if row 4 matches, the marker is placed
                    // at y 160.
                    if (attackBox[0] != attackBox[2] && attackTarget == null) {
                        attackTarget = spawnByType(7, 13, 6, attackBox[0], attackBox[1], 0, 2048);
                        attackTarget.stats[12] = 2;
                        attackTarget.applyAction(0, 1016, 0);
                        attackTarget.setFacing(isFacingLeft());
                        attackTarget.setRange(100);
                        Engine.playSound(37);
                        int row = attackTarget.tileY / 40;
                        while (getTile(attackTarget.posX2 / 40, row) != 2) {
                            row++;
                        }
                        attackTarget.attackTarget = spawnByKind(2, attackTarget.posX2, row * 40);
                    }
                    // Clearing attackTarget when the throw ends allows another throw later.
                    if (isBlocked()) {
                        attackTarget = null;
                    }
                    break;
                case 1014:
                    if (player.posX2 > posX2) {
                        setFacing(false);
                    } else if (player.posX2 < posX2) {
                        setFacing(true);
                    }
                    // The unit stays in 1014 while the player remains within range or the
                    // animation has not reached its last frame. Then playFrame(-1, 0) runs.
                    if (dxAbs <= 220 && (dyAbs <= 40 || player.tileY <= tileY) || animator.frame < animator.frameCount() - 1) {
                        break;
                    }
                    playFrame(-1, 0);
                    break;
                case 1016: {
                    // Gravity is applied until MAX_FALL_SPEED. A speed already beyond that cap is
                    // left unchanged, and horizontal speed is damped by FRICTION.
                    int speedY = velY;
                    int maxFall = GameConstants.MAX_FALL_SPEED;
                    setSpeedY(Math.abs(speedY) > maxFall ? speedY
                            : approachSpeed(speedY, GameConstants.GRAVITY, maxFall, false));
                    if (velX != 0) {
                        setSpeedX(dampSpeed(velX, GameConstants.FRICTION, isFacingLeft()));
                    }
                    // The probe row is half of one step ahead: (tileY +
                    // fixedToPixels(mulFixed(velY, nextInList) >> 1)) / 40. The fall ends on a
                    // successful counter, or when that tile's code is at least 1 but not exactly
                    // 1.
                    if (tryCounter(player)
                            || getTile(posX2 / 40,
                            (tileY + Engine
                                    .fixedToPixels(Engine
                                            .mulFixed(
                                                    velY,
                                                    Engine.nextInList) >> 1)) / 40) >= 1
                            && getTile(posX2 / 40,
                            (tileY + Engine
                                    .fixedToPixels(Engine
                                            .mulFixed(
                                                    velY,
                                                    Engine.nextInList) >> 1)) / 40) != 1) {
                        playFrame(-1, 0);
                    }
                    break;
                }
                default:
                    break;
                }
                // Every variant 2 state except 1011 has its delay reset to 3000 each frame.
                if (actionId != 1011) {
                    timer = 3000L;
                }
                tryAttack(player);
            }
        } else {
            // Variants 0, 1 and 4 move and collide before the state logic, so the decisions below
            // see this frame's position.
            moveAndCollide(true);
            switch (actionId) {
            case 1062:
                tryCounter(player);
                //$FALL-THROUGH$
            case 1000:
                //$FALL-THROUGH$
            case 1051:
                // Variant 1 only reacts when engaged: it faces the player and, when isTouching()
                // holds, enters 1004 if flag 1 is set and 1005 otherwise.
                if (stats[12] == 1) {
                    if (hasFlag(512)) {
                        if (player.posX <= posX) {
                            setFacing(true);
                        } else {
                            setFacing(false);
                        }
                        if (isTouching()) {
                            if (hasFlag(1)) {
                                applyAction(0, 1004, 0);
                            } else {
                                applyAction(0, 1005, 0);
                            }
                        }
                    }
                } else if (isTouching()) {
                    if (hasFlag(512)) {
                        // A rating of 4 picks the attack: 1056 for variant 4, 1065 when coming
                        // from 1062, and otherwise 1004 or 1005 depending on flag 1.
                        if (rateTarget(player) == 4) {
                            if (stats[12] == 4) {
                                applyAction(0, 1056, 0);
                            } else if (actionId == 1062) {
                                applyAction(0, 1065, 0);
                            } else if (hasFlag(1)) {
                                applyAction(0, 1004, 0);
                            } else {
                                applyAction(0, 1005, 0);
                            }
                        } else {
                            if (player.posX <= posX) {
                                setFacing(true);
                            } else {
                                setFacing(false);
                            }
                            if (hasFlag(1)) {
                                applyAction(0, 1004, 0);
                            } else if (Math.abs(player.tileY - tileY) <= 40
                                    || Math.abs(player.posX2 - posX2) >= 60) {
                                setSpeedX(isFacingLeft() ? -GameConstants.BASE_SPEED : GameConstants.BASE_SPEED);
                                // Ledge check. column is the unit's tile column, row is the row
                                // just below its bounds, and aheadColumn is two columns ahead in
                                // the direction of motion. Example: pixel x 100 moving right gives
                                // column 2 and aheadColumn 4. If the unit stands on a code 2 tile
                                // and column aheadColumn is -1, it stops instead of walking off.
                                int column = Engine.fixedToPixels(posX) / 40;
                                int row = (bounds[3] + 1) / 40;
                                int aheadColumn = velX > 0 ? column + 2 : column - 2;
                                if (getTile(column, row) == 2 && getTile(aheadColumn, row) == -1) {
                                    resetMove();
                                } else if (stats[12] == 4) {
                                    applyAction(0, 1052, 0);
                                } else if (actionId == 1062) {
                                    applyAction(0, 1063, 0);
                                } else {
                                    applyAction(0, 1006, 0);
                                }
                            }
                        }
                    } else {
                        // A zero-width patrol range is a guard post. Once within one step of
                        // stats[2] (one step being fixedToPixels(mulFixed(BASE_SPEED,
                        // nextInList))), the unit just faces the player.
                        if (stats[8] == stats[9] && Math.abs(posX2 - stats[2]) < Engine.fixedToPixels(Engine.mulFixed(GameConstants.BASE_SPEED, Engine.nextInList))) {
                            if (player.posX <= posX) {
                                setFacing(true);
                            } else {
                                setFacing(false);
                            }
                        } else if (stats[12] != 4 || cooldown3 <= 0) {
                            // The unit turns left at or past the right bound, or when blockedRight
                            // is set while facing right. It turns right at or past the left bound,
                            // or when blockedLeft is set while facing left.
                            if (posX2 > stats[8] && (!isFacingLeft() || !blockedLeft)) {
                                if (posX2 >= stats[9] || !isFacingLeft() && blockedRight) {
                                    setFacing(true);
                                }
                            } else {
                                setFacing(false);
                            }
                            if (stats[12] == 4) {
                                applyAction(0, 1052, 0);
                            } else if (actionId == 1062) {
                                applyAction(0, 1063, 0);
                            } else {
                                applyAction(0, 1001, 0);
                            }
                        }
                    }
                }
                break;
            case 1063:
                tryCounter(player);
                //$FALL-THROUGH$
            case 1001:
                //$FALL-THROUGH$
            case 1052:
                // Move states. Engaged units chase or attack, and unengaged units walk their
                // patrol leg.
                if (hasFlag(512)) {
                    if (rateTarget(player) == 4) {
                        if (stats[12] == 4) {
                            applyAction(0, 1056, 0);
                        } else {
                            applyAction(0, 1003, 0);
                        }
                    } else {
                        if (player.posX <= posX) {
                            setFacing(true);
                        } else {
                            setFacing(false);
                        }
                        // The speed magnitude is kept and only its sign follows the new facing.
                        if (isFacingLeft()) {
                            setSpeedX(-Math.abs(velX));
                        } else {
                            setSpeedX(Math.abs(velX));
                        }
                        // If the player is more than 40 pixels away vertically but within 60
                        // horizontally, the unit cannot reach it and returns to idle.
                        if (Math.abs(player.tileY - tileY) > 40
                                && Math.abs(player.posX2 - posX2) < 60) {
                            if (stats[12] == 4) {
                                applyAction(0, 1051, 0);
                            } else if (actionId == 1063) {
                                applyAction(0, 1062, 0);
                            } else {
                                applyAction(0, 1000, 0);
                            }
                        }
                    }
                } else {
                    short left = stats[8], right = stats[9];
                    // The leg ends at a wall or at the patrol bound in the current facing. The
                    // idle pause comes from stats[10] when facing left and from stats[11] when
                    // facing right.
                    if (isWallAhead() || posX2 <= left && isFacingLeft()
                            || posX2 >= right && !isFacingLeft()) {
                        timer = isFacingLeft() ? stats[10] : stats[11];
                        if (stats[12] == 4) {
                            applyAction(0, 1051, 0);
                        } else if (actionId == 1063) {
                            applyAction(0, 1062, 0);
                        } else {
                            applyAction(0, 1000, 0);
                        }
                    }
                }
                // Runs after every move-state decision, so patrol overshoot is corrected in the
                // same frame.
                clampPosition();
                break;
            case 1003:
                //$FALL-THROUGH$
            case 1047:
                // 1047 holds a 5000 delay and 1003 holds 2500, both reset every frame while in the
                // state.
                if (actionId == 1047) {
                    timer = 5000L;
                } else {
                    timer = 2500L;
                }
                tryCounter(player);
                break;
            case 1004:
                timer = 2500L;
                if (attackBox[0] != attackBox[2]) {
                    // Spawns at the attack box midpoint. Example: box {10,20,30,40} gives (20,30).
                    int centerX = attackBox[0] + attackBox[2] >> 1, centerY = attackBox[1] + attackBox[3] >> 1;
                    Unit projectile = spawnByType(11, 4, 32, centerX, centerY, isFacingLeft() ? 1 : 0, 0);
                    projectile.applyAction(0, 1000, 0);
                }
                break;
            case 1010:
                // Debris is spawned on every update while the animation is on frames 10 or 11, so
                // more than one piece can appear. timers[4] makes spawnTile run only once.
                if (animator.frame >= 10 && animator.frame <= 11) {
                    Unit debris = spawnByType(6, 7, 0, posX2, tileY - 80, 0, 0);
                    debris.setRange(100);
                    // Debris flies horizontally in the player's facing direction with a random
                    // speed, and upward at a random speed from the configured ranges.
                    debris.setSpeedX((player.isFacingLeft() ? -1 : 1) * Engine.randomInRange(GameConstants.DEBRIS_MIN_SPEED_X, GameConstants.DEBRIS_MAX_SPEED_X));
                    debris.setSpeedY(-Engine.randomInRange(GameConstants.DEBRIS_MIN_SPEED_Y, GameConstants.DEBRIS_MAX_SPEED_Y));
                    debris.addFlags(524288);
                    debris.setPosition(0, 1002);
                    if (timers[4] == 0) {
                        spawnTile(stats[14]);
                        timers[4] = 1;
                    }
                }
                if (animator.frame >= 16) {
                    // From frame 16 the unit moves at twice BASE_SPEED, to the left when flag 1 is
                    // set.
                    setSpeedX((flags & 1) != 0 ? -GameConstants.BASE_SPEED << 1 : GameConstants.BASE_SPEED << 1);
                }
                // Once posX2 leaves the span from cameraX to cameraX + SCREEN_WIDTH, the screen
                // flashes and the unit removes itself.
                if (posX2 < cameraX || posX2 > cameraX + GameConstants.SCREEN_WIDTH) {
                    Engine.flashScreen();
                    deactivate(true);
                }
                break;
            case 1054:
                if (isBlocked()) {
                    clearFlag(512);
                    cooldown3 = 50;
                    setFacing(player.isFacingLeft());
                }
                break;
            case 1058:
                // Removes any held child as soon as this state is entered, and clears the
                // reference so it is not removed twice.
                if (attackTarget != null) {
                    attackTarget.deactivate(true);
                    attackTarget = null;
                }
                break;
            case 1060: {
                // Carry state. Flag 1 follows the sign of velX and is unchanged at zero. The
                // carried unit copies that flag and is placed at the current frame box offset,
                // mirrored by side.
                useSkill();
                if (velX < 0) {
                    addFlags(1);
                } else if (velX > 0) {
                    flags &= ~1;
                }
                if ((flags & 1) != 0) {
                    attackTarget.addFlags(1);
                } else {
                    attackTarget.flags &= ~1;
                }
                int[] frameBox = animator.carrier.getFrameBox(animator.currentIndex());
                if ((flags & 1) != 0) {
                    attackTarget.moveTo(posX + (frameBox[0] << 8), posY + (frameBox[1] << 8));
                } else {
                    attackTarget.moveTo(posX - (frameBox[0] << 8), posY + (frameBox[1] << 8));
                }
                // Reaching the player with a kind 12 carried unit switches to the release state
                // 1061.
                if (boxesOverlap(attackTarget.bounds, player.bounds) && attackTarget.kind == 12) {
                    applyAction(0, 1061, 0);
                }
                break;
            }
            case 1061: {
                resetMove();
                int[] frameBox = animator.carrier.getFrameBox(animator.currentIndex());
                if ((flags & 1) != 0) {
                    attackTarget.moveTo(posX + (frameBox[0] << 8), posY + (frameBox[1] << 8));
                } else {
                    attackTarget.moveTo(posX - (frameBox[0] << 8), posY + (frameBox[1] << 8));
                }
                // When the release finishes, the player is forced into action 56, unless it is
                // already there, and lastActionTime is stamped 2000 earlier than now.
                if (isBlocked() && player.actionId != 56) {
                    lastActionTime = System.currentTimeMillis() - 2000L;
                    player.setPosition(65536, 56);
                    player.resetMove();
                }
                break;
            }
            case 1064:
                //$FALL-THROUGH$
            case 1065:
                //$FALL-THROUGH$
            case 1066:
                //$FALL-THROUGH$
            case 1067:
                tryCounter(player);
                break;
            default:
                break;
            }
            // Engagement is toggled only in idle and move states. actionId <= 1001 covers 1000,
            // 1001 and any lower id.
            if (actionId <= 1001 || actionId == 1006 || actionId == 1003
                    || actionId == 1005 || actionId == 1051 || actionId == 1052
                    || actionId == 1062 || actionId == 1063 || actionId == 1065) {
                // Engagement begins only if flag 1024 is clear. Variant 4 also waits for its
                // cooldown, states 1062 and 1063 use 1064, and the rest use 1002.
                if (tryAttack2(player) && !hasFlag(512)) {
                    if (!hasFlag(1024)) {
                        if (stats[12] == 4) {
                            if (cooldown3 <= 0) {
                                setFlag(512);
                                applyAction(0, 1053, 0);
                            }
                        } else if (actionId == 1062 || actionId == 1063) {
                            setFlag(512);
                            applyAction(0, 1064, 0);
                        } else {
                            setFlag(512);
                            applyAction(0, 1002, 0);
                        }
                    }
                } else if (!tryAttack2(player) && hasFlag(512)) {
                    if (stats[12] == 4) {
                        applyAction(0, 1051, 0);
                    } else if (actionId == 1065) {
                        applyAction(0, 1062, 0);
                    } else {
                        applyAction(0, 1000, 0);
                    }
                    timer = 2500L;
                    clearFlag(512);
                }
            }
            // The side-view machine counts the cooldown down once per frame regardless of state.
            if (cooldown3 > 0) {
                cooldown3--;
            }
            tryAttack(player);
        }
        // Shared tail for side-view units. It is skipped in falling and dying states, or while
        // player flag 128 is set.
        if (actionId != 1058 && actionId != 1059 && actionId != 1049
                && actionId != 1007 && actionId != 1008 && actionId != 1050
                && !(player.hasFlag(128))) {
            // While the player is in action 48 holding a kind 14 unit that overlaps this unit,
            // that unit is marked with flag 1024 and this unit undoes one step of motion, so it
            // cannot pass through.
            if (player.attackTarget != null && player.actionId == 48
                    && player.attackTarget.kind == 14
                    && boxesOverlap(bounds, player.attackTarget.bounds)) {
                if (!player.attackTarget.hasFlag(1024)) {
                    player.attackTarget.setFlag(1024);
                }
                moveTo(posX - Engine.mulFixed(velX, Engine.nextInList), posY
                        - Engine.mulFixed(velY, Engine.nextInList));
            }
            collideWithActor(player);
        }
        // update2 is skipped in the falling and dying states.
        if (actionId != 1007 && actionId != 1008 && actionId != 1049
                && actionId != 1016 && actionId != 1017) {
            update2();
        }
    }
}
