/*
 * Draws each game unit once per frame and advances its animation. paint() runs the unit's logic
 * unless skipLogic is set, then drawHighlight. It adds extras that depend on kind, such as rope
 * lines, a tiled terrain area, a timer bar or a rotating image, and places the animator relative
 * to cameraX/cameraY. The per-kind switch then advances the sprite through updateSprite, the
 * animation clock is ticked, and finishUpdate closes the frame. Static scratch arrays (rect,
 * pairRects, hitBoxes) and the rope offsets link and effectCount are shared by all units, so paint
 * calls must not overlap.
 */
import javax.microedition.lcdui.Image;

final class Unit implements GameConstants {
    public static boolean paused = false;
    public static Unit selectedUnit = null;
    private static Unit[] activeUnits = new Unit[20];
    private static int activeCount = 0;
    private static Unit[] pendingUnits = new Unit[20];
    private static int pendingCount = 0;
    /**
     * Up to ten screen areas, one per slot. Kind 37 units write their camera-merged area into the
     * first slot whose element 0 is -1. Once no slot is free, further areas are dropped.
     */
    private static int[][] hitBoxes = new int[10][4];
    private static int[][] savedBoxes = new int[10][4];
    private static boolean debugMode = false;
    /**
     * When positive, the player's animation ticks only on every fourth paint call, counting down
     * by one each call.
     */
    private static int cooldown;
    public static boolean stepFlag;
    /**
     * timerValue and lastTime are written by setTimer and cleared by resetTouch.
     */
    public static int timerValue;
    public static int lastTime;
    private static int[] viewRect = new int[4];
    private static Unit[] nearbyUnits = new Unit[10];
    private static int nearbyCount = 0;
    static Image[] images = null;
    /**
     * link and effectCount are extra downward pixel offsets for hanging units, kept between 0 and
     * 20 in steps of 5. The rope code clamps them so a hanging point never drops below the rope's
     * lower end.
     */
    private static int link;
    private static int effectCount;
    /**
     * Row 0 holds x and row 1 holds y for up to four rope points: this unit, its target, and two
     * optional hanging units. A point with x 0 is skipped.
     */
    private static int[][] pairRects = new int[2][4];
    public int aStateFlags;
    public int actionId;
    private int[] attackCount;
    private static boolean blockedRight;
    private static boolean canJump;
    private static boolean blockedLeft;
    public static long lastActionTime;
    private static int[][] eventTable = new int[100][5];
    public static boolean frozen = false;
    private static Unit linkUnit;
    private static boolean soundFlag;
    private static boolean firstUpdate = true;
    public static boolean paused2 = false;
    private static byte mode = 0;
    private static Sprite renderer;
    static int cameraX;
    static int cameraY;
    public static int[] cameraRect = new int[4];
    /**
     * Shared scratch rectangle as left, top, right, bottom. It is overwritten by drawTerrain and
     * by kind 37 in paint.
     */
    static int[] rect = new int[4];
    private static boolean leftHeld;
    private static boolean downPressed;
    private Unit parentUnit;
    int kind;
    int posX;
    int posY;
    int boundLeft;
    int bottomY;
    int posX2;
    int tileY;
    int velX;
    int flags;
    private short[] stats;
    int[] timers;
    private int frameDelay;
    private int frameIndex2;
    private long timer;
    /**
     * Frame countdown used by the flag-driven effects in paint. It decrements only while
     * Engine.paused is false.
     */
    int charges;
    Sprite animator;
    private Animation animation;
    public static Unit playerUnit;
    public static Unit cameraTarget;
    static Sprite cursorSprite;
    static Unit player;
    static Unit companion;
    public Unit attackTarget;
    private Unit linkedUnit;
    private static Unit chainHead;
    private static Unit activeUnit;
    /**
     * Used as left, top, right, bottom; bounds[3] is the bottom edge tested against tiles and
     * terrain.
     */
    public int[] bounds;
    /**
     * When true, paint skips both the 0x800 early return and updateLogic.
     */
    private static boolean skipLogic = false;

