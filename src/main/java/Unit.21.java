// Unit: layout spawning, per-frame bounding boxes, box overlap tests and the activation check.
final class Unit implements GameConstants {

	// ==== static state ====
	public static Unit current = null;
	public static Unit secondary = null;
	private static Unit[] unitPoolB = new Unit[20];
	private static Unit[] unitPoolC = new Unit[20];
	private static int[][] boundsTable = new int[10][4];
	private static Unit[] unitPoolD = new Unit[10];
	private static int[][] boxPairs = new int[2][4];
	public static long globalTick;
	private static int[][] spawnTable = new int[100][5];
	private static Unit trackedUnit;
	private static byte tickParity = 0;
	static int cameraX;
	static int cameraY;
	static Unit player; // the unit the player controls
	public static Unit lastSpecial;
	private static int[] attackRect;
	private static int[] baseBox = new int[4];

	// ==== instance fields ====
	public int stateFlags2;
	/**
	 * Compared with 102 in applyMotion and 1000, 1004, 1009 and 2 elsewhere; set to 0 when a kind
	 * 10 unit first activates.
	 */
	public int actionId;
	private int[] extraData;
	private int facing;
	/**
	 * Picks the box rule in applyMotion, the stats slot in computeHitBox and the branch taken in
	 * updateActivation.
	 */
	int kind;
	int posX;
	int posY;
	int posX2;
	int tileY;
	/**
	 * Bit 0x1000 marks the unit active and is set and cleared by updateActivation; 0x4000 blocks
	 * kind 5 from building its fixed box; bit 1 puts the player's non-network attack rectangle on
	 * the left side.
	 */
	int flags;
	/**
	 * Per-kind parameters: the same index means different things for different kinds, so each use
	 * must be read together with its kind test.
	 */
	private short[] stats;
	/**
	 * timers[3] receives the tile kind in spawnTile, and timers[1] an offset height for kind 4
	 * spawns.
	 */
	int[] timers;
	private long timer;
	Animator animator;
	private Animation animation;
	private boolean alive = true;
	public Unit attackTarget; // linked unit
	private boolean boundsPending = true; // false once the fixed bounds have been built
	public int[] bounds; // world-space box built from the current animation frame
	private int activationRange = 2; // activation distance, in screen widths plus screen heights

	// ==== queries ====
	private static boolean overlapsRect(int[] bounds, int rectLeft, int rectTop, int rectRight, int rectBottom) {
		// returns true when the given axis-aligned box overlaps an inclusive rectangle
		if(bounds[0] > rectRight)return false;
		if(bounds[2] < rectLeft)return false;
		if(bounds[1] > rectBottom)return false;
		if(bounds[3] < rectTop)return false;
		// A box whose two corners coincide never overlaps, even when that point lies inside the
		// rectangle.
		if(bounds[0] == bounds[2] && bounds[1] == bounds[3])return false;
		if(rectLeft == rectRight && rectTop == rectBottom)return false;
		return true;
	}

	/**
	 * Same inclusive rule as overlapsRect; for example [0,0,10,10] and [10,5,20,15] share only the
	 * line x=10 and still return true.
	 */
	static boolean boxesOverlap(int[] bounds1,int[] bounds2){
		// returns true when both axis-aligned boxes are non-null and overlap inclusively
		if(bounds1 == null || bounds2 == null)return false;
		if(bounds1[0] > bounds2[2])return false;
		if(bounds1[2] < bounds2[0])return false;
		if(bounds1[1] > bounds2[3])return false;
		if(bounds1[3] < bounds2[1])return false;
		// Only a box with both zero width and zero height is rejected; a box with zero width but
		// some height still passes.
		if(bounds1[0] == bounds1[2] && bounds1[1] == bounds1[3])return false;
		if(bounds2[0] == bounds2[2] && bounds2[1] == bounds2[3])return false;
		return true;
	}

