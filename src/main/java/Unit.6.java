/*
 * Models one game entity and the static game state shared by all entities: input flags, progress
 * counters, camera position and save data. Units are chained through nextUnit from unitListHead.
 * handleEvent runs in three stages. First come reactions that apply only when this unit is the
 * player. Then comes a switch on kind that plays sounds, spawns tiles, moves the player or writes
 * the save record. Last, event 3002 clears the target and detaches the unit. onCommand reacts to a
 * new actionId. The remaining helpers adjust flag bits, velocities, timers and the mapping from
 * keys to direction codes.
 */
import javax.microedition.lcdui.Image;

/**
 * SPEED_UNIT and TURN_STEP are used unqualified and come from the GameConstants interface.
 */
final class Unit implements GameConstants {
    private static Unit[] activeUnits = new Unit[20];
    private static Unit[] queuedUnits = new Unit[20];
    private static Unit[] removedUnits = new Unit[20];
    private static int[][] rects = new int[10][4];
    public static boolean stageFlag;
    public static int stageValue;
    private static int[] scratchRect = new int[4];
    private static Unit[] hitUnits = new Unit[10];
    static Image[] images = null;
    private static int unitTotal;
    private static int[][] clipRects = new int[2][4];
    /** State */
    public int stateFlags2;
    /** Action id */
    public int actionId;

    // Key flags
    private static boolean upPressed;
    /**
     * Each key has a Pressed flag and a Held flag, and the input helpers test them as a pair, so
     * either one alone counts as active; clearInputFlags resets all twenty flags.
     */
    private static boolean firePressed;
    private static boolean upHeld;
    private static boolean fireHeld;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean softLeftPressed;
    private static boolean softRightPressed;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean downPressed;
    private static boolean jumpPressed;
    private static boolean downHeld;
    private static boolean jumpHeld;
    private static boolean attackHeld;
    private static boolean specialHeld;
    private static boolean attackPressed;
    private static boolean specialPressed;
    private static boolean starPressed;
    private static boolean hashPressed;

    /**
     * Only the player's value is saved, narrowed to one byte at save offset 42.
     */
    private int powerLevel;
    public static long lastTime;
    private static int[][] eventQueue = new int[100][5];
    private static int[] spawnDelays = {30, 30};
    /**
     * Set by handleEvent for kinds 7, 32 and 35. onCommand clears it only while it still points at
     * the unit that is leaving the matching action, so a newer holder is not wiped out.
     */
    private static Unit focusCache;
    private static int[] trackPoints;
    public static boolean suspended = false;
    private static Unit levelUnit = null;
    /**
     * For kinds 1 and 2, event 59 advances this unit's action by one and moves the player onto its
     * position.
     */
    static Unit cursorCache = null;
    private static byte resultCode = 0;
    private static int[] touchBox = new int[4];
    private static Unit pendingTarget;
    /**
     * Kept in tile units: handleEvent adds tile deltas from Engine.toTile to these values, and
     * kind 23 copies cameraY straight into tileY.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Chooses how applyMoveMode derives velY from velX.
     */
    private static int moveMode;

    // Unit id groups
    public static short deadSlotCount;
    /**
     * Saved in full as 400 shorts starting at save offset 49, with deadSlotCount stored just
     * before them at offset 47.
     */
    public static short[] deadSlots = new short[400];
    /**
     * Never exceeds 10. Once all ten recentKeys slots are full, each new checkpoint overwrites the
     * last slot instead of shifting the older entries.
     */
    public static int recordCount;
    public static short[] recentKeys = new short[10];

    /** Next unit in the list */
    private Unit nextUnit;
    /** Head of the list */
    private static Unit unitListHead;
    Unit owner;
    /** Unit kind */
    int kind;
    /** X position */
    int posX;
    /** Y position */
    int posY;
    /** X position in tiles */
    int posX2;
    /** Y position in tiles */
    int tileY;
    /** X velocity */
    int velX;
    /** Y velocity */
    int velY;
    /**
     * Both are reset to zero by setDeltaDir and set to plus or minus TURN_STEP only when the unit
     * is on a track.
     */
    private int deltaX;
    private int deltaY;
    /**
     * Kind 13 passes this value as the cooldown of the unit it spawns.
     */
    private int layer;
    /** State flags */
    int flags;
    /** Unit state data */
    private short[] stateData;
    /** Timers */
    int[] timers;
    /**
     * Zeroed by kind 21 when event 204 arrives.
     */
    private int countdown;
    /**
     * Written into the save record as the unit's key, pushed onto recentKeys at checkpoints, and
     * copied into a kind-7 unit's timers[7] by kind 9.
     */
    private int spawnId;
    /**
     * Counted down by tickCountdown using Engine.frameTime and never allowed below zero;
     * handleEvent loads it with values such as 200, 500, 1000 and 2000, or with values from
     * stateData.
     */
    private long timer;
    /**
     * Every kind-3 event that the switch handles resets this to zero.
     */
    private int idleCounter;
    /** Animation script */
    Sprite script;
    /** Animation */
    private Animation animator;
    /** Mark flags */
    private int markFlags;
    int selectionIndex = 0;
    /**
     * performAction drives this sprite with the same action as the script, but only for kind 21.
     */
    static Sprite sharedSprite;
    static Unit playerCache;
    static Unit companion;

