/**
 * Moves game units through a tile map of 40-pixel cells, steers them along grid paths and runs
 * their contact rules with the player, its companion and a shared marker unit. Each unit keeps two
 * positions: posX/posY in fixed point (pixels shifted left by 8) and posX2/tileY in whole pixels,
 * which are rebuilt with shifts and syncPosition. moveAndCollide writes static per-tick results
 * (blockedLeft, blockedRight, blocked and the probe maxima), and isWallAhead reads them, so they
 * belong only to the unit that moved last. computePath fills the static pathCells and countdown,
 * and followPath consumes them. The single targetMarker unit is claimed by setAttackTarget and
 * released by clearAttackTarget, keyed on the owner's groupId.
 */
final class Unit implements GameConstants {
    private static Unit[] unitPoolA = new Unit[20];
    private static Unit[] unitPoolB = new Unit[20];
    private static Unit[] unitPoolC = new Unit[20];
    private static int[][] slotRects = new int[10][4];
    private static int[] scratchBox = new int[4];
    private static Unit[] activeList = new Unit[10];
    private static int[][] pairRects = new int[2][4];
    public int stateFlags2;
    public int actionId;
    private int[] bounds2;
    private static boolean upPressed;
    private static boolean downPressed;
    private int facing;
    public static long lastActionTime;
    private static int[] lookupTable;
    public static boolean debugMode = false;

    private static byte mode = 0;

    static int cameraX;
    static int cameraY;

    public static int[] viewRect = new int[4];
    private static int tileTop;
    private static int tileBottom;
    /**
     * moveAndCollide keeps here the largest tile value found so far in the left probe column,
     * starting from 0 on each call.
     */
    private static int tileLeft;
    /**
     * Same as tileLeft, but for the right probe column.
     */
    private static int tileRight;
    /**
     * Set when the downward snap in moveAndCollide fires; there it gates the switch to
     * setPosition(131072, 103).
     */
    private static boolean blocked;
    /**
     * Static, so it reflects only the unit that last ran moveAndCollide; isWallAhead reads it.
     */
    private static boolean blockedLeft;
    private static boolean blockedRight;
    private static boolean movedThisTick;
    private static boolean canJump;
    private static byte[] tileMap;
    private static int[] startCell;
    private static int[] endCell;
    private static int mapWidthCells;
    private static int mapHeightCells;
    private static int mapStride;
    private static int mapFlags;
    /**
     * Index of the next path entry that followPath waits to reach; -1 means there is no path, or
     * the start and end cells were equal.
     */
    private static int countdown;
    /**
     * Interleaved x,y world cell pairs, with entry i at indices 2i and 2i+1; 60 ints hold 30
     * cells.
     */
    private static int[] pathCells = new int[60];
    private static Grid2 pathFinder;
    private Unit nextUnit;
    /**
     * Head of the singly linked unit list; it is walked through nextUnit when a pushed unit looks
     * for obstacles.
     */
    private static Unit unitListHead;

    int kind;
    /**
     * Fixed-point x; shifting it right by 8 gives the pixel value, as the conversions through
     * posX2 show.
     */
    int posX;
    int posY;
    int boundLeft;
    int bottomY;
    /**
     * Pixel-space x, kept in step with posX (posX = posX2 << 8, then syncPosition).
     */
    int posX2;
    int tileY;
    int velX;
    int velY;
    int flags;
    private short[] stats;
    int[] timers;
    private int[][] bounceRects;
    private int groupId;
    private long timer;

    Sprite animator;
    int animSpeed = 0;

    public static Unit playerUnit;
    static Unit player;
    static Unit companion;
    public Unit attackTarget;
    private boolean autoFace = true;
    /**
     * A single marker unit shared by every Unit; its facing holds the owning unit's groupId, or -1
     * once it is released.
     */
    public static Unit targetMarker;

    private static Unit activeUnit;
    public int[] bounds;
    private int[] prevRect;