	/**
	 * Unlike the overlap tests this accepts a zero-size rectangle, and points on its edges count
	 * as inside.
	 */
	private static boolean containsPoint(int x, int y, int[] rect) {
		// returns true when the point lies inside the inclusive rectangle or returns false for a null rectangle
		if(rect == null)return false;
		if(x < rect[0])return false;
		if(x > rect[2])return false;
		if(y < rect[1])return false;
		if(y > rect[3])return false;
		return true;
	}

	static boolean isInView(int[] bounds){
		// returns true when the given box overlaps the current camera window
		if(bounds == null)return false;
		// The static workBox is reused as scratch, so this overwrites whatever updateWorkBox
		// left there.
		workBox[0] = cameraX;
		workBox[1] = cameraY;
		// The window spans MAX_SCREEN_WIDTH by MAX_SCREEN_HEIGHT from the camera's top-left
		// corner.
		workBox[2] = workBox[0] + MAX_SCREEN_WIDTH;
		workBox[3] = workBox[1] + MAX_SCREEN_HEIGHT;
		return(boxesOverlap(workBox,bounds));
	}

	private static boolean crossesEdge(int[] vertices1, int[] vertices2) {
		// returns true when the segment in vertices1 crosses the left, right, top or bottom edge of the rectangle in vertices2
		int x1 = vertices1[0];
		int y1 = vertices1[1];
		int x2 = vertices1[2];
		int y2 = vertices1[3];
		int rectLeft = vertices2[0];
		int rectTop = vertices2[1];
		int rectRight = vertices2[2];
		int rectBottom = vertices2[3];
		// Tests the left, right, top and bottom edges in that order and stops at the first one
		// where segmentsCross returns exactly 1; any other result counts as no crossing.
		if(Engine.segmentsCross(x1, y1, x2, y2, rectLeft, rectTop, rectLeft, rectBottom) == 1)
			return true;
		if(Engine.segmentsCross(x1, y1, x2, y2, rectRight, rectTop, rectRight, rectBottom) == 1)
			return true;
		if(Engine.segmentsCross(x1, y1, x2, y2, rectLeft, rectTop, rectRight, rectTop) == 1)
			return true;
		if(Engine.segmentsCross(x1, y1, x2, y2, rectLeft, rectBottom, rectRight, rectBottom) == 1)
			return true;
		return false;
	}

	// ==== interactions ====
	public static void applyLayout(short[] layout){
		// Only kinds 6 and 26 read grid counts and strides from layout[8..13]; for any other kind
		// both counts stay 0 and nothing is spawned.
		short kind = layout[0];
		short startX = layout[2];
		short startY = layout[3];
		short countX = 0;
		short countY = 0;
		short colStepX = 0;
		short rowStepX = 0;
		short rowStepY = 0;
		short colStepY = 0;
		if (kind == 6) {
			countX = layout[8];
			countY = layout[9];
			colStepX = layout[10];
			rowStepY = layout[11];
			colStepY = layout[12];
			rowStepX = layout[13];
		} else if (kind == 26) {
			countX = layout[8];
			countY = layout[9];
			colStepX = layout[10];
			rowStepY = layout[11];
			colStepY = layout[12];
			rowStepX = layout[13];
		}

		Unit created = null;
		// X grows by layout[10] per column and layout[13] per row, and Y by layout[11] per row and
		// layout[12] per column; with start (100,50), layout[10]=40, layout[11]=30 and the rest 0,
		// cell x=2,y=1 lands at (180,80).
		for (int x = 0; x < countX; x++) {
			for (int y = 0; y < countY; y++) {
				if (kind == 6) {
					created = spawnAt(layout,
							startX + x * colStepX + y * rowStepX,
							startY + y * rowStepY + x * colStepY);
				} else if (kind == 26) {
					created = spawnAt(layout,
							startX + x * colStepX + y * rowStepX,
							startY + y * rowStepY + x * colStepY);
					// For kind 26, any layout[18] other than -1 gives each spawned unit effect 4.
					if(layout[18] != -1 && created != null)created.addEffect(4);
				}
				// Clearing 0x4000 lets a kind 5 unit build its fixed box the first time
				// applyMotion runs.
				if (created != null)
					created.flags &= ~0x4000;
			}
		}
	}

