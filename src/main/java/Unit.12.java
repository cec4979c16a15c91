/**
 * Holds one game entity's position, speed, bounds and behaviour codes, plus state shared by every
 * unit: held-key flags, camera, the hero and companion, and the unit lists. Each position is kept
 * twice, in pixels as screenX/screenY and as the same value shifted left 8 bits in gridX/gridY, so
 * code that moves a pixel coordinate rewrites the grid one to keep them in step. Collision helpers
 * push another unit out of this unit's bounds horizontally or vertically, and read a 40-pixel tile
 * grid through getTile to decide where it may stop. Per-frame helpers read the shared key flags
 * and jump windows to pick actions, run a countdown timer, build a throw preview in pathBuffer for
 * drawPathPoints, and find kind-25 units linked by spawnId.
 */
final class Unit implements GameConstants
{
    /**
     * Only the first pendingCount entries are read by updateActors; later slots are ignored.
     */
    private static Unit[] activeUnits = new Unit[20];
    private static int pendingCount = 0;
    private static Unit[] unitPoolA = new Unit[20];
    private static int[][] oldBounds = new int[10][4];
    public static int frameCount;
    private static int[] slotData = new int[4];
    private static Unit[] activeList = new Unit[10];
    private static int[][] tileCounts = new int[2][4];
    public int modeCode;
    public int eventCode;
    private int[] extraBounds;
    private static boolean skillHeld;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean turnLeftHeld;
    private static boolean turnRightHeld;
    private static boolean actionHeld;
    private static boolean extraHeld;
    private static boolean specialHeld;
    private static boolean timerEnabled;
    /**
     * Holds a direction code from 0 to 3, compared with directionTo in updateActors.
     */
    private int cellX;
    public static long globalTicks;
    private static Unit focusUnit;
    /**
     * Interleaved x,y pairs in grid units, rebuilt as 30 points each time updatePathAndBob runs.
     */
    private static int[] pathBuffer;
    public static boolean aiming;
    /**
     * Throw strength factor: it starts at 0 rising, then bounces between 60 and 16 one step per
     * call.
     */
    private static int bobPhase;
    private static boolean bobRising = true;
    static Unit cursorUnit;
    private static Unit lastActor;
    private static boolean flipX;
    private static byte resultCode;
    public static Unit focusActor;
    static int cameraX;
    static int cameraY;
    private static Unit cameraTarget3;
    public static int[] viewRect = new int[4];
    private static int jumpWindowA;
    private static int jumpWindowB;
    private static boolean onGround;
    private static boolean blockedRight;
    private static boolean canJump;
    private static byte[] tileMap;
    private Unit nextUnit;
    private Unit prevInList;
    private static Unit firstInList;
    /**
     * Head of the list walked through nextActive when searching for linked partners.
     */
    static Unit firstActive;
    Unit nextActive;
    int kind;
    int gridX;
    int gridY;
    int screenX;
    int screenY;
    int speedX;
    int speedY;
    int flags;
    /**
     * Index 8 holds a partner's spawnId and index 15 a timer reset value for linked units.
     */
    private short[] stateData;
    private int[][] bounceRects;
    private int spawnId;
    private long timer;
    Script script;
    private boolean alive = true;
    public static Unit cameraTarget2;
    static Unit hero;
    static Unit companion;
    public static int lives;
    public Unit attachedUnit;
    private Unit parentUnit;
    /**
     * Read as left, top, right, bottom in pixels, so width is bounds[2] - bounds[0].
     */
    public int[] bounds;
    private int[] targetBox;
    private int[] attackBox;
    private int[] boundsRect;
    
