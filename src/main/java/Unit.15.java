/**
 * Runs per-frame behaviour for several unit types in a side-scrolling game: timed emitters that
 * fire projectiles, grabbing hooks, line paths the player can hang on or slide down, climbable
 * paths, moving platforms, and hazards the player can strike. Each unit keeps its position in 8.8
 * fixed point (posX, posY) and as integer pixels (posX2, tileY), with an edge rectangle in bounds.
 * Each routine picks its branch from actionId and reads its settings from stats. Much of the state
 * is static and shared by all units: player and companion, the unit list starting at listHead,
 * chainHead for the unit currently holding the player, and the camera position. The routines
 * change the player directly and move it between action groups through applyAction.
 */
final class Unit implements GameConstants {
    public static Unit current = null;
    private static Unit[] unitPoolA = new Unit[20];
    private static Unit[] unitPoolB = new Unit[20];
    private static Unit[] unitPoolC = new Unit[20];
    private static int[][] slotRects = new int[10][4];
    private static int[] tempRect = new int[4];
    private static Unit[] activeList = new Unit[10];
    private static int[][] pairRects = new int[2][4];
    public int stateFlags2;
    public int actionId;
    private int stateFlags;
    private int[] params;
    private static boolean restricted;
    private static boolean proximity;
    private static boolean upLeftHeld;
    private static boolean enabled;
    private int facing;
    public static long lastActionTime;
    private static int[] baseTimes = {30, 30};
    static Unit cachedUnit = null;
    private static boolean edgeSide = true;
    public static boolean paused = false;
    private static byte phase = 0;
    /**
     * Line segment as x1, y1, x2, y2 in pixels. It is filled by updateChaseTarget and updateFollow
     * just before crossesEdge. Every unit shares it, so its contents only hold within one call.
     */
    private static int[] scratch = new int[4];
    /**
     * Rectangle filled by tryLanding: this unit's bounds moved down by this frame's vertical
     * travel in pixels.
     */
    private static int[] landingBox = new int[4];
    static int cameraX;
    static int cameraY;
    static Unit focusUnit;
    /**
     * tileTop, tileBottom, tileLeft and tileRight hold the tiles next to the player for
     * updateAttached. A value of 2 on the side the player faces forces the player off, and
     * grabbing a platform resets all four to 4.
     */
    private static int tileTop;
    private static int tileBottom;
    private static int tileLeft;
    private static int tileRight;
    private Unit nextUnit;
    private static Unit anchor;
    Unit siblingUnit;
    static Unit listHead;
    int kind;
    int posX;
    int posY;
    int posX2;
    int tileY;
    int velX;
    int velY;
    int flags;
    /**
     * Per-unit settings. updateIdle reads index 10 as the attack pattern, 11 as the timing mode,
     * 12 as the period in milliseconds and 13 as the shot limit, where -1 means no limit.
     */
    private short[] stats;
    /**
     * Index 0 counts shots fired in updateIdle; updateAttack uses index 2 as a spawn counter and
     * index 3 as a hook type.
     */
    int[] timers;
    private long timer;
    private int idleTicks;
    Sprite animator;
    public static Unit playerUnit;
    static Unit player;
    static Unit companion;
    public Unit attackTarget;
    private Unit linkedUnit;
    /**
     * Unit the player is currently attached to through updateChaseTarget or updateFollow, or null
     * when there is none.
     */
    private static Unit chainHead;
    private static int[] dirTable = {-1, 13, 6, 7, 0, 10, 11, 8, -1, 9};
    /**
     * Pixel rectangle as left, top, right, bottom. The code takes the centre as (left + right) >>
     * 1 and the height as bottom - top.
     */
    public int[] bounds;
    private int[] prevRect;
    private static boolean debugEnabled = false;