	private Unit spawnTile(int tileKind) {
		// spawns the unit belonging to a tile kind above this unit; null when the kind has none or the spot is blocked
		int originX = posX2;

		Unit result;
		if (tileKind == 1 || tileKind == 2 || tileKind == 3 || tileKind == 6
				|| tileKind == 9 || tileKind == 5 || tileKind == 7) {
			// Normally 24 pixels above this unit's pixel y; in network mode it is 1 pixel below
			// instead.
			int originY = tileY - 24;
			if (isNetworkMode())
				originY = tileY + 1;
			// The target cell uses 40-pixel tiles, e.g. (130,57) is cell (3,1); for a kind 28
			// owner only tile ids up to 1 or 3, 4 and 8 allow the spawn.
			if (kind == 28) {
				int tid = getTile(originX / 40, originY / 40);
				if (tid > 1 && tid != 3 && tid != 8 && tid != 4)
					return null;
			}
			int spawnFlags = isNetworkMode() ? 4 : 0;
			// dirTable turns the tile kind into spawnByType's third argument; its -1 entries sit
			// at kinds 0 and 8, which neither branch accepts.
			result =  spawnByType(3, 7, dirTable[tileKind], originX, originY, spawnFlags, 0);
			if (tileKind == 6) {
				result.applyAction(0, 1003, 0);
			} else {
				result.setFrames(Grid.carrier[3], 0);
			}
			if (Engine.isAlternateMode()) {
				if (tileKind == 2)
					result.applyAction(0, 1000, 0);
				result.addFlags(1048576);
			}
			result.timers[3] = tileKind;
			// Kinds 7 and 9 make the spawned unit's linked unit point back to this unit, so the
			// two reference each other.
			if((tileKind == 9 || tileKind == 7) && result.attackTarget != null)
				result.attackTarget.attackTarget = this;
			return result;
		}
		if (tileKind == 4) {
			// Kind 4 spawns 80 pixels above and uses the same tile check for a kind 28 owner, but
			// it has no network-mode lift.
			int originY = tileY - 80;
			if(kind == 28){
				int tid = getTile(originX / 40, originY / 40);
				if (tid > 1 && tid != 3 && tid != 8 && tid != 4)
					return null;
			}
			result = spawnByType(6, 7, dirTable[tileKind], originX, originY, 0, 0);
			if (Engine.isAlternateMode()) {
				result.setPosition(0, 1000);
			} else {
				result.setPosition(0, 1002);
				// Stores the owner's unconverted posY minus 7680, in the same units as posY and
				// not in pixels.
				result.timers[1] = posY - 7680;
			}
			if (isNetworkMode()) {
				result.addFlags(4);
				result.setLayer(101);
			}
			return result;
		}
		return null;
	}

