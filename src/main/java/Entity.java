/**
 * The actors of level play: player, partner, pickups, hazards, carriers and props, kept in one
 * list from firstEntity through next, with the camera, the collision map and the HUD values.
 *
 * Level records (GameScreen.entities, u8 n, n × s16):
 * [0] type, [1] id, [2] x (centre) and [3] y (feet) in pixels, [4] look (ItemTable.itemTypes
 * index), [5] first animation, [6] flags, [7] value (amount, damage, energy or speed); types 6
 * and 26 add [8] host id (1 none) and [9] 1 to draw in list order; type 40, a camera area, has
 * [2], [3] left and top, [8], [9] width and height, [7] 0 idle area, 1 fire area.
 * Types: 1 player, 2 partner, 10 coin, 11 gem, 12 star, 13 key, 14 shots, 15 life token,
 * 16 health, 17 power, 18 bonus, 20 hazard, 21 walker, 6 riding hazard, 25 door, 40 camera area,
 * 82 carrier, any other a prop.
 * Flags: 1 faces left, 4 camera mode 1, 8 no input, 16 off, 64 waits for a script, 2048 paused,
 * 32768 moved by a script, 524288 drawn on top, 16777216 shot hidden, 33554432 partner waits.
 * Positions x, y are fixed point (pixels << 8); cells are 20 pixels.
 */
final class Entity {

   /** The player; a blank one until a level spawns its own, so the cheat status can show it. */
   static Entity player = new Entity();
   static Entity partner;
   /** The actor the camera follows; null while a script holds the camera. */
   static Entity focus;
   static Entity firstEntity;
   /** The player's shot. */
   static Entity playerShot;
   /** Camera areas: fireArea for camera mode 1, idleArea for mode 0. */
   static Entity fireArea;
   static Entity idleArea;
   /** Last actor of the list; spawns are appended after it. */
   static Entity lastEntity;
   /** The actor last spawned by a script. */
   static Entity lastSpawned;
   /** The actors the player and partner can touch; null until the next frame rebuilds it. */
   static Entity[] touchables;
   static byte[] tileMap;
   /** The player's last 16 positions (x, y pairs), which the partner walks along. */
   static int[] trail;

   static int cameraX;
   static int cameraY;
   static int[] viewBounds = new int[4];
   static int tries = 3;
   /** Game stats kept in the save: tries lost and levels with every pickup taken. */
   static int triesLost;
   static int levelsAllTaken;
   /** Frames the camera still jumps to its target instead of easing. */
   static int cameraJumpFrames;
   static long startTime;
   static boolean inputLocked;
   static boolean hudVisible = true;

   /** Ids of what the player has taken in this level; the first savedCount are saved already. */
   static int takenCount;
   static short[] takenIds = new short[400];
   /** 0 coins, 1 gems, 2 stars, 3 keys, 4 shots, 5 life tokens, 6 holds a key. */
   static int[] counters = new int[10];
   static int savedCount;

   static int lifeTokens;
   static int lives;
   static int health;
   static boolean hasKey;
   static boolean bonusActive;
   static int bonusTime;
   static int maxBonusTime;
   static int coins;
   static int gems;
   static int stars;
   static int keys;
   static int shots;

   private static Entity cameraArea;
   private static int takeableCount;
   private static int livesSeen;
   private static int hudHealth;
   private static int hudTokens;
   private static int trailPos;
   private static int safeX;
   private static int safeY;

   Entity next;
   int type;
   int x;
   int y;
   int prevX;
   int prevY;
   int worldX;
   int worldY;
   int[] bounds = new int[4];
   int flags;
   int moveMode;
   int[] states = new int[1];
   /** What this actor rides on, or for the player the carrier under him. */
   Entity attached;
   SoundManager animator;
   int energy;
   int powerTime;
   int state;

   private short id;
   private short[] data;
   private int value;
   private int width = 20;
   private int height = 20;
   private int speedY;
   private int timer;
   private int hurtTime;
   private boolean onGround;
   private boolean hitWall;

   static Entity find(short id, boolean byType) {
      for (Entity e = firstEntity; e != null; e = e.next) {
         if ((byType ? e.type : e.id) == id) {
            return e;
         }
      }
      return null;
   }

