/**
 * Holds both per-unit combat state and a large set of static game state shared by all units,
 * including the player, the companion and the current enemy target. A 100-entry ring buffer stores
 * the player's position, animation, frame and facing each time recordState runs. The companion
 * follows the player by replaying that buffer through replayState, while rewind and rewindHistory
 * move the read head. updateTimers drives a timed end sequence measured from globalTicks. Hit
 * handling runs through tryAttack and tryCounter, which test overlapping rectangles and unit
 * states, then pass the struck unit to performAction or applyAction to pick its reaction, sounds,
 * effects and charge counts.
 */
final class Unit implements GameConstants {

    private static Unit[] unitPoolB = new Unit[20];
    private static Unit[] unitPoolC = new Unit[20];
    private static int[][] slotRects = new int[10][4];
    /**
     * Set by tryAttack when it spawns a hit effect: 6 if the struck unit is kind 21, otherwise 0.
     */
    private static int cooldown;
    private static int[] slotData = new int[4];
    private static Unit[] activeList = new Unit[10];
    private static int[][] pairRects = new int[2][4];
    public int stateFlags2;
    public int eventCode;
    private int[] bounds2;
    private static int globalCounter;
    private static boolean rightPressed;
    private static boolean upLeftPressed;
    private static boolean upRightPressed;
    private static boolean upLeftHeld;
    private static boolean upRightHeld;
    private static boolean downLeftHeld;
    private static boolean downRightHeld;
    private int facing;
    private static int partnerDistance;
    // Time stamp in milliseconds that the end sequence is measured from
    public static long globalTicks;
    private static boolean ended = false;
    // Ring buffer of recorded player states: x, y, animation, frame, facing left
    private static int[][] history = new int[100][5];
    /**
     * Index of the next history slot recordState writes. It wraps from 99 back to 0, so once the
     * buffer is full it always points at the oldest record.
     */
    private static int recordHead;
    /**
     * Index of the next history slot replayState reads for the companion. It wraps at 100, the
     * same way as recordHead.
     */
    private static int playbackHead;
    /**
     * Set by rewind to the same slot as playbackHead, which is the most recent record.
     */
    private static int playbackMark;
    /**
     * While positive, tryAttack refuses to attack. tryAttack sets it to 13 after a hit that leaves
     * animSpeed above zero.
     */
    private int attackCooldown;
    private int cooldown3 = 0;
    private static int[] extraValues;
    private static Unit guard = null;
    static Unit pendingUnit = null;
    public static boolean paused2 = false;
    private static byte mode = 0;
    private static Animation prevOff;
    public static Unit fxTarget;
    private static int[] tempRect = new int[4];
    private static Unit enemyTarget;
    static int auxCounter;
    static Unit trackedUnit;
    public static int[] cameraScreenRect = new int[4];
    private static int moveMode;
    private static int leftSideState;
    private static int rightSideState;
    private static boolean checkedLeft;
    private static boolean globalToggle;
    private static boolean globalLatch;
    private static boolean globalSwitch;
    int kind;
    /**
     * Horizontal position in fixed point with eight fractional bits. The code compares it against
     * bounds values shifted left by 8.
     */
    int posX;
    int posY;
    int posX2;
    int tileY;
    int velX;
    private int delay;
    /**
     * Bit 1 chooses which side counts as in front in checkAssist. Bit 4 sends performAction down
     * its pushed-back branch.
     */
    int flags;
    private short[] stats;
    int[] params;
    /**
     * Set to 100 by several hit reactions in tryAttack.
     */
    private int hitTimer;
    private long timer;
    private int idleTicks;
    int charges;
    Animation animator;
    private Controller controller;
    /**
     * Must be positive for tryAttack to proceed. A hit sets it to 0 for most kinds and decrements
     * it for kind 36, so a kind 36 unit can land several hits.
     */
    int animSpeed = 0;
    private static Unit referenceUnit;
    static Animation cursorSprite;
    static Unit player;
    static Unit companion;
    /**
     * Reduced by Engine.penalty + 1 on each accepted hit in performAction and clamped at zero.
     * updateTimers also forces any positive value back to zero.
     */
    public static int actionPoints;
    public Unit attackTarget;
    private Unit linkedUnit;
    private static Unit chainHead;
    /**
     * Rectangle that checkAssist tests airborne units against.
     */
    private static int[] attackRect;
    /**
     * Rectangle in bounds units: indices 0 and 2 are compared with horizontal positions, and
     * indices 1 and 3 serve as the top and bottom rows.
     */
    public int[] bounds;
    private int[] prevRect;
    /**
     * A box whose left and right edges are equal is treated as empty by tryCounter.
     */
    private int[] attackBox;
    private static boolean debugEnabled = false;


