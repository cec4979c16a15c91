/**
 * Runs a shared camera and per-unit tile collision. Static fields hold the camera's top-left
 * corner, velocity, viewport and shake state; instance fields hold one unit's fixed-point
 * position, velocity, flags and bounds. scrollMapObject picks a target corner from the followed
 * unit in scrollObject and the area unit in autoTileScrollLayer, clamps it to the area and the
 * map, and eases toward it. It ends every full pass by applying shake and refreshing viewRect. The
 * collision methods read terrain ids through getTile in 40-pixel cells around the unit's box, keep
 * them in static tile fields, and push posX or posY out of blocking cells; scrollMapObject and
 * overMineTile then read whatever the last pass left in those fields.
 */
final class Unit implements GameConstants {

    private static int[] searchUnitsParamsPeontype = new int[4];
    private static Unit[] searchUnits = new Unit[10];

    public int modeCode;
    public int animSetId;
    private int[] intParams;
    private static boolean sharedFlag;
    private int facingDir;

    /**
     * Set to System.currentTimeMillis() each time motionCollisionCheck fires the mine-tile event.
     */
    public static long lastActionTime;

    private static Unit savedUnit;
    private static Unit pendingUnit = null;

    /** Camera top-left corner in world pixels. */
    static int cameraLeft;
    static int cameraTop;

    /**
     * Area unit whose areaParams, bounds and flags steer the camera. Flag 0x1000000 makes the next
     * scroll snap instead of ease. Replace it through setScrollLayer so the outgoing area's flag
     * 0x80 gets cleared.
     */
    static Unit autoTileScrollLayer;
    /**
     * Unit the camera follows. Its pixel position, bounds, modeCode and animSetId choose the
     * target offset in scrollMapObject.
     */
    private static Unit scrollObject;

    /**
     * Recomputed on each auto-scroll frame: the base speed minus the slowdown when scrollObject
     * has flag 128, otherwise plus the boost when any of the last sampled side tiles is id 4.
     */
    private static int autoScrollSpeed;
    /**
     * Camera speed before Game.scaleDown. It grows by the scaled acceleration each frame up to the
     * scaled maximum, and is used as the per-frame pixel cap in clampStep. It resets to zero,
     * rather than slowing, when the followed unit rests inside the dead zone.
     */
    private static int m_camVelX;
    private static int m_camVelY;

    /** Global camera viewport rectangle {left, top, right, bottom}. */
    public static int[] viewRect = new int[4];

    /** Remaining screen shake ticks. */
    private static int shakeTicks;
    /**
     * True selects the fixed two-pixel shake along m_shakeDir; false selects the random shake.
     */
    private static boolean m_isDirectionalShake;
    private static int m_shakeDir;

    // Tile ids sampled around the unit's collision box.
    private static int tileTop;
    private static int tileBelowTop;
    private static int tileAboveBottom;
    private static int tileBottom;
    private static int tileBelowBottom;
    private static int tileLeft;
    private static int tileRight;
    private static int tileBottomLeft;
    private static int tileBottomRight;
    private static int tileTopLeft;
    private static int tileTopRight;

    /**
     * Filled by motShiftModeMoment. onGround marks a supporting foot tile. canJump starts as
     * whether velY is nonzero and is then adjusted by the foot and slope checks. backupYFlag is
     * cleared when the foot steps up or stands on a slope.
     */
    private static boolean onGround;
    private static boolean fallingFlag;
    private static boolean backupYFlag;
    private static boolean canJump;

    public static short[] tempShorts = new short[400];
    public static int sharedValue;
    public static short[] shortParams = new short[10];
    static LinkInfo sharedLink;
    static Unit activeUnit;

    int kind;
    /** Position in fixed point (8 fractional bits). */
    int posX;
    int posY;
    int pixelX;
    int velX;
    int velY;
    int flags;
    private short[] areaParams;
    int[] extraValues;
    private long lastTime;
    LinkInfo link;

    public static Unit skyCursor7Unit;
    static Unit player;
    static Unit linkedObject;
    private Unit attachedUnit;

    /**
     * Layout {left, top, right, bottom} in pixels: index 2 is used as a right-edge x and index 3
     * as a bottom y, and m_cachedBounds follows the same layout.
     */
    public int[] bounds;
    private int[] m_cachedBounds;

    /**
     * Intersects target with source in place. Example: {0,0,100,100} with {50,-10,200,80} gives
     * {50,0,100,80}. Disjoint rectangles leave left above right with no check.
     */
    public static void mergeRect(int[] target, int[] source) {
        target[0] = Math.max(target[0], source[0]);
        target[1] = Math.max(target[1], source[1]);
        target[2] = Math.min(target[2], source[2]);
        target[3] = Math.min(target[3], source[3]);
    }

    /**
     * viewRect[0] copies cameraLeft, and subtracting it gives screen x.
     * Example: world 500 with cameraLeft 320 gives 180.
     */
    static int convWorldXToScreenX(int worldX) {
        return worldX - cameraLeft;
    }

    static int convWorldYToScreenY(int worldY) {
        return worldY - cameraTop;
    }