    /** Resolves horizontal wall collisions against the tile map and pushes the unit out of walls. */
    private void moveAndCollide(final boolean resetCooldowns) {
        // The wall push-out step below runs only while this is true.
        movedThisTick = true;
        // The returned terrain offset is in pixels; it is shifted into fixed point before being
        // applied to posY.
        final int terrainOffset = this.adjustForTerrain();

        // Top edge in pixels, read before any motion, for the downward snap.
        final int topBefore = bounds[1];

        // These statics are shared, so they are cleared here so that values from the last unit
        // moved are not kept.
        blockedLeft = false;
        blockedRight = false;
        blocked = false;

        tileLeft = 0;
        tileRight = 0;

        // With a foot tile present, the unit is lifted by the terrain offset. Otherwise a blocking
        // tileTop value (not 1, 3 or 8) pushes it just past the next 40-pixel row line: a top edge
        // of 85 gives 40 - 5 + 1 = 36, so it moves to 121.
        if (Unit.canJump) {
            if (Unit.tileBottom >= 1 && stateFlags2 != 0x30000) {
                this.posY -= (terrainOffset << 8);
            } else if (Unit.tileTop >= 1 && Unit.tileTop != 1 && Unit.tileTop != 3 && Unit.tileTop != 8) {
                blocked = true;
                this.posY += (40 - (topBefore % 40) + 1) << 8;
            }
        }

        // The probes below read bounds, so the motion has to be applied first.
        this.applyMotion();

        // The probe columns lie one pixel outside the left and right edges, so they test the tiles
        // the unit is touching.
        int left = this.bounds[0] - 1;
        int right = this.bounds[2] + 1;
        int top = this.bounds[1];

        // The bottom 20 pixels are left out, so tiles at foot level are not counted as walls.
        int bottom = this.bounds[3] - 20;

        // Rows run from the top row down to the row of bottom-20; for example a top of 85 and a
        // bottom of 160 scan rows 2 and 3.
        int row = top / 40;

        while (row <= bottom / 40) {
            int tile;
            // A tile is examined only if its value is higher than any seen before in this column.
            // Slopes and tile values 1 and 8 never block.
            if ((tile = this.getTile(left / 40, row)) > tileLeft) {
                tileLeft = tile;

                if (tileLeft >= 1 && !this.isSlope(tileLeft) && tileLeft != 1 && tileLeft != 8) {
                    blockedLeft = true;
                    // An airborne unit is stopped at the wall unless stats[12] is 4.
                    if (isAirborne() && stats[12] != 4) {
                        stopAtWall(false);
                    }
                }
            }

            // tile still holds the left probe's value here even when it was not a new maximum;
            // tile 2 walls off grounded units.
            if (this.isOnGround() && tile == 2) {
                blockedLeft = true;
            }

            if ((tile = this.getTile(right / 40, row)) > tileRight) {
                tileRight = tile;

                if (tileRight >= 1 && !this.isSlope(tileRight) && tileRight != 1 && tileRight != 8) {
                    blockedRight = true;
                    if (isAirborne() && stats[12] != 4) {
                        stopAtWall(true);
                    }
                }
            }

            // tile now holds the right probe's value.
            if (this.isOnGround() && tile == 2) {
                blockedRight = true;
            }

            // Scanning ends at the first row that blocks either side.
            if (blockedLeft || blockedRight) {
                break;
            }
            ++row;
        }

        // The companion is never pushed out. When both sides or neither side is blocked, the flags
        // are cleared and the unit stays where it is.
        if (this != companion && movedThisTick) {
            if (blockedLeft == blockedRight) {
                blockedLeft = blockedRight = false;
            } else if (velX <= 0) {
                if (blockedLeft) {
                    // Pushes right to the start of the next cell; for example left = 81 gives (121
                    // % 40) = 1, so 38 pixels, which moves bounds[0] from 82 to 120. The added 40
                    // keeps the remainder non-negative for probes just left of zero.
                    int n = 40 - (left + 40) % 40 - 1;
                    posX += (n << 8);
                    adjustForTerrain();
                    // A kind-9 attached target is moved by the same amount so that it stays with
                    // the unit.
                    if (attackTarget != null && attackTarget.kind == 9) {
                        attackTarget.posX += (n << 8);
                    }
                } else {
                    // Pulls back by how far the probe reached into the tile; right = 125 gives 5
                    // pixels.
                    int n = right % 40;
                    posX -= (n << 8);
                    adjustForTerrain();
                    if (attackTarget != null && attackTarget.kind == 9) {
                        attackTarget.posX -= (n << 8);
                    }
                }
            } else if (blockedRight) {
                int n = right % 40;
                posX -= (n << 8);
                adjustForTerrain();
                if (attackTarget != null && attackTarget.kind == 9) {
                    attackTarget.posX -= (n << 8);
                }
            } else {
                int n = 40 - (left + 40) % 40 - 1;
                posX += (n << 8);
                adjustForTerrain();
                if (attackTarget != null && attackTarget.kind == 9) {
                    attackTarget.posX += (n << 8);
                }
            }
        }

        // Applied again so that bounds match the pushed position.
        applyMotion();

        // The state change happens only after a downward snap this call, in state 131072 with
        // action 102.
        if (blocked && this.stateFlags2 == 131072 && this.actionId == 102) {
            this.setPosition(131072, 103);
        }
    }

