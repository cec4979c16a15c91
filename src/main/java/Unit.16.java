/*
 * Runs the per-frame behaviour of game units. Each private update routine switches on actionId and
 * moves a unit through numbered states in the 1000 range by calling applyAction. The routines
 * react to overlaps between the unit's bounds and the shared player and companion, to timers, and
 * to isBlocked or isTouching results. The routines read and write static shared state (player,
 * companion, playerUnit, focusTarget, focusActor, the camera origin) without null checks, so those
 * must be set before any unit updates. Units are chained from unitListHead through nextUnit, and
 * updateCommand walks that chain. The static helpers at the end keep a lazily built cached unit
 * and draw the enabled render layers relative to the camera.
 */
import javax.microedition.lcdui.Image;

final class Unit implements GameConstants {

    private static Unit[] unitPoolA = new Unit[20];
    private static Unit[] unitPoolB = new Unit[20];
    private static Unit[] unitPoolC = new Unit[20];

    private static int[][] slotRects = new int[10][4];
    public static boolean combinedFlag = false;
    private static int[] scratchBox = new int[4];
    private static Unit[] unitSlots = new Unit[10];
    static Image[] images = null;
    private static int[][] pairRects = new int[2][4];

    public int stateFlags2;

    public int actionId;

    private int[] bounds2;
    private static boolean upPressed;
    private static boolean downPressed;

    private static boolean fireHeld;
    /**
     * Direction index. updateAttack treats 0 and 1 as vertical movement and 2 and 3 as horizontal,
     * with 2 moving toward negative x.
     */
    private int facing;
    public static long lastActionTime;
    private static Unit anchorUnit;
    static Unit anchor = null;
    private static byte mode = 0;
    private static Sprite sharedSprite;

    public static boolean debugMode = false;

    public static Unit focusActor;

    private static int[] scratch = new int[4];            // x_min, y_min, x_max, y_max

    private int guardFrames;

    /**
     * Shared by all units. updateFollowers reads it, and updateAttack clears it when a unit leaves
     * the view.
     */
    private static Unit enemyTarget;

    /**
     * Camera origin, written by renderLayers. Update routines read it to test whether a unit lies
     * inside the VIEW_WIDTH by VIEW_HEIGHT view.
     */
    public static int cameraX;
    public static int cameraY;

    static Unit cachedUnit;

    private static Unit cameraTarget3;
    public static int[] viewRect = new int[4];

    static int[] hoverRect = new int[4];

    private static boolean deathFlag;
    private static boolean checkedLeft;
    private static boolean blocked;

    public static short globalCounter;

    /**
     * Next unit in the chain that starts at unitListHead. updateCommand walks this chain to find
     * overlapping units.
     */
    private Unit nextUnit;
    /** Head of the unit list linked through nextUnit */
    private static Unit unitListHead;

    /**
     * Unit type. updateCommand compares it to match units of the same kind, kind 7 or kind 36.
     */
    int kind;
    /**
     * screenX and screenY are in 8-bit fixed point: the swing case writes posX2 << 8 into screenX.
     * posX2 and tileY hold the whole-unit coordinates.
     */
    int screenX;
    int screenY;
    int bottomY;
    int posX2;

    int tileY;
    int velY;
    /**
     * Bit set tested with hasFlag and changed with addFlag, setFlags and clearBits. For example,
     * updateTeamLink uses bit 128 to remember that it has already handled the current overlap.
     */
    int flags;

    /**
     * Per-unit parameters. The meaning of each index depends on the routine reading it. In
     * updateState4, stats[12] is -1 while a trigger waits, 0 when it fires, and any non-negative
     * value makes useSkill run.
     */
    private short[] stats;

    /**
     * In the swing state, indices 6 and 7 hold the pivot, 8 the swing direction and 9 the angle in
     * degrees. As a grid owner in updateCommand, indices 0 and 1 hold the cell width and height.
     */
    int[] itemSlots;
    private int cooldown4;

    /**
     * Delay counter. updateJump decrements it every frame in state 1001 and moves to 1002 once it
     * goes negative.
     */
    private long timer;
    Sprite animator;
    private int abilityMask;

    /**
     * In updateCommand, a placed unit stores its claimed grid cell index here. On the grid owner,
     * the same field counts the occupied cells.
     */
    int animSpeed = 0;
    public static Unit playerUnit;

    public static Unit cameraTarget2;

    private static Unit focusTarget;
    static Unit player;
    static Unit companion;

    /**
     * Consumed by the exit behaviour in updateFollow. It is set to 0 on the first contact so the
     * flags, timestamp and sound happen only once.
     */
    public static int actionPoints;

    /**
     * Related unit whose role depends on the routine: a spawned helper, a tracked target, or in
     * updateCommand the owner of the placement grid.
     */
    public Unit attackTarget;


