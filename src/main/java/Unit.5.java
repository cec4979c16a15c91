/*
 * Manages game units. Each Unit has a state and action pair and a frame table (bounds2) made of
 * seven-int entries. applyAction searches that table to choose the animation, action code,
 * velocity changes and flags for a new state. playFrame and loadFrameTable pass packed state and action
 * values into applyAction, which commits the entry, calls selectFrame to pick a frame id for
 * moveBy, then runs follow-ups for each kind. Static fields are shared by every unit: the pools,
 * the list of units overlapping the player, the camera offset and the player reference.
 */
import javax.microedition.lcdui.Image;

final class Unit implements GameConstants {

    public static Unit current = null;
    private static Unit[] unitPoolA = new Unit[20];
    private static Unit[] unitPoolB = new Unit[20];
    private static Unit[] unitPoolC = new Unit[20];
    private static int[][] slotRects = new int[10][4];
    public static int cursorX = 0, bonusTicks = 0;
    private static int[] scratchBox = new int[4];
    /**
     * Holds up to ten units whose box overlaps the player's bounds; activeCount is the next free
     * index and is reset by clearActiveList.
     */
    private static Unit[] activeList = new Unit[10];
    private static int activeCount = 0;
    static Image[] images = null;

    private static int frameIndex;
    public int stateFlags2;
    public int actionId;
    private int stateFlags, animId;
    private int[] bounds2;
    private int frameBase, actionCode, actionCounter;
    private static int lastState, lastAction;
    private int hitCount = 0, facing;
    public static long lastActionTime;
    private static boolean bobUp = true;

    private static byte mode;

    static int cameraX, cameraY;

    private static boolean deathFlag;
    private Unit nextUnit;


    int kind, posX, posY, posX2, tileY, velX, velY, flags;

    private short[] stats;
    int[] itemSlots;
    private int offsetX, offsetY;

    Sprite script;
    private Animation animation;
    static Unit player;
    private boolean autoFace = true;
    private Unit linkedUnit;
    private static Unit chainHead;

    private static int[] attackRect;
    /**
     * Indexed by itemSlots[3] for kind 3 during action 1001, so that value must stay within the
     * ten entries.
     */
    private static int[] frameLookup = {-1, 13, 6, 7, 0, 10, -1, 8, -1, 9};
    public int[] bounds;
    private int[] prevRect, attackBox, boundsRect, approachBounds;

