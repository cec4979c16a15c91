/*
 * Drives per-unit behaviour for a tile-based game as a state machine keyed on actionId. Each
 * update method reads this unit's rectangles, flags bitmask and stats slots, checks them against
 * the shared player and companion, and moves to another action code through applyAction. Linked
 * partners are found through getUnit(stats[8]) and take part in the same transitions. Static
 * fields hold state shared by all units: the player, companion, pools, the selectReleased input flag,
 * and the patrol fields enabled and bossActor. resetStatics restores some of these fields.
 */
import javax.microedition.lcdui.Image;

final class Unit implements GameConstants {
   /**
    * Only the first pendingCount entries are read by updateTargeting, so pendingCount must stay
    * between 0 and 20.
    */
   private static Unit[] pendingUnits = new Unit[20];
   private static int pendingCount = 0;
   private static Unit[] activeUnits = new Unit[20];
   private static Unit[] unitPoolC = new Unit[20];
   private static int[][] bounds2 = new int[10][4];
   private static int[][] oldBounds = new int[10][4];
   public static boolean soundOn;
   public static int cursorX;
   public static int frameCount;
   private static int[] slotData = new int[4];
   private static Unit[] activeList = new Unit[10];
   static Image[] images = null;
   private static int[][] tileCounts = new int[2][4];
   public int stateFlags2;
   public int actionId;
   private int[] bounds2Int;
   /**
    * Of these input flags, updateState2 (action 1028) and updateBehavior (action 1004) read
    * selectReleased before switching a linked pair, and updateCombat reads leftHeld and
    * rightHeld to choose a moveBy call.
    */
   private static boolean upPressed;
   private static boolean downPressed;
   private static boolean leftHeld;
   private static boolean rightHeld;
   private static boolean selectReleased;
   private int facing;
   public static long globalTicks;
   public static boolean debugMode = false;
   private static Unit playerUnit = null;
   static Unit layerListHead = null;
   private static int[] defaultTypes = new int[]{14};
   /**
    * updateCombat reads and clears this in action 1014; nothing shown here sets it.
    */
   private static boolean flipX;
   /**
    * While true, a unit in patrol action 1000 targets the player on overlap. It becomes false
    * after the first push in updatePatrol and returns to true only through resetStatics.
    */
   private static boolean enabled = true;
   private static Unit bossActor = null;
   public static boolean paused2 = false;
   private static byte mode = 0;
   private static Unit enemyActor;
   private static Sprite renderer;
   private static Unit rightActor;
   private static int[] scratch = new int[4];
   static int cameraX;
   public static int[] viewRect = new int[4];
   private static boolean checkedLeft;
   private static boolean blockedRight;
   private Unit nextUnit;
   static Unit firstActive;
   int kind;
   int posX;
   int posY;
   int posX2;
   int tileY;
   int velX;
   int velY;
   /**
    * Bitmask of per-unit state. Bit 4 selects the network branches, bit 32 skips updatePatrol, bit
    * 128 mirrors whether the player overlaps boundsRect, and bit 256 is set on both units of a
    * triggered linked pair.
    */
   int flags;
   /**
    * Slots used here: 7 is a moveBy base, 8 is the id of the linked unit, with -1 meaning none in
    * actions 1009/1010, 9 is a timer or patrol limit, 10 is a patrol limit, 11 is a subtype, and
    * 13, 14, 16 and 17 hold further ids and values.
    */
   private short[] stats;
   private int[][] bounceRects;
   /**
    * Loaded from stats[9]. Most loads mask it with 0xffff to read it as unsigned, so a stat of -1
    * gives a timer of 65535.
    */
   private long timer;
   Sprite animator;
   int animSpeed = 0;
   public static Unit watchedUnit;
   private static Unit focusTarget;
   static Unit player;
   static Unit companion;
   public static int levelNumber;
   public Unit attackTarget;
   /**
    * On the player this is the unit being ridden. updateBehavior moves the player and companion
    * with it, and updateTargeting checks it when its kind is 4.
    */
   private Unit linkedUnit;
   public static Unit targetMarker;
   /**
    * Four-int rectangles, indexed left, top, right, bottom. For example, (bounds[0] + bounds[2])
    * >> 1 gives the centre x, since + binds tighter than >>.
    */
   public int[] bounds;
   private int[] prevRect;
   private int[] attackBox;
   private int[] boundsRect;