    /**
     * Unit this one rides on. It is set for the companion when it lands on a moving platform, and
     * cleared for the player when the player leaves one.
     */
    private Unit linkedUnit;
    /**
     * Static, so it is shared by every unit. Once updateGuard sets it, no other unit in state 1000
     * spawns its attached helper there.
     */
    private static boolean initialized;
    /**
     * Box laid out as x_min, y_min, x_max, y_max, the same layout as scratch. It is compared with
     * boxesOverlap.
     */
    public int[] bounds;
    private int[] prevRect;
    /**
     * Top-left corner of the placement grid that updateCommand fills with units.
     */
    private int[] origin;

    /**
     * Handles platform-like and triggered units. Cases 1001/1004, 1022/1026 and 1031/1032 have no
     * break, so they also run the checks of the case that follows them.
     */
    private void updateState4() {
        switch (actionId) {
            case 1000:
            case 1003:
                // Without ability bit 2 the unit only waits frames. With it, once isTouching
                // holds, the timer is reset to 1000 and the animation is replayed.
                if ((abilityMask & 2) == 0)
                    waitFrames(1);
                else if (isTouching()) {
                    timer = 1000L;
                    playFrame(-1, 0);
                }
                break;
            case 1001:
            case 1004:
                waitFrames(0);
            // Reached directly and by fall-through from 1001 and 1004, which have already called
            // waitFrames(0).
            case 1006:
                if (isTouching()) {
                    playFrame(-1, 0);
                }
                break;

            case 1002:
                // The player's link is cleared before the release so the player does not keep
                // pointing at a removed unit.
                if (isBlocked()) {
                    if (player.linkedUnit == this) {
                        player.linkedUnit = null;
                    }
                    release(true);
                    return;
                }
                break;
            case 1016:
            case 1017:
            case 1018:
            case 1019:
            case 1021:
            case 1035:
                // A non-negative stats[12] runs the skill. A waiting value of -1 becomes 0 only
                // when the frames finish, isTouching holds and playerUnit is in action 200.
                if (stats[12] >= 0) {
                    useSkill();
                }
                applyMotion();
                if (waitFrames(0) && isTouching() && stats[12] == -1 && playerUnit.actionId == 200) {
                    stats[12] = 0;
                }

                if (hasFlag(4096) && stats[11] <= 0) {
                    applyAction(0, 1028, 0);
                }


                // For state 1021, the player collides with the unit only while not riding it and
                // while the player's tileY is greater than the unit's top edge.
                if (actionId == 1021 && player.linkedUnit != this && player.tileY > bounds[1]) {
                    collideWithActor(player);
                }

                // A companion standing on this unit is carried along with it
                if (companion.linkedUnit == this) {
                    // The companion's screenY moves by the platform's velY scaled by
                    // Engine.heading. The return skips the break, so nothing else runs this frame.
                    companion.screenY += Engine.scaleFixed(velY, Engine.heading);
                    return;
                }
                break;
            case 1020:
            case 1034:
                // A stats[12] of 0 starts motion: 1034 goes to 1035 and 1020 goes to 1021. A
                // waiting value of -1 does the same once the frames finish.
                if (stats[12] == 0) {
                    if (actionId == 1034) {
                        applyAction(0, 1035, 0);
                    } else {
                        applyAction(0, 1021, 0);
                    }
                } else if (waitFrames(0) && stats[12] == -1) {
                    stats[12] = 0;
                    applyAction(0, actionId == 1034 ? 1035 : 1021, 0);
                }

                // The unit id in stats[18] is resolved once and cached in attackTarget. A value of
                // -1 means there is no target.
                if (attackTarget == null && stats[18] != -1) {
                    attackTarget = findUnit(stats[18], false);
                }
                // While the target is in 1005, the target's own attackTarget gets flag 16 once,
                // and stats[12] is set to 0 so the branch above starts motion on the next frame.
                if (attackTarget != null && attackTarget.actionId == 1005) {
                    if (attackTarget.attackTarget != null && (attackTarget.attackTarget.flags & 16) == 0) {
                        attackTarget.attackTarget.addFlag(16);
                    }
                    stats[12] = 0;
                }

                // The companion is linked only if it is unlinked, has bit 33554432, its bottom is
                // not below this unit's bottom, the boxes overlap, its velY is at least 0, and the
                // tile index of its bottomY is not greater than this unit's top edge.
                if (
                        companion.linkedUnit == null
                                && companion.hasFlag(33554432)
                                && companion.bounds[3] <= bounds[3]
                                && boxesOverlap(companion.bounds, bounds)
                                && companion.velY >= 0
                                && Engine.tileIndex(companion.bottomY) <= bounds[1]) {
                    companion.linkedUnit = this;
                    return;
                }
                break;
            case 1022:
            case 1026:
                waitFrames(0);
                if (isTouching()) {
                    playFrame(-1, 0);
                }
            case 1023:
            case 1024:
            case 1025:
                // The player's link drops once the boxes stop overlapping and the player's tileY
                // is at or past this unit's, its x lies outside this unit's x span, or it has left
                // state 65536.
                if (player.linkedUnit != null
                        && player.linkedUnit == this
                        && !boxesOverlap(player.bounds, bounds)
                        && (player.tileY >= tileY
                            || player.posX2 < bounds[0]
                            || player.posX2 > bounds[2]
                            || player.stateFlags2 != 65536)
                ) {
                    player.linkedUnit = null;
                    return;
                }
                break;
            case 1027:
                // Swing around the anchor point at itemSlots[6], itemSlots[7]
                int dirX = Engine.sinValue(itemSlots[9] * Engine.fullTurn / 360);
                int angle = itemSlots[9] * Engine.fullTurn / 360;
                int dirY = Engine.sinValue(Engine.angleLimit - angle);


                // stats[16] is the arm length, and the >> 8 treats the sine values as 8-bit fixed
                // point. For example, a length of 100 with a sine of 128 gives an offset of 50.
                posX2 = itemSlots[6] + ((stats[16] * dirX) >> 8);
                tileY = itemSlots[7] - ((stats[16] * dirY) >> 8);
                // Velocity is taken from the new position minus the old screen position, so it
                // must be set before screenX and screenY are overwritten. It is zeroed again after
                // waitFrames.
                setVelX(SCALE * ((posX2 << 8) - screenX));
                setVelY(SCALE * ((tileY << 8) - screenY));
                screenX = posX2 << 8;
                screenY = tileY << 8;
                if (isTouching()) {
                    // itemSlots[8] of 0 lowers the angle by 5 per step and 1 raises it, limited to
                    // stats[15] degrees either side of -90. With stats[15] = 30, going below -120
                    // clamps to -120 and reverses, and rising above -60 clamps to -60 and reverses
                    // again.
                    if (itemSlots[8] == 0) {
                        itemSlots[9] -= 5;
                        if (Math.abs(itemSlots[9] + 90) > stats[15]
                        ) {
                            itemSlots[9] = (-stats[15] - 90);
                            itemSlots[8] = 1;
                        }
                    } else if (itemSlots[8] == 1) {
                        itemSlots[9] += 5;
                        if (90 - Math.abs(itemSlots[9]) > stats[15]
                        ) {
                            itemSlots[9] = stats[15] - 90;
                            itemSlots[8] = 0;
                        }
                    }
                    timer = 30L;
                }
                waitFrames(0);
                setVelX(0);
                setVelY(0);
                break;

            case 1028:

                if (isBlocked() && player.linkedUnit == this) {
                    player.linkedUnit = null;
                    return;
                }
                break;
            case 1029:
                waitFrames(0);
                break;
            case 1030:
                Unit target;
                // Waits until the unit with id stats[18] reaches state 1005, then enters 1031.
                if ((target = findUnit(stats[18], false)) != null && target.actionId == 1005) {
                    applyAction(0, 1031, 0);
                }
                break;
            case 1031:
            // updateTargeting runs, then falls through into the waitFrames call of 1033.
            case 1032:
                updateTargeting();
            case 1033:
                waitFrames(0);
                break;
        }
    }