    /**
     * Action 0 counts down and then arms the unit into action 1. Action 1 fires by the timing mode
     * in stats[11] until the shot count reaches stats[13], then sets flag 16777216. After that,
     * once no projectile is tracked, the unit either retires (flag 4) or releases itself.
     */
    private void updateIdle() {
        // Flag 4 stops the emitter for good; it is set below when a spent emitter that has flag 2
        // retires.
        if (hasFlag(4)) return;

        if (actionId == 0) {
            // Counts down from the timer's current value. Once the timer goes negative it is
            // reloaded with the period and the unit arms.
            timer -= Engine.frameMillis;
            if (timer < 0) {
                timer = stats[12];
                actionId = 1;
                return;
            }
        } else if (actionId == 1) {
            // Forgets a projectile flagged 8192, so it no longer holds back firing in the modes
            // that wait for the tracked unit.
            if (attackTarget != null && (attackTarget.flags & 8192) != 0) {
                attackTarget = null;
            }

            // A spent emitter waits until its last tracked projectile is gone before it retires or
            // releases.
            if ((flags & 16777216) != 0 && attackTarget == null) {
                if (hasFlag(2)) {
                    setFlag(4);
                    flags &= -16777217;
                    timers[0] = 0;
                } else {
                    release(true);
                }
                return;
            }

            boolean shouldAttack = false;
            // Mode 0 fires every period whatever the target. With a period of 1000 and 16 ms
            // frames, the timer passes 1000 on frame 63 (1008 ms). It is then reset to 0, so the
            // extra 8 ms is dropped.
            if (stats[11] == 0) {
                timer += Engine.frameMillis;
                if (timer > stats[12]) {
                    shouldAttack = true;
                    timer = 0;
                    timers[0]++;
                    // With a limit of 3, the spent flag is set on the frame of the third shot, and
                    // that shot still fires.
                    if (timers[0] >= stats[13] && stats[13] != -1) {
                        addFlag(16777216);
                    }
                }
            } else if (stats[11] == 2) {
                if (attackTarget == null) {
                    timer += Engine.frameMillis;
                    if (timer > stats[12]) {
                        shouldAttack = true;
                        timer = 0;
                        timers[0]++;
                        if (timers[0] >= stats[13] && stats[13] != -1) {
                            addFlag(16777216);
                        }
                    }
                } else {
                    timer = 0;
                }
            } else {
                // Any other mode fires at once on every frame in which no projectile is tracked.
                if (attackTarget == null) {
                    shouldAttack = true;
                    timers[0]++;
                    if (timers[0] >= stats[13] && stats[13] != -1) {
                        addFlag(16777216);
                    }
                }
            }

            if (shouldAttack) {
                if (stats[10] == 1) {
                    // The burst size comes from Engine.random(0, 5). Each unit is placed at a
                    // fixed offset from the camera, starting at the player's top edge, with each
                    // one 15 px below the one before.
                    int burst = Engine.random(0, 5);
                    int bx = cameraX + GameConstants.SPAWN_OFFSET_X;
                    int baseY = player.bounds[1];
                    for (int i = 0; i < burst; i++) {
                        Unit b = spawnByType(11, 4, 32, bx, baseY + i * 15, 0, 0);
                        b.setFacing(true);
                        b.applyAction(0, 1000, 0);
                    }
                } else if (stats[10] == 6) {
                    // The spawned unit becomes attackTarget, so modes other than 0 wait until it
                    // is gone.
                    Unit rock = spawnByType(28, 4, 116, posX2, tileY, 0, 0);
                    rock.moveBy(116, 0);
                    rock.addFlag(256);
                    rock.setAnimation(Assets.animations[23], 1);
                    attackTarget = rock;
                    Engine.playSound(37);
                }
                else if (stats[10] == 0) {
                    Unit carrier = spawnByType(7, 13, 6, posX2, tileY, 0, 2048);
                    carrier.stats[8] = (short) (posX2 - 100);
                    carrier.stats[9] = (short) (posX2 + 100);
                    carrier.stats[10] = 2000;
                    carrier.stats[11] = 2000;
                    carrier.setFacing(carrier.posY > player.posY);
                    carrier.setFlag(512);
                    carrier.timers[2] = GameConstants.SPAWN_OFFSET_X;
                    attackTarget = null;
                    carrier.stats[12] = stats[21];
                }
                else if (stats[10] == 2) {
                    Unit fireball = spawnByType(17, 11, 0, posX2, tileY, 0, 0);
                    // The pixel settings become 8.8 velocities through << 8, so stats[14] = 3
                    // gives 768.
                    fireball.setVelX(stats[14] << 8);
                    fireball.setVelY(stats[15] << 8);
                    fireball.addFlag(256);
                }
                else if (stats[10] == 3) {
                    // Facing 4 or 0 comes from this unit's flag 1. The missile is only tracked
                    // when this unit lacks flag 2.
                    Unit missile = spawnByType(25, Tables.spriteIds[stats[18]], stats[17], posX2, tileY, 0, 0);
                    missile.setLayer(101);
                    missile.facing = hasFlag(1) ? 4 : 0;
                    missile.addFlag(256);
                    missile.setFacing(isFacingLeft());
                    missile.stats[8] = stats[14];
                    missile.stats[9] = stats[15];
                    missile.stats[11] = 7;
                    missile.setAnimation(Assets.animations[19], 0);
                    missile.applyAction(0, 1050, 0);
                    missile.moveBy(stats[17], 2);
                    if (!hasFlag(2)) {
                        attackTarget = missile;
                    }
                }
                else if (stats[10] == 4) {
                    Unit proj = spawnByType(15, 39, stats[17], posX2, tileY, 0, 0);
                    proj.addFlag(256);
                    proj.setFlag(4096);
                    proj.setAnimation(Assets.animations[10], 1);
                    proj.stats[11] = stats[20];
                    // Each new projectile becomes the target and keeps the one before it as its
                    // own attackTarget, building a chain through attackTarget.
                    if (this.attackTarget != null) {
                        Unit old = this.attackTarget;
                        this.attackTarget = proj;
                        proj.attackTarget = old;
                    } else {
                        this.attackTarget = proj;
                    }
                }
            }
        } else {
            // Outside actions 0 and 1, the only work is clearing flag 128.
            flags &= -129;
        }
    }