   /**
    * Runs only in network mode with flag bit 4 set. It first keeps bit 128 in step with player
    * overlap, then steps the action-specific transition for codes 1018 to 1029.
    */
   private void updateState2() {
     if (hasNetworkMode() && (flags & 4) != 0) {
       checkAssist(player);
       if (boxesOverlap(boundsRect, player.bounds)) {
         if ((flags & 128) == 0)
           setBits(128);
       } else if ((flags & 128) != 0)
         flags &= -129;
       // For subtype 11, bit 64 is cleared only when every unit in the stats[8] ring has bit 1024.
       // A single unit without it keeps bit 64 set.
       if (stats[11] == 11) {
         Unit first = getUnit(stats[13], false);
         boolean allSet = true;

         // walk the ring of linked units until it returns to the first one
         Unit current = first;
         while (current != null) {
           if (!current.hasFlag(1024))
             allSet = false;

           // The walk also stops if getUnit returns null, so a broken chain ends the loop instead
           // of looping.
           if ((current = getUnit(current.stats[8], false)) == first)
             current = null;
         }

         if (allSet && hasFlag(64))
           clearBits(64);
       }

       switch (actionId) {
         case 1018:
           updateFollowers();
           resolveVertical(player);
           alignWithLeader();
           if (stats[11] == 8) {
             if (boxesOverlap(player.prevRect, prevRect)) {
               if (player.hasFlag(16)) {
                 applyAction(0, 1020, 0);
                 player.clearBits(16);
                 if (hasFlag(64))
                   clearBits(64);

                 clearAttackTarget();
               } else {
                 setAttackTarget(player, -1, -1, 4);
               }
             } else {
               clearAttackTarget();
             }
           }

           // Equivalent to "bit 64 clear, or player outside boundsRect". The unit stays in 1018
           // only while bit 64 is set and the player is inside boundsRect.
           if (hasFlag(64) && (flags & 128) == 0 || !hasFlag(64)) {
             applyAction(0, 1020, 0);
             return;
           }
           break;
         case 1019:
           if (isTouching() && stats[11] == 3 && !hasFlag(64))
             queueBits(64);

           if (hasFlag(64) && (flags & 128) != 0) {
             applyAction(0, 1021, 0);
             return;
           }
           break;
         case 1020:
         case 1021:
         case 1026:
         case 1027:
           resolveVertical(player);
           break;
         case 1024:
           if (hasFlag(64)) {
             if ((flags & 128) == 0) {
               applyAction(0, 1026, 0);
               clearAttackTarget();
             } else
               attackTarget(this, 21);
           }

           if (stats[11] == 13) {
             attackTargetSetup(player);
             updateFollowers();
             resolveVertical(player);
             alignWithLeader();
             boolean playerFacing = false;
             // True only when the player's attackBox overlaps bounds and the player's facing value
             // matches the side this unit lies on: 2 for lower x, 3 for higher x, 0 for lower y, 1
             // for higher y.
             if (boxesOverlap(player.attackBox, bounds) && (posX < player.posX && player.facing == 2 || posX > player.posX && player.facing == 3 || posY < player.posY && player.facing == 0 || posY > player.posY && player.facing == 1))
               playerFacing = true;

             // The push lands only on the exact frame returned by getAimX(106, facing), so a check
             // made one frame early or late does nothing.
             if (playerFacing && player.isFalling() && player.animator.frame == getAimX(106, player.facing)) {
               applyAction(0, 1026, 0);
               if (hasFlag(64)) {
                 Unit linked;
                 if ((linked = getUnit(stats[8], false)) != null && (linked.flags & 2048) != 0)
                   linked.dropLink();

                 clearBits(64);
                 clearAttackTarget();
               }
             }
             // Subtype 13 returns here, so the shared break below is reached only by other
             // subtypes.
             return;
           }
           break;
         case 1025:
           if (hasFlag(64) && (flags & 128) != 0)
             applyAction(0, 1027, 0);

           if (watchedUnit.actionId == 50 && !hasFlag(64)) {
             queueBits(64);
             return;
           }
           break;
         case 1028:
           if ((flags & 128) != 0) {
             attackTarget(this, 1);
             Engine.registerUnit(this);
             Engine.pendingFlag = true;
           } else {
             Engine.unregisterUnit(this);
             Engine.pendingFlag = false;
             clearAttackTarget();
           }

           // Triggers only when the attackBox overlaps the player, selectReleased is set and the
           // player has bit 1048576. The switch to 1029 and the sound happen even without a linked
           // unit, but the flag changes need one.
           if (boxesOverlap(attackBox, player.bounds) && selectReleased && player.hasFlag(1048576)) {
             applyAction(0, 1029, 0);
             Unit linked = getUnit(stats[8], false);
             Engine.playSfx(35);
             if (linked != null) {
               if (linked.actionId != 1019 && (flags & 128) == 0 && linked.stats[11] == 4)
                 linked.applyAction(0, 1020, 0);

               if (linked.hasFlag(64))
                 linked.clearBits(64);

               queueBits(2);
               soundOn = true;
               setBits(256);
               linked.setBits(256);
               // Hands this unit's stats[9] to the partner as an unsigned timer. A stat of -2
               // becomes 65534 ticks.
               linked.timer = stats[9] & 0xffff;
             }
             return;
           }
           break;
         case 1029:
           clearAttackTarget();
           Engine.pendingFlag = false;
           Unit linked;
           // The unit returns to 1028 at once when it has no partner. When it has one, it waits
           // until the partner carries bit 64, then clears bits 2 and 256 on both.
           if ((linked = getUnit(stats[8], false)) == null) {
             applyAction(0, 1028, 0);
           } else if (linked != null && linked.hasFlag(64)) {
             applyAction(0, 1028, 0);
             clearBits(2);
             resetTouch();
             flags &= -257;
             linked.flags &= -257;
           }
           return;
         default:
           break;
       }
     }

   }