    /**
     * Half a box's height. Subtraction binds tighter than >>, so the box with y from 10 to 30
     * gives 10.
     */
    private static int halfHeight(int[] box) {
        return box[3] - box[1] >> 1;
    }

    /**
     * Returns true on the frame the unit arrives. Within speed/32 (by distanceApprox), velocity
     * is set from the remaining offset divided by Engine.heading. Within speed/16 it moves at half
     * speed, otherwise at full speed. For example, with speed 1600 it snaps below 50 and slows
     * below 100.
     */
    private boolean approachTarget(int speed, int targetX, int targetY) {
        int dist;
        if ((dist = distanceApprox(screenX - targetX, screenY - targetY)) < speed / 16 / 2) {
            // Snap to target if within half the speed step
            int dx = targetX - screenX;
            int dy = targetY - screenY;
            setVelX(Engine.divFixed(dx, Engine.heading));
            setVelY(Engine.divFixed(dy, Engine.heading));
            return true;
        }
        if (dist < speed / 16) {
            // Close enough to reduce speed to half
            moveByVector(speed / 2, targetX - screenX, targetY - screenY);
        } else {
            moveByVector(speed, targetX - screenX, targetY - screenY);
        }
        return false;
    }

    /**
     * atan2Fixed turns the offset into an angle. The sine of that angle scales the x velocity, and
     * the sine at angleLimit minus the angle scales the y velocity, both by the given speed.
     */
    private void moveByVector(int speed, int dx, int dy) {
        int angle = Engine.atan2Fixed(dx, dy);
        setVelX(Engine.scaleFixed(speed, Engine.sinValue(angle)));
        setVelY(Engine.scaleFixed(speed, Engine.sinValue(Engine.angleLimit - angle)));
    }