   /** The level record with this id, or null. */
   static short[] findRecord(short id) {
      for (int i = 0; i < GameScreen.entityCount; i++) {
         short[] record = GameScreen.entities[i];
         if (record != null && record[1] == id) {
            return record;
         }
      }
      return null;
   }

   /** Slot of a record field: kind 1 the look, 2 the animation, 3 the flags; -1 when none. */
   static int recordSlot(int kind, short type) {
      if (type == 83 || kind < 1 || kind > 3 || kind == 1 && type == 40) {
         return -1;
      }
      return kind + 3;
   }

   static void spawn(short[] data) {
      if ((data[6] & 64) == 0) {
         build(data);
      }
   }

   /** Spawned after all others: rides on the host in [8], drawn on top unless [9] is 1. */
   static void spawnLate(short[] data) {
      Entity e = build(data);
      e.attached = find(data[8], false);
      if (data[9] != 1) {
         e.flags |= 524288;
      }
   }

   static void spawnById(short id) {
      short[] data = findRecord(id);
      if (data != null && find(id, false) == null) {
         lastSpawned = build(data);
      }
   }

   private static Entity build(short[] data) {
      Entity e = new Entity();
      e.data = data;
      e.type = data[0];
      e.id = data[1];
      e.flags = data[6] & ~64;
      e.value = data[7];
      e.x = data[2] << 8;
      e.y = data[3] << 8;
      int slot = recordSlot(1, data[0]) != -1 ? ItemTable.itemTypes[data[4]] : -1;
      if (slot >= 0 && GameScreen.sprites[slot] != null) {
         e.animator = new SoundManager();
         e.animator.setSprite(GameScreen.sprites[slot]);
         e.animator.setAnim(data[5], -1);
         e.width = e.animator.getSprite().getFrameWidth(e.animator.getFrame());
         e.height = e.animator.getSprite().getFrameHeight(e.animator.getFrame());
      }

      switch (e.type) {
         case 1:
            player = e;
            focus = e;
            safeX = data[2];
            safeY = data[3];
            health = 5;
            syncLives();
            trail = null;
            playerShot = new Entity();
            playerShot.type = 31;
            playerShot.flags = 16777216;
            playerShot.width = playerShot.height = 6;
            if (e.animator != null) {
               playerShot.animator = new SoundManager();
               playerShot.animator.setSprite(e.animator.getSprite());
               playerShot.animator.setAnim(data[5] + 4, -1);
            }
            break;
         case 2:
            partner = e;
            e.energy = e.value > 0 ? e.value : 8;
            break;
         case 40:
            e.width = data[8];
            e.height = data[9];
            e.x = data[2] + e.width / 2 << 8;
            e.y = data[3] + e.height << 8;
            if (e.value == 1) {
               fireArea = e;
            } else {
               idleArea = e;
            }
            break;
         default:
            break;
      }

      e.resetAction();
      e.updateBox();
      if (lastEntity == null) {
         firstEntity = e;
      } else {
         lastEntity.next = e;
      }
      lastEntity = e;
      touchables = null;
      return e;
   }

   /** Counts the actors the player can take (their ids go to takenIds). */
   static int countTakeables() {
      int n = 0;
      for (Entity e = firstEntity; e != null; e = e.next) {
         if (e.type >= 10 && e.type <= 18 || e.type == 25) {
            n++;
         }
      }
      return n;
   }

   static void setTakeableCount(int n) {
      takeableCount = n;
   }

   /** Drops the animators so the level sprites can be unloaded. */
   static void dropAnimators() {
      for (Entity e = firstEntity; e != null; e = e.next) {
         e.animator = null;
         e.attached = null;
      }
   }

   static void clearAllEntities() {
      firstEntity = null;
      partner = null;
      cameraArea = null;
      trail = null;
   }

   /** Forgets what was taken in this level and the mid-level save. */
   static void resetLevel() {
      takenCount = 0;
      savedCount = 0;
      for (int i = 0; i < counters.length; i++) {
         counters[i] = 0;
      }
      GameBase.writeByte(GameScreen.saveData, 29, (byte) -1);
      syncHud();
   }