   /**
    * Has two paths. In network mode with flag bit 4, a labelled block handles 1000 to 1015 and may
    * pick a frame. Otherwise the switch below handles switches (1004/1005), platforms (1009/1010)
    * and 1054.
    */
   private void updateBehavior() {
     if (hasNetworkMode() && (flags & 4) != 0) {
       checkAssist(player);
       // Cases that break out of checkFrame skip the frame choice. Only 1006, 1007 and 1008 end
       // with a plain break, so only they reach setFrame.
       checkFrame: {
         switch (actionId) {
           case 1000:
             updateFollowers();
             break checkFrame;
           case 1001:
             if (isTouching() && stats[11] == 3)
               applyAction(0, 1003, 0);
             break checkFrame;
           case 1004:
             if (boxesOverlap(boundsRect, player.bounds)) {
               if ((flags & 128) == 0)
                 setBits(128);
             } else if ((flags & 128) != 0)
               flags &= -129;

             if ((flags & 128) != 0) {
               attackTarget(this, 1);
               Engine.pendingFlag = true;
             } else {
               clearAttackTarget();
               Engine.pendingFlag = false;
             }

             // The unit is registered with Engine only while the player overlaps both bounds and
             // boundsRect, and unregistered otherwise, so registration follows the player every
             // tick.
             if (boxesOverlap(bounds, player.bounds) && boxesOverlap(boundsRect, player.bounds))
               Engine.registerUnit(this);
             else
               Engine.unregisterUnit(this);

             if (boxesOverlap(bounds, player.bounds) && selectReleased) {
               applyAction(0, 1005, 0);
               Engine.playSfx(35);
               Unit linked;
               if ((linked = getUnit(stats[8], false)) != null)
                 if (linked.kind == 38) {
                   linked.clearBits((int)Engine.roll(6));
                   if (linked.stats[7] == 13) {
                     linked.stats[7] = 17;
                     linked.moveBy(17, 2);
                   }

                   soundOn = true;
                   queueBits(2);
                   setBits(256);
                   linked.setBits(256);
                   linked.flags &= -17;
                   linked.timer = stats[9] & 0xffff;
                 } else {
                   if (linked.stats[11] == 4) {
                     linked.applyAction(0, 1016, 0);
                   } else
                     linked.applyAction(0, 1002, 0);

                   queueBits(2);
                   soundOn = true;
                   setBits(256);
                   linked.setBits(256);
                 }
             }
             break checkFrame;
           case 1005:
             clearAttackTarget();
             Engine.pendingFlag = false;
             Unit linked;
             // Resets only when the partner has finished: a kind-38 partner that isTouching, or
             // one sitting in 1003 or 1017.
             if ((linked = getUnit(stats[8], false)) != null && (linked.kind == 38 && linked.isTouching() || linked.actionId == 1003 || linked.actionId == 1017)) {
               Engine.playSfx(35);
               applyAction(0, 1004, 0);
               clearBits(2);
               linked.clearAttackTarget();
               resetTouch();
               flags &= -257;
               linked.flags &= -257;
               // The rolled bit is put back only for partners other than playerUnit.
               if (linked.kind == 38 && !linked.equals(playerUnit)) {
                 linked.queueBits((int)Engine.roll(6));
                 if (linked.stats[7] == 17) {
                   linked.stats[7] = 13;
                   linked.moveBy(13, 2);
                 }
               }
             }
             break checkFrame;
           case 1006:
             resolveVertical(player);
             updateFollowers();
             if (stats[11] == 8) {
               if (boxesOverlap(player.prevRect, prevRect)) {
                 if (!player.hasFlag(16)) {
                   setAttackTarget(player, 0, -1, 4);
                   break;
                 }
                 applyAction(0, 1008, 0);
                 player.clearBits(16);
               }
               clearAttackTarget();
             }
             break;
           case 1007:
           case 1008:
             break;
           case 1014:
             resolveVertical(player);
             alignWithLeader();
             updateFollowers();
             if (stats[11] == 15 && boxesOverlap(player.prevRect, prevRect) && player.hasFlag(16)) {
               applyAction(0, 1016, 0);
               player.clearBits(16);
             }
             break checkFrame;
           case 1015:
             if (isTouching() && stats[11] == 4) {
               if (player.actionId == 48 && player.attackTarget != null)
                 attackTarget = player.attackTarget;

               if (attackTarget != null && boxesOverlap(bounds, attackTarget.bounds))
                 return;

               applyAction(0, 1017, 0);
             }
             break checkFrame;
           default:
             break checkFrame;
         }

         // pick the frame by whether the player's bottom edge is above or below ours
         if (player.prevRect[3] < bounds[3])
           setFrame(101);
         else if (player.prevRect[3] > bounds[3])
           setFrame(99);
       }

       // Action codes 1000 to 1005 get vertical resolution against the player after the network
       // switch. Higher codes rely on their own cases.
       if (actionId <= 1005)
         resolveVertical(player);
       return;
     }

     switch (actionId) {
       case 1004:
         if (boxesOverlap(bounds, player.bounds) && selectReleased) {
           if (hasLinkedPartner()) {
             // With a linked partner, the switch fires only if syncLinkedTimers(false) reports
             // success. Otherwise the unit stays in 1004.
             if (syncLinkedTimers(false)) {
               applyAction(0, 1005, 0);
               queueBits(2);
               // Unlike the partner loads above, this copies stats[9] with its sign.
               timer = stats[9];
               return;
             }
             break;
           }
           applyAction(0, 1005, 0);
           return;
         }
         break;
       case 1005:
         if (hasLinkedPartner() && isTouching()) {
           syncLinkedTimers(true);
           applyAction(0, 1004, 0);
           clearBits(2);
         }

         int index;
         // The unit named by stats[16] is deactivated only when Engine knows it (index >= 0) and
         // neither bit 1 nor bit 4 is set in its unitFlags.
         if ((index = Engine.indexOf(stats[16])) >= 0 && (Engine.unitFlags[index] & 4) == 0 && (Engine.unitFlags[index] & 1) == 0)
           Engine.deactivate(index);
         return;
       case 1009:
       case 1010:
         if (stats[8] == -1) {
           if (isTouching())
             useSkill();
         } else {
           Unit linked;
           // A platform whose partner id no longer resolves skips all movement and player handling
           // for this tick.
           if ((linked = getUnit(stats[8], false)) == null) {
             return;
           }

           if (linked.hasFlag(2))
             followPath(true);
           else if (isTouching()) {
             if (stats[17] == 0)
               followPath(false);
             else
               releaseTarget();
           }
         }

         // Collides with the player when the player lacks bit 256 while this unit has bit 2, or
         // when player.tileY is below this unit's top plus the slope at the player's bounds.
         if (!player.hasFlag(256) && (flags & 2) != 0 || player.tileY > bounds[1] + getSlope(player.bounds)) {
           collideWithActor(player);
           Unit next;
           // Action 1010 acts on the player only when the player overlaps both this unit and the
           // unit in stats[16] and is vertically within each one's height.
           if (actionId == 1010 && boxesOverlap(player.bounds, bounds) && Math.abs(player.tileY - tileY) < bounds[3] - bounds[1] && (next = getUnit(stats[16], false)) != null && boxesOverlap(player.bounds, next.bounds) && Math.abs(player.tileY - next.tileY) < next.bounds[3] - next.bounds[1])
             player.performAction(1, this);
         }

         resetTouch2(player);
         // carry the player and companion along with this platform
         if (player.linkedUnit != null && player.linkedUnit == this) {
           // Both actors get the same scaled velocity step, and their tile coordinates are
           // recomputed from the new positions so the two stay consistent.
           player.posX += Engine.scaleBy(velX, Engine.nextInList);
           player.posY += Engine.scaleBy(velY, Engine.nextInList);
           player.tileY = Engine.toTile(player.posY);
           player.posX2 = Engine.toTile(player.posX);
           companion.posX += Engine.scaleBy(velX, Engine.nextInList);
           companion.posY += Engine.scaleBy(velY, Engine.nextInList);
           companion.tileY = Engine.toTile(companion.posY);
           companion.posX2 = Engine.toTile(companion.posX);
         }
         break;
       case 1054:
         useSkill();
         if (boxesOverlap(bounds, player.bounds))
           player.performAction(1, this);

         if (hasFlag(4096) && stats[14] <= 0) {
           applyAction(0, 1055, 0);
           return;
         }
         break;
       default:
         break;
     }

   }