    /**
     * Pairs this unit with the unit whose id is in stats[10], where -1 means unpaired. While the
     * player overlaps this unit and is in state 65536 or 393216, the player and companion are
     * stopped. When Engine.jumpHeld is 1, both are moved to the paired unit's position.
     */
    private void updateTeamLink() {
        if (stats[10] == -1) {
            return;
        }
        Unit other;
        if ((other = findUnit(stats[10], false)) == null) {
            return;
        }
        if (boxesOverlap(bounds, player.bounds)) {
            if (!isActive()) {
                player.setVelX(0);
            }
            player.setFlags(2);
            if (player.stateFlags2 == 65536 || player.stateFlags2 == 393216) {
                // Bit 128 makes the event flush and pendingState reset happen only once per
                // overlap. The else branch clears it when the player leaves.
                if ((flags & 128) == 0) {
                    addFlag(128);
                    Engine.flushEvents();
                    Engine.pendingState = 0;
                }
                player.stopMotion();
                companion.stopMotion();

                if (player.stateFlags2 == 393216) {
                    player.setPosition(393216, 0);
                    player.setAnim(2, player.facing, 0);
                } else {
                    player.applyAction(65536, 0, 0);
                }

                if (Engine.jumpHeld == 1) {
                    player.placeAt(other.screenX, other.screenY);
                    companion.placeAt(other.screenX, other.screenY);

                    // For an active unit, player and companion are reset to playerUnit and
                    // cameraTarget2, the camera follows the player, and HUD slot 0 is updated.
                    // Otherwise sendWait is called.
                    if (isActive()) {
                        player = playerUnit;
                        companion = cameraTarget2;
                        cameraTarget3 = player;
                        Hud.getSlot(0).setCell(3, 1);
                        player.setPosition(393216, 0);
                        companion.setPosition(524288, 15);
                        playerUnit.clearBits(131072);
                        playerUnit.clearBits(536870912);

                    } else {
                        sendWait();
                    }

                    // Both units take the facing of the paired unit so they leave it facing the
                    // same way.
                    player.setHeading(other.isFacingLeft());
                    companion.setHeading(other.isFacingLeft());
                    player.setFlags(16384);
                    player.applyMotion();
                    Engine.setTimer(10);
                    Engine.pendingState = 0;
                    return;
                }
            }
        } else {
            flags &= ~128;
        }
    }

    /**
     * Any overlap with the player calls player.performAction(1, this) once, because player flag
     * 256 is set right after. In 1003 the unit accelerates by stats[10] until velY turns positive.
     * In 1005 it falls toward the rest point (stats[2], stats[3]). In 1006, isBlocked reloads the
     * timer from stats[11].
     */
    private void updateJump() {
        if (boxesOverlap(bounds, player.bounds)) {
            if (!player.hasFlag(256)) {
                player.performAction(1, this);
                player.setFlags(256);
            }
        }
        switch (actionId) {

            case 1001:
                if (timer < 0) {
                    applyAction(0, 1002, 0);
                    addFlag(256);
                }
                timer--;
                return;
            case 1003:
                setVelY(velY + SCALE * (stats[10] << 8));

                if (velY > 0) {
                    applyAction(0, 1004, 0);
                    return;
                }
                break;
            case 1005:
                setVelY(velY += SCALE * (stats[10] << 8));
                if (
                        (stats[3] << 8) - screenY < Engine.scaleFixed(velY, Engine.heading)
                ) {
                    setVelY(0);
                    placeAt(stats[2] << 8, stats[3] << 8);
                    applyAction(0, 1006, 0);
                    flags &= ~256;
                    return;
                }
                break;
            case 1006:
                if (isBlocked()) {
                    timer = stats[11];
                }
                break;
        }
    }


    /**
     * In 1002, a type 5 helper is spawned at this unit's x. Its y is the bottom of the view when
     * stats[9] is 1, otherwise 100 below the top. The helper times out after 150.
     */
    private void updateChase() {
        switch (actionId) {
            case 1002:
                if (attackTarget == null) {

                    attackTarget =
                            spawnByType(5,
                                    6,
                                    7,
                                    posX2,
                                    stats[9] == 1 ? cameraY + VIEW_HEIGHT : cameraY + 100,
                                    0, 8);
                    attackTarget.setTimeout(150);
                }
                if (isTouching()) {
                    applyAction(0, stats[9] == 1 ? 1004 : 1003, 0);
                    // 70 * 256 is 70 whole units in 8-bit fixed point. The unit is raised by that
                    // amount only when stats[9] is 0.
                    placeAt(attackTarget.screenX, attackTarget.screenY - (stats[9] == 0 ? 70 * 256 : 0));
                    attackTarget.release(true);
                    attackTarget = null;
                }
                break;
            case 1003:
            case 1004:
                // A non-zero stats[10] is a constant vertical speed, reversed while the player has
                // flag 128. Zero lets computeStep derive the speed between ALIGN_MIN and
                // ALIGN_MAX.
                if (stats[10] != 0) {
                    setVelY(-SCALE * (stats[10] << 8));
                    if (player.hasFlag(128)) {
                        setVelY(-velY);
                    }
                } else {
                    setVelY(computeStep(velY, ALIGN_MIN, ALIGN_MAX, stats[9] == 1));
                }

                if (boxesOverlap(bounds, player.bounds)) {

                    tryCounter(focusTarget);
                }
                // Released once its box is more than 70 above or below the view.
                if (bounds[1] < cameraY - 70 || bounds[3] > cameraY + VIEW_HEIGHT + 70) {
                    release(true);
                }
                break;
        }
    }