    /**
     * Computes a target top-left corner in targetX and targetY, starting from the current
     * corner.
     */
    static void scrollMapObject() {
        if (Game.scroll_locked) {
            updateViewRect();
            return;
        }

        // This return and the locked-scroll return above skip handleScreenShaking, so pending
        // shake ticks stay queued.
        if (player.animSetId == 57 || player.animSetId == 56) {
            return;
        }

        int targetX = cameraLeft;
        int targetY = cameraLeft;
        // Maximum camera speeds for this frame; they cap m_camVelX and m_camVelY below.
        int scrollPadX = Game.scaleDeltaTime(GameConstants.CAMERA_MAX_SPEED_X, Game.m_deltaTime);
        int scrollPadY = Game.scaleDeltaTime(GameConstants.CAMERA_MAX_SPEED_Y, Game.m_deltaTime);

        if (isAltCamera()) {
            scrollPadX = Game.scaleDeltaTime(GameConstants.CAMERA_ALT_MAX_SPEED_X, Game.m_deltaTime);
            scrollPadY = Game.scaleDeltaTime(GameConstants.CAMERA_ALT_MAX_SPEED_Y, Game.m_deltaTime);
        } else if (scrollObject.animSetId == 104 && scrollObject.velY >= GameConstants.FAST_FALL_VELOCITY || scrollObject.pixelY < viewRect[1] + 80) {
            scrollPadY = Game.scaleDeltaTime(GameConstants.CAMERA_FAST_SPEED_Y, Game.m_deltaTime);
        }

        boolean ignoreTargetX = false;
        boolean ignoreTargetY = false;

        // In auto-scroll with the snap flag, the target frames the object directly. Otherwise x
        // follows only once the object is more than 80 pixels from cameraLeft, and y advances by
        // autoScrollSpeed whatever the object does.
        if (Game.isScrolling()) {
            if ((autoTileScrollLayer.flags & 0x1000000) != 0) {
                targetX = scrollObject.pixelX - GameConstants.CAMERA_OFFSET_X;
                targetY = scrollObject.pixelY - GameConstants.CAMERA_AUTO_SCROLL_OFFSET_Y;
            } else {
                if (scrollObject.hasFlag(128)) {
                    autoScrollSpeed = GameConstants.AUTO_SCROLL_SPEED - GameConstants.AUTO_SCROLL_SLOWDOWN;
                } else {
                    autoScrollSpeed = GameConstants.AUTO_SCROLL_SPEED + ((tileLeft == 4 || tileRight == 4 || tileTop == 4 || tileBottom == 4) ? GameConstants.AUTO_SCROLL_BOOST : 0);
                }
                if (Math.abs(scrollObject.pixelX - cameraLeft) > 80) {
                    targetX = scrollObject.pixelX - GameConstants.CAMERA_OFFSET_X;
                }
                targetY = cameraTop + Game.scaleDown(Game.scaleDeltaTime(autoScrollSpeed, Game.m_deltaTime));
            }
        } else {
            // Area mode 2 pins the camera at fixed offsets areaParams[9] and [10] from the object.
            // A nonzero offset also skips normal targeting and the dead-zone stop on that axis.
            if (autoTileScrollLayer.areaParams[8] == 2) {
                if (autoTileScrollLayer.areaParams[9] != 0) {
                    targetX = scrollObject.pixelX + autoTileScrollLayer.areaParams[9];
                    ignoreTargetX = true;
                }
                if (autoTileScrollLayer.areaParams[10] != 0) {
                    targetY = scrollObject.pixelY + autoTileScrollLayer.areaParams[10];
                    ignoreTargetY = true;
                }
            }
            // Picks the x target by state. The default case leads by a quarter of CAMERA_OFFSET_X
            // depending on flag bit 1. With an offset of 160, the target is pixelX - 200 when the
            // bit is set and pixelX - 120 when it is clear.
            if (!ignoreTargetX) {
                if (isAltCamera()) {
                    targetX = scrollObject.pixelX - GameConstants.CAMERA_OFFSET_X;
                } else if (scrollObject.modeCode == 196608 && (scrollObject.animSetId == 27 || scrollObject.animSetId == 33 || scrollObject.animSetId == 34 || scrollObject.animSetId == 35 || scrollObject.animSetId == 32)) {
                    targetX = scrollObject.pixelX - GameConstants.CAMERA_OFFSET_X;
                } else if (scrollObject.modeCode == 196608 && scrollObject.animSetId == 26) {
                    targetX = scrollObject.pixelX - (((scrollObject.flags & 1) != 0) ? (GameConstants.CAMERA_EVENT_OFFSET_X << 1) : GameConstants.CAMERA_EVENT_OFFSET_X);
                } else if (scrollObject.modeCode == 131072 && scrollObject.animSetId == 101) {
                    // Frames linkedObject 160 pixels from the edge behind it. Facing left, pixelX
                    // + 160 - SCREEN_WIDTH puts it 160 pixels from the right edge; otherwise it
                    // sits 160 pixels from the left edge.
                    targetX = linkedObject.pixelX + (linkedObject.isFacingLeft() ? 160 - GameConstants.SCREEN_WIDTH : -160);
                } else {
                    targetX = scrollObject.pixelX - ((scrollObject.flags & 1) != 0 ? (GameConstants.CAMERA_OFFSET_X + (GameConstants.CAMERA_OFFSET_X >> 2)) : (GameConstants.CAMERA_OFFSET_X - (GameConstants.CAMERA_OFFSET_X >> 2)));
                }
            }

            if (!ignoreTargetY) {
                if (isAltCamera()) {
                    // Facing 0, 4 or 5 puts the object an eighth of the screen above the bottom
                    // edge. With a screen height of 320, that is 40 pixels above the bottom.
                    if (scrollObject.facingDir == 0 || scrollObject.facingDir == 4 || scrollObject.facingDir == 5) {
                        targetY = scrollObject.pixelY - GameConstants.SCREEN_HEIGHT + GameConstants.SCREEN_HEIGHT / 8;
                    } else if (scrollObject.facingDir == 1 || scrollObject.facingDir == 6 || scrollObject.facingDir == 7) {
                        targetY = scrollObject.pixelY - GameConstants.CAMERA_OFFSET_Y;
                        // In area mode 1 with areaParams[11] equal to -1, the y target may not
                        // pass areaParams[3] + areaParams[7] - areaParams[10].
                        if (autoTileScrollLayer.areaParams[8] == 1 && autoTileScrollLayer.areaParams[11] == -1 && targetY >= autoTileScrollLayer.areaParams[3] + autoTileScrollLayer.areaParams[7] - autoTileScrollLayer.areaParams[10]) {
                            targetY = autoTileScrollLayer.areaParams[3] + autoTileScrollLayer.areaParams[7] - autoTileScrollLayer.areaParams[10];
                        }
                    } else {
                        targetY = scrollObject.pixelY - GameConstants.CAMERA_OFFSET_Y - 40;
                    }
                } else if (scrollObject.modeCode == 131072 && scrollObject.animSetId != 101) {
                    // Window tracking: the camera holds still while the object's screen y lies
                    // between CAMERA_TOP_MARGIN and CAMERA_FOOT_OFFSET_Y. Outside that band it
                    // moves just enough to bring the object back to the nearer edge.
                    if (scrollObject.pixelY - cameraTop < GameConstants.CAMERA_TOP_MARGIN) {
                        targetY = scrollObject.pixelY - GameConstants.CAMERA_TOP_MARGIN;
                    } else if (scrollObject.pixelY - cameraTop > GameConstants.CAMERA_FOOT_OFFSET_Y) {
                        targetY = scrollObject.pixelY - GameConstants.CAMERA_FOOT_OFFSET_Y;
                    } else {
                        targetY = cameraTop;
                    }
                } else if (scrollObject.modeCode == 196608 && scrollObject.animSetId == 26) {
                    // The remaining cases anchor on the bottom edge bounds[3] rather than pixelY;
                    // the extra 128 or 60 lowers the camera's target for those states.
                    targetY = scrollObject.bounds[3] - GameConstants.CAMERA_EVENT_OFFSET_Y;
                } else if (scrollObject.modeCode == 131072 && scrollObject.animSetId == 101) {
                    targetY = scrollObject.bounds[3] - (GameConstants.CAMERA_RIDE_OFFSET_Y << 1);
                } else if ((scrollObject == skyCursor7Unit) && scrollObject.attachedUnit != null && scrollObject.attachedUnit.kind == 4) {
                    targetY = scrollObject.bounds[3] - GameConstants.CAMERA_FOOT_OFFSET_Y + 128;
                } else if (Game.cameraBehaviourMode == 8) {
                    targetY = scrollObject.bounds[3] - GameConstants.CAMERA_FOOT_OFFSET_Y + 60;
                } else {
                    targetY = scrollObject.bounds[3] - GameConstants.CAMERA_FOOT_OFFSET_Y;
                }
            }

            // Keep the camera inside the area's bounds on the sides flagged in areaParams[12].
            if (autoTileScrollLayer.areaParams[8] == 3) {
                // Bits 1 and 4 clamp the left and right sides, bits 2 and 8 the top and bottom.
                // The right and bottom clamps subtract the screen size so the far screen edge
                // meets the area edge.
                if ((autoTileScrollLayer.areaParams[12] & 1) != 0 && targetX < autoTileScrollLayer.bounds[0]) targetX = autoTileScrollLayer.bounds[0];
                if ((autoTileScrollLayer.areaParams[12] & 4) != 0 && targetX + GameConstants.SCREEN_WIDTH > autoTileScrollLayer.bounds[2]) targetX = autoTileScrollLayer.bounds[2] - GameConstants.SCREEN_WIDTH;
                if ((autoTileScrollLayer.areaParams[12] & 2) != 0 && targetY < autoTileScrollLayer.bounds[1]) targetY = autoTileScrollLayer.bounds[1];
                if ((autoTileScrollLayer.areaParams[12] & 8) != 0 && targetY + GameConstants.SCREEN_HEIGHT > autoTileScrollLayer.bounds[3]) targetY = autoTileScrollLayer.bounds[3] - GameConstants.SCREEN_HEIGHT;
            }
        }

        // x is clamped to both map edges; y is clamped against the bottom of the map.
        if (targetX < 0) {
            targetX = 0;
        } else if (targetX > Game.mapWidth - GameConstants.SCREEN_WIDTH) {
            targetX = Game.mapWidth - GameConstants.SCREEN_WIDTH;
        }

        if (targetY > Game.mapHeight - GameConstants.SCREEN_HEIGHT) {
            targetY = Game.mapHeight - GameConstants.SCREEN_HEIGHT;
        }

        // Flag 0x1000000 makes the camera jump to the target at once.
        if ((autoTileScrollLayer.flags & 0x1000000) != 0) {
            m_updateBackground(targetX, targetY);
            cameraLeft = targetX;
            cameraTop = targetY;
            // Clearing the flag makes the snap happen once. The camera velocities are left as they
            // were, so the next call eases from them.
            autoTileScrollLayer.flags &= 0xFEFFFFFF;
            handleScreenShaking();
            updateViewRect();
            return;
        }

        // Per-frame velocity increment, scaled by the frame delta like the speed caps.
        int deltaVelocity = Game.scaleDeltaTime(GameConstants.CAMERA_ACCELERATION, Game.m_deltaTime);

        if (isAltCamera()) {
            // Dead zone: if the object did not move since the last frame, is not in anim 58 or 59,
            // and sits between half and one and a half CAMERA_OFFSET_X from the left edge,
            // horizontal speed drops to zero and must build up again.
            if (!ignoreTargetX && scrollObject.posX == scrollObject.prevPosX && scrollObject.posY == scrollObject.prevPosY && scrollObject.animSetId != 58 && scrollObject.animSetId != 59 && scrollObject.pixelX - cameraLeft >= (GameConstants.CAMERA_OFFSET_X / 2) && scrollObject.pixelX - cameraLeft <= (GameConstants.CAMERA_OFFSET_X / 2) * 3) {
                m_camVelX = 0;
            } else if (m_camVelX < scrollPadX) {
                m_camVelX += deltaVelocity;
            }

            if (!ignoreTargetY && scrollObject.posY == scrollObject.prevPosY && scrollObject.posX == scrollObject.prevPosX && scrollObject.pixelY - cameraTop >= GameConstants.CAMERA_OFFSET_Y && scrollObject.pixelY - cameraTop <= (GameConstants.CAMERA_DEADZONE_Y << 1)) {
                m_camVelY = 0;
            } else if (m_camVelY < scrollPadY) {
                // When the object moves only sideways, vertical speed builds at an eighth of the
                // usual rate.
                if (scrollObject.posY == scrollObject.prevPosY) {
                    m_camVelY += (deltaVelocity / 8);
                } else {
                    m_camVelY += deltaVelocity;
                }
            }

            int startX = targetX - cameraLeft;
            int startY = targetY - cameraTop;

            int currentCamVelX = Game.scaleDown(m_camVelX);
            int currentCamVelY = Game.scaleDown(m_camVelY);

            // Each axis moves half its remaining distance, capped by its current speed. Example:
            // 50 pixels away with a speed cap of 10 gives 25, capped to 10.
            startX = clampStep(startX, currentCamVelX);
            startY = clampStep(startY, currentCamVelY);

            m_updateBackground(cameraLeft + startX, cameraTop + startY);
            handleScreenShaking();
            updateViewRect();

            return;
        }

        // The normal dead zone adds two conditions to the alternate one: modeCode is not 196608,
        // and area flag 0x4000000 is clear.
        if (scrollObject.posX == scrollObject.prevPosX && scrollObject.posY == scrollObject.prevPosY && scrollObject.modeCode != 196608 && scrollObject.animSetId != 58 && scrollObject.animSetId != 59 && (autoTileScrollLayer.flags & 0x4000000) == 0 && scrollObject.pixelX - cameraLeft >= (GameConstants.CAMERA_OFFSET_X / 2)
                && scrollObject.pixelX - cameraLeft <= (GameConstants.CAMERA_OFFSET_X / 2) * 3) {
            m_camVelX = 0;
        } else if (m_camVelX < scrollPadX) {
            m_camVelX += deltaVelocity;
        }

        int scrollX = targetX - cameraLeft;
        scrollX = clampStep(scrollX, Game.scaleDown(m_camVelX));

        int scrollY;

        // During auto-scroll the y target already equals cameraTop plus this frame's step, so y
        // takes the whole step with no easing.
        if (Game.isScrolling()) {
            scrollY = targetY - cameraTop;
        } else {
            // Vertical speed grows only while y is off target; this path does not reset m_camVelY.
            if (targetY != cameraTop && m_camVelY < scrollPadY) {
                m_camVelY += deltaVelocity;
            }

            scrollY = targetY - cameraTop;
            scrollY = clampStep(scrollY, Game.scaleDown(m_camVelY));
        }

        m_updateBackground(cameraLeft + scrollX, cameraTop + scrollY);
        handleScreenShaking();
        updateViewRect();
    }