    /**
     * Runs the end sequence from the time elapsed since globalTicks. During the first second it
     * keeps spawning explosions. After 3 seconds it plays a sound, fades out and marks the battle
     * ended. After 4 seconds it switches Engine.gameState to 2 and returns early. Each test reads
     * the clock again, so the readings can differ by a few milliseconds.
     */
    private static void updateTimers() {
        if (actionPoints > 0) actionPoints = 0;

        if (System.currentTimeMillis() - Unit.globalTicks > 0L &&
                System.currentTimeMillis() - Unit.globalTicks < 1000L)
            Engine.spawnExplosion(1, 8);
        // The 4000 ms test comes before the 3000 ms test, so once four seconds have passed only
        // the state switch happens and the fade-out is not repeated.
        if (System.currentTimeMillis() - Unit.globalTicks > 4000L) {
            Engine.gameState = 2;
            return;
        }
        if (!ended && System.currentTimeMillis() - Unit.globalTicks > 3000L) {
            Engine.playSound(1);
            Engine.fadeOut();
            ended = true;
        }
    }

    /**
     * Returns true and applies action 103 only when checkedLeft is false and no unit is linked.
     * Otherwise it hands status code 0 to handleStatusFlags and returns false.
     */
    private boolean tryEndTurn() {
        if (!checkedLeft && linkedUnit == null) {
            applyAction(131072, 103, 0);
            return true;
        }
        handleStatusFlags(0);
        return false;
    }

    /**
     * Takes a snapshot of the player into the slot at recordHead and advances the head. After 100
     * calls the oldest snapshot starts being overwritten.
     */
    private static void recordState() {
        history[recordHead][0] = player.posX;
        history[recordHead][1] = player.posY;
        history[recordHead][2] = player.animator.animId;
        history[recordHead][3] = player.animator.frameIndex;
        history[recordHead][4] = player.isFacingLeft() ? 1 : 0;
        recordHead++;
        if (recordHead >= 100)
            recordHead = 0;
    }

    /**
     * Moves the companion onto the recorded position at playbackHead and replays the recorded
     * animation value through moveBy. Animation values 29 to 37 collapse to 2, and value 28
     * becomes action 104 unless moveMode is 1 or 2. The recorded frame and facing are then
     * restored and the read head advances, wrapping at 100.
     */
    private static void replayState() {
        companion.posX = history[playbackHead][0];
        companion.posY = history[playbackHead][1];
        if (history[playbackHead][2] >= 29 && history[playbackHead][2] <= 37)
            companion.moveBy(2, 0);
        else if (history[playbackHead][2] == 28) {
            if (moveMode != 2 && moveMode != 1)
                companion.applyAction(131072, 104, 0);
            else
                companion.moveBy(history[playbackHead][2], 0);
        } else
            companion.moveBy(history[playbackHead][2], 0);

        // The companion's animation can have fewer frames than the recorded one, so the frame is
        // clamped. For example, recorded frame 7 on a 5-frame animation becomes frame 4.
        if (history[playbackHead][3] >= companion.animator.getFrameCount())
            companion.animator.setFrameIndex(companion.animator.getFrameCount() - 1);
        else
            companion.animator.setFrameIndex(history[playbackHead][3]);
        companion.setFacing(history[playbackHead][4] == 1);
        playbackHead++;
        if (playbackHead >= 100)
            playbackHead = 0;

        // For animations 12, 13 and 14, the companion's motion is applied first. The tile column
        // and rows are then worked out from the companion's position and bounds at 40 units per
        // tile.
        if (companion.animator.animId == 12 ||
                companion.animator.animId == 13 ||
                companion.animator.animId == 14) {
            int tile = -1;
            companion.applyMotion();
            int column = companion.posX2 / 40;
            int topRow = companion.bounds[1] / 40;
            int bottomRow = (companion.bounds[3] - 20) / 40;

            // Push the replayed unit back out of solid tiles
            if (companion.bottomY > companion.posY) {
                int offset = 0;
                // Records in offset the distance from the top row to the last row whose tile is
                // not one of the passable values 0, 1, 3 or 8. After the loop, tile holds the
                // value for bottomRow.
                for (int row = topRow; row <= bottomRow; row++) {
                    tile = getTile(column, row);
                    if (tile <= 1 || tile == 3 || tile == 8)
                        continue;
                    offset = row - topRow;
                }

                if (tile <= 1 || tile == 3 || tile == 8) {
                    // The shift binds last, so the whole sum is converted to fixed point. For
                    // example, offset 0 and topRow 2 give (40 - 2 + 1) << 8 = 9984 added to posY.
                    companion.posY += (offset + 1) * 40 - topRow % 40 + 1 << 8;
                }
            }
        }
    }