    /**
     * Action 1000 pulls the carried unit along and switches to 1001 when it touches the player.
     * Actions 1001 and 1004 rise for 21 frames and then return home or release. Action 1002 homes
     * toward a point fixed to the camera at HOMING_SPEED.
     */
    private void updateAttack() {
        switch (actionId) {
            case 1000: {
                if (attackTarget != null) {
                    attackTarget.syncTo(posX, posY);
                }

                // In network mode the player's previous rectangle is tested instead of its current
                // bounds.
                int[] target = isNetworkMode() ? player.prevRect : player.bounds;
                if (!boxesOverlap(bounds, target) || noLivesLeft()) break;

                applyAction(0, 1001, 0);
                // Because + binds before >>, the spawn point is the centre of bounds.
                spawnByType(12, 21, 0, bounds[0] + bounds[2] >> 1, bounds[1] + bounds[3] >> 1, isNetworkMode() ? 4 : 0, 2);
                break;
            }
            case 1001:
            case 1004: {
                setVelY(BURST_VELOCITY);
                // Counts frames in the rising state; the code below only runs once the count
                // passes 20.
                idleTicks++;
                if (attackTarget != null) {
                    attackTarget.syncTo(posX, posY);
                }

                // A type-5 hook spawns up to 10 more hooks while touching; timers[2] counts them.
                if (timers[3] == 5 && isTouching() && timers[2] < 10) {
                    timer = 200;
                    Unit hook = spawnByType(6, 7, dirTable[4], posX2, bounds[1], 0, 0);
                    hook.applyAction(0, 1003, 0);
                    timers[2]++;
                }

                if (idleTicks <= 20) break;

                if (actionId == 1004) {
                    // The home position in stats[2] and stats[3] is in pixels and is turned into
                    // fixed point.
                    posX = stats[2] << 8;
                    posY = stats[3] << 8;
                    applyAction(0, 1005, 0);
                    break;
                }

                // A type-5 hook stays until all 10 of its spawns are out.
                if (timers[3] == 5 && timers[2] < 10) break;

                // The carried unit's own target is read before that unit is released.
                Unit heldUnit = null;
                if (attackTarget != null) {
                    heldUnit = attackTarget.attackTarget;
                }

                if (attackTarget != null && (attackTarget.flags & 8192) == 0) {
                    attackTarget.release(true);
                    attackTarget = null;
                }
                release(true);

                // Only hook types 7 and 9 save anything. Without flag 16384 this unit is saved;
                // otherwise the unit the carried unit was holding is saved.
                if (timers[3] != 7 && timers[3] != 9) break;

                if ((flags & 16384) == 0) {
                    saveUnit(this, true);
                    break;
                }

                if (heldUnit != null) {
                    saveUnit(heldUnit, false);
                    break;
                }
                break;
            }
            case 1002: {
                // The goal point is a camera-relative pixel offset; + binds before <<, so the
                // whole sum is turned into fixed point.
                int ax = (cameraX + TARGET_OFFSET_X << 8) - posX;
                int ay = (cameraY + 150 << 8) - posY;
                int adist = distanceApprox(ax, ay);
                // The unit arrives when it is closer than one frame of travel. Arrival sets player
                // flag 16 and removes both this unit and the unit it carries.
                if (adist < Engine.fixedMul(HOMING_SPEED, Engine.frameScale)) {
                    player.setFlag(16);
                    if (attackTarget != null) {
                        attackTarget.release(true);
                        attackTarget = null;
                    }
                    release(true);
                } else {
                    // Velocity is speed × component ÷ distance. If ax is twice ay, velX is twice
                    // velY, and their approximate length is HOMING_SPEED.
                    setVelX(Engine.fixedDiv(Engine.fixedMul(HOMING_SPEED, ax), adist));
                    setVelY(Engine.fixedDiv(Engine.fixedMul(HOMING_SPEED, ay), adist));
                }
                break;
            }
        }
    }