    /**
     * Rebuilds the viewport from the camera corner and screen size; the fast-fall check reads it
     * on the next pass.
     */
    private static void updateViewRect() {
        viewRect[0] = cameraLeft;
        viewRect[1] = cameraTop;
        viewRect[2] = cameraLeft + GameConstants.SCREEN_WIDTH;
        viewRect[3] = cameraTop + GameConstants.SCREEN_HEIGHT;
    }

    /** Returns half of delta, limited to [-step, step]. */
    private static int clampStep(int delta, int step) {
        // Integer division truncates toward zero, so a remaining distance of 1 or -1 becomes 0 and
        // the camera rests one pixel off its target.
        delta /= 2;
        if (delta > step) {
            delta = step;
        } else if (delta < -step) {
            delta = -step;
        }
        return delta;
    }

    /**
     * Queues a random shake for shakeTime calls to handleScreenShaking; it replaces any
     * shake already running.
     */
    public static void startShake(int shakeTime) {
        shakeTicks = shakeTime;
        m_isDirectionalShake = false;
    }

    /**
     * Directions 0 and 1 shake vertically by 2 pixels; any other direction shakes horizontally by
     * 2 pixels.
     */
    private static void m_startShakeWithDir(int shakeTime, int shakeDir) {
        shakeTicks = shakeTime;
        m_isDirectionalShake = true;
        m_shakeDir = shakeDir;
    }