    /**
     * Cycles 1000 to 1003 and back. 1000 and 1002 advance when isBlocked holds, 1001 waits
     * stats[16] since Engine.frameTime, and 1003 waits stats[14] on the first pass and stats[15]
     * once flag 2 is set.
     */
    private void updateAttackCycle() {

        if (actionId != 1003) {
            tryCounter(player);
        }
        // A negative stats[14] or flag 4 stops the cycle. The contact check above still runs in
        // every state except 1003.
        if (stats[14] < 0 || hasFlag(4)) {
            return;
        }

        switch (actionId) {
            case 1000:
                if (isBlocked()) {
                    applyAction(0, 1001, 0);
                    moveBy(stats[7] + 2, 0);
                }
                break;
            case 1001:
                if (timeSince(Engine.frameTime) >= stats[16]) {
                    timer = 0;
                    applyAction(0, 1002, 0);
                    moveBy(stats[7] + 3, 2);
                }
                break;
            case 1002:
                if (isBlocked()) {
                    applyAction(0, 1003, 0);
                    moveBy(stats[7], 0);
                }
                break;
            case 1003:
                short threshold = stats[15];
                if (!hasFlag(2)) {
                    threshold = stats[14];
                }
                if (timeSince(Engine.frameTime) >= threshold) {
                    timer = 0;
                    setFlags(2);
                    applyAction(0, 1000, 0);

                    // Effect 36 is spawned only while the unit's position lies inside the view.
                    if (posX2 > cameraX && posX2 < cameraX + VIEW_WIDTH
                            && tileY > cameraY && tileY < cameraY + VIEW_HEIGHT) {
                        Engine.spawnEffect(36, 10);
                    }

                    moveBy(stats[7] + 1, 2);
                }
        }
    }

    private void updateGuard() {
        // Vertical centre of the focus target's box. The subtraction is absent here, so it is the
        // mean of the top and bottom edges.
        int midY = focusTarget.bounds[1] + focusTarget.bounds[3] >> 1;

        switch (actionId) {
            case 1000:
                if (!initialized) {
                    if (attackTarget == null) {
                        attackTarget = spawnByType(5, 6, 1, posX2, bounds[1], 0, 0);
                        attackTarget.addFlag(flags);
                        attackTarget.attackTarget = this;
                    }
                    initialized = true;
                }
                if (attackTarget != null) {
                    attackTarget.placeAt(screenX, bounds[1] << 8);
                }
                // guardFrames counts frames spent in this routine. Once it exceeds stats[10], the
                // unit stops and gets bit 1048576.
                if (guardFrames > stats[10]) {
                    setVelX(0);
                    setVelY(0);
                    addFlag(1048576);
                    return;
                } else {
                    alignWith(player);
                    // More than 5 units off the target's centre vertically, the unit moves up or
                    // down at |stats[9]| << 8. Otherwise it closes the horizontal gap.
                    if (tileY < midY - 5 || tileY > midY + 5) {
                        // Move vertically toward the target until level with it
                        int ySpeed = Math.abs(stats[9] << 8);
                        setVelY(focusTarget.screenY > screenY ? ySpeed : -ySpeed);
                    } else {
                        int xSpeed = stats[8] << 8;
                        int desired = focusTarget.screenX - screenX;
                        boolean aligned;
                        // Within ALIGN_RANGE horizontally the unit stops. If isTouching also holds
                        // and anchorUnit is null, it enters 1002. In every other case velY is
                        // zeroed so it moves only sideways.
                        if (Math.abs(desired) < GameConstants.ALIGN_RANGE) {
                            stopMotion();
                            aligned = true;
                        } else {
                            moveBy(7, 0);
                            setHeading(desired < 0);
                            if (desired > 0) {
                                setVelX(xSpeed);
                            } else {
                                setVelX(-xSpeed);
                            }
                            aligned = false;
                        }
                        if (aligned && isTouching()) {
                            if (anchorUnit == null) {
                                applyAction(0, 1002, 0);
                            }
                        } else {
                            setVelY(0);
                        }
                    }
                }
                break;
            case 1002:
                tryCounter(focusTarget);
                break;
            case 1004:
                if (bounds[1] > cameraY + VIEW_HEIGHT) {
                    release(true);
                }
                break;
            case 1011:
                if (isBlocked()) {
                    release(true);
                }
                break;
            case 1016:
                // Once cooldown4 is non-zero it grows by 30 each frame, and the unit is released
                // when isBlocked holds.
                if (cooldown4 != 0) {
                    cooldown4 += 30;
                    if (isBlocked()) {
                        release(true);
                    }
                }
                break;

        }

        // Contact is tested in 1000 to 1002, and in later states except 1003 and 1004 only while
        // the target has flag 128. A hit sends player action 1 and moves this unit to 1003, which
        // ends further tests.
        if (actionId != 1003 && actionId != 1004 && (actionId <= 1002 || focusTarget.hasFlag(128))) {
            tryAttack(focusTarget);
            if (boxesOverlap(player.bounds, bounds)) {
                player.performAction(1, this);
                applyAction(0, 1003, 0);
            }
        }

        guardFrames++;
    }