    /**
     * Picks a side from the sign of velX and uses facing when velX is 0. It reads the static
     * flags, so it is only meaningful after this same unit's moveAndCollide.
     */
    private boolean isWallAhead() {
        if (this.velX < 0) {
            return blockedLeft;
        }
        if (this.velX > 0) {
            return blockedRight;
        }
        if (this.isFacingLeft()) {
            return blockedLeft;
        }
        return blockedRight;
    }

    /**
     * Builds and runs a grid-based path from this unit's tile to a target tile.
     * Target can be offset one cell in the given unit's facing direction.
     * Result stored in the static pathCells array with countdown = path length - 1.
     *
     * @param unit   unit requesting the path
     * @param tx     target X in world pixels
     * @param ty     target Y in world pixels
     * @param target unit providing facing offset, or null
     */
    private static void computePath(final Unit unit, final int tx, final int ty, final Unit target) {
        // World cells are moved into a grid of viewTilesX*2 columns centred on the camera cell.
        // For example posX2 = 400, cameraX = 200 and viewTilesX = 10 give 10 - 5 + 5 = 10.
        startCell[0] = unit.posX2 / 40 - cameraX / 40 + (viewTilesX >> 1);
        startCell[1] = unit.tileY / 40 - cameraY / 40 + (viewTilesY >> 1);
        endCell[0] = tx / 40 - cameraX / 40 + (viewTilesX >> 1);
        endCell[1] = ty / 40 - cameraY / 40 + (viewTilesY >> 1);

        // Only one axis is shifted. Facings 4 and 5 match the first branch and 6 and 7 the second,
        // so the x branches are reached only by facings 2 and 3. Down adds 1 row and up subtracts
        // 2.
        if (target != null) {
            if (target.facing == 0 || target.facing == 4 || target.facing == 5) {
                endCell[1]++;
                if (endCell[1] > (viewTilesY << 1) - 1) {
                    endCell[1] = (viewTilesY << 1) - 1;
                }
            } else if (target.facing == 1 || target.facing == 6 || target.facing == 7) {
                endCell[1] -= 2;
                if (endCell[1] < 0) {
                    endCell[1] = 0;
                }
            } else if (target.facing == 2 || target.facing == 4 || target.facing == 6) {
                endCell[0]++;
                if (endCell[0] > (viewTilesX << 1) - 1) {
                    endCell[0] = (viewTilesX << 1) - 1;
                }
            } else if (target.facing == 3 || target.facing == 5 || target.facing == 7) {
                endCell[0]--;
                if (endCell[0] < 0) {
                    endCell[0] = 0;
                }
            }
        }
        // The end cell is always clamped into the grid, even when no target is given.
        if (endCell[0] >= (viewTilesX << 1)) {
            endCell[0] = (viewTilesX << 1) - 1;
        } else if (endCell[0] < 0) {
            endCell[0] = 0;
        }
        if (endCell[1] >= (viewTilesY << 1)) {
            endCell[1] = (viewTilesY << 1) - 1;
        } else if (endCell[1] < 0) {
            endCell[1] = 0;
        }
        // A start equal to the end skips the search and leaves countdown at -1.
        if (startCell[0] == endCell[0] && startCell[1] == endCell[1]) {
            Unit.countdown = -1;
            return;
        }
        // The grid is reloaded from the tile map on every call before searching from the start
        // cell with the unit's facing.
        Unit.pathFinder.load(viewTilesX << 1, viewTilesY << 1, tileMap, mapWidthCells, mapHeightCells, mapStride, mapFlags);
        Unit.pathFinder.search(Unit.startCell[0], Unit.startCell[1], unit.facing, Unit.endCell[0], Unit.endCell[1]);
        // A result of -1 means no path. Otherwise each grid cell is turned back into a world cell
        // by the inverse of the centring offset.
        Unit.countdown = Unit.pathFinder.pathLength() - 1;
        if (countdown >= 0) {
            for (int i = 0; i <= countdown; ++i) {
                pathCells[(i << 1) + 0] = pathFinder.pathX(i) + cameraX / 40 - (viewTilesX >> 1);
                pathCells[(i << 1) + 1] = pathFinder.pathY(i) + cameraY / 40 - (viewTilesY >> 1);
            }
        }
    }