    /**
     * Uses one tick per call, offsetting the background from cameraLeft and cameraTop. The sign
     * alternates with the parity of shakeTicks, so the view swings back and forth.
     */
    public static void handleScreenShaking() {
        if (shakeTicks <= 0) return;

        int shakeRate = shakeTicks;
        int shakeX;
        int shakeY;

        if (m_isDirectionalShake) {
            int shakeSign = (shakeTicks & 1) == 0 ? -1 : 1;
            // shakeAmpX is 0 for directions 0 and 1 (x fixed, y ±2) and 2 for the rest (x
            // ±2, y fixed).
            int shakeAmpX = (m_shakeDir == 0 || m_shakeDir == 1) ? 0 : 2;
            shakeX = cameraLeft + (shakeSign * shakeAmpX);
            shakeY = cameraTop + (shakeSign * ((shakeAmpX == 0) ? 2 : 0));
        } else {
            // The random amplitude is capped at 10. Example: shakeTicks 7 gives sign +1, an x offset
            // from Game.randomRange(0, 3) and a y offset from Game.randomRange(3, 7).
            if (shakeRate > 10) {
                shakeRate = 10;
            }

            int shakeDir = (shakeTicks & 1) == 0 ? -1 : 1;
            shakeX = cameraLeft + (shakeDir * Game.randomRange(0, shakeRate / 2));
            shakeY = cameraTop + (shakeDir * Game.randomRange(shakeRate / 2, shakeRate));
        }

        m_updateBackground(shakeX, shakeY);
        shakeTicks--;
    }

