/**
 * Holds one game unit's position, velocity, facing, animation and trail, plus static state shared
 * by all units: the player, its companion, the camera target, the head of the active-unit list and
 * the four tile types next to the player. think() drives the player each tick. It reads the polled
 * direction, blocks or reduces it against tiles 7 and 9, records a trail point, and then slows,
 * stops or moves the unit through moveInDir. Sliding is handled through accX/accY on type-10
 * tiles. steerTo() and approach() move a unit toward a point by scaling a speed along the offset,
 * and setAnim() picks the animation id and mirror bit from flags, type ids and direction. The
 * static tile fields and the player reference must be current before think() runs.
 */
final class Unit implements GameConstants {
    private static Unit[] unitSlots = new Unit[20];
    private static Unit[] spareSlots = new Unit[20];
    private static int[][] rectTable = new int[10][4];
    public static boolean combinedFlag;
    private static int[] scratch = new int[4];
    private static Unit[] recentUnits = new Unit[10];
    public int typeId;
    private int stateTimer;
    private int stateValue;
    private int[] extraData;
    private int extraCount;
    private int extraIndex;
    private static boolean enabledState;
    private static boolean hiddenState;
    private static boolean lockedState;
    private static boolean visibleState;
    // directions: 0 up, 1 down, 2 left, 3 right, 4-7 diagonals
    private int cellX;
    public static long globalTime;
    private static int[][] effectTable = new int[100][5];
    private static int[] pairLimits = {10, 10};
    private static int[] counters = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private int cooldown3 = 0;
    private static int[] lookupTable;
    public static boolean suspended = false;
    private static int[] defaultIds = {14};
    private static boolean allowUpdate = true;
    public static boolean frozen = false;
    private static byte mode = 0;
    public static int[] viewRect = new int[4];
    // tile types next to the player
    private static int tileTop;
    private static int tileBottom;
    private static int tileLeft;
    private static int tileRight;
    private static boolean heldFlag;
    /**
     * Link to the following unit in the list that starts at firstActive; nearestObstacleDistance
     * walks this chain until null.
     */
    Unit next;
    static Unit firstActive;
    int kind;
    int posX;
    int posY;
    int centerX;
    int centerY;
    int velX;
    int velY;
    /**
     * Momentum kept across turns while sliding; think() adds half the old speed here on a reversal
     * and feeds it back as speedBoost.
     */
    private int accX;
    private int accY;
    int flags;
    private short[] stats;
    /**
     * Index 2 is the newest slot in the trail ring, and index 3 is the last orthogonal direction
     * pressed while falling.
     */
    int[] timers;
    /**
     * Twenty trail points, each holding x, y, a lifetime set to 2000, an alternating side of 0 or
     * 1, and a direction.
     */
    private int[][] trail;
    /**
     * Milliseconds spent standing, built from Engine.frameTime; it is cleared on input and after
     * an idle animation starts.
     */
    private long idleTime;
    /**
     * Counts ticks with input held; the no-input branch of think() uses a count above 10 to choose
     * the slowing state 22 over an immediate stop.
     */
    private int idleTicks;
    Animator animator;
    static Unit player;
    static Unit companion;
    /**
     * Unit this one is riding; while it is set, tile blocking and sliding are skipped.
     */
    private Unit parentUnit;
    public static Unit targetMarker;
    /**
     * Read as left, top, right, bottom, with indices 0 and 2 compared to x and 1 and 3 to y.
     */
    public int[] bounds;