    /**
     * Raw accessor with no wraparound, so index must be within 0 to 99.
     */
    private static int getRecordedX(int index) {
        return history[index][0];
    }

    private static int getRecordedY(int index) {
        return history[index][1];
    }

    /**
     * Returns without doing anything when the companion has flag bit 0x10, is in event 204, has
     * flag 33554432, or is already in event 208 or 209 of state 327680. Otherwise both read
     * markers are set to the newest record, which is the slot just behind recordHead, and the
     * companion enters event 209.
     */
    private static void rewind() {
        if ((companion.flags & 0x10) != 0 || companion.eventCode == 204 || companion.hasFlag(33554432))
            return;
        if (companion.stateFlags2 == 327680 && (companion.eventCode == 208 || companion.eventCode == 209))
            return;
        // recordHead 0 means the newest record sits in the last slot, so the head wraps to 99
        // instead of going to -1.
        if (recordHead == 0) {
            playbackMark = 99;
            playbackHead = 99;
        } else {
            playbackMark = recordHead - 1;
            playbackHead = recordHead - 1;
        }
        companion.setState(327680, 209);
        if (companion.animator.animId != 65 && companion.animator.animId != 67) {
            companion.moveBy(5, 0);
        } else {
            companion.moveBy(67, 0);
        }
    }

    /**
     * Places playbackHead a given distance behind recordHead and puts the companion into event 208
     * at frame 100. A negative count instead fills that many slots behind recordHead with the
     * player's current state, so the replay starts from where the player is now.
     */
    private static void rewindHistory(int steps) {
        if (steps < 0) {
            // Walks backward from the slot just behind recordHead. For example, with recordHead 2
            // and steps -3 it fills slots 1, 0 and 99, leaving playbackHead at 99. Only one +100
            // correction is applied, so the count must stay within the buffer size.
            for (int step = -1; step >= steps; step--) {
                playbackHead = recordHead + step;
                if (playbackHead < 0) {
                    playbackHead += 100;
                }
                history[playbackHead][0] = player.posX;
                history[playbackHead][1] = player.posY;
                history[playbackHead][2] = player.animator.animId;
                history[playbackHead][3] = player.animator.frameIndex;
                history[playbackHead][4] = player.isFacingLeft() ? 1 : 0;
            }

        } else {
            // A count of 0 gives recordHead itself, which is the oldest record. For example,
            // recordHead 3 and steps 5 give -2, which wraps to 98.
            playbackHead = recordHead - steps;
            if (playbackHead < 0) {
                playbackHead += 100;
            }
        }
        companion.setState(327680, 208);
        companion.setFrame(100);
    }

    /**
     * Offsets the player's position by NEAR_RANGE: positive when the player faces left, negative
     * otherwise. The offset is zero while the companion has flag 2 and a guard exists.
     */
    private static int getAimX() {
        int offset;
        if (companion.hasFlag(2) && guard != null)
            offset = 0;
        else
            offset = player.isFacingLeft() ? GameConstants.NEAR_RANGE : -GameConstants.NEAR_RANGE;

        return player.posX + offset;
    }

    /**
     * Needs the player to be motionless and partnerDistance to be at most NEAR_RANGE. On top of that it
     * needs either flag1, which is the player in state 65536 with a side state, link or chain and
     * an allowed animation and move mode, or flag2 with this unit level with the player. The &&
     * binds tighter, so posY == player.posY applies to flag2 only.
     */
    private boolean isSafeToMove() {
        boolean flag1 = (leftSideState >= 1 || rightSideState >= 1 || player.linkedUnit != null || chainHead != null) && player.stateFlags2 == 65536 &&
                player.eventCode != 8 && player.eventCode != 56 && animator.animId != 63 &&
                animator.animId != 85 && animator.animId != 12 && animator.animId != 13 &&
                animator.animId != 14 && (moveMode == 2 || moveMode == 1 || isSpecialMode(moveMode) || (player.linkedUnit != null && posX > player.linkedUnit.bounds[0] << 8 && posX < player.linkedUnit.bounds[2] << 8));
        boolean flag2 = player.stateFlags2 == 196608 && (player.eventCode == 0 || player.eventCode == 1);
        if ((flag1 || flag2 && posY == player.posY) && partnerDistance <= GameConstants.NEAR_RANGE && player.velX == 0 && player.velY == 0) {
            return true;
        } else {
            return false;
        }
    }