   /**
    * Lets every pending unit collide with this one first. It then checks the player's ridden
    * kind-4 unit, and while that unit moves sideways, knocks kinds 7 and 9 into 1007 and sends
    * kind 15 in 1030 to 1033 to 1033.
    */
   private void updateTargeting() {
     for(int i = 0; i < pendingCount; ++i) {
       pendingUnits[i].collideWithActor(this);
     }

     if (player.linkedUnit != null && player.linkedUnit.kind == 4 && boxesOverlap(player.linkedUnit.bounds, bounds)) {
       Unit platform = player.linkedUnit;
       platform.collideWithActor(this);
       if (boxesOverlap(platform.bounds, bounds)) {
         if (kind == 7 && actionId == 1016) {
           applyAction(0, 1017, 0);
         }

         // Only horizontal movement of the ridden unit matters. With velX of zero, an overlapping
         // unit is left alone apart from the 1016 to 1017 change.
         if (platform.velX != 0) {
           if (kind == 7) {
             Engine.playSfx(30);
             applyAction(0, 1007, 0);
             setBits(256);
             return;
           }

           if (kind == 9) {
             applyAction(0, 1007, 0);
             return;
           }

           if (kind == 15 && actionId >= 1030 && actionId <= 1033 && platform.stats[8] == 1) {
             applyAction(0, 1033, 0);
             return;
           }
         }
       }
     }

   }