    /**
     * Before switching, clears flag 0x80 on the outgoing area when its mode is 2 or 3.
     * scrollMapObject dereferences the new value, so it must be set before scrolling.
     */
    static void setScrollLayer(Unit area) {
        if (autoTileScrollLayer != null && (autoTileScrollLayer.areaParams[8] == 2 || autoTileScrollLayer.areaParams[8] == 3)) {
            autoTileScrollLayer.flags &= ~0x80;
        }
        autoTileScrollLayer = area;
    }

    /** Returns the terrain id at a tile, or -2 outside the map. */
    public static int getTile(int tileX, int tileY) {
        if (tileX < 0 || tileX >= Game.tilesWide || tileY < 0 || tileY >= Game.tilesHigh) {
            return -2;
        }
        // tileData holds rows of tilesWide 16-bit entries, so the byte offset is twice the cell
        // index. Example: cell (3, 2) with tilesWide 50 is read at (2*50+3)*2 = 206.
        return Game.readShort(Game.tileData, (tileY * Game.tilesWide + tileX) << 1);
    }

    private static boolean CollisionSlopeRight(int id) {
        if (id == 6 || id == 14 || id == 13) {
            return true;
        }
        return false;
    }

    private static boolean CollisionSlopeLeft(int id) {
        if (id == 5 || id == 11 || id == 12) {
            return true;
        }
        return false;
    }

    private static boolean CollisionSlope(int id) {
        if (CollisionSlopeRight(id) || CollisionSlopeLeft(id)) {
            return true;
        }
        return false;
    }

    /**
     * True when both opposite samples along the facing axis hold the same id, 7 or 9: facing 2 or
     * 3 checks left and right, facing 0 or 1 checks top and bottom. It reads the static samples,
     * so it gives meaningful results only right after motionCollisionCheck. It is blocked while
     * this unit has an attachedUnit or the player has flag 65536.
     */
    private boolean overMineTile() {
        if (attachedUnit != null || player.hasFlag(65536)) {
            return false;
        }

        if (tileLeft == 7 && tileRight == 7 && (this.facingDir == 2 || this.facingDir == 3) || tileTop == 7 && tileBottom == 7 && (this.facingDir == 0 || this.facingDir == 1) || tileLeft == 9 && tileRight == 9 && (this.facingDir == 2 || this.facingDir == 3) || tileTop == 9 && tileBottom == 9 && (this.facingDir == 0 || this.facingDir == 1)) {
            return true;
        }

        return false;
    }

