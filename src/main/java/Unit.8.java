/**
 * Runs one game tick of behaviour for a unit in handleInput. Each unit holds a fixed-point
 * position (pixel values shifted left by 8), a left/top/right/bottom pixel rectangle, a modeCode
 * and actionId pair that selects what it does, and links to other units. Static fields hold state
 * shared by all units: the current player and companion, input and blocked flags read here, camera
 * targets, and partnerDistance. The tick first handles free movement while key 0 is held,
 * then a labelled dispatch on modes 393216, 524288 and 458752. It then returns early for units
 * with flags bit 4, runs a second dispatch on modes 65536 to 327680, and ends with tile hazards
 * and linkedUnit release. Many branches drive companion in step with player, so their actions stay
 * paired, and player and companion can trade places in either direction.
 */
final class Unit implements GameConstants {
	public static Unit carrier = null;
	private static Unit[] pendingUnits = new Unit[20];
	private static Unit[] activeUnits = new Unit[20];
	private static Unit[] unitPoolC = new Unit[20];
	private static int[][] oldBounds = new int[10][4];
	private static boolean inDispatch = false;
	public static int cursorX;
	private static int[] slotData = new int[4];
	private static Unit[] activeList = new Unit[10];
	private static int lastState;
	private static int[][] tileCounts = new int[2][4];
	public int modeCode;
	public int actionId;
	private int stateFlags;
	private int animId;
	private int[] bounds2;
	private int frameBase;
	private int actionCode;
	private int actionCounter;
	private static int frameCounter2;
	private static boolean upPressed;
	private static boolean downPressed;
	private static boolean upHeld;
	private static boolean downHeld;
	private static boolean leftHeld;
	private static boolean rightHeld;
	private static boolean fireHeld;
	private static boolean firePressed;
	private static boolean leftPressed;
	private static boolean rightPressed;
	private static boolean upLeftPressed;
	private static boolean upRightPressed;
	private static boolean upLeftHeld;
	private static boolean upRightHeld;
	private static boolean downLeftHeld;
	private static boolean downRightHeld;
	private static boolean downLeftPressed;
	private static boolean downRightPressed;
	private static boolean selectReleased;
	private static boolean selectHeld;
	private int facing;
	/**
	 * Distance between cameraTarget2 and playerUnit, recomputed near the top of every handleInput
	 * call that is not in free movement, and compared with FOLLOW_RANGE and SEPARATION_LIMIT.
	 */
	private static int partnerDistance;
	/**
	 * Stamped with System.currentTimeMillis() whenever a unit enters action 56, 57 or 21, so it
	 * marks the start of the latest such action, not the last input.
	 */
	public static long lastActionTime;
	private static int[][] scoreTable = new int[100][5];
	/**
	 * effectCount and pathIndex index a ring of 100 positions; case 209 takes their difference
	 * modulo 100, so effectCount 2 with pathIndex 98 counts as 2 + 100 - 98 = 4 ahead.
	 */
	private static int effectCount;
	private static int pathIndex;
	private static int[] baseTimes = { 30, 30 };
	private static int[] counterTable = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * When set, the unit turns toward it through directionTo just before action 2 starts.
	 */
	private static Unit anchorUnit;
	public static boolean debugMode = false;
	private static boolean hitPending;
	public static boolean paused2 = false;
	private static byte mode = 0;
	private static Sprite renderer;
	private static int[] scratch = new int[4];
	/**
	 * Holds the unit spawned by action 40; the null test there means only one is spawned until it
	 * is cleared elsewhere.
	 */
	private static Unit enemyTarget;
	static int cameraY;
	static Unit cameraTarget;
	/**
	 * Reassigned on each player/companion swap so that it always names the new player.
	 */
	private static Unit cameraTarget3;
	public static int[] viewRect = new int[4];
	private static int waitTimer;
	private static int tileTop;
	/**
	 * Tile code under the unit; handleInput compares it with 3, 4, 5, 6 and 9 to choose the
	 * SLOPE_SPEED cap, action 19, removal or attach, hazards and action 57.
	 */
	private static int tileBottom;
	private static int jumpWindowB;
	private static int tileLeft;
	private static int tileRight;
	private static int moveA;
	private static int moveB;
	private static boolean checkedLeft;
	private static boolean blocked;
	private static boolean blockedLeft;
	private static boolean blockedRight;
	/**
	 * Decremented in follower action 15 only while it is zero or above, so once negative no
	 * further path-following starts happen there.
	 */
	private static int countdown;
	public static int bufferLen;
	private Unit nextUnit;
	private Unit prevUnit;
	private static Unit unitListHead;
	static Unit layerListHead;
	int kind;
	/**
	 * Horizontal position in fixed point: the pixel value shifted left by 8 (action 40 sets posX =
	 * posX2 << 8), so 256 units make one pixel.
	 */
	int posX;
	int posY;
	int posX2;
	/**
	 * Pixel y paired with the pixel x posX2; action 40 derives posY as tileY << 8.
	 */
	int tileY;
	int velX;
	int velY;
	/**
	 * Bit set also tested directly with masks such as 4, 0x10 and 0x800, next to the
	 * hasFlag/addFlag/consumeFlag helpers.
	 */
	int flags;
	private short[] stats;
	int[] itemSlots;
	private long timer;
	private int idleCounter;
	Sprite animator;
	public static Unit playerUnit;
	public static Unit cameraTarget2;
	/**
	 * player and companion are swapped in both directions inside handleInput (mode 393216 action 0
	 * and mode 524288 action 50), so either reference can change partway through a tick.
	 */
	static Unit player;
	static Unit companion;
	public static int levelNumber;
	public Unit attackTarget;
	/**
	 * Unit this one stands on or is attached to; the end of handleInput drops it when the
	 * rectangles stop overlapping or this unit's x leaves its horizontal span.
	 */
	private Unit linkedUnit;
	private static Unit chainHead;
	/**
	 * Spawned with timer 5000 at each player/companion swap; both swap paths require it to be
	 * null, so a further swap waits until it is cleared.
	 */
	private static Unit activeUnit;
	/**
	 * Pixel rectangle as left, top, right, bottom: indexes 0 and 2 are compared with x values and
	 * 1 and 3 with y values throughout.
	 */
	public int[] bounds;
	/**
	 * Same layout as bounds; used for the linkedUnit overlap test and for the tile-boundary nudges
	 * in action 102.
	 */
	private int[] prevRect;
	/**
	 * Same four-index layout; action 40 spawns only when attackBox[0] differs from attackBox[2],
	 * that is when the box has horizontal width.
	 */
	private int[] attackBox;
	private static boolean inUpdate = false;