    /**
     * Draws only when debug flag 1 is set, in world coordinates shifted by cameraX and cameraY.
     * Each rectangle is stored as left, top, right, bottom, so width is right minus left and
     * height is bottom minus top.
     */
    private void drawDebug() {
        if (Engine.isDebugFlag(1)) {
            Engine.gfx.setColor(0xffffff);
            if (bounds != null) {
                Engine.gfx.drawRect(bounds[0] - cameraX, bounds[1] - cameraY, bounds[2] - bounds[0], bounds[3] - bounds[1]);
            }
            Engine.gfx.setColor(0x00ff00);
            if (prevRect != null) {
                Engine.gfx.drawRect(prevRect[0] - cameraX, prevRect[1] - cameraY, prevRect[2] - prevRect[0], prevRect[3] - prevRect[1]);
            }
            if (approachBounds != null) {
                Engine.gfx.drawRect(approachBounds[0] - cameraX, approachBounds[1] - cameraY, approachBounds[2] - approachBounds[0], approachBounds[3] - approachBounds[1]);
            }
            if ((isNetworkMode() || (Engine.isEditMode())) && boundsRect != null) {
                Engine.gfx.setColor(0x00ffff);
                Engine.gfx.drawRect(boundsRect[0] - cameraX, boundsRect[1] - cameraY, boundsRect[2] - boundsRect[0], boundsRect[3] - boundsRect[1]);
                // Inner body, inset by a sixth on each side
                int[] box = new int[4];
                // A box 60 wide and 90 tall gives insets of 10 and 15 and a 40 by 60 inner
                // rectangle; integer division means boxes under 6 pixels get no inset.
                int insetX = (boundsRect[2] - boundsRect[0]) / 6;
                int insetY = (boundsRect[3] - boundsRect[1]) / 6;
                box[0] = boundsRect[0] + insetX;
                box[1] = boundsRect[1] + insetY;
                box[2] = boundsRect[2] - insetX;
                box[3] = boundsRect[3] - insetY;
                Engine.gfx.drawRect(box[0] - cameraX, box[1] - cameraY, box[2] - box[0], box[3] - box[1]);
            }
            Engine.gfx.setColor(0xff0000);
            if (attackRect != null && !Engine.isEditMode()) {
                Engine.gfx.drawRect(attackRect[0] - cameraX, attackRect[1] - cameraY, attackRect[2] - attackRect[0], attackRect[3] - attackRect[1]);
            }

            if (attackBox != null) {
                Engine.gfx.drawRect(attackBox[0] - cameraX, attackBox[1] - cameraY, attackBox[2] - attackBox[0], attackBox[3] - attackBox[1]);
            }

            // The arc is drawn only when both offsets are nonzero; offsetY is both its width and
            // height, and bounds must be set because its height is read without a check.
            if (offsetX != 0 && offsetY != 0) {
                Engine.gfx.setColor(0xffffff);
                Engine.gfx.drawArc(posX2 - cameraX - offsetX, tileY - (bounds[3] - bounds[1]) / 2 - cameraY - offsetX, offsetY, offsetY, 0, 360);
            }

            if ((flags & 8) != 0) {
                Engine.gfx.drawRect(boundsRect[0] - cameraX, boundsRect[1] - cameraY, boundsRect[2] - boundsRect[0], boundsRect[3] - boundsRect[1]);
            }

            // For kind 7 this draws a 30-high box centred on stats[2] with half-width
            // itemSlots[2], the span stats[8] to stats[9], and a 120 by 40 box on the side the
            // unit faces.
            if (kind == 7) {
                Engine.gfx.setColor(0x000000);
                if (hasFlag(1024)) {
                    Engine.gfx.drawRect(boundsRect[0] - cameraX, boundsRect[1] - cameraY, boundsRect[2] - boundsRect[0], boundsRect[3] - boundsRect[1]);
                } else {
                    Engine.gfx.drawRect(stats[2] - cameraX - itemSlots[2], tileY - cameraY - 30, itemSlots[2] << 1, 30);
                }

                Engine.gfx.setColor(0x00ffff);
                Engine.gfx.drawRect(stats[8] - cameraX, tileY - cameraY - 30, stats[9] - stats[8], 30);

                Engine.gfx.setColor(0xff0000);
                if (isFacingLeft()) {
                    Engine.gfx.drawRect(posX2 - cameraX - 120, tileY - cameraY - 40, 120, 40);
                } else {
                    Engine.gfx.drawRect(posX2 - cameraX, tileY - cameraY - 40, 120, 40);
                }

            }
        }
    }

    /**
     * Must run before a new round of addToActiveList calls, because that method only appends at
     * activeCount and never removes.
     */
    public static void clearActiveList() {
        activeCount = 0;
        for (int i = 0; i < activeList.length; i++) {
            activeList[i] = null;
        }
    }

    private void addToActiveList() {
        // A unit already in the list is skipped, so it appears at most once between clears.
        for (int i = 0; i < activeList.length; i++) {
            if (activeList[i] != null && activeList[i] == this) {
                return;
            }
        }

        // Builds the unit's world box in the shared scratchBox, treating it as left, top, width,
        // height before turning it into edges. fillBox runs only when bit 0x8000 of frameCount is
        // set; otherwise the box collapses to the point (posX2, tileY). For example, an offset of
        // (-8, -20) with size 16 by 20 at (100, 50) gives 92, 30, 108, 50.
        int animOffsetX = script.originX;
        int animOffsetY = script.originY;
        scratchBox[0] = 0;
        scratchBox[1] = 0;
        scratchBox[2] = 0;
        scratchBox[3] = 0;

        if ((animation.frameCount & 0x8000) != 0) {
            animation.fillBox(animOffsetX, animOffsetY, 1, scratchBox, flags);
        }

        scratchBox[0] = scratchBox[0] + posX2;
        scratchBox[1] = scratchBox[1] + tileY;
        scratchBox[2] = scratchBox[2] + scratchBox[0];
        scratchBox[3] = scratchBox[3] + scratchBox[1];

        if (Unit.boxesOverlap(player.bounds, scratchBox)) {
            activeList[activeCount++] = this;
        }
    }