	/**
	 * Fixed kinds build bounds once from stats and clear boundsPending so later calls return at once;
	 * animated units rebuild bounds, prevRect and attackBox every call from the current frame, its
	 * movement offset and the position; the player also gets attackRect.
	 */
	private void applyMotion(){
		if(!boundsPending)return;
		if(bounds == null)bounds = new int[4];
		if(prevRect == null)prevRect = new int[4];
		// Kind 5 offsets its box from the pixel position, e.g. posX2=200, stats[9]=-10,
		// stats[11]=20 gives left 190 and right 210.
		if(kind == 5 && (flags & 0x4000) == 0){
			bounds[0] = posX2 + stats[9];
			bounds[1] = tileY + stats[10];
			bounds[2] = bounds[0] + stats[11];
			bounds[3] = bounds[1] + stats[12];
			boundsPending = false;
		} else if(kind == 81){
			// Kinds 81, 85 and 80 take an absolute world origin from stats[2] and stats[3], so
			// their boxes ignore the unit's position.
			bounds[0] = stats[2];
			bounds[1] = stats[3];
			bounds[2] = bounds[0] + stats[6];
			bounds[3] = bounds[1] + stats[7];
			boundsPending = false;
		} else if(kind == 85){
			bounds[0] = stats[2];
			bounds[1] = stats[3];
			bounds[2] = bounds[0] + stats[4];
			bounds[3] = bounds[1] + stats[5];
			boundsPending = false;
		} else if(kind == 10){
			bounds[0] = posX2 + stats[6];
			bounds[1] = tileY + stats[7];
			bounds[2] = bounds[0] + stats[8];
			bounds[3] = bounds[1] + stats[9];
			boundsPending = false;
		} else if(kind == 78){
			bounds[0] = posX2 + stats[6];
			bounds[1] = tileY + stats[7];
			bounds[2] = bounds[0] + stats[8];
			bounds[3] = bounds[1] + stats[9];
			boundsPending = false;
		} else if(kind == 27){
			bounds[0] = posX2 + stats[8];
			bounds[1] = tileY + stats[9];
			bounds[2] = bounds[0] + stats[10];
			bounds[3] = bounds[1] + stats[11];
			boundsPending = false;
		} else if(kind == 80){
			bounds[0] = stats[2];
			bounds[1] = stats[3];
			bounds[2] = bounds[0] + stats[6];
			bounds[3] = bounds[1] + stats[7];
			boundsPending = false;
		} else if(kind == 79){
			// A negative stats[6] ends kind 79 processing with no box; with no linked unit
			// boundsPending stays true and the box is retried on the next call.
			if(stats[6] < 0){
				flags &= ~0x100;
				boundsPending = false;
			} else if(attackTarget != null) {
				// box spans from the stored start point to the linked unit
				bounds[0] = stats[2];
				bounds[1] = stats[3];
				bounds[2] = attackTarget.posX2;
				bounds[3] = attackTarget.tileY;
				flags &= ~0x100;
				// A kind 31 endpoint keeps this box updating every call, which updateActivation
				// relies on when it calls applyMotion for kind 79.
				if(attackTarget.kind != 31)
					boundsPending = false;
			}
		}else if(animation != null){
			// Until the animator has a frame, bounds keep their previous values.
			if(animator == null || animator.frame == -1)
				return;

			if(attackBox == null)attackBox = new int[4];

			int currentFrame = animator.frame;
			int currentTicks = animator.tick;
			// Only with attribute bit 0x8000 does frameBox refill bounds (box 0) and attackBox
			// (box 1) as offset and size before positioning.
			if ((animation.attributes & 0x8000) != 0) {
				animation.frameBox(currentFrame, currentTicks, 0, bounds, flags);
				animation.frameBox(currentFrame, currentTicks, 1, attackBox,flags);
			} else {
				bounds[0] = bounds[1] = bounds[2] = bounds[3] = 0;
				attackBox[0] = attackBox[1] = attackBox[2] = attackBox[3] = 0;
			}
			// Movement is looked up by the tick since the animation's start: the frame's start
			// tick plus ticks spent in it.
			int animTick = animation.globalTicks[currentFrame] + currentTicks;
			int offsetX;
			if(isFacingLeft()){
				offsetX = -animation.moveX(animTick);
			}else{
				offsetX = animation.moveX(animTick);
			}
			int offsetY = animation.moveY(animTick);
			bounds[0] += offsetX;
			// Vertical movement is left out of bounds for action 102 on the ground in network
			// mode; attackBox still receives it below.
			boolean keepY = isOnGround() && isNetworkMode() && actionId == 102;
			if(!keepY){
				bounds[1] += offsetY;
			}
			// Pixel position is refreshed here, so every box built below and every later use of
			// posX2/tileY sees this frame's position.
			posX2 = Engine.toPixels(posX);
			tileY = Engine.toPixels(posY);
			bounds[0] += posX2;
			bounds[1] += tileY;
			// Turns width and height into right and bottom: offset box [-10,-40,20,40] at
			// (100,200) becomes [90,160,110,200].
			bounds[2] += bounds[0];
			bounds[3] += bounds[1];
			if(prevRect != null){
				// Kind 1 widens the box 3 pixels each side and spans from 50 above its bottom to 5
				// below, e.g. bottom 200 gives 150 to 205.
				if(kind == 1){
					prevRect[0] = bounds[0] - 3;
					prevRect[1] = bounds[3] - 40 - 10;
					prevRect[2] = bounds[2] + 3;
					prevRect[3] = bounds[3] + 5;
				}else{
					prevRect[2] = bounds[2];
					prevRect[3] = bounds[3];
					prevRect[0] = bounds[0];
					if(kind == 25){
						// stats[11] picks the band: 4 the lower half, 11 the bottom quarter, 8 the
						// bottom quarter raised 20; for top 160 and bottom 200, half starts at 180
						// and quarter at 190.
						if(stats[11] == 4){
							prevRect[1] = bounds[1] + ((bounds[3] - bounds[1]) >> 1);
						}else if(stats[11] == 11){
							prevRect[1] = bounds[3] - ((bounds[3] - bounds[1]) >> 2);
							prevRect[3] = bounds[3];
						}else if(stats[11] == 8){
							prevRect[1] = bounds[3] - ((bounds[3] - bounds[1]) >> 2) - 20;
							prevRect[3] = bounds[3] - 20;
						}
						if(testFlag(0x80)){
							prevRect[1] = bounds[1] + ((bounds[3] - bounds[1]) >> 1);
						}
					}else if(kind == 38){
						prevRect[1] = bounds[3] - ((bounds[3] - bounds[1]) >> 2);
						prevRect[3] = bounds[3] - 10;
					}else if(kind == 33){
						prevRect[1] = bounds[1];
					}else if(kind == 34 || kind == 9){
						prevRect[1] = bounds[3] - ((bounds[3] - bounds[1]) >> 1);
					}else if(kind == 2 && isNetworkMode() && actionId == 102){
						prevRect[1] = bounds[3] - 40;
					}else if(kind == 18){
						prevRect[1] = bounds[3] - ((bounds[3] - bounds[1]) >> 1);
					}else if(isOnGround()){
						prevRect[1] = bounds[3] - ((bounds[3] - bounds[1]) >> 2) - 5;
					}else{
						prevRect[1] = bounds[3] - ((bounds[3] - bounds[1]) >> 2);
					}
				}
			}

			attackBox[0] += offsetX;
			attackBox[1] += offsetY;
			attackBox[0] += posX2;
			attackBox[1] += tileY;
			attackBox[2] += attackBox[0];
			attackBox[3] += attackBox[1];
		}
		if(player == this && !Engine.isAlternateMode()){
			if(attackRect == null)attackRect = new int[4];
			if(isNetworkMode()){
				// Facing 1 puts a 160-square below the box centre and facing 0 above it; 2, 4, 6
				// reach 200 left of the left edge and 3, 5, 7 200 right of the right edge; bounds
				// [90,160,110,200] facing 1 give [20,180,180,340].
				if(facing == 1){
					attackRect[0] = ((bounds[0] + bounds[2]) >> 1) - 80;
					attackRect[1] = (bounds[1] + bounds[3]) >> 1;
					attackRect[2] = attackRect[0] + 160;
					attackRect[3] = attackRect[1] + 160;
				}else if (facing == 0) {
					attackRect[0] = ((bounds[0] + bounds[2]) >> 1) - 80;
					attackRect[1] = ((bounds[1] + bounds[3]) >> 1) - 160;
					attackRect[2] = attackRect[0] + 160;
					attackRect[3] = attackRect[1] + 160;
				}else if(facing == 2 || facing == 4 || facing == 6) {
					attackRect[0] = bounds[0] - 200;
					attackRect[1] = ((bounds[1] + bounds[3]) >> 1) - 80;
					attackRect[2] = attackRect[0] + 200;
					attackRect[3] = attackRect[1] + 160;
				}else if(facing == 3 || facing == 5 || facing == 7) {
					attackRect[0] = bounds[2];
					attackRect[1] = ((bounds[1] + bounds[3]) >> 1) - 80;
					attackRect[2] = attackRect[0] + 200;
					attackRect[3] = attackRect[1] + 160;
				}
			}else{
				// Outside network mode flag bit 1 picks a 160-square left of the box, otherwise
				// right of it, centred vertically.
				if((flags & 1) != 0){
					attackRect[0] = bounds[0] - 160;
					attackRect[1] = ((bounds[1] + bounds[3]) >> 1) - 80;
					attackRect[2] = attackRect[0] + 160;
					attackRect[3] = attackRect[1] + 160;
				}else{
					attackRect[0] = bounds[2];
					attackRect[1] = ((bounds[1] + bounds[3]) >> 1) - 80;
					attackRect[2] = attackRect[0] + 160;
					attackRect[3] = attackRect[1] + 160;
				}
			}
		}
		if(player == this && Engine.isAlternateMode()){
			if(stateFlags2 != 65536 || actionId != 2)
			{
				// Collapsing attackBox to a point makes boxesOverlap reject it, so the player's
				// attack box only hits with stateFlags2 65536 and action 2.
				attackBox[2] = attackBox[0];
				attackBox[3] = attackBox[1];
			}
		}
	}

