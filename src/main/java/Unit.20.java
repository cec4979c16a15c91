/**
 * Builds game units from short-array records: the kind, group id, x and y sit at fixed slots,
 * while the flags, ability mask, state and base-state slots are found per kind through indexOf,
 * and a missing slot leaves its default. spawnFromData picks an animation, looks up an invulnTimer
 * value and a layer for the kind in paired tables, runs a per-kind setup switch, computes motion
 * and hit box, and links the unit into an ordering. spawnTracked, spawnAt, spawnByType and
 * spawnByKind build or copy a record, give it a fresh id and flag bit 0x4000, and then hand it to
 * spawnFromData. Spawning some kinds also fills static fields such as player, companion,
 * playerUnit, cameraTarget2, focusTarget, focusActor, activeUnit and cursorSprite, so the order of
 * spawns decides which unit each of them ends up holding.
 */
final class Unit implements GameConstants {

    public static Unit current = null;
    private static Unit[] unitPoolA = new Unit[20];
    private static Unit[] unitPoolB = new Unit[20];
    private static Unit[] unitPoolC = new Unit[20];

    /**
     * Number of kind-5 units stored in unitPoolC; once it reaches 20, later kind-5 units are still
     * created but are no longer cached.
     */
    private static int cachedCount = 0;

    /**
     * Pairs of kind and layer: the first pair whose even entry matches the kind is passed to
     * setLayer, so kind 7 gets 100 and kind 79 gets 97. The flags-bit-4 and delay checks that come
     * later can still override it.
     */
    private static int[] layerTable = {1, 101, 2, 101, 21, 101, 7, 100, 11, 100, 79, 97, 4, 99, 31, 99, 24, 104, 29, 82, 23,
            102, 15, 81, 14, 81};
    /**
     * Pairs of kind and invulnTimer value, searched the same way, with 80 when no pair matches;
     * kind 4, for example, gets 102.
     */
    private static int[] invulnTimerTable = {1, 101, 2, 100, 4, 102, 80, 150, 17, 50, 15, 102, 78, 150, 23, 150};

    private static int[][] storedBoxes = new int[10][4];
    private static int[][] savedBoxes = new int[10][4];

    public static boolean combinedFlag;

    private static Unit[] activeList = new Unit[10];

    private static int[][] pairBoxes = new int[2][4];

    public int actionId;

    private static boolean upRightHeld;
    private static boolean holdToggle;
    private static boolean lockToggle;

    private int facing;

    public static long lastActionTime;

    private static int[][] effectTable = new int[100][5];

    /**
     * Both tables are indexed by Engine.guardHeld, and with two entries each they only cover the
     * values 0 and 1.
     */
    private static int[] baseTimes = { 30, 30 };
    private static int[] extraTimes = { 10, 10 };

    /**
     * Indexed by stats[12] for kind 7 without flag bit 4; all ten entries are 0, so moveBy
     * receives 0 for any stats[12] from 0 to 9.
     */
    private static int[] counterTable = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Indexed by the top four bits of data[7] during the kind-11 remap; with one entry, only a
     * value of 0 in those bits is in range.
     */
    private static int[] defaultTypes = {14};

    private static byte mode = 0;
    /**
     * Holds the most recent kind-36 unit spawned with stats[13] equal to 1.
     */
    public static Unit focusActor;

    /**
     * Kind-27 units compare their groupId against all ten entries to choose their starting action.
     */
    public static short[] idTable = new short[10];

    private int lifeCount;
    /**
     * Forward link of the list headed by listHead; prevInList is the backward link.
     */
    Unit nextInList;

    private Unit prevInList;

    /**
     * First unit of the list kept sorted for kinds 39 and 37, and for kind 42 with a negative
     * delay.
     */
    private static Unit listHead;

    int kind;
    int posX;
    int posY;
    int posX2;

    int tileY;

    private int delay;
    private int invulnTimer;
    int flags;