   /**
    * Handles 1000/1001 and 1002. Overlap with the player or the player's target acts and calls
    * playFrame(-1, 0), and leaving walkable tiles or the camera span also calls playFrame(-1, 0).
    */
   private void updateWalk() {
     switch (actionId) {
       case 1000:
       case 1001:
         if (boxesOverlap(attackBox, player.bounds)) {
           if (!player.hasFlag(128) && !player.hasFlag(256)) {
             player.performAction(1, this);
           }

           playFrame(-1, 0);
           return;
         }

         if (player.attackTarget != null && boxesOverlap(attackBox, player.attackTarget.bounds)) {
           playFrame(-1, 0);
           return;
         }

         // stateFlags2 must equal 393216 exactly. Any extra bit sends the unit to the stricter
         // tile test in the else branch.
         if (hasNetworkMode() && stateFlags2 == 393216) {
           // Pixel coordinates are divided by 40 to index tiles, so posX2 = 125 reads column 3.
           // The unit also calls playFrame(-1, 0) within 5 pixels of the right edge of the camera
           // span or left of cameraX.
           if (getTile(posX2 / 40, tileY / 40) == 2 || isBlocked() || posX2 > cameraX + GameConstants.VIEW_WIDTH - 5 || posX2 < cameraX) {
             playFrame(-1, 0);
           }
         } else if (getTile(posX2 / 40, tileY / 40) >= 1 && getTile(posX2 / 40, tileY / 40) != 8 && getTile(posX2 / 40, tileY / 40) != 4 || isBlocked() || posX2 > cameraX + GameConstants.VIEW_WIDTH - 5 || posX2 < cameraX) {
           playFrame(-1, 0);
         }

         if (actionId == 1001) {
           applyDelta(velY + GameConstants.GRAVITY);
           return;
         }
         break;
       case 1002:
         // The player's last rectangle with its top raised 40 pixels, which catches a unit just
         // above the player.
         int[] above = new int[]{player.prevRect[0], player.prevRect[1] - 40, player.prevRect[2], player.prevRect[3]};
         if (isBlocked()) {
           playFrame(-1, 0);
           return;
         }

         if (boxesOverlap(prevRect, above)) {
           if (!player.hasFlag(128) && !player.hasFlag(256)) {
             player.performAction(1, this);
           }
           return;
         }
         break;
       default:
         break;
     }

   }

