/**
 * Game entity that lives in a singly linked list headed by firstUnit and chained through next,
 * with the player, partner, camera, score and scene flags shared as static fields. Each unit's
 * behaviour is set by its type and its params array. updateWaiting drives a walker through states
 * 1000 to 1005: it waits, follows waypoint links or random type-36 spots, chases type-82 units and
 * reacts to the player. updateTransitions reads a trigger condition from params[8] and, once it
 * fires, applies the effect in params[9], such as running a script, waking or hiding other units
 * or toggling the HUD, and then usually destroys itself. updateMovement runs a pickup that rests
 * or bounces, homes in on the player, flies to a fixed screen point, and then adds to coins and
 * lives.
 */
final class Unit implements GameConstants
{

    private static Unit[] spawnQueue = new Unit[20];
    private static Unit[] removeQueue = new Unit[20];
    private static Unit[] drawQueue = new Unit[20];
    private static int[][] hitBoxes = new int[10][4];
    private static int[][] attackBoxes = new int[10][4];
    public static int unitCount;
    private static int[] tempRect = new int[4];
    private static Unit[] nearbyUnits = new Unit[10];
    private static int[][] clipRects = new int[2][4];
    public int action;
    public int state;
    private int[] extraData;
    private static boolean eventFinished;
    private static boolean sceneActive;
    private static boolean eventSkipped;
    private static boolean sceneLocked;
    private static boolean talkFinished;
    private static boolean scenePaused;
    private static boolean cutsceneFinished;
    private int direction;
    public static long gameTime;
    static Unit lastUnit = null;
    private static int[] startFrames = {
        14
    };
    private static boolean fastCollect = true;
    public static boolean itemCarried = false;
    /**
     * Counts pickups handed over under condition 12; its value (1, 2 or 3) picks which params slot
     * supplies the script to run.
     */
    private static byte itemsDelivered = 0;
    /**
     * The unit destroyed and cleared when a carried item is delivered under condition 12.
     */
    private static Unit carriedItem;
    public static Unit guide;
    private static Unit chaseTarget;
    private static Unit enemy;
    static int cameraX;
    static int cameraY;
    public static int[] viewRect = new int[4];
    static int[] screenRect = new int[4];
    /**
     * Read by condition 13, which fires only while it is at most 10, and reset through
     * resetCountdown(3) whenever a walking unit sees it at zero.
     */
    private static int countdown;
    /**
     * Only meaningful right after player.checkGround(), which condition 1 calls before reading it.
     */
    private static boolean standingOnGround;
    private static Hud hud;
    private Unit next;
    private static Unit firstUnit;
    int type;
    /**
     * Positions are fixed point with 8 fraction bits: screen coordinates are shifted left by 8
     * before being stored here.
     */
    int posX;
    int posY;
    int screenX;
    int screenY;
    int velX;
    int velY;
    int flags;
    /**
     * Per-unit configuration; in triggers, [8] is the condition, [9] the effect, [10] a mode, and
     * [11] to [14] unit ids or script ids.
     */
    private short[] params;
    int[] origin;
    private long waitTime;
    Animator animator;
    /**
     * Cleared after the first script start, so that condition 6 runs params[14] on every later
     * firing instead of params[13].
     */
    private boolean firstTrigger = true;
    private static Unit anchor;
    static Unit player;
    static Unit partner;
    public static int health;
    public static int lives;
    public static int coins;
    public static int totalCoins;
    public Unit target;
    /**
     * Recomputed by effect 9 from up to two source units; the script runs only while this is
     * false.
     */
    private boolean locked = true;
    public static Unit focusUnit;
    public int[] bounds;
    private int[] feetBox;
    private int[] reachBox;
    /**
     * Allocated lazily the first time condition 7 needs this unit's view area.
     */
    private int[] sightBox;
    private int visibility = 2;

    // Picks a random unit of the wanted kind from the unit list
    private static Unit pickRandomTarget(int range, int kind)
    {
        // Walks the whole list and counts only matching units, returning the one whose running
        // count equals the random index. If the index is past the last match it returns null. Kind
        // 0 accepts type 36 with params[13] 0 and params[14] 1; any other kind accepts type 82.
        // Example: with matches A, B, C and a drawn index of 1, B is returned.
        int wanted = Engine.randomInt(0, range);
        Unit unit = firstUnit;
        int count = 0;
        for(; unit != null; unit = unit.next)
        {
            boolean matches;
            if(kind == 0)
                matches = unit.type == 36 && unit.params[13] == 0 && unit.params[14] == 1;
            else
                matches = unit.type == 82;
            if(matches)
            {
                if(wanted == count)
                    return unit;
                count++;
            }
        }
        return null;
    }