    /**
     * Draws the rectangle starting at stats[2], stats[3] with size stats[6] by stats[7] as a grid
     * of 40-pixel tiles. The drawing is clipped to that rectangle and to the current clip.
     */
    private void drawTerrain() {
        // The incoming clip is saved so it can be restored at the end; without that, every later
        // draw this frame would stay confined to this area.
        int clipX = Engine.clipX(Engine.graphics, true);
        int clipY = Engine.clipY(Engine.graphics, true);
        int clipRight = clipX + Engine.clipW(Engine.graphics, true);
        int clipBottom = clipY + Engine.clipH(Engine.graphics, true);

        rect[0] = stats[2];
        rect[1] = stats[3];
        rect[2] = rect[0] + stats[6];
        rect[3] = rect[1] + stats[7];
        // An area wholly outside cameraRect draws nothing and leaves the clip untouched.
        if (!boxesOverlap(rect, cameraRect)) {
            return;
        }
        mergeRect(rect, cameraRect);
        // World coordinates become screen coordinates by subtracting the camera position.
        int left = rect[0] - cameraX;
        int top = rect[1] - cameraY;
        int right = rect[2] - cameraX;
        int bottom = rect[3] - cameraY;

        // Restrict drawing to the part of the area that is inside the current clip
        int drawLeft = Math.max(left, clipX);
        int drawTop = Math.max(top, clipY);
        int drawRight = Math.min(right, clipRight);
        int drawBottom = Math.min(bottom, clipBottom);
        Engine.setClip(Engine.graphics, drawLeft, drawTop, drawRight - drawLeft, drawBottom - drawTop, true);

        if (kind != 39) {
            Engine.setClipBounds(drawLeft, drawTop, drawRight, drawBottom);
        }

        // Tile range to visit. For example, rect[0] 130 and rect[2] 250 give columns 3 through 8;
        // the +2 covers partly visible tiles at the far edge. Only the start is clamped at 0.
        int firstCol = Math.max(0, rect[0] / 40);
        int firstRow = Math.max(0, rect[1] / 40);
        int lastCol = rect[2] / 40 + 2;
        int lastRow = rect[3] / 40 + 2;

        // Kind 39 outside modes 0 and 1 draws only tiles whose screen corner lies inside the
        // screen, with up to 500 extra pixels below it. Layer 2 is always drawn, and layer 1 is
        // drawn beneath it in modes 4 and 7.
        if (kind == 39 && Engine.mode != 0 && Engine.mode != 1) {
            for (int row = firstRow; row <= lastRow; row++) {
                for (int col = firstCol; col <= lastCol; col++) {
                    int x = col * 40 - cameraX;
                    int y = row * 40 - cameraY;
                    if (x > 0 && x < GameConstants.SCREEN_WIDTH && y > 0 && y < GameConstants.SCREEN_HEIGHT + 500) {
                        if (Engine.mode == 7 || Engine.mode == 4) {
                            Sprite.drawTile(Engine.graphics, 1, col, row, x, y);
                        }
                        Sprite.drawTile(Engine.graphics, 2, col, row, x, y);
                    }
                }
            }
        } else {
            // Every other case draws layers 1 and 2 only; layers 0 and 3 are skipped.
            for (int layer = 0; layer <= 3; layer++) {
                if (layer == 0 || layer == 3) {
                    continue;
                }
                for (int row = firstRow; row <= lastRow; row++) {
                    for (int col = firstCol; col <= lastCol; col++) {
                        int x = col * 40 - cameraX;
                        int y = row * 40 - cameraY;
                        Sprite.drawTile(Engine.graphics, layer, col, row, x, y);
                    }
                }
            }
        }

        // Restores the clip saved on entry.
        Engine.setClip(Engine.graphics, clipX, clipY, clipRight - clipX, clipBottom - clipY, true);
    }