    /**
     * Draws the same segment up to four times, each pass one pixel further down and right, in
     * colours c0 to c3. The pass at -1 is drawn only when d / h is at most 2, which covers any
     * upward segment since h is then negative; otherwise c0 colours the centre line. For (0,0) to
     * (30,40), h is 40, d is 50 and the ratio is 1, so all four passes draw. h and d are forced to
     * at least 1 so the division always has a nonzero divisor.
     */
    private static void drawBorderedLine(int x0, int y0, int x1, int y1, int c0, int c1, int c2, int c3) {
        int h = y1 - y0;
        int d = Engine.isqrt((y1 - y0) * (y1 - y0) + (x1 - x0) * (x1 - x0));
        if (h == 0) {
            h = 1;
        }
        if (d == 0) {
            d = 1;
        }
        Engine.gfx.setColor(c0);
        if (d / h <= 2) {
            Engine.drawSegment(Engine.gfx, x0 - cameraX - 1, y0 - cameraY - 1, x1 - cameraX - 1, y1 - cameraY - 1, true);
            Engine.gfx.setColor(c1);
        }

        Engine.drawSegment(Engine.gfx, x0 - cameraX, y0 - cameraY, x1 - cameraX, y1 - cameraY, true);

        Engine.gfx.setColor(c2);
        Engine.drawSegment(Engine.gfx, x0 - cameraX + 1, y0 - cameraY + 1, x1 - cameraX + 1, y1 - cameraY + 1, true);
        Engine.gfx.setColor(c3);
        Engine.drawSegment(Engine.gfx, x0 - cameraX + 2, y0 - cameraY + 2, x1 - cameraX + 2, y1 - cameraY + 2, true);
    }

    /**
     * Reads the status word from a frame entry. Bits 2 and 4 clear motion and bit 0x10 sets flag
     * 16, and each returns false to stop the change. Otherwise flag 32 follows bit 8 and true lets
     * applyAction continue. The checks run in order, so status 0x12 only clears motion.
     */
    private boolean handleStatusFlags(int status) {

        if ((status & 2) != 0) {
            clearMotion();
            return false;
        }
        if ((status & 4) != 0) {
            clearMotion();
            return false;
        }
        if ((status & 0x10) != 0) {
            setFlag(16);
            return false;
        }
        if ((status & 8) != 0) {
            setFlag(32);
        } else {
            flags &= ~0x20;
        }
        return true;
    }