    /**
     * Picks the dominant axis, and ties go to the vertical one; for example dx=-5, dy=3 gives 2
     * (left), and dx=4, dy=-4 gives 0 (up).
     */
    private static int directionTo(int dx, int dy) {
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx < 0) {
                return 2;
            }
            return 3;
        }
        if (dy < 0) {
            return 0;
        }
        return 1;
    }

    /**
     * When both centres share the same x, facing is left as it was.
     */
    private void faceUnit(Unit other) {
        if (other.centerX > centerX) {
            setFacing(false);
            return;
        }
        if (other.centerX < centerX) {
            setFacing(true);
        }
    }

    // true while the current animation is one of the three variants of the given one
    private boolean isState(int anim) {
        int current = animator.currentAnim;
        return current >= anim && current <= anim + 2;
    }

    /**
     * An orthogonal move zeroes the cross axis unless the unit is on a track, so sliding keeps its
     * sideways speed. A diagonal scales speed by 7/10 with integer truncation, so speed 100 in
     * direction 4 gives velX -70 and then velY -70. velY is read from velX after setVelX, so those
     * two calls must stay in this order.
     */
    private void moveInDir(int speed, int dir) {
        if (dir == 2) {
            setVelX(-speed);
            if (!isOnTrack()) {
                setVelY(0);
            }
        } else if (dir == 3) {
            setVelX(speed);
            if (!isOnTrack()) {
                setVelY(0);
            }
        } else if (dir == 1) {
            if (!isOnTrack()) {
                setVelX(0);
            }
            setVelY(speed);
        } else if (dir == 0) {
            if (!isOnTrack()) {
                setVelX(0);
            }
            setVelY(-speed);
        } else if (dir == 4) {
            setVelX(-speed * 7 / 10);
            setVelY(velX);
        } else if (dir == 6) {
            setVelX(-speed * 7 / 10);
            setVelY(-velX);
        } else if (dir == 5) {
            setVelX(speed * 7 / 10);
            setVelY(-velX);
        } else if (dir == 7) {
            setVelX(speed * 7 / 10);
            setVelY(velX);
        }
    }

    private boolean isFleeing() {
        return kind == 17 && !hasFlag(32);
    }

    /**
     * Puts the unit into animation 60 in its current direction and stops it; the companion is also
     * stopped and repositioned unless its typeId is 50.
     */
    private void reset() {
        setPosition(458752, 100);
        setAnim(60, cellX, 32);
        halt();
        idleTicks = 0;
        if (companion.typeId != 50) {
            companion.halt();
            companion.setPosition(524288, 16);
        }
    }

    /**
     * Returns false when the tick ended in a blocked reset or in the slowing state 22, and true
     * when input or sliding was processed.
     */
    private boolean think() {
        int direction = pollDirection();

        // diagonals are dropped while the player rides a kind-17 unit
        if ((player.parentUnit != null && player.parentUnit.kind == 17) &&
                (direction == 5 || direction == 4 || direction == 7 || direction == 6))
            direction = -1;

        // Tile 7 blocks only the straight direction facing it. Tile 9 above or below also blocks
        // the two diagonals on that side; for example, tileTop 9 blocks cellX 0, 4 and 5.
        if ((parentUnit == null) && !player.hasFlag(65536)) {
            if ((tileLeft == 7 && cellX == 2) ||
                    (tileRight == 7 && cellX == 3) ||
                    (tileTop == 7 && cellX == 0) ||
                    (tileBottom == 7 && cellX == 1) ||
                    (tileLeft == 9 && (cellX == 2 || cellX == 4 || cellX == 6)) ||
                    (tileRight == 9 && (cellX == 3 || cellX == 5 || cellX == 7)) ||
                    (tileTop == 9 && (cellX == 0 || cellX == 4 || cellX == 5)) ||
                    (tileBottom == 9 && (cellX == 1 || cellX == 6 || cellX == 7))) {
                // a diagonal against a blocking tile is reduced to its free axis
                if (direction == 5) {
                    // For example, up-right (5) becomes 3 when the right side is blocked, and 0
                    // only when the upper side is the blocked one.
                    if (tileRight == 9 || tileRight == 7) {
                        direction = 3;
                    } else if (tileTop == 9 || tileTop == 7) {
                        direction = 0;
                    }
                } else if (direction == 7) {
                    if (tileRight == 9 || tileRight == 7) {
                        direction = 3;
                    } else if (tileBottom == 9 || tileBottom == 7) {
                        direction = 1;
                    }
                } else if (direction == 4) {
                    if (tileLeft == 9 || tileLeft == 7) {
                        direction = 2;
                    } else if (tileTop == 9 || tileTop == 7) {
                        direction = 0;
                    }
                } else if (direction == 6) {
                    if (tileLeft == 9 || tileLeft == 7) {
                        direction = 2;
                    } else if (tileBottom == 9 || tileBottom == 7) {
                        direction = 1;
                    }
                }

                // Only pushing straight into the blocking side resets the unit; any other
                // direction falls through and moves normally.
                if (cellX == direction) {
                    reset();
                    if (hasFlag(536870912) && targetMarker != null &&
                            targetMarker.animator.currentAnim == 28)
                        clearAttackTarget();
                    return false;
                }
            }
        }

        // The trail is recorded before the state checks, so it still grows while the unit is
        // slowing down.
        recordTrail();
        // In state 22, each axis loses half its speed per tick, so 10 becomes 5 and then 3; once
        // isBlocked() reports true, the unit stands in animation 2 with zero velocity.
        if (isState(22)) {
            if (Math.abs(velX) > 0)
                setVelX(velX - (velX >> 1));
            if (Math.abs(velY) > 0)
                velY -= velY >> 1;
            if (isBlocked()) {
                setAnim(2, cellX, 0);
                setVelocity(0, 0);
            }
            return false;
        }
        // With no input, the unit keeps sliding when the tile in the direction of its current
        // motion is type 10 or 7, and its facing is turned toward that motion.
        if (direction == -1) {
            boolean orthMoving = false;
            if (parentUnit == null) {
                if (velX < 0 && (tileLeft == 10 || tileLeft == 7)) {
                    cellX = 2;
                    orthMoving = true;
                } else if (velX > 0 && (tileRight == 10 || tileRight == 7)) {
                    cellX = 3;
                    orthMoving = true;
                } else if (velY < 0 && (tileTop == 10 || tileTop == 7)) {
                    cellX = 0;
                    orthMoving = true;
                } else if (velY > 0 && (tileBottom == 10 || tileBottom == 7)) {
                    cellX = 1;
                    orthMoving = true;
                }
            }
            if (orthMoving) {
                if (!isState(2))
                    setAnim(2, cellX, 2);
                setVelX(adjustSpeed(velX, GameConstants.SPEED_STEP, facingLeft_()));
                setVelY(adjustSpeed(velY, GameConstants.SPEED_STEP, cellX == 0));
                // Once the slide has run out on both axes, the unit enters state 22 and faces its
                // final direction.
                if (velX == 0 && velY == 0) {
                    if (!isState(22)) {
                        setAnim(22, cellX, 2);
                        idleTicks = 0;
                    }
                    turnTo(cellX, cellX);
                }
                return true;
            } else {
                // The idle animations 44, 45 and 90 are left playing instead of being replaced by
                // the stand below.
                halt();
                if (isIdleAnimPlaying()) {
                    halt();
                    return true;
                }
                if (idleTicks > 10 && !hasFlag(65536)) {
                    if (!isState(2) && !isState(22)) {
                        setAnim(22, cellX, 2);
                        idleTicks = 0;
                    }
                } else {
                    setAnim(2, cellX, 0);
                    setPosition(393216, 0);
                    setVelocity(0, 0);
                    turnTo(cellX, cellX);
                    idleTicks = 0;
                }
            }
        } else {
            // speedBoost stays 0 unless sliding, so walking always uses plain WALK_SPEED.
            int speedBoost = 0;
            idleTime = 0L;
            idleTicks++;
            int oldDir = cellX;
            boolean validDir;
            // timers[3] is updated only for orthogonal input while falling; recordTrail copies it
            // into slot 4 of each new point.
            if (direction <= 3) {
                validDir = true;
                if (isFalling())
                    timers[3] = direction;
            } else {
                // a diagonal is refused when it points away from one axis of the current facing
                validDir = true;
                if (direction == 4 && (oldDir == 0 || oldDir == 2))
                    validDir = false;
                else if (direction == 5 && (oldDir == 0 || oldDir == 3))
                    validDir = false;
                else if (direction == 6 && (oldDir == 1 || oldDir == 2))
                    validDir = false;
                else if (direction == 7 && (oldDir == 1 || oldDir == 3))
                    validDir = false;
            }
            // A refused diagonal keeps the old facing only for the animation. moveInDir below
            // still gets the diagonal, so the unit still moves diagonally.
            if (validDir) {
                setAnim(8, direction, 0);
                if (direction != cellX) {
                    turnTo(direction, cellX);
                    int vy;
                    int vx;
                    // reversing on the same axis keeps half of the speed as momentum
                    boolean needsScale = (direction == 2 && oldDir == 3) || (direction == 3 && oldDir == 2) ||
                            (direction == 0 && oldDir == 1) || (direction == 1 && oldDir == 0);
                    if (needsScale)
                        vx = Math.abs(velX) >> 1;
                    else
                        vx = 0;
                    if (needsScale)
                        vy = Math.abs(velY) >> 1;
                    else
                        vy = 0;
                    // For example, facing right (3) at velX 40 and turning left (2) adds 20 to
                    // accX. Its sign comes from facingLeft_() after turnTo, and the y sign from
                    // whether the new direction is up.
                    accX += facingLeft_() ? -vx : vx;
                    accY += (direction == 0) ? -vy : vy;
                }
                cellX = direction;
                // Whatever momentum is left on the new axis is negated if positive, so speedBoost
                // is never above zero and can only lower SLIDE_SPEED.
                if (isOnTrack()) {
                    if (cellX != 2 && cellX != 3) {
                        accY = nudgeSpeed(accY, GameConstants.SPEED_STEP, cellX == 0);
                        speedBoost = accY;
                    } else {
                        accX = adjustSpeed(accX, GameConstants.SPEED_STEP, facingLeft_());
                        speedBoost = accX;
                    }
                    if (speedBoost > 0)
                        speedBoost = -speedBoost;
                }
            } else
                setAnim(8, cellX, 0);
            // Current velocity is stepped here first; moveInDir then overwrites the moving axis
            // but keeps the cross axis, because isOnTrack() is true.
            if (isOnTrack()) {
                setVelX(adjustSpeed(velX, GameConstants.SPEED_STEP, facingLeft_()));
                if (velY != 0)
                    setVelY(nudgeSpeed(velY, GameConstants.SPEED_STEP, velY < 0));
            }
            if (!isOnTrack()) {
                moveInDir(GameConstants.WALK_SPEED, direction);
            } else
                moveInDir(GameConstants.SLIDE_SPEED + speedBoost, direction);
        }
        return true;
    }

    /**
     * Within the threshold (strict <), the unit snaps exactly onto the target, halts and returns
     * true. Otherwise, its velocity is speed scaled by dx/dist and dy/dist through Engine.mul and
     * Engine.div, so its size stays near speed.
     */
    private boolean steerTo(int targetX, int targetY, int speed, int threshold, int animCode, Unit target) {
        int dx = targetX - posX;
        int dy = targetY - posY;

        int dist = distanceApprox(dx, dy);
        if (dist < threshold) {
            halt();
            posX = targetX;
            posY = targetY;
            return true;
        }
        // Directional units (flag 4) that are not fleeing turn toward the target unit when facing
        // is not locked; with no target, the facing is kept.
        if (!Engine.facingLocked() && (flags & 4) != 0 && !isFleeing()) {
            int dir = cellX;
            if (target != null)
                dir = directionTo(target.posX - posX, target.posY - posY);
            if (dir != cellX) {
                cellX = dir;
            }
        }
        // An animCode of -1 leaves the animation alone; non-directional units get the raw id
        // through moveBy, without a direction offset.
        if (animCode != -1) {
            if ((flags & 4) != 0 && !isFleeing())
                setAnim(animCode, cellX, 0);
            else
                moveBy(animCode, 0);
        }

        // This kind/stat combination moves straight along its facing while cooldown3 is positive,
        // ignoring the target point.
        if (kind == 7 && stats[12] == 4 && cooldown3 > 0) {
            moveInDir(speed, cellX);
        } else {
            setVelX(Engine.div(Engine.mul(speed, dx), dist));
            setVelY(Engine.div(Engine.mul(speed, dy), dist));
        }
        return false;
    }

    /**
     * Unlike steerTo, the threshold here is inclusive and there is no snap. An axis with zero
     * offset keeps whatever velocity it already had.
     */
    private boolean approach(int targetX, int targetY, int speed, int threshold) {
        int dx = targetX - posX;
        int dy = targetY - posY;
        int dist = distanceApprox(dx, dy);
        if (dist <= threshold) {
            halt();
            return true;
        }
        setFacing(dx < 0);
        if (dx != 0)
            setVelX(Engine.div(Engine.mul(speed, dx), dist));
        if (dy != 0)
            setVelY(Engine.div(Engine.mul(speed, dy), dist));
        return false;
    }

    /**
     * Uses the same layout that setAnim and isState rely on: the base id for sideways, +1 for down
     * and +2 for up, but only for flag-4 units.
     */
    private int directionalAnim(int anim, int dir) {
        if ((flags & 4) != 0) {
            if (dir == 1) {
                return anim + 1;
            }
            if (dir == 0) {
                return anim + 2;
            }
        }
        return anim;
    }

    /**
     * The type override runs first, then the kind-7 override, then the flag-65536 remap. None of
     * the replaced ids is 2, 8 or 41, so the remap never touches them. A dir outside 0–7, such as
     * -1, changes nothing.
     */
    private void setAnim(int anim, int dir, int playMode) {
        if (hasFlag(1)) {
            if (typeId == 1000) {
                anim = 27;
            } else if (typeId == 1002) {
                anim = 35;
            } else if (typeId == 1001) {
                anim = 29;
            } else if (typeId == 1007) {
                anim = 30;
            } else if (typeId == 1008) {
                anim = 31;
            }
        }
        if (kind == 7 && stats[12] == 4 && hasFlag(512)) {
            if (typeId == 1051 || typeId == 1053) {
                anim = 12;
            } else if (typeId == 1052) {
                anim = 15;
            }
        }
        if (hasFlag(65536)) {
            if (anim == 2) {
                anim = 72;
            } else if (anim == 8) {
                anim = 75;
            } else if (anim == 41) {
                anim = 81;
            }
        }
        // left-facing directions set the mirror bit, right-facing ones clear it
        if (dir == 2 || dir == 4 || dir == 6) {
            moveBy(anim, playMode);
            addFlags(1);
        } else if (dir == 3 || dir == 5 || dir == 7) {
            moveBy(anim, playMode);
            flags &= ~1;
        } else if (dir == 1) {
            moveBy(anim + 1, playMode);
        } else if (dir == 0) {
            moveBy(anim + 2, playMode);
        }
    }

    /**
     * True only when the unit rides nothing and at least one neighbouring tile is type 10.
     */
    private boolean isOnTrack() {
        if (parentUnit != null) {
            return false;
        }
        if (tileLeft != 10 && tileRight != 10 && tileTop != 10 && tileBottom != 10) {
            return false;
        }
        return true;
    }

    // stores a new trail point in a ring of 20 once the unit has moved far enough
    private void recordTrail() {
        // Points are added only on foot tiles 2 or 4, or tiles that pass isTrailTile. A new point
        // needs more than TRAIL_SPACING from the newest one, and the 21st point overwrites slot 0.
        if (tileBottom != 2 && tileBottom != 4 && !isTrailTile(tileBottom)) {
            return;
        }
        if (distanceApprox(posX - trail[timers[2]][0], posY - trail[timers[2]][1]) > GameConstants.TRAIL_SPACING) {
            int side = trail[timers[2]][3];
            timers[2]++;
            if (timers[2] >= 20) {
                timers[2] = 0;
            }
            trail[timers[2]][0] = posX;
            trail[timers[2]][1] = posY;
            trail[timers[2]][2] = 2000;
            trail[timers[2]][3] = 1 - side;
            trail[timers[2]][4] = timers[3];
        }
    }

    /**
     * True exactly while one of the idle animations 44, 45 or 90 plays.
     */
    private boolean isIdleAnimPlaying() {
        if (animator.currentAnim != 44 && animator.currentAnim != 45 && animator.currentAnim != 90) {
            return false;
        }
        return true;
    }

    // after standing still long enough, plays one of the idle animations
    private void updateIdleAnim() {
        // && binds tighter than ||, so this reads as directional-and-in-state-2, or
        // non-directional-and-in-animation-2. After 4000 ms, a random draw below 50 picks 44,
        // otherwise 45, unless the player has the special idle.
        if (directionalMode() && isState(2) || !directionalMode() && animator.currentAnim == 2) {
            if (idleTime > 4000L) {
                if (hasSpecialIdle() && player == this && !directionalMode()) {
                    moveBy(90, 2);
                } else if (Engine.randomInt(0, 100) < 50) {
                    moveBy(44, 2);
                } else {
                    moveBy(45, 2);
                }
                idleTime = 0L;
            } else {
                idleTime += (long) Engine.frameTime;
            }
        }
        // Being blocked cancels any idle animation and returns the unit to standing.
        if (isBlocked() && isIdleAnimPlaying()) {
            if (directionalMode()) {
                setAnim(2, cellX, 0);
                return;
            }
            moveBy(2, 0);
        }
    }

    private void setDefaultPosition() {
        setPosition(393216, 0);
    }

    // distance from the player to the closest kind-17 unit ahead of it, or -1
    private int nearestObstacleDistance() {
        // Only flagged (0x1000) kind-17 units count, excluding the caller, the unit the player
        // rides and type 1003. The test uses the player's facing and requires the player's
        // perpendicular centre to lie inside the unit's bounds.
        Unit unit = firstActive;
        int nearest = -1;
        int distance = -1;
        for (; unit != null; unit = unit.next) {
            if ((unit.flags & 0x1000) != 0 && unit != this && unit != player.parentUnit && unit.kind == 17
                    && unit.typeId != 1003) {
                if ((player.cellX == 2 && unit.centerX < player.centerX
                        || player.cellX == 3 && unit.centerX > player.centerX)
                        && player.centerY >= unit.bounds[1] && player.centerY <= unit.bounds[3]) {
                    distance = Math.abs(player.centerX - unit.centerX);
                } else if ((player.cellX == 0 && unit.centerY < player.centerY
                        || player.cellX == 1 && unit.centerY > player.centerY)
                        && player.centerX >= unit.bounds[0] && player.centerX <= unit.bounds[2]) {
                    distance = Math.abs(player.centerY - unit.centerY);
                }
                if (nearest == -1 || nearest > distance) {
                    nearest = distance;
                }
            }
        }
        // Distances from 270 (level 5) or from 180 (other levels) upward count as nothing found.
        if (nearest >= (Engine.levelIndex == 5 ? 270 : 180)) {
            nearest = -1;
        }
        return nearest;
    }

    /**
     * With player flag 4, only the companion stops. Otherwise, both are repositioned according to
     * directionalMode() and then halted.
     */
    static void stopPlayerAndCompanion() {
        if (player.hasFlag(4)) {
            companion.halt();
            return;
        }
        if (directionalMode()) {
            player.setPosition(393216, 0);
            companion.setPosition(524288, 15);
        } else {
            player.setPosition(65536, 0);
            companion.setPositionTimed(327680, 200, 0);
        }
        player.halt();
        companion.halt();
    }
}