    // Turret-like behaviour: 1000 turns toward the hero, 1001 fires, 1002 reacts to contact.
    private void updateShooter() {
        switch (this.eventCode) {
            case 1000: {
                // This is a return, not a break, so a hero outside boundsRect also skips the
                // contact and collision checks at the end.
                if (this.hasBoundsRect() && !containsPoint(Unit.hero.screenX, Unit.hero.screenY, this.boundsRect)) {
                    return;
                }
                // When the hero shares this unit's x, the facing is left as it was.
                if (Unit.hero.screenX > this.screenX) {
                    this.faceDirection(false);
                }
                else if (Unit.hero.screenX < this.screenX) {
                    this.faceDirection(true);
                }
                if (this.reachedTarget()) {
                    this.applyAction(0, 1001, 0);
                }
                break;
            }
            case 1001: {
                // A shot spawns only while the attack box has nonzero width and no earlier shot is
                // held, so each 1001 phase spawns at most once until spawnExpired clears
                // attachedUnit.
                if (this.attackBox[0] != this.attackBox[2] && this.attachedUnit == null) {
                    this.attachedUnit = this.spawnUnit(20, 33, 6, this.attackBox[0], this.attackBox[1], this.isFacingLeft() ? 1 : 0, 2048);
                    Engine.playSound(14);
                }
                if (this.spawnExpired()) {
                    this.attachedUnit = null;
                }
                break;
            }
            case 1002: {
                if (this.touches(Unit.hero)) {
                    this.trigger(true);
                }
                break;
            }
            default: {
                break;
            }
        }
        // Contact damage runs for every code up to 1001, and the body collision below for every
        // code except 1002 and 1003.
        if (this.eventCode <= 1001 && this.eventCode != 1002) {
            this.checkContact(Unit.hero);
        }
        if (this.eventCode != 1002 && this.eventCode != 1003) {
            this.collideWithActor(Unit.hero);
        }
    }
    
    private boolean isFacing(final Unit unit) {
        // True when the unit lies on the side this unit faces: it is left and this faces left, or
        // it is at or right of this and this faces right.
        if (unit.screenX < this.screenX == this.isFacingLeft()) {
            return true;
        }
        return false;
    }
    
    // Lets a unit come to rest on top of this one.
    private void landOnTop(final Unit unit) {
        // The threshold is the target's top plus half the unit's height for an open gate,
        // otherwise the target's vertical midpoint, since + binds tighter than >>; with top 200
        // and bottom 240 that is 220. The unit's center must also lie strictly between the
        // target's left and right edges.
        if (unit.parentUnit == null && unit.screenY < (this.isOpenGate(false) ? this.bounds[1] + halfHeight(unit.bounds) : this.bounds[1] + this.bounds[3] >> 1) && boxesOverlap(unit.bounds, this.bounds)
                && unit.screenX > this.bounds[0] && unit.screenX < this.bounds[2]) {
            if (unit.eventCode >= 100 && unit.eventCode <= 105 && (unit.screenX < this.bounds[0] || unit.screenX > this.bounds[2])) {
                if (unit.screenX <= this.screenX && unit.speedX > 0) {
                    unit.screenX = this.screenX - (unit.bounds[2] - unit.bounds[0]) / 2 - (this.bounds[2] - this.bounds[0]) / 2;
                    if (unit.speedY > 0) {
                        unit.setSpeedX(0);
                    }
                }
                else if (unit.screenX > this.screenX && unit.speedX < 0) {
                    unit.screenX = this.screenX + (unit.bounds[2] - unit.bounds[0]) / 2 + (this.bounds[2] - this.bounds[0]) / 2;
                    if (unit.speedY > 0) {
                        unit.setSpeedX(0);
                    }
                }
                unit.gridX = unit.screenX << 8;
                return;
            }
            // Only these two modes get parented; the unit is placed on the target's top edge and
            // snapped unless the target is an open gate.
            if (unit.modeCode == 65536 || unit.modeCode == 131072) {
                unit.parentUnit = this;
                unit.screenY = this.bounds[1];
                if (!this.isOpenGate(false)) {
                    unit.snapToBounds();
                }
                unit.gridY = unit.screenY << 8;
            }
        }
    }
    