    static void sendWait() {
        companion.setState(327680, 200);
    }

    /**
     * Reports a blocked path in three cases. The first is when this unit is within a scaled margin
     * of the player's linked unit's edge in the direction it faces. The second is when it is
     * falling toward a kind 18 target ahead of it. The third is when, in move mode 1 or 2, the
     * side state for its facing is not one of the allowed values.
     */
    private boolean isPathBlocked() {
        if (player.linkedUnit != null) {
            // The margin is Engine.scale(...) << 2 and is compared directly against fixed-point
            // positions, while the edge comes from the linked unit's bounds shifted into fixed
            // point.
            if (isFacingLeft() && posX < (player.linkedUnit.bounds[0] << 8) + (Engine.scale(GameConstants.SCALE_BASE, Engine.scaleFactor) << 2)
                    || !isFacingLeft() && posX > (player.linkedUnit.bounds[2] << 8) - (Engine.scale(GameConstants.SCALE_BASE, Engine.scaleFactor) << 2)) {
                return true;
            }
            return false;
        }
        if (isFalling() && attackTarget != null && attackTarget.kind == 18
                && (isFacingLeft() && attackTarget.posX < posX || !isFacingLeft() && attackTarget.posX > posX)) {
            return true;
        }
        // In move mode 1 or 2, a unit facing left is blocked unless leftSideState is 14, 2 or 1,
        // and a unit facing right is blocked unless rightSideState is 2 or 1.
        if (moveMode != 2 && moveMode != 1
                || (!isFacingLeft() || leftSideState == 14 || leftSideState == 2 || leftSideState == 1)
                && (isFacingLeft() || rightSideState == 2 || rightSideState == 1)) {
            return false;
        }
        return true;
    }

    /**
     * True when this unit lies beyond the span between chainHead and chainHead's target on the
     * side it faces: left of both while facing left, or right of both while facing right. It is
     * false whenever chainHead.stats[7] is nonzero.
     */
    private boolean isOutsideRange() {
        if (chainHead == null || chainHead.attackTarget == null)
            return false;
        if (chainHead.stats[7] != 0)
            return false;
        int min = Math.min(chainHead.posX, chainHead.attackTarget.posX);
        int max = Math.max(chainHead.posX, chainHead.attackTarget.posX);
        return ((posX < min && isFacingLeft()) || (posX > max && !isFacingLeft()));
    }

    /**
     * The path is cleared before snapping, so the companion does not resume its old route from the
     * player's position.
     */
    private static void syncCompanion() {
        companion.clearPath();
        companion.snapTo(player.posX, player.posY);
        companion.setState(327680, 203);
    }

    private static void sendStop() {
        companion.setState(327680, 205);
    }

    /**
     * True only when the linked unit is kind 15 in event 1029.
     */
    private boolean hasBanner() {
        boolean f = false;
        if (linkedUnit != null) {
            if (linkedUnit.kind == 15 && linkedUnit.eventCode == 1029) {
                f = true;
            }
        }
        return f;
    }

    /**
     * False if any of flag bits 8, 2 or 1073741824 is set.
     */
    private boolean isFree() {
        if (hasFlag(8) || hasFlag(2) || hasFlag(1073741824)) return false;
        return true;
    }

