/**
 * Keeps the game's units in three intrusive doubly linked lists and drives their per-frame update
 * and redraw. unitListHead chains units through nextUnit and prevUnit, ordered by sortKey then
 * groupId, and findById searches it. layerListHead chains units through linkedUnit and prevInList,
 * ordered by layer and then by groupId or, in network mode, by an adjusted posY. release treats
 * kinds 39 and 37, and kind 42 below layer 0, as members of the listHead list, which uses the same
 * links. runFrame walks these lists each frame, setLayer re-sorts the layer list, and release or
 * releaseAll unlink units from whichever list holds them.
 */
final class Unit implements GameConstants {

    /**
     * Filled during runFrame with updated kind 18 units, at most 20. actorPoolCount is its fill
     * level, and clearPending empties it before each update loop.
     */
    private static Unit[] unitPoolA = new Unit[20];
    private static int actorPoolCount = 0;
    /**
     * Uses the same scheme for updated kind 7 and 20 units, with actorCount and clearActive.
     */
    private static Unit[] unitPoolB = new Unit[20];
    private static int actorCount = 0;
    /**
     * Holds kind 5 units, which updateCachedUnits updates. release removes an entry by shifting
     * the later ones left and lowering cachedCount.
     */
    private static Unit[] unitPoolC = new Unit[20];
    private static int cachedCount = 0;

    /**
     * current is the unit runFrame leaves out of its main loop and updates later, inside the hover
     * block. hover is the kind 39 trigger caught near the player and companion, and paused is set
     * when that trigger chose current.
     */
    public static boolean paused = false;
    public static Unit current = null;
    public static Unit hover = null;

    /**
     * Rows hold left, top, right and bottom. A -1 in column 0 marks an unused row, and runFrame
     * resets every row that way before the background pass.
     */
    private static int[][] hitBoxes = new int[10][4];
    private static int[][] slotRects = new int[10][4];
    private static boolean frozen = false;
    private static int counter;
    private static int[] scratchBox = new int[4];

    private static Unit[] activeList = new Unit[10];

    private static boolean downLeftPressed;
    private static boolean selectReleased;
    private static boolean selectHeld;
    public static long lastActionTime;
    private static boolean ended = false;

    private static boolean bobUp = true;
    public static int bonusTicks;

    static int cameraX;
    static int cameraY;

    /**
     * hoverRect holds hover's rectangle and playersArea the enlarged area around the player and
     * companion, both as left, top, right and bottom.
     */
    static int[] hoverRect = new int[4];
    private static int[] playersArea = new int[4];

    public static short globalCounter;
    /**
     * Receives the groupId of each unit released with persist set, at index globalCounter, which
     * then advances.
     */
    public static short[] pathBuffer = new short[400];

    /**
     * Head of the list ordered by sortKey and groupId, linked through nextUnit and prevUnit.
     */
    private static Unit unitListHead;
    /**
     * Head of the list ordered by layer, linked through linkedUnit and prevInList.
     */
    static Unit layerListHead;
    /**
     * Head of the other list linked through linkedUnit and prevInList. Because both lists use the
     * same links, a unit can be on only one of them at a time.
     */
    private static Unit listHead;
    private static boolean debugEnabled = false;

    public int actionId;
    public int[] bounds;
    private int[] bounds2;
    private Unit prevUnit;
    Unit linkedUnit;
    private Unit nextUnit;
    int posX;
    int posY;
    int posX2;
    int tileY;
    private int layer;
    private int sortKey;
    static Unit player;
    static Unit companion;
    public static Unit lastSpecial;
    private Unit prevInList;
    public Unit attackTarget;
    int kind;
    int flags;
    private short[] stats;
    private int groupId;
    private int attackTimer;
    private int recoilX;
    Sprite animator;
    private Animation animation;
    private int[] prevRect;