    private boolean hasTileBelow() {
        this.applyMotion();
        // The row is taken one pixel below the bottom edge, so bounds[3] = 119 reads row 3; any
        // tile code of 1 or more counts as present.
        if (getTile(this.screenX / 40, (this.bounds[3] + 1) / 40) >= 1) {
            return true;
        }
        return false;
    }
    
    private void updateActors() {
        for (int i = 0; i < Unit.pendingCount; ++i) {
            final Unit unit;
            if (boxesOverlap((unit = Unit.activeUnits[i]).targetBox, this.targetBox)) {
                // The delta is this minus the other unit, so the code points from that unit toward
                // this one.
                final int direction = this.directionTo(this.gridX - unit.gridX, this.gridY - unit.gridY);
                if (this.attachedUnit == null && this.kind == 33) {
                    this.attachedUnit = unit;
                }
                // This tests the unit in the current pass, so a kind-33 unit drops its attachment
                // when any overlapping unit has code 1007 or 1008, including one it just attached.
                if (this.attachedUnit != null && this.kind == 33 && (unit.eventCode == 1007 || unit.eventCode == 1008)) {
                    this.attachedUnit = null;
                }
                if (unit.hasFlag(512)) {
                    this.resolveVertical(unit);
                }
                else if (unit.cellX == direction) {
                    if (direction == 0 || direction == 1) {
                        unit.cellX = (Engine.randomInRange(0, 100) % 2 == 0) ? 3 : 2;
                    }
                    if (direction == 3 || direction == 2) {
                        unit.cellX = (Engine.randomInRange(0, 100) % 2 == 0) ? 0 : 1;
                    }
                    unit.setState(393216, 1000);
                    unit.setAnim(0, unit.cellX, 0);
                    unit.timer = Engine.randomInRange(500, 1500);
                }
            }
            else if (this.attachedUnit == unit && this.kind == 33) {
                this.attachedUnit = null;
            }
        }
    }
    