   /** Clears the timed state of a try. */
   static void resetEntities() {
      bonusActive = false;
      bonusTime = 0;
      inputLocked = false;
      hudVisible = true;
      hudHealth = health;
      hudTokens = lifeTokens;
      lastSpawned = null;
      resetTimer();
   }

   /** Reads the mid-level save of this level, if any, and turns off what was taken. */
   static void restoreEntities() {
      byte[] save = GameScreen.saveData;
      if (GameBase.readByte(save, 29) == GameScreen.levelIndex) {
         takenCount = GameBase.readShort(save, 30);
         for (int i = 0; i < counters.length; i++) {
            counters[i] = GameBase.readShort(save, 36 + 2 * i);
         }
         for (int i = 0; i < takenCount; i++) {
            takenIds[i] = GameBase.readShort(save, 56 + 2 * i);
            Entity e = find(takenIds[i], false);
            if (e != null) {
               e.setActive(false);
            }
         }
         savedCount = takenCount;
         lifeTokens = counters[5];
      }
      syncHud();
   }

   /** Puts the player back where he last stood when the level was saved. */
   static void restoreSavedPosition() {
      byte[] save = GameScreen.saveData;
      player.moveTo(GameBase.readShort(save, 32) << 8, GameBase.readShort(save, 34) << 8);
      player.speedY = 0;
   }

   private static void save() {
      byte[] save = GameScreen.saveData;
      counters[5] = lifeTokens;
      GameBase.writeByte(save, 29, (byte) GameScreen.levelIndex);
      GameBase.writeShort(save, 30, (short) takenCount);
      GameBase.writeShort(save, 32, (short) safeX);
      GameBase.writeShort(save, 34, (short) safeY);
      for (int i = 0; i < counters.length; i++) {
         GameBase.writeShort(save, 36 + 2 * i, (short) counters[i]);
      }
      for (; savedCount < takenCount; savedCount++) {
         GameBase.writeShort(save, 56 + 2 * savedCount, takenIds[savedCount]);
      }
   }

   private static void syncHud() {
      coins = counters[0];
      gems = counters[1];
      stars = counters[2];
      keys = counters[3];
      shots = counters[4];
      hasKey = counters[6] != 0;
      player.setBits(4, shots > 0 ? 1 : 2);
   }

   /** MenuScreen adds lives for tokens; the tries follow, and lives shows the tries. */
   private static void syncLives() {
      tries += lives - livesSeen;
      lives = livesSeen = tries;
   }

   static void prepareFrame() {
      syncLives();
      for (Entity e = firstEntity; e != null; e = e.next) {
         e.prevX = e.x;
         e.prevY = e.y;
      }
      if (bonusActive && (bonusTime -= GameBase.frameDelta) <= 0) {
         bonusActive = false;
         bonusTime = 0;
      }
      hudVisible = focus == player;
   }

   static void updateEntities() {
      // Away from the part of the map the layers show, only the player, partner and carriers act.
      for (Entity e = firstEntity; e != null; e = e.next) {
         if ((e.flags & (16 | 2048)) == 0 && (e == player || e == partner || e.type == 82
               || overlaps(e.bounds, viewBounds[0] - 20, viewBounds[1] - 20, viewBounds[2] + 20, viewBounds[3] + 20))) {
            e.think();
         }
      }
      playerShot.moveShot();

      if (touchables == null) {
         int n = 0;
         for (Entity e = firstEntity; e != null; e = e.next) {
            n += e.isTouchable() ? 1 : 0;
         }
         touchables = new Entity[n];
         for (Entity e = firstEntity; e != null; e = e.next) {
            if (e.isTouchable()) {
               touchables[--n] = e;
            }
         }
      }
      touch(player);
      if (partner != null) {
         touch(partner);
      }

      // Touching a zone starts the script of the same id, once.
      int[] zones = GameScreen.objects;
      for (int i = 0; player.state != 8 && zones != null && i < zones.length; i += 4) {
         if (overlaps(player.bounds, zones[i], zones[i + 1], zones[i + 2], zones[i + 3])) {
            int script = GameScreen.findScript(GameScreen.objectIds[i >> 2]);
            if (script >= 0 && GameScreen.scriptPos[script] == -1) {
               GameScreen.startScript(script);
            }
         }
      }

      moveCamera(cameraJumpFrames > 0);
      if (cameraJumpFrames > 0) {
         cameraJumpFrames--;
      }
   }