    /**
     * The record array itself, not a copy, so writes such as stats[8] += posX2 also change the
     * caller's record.
     */
    private short[] stats;
    /**
     * Ten per-unit slots whose meaning depends on the kind, for example a saved edge or position
     * in slots 4 and 5.
     */
    int[] timers;
    private int[][] bounceRects;
    private int cooldown4;
    private int groupId;
    private int frameIndex2;
    private long timer;
    Sprite animator;
    private Animation animation;
    private int abilityMask;
    int animSpeed = 0;

    /**
     * Set to the last kind-1 unit whose base state was not 0.
     */
    public static Unit playerUnit;
    public static Unit cameraTarget2;

    private static Unit focusTarget;

    static Sprite cursorSprite;
    /**
     * Reassigned by kinds 1, 2 and 21; the last spawn of any of them wins.
     */
    static Unit player;
    /**
     * Reassigned by kinds 1 and 2, with flag bit 4 deciding the role in the opposite way for each
     * kind.
     */
    static Unit companion;
    public static int levelNumber;

    /**
     * Links a unit to a partner unit: the helper that kinds 3 and 7 spawn, or the parent for the
     * children that kind 30 spawns.
     */
    public Unit attackTarget;

    /**
     * Created at most once by kind 21, because the null check stops any later kind-21 unit from
     * replacing it.
     */
    private static Unit activeUnit;
    public int[] bounds;
    private int[] boundsRect;

    /**
     * Scratch box shared by every unit; the kind-2 frame scan leaves in it the box of the frame
     * where the scan stopped.
     */
    private static int[] baseBox = new int[4];

    private int activationRange = 2;