    private void collideWithActor(final Unit unit) {
        if (unit.eventCode == 56) {
            return;
        }
        // tolerance is the vertical limit: this unit's height, or 40 with fixed overlap, then
        // overridden per kind; kind 8 always uses its own height and kind 4 allows 120 while the
        // other unit moves vertically.
        int tolerance = this.bounds[3] - this.bounds[1];
        if (useFixedOverlap()) {
            tolerance = 40;
        }
        if (this.kind == 8) {
            tolerance = this.bounds[3] - this.bounds[1];
        }
        else if (this.kind == 4) {
            if (unit.speedY != 0) {
                tolerance = 120;
            }
        }
        else if (this.kind == 15 && this.eventCode == 1021) {
            tolerance = unit.bounds[3] - unit.bounds[1];
        }
        if (boxesOverlap(unit.bounds, this.bounds) && (this.kind == 29 || Math.abs(this.isOpenGate(true) ? unit.bounds[1] : (unit.screenY - this.screenY)) < tolerance)) {
            // A rising unit below a kind-25 unit with code 1010 is put tolerance pixels under its
            // center and the method returns before any horizontal push.
            if (this.kind == 25 && this.eventCode == 1010 && unit.screenY > this.screenY && unit.speedY < 0) {
                unit.screenY = this.screenY + tolerance;
                unit.gridX = unit.screenX << 8;
                unit.gridY = unit.screenY << 8;
                unit.applyMotion();
                return;
            }
            // Left side: the unit is at or left of this center and closing in, either by its own
            // motion, by this unit moving toward it, or always for kind 29.
            if (unit.screenX <= this.screenX && (unit.speedX > 0 || this.speedX < 0 || this.kind == 29)) {
                final int column = unit.screenX / 40;
                final int row = (unit.bounds[3] + 1) / 40;
                final int tile = this.getTile(column, row);
                final int leftTile = this.getTile(unit.screenX / 40 - 1, row);
                // Tile codes 13, 14, or 2 beside 14 lower the unit by half the horizontal overlap,
                // code 6 by the full overlap; the overlap is |this left - unit right + 1|, so left
                // 200 and right 210 give 9, moved by 4.
                if (tile == 13 || tile == 14 || (tile == 2 && leftTile == 14)) {
                    unit.screenY += Math.abs(this.bounds[0] - unit.bounds[2] + 1) >> 1;
                    unit.setSpeedY(1);
                }
                else if (tile == 6) {
                    unit.screenY += Math.abs(this.bounds[0] - unit.bounds[2] + 1);
                    unit.setSpeedY(1);
                }
                // depthInColumn is how far the unit's left edge sits into its tile column, e.g.
                // 130 % 40 = 10.
                final int depthInColumn = unit.bounds[0] % 40;
                if (Math.abs(this.bounds[0] - unit.bounds[2] + 1) > depthInColumn) {
                    if (this.getTile(unit.bounds[0] / 40 - 1, unit.bounds[3] / 40) == 2) {
                        // With code 2 in the column to the left, the unit moves so its left edge
                        // rests on its own column start (130 becomes 120) while keeping its
                        // center-to-edge offset.
                        unit.screenX = unit.bounds[0] / 40 * 40 + (unit.screenX - unit.bounds[0]);
                    }
                    else {
                        // Otherwise the unit's right edge lands at this left edge + 1; with left
                        // 200, center 195 and right 210, screenX becomes 186.
                        unit.screenX = this.bounds[0] - (unit.bounds[2] - unit.screenX) + 1;
                    }
                }
                else {
                    unit.screenX = this.bounds[0] - (unit.bounds[2] - unit.screenX) + 1;
                }
                // The horizontal speed is kept only for kind 4, or when kind 9 meets a mode-131072
                // unit with code 100 to 102.
                if ((this.kind != 9 || unit.modeCode != 131072 || unit.eventCode < 100 || unit.eventCode > 102) && this.kind != 4) {
                    unit.setSpeedX(0);
                }
            }
            else if (unit.screenX > this.screenX && (unit.speedX < 0 || this.speedX > 0 || this.kind == 29)) {
                final int column = unit.screenX / 40;
                final int row = (unit.bounds[3] + 1) / 40;
                final int tile = this.getTile(column, row);
                final int rightTile = this.getTile(unit.screenX / 40 + 1, row);
                if (tile == 12 || tile == 11 || (tile == 2 && rightTile == 11)) {
                    unit.screenY += Math.abs(this.bounds[2] - unit.bounds[0] - 1) >> 1;
                    unit.setSpeedY(1);
                }
                else if (tile == 5) {
                    unit.screenY += Math.abs(this.bounds[2] - unit.bounds[0] - 1);
                    unit.setSpeedY(1);
                }
                // gapToNextColumn is the distance from the unit's right edge to the next column
                // boundary, e.g. 40 - 210 % 40 = 30.
                final int gapToNextColumn = 40 - unit.bounds[2] % 40;
                if (Math.abs(this.bounds[2] - unit.bounds[0] - 1) > gapToNextColumn) {
                    if (this.getTile(unit.bounds[2] / 40 + 1, unit.bounds[3] / 40) == 2) {
                        // Aligns the right edge on the next column boundary, (210 / 40 + 1) * 40 =
                        // 240, when that column holds code 2.
                        unit.screenX = (unit.bounds[2] / 40 + 1) * 40 - (unit.bounds[2] - unit.screenX);
                    }
                    else {
                        unit.screenX = this.bounds[2] + (unit.screenX - unit.bounds[0]) - 1;
                    }
                }
                else {
                    unit.screenX = this.bounds[2] + (unit.screenX - unit.bounds[0]) - 1;
                }
                if ((this.kind != 9 || unit.modeCode != 131072 || unit.eventCode < 100 || unit.eventCode > 102) && this.kind != 4) {
                    // An airborne unit without flag 512 turns around and reverses its speed, as in
                    // a bounce; grounded units or those with flag 512 just stop.
                    if (!unit.hasFlag(512) && unit.isAirborne() && unit.isFacingLeft() && this.gridX < unit.gridX) {
                        unit.faceDirection(false);
                        unit.setSpeedX(-unit.speedX);
                    }
                    else if (!unit.hasFlag(512) && unit.isAirborne() && !unit.isFacingLeft() && this.gridX > unit.gridX) {
                        unit.faceDirection(true);
                        unit.setSpeedX(-unit.speedX);
                    }
                    else if (!unit.isAirborne() || unit.hasFlag(512)) {
                        unit.setSpeedX(0);
                    }
                }
            }
            else if (this.isOpenGate(true)) {
                if (unit.screenY > this.screenY && unit.speedY < 0) {
                    // Puts the unit below the gate: gate center plus gate height plus twice the
                    // unit's half height.
                    unit.screenY = this.screenY + (this.bounds[3] - this.bounds[1]) + (halfHeight(unit.bounds) << 1);
                    unit.setSpeedY(0);
                }
                else if (this.speedY > 0 && unit.screenY > this.screenY && unit.speedY == 0) {
                    // A gate moving down onto a resting unit below hands the case to performAction
                    // with code 1.
                    unit.performAction(1, this);
                }
            }
            // Grid values are resynced from pixels in every overlapping case so the next motion
            // step starts from the corrected place.
            unit.gridX = unit.screenX << 8;
            unit.gridY = unit.screenY << 8;
            unit.applyMotion();
            if (unit.modeCode == 65536 && unit.eventCode == 43) {
                unit.applyAction(131072, 45, 0);
            }
            if (!useFixedOverlap()) {
                return;
            }
            // With fixed overlap the unit is also held tolerance pixels above or below this
            // center, by the direction of its vertical motion.
            if (unit.screenY <= this.screenY && unit.speedY > 0) {
                unit.screenY = this.screenY - tolerance;
            }
            else if (unit.screenY > this.screenY && unit.speedY < 0) {
                unit.screenY = this.screenY + tolerance;
            }
            unit.gridY = unit.screenY << 8;
        }
    }
    