    private void updateFollow() {
        // With stats[10] at 0, the unit is released only on animation frame stats[7] + 2 when
        // isBlocked holds. On all other frames useSkill runs.
        if (stats[10] == 0 && animator.frameIndex == stats[7] + 2) {
            if (isBlocked()) {
                release(true);
            }
        } else {
            useSkill();
        }


        // stats[10] of 0 collides with the player unless the player has flag 128, in which case an
        // overlap only changes the animation. A value of 1 is the contact behaviour below.
        if (stats[10] == 0) {
            if (!player.hasFlag(128)) {
                collideWithActor(player);
            } else if (boxesOverlap(player.bounds, bounds)) {
                moveBy(stats[7] + 2, 2);
            }
        } else if (stats[10] == 1) {
            if (boxesOverlap(player.bounds, bounds)) {
                Engine.flushEvents();
                if (actionPoints > 0) {
                    player.addFlag(16);
                    companion.addFlag(16);
                    Unit.lastActionTime = System.currentTimeMillis();
                    Engine.playSound(9);
                    actionPoints = 0;
                }
                // More than 1000 ms after the first contact recorded in lastActionTime, with the
                // player still overlapping, Engine.phase becomes 2.
                if (actionPoints == 0 && System.currentTimeMillis() - Unit.lastActionTime > 1000) {
                    Engine.phase = 2;
                }
            }
        }
    }


    private void updateBounds() {
        // Builds a trigger box from origin (stats[2], stats[3]) plus offset (stats[8], stats[9]),
        // sized stats[10] by stats[11]. For example, origin (100,200), offset (10,0) and size
        // (40,60) give 110,200,150,260.
        scratch[0] = stats[2] + stats[8];
        scratch[1] = stats[3] + stats[9];
        scratch[2] = scratch[0] + stats[10];
        scratch[3] = scratch[1] + stats[11];
        switch (actionId) {
            case 1000:
                if (boxesOverlap(scratch, player.bounds)) {
                    applyAction(0, 1001, 0);
                }
                break;
            case 1001:
                // Moves to 1002 once tileY reaches the bottom edge of the trigger box.
                if (tileY >= scratch[3]) {
                    applyAction(0, 1002, 0);
                }
                break;
            case 1003:
                // A stats[12] of 1 holds the unit still. Otherwise, at the top edge it returns to
                // 1000 and screenY is snapped to that edge in 8-bit fixed point.
                if (stats[12] == 1) {
                    setVelY(0);
                } else if (tileY <= scratch[1]) {
                    applyAction(0, 1000, 0);
                    screenY = (scratch[1] << 8);
                }
                break;
        }
        tryCounter(player);

    }


    /**
     * Returns true, and puts the player into animation 69 and position state 393216 with 39, when
     * every condition holds. The player must be falling in state 393216 with action 0 or 1, its
     * previous box must overlap this unit, and none of the listed player flags may be set.
     */
    private boolean tryTakeOver() {
        if (player.isFalling()
                && player.stateFlags2 == 393216
                && (player.actionId == 0 || player.actionId == 1)
                && !player.hasFlag(128)
                && boxesOverlap(bounds, player.prevRect)
                && !player.hasFlag(65536)
                && player.actionId != 40
                && directionTo(screenX - player.screenX, screenY - player.screenY) == player.facing
                && computeFacing() == player.facing
                && !player.hasFlag(536870912) && !player.hasFlag(268435456)) {
            player.setAnim(69, player.facing, 2);
            if (actionId == 1000) {
                player.setFlags(65536);
            } else {
                player.setFlags(327680);
            }
            player.setPosition(393216, 39);
            // The player takes this unit's stats[8]. Flag 65536 is set when taken over from state
            // 1000, and 327680 otherwise.
            player.stats[8] = stats[8];
            return true;
        }
        return false;
    }