    /** Steers toward the next path cell; returns true once the path is done or the unit has stopped. */
    private boolean followPath() {
        // followPath works through pathCells from index countdown down toward 0, steering at the
        // centre of each cell.
        final int cellX = this.posX2 / 40;
        final int cellY = this.tileY / 40;
        // The unit has reached the current entry once its pixel position falls in that cell.
        final boolean onNextCell = Unit.countdown >= 0
                && cellX == Unit.pathCells[(Unit.countdown << 1)]
                && cellY == Unit.pathCells[(Unit.countdown << 1) + 1];

        if (onNextCell) {
            // Moving past entry 0 makes countdown -1, which ends the path.
            if (--Unit.countdown == -1) {
                return true;
            }
            // This is the fixed-point vector to the centre (+20) of the next cell; cell 5 with
            // posX2 = 210 gives (220 - 210) << 8 = 2560.
            final int x = ((Unit.pathCells[(Unit.countdown << 1)] * 40) + 20 - this.posX2) << 8;
            final int y = (Unit.pathCells[(Unit.countdown << 1) + 1] * 40 + 20 - this.tileY) << 8;

            // Each component is scaled by the chosen speed over distanceApprox of the vector, so
            // the heading is kept while the speed is set. The track speed is used on a track.
            int distanceApprox = Unit.distanceApprox(x, y);
            if (!this.isOnTrack()) {
                this.setVelocityX(Unit.moveSpeed * x / distanceApprox);
                this.setVelocityY(Unit.moveSpeed * y / distanceApprox);
            } else {
                this.setVelocityX(Unit.trackSpeed * x / distanceApprox);
                this.setVelocityY(Unit.trackSpeed * y / distanceApprox);
            }

            this.facing = directionTo(this.velX, this.velY);
            this.setAnim(8, this.facing, 0);

            // The last facing on the ground is kept in timers[3].
            if (this.isOnGround()) {
                this.timers[3] = this.facing;
            }
        } else if (this.velX == 0 && this.velY == 0) {
            return true;
        }
        return false;
    }

    /**
     * Links a target with zero vertical offset and no extra flags.
     */
    private void markTarget(final Unit unit, final int n) {
        this.setAttackTarget(unit, n, 0, 0);
    }

    private void setAttackTarget(final Unit attackTarget, final int n, final int offsetY, final int extraFlags) {
        // An owned marker (facing >= 0) is left alone for n >= 0, unless this is kind 33 and the
        // player has flag 268435456. A negative n always takes it over.
        if (targetMarker != null && targetMarker.facing >= 0 && n >= 0 && (this.kind != 33 || !Unit.player.hasFlag(268435456))) {
            return;
        }
        // The marker is spawned the first time it is used, at the target's position.
        if (targetMarker == null) {
            targetMarker = spawnByType(5, 6, n, attackTarget.posX2, attackTarget.bounds[1], 0, 0);
        }
        // Bit 0x800 is set when clearAttackTarget releases the marker; a released marker is first
        // moved by n.
        if ((targetMarker.flags & 0x800) != 0x0) {
            targetMarker.moveBy(n, 0);
        }
        // Since + binds tighter than <<, y is (top + offsetY) << 8; for example top 100 with
        // offsetY -17 gives 83 << 8 = 21248.
        targetMarker.setPixelPosition(attackTarget.posX, attackTarget.bounds[1] + offsetY << 8);
        targetMarker.addFlag(extraFlags);
        targetMarker.attackTarget = attackTarget;
        // Storing the owner's groupId lets only that owner release the marker later.
        targetMarker.facing = this.groupId;
        targetMarker.animSpeed = offsetY;
        targetMarker.flags &= ~0x800;
    }

    private void clearAttackTarget() {
        // Only the group that owns the marker can release it.
        if (targetMarker == null || targetMarker.facing != this.groupId) {
            return;
        }
        targetMarker.attackTarget = null;
        targetMarker.facing = -1;
        // 2048 is bit 0x800, which setAttackTarget checks and clears when it reuses the marker.
        targetMarker.setFlag(2048);
        targetMarker.clearFlag(-1);
        Engine.clearSelection();
    }