    private boolean resolveVertical(final Unit unit) {
        if (unit.eventCode == 56) {
            return false;
        }
        // boxHeight is the unit's box height and bottomOffset the distance from its screenY to
        // its box bottom; both are reused to place the box edge exactly on this box's edge.
        final int boxHeight = unit.targetBox[3] - unit.targetBox[1];
        final int bottomOffset = unit.targetBox[3] - unit.screenY;
        final int left = this.targetBox[0];
        final int top = this.targetBox[1];
        final int right = this.targetBox[2];
        final int bottom = this.targetBox[3];
        if (boxesOverlap(unit.targetBox, this.targetBox)) {
            if (overlapsEdge(this.targetBox, unit)) {
                return false;
            }
            boolean pushed = false;
            // The unit's vertical span is tested after one frame of its vertical speed, so a unit
            // about to clear the box is not shoved sideways; a hit puts its center half a box
            // width outside this box's left edge.
            if (unit.screenX < left && unit.targetBox[3] > top - Engine.scaleByTime(Engine.toPixels(unit.speedY), Engine.frameTime) && unit.targetBox[1] < bottom - Engine.scaleByTime(Engine.toPixels(unit.speedY), Engine.frameTime) && (unit.speedX > 0 || this.speedX < 0)) {
                pushed = true;
                unit.screenX = left - (unit.targetBox[2] - unit.targetBox[0]) / 2;
            }
            else if (unit.screenX > right && unit.targetBox[3] > top - Engine.scaleByTime(Engine.toPixels(unit.speedY), Engine.frameTime) && unit.targetBox[1] < bottom - Engine.scaleByTime(Engine.toPixels(unit.speedY), Engine.frameTime) && (unit.speedX < 0 || this.speedX > 0)) {
                unit.screenX = right + (unit.targetBox[2] - unit.targetBox[0]) / 2;
                pushed = true;
            }
            if (pushed) {
                unit.gridX = unit.screenX << 8;
                unit.applyMotion();
            }
        }
        // The test is repeated after any horizontal push, and the method returns true only if the
        // boxes still overlap.
        if (boxesOverlap(unit.targetBox, this.targetBox)) {
            if (overlapsEdge(this.targetBox, unit)) {
                return false;
            }
            // Landing on top sets screenY = top - bottomOffset so the box bottom meets the top;
            // with top 300 and bottomOffset 20 screenY becomes 280.
            if (unit.targetBox[3] > top && unit.targetBox[1] < top && unit.targetBox[3] + Engine.scaleByTime(Engine.toPixels(unit.speedY), Engine.frameTime) < bottom && (unit.speedY > 0 || this.speedY < 0)) {
                unit.screenY = top - bottomOffset;
            }
            else if (unit.targetBox[1] < bottom + boxHeight && unit.targetBox[3] < bottom + boxHeight && unit.targetBox[1] + Engine.scaleByTime(Engine.toPixels(unit.speedY), Engine.frameTime) > top && (unit.speedY < 0 || this.speedY > 0)) {
                // Below the box a grounded unit's box top is set on this box's bottom, while an
                // airborne one gets its box bottom set there.
                if (!unit.isAirborne()) {
                    unit.screenY = bottom + boxHeight - bottomOffset;
                }
                else {
                    unit.screenY = bottom - bottomOffset;
                }
            }
            unit.gridY = unit.screenY << 8;
            return true;
        }
        return false;
    }
    