    private boolean isFrameBetween(int first, int last)
    {
        int frame = animator.frame;
        // Both ends are inclusive, so isFrameBetween(4, 6) holds on frames 4, 5 and 6.
        return frame >= first && frame <= last;
    }

    private void updateWaiting()
    {
        // Only units with params[13] set to 1 run this logic at all.
        if(params[13] != 1)
            return;
        // The first such unit to update becomes the shared guide, which an enemy touch later
        // alerts.
        if(guide == null)
            guide = this;
        // While waiting or walking, stepping on this unit's feet box makes the player react,
        // unless the player already carries flag 128 or 256.
        if((state == 1000 || state == 1001) && intersects(player.feetBox, feetBox) && !player.hasFlag(128) && !player.hasFlag(256))
            player.react(1, this);
        switch(state)
        {
        case 1000:
            // An enemy touch takes priority over a player touch; only the latter plays animation
            // 24.
            if(touches(enemy))
                alertUnit(guide);
            else
            if(touches(player))
                setAnimation(24, direction, 2);
            // After waitTime runs out the unit starts walking (state 1001) with animation 21.
            if(isWaitOver())
            {
                changeState(0, 1001);
                setAnimation(21, direction, 0);
            }
            break;

        case 1001:
            if(touches(enemy))
                alertUnit(guide);
            // A params[12] of -1 means there is no waypoint left, so the unit walks to its current
            // target. Otherwise it walks to the unit whose id is in params[12].
            if(params[12] == -1)
            {
                if(target != null)
                {
                    Unit previous = target;
                    // Taken only when moveTo reports arrival; the unit then waits 2500 before it
                    // moves on.
                    if(moveTo(target.posX, target.posY, WALK_SPEED, Engine.fixedMul(WALK_SPEED, Engine.frameTime), -1, null))
                    {
                        setState(0, 1000, 0);
                        waitTime = 2500L;
                        if(target != null)
                            target = null;
                        Unit linked;
                        // The next target is the unit linked by the reached target's params[12];
                        // if there is none, a random type-36 spot is drawn from index 0 to 3.
                        if((linked = findById(previous.params[12], false)) != null)
                            target = linked;
                        else
                            target = pickRandomTarget(3, 0);
                        // With no link the unit is placed straight onto the random spot and takes
                        // its facing from params[11]; with a link, or with no spot drawn, it stays
                        // on the spot it reached.
                        if(linked == null && target != null)
                        {
                            setPosition(target.posX, target.posY);
                            direction = target.params[11];
                            setAnimation(0, direction, 0);
                            setStatus(2);
                        } else
                        {
                            setPosition(previous.posX, previous.posY);
                            direction = previous.params[11];
                            setAnimation(0, direction, 0);
                        }
                    }
                }
            } else
            {
                Unit waypoint;
                // Waypoint mode: once the unit arrives, params[12] is set to -1 so that later
                // walks use the target branch above.
                if((waypoint = findById(params[12], false)) != null)
                {
                    if(moveTo(waypoint.posX, waypoint.posY, WALK_SPEED, Engine.fixedMul(WALK_SPEED, Engine.frameTime), -1, waypoint))
                    {
                        setState(0, 1000, 0);
                        waitTime = 2500L;
                        params[12] = -1;
                        if(target != null)
                            target = null;
                        Unit linked;
                        if((linked = findById(waypoint.params[12], false)) != null)
                            target = linked;
                        else
                            target = pickRandomTarget(4, 0);
                        if(target != null)
                        {
                            setPosition(waypoint.posX, waypoint.posY);
                            playAnimation(waypoint.params[7], 0);
                            direction = waypoint.params[11];
                        }
                    }
                }
            }
            // Keeps the shared countdown going while any walker is active.
            if(countdown == 0)
                resetCountdown(3);
            break;

        case 1002:
            // A chaser stands still while the player touches it.
            if(touches(player))
                break;
            if(chaseTarget == null)
                chaseTarget = pickRandomTarget(8, 1);
            // The unit stops on frames 15 to 17 until the animation ends; between those frames it
            // runs toward a type-82 unit and draws a fresh one on arrival.
            if(chaseTarget != null)
                if(isFrameBetween(15, 17) && !isAnimationDone())
                    stop();
                else
                if(moveTo(chaseTarget.posX, chaseTarget.posY, RUN_SPEED, Engine.fixedMul(RUN_SPEED, Engine.frameTime), 12, chaseTarget))
                    chaseTarget = pickRandomTarget(8, 1);
            break;

        case 1003:
            // While frames 4 to 6 play, the unit turns to the player and then switches to
            // animation 12.
            if(isFrameBetween(4, 6))
            {
                faceUnit(player);
                if(isAnimationDone())
                    playAnimation(12, 0);
            } else
            {
                // A new spot is drawn only when the target is missing or is not a type-36 unit.
                if(target == null || target.type != 36)
                {
                    if(target != null)
                        target = null;
                    target = pickRandomTarget(3, 0);
                    if(target == null)
                        break;
                    int dx = target.posX - posX;
                    int dy = target.posY - posY;
                    // Forcing dy to 1 avoids dividing by zero in the facing test below.
                    if(dy == 0)
                        dy = 1;
                    // Integer division makes the move count as horizontal only when |dx| is at
                    // least three times |dy|. Direction 2 means left, 3 right, 0 up and 1 down,
                    // matching the sight boxes below. Example: dx -90, dy 30 gives 3 > 2, so
                    // direction 2; dx 60, dy 30 gives 2, so dy > 0 picks direction 1.
                    direction = Math.abs(dx) / Math.abs(dy) > 2 ? dx < 0 ? 2 : 3 : dy < 0 ? 0 : 1;
                    setAnimation(12, direction, 0);
                }
                if(moveTo(target.posX, target.posY, WALK_SPEED, Engine.fixedMul(WALK_SPEED, Engine.frameTime), -1, null))
                {
                    setState(0, 1000, 0);
                    waitTime = 2000L;
                    setStatus(2);
                }
            }
            break;

        case 1005:
            // Once the entry animation ends, the unit moves to state 1003 and starts effect 21,17.
            if(isAnimationDone())
            {
                changeState(0, 1003);
                setAnimation(4, direction, 2);
                Engine.startEffect(21, 17);
            }
            break;

        default:
            break;
        }
    }