	/**
	 * Picks, per kind, which stats slot names the hit box; a negative index from boxIndex means no
	 * table box.
	 */
	private void computeHitBox(){
		int hbOriginId = -1;
		switch (kind) {
			case 0:  hbOriginId = Engine.boxIndex(stats[16]); break;
			case 7:  hbOriginId = Engine.boxIndex(stats[16]); break;
			case 10: hbOriginId = Engine.boxIndex(stats[16]); break;
			case 15: hbOriginId = Engine.boxIndex(stats[17]); break;
			case 17: hbOriginId = Engine.boxIndex(stats[9]);  break;
			case 19: hbOriginId = Engine.boxIndex(stats[12]); break;
			case 20: hbOriginId = Engine.boxIndex(stats[10]); break;
			case 25:
				if(testFlag(0x80) && stats[11] == 11)
					hbOriginId = Engine.boxIndex(findUnit(stats[13], false).stats[10]);
				else
					hbOriginId = Engine.boxIndex(stats[13]);
				break;
			case 26: hbOriginId = Engine.boxIndex(stats[17]); break;
			case 29: hbOriginId = Engine.boxIndex(stats[9]);  break;
			case 30: hbOriginId = Engine.boxIndex(stats[8]);  break;
			case 33: hbOriginId = Engine.boxIndex(stats[10]); break;
			case 35: hbOriginId = Engine.boxIndex(stats[8]);  break;
			default: break;
		}

		if (hbOriginId >= 0) {
			if(boundsRect == null)boundsRect = new int[4];
			// boxTable holds four ints per box, so index 3 reads entries 12 to 15; the values are
			// copied without adding the unit's position.
			boundsRect[0] = Engine.boxTable[(hbOriginId << 2)];
			boundsRect[1] = Engine.boxTable[(hbOriginId << 2) + 1];
			boundsRect[2] = Engine.boxTable[(hbOriginId << 2) + 2];
			boundsRect[3] = Engine.boxTable[(hbOriginId << 2) + 3];
		} else if (((kind == 7 && stats[12] == 0) ||
				(kind == 35 && stats[13] == 2)) && (flags & 4) != 0) {
			// box reaching 200 around the unit's position
			if(boundsRect == null)boundsRect = new int[4];
			// For example posX2=300 gives 100 to 500 horizontally.
			boundsRect[0] = posX2 - 200;
			boundsRect[1] = tileY - 200;
			boundsRect[2] = posX2 + 200;
			boundsRect[3] = tileY + 200;
		}
	}