    /** Keeps an attached unit in place and tracks whether the player overlaps it. */
    private void updateAttachment() {
        // Bit 0x4000 marks an attached unit, which is handled here and returns before the contact
        // logic below.
        if ((flags & 0x4000) != 0) {
            if (animator.animId != 6 && animator.animId != 24) {
                if (Engine.isLocked() && animator.animId == 1) {
                    // While the engine is locked, an animation-1 attachment is removed once its
                    // target enters action 1003 or 1016.
                    if (attackTarget.actionId == 1003 || attackTarget.actionId == 1016) {
                        remove(true);
                        return;
                    }
                } else if (actionId == 1000) {
                    // Bit 0x20 switches between placing the unit 15 pixels above the target's top
                    // edge (target in action 1004, player without flag 65536) and waiting.
                    if ((flags & 0x20) != 0) {
                        if (attackTarget.actionId == 1004 && !player.hasFlag(65536)) {
                            posX = attackTarget.posX;
                            posY = attackTarget.bounds[1] - 15 << 8;
                            flags &= ~0x20;
                            return;
                        }
                    } else if (attackTarget.actionId != 1004 || player.hasFlag(65536)) {
                        setFlag(32);
                        return;
                    }
                } else if (hasFlag(1)) {
                    // This uses the same (top + animSpeed) << 8 offset as setAttackTarget.
                    setPixelPosition(attackTarget.posX, attackTarget.bounds[1] + animSpeed << 8);
                }
            } else {
                // Animations 6 and 24 follow the player, at its top edge or, for 24, at its own y,
                // until they expire.
                posX = player.posX;
                posY = player.bounds[1] << 8;
                if (animator.animId == 24) {
                    posY = player.posY;
                }
                if (isExpired()) {
                    remove(true);
                    activeUnit = null;
                    return;
                }
            }
            return;
        }

        // stats[8] chooses the contact rule: 1 is removed when it touches the player; 3 works only
        // while the player carries a kind-4 unit.
        if (stats[8] != 0 && stats[8] != 2) {
            if (stats[8] == 1) {
                if (boxesOverlap(bounds, player.bounds)) {
                    remove(true);
                    return;
                }
            } else if (stats[8] == 3) {
                if (player.carriedUnit != null && player.carriedUnit.kind == 4 && boxesOverlap(bounds, player.bounds)) {
                    flags &= ~0x20;
                    if (posX < player.posX) {
                        // 20480 is 80 << 8, so the unit sits 80 pixels to whichever side of the
                        // player it was already on.
                        setPixelPosition(player.posX - 20480, posY);
                    } else {
                        setPixelPosition(player.posX + 20480, posY);
                    }
                    // Flag 16 records that contact happened; losing contact after that removes the
                    // unit.
                    if (!hasFlag(16)) {
                        addFlag(16);
                        return;
                    }
                } else {
                    setFlag(32);
                    if (hasFlag(16)) {
                        remove(true);
                    }
                }
            }
            return;
        }

        // Modes 0 and 2 report overlap with the player to the engine as an indicator or, for
        // animation 1 (or 30 on stage type 8), as a pushed unit.
        if (boxesOverlap(bounds, player.bounds)) {
            flags &= ~0x20;
            if (stats[8] == 2 && !hasFlag(16)) {
                addFlag(16);
            }
            if (animator.animId != 1 && (animator.animId != 30 || Engine.stageType != 8)) {
                Engine.addIndicator(animator.animId);
            } else {
                Engine.pushUnit(this);
            }
        } else {
            setFlag(32);
            if (animator.animId != 1 && (animator.animId != 30 || Engine.stageType != 8)) {
                Engine.removeIndicator(animator.animId);
            } else {
                Engine.releaseUnit(this);
            }
            if (stats[8] == 2 && hasFlag(16)) {
                remove(true);
            }
        }

        // stats[13..16] hold ids of linked units, with -1 meaning none; if any of them no longer
        // exists, this unit is released and removed.
        for (int i = 13; i <= 16; i++) {
            if (stats[i] != -1 && findUnit(stats[i], false) == null) {
                if (animator.animId == 1 || animator.animId == 30 && Engine.stageType == 8) {
                    Engine.releaseUnit(this);
                }
                remove(true);
                return;
            }
        }
    }