    /**
     * Acts only when the other unit is the player outside demo mode. An airborne unit overlapping
     * attackRect gives the player status 32768. A unit of kind 28, 9 or 13 that the player is not
     * linked to, or a kind 25 unit with stats[11] == 4 in network mode, gives status 1048576 when
     * its attackBox overlaps the player.
     */
    private void checkAssist(Unit other) {
        if (other != player || Engine.isDemoMode()) return;

        if (isAirborne()) {
            if (boxesOverlap(bounds, attackRect)) {
                other.setStatus(32768);
            }

        } else if ((kind == 28 || kind == 9 || kind == 13) && other.linkedUnit != this) {
            if (isNetworkMode()) {
                // In network mode the player's facing value 0 to 7 decides which side counts: 1
                // and 0 compare tileY, the even values 2 to 6 compare posX2 one way, and the odd
                // values 3 to 7 compare it the other way.
                if (((other.facing == 1) && (tileY > other.tileY)) ||
                        ((other.facing == 0) && (other.tileY > tileY)) ||
                        ((other.facing == 2 || other.facing == 4 || other.facing == 6)
                                && (other.posX2 > posX2)) ||
                        ((other.facing == 3 || other.facing == 5 || other.facing == 7) && (posX2 > other.posX2))) {
                    if (boxesOverlap(attackBox, other.bounds)) {
                        Engine.hitRegistered = true;
                        other.setStatus(1048576);
                    }
                }
            } else {
                // Otherwise flag bit 1 decides whether this unit must lie left or right of the
                // player in posX2.
                if ((((other.flags & 1) != 0) && (other.posX2 > posX2)) ||
                        (((other.flags & 1) == 0) && (posX2 > other.posX2))) {
                    if (boxesOverlap(attackBox, other.bounds)) {
                        Engine.hitRegistered = true;
                        other.setStatus(1048576);
                    }
                }
            }
        } else if (kind == 25 && stats[11] == 4 && isNetworkMode() &&
                boxesOverlap(attackBox, other.bounds)) {
            other.setStatus(1048576);
        }
    }