   /** One frame of play, as level play runs it. */
   static void runFrame() {
      prepareFrame();
      updateEntities();
   }

   /** After a script: input back, the camera back on the player. */
   static void releaseHold() {
      inputLocked = false;
      focus = player;
      lastSpawned = null;
      for (Entity e = firstEntity; e != null; e = e.next) {
         e.updateBox();
      }
   }

   /** While a script goes on after spawning an actor, the camera shows it and input waits. */
   static void holdOnSpawned() {
      if (lastSpawned != null) {
         focus = lastSpawned;
      }
      inputLocked = true;
   }

   static void resetTimer() {
      startTime = System.currentTimeMillis();
   }

   /** Hazard cells (7, 9) of the collision map hurt the player. */
   static void updateHazards() {
      int[] b = player.bounds;
      for (int row = b[1] / 20; row <= (b[3] - 1) / 20; row++) {
         for (int col = b[0] / 20; col <= (b[2] - 1) / 20; col++) {
            int tile = tileAt(col, row);
            if (tile == 7 || tile == 9) {
               player.hurt(1);
            }
         }
      }
   }

   /** The first darkening frame of a fade: everything stops where it is. */
   static void beginTransition() {
      for (Entity e = firstEntity; e != null; e = e.next) {
         e.speedY = 0;
      }
      playerShot.flags |= 16777216;
   }

   static boolean isPlayerDead() {
      return player.state == 8;
   }

   // camera

   /** The camera keeps inside the area (the map when null) and goes there at once. */
   static void setCameraArea(Entity area) {
      cameraArea = area;
      moveCamera(true);
   }

   static void applyCameraMode() {
      setCameraArea(GameScreen.cameraMode == 1 ? fireArea : idleArea);
   }

   /** A script places the camera; it stays there until the script ends. */
   static void setCameraPos(int x, int y) {
      focus = null;
      cameraX = Math.max(0, Math.min(x, GameScreen.mapPixelW - GameLayout.screenWidth));
      cameraY = Math.max(0, Math.min(y, GameScreen.mapPixelH - GameLayout.screenHeight));
   }

   /** Whether the rectangle shows on screen. */
   static boolean isInside(int[] rect) {
      return overlaps(rect, cameraX, cameraY, cameraX + GameLayout.screenWidth, cameraY + GameLayout.screenHeight);
   }

   private static void moveCamera(boolean jump) {
      if (focus == null) {
         return;
      }
      int left = 0;
      int top = 0;
      int right = GameScreen.mapPixelW;
      int bottom = GameScreen.mapPixelH;
      if (cameraArea != null) {
         left = cameraArea.bounds[0];
         top = cameraArea.bounds[1];
         right = cameraArea.bounds[2];
         bottom = cameraArea.bounds[3];
      }
      // Mode 1 holds the camera on its area; mode 0 follows, a little ahead of the facing.
      int targetX = left;
      int targetY = top;
      if (GameScreen.cameraMode != 1 || cameraArea == null) {
         targetX = focus.worldX - GameLayout.screenWidth / 2 + (focus.hasFlag(1) ? -30 : 30);
         targetY = focus.worldY - GameLayout.screenHeight * 5 / 8;
      }
      targetX = Math.max(left, Math.min(targetX, right - GameLayout.screenWidth));
      targetY = Math.max(top, Math.min(targetY, bottom - GameLayout.screenHeight));
      if (!jump) {
         targetX = cameraX + ease(targetX - cameraX);
         targetY = cameraY + ease(targetY - cameraY);
      }
      cameraX = targetX;
      cameraY = targetY;
   }

   /** Half the distance, at most 8 pixels. */
   private static int ease(int distance) {
      if (distance == 1 || distance == -1) {
         return distance;
      }
      return Math.max(-8, Math.min(distance / 2, 8));
   }