    private static boolean overlapsEdge(final int[] box, final Unit unit) {
        // True when the boxes only share an edge along the axis the unit is not moving on, so
        // touching edges are not treated as a collision.
        if ((box[0] == unit.targetBox[2] && unit.speedY != 0) || (box[2] == unit.targetBox[0] && unit.speedY != 0) || (box[1] == unit.targetBox[3] && unit.speedX != 0) || (box[3] == unit.targetBox[1] && unit.speedX != 0)) {
            return true;
        }
        return false;
    }
    
    public static void drawPathPoints() {
        Engine.clearBuffer(Engine.screenBuffer, 0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT, true);
        for (int i = 0; i < Unit.pathBuffer.length / 2; ++i) {
            // Each pair is converted from grid units to pixels before the tile lookup and the
            // camera offset.
            final int x = Engine.toPixels(Unit.pathBuffer[i << 1]);
            final int y = Engine.toPixels(Unit.pathBuffer[(i << 1) + 1]);
            // Stop at the first point that falls inside a solid tile.
            if (getTile(x / 40, y / 40) == 2) {
                break;
            }
            Engine.drawSprite(Engine.screenBuffer, x - Unit.cameraX, y - Unit.cameraY, 6, 6, true);
        }
    }
    
    // Oscillates the throw strength and rebuilds the preview trajectory; throws on key press.
    private void updatePathAndBob() {
        if (Unit.bobPhase == 60) {
            Unit.bobRising = false;
        }
        else if (Unit.bobPhase == 16) {
            Unit.bobRising = true;
        }
        if (Unit.bobRising) {
            ++Unit.bobPhase;
        }
        else {
            --Unit.bobPhase;
        }
        // Each point adds one frame of horizontal speed and of vertical speed minus i times
        // GRAVITY, so the curve matches the velocities set on the throw below.
        Unit.pathBuffer = new int[60];
        for (int i = 0; i < Unit.pathBuffer.length / 2; ++i) {
            if (i == 0) {
                // Direction follows the companion's facing, while the start point is
                // cameraTarget2's grid position.
                Unit.pathBuffer[i << 1] = Unit.cameraTarget2.gridX + (Unit.companion.isFacingLeft() ? (-Engine.scaleByTime(THROW_SPEED_X * 3 / 2, Engine.frameTime)) : Engine.scaleByTime(THROW_SPEED_X * 3 / 2, Engine.frameTime));
                Unit.pathBuffer[(i << 1) + 1] = Unit.cameraTarget2.gridY + Engine.scaleByTime(i * GRAVITY - THROW_SPEED_Y * (Unit.bobPhase << 8), Engine.frameTime);
            }
            else {
                Unit.pathBuffer[i << 1] = Unit.pathBuffer[i - 1 << 1] + (Unit.companion.isFacingLeft() ? (-Engine.scaleByTime(THROW_SPEED_X * 3 / 2, Engine.frameTime)) : Engine.scaleByTime(THROW_SPEED_X * 3 / 2, Engine.frameTime));
                Unit.pathBuffer[(i << 1) + 1] = Unit.pathBuffer[(i - 1 << 1) + 1] + Engine.scaleByTime(i * GRAVITY - THROW_SPEED_Y * (Unit.bobPhase << 8), Engine.frameTime);
            }
        }
        Unit.aiming = true;
        this.attackTarget(this, 1);
        // Keys 5 and 6 release the throw with the speeds the preview used, so with bobPhase 16 the
        // upward speed is THROW_SPEED_Y * 4096.
        if (Engine.isKeyPressed(5) || Engine.isKeyPressed(6)) {
            this.applyAction(131072, 102, 0);
            this.moveBy(119, 0);
            Unit.companion.moveBy(119, 2);
            Engine.playSound(37);
            this.setSpeedX(Unit.companion.isFacingLeft() ? (-THROW_SPEED_X * 3 / 2) : (THROW_SPEED_X * 3 / 2));
            this.setSpeedY(-THROW_SPEED_Y * (Unit.bobPhase << 8));
            Unit.aiming = false;
            this.clearAttackTarget();
        }
    }
    