    private void motionCollisionCheck() {
        // Refreshes the box before any sampling; all edges below come from it.
        updateTargetBoxAndBob();

        int boxLeft = m_cachedBounds[0];
        int boxTop = m_cachedBounds[1];
        int boxRight = m_cachedBounds[2];
        int boxBottom = m_cachedBounds[3];

        // Anim 102 takes its horizontal extent from bounds instead of m_cachedBounds.
        if (animSetId == 102) {
            boxLeft = bounds[0];
            boxRight = bounds[2];
        }

        // Side samples sit at the box's vertical midpoint; + binds before >>, so this is (top +
        // bottom) >> 1. Example: box x 85..125, y 100..160 reads tileLeft at cell (2, 3).
        tileLeft = getTile(boxLeft / 40, (boxTop + boxBottom >> 1) / 40);
        tileRight = getTile(boxRight / 40, (boxTop + boxBottom >> 1) / 40);
        tileTop = getTile((boxLeft + boxRight >> 1) / 40, boxTop / 40);
        tileBottom = getTile((boxLeft + boxRight >> 1) / 40, boxBottom / 40);
        tileAboveBottom = getTile((boxLeft + boxRight >> 1) / 40, boxBottom / 40 - 1);

        // Corners start at -1, which matches no tested id, so only the corners facing the current
        // motion can block.
        tileTopRight = -1;
        tileTopLeft = -1;
        tileBottomRight = -1;
        tileBottomLeft = -1;

        tileBelowBottom = getTile((boxLeft + boxRight >> 1) / 40, boxBottom / 40 + 1);
        // Corners are sampled only while falling, one pixel inside the box. That keeps an edge
        // lying exactly on a cell boundary from reading the next column.
        if (isFalling()) {
            if (velY > 0) {
                tileBottomLeft = getTile((boxLeft + 1) / 40, boxBottom / 40);
                tileBottomRight = getTile((boxRight - 1) / 40, boxBottom / 40);
            } else if (velY < 0) {
                tileTopLeft = getTile((boxLeft + 1) / 40, boxTop / 40);
                tileTopRight = getTile((boxRight - 1) / 40, boxTop / 40);
            }

            if (velX > 0) {
                tileTopRight = getTile((boxRight - 1) / 40, boxTop / 40);
                tileBottomRight = getTile((boxRight - 1) / 40, boxBottom / 40);
            } else if (velX < 0) {
                tileBottomLeft = getTile((boxLeft + 1) / 40, boxBottom / 40);
                tileTopLeft = getTile((boxLeft + 1) / 40, boxTop / 40);
            }
        }

        // An attached unit, other than anim 102, only refreshes its samples and gets no push-out
        // or mine check.
        if (attachedUnit != null && animSetId != 102) {
            return;
        }
        if (velX != 0 && (isFalling() || isOnGround())) {
            if (animSetId != 102) {
                if (isFalling() && (tileBottomLeft == 2 || tileTopLeft == 2 || tileLeft == 9) && velX < 0 || (tileTopRight == 2 || tileBottomRight == 2 || tileRight == 9) && velX > 0) {
                    if (velX < 0) {
                        // Pushes by whole pixels shifted into fixed point. A left edge at 85 moves
                        // by 40 - 5 - 1 = 34 to 119, the last pixel of its cell; a right edge at
                        // 125 moves back by 5 to 120.
                        posX += (40 - boxLeft % 40 - 1) << 8;
                    } else if (velX > 0) {
                        posX -= (boxRight % 40) << 8;
                    }
                    moveX(0);
                } else if (isOnGround() && (tileLeft == 2 || tileLeft == 7 || tileLeft == 9) && velX < 0 || (tileRight == 2 || tileRight == 7 || tileRight == 9) && velX > 0) {
                    if (velX < 0) {
                        posX += (40 - boxLeft % 40 - 1) << 8;
                    } else {
                        posX -= (boxRight % 40) << 8;
                    }
                    moveX(0);
                }
            } else {
                // Anim 102 uses wider push-outs (+5 left, +3 right). Some of its checks require
                // link.index above -1.
                if (isFalling()) {
                    if (tileLeft != 2 && tileBottomLeft != 2 && (tileTopLeft != 2 || link.index <= -1)) {
                        if (tileRight == 2 || tileBottomRight == 2 || tileTopRight == 2 && link.index > -1) {
                            posX -= ((boxRight % 40) + 3) << 8;
                            moveX(0);
                        }
                    } else {
                        posX += (40 - boxLeft % 40 + 5) << 8;
                        moveX(0);
                    }
                } else if (isOnGround()) {
                    if (tileLeft == 2 && link.index > -1) {
                        posX += (40 - boxLeft % 40 + 5) << 8;
                        moveX(0);
                    } else if (tileRight == 2 && link.index > -1) {
                        posX -= ((boxRight % 40) + 3) << 8;
                        moveX(0);
                    }
                }
            }
        }

        // Anim 102 is checked while falling even when velY is zero.
        if (velY != 0 || (isFalling() && animSetId == 102)) {
            if (isFalling() || isOnGround()) {
                if (animSetId != 102) {
                    // Landing on id 2 or 7 while moving down lifts the bottom edge one pixel above
                    // its cell: a bottom at 165 moves up 6 to 159.
                    if ((tileBottom != 2 && tileBottom != 7 && tileBottomLeft != 2 && tileBottomLeft != 7 && tileBottomRight != 2 && tileBottomRight != 7) || velY <= 0) {
                        if ((tileTop != 2 && tileTop != 7 && tileTop != 5 && tileTopLeft != 2 && tileTopLeft != 7 && tileTopLeft != 5 && tileTopRight != 2 && tileTopRight != 7 && tileTopRight != 5) || velY >= 0) {
                            if ((tileBottom != 9 && tileBottomLeft != 9 && tileBottomRight != 9) || velY <= 0) {
                                if ((tileTop == 9 || tileTopLeft == 9 || tileTopRight == 9) && velY < 0) {
                                    posY += (40 - boxTop % 40 - 1) << 8;
                                    moveY(0);
                                }
                            } else {
                                posY -= (boxBottom % 40) << 8;
                                moveY(0);
                            }
                        } else {
                            if (tileTop != 7 && tileTopLeft != 7 && tileTopRight != 7) {
                                // With no id 7 overhead, the head push happens when tileTop itself
                                // is 2 or the tile below the feet is not 2. Otherwise only
                                // moveY(0) is applied.
                                if (tileBelowBottom != 2 || tileTop == 2) {
                                    posY += (40 - boxTop % 40) << 8;
                                }
                            } else {
                                posY += (40 - boxTop % 40 - 1) << 8;
                            }
                            moveY(0);
                        }
                    } else {
                        posY -= ((boxBottom % 40) + 1) << 8;
                        moveY(0);
                    }
                } else {
                    if (tileTop == 2 && link.index > -1) {
                        posY += (40 - boxTop % 40) << 8;
                        moveY(0);
                    } else if (tileBottom == 2 && link.index > -1) {
                        posY -= ((boxBottom % 40) + 1) << 8;
                        moveY(0);
                    }
                }
            }
        }

        // Mine event: skipped when the unit is already in anim 21. It fires when one of these
        // holds: a horizontal collision for a unit of the player's kind, flag 8192, or anim 0.
        if (overMineTile() && animSetId != 21) {
            if ((isCollideX() && kind == player.kind) || hasFlag(8192) || (animSetId == 0)) {
                lastActionTime = System.currentTimeMillis();

                m_clearFlags(8192);
                setEventCode(393216, 21);

                // Id 7 under either sample plays anim 51 and sends notification 31; id 9 plays
                // anim 127.
                if (tileLeft == 7 || tileTop == 7) {
                    setAnim(51, facingDir, 2);
                    Game.notify(31);
                } else {
                    setAnim(127, facingDir, 2);
                }

                m_setCmd();
            }
        }
    }