   // collision map

   /** The collision cell: -2 outside the map, -1 empty, else its code. */
   static int tileAt(int col, int row) {
      if (tileMap == null) {
         tileMap = GameScreen.mapData;
      }
      if (col < 0 || row < 0 || col >= GameScreen.mapCols || row >= GameScreen.mapRows) {
         return -2;
      }
      int tile = tileMap[col + row * GameScreen.mapCols];
      return tile == -1 ? -1 : tile & 0xff;
   }

   /** Cells 3 (stood on from above only), 7 and 9 (hazards) and empty ones let actors through. */
   private static boolean isSolid(int tile) {
      return tile >= 0 && tile != 3 && tile != 7 && tile != 9;
   }

   /** The cell of a pixel, counting down for negative ones. */
   private static int cell(int pixel) {
      return pixel < 0 ? (pixel - 19) / 20 : pixel / 20;
   }

   private static boolean overlaps(int[] a, int left, int top, int right, int bottom) {
      return a[0] < right && a[2] > left && a[1] < bottom && a[3] > top;
   }

   // drawing

   /** The actors under layer 3. */
   static void render() {
      for (Entity e = firstEntity; e != null; e = e.next) {
         if ((e.flags & 524288) == 0) {
            e.drawEntity();
         }
      }
   }

   /** Over layer 3: the actors drawn on top and the shot. */
   static void drawOnTop() {
      for (Entity e = firstEntity; e != null; e = e.next) {
         if ((e.flags & 524288) != 0) {
            e.drawEntity();
         }
      }
      if (playerShot != null && (playerShot.flags & 16777216) == 0) {
         playerShot.drawEntity();
      }
   }

   /** Starts the HUD animations of menu group 3: hearts lost, a token taken. */
   static void drawHud() {
      while (hudHealth > health) {
         MenuScreen.getElement(2 + --hudHealth).playAnim(2, 1);
      }
      hudHealth = health;
      if (lifeTokens > hudTokens) {
         MenuScreen.setVisibleRange(18, 20 + lifeTokens, true);
         MenuScreen.getElement(20 + lifeTokens).playAnim(26, 1);
         MenuScreen.tokenTimer = 30;
      }
      hudTokens = lifeTokens;
   }

   void drawEntity() {
      if ((flags & 16) != 0 || !isInside(bounds)) {
         return;
      }
      // A hurt actor blinks.
      if (animator != null && (hurtTime / 100 & 1) == 0) {
         animator.setMirror(flags & 1);
         animator.setPosition(worldX - cameraX, worldY - cameraY);
         animator.draw();
      }
      if (GameScreen.isCheatOn(1)) {
         GameBase.setColor(0xff0000);
         GameBase.drawRect(bounds[0] - cameraX, bounds[1] - cameraY, width, height);
      }
   }

   // flags and actions, as scripts use them

   void setFlag(int mask) {
      flags |= mask;
   }

   void clearFlag(int mask) {
      flags &= ~mask;
   }

   boolean hasFlag(int mask) {
      return (flags & mask) != 0;
   }

   boolean testFlag(int mask) {
      return (flags & mask) == mask;
   }

   void addFlags(int mask) {
      flags |= mask;
   }

   void removeFlags(int mask) {
      flags &= ~mask;
   }

   /** Two-bit field at bit: value 1 sets the state bit, 2 clears it and sets the next. */
   void setBits(int bit, int value) {
      states[0] = states[0] & ~(3 << bit) | value << bit;
   }

   boolean hasState(int mask) {
      return (states[0] & mask) != 0;
   }

   boolean isPoweredUp() {
      return powerTime > 0;
   }

   boolean isMovable() {
      return moveMode != 0;
   }

   /** Plays animation action on props; on the player and partner it names the state. */
   void setAction(short action) {
      state = action;
      timer = 0;
      if (type != 1 && type != 2 && animator != null) {
         animator.setAnim(action, -1);
      }
   }

   void pauseAction() {
      flags |= 2048;
   }

   void resumeAction() {
      flags &= ~2048;
   }