    private boolean tryAttack() {
        if (!this.isFree()) {
            return false;
        }
        // -65536 marks that no action was chosen; only code 102 replaces it.
        int action = -65536;
        // Speed is captured before applyAction so the earlier value can be restored while the
        // skill key is held or the speed exceeds MIN_CARRY_SPEED.
        final int savedSpeedX = this.speedX;
        // The skill key counts only outside event codes 27, 32 and 33; either turn key counts
        // always and sets facing first.
        if (Unit.turnLeftHeld || Unit.turnRightHeld || (Unit.skillHeld && this.eventCode != 27 && this.eventCode != 33 && this.eventCode != 32)) {
            if (Unit.turnLeftHeld) {
                this.faceDirection(true);
            }
            else if (Unit.turnRightHeld) {
                this.faceDirection(false);
            }
            action = 102;
        }
        if (action != -65536) {
            this.applyAction(131072, 102, 0);
            if (Unit.skillHeld || Math.abs(savedSpeedX) > MIN_CARRY_SPEED) {
                this.setSpeedX(savedSpeedX);
            }
            // With flag 2048 and no turn key, the unit snaps to lastActor's x, stops, and moves
            // the companion to its own height in state 204.
            if (this.hasFlag(2048) && !Unit.turnLeftHeld && !Unit.turnRightHeld) {
                this.clearFlag(4096);
                this.setFlag(2048);
                this.clearAttackTarget();
                this.gridX = Unit.lastActor.gridX;
                this.setSpeedX(0);
                Unit.companion.setState(327680, 204);
                Unit.companion.gridY = this.gridY;
            }
            return true;
        }
        return false;
    }
    
    private boolean checkLanding() {
        // A rising unit never lands; otherwise the shared onGround flag or a parent unit stops
        // vertical motion.
        if (this.speedY < 0) {
            return false;
        }
        boolean landed = false;
        if (Unit.onGround || this.parentUnit != null) {
            this.setSpeedY(0);
            landed = true;
        }
        return landed;
    }
    