    /**
     * Decides whether to draw frame 0 of the animator's carrier at the unit's anchor, shifted down
     * by dropY. This happens only for visible units (0x1000 set, 0x20 clear), based on kind, action,
     * the tile under the unit and the player's linked unit.
     */
    private void drawHighlight() {
        if (animator == null) {
            return;
        }
        if ((flags & 0x1000) == 0) {
            return;
        }
        if ((flags & 0x20) != 0) {
            return;
        }
        boolean flag = false;
        int dropY = 0;
        // Units with flag 4 use only this fixed list of kind and action conditions; the tile test
        // below is not applied.
        if ((flags & 4) != 0) {
            if (isBuilding() && player.actionId != 21 && (animator.id < 57 || animator.id > 59)
                    || kind == 33 || kind == 7 && actionId != 1058 && actionId != 1059
                    || kind == 35 && stats[13] != 4 && !hasFlag(0x800) || kind == 6 && actionId == 1000
                    || kind == 4 || kind == 36 || kind == 17 && hasFlag(32)) {
                flag = true;
            }

        } else {
            int tile;
            // The tile just under the bottom edge is examined. Tiles 1, 2, 3 and slopes take the
            // later else-branch.
            if ((tile = getTile(posX2 / 40, (bounds[3] + 1) / 40)) != 2 && tile != 1
                    && !isSlope(tile) && tile != 3) {
                if (player.linkedUnit != null && player.aStateFlags != 0x30000
                        && player.linkedUnit.kind != 18) {
                    if (player != this || player.linkedUnit.kind == 4) {
                        if (isFalling()
                                && (companion.posY == player.posY
                                || companion.bounds[3] + 4 >= player.linkedUnit.bounds[1])) {
                            flag = true;
                            if (isFalling()
                                    && (animator.id == 14 || animator.id == 12 || animator.id == 13)) {
                                // Moves the drawing down to the bottom edge. For example,
                                // bounds[3] 220 and tileY 200 draw it 20 pixels lower.
                                dropY = bounds[3] - tileY;
                            }
                        }
                    } else {
                        flag = true;
                    }
                } else if (isBuilding()
                        && (hasFlag(0x2000000) || hasFlag(0x80000000))) {
                    flag = true;
                }
            } else if (isBuilding() && player.aStateFlags != 0x30000 && animator.id != 14
                    && animator.id != 12 && animator.id != 13) {
                flag = true;
                if (isFalling()) {
                    dropY = bounds[3] - tileY;
                }
            }

            if (isAirborne() && !hasFlag(0x800)) {
                flag = true;
            }
            if (kind == 4 && !Engine.isTurnActive() && actionId != 1002) {
                flag = true;
            }
        }
        // While the player's action is 58 or 59, a building takes its offset from
        // animation.frameFor and is always drawn.
        if (isBuilding() && (player.actionId == 58 || player.actionId == 59)) {
            dropY = animation.frameFor(animator.id, animator.subId);
            flag = true;
        }
        if (!flag && companion == this && animator.id >= 2 && animator.id <= 10) {
            flag = true;
        }
        if (flag) {
            animator.carrier.draw(Engine.graphics, 0, posX2 - cameraX, tileY - cameraY + dropY, 0, 0, 0);
        }
        // A building holding 0x80000000 passes it to triggerFlag after the draw decision. The
        // earlier check at the building branch therefore sees the flag before this call.
        if (isBuilding() && hasFlag(0x80000000)) {
            triggerFlag(0x80000000);
        }
    }

    /**
     * Sets the frame delay to frameDelay, or 100 when that is 0, then advances the animator. For
     * kind 21 the cursorSprite gets the same delay and is moved to the animator's position plus
     * the current frame's offset before it advances.
     */
    private void updateSprite() {
        if (frameDelay != 0) {
            animator.delay = frameDelay;
            if (kind == 21) {
                cursorSprite.delay = frameDelay;
            }
        } else {
            animator.delay = 100;
            if (kind == 21) {
                cursorSprite.delay = 100;
            }
        }
        animator.advance();
        if (kind == 21) {
            int baseX = animator.x;
            int baseY = animator.y;
            int[] offsets = animator.carrier.getOffsets(animator.getFrame());
            int frameFlags = animator.carrier.getFlags(animator.id, animator.subId);
            // When the frame has no offsets, the cursor is neither moved nor advanced this frame.
            if (offsets != null) {
                int offsetX = offsets[0];
                int offsetY = offsets[1];
                if ((frameFlags & 1) != 0) {
                    // A mirrored frame flips the horizontal offset. An offset of 12 then puts the
                    // cursor 12 pixels left of the animator.
                    offsetX = -offsetX;
                }
                cursorSprite.x = baseX + offsetX;
                cursorSprite.y = baseY + offsetY;
                cursorSprite.advance();
            }
        }
    }