    /**
     * Resolves this unit striking another unit and returns whether any hit landed. It first runs
     * checkAssist, which can change the other unit's status even when no hit follows. It then
     * decides whether a hit is possible at all, tests which rectangles overlap, and finally picks
     * this unit's reaction by kind.
     */
    private boolean tryAttack(Unit other) {
        if (other == null || attackCooldown > 0 || animSpeed <= 0) {
            return false;
        }
        Unit linked;
        if (kind == 7 && (linked = findById(params[7], false)) != null && linked.eventCode == 1007) {
            return false;
        }
        checkAssist(other);
        Unit target = other;
        boolean canHit;
        // A unit that is neither on the ground nor falling can only be hit through special cases.
        // Otherwise the target's animation decides: animations 29 to 37 and 106 to 108 are always
        // hittable.
        if (!other.isOnGround() && !target.isFalling()) {
            if (target.kind == 21) {
                if (referenceUnit.animator.animId == 16) {
                    canHit = true;
                } else if (target.hasFlag(128)) {
                    canHit = true;
                } else {
                    // Outside those special cases, a hit is allowed only while the current
                    // enemyTarget is in event 1001 or 1004.
                    canHit = enemyTarget != null && (enemyTarget.eventCode == 1001 || enemyTarget.eventCode == 1004);
                }
            } else {
                canHit = enemyTarget != null && (enemyTarget.eventCode == 1001 || enemyTarget.eventCode == 1004);
            }
        } else {
            switch (target.animator.animId) {
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 106:
                case 107:
                case 108:
                    canHit = true;
                    break;

                default:
                    if (!target.hasFlag(128) && !Engine.isModeActive(4)) {
                        canHit = enemyTarget != null && (enemyTarget.eventCode == 1001 || enemyTarget.eventCode == 1004);
                        break;
                    }
                    canHit = true;
                    break;
            }
        }
        if (!canHit)
            return false;
        boolean hitOther = false;
        boolean hitEnemy = false;
        boolean hitCounter = false;
        Unit effect = null;
        // The else branch is taken only when the other unit is a building or kind 21, has flag 128
        // or mode 4 is active, has a non-empty box, and overlaps this unit. In that case the hit
        // lands directly with flag 524288.
        if (!other.isBuilding() && other.kind != 21 || !other.hasFlag(128) && !Engine.isModeActive(4)
                || other.bounds[0] == other.bounds[2] || !boxesOverlap(bounds, other.bounds)) {
            // The enemy target is checked first. The overlap must be confirmed either by the
            // previous rectangle while fxTarget is set, or by the vertical or horizontal extents
            // that match the enemy's facing.
            if (enemyTarget != null && boxesOverlap(bounds, enemyTarget.bounds) && (eventCode != 1002 || kind != 36)
                    && (fxTarget != null && boxesOverlap(prevRect, enemyTarget.bounds)
                    || (enemyTarget.facing != 2 && enemyTarget.facing != 3
                    || enemyTarget.prevRect[3] >= prevRect[1] && enemyTarget.prevRect[1] <= prevRect[3])
                    && (enemyTarget.facing != 0 && enemyTarget.facing != 1
                    || enemyTarget.posX2 >= prevRect[0] && enemyTarget.posX2 <= prevRect[2]))) {
                hitEnemy = true;
                // Moves the enemy from event 1001 to 1002, and from any other event to 1005.
                enemyTarget.applyAction(0, enemyTarget.eventCode == 1001 ? 1002 : 1005, 0);
                if (kind == 36) {
                    return true;
                }
            } else if (boxesOverlap(bounds, other.attackBox) && (other.eventCode == 3
                    && (kind == 9 || kind == 28 || kind == 25 && stats[11] == 4)
                    || (other.eventCode == 53 || other.eventCode == 2) && isAirborne())) {
                // A falling unit showing the directional form of animation 106 counts as a counter
                // rather than a normal hit.
                if (other.isFalling() && other.animator.animId == directionalAnim(106, other.facing)) {
                    hitCounter = true;
                } else {
                    if (kind == 36 && eventCode == 1000 && other == player) {
                        return true;
                    }
                    hitOther = true;
                }
                if (kind == 9 || kind == 7 || kind == 20 || kind == 35 || kind == 36) {
                    // The effect is spawned at the centre of the other unit's attackBox. For
                    // example, edges 100 and 140 give x = 240 >> 1 = 120.
                    effect = spawnByKind(4 + Engine.randomInt(0, 2), other.attackBox[0] + other.attackBox[2] >> 1, other.attackBox[1] + other.attackBox[3] >> 1);
                    effect.setFrame(other.delay);
                    if (kind == 36) {
                        effect.setFrame(102);
                    }
                    if (other.kind == 21) {
                        cooldown = 6;
                    } else {
                        cooldown = 0;
                    }
                }
            }
        } else {
            hitOther = true;
            addFlags(524288);
        }
        if (!hitOther && !hitEnemy && !hitCounter)
            return false;
        // From here on a hit has landed, so the current path is dropped before the reaction.
        clearPath();
        // Decides whether the unit keeps attacking. Kind 36 spends one point of animSpeed per hit,
        // and most other kinds drop it to zero. Kind 7 keeps it only when stats[12] is 4 with
        // cooldown3 expired, or when stats[12] is -1.
        if (kind == 7) {
            if (stats[12] == 4 && cooldown3 <= 0) {
                if (isNetworkMode()) {
                    facing = directionTo(player.posX - posX, player.posY - posY);
                    setState(393216, 1054);
                    setAnim(18, facing, 2);
                } else {
                    applyAction(0, 1054, 0);
                }
            } else if (stats[12] != -1) {
                animSpeed = 0;
            }
        } else if (kind == 36) {
            animSpeed--;
        } else {
            animSpeed = 0;
        }
        // With points left, the unit only waits 13 ticks of attackCooldown. Otherwise the branches
        // below choose its knock-back reaction by kind and current event.
        if (animSpeed > 0) {
            attackCooldown = 13;
            if (kind == 36) {
                setState(0, 1005);
                facing = directionTo(player.posX - posX, player.posY - posY);
                setAnim(7, facing, 2);
                Engine.playSound(20);
            }
        } else {
            if (kind == 7) {
                if (isNetworkMode()) {
                    if (eventCode == 1016) {
                        setState(393216, 1017);
                        moveBy(7, 2);
                    } else {
                        hitTimer = 100;
                        idleTicks = 0;
                        if (!hasFlag(1) && stats[12] != 4) {
                            facing = directionTo(player.posX - posX, player.posY - posY);
                        }
                        if (stats[12] == 4) {
                            setState(393216, 1058);
                            setAnim(21, facing, 2);
                        } else {
                            setState(393216, 1007);
                            setAnim(15, facing, 2);
                            addFlags(256);
                        }
                    }
                } else if (Engine.isModeActive(4)) {
                    hitTimer = 100;
                    setFrame(151);
                    if (stats[12] == 2) {
                        applyAction(0, 1049, 0);
                    } else if (stats[12] != 4 && !hasFlag(32)) {
                        if (eventCode >= 1062 && eventCode <= 1065) {
                            applyAction(0, 1066, 0);
                        } else {
                            applyAction(0, 1007, 0);
                        }
                    } else {
                        applyAction(0, 1058, 0);
                    }
                    addFlags(256);
                } else if (other.hasFlag(128)) {
                    hitTimer = 100;
                    if (stats[12] == 2) {
                        applyAction(0, 1050, 0);
                    } else {
                        applyAction(0, 1008, 0);
                    }
                    addFlags(256);
                } else if (eventCode == 1016) {
                    applyAction(0, 1017, 0);
                } else if (eventCode != 1014 && eventCode != 1011 && eventCode != 1012) {
                    if (stats[12] != 4 && !hasFlag(32)) {
                        if (eventCode >= 1062 && eventCode <= 1065) {
                            applyAction(0, 1066, 0);
                            addFlags(256);
                        } else {
                            applyAction(0, 1007, 0);
                            addFlags(256);
                        }
                    } else {
                        applyAction(0, 1058, 0);
                    }
                } else {
                    applyAction(0, 1049, 0);
                }
            } else if (kind == 35) {
                hitTimer = 100;
                setFrame(102);
                idleTicks = 0;
                if (stats[13] == 3) {
                    stats[13] = 2;
                }
                setState(393216, 1007);
                facing = directionTo(player.posX - posX, player.posY - posY);
                setAnim(15, facing, 2);
            } else if (kind == 9) {
                if (isNetworkMode() && other.facing != 0 && other.facing != 1 || !isNetworkMode()) {
                    setFacing(player.isFacingLeft());
                }
                if (eventCode == 1009) {
                    applyAction(0, 1010, 0);
                } else {
                    if (player.linkedUnit == this) {
                        player.linkedUnit = null;
                    }
                    applyAction(0, 1007, 0);
                }
            } else if (kind == 20) {
                applyAction(0, 1003, 0);
            } else if (kind == 18 && eventCode == 1001) {
                Engine.playSound(38);
                applyAction(0, 1002, 0);
            } else if (kind == 18 && eventCode == 1003) {
                Engine.playSound(38);
                applyAction(0, 1004, 0);
            } else if (kind == 18 && eventCode == 1005) {
                applyAction(0, 1006, 0);
            } else if (kind == 32) {
                if (!other.hasFlag(128) && !Engine.isModeActive(4)) {
                    applyAction(0, 1003, 0);
                } else {
                    hitTimer = 100;
                    setFrame(151);
                    applyAction(0, 1016, 0);
                }
            } else if (kind == 28) {
                applyAction(0, eventCode != 1004 && eventCode != 1003 ? 1002 : 1005, 0);
            } else if (kind == 36) {
                applyAction(0, 1006, 0);
            } else {
                applyAction(0, 3001, 0);
            }
            if (effect != null)
                effect.moveBy(4 + Engine.randomInt(0, 2), 2);
        }
        return true;
    }