    // Progress counters (written to the save)
    public static int levelNum;
    /**
     * These counters are written into the save header at the kind-27 checkpoint. Only levelNum (at
     * most 5 when raised through event 1001) and killCount (at most 99) are capped.
     */
    public static int killCount;
    public static int coinCount;
    public static int starCount;
    public static int deathCount;
    public static int partyCount;
    public static int recruitCount;
    public static int rescueCount;

    /** Attack target */
    public Unit attackTarget;
    /** Special unit */
    private Unit linkedUnit;
    /**
     * In state 0x30000, the player reads stateData[7] from this unit to decide whether to send a
     * stop.
     */
    private static Unit carriedUnit;
    /** Actions for the door numbers */
    private static int[] portals = {-1, 13, 6, 7, 0, 10, 11, 8, -1, 9};
    /** Collision box */
    public int[] bounds;
    /**
     * Indices 0 and 2 hold the two x edges and indices 1 and 3 the two y edges. Kind 13 spawns at
     * their midpoint, so edges 100 and 140 give 120.
     */
    private int[] rectBounds;

    /**
     * Always returns true. The player-only block runs only when this unit is the cached player,
     * the game is not in network mode and Engine is not busy; the per-kind switch and the final
     * 3002 check run for every unit.
     */
    private boolean handleEvent(int eventType, int eventId) {
        if (playerCache == this && !isNetworkMode() && !Engine.isBusy()) {
            // Either an 0x20000 event outside states 0x20000 and 0x30000, or an 0x20000 event in
            // state 0x20000 while in action 105. Either case makes the player leave what it is
            // doing: it waits when the linked unit is kind 4, and otherwise, when no banner is
            // shown, it stops if the linked unit still moves vertically or rewinds if not.
            if (stateFlags2 != 0x30000 && stateFlags2 != 0x20000 && eventType == 0x20000
                    || stateFlags2 == 0x20000 && actionId == 105 && eventType == 0x20000) {
                if (linkedUnit != null && linkedUnit.kind == 4) {
                    sendWait();
                    changeState(5);
                } else if (!hasBanner()) {
                    if (linkedUnit != null && linkedUnit.velY != 0) {
                        sendStop();
                    } else {
                        rewind();
                    }
                }
            }
            // While carrying, an 0x20000 event other than id 5 sends a stop, but only when the
            // carried unit's stateData[7] is zero.
            if (stateFlags2 == 0x30000 && carriedUnit != null && carriedUnit.stateData[7] == 0
                    && eventId != 5 && eventType == 0x20000) {
                sendStop();
            }
            if (stateFlags2 == 0x10000 && eventType == 0x40000) {
                rewind();
            }
            // Sends the companion to state 0x50000, action 202. This needs a banner, and the
            // companion must be neither in action 204 nor marked with 0x2000000, so a companion
            // already in that action is not restarted.
            if ((stateFlags2 == 0x20000 && eventType == 0x10000
                    || stateFlags2 == 0x20000 && eventType == 0x20000 && eventId == 105) && hasBanner()
                    && (companion.actionId != 204 && !companion.hasMarkFlag(0x2000000))) {
                companion.setStateAction(0x50000, 202);
            }
            // On every 0x20000 event, mark bit 0x1000000 is made to match whether the player is in
            // state 0x40000.
            if (eventType == 0x20000) {
                if (stateFlags2 == 0x40000) {
                    setMarkFlags(0x1000000);
                } else {
                    clearMarkFlags(0x1000000);
                }
            }
        }

        // The label lets the nested switch in case 7 leave this switch entirely with "break
        // events", while a plain break there falls through to the spawnTile call.
        events: switch (kind) {
            case 1:
                if (eventId == 59) {
                    cursorCache.performAction(cursorCache.stateData[7] + 1, 2);
                    // The tile offset is taken before the player moves: after setPosition the two
                    // positions match and the offset would be zero. With a cursor 3 tiles to the
                    // right, layers are redrawn at cameraX + 3.
                    int dx = Engine.toTile(cursorCache.posX - playerCache.posX);
                    int dy = Engine.toTile(cursorCache.posY - playerCache.posY);
                    if (levelUnit.stateData[10] == 1) {
                        renderLayers(cameraX + dx, cameraY + dy);
                    }
                    playerCache.setPosition(cursorCache.posX, cursorCache.posY);
                    Engine.updateCamera(1);
                }
                break;
            case 2:
                {
                    // Only eventId 59 gets past this test, since any other id breaks out, and none
                    // of the earlier clauses can hold for id 59. From here the body matches case
                    // 1.
                    if (eventType == 0x40000 && eventId == 20 && !isNetworkMode()
                            || eventType == 0x20000 && eventId == 109
                            || eventId == 57 && isOnGround() && kind == playerCache.kind || eventId != 59) {
                        break;
                    }
                    cursorCache.performAction(cursorCache.stateData[7] + 1, 2);
                    int dx = Engine.toTile(cursorCache.posX - playerCache.posX);
                    int dy = Engine.toTile(cursorCache.posY - playerCache.posY);
                    if (levelUnit.stateData[10] == 1) {
                        renderLayers(cameraX + dx, cameraY + dy);
                    }
                    playerCache.setPosition(cursorCache.posX, cursorCache.posY);
                    Engine.updateCamera(1);
                    break;
                }
            case 3:
                if (eventType == 0 && eventId == 1001) {
                    idleCounter = 0;
                    if (script.action == 6) {
                        // Action 6 raises levelNum by one up to 5, while action 7 below sets it
                        // straight to 5.
                        if (levelNum < 5) {
                            levelNum++;
                        }
                        Engine.playSound(27);
                    } else if (script.action == 7) {
                        levelNum = 5;
                        Engine.playSound(27);
                    } else if (script.action == 10) {
                        timer = 200L;
                        Engine.playSound(10);
                        deathCount++;
                    } else if (script.action == 9) {
                        Engine.playSound(26);
                        partyCount++;
                        recruitCount++;
                        Hud.showBar(18, 23, true);
                        // Updates HUD slots 21 to 23. Slots below the newest party member get
                        // animation 24, the newest gets 26 and the rest are hidden. With
                        // partyCount 2: slot 21 gets 24, slot 22 gets 26 and slot 23 is hidden. At
                        // a party of three, every slot moves to its slotX/slotY spot.
                        for (int slot = 0; slot < 3; slot++) {
                            if (slot < partyCount - 1) {
                                Hud.getSlot(slot + 21).setAnim(24, 1);
                            } else if (slot == partyCount - 1) {
                                Hud.getSlot(slot + 21).setAnim(26, 1);
                            } else {
                                Hud.setSlotVisible(slot + 21, false);
                            }
                            if (partyCount == 3) {
                                Hud.getSlot(slot + 21).moveTo(Hud.slotX[slot], Hud.slotY[slot]);
                            }
                        }
                        Hud.barTimer = 20;
                        Hud.hudVisible = false;
                    } else if (script.action == 8) {
                        Engine.playSound(26);
                        if (++killCount > 99) {
                            killCount = 99;
                        }
                        rescueCount++;
                    } else if (script.action == 13) {
                        // Action 13 marks the player with bit 16, then detaches the target (if
                        // there is one) and this unit itself.
                        playerCache.setMarkFlags(16);
                        if (attackTarget != null) {
                            attackTarget.detach(true);
                            attackTarget = null;
                        }
                        detach(true);
                        Engine.playSound(26);
                    }
                    // The cooldown of 150 applies after any event-1001 pickup, whichever action
                    // matched.
                    setCooldown(150);
                    // Record the matching door number
                    if (timers[3] <= 0) {
                        int portal;
                        // Linear search from index 1 for the portals entry equal to the current
                        // action. Entries of -1 never match a real action, so action 10 finds
                        // index 5 and timers[3] becomes 5. An action with no entry leaves portal
                        // at portals.length, and nothing is written. Because the search runs only
                        // while timers[3] <= 0, the first portal recorded is kept.
                        for (portal = 1; portal < portals.length && portals[portal] != script.action; portal++) {}
                        if (portal < portals.length) {
                            timers[3] = portal;
                        }
                    }
                    break;
                }
                if (eventType == 0 && eventId == 1004) {
                    idleCounter = 0;
                    playerCache.interact(4, this);
                    playerCache.setFacing(isFacingLeft());
                    Engine.playSound(26);
                    break;
                }
                if (eventType == 0 && eventId == 1003) {
                    // Event 1003 clears bit 0x20 on this unit and its target. Event 1005 sets the
                    // bit on both and pulls the target onto this unit's position.
                    flags &= ~0x20;
                    if (attackTarget != null) {
                        attackTarget.flags &= ~0x20;
                    }
                    break;
                }
                if (eventType == 0 && eventId == 1005) {
                    setFlags(32);
                    if (attackTarget != null) {
                        attackTarget.setFlags(32);
                        attackTarget.setPosition(posX, posY);
                    }
                    break;
                }
                if (eventType == 0 && eventId == 1002) {
                    Engine.playSound(26);
                }
                break;
            case 6:
                if (eventId == 1001) {
                    Hud.getSlot(10).setAnim(6, 1);
                }
                if (eventId == 1003) {
                    Engine.playSound(10);
                }
                break;
            case 7:
                {
                    // Ids that end in "break events" leave the outer switch at once. Only 1008 and
                    // 1050 use a plain break and reach spawnTile(stateData[14]).
                    switch (eventId) {
                        case 1001:
                            if (hasMarkFlag(512)) {
                                Engine.playSound(15);
                            }
                            break events;
                        case 1003:
                            if (eventType == 0x60000) {
                                focusCache = this;
                            }
                            break events;
                        case 1008:
                            Engine.showMenu(16, 7);
                            break;
                        case 1017:
                            selectionIndex = 0;
                            attackTarget.detach(true);
                            attackTarget = null;
                            break events;
                        case 1018:
                            detach(true);
                            break events;
                        case 1047:
                            Engine.playSound(21);
                            break events;
                        case 1049:
                            Engine.showMenu(18, 16);
                            break events;
                        case 1050:
                            break;
                        case 1058:
                            Engine.showMenu(13, 15);
                            break events;
                        case 1061:
                            Engine.playSound(9);
                            break events;
                        case 1066:
                            Engine.showMenu(13, 15);
                            break events;
                        default:
                            break events;
                    }
                    spawnTile(stateData[14]);
                    break;
                }
            case 9:
                {
                    // Only events 1007 and 1010 continue. The unit cached under id stateData[8]
                    // has its active flags cleared and gets a cooldown of 100 when not in network
                    // mode; if it is kind 7 it also receives this unit's spawnId in timers[7].
                    // After that, the tile in stateData[9] is spawned.
                    if (eventId != 1007 && eventId != 1010) {
                        break;
                    }
                    Unit entity;
                    if ((entity = getCachedUnit(stateData[8], false)) != null) {
                        entity.clearActiveFlags();
                        if (!isNetworkMode()) {
                            entity.setCooldown(100);
                        }
                        if (entity.kind == 7) {
                            entity.timers[7] = spawnId;
                        }
                    }
                    spawnTile(stateData[9]);
                    Engine.playSound(38);
                    break;
                }
            case 13:
                if (eventId == 1001) {
                    spawnTile(stateData[8]);
                    // The spawned kind-3 unit appears at the center of rectBounds; >> 1 halves the
                    // sum of each pair of edges.
                    spawnByKind(3, rectBounds[0] + rectBounds[2] >> 1, rectBounds[1] + rectBounds[3] >> 1)
                            .setCooldown(layer);
                    Engine.playSound(38);
                }
                break;
            case 15:
                if (eventId == 1006) {
                    timer = 1000L;
                    break;
                }
                if (eventId == 1004) {
                    timer = 1000L;
                    break;
                }
                if (eventId == 1003) {
                    clearMarkFlags(2);
                    break;
                }
                // Events 1022 and 1026 load the timer from stateData[14]; every other id has
                // already left this case.
                if (eventId != 1022 && eventId != 1026) {
                    break;
                }
                timer = stateData[14];
                break;
            case 17:
                if (eventId == 1003 && checkBounds(bounds)) {
                    Engine.playSound(38);
                }
                break;
            case 19:
                if (eventId == 1003) {
                    // The << 8 turns a tile count into sub-tile units, the same scale that posY =
                    // tileY << 8 uses, before multiplying by SPEED_UNIT.
                    setVelY(SPEED_UNIT * (stateData[9] << 8));
                    Engine.playSound(36);
                }
                if (eventId == 1006) {
                    Engine.playSound(36);
                }
                break;
            case 20:
                if (eventId == 1000) {
                    timer = stateData[11];
                    break;
                }
                if (eventId == 1004) {
                    detach(true);
                    break;
                }
                if (eventId == 1003) {
                    Engine.showMenu(13, 14);
                }
                break;
            case 21:
                if (eventId == 2) {
                    Engine.playEffect(25);
                }
                if (eventId == 202) {
                    timer = 500L;
                    break;
                }
                if (eventId == 0) {
                    // Event 0 clears bit 0, which isFacingLeft reads, so the unit ends up facing
                    // right.
                    if ((flags & 1) != 0) {
                        flags &= ~1;
                    }
                    break;
                }
                if (eventId == 204) {
                    countdown = 0;
                }
                break;
            case 22:
                if (eventId == 1013) {
                    spawnTile(stateData[8]);
                }
                break;
            case 23:
                if (eventId == 1002) {
                    Engine.playSound(31);
                    break;
                }
                if (eventId == 1001) {
                    // Snaps the unit to the camera's tile row and keeps posY in step with tileY,
                    // with 8 fractional bits: tileY 12 gives posY 3072.
                    tileY = cameraY;
                    posY = tileY << 8;
                    setCooldown(150);
                    Engine.playSound(37);
                }
                break;
            case 24:
                if (eventId == 1004 || eventId == 1003) {
                    Engine.playSound(17);
                }
                if (eventType == 0 && eventId == 1001) {
                    detach(true);
                }
                break;
            case 25:
                if (eventId == 1001 || eventId == 1015) {
                    // Masking with 0xffff reads the short as unsigned, so a stored -1 gives a
                    // timer of 65535 rather than a negative value.
                    timer = stateData[9] & 0xffff;
                } else if (eventId == 1002 || eventId == 1008 || eventId == 1016
                        || eventId == 1020 || eventId == 1026) {
                    Engine.playSound(12);
                } else if (eventId == 1003 || eventId == 1021 || eventId == 1027) {
                    Engine.playSound(11);
                }
                // Units with flag bit 4 set get a cooldown of 101 after any event, including ids
                // that the chain above ignores.
                if ((flags & 4) != 0) {
                    setCooldown(101);
                }
                break;
            case 27:
                {
                    // Save point: write the save data
                    if (eventId != 1001 && eventId != 1005) {
                        break;
                    }
                    // The saved respawn point defaults to this checkpoint's own tile. It is
                    // replaced by stateData[12] and [13] when either one is nonzero, so a target
                    // of exactly tile (0,0) cannot be chosen.
                    int saveX = posX2;
                    int saveY = tileY;
                    if (stateData[12] != 0 || stateData[13] != 0) {
                        saveX = stateData[12];
                        saveY = stateData[13];
                    }
                    // When the list is full, the count drops to 9 so that the write below lands in
                    // slot 9 and the count returns to 10.
                    if (recordCount >= 10) {
                        recordCount--;
                    }
                    recentKeys[recordCount++] = (short) spawnId;
                    // Header fields sit at fixed offsets from 11 to 46. Offsets 21 and 22 are
                    // not written here, and any reader has to use the same offsets and widths.
                    Engine.putByte(Engine.saveBuffer, 11, (byte) playerCache.kind);
                    Engine.putInt(Engine.saveBuffer, 12, playerCache.flags);
                    Engine.putInt(Engine.saveBuffer, 16, playerCache.markFlags);
                    Engine.putByte(Engine.saveBuffer, 20, (byte) levelNum);
                    Engine.putShort(Engine.saveBuffer, 23, (short) coinCount);
                    Engine.putShort(Engine.saveBuffer, 25, (short) starCount);
                    Engine.putShort(Engine.saveBuffer, 27, (short) deathCount);
                    Engine.putByte(Engine.saveBuffer, 29, (byte) Engine.stageIndex);
                    Engine.putByte(Engine.saveBuffer, 30, (byte) rescueCount);
                    Engine.putByte(Engine.saveBuffer, 31, (byte) partyCount);
                    Engine.putByte(Engine.saveBuffer, 32, (byte) recruitCount);
                    Engine.putByte(Engine.saveBuffer, 33, (byte) killCount);
                    // Positions are stored as tile << 8, the same scale as posX and posY, so a
                    // loader can assign them directly.
                    Engine.putInt(Engine.saveBuffer, 34, saveX << 8);
                    Engine.putInt(Engine.saveBuffer, 38, saveY << 8);
                    Engine.putByte(Engine.saveBuffer, 42, (byte) playerCache.powerLevel);
                    // -1 stands for no companion, so the loader can tell a missing companion apart
                    // from one whose flags are all clear.
                    Engine.putInt(Engine.saveBuffer, 43, companion == null ? -1 : companion.flags);
                    Engine.putShort(Engine.saveBuffer, 47, deadSlotCount);
                    // 400 slots of two bytes from offset 49 end at byte 848 (49 + 399 * 2 = 847,
                    // plus 2 bytes), which leaves 849 free for the unit count.
                    for (int slot = 0; slot < 400; slot++) {
                        Engine.putShort(Engine.saveBuffer, 49 + (slot << 1), deadSlots[slot]);
                    }
                    // Appends one variable-length record per saved unit, starting at 853. Units
                    // flagged 0x4000 and kinds whose saveMaskFor returns 0 are skipped. Each
                    // record holds a two-byte spawnId, followed by the fields selected by mask
                    // bits 2 (tile x and y), 4 (flags), 8 (mark flags) and 0x10 (state plus
                    // action). Mask 6, for example, gives 2 + 4 + 4 = 10 bytes.
                    Unit unit = unitListHead;
                    int count = 0;
                    int offset = 853;
                    for (; unit != null; unit = unit.nextUnit) {
                        int mask;
                        if ((unit.flags & 0x4000) == 0 && (mask = saveMaskFor(unit.kind)) != 0) {
                            Engine.putShort(Engine.saveBuffer, offset, (short) unit.spawnId);
                            offset += 2;
                            if ((mask & 2) != 0) {
                                Engine.putShort(Engine.saveBuffer, offset, (short) Engine.toTile(unit.posX));
                                offset += 2;
                                Engine.putShort(Engine.saveBuffer, offset, (short) Engine.toTile(unit.posY));
                                offset += 2;
                            }
                            if ((mask & 4) != 0) {
                                Engine.putInt(Engine.saveBuffer, offset, unit.flags);
                                offset += 4;
                            }
                            if ((mask & 8) != 0) {
                                // Only the low 16 bits of markFlags are kept, sign-extended to an
                                // int: 0x8001 is written as 0xFFFF8001, and bits from 0x10000 up
                                // are lost.
                                Engine.putInt(Engine.saveBuffer, offset, (int) (short) unit.markFlags);
                                offset += 4;
                            }
                            if ((mask & 0x10) != 0) {
                                Engine.putInt(Engine.saveBuffer, offset, unit.stateFlags2 + unit.actionId);
                                offset += 4;
                            }
                            count++;
                        }
                    }
                    // The count and end offset are known only once the walk is done, so they fill
                    // reserved slots 849 and 851 after the records.
                    Engine.putShort(Engine.saveBuffer, 849, (short) count);
                    Engine.putShort(Engine.saveBuffer, 851, (short) offset);
                    Engine.saveRecord("Mike", Engine.saveBuffer);
                    Engine.playSound(26);
                    break;
                }
            case 28:
                if (eventId == 1002) {
                    Engine.playSound(38);
                    break;
                }
                if (eventId == 3002) {
                    spawnTile(stateData[8]);
                    pendingTarget = null;
                }
                break;
            case 32:
                if (actionId == 1002 && eventId == 1000) {
                    timer = 2000L;
                    break;
                }
                if (eventId == 1004) {
                    Engine.playSound(31);
                    setFlags(0x100000);
                    attackTarget = null;
                    break;
                }
                if (eventId == 1002) {
                    focusCache = this;
                    break;
                }
                if (eventId == 1006) {
                    // Faces left exactly when the player's tile x is smaller than this unit's.
                    setFacing(playerCache.posX2 < posX2);
                }
                break;
            case 35:
                {
                    if (eventId == 1037) {
                        playerCache.interact(1, this);
                        setAnimTarget(-1, 0);
                        break;
                    }
                    // Only event 1008, or action 1050, reaches the menu-plus-spawn path at the
                    // bottom. Every other event is handled by one of the early exits.
                    if (eventId != 1008 && actionId != 1050) {
                        if (eventType == 0x60000 && eventId == 1003) {
                            focusCache = this;
                            break;
                        }
                        if (eventId == 1045) {
                            Engine.showMenu(16, 8);
                            break;
                        }
                        if (eventId == 1047 && Engine.isBusy()) {
                            Engine.playSound(36);
                        }
                        break;
                    }
                    Engine.showMenu(16, 8);
                    spawnTile(stateData[15]);
                    break;
                }
            default:
                break;
        }
        // This runs for every kind after the switch, so for kind 28, event 3002 first spawns a
        // tile and then also detaches the unit.
        if (eventId == 3002) {
            attackTarget = null;
            detach(true);
        }
        return true;
    }