    private void updateTransitions()
    {
        boolean triggered = false;
        short condition = params[8];
        short effect = params[9];
        switch(condition)
        {
        case 0:
            // Mode 3 starts event 10 while the player overlaps, unless the event was skipped or
            // the player has flag 0x10000. It fires once the event finishes or is skipped, and
            // leaving the zone clears the attack target.
            if(params[10] == 3)
            {
                if(intersects(bounds, usesFeetBox() ? player.feetBox : player.bounds))
                {
                    if(!eventSkipped && !player.hasFlag(0x10000))
                        startEvent(this, 10);
                    triggered = eventFinished || eventSkipped;
                } else
                {
                    clearAttackTarget();
                }
                break;
            }
            // Effect 10 watches the unit named in params[11] instead of the player.
            if(effect == 10)
            {
                Unit other = findById(params[11], false);
                triggered = other != null && intersects(bounds, usesFeetBox() ? other.feetBox : other.bounds);
            } else
            {
                triggered = intersects(bounds, usesFeetBox() ? player.feetBox : player.bounds);
            }
            break;

        case 1:
            player.checkGround();
            // Fires only when the player is both inside the zone and on the ground.
            triggered = intersects(bounds, usesFeetBox() ? player.feetBox : player.bounds) && standingOnGround;
            break;

        case 2:
            if(effect == 5)
            {
                triggered = intersects(bounds, player.bounds);
            } else
            {
                Unit other;
                if((other = findById(params[11], false)) == null)
                    return;
                triggered = intersects(bounds, other.bounds);
            }
            // The player gets status 2 only for effect 5 on a zone that does not use feet boxes.
            if(!usesFeetBox() && triggered && effect == 5)
                player.setStatus(2);
            break;

        case 3:
            // Fires once the unit named in params[11] no longer exists.
            if(findById(params[11], false) == null)
                triggered = true;
            break;

        case 4:
            // Mirrors status 64 onto both player and partner while the player overlaps; this
            // condition never fires.
            if(intersects(player.bounds, bounds))
            {
                player.setStatus(64);
                partner.setStatus(64);
            } else
            {
                player.clearStatus(64);
                partner.clearStatus(64);
            }
            break;

        case 5:
            if(player.hasFlag(16) && (triggered = intersects(bounds, player.bounds)))
                player.clearStatus(16);
            break;

        case 6:
            // Bit 0x80 latches the first overlap made while the player's action is 0x10000, so
            // each entry fires once. Leaving the zone clears the latch and the player's status 4,
            // and destroys the zone if the player had flag 0x4000000.
            if(player.hasFlag(128))
                return;
            if(intersects(player.bounds, bounds) && player.action == 0x10000)
            {
                if((flags & 0x80) == 0)
                {
                    player.setStatus(4);
                    setFlag(128);
                    if(!player.hasFlag(0x4000000))
                        triggered = true;
                }
                break;
            }
            if((flags & 0x80) != 0)
            {
                flags &= ~0x80;
                player.clearStatus(4);
                player.clearAttackTarget();
                if((player.flags & 0x4000000) != 0)
                {
                    player.clearStatus(0x4000000);
                    destroy(true);
                }
            }
            break;

        case 7:
        {
            Unit other;
            if((other = findById(params[11], false)) == null)
                return;
            if(other.sightBox == null)
                other.sightBox = new int[4];
            // Sight area in front of the unit, by its facing direction
            if(other.direction == 2)
            {
                other.sightBox[0] = other.screenX - 120;
                other.sightBox[1] = other.screenY - 10;
                other.sightBox[2] = other.screenX;
                other.sightBox[3] = other.screenY;
            } else
            if(other.direction == 0)
            {
                other.sightBox[0] = other.screenX - 20;
                other.sightBox[1] = other.screenY - 120;
                other.sightBox[2] = other.screenX + 20;
                other.sightBox[3] = other.screenY;
            } else
            if(other.direction == 3)
            {
                other.sightBox[0] = other.screenX;
                other.sightBox[1] = other.screenY - 10;
                other.sightBox[2] = other.screenX + 120;
                other.sightBox[3] = other.screenY;
            } else
            if(other.direction == 1)
            {
                other.sightBox[0] = other.screenX - 20;
                other.sightBox[1] = other.screenY;
                other.sightBox[2] = other.screenX + 20;
                other.sightBox[3] = other.screenY + 120;
            }
            // Fires when the player and the watcher are both inside this zone and the player is in
            // the watcher's sight box, or when the watcher is inside the zone and inside the
            // player's reach box.
            triggered = intersects(bounds, player.bounds) && intersects(bounds, other.bounds) && intersects(player.bounds, other.sightBox)
                    || intersects(other.bounds, player.reachBox) && intersects(bounds, other.bounds);
            break;
        }

        case 8:
        {
            // Mode 0 waits for a talk, mode 2 for event 10 and mode 5 for a cutscene that holds
            // the camera on focusUnit. Leaving the zone always releases the camera and clears the
            // attack target.
            short mode = params[10];
            if(intersects(bounds, player.bounds))
            {
                switch(mode)
                {
                case 0:
                    startEvent(player, 0);
                    if(talkFinished)
                    {
                        triggered = true;
                        clearAttackTarget();
                    }
                    break;

                case 2:
                    startEvent(player, 10);
                    if(eventFinished)
                    {
                        triggered = true;
                        clearAttackTarget();
                    }
                    break;

                case 5:
                    startEvent(this, 1);
                    Engine.focusCamera(focusUnit);
                    Engine.cameraFocused = true;
                    player.setStatus(0x100000);
                    if(cutsceneFinished)
                    {
                        triggered = true;
                        clearAttackTarget();
                        Engine.playSound(35);
                        Engine.releaseCamera(focusUnit);
                        Engine.cameraFocused = false;
                    }
                    break;

                default:
                    break;
                }
                break;
            }
            Engine.releaseCamera(focusUnit);
            Engine.cameraFocused = false;
            clearAttackTarget();
            break;
        }

        case 9:
        {
            Unit other = findById(params[11], false);
            // Bit 0x100 is held from the moment the watched animation has looped zero times until
            // it finishes. The final destroy check tests that bit, so the trigger survives while
            // it waits.
            if(health > 0 && other != null)
            {
                if(other.animator.loopCount == 0 && (flags & 0x100) == 0)
                    setFlag(256);
                if(other.animator.isFinished())
                {
                    flags &= ~0x100;
                    triggered = true;
                }
            } else
            {
                return;
            }
            break;
        }

        case 10:
        {
            // While the player is outside the gate, the gate gets flags 32 and 16. Later it walks
            // the chain of targets that starts after the unit in params[11] and fires when any of
            // them overlaps this zone.
            Unit gate = findById(params[12], false);
            if(!intersects(player.bounds, gate.bounds))
            {
                gate.setFlag(32);
                gate.setFlag(16);
                return;
            }
            if((gate.flags & 0x20) == 0)
                return;
            Unit chain;
            if((chain = findById(params[11], false)) == null)
                return;
            while((chain = chain.target) != null && !triggered)
                triggered = intersects(chain.bounds, bounds);
            break;
        }

        case 11:
            // Fires once per entry while the player has flag 128; the latch resets whenever the
            // flag is gone.
            if(player.hasFlag(128))
            {
                if((flags & 0x80) == 0 && (triggered = intersects(bounds, player.bounds)))
                    setFlag(128);
            } else
            {
                flags &= ~0x80;
            }
            break;

        case 12:
            // Delivering the carried item destroys it and adds one to itemsDelivered, which then
            // chooses the script.
            if(itemCarried && intersects(bounds, usesFeetBox() ? player.feetBox : player.bounds))
            {
                triggered = true;
                itemsDelivered++;
                itemCarried = false;
                carriedItem.destroy(true);
                carriedItem = null;
            }
            break;

        case 13:
            if(health <= 0)
                return;
            if(intersects(bounds, player.bounds))
            {
                // Fires when the player's state 2 or 3 animation finishes inside the zone, or when
                // the player is in state 53 and the countdown is 10 or less.
                if(player.state != 2 && player.state != 3)
                {
                    if(player.state == 53 && countdown <= 10)
                        triggered = true;
                } else
                if(player.animator.isFinished())
                {
                    triggered = true;
                }
            }
            break;

        case 14:
        {
            Unit other = findById(params[11], false);
            if(other == null)
                return;
            // Edge triggered: it fires once when the watched unit's feet box enters and once when
            // it leaves, with bit 0x80 recording which edge happened.
            if(intersects(bounds, other.feetBox))
            {
                if((flags & 0x80) == 0)
                {
                    setFlag(128);
                    triggered = true;
                }
            } else
            if((flags & 0x80) != 0)
            {
                flags &= ~0x80;
                triggered = true;
            }
            break;
        }

        default:
            break;
        }
        // Flag 8 holds the trigger back while the player has flag 0x10000 or an enemy is present.
        if(hasFlag(8) && (player.hasFlag(0x10000) || enemy != null))
            triggered = false;
        if(!triggered)
            return;
        switch(effect)
        {
        case 0:
        {
            short script = params[13];
            if(!firstTrigger && params[8] == 6)
                script = params[14];
            // Delivery count 1 runs params[13], 2 runs params[14] and 3 runs params[11]; any other
            // count passes -1.
            if(condition == 12)
                if(itemsDelivered == 1)
                    script = params[13];
                else
                if(itemsDelivered == 2)
                    script = params[14];
                else
                if(itemsDelivered == 3)
                    script = params[11];
                else
                    script = -1;
            // The entry edge runs params[13] and the leaving edge runs params[14].
            if(condition == 14)
            {
                if((flags & 0x80) != 0)
                    script = params[13];
                else
                    script = params[14];
            }
            int index;
            // A negative index means the script was not found. A negative state means it is not
            // running, so it is started with options from flags 1, 2 and 16; a running script only
            // gets bit 2 set in scriptFlags.
            if((index = Engine.findScript(script)) >= 0)
            {
                if(Engine.scriptStates[index] < 0)
                {
                    Engine.scriptHidesHud = false;
                    Engine.scriptPausesGame = false;
                    Engine.scriptSkippable = false;
                    if(hasFlag(1))
                        Engine.scriptPausesGame = true;
                    if(hasFlag(2))
                        Engine.scriptHidesHud = true;
                    if(hasFlag(16))
                        Engine.scriptSkippable = true;
                    Engine.runScript(index);
                } else
                {
                    Engine.scriptFlags[index] |= 2;
                }
                firstTrigger = false;
            }
            break;
        }

        // Wakes up to two units by id. A type-24 unit is moved to the player's row, takes waitTime
        // from params[8], and enters state 1005 if params[9] is 2, otherwise 1002.
        case 1:
            if(params[13] != -1)
            {
                Unit first;
                if((first = findById(params[13], false)) != null)
                    first.wake();
                if(first == null)
                    break;
                first.visibility = 2;
                if(first.type == 24)
                {
                    first.setPosition(first.posX, player.posY);
                    first.waitTime = first.params[8];
                    if(first.params[9] == 2)
                        first.setState(0, 1005, 0);
                    else
                        first.setState(0, 1002, 0);
                } else
                if(first.type == 32)
                {
                    // A type-32 unit at or below the anchor is placed on the bottom screen edge;
                    // one above it goes on the top edge, both converted to fixed point.
                    if(first.posY >= anchor.posY)
                        first.setPosition(first.posX, (cameraY + SCREEN_HEIGHT) << 8);
                    else
                        first.setPosition(first.posX, cameraY << 8);
                }
            }
            if(params[14] != -1)
            {
                Unit second;
                if((second = findById(params[14], false)) != null)
                    second.wake();
                if(second != null)
                {
                    second.visibility = 2;
                    if(second.type == 32)
                        if(second.posY >= anchor.posY)
                            second.setPosition(second.posX, (cameraY + SCREEN_HEIGHT) << 8);
                        else
                            second.setPosition(second.posX, cameraY << 8);
                }
            }
            break;

        case 2:
        {
            // Type 24 gets status 1 instead of being hidden.
            Unit first;
            if(params[13] != -1 && (first = findById(params[13], false)) != null)
                if(first.type == 24)
                    first.setStatus(1);
                else
                    first.hide();
            Unit second;
            if(params[14] != -1 && (second = findById(params[14], false)) != null)
                second.hide();
            break;
        }

        case 5:
            // Hands control to mode 3, with the player aimed at the unit in params[13].
            player.target = findById(params[13], false);
            Engine.controlMode = 3;
            break;

        case 7:
            if(health > 0)
            {
                player.react(4, this);
                player.setFacing(isActive());
            }
            break;

        case 8:
            // params[10] of 0 shows the HUD and 1 hides it; any other value leaves it alone.
            if(params[10] == 0)
            {
                Engine.hudHidden = false;
                break;
            }
            if(params[10] == 1)
            {
                Engine.hudHidden = true;
            }
            break;

        case 9:
        {
            // A type-33 source locks while it lacks flag 1024, and a type-81 source passes on its
            // own lock. The second source ORs in a type-33 result, but a type-81 second source
            // overwrites the result.
            if(params[11] != -1)
            {
                Unit source = findById(params[11], false);
                if(source != null && source.type == 33)
                    locked = !source.hasFlag(1024);
                else
                if(source != null && source.type == 81)
                    locked = source.locked;
            }
            if(params[12] != -1)
            {
                Unit source = findById(params[12], false);
                if(source != null && source.type == 33)
                    locked = locked || !source.hasFlag(1024);
                else
                if(source != null && source.type == 81)
                    locked = source.locked;
            }
            int index;
            // When locked, the lookup is given -1 instead of params[13].
            if((index = Engine.findScript(!locked ? params[13] : -1)) >= 0)
            {
                if(Engine.scriptStates[index] < 0)
                {
                    Engine.scriptHidesHud = false;
                    Engine.scriptPausesGame = false;
                    // Both low display-mode bits are cleared before the script starts.
                    Engine.displayMode &= ~1;
                    Engine.displayMode &= ~2;
                    if(hasFlag(1))
                        Engine.scriptPausesGame = true;
                    if(hasFlag(2))
                        Engine.scriptHidesHud = true;
                    Engine.runScript(index);
                } else
                {
                    Engine.scriptFlags[index] |= 2;
                }
            }
            break;
        }

        case 10:
            // Sets the top status bit on the unit named in params[11].
            findById(params[11], false).setStatus(Integer.MIN_VALUE);
            break;

        default:
            break;
        }
        // The trigger is used up after firing unless bit 0x100 is held, flag 4 is set, the
        // condition is 6 or 10, or the effect is 8.
        if((flags & 0x100) == 0 && !hasFlag(4) && condition != 10 && condition != 6 && effect != 8)
            destroy(true);
    }