    /**
     * Simpler push-out: only results equal to 2 block. Kinds 7 and 35 use m_cachedBounds; other
     * kinds use bounds.
     */
    private void motTypeModeMoment() {
        updateTargetBoxAndBob();

        int tileX = -1;
        int tileX2 = -1;
        int tileY = -1;
        int tileY2 = -1;

        int boxLeft;
        int boxTop;
        int boxRight;
        int boxBottom;

        if (kind == 7 || kind == 35) {
            boxLeft = m_cachedBounds[0];
            boxTop = m_cachedBounds[1];
            boxRight = m_cachedBounds[2];
            boxBottom = m_cachedBounds[3];
        } else {
            boxLeft = bounds[0];
            boxTop = bounds[1];
            boxRight = bounds[2];
            boxBottom = bounds[3];
        }

        // Kinds 33 and 14 scan a whole edge and test one axis per frame, in the order left, right,
        // up, down; with no velocity the method returns at once.
        if (kind == 33 || kind == 14) {
            // The first and last columns and rows under the box, each inset 20 pixels.
            // Example: x 85..155 scans columns 2 to 3.
            int firstCol = (boxLeft + 20) / 40;
            int lastCol = (boxRight - 20) / 40;
            int firstRow = (boxTop + 20) / 40;
            int lastRow = (boxBottom - 20) / 40;

            if (velX < 0) {
                tileX = scanTiles(true, firstCol, firstRow, lastRow);
            } else if (velX > 0) {
                tileX2 = scanTiles(true, lastCol, firstRow, lastRow);
            } else if (velY < 0) {
                tileY = scanTiles(false, firstRow, firstCol, lastCol);
            } else if (velY > 0) {
                tileY2 = scanTiles(false, lastRow, firstCol, lastCol);
            } else {
                return;
            }
        } else {
            tileX = getTile(boxLeft / 40, (boxTop + boxBottom >> 1) / 40);
            tileX2 = getTile(boxRight / 40, (boxTop + boxBottom >> 1) / 40);
            tileY = getTile((boxLeft + boxRight >> 1) / 40, boxTop / 40);
            tileY2 = getTile((boxLeft + boxRight >> 1) / 40, boxBottom / 40);
        }

        // scanTiles reports ids 7 and 9 as 2, so for kinds 33 and 14 those also block.
        if (velX != 0) {
            if (velX < 0) {
                if (tileX == 2) {
                    posX += ((40 - boxLeft % 40) - 1) << 8;
                    moveX(0);
                }
            } else {
                if (tileX2 == 2) {
                    posX -= (boxRight % 40) << 8;
                    moveX(0);
                }
            }
        }

        if (velY != 0) {
            if (velY < 0) {
                if (tileY == 2) {
                    posY += ((40 - boxTop % 40) - 1) << 8;
                    moveY(0);
                }
            } else {
                if (tileY2 == 2) {
                    posY -= (boxBottom % 40) << 8;
                    moveY(0);
                }
            }
        }
    }