    /**
     * stats[6] names a partner unit found by findUnit, and the two ends form a line. A player in
     * action group 131072 who crosses that line is snapped onto it in group 196608: hanging when
     * stats[7] is 0, sliding otherwise.
     */
    private void updateChaseTarget() {
        if (stats[6] == -1) return;

        if (attackTarget == null) {
            attackTarget = findUnit(stats[6], false);
        }
        if (attackTarget == null) return;

        // Clears chainHead once the player has left the attached group.
        if (player.stateFlags2 != 196608 && chainHead == this) {
            chainHead = null;
        }

        // True when the player's x lies outside the span between the two ends. With this unit at
        // 100, the partner at 300 and the player at 350, escaped is true.
        boolean escaped = (posX < attackTarget.posX && (player.posX < posX || player.posX > attackTarget.posX))
                || (posX > attackTarget.posX && (player.posX > posX || player.posX < attackTarget.posX));

        // While attached, the only check is for escape. On escape the player is moved down by its
        // own height and set to action 102.
        if (chainHead == this) {
            if (escaped) {
                player.posY += player.bounds[3] - player.bounds[1] << 8;
                player.applyAction(131072, 102, 0);
                chainHead = null;
            }
            return;
        }

        scratch[0] = posX2;
        scratch[1] = tileY;
        scratch[2] = attackTarget.posX2;
        scratch[3] = attackTarget.tileY;
        // A flat segment is given a 3 px slope before the crossing test.
        if (scratch[1] == scratch[3]) scratch[3] += 3;

        // A grab needs lives left, the player inside the span, the line crossing the player's
        // rectangle, an airborne player in action 102, 103 or 104, and a tile value below 1 under
        // the player.
        if (noLivesLeft() || escaped || !crossesEdge(scratch, player.bounds)
                || player.stateFlags2 != 131072
                || getTile(player.posX2 / 40, player.tileY / 40 + 1) >= 1
                || (player.actionId != 103 && player.actionId != 104 && player.actionId != 102)) {
            return;
        }

        // height of the line between this unit and its target at the player's x
        int playerTargetY = posY == attackTarget.posY ? attackTarget.posY
                : Engine.fixedDiv(Engine.fixedMul(player.posX - posX, attackTarget.posY - posY), attackTarget.posX - posX) + posY;
        // Snaps only when the line is above the player's top edge or less than four frames of the
        // current fall below it.
        if (playerTargetY - (player.bounds[1] << 8) < Engine.fixedMul(player.velY, Engine.frameScale) << 2) {
            player.posY = playerTargetY;

            if (stats[7] == 0) {
                player.applyAction(196608, 0, 0);
            } else {
                player.applyAction(196608, 26, 0);
                // Slide speed follows the slope: vertical speed = SLIDE_SPEED × |dy| ÷ |dx|, so a
                // slope with dy half of dx gives half of SLIDE_SPEED.
                int scaledDy = Engine.fixedMul(Math.abs(posY - attackTarget.posY), SLIDE_SPEED);
                player.setVelY(Engine.fixedDiv(scaledDy, Math.abs(posX - attackTarget.posX)));
                // The sign of dx × dy picks the slide direction. A negative product faces the
                // player with setFacing(true) and moves it at negative x speed.
                if (Engine.fixedMul(posX - attackTarget.posX, posY - attackTarget.posY) < 0) {
                    player.setFacing(true);
                    player.setVelX(-SLIDE_SPEED);
                } else {
                    player.setFacing(false);
                    player.setVelX(SLIDE_SPEED);
                }
            }
            chainHead = this;
        }
    }