    /**
     * Chooses a frame id and hands it to moveBy. When the top bit of code is set, its low 31 bits
     * are the id. Otherwise the id is field 2 of the current entry, replaced for several kind and
     * action pairs unless bit 2 of the entry's flags is set. frameBase must index a valid entry in
     * that case.
     */
    private void selectFrame(int code, boolean flag) {
        if (stateFlags2 == 43646976) {
            moveBy(0, 2);
            return;
        }
        int frameId;
        if ((code & 0x80000000) != 0) {
            // the high bit carries an explicit frame id
            frameId = (code & 0x7fffffff);
        } else {
            if ((bounds2[frameBase + 6] & 2) == 0) {
                frameId = bounds2[frameBase + 2];
                if (frameId == -86065491) {
                    return;
                }

                // For kind 7, except action 1018, the groups are tried in order: flag 1, then flag
                // 32, then stats[12] == 4 with flag 512, then flag 512 outside network mode. The
                // first group that matches decides, and unmatched actions keep the table's id.
                if (kind == 7 && actionId != 1018) {
                    if (hasFlag(1)) {
                        if (actionId == 1000) {
                            frameId = 27;
                        } else if (actionId == 1002) {
                            frameId = 35;
                        } else if (actionId == 1001) {
                            frameId = 29;
                        } else if (actionId == 1007) {
                            frameId = 30;
                        } else if (actionId == 1008) {
                            frameId = 31;
                        }
                    } else if (hasFlag(32)) {
                        if (actionId == 1058) {
                            frameId = 113;
                        }
                    } else if (stats[12] == 4 && hasFlag(512)) {
                        if (actionId == 1051) {
                            frameId = 92;
                        }
                        if (actionId == 1052) {
                            frameId = 95;
                        }
                    } else if (hasFlag(512) && actionId == 1001 && !isNetworkMode()) {
                        frameId = 9;
                    }
                } else {
                    if (kind == 25 && stats[11] == 7) {
                        // The id is offset by this unit's facing, so a table id of 40 with facing
                        // 2 becomes 42.
                        frameId += facing;
                    } else if (kind == 3 && actionId == 1001) {
                        frameId = frameLookup[itemSlots[3]];
                    } else if (kind == 18 && actionId == 1004) {
                        // Uses the player's facing, not this unit's.
                        if (player.facing == 2) {
                            frameId = 6;
                        } else if (player.facing == 0) {
                            frameId = 7;
                        } else if (player.facing == 3) {
                            frameId = 5;
                        } else if (player.facing == 1) {
                            frameId = 4;
                        }
                    } else if (kind == 18 && actionId == 1006) {
                        frameId = 73;
                    } else if (kind == 25 && stats[11] == 11 && hasFlag(64) && autoFace
                            && (frameId == 13 || frameId == 16 || frameId == 15 || frameId == 14)) {
                        // Only ids 13 to 16 are shifted, giving 17 to 20.
                        frameId += 4;
                    }
                }
            } else {
                frameId = bounds2[frameBase + 2];
            }
        }
        if (frameId == -86065491) {
            return;
        }
        // Subtracts 50, 80 or 110 depending on which refTable entry is the script's carrier;
        // loadFrameTable adds the same amounts when matching originX.
        if (script.carrier == Engine.refTable[13]) {
            frameId -= 50;
        } else if (script.carrier == Engine.refTable[25]) {
            frameId -= 80;
        } else if (script.carrier == Engine.refTable[44]) {
            frameId -= 110;
        }
        // The low 12 bits form the first argument, and the remaining bits with bits 1 and 2 set
        // form the second, so id 35 gives moveBy(35, 3).
        moveBy(frameId & 0xfff, frameId & ~0xfff | 2 | 1);
    }

    /**
     * Installs a new frame table and starts an entry by passing its field 0 to playFrame. With
     * option bit 1 set, it uses the first entry whose field 2 equals originX plus the carrier
     * offset. With bit 2 also set, a miss falls back to the first entry; without it, a miss
     * returns false but the table is still replaced. A null table returns false and leaves bounds2
     * null, and a fallback needs at least one entry.
     */
    private boolean loadFrameTable(int[] table, int option) {
        frameBase = -1;
        bounds2 = table;
        if (bounds2 == null) {
            return false;
        }
        if ((option & 1) != 0) {
            int frameCount = bounds2.length;
            int carryCompX = script.originX;

            if (script.carrier == Engine.refTable[13]) {
                carryCompX += 50;
            } else if (script.carrier == Engine.refTable[25]) {
                carryCompX += 80;
            } else if (script.carrier == Engine.refTable[44]) {
                carryCompX += 110;
            }

            for (int entry = 0; entry < frameCount; entry += 7) {
                if (bounds2[entry + 2] == carryCompX) {
                    playFrame(bounds2[entry], 0);

                    return true;
                }
            }
            if ((option & 2) != 0) {
                return playFrame(bounds2[0], 0);
            }
            return false;
        }
        return playFrame(bounds2[0], 0);
    }

    /**
     * Changes state without consulting the frame table. The hooks run while the old values are
     * still in place, then stateFlags keeps the old state plus action and frameBase is cleared so
     * no entry is current.
     */
    private void setPosition(int newState, int newAction) {
        beforeActionChange(newAction);
        onStateChange(newState, newAction);
        stateFlags = stateFlags2 + actionId;
        stateFlags2 = newState;
        actionId = newAction;
        frameBase = -1;
    }