    private void updateAttack() {
        switch (actionId) {
            case 1000:
            case 1003:
                // When the player is in action 48 and its target overlaps this unit, the unit
                // moves from 1000 to 1002 or from 1003 to 1005.
                if (player.actionId == 48 && player.attackTarget != null && boxesOverlap(bounds, player.attackTarget.bounds)) {
                    applyAction(0, actionId == 1000 ? 1002 : 1005, 0);
                    return;
                }

                collideWithActor(player);

                if (tryTakeOver()) {

                    applyAction(0, 1007, 0);
                    return;
                }
                tryAttack(player);
                break;
            case 1001:
            case 1004:
                // Runs only while active with flag 4. Facing 2 and 3 move horizontally at
                // CRAWL_SPEED, and facing 0 and 1 move vertically at WALK_SPEED.
                if (isActive() && (flags & 4) != 0) {

                    if (facing == 2 || facing == 3) {
                        setVelX(facing == 2 ? -CRAWL_SPEED : CRAWL_SPEED);
                        // An itemSlots[4] of 0 ends the move at once. Otherwise a probe box whose
                        // bottom is itemSlots[3] is tested at the leading edge, with pixel
                        // positions divided by 40 for getTile.
                        if (itemSlots[4] == 0) {
                            applyAction(0, actionId == 1001 ? 1002 : 1005, 0);
                            return;
                        } else {
                            scratch[0] = bounds[0];
                            scratch[2] = bounds[2];
                            scratch[3] = itemSlots[3];
                            scratch[1] = scratch[3] - (bounds[3] - bounds[1]);
                            if (
                                    (facing == 3 && getTile(scratch[2] / 40, scratch[3] / 40) == 2
                                            || facing == 2 && getTile(scratch[0] / 40, scratch[3] / 40) == 2)
                                            && focusActor == null
                                    ) {
                                applyAction(0, actionId == 1001 ? 1002 : 1005, 0);
                            }
                        }

                    } else if (facing == 0 || facing == 1) {
                        setVelX(0);
                        setVelY(facing == 0 ? -WALK_SPEED : WALK_SPEED);
                        scratch[0] = itemSlots[2];
                        scratch[2] = scratch[0] + (bounds[2] - bounds[0]);
                        scratch[1] = bounds[1];
                        scratch[3] = bounds[3];

                        // Tests the tile under the horizontal middle of the probe at its bottom
                        // edge. A value of 2 ends the move only while focusActor is null.
                        if (getTile((scratch[0] + scratch[2] >> 1) / 40, scratch[3] / 40) == 2
                                && focusActor == null) {
                            applyAction(0, actionId == 1001 ? 1002 : 1005, 0);
                        }
                    }

                    if (
                            posX2 > cameraX + VIEW_WIDTH
                                    || posX2 < cameraX
                                    || tileY > cameraY + VIEW_HEIGHT
                                    || tileY < cameraY
                    ) {
                        // Clearing the shared enemyTarget makes updateFollowers skip its checks
                        // once this unit is released.
                        enemyTarget = null;
                        release(true);
                    }
                }
                break;
            case 1007:
                if (player.animator.repeatCount >= 2) {
                    release(true);
                }
                break;


        }
    }

    private void updateFollowers() {

        // Moves the shared enemyTarget from 1001 to 1002 when it overlaps this unit through its
        // previous box. It must face the direction from the player to this unit, and its x must
        // lie in this unit's previous x range.
        if (enemyTarget != null
                && boxesOverlap(bounds, enemyTarget.prevRect)
                && enemyTarget.facing == directionTo(screenX - player.screenX, screenY - player.screenY)
                && enemyTarget.posX2 >= prevRect[0]
                && enemyTarget.posX2 <= prevRect[2]
                && enemyTarget.actionId == 1001) {
            enemyTarget.applyAction(0, 1002, 0);
        }
    }