    private void updateBehavior2() {
        // During player action 48, the player's prevRect is grown by 10 pixels above and below for
        // the checks here and shrunk back by the block after the switch.
        if (player.actionId == 48) {
            player.prevRect[1] -= 10;
            player.prevRect[3] += 10;
        }

        switch (actionId) {

            case 1000: {
                updateActors();
                // Once the player leaves this unit, both the marker link and the player's link to
                // this unit are dropped.
                if (!boxesOverlap(bounds, player.prevRect)) {
                    clearAttackTarget();
                    if (player.attackTarget == this) {
                        player.attackTarget = null;
                        player.clearFlag(268435456);
                    }
                    break;
                }
                if (!player.hasFlag(65536) && (player.actionId == 0 || player.actionId == 19)) {
                    // A player in action 19 hands its vertical speed to this unit, which then
                    // moves in action 1004.
                    if (player.actionId == 19) {
                        this.setVelocityY(player.velY);
                        actionId = 1004;
                        return;
                    }

                    // The player is classed as below (0) or above (1) when its centre is within 20
                    // pixels of this centre horizontally, or right (2) or left (3) when within 20
                    // pixels vertically; otherwise -1. For example, this x 100-140 (mid 120) with
                    // player mid x 130 and mid y 200 below a bottom of 160 gives 0.
                    final int midX = (bounds[0] + bounds[2]) >> 1;
                    final int midY1 = (bounds[1] + bounds[3]) >> 1;
                    final int midX2 = (player.bounds[0] + player.bounds[2]) >> 1;
                    final int midY2 = (player.prevRect[1] + player.prevRect[3]) >> 1;

                    int dir = -1;
                    if (midX2 > midX - 20 && midX2 < midX + 20) {
                        if (midY2 > bounds[3]) {
                            dir = 0;
                        } else if (midY2 < bounds[1]) {
                            dir = 1;
                        }
                    } else if (midY2 > midY1 - 20 && midY2 < midY1 + 20) {
                        if (midX2 > bounds[2]) {
                            dir = 2;
                        } else if (midX2 < bounds[0]) {
                            dir = 3;
                        }
                    }

                    facing = dir;

                    // Only a falling player with a known side is linked to this unit.
                    if (dir < 0 || !player.isFalling()) {
                        clearAttackTarget();
                        if (player.attackTarget == this) {
                            player.attackTarget = null;
                            player.clearFlag(268435456);
                        }
                    } else {
                        player.attackTarget = this;
                        player.addFlag(268435456);

                        // A marker without flag 1 is handed to this group first so that the
                        // ownership check in clearAttackTarget lets it be released.
                        if (targetMarker != null && !targetMarker.hasFlag(1)) {
                            targetMarker.facing = this.groupId;
                            clearAttackTarget();
                        }

                        if (player.isFalling()) {
                            setAttackTarget(player, 1, -17, 0x1);
                        } else {
                            setAttackTarget(player, -1, -1, 0x2);
                        }

                        Engine.pushUnit(this);
                    }
                }
                resolveVertical(player);

                // If the player is linked to some other unit and moves toward this one on either
                // axis, flag 32 is set on the player.
                if (player.attackTarget != null && player.attackTarget != this && ((posX2 < player.posX2 && player.velX < 0) || (posX2 > player.posX2 && player.velX > 0) || (tileY < player.tileY && player.velY < 0) || (tileY > player.tileY && player.velY > 0))) {
                    player.addFlag(32);
                }
                break;
            }

            case 1001: {
                Unit partner;
                // The partner is looked up by the id in stats[9]; nothing happens while bit 0x20
                // is set.
                if ((flags & 0x20) == 0 && (partner = findUnit(stats[9], false)) != null) {
                    final int midX2 = bounds[0] + bounds[2] >> 1;
                    final int midY2 = bounds[1] + bounds[3] >> 1;
                    int hitboxX;
                    int hitboxY;
                    // The player unit is measured from its pixel position and other partners from
                    // the centre of prevRect.
                    if (partner == playerUnit) {
                        hitboxX = partner.posX2;
                        hitboxY = partner.tileY;
                    } else {
                        hitboxX = partner.prevRect[0] + partner.prevRect[2] >> 1;
                        hitboxY = partner.prevRect[1] + partner.prevRect[3] >> 1;
                        if (boxesOverlap(bounds, player.prevRect)) {
                            int animId;
                            // Odd animation ids 21 to 29 step up to their even pair while the
                            // player overlaps, and step back down when it does not.
                            if ((animId = animator.animId) == 21 || animId == 23 || animId == 25 || animId == 27 || animId == 29) {
                                moveBy(animator.animId + 1, 0);
                            }
                        } else {
                            int animId;
                            if ((animId = animator.animId) == 22 || animId == 24 || animId == 26 || animId == 28 || animId == 30) {
                                moveBy(animator.animId - 1, 0);
                            }
                        }
                    }
                    int distanceApprox;
                    // Beyond distance 9, or 36 for a falling partner, any engaged state from the
                    // block below is undone and nothing else happens.
                    if ((distanceApprox = Unit.distanceApprox(midX2 - hitboxX, midY2 - hitboxY)) >= 9 && (!partner.isFalling() || distanceApprox >= 36)) {
                        if (hasFlag(1024)) {
                            if (animator.animId != 1) {
                                moveBy(animator.animId - 1, 0);
                            }
                            clearFlag(1024);
                            if (partner.isFalling() && partner.hasFlag(131072)) {
                                partner.clearFlag(131072);
                                clearAttackTarget();
                            }
                        }
                        break;
                    }
                    // The second distance is measured from the partner's point offset by boundLeft
                    // and bottomY, converted through pixelsToCells.
                    final int manhattanApprox2 = Unit.distanceApprox(midX2 - (hitboxX + Engine.pixelsToCells(partner.boundLeft - partner.posX)), midY2 - (hitboxY + Engine.pixelsToCells(partner.bottomY - partner.posY)));
                    if (distanceApprox < manhattanApprox2 && partner == player.attackTarget) {
                        // The player is placed against the side of this unit given by its facing:
                        // below the bottom, at the top, or half its width past the right or left
                        // edge.
                        if (player.facing == 0) {
                            player.tileY = bounds[3] + (player.prevRect[3] - player.prevRect[1]);
                        } else if (player.facing == 1) {
                            player.tileY = bounds[1];
                        } else if (player.facing == 2) {
                            player.posX2 = bounds[2] + (player.bounds[2] - player.bounds[0]) / 2;
                        } else {
                            player.posX2 = bounds[0] - (player.bounds[2] - player.bounds[0]) / 2;
                        }
                        player.attackTarget = null;
                        player.posX = player.posX2 << 8;
                        player.posY = player.tileY << 8;
                        player.syncPosition();
                        player.clearFlag(268435456);
                        // The partner snaps onto this unit, switches to action 1005 and moves its
                        // animation up by 27.
                        partner.posX2 = posX2;
                        partner.tileY = tileY;
                        partner.posX = partner.posX2 << 8;
                        partner.posY = partner.tileY << 8;
                        partner.syncPosition();
                        partner.actionId = 1005;
                        Engine.playSound(35);
                        partner.moveBy(partner.animator.animId + 32 - 5, 2);
                        setFlag(32);
                        Engine.refreshHud();
                    }
                    // On first contact within range, the animation moves up by 1 and flag 1024 is
                    // set, along with flag 131072 on a falling partner; the release branch above
                    // undoes these.
                    if (!hasFlag(1024)) {
                        if (animator.animId != 1) {
                            moveBy(animator.animId + 1, 0);
                        }
                        addFlag(1024);
                        if (partner.isFalling()) {
                            partner.addFlag(131072);
                        }
                    }
                }
                break;
            }
            case 1002: {
                resolveVertical(player);
                break;
            }
            case 1003: {
                // Speeds are scaled by the engine before being added to the fixed-point position.
                if (velX != 0 || velY != 0) {
                    posX += Engine.scaleSpeed(velX, Engine.nextInList);
                    posY += Engine.scaleSpeed(velY, Engine.nextInList);
                    applyMotion();
                }
                // Pushing continues only while the expanded player rectangle overlaps during
                // action 48.
                if (boxesOverlap(bounds, player.prevRect) && player.actionId == 48) {
                    updateActors();

                    if (velX == 0 && velY == 0) {
                        break;
                    }

                    // A push stopped by blocked edges returns the unit to action 1000 and unlinks
                    // the player.
                    this.checkBlockedEdges();
                    if (this.velX == 0 && this.velY == 0) {
                        this.applyMotion();
                        player.attackTarget = null;
                        this.actionId = 1000;
                    }

                    // The first flagged (0x1000) overlapping unit of the listed kind and action
                    // that resolveVertical reports as blocking ends the push.
                    for (Unit other = unitListHead; other != null; other = other.nextUnit) {
                        if (other == this || (other.flags & 0x1000) == 0x0) {
                            continue;
                        }
                        if (!boxesOverlap(bounds, other.prevRect)) {
                            continue;
                        }
                        if (!((other.kind == 25 && (other.actionId == 1024 || other.actionId == 1018 || other.actionId == 1000 || other.actionId == 1006 || other.actionId == 1014)) || (other.kind == 33 && (other.actionId == 1000 || other.actionId == 1002)))) {
                            continue;
                        }
                        if (!other.resolveVertical(this)) {
                            continue;
                        }
                        player.attackTarget = null;
                        actionId = 1000;
                        break;
                    }

                    if (this.velX == 0 && this.velY == 0) {
                        this.applyMotion();
                    }

                    // Whichever of the player and this unit is ahead along the motion is resolved
                    // against the other.
                    if ((this.velX < 0 && player.posX2 < this.posX2) || (this.velX > 0 && player.posX2 > this.posX2) || (this.velY > 0 && player.tileY > tileY) || (this.velY < 0 && player.tileY < tileY)) {
                        player.resolveVertical(this);
                    } else {
                        this.resolveVertical(player);
                    }

                    // Tile value 5 under the centre launches the unit with jumpVelocity into
                    // action 1004 and stops the player.
                    if (getTile(((bounds[0] + bounds[2]) >> 1) / 40, ((bounds[1] + bounds[3]) >> 1) / 40) == 5) {
                        this.setVelocityY(jumpVelocity);
                        this.actionId = 1004;
                        player.setVelocityY(0);
                        player.attackTarget = null;
                        player.addFlag(2);
                        break;
                    }
                    this.syncPosition();
                    break;
                }
                if (player.attackTarget == this) {
                    player.attackTarget = null;
                    this.actionId = 1000;
                    this.syncPosition();
                    clearAttackTarget();
                }
                break;
            } case 1004: {
                // Action 1004 lasts while either the centre tile or the tile one column right and
                // two rows above the top edge is 5.
                if (getTile((bounds[0] + bounds[2] >> 1) / 40, (bounds[1] + bounds[3] >> 1) / 40) != 5 && getTile((bounds[0] + 40) / 40, (bounds[1] - 80) / 40) != 5) {
                    this.setVelocityY(0);
                    this.actionId = 1000;
                    player.clearFlag(2);
                }
                break;
            }
            case 1005: {
                this.resolveVertical(player);
                // After resolving against the player, a blocked unit moves to action 1002 and its
                // animation moves up by 5.
                if (this.isBlocked()) {
                    this.actionId = 1002;
                    this.moveBy(this.animator.animId + 37 - 32, 0);
                }
                break;
            }
        }
        if (player.actionId == 48) {
            player.prevRect[1] += 10;
            player.prevRect[3] -= 10;
        }

    }