    private void updateMovement()
    {
        switch(state)
        {
        case 1000:
            // The distance is measured to the player's vertical midpoint in fixed point, so 20480
            // is 80 pixels. Example: bounds rows 100 and 140 give (240 >> 1) << 8 = 30720, since +
            // binds before the shifts.
            if(distance(posX - player.posX,
                    posY - ((usesFeetBox() ? player.screenY - 20 : player.bounds[1]) + (usesFeetBox() ? player.screenY : player.bounds[3]) >> 1 << 8))
                    < 20480)
            {
                setState(0, 1004, 0);
                return;
            }
            break;

        case 1001:
            // Pinned to screen offset (546, 68) relative to the camera until its animation ends,
            // then removed.
            posX = (cameraX + 546) << 8;
            posY = (cameraY + 68) << 8;
            if(isAnimationDone())
            {
                destroy(true);
                return;
            }
            break;

        case 1002:
            velY += GRAVITY;
            if(velY > MAX_FALL_SPEED)
                setVelY(MAX_FALL_SPEED);
            // Landing is tested only while moving down.
            if(velY < 0)
                break;
            // Below its rest row, a pickup falling faster than three gravity steps bounces with
            // half its vertical and horizontal speed. A slower one snaps to origin[1] and goes
            // idle, and a feet-box unit also gets flag 4.
            if(posY > origin[1])
            {
                // Bounce while falling fast, otherwise settle on the ground
                if(velY > GRAVITY * 3)
                {
                    setVelY(-velY / 2);
                    setVelX(velX / 2);
                } else
                {
                    setVelY(0);
                    setVelX(0);
                    posY = origin[1];
                    setState(0, 1000, 0);
                    if(usesFeetBox())
                        setFlag(4);
                }
            }
            if(distance(posX - player.posX,
                    posY - ((usesFeetBox() ? player.feetBox[1] : player.bounds[1]) + (usesFeetBox() ? player.feetBox[3] : player.bounds[3]) >> 1 << 8))
                    < 20480)
                setState(0, 1004, 0);
            break;

        case 1003:
        {
            // The unit flies toward the same camera-relative point that state 1001 pins it to.
            int dx = ((cameraX + 546) << 8) - posX;
            int dy = ((cameraY + 68) << 8) - posY;
            int dist;
            // Arrival means the remaining distance is less than one frame's travel at the current
            // speed, so the unit cannot overshoot. It then counts one coin.
            if((dist = distance(dx, dy)) < Engine.fixedMul(useFastSpeed() ? FAST_FLY_SPEED : FLY_SPEED, Engine.frameTime))
            {
                stop();
                setState(0, 1001, 0);
                coins++;
                totalCoins++;
                // Every hundred coins give an extra life, up to 99
                if(coins >= 100)
                {
                    coins = 0;
                    // Coins reset to 0 before the cap, so at 99 lives a hundredth coin still
                    // empties the counter.
                    if(++lives > 99)
                    {
                        lives = 99;
                        return;
                    }
                }
                break;
            }
            // Each axis is the speed scaled by its share of the distance (dx/dist and dy/dist),
            // which aims the velocity straight at the target.
            setVelX(Engine.fixedDiv(Engine.fixedMul(useFastSpeed() ? FAST_FLY_SPEED : FLY_SPEED, dx), dist));
            setVelY(Engine.fixedDiv(Engine.fixedMul(useFastSpeed() ? FAST_FLY_SPEED : FLY_SPEED, dy), dist));
            return;
        }

        case 1004:
        {
            int dx = player.posX - posX;
            // The unit homes on the player's vertical midpoint, recomputed every frame so it
            // follows the player. Once the bounds overlap it switches to flying toward the HUD
            // point.
            int dy = (player.bounds[1] + player.bounds[3] >> 1 << 8) - posY;
            int dist = distance(dx, dy);
            setVelX(Engine.fixedDiv(Engine.fixedMul(useFastSpeed() ? FAST_FLY_SPEED : FLY_SPEED, dx), dist));
            setVelY(Engine.fixedDiv(Engine.fixedMul(useFastSpeed() ? FAST_FLY_SPEED : FLY_SPEED, dy), dist));
            if(intersects(bounds, player.bounds))
            {
                setState(0, 1003, 0);
                return;
            }
            break;
        }

        default:
            break;
        }
    }
}