    /** Returns 2 if any tile along the row or column from s to t blocks movement, else -1. */
    private int scanTiles(boolean isX, int x, int s, int t) {
        for (int i = s; i <= t; i++) {
            int terObj;
            if (isX) {
                terObj = getTile(x, i);
            } else {
                terObj = getTile(i, x);
            }

            // Kind 33 moving up is also stopped by id 5.
            if (terObj == 2 || terObj == 7 || terObj == 9 || (kind == 33 && terObj == 5 && velY < 0)) {
                return 2;
            }
        }
        return -1;
    }

    /**
     * Ground probe down the column under posX. In the supported case it returns offsetY, the pixel
     * rise to the floor, without touching posY; in the gap case it has already moved posY down by
     * offsetY.
     */
    private int motShiftModeMoment() {
        updateTargetBoxAndBob();

        int offsetY = 0;
        int bboxy = bounds[1];
        // The +1 probes the pixel just under the bottom edge.
        int bboxh = bounds[3] + 1;

        onGround = false;
        canJump = velY != 0;

        int tileX = Game.scaleDown(posX) / 40;

        tileTop = getTile(tileX, bboxy / 40);
        tileBelowTop = getTile(tileX, (bboxy / 40) + 1);
        tileBottom = getTile(tileX, bboxh / 40);
        tileAboveBottom = getTile(tileX, (bboxh / 40) - 1);
        tileBelowBottom = getTile(tileX, (bboxh / 40) + 1);
        tileBottomLeft = getTile(tileX - 1, bboxh / 40);
        tileBottomRight = getTile(tileX + 1, bboxh / 40);

        // The player in mode 131072 that is not moving down skips snapping; the tile samples above
        // are still refreshed.
        if (this == player && modeCode == 131072 && velY <= 0) {
            return 0;
        }

        // Empty ids (below 1) and ids 8, 4 and 9 give no support. offsetY starts as the probe's
        // depth into its cell: a probe at 165 gives 5.
        if (tileBottom >= 1 && tileBottom != 8 && tileBottom != 4 && tileBottom != 9) {
            offsetY = bboxh % 40;
            if (offsetY != 0) {
                canJump = true;
            }

            // A solid top plus a solid tile below it, with tileTop not 8, clears canJump.
            if (tileTop >= 1 && tileBelowTop >= 1 && tileTop != 8) {
                canJump = false;
            } else if (tileAboveBottom >= 1 && tileTop != 8) {
                offsetY += 40;
                tileBelowBottom = tileBottom;
                tileBottom = tileAboveBottom;
                backupYFlag = false;
            }

            onGround = true;
            int cellOffsetX = pixelX % 40;
            // Slope tiles: lower the offset by the slope height at this x
            if (tileBottom >= 11 && tileBottom <= 14) {
                int halfOffsetX = pixelX % 40 >> 1;
                // With pixelX % 40 equal to 16 (half 8), ids 11, 12, 13 and 14 subtract 8, 28, 32
                // and 12.
                if (tileBottom == 11) {
                    offsetY -= halfOffsetX;
                } else if (tileBottom == 12) {
                    offsetY -= halfOffsetX + 20;
                } else if (tileBottom == 13) {
                    offsetY -= 20 - halfOffsetX + 20;
                } else if (tileBottom == 14) {
                    offsetY -= 20 - halfOffsetX;
                }
                backupYFlag = false;
                canJump = true;
            } else if (tileBottom == 5 && velY >= 0) {
                // 40 - (40 - c) is c, so id 5 subtracts the x offset in the cell and id 6
                // subtracts 40 minus it. At c = 10 that is 10 and 30. Both apply only when not
                // moving up.
                offsetY -= 40 - (40 - cellOffsetX);
                canJump = true;
                backupYFlag = false;
            } else if (tileBottom == 6 && velY >= 0) {
                offsetY -= 40 - cellOffsetX;
                canJump = true;
                backupYFlag = false;
            }
        }

        // Over an empty foot cell beside a slope, the unit is snapped down onto it. Example for id
        // 5: bottom probe 161 and pixelX % 40 of 10 give 40 - 1 + 10 = 49 pixels down.
        if (tileBottom == -1 && modeCode != 131072) {
            if (tileBottomLeft == 5) {
                onGround = true;
                offsetY = 40 - bboxh % 40 + pixelX % 40;
                posY += offsetY << 8;
            } else if (tileBottomRight == 6) {
                onGround = true;
                offsetY = 40 - bboxh % 40 + 40 - pixelX % 40;
                posY += offsetY << 8;
            } else if (tileBottomRight == 13) {
                onGround = true;
                offsetY = 40 - bboxh % 40 + ((40 - pixelX % 40) >> 1);
                posY += offsetY << 8;
            } else if (tileBottomLeft == 12) {
                onGround = true;
                offsetY = 40 - bboxh % 40;
                posY += offsetY << 8;
            }
        }

        return offsetY;
    }
}