    private void updateFormation() {
        // stats[13] names the first member of a ring linked through stats[8]; the walk ends back
        // at that member, or at a missing link. allDone holds when every member has flag 1024.
        Unit head = findUnit(stats[13], false);
        boolean allDone = true;
        Unit cur = head;
        while (cur != null) {
            if (!cur.hasFlag(1024)) {
                allDone = false;
            }
            if ((cur = findUnit(cur.stats[8], false)) == head) {
                cur = null;
            }
        }
        if (actionId == 1000 || actionId == 1014) {
            if (!allDone) {
                resolveVertical(player);
            } else {
                // When all members are done, the target becomes the next ring member; a kind-81
                // target is removed instead of kept.
                if (stats[8] != -1 && autoFace) {
                    attackTarget = findUnit(stats[8], false);
                    if (attackTarget != null && attackTarget.kind == 81) {
                        attackTarget.remove(true);
                        attackTarget = null;
                    }
                }
                // autoFace acts as a one-time switch: the first pass with flag 64 uses it up
                // instead of applying the action.
                if (hasFlag(64) && autoFace) {
                    autoFace = false;
                } else {
                    applyAction(0, actionId, 0);
                }
            }
        }
        this.alignWithLeader();
        if (actionId == 1000 || actionId == 1014) {
            updateFollowers();
            // Once autoFace has been used, contact with the player or companion moves the action
            // ahead by 2.
            if (hasFlag(64) && !autoFace && (boxesOverlap(bounds, player.prevRect) || boxesOverlap(bounds, companion.prevRect))) {
                applyAction(0, actionId + 2, 0);
            }
        } else if (actionId == 1001 && !boxesOverlap(bounds, player.prevRect) && !boxesOverlap(bounds, companion.prevRect) && hasFlag(64) && !autoFace) {
            applyAction(0, actionId + 2, 0);
        }
    }

    private void alignWithLeader() {
        // While the player in action 48 moves vertically, this unit is resolved against the
        // player's target, then that target against the player, so the push passes along the
        // chain.
        if (player.actionId == 48 && player.velY != 0 && player.attackTarget != null && boxesOverlap(this.prevRect, player.attackTarget.prevRect)) {
            this.resolveVertical(player.attackTarget);
            player.attackTarget.resolveVertical(player);
        }
    }
}