    public static void resetTouch() {
        timerValue = 0;
        lastTime = 0;
        stepFlag = false;
    }

    /**
     * target is the target value (stats[9]) and time the linked unit's timer. Engine.flush runs
     * when time lies strictly between target-800 and target-600 and the engine is not busy; for
     * example target 5000 and time 4300 flush. timerValue then takes time, or target when time is
     * 0 and the linked unit's action is 1002, 1016 or 1020.
     */
    private static void setTimer(int target, int time, Unit source) {
        if (time > target - 800 && time < target - 600 && !Engine.isBusy()) {
            Engine.flush();
        }
        lastTime = target;
        timerValue = time;
        if (time == 0 && (source.actionId == 1002 || source.actionId == 1016 || source.actionId == 1020)) {
            timerValue = target;
        }
    }

    /**
     * Early returns (0x800 without skipLogic, kind 37, invisible or 0x20 units) skip both the
     * animation tick and finishUpdate. Only a missing animator still reaches finishUpdate.
     */
    public final void paint() {
        if (!skipLogic) {
            if ((flags & 0x800) != 0) {
                return;
            }
            updateLogic();
        }
        if (!debugMode) {
            drawHighlight();
        }

        if (kind == 79) {
            // With no chain head, both hanging offsets shrink by 5 per paint and stop once they
            // are no longer positive.
            if (chainHead == null) {
                if (link > 0) {
                    link -= 5;
                }
                if (effectCount > 0) {
                    effectCount -= 5;
                }
            }
            if (attackTarget != null) {
                if (stats[7] == 1) {
                    if (chainHead == this && !hasFlag(1)) {
                        // Rope from this unit to its target, passing through any player hanging on it
                        int startX = posX2;
                        int startY = tileY;
                        int endX = attackTarget.posX2;
                        int endY = attackTarget.tileY;
                        // Column 0 is this unit and column 1 its target. Columns 2 and 3 stay 0
                        // unless a hanging unit fills them below.
                        pairRects[0][0] = startX;
                        pairRects[1][0] = startY;
                        pairRects[0][1] = endX;
                        pairRects[1][1] = endY;
                        pairRects[0][2] = 0;
                        pairRects[1][2] = 0;
                        pairRects[0][3] = 0;
                        pairRects[1][3] = 0;

                        // ropeBottom is the lower rope end in screen terms (the larger y).
                        int ropeBottom = Math.max(pairRects[1][0], pairRects[1][1]);
                        // The offsets grow by 5 per paint up to 20.
                        if (link < 20) {
                            link += 5;
                        }
                        if (effectCount < 20) {
                            effectCount += 5;
                        }
                        if (cameraTarget.animator.id == 63) {
                            pairRects[0][2] = Engine.toPixels(cameraTarget.posX);
                            // Clamp example: with ropeBottom 300, a hanging unit at pixel y 290 and link
                            // 20, 310 exceeds 300, so link becomes 10 and the point sits at 300.
                            if (Engine.toPixels(cameraTarget.posY) + link > ropeBottom) {
                                link = ropeBottom - Engine.toPixels(cameraTarget.posY);
                            }
                            pairRects[1][2] = Engine.toPixels(cameraTarget.posY) + link;
                        }
                        if (playerUnit.animator.id == 63) {
                            pairRects[0][3] = Engine.toPixels(playerUnit.posX);
                            if (Engine.toPixels(playerUnit.posY) + effectCount > ropeBottom) {
                                effectCount = ropeBottom - Engine.toPixels(playerUnit.posY);
                            }
                            pairRects[1][3] = Engine.toPixels(playerUnit.posY) + effectCount;
                        }
                        // Segments join consecutive points in the order returned for the x row. A
                        // segment whose start point has x 0 is skipped, and order needs at least
                        // four entries because n+1 reaches 3.
                        int[] order = Engine.getIndexOrder(pairRects[0], 1);
                        for (int n = 0; n < 3; n++) {
                            if (pairRects[0][order[n]] == 0) {
                                continue;
                            }
                            drawBorderedLine(pairRects[0][order[n]], pairRects[1][order[n]],
                                    pairRects[0][order[n + 1]], pairRects[1][order[n + 1]],
                                    14993258, 10649655, 7030815, 1708814);
                        }

                    } else if ((flags & 0x1000) != 0) {
                        drawBorderedLine(posX2, tileY,
                                attackTarget.posX2, attackTarget.tileY, 14993258, 10649655,
                                7030815, 1708814);
                    }
                }
                // A target of kind 31 gets a second line drawn in the other color set, independent
                // of stats[7].
                if (attackTarget.kind == 31 && (flags & 0x1000) != 0) {
                    drawBorderedLine(posX2, tileY,
                            attackTarget.posX2, attackTarget.tileY, 0xffffff, 0xc8c8c8,
                            0x7d7d7d, 0x000000);
                }
            }
        } else if (kind == 82) {
            Unit lineEnd;
            // Kind 82 draws a line to the unit found by id stats[6], only when stats[9] is 1 and
            // that unit exists.
            if (stats[6] > 0 && stats[9] == 1 && (lineEnd = findUnit(stats[6], false)) != null) {
                drawBorderedLine(posX2, tileY, lineEnd.posX2,
                        lineEnd.tileY, 0xffffff, 0xffffff, 0xffffff, 0xffffff);
            }
        } else {
            // Kind 37 draws nothing. It only records its camera-merged area in hitBoxes, and only
            // while visible.
            if (kind == 37) {
                if ((flags & 0x1000) == 0) {
                    return;
                }
                rect[0] = stats[2];
                rect[1] = stats[3];
                rect[2] = rect[0] + stats[6];
                rect[3] = rect[1] + stats[7];
                if (boxesOverlap(rect, cameraRect)) {
                    mergeRect(rect, cameraRect);
                    for (int i = 0; i < 10; i++) {
                        if (hitBoxes[i][0] == -1) {
                            for (int k = 0; k < 4; k++) {
                                hitBoxes[i][k] = rect[k];
                            }
                            break;
                        }
                    }
                }
                return;
            }
            if (kind == 39) {
                if (Engine.mode == 0 || Engine.mode == 1) {
                    drawTerrain();
                } else if (stats[8] == -1 || stats[8] == 99) {
                    drawTerrain();
                } else {
                    // Otherwise the area is drawn only while the player's bottom is above this
                    // line. For example, stats[3] 400, stats[8] 50 and stats[7] 100 give 550, so a
                    // player bottom of 540 draws it.
                    int limitY = stats[3] + stats[8] + stats[7];
                    if (player.bounds[3] < limitY) {
                        drawTerrain();
                    }
                }
            }
        }
        if (animator == null) {
            finishUpdate();
            return;
        }
        if ((flags & 0x1000) == 0) {
            return;
        }
        if ((flags & 0x20) != 0) {
            return;
        }
        applyMotion();

        // The low two bits of drawFlags are replaced with the unit's low two flag bits. For
        // example, drawFlags 0b1110 with flags 0b01 becomes 0b1101.
        animator.drawFlags &= 0xfffffffc;

        animator.drawFlags |= flags & 3;

        // Every case below relies on this camera-relative position.
        animator.x = posX2 - cameraX;
        animator.y = tileY - cameraY;
        if (kind == 21) {
            cursorSprite.drawFlags = animator.drawFlags;
        }
        animator.carrier.setState(frameIndex2);

        switch (kind) {
            default:
                updateSprite();
                break;

            case 8:
                if (actionId == 1006) {
                    refreshState();
                }
                updateSprite();
                break;

            // The animation state is switched to stats[9] only for this draw and restored
            // afterwards, so other code sees the old state.
            case 0:
            case 42:
            {
                refreshState();
                int savedState = animation.getState();
                short state = stats[9];
                if (savedState != state) {
                    animation.setState(state);
                }
                // While the stats[5] bits match key mask 0, the current frame is drawn through
                // Sprite.drawAt at the unit's position plus the carrier offsets, and the animator
                // is not advanced.
                if ((stats[5] & Engine.keyMask(0)) != 0L) {
                    int animId = animator.id;
                    int frame = animator.getFrame();
                    int offsetX = animator.carrier.offsetOf(animId);
                    int offsetY = animator.carrier.frameFor(animId, 0);
                    int transform = 0;
                    // Transform bits come from flags: bit 1 gives 1 and bit 2 adds 2.
                    if ((flags & 1) != 0) {
                        transform = 1;
                    }
                    if ((flags & 2) != 0) {
                        transform |= 2;
                    }
                    Sprite.drawAt(animator.carrier, frame, posX2 + offsetX, tileY + offsetY, transform);
                } else {
                    updateSprite();
                }
                animation.setState(savedState);
                break;
            }

            case 7:
                updateSprite();
                break;

            // With 0x100, charges decrement before the test, so triggerFlag(0x100) fires once
            // charges reach -1. Without it, triggerFlag(0x80) is called on every paint while
            // charges are 0 or less.
            case 21:
                if (hasFlag(0x100)) {
                    if (!Engine.paused) {
                        charges--;
                    }
                    updateSprite();
                    if (charges < 0) {
                        triggerFlag(0x100);
                    }
                    break;
                }

                if (charges > 0) {
                    if (!Engine.paused) {
                        charges--;
                    }
                } else {
                    triggerFlag(0x80);
                }
                updateSprite();
                break;

            case 1:
                if (hasFlag(0x80)) {
                    if (charges > 0) {
                        if (!Engine.paused && actionId != 8) {
                            charges--;
                        }
                        // The variant alternates with the count: 7 charges give 1 and 6 give 0.
                        // Action 8 freezes the countdown.
                        animator.variant = charges % 2;
                    } else {
                        triggerFlag(0x80);
                        animator.variant = 0;
                    }
                } else if (hasFlag(0x100) && actionId != 56) {
                    if (charges > 0) {
                        if (!Engine.paused) {
                            charges--;
                        }
                    } else {
                        triggerFlag(0x100);
                    }
                } else {
                    animator.variant = 0;
                }

                // Animation 63 is drawn effectCount pixels lower for this call only; animator.y is
                // restored afterwards.
                if (animator.id == 63) {
                    animator.y += effectCount;
                    updateSprite();
                    animator.y -= effectCount;
                    break;

                } else {
                    // The renderer follows the frame's offset. The horizontal offset is negated
                    // once for a mirrored frame and once for facing left, so both together cancel
                    // out.
                    if (paused2 && actionId == 60) {
                        int baseX = animator.x;
                        int baseY = animator.y;

                        int offsets[];
                        if ((offsets = animator.carrier.getOffsets(animator.getFrame())) != null) {
                            int offsetX = offsets[0];
                            int offsetY = offsets[1];

                            if ((animator.carrier.getFlags(animator.id, animator.subId) & 1) != 0) {
                                offsetX = -offsetX;
                            }

                            if (isFacingLeft()) {
                                offsetX = -offsetX;
                            }
                            renderer.tick(Engine.frameTime);
                            renderer.x = baseX + offsetX;
                            renderer.y = baseY + offsetY;
                            renderer.advance();
                        }
                    }
                    if (!debugMode) {
                        updateSprite();
                    }
                    break;
                }

            case 28:
                if (actionId == 1001 || actionId == 1004) {
                    // timers[4] drops by 5 per paint and is clamped at 0, and the sprite is raised
                    // by what remains. For example 12 gives 7, then 2, then 0.
                    if (timers[4] > 0) {
                        timers[4] -= 5;
                        if (timers[4] < 0) {
                            timers[4] = 0;
                        }
                        animator.x = posX2 - cameraX;
                        animator.y = tileY - cameraY - timers[4];
                    }
                }
                updateSprite();
                break;

            case 40:
                updateSprite();
                break;

            case 5:
                // hasFlag(38) replaces the sprite with two arcs above the player's top edge.
                // Unless flag 2 is set, it also draws frame 76 or 93 depending on flag 32.
                if (hasFlag(38)) {

                    int playerX = player.posX2 - cameraX;
                    int playerTop = player.bounds[1] - cameraY;

                    Engine.graphics.setColor(0xDDDDDD);
                    Engine.drawArc(Engine.graphics, playerX, playerTop - 60, 40, 28, 0, 360, true);
                    Engine.drawArc(Engine.graphics, playerX, playerTop - 140, 120, 84, 0, 360, true);
                    if (!hasFlag(2)) {
                        if (hasFlag(32)) {
                            Engine.frames[6].draw(Engine.graphics, 76, playerX + 60, playerTop - 90, 0, 0, 0);
                            break;
                        }
                        Engine.frames[7].draw(Engine.graphics, 93, playerX + 60, playerTop - 90, 0, 0, 0);
                    }
                    break;
                }
                // Hidden while the menu is open and this is the active unit.
                if (!Engine.menuOpen || activeUnit != this) {
                    updateSprite();
                }
                break;

            case 26:
                updateSprite();
                break;

            case 15:
                if (isInView(bounds)) {
                    updateSprite();
                }
                if (actionId == 1027) {

                }
                break;

            case 12:
                updateSprite();
                break;

            case 33:
                // In mode 7 the sprite is drawn with variant 1, which is then reset to 0.
                if (Engine.mode == 7) {
                    animator.variant = 1;
                    updateSprite();
                    animator.variant = 0;
                } else {
                    updateSprite();
                }
                break;

            case 24:
                if (actionId == 1002) {
                } else {
                    updateSprite();
                }
                break;

            case 27:
                // The cursor is placed on the unit only while Engine.canAct() allows input.
                if (Engine.canAct()) {
                    placeCursor(posX2, tileY);
                }
                updateSprite();
                break;

            case 35:
                if (Engine.canAct() && stats[13] != 4 && actionId != 1036 && actionId != 1037) {
                    placeCursor(posX2, tileY);
                }
                updateSprite();
                break;

            case 3:
                if (actionId != 1001) {
                }
                updateSprite();
                break;

            case 16:
                updateSprite();
                // Progress bar above the unit while its timer runs
                if (timer > 0L) {
                    // The timer is capped at 20000 for display.
                    int shownTime = timer <= 20000L ? (int) timer : 20000;
                    int barX = ((bounds[2] + bounds[0]) >> 1) - cameraX - 30;
                    int barY = bounds[1] - cameraY;
                    if (kind == 16) {
                        barY -= 35;
                    }
                    Engine.graphics.setColor(605560);
                    Engine.drawBox(Engine.graphics, barX - 1, barY - 1, 62, 12, true);
                    Engine.graphics.setColor(0xffffff);
                    Engine.drawBox(Engine.graphics, barX, barY, 60, 10, true);
                    Engine.graphics.setColor(10986682);
                    Engine.fillBox(Engine.graphics, barX + 1, barY + 1, 59, 9, true);
                    Engine.graphics.setColor(16273920);

                    // The bar width scales to 60 pixels. A timer of 10000 gives 29 and a full
                    // 20000 gives 59, which matches the inner fill width.
                    int fillWidth = (shownTime * 60) / 20000 - 1;
                    Engine.fillBox(Engine.graphics, barX + 1, barY + 1, fillWidth, 9, true);

                    Engine.progressShown = true;
                }
                break;

            case 25:
            {
                updateSprite();

                // Restores a full-screen clip after the draw, then forwards the timer of the unit
                // with id stats[8] to setTimer when flag 2 is set.
                Engine.setClip(Engine.graphics, 0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT, true);
                Unit timerUnit;
                if (hasFlag(2) && (timerUnit = findUnit(stats[8], false)) != null) {
                    if (timerUnit.kind == 38) {
                        setTimer(stats[9], (int) timerUnit.timer, timerUnit);
                    } else {
                        setTimer(stats[9], (int) timerUnit.timer, timerUnit);
                    }
                }
                break;
            }

            case 4:
            {
                animator.drawFlags &= 0xfffffffe;
                // Only while the unit moves or sits away from boundLeft/bottomY does timers[0]
                // gain degrees derived from velX, so a resting unit keeps its angle.
                if (velX != 0 || posX != boundLeft || posY != bottomY) {
                    timers[0] += Engine.toPixels(Engine.angleStep(velX, Engine.angleTable) * 18000 / 20724);
                }
                Engine.beginLayer(16);
                Engine.layerCache[16][0] = timers[0];

                int angle;
                // Brings the angle into the range 0 to 359. For example, -30 gives -30 % 360 =
                // -30, plus 360, so 330.
                if (timers[0] < 0) {
                    angle = (timers[0] % 360 + 360) % 360;
                } else {
                    angle = timers[0] % 360;
                }
                // Fifteen images cover one 90-degree quarter at 6 degrees each, and the transform
                // picks the quarter. For example, 200 degrees gives image 33 % 15 = 3 with
                // transform 3.
                int frame = angle / 6 % 15;
                int transform = 0;
                if (angle >= 270 & angle < 360) {
                    transform = 6;
                } else if (angle >= 180) {
                    transform = 3;
                } else if (angle >= 90) {
                    transform = 5;
                }
                // Inside layer 16 the coordinates are swapped. The x argument is screenHeight
                // minus animator.y, and the y argument is animator.x plus the frames[20] offset.
                Engine.graphics.drawRegion(images[frame], 0, 0, images[frame].getWidth(), images[frame].getHeight(), transform,
                        Engine.screenHeight - animator.y,
                        animator.x + Engine.frames[20].getOffset(1),
                        0);
                Engine.endLayer(16);
                break;
            }

            // Works like case 1, but the variant cycles through charges % 3, and applyHold(false)
            // and applyHold(true) bracket the draw.
            case 2:
                if (hasFlag(0x80)) {
                    if (charges > 0) {
                        applyHold(false);
                        if (!Engine.paused && actionId != 8) {
                            charges--;
                        }
                        animator.variant = charges % 3;
                    } else {
                        triggerFlag(0x80);
                        animator.variant = 0;
                    }
                } else if (hasFlag(0x100) && actionId != 56) {
                    if (charges > 0) {
                        if (!Engine.paused) {
                            charges--;
                        }
                    } else {
                        triggerFlag(0x100);
                    }
                } else {
                    animator.variant = 0;
                }

                // Animation 63 is drawn link pixels lower for this call only.
                if (animator.id == 63) {
                    animator.y += link;
                    updateSprite();
                    animator.y -= link;

                } else if (!debugMode) {
                    updateSprite();
                }

                animator.variant = 0;
                applyHold(true);
                break;

            // Kind 10 draws nothing here.
            case 10:
                break;
        }

        if (animator != null && !Engine.paused) {
            // Other units tick every paint. The player with cooldown left ticks only when the
            // decremented value is a multiple of 4; for example, cooldown 8 ticks at 4 and at 0,
            // then resumes normal ticking.
            if (cooldown <= 0 || player != this) {
                animator.tick(Engine.frameTime);
                if (kind == 21) {
                    // The cursor is reset to the animator's current animation whenever the two
                    // differ.
                    if (cursorSprite.id != animator.id) {
                        cursorSprite.setFrame(animator.id, -1);
                    }
                    cursorSprite.tick(Engine.frameTime);
                }
            } else if (--cooldown % 4 == 0) {
                animator.tick(Engine.frameTime);
            }
        }
        finishUpdate();
    }
}