	/**
	 * Advances this unit one tick. Most branches end with an early return, and these skip the
	 * shared tail: hazard checks and linkedUnit release. Callers cannot assume every step below
	 * runs on a given tick.
	 */
	private void handleInput() {
		// Free movement: direction keys shift the unit directly
		if (Engine.keyHeld(0)) {
			// Only one axis moves per tick. The key pairs are tested in order: decreasing x
			// (3/10), increasing x (4/12), decreasing y (1/8), increasing y (2/14). The first held
			// pair wins. 10240 is 40 << 8, one 40-pixel tile in the shifted position units.
			setPosition(0, 0);
			if (!Engine.isKeyDown(3) && !Engine.isKeyDown(10)) {
				if (!Engine.isKeyDown(4) && !Engine.isKeyDown(12)) {
					if (!Engine.isKeyDown(1) && !Engine.isKeyDown(8)) {
						if (Engine.isKeyDown(2) || Engine.isKeyDown(14)) {
							this.posY += 10240;
						}
					} else {
						this.posY -= 10240;
					}
				} else {
					this.posX += 10240;
				}
			} else {
				this.posX -= 10240;
			}
			// Returning here skips all mode logic while key 0 is held.
			cameraTarget.setStatus(16777216);
			return;
		}
		// With Engine.sideA at 3, only the player takes these shortcuts. Outside network mode it
		// walks toward attackTarget while in mode 65536. In network mode it approaches a kind 82
		// target and sets animation 8 in the direction computed toward it.
		if (Engine.sideA == 3 && player == this) {
			if (!isNetworkMode()) {
				if (modeCode == 65536 && this.attackTarget != null) {
					setFacing(this.attackTarget.posX < this.posX);
					moveBy(8, 0);
					approachTarget(WALK_SPEED, this.attackTarget.posX, this.attackTarget.posY);
					recordState();
					return;
				}
			} else if (this.attackTarget != null && this.attackTarget.kind == 82) {
				approachTarget(WALK_SPEED, this.attackTarget.posX, this.attackTarget.posY);
				this.facing = directionTo(this.attackTarget.posX - this.posX, this.attackTarget.posY - this.posY);
				setAnim(8, this.facing, 0);
				return;
			}
		}
		// Network mode measures partnerDistance with distanceApprox over both axes. Otherwise only the
		// horizontal gap counts, so a purely vertical separation never exceeds FOLLOW_RANGE there.
		if (isNetworkMode()) {
			partnerDistance = distanceApprox(cameraTarget2.posX - playerUnit.posX, cameraTarget2.posY - playerUnit.posY);
		} else {
			partnerDistance = Math.abs(cameraTarget2.posX - playerUnit.posX);
		}
		// Flag 16384 persists while Engine.jumpHeld is non-zero. After more than 20 held ticks
		// cameraTarget also gets status 16777216. Once fireHeld is 0 the flag is cleared, together
		// with flag 2 on both this unit and companion.
		if (hasFlag(16384)) {
			if (Engine.keyHoldTicks > 20) {
				cameraTarget.setStatus(16777216);
			}
			if (Engine.jumpHeld == 0) {
				consumeFlag(16384);
				consumeFlag(2);
				companion.consumeFlag(2);
			}
		}
		// Cases that finish their work use break modeSwitch to leave the whole if-chain. A plain
		// break (actions 39 and 40) instead falls into the resetState and isBlocked tail after the
		// switch.
		modeSwitch: {
			if (modeCode == 393216) {
				// updateState runs only for the controlled unit and never during action 6.
				if (player == this && actionId != 6) {
					updateState();
				}
				switch (actionId) {
				case 0:
					// Out of lives, the unit enters action 56. The companion is pulled into the
					// same action at this unit's y unless companion flags 0x10 or 0x800 are set.
					if (noLivesLeft()) {
						lastActionTime = System.currentTimeMillis();
						resetState();
						applyAction(393216, 56);
						moveBy(99, 2);
						if ((companion.flags & 0x10) == 0 && (companion.flags & 0x800) == 0) {
							companion.resetState();
							companion.posY = this.posY;
							companion.applyAction(393216, 56);
							companion.moveBy(99, 2);
						}
						return;
					}
					// isFree() returning false or tickBombTimer() returning true ends the tick
					// before think() can start any new action.
					if (!isFree())
						return;
					if (tickBombTimer())
						return;
					updateTimer();
					// Moving down (velY > 0) over tileBottom 5 enters action 19, which case 19
					// leaves as soon as tileBottom differs from 5.
					if (tileBottom == 5 && this.velY > 0) {
						changeState(393216, 19, 0);
						return;
					}
					// think() gates every action start below. Flag 65536 takes priority and, with
					// attack held, consumes itself and starts action 40 instead of a normal
					// attack.
					if (think()) {
						if (hasFlag(65536)) {
							if (selectReleased && actionId != 40) {
								consumeFlag(65536);
								resetState();
								applyAction(393216, 40);
								setAnim(78, this.facing, 2);
							}
						} else {
							// Starts an attack only when not already in action 2 and no grab (flag
							// 268435456 with a target) applies. Flag 1048576 without 32768 gives
							// action 3 with animation 35. Otherwise action 2 starts with animation
							// 29 or 32, picked at 50% by randomRange(0, 100) < 50, and sound 34 or
							// 25 depending on whether player is falling.
							if (selectReleased && actionId != 2
									&& (!selectReleased || !hasFlag(268435456) || this.attackTarget == null)) {
								if (!hasFlag(32768) && hasFlag(1048576)) {
									applyAction(393216, 3);
									setAnim(35, this.facing, 2);
									resetState();
								} else {
									if (anchorUnit != null)
										this.facing = directionTo(anchorUnit.posX - this.posX,
												anchorUnit.posY - this.posY);
									resetState();
									if (player.isFalling()) {
										Engine.playSound(34);
									} else {
										Engine.playSound(25);
									}
									applyAction(393216, 2);
									setAnim(Engine.randomRange(0, 100) < 50 ? 29 : 32, this.facing, 2);
								}
							}
							// Flag 134217728 with a target puts both units into action 47 and
							// places the companion PAIR_OFFSET from this unit on the target's
							// side. The target's timer is set to 4000, which action 47 later
							// raises by 2000 per tick under its own conditions.
							if (selectReleased && hasFlag(134217728)
									&& this.attackTarget != null) {
								moveBy(50, -10000);
								applyAction(393216, 47);
								companion.moveBy(50, -10000);
								companion.applyAction(393216, 47);
								int targetX;
								if (this.posX > this.attackTarget.posX) {
									companion.posX = targetX = this.posX - PAIR_OFFSET;
								} else {
									targetX = this.posX + PAIR_OFFSET;
								}
								companion.placeAt(targetX, this.posY);
								companion.resetState();
								this.attackTarget.timer = 4000L;
							}
							// Grab start: this unit copies the target's facing and enters action
							// 48, while the companion enters 524288/49. Kind 14 targets use
							// animation 120 instead of 48, and the target's actionId becomes 1003.
							if (selectReleased && hasFlag(268435456)
									&& this.attackTarget != null) {
								this.attackTarget.clearAttackTarget();
								this.facing = this.attackTarget.facing;
								if (this.attackTarget != null && this.attackTarget.kind == 14) {
									setAnim(120, this.facing, 0);
								} else {
									setAnim(48, this.facing, 0);
								}
								applyAction(393216, 48);
								companion.facing = this.facing;
								if (this.attackTarget != null && this.attackTarget.kind == 14) {
									companion.setAnim(120, this.facing, 0);
								} else {
									companion.setAnim(48, this.facing, 0);
								}
								companion.applyAction(524288, 49);
								// For facings other than 0 and 1, the companion is offset by
								// CARRY_OFFSET_Y in y from player. For 0 and 1 it goes
								// CARRY_OFFSET_X to one side, chosen by comparing bounds[0] +
								// bounds[2] (twice the centre x) of this unit and of the target.
								if (this.facing != 0 && this.facing != 1) {
									companion.placeAt(player.posX, player.posY + CARRY_OFFSET_Y);
								} else {
									companion.placeAt((this.bounds[0] + this.bounds[2] > this.attackTarget.bounds[0]
											+ this.attackTarget.bounds[2]) ? (player.posX - CARRY_OFFSET_X)
													: (player.posX + CARRY_OFFSET_X),
											player.posY);
								}
								companion.resetState();
								this.attackTarget.actionId = 1003;
							}
							// In network mode, flag 64 with a jump or attack puts this unit into
							// action 55 and the companion into 524288/17.
							if ((isJumping() || selectReleased) && hasFlag(64) && isNetworkMode()) {
								resetState();
								moveBy(11, 2);
								applyAction(393216, 55);
								companion.moveBy(11, 2);
								companion.changeState(524288, 17, 0);
							}
							// Landing on tileBottom 4 while falling with no activeUnit: without flag
							// 131072 or 536870912 the unit is removed; with either flag it is
							// attached to playerUnit instead.
							if (activeUnit == null && isFalling() && tileBottom == 4) {
								if (!hasFlag(131072) && !hasFlag(536870912)) {
									clearAttackTarget();
									Engine.removeUnit(this);
								} else {
									attachTo(playerUnit, 28, 0, 1);
									Engine.notifyUnit(this);
								}
								// Swap of control when firePressed is set and Engine.gameMode is above
								// 2: cameraTarget2 becomes player and playerUnit becomes
								// companion. Flag 16 moves from the old holder to the new player.
								// activeUnit is spawned, which blocks another swap until it
								// clears. The HUD animation is 4 or 3 by whether the new player is
								// on the ground.
								if (firePressed && Engine.gameMode > 2
										&& (hasFlag(131072) || hasFlag(536870912))) {
									clearAttackTarget();
									playerUnit.changeState(524288, 50, 0);
									cameraTarget2.applyAction(393216, 0);
									cameraTarget2.setAnim(2, this.facing, 0);
									player = cameraTarget2;
									companion = playerUnit;
									cameraTarget3 = cameraTarget2;
									if (companion.hasFlag(16)) {
										companion.consumeFlag(16);
										player.addFlag(16);
									}
									activeUnit = spawnByType(5, 6, 6, player.posX2, player.bounds[1], 0, 0);
									activeUnit.setTimer(5000);
									if (Hud.get(0).getItem() != null) {
										if (player.isOnGround()) {
											Hud.get(0).playAnim(4, 1);
										} else {
											Hud.get(0).playAnim(3, 1);
										}
									}
								}
							}
						}
					}
					break modeSwitch;
				// Actions 2, 3, 5, 8 and 29 return to action 0 once isBlocked() is true. Actions 5
				// and 29 also reapply animations 41 and 81 if anything replaced them.
				case 2:
				case 3:
					if (isBlocked()) {
						applyAction(393216, 0);
					}
					break modeSwitch;
				case 5:
					if (!isState(41)) {
						setAnim(41, this.facing, 2);
					}
					if (isBlocked()) {
						applyAction(393216, 0);
					}
					break modeSwitch;
				case 8:
					if (isBlocked()) {
						applyAction(393216, 0);
					}
					break modeSwitch;
				case 19:
					if (tileBottom != 5) {
						applyAction(393216, 0);
						setAnim(2, this.facing, 0);
					}
					break modeSwitch;
				case 21:
					updateTimers();
					break modeSwitch;
				case 29:
					if (!isState(81)) {
						setAnim(81, this.facing, 2);
					}
					if (isBlocked()) {
						applyAction(393216, 0);
					}
					break modeSwitch;
				// Plain break: continues into the resetState/isBlocked tail after this switch.
				case 39:
					break;
				case 40:
					// Spawns enemyTarget once at the attack box's left edge. Its type (109 or 110)
					// and action (1001 or 1004) depend on flag 262144, which is consumed
					// afterwards. Its facing and anchor coordinates come from this unit's facing
					// group: 2/4/6, 3/5/7, 1 or 0.
					if (attackBox[0] != attackBox[2] && enemyTarget == null) {
						enemyTarget = spawnByType(28, 4, !hasFlag(262144) ? 109 : 110, attackBox[0],
								bounds[3], 0, 0);
						enemyTarget.resetState();
						enemyTarget.applyAction(0, !hasFlag(262144) ? 1001 : 1004);
						enemyTarget.itemSlots[3] = bounds[3];
						if (this.facing == 2 || this.facing == 4 || this.facing == 6) {
							enemyTarget.facing = 2;
							enemyTarget.setStatus(1);
							enemyTarget.itemSlots[4] = bounds[3] - attackBox[1];
						} else if (this.facing == 3 || this.facing == 5 || this.facing == 7) {
							enemyTarget.facing = 3;
							enemyTarget.flags &= ~1;
							enemyTarget.itemSlots[4] = bounds[3] - attackBox[1];
						} else if (this.facing == 1) {
							enemyTarget.facing = 1;
							enemyTarget.tileY = attackBox[1];
							enemyTarget.itemSlots[2] = bounds[0];
						} else if (this.facing == 0) {
							enemyTarget.facing = 0;
							enemyTarget.tileY = attackBox[1];
							enemyTarget.itemSlots[2] = bounds[0];
						}
						// Converts the pixel coordinates into the fixed-point positions by
						// shifting left by 8.
						enemyTarget.posX = enemyTarget.posX2 << 8;
						enemyTarget.posY = enemyTarget.tileY << 8;
						enemyTarget.moveBy(!hasFlag(262144) ? 109 : 110, 0);
						enemyTarget.setStatus(4);
						enemyTarget.setFrames(101);
						// stats[8] is handed over: the spawned unit takes player's value and
						// player's becomes -1.
						enemyTarget.stats[8] = player.stats[8];
						player.stats[8] = -1;
						enemyTarget.updateState3();
						consumeFlag(262144);
						Engine.playSound(37);
					}
					break;
				case 47:
					if (isFalling() && selectReleased) {
						this.attackTarget.timer += 2000L;
					}
					break modeSwitch;
				case 48:
					// Outside network mode the grab is kept only while attack is not held and a
					// target exists. Otherwise this unit returns to 65536/0, the companion to
					// 327680/200, and the target to 1011.
					if (!isNetworkMode()) {
						if (!selectReleased && this.attackTarget != null) {
							if (!hasFlag(32)) {
								int dir;
								// With a horizontal facing (2 or 3) and a blocked flag set, the
								// unit is pushed at half BASE_SPEED: negative velX for
								// leftHeld, positive for rightHeld. In every other case it
								// stands with animation 96 and zero velocity.
								if ((dir = this.facing) != 3 && dir != 2 || !leftHeld && !rightHeld) {
									setAnim(96, this.facing, 0);
									setVelX(0);
									setVelY(0);
								} else {
									if (leftHeld && (dir == 2 || dir == 3)) {
										setVelX(-BASE_SPEED / 2);
										setVelY(0);
									} else if (rightHeld && (dir == 2 || dir == 3)) {
										setVelX(BASE_SPEED / 2);
										setVelY(0);
									}
									int anim;
									// Animation 18 is used when velX has the sign matching the
									// facing (positive for 2, negative for 3), otherwise 48.
									// setAnim is called only when adjustFrame's result differs
									// from the current animation.
									if (dir == 2 && velX > 0 || dir == 3 && velX < 0) {
										anim = 18;
									} else {
										anim = 48;
									}
									if (adjustFrame(anim, dir) != animator.animation) {
										setAnim(anim, dir, 0);
									}
								}
								// The held target receives the same velocity, so the pair moves
								// together.
								this.attackTarget.setVelX(velX);
								this.attackTarget.setVelY(velY);
							}
							// While flag 32 is set the push above is skipped; the flag is cleared
							// every tick, so it suppresses a single tick.
							consumeFlag(32);
							break modeSwitch;
						}
						setAnim(2, this.facing, 0);
						applyAction(65536, 0);
						companion.applyAction(327680, 200);
						if (this.attackTarget != null) {
							this.attackTarget.changeState(0, 1011, 0);
						}
						this.attackTarget = null;
						return;
					}
					// Network path: same hold rule, but moving down over tileBottom 5 enters action
					// 19 with facing 1. Vertical facings (0 and 1) can also push, using upHeld
					// and downHeld.
					if (!selectReleased && this.attackTarget != null) {
						if (tileBottom == 5 && this.velY > 0) {
							this.facing = 1;
							changeState(393216, 19, 0);
							return;
						}
						int dir;
						if (((dir = this.facing) != 3 && dir != 2 || !leftHeld && !rightHeld)
								&& (dir != 0 && dir != 1 || !upHeld && !downHeld)) {
							setAnim(96, this.facing, 0);
							setPosition(0, 0);
						} else {
							// Each nested test picks a half-speed push on one axis when its
							// blocked flag matches the facing axis. The push is skipped when the
							// target's own attackTarget lies on the side the push would go. The
							// order is -x, +x, -y, +y; if none applies the unit is held still.
							if (this.attackTarget.attackTarget != null
									&& (this.attackTarget.attackTarget == null
											|| this.attackTarget.attackTarget.posX <= this.posX)
									|| !leftHeld || dir != 2 && dir != 3) {
								if (this.attackTarget.attackTarget != null
										&& (this.attackTarget.attackTarget == null
												|| this.attackTarget.attackTarget.posX >= this.posX)
										|| !rightHeld || dir != 2 && dir != 3) {
									if (this.attackTarget.attackTarget != null
											&& (this.attackTarget.attackTarget == null
													|| this.attackTarget.attackTarget.posY <= this.posY)
											|| !upHeld || dir != 0 && dir != 1) {
										if (this.attackTarget.attackTarget != null
												&& (this.attackTarget.attackTarget == null
														|| this.attackTarget.attackTarget.posY >= this.posY)
												|| !downHeld || dir != 0 && dir != 1) {
											setPosition(0, 0);
										} else {
											setVelX(0);
											setVelY(BASE_SPEED / 2);
										}
									} else {
										setVelX(0);
										setVelY(-BASE_SPEED / 2);
									}
								} else {
									setVelX(BASE_SPEED / 2);
									setVelY(0);
								}
							} else {
								setVelX(-BASE_SPEED / 2);
								setVelY(0);
							}
							int anim;
							if (dir == 2 && velX > 0 || dir == 3 && velX < 0 || dir == 0 && velY > 0
									|| dir == 1 && velY < 0) {
								anim = 18;
							} else {
								anim = 48;
							}
							if (adjustFrame(anim, dir) != animator.animation) {
								setAnim(anim, dir, 0);
							}
						}
						// Unlike the other path, the target is driven through setPosition with
						// this unit's velocity.
						this.attackTarget.setPosition(velX, velY);
					} else {
						// Release: this unit returns to action 0, the companion to 524288/15, and
						// the target's actionId becomes 1000.
						setAnim(2, this.facing, 0);
						applyAction(393216, 0);
						companion.setAnim(2, this.facing, 0);
						companion.applyAction(524288, 15);
						if (this.attackTarget != null)
							this.attackTarget.actionId = 1000;
						this.attackTarget = null;
					}
					consumeFlag(32);
					break modeSwitch;
				// Action 51 chains into 52 once blocked, and moves the companion into action 54
				// along with it.
				case 51:
					if (isBlocked()) {
						applyAction(393216, 52);
						setAnim(103, this.facing, 0);
						companion.applyAction(524288, 54);
						companion.moveBy(121, 0);
					}
					break modeSwitch;
				case 52:
					// When selectHeld is false, action 53 starts with sound 32 and a directed shake.
					// Unless inDispatch is set, a unit is also spawned at the edge or centre
					// matching the facing. Its y is (bounds[1] + bounds[3]) >> 1, the vertical
					// centre, or the top for facing 0.
					if (!selectHeld) {
						Engine.playSound(32);
						applyAction(393216, 53);
						setAnim(106, this.facing, 0);
						companion.moveBy(122, 0);
						startDirectedShake(20, this.facing);
						if (!inDispatch) {
							if (this.facing == 2 || this.facing == 4 || this.facing == 6) {
								spawnByType(12, 21, 4, bounds[0], bounds[1] + bounds[3] >> 1, 1, 0)
										.setFrames(102);
							} else if (this.facing == 3 || this.facing == 5 || this.facing == 7) {
								spawnByType(12, 21, 4, bounds[2], bounds[1] + bounds[3] >> 1, 0, 0)
										.setFrames(102);
							} else if (this.facing == 1) {
								spawnByType(12, 21, 5, bounds[0] + bounds[2] >> 1,
										bounds[1] + bounds[3] >> 1, 0, 0)
												.setFrames(102);
							} else if (this.facing == 0) {
								spawnByType(12, 21, 6, bounds[0] + bounds[2] >> 1, bounds[1], 0, 0)
										.setFrames(99);
							}
						}
						break modeSwitch;
					}
					// While linked to a kind 17 unit, resetState runs every tick in actions 52 and
					// 53.
					if (this.linkedUnit != null && this.linkedUnit.kind == 17)
						resetState();
					break modeSwitch;
				case 53:
					// When waitTimer reaches 0, action 53 ends in action 0. The companion rejoins
					// as 524288/17 when linked to a kind 17 unit, otherwise as 524288/15 after
					// moveBy(2, 0).
					if (waitTimer <= 0) {
						if (this.linkedUnit != null && this.linkedUnit.kind == 17) {
							applyAction(393216, 0);
							companion.applyAction(524288, 17);
						} else {
							applyAction(393216, 0);
							companion.moveBy(2, 0);
							companion.applyAction(524288, 15);
						}
					}
					if (this.linkedUnit != null && this.linkedUnit.kind == 17)
						resetState();
					break modeSwitch;
				case 55:
					if (isBlocked()) {
						Engine.setPhase(0);
						// 30720 is 120 << 8, three 40-pixel tiles. The companion is then placed at
						// player's position, and both enter 131072/104. Flag 512 is consumed on
						// landing in mode 131072.
						this.posY += 30720;
						changeState(131072, 104, 0);
						addFlag(512);
						companion.placeAt(player.posX, player.posY);
						companion.changeState(131072, 104, 0);
					}
					break modeSwitch;
				case 56:
					updateTimers();
					break modeSwitch;
				case 58:
					// Chain 58 -> 59 -> 0 driven by isBlocked(); moveBy(123, 2) is skipped while
					// the companion is in action 50.
					if (isBlocked()) {
						player.applyAction(393216, 59);
						if (companion.actionId != 50) {
							moveBy(123, 2);
						}
					}
					break modeSwitch;
				case 59:
					if (isBlocked()) {
						player.applyAction(393216, 0);
					}
					break modeSwitch;
				default:
					break modeSwitch;
				}
				// Tail reached only through the plain breaks of actions 39 and 40.
				resetState();
				if (isBlocked()) {
					player.applyAction(393216, 0);
					this.attackTarget = null;
				}
			} else if (modeCode == 524288) {
				switch (actionId) {
				// Follower walking a planned path. On arrival, if player lacks flags bit 4, it
				// moves down by its own height ((bounds[3] - bounds[1]) << 8) into 131072/104;
				// otherwise it idles in action 15.
				case 14:
					if (isOnGround()) {
						updateTrail();
					}
					if (followPath()) {
						resetState();
						if ((player.flags & 4) == 0) {
							this.posY += this.bounds[3] - this.bounds[1] << 8;
							changeState(131072, 104, 0);
							break;
						}
						applyAction(524288, 15);
					}
					break;
				case 15:
					updateTimer();
					// Path following starts only while player has flags bit 4 and partnerDistance
					// exceeds FOLLOW_RANGE.
					if ((player.flags & 4) != 0 && partnerDistance > FOLLOW_RANGE) {
						planPath(this, player.posX2, player.tileY, player);
						if (countdown >= 0) {
							countdown--;
							followPath();
							applyAction(524288, 14);
						}
						break;
					}
					if (!isOutsideRange())
						setAnim(2, this.facing, 0);
					break;
				case 16:
					// Mirrors player's animation and frame, falling back to frame 0 when player's
					// frame index is past this sheet's frame count. Action 16 closes in at
					// FOLLOW_SPEED and becomes 17 on arrival.
					animator.setAnimation(player.animator.animation, 1);
					if (player.animator.frame >= animator.frameCount()) {
						animator.setFrame(0);
					} else {
						animator.setFrame(player.animator.frame);
					}
					setFacing(player.isFacingLeft());
					if (moveToward(player.posX, player.posY, FOLLOW_SPEED, stepOf(FOLLOW_SPEED))) {
						applyAction(524288, 17);
					}
					break;
				case 17:
					// Copying player's animation is skipped only while player is linked to a kind
					// 17 unit and shows an animation from 29 to 34. Each tick the unit snaps to
					// player, offset in y by stepOf(BASE_SPEED).
					if (player.linkedUnit == null || player.linkedUnit.kind != 17
							|| player.animator.animation < 29 || player.animator.animation > 34) {
						animator.setAnimation(player.animator.animation, 1);
					}
					if (player.animator.frame >= animator.frameCount()) {
						animator.setFrame(0);
					} else {
						animator.setFrame(player.animator.frame);
					}
					placeAt(player.posX, player.posY + stepOf(BASE_SPEED));
					setFacing(player.isFacingLeft());
					break;
				case 49:
					// Companion side of a grab. It follows player's animation and copies one
					// coordinate each tick: x for facings other than 0 and 1, y otherwise. When
					// player leaves action 48 it returns to 15 in network mode, or to 327680/200
					// otherwise.
					if (player.attackTarget == null && selectReleased) {
						companion.setAnim(2, this.facing, 0);
						companion.applyAction(65536, 0);
						return;
					}
					if (player.actionId != 48) {
						if (isNetworkMode()) {
							setAnim(2, this.facing, 0);
							applyAction(524288, 15);
							break;
						}
						applyAction(327680, 200);
						break;
					}
					if (this.animator.animation != player.animator.animation) {
						moveBy(player.animator.animation, 0);
					}
					if (this.facing != 0 && this.facing != 1) {
						this.posX = player.posX;
						break;
					}
					this.posY = player.posY;
					break;
				case 50:
					// Reverse swap: within FOLLOW_RANGE and with no activeUnit, playerUnit becomes
					// player again and cameraTarget2 the companion. This mirrors the swap in mode
					// 393216 action 0, including the flag 16 handover and activeUnit spawn.
					if (partnerDistance <= FOLLOW_RANGE && activeUnit == null) {
						attachTo(cameraTarget2, 20, 0, 1);
						Engine.notifyUnit(this);
						if (firePressed) {
							clearAttackTarget();
							cameraTarget2.resetState();
							cameraTarget2.applyAction(524288, 15);
							playerUnit.applyAction(393216, 0);
							player = playerUnit;
							companion = cameraTarget2;
							cameraTarget3 = playerUnit;
							if (Hud.get(0).getItem() != null) {
								if (player.isOnGround()) {
									Hud.get(0).playAnim(4, 1);
								} else {
									Hud.get(0).playAnim(3, 1);
								}
							}
							if (companion.hasFlag(16)) {
								companion.consumeFlag(16);
								player.addFlag(16);
							}
							activeUnit = spawnByType(5, 6, 6, player.posX2, player.bounds[1], 0, 0);
							activeUnit.setTimer(5000);
						}
					}
					// While out of range, the target is cleared every tick.
					if (partnerDistance > FOLLOW_RANGE)
						clearAttackTarget();
					break;
				case 54:
					// While player is linked to a kind 17 unit, the companion copies that unit's
					// velocity until player enters action 5.
					if (player.actionId == 5) {
						applyAction(524288, 15);
						break;
					}
					if (player.linkedUnit != null && player.linkedUnit.kind == 17)
						setPosition(player.linkedUnit.velX, player.linkedUnit.velY);
					break;
				default:
					break;
				}
			} else if (modeCode == 458752) {
				switch (actionId) {
				case 100:
					// Launch: the speed comes from game mode and ground state, and is replaced when
					// getSpeedLevel() is not -1 by THROW_SPEED_UNIT * ((level + 80) / 10 << 8).
					// For example, level 20 gives (100 / 10) << 8 = 2560 times the unit.
					// Horizontal facings set velX; others set velY, plus a kind 17 target's velY
					// in game mode 1.
					idleCounter = 6;
					if (idleCounter > 5 && idleCounter <= 20) {
						applyAction(458752, 102);
						setAnim(57, this.facing, 2);
						int speedLevel = getSpeedLevel();
						int speed;
						if (Engine.gameMode == 2) {
							speed = THROW_SPEED_ALT;
						} else if (isOnGround()) {
							// On the ground the speed loses twice THROW_SPEED / 17; if THROW_SPEED
							// were 1700 this is 1700 - 200 = 1500.
							speed = THROW_SPEED - (THROW_SPEED / 17 << 1);
						} else {
							speed = THROW_SPEED;
						}
						if (speedLevel != -1) {
							speed = THROW_SPEED_UNIT * ((speedLevel + 80) / 10 << 8);
						}
						if (this.facing == 2 || this.facing == 3) {
							setVelX(isFacingLeft() ? -speed : speed);
						} else {
							int carrierVelY = 0;
							if (Engine.gameMode == 1 && player.attackTarget != null
									&& player.attackTarget.kind == 17) {
								carrierVelY = player.attackTarget.velY;
							}
							setVelY(facesLeft(this.facing) ? (-speed + carrierVelY) : (speed + carrierVelY));
						}
					} else {
						resetState2();
					}
					idleCounter = 0;
					if ((companion.flags & 0x10) == 0 &&
							(companion.flags & 0x800) == 0
							&& (companion.actionId != 50 ||
									companion.modeCode != 524288)) {
						// Sound 29 plays only when the companion has neither flag 0x10 nor 0x800
						// and is not in 524288/50.
						Engine.playSound(29);
					}
					break;
				case 102:
					// Past frame 1, and with a non-negative frame time on player's current frame,
					// canUseEnemy() can turn the throw into action 21. That uses animation 51 and
					// sound 31 when tileLeft or tileTop is 7, and animation 127 otherwise.
					if (animator.frame > 1
							&& player.animator.sheet.frameTime(player.animator.animation,
									player.animator.frame) >= 0) {
						resetState();
						if (canUseEnemy()) {
							lastActionTime = System.currentTimeMillis();
							applyAction(393216, 21);
							if (tileLeft != 7 && tileTop != 7) {
								setAnim(127, this.facing, 2);
							} else {
								setAnim(51, this.facing, 2);
								Engine.playSound(31);
							}
							resetState();
							companion.resetState();
							break;
						}
					}
					// When blocked at a tile code 9 boundary, the unit is nudged by the pixel
					// distance to the next 40-pixel line plus one. Example for facing 0:
					// prevRect[1] of 95 moves 40 - 15 + 1 = 26 pixels, so the top reaches 121,
					// past 120. The other branch moves prevRect[3] of 130 back by 10 + 1 = 11, to
					// 119. crossed = 1 marks the crossing branch.
					if (isBlocked()) {
						int crossed = 0;
						if (this.facing == 0 && tileBottom == 9 && tileTop != 9) {
							if (getTile(Engine.toPixel(this.posX) / 40,
									(this.prevRect[1] + this.prevRect[3] >> 1) / 40) == 9) {
								placeAt(this.posX, this.posY + (40 - this.prevRect[1] % 40 + 1 << 8));
								crossed = 1;
							} else {
								placeAt(this.posX, this.posY - (this.prevRect[3] % 40 + 1 << 8));
							}
						} else if (this.facing == 1 && tileBottom != 9 && tileTop == 9) {
							if (getTile(Engine.toPixel(this.posX) / 40,
									(this.prevRect[1] + this.prevRect[3] >> 1) / 40) == 9) {
								placeAt(this.posX, this.posY - (this.prevRect[3] % 40 + 1 << 8));
								crossed = 1;
							} else {
								placeAt(this.posX, this.posY + (40 - this.prevRect[1] % 40 + 1 << 8));
							}
						} else if (this.facing == 2 && tileLeft != 9 && tileRight == 9) {
							if (getTile((this.prevRect[0] + this.prevRect[2] >> 1) / 40,
									Engine.toPixel(this.posY) / 40) == 9) {
								placeAt(this.posX + (40 - this.prevRect[0] % 40 + 1 << 8), this.posY);
								crossed = 1;
							} else {
								placeAt(this.posX - (this.prevRect[2] % 40 + 1 << 8), this.posY);
							}
						} else if (this.facing == 3 && tileLeft == 9 && tileRight != 9) {
							if (getTile((this.prevRect[0] + this.prevRect[2] >> 1) / 40,
									Engine.toPixel(this.posY) / 40) == 9) {
								placeAt(this.posX - (this.prevRect[2] % 40 + 1 << 8), this.posY);
								crossed = 1;
							} else {
								placeAt(this.posX + (40 - this.prevRect[0] % 40 + 1 << 8), this.posY);
							}
						}
						// Without an enemy to use and no crossing, the unit returns to action 0.
						// An unlinked unit also sends the companion back to 524288/15 unless the
						// companion is in action 50.
						if (!canUseEnemy() && crossed == 0) {
							applyAction(393216, 0);
							if (companion.actionId != 50 && this.linkedUnit == null) {
								companion.applyAction(524288, 15);
							}
						}
						resetState();
					}
					break;
				default:
					break;
				}
			} else if (selectReleased && levelNumber > 0
					&& hasFlag(268435456)
					&& this.attackTarget != null && this.attackTarget.kind == 14) {
				// Grab of a kind 14 target from any other mode in levels above 0. Player is
				// shifted so it stands beside the target, or flips to the far side when the tile
				// there has code 2 or more. The companion is then attached in 524288/49.
				this.attackTarget.clearAttackTarget();
				Engine.releaseHold();
				if (this.attackTarget.hasFlag(16)) {
					this.attackTarget.consumeFlag(16);
				}
				this.facing = this.attackTarget.facing;
				setAnim(48, this.facing, 0);
				applyAction(393216, 48);
				if (player.facing == 3) {
					if (getTile((player.posX2 - (player.bounds[2] - player.attackTarget.bounds[0]))
							/ 40, bounds[1] / 40) < 2) {
						player.posX -= player.bounds[2] - player.attackTarget.bounds[0] << 8;
					} else {
						this.facing = 2;
						this.attackTarget.facing = 2;
						player.posX += player.attackTarget.bounds[2] - player.bounds[0] << 8;
						player.setFacing(!player.isFacingLeft());
					}
				} else if (player.facing == 2) {
					if (getTile((player.posX2 + (player.attackTarget.bounds[2] - player.bounds[0]))
							/ 40, bounds[1] / 40) < 2) {
						player.posX += player.attackTarget.bounds[2] - player.bounds[0] << 8;
					} else {
						this.facing = 3;
						this.attackTarget.facing = 3;
						player.posX -= player.bounds[2] - player.attackTarget.bounds[0] << 8;
						player.setFacing(!player.isFacingLeft());
					}
				}
				companion.facing = this.facing;
				if (this.attackTarget != null && this.attackTarget.kind == 14) {
					companion.setAnim(120, this.facing, 0);
				} else {
					companion.setAnim(48, this.facing, 0);
				}
				companion.applyAction(524288, 49);
				companion.placeAt(player.posX, player.posY);
				companion.resetState();
				this.attackTarget.actionId = 1014;
				hitPending = false;
			}
		}

		// Units with flags bit 4 stop here, after dropping linkedUnit once prevRect no longer
		// overlaps it; none of the movement below runs for them.
		if ((this.flags & 4) != 0) {
			if (this.linkedUnit != null && !overlaps(this.prevRect, this.linkedUnit.bounds)) {
				this.linkedUnit = null;
			}
			return;
		}
		if (player == this) {
			recordState();
		}
		if (noLivesLeft()) {
			addFlag(2);
		}
		// alignTo runs except in action 107 or while chainHead carries flag 2.
		if (actionId != 107 && (chainHead == null || !chainHead.hasFlag(2))) {
			alignTo(true);
		}
		// In mode 65536, updateTrail runs every tick before the action dispatch.
		if (modeCode == 65536) {
			updateTrail();
			switch (actionId) {
			case 0:
				if (noLivesLeft()) {
					lastActionTime = System.currentTimeMillis();
					resetState();
					applyAction(65536, 56);
					moveBy(99, 2);
					if ((companion.flags & 0x10) == 0) {
						companion.resetState();
						companion.posY = this.posY;
						companion.applyAction(65536, 56);
						companion.moveBy(99, 2);
					}
					return;
				}
				// Flag 1073741824 (added in mode 262144 action 20) freezes the unit until the
				// companion's posY equals its own. If tileTop is then 4, control passes to
				// playerUnit, lifted by pixelY % 40 + 20 when on a code 2 tile. Example: pixel y
				// 95 becomes 95 - 35 = 60, the middle of the row above.
				if (hasFlag(1073741824)) {
					if (companion.posY == this.posY) {
						consumeFlag(1073741824);
						if (tileTop == 4) {
							Engine.setPhase(1);
							selectUnit(playerUnit);
							playerUnit.updateState3();
							if (getTile(Engine.toPixel(playerUnit.posX) / 40,
									Engine.toPixel(playerUnit.posY) / 40) == 2) {
								playerUnit.posY -= Engine.toPixel(playerUnit.posY) % 40 + 20 << 8;
							}
						}
					}
					return;
				}
				// updateTimer is skipped on tileBottom 5 and 6.
				if (tileBottom != 5 && tileBottom != 6) {
					updateTimer();
				}
				// Gate order: isFree, tryJump, tryAttack, jump start into action 23, then walking.
				// The first that acts ends the tick.
				if (!isFree())
					return;
				if (tryJump())
					return;
				if (tryAttack())
					return;
				// Facing at jump start: left (true) when downLeftPressed or downLeftHeld is set, right
				// when downRightPressed or downRightHeld is set, unchanged otherwise. The start is skipped
				// while linked to a kind 4 unit.
				if (isJumping() && (this.linkedUnit == null || this.linkedUnit.kind != 4)) {
					if (!downLeftPressed && !downLeftHeld) {
						if (downRightPressed || downRightHeld) {
							setFacing(false);
						}
					} else {
						setFacing(true);
					}
					changeState(65536, 23, 0);
					return;
				}
				updateAttackCycle();
				// wantsRight() starts walking in the facing direction (action 1); wantsLeft() only
				// flips facing.
				if (wantsRight()) {
					changeState(65536, 1, 0);
				} else if (wantsLeft()) {
					setFacing(!isFacingLeft());
				}
				if (this.actionId == 0) {
					setVelX(0);
					setVelY(0);
				}
				break;
			case 1:
			case 12:
			case 13:
				if (tryJump()) {
					return;
				}
				if (tryAttack()) {
					return;
				}
				// Action 13 coasts: while velX is non-zero and wantsRight() is false, velX goes
				// through decelerate with SLIDE_DECEL.
				if (actionId == 13 && velX != 0 && !wantsRight()) {
					setVelX(decelerate(velX, SLIDE_DECEL, isFacingLeft()));
				} else {
					// topSpeed is WALK_SPEED, or FAST_WALK_SPEED with flag 128, or SLOPE_SPEED
					// when facing left on tileBottom 5 or right on 6. velX above SLOPE_SPEED is
					// clamped at once.
					int topSpeed = WALK_SPEED;
					if (hasFlag(128)) {
						topSpeed = FAST_WALK_SPEED;
					}
					if (tileBottom == 5 && isFacingLeft()
							|| tileBottom == 6 && !isFacingLeft()) {
						topSpeed = SLOPE_SPEED;
						if (Math.abs(velX) > topSpeed) {
							setVelX(isFacingLeft() ? -topSpeed : topSpeed);
						}
					}
					// Input accelerates toward topSpeed with WALK_ACCEL or FAST_WALK_ACCEL. wantsLeft()
					// reverses velX and facing in the same tick. With no input, speed at or above
					// topSpeed enters action 13 and below it returns to 0.
					if (wantsRight()) {
						int accel = WALK_ACCEL;
						if (hasFlag(128)) {
							accel = FAST_WALK_ACCEL;
						}
						setVelX(accelerate(velX, accel, topSpeed, isFacingLeft()));
						if (hasFlag(128)) {
							this.moveBy(87, 0);
						} else if (Math.abs(velX) > RUN_ANIM_SPEED && actionId == 1) {
							moveBy(8, 0);
						}
					} else if (wantsLeft()) {
						setVelX(-velX);
						setFacing(!isFacingLeft());
					} else if (Math.abs(velX) >= topSpeed) {
						if (this.linkedUnit != null && this.linkedUnit.kind == 4) {
							changeState(65536, 13, 0);
						} else {
							changeState(65536, 13, 0);
						}
					} else {
						changeState(65536, 0, 0);
					}
				}
				updateAttackCycle();
				refreshStatus();
				break;
			case 2:
			case 3:
				updateAttackCycle();
				break;
			case 8:
				// Sound 28 plays on frame 17 of action 8.
				if (this.animator.frame == 17) {
					Engine.playSound(28);
				}
				break;
			case 9:
				// If the tile below tileY + 1 at the unit's x has code 0 or less, the last step is
				// undone and both this unit and its attackTarget stop.
				if (getTile(this.posX2 / 40, (this.tileY + 1) / 40) <= 0) {
					this.posX -= stepOf(this.velX);
					setVelX(0);
					this.attackTarget.setVelX(0);
				}
				break;
			case 24:
				// Action 24 uses the same facing rule as a jump start and moves on to 25 once
				// isJumping() is false.
				if (noLivesLeft()) {
					changeState(65536, 0, 0);
					return;
				}
				if (!downLeftPressed && !downLeftHeld) {
					if (downRightPressed || downRightHeld) {
						setFacing(false);
					}
				} else {
					setFacing(true);
				}
				if (!isJumping()) {
					changeState(65536, 25, 0);
				}
				updateAttackCycle();
				break;
			case 47:
				if (selectReleased) {
					this.attackTarget.timer += 2000L;
					Engine.playSound(35);
				}
				break;
			case 56:
			case 57:
				updateTimers();
				if (actionId == 57 && jumpWindowB == 2) {
					resetState();
					applyAction(65536, 56);
					moveBy(99, 2);
				}
				break;
			default:
				break;
			}
			// Attack in any action outside this list: a kind 16 target in action 1003 is snapped
			// to (this unit placed at its left edge) and held in 47 with timer 4000. Otherwise
			// flag 1048576 without 32768 gives action 3; failing that, pending state is cleared
			// and action 2 starts.
			if (selectReleased && this.actionId != 8 && actionId != 2
					&& actionId != 3 && actionId != 43
					&& actionId != 46 && actionId != 44 && actionId != 20
					&& actionId != 47 && actionId != 57 && actionId != 56) {
				if (this.attackTarget != null && this.attackTarget.kind == 16
						&& this.attackTarget.actionId == 1003) {
					setFacing(this.attackTarget.isFacingLeft());
					placeAt(this.attackTarget.bounds[0] << 8, this.posY);
					changeState(65536, 47, 0);
					this.attackTarget.moveBy(18, 2);
					this.attackTarget.actionId = 1004;
					this.attackTarget.timer = 4000L;
					Engine.playSound(35);
				} else if (!hasFlag(32768) && hasFlag(1048576)) {
					changeState(65536, 3, 0);
				} else {
					clearPendingAll();
					changeState(65536, 2, 0);
				}
			}
			// Flag 8388608 overrides velY with FORCED_FALL_SPEED after all of the above.
			if (hasFlag(8388608))
				setVelY(FORCED_FALL_SPEED);
		} else if (modeCode == 131072) {
			// In mode 131072, tryJump is checked before any falling action.
			if (tryJump()) {
				return;
			}
			switch (this.actionId) {
			case 45:
			case 102:
			case 103:
			case 104:
			case 110: {
				// gravity is GRAVITY_GROUNDED on ground and GRAVITY in the air. It is
				// GRAVITY_HEAVY when the low 16 bits of stateFlags equal 109 or flag 8 is set, and
				// also while a blocked or jump flag is up outside action 104.
				int gravity;
				if (isOnGround()) {
					gravity = GRAVITY_GROUNDED;
				} else {
					gravity = GRAVITY;
				}
				if ((this.stateFlags & 0xFFFF) == 109 || hasFlag(8)) {
					gravity = GRAVITY_HEAVY;
				}
				if (isFree() && this.actionId != 110 && this.actionId != 45) {
					if ((upHeld || upLeftHeld || upRightHeld || fireHeld)
							&& actionId != 104) {
						gravity = GRAVITY_HEAVY;
					}
					this.velY += gravity;
					// The drag has the sign opposite to the facing. wantsRight(), or a
					// upLeftHeld/upRightHeld flag matching the facing, keeps at least
					// AIR_MIN_SPEED and switches to AIR_DRAG_STEER. wantsLeft(), or such a flag on
					// the other side, flips facing and zeroes velX.
					int drag = this.isFacingLeft() ? AIR_DRAG : -AIR_DRAG;
					if (isFree() && !this.hasFlag(4096)) {
						if (!this.wantsRight() && (!upLeftHeld || !this.isFacingLeft())
								&& (!upRightHeld || this.isFacingLeft())) {
							if (this.wantsLeft() || (upLeftHeld && !this.isFacingLeft())
									|| (upRightHeld && this.isFacingLeft())) {
								setFacing(!this.isFacingLeft());
								setVelX(0);
							}
						} else {
							if (Math.abs(this.velX) < AIR_MIN_SPEED) {
								setVelX(this.isFacingLeft() ? -AIR_MIN_SPEED : AIR_MIN_SPEED);
							}
							drag = this.isFacingLeft() ? AIR_DRAG_STEER : -AIR_DRAG_STEER;
						}
					}
					// Only actions 103 and 104 apply the drag; if it would carry velX past zero
					// against the facing, velX becomes 0.
					if (actionId == 103 || actionId == 104) {
						setVelX(velX + drag);
						if ((this.isFacingLeft() && velX > 0)
								|| (!this.isFacingLeft() && velX < 0)) {
							this.setVelX(0);
						}
					}
				} else {
					this.velY += gravity;
				}
				// velY is capped at MAX_FALL_SPEED in every falling action.
				if (this.velY > MAX_FALL_SPEED) {
					setVelY(MAX_FALL_SPEED);
				}
				// Landing with flag 512 hands control to cameraTarget2, placed so its bounds[3]
				// matches playerUnit's bottom: y = (playerUnit.bounds[3] -
				// (cameraTarget2.bounds[3] - cameraTarget2.tileY)) << 8. playerUnit is then moved
				// onto it.
				if (this.isHit()) {
					if (this.hasFlag(512)) {
						this.consumeFlag(512);
						this.startCooldown(10);
						this.selectUnit(cameraTarget2);
						cameraTarget2.updateState3();
						cameraTarget2.placeAt(playerUnit.posX,
								playerUnit.bounds[3]
										- (cameraTarget2.bounds[3] - cameraTarget2.tileY) << 8);
						playerUnit.placeAt(cameraTarget2.posX, cameraTarget2.posY);
					}
					// A landing with flag 524288 goes to 65536/43 when isSafeToMove() is false,
					// skipping the player landing below.
					if (this.hasFlag(524288)) {
						this.consumeFlag(524288);
						if (!isSafeToMove()) {
							changeState(65536, 43, 536870912);
							break;
						}
					}
					// The player lands into walking (changeState with 536870912 as third argument)
					// or into 105. A non-player lands into 105 only when player is in action 8,
					// snapped to its own bottom edge.
					if (player == this) {
						if (this.wantsRight() && !player.hasFlag(8)) {
							changeState(65536, 1, 536870912);
						} else {
							changeState(131072, 105, 0);
						}
						if (companion.hasFlag(33554432) && player.hasFlag(128)) {
							companion.consumeFlag(33554432);
						}
					} else if (player.actionId == 8) {
						changeState(131072, 105, 0);
						placeAt(posX, bounds[3] << 8);
					}
					if (this.hasFlag(8)) {
						this.consumeFlag(8);
					}
				}
				break;
			}
			case 101:
				updatePathAndBob();
				break;
			case 105:
				// While player is in action 8, action 105 waits and marks the companion with flag
				// 33554432, which mode 327680 later clears.
				if (player.actionId == 8) {
					sendWait();
					companion.addFlag(33554432);
					resetState();
					return;
				}
				if (tryAttack()) {
					return;
				}
				// Without movement input, attack starts action 2 unless the target is kind 16. Any
				// of leftPressed, rightPressed or wantsRight() returns to walking.
				if (!leftPressed && !rightPressed && !wantsRight()) {
					if (selectReleased && (
							(this.attackTarget != null && this.attackTarget.kind != 16)
									|| this.attackTarget == null)) {
						changeState(65536, 2, 0);
						clearPendingAll();
					}
					break;
				}
				changeState(65536, 1, 0);
				break;
			default:
				break;
			}
		} else if (modeCode == 196608) {
			// Mode 196608: leaving through an attack or jump first moves posY by the unit's own
			// height (bounds[3] - bounds[1] pixels).
			switch (this.actionId) {
			case 0:
				if (tryAttack()) {
					this.posY += this.bounds[3] - this.bounds[1] << 8;
					return;
				}
				if (isJumping()) {
					this.posY += this.bounds[3] - this.bounds[1] << 8;
					changeState(131072, 103, 0);
					return;
				}
				if (wantsRight()) {
					changeState(196608, 1, 0);
					break;
				}
				if (wantsLeft()) {
					setFacing(!isFacingLeft());
				}
				break;
			case 1:
				if (tryAttack()) {
					this.posY += this.bounds[3] - this.bounds[1] << 8;
					return;
				}
				if (wantsRight()) {
					setVelX(isFacingLeft() ? -CLIMB_SPEED : CLIMB_SPEED);
					break;
				}
				changeState(196608, 0, 0);
				break;
			case 26:
				if (tryAttack()) {
					this.posY += this.bounds[3] - this.bounds[1] << 8;
					return;
				}
				if (isHit() && (chainHead == null || !chainHead.hasFlag(2))) {
					this.posY += this.bounds[3] - this.bounds[1] << 8;
					changeState(65536, 0, 0);
					return;
				}
				break;
			case 27:
			case 33:
				if (tryAttack()) {
					return;
				}
				// leftPressed or leftHeld faces right (false); otherwise rightPressed or
				// rightHeld faces left.
				if (!leftPressed && !leftHeld) {
					if (rightPressed || rightHeld) {
						setFacing(true);
					}
				} else {
					setFacing(false);
				}
				// Action 33 switches to 34 on upPressed or upHeld, and to 35 on downPressed or
				// downHeld. 34 and 35 return to 33 when no flag is up or velY moves away from the
				// flagged side.
				if (this.actionId == 33) {
					if (!upPressed && !upHeld) {
						if (downPressed || downHeld) {
							changeState(196608, 35, 0);
						}
					} else {
						changeState(196608, 34, 0);
					}
				}
				// Outside 33, velY gains SLIDE_GRAVITY up to three quarters of MAX_FALL_SPEED in
				// integer math, for example 1000 * 3 / 4 = 750.
				if (actionId != 33) {
					this.velY += SLIDE_GRAVITY;
					int i = MAX_FALL_SPEED * 3 / 4;
					if (this.velY > i) {
						setVelY(i);
					}
				}
				break;
			case 32:
				if (tryAttack()) {
					return;
				}
				break;
			case 34:
			case 35:
				if (!upPressed && !upHeld && !downPressed && !downHeld
						|| (upPressed || upHeld) && !downPressed && !downHeld && this.velY > 0
						|| (downPressed || downHeld) && !upPressed && !upHeld && this.velY < 0) {
					changeState(196608, 33, 0);
				}
				break;
			default:
				break;
			}
		} else if (modeCode == 262144) {
			switch (this.actionId) {
			case 20:
				// Action 20: upLeftPressed or upRightPressed may leave through tryAttack unless tileTop is
				// 4 or 2. Without upPressed or upHeld, downPressed or downHeld moves at
				// +LADDER_SPEED; if tileBottom is 1 or more and jumpWindowB is not 8 it drops into
				// 131072/104 instead. With either flag, tileTop 8 gives -LADDER_SPEED and tileTop 4
				// or 2 enters action 36 with flag 1073741824.
				if (tileTop != 4 && tileTop != 2 && (upLeftPressed || upRightPressed) && tryAttack()) {
					return;
				}
				if (!upPressed && !upHeld) {
					if (!downPressed && !downHeld) {
						moveBy(46, 0);
						resetState();
						break;
					}
					moveBy(47, 0);
					if (tileBottom >= 1 && jumpWindowB != 8) {
						changeState(131072, 104, 0);
						break;
					}
					setVelY(LADDER_SPEED);
					break;
				}
				moveBy(47, 0);
				if (tileTop != 8) {
					if (tileTop != 4 && tileTop != 2) {
						break;
					}
					changeState(262144, 36, 0);
					addFlag(1073741824);
					break;
				}
				setVelY(-LADDER_SPEED);
				break;
			default:
				break;
			}
		} else if (modeCode == 327680) {
			// Mode 327680: while player is in action 101 without flag 67108864, this unit only
			// re-runs animation 118 when it is already showing.
			if (player.actionId == 101 && !player.hasFlag(67108864)) {
				if (animator.animation == 118) {
					moveBy(118, 0);
					Engine.notifyUnit(this);
					return;
				}
				return;
			}
			// Flag 33554432 parks the unit. It is cleared, with sendWait, once player has flags
			// bit 4 and is in mode 65536 or in 131072/105.
			if (hasFlag(33554432)) {
				if (animator.animation == 119) {
					if (isBlocked()) {
						moveBy(2, 0);
					}
					Engine.releaseHold();
					return;
				}
				resetState();
				if (animator.animation != 2) {
					moveBy(2, 0);
				}
				if (player.hasFlag(4) && (player.modeCode == 65536
						|| (player.modeCode == 131072 && player.actionId == 105))) {
					consumeFlag(33554432);
					sendWait();
				}
				return;
			}
			switch (actionId) {
			case 200:
				updateTimer();
				// The pose follows player's animation group: 55 for 55, 65 for any of 65, 66 or
				// 67, else 2.
				if (player.animator.animation == 55) {
					moveBy(55, 0);
				} else if (player.animator.animation != 65 && player.animator.animation != 67
						&& player.animator.animation != 66) {
					moveBy(2, 0);
				} else {
					moveBy(65, 0);
				}
				// Walking (201) starts only when more than one step from getAimX() and no path,
				// side or range check blocks. Otherwise the unit faces opposite to player.
				if (Math.abs(posX - getAimX()) > stepOf(BASE_SPEED)
						&& !isPathBlocked()
						&& !isBlockedLeft()
						&& !isOutsideRange2()) {
					applyAction(327680, 201);
					if (animator.animation == 65) {
						moveBy(67, 0);
					} else {
						moveBy(5, 0);
					}
				} else {
					setFacing(!player.isFacingLeft());
				}
				// tryEndTurn runs when moveA and moveB are both below 1 with no links, or when
				// partnerDistance exceeds SEPARATION_LIMIT + 2560.
				if ((moveA < 1 && moveB < 1 && player.linkedUnit == null && chainHead == null)
						|| partnerDistance > SEPARATION_LIMIT + 2560) {
					tryEndTurn();
				}
				if (player.hasFlag(8388608)) {
					setVelY(FORCED_FALL_SPEED);
				}
				break;
			case 201: {
				setFacing(getAimX() < posX);
				int done;
				// done becomes 1 on arrival, when blocked, or when falling with a kind 18 target
				// ahead in the facing direction; the unit then returns to 200.
				if (!isPathBlocked() && !isBlockedLeft() && !isOutsideRange2()) {
					done = !moveToward(getAimX(), posY, BASE_SPEED, stepOf(BASE_SPEED))
							&& (!isFalling() || this.attackTarget == null || this.attackTarget.kind != 18
									|| (!isFacingLeft() || this.attackTarget.posX >= posX)
											&& (isFacingLeft() || this.attackTarget.posX <= posX)) ? 0 : 1;
					refreshStatus();
				} else {
					done = 1;
				}
				if (done != 0) {
					resetState();
					applyAction(327680, 200);
					if (animator.animation == 67) {
						moveBy(65, 0);
					} else {
						moveBy(2, 0);
					}
				}
				if ((moveA < 1 && moveB < 1 && player.linkedUnit == null && chainHead == null)
						|| partnerDistance > SEPARATION_LIMIT + 2560) {
					tryEndTurn();
				}
				break;
			}
			// Closes in on player at FOLLOW_SPEED and clears the action on arrival.
			case 202:
				moveBy(12, 2);
				setFacing(player.posX < posX);
				if (moveToward(player.posX, player.posY, FOLLOW_SPEED, stepOf(FOLLOW_SPEED))) {
					clearAction();
				}
				break;
			case 203:
				animator.setAnimation(player.animator.animation, 1);
				if (player.animator.frame >= animator.frameCount()) {
					animator.setFrame(0);
				} else {
					animator.setFrame(player.animator.frame);
				}
				placeAt(player.posX, player.posY);
				setFacing(player.isFacingLeft());
				// Shake is -3 when the low 16 bits of stateFlags are 205 and player is in 196608
				// or 65536. Otherwise it is +3 when player is in 131072.
				if ((stateFlags & 0xFFFF) == 205) {
					if (player.modeCode != 196608 && player.modeCode != 65536) {
						break;
					}
					startShake(-3);
					break;
				}
				if (player.modeCode == 131072) {
					startShake(3);
				}
				break;
			case 204:
				if (player.linkedUnit != null) {
					// standX stands off linkedUnit by this unit's width plus 40, on the side
					// given by player's facing. With width 30 and linkedUnit's right edge at 200,
					// standX = (200 + 70) << 8 when player faces left.
					int standOff = bounds[2] - bounds[0] + 40;
					int standX;
					if (player.isFacingLeft()) {
						standX = player.linkedUnit.bounds[2] + standOff << 8;
					} else {
						standX = player.linkedUnit.bounds[0] - standOff << 8;
					}
					int stuck = 0;
					int tileAbove = getTile((isFacingLeft() ? bounds[0] - 20 : bounds[2] + 20) / 40,
							(Engine.toPixel(posY) - 40) / 40);
					int tileBelow = getTile((isFacingLeft() ? bounds[0] - 20 : bounds[2] + 20) / 40,
							(Engine.toPixel(posY) + 40) / 40);
					// Stuck when within 40 pixels of linkedUnit's tileY, the tile ahead above has
					// code 2 or the one ahead below is under 1, and tileBottom is not a slope. Being
					// within two steps of standX cancels it.
					if (Math.abs(player.linkedUnit.tileY - tileY) < 40 && (tileAbove == 2 || tileBelow < 1)
							&& !isSlope(tileBottom)) {
						stuck = 1;
						if (Math.abs(standX - posX) < stepOf(BASE_SPEED) << 1) {
							stuck = 0;
						}
					}
					if (stuck != 0) {
						resetState();
						setFrames(102);
						moveBy(2, 0);
						break;
					}
					// Within two steps the unit snaps to standX and copies player's facing. A
					// linkedUnit in action 1000 gives moveBy 2. isSlopeLeft while facing left,
					// isSlopeRight while facing right, or tileBottom below 1 gives 5; anything else
					// gives 17.
					if (Math.abs(standX - posX) < stepOf(BASE_SPEED) << 1) {
						posX = standX;
						resetState();
						setFacing(player.isFacingLeft());
						if (player.linkedUnit.actionId == 1000) {
							moveBy(2, 2);
							break;
						}
						posX = standX;
						setFacing(player.isFacingLeft());
						if (isSlopeLeft(tileBottom) && isFacingLeft()
								|| isSlopeRight(tileBottom) && !isFacingLeft()
								|| tileBottom < 1) {
							moveBy(5, 0);
							break;
						}
						moveBy(17, 0);
						break;
					}
					setFrames(102);
					moveToward(standX, player.linkedUnit.posY, BASE_SPEED, stepOf(BASE_SPEED));
					moveBy(5, 0);
					break;
				}
				setFrames(100);
				resetState();
				moveBy(2, 0);
				break;
			case 205:
				animator.setAnimation(player.animator.animation, 1);
				if (player.animator.frame >= animator.frameCount()) {
					animator.setFrame(0);
				} else {
					animator.setFrame(player.animator.frame);
				}
				this.placeAt(this.posX, player.posY);
				setFacing(player.isFacingLeft());
				// Same mirroring as 203, but keeps its own x and closes at half FOLLOW_SPEED.
				if (moveToward(player.posX, player.posY, FOLLOW_SPEED >> 1, stepOf(FOLLOW_SPEED >> 1))) {
					clearAction();
				}
				break;
			case 208:
				updateState2();
				if (isSafe()) {
					sendWait();
					if (player.modeCode == 196608) {
						moveBy(65, 0);
						break;
					}
					moveBy(2, 0);
				}
				break;
			case 209:
				// Steps toward path point pathIndex. Once there, it returns to 208 when
				// effectCount is more than 5 positions ahead, counted modulo 100.
				if (moveToward(pathPointX(pathIndex), pathPointY(pathIndex), BASE_SPEED, stepOf(BASE_SPEED))) {
					placeAt(pathPointX(pathIndex), pathPointY(pathIndex));
					if (animator.animation != 67 && animator.animation != 65) {
						moveBy(2, 0);
					} else {
						moveBy(65, 0);
					}
					if (effectCount < pathIndex) {
						if (effectCount + 100 - pathIndex > 5) {
							applyAction(327680, 208);
						}
					} else if (effectCount - pathIndex > 5) {
						applyAction(327680, 208);
						updateState2();
					}
				}
				if (isSafe()) {
					sendWait();
					if (player.modeCode == 196608) {
						moveBy(65, 0);
						break;
					}
					moveBy(2, 0);
				}
				break;
			default:
				break;
			}
		}
		// Tile effects apply to every unit of player's kind, and tileBottom 9 starts action 57 and
		// sets Engine.syncFlag. Otherwise, tileTop 3 or a code 3 tile beside a blocked side
		// triggers hazard 1 unless flag 128 or 256 is set. In every other case only a code 3
		// tileBottom triggers hazard 5.
		if (kind == player.kind) {
			if (tileBottom == 9 && actionId != 57 && actionId != 56) {
				lastActionTime = System.currentTimeMillis();
				applyAction(65536, 57);
				Engine.syncFlag = 1;
			} else if (tileTop != 3
					&& (!blockedLeft || getTile(this.bounds[0] / 40 - 1, this.bounds[1] / 40) != 3
							&& getTile(this.bounds[0] / 40 - 1, this.bounds[3] / 40) != 3)
					&& (!blockedRight || getTile(this.bounds[2] / 40 + 1, this.bounds[1] / 40) != 3
							&& getTile(this.bounds[2] / 40 + 1, this.bounds[3] / 40) != 3)
					|| hasFlag(128) || hasFlag(256)) {
				if (tileBottom == 3) {
					triggerHazard(5, this);
				}
			} else {
				triggerHazard(1, this);
			}
		}
		if (this.linkedUnit != null) {
			// Predicts linkedUnit's next rectangle by shifting its bounds by one step of its velY
			// in pixels. The link is dropped when this unit misses that area and is not above it
			// within its x span in mode 65536 or 131072/105. A kind 15 linkedUnit in actions 1022
			// to 1025 is never dropped here.
			int i = Engine.toPixel(stepOf(this.linkedUnit.velY));
			int[] area = new int[4];
			area[0] = this.linkedUnit.bounds[0];
			area[1] = this.linkedUnit.bounds[1] + i;
			area[2] = this.linkedUnit.bounds[2];
			area[3] = this.linkedUnit.bounds[3] + i;
			if (!overlaps(this.bounds, area)
					&& (this.tileY >= this.linkedUnit.tileY || this.posX2 < this.linkedUnit.bounds[0]
							|| this.posX2 > this.linkedUnit.bounds[2]
							|| this.modeCode != 65536 && (this.modeCode != 131072 || this.actionId != 105))
					&& (this.linkedUnit.kind != 15 || this.linkedUnit.actionId < 1022
							|| this.linkedUnit.actionId > 1025)) {
				this.linkedUnit = null;
			}
		}
		// Separately, leaving linkedUnit's horizontal span always drops the link.
		if (this.linkedUnit != null &&
				(this.posX2 < this.linkedUnit.bounds[0]
						|| this.posX2 > this.linkedUnit.bounds[2])) {
			this.linkedUnit = null;
		}
	}

}