    /**
     * Called with the action that was left. Its return value is always true. For kinds 1 and 2
     * arriving at action 59, it clears mark bit 2 on the player and the companion. It then moves
     * the companion to 0x80000/15 in network mode or 0x50000/200 otherwise, unless the companion
     * is in action 50 or previousAction already equals that target action.
     */
    private boolean onCommand(int previousAction) {
        switch (kind) {
            case 1:
            case 2:
                if (actionId == 59) {
                    playerCache.clearMarkFlags(2);
                    companion.clearMarkFlags(2);
                    if (companion.actionId != 50) {
                        if (isNetworkMode() && previousAction != 15) {
                            companion.setStateAction(0x80000, 15);
                            break;
                        }
                        if (!isNetworkMode() && previousAction != 200) {
                            companion.setStateAction(0x50000, 200);
                        }
                    }
                }
                break;
            case 7:
            case 35:
                // Releases focusCache only when this unit set it and is the one still held, which
                // matches the way handleEvent assigns it.
                if (stateFlags2 == 0x60000 && actionId == 1003 && focusCache == this) {
                    focusCache = null;
                }
                break;
            case 9:
                if (actionId == 1007) {
                    detach(true);
                }
                break;
            case 32:
                if (actionId == 1002 && focusCache == this) {
                    focusCache = null;
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void setAnimFlag(boolean value) {
        // Toggles bit 0x4000 on the animation the script is playing now, not on the script itself.
        Animation anim = script.current;
        if (value) {
            anim.flags |= 0x4000;
            return;
        }
        anim.flags &= ~0x4000;
    }

    // ==================== Flag bits ====================
    final void clearPendingFlags() {
        // Bits 0x1000 and 0x800 are used as a pair: this method moves a unit from 0x1000 to 0x800,
        // and clearActiveFlags does the reverse.
        flags &= ~0x1000;
        setFlags(2048);
    }

    final void clearActiveFlags() {
        flags &= ~0x800;
        setFlags(4096);
    }

    final boolean hasMarkFlag(int mask) {
        // True when any bit of mask is set, not only when all of them are.
        if ((markFlags & mask) != 0) {
            return true;
        }
        return false;
    }

    /** Sets state flags (bit mask) */
    final void setFlags(int mask) {
        flags |= mask;
    }

    /** Sets mark flags (bit mask) */
    final void setMarkFlags(int mask) {
        markFlags |= mask;
    }

    /** Clears mark flags (bit mask) */
    final void clearMarkFlags(int mask) {
        markFlags &= ~mask;
    }

    /** Whether the unit faces left (bit 0) */
    final boolean isFacingLeft() {
        if ((flags & 1) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isZero(int value) {
        if (value == 0) {
            return true;
        }
        return false;
    }

    /** Sets the unit to face left or right. */
    private void setFacing(boolean left) {
        // Returns early when the facing does not change, so Engine.screenDirty is raised only on a
        // real turn of the player.
        if (left == ((flags & 1) != 0)) {
            return;
        }
        if (left) {
            flags |= 1;
        } else {
            flags &= ~1;
        }
        if (this == playerCache) {
            Engine.screenDirty = true;
        }
    }

    /**
     * Sets the animation script to perform the given action
     *
     * @param action action id
     * @param mode   bit 0: restart first when it is the current action; bit 1: direction 1;
     *               bit 4: jump to the last frame
     */
    public final void performAction(int action, int mode) {
        // The direction passed to the script is -1 unless mode bit 1 is set. The cursor call with
        // mode 2 therefore plays forward, with direction 1, and does not restart. With bit 0 set
        // and the same action already running, setAction(-1) first forces the script to begin
        // again.
        int direction = -1;
        if ((mode & 2) != 0) {
            direction = 1;
        }
        if ((mode & 1) != 0 && script.action == action) {
            script.setAction(-1, direction);
        }
        script.setAction(action, direction);
        if (kind == 21) {
            sharedSprite.setAction(action, direction);
        }
        if ((mode & 0x10) != 0) {
            // Bit 0x10 jumps to the final frame, getCount() - 1, so the action is shown in its
            // finished pose.
            script.setFrame(script.getCount() - 1);
        }
    }

    private boolean isScriptDone() {
        // A unit without a script counts as done.
        if (script != null && !script.isDone()) {
            return false;
        }
        return true;
    }

    private boolean tickCountdown() {
        // Clamping keeps the timer at zero rather than negative, so the zero test below is
        // reliable: with 10 left and a 16 ms frame, the result is 0 and the method returns true.
        timer -= (long) Engine.frameTime;
        if (timer < 0L) {
            timer = 0L;
        }
        if (timer == 0L) {
            return true;
        }
        return false;
    }

    private void resetTimer(int val) {
        timer = 5000;
    }

    private int addTimer(int delta) {
        timer += delta;
        // The long timer is narrowed to an int for the return value, while the field keeps the
        // full value.
        return (int) timer;
    }

    // ==================== Velocity and motion ====================
    /** Resets the velocity to zero */
    public final void resetVelocity() {
        setVelX(0);
        setVelY(0);
    }

    /** Sets the X and Y velocity */
    private void setVelocity(int x, int y) {
        setVelX(x);
        setVelY(y);
    }

    /** Sets the X velocity, adding the linked unit's when it is of kind 17 */
    private void setVelX(int x) {
        // When the unit rides a kind-17 linked unit and is not in action 100 or 102, that unit's
        // velocity is added to the value passed in. The stored velX then includes the carrier's
        // motion.
        if (velX != x) {
            velX = x;
        }
        if (hasSpecialUnit() && actionId != 100 && actionId != 102 && linkedUnit != null
                && linkedUnit.kind == 17) {
            velX += linkedUnit.velX;
        }
    }

    /** Sets the Y velocity, adding the linked unit's when it is of kind 17 */
    private void setVelY(int y) {
        if (velY != y) {
            velY = y;
        }
        if (hasSpecialUnit() && actionId != 100 && actionId != 102 && linkedUnit != null
                && linkedUnit.kind == 17) {
            velY += linkedUnit.velY;
        }
    }

    /** When the two directions differ, sets deltaX/deltaY from the facing and the new direction */
    private void setDeltaDir(int direction, int currentDir) {
        deltaX = 0;
        deltaY = 0;
        // Equal directions leave both deltas at zero. A change of direction off a track also
        // leaves them at zero.
        if (direction == currentDir) {
            return;
        }
        if (isOnTrack()) {
            // The x step follows the facing: positive when facing right. The y step is positive
            // for any nonzero direction.
            deltaX = !isFacingLeft() ? TURN_STEP : -TURN_STEP;
            deltaY = direction != 0 ? TURN_STEP : -TURN_STEP;
        }
    }

    // ---- Helpers ----

    /** Subtracts step when dir is true, else adds it; the result stays within [-limit, limit] */
    private static int stepClamped(int val, int step, int limit, boolean dir) {
        // The result is limited only on the side the step moves toward. For example, val 5, step
        // 3, limit 6, dir false gives 8, which is clamped to 6.
        int result;
        if (dir) {
            if ((result = val - step) < -limit) {
                result = -limit;
            }
        } else if ((result = val + step) > limit) {
            result = limit;
        }
        return result;
    }

    /** Decays toward zero: adds step when dir is true, else subtracts it; never crosses 0 */
    private static int stepTowardZero(int val, int step, boolean dir) {
        // Clamping stops the value at zero when stepping would cross it: val -2, step 5, dir true
        // gives 3, which becomes 0.
        int result;
        if (dir) {
            if ((result = val + step) > 0) {
                result = 0;
            }
        } else if ((result = val - step) < 0) {
            result = 0;
        }
        return result;
    }

    /** Same as stepClamped */
    private static int stepBounded(int val, int step, int limit, boolean dir) {
        int result;
        if (dir) {
            if ((result = val - step) < -limit) {
                result = -limit;
            }
        } else if ((result = val + step) > limit) {
            result = limit;
        }
        return result;
    }

    /** Same as stepTowardZero */
    private static int stepToZeroBound(int val, int step, boolean dir) {
        int result;
        if (dir) {
            if ((result = val + step) > 0) {
                result = 0;
            }
        } else if ((result = val - step) < 0) {
            result = 0;
        }
        return result;
    }

    private static int scoreFor(int param) {
        // The score comes from Engine.lookupScore with the current Engine.scoreIndex, so the same
        // param can score differently when that index changes.
        return Engine.lookupScore(param, Engine.scoreIndex);
    }

    /** Derives the Y velocity from the X velocity by the movement mode */
    private void applyMoveMode() {
        // Modes 5 and 6 are 45-degree slopes (velY = velX or -velX), and modes 11 to 14 are half
        // slopes (velX 6 gives velY 3). Negative results are raised to zero, so a slope can push
        // the unit down but never up.
        if (moveMode == 5) {
            setVelocity(velX, velX);
            if (velY < 0) {
                setVelY(0);
            }
        } else if (moveMode == 6) {
            setVelX(velX);
            setVelY(-velX);
            if (velY < 0) {
                setVelY(0);
            }
        } else if (moveMode == 11 || moveMode == 12) {
            setVelX(velX);
            setVelY(velX >> 1);
            if (velY < 0) {
                setVelY(0);
            }
        } else if (moveMode == 13 || moveMode == 14) {
            setVelX(velX);
            setVelY(-(velX >> 1));
            if (velY < 0) {
                setVelY(0);
            }
        } else {
            // Modes 0 and -1 make velY half of velX without its sign, unless the player carries
            // something or has a link: velX -5 gives -5 >> 1 = -3 and then 3, because the
            // arithmetic shift rounds toward negative infinity.
            if ((moveMode == 0 || moveMode == -1)
                    && (!hasSpecialUnit() || playerCache.stateFlags2 != 0x30000)
                    && playerCache.linkedUnit == null) {
                setVelY(Math.abs(velX >> 1));
                return;
            }
            setVelX(velX);
            setVelY(0);
        }
    }

    /** Clears all key flags and calls Engine.resetEngine() */
    public static void clearInputFlags() {
        upPressed = false;
        firePressed = false;
        upHeld = false;
        fireHeld = false;
        softLeftPressed = false;
        softRightPressed = false;
        downPressed = false;
        jumpPressed = false;
        downHeld = false;
        jumpHeld = false;
        leftHeld = false;
        rightHeld = false;
        leftPressed = false;
        rightPressed = false;
        starPressed = false;
        hashPressed = false;
        attackHeld = false;
        specialHeld = false;
        attackPressed = false;
        specialPressed = false;
        // Engine.resetEngine is called after the flags are cleared, as part of the same reset.
        Engine.resetEngine();
    }

    /** Whether the key toward the facing is held */
    private boolean isPressingForward() {
        // Needs isAnimating to be true before any key counts, and it compares the held left/right
        // key with the facing bit.
        if (!isAnimating()) {
            return false;
        }
        boolean facingLeft = isFacingLeft();
        if (leftHeld && facingLeft || rightHeld && !facingLeft) {
            return true;
        }
        return false;
    }

    /** Whether the key away from the facing is held */
    private boolean isPressingBack() {
        if (!isAnimating()) {
            return false;
        }
        boolean facingLeft = isFacingLeft();
        if (leftHeld && !facingLeft || rightHeld && facingLeft) {
            return true;
        }
        return false;
    }

    /** Whether any action key is pressed */
    private static boolean anyActionHeld() {
        // True if fire, attack or special is either pressed or held.
        if (!firePressed && !fireHeld && !attackPressed && !attackHeld && !specialPressed && !specialHeld) {
            return false;
        }
        return true;
    }

    /** Maps the keys held now to a direction code (0..7); -1 when none is held */
    private static int activeDirCode() {
        // Keys are tested in a fixed priority order: jump, special, down, attack, fire, up, left,
        // right. So jump held together with fire gives 5, not 1.
        if (jumpPressed || jumpHeld) {
            return 5;
        }
        if (specialPressed || specialHeld) {
            return 7;
        }
        if (downPressed || downHeld) {
            return 4;
        }
        if (attackPressed || attackHeld) {
            return 6;
        }
        if (firePressed || fireHeld) {
            return 1;
        }
        if (upPressed || upHeld) {
            return 0;
        }
        if (leftPressed || leftHeld) {
            return 2;
        }
        if (rightPressed || rightHeld) {
            return 3;
        }
        return -1;
    }
}