	private boolean hasHitBox(){
		// Once computeHitBox has allocated boundsRect this stays true, even if a later call finds
		// no box.
		if(boundsRect == null)return false;
		return true;
	}

	private void updateWorkBox(){
		if(!isFacingLeft()){
			// Facing left mirrors the box about the position: left becomes -left - width, so
			// [10,-20,30,20] at x 100 spans 60 to 90 instead of 110 to 140.
			workBox[0] = baseBox[0];
		}else{
			workBox[0] = -baseBox[0] - baseBox[2];
		}
		workBox[1] = baseBox[1];
		workBox[2] = baseBox[2];
		workBox[3] = baseBox[3];
		workBox[0] += posX2;
		workBox[1] += tileY;
		workBox[2] += workBox[0];
		workBox[3] += workBox[1];

		// This second pass applies the same facing rule, so workBox holds the same box on
		// return.
		if(!isFacingLeft()){
			workBox[0] = baseBox[0];
		}else{
			workBox[0] = -baseBox[0] - baseBox[2];
		}
		workBox[1] = baseBox[1];
		workBox[2] = baseBox[2];
		workBox[3] = baseBox[3];
		workBox[0] += posX2;
		workBox[1] += tileY;
		workBox[2] += workBox[0];
		workBox[3] += workBox[1];
	}

