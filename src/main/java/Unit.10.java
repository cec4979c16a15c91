/**
 * Unit holds game objects in static tables and, per instance, a kind, a position, a short params
 * array and an int state array; spawner kinds store in params the ids of other units. canInteract
 * blocks kinds 1, 2 and 21 while game state 4 is active, while flag 128 or 256 is set, or while
 * animation 41–43 plays. updateSpawner runs a two-step cycle driven by state[3]: it spawns the
 * unit whose id sits in a kind-specific params slot and loads a timer from that unit's params[7].
 * When the timer runs out, it replaces the stored id with that unit's params[6], so a chain of
 * units is walked one link per cycle.
 */
final class Unit implements Constants {
    public static Unit activeUnit = null;
    private static Unit[] unitPool = new Unit[20];
    private static Unit[] unitQueue = new Unit[20];
    private static Unit[] unitBuffer = new Unit[20];
    private static int[][] boxTable = new int[10][4];
    private static Unit[] unitGroup = new Unit[10];
    private static boolean suspended;
    private static boolean frozen;
    public static long lastUpdateTime;
    private static int[][] eventTable = new int[100][5];

    private static boolean firstRun = true;
    private static byte phase = 0;
    private static int[] bounds = new int[4];

    private Unit linkedUnit;
    int kind;
    int x;
    int y;
    private short[] params;
    int[] state;
    private long timer;
    public int templateId;
    Sprite sprite;
    static Unit player;
    private Unit attachedUnit;
    public int[] origin;

    /**
     * Only kinds 1, 2 and 21 are checked; every other kind returns true.
     */
    private final boolean canInteract() {
        switch (this.kind) {
        case 1:
        case 2:
        case 21:
            if (Game.isStateActive(4)) return false;
            if (this.hasFlag(128)) return false;
            if (this.hasFlag(256)) return false;
            if (this.sprite.animationId == 41) return false;
            if (this.sprite.animationId == 42) return false;
            if (this.sprite.animationId == 43) return false;
        }
        return true;
    }

    /**
     * Only kind 25 gets a real id (params[14]) and animation; any other kind looks up id -1 with
     * animation -1. With atChildPosition the spawn happens at the child's x and y, otherwise at
     * state[4] and state[5].
     */
    private final void spawnLinked(boolean atChildPosition) {
        short spawnId = -1;
        int animation = -1;
        if (this.kind == 25) {
            spawnId = this.params[14];
            animation = this.sprite.animationId;
        }
        Unit child;
        if ((child = findUnit(spawnId, false)) == null) return;
        int size;
        // The shift multiplies by 256, the same scale origin[1] << 8 uses for positions; params[8]
        // = 3 gives 768, and zero or less falls back to DEFAULT_SIZE.
        if ((size = child.params[8] << 8) <= 0) {
            size = Constants.DEFAULT_SIZE;
        }
        if (atChildPosition) {
            if (trySpawn(child.x, child.y, size, Game.scaled(size, Game.scaleFactor), animation, child)) return;
        } else {
            trySpawn(this.state[4], this.state[5], size, Game.scaled(size, Game.scaleFactor), animation, child);
        }
    }