    /**
     * Runs one frame's update and redraw, in this order. Leading background units on listHead are
     * updated, the recorded boxes are repainted, and the layer-list loop updates live units while
     * holding back the player, the companion and current. The hover block then draws those units
     * behind or in front of the trigger, and the active list is drawn last.
     */
    static void runFrame() {
        // Nothing at all happens while Engine.carried is 11.
        if (Engine.carried == 11) {
            return;
        }
        Unit l = listHead;

        for (int h = 0; h < 10; ++h) {
            hitBoxes[h][0] = -1;
            slotRects[h][0] = -1;
        }

        // Updates the leading run of listHead units below layer 0. It stops at the first kind 39
        // trigger or at the first unit at layer 0 or above.
        while (l != null && l.layer <= -1 && l.kind != 39) {
            l.update2();
            l = l.linkedUnit;
        }

        Unit backgroundUnit = listHead;
        // With no box recorded, the whole frame is simply redrawn.
        if (hitBoxes[0][0] == -1) {
            Sprite.drawFrame(Engine.graphics, 0, 0, 1);
        } else {
            int xStart = Engine.clipX(Engine.graphics, true);
            int yStart = Engine.clipY(Engine.graphics, true);
            int xEnd = xStart + Engine.clipW(Engine.graphics, true);
            int yEnd = yStart + Engine.clipH(Engine.graphics, true);

            // sort the boxes by their left edge
            for (int m = 0; m < 10 && hitBoxes[m][0] != -1; ++m) {
                // Exchange sort on column 0: each pass swaps in any later row with a smaller left
                // edge, so rows end up ascending by left edge. Rows marked -1 are skipped.
                for (int k = m + 1; k < 10; ++k) {
                    if (hitBoxes[k][0] != -1 && hitBoxes[m][0] > hitBoxes[k][0]) {
                        int[] n = new int[4];
                        n[0] = hitBoxes[m][0];
                        n[1] = hitBoxes[m][1];
                        n[2] = hitBoxes[m][2];
                        n[3] = hitBoxes[m][3];
                        hitBoxes[m][0] = hitBoxes[k][0];
                        hitBoxes[m][1] = hitBoxes[k][1];
                        hitBoxes[m][2] = hitBoxes[k][2];
                        hitBoxes[m][3] = hitBoxes[k][3];
                        hitBoxes[k][0] = n[0];
                        hitBoxes[k][1] = n[1];
                        hitBoxes[k][2] = n[2];
                        hitBoxes[k][3] = n[3];
                    }
                }
            }

            // minBottom is the smallest bottom edge and totalWidth is the plain sum of the box
            // widths, so overlapping boxes are counted twice.
            int minBottom = hitBoxes[0][3];
            int minLeft = hitBoxes[0][0];
            int maxRight = hitBoxes[0][2];
            int totalWidth = hitBoxes[0][2] - hitBoxes[0][0];

            for (int k = 1; k < 10 && hitBoxes[k][0] != -1; ++k) {
                if (minBottom > hitBoxes[k][3]) {
                    minBottom = hitBoxes[k][3];
                }

                if (minLeft > hitBoxes[k][0]) {
                    minLeft = hitBoxes[k][0];
                }

                if (maxRight < hitBoxes[k][2]) {
                    maxRight = hitBoxes[k][2];
                }

                totalWidth += hitBoxes[k][2] - hitBoxes[k][0];
            }

            // clearTop is the screen row from which the area below the boxes is cleared. It is kept
            // only when the boxes span the whole screen width. For example, boxes from world x 0 to
            // 500 with cameraX 0 on a screen wider than 500 give an endX below screenWidth, so
            // clearTop drops to 0 and the full height is cleared.
            int clearTop = minBottom - cameraY;
            int startX = minLeft - cameraX;
            int endX = maxRight - cameraX;
            if (startX > 0 || endX < screenWidth || totalWidth < screenWidth) {
                clearTop = 0;
            }

            if (clearTop < screenHeight) {
                Engine.fillRect(Engine.graphics, 0, clearTop, screenWidth, screenHeight - clearTop, true);
                Sprite.drawFrame(Engine.graphics, 0, 0, 1);
            }

            // Each box is moved to screen space, clipped to the clip rectangle, filled and marked
            // dirty. Boxes clipped to no width or no height are skipped.
            for (int k = 0; k < 10 && hitBoxes[k][0] != -1; ++k) {
                int left = hitBoxes[k][0] - cameraX;
                int top = hitBoxes[k][1] - cameraY;
                int right = hitBoxes[k][2] - cameraX;
                int bottom = hitBoxes[k][3] - cameraY;
                int drawLeft = Math.max(left, xStart);
                int drawTop = Math.max(top, yStart);
                int drawRight = Math.min(right, xEnd);
                int drawBottom = Math.min(bottom, yEnd);
                if (drawLeft < drawRight && drawTop < drawBottom) {
                    int height = drawBottom - drawTop;
                    int width = drawRight - drawLeft;
                    Engine.fillRect(Engine.graphics, drawLeft, drawTop, width, height, true);
                    Engine.markDirty(drawLeft, drawTop, drawRight, drawBottom);
                    if (Engine.gameMode == 2) {
                        // redraw the 40-pixel tiles under the box on layers 1 and 2
                        int firstCol = Math.max(0, hitBoxes[k][0] / 40);
                        int firstRow = Math.max(0, hitBoxes[k][1] / 40);
                        int lastCol = hitBoxes[k][2] / 40 + 1;
                        int lastRow = hitBoxes[k][3] / 40 + 1;

                        // Only w values 1 and 2 are drawn; 0 and 3 are skipped.
                        for (int w = 0; w <= 3; ++w) {
                            if (w != 0 && w != 3) {
                                for (int row = firstRow; row <= lastRow; ++row) {
                                    for (int col = firstCol; col <= lastCol; ++col) {
                                        int px = col * 40 - cameraX;
                                        int py = row * 40 - cameraY;
                                        Sprite.drawGridLine(Engine.graphics, w, col, row, px, py);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Fills the whole clip rectangle that was captured before the boxes were drawn.
            Engine.fillRect(Engine.graphics, xStart, yStart, xEnd - xStart, yEnd - yStart, true);
        }

        // When a special unit has been recorded, the focus display is switched off for the update
        // loop and switched on again after it.
        if (Engine.hasFocus() && lastSpecial != null) {
            Engine.setFocusDisplay(false);
        }

        // Kind 39 units are updated here only in game modes 0 and 1. In modes 4, 5, 7 and 10 they
        // are handled as triggers further down.
        for (; backgroundUnit != null && (Engine.gameMode == 0 || Engine.gameMode == 1);
                backgroundUnit = backgroundUnit.linkedUnit) {
            if (backgroundUnit.kind == 39) {
                backgroundUnit.update2();
            }
        }

        Unit unit = layerListHead;
        if (Engine.isKeyHeld(2)) {
            Engine.resetKeys();
        }

        // debugEnabled is true only while the layer-list loop below runs.
        debugEnabled = true;
        // The pools are emptied first, so after the loop each one holds only this frame's units.
        clearPending();
        clearActive();
        // Without a hover trigger from the previous frame, current and paused are cleared so that
        // a new pair can be chosen.
        if (hover == null) {
            paused = false;
            current = null;
        }

        // playerFree records that the player was reached in this pass while no current unit
        // existed. The kind 25 check below reads it, so it only helps units that come after the
        // player in the list.
        boolean playerFree = false;
        while (unit != null) {
            // Skips units with flag 2048, grounded units (which rebuild updates instead), kinds 5,
            // 37 and 39, and units at layer -2 or below. updateState3 runs for every other unit,
            // but update2 runs only for units with flag 4096.
            if ((unit.flags & 2048) == 0 && !unit.isGrounded() && unit.kind != 5 && unit.kind != 37 && unit.kind != 39 && unit.layer > -2) {
                unit.updateState3();
                if ((unit.flags & 4096) != 0) {
                    if (unit == player) {
                        if (current == null) {
                            playerFree = true;
                        }

                        // While a trigger or a current unit is active, the player is updated with
                        // frozen set and is kept out of the pools.
                        if (current != null || hover != null) {
                            frozen = true;
                            unit.update2();
                            frozen = false;
                            unit = unit.linkedUnit;
                            continue;
                        }
                    }

                    if (unit == companion && (current != null || hover != null)) {
                        frozen = true;
                        unit.update2();
                        frozen = false;
                        unit = unit.linkedUnit;
                        continue;
                    }

                    // The current unit is left for the hover block. A kind 25 unit in state 11
                    // that overlaps a free player and carries status 2048 becomes current the same
                    // way.
                    if (current == unit || unit.kind == 25 && unit.stats[11] == 11 && playerFree && boxesOverlap(unit.bounds, player.bounds) && unit.hasStatus(2048)) {
                        current = unit;
                        unit = unit.linkedUnit;
                        continue;
                    }

                    unit.update2();
                    // Once a pool holds 20 units, further units of that kind are updated but not
                    // pooled.
                    if (unit.kind == 18) {
                        if (actorPoolCount < 20) {
                            unitPoolA[actorPoolCount++] = unit;
                        }
                    } else if (unit.kind == 7 || unit.kind == 20) {
                        if (actorCount < 20) {
                            unitPoolB[actorCount++] = unit;
                        }
                    }
                }
            }

            unit = unit.linkedUnit;
        }

        debugEnabled = false;
        if (Engine.hasFocus() && lastSpecial != null) {
            Engine.setFocusDisplay(true);
        }

        Unit trigger = listHead;
        if (Engine.gameMode == 7 || Engine.gameMode == 5 || Engine.gameMode == 4 || Engine.gameMode == 10) {
            // area around both player and companion
            playersArea[0] = player.bounds[0];
            playersArea[1] = player.bounds[1];
            playersArea[2] = player.bounds[2];
            playersArea[3] = player.bounds[3];
            playersArea[0] = Math.min(playersArea[0], companion.prevRect[0]);
            playersArea[1] = Math.min(playersArea[1], companion.prevRect[1]);
            playersArea[2] = Math.max(playersArea[2], companion.prevRect[2]);
            playersArea[3] = Math.max(playersArea[3], companion.prevRect[3]);
            // For example, player bounds (100, 200, 120, 240) and companion prevRect (90, 210,
            // 110, 250) give the union (90, 200, 120, 250). After enlarging, this becomes (47,
            // 162, 163, 263).
            playersArea[0] -= 43;
            playersArea[1] -= 38;
            playersArea[2] += 43;
            playersArea[3] += 13;
        }

        for (; trigger != null && (Engine.gameMode == 7 || Engine.gameMode == 5 || Engine.gameMode == 4 || Engine.gameMode == 10);
                trigger = trigger.linkedUnit) {
            if (trigger.kind == 39) {
                if (trigger.stats[9] >= 0) {
                    // A trigger is caught when its strip at (stats[2], stats[3]), stats[6] wide
                    // and 20 high, meets playersArea, or when current already belongs to its group.
                    // The first catch with no current looks that group up as current, and the last
                    // trigger caught becomes hover.
                    if (overlapsRect(playersArea, trigger.stats[2], trigger.stats[3], trigger.stats[2] + trigger.stats[6], trigger.stats[3] + 20) || current != null && current.groupId == trigger.stats[9]) {
                        if (current == null) {
                            paused = true;
                            current = findById(trigger.stats[9], false);
                        }

                        hover = trigger;
                    }
                } else {
                    // Triggers with a negative stats[9] are only updated.
                    trigger.update2();
                }
            }
        }

        // Draws the player and the companion around the hover trigger by depth. Those whose top is
        // above the trigger's top are drawn before it, and those whose bottom is below its bottom
        // are drawn after it, so they appear behind or in front of it.
        if (hover != null) {
            hoverRect[0] = hover.stats[2];
            hoverRect[1] = hover.stats[3];
            hoverRect[2] = hoverRect[0] + hover.stats[6];
            hoverRect[3] = hoverRect[1] + hover.stats[7];
            // Overlap is measured before hover is updated. If neither the player nor the companion
            // touched it, hover is dropped at the end.
            boolean overlapsCompanion = false;
            boolean overlapsPlayer = false;
            if (boxesOverlap(hoverRect, companion.prevRect)) {
                overlapsCompanion = true;
            }

            if (boxesOverlap(hoverRect, player.prevRect)) {
                overlapsPlayer = true;
            }

            // Which of the two is drawn first depends on paused.
            if (player == null || paused) {
                if (companion.bounds[1] < hoverRect[1]) {
                    companion.drawHighlight();
                    companion.updateSprite();
                }

                if (player.bounds[1] < hoverRect[1]) {
                    player.drawHighlight();
                    player.updateSprite();
                }
            } else {
                if (player.bounds[1] < hoverRect[1]) {
                    player.drawHighlight();
                    player.updateSprite();
                }

                if (companion.bounds[1] < hoverRect[1]) {
                    companion.drawHighlight();
                    companion.updateSprite();
                }
            }

            hover.update2();
            // The rectangle is read again after hover.update2, so the second comparison uses stats
            // as they stand after the update.
            hoverRect[0] = hover.stats[2];
            hoverRect[1] = hover.stats[3];
            hoverRect[2] = hoverRect[0] + hover.stats[6];
            hoverRect[3] = hoverRect[1] + hover.stats[7];
            // current, which the main loop held back, is updated here between the two drawing
            // groups.
            if (current != null) {
                current.update2();
            }

            if (paused) {
                if (player.prevRect[3] > hoverRect[3]) {
                    player.drawHighlight();
                    player.updateSprite();
                }

                if (companion.prevRect[3] > hoverRect[3]) {
                    companion.drawHighlight();
                    companion.updateSprite();
                }
            } else {
                if (companion.prevRect[3] > hoverRect[3]) {
                    companion.drawHighlight();
                    companion.updateSprite();
                }

                if (player.prevRect[3] > hoverRect[3]) {
                    player.drawHighlight();
                    player.updateSprite();
                }
            }

            if (!overlapsCompanion && !overlapsPlayer) {
                hover = null;
            }
        }

        // Draws activeList entries in order and stops at the first null, which also ends the
        // method. Each entry's frame box is filled first, using applyFrame only when its animation
        // has flag 0x8000 and an empty box at its position otherwise. Its animation is then drawn
        // at its pixel position relative to the camera.
        for (int h = 0; h < activeList.length; ++h) {
            if (activeList[h] == null) {
                return;
            }

            scratchBox[0] = 0;
            scratchBox[1] = 0;
            scratchBox[2] = 0;
            scratchBox[3] = 0;
            Unit active = activeList[h];
            int srcX = active.animator.srcX;
            int srcY = active.animator.srcY;
            if ((active.animation.flags & 0x8000) != 0) {
                active.animation.applyFrame(srcX, srcY, 1, scratchBox, active.flags);
            }

            scratchBox[0] += active.posX2;
            scratchBox[1] += active.tileY;
            Engine.fillRect(Engine.graphics, scratchBox[0] - cameraX, scratchBox[1] - cameraY, scratchBox[2], scratchBox[3], true);
            active.animation.draw(Engine.graphics, srcX, srcY, active.posX2 - cameraX, active.tileY - cameraY, 0, 0, 0);
            Engine.fillRect(Engine.graphics, 0, 0, screenWidth, screenHeight, true);
        }

    }

    /**
     * Drops the references to pooled kind 18 units so that the next pass starts counting from
     * zero.
     */
    private static void clearPending() {
        for (int i = 0; i < actorPoolCount; ++i) {
            unitPoolA[i] = null;
        }

        actorPoolCount = 0;
    }

    /**
     * Does the same for the pool of kind 7 and 20 units.
     */
    private static void clearActive() {
        for (int i = 0; i < actorCount; ++i) {
            unitPoolB[i] = null;
        }

        actorCount = 0;
    }

    /**
     * True only while the engine runs and the unit is in one of three states: kind 3 with actionId
     * 1003, kind 42 with status 2, or kind 29 with stats[10] equal to 1. runFrame skips such units
     * and rebuild updates them.
     */
    private boolean isGrounded() {
        if (!Engine.isRunning()) {
            return false;
        } else {
            if ((this.kind != 3 || this.actionId != 1003) && (this.kind != 42 || !this.hasStatus(2)) && (this.kind != 29 || this.stats[10] != 1)) {
                return false;
            }

            return true;
        }
    }

    /**
     * Updates only the layer-list units that isGrounded accepts, which are the ones runFrame
     * leaves out.
     */
    static void rebuild() {
        for (Unit unit = layerListHead; unit != null; unit = unit.linkedUnit) {
            if (unit.isGrounded()) {
                unit.update2();
            }
        }

    }

    /**
     * Updates the first cachedCount pooled units that are still of kind 5.
     */
    static void updateCachedUnits() {
        for (int i = 0; i < cachedCount; ++i) {
            Unit unit;
            if ((unit = unitPoolC[i]) != null && unit.kind == 5) {
                unit.update2();
            }
        }

    }

    /**
     * Each release unlinks the unit at the head of its list, so each loop ends once that list is
     * empty. The three lists are emptied in turn.
     */
    static void releaseAll() {
        while (unitListHead != null) {
            unitListHead.release(false);
        }

        while (layerListHead != null) {
            layerListHead.release(false);
        }

        while (listHead != null) {
            listHead.release(false);
        }

    }

    /**
     * Inserts after every unit with a lower sortKey and after those with the same sortKey and a
     * groupId no greater, so equal keys keep insertion order. For example, sortKeys 1, 3, 3 with
     * groupIds 5, 2, 7 and a new unit with sortKey 3 and groupId 4 place it between groupIds 2 and
     * 7.
     */
    private static void insertIntoUnitList(Unit unit) {
        Unit prev = null;
        Unit next;
        for (next = unitListHead; next != null && (unit.sortKey > next.sortKey || unit.sortKey == next.sortKey && unit.groupId >= next.groupId); next = next.nextUnit) {
            prev = next;
        }

        unit.prevUnit = prev;
        unit.nextUnit = next;
        if (prev == null) {
            unitListHead = unit;
        } else {
            prev.nextUnit = unit;
        }

        if (next != null) {
            next.prevUnit = unit;
        }

    }

    // Returns the number of units passed before the insertion point (counted in network mode only).
    private static int insertSorted(Unit unit) {
        Unit prev = null;
        Unit cur = layerListHead;
        int index = 0;

        // In network mode the order is layer, then posY, with special units compared 8192 lower.
        // For example, a special unit at posY 9000 compares as 808 and goes before an ordinary
        // unit at posY 1000 on the same layer. Otherwise the order is layer, then groupId, and
        // index stays 0.
        if (isNetworkMode()) {
            while (cur != null && (unit.layer > cur.layer || unit.layer == cur.layer && (isSpecialUnit(unit) ? unit.posY - 8192 : unit.posY) >= (isSpecialUnit(cur) ? cur.posY - 8192 : cur.posY))) {
                prev = cur;
                cur = cur.linkedUnit;
                index++;
            }
        } else {
            for (; cur != null && (unit.layer > cur.layer || unit.layer == cur.layer && unit.groupId >= cur.groupId); cur = cur.linkedUnit) {
                prev = cur;
            }
        }

        // Splices the unit between prev and cur; it becomes the new head when prev is null.
        unit.prevInList = prev;
        unit.linkedUnit = cur;
        if (prev == null) {
            layerListHead = unit;
        } else {
            prev.linkedUnit = unit;
        }

        if (cur != null) {
            cur.prevInList = unit;
        }

        return index;
    }

    /**
     * Re-sorts the layer list in place. Each unit that is out of order against either neighbour
     * is unlinked and reinserted with insertSorted, and the walk resumes at a point chosen from
     * where that unit moved.
     */
    private static void resortLayers() {
        Unit cur = layerListHead;
        int index = 0;

        while (cur != null) {
            Unit prev = cur.prevInList;
            int newIndex;
            if (isNetworkMode()) {
                if (cur.linkedUnit != null && (cur.layer > cur.linkedUnit.layer || cur.layer == cur.linkedUnit.layer && (isSpecialUnit(cur) ? cur.posY - 8192 : cur.posY) > (isSpecialUnit(cur.linkedUnit) ? cur.linkedUnit.posY - 8192 : cur.linkedUnit.posY)) || cur.prevInList != null && (cur.layer < cur.prevInList.layer || cur.layer == cur.prevInList.layer && (isSpecialUnit(cur) ? cur.posY - 8192 : cur.posY) < (isSpecialUnit(cur.prevInList) ? cur.prevInList.posY - 8192 : cur.prevInList.posY))) {
                    cur.unlinkChaser();
                    newIndex = insertSorted(cur);
                } else {
                    newIndex = -1;
                }
            } else if (cur.linkedUnit != null && (cur.layer > cur.linkedUnit.layer || cur.layer == cur.linkedUnit.layer && cur.groupId > cur.linkedUnit.groupId) || cur.prevInList != null && (cur.layer < cur.prevInList.layer || cur.layer == cur.prevInList.layer && cur.groupId < cur.prevInList.groupId)) {
                cur.unlinkChaser();
                newIndex = insertSorted(cur);
            } else {
                newIndex = -1;
            }

            if (newIndex < 0) {
                cur = cur.linkedUnit;
                index++;
                continue;
            }

            // The unit moved forward, so the walk resumes at the unit now after prev, which took
            // its old place, or at the head when prev is null.
            if (newIndex > index) {
                if (prev != null) {
                    cur = prev.linkedUnit;
                    continue;
                }
                cur = layerListHead;
                continue;
            }

            // Outside network mode newIndex is always 0, so the walk resumes from the reinserted
            // unit's new predecessor.
            if (!isNetworkMode() && newIndex == 0) {
                cur = cur.prevInList;
                continue;
            }

            // The unit moved backward in network mode, so the walk continues after it with index
            // set to match its new position. When newIndex equals index, the same unit is checked
            // again.
            if (newIndex < index) {
                cur = cur.linkedUnit;
                index = newIndex + 1;
            }
        }

    }

    /**
     * Applies the same neighbour check as resortLayers to the sortKey list; only a unit that is
     * out of order is unlinked and reinserted.
     */
    private static void reinsertUnit(Unit unit) {
        if (unit.nextUnit != null && (unit.sortKey > unit.nextUnit.sortKey || unit.sortKey == unit.nextUnit.sortKey && unit.groupId > unit.nextUnit.groupId) || unit.prevUnit != null && (unit.sortKey < unit.prevUnit.sortKey || unit.sortKey == unit.prevUnit.sortKey && unit.groupId < unit.prevUnit.groupId)) {
            unit.unlinkUnitList();
            insertIntoUnitList(unit);
        }

    }

    // Units of kind 25 in state 11 sort 8192 ahead of their real position.
    private static boolean isSpecialUnit(Unit unit) {
        if (unit.kind == 25 && unit.stats[11] == 11) {
            return true;
        }

        return false;
    }

    /**
     * Units of kinds 39 and 37, and kind 42 below layer 0, are unlinked from the listHead list.
     * All others are unlinked from both the sortKey list and the layer list.
     */
    final void release(boolean persist) {
        if (kind != 39 && kind != 37 && (kind != 42 || this.layer > -1)) {
            this.unlinkUnitList();
            this.unlinkChaser();
        } else {
            if (this.prevInList != null) {
                this.prevInList.linkedUnit = this.linkedUnit;
            } else {
                listHead = this.linkedUnit;
            }

            if (this.linkedUnit != null) {
                this.linkedUnit.prevInList = this.prevInList;
            }

            this.linkedUnit = null;
            this.prevInList = null;
        }

        this.clearFlags(8192);
        this.attackTarget = null;
        // A unit with flag 16384 frees its Engine.animator slot, whose index is the last element
        // of stats. Other units released with persist have their groupId appended to pathBuffer.
        if ((this.flags & 16384) != 0) {
            Engine.animator[this.stats[this.stats.length - 1]] = null;
        } else if (persist) {
            pathBuffer[globalCounter++] = (short) this.groupId;
        }

        // A kind 5 unit is taken out of the cached pool by shifting the later entries down one
        // place, and is also removed from the engine.
        if (kind == 5) {
            for (int i = 0; i < 20; ++i) {
                if (unitPoolC[i] == this) {
                    System.arraycopy(unitPoolC, i + 1, unitPoolC, i, 20 - (i + 1));
                    --cachedCount;
                    break;
                }
            }

            Engine.removeUnit(this);
        }
    }

    /**
     * Releases the unit with persist set, so its groupId is recorded in pathBuffer unless it has
     * flag 16384.
     */
    final void destroy() {
        this.release(true);
    }

    /**
     * Doubly linked unlink. The links are cleared afterwards so the unit can be inserted again.
     */
    private void unlinkUnitList() {
        if (this.prevUnit != null) {
            this.prevUnit.nextUnit = this.nextUnit;
        } else {
            unitListHead = this.nextUnit;
        }

        if (this.nextUnit != null) {
            this.nextUnit.prevUnit = this.prevUnit;
        }

        this.nextUnit = null;
        this.prevUnit = null;
    }

    private void unlinkChaser() {
        if (this.prevInList != null) {
            this.prevInList.linkedUnit = this.linkedUnit;
        } else {
            layerListHead = this.linkedUnit;
        }

        if (this.linkedUnit != null) {
            this.linkedUnit.prevInList = this.prevInList;
        }

        this.linkedUnit = null;
        this.prevInList = null;
    }

    /**
     * Linear search of the sortKey list in which the first match wins. A groupId of 0 or below
     * always gives null.
     */
    public static Unit findById(int groupId, boolean recursive) {
        Unit result = null;
        if (groupId > 0) {
            Unit cur = unitListHead;

            while (cur != null) {
                if (cur.groupId == groupId) {
                    result = cur;
                    break;
                }

                cur = cur.nextUnit;
            }
        }

        return result;
    }

    /**
     * Scans the first Engine.spriteCount entries of Engine.animator for one whose element 1 equals
     * groupId. Returns null when none matches or when groupId is 0 or below.
     */
    public static short[] findStats(int groupId) {
        if (groupId > 0) {
            for (int i = 0; i < Engine.spriteCount; ++i) {
                short[] entry;
                if ((entry = Engine.animator[i]) != null && entry[1] == groupId) {
                    return entry;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Finds the first frameTable row whose column 0 equals frameId and returns its entry in the
     * given column, or -1 when no row matches.
     */
    public static int lookupFrame(int column, int frameId) {
        for (int i = 0; i < frameTable.length; ++i) {
            if (frameTable[i][0] == frameId) {
                return frameTable[i][column];
            }
        }

        return -1;
    }

    /**
     * Stores the tile coordinates and derives pixel ones with Engine.toPixel. When an animator
     * exists, its draw point is moved into screen space by subtracting the camera position.
     */
    public final void setTilePos(int tileX, int tileY) {
        this.posX = tileX;
        this.posY = tileY;
        this.posX2 = Engine.toPixel(this.posX);
        this.tileY = Engine.toPixel(this.posY);
        if (this.animator != null) {
            this.animator.drawX = this.posX2 - cameraX;
            this.animator.drawY = this.tileY - cameraY;
        }

    }

    /**
     * Stores offsetX into attackTimer and offsetY into recoilX.
     */
    private void setOffset(int offsetX, int offsetY) {
        this.attackTimer = offsetX;
        this.recoilX = offsetY;
    }

    /**
     * Re-sorting happens only when the layer actually changes, because resortLayers walks the
     * whole layer list.
     */
    public final void setLayer(int layer) {
        if (layer != this.layer) {
            this.layer = layer;
            resortLayers();
        }
    }
}