   /**
    * Applies only to kind 14. It first tests whether the player is falling onto this unit's top
    * and snaps the player there, then runs the per-action logic, using the landing and standing
    * results.
    */
   private void updateCombat() {
     if (kind == 14) {
       int landed = 0;
       // Half of the player's scaled vertical step. The right shift rounds down, so 7 gives 3 and
       // -7 gives -4.
       int halfStep = Engine.toTile(Engine.scaleBy(player.velY, Engine.nextInList)) >> 1;
       scratch[0] = player.bounds[0];
       scratch[1] = player.bounds[1] + halfStep;
       scratch[2] = player.bounds[2];
       scratch[3] = player.bounds[3] + halfStep;
       // Standing needs the shifted player box to overlap, to end no lower than this unit's
       // bottom, and the player's x to lie strictly between its left and right edges.
       int standing = boxesOverlap(this.bounds, scratch) && scratch[3] <= this.bounds[3] && player.posX2 > this.bounds[0] && player.posX2 < this.bounds[2] ? 1 : 0;
       if (!player.hasFlag(4096) && standing != 0 && player.velY > 0 && levelNumber > 0) {
         // Centres the player on this unit. For left 100 and right 140, posX2 becomes 120 and the
         // position 120 << 8 = 30720.
         player.posX2 = this.bounds[0] + this.bounds[2] >> 1;
         player.tileY = this.bounds[1] + 1;
         player.setPosition(player.posX2 << 8, player.tileY << 8);
         player.applyAction(131072, 109, 0);
         Engine.playSfx(22);
         clearAttackTarget();
         landed = 1;
       }

       switch (actionId) {
         case 1001:
           if (landed != 0) {
             playFrame(-1, 0);
             return;
           }

           // patrol between the two limits held in stats[9] and stats[10]
           if (stats[9] >= posX2) {
             turnAround(false);
           } else if (stats[10] <= posX2) {
             turnAround(true);
           }

           // Walks at half WALK_SPEED, with the sign chosen by ownSpeedSign, after any turn forced
           // by the limits above.
           steer(ownSpeedSign() ? -(GameConstants.WALK_SPEED >> 1) : GameConstants.WALK_SPEED >> 1);
           break;
         case 1011:
           if (landed != 0) {
             playFrame(-1, 0);
             return;
           }

           if (standing != 0 && checkedLeft) {
             int centerX = this.bounds[0] + this.bounds[2] >> 1;
             int playerCenterX = player.bounds[0] + player.bounds[2] >> 1;
             // Stays -1 when the centres are equal. facing is still set to -1, but no target link
             // is made.
             int side = -1;
             if (playerCenterX < centerX) {
               side = 3;
             } else if (playerCenterX > centerX) {
               side = 2;
             }

             facing = side;
             if (side >= 0 && player.attackTarget == null) {
               player.attackTarget = this;
               player.queueBits(268435456);
               if (this.hasFlag(16)) {
                 setAttackTarget(player, 26, -34, 1);
               } else {
                 setAttackTarget(player, 1, -34, 1);
               }

               Engine.registerUnit(this);
               if (this.hasFlag(1024)) {
                 this.clearBits(1024);
               }
             }

             return;
           }

           // When the player steps off while still holding a target, this unit drops its own link,
           // and clears the player's only if the player pointed at this unit.
           if (standing == 0 && player.attackTarget != null) {
             if (this.hasFlag(16)) {
               this.clearBits(16);
             }

             this.clearAttackTarget();
             Engine.resetChain();
             if (player.attackTarget == this) {
               player.attackTarget = null;
               player.clearBits(268435456);
               return;
             }
           }
           break;
         case 1013:
           if (landed != 0) {
             playFrame(-1, 0);
             return;
           }
           break;
         case 1014:
           if (flipX && player.attackTarget == this) {
             // Pushes the unit back by four times its velocity step before releasing it to 1011.
             posX += Engine.scaleBy(-4 * velX, Engine.nextInList);
             releaseTarget();
             this.applyAction(0, 1011, 0);
             clearAttackTarget();
             flipX = false;
             player.attackTarget = null;
           }

           if (velX != 0 || velY != 0) {
             if (leftHeld) {
               this.moveBy(4, 0);
             } else if (rightHeld) {
               this.moveBy(3, 0);
             }

             // Bit 1024 holds the unit in place. It is cleared once the player's left edge is on
             // the side the unit is moving toward.
             if ((velX > 0 && player.bounds[0] > bounds[0] || velX < 0 && player.bounds[0] < bounds[0]) && hasFlag(1024)) {
               clearBits(1024);
             }

             if (!hasFlag(1024)) {
               posX += Engine.scaleBy(velX, Engine.nextInList);
               posY += Engine.scaleBy(velY, Engine.nextInList);
             }

             applyMotion();
           }

           if (boxesOverlap(this.bounds, player.bounds) && player.actionId == 48) {
             if (this.velX == 0 && this.velY == 0) {
               return;
             }

             // After moveAndCollide, a velocity that drops to zero ends the push and frees the
             // player's target.
             moveAndCollide(true);
             if (this.velX == 0 && this.velY == 0) {
               applyMotion();
               player.attackTarget = null;
               this.applyAction(0, 1011, 0);
             }

             if (this.velX == 0 && this.velY == 0) {
               applyMotion();
             }

             // The actor in front, in the direction of motion, is pushed: the player when ahead of
             // the unit, otherwise this unit.
             if (velX < 0 && player.posX2 < posX2 || velX > 0 && player.posX2 > posX2 || this.velY > 0 && player.tileY > tileY || this.velY < 0 && player.tileY < tileY) {
               player.collideWithActor(this);
             } else {
               this.collideWithActor(player);
             }

             // Tile value 5 under the unit's centre drops it at FALL_SPEED and ends the push for
             // both actors.
             if (getTile((bounds[0] + bounds[2] >> 1) / 40, (bounds[1] + bounds[3] >> 1) / 40) == 5) {
               this.applyDelta(GameConstants.FALL_SPEED);
               this.applyAction(0, 1011, 0);
               player.applyDelta(0);
               player.attackTarget = null;
               player.queueBits(2);
               return;
             }

             this.releaseTarget();
             Engine.resetChain();
             return;
           }

           if (player.attackTarget == this) {
             player.attackTarget = null;
             this.applyAction(0, 1011, 0);
             this.releaseTarget();
             clearAttackTarget();
             Engine.resetChain();
           }
           return;
         default:
           break;
       }
     }

   }