    /**
     * Id slot per kind: 7 uses params[13], 15 uses [11], 29 uses [8], 25 uses [14], 17 uses [8],
     * 35 uses [16].
     */
    private final void updateSpawner() {
        short spawnId = -1;
        int animation = 3;
        int nextAnimation = 0;
        if (this.kind == 7) {
            spawnId = this.params[13];
            if (this.hasFlag(32)) {
                animation = 32;
                nextAnimation = 31;
            }
        } else if (this.kind == 15) {
            spawnId = this.params[11];
            if (this.sprite.carrier == Game.carriers[16]) {
                // This equals templateId - 1014, so templateId 1016 gives animation 2.
                animation = this.templateId - 1016 + 2;
                nextAnimation = animation;
            } else if (this.sprite.carrier == Game.carriers[39]) {
                animation = this.params[7] + 1;
                nextAnimation = this.params[7];
            }
        } else if (this.kind == 29) {
            spawnId = this.params[8];
            animation = this.params[7];
            nextAnimation = animation;
        } else if (this.kind == 25) {
            spawnId = this.params[14];
            nextAnimation = animation = this.sprite.animationId;
        } else if (this.kind == 17) {
            spawnId = this.params[8];
            if (this.hasFlag(32)) {
                nextAnimation = animation = this.params[7];
            } else {
                nextAnimation = animation = this.sprite.animationId;
            }
        } else if (this.kind == 35) {
            spawnId = this.params[16];
            nextAnimation = animation = this.sprite.animationId;
        }
        // Kinds not listed keep spawnId -1 and stop here, as does a stored id of zero.
        if (spawnId <= 0) return;
        Unit child;
        if ((child = findUnit(spawnId, false)) == null) return;
        // During level loading the child gets flag 1048576, and the spawn below passes animation
        // -1.
        if (Game.isLoadingLevel()) {
            child.setFlag(1048576);
        }
        int size;
        if ((size = child.params[8] << 8) <= 0) {
            size = Constants.DEFAULT_SIZE;
        }
        // state[3]: 0 = spawn pending, 1 = waiting for the spawn delay to run out
        if (this.state[3] == 0) {
            if (Game.isLoadingLevel()) {
                animation = -1;
            }
            if (trySpawn(child.x, child.y, size, Game.scaled(size, Game.scaleFactor), animation, child)) {
                if (this.kind == 29 && this.params[10] == 0) {
                    Unit target;
                    // The target is the child's params[6] unit. Animation params[7] + 1 with mode
                    // 2 plays when the target lies on the flipped side (right when flipped, left
                    // when not); otherwise params[7] with mode 3 plays.
                    if ((target = findUnit(child.params[6], false)) != null && (this.isFlipped() && target.x > this.x || !this.isFlipped() && target.x < this.x)) {
                        this.setAnimation(this.params[7] + 1, 2);
                    } else {
                        this.setAnimation(this.params[7], 3);
                    }
                } else {
                    this.setAnimation(nextAnimation, 0);
                }
                // From here, each call with state[3] at 1 subtracts Game.frameTime from this
                // timer.
                this.timer = child.params[7];
                this.state[3] = 1;
            }
            return;
        }
        // Any state[3] other than 0 or 1 leaves the spawner idle.
        if (this.state[3] != 1) return;
        this.timer -= (long) Game.frameTime;
        // Kind 29 with params[10] at 0 also waits for its animation to finish.
        if (this.timer <= 0L && (this.kind != 29 || this.params[10] != 0 || this.isAnimationDone())) {
            short nextId = child.params[6];
            Unit next;
            // Without a next unit, state[3] stays 1, yet the stored id is still replaced below, so
            // later calls look up that id.
            if ((next = findUnit(nextId, false)) != null) {
                this.state[3] = 0;
            } else if (this.kind == 15 && player.hasFlag(33554432) && player.attachedUnit == this) {
                detachPlayer();
                player.setPosition(player.x, this.origin[1] << 8);
            }
            if (next != null && Game.isLoadingLevel()) {
                next.setFlag(1048576);
            }
            if (this.kind == 7) {
                this.params[13] = nextId;
                return;
            }
            if (this.kind == 15) {
                this.params[11] = nextId;
                return;
            }
            if (this.kind == 29) {
                this.params[8] = nextId;
                // Kind 29 turns to face any next unit and restarts its params[7] animation.
                if (next != null && next.x < this.x) {
                    this.setFlipped(true);
                } else if (next != null) {
                    this.setFlipped(false);
                }
                this.setAnimation(this.params[7], 0);
                return;
            }
            if (this.kind == 25) {
                this.params[14] = nextId;
                return;
            }
            if (this.kind == 17) {
                this.params[8] = nextId;
                return;
            }
            // Kinds other than 35 have no slot left to update.
            if (this.kind != 35) return;
            this.params[16] = nextId;
        }
    }

}