    /**
     * Turns a record into a fully set-up unit and links it into an ordering. Common setup runs
     * first, then the kind-specific switch, then motion and hit box, then linking. The returned
     * unit keeps the passed array as its stats.
     */
    private static Unit spawnFromData(short[] data, int anim) {
        Unit result = new Unit();
        int flagsIdx;

        result.kind = data[0];
        result.groupId = data[1];
        result.posX2 = data[2];
        result.tileY = data[3];

        // A result of -1 means the kind's record has no such slot, so flags stays 0; the same
        // holds for the ability mask, state and base state below.
        if ((flagsIdx = indexOf(3, result.kind)) != -1) {
            result.flags = data[flagsIdx];
        }

        int abilityIdx;

        if ((abilityIdx = indexOf(4, result.kind)) != -1) {
            result.abilityMask = data[abilityIdx];
        }

        result.stats = data;
        // Grid coordinates are scaled by 256 to get pixel positions; an x of 10 becomes 2560.
        result.setPixelPos(result.posX2 << 8, result.tileY << 8);
        result.timers = new int[10];
        result.animation = null;

        int animId = -1;

        // A negative anim means the animation id comes from the record's state slot through
        // ImageTable.frameIds; otherwise the caller's id is used as given. It stays -1 when the
        // kind has no state slot.
        if (anim < 0) {
            int stateIdx;

            if ((stateIdx = indexOf(1, result.kind)) != -1) {
                short state = data[stateIdx];
                animId = ImageTable.frameIds[state];
            }
        } else {
            animId = anim;
        }

        // kind 11 type remapping
        if (result.kind == 11 && animId != 38) {
            // The top four bits of data[7] select the animation, and those bits are then cleared
            // so only the low 12 bits remain. For example, 0x0123 gives index 0, so animId becomes
            // 14 and data[7] stays 0x123. Animation 38 skips this step, which is what the kind-11
            // case later tests.
            int typeIdx = data[7] >> 12 & 0xF;
            animId = defaultTypes[typeIdx];
            data[7] &= (1 << 12) - 1;
        }

        // With animId still -1, animation stays null and no Sprite is created, so animator is null
        // too.
        if (animId != -1) {
            result.animation = Engine.animations[animId];
        }

        if (result.animation != null) {
            result.animator = new Sprite(result.animation, data[2], data[3]);
        }

        result.invulnTimer = 80;

        for (int i = 0; i < invulnTimerTable.length; i += 2) {
            if (result.kind == invulnTimerTable[i]) {
                result.invulnTimer = invulnTimerTable[i + 1];
                break;
            }
        }

        for (int i = 0; i < layerTable.length; i += 2) {
            if (result.kind == layerTable[i]) {
                result.setLayer(layerTable[i + 1]);
                break;
            }
        }
        
        short baseState = -1;
        int baseIdx;

        if ((baseIdx = indexOf(2, result.kind)) != -1) {
            baseState = result.stats[baseIdx];
        }

        // Each unit starts with the speed for the current guardHeld; several kinds overwrite it in
        // the switch below.
        result.animSpeed = baseTimes[Engine.guardHeld];
        result.setOffset(0, 0);

        // Flag bit 4 forces layer 101 over the table's value; otherwise layer 80 is applied only
        // while delay is 0.
        if ((result.flags & 4) != 0) {
            result.setLayer(101);
        } else if (result.delay == 0) {
            result.setLayer(80);
        }

        switch (result.kind) {
            case 42:
            case 0: {
                result.moveBy(baseState, 0);

                // A non-negative stats[6] overrides the layer. If stats[5] shares a bit with mask
                // 0, the layer becomes -2, and since that check comes second it wins.
                if (result.stats[6] >= 0) {
                    result.setLayer(result.stats[6]);
                }

                if ((result.stats[5] & Engine.getMask(0)) != 0L) {
                    result.setLayer(-2);
                }

                result.activationRange = 2;

                // Kinds 0, 5, 6, 27, 35, 81 and 82 get flag 1048576 only while a power-up is
                // active; kind 22 always gets it.
                if (Engine.hasPowerUp()) {
                    result.addFlags(1048576);
                }

                break;
            }

            case 1: {
                result.addFlags(256);
                result.moveBy(baseState, 2);

                // With base state 0 the unit is only positioned. Any other value makes it
                // playerUnit with its own bounce rectangles, and flag bit 4 then picks whether it
                // becomes player or companion.
                if (baseState == 0) {
                    result.setPosition(393216, 38);
                } else {
                    playerUnit = result;
                    levelNumber = 5;
                    result.bounceRects = new int[20][5];
                    result.setFrames(AnimationTable.carrier[1], 0);

                    if ((result.flags & 4) != 0) {
                        result.setPosition(393216, 0);
                        result.facing = 0;
                        player = result;
                    } else {
                        result.applyAction(327680, 200, 0);
                        companion = result;
                    }
                }

                break;
            }

            case 2: {
                cameraTarget2 = result;
                result.addFlags(256);

                // Temporarily faces right and steps through sequence 29 until a frame's box has
                // different left and right edges. The original facing is restored afterwards. If
                // the sequence has no frames, baseBox keeps whatever it held before.
                boolean wasFacingLeft = result.isFacingLeft();
                Unit self = result;

                self.setFacing(false);
                self.animator.setSequence(29, 1);

                // find the first frame whose box is not empty
                int count = self.animator.frameCount();

                for (int i = 0; i < count; i++) {
                    self.animation.readFrame(29, i, 1, baseBox, self.flags);

                    if (baseBox[0] != baseBox[2]) {
                        break;
                    }
                }

                self.setFacing(wasFacingLeft);

                result.moveBy(baseState, 2);
                result.bounceRects = new int[20][5];
                result.setFrames(AnimationTable.carrier[1], 0);

                // Flag bit 4 makes this kind the companion and no flag makes it the player, the
                // reverse of kind 1.
                if ((result.flags & 4) != 0) {
                    result.setPosition(524288, 15);
                    companion = result;
                    result.facing = 0;
                } else {
                    player = result;
                    result.applyAction(65536, 0, 0);
                }

                result.setOffset(160, 320);

                if (Engine.isHardMode()) {
                    result.addFlags(16);
                }

                break;
            }

            case 3: {
                result.setFrames(AnimationTable.carrier[3], 0);

                if (baseState == 11) {
                    result.applyAction(0, 1003, 0);
                }

                result.moveBy(baseState, 0);
                // Spawns a kind-12 helper at the same grid position and keeps it as attackTarget;
                // the helper's flags are 4 in network mode and 0 otherwise.
                result.attackTarget = spawnByType(12, 21, 1, result.posX2, result.tileY,
                    isNetworkMode() ? 4 : 0, 1);
                break;
            }

            case 4: {
                result.moveBy(baseState, 0);
                result.frameIndex2 = data[8];

                result.setFrames(AnimationTable.carrier[6], 0);

                // A value of 1 in data[8] starts action 1005 and raises activationRange from 2 to 10.
                if (data[8] == 1) {
                    result.applyAction(0, 1005, 0);
                    result.activationRange = 10;
                }

                break;
            }

            case 5: {
                result.setLayer(150);
                // This kind and several later ones take their base state from data[7] instead of
                // the record's base-state slot.
                result.moveBy(data[7], 0);
                result.applyMotion();

                if (Engine.hasPowerUp() && !result.hasState(8)) {
                    result.addFlags(1048576);
                }

                break;
            }

            case 6: {
                result.moveBy(baseState, 2);
                result.setFrames(AnimationTable.carrier[5], 1);

                if (Engine.hasPowerUp()) {
                    result.addFlags(1048576);
                }

                break;
            }

            case 7: {
                if ((result.flags & 4) == 0) {
                    // Without flag bit 4 the unit is set up as a moving unit and, when state bit
                    // 32 is set, gets a kind-12 helper if it has none. With the flag, it is only
                    // positioned and takes its facing from stats[15].
                    result.moveBy(counterTable[result.stats[12]], 2);
                    result.setFrames(AnimationTable.carrier[2], 1);

                    if (result.hasState(32)) {
                        result.applyAction(0, 1060, 0);

                        if (result.attackTarget == null) {
                            result.attackTarget = spawnByType(12, 40, 1,
                                result.posX2, result.tileY, result.flags, 1);
                        }
                    }
                } else {
                    result.moveBy(data[7], 0);
                    result.facing = result.stats[15];

                    if (result.stats[12] == 4) {
                        result.setPosition(393216, 1051);
                    } else {
                        result.setPosition(393216, 1000);
                    }
                }

                // timers[2] starts at 180 or 220 and is raised to the absolute value of stats[8]
                // or stats[9] when either is larger. For example, stats[8] = -300 without state
                // bit 1 gives 300.
                if (result.hasState(1)) {
                    result.timers[2] = 180;
                } else {
                    result.timers[2] = 220;
                }

                if (Math.abs(result.stats[8]) > result.timers[2]) {
                    result.timers[2] = Math.abs(result.stats[8]);
                }

                if (Math.abs(result.stats[9]) > result.timers[2]) {
                    result.timers[2] = Math.abs(result.stats[9]);
                }

                // Turns the two offsets into absolute x values by adding posX2, so posX2 100 and
                // stats[8] -300 give -200. Because stats is the caller's array, spawning again
                // from the same array would shift them a second time.
                result.stats[8] += result.posX2;
                result.stats[9] += result.posX2;

                result.timer = 2500L;

                if (result.stats[12] == 0 && (result.flags & 4) != 0) {
                    result.animSpeed = 30;
                }

                break;
            }

            case 8: {
                result.moveBy(baseState, 2);
                result.setFrames(AnimationTable.carrier[4], 0);
                break;
            }

            case 9: {
                result.moveBy(baseState, 2);
                result.setFrames(AnimationTable.carrier[7], 0);
                result.animSpeed = 1;
                break;
            }

            case 11: {
                // Only units that kept animation 38 through the remap above take the first branch,
                // with action 1002.
                if (result.animation.equals(Engine.animations[38])) {
                    result.moveBy(baseState, 1);
                    result.setFrames(AnimationTable.carrier[8], 0);
                    result.applyAction(0, 1002, 0);
                } else {
                    result.moveBy(baseState, 0);
                    result.setFrames(AnimationTable.carrier[8], 1);
                }

                break;
            }

            case 12: {
                // State bit 1 selects mode 0 for moveBy; otherwise the mode is 2.
                result.moveBy(baseState, result.hasState(1) ? 0 : 2);
                result.timers[0] = 255;
                break;
            }

            case 13: {
                result.setFrames(AnimationTable.carrier[9], 0);
                break;
            }

            case 14: {
                result.moveBy(baseState, 0);
                result.setFrames(AnimationTable.carrier[28], 1);
                result.stats[9] += result.posX2;
                result.stats[10] += result.posX2;
                break;
            }

            case 15: {
                result.moveBy(data[7], 2);
                result.setFrames(AnimationTable.carrier[10], 1);
                result.applyMotion();
                // Both slots start at the left bound when facing right and at the right bound when
                // facing left.
                result.timers[4] = !result.isFacingLeft() ? result.bounds[0] : result.bounds[2];
                result.timers[5] = !result.isFacingLeft() ? result.bounds[0] : result.bounds[2];

                // actionId is the value left by the earlier calls. Action 1022 takes its timer
                // from stats[13], and action 1027 saves its start point, offset upward by
                // stats[16], along with two starting values.
                if (result.actionId == 1022) {
                    result.timer = result.stats[13];
                } else if (result.actionId == 1027) {
                    result.timer = 30;
                    result.timers[6] = result.posX2;
                    result.timers[7] = result.tileY - result.stats[16];
                    result.timers[8] = 0;
                    result.timers[9] = -90;
                }

                break;
            }

            case 16: {
                result.moveBy(data[7], 0);
                result.actionId = 1003;
                break;
            }

            case 17: {
                result.moveBy(data[7], 0);
                result.setFrames(AnimationTable.carrier[11], 3);

                if (result.hasState(32)) {
                    result.setLayer(101);
                }

                // A value of 0 is normalised to -1, so only a nonzero stats[10] starts action
                // 1005.
                if (result.stats[10] == 0) {
                    result.stats[10] = -1;
                }

                if (result.stats[10] != -1) {
                    result.applyAction(0, 1005, 0);
                }

                break;
            }

            case 18: {
                result.moveBy(data[7], 0);
                result.setFrames(AnimationTable.carrier[12], 1);
                result.activationRange = 2;
                break;
            }

            case 19: {
                result.setLayer(result.stats[8]);
                result.moveBy(data[7], 0);
                result.setFrames(AnimationTable.carrier[14], 1);
                result.timer = result.stats[11];
                break;
            }

            case 20: {
                result.animSpeed = 1;

                if ((result.flags & 4) == 0) {
                    result.moveBy(data[7], 0);
                    result.setFrames(AnimationTable.carrier[13], 1);
                    result.timer = result.stats[9];

                    if (result.actionId == 1000) {
                        // Twice the extra time for the current guardHeld, so 20 with the shown
                        // table.
                        result.animSpeed = extraTimes[Engine.guardHeld] << 1;
                    }
                }

                break;
            }

            case 21: {
                focusTarget = result;
                player = result;

                cursorSprite = new Sprite();
                cursorSprite.setAnimation(Engine.animations[36]);

                result.addFlags(256);
                result.setFrames(AnimationTable.carrier[16], 0);
                result.setOffset(160, 320);

                // player was set to this unit just above, so the helper is placed from this unit's
                // coordinates and takes on its flags.
                if (activeUnit == null && Engine.getValue(Engine.valueTable, 29) != Engine.expectedValue) {
                    activeUnit = spawnByType(5, 6, 24, player.posX2, player.tileY, 0, 0);
                    activeUnit.addFlags(result.flags);
                    activeUnit.timer = 3000;
                }

                break;
            }

            case 22: {
                result.moveBy(baseState, 0);
                result.setFrames(AnimationTable.carrier[15], 3);

                // Base states 3 through 7, both included, start action 1000 and then run moveBy
                // again.
                if (baseState >= 3 && baseState <= 7) {
                    result.applyAction(0, 1000, 0);
                    result.moveBy(baseState, 0);
                }

                result.addFlags(1048576);
                break;
            }

            case 85: {
                result.addFlags(64);
                break;
            }

            case 24: {
                result.setFrames(AnimationTable.carrier[18], 0);
                result.setOffset(160, 320);
                result.timer = 5000;
                break;
            }

            case 25: {
                // Bit 16384 is the 0x4000 that spawnTracked always sets, so kind 25, like kind 30,
                // only runs this setup for records that did not pass through the spawn helpers.
                if ((result.flags & 16384) == 0) {
                    result.moveBy(baseState, 0);

                    if (result.hasState(128)) {
                        result.activationRange = 2;
                    } else {
                        result.addFlags(64);
                    }

                    result.setFrames(AnimationTable.carrier[19], 1);

                    if ((result.flags & 4) != 0) {
                        result.facing = result.stats[12];
                        result.setLayer(101);
                    } else if (result.actionId == 1004) {
                        result.setLayer(79);
                    }

                    if (result.actionId == 1009 || result.actionId == 1010) {
                        result.timer = result.stats[9];
                        result.timers[4] = result.posX;
                        result.timers[5] = result.posY;
                    }
                }

                break;
            }

            case 26: {
                result.moveBy(baseState, 2);
                result.setFrames(AnimationTable.carrier[20], 0);
                result.applyAction(0, 1003, 0);
                result.timer = 0;
                break;
            }

            case 27: {
                result.moveBy(data[7], 0);
                result.setFrames(AnimationTable.carrier[21], 1);

                if (Engine.hasPowerUp()) {
                    result.addFlags(1048576);
                }

                // The loop does not break, so a groupId listed in idTable more than once applies
                // the action once per match.
                for (int i = 0; i < 10; i++) {
                    if (result.groupId == idTable[i]) {
                        if (Engine.hasPowerUp()) {
                            result.applyAction(0, 1006, 0);
                        } else {
                            result.applyAction(0, 1002, 0);
                        }
                    }
                }

                break;
            }

            case 28: {
                result.moveBy(baseState, 0);
                result.setFrames(AnimationTable.carrier[23], 1);

                if (isNetworkMode()) {
                    result.setLayer(101);
                }

                break;
            }

            case 23: {
                result.setFrames(AnimationTable.carrier[17], 0);
                result.addFlags(64);
                break;
            }

            case 30: {
                // The children below are spawned through spawnByType, which sets 0x4000, so each
                // kind-30 child skips this branch and the spawning cannot recurse.
                if ((result.flags & 16384) == 0) {
                    result.actionId = 1000;
                    result.animSpeed = 0;
                    result.facing = 0;
                    result.addFlags(32);

                    result.computeHitBox();

                    // A quarter of the hit box width and a fifth of its height; a box 80 wide and
                    // 50 tall gives 20 and 10. computeHitBox must run first to fill boundsRect.
                    result.timers[0] = (result.boundsRect[2] - result.boundsRect[0]) / 4;
                    result.timers[1] = (result.boundsRect[3] - result.boundsRect[1]) / 5;

                    // For each of the stats[10] pairs, spawns a kind-30 child that points back to
                    // this unit, then a kind-5 unit that points to that child. The kind-5 units
                    // also land in unitPoolC while it has room.
                    for (int i = 0; i < result.stats[10]; i++) {
                        Unit spawned;
                        
                        spawned = spawnByType(
                            30, 4, 114, result.posX2, result.tileY, 0, 0);

                        spawned.addFlags(292);
                        spawned.actionId = 1005;
                        spawned.invulnTimer = result.invulnTimer + 1;
                        spawned.setLayer(101);
                        spawned.attackTarget = result;

                        Unit child;

                        child = spawnByType(5, 6, 22, 0, 0, 0, 0);
                        child.attackTarget = spawned;
                        child.addFlags(288);
                        child.actionId = 1000;
                    }
                }

                break;
            }

            case 31: {
                result.moveBy(data[7], 0);
                result.setFrames(AnimationTable.carrier[24], 1);
                break;
            }

            case 32: {
                result.animSpeed = 1;
                result.cooldown4 = 70;
                result.moveBy(data[7], 0);
                result.setFlags(2048);
                result.setFrames(AnimationTable.carrier[22], 1);
                result.setOffset(160, 320);
                break;
            }

            case 33: {
                result.moveBy(baseState, 0);

                // State bit 1 takes priority over state bit 4; with neither set, the unit gets
                // action 1000 and invulnTimer 102.
                if (result.hasState(1)) {
                    result.actionId = 1001;
                    result.invulnTimer = 101;

                    if (baseState == 1) {
                        result.addFlags(32);
                    }
                } else if (result.hasState(4)) {
                    result.actionId = 1002;
                } else {
                    result.actionId = 1000;
                    result.invulnTimer = 102;
                }

                result.activationRange = 2;
                break;
            }

            case 34: {
                if ((result.flags & 4) != 0) {
                    result.setLayer(101);

                    if (result.stats[8] == 1) {
                        result.animSpeed = 1;
                    }

                    result.setFrames(AnimationTable.carrier[25], 0);
                    result.moveBy(baseState, 1);
                }

                break;
            }

            case 35: {
                // Values 2 and 3 in stats[13] give a positioned unit with a timer from stats[9];
                // any other value sets lifeCount from stats[9] and a fixed timer of 1000.
                if (result.stats[13] == 2 || result.stats[13] == 3) {
                    result.moveBy(baseState, 0);
                    result.setPosition(393216, 1000);
                    result.animSpeed = 60;
                    result.timer = result.stats[9];
                    result.facing = result.stats[14];
                } else {
                    result.moveBy(baseState, 0);
                    result.setFrames(AnimationTable.carrier[26], 1);
                    result.lifeCount = result.stats[9];
                    result.timer = 1000;

                    if (Engine.hasPowerUp()) {
                        result.addFlags(1048576);
                    }
                }

                break;
            }

            case 36: {
                // Only stats[13] equal to 1 sets anything up, and that unit replaces any earlier
                // focusActor.
                if (result.stats[13] == 1) {
                    if (focusActor != null) {
                        focusActor = null;
                    }

                    result.animSpeed = 8;
                    result.moveBy(data[7], 1);
                    result.setFrames(AnimationTable.carrier[27], 1);
                    result.facing = result.stats[11];
                    focusActor = result;
                    result.timer = 2000;
                }

                break;
            }

            case 37: {
                result.setLayer(-1);
                break;
            }

            case 40: {
                result.moveBy(baseState, 0);
                // The facing is saved into timers[1] before setFacing(false) resets it, so that
                // information survives the reset.
                result.timers[0] = (result.stats[9] > 0) ? 1 : 0;
                result.timers[1] = result.isFacingLeft() ? 1 : 0;
                result.timers[2] = result.stats[8];
                result.setFacing(false);
                break;
            }

            case 38: {
                if ((result.flags & 4) != 0) {
                    result.setLayer(99);
                }

                // When stats[5] shares a bit with mask 6, that mask is written as the unit's
                // flags.
                if ((result.stats[5] & Engine.getMask(6)) != 0L) {
                    result.setFlags((int)Engine.getMask(6));
                }

                result.moveBy(baseState, 0);
                break;
            }

            case 79:
            case 80: {
                result.addFlags(256);
                break;
            }

            case 81: {
                if (Engine.hasPowerUp()) {
                    result.addFlags(1048576);
                }

                result.addFlags(64);
                break;
            }

            case 82: {
                if (Engine.hasPowerUp()) {
                    result.addFlags(1048576);
                }

                if (result.animation != null) {
                    result.moveBy(baseState, 0);
                }

                break;
            }

            default: {
                // Units without an animation or a base-state slot skip moveBy entirely.
                if (result.animation != null && baseState != -1) {
                    result.moveBy(baseState, 0);
                }

                break;
            }
        }

        // Runs after the switch for every kind, so the hit box reflects any position or frames set
        // in the switch.
        result.applyMotion();
        result.computeHitBox();

        Unit self = result;

        // These kinds go into the sorted list headed by listHead; all other units go through
        // linkUnit followed by computeOrder.
        if (result.kind == 39 || self.kind == 37 || (self.kind == 42 && self.delay <= -1)) {
            Unit node = self;
            Unit prev = null;
            Unit next = listHead;

            if (isNetworkMode()) {
                // sort by delay, then by posY
                while (next != null) {
                    // In network mode the list is ordered by delay, then by posY, with elevated
                    // units compared as if 8192 higher. The scan stops at the first unit with a
                    // larger delay, or the same delay and a strictly larger adjusted y. For
                    // example, two units with delay 5 and posY 1000 leave the new one after the
                    // existing one.
                    if (node.delay <= next.delay &&
                        (node.delay != next.delay || (isElevated(node) ? node.posY - 8192 : node.posY)
                            < (isElevated(next) ? next.posY - 8192 : next.posY))) {
                        break;
                    }

                    prev = next;
                    next = next.nextInList;
                }
            } else {
                // sort by delay, then by groupId
                while (next != null &&
                    (node.delay > next.delay ||
                        (node.delay == next.delay && node.groupId >= next.groupId))) {
                    // Off network, the order is by delay and then groupId, and moving past equal
                    // keys places a new unit after existing units with the same key.
                    prev = next;
                    next = next.nextInList;
                }
            }

            // insert between prev and next
            node.prevInList = prev;
            // Links the node both ways; a null prev means it goes in front of every unit, so it
            // becomes the new head.
            node.nextInList = next;

            if (prev == null) {
                listHead = node;
            } else {
                prev.nextInList = node;
            }

            if (next != null) {
                next.prevInList = node;
            }
        } else {
            linkUnit(self);
            computeOrder(self);
        }

        // data[0] is the kind, so only kind-5 units are cached, and only up to the 20 slots of the
        // pool.
        if (data[0] == 5) {
            if (cachedCount < 20) {
                unitPoolC[cachedCount++] = result;
            }
        }

        return result;
    }