    /**
     * Looks for the first entry whose key has the state in its high 16 bits and the action in its
     * low 12 bits; action 65535 matches any action. On a match it runs the hooks, commits the
     * entry, loads animId and actionCode, picks a frame, applies the entry's velocities and the
     * per-kind follow-ups, and returns true. It returns false when no entry matches.
     */
    public final boolean applyAction(int state, int action, int options) {
        lastState = state;
        lastAction = action;

        int prevState = stateFlags2;
        int prevAction = actionId;

        // -65536 keeps the current state
        if (state == -65536) {
            state = stateFlags2;
        }

        // reserved state: finish the unit
        if (state + action == 43778048) {
            finish(true);
            return true;
        }

        // This local shadows the field until the entry is committed below, so the hooks still see
        // the previous entry.
        int frameBase = -1;
        if (bounds2 != null) {
            int wanted = state;
            int actionFrame = action & 0xfff;
            int len = bounds2.length;

            if (state == -65536) {
                wanted = stateFlags2;
            }

            // find the entry for this state and action
            for (int entry = 0; entry < len; entry += 7) {
                if ((bounds2[entry] & ~0xffff) == wanted) {
                    if (action == 65535) {
                        frameBase = entry;
                    } else if ((bounds2[entry] & 0xfff) == actionFrame) {
                        frameBase = entry;
                    }
                }

                if (frameBase >= 0) {
                    break;
                }
            }
        }

        // no frame entry for this state
        if (frameBase < 0) {
            // Unless option bit 0x8000000 is set, the new state and action are recorded anyway,
            // with no animation and no current entry.
            if ((options & 0x8000000) == 0) {
                stateFlags = stateFlags2 + actionId;
                stateFlags2 = state;
                actionId = action;
                animId = -1;
                this.frameBase = -1;
            }

            return false;
        }

        // In this state, field 2 is a status word, and handleStatusFlags can end the change early
        // with true before anything is recorded.
        if (state == 43646976 && !handleStatusFlags(bounds2[frameBase + 2])) {
            return true;
        }

        // The hooks run only while bit 0x40000 of flags is clear. setFlag(262144), which is that
        // bit, is called before each hook and the bit is cleared after, so an applyAction nested
        // inside a hook skips them. beforeActionChange needs an entry to be current.
        if ((flags & 0x40000) == 0) {
            setFlag(262144);
            if (this.frameBase >= 0) {
                beforeActionChange(action);
            }
            flags &= ~0x40000;
        }

        if ((flags & 0x40000) == 0) {
            setFlag(262144);
            onStateChange(state, action);
            flags &= ~0x40000;
        }

        // stateFlags keeps the previous state plus action, which is what kind 2 later tests to see
        // where the unit came from.
        stateFlags = stateFlags2 + actionId;
        stateFlags2 = state;
        actionId = action;
        animId = bounds2[frameBase + 1];
        this.frameBase = frameBase;
        // An action code of -10008 permanently sets bit 0x800 in the shared table entry, and any
        // entry with that bit uses Engine.deathValue from then on.
        actionCode = bounds2[this.frameBase + 3];
        if (actionCode == -10008) {
            bounds2[frameBase + 6] |= 0x800;
        }

        if ((bounds2[frameBase + 6] & 0x800) != 0) {
            actionCode = Engine.deathValue;
        }

        // Must run after frameBase is committed, because selectFrame reads the current entry.
        selectFrame(options, true);

        int frameFlags;
        // Entry flag 0x40000 keeps actionCounter and hitCount running across the change; otherwise
        // both restart at zero.
        if (((frameFlags = bounds2[this.frameBase + 6]) & 0x40000) == 0) {
            actionCounter = 0;
            hitCount = 0;
        }

        // The old velocities are saved so entry flags 0x8000 and 0x10000 can add them back. Fields
        // 4 and 5 are skipped when they hold -86065491 or when option bit 0x20000000 or 0x10000000
        // is set, and the horizontal value is mirrored when facing left.
        int oldVelX = this.velX;
        int oldVelY = this.velY;
        if (bounds2[frameBase + 4] != -86065491 && (options & 0x20000000) == 0) {
            addVelX(bounds2[frameBase + 4]);
            if (isFacingLeft()) {
                addVelX(-this.velX);
            }
            if ((frameFlags & 0x8000) != 0) {
                addVelX(this.velX + oldVelX);
            }
        }

        if (bounds2[frameBase + 5] != -86065491 && (options & 0x10000000) == 0) {
            addVelY(bounds2[frameBase + 5]);
            if ((frameFlags & 0x10000) != 0) {
                this.velY += oldVelY;
            }
        }

        // In this state an action code of zero chains straight to animId.
        if (stateFlags2 == 43646976 && actionCode == 0) {
            playFrame(-1, 0);
            return true;
        }

        if ((frameFlags & 0x100) != 0) {
            // Flag 0x100 treats the code as a packed range, so 0x00050010 becomes
            // Engine.randomRange(5, 16).
            actionCode = Engine.randomRange(actionCode >> 16, actionCode & 0xffff);
        }
        // invert facing
        if ((options & 0x40000000) != 0) {
            setFacing(!isFacingLeft());
        }

        // These follow-ups act on the state already committed, and some call applyAction or moveBy
        // again, which can replace what was just set.
        int id;
        switch (kind) {
            case 2:
                if (stateFlags2 == 0x20000 && actionId == 102) {
                    // Arriving from action 109 of the same state adds kickVelY; flag 8 then adds
                    // the kick velocities and sets bobUp.
                    if (prevState == 0x20000 && prevAction == 109) {
                        addVelY(kickVelY);
                        addVelX(0);
                    }
                    if (hasFlag(8)) {
                        bobUp = true;
                        addVelY(-kickStrength << 12);
                        addVelX(kickVelX);
                    }
                    break;
                }
                // While linked to a kind 15 unit in action 1029, this unit switches to state
                // 0x10000, action 0, and is carried by the linked unit's velocity scaled by
                // Engine.scaleBase.
                if (stateFlags2 == 0x20000 && actionId == 105 && linkedUnit != null && linkedUnit.kind == 15 && linkedUnit.actionId == 1029) {
                    applyAction(0x10000, 0, 0);
                    posX += Engine.scale(linkedUnit.velX, Engine.scaleBase);
                    posY += Engine.scale(linkedUnit.velY, Engine.scaleBase);
                    break;
                }
                if (actionId == 2) {
                    // Frame 29 or 32 is chosen with even odds, with sound 39 or 25 to match.
                    id = Engine.randomRange(0, 100) < 50 ? 29 : 32;
                    Engine.playSfx(id == 29 ? 39 : 25);
                    moveBy(id, 2);
                    break;
                }
                // Fires only when coming from state 0x30000, action 5, while chainHead's stats[7]
                // is zero. With player flag 2 the unit is moved one bounds height, shifted left by
                // 8, beyond chainHead.posY and sendStop is called; otherwise it returns to state
                // 0x30000, action 0.
                if (stateFlags2 == 0x20000 && actionId == 104 && (stateFlags & 0xF0000) == 0x30000 && (stateFlags & 0xFFFF) == 5
                        && chainHead != null && chainHead.stats[7] == 0) {
                    if (player.hasFlag(2)) {
                        moveTo(posX, chainHead.posY + ((bounds[3] - bounds[1]) << 8));
                        sendStop();
                        break;
                    }
                    applyAction(0x30000, 0, 0);
                    break;
                }
                if (stateFlags2 == 0x30000 && actionId == 5 && chainHead != null && chainHead.stats[7] == 0) {
                    moveBy(66, 2);
                }
                break;
            case 9:
                // Kinds 9 and 25 derive the frame from stats[7]; for action 1051, stats[8] and
                // stats[9] shifted left by 8 supply the velocities.
                if (actionId == 1007) {
                    moveBy(stats[7] + 1, 2);
                }
                break;
            case 25:
                if (actionId == 1051) {
                    moveBy(stats[7] + 1, 0);
                    addVelX(stats[8] << 8);
                    addVelY(stats[9] << 8);
                    break;
                }
                if (actionId == 1053) {
                    moveBy(stats[7] + 3, 2);
                }
                break;
            default:
                break;
        }

        // An action code of -10007 chains to animId as soon as the change completes.
        if (actionCode == -10007) {
            playFrame(-1, 0);

            return true;
        }

        return true;

    }

    /**
     * Splits a packed value into the state (high 16 bits) and action (low 16 bits), so 0x00020066
     * asks for state 0x20000, action 102. -1 means the current animId, and if that is also -1 it
     * returns false without doing anything.
     */
    private boolean playFrame(int packed, int options) {
        if (packed == -1) {
            packed = animId;
        }
        if (packed != -1) {
            return applyAction(packed & ~0xffff, packed & 0xffff, options);
        } else {
            return false;
        }
    }
}