    /**
     * Treats the segment from this unit to the partner named by stats[6] as a path. The player
     * mounts it from group 131072, from action 34, or by a jump from group 65536, and this unit
     * becomes chainHead.
     */
    private void updateFollow() {
        if (stats[6] == -1) return;

        if (attackTarget == null) {
            attackTarget = findUnit(stats[6], false);
        }
        if (attackTarget == null) return;

        scratch[0] = posX2;
        scratch[1] = tileY;
        scratch[2] = attackTarget.posX2;
        scratch[3] = attackTarget.tileY;

        // The player leaves when lives run out, when the segment no longer crosses the player, or
        // when the tile under the player's bottom is above 1. Unless player flag 16 is set, the
        // player is given action 104 only when both enabled and upLeftHeld are false, and 102
        // otherwise.
        if (noLivesLeft() || !crossesEdge(scratch, player.bounds) || getTile(player.posX2 / 40, (player.bounds[3] + 1) / 40) > 1) {
            if (chainHead == this) {
                if ((player.flags & 16) == 0) {
                    if (!enabled && !upLeftHeld) {
                        player.applyAction(131072, 104, 0);
                    } else {
                        player.applyAction(131072, 102, 0);
                    }
                }
                chainHead = null;
                // Path type 2 also clears the attachment.
                if (stats[7] == 2) clearAttach();
            }
            return;
        }

        // follow type 4 does nothing while the player is within 120 pixels vertically
        if (stats[7] != 4 || Math.abs(scratch[3] - player.tileY) >= 120) {
            // Mounts a player who is standing still, or who is moving while behind this unit, as
            // long as the player's top is below the path's first end.
            if (player.stateFlags2 == 131072
                    && ((player.isBehindActor(this) && player.velX != 0) || player.velX == 0)
                    && player.bounds[1] > scratch[1]) {
                player.halt();
                player.posX = posX;

                if (stats[7] == 2 || stats[7] == 4) {
                    player.applyAction(196608, 27, 0);
                } else {
                    player.applyAction(196608, 32, 0);
                }
                chainHead = this;
            }
            else if (player.actionId == 34) {
                // From action 34, a player whose top is at or above the first end is stood on top:
                // its bottom lands at this unit's tileY.
                if (player.bounds[1] <= scratch[1]) {
                    player.halt();
                    player.tileY = tileY - (player.bounds[3] - player.bounds[1]);
                    player.posY = player.tileY << 8;
                    player.applyAction(196608, 36, 0);
                }
            } else if (player.bounds[1] < scratch[1] && canJump() && player.stateFlags2 == 65536) {
                player.applyAction(196608, 37, 0);
                if (player.posX2 > posX2) {
                    player.posX2 = posX2 + 1;
                } else {
                    player.posX2 = posX2 - 1;
                }
                chainHead = this;
                player.posX = player.posX2 << 8;
                player.setFacing(player.posX2 > posX2);
                rewind();
            }
        }
    }