    private void updateCommand() {
        switch (actionId) {
            case 1000:
                facing = 0;
                return;

            case 1001:
                if (isBlocked()) {
                    // The roll from randomRange(0, 10) is compared with the owner's stats[12].
                    // Lower rolls take 1003 with sound 31, others take 1004 with sound 37.
                    if (Engine.randomRange(0, 10) < attackTarget.stats[12]) {
                        actionId = 1003;
                        moveBy(111, 2);
                        Engine.playSound(31);
                    } else {
                        actionId = 1004;
                        moveBy(112, 2);
                        Engine.playSound(37);
                    }
                    return;
                }
                break;
            case 1003:
                if (isBlocked()) {
                    // Flag 32 marks the unit as back in 1005. Clearing bit animSpeed in the
                    // owner's flags frees the grid cell this unit held, and the owner's cell count
                    // drops by one.
                    addFlag(32);
                    actionId = 1005;
                    attackTarget.clearBits(1 << animSpeed);
                    --attackTarget.animSpeed;
                    return;
                } else {
                    tryCounter(player);
                    return;
                }
            case 1004:
                if (!isBlocked()) {
                    tryCounter(player);
                }
                if (tryTakeOver()) {
                    addFlag(32);
                    actionId = 1005;
                    attackTarget.clearBits(1 << animSpeed);
                    --attackTarget.animSpeed;
                    return;
                } else {
                    collideWithActor(player);
                    // An overlap with a same-kind unit in 1001, a kind 7 unit with stats[12] at
                    // -1, or a kind 36 unit switches this unit to 1003. A same-kind unit switches
                    // with it.
                    for (Unit cur = unitListHead; cur != null; cur = cur.nextUnit) {
                        if (boxesOverlap(bounds, cur.bounds)
                                && (
                                cur.kind == kind && cur.actionId == 1001
                                        || cur.kind == 7 && cur.stats[12] == -1
                                        || cur.kind == 36)) {
                            actionId = 1003;
                            moveBy(111, 2);
                            if (cur.kind == kind) {
                                cur.actionId = 1003;
                                cur.moveBy(111, 2);
                            }
                            Engine.playSound(31);
                            return;
                        }
                    }
                }
                return;
            case 1005:
                // Owner of the grid's owner, looked up by the id in attackTarget.stats[9].
                // Placement waits until it is absent or in 1005.
                Unit owner = findUnit(attackTarget.stats[9], false);

                if ((Unit.focusActor == null || Unit.focusActor.hasFlag(2))
                        && (owner == null || owner.actionId == 1005)) {

                    // attackTarget.animSpeed counts occupied cells and attackTarget.facing counts
                    // placements. No placement happens once the cells reach stats[10] or the
                    // placements reach stats[11].
                    if (attackTarget.animSpeed >= attackTarget.stats[10]) {
                        if (focusActor != null) {
                            focusActor.clearBits(2);
                        }
                    } else if (attackTarget.facing < attackTarget.stats[11]) {
                        actionId = 1001;
                        flags &= ~32;
                        moveBy(115, 2);
                        // Pick a free cell of the owner's 20-cell grid at random
                        for (int i = 0; i < 100; ++i) {
                            // Up to 100 random tries. A cell whose bit is already set in the
                            // owner's flags is skipped, so the unit may end in 1001 without being
                            // moved.
                            int idx = Engine.randomRange(0, 20);
                            if (!attackTarget.hasFlag(1 << idx)) {
                                attackTarget.setFlags(1 << idx);
                                // Position is the grid origin plus the column from idx % 4 times
                                // the cell width, plus a random offset inside the cell. The row
                                // comes from idx / 4 and itemSlots[1]. For example, idx 13 gives
                                // column 1 and row 3.
                                posX2 = (
                                        attackTarget.origin[0]
                                                + idx % 4 * attackTarget.itemSlots[0]
                                                + Engine.randomRange(0, attackTarget.itemSlots[0]));
                                tileY = (
                                        attackTarget.origin[1]
                                                + idx / 4 * attackTarget.itemSlots[1]
                                                + Engine.randomRange(0, attackTarget.itemSlots[1]));
                                // posX2 and tileY are whole units, so they are shifted into 8-bit
                                // fixed point for placeAt.
                                placeAt(posX2 << 8, tileY << 8);
                                animSpeed = idx;
                                ++attackTarget.animSpeed;
                                ++attackTarget.facing;
                                break;
                            }
                        }
                    } else {
                        if (focusActor != null) {
                            focusActor.clearBits(2);
                        }
                    }
                }
                return;

        }
    }


    // =========================================================================
    // Static render / helper methods
    // =========================================================================

    /**
     * Returns the shared cached unit, creating it on first call.
     */
    static Unit getCachedUnit() {
        if (cachedUnit == null) {
            short[] data;
            (data = new short[8 + computeSize(5, 80)])[0] = 80;
            data[1] = Engine.idCounter++;
            data[4] = 32;
            cachedUnit = spawnFromData(data, -1);
        }
        return cachedUnit;
    }

    /**
     * Sets the camera origin and draws every enabled layer except layer 0.
     */
    static void renderLayers(int x, int y) {
        cameraX = x;
        cameraY = y;
        int offsetY = y;
        if (Engine.isPaused()) {
            // While paused, only the y used for drawing is pushed by 8000. cameraX and cameraY
            // keep the real origin.
            offsetY += 8000;
        }
        int l = 0;
        while (l < 5) {
            // Bit l of Engine.flagTable[Engine.slot] enables layer l, and only layers 0 to 4 are
            // examined.
            if ((Engine.flagTable[Engine.slot] & 1L << l) == 0) {
                l++;
                continue; // layer not active
            }
            if (l != 0)
                Sprite.drawLayer(l, cameraX, offsetY);
            l++;
        }
    }
}