   /** Back to the mode the actor was spawned in. */
   void resetAction() {
      moveMode = type == 1 || type == 21 || type == 82 ? 65536 : type == 2 ? 327680 : 0;
      state = type == 2 ? 200 : 0;
      timer = 0;
      speedY = 0;
      if (animator != null) {
         animator.setAnim(data[5], -1);
      }
   }

   /**
    * Mode and action as the Unit files number them: 65536/0 walks (player by the keys),
    * 131072/101 runs on in the facing direction, 327680/200 follows the player, 393216/56 stands
    * until two seconds after startTime, 393216/8 is dead for arg ms.
    */
   void setMode(int mode, int action, int arg) {
      moveMode = mode;
      state = action;
      timer = arg;
   }

   void dismiss() {
      Entity prev = null;
      for (Entity e = firstEntity; e != null && e != this; e = e.next) {
         prev = e;
      }
      if (prev == null) {
         firstEntity = next;
      } else {
         prev.next = next;
      }
      if (lastEntity == this) {
         lastEntity = prev;
      }
      if (focus == this) {
         focus = player;
      }
      touchables = null;
   }

   void setActive(boolean on) {
      if (on) {
         flags &= ~16;
      } else {
         flags |= 16;
      }
   }

   void moveTo(int newX, int newY) {
      x = newX;
      y = newY;
      updateBox();
   }

   private void updateBox() {
      worldX = x >> 8;
      worldY = y >> 8;
      bounds[0] = worldX - width / 2;
      bounds[1] = worldY - height;
      bounds[2] = bounds[0] + width;
      bounds[3] = worldY;
   }

   // behaviour

   private boolean isTouchable() {
      return type == 6 || type >= 10 && type <= 18 || type == 20 || type == 21 || type == 25;
   }

   private void think() {
      if (animator != null) {
         animator.step(GameBase.frameDelta);
      }
      if (hurtTime > 0) {
         hurtTime -= GameBase.frameDelta;
      }
      if ((flags & 32768) != 0) {
         return;
      }
      switch (type) {
         case 1:
            controlPlayer();
            break;
         case 2:
            followPlayer();
            break;
         case 21:
            fall(pace());
            // Walkers turn at walls and at the edge of their floor.
            int ahead = hasFlag(1) ? (bounds[0] - 1) / 20 : bounds[2] / 20;
            int below = tileAt(ahead, worldY / 20);
            if (hitWall || onGround && !isSolid(below) && below != 3) {
               flags ^= 1;
            }
            break;
         case 82:
            // A carrier moves while the player or partner stands on it, and takes them along.
            if (player.attached == this || partner != null && partner.attached == this) {
               moveBy(pace(), 0);
               if (hitWall) {
                  flags ^= 1;
               }
               carry(player);
               carry(partner);
            }
            break;
         case 6:
         case 26:
            if (attached != null) {
               moveTo(x + attached.x - attached.prevX, y + attached.y - attached.prevY);
            }
            break;
         default:
            break;
      }
   }

   /** The value as a speed in the facing direction. */
   private int pace() {
      int speed = (value > 0 ? value : 1) << 8;
      return hasFlag(1) ? -speed : speed;
   }

   private void carry(Entity rider) {
      if (rider != null && rider.attached == this) {
         rider.moveTo(rider.x + x - prevX, rider.y);
      }
   }