    /**
     * Actions 1000 and 1004–1006 move the platform, steer it or use its skill, and keep a riding
     * player within reach or let a free player grab on. Action 1002 knocks an overlapping kind-17
     * unit. Action 1003 releases this unit once it is blocked.
     */
    private void updateAttached() {
        switch (actionId) {
            case 1000:
            case 1004:
            case 1005:
            case 1006:
                Unit target;
                moveBy(stats[7], 0);
                // While the player rides this unit outside group 393216, it only moves and does
                // nothing else this frame.
                if (player.linkedUnit == this && player.stateFlags2 != 393216) break;
                // stats[10] names a switch unit and stats[8] a waypoint. When the switch has flag
                // 1024, the unit heads for the waypoint's own stats[6] unit instead. Speed is that
                // unit's stats[8] << 8, using DEFAULT_SPEED when it is zero or negative.
                if (actionId == 1005) {
                    target = findUnit(stats[10], false);
                    if (target == null) return;
                    Unit waypoint = findUnit(stats[8], false);
                    if (waypoint == null) return;

                    if (target.hasFlag(1024)) {
                        Unit altWaypoint = findUnit(waypoint.stats[6], false);
                        if (altWaypoint == null) return;
                        int speed = altWaypoint.stats[8] << 8;
                        if (speed <= 0) speed = DEFAULT_SPEED;
                        steerTo(altWaypoint.posX, altWaypoint.posY, speed, Engine.fixedMul(speed, Engine.frameScale), animator.animId, altWaypoint);
                    } else {
                        int speed = waypoint.stats[8] << 8;
                        if (speed <= 0) speed = DEFAULT_SPEED;
                        steerTo(waypoint.posX, waypoint.posY, speed, Engine.fixedMul(speed, Engine.frameScale), animator.animId, waypoint);
                    }
                } else {
                    useSkill();
                }

                if (player.linkedUnit == this) {
                    boolean hardland = false;
                    int left = bounds[0];
                    int top = bounds[1];
                    int right = bounds[2];
                    int bottom = bounds[3];

                    // Facing 0 or 1 is checked on the vertical axis, 2 or 3 on the horizontal.
                    // With top 100 and bottom 200, a rider whose speed differs from the platform
                    // is kept between tileY 120 and 210.
                    if (player.facing != 2 && player.facing != 3) {
                        if (tileTop == 2 && player.facing != 0 || tileBottom == 2 && player.facing != 1) {
                            hardland = true;
                        } else if (player.velY != player.linkedUnit.velY) {
                            if (player.tileY > bottom + 10) {
                                player.tileY = bottom + 10;
                                hardland = true;
                            } else if (player.tileY < top + 20) {
                                player.tileY = top + 20;
                                hardland = true;
                            }
                        }
                    } else if (tileLeft != 2 && tileRight != 2) {
                        if (player.velX != player.linkedUnit.velX) {
                            // Horizontal riders are held within 20 px beyond either side: with
                            // left 50 and right 150, posX2 stays in 30..170.
                            if (player.posX2 > right + 20) {
                                player.posX2 = right + 20;
                                hardland = true;
                            } else if (player.posX2 < left - 20) {
                                player.posX2 = left - 20;
                                hardland = true;
                            }
                        }
                    } else {
                        hardland = true;
                    }

                    // A forced drop rebuilds fixed point from the clamped pixels and leaves the
                    // player targeting this unit.
                    if (hardland) {
                        player.reset();
                        player.posY = player.tileY << 8;
                        player.posX = player.posX2 << 8;
                        player.attackTarget = this;
                    }
                } else if (player.linkedUnit == null
                        && (player.animator.animId == 57 || player.animator.animId == 58 || player.animator.animId == 59)
                        && player.animator.animation.lookup(player.animator.animId, player.animator.frame) >= 0) {
                    player.applyMotion();
                    int[] hitRect = {player.prevRect[0], player.prevRect[1] - 2, player.prevRect[2], player.prevRect[3]};

                    int[] actorRect = {bounds[0], bounds[1], bounds[2], bounds[3] - 30};

                    if (boxesOverlap(hitRect, actorRect)) {
                        if (actionId == 1000) applyAction(0, 1001, 0);
                        player.setPosition(393216, 0);
                        player.linkedUnit = this;
                        player.attackTarget = null;
                        // Setting all four markers to 4 keeps the new rider from being forced off
                        // at once.
                        tileLeft = 4;
                        tileRight = 4;
                        tileTop = 4;
                        tileBottom = 4;
                        player.halt();
                    }
                }
                break;
            case 1002: {
                Unit other = listHead;
                target = null;

                // Walks the list through siblingUnit and takes the first other active (flag 4096)
                // kind-17 unit, not in action 1003, that overlaps this one.
                while (other != null) {
                    if ((other.flags & 4096) != 0 && other != this && other.kind == 17 && other.actionId != 1003) {
                        other.applyMotion();
                        if (boxesOverlap(other.bounds, bounds)) {
                            target = other;
                            break;
                        }
                    }
                    other = other.siblingUnit;
                }

                if (target != null) {
                    target.applyAction(0, 1003, 0);
                    target.halt();
                    // If the knocked unit was carrying the player, the player is unlinked and gets
                    // flag 8192.
                    if (target == player.linkedUnit) {
                        player.linkedUnit = null;
                        player.setFlag(8192);
                    }
                }
                break;
            }
            case 1003:
                if (isBlocked()) {
                    release(true);
                }
                break;
        }
    }