	/**
	 * Sets or clears active bit 0x1000; when the bit turns on, per-kind setup runs once, and when
	 * it turns off, per-kind teardown runs once.
	 */
	private void updateActivation(){
		if(37 == kind){
			// Kind 37 tests an absolute box from stats in the shared scratchBox.
			scratchBox[0] = stats[2];
			scratchBox[1] = stats[3];
			scratchBox[2] = scratchBox[0] + stats[6];
			scratchBox[3] = scratchBox[1] + stats[7];
			if(isInView(scratchBox)){
				addFlags(4096);
			}else{
				flags &= ~0x1000;
			}
			return;
		}
		if(kind == 42){
			// Built once from the frame shown at that moment and never rebuilt, even if the unit
			// later moves.
			if(approachBounds == null){
				int frame = animator.frame;
				int len = animator.frameIndex();
				int x = animator.carrier.frameOffsetX(frame);
				int y = animator.carrier.frameOffsetY(frame,0);

				int f = 0;
				// Packs flag bits 1 and 2 into the last-but-one argument to computeBounds.
				if((flags & 1) != 0)f=1;
				if((flags & 2) != 0)f|=2;
				approachBounds = new int[4];
				animator.carrier.computeBounds(approachBounds,len,posX2 + x,tileY + y,f,false);
			}
			if(boxesOverlap(approachBounds,keyEdge)){
				addFlags(4096);
			}else{
				flags &= ~0x1000;
			}
		}else{
			// Units with bit 0x100 stay active without a distance test; only kind 80 must also be
			// in view.
			if((flags & 0x100) != 0){
				if(kind == 80){
					if(isInView(bounds)){
						addFlags(4096);
					}else{
						flags &= ~0x1000;
					}
					return;
				}else{
					addFlags(4096);
					return;
				}
			}else{
				// Distance in pixels from the unit's position to the screen centre.
				int dx = posX2 - (cameraX + VIEW_CENTER_X);
				int dy = tileY - (cameraY + VIEW_CENTER_Y);
				if(dx < 0)dx = -dx;
				if(dy < 0)dy = -dy;
				boolean res = false;
				if((flags & 0x40) != 0){
					if(bounds != null){
						// A box with zero width and height would always fail boxesOverlap;
						// widening both to 1 lets it be tested.
						if(bounds[0] == bounds[2])bounds[2] = bounds[0] + 1;
						if(bounds[3] == bounds[1])bounds[3] = bounds[1] + 1;
						res = isInView(bounds);
					}
				}else if((flags & 8) != 0){
					res= isInView(boundsRect);
				}else if((flags & 0x200) != 0){
					// Flag 0x200 keeps the unit active only while its hit box overlaps the
					// player's bounds.
					res= boxesOverlap(boundsRect,player.bounds);
				}else if (kind == 79) {
					if (attackTarget != null) {
						if(attackTarget.kind == 31)
							applyMotion();
						res = isInView(bounds);
					}
				}else if(kind == 6 && bounds != null && (actionId == 1000)){
					res = isInView(bounds);
				}else if(kind == 9 && bounds != null && (actionId == 1004 || actionId == 1009)){
					res = isInView(bounds);
				}else{
					int val;
					// Integer division counts whole screens: 1.5 widths across and 0.5 heights
					// down give 1 + 0 = 1, within the default activationRange of 2.
					if(kind != 15 && kind != 42)
						val = (dx / Viewport.width) + (dy / MAX_SCREEN_HEIGHT);
					else
						val = (dx / VIEW_CENTER_X) + (dy / MAX_SCREEN_HEIGHT);
					if(val <= activationRange)res = true;
				}
				if(res){
					// Setup runs only on the change from inactive to active.
					if((flags & 0x1000) == 0){
						if(kind == 85)
							lastSpecial = this;
						if(kind == 26){
							setParameter(stats[7], 2);
							setFrames(Grid.carrier[20], 0);
							applyAction(0,1003,0);
							timer = 0L;
						}else if(kind == 10){
							actionId = 0;
							timer = stats[19];
						}else if(kind == 40){
							timer = stats[10];
						}else if(kind == 32 && stats[11] != -1){
							// Only stats[11]=0 spawns a kind 6 unit at this x and the top of
							// bounds; any other value spawns nothing, and setting -1 afterwards
							// stops this branch from running again.
							short param = stats[11];
							int newKind = -1;
							if(param == 0){
								newKind = 6;
							}
							if(newKind != -1){
								Unit e = spawnByType(6,10,0,posX2,bounds[1],0,0);
								e.setLayer(150);
								// Vertical speed is the magnitude of stats[9] shifted left by 8.
								e.setSpeedY(Math.abs(stats[9] << 8));
								e.addFlags(flags | 0x100);
							}
							stats[11] = -1;
						}
					}
					addFlags(4096);
					return;
				}
			}
			// Reached only by units whose test failed; teardown runs only if the unit was active
			// until now.
			if((flags & 0x100) == 0){
				if((flags & 0x1000) != 0){
					if(kind == 85)lastSpecial = null;
					if(kind == 26)applyState(2);
					if(trackedUnit == this)trackedUnit = null;
				}
				flags &= ~0x1000;
			}
		}
	}

	/**
	 * Subtracts about 11/16 of the smaller magnitude from the sum: (3,4) gives 7-1=6 and (16,16)
	 * gives 32-8-4+1=21.
	 */
	private static int distanceApprox(int dx, int dy) {
		int a = Math.abs(dx), b = Math.abs(dy);
		int m = Math.min(a, b);
		return a + b - (m >> 1) - (m >> 2) + (m >> 4);
	}

	/**
	 * Band of bounds, rebuilt in applyMotion, whose top depends on kind and stance.
	 */
	private int[] prevRect;
	/**
	 * World box from animation box 1, given the same offsets and position as bounds.
	 */
	private int[] attackBox;
	private static int[] scratchBox = new int[4]; 
	/**
	 * Hit box from computeHitBox: a table box or a 200-pixel reach around the unit.
	 */
	private int[] boundsRect; 
	private static int[] workBox = new int[4]; 
	private int[] approachBounds; 
	/**
	 * Kind 42 activation tests approachBounds against this box.
	 */
	static int[] keyEdge = new int[4];
	/**
	 * Indexed by tile kind 0 to 9 in spawnTile.
	 */
	private static int[] dirTable = {-1, 13, 6, 7, 0, 10, 11, 8, -1, 9};
}