   private void controlPlayer() {
      if (state == 8) {
         // Dead: when the time is up the try is lost.
         if (timer > 0 && (timer -= GameBase.frameDelta) <= 0) {
            GameScreen.subMode = 2;
         }
         fall(0);
         showAnim(3);
         return;
      }
      if (powerTime > 0 && (powerTime -= GameBase.frameDelta) <= 0) {
         powerTime = 0;
         setBits(7, 2);
      }
      if (moveMode == 393216 && state == 56 && System.currentTimeMillis() - startTime >= 2000) {
         resetAction();
      }

      int speed = GameScreen.isCheatOn(0) ? 1024 : 512;
      int move = 0;
      if (moveMode == 131072) {
         move = hasFlag(1) ? -speed : speed;
      } else if (moveMode == 65536 && !inputLocked && (flags & 8) == 0) {
         if (GameBase.isKeyHeld(3) || GameBase.isKeyHeld(10)) {
            move = -speed;
            flags |= 1;
         } else if (GameBase.isKeyHeld(4) || GameBase.isKeyHeld(12)) {
            move = speed;
            flags &= ~1;
         }
         boolean fire = GameBase.isPressed(5) || GameBase.isPressed(11);
         if (fire && shots > 0) {
            shoot();
         } else if (onGround && (fire || GameBase.isPressed(1) || GameBase.isPressed(8))) {
            speedY = -2560;
            GameScreen.playSound(10);
         }
      }
      fall(move);

      if (onGround && attached == null) {
         safeX = worldX;
         safeY = worldY;
      }
      if (bounds[1] > GameScreen.mapPixelH) {
         die();
      }
      if (trail == null) {
         trail = new int[32];
         for (int i = 0; i < 32; i += 2) {
            trail[i] = x;
            trail[i + 1] = y;
         }
      }
      if (x != prevX || y != prevY) {
         trail[trailPos] = x;
         trail[trailPos + 1] = y;
         trailPos = (trailPos + 2) & 31;
      }
      showAnim(hurtTime > 0 ? 3 : !onGround ? 2 : move != 0 ? 1 : 0);
   }

   /** Walks along the player's trail while more than 30 pixels away from him. */
   private void followPlayer() {
      int move = 0;
      if (moveMode == 327680 && (flags & 33554432) == 0 && energy > 0 && trail != null) {
         int distance = Math.abs(player.worldX - worldX) + Math.abs(player.worldY - worldY);
         if (distance > 2 * GameLayout.screenWidth) {
            moveTo(player.x, player.y);
         } else if (distance > 30) {
            int targetX = trail[trailPos];
            int targetY = trail[trailPos + 1];
            if (Math.abs(targetX - x) > 512) {
               move = targetX < x ? -512 : 512;
               flags = move < 0 ? flags | 1 : flags & ~1;
            }
            if (onGround && (hitWall || targetY < y - 2560)) {
               speedY = -2560;
            }
         }
      }
      fall(move);
      if (bounds[1] > GameScreen.mapPixelH) {
         moveTo(player.x, player.y);
         speedY = 0;
      }
      showAnim(hurtTime > 0 ? 3 : !onGround ? 2 : move != 0 ? 1 : 0);
   }

   private void showAnim(int offset) {
      if (animator != null) {
         animator.setAnim(data[5] + offset, -1);
      }
   }

   /** Gravity, then a move by dx; lands on cells and on carriers. */
   private void fall(int dx) {
      speedY = Math.min(speedY + 256, 2048);
      int oldBottom = bounds[3];
      moveBy(dx, speedY);
      if (this != player && this != partner) {
         return;
      }
      attached = null;
      for (Entity e = firstEntity; e != null && speedY >= 0; e = e.next) {
         if (e.type == 82 && (e.flags & 16) == 0 && bounds[2] > e.bounds[0] && bounds[0] < e.bounds[2]
               && oldBottom <= e.bounds[1] && bounds[3] >= e.bounds[1]) {
            moveTo(x, e.bounds[1] << 8);
            speedY = 0;
            onGround = true;
            attached = e;
         }
      }
   }

   /** Moves by fixed-point steps, stopped by solid cells; sets onGround and hitWall. */
   private void moveBy(int dx, int dy) {
      onGround = false;
      hitWall = false;
      if (dx != 0) {
         moveTo(x + dx, y);
         int col = dx > 0 ? (bounds[2] - 1) / 20 : cell(bounds[0]);
         for (int row = bounds[1] / 20; row <= (bounds[3] - 1) / 20; row++) {
            if (col < 0 || col >= GameScreen.mapCols || isSolid(tileAt(col, row))) {
               hitWall = true;
            }
         }
         if (hitWall) {
            moveTo((dx > 0 ? col * 20 - width + width / 2 : col * 20 + 20 + width / 2) << 8, y);
         }
      }
      if (dy != 0) {
         int oldBottom = bounds[3];
         moveTo(x, y + dy);
         int row = dy > 0 ? (bounds[3] - 1) / 20 : cell(bounds[1]);
         boolean blocked = false;
         for (int col = bounds[0] / 20; col <= (bounds[2] - 1) / 20; col++) {
            int tile = tileAt(col, row);
            blocked |= isSolid(tile) || dy > 0 && tile == 3 && oldBottom <= row * 20;
         }
         if (blocked) {
            moveTo(x, (dy > 0 ? row * 20 : row * 20 + 20 + height) << 8);
            speedY = 0;
            onGround = dy > 0;
         }
      }
   }