    private boolean tryJump() {
        boolean shouldJump = false;
        if (this.hasFlag(1073741824)) {
            return false;
        }
        // A jump starts only on the frame a window equals exactly 8: mode 65536 needs skill or
        // right held, mode 131072 needs flag 16777216 clear or a falling speed, and flag 512
        // clear.
        if (Unit.jumpWindowA == 8 && this.modeCode == 65536 && (Unit.skillHeld || Unit.rightHeld)) {
            shouldJump = true;
        }
        else if (Unit.jumpWindowB == 8 && this.modeCode == 131072 && ((this.speedY > 0 && this.hasFlag(16777216)) || !this.hasFlag(16777216)) && !this.hasFlag(512)) {
            shouldJump = true;
        }
        if (shouldJump) {
            this.applyAction(262144, 20, 0);
        }
        return shouldJump;
    }
    
    private boolean tickBombTimer() {
        if (!this.isFalling() || this.hasFlag(65536)) {
            return false;
        }
        // Key 5 restarts the count every frame it is pressed.
        if (Engine.isKeyPressed(5)) {
            this.timer = 0L;
        }
        // Time only builds while enabled and not paused, and stops while the hero is in mode
        // 393216 holding an attached unit with flag 268435456.
        if (Unit.timerEnabled && (Unit.hero.attachedUnit == null || Unit.hero.modeCode != 393216 || !Unit.hero.hasFlag(268435456)) && !Engine.paused) {
            this.timer += Engine.frameDelta;
            // The limit must be exceeded, not reached: with frameDelta 50 the 21st tick (1050)
            // fires, then the timer resets to 0.
            if (this.timer > 1000L) {
                this.snapToBounds();
                this.setState(393216, 51);
                this.setAnim(100, this.cellX, 2);
                this.timer = 0L;
                return true;
            }
        }
        return false;
    }
    
    private static boolean noLivesLeft() {
        // Negative counts also count as no lives left.
        if (Unit.lives <= 0) {
            return true;
        }
        return false;
    }
    
    private boolean isOpenGate(final boolean requireFlag) {
        // With requireFlag false only kind 25 and code 1009 are needed; with requireFlag true
        // flag bit 0x2 must also be set.
        if (this.kind == 25 && (!requireFlag || (this.flags & 0x2) != 0x0) && this.eventCode == 1009) {
            return true;
        }
        return false;
    }
    
    private boolean hasLinkedPartner() {
        Unit unit = Unit.firstActive;
        while (unit != null) {
            // A partner is another active kind-25 unit with flag 0x1000, code 1009 or 1010, and
            // stateData[8] equal to this spawnId; since stateData holds shorts, spawnIds outside
            // the short range never match.
            if ((unit.flags & 0x1000) != 0x0 && unit != this && unit.kind == 25 && (unit.eventCode == 1009 || unit.eventCode == 1010) && unit.stateData[8] == this.spawnId) {
                return true;
            }
            unit = unit.nextActive;
        }
        return false;
    }
    
    /**
     * With reset true every partner's timer is reset to its stateData[15] and the result is
     * true; with reset false it returns false at the first partner whose timer is above 0, and
     * true when none exist or all have run out.
     */
    private boolean syncLinkedTimers(final boolean reset) {
        Unit unit = Unit.firstActive;
        while (unit != null) {
            if ((unit.flags & 0x1000) != 0x0 && unit != this && unit.kind == 25 && (unit.eventCode == 1009 || unit.eventCode == 1010) && unit.stateData[8] == this.spawnId) {
                if (reset) {
                    unit.timer = unit.stateData[15];
                }
                else if (unit.timer > 0L) {
                    return false;
                }
            }
            unit = unit.nextActive;
        }
        return true;
    }
}