    /**
     * Spawns from a copy one slot longer than stats, so the caller's array stays unchanged. The
     * copy gets a fresh id from Engine.nextId in slot 1, flag bit 0x4000 in its flags slot, and
     * Engine.specialHeld in the extra last slot. The kind must have a flags slot, because an index
     * of -1 would throw ArrayIndexOutOfBoundsException.
     */
    private static Unit spawnTracked(short[] stats, int anim) {
        short[] copy = new short[stats.length + 1];

        System.arraycopy(stats, 0, copy, 0, stats.length);

        copy[1] = Engine.nextId++;

        // set flag bit 14 (0x4000) in the flags field
        int flagsIdx = indexOf(3, copy[0]);
        copy[flagsIdx] = (short)(copy[flagsIdx] | 0x4000);

        // store Engine.specialHeld in the appended last field
        copy[copy.length - 1] = (short)Engine.specialHeld;

        return spawnFromData(copy, anim);
    }

    /**
     * Writes the position into the caller's array before copying, so the caller sees the new
     * position. An anim of -1 makes the animation come from the record's state slot.
     */
    private static Unit spawnAt(short[] stats, int posX2, int tileY) {
        stats[2] = (short)posX2;
        stats[3] = (short)tileY;

        return spawnTracked(stats, -1);
    }

    /**
     * The record length is 8 plus the kind's slot-5 lookup. baseState, flagBits and abilityBits go
     * to the base-state, flags and ability slots, slot 1 is later replaced by the new id, and the
     * flags also receive 0x4000.
     */
    private static Unit spawnByType(int type, int anim, int baseState, int posX2, int tileY, int flagBits, int abilityBits) {
        short[] stats = new short[8 + indexOf(5, type)];

        stats[0] = (short)type;
        stats[2] = (short)posX2;
        stats[3] = (short)tileY;
        stats[indexOf(2, type)] = (short)baseState;
        stats[indexOf(3, type)] = (short)flagBits;
        stats[indexOf(4, type)] = (short)abilityBits;

        return spawnTracked(stats, anim);
    }

    /**
     * Always spawns type 12 with animation 9, flags 0 and ability 0; the baseState argument only
     * fills the base-state slot.
     */
    private static Unit spawnByKind(int baseState, int posX2, int tileY) {
        return spawnByType(12, 9, baseState, posX2, tileY, 0, 0);
    }

}