   /**
    * Short-circuits, so focusTarget is read only after Engine.hasTarget() returns true.
    */
   private static boolean hasSpecialUnit() {
     return Engine.hasTarget() && focusTarget.actionId == 215;
   }

   /**
    * Restores only these six statics. Fields such as flipX, selectReleased and the pools keep their
    * values.
    */
   public static void resetStatics() {
     paused2 = false;
     mode = 0;
     enemyActor = null;
     renderer = null;
     enabled = true;
     bossActor = null;
   }

   /**
    * Cycles 1000, 1001, 1002, 1003 and back to 1000, offsetting each moveBy call from stats[7].
    * Units with flag bit 32 are skipped entirely.
    */
   private void updatePatrol() {
     if ((flags & 32) != 0) {
       return;
     }

     switch (actionId) {
       case 1000:
         if (enabled) {
           if (boxesOverlap(bounds, player.bounds)) {
             attackTarget(player, 21);
             bossActor = this;
           } else if (this.equals(bossActor)) {
             clearAttackTarget();
           }

           if (targetMarker != null) {
             targetMarker.setPosition(player.posX, player.bounds[1] << 8);
           }
         }

         resolveVertical(player);
         // Fires only on player action 53 with the attackBox overlapping and the player facing
         // this unit vertically: 0 when the unit is above, 1 when below.
         if (player.actionId == 53 && boxesOverlap(player.attackBox, bounds) && (posY < player.posY && player.facing == 0 || posY > player.posY && player.facing == 1)) {
           Engine.playSfx(23);
           applyAction(0, 1001, 0);
           moveBy(stats[7] + 1, 2);
           clearAttackTarget();
           enabled = false;
           return;
         }
         break;
       case 1001:
         if (isBlocked()) {
           Engine.startSfx(23, 8);
           applyAction(0, 1002, 0);
           moveBy(stats[7] + 3, 0);
           timer = stats[9];
           return;
         }
         break;
       case 1002:
         if (isTouching()) {
           applyAction(0, 1003, 0);
           moveBy(stats[7] + 2, 2);
           return;
         }
         break;
       case 1003:
         if (isBlocked()) {
           applyAction(0, 1000, 0);
           animSpeed = 1;
           moveBy(stats[7], 0);
         }
         break;
       default:
         break;
     }

   }

   /**
    * Ignores null. Otherwise it puts the unit into 1002, clears its target and sets an 8000 timer,
    * and it clears the shared rightActor whatever unit is passed.
    */
   private static void cancelUnit(Unit unit) {
      if (unit == null) {
         return;
      }

      Engine.playSfx(20);

      unit.applyAction(0, 1002, 0);
      unit.setAnim(15, unit.facing, 2);
      unit.stats[12] = -1;
      unit.attackTarget = null;
      rightActor = null;
      unit.timer = 8000;
   }
}