    /**
     * Moves this unit's bounds down by one frame of velY into landingBox and checks the player
     * against it. It returns true when the player lands on this unit or is carried by it, and mode
     * 1 also sets flag 2 and a 300 ms timer on landing.
     */
    private boolean tryLanding(int landingMode) {
        int travelY = Engine.toInt(Engine.fixedMul(velY, Engine.frameScale));
        landingBox[0] = bounds[0];
        landingBox[1] = bounds[1] + travelY;
        landingBox[2] = bounds[2];
        landingBox[3] = bounds[3] + travelY;

        if (player.linkedUnit == null && player.bounds[3] <= landingBox[3] && boxesOverlap(player.bounds, landingBox)) {
            // A player in actions 100–105 whose centre is outside the span hits the side, unless
            // this unit is in actions 1022–1026. It is pushed out by half of both widths: centre
            // 200, width 60, player width 20 gives 200 - 10 - 30 = 160.
            if (player.actionId >= 100 && player.actionId <= 105
                    && (player.posX2 < landingBox[0] || player.posX2 > landingBox[2])
                    && (actionId < 1022 || actionId > 1026)) {

                if (player.posX2 <= posX2 && player.velX > 0) {
                    player.posX2 = posX2 - (player.bounds[2] - player.bounds[0]) / 2 - (landingBox[2] - landingBox[0]) / 2;
                    if (player.velY > 0) player.setVelX(0);
                } else if (player.posX2 > posX2 && player.velX < 0) {
                    player.posX2 = posX2 + (player.bounds[2] - player.bounds[0]) / 2 + (landingBox[2] - landingBox[0]) / 2;
                    if (player.velY > 0) player.setVelX(0);
                }
                player.posX = player.posX2 << 8;
            } else if (player.velY >= 0 && Engine.toInt(player.bottomY) <= bounds[1]) {
                player.linkedUnit = this;
                player.tileY = landingBox[1];
                player.setVelY(0);
                player.posY = player.tileY << 8;

                if (landingMode == 1) {
                    setFlag(2);
                    timer = 300;
                }
                return true;
            }
        } else if (player.linkedUnit == this && actionId == 1029) {
            player.posX += Engine.fixedMul(velX, Engine.frameScale);
            player.posY += Engine.fixedMul(velY, Engine.frameScale);
            player.tileY = Engine.toInt(player.posY);
            companion.posX += Engine.fixedMul(velX, Engine.frameScale);
            companion.posY += Engine.fixedMul(velY, Engine.frameScale);
            companion.tileY = Engine.toInt(companion.posY);
        } else if (player.linkedUnit == this && actionId >= 1016
                && !(player.stateFlags2 == 131072 && (player.actionId == 100 || player.actionId == 102))) {
            player.tileY = landingBox[1];
            player.posY = player.tileY << 8;
            player.posX += Engine.fixedMul(velX, Engine.frameScale);
            if ((companion.flags & 16) == 0
                    && companion.animator.animId != 12
                    && companion.animator.animId != 13
                    && companion.animator.animId != 14
                    && companion.animator.animId != 12
                    && companion.animator.animId != 13
                    && companion.animator.animId != 14) {
                companion.tileY = landingBox[1];
                companion.posY = player.tileY << 8;
                companion.posX += Engine.fixedMul(velX, Engine.frameScale);
            }
            return true;
        }
        return false;
    }