    /**
     * Tests whether this unit's hit area catches the other unit and, if so, passes the other unit
     * to performAction, with action 5 for civilians and some kind 18 states and action 1
     * otherwise. Every branch skips targets with flag 128 or 256, and nothing happens in mode 0,
     * in event 56, or for a state 131072 unit in demo mode.
     */
    private boolean tryCounter(Unit other) {
        if (other == null || Engine.isModeActive(0) || other.eventCode == 56 ||
                (Engine.isDemoMode() && other.stateFlags2 == 131072)) {
            return false;
        }
        if (isCivilian() || (kind == 18 &&
                ((!isNetworkMode() && other.stateFlags2 == 393216) ||
                        other.stateFlags2 == 65536 ||
                        (other.stateFlags2 == 131072 && other.eventCode >= 103)
                ))) {
            if (boxesOverlap(other.bounds, bounds) &&
                    !other.hasFlag(128) &&
                    !other.hasFlag(256)) {
                other.performAction(5, this);
                return true;
            }
        } else if (kind == 18 && isNetworkMode()) {
            if (boxesOverlap(other.prevRect, prevRect) &&
                    !other.hasFlag(128) &&
                    !other.hasFlag(256)) {
                other.performAction(1, this);
                return true;
            }
        } else if (kind == 12 || kind == 22 || kind == 24) {
            if (boxesOverlap(other.bounds, bounds) &&
                    !other.hasFlag(128) &&
                    !other.hasFlag(256)) {
                other.performAction(1, this);
                return true;
            }

        } else if (kind == 30) {
            // Kind 30 only hurts during its first two animation frames.
            if (animator.frameIndex < 2 &&
                    boxesOverlap(other.prevRect, bounds) &&
                    !other.hasFlag(128) &&
                    !other.hasFlag(256)) {
                other.performAction(1, this);
                return true;
            }

        } else if (attackBox[0] != attackBox[2]) {
            if (boxesOverlap(other.bounds, attackBox) &&
                    !other.hasFlag(128) &&
                    !other.hasFlag(256)) {
                if (kind == 29 && !boxesOverlap(other.prevRect, attackBox) && isNetworkMode()) {
                    return false;
                }
                if (kind == 26 && !containsPoint(other.posX2, other.tileY, attackBox) && isNetworkMode()) {
                    return false;
                }
                if (hasFlag(32)) {
                    return false;
                }
                // Kind 35 with stats[13] == 4 sets its own timer and action 1049 before the hit is
                // passed on.
                if (kind == 35 && stats[13] == 4) {
                    timer = 8000;
                    applyAction(0, 1049, 0);
                }
                other.performAction(1, this);
                return true;
            }
        }
        return false;
    }