   private void shoot() {
      if ((playerShot.flags & 16777216) != 0) {
         // The shot keeps its horizontal speed in speedY.
         playerShot.flags = flags & 1;
         playerShot.speedY = hasFlag(1) ? -1536 : 1536;
         playerShot.moveTo(x, y - (height << 7));
         counters[4]--;
         syncHud();
         save();
         GameScreen.playSound(12);
      }
   }

   /** The shot flies until a wall or the screen edge; the first walker it meets is gone. */
   private void moveShot() {
      if ((flags & 16777216) != 0) {
         return;
      }
      if (animator != null) {
         animator.step(GameBase.frameDelta);
      }
      moveTo(x + speedY, y);
      boolean done = !isInside(bounds) || isSolid(tileAt(worldX / 20, (worldY - 1) / 20));
      for (Entity e = firstEntity; e != null && !done; e = e.next) {
         if (e.type == 21 && (e.flags & 16) == 0 && overlaps(bounds, e.bounds[0], e.bounds[1], e.bounds[2], e.bounds[3])) {
            e.dismiss();
            done = true;
         }
      }
      if (done) {
         flags |= 16777216;
      }
   }

   private static void touch(Entity who) {
      for (int i = 0; i < touchables.length; i++) {
         Entity e = touchables[i];
         if ((e.flags & 16) != 0 || !overlaps(who.bounds, e.bounds[0], e.bounds[1], e.bounds[2], e.bounds[3])) {
            continue;
         }
         if (e.type == 25 && !(who == player && hasKey)) {
            // A closed door stops the actor.
            who.moveTo(who.prevX, who.y);
         } else if (e.type >= 10 && e.type <= 18 || e.type == 25) {
            if (who == player) {
               take(e);
            }
         } else {
            who.hurt(e.value > 0 ? e.value : 1);
         }
      }
   }

   private static void take(Entity e) {
      int amount = e.value > 0 ? e.value : 1;
      switch (e.type) {
         case 10:
            counters[0] += bonusActive ? 2 * amount : amount;
            break;
         case 11:
         case 12:
            counters[e.type - 10] += amount;
            break;
         case 13:
            counters[3]++;
            counters[6] = 1;
            break;
         case 14:
            counters[4] += amount;
            break;
         case 15:
            if (lifeTokens < 3) {
               lifeTokens++;
            }
            break;
         case 16:
            health = Math.min(5, health + amount);
            break;
         case 17:
            player.powerTime = GameScreen.maxPowerTime;
            player.setBits(7, 1);
            break;
         case 18:
            maxBonusTime = (e.value > 0 ? e.value : 10) * 1000;
            bonusTime = maxBonusTime;
            bonusActive = true;
            break;
         default:
            counters[6] = 0;
            break;
      }
      e.setActive(false);
      if (takenCount < takenIds.length) {
         takenIds[takenCount++] = e.id;
      }
      if (takenCount == takeableCount) {
         levelsAllTaken++;
      }
      syncHud();
      save();
      GameScreen.playSound(11);
   }

   private void hurt(int amount) {
      if (hurtTime > 0 || state == 8) {
         return;
      }
      if (this == player) {
         if (powerTime > 0 || GameScreen.isCheatOn(4)) {
            return;
         }
         health -= amount;
         if (health <= 0) {
            die();
            return;
         }
      } else {
         energy = Math.max(0, energy - amount);
      }
      hurtTime = 1500;
      speedY = -1024;
      GameScreen.playSound(13);
   }

   private void die() {
      health = 0;
      triesLost++;
      setMode(393216, 8, 1500);
      speedY = -1536;
      GameScreen.playSound(13);
   }
}