    /**
     * Handles contact between the player and a hazard unit in actions 1001, 1003 or 1005. Player
     * strikes move the unit to 1004 or 1006, a ridden kind-4 unit sends it to 1002, and the
     * knocked states release once blocked.
     */
    private void updateInteraction() {
        // Runs only when this unit's flag 4 matches the network mode, so each unit is handled in
        // just one mode.
        if ((flags & 4) != 0 != isNetworkMode()) return;

        if (actionId == 1001 || actionId == 1003 || actionId == 1005) {
            // Collides only when the player lacks flag 128 and its tileY is at or below this
            // unit's vertical middle.
            if (!player.hasFlag(128) && player.tileY >= (bounds[1] + bounds[3]) >> 1) {
                collideWithActor(player);
            }
            // A playerUnit in group 327680 targets this unit while they overlap, and the target is
            // dropped once they no longer do.
            if (playerUnit.stateFlags2 == 327680 && boxesOverlap(playerUnit.bounds, bounds)) {
                playerUnit.attackTarget = this;
            } else if (playerUnit.stateFlags2 == 327680 && playerUnit.attackTarget == this) {
                playerUnit.attackTarget = null;
            }

            carryActor(player);
            tryCounter(player);
            if (player.hasFlag(128) && tryAttack(player)) return;

            // A unit with flag 8192 can be struck when the player's attackBox overlaps it and the
            // facing value matches its side: 2 when it is left, 3 right, 0 above, 1 below.
            if (hasFlag(8192)) {
                boolean playerFacing = false;
                if (boxesOverlap(player.attackBox, bounds)) {
                    if ((posX < player.posX && player.facing == 2)
                            || (posX > player.posX && player.facing == 3)
                            || (posY < player.posY && player.facing == 0)
                            || (posY > player.posY && player.facing == 1)) {
                        playerFacing = true;
                    }
                }
                if (playerFacing) {
                    // The strike counts only for a falling player showing animation 106 adjusted
                    // for its facing.
                    if (player.isFalling() && player.animator.animId == adjustFrame(106, player.facing)) {
                        Engine.playSound(38);
                        if (actionId == 1005) {
                            applyAction(0, 1006, 0);
                        } else {
                            applyAction(0, 1004, 0);
                        }
                    }
                }
            }

            if (player.linkedUnit != null && player.linkedUnit.kind == 4 && boxesOverlap(player.linkedUnit.bounds, bounds)) {
                Engine.playSound(38);
                applyAction(0, 1002, 0);
            }
        } else if ((actionId == 1002 || actionId == 1004 || actionId == 1006) && isBlocked()) {
            release(true);
        }
    }

}