    /**
     * Applies a received hit to this unit. Action 1 is a normal hit, action 4 a heavier one that
     * sets charges from the source, and action 5 a fixed reaction. Actions 1 and 5 need canAct and
     * cost action points; action 0 does nothing.
     */
    private void performAction(int action, Unit source) {
        switch (action) {
            case 0:
                return;
            case 1:
                if (canAct()) {
                    Engine.playSound(!isOnGround() && !Engine.isDemoMode() ? 33 : 24);
                    spawnByType(12, 8, 28, bounds[0] + bounds[2] >> 1, bounds[1] - 40, 0, 0);
                    // Each accepted hit costs Engine.penalty + 1 points, never going below zero.
                    // For example, a penalty of 2 with 2 points left gives -1, which is clamped to
                    // 0.
                    actionPoints -= Engine.penalty + 1;
                    if (actionPoints < 0) actionPoints = 0;
                    int hitAction = 5;
                    if (hasFlag(65536)) hitAction = 29;
                    // With flag bit 4 the unit faces the source and is pushed away from it.
                    // Otherwise it keeps its current state group, 196608, 131072 or 65536, for the
                    // hit action.
                    if ((flags & 4) != 0) {
                        setState(393216, hitAction);
                        facing = directionTo(source.posX - player.posX, source.posY - player.posY);
                        pushBack(-GameConstants.PUSH_FORCE, facing);

                    } else if (stateFlags2 == 196608) {
                        applyAction(196608, hitAction, 0);

                    } else {
                        if (stateFlags2 == 131072) {
                            applyAction(131072, hitAction, 0);

                        } else {
                            applyAction(65536, hitAction, 0);
                        }
                        alignWith(source);
                        // After alignWith, velocity is made to point opposite the facing, so a
                        // right-facing unit gets a negative velX.
                        if (!isFacingLeft()) {
                            setVelX(-Math.abs(velX));

                        } else {
                            setVelX(Math.abs(velX));
                        }

                    }
                    setStatus(256);
                    charges = GameConstants.DEFAULT_CHARGES;
                    if (isOnGround()) {
                        Engine.playSound(24);
                        return;
                    }
                    Engine.playSound(33);
                    return;
                }
                break;

            case 4: {
                if (!Engine.isDemoMode()) {
                    Engine.onHit();
                    if ((flags & 4) != 0) {
                        clearPath();
                        setState(393216, 8);
                        moveBy(28, 2);
                    } else {
                        applyAction(65536, 8, 0);
                        // Keep the replay no more than 12 records behind
                        if (companion.eventCode == 208 && (recordHead - playbackHead + 100) % 100 > 12) {
                            playbackHead = (recordHead - 12 + 100) % 100;
                        }
                        if (hasFlag(8)) {
                            clearFlag(8);
                        }
                    }
                } else {
                    applyAction(65536, 214, 0);
                }
                // Charges come from the source's stats[8] times CHARGE_SCALE. Zero falls back to
                // MIN_CHARGES, and demo mode overrides both with 999.
                int charge = source.stats[8] * GameConstants.CHARGE_SCALE;
                charges = charge;
                Engine.chargeCount = charge;
                if (charge == 0) {
                    Engine.chargeCount = charges = GameConstants.MIN_CHARGES;
                }
                if (Engine.isDemoMode()) {
                    charges = 999;
                    Engine.chargeCount = 999;
                }
                setStatus(128);
                clearFlag(256);
                idleTicks = 0;
                break;
            }
            case 5:
                if (canAct()) {
                    spawnByType(12, 8, 28, bounds[0] + bounds[2] >> 1, bounds[1] - 40, 0, 0);
                    actionPoints -= Engine.penalty + 1;
                    if (actionPoints < 0) actionPoints = 0;
                    applyAction(131072, 110, 0);
                    // The status passed on depends on whether the source is a civilian. The ground
                    // sound is only played when this unit is on the ground.
                    if (source.isCivilian()) {
                        handleStatusFlags(GameConstants.CIVILIAN_HIT_STATUS);
                    } else {
                        handleStatusFlags(GameConstants.DEFAULT_HIT_STATUS);
                    }
                    setStatus(256);
                    charges = GameConstants.DEFAULT_CHARGES;
                    if (isOnGround()) {
                        Engine.playSound(24);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }
}
