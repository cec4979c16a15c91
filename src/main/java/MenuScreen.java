/*
 * Builds, updates and draws menu screens described by data records: loadScreen parses a group's
 * records from resource "/13" into int rows cached in frameData, and buildElements turns those
 * rows into MenuScreen elements that show text labels, sprite frames or animated sprites.
 * handleEvent is the per-screen entry point. Phase 0 loads and adjusts a group, phase 1 reads keys
 * through updateInput and updates that screen, phase 2 paints through paintGroup and hands
 * pendingAction to GameScreen.onMenuAction, and phase 3 clears the group. Selection state lives in
 * static arrays indexed by group id. A dialog stack lays group 5 or 6 over the current screen, and
 * while dialogActive is set only the top dialog group receives input and is painted.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Each instance is one element of a group, and all shared state is static, so elements are reached
 * only through elements[group][index].
 */
public final class MenuScreen implements GameLayout {

	/**
	 * Groups whose selection is values[group], moved by up/down key releases and bounded by
	 * maxValues; handleEvent and paintGroup use the same list to pick selection highlighting.
	 */
	private static int[] listedIds = { 2, 4, 5, 7, 10, 11, 14, 15 };
	/**
	 * Groups whose selection is counters[group], stepped by left/right releases up to maxCounters;
	 * empty here, so contains() on it returns false.
	 */
	private static int[] flaggedIds = new int[0];
	/**
	 * Parsed rows per group: a five-value header followed by kind-specific values. Only group 0
	 * drops its rows on exit; every other group keeps them, so the next loadScreen goes straight
	 * to buildElements.
	 */
	private static int[][][] frameData = new int[16][][];
	/**
	 * Elements per group in row order, so an element's index field equals its array position.
	 */
	private static MenuScreen[][] elements = new MenuScreen[16][];
	/**
	 * Cleared while an intro animation chain plays; updateInput then leaves keyEvent at -1, so no
	 * key reaches the menu until the chain ends.
	 */
	private static boolean inputEnabled = true;
	/**
	 * Id of the element whose finished animation continues the intro chain; the revealing element
	 * passes it on to the kind 2 element it reveals.
	 */
	private static int introElementId = -1;
	/**
	 * Root group of each screen's navigation chain: a screen opened on top of another inherits
	 * that screen's root, and a screen opened with none current is its own root.
	 */
	private static int[] parentScreens = new int[16];
	/**
	 * -1 when no screen is open; getElement, indexOfId and the reveal code all index elements with
	 * it.
	 */
	private static int currentScreenId = -1;
	/**
	 * Written by updateInput in phase 1, delivered and reset to -1 in phase 2 of the same
	 * handleEvent dispatcher.
	 */
	private static int pendingAction = -1;
	private static int[] counters = new int[16];
	public static int[] values = new int[16];
	private static int[] maxCounters = new int[16];
	private static int[] maxValues = new int[16];
	/**
	 * Scratch table used while parsing, 40 rows of 16 ints, which caps a group at 40 records of at
	 * most 16 values each.
	 */
	private static int[][] menuData;
	/**
	 * Cursor into the record bytes; readByte and readShort advance it, so each call reads the
	 * value after the previous one.
	 */
	private static int readPos;
	private static int rowIndex;
	/**
	 * Index of the first visible entry in group 11's scrolling list; reset to 0 at the start of
	 * every phase 0.
	 */
	static int listScroll;
	/**
	 * Number of entries in group 11's list; slotOffset is how many of them show at once, at most
	 * 3.
	 */
	private static int slotCount;
	private static int slotOffset;

	/**
	 * Per-element bits from the record. buildElements reads the anchor and visibility bits from
	 * it, and paint and input read the selection and looping bits.
	 */
	private long flags;
	/**
	 * 0 draws text through a sprite's character map, 1 draws a fixed sprite frame, 2 plays a
	 * sprite animation; other values are built but neither updated nor drawn.
	 */
	private int kind;
	private int id;
	private int index;
	private int x;
	private int y;
	private int width;
	private int height;
	private boolean visible;
	/**
	 * Set by removeElement; a range reveal skips dismissed elements so they stay hidden.
	 */
	private boolean dismissed;
	/**
	 * Offsets added to the text position for marquee and vertical scrolling, carried from frame to
	 * frame.
	 */
	private int scrollX;
	private int scrollY;
	/**
	 * For kind 0 an index into GameScreen.sprites after adding 56; for kinds 1 and 2 an index into
	 * ItemTable.spriteIds.
	 */
	private byte spriteId;
	private int frame;
	private int anim;
	/**
	 * Action placed in pendingAction when this element is triggered; -1 means the element triggers
	 * nothing.
	 */
	private int pageAction;
	/**
	 * Position of an option in its group's list, compared with values or counters to find the
	 * selected option; 98, 99 and 100 mark the elements bound to the select, right soft and left
	 * soft key releases.
	 */
	private int action;
	private int selectedAnim;
	private int loopAnim;
	private int pressAnim;
	/**
	 * Element ids revealed when this element's animation finishes: only revealFrom when revealTo
	 * is negative, otherwise every element between the two ids by index.
	 */
	private int revealFrom;
	private int revealTo;
	/**
	 * Animation player for kinds 1 and 2, created on first paint or by playAnim and stepped by
	 * updateInput.
	 */
	private SoundManager animation = null;
	private int palette;
	/**
	 * Text key passed to GameScreen.getText when neither text nor a special label applies.
	 */
	private int labelIndex;
	private int anchor;
	/**
	 * When set, drawn instead of the labelIndex text.
	 */
	private String text = null;
	/**
	 * Id of the option element tied to this element: paint highlights a label when that option is
	 * selected, and removeSlot disables that option.
	 */
	private int linkedId;

	/**
	 * Current help page, 0 to 7, wrapped by group 20's phase 1.
	 */
	private static int helpPage;
	private static String versionText;
	/**
	 * Counted down each frame once the last collected token's animation has finished; the tokens
	 * hide when it drops below 0.
	 */
	public static int tokenTimer;
	/**
	 * True while the three token elements move toward the target element; cleared when they have
	 * all arrived and hidden.
	 */
	public static boolean tokensFlying = false;
	public static int[] tokenStartX = new int[3];
	public static int[] tokenStartY = new int[3];
	/**
	 * Centre of element 1 in group 3, set in phase 0 of screen 14; the tokens fly to this point.
	 */
	private static int tokenTargetX = -1;
	private static int tokenTargetY = -1;
	/**
	 * Each frame a token moves by one tenth of its start-to-target distance, rounded toward zero.
	 */
	private static int tokenSteps = 10;
	public static boolean wantsBack = false;
	/**
	 * Key code for this frame: 0 to 6 for presses, 7 to 13 for releases of the same keys, -1 for
	 * none.
	 */
	private static byte keyEvent;
	/**
	 * Set by clipGauge so paintGroup restores the full-screen clip after drawing that element.
	 */
	private static boolean clipNarrowed = false;
	/**
	 * Pixels per frame for scrolling text; group 15's screen doubles it while key 2 or 14 is held.
	 */
	private static int scrollSpeed = 2;
	/**
	 * Index of the top dialog in dialogStack, -1 when no dialog is open.
	 */
	private static int dialogDepth = -1;
	/**
	 * One row per dialog: [0] group (5 or 6), [1] title key, [2] message key, [3] confirm action,
	 * [4] cancel action, [5] initial selection; the array has one row.
	 */
	private static int[][] dialogStack = new int[1][6];
	private static String[] dialogTexts = new String[1];
	public static boolean dialogActive;

	/**
	 * Linear search; returns false for an empty list.
	 */
	private static boolean contains(int[] list, int value) {
		for (int i = 0; i < list.length; i++) {
			if (list[i] == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Parses a group on first use and builds its elements on every call; overlay groups are built
	 * without becoming the current screen.
	 */
	private static void loadScreen(int groupId, boolean active, boolean ignored, boolean overlay) {
		int chunk;
		int size;
		int count;

		// Rows are already cached, so only the elements are rebuilt.
		if (frameData[groupId] != null) {
			buildElements(groupId, true, overlay);
			return;
		}

		// Record data for all groups lives in resource "/13"; another resource is finished before
		// switching so only one is open.
		if (!GameBase.getLoadedResource().equals("/13")) {
			GameBase.finishLoad();
			GameBase.loadResource("/13");
		}

		byte[] data = GameBase.readBytes(groupId);
		readPos = 0;
		rowIndex = -1;
		menuData = null;
		menuData = new int[40][16];

		// Each record starts with kind, id, x, y and the count of extra values. The reads in each
		// case must follow the byte layout exactly, because every read advances readPos; a field
		// out of place shifts every later record.
		while (readPos < data.length) {
			rowIndex++;
			try {
				// GameBase.readByte returns a signed byte, so a stored 0xFF arrives as -1, the
				// value the element fields use for none.
				menuData[rowIndex][0] = readByte(data, readPos);
				menuData[rowIndex][1] = readByte(data, readPos);
				menuData[rowIndex][2] = readShort(data, readPos);
				menuData[rowIndex][3] = readShort(data, readPos);
				menuData[rowIndex][4] = readByte(data, readPos);
			} catch (Exception e) {
			}
			switch (menuData[rowIndex][0]) {
				case 0:
					menuData[rowIndex][5] = readShort(data, readPos);
					menuData[rowIndex][6] = readShort(data, readPos);
					menuData[rowIndex][7] = readShort(data, readPos);
					menuData[rowIndex][8] = readByte(data, readPos);
					menuData[rowIndex][9] = readByte(data, readPos);
					menuData[rowIndex][10] = readShort(data, readPos);
					menuData[rowIndex][11] = readByte(data, readPos);
					break;
				case 1:
					menuData[rowIndex][5] = readShort(data, readPos);
					menuData[rowIndex][6] = readByte(data, readPos);
					menuData[rowIndex][7] = readByte(data, readPos);
					menuData[rowIndex][8] = readByte(data, readPos);
					menuData[rowIndex][9] = readByte(data, readPos);
					menuData[rowIndex][10] = readByte(data, readPos);
					menuData[rowIndex][11] = readByte(data, readPos);
					break;
				case 2:
					menuData[rowIndex][5] = readShort(data, readPos);
					menuData[rowIndex][6] = readByte(data, readPos);
					menuData[rowIndex][7] = readByte(data, readPos);
					menuData[rowIndex][8] = readByte(data, readPos);
					menuData[rowIndex][9] = readByte(data, readPos);
					menuData[rowIndex][10] = readByte(data, readPos);
					menuData[rowIndex][11] = readByte(data, readPos);
					menuData[rowIndex][12] = readByte(data, readPos);
					menuData[rowIndex][13] = readByte(data, readPos);
					menuData[rowIndex][14] = readByte(data, readPos);
					menuData[rowIndex][15] = readByte(data, readPos);
					break;
				default:
					break;
			}
		}

		// rowIndex is the last filled row, so the count is one more.
		count = rowIndex + 1;
		frameData[groupId] = new int[count][];
		for (chunk = 0; chunk < count; chunk++) {
			// header (5 values) plus the number of extra values stored in slot 4
			size = menuData[chunk][4] + 4 + 1;
			frameData[groupId][chunk] = new int[size];
			GameBase.copyInts(menuData[chunk], frameData[groupId][chunk], size);
		}
		buildElements(groupId, true, overlay);
		GameBase.finishLoad();
	}

	private static int readByte(byte[] data, int offset) {
		byte v = GameBase.readByte(data, offset);
		readPos++;
		return v;
	}

	private static int readShort(byte[] data, int offset) {
		short v = GameBase.readShort(data, offset);
		readPos += 2;
		return v;
	}

	/**
	 * Creates fresh elements from the cached rows, resetting every field before filling it, so a
	 * rebuilt group starts with no animation, text or selection state from the last visit.
	 */
	private static void buildElements(int groupId, boolean requested, boolean overlay) {
		if (elements[groupId] != null) {
			clearElements(groupId);
		}

		elements[groupId] = new MenuScreen[frameData[groupId].length];
		for (int i = 0; i < frameData[groupId].length; i++) {
			elements[groupId][i] = new MenuScreen();

			MenuScreen element = elements[groupId][i];
			element.flags = 0L;
			element.index = -1;
			element.id = -1;
			element.kind = -1;
			element.height = 0;
			element.width = 0;
			element.y = 0;
			element.x = 0;
			element.visible = false;
			element.spriteId = -1;
			element.linkedId = -1;
			element.labelIndex = -1;
			element.anchor = -1;
			element.palette = -1;
			element.pressAnim = -1;
			element.loopAnim = -1;
			element.selectedAnim = -1;
			element.anim = -1;
			element.frame = -1;
			element.animation = null;
			element.text = null;
			element.pageAction = -1;

			int[] data = frameData[groupId][i];
			element.kind = data[0];
			element.id = data[1];
			element.x = data[2];
			element.y = data[3];

			switch (element.kind) {
				case 0: {
					element.flags = data[5];
					element.width = data[6];
					element.height = data[7];
					// Kind 0 sprite numbers are stored relative to 56; paint later compares 56 and
					// 57 to choose the highlight palette.
					element.spriteId = (byte) (data[8] + 56);
					element.palette = data[9];

					// Anchor from flag bits: bit 0 top, bit 2 bottom, otherwise vertical centre;
					// bit 1 left, bit 3 right, otherwise horizontal centre. For example, bits 0
					// and 3 give TOP | RIGHT, and no bits give VCENTER | HCENTER.
					long elementFlags = element.flags;
					int vertical = Graphics.VCENTER;
					if ((elementFlags & GameScreen.bitOf(0)) != 0L) {
						vertical = Graphics.TOP;
					} else if ((elementFlags & GameScreen.bitOf(2)) != 0L) {
						vertical = Graphics.BOTTOM;
					}
					int anchor;
					if ((elementFlags & GameScreen.bitOf(1)) != 0L) {
						anchor = vertical | Graphics.LEFT;
					} else if ((elementFlags & GameScreen.bitOf(3)) != 0L) {
						anchor = vertical | Graphics.RIGHT;
					} else {
						anchor = vertical | Graphics.HCENTER;
					}
					element.anchor = anchor;
					element.labelIndex = data[10];
					element.linkedId = data[11];

					// Kind 0 hides on bit 7, while kinds 1 and 2 hide on bit 0.
					element.visible = (element.flags & GameScreen.bitOf(7)) == 0L;

					if (element.spriteId >= 0) {
						GameScreen.loadSprite(element.spriteId);
					}
					break;
				}
				case 1: {
					element.flags = data[5];
					element.spriteId = (byte) data[6];
					element.frame = data[7];
					element.palette = data[8];
					element.action = data[9];
					element.pageAction = data[10];
					element.selectedAnim = data[11];

					element.visible = (element.flags & GameScreen.bitOf(0)) == 0L;

					if (element.spriteId >= 0) {
						GameScreen.loadSprite(ItemTable.spriteIds[element.spriteId]);
					}
					break;
				}
				case 2: {
					element.flags = data[5];
					element.spriteId = (byte) data[6];
					element.anim = data[7];
					element.palette = data[8];
					element.action = data[9];
					element.pageAction = data[10];
					element.selectedAnim = data[11];
					element.revealFrom = data[12];
					element.revealTo = data[13];
					element.loopAnim = data[14];
					// A press animation is kept only when the record gives one and bit 9 enables
					// it; otherwise pressAnim stays -1 and selection goes straight to
					// selectedAnim.
					if (data[15] > -1 && (element.flags & GameScreen.bitOf(9)) != 0L) {
						element.pressAnim = data[15];
					}

					element.visible = (element.flags & GameScreen.bitOf(0)) == 0L;

					if (element.spriteId >= 0) {
						GameScreen.loadSprite(ItemTable.spriteIds[element.spriteId]);
					}

					// intro animation: input stays blocked until it has finished
					if ((element.flags & GameScreen.bitOf(4)) != 0L) {
						// Forced visible even when bit 0 hid it. inputEnabled stays false until
						// the last element of the reveal chain finishes.
						element.visible = true;
						inputEnabled = false;
						introElementId = element.id;
					}
					break;
				}
				default:
					break;
			}

			// The highest option action sets the list bound, skipping the soft key codes 98 to
			// 100. Worked example: options with actions 0, 1 and 2 plus an OK element with action
			// 99 give maxValues 2, so values runs from 0 to 2. The bound only grows here, and
			// removeSlot and removeElement lower it.
			if (contains(listedIds, groupId) && (element.flags & GameScreen.bitOf(6)) != 0L) {
				if (element.action != 100 && element.action != 99 && element.action != 98
						&& maxValues[groupId] < element.action) {
					maxValues[groupId] = element.action;
				}
			} else if (contains(flaggedIds, groupId) && (element.flags & GameScreen.bitOf(5)) != 0L
					&& element.action != 100 && element.action != 99 && element.action != 98
					&& maxCounters[groupId] < element.action) {
				maxCounters[groupId] = element.action;
			}
			elements[groupId][i].index = i;
		}

		// Overlay dialogs skip this, so the screen beneath keeps currentScreenId and its root.
		if (!overlay) {
			if (currentScreenId != -1) {
				parentScreens[groupId] = parentScreens[currentScreenId];
			} else {
				parentScreens[groupId] = groupId;
			}
			currentScreenId = groupId;
		}
	}

	/**
	 * Keeps frameData, so the next loadScreen skips parsing. elements[groupId] must not be
	 * null.
	 */
	private static void clearElements(int groupId) {
		for (int i = 0; i < elements[groupId].length; i++) {
			elements[groupId][i] = null;
		}
		elements[groupId] = null;
	}

	/**
	 * Guards paint and input against -1 and unbuilt groups, which return without doing anything.
	 */
	private static boolean isLoaded(int groupId) {
		if (groupId != -1 && elements != null && elements[groupId] != null) {
			return true;
		}
		return false;
	}

	/**
	 * True only for the top dialog's group. It reads dialogStack[dialogDepth], so callers check
	 * dialogActive first to keep dialogDepth at 0 or above.
	 */
	private static boolean isUnlocked(int groupId) {
		if (groupId == dialogStack[dialogDepth][0]) {
			return true;
		}
		return false;
	}

	/**
	 * The id is a screen id, mapped below to a menu group (screen 2 to group 0, 4 to 12, 5 to 1
	 * and so on). Screens -1, 1 and 99 are ignored entirely. Phases 0 to 4 are load, update,
	 * paint, unload, and restore the dialog selection.
	 */
	public static void handleEvent(int groupId, int phase) {
		if (groupId != -1 && groupId != 1 && groupId != 99) {
			if (phase == 0) {
				listScroll = 0;
			}

			if (phase == 1) {
				// While a dialog is up, updateInput returns early for the underlying screen, so
				// only the dialog group reacts to keys.
				updateInput(currentScreenId);
				if (dialogActive) {
					updateInput(dialogStack[dialogDepth][0]);
				}
			}

			if (phase == 2) {
				// Screen first, dialog second, so the dialog draws on top; paintGroup also skips
				// the underlying screen while a dialog is active.
				paintGroup(currentScreenId, GameBase.graphics);
				if (dialogActive) {
					paintGroup(dialogStack[dialogDepth][0], GameBase.graphics);
				}
				// Called every paint phase, with -1 when nothing was triggered, then reset so an
				// action fires once.
				GameScreen.onMenuAction(pendingAction);
				pendingAction = -1;
			}

			if (phase == 4 && dialogActive) {
				// Resets the dialog's selection to the value stored when it was pushed.
				values[5] = dialogStack[dialogDepth][5];
			}

			switch (groupId) {
				case 2: {
					if (phase == 0) {
						loadScreen(0, true, true, false);
					}
					if (phase == 3) {
						clearElements(0);
						// Group 0 also drops its parsed rows and sprite 0, so the next visit
						// parses the records again.
						frameData[0] = null;
						GameScreen.unloadSprite(0);
					}
					break;
				}
				case 4: {
					if (phase == 0) {
						GameScreen.unloadSprite(2);
						GameScreen.unloadSprite(1);
						GameScreen.unloadSprite(3);
						loadScreen(12, true, true, false);
						if (GameScreen.mode == 1) {
							getElement(1).visible = true;
							getElement(1).pageAction = -1;
							getElement(2).visible = true;
							// Mode 1 shows elements 1 and 2 with a tip text key taken from
							// GameBase.randomInt(54, 63), and labels element 6 with key 43 plus
							// the level index; other modes hide elements 5 and 6.
							int tip = GameBase.randomInt(54, 63);
							getElement(2).labelIndex = tip;
							elements[12][6].labelIndex = 43 + GameScreen.levelIndex;
						} else {
							elements[12][6].visible = false;
							elements[12][5].visible = false;
						}
					}
					if (phase == 3) {
						clearElements(12);
					}
					break;
				}
				case 5: {
					if (phase == 0) {
						GameScreen.playSoundNow(0, true);
						loadScreen(1, true, true, false);
					}
					if (phase == 3) {
						clearElements(1);
					}
					break;
				}
				case 6: {
					if (phase == 0) {
						GameScreen.bonusLevel = false;
						loadScreen(2, true, true, false);
						// Removing an option renumbers the later options in group 2, so every
						// removal changes the actions of those below it.
						if (!Platform.isFullVersion()) {
							removeElement(getElement(5), true);
						}
						if (!Platform.isLicensed()) {
							removeElement(getElement(6), true);
						}
						// A set save byte 8 changes element 2 to other animations and sends
						// pageAction 4.
						if (GameBase.readByte(GameScreen.saveData, 8) != -1) {
							MenuScreen button;
							(button = getElement(2)).anim = 18;
							button.selectedAnim = 20;
							button.loopAnim = 19;
							button.pageAction = 4;
						}
						if (GameScreen.prevState == 4) {
							GameScreen.playSoundNow(0, true);
						}
					}
					if (phase == 3) {
						clearElements(2);
					}
					break;
				}
				case 7: {
					if (phase == 0) {
						loadScreen(11, true, true, false);
						// Slot count is the best level + 2, capped at 10: best level 3 gives 5.
						// With 5 slots, three show at a time and listScroll runs 0..2, so
						// labels 43..47 are reachable.
						int count = 2 + (GameScreen.chosenType == 0 ? GameScreen.bestLevelA : GameScreen.bestLevelB);

						if (GameScreen.cheatEnabled || count > 10) {
							count = 10;
						}
						slotCount = count;

						// Fewer slots remove the unused list entries, and with fewer than three
						// the element 2 indicator moves up 66 pixels to sit under the shorter
						// list.
						if (count < 2) {
							removeSlot(9, true, 11);
						}

						if (slotCount < 3) {
							removeSlot(10, true, 11);
							elements[11][2].y -= 66;
						}

						// Worked example: slotCount 5 gives slotOffset 3, so listScroll can reach
						// 5 - 3 = 2.
						slotOffset = (slotCount < 3 ? slotCount : 3);

						// listScroll was zeroed at the start of phase 0, so the selection
						// starts on the first entry.
						values[11] = listScroll;
					}
					if (phase == 1) {
						// Element 3 hides at the top of the list (no scroll, first entry selected)
						// and element 2 at the bottom. With 5 slots, element 2 hides when
						// listScroll is 2 and values[11] is 2.
						if (listScroll == 0 && values[11] == 0) {
							elements[11][3].visible = false;
						} else {
							elements[11][3].visible = true;
						}

						if (listScroll == slotCount - slotOffset && values[11] == slotOffset - 1) {
							elements[11][2].visible = false;
						} else {
							elements[11][2].visible = true;
						}
					}
					if (phase == 3) {
						clearElements(11);
					}
					break;
				}
				case 8: {
					if (phase == 0) {
						loadScreen(4, true, true, false);
						// Without save byte 8, slot 8's option is disabled but stays visible.
						if (GameBase.readByte(GameScreen.saveData, 8) == -1) {
							removeSlot(8, false, 4);
						}
					}
					if (phase == 3) {
						clearElements(4);
						// Saves when leaving this screen, after its elements are cleared.
						GameScreen.saveProgress();
					}
					break;
				}
				case 11: {
					if (phase == 0) {
						loadScreen(7, true, true, false);
						if (!GameScreen.hasUrl) {
							removeSlot(3, true, 7);
						} else {
							values[7] = 0;
						}
					}
					if (phase == 3) {
						clearElements(7);
					}
					break;
				}
				case 14: {
					if (phase == 0) {
						loadScreen(3, true, true, false);
						// Group 3 is the in-game overlay; element 0 starts animation 4 when the
						// player is powered up and 3 otherwise.
						if (Entity.player.isPoweredUp()) {
							getElement(0).playAnim(4, 1);
						} else {
							getElement(0).playAnim(3, 1);
						}
						// Token start points come from elements 21 to 23 as placed by the record,
						// and are used to send tokens back after they land.
						for (int i = 0; i < 3; i++) {
							tokenStartX[i] = getElement(i + 21).x;
							tokenStartY[i] = getElement(i + 21).y;
						}
						MenuScreen target;
						tokenTargetX = (target = getElement(1)).x + (target.width >> 1);
						tokenTargetY = target.y + (target.height >> 1);
					}
					if (phase == 1) {
						boolean paused;
						// A shown popup while paused, or sub-mode 3, hides elements 0 to 10;
						// elements 12 and 13 show only for a paused popup without a hint.
						if ((paused = GameScreen.isPaused()) && GameScreen.popupShown || GameScreen.subMode == 3) {
							setVisibleRange(0, 10, false);
							if (paused && GameScreen.popupShown && !GameScreen.hintVisible) {
								setVisibleRange(12, 13, true);
							} else {
								setVisibleRange(12, 13, false);
							}
							if (paused) {
								getElement(24).visible = false;
								getElement(25).visible = false;
							}
						} else {
							setVisibleRange(0, 10, true);
							setVisibleRange(12, 13, false);
							// Elements 2 to 6 show one unit of health each: with health 3,
							// elements 2, 3 and 4 play animation 1 and elements 5 and 6 play 0. An
							// element still playing animation 2 is left alone until it finishes.
							for (int i = 0; i < 5; i++) {
								if (getElement(i + 2).animation != null
										&& (getElement(i + 2).animation.getAnim() != 2 || getElement(i + 2).animation.isFinished())) {
									getElement(i + 2).playAnim(i < Entity.health ? 1 : 0, 1);
								}
							}
							// Elements 16 and 17 show the power gauge (frame 5) while state 128 is
							// active, or the bonus gauge (frame 4) while a bonus runs; paintGroup
							// clips element 17 to the remaining time.
							if (!GameScreen.hasRunnableScript() && Entity.player.hasState(128) && Entity.player.state != 8
									|| Entity.bonusActive) {
								getElement(17).visible = true;
								getElement(16).visible = true;
								if (Entity.player.hasState(128)) {
									getElement(16).frame = 5;
								} else if (Entity.bonusActive) {
									getElement(16).frame = 4;
								}
							} else {
								getElement(17).visible = false;
								getElement(16).visible = false;
							}
						}
						// Elements 24 and 25 show the partner's energy only while it has energy,
						// lacks flag 16 and the game is neither paused nor in sub-mode 3.
						if (Entity.partner != null && Entity.partner.energy > 0 && !Entity.partner.hasFlag(16)
								&& !paused && GameScreen.subMode != 3) {
							getElement(24).visible = true;
							getElement(25).visible = true;
						} else {
							getElement(24).visible = false;
							getElement(25).visible = false;
						}
						if (!paused && Entity.player.hasState(16)) {
							getElement(14).visible = true;
						} else {
							getElement(14).visible = false;
						}
						if (Entity.hasKey) {
							getElement(15).visible = true;
						} else {
							getElement(15).visible = false;
						}
						// All three tokens hidden while flying means they have landed: the token
						// row 18 to 23 is hidden and three tokens become one extra life.
						if (!getElement(21).visible && !getElement(22).visible && !getElement(23).visible) {
							if (tokensFlying) {
								setVisibleRange(18, 23, false);
								tokensFlying = false;
								// three collected tokens make an extra life
								if (Entity.lifeTokens >= 3) {
									Entity.lifeTokens = 0;
									Entity.lives++;
								}
							}
						} else if (tokensFlying) {
							// move the tokens step by step towards the target element
							for (int i = 0; i < 3; i++) {
								MenuScreen token;
								if ((token = getElement(i + 21)).x == tokenTargetX && token.y == tokenTargetY) {
									token.setPosition(tokenStartX[i], tokenStartY[i]);
									token.visible = false;
								} else {
									// Worked example: start x 105 and target x 20 give dx 85 and a
									// step of 8, so after ten frames x is 25. The next step would
									// give 17, which passes the target, so the token snaps to the
									// target and hides on the following frame.
									int dx = tokenStartX[i] - tokenTargetX;
									int dy = tokenStartY[i] - tokenTargetY;
									int stepX = dx / tokenSteps;
									int stepY = dy / tokenSteps;
									int newX = token.x - stepX;
									int newY = token.y - stepY;
									// For y, only passing above tokenTargetY counts as overshoot.
									if ((dx > 0 ? newX < tokenTargetX : newX > tokenTargetX) || newY < tokenTargetY) {
										newX = tokenTargetX;
										newY = tokenTargetY;
									}
									token.setPosition(newX, newY);
								}
							}
						} else {
							// Walks the collected tokens while their animations have finished;
							// only the last collected one acts. Three tokens start the flight, and
							// fewer run down tokenTimer until the row hides.
							for (int i = 0; i < Entity.lifeTokens && getElement(i + 21).animation.isFinished(); i++) {
								if (i == Entity.lifeTokens - 1) {
									if (Entity.lifeTokens == 3) {
										getElement(21).playAnim(27, -1);
										getElement(22).playAnim(27, -1);
										getElement(23).playAnim(27, -1);
										tokensFlying = true;
									} else if (--tokenTimer < 0) {
										setVisibleRange(18, 23, false);
									}
								}
							}
						}
					}
					if (phase == 3) {
						// Leaving with tokens still shown or flying awards the life at once,
						// unless the next state is 11, so a pending extra life is not lost.
						if ((getElementAt(3, 21).visible || tokensFlying) && GameScreen.nextState != 11) {
							tokensFlying = false;
							if (Entity.lifeTokens >= 3) {
								Entity.lifeTokens = 0;
								Entity.lives++;
							}
						}
						clearElements(3);
					}
					break;
				}
				case 15: {
					if (phase == 0) {
						loadScreen(8, true, true, false);
						// Text key 110 is formatted with the MIDlet-Version application property.
						versionText = GameBase.formatString(GameScreen.getText(110),
								GameBase.midlet.getAppProperty("MIDlet-Version"));
						elements[8][2].text = versionText;
						elements[8][2].scrollX = 0;
						// Starting scrollY at the box height makes the credits scroll in from the
						// bottom edge.
						elements[8][2].scrollY = elements[8][2].height;
						if (GameScreen.bonusLevel) {
							elements[8][3].visible = false;
							elements[8][5].visible = true;
							elements[8][5].pageAction = Platform.isFullVersion() ? 110 : 12;
						}
					}
					if (phase == 1) {
						scrollSpeed = 2;
						if (GameBase.isKeyHeld(2) || GameBase.isKeyHeld(14)) {
							scrollSpeed <<= 1;
						}
					}
					if (phase == 3) {
						clearElements(8);
					}
					break;
				}
				case 19: {
					if (phase == 0) {
						loadScreen(13, true, true, false);
						if (GameScreen.bonusLevel) {
							getElement(16).visible = false;
						}
						// Level index 9 hides rows 3 to 14 and moves elements 1 and 2 down by half
						// the menu bar height.
						if (GameScreen.levelIndex == 9) {
							for (int i = 3; i <= 14; i++) {
								getElement(i).visible = false;
							}
							getElement(1).y += GameLayout.menuBarHeight >> 1;
							getElement(2).y += GameLayout.menuBarHeight >> 1;
						}
						// levelType and levelIndex survive the reset because this screen still
						// shows them.
						int levelType = GameScreen.levelType;
						int levelIndex = GameScreen.levelIndex;
						// A type 0 bonus level run without earlier progress sets hasProgress and
						// raises wantsBack.
						if (GameScreen.levelType == 0 && GameScreen.bonusLevel && !GameScreen.hasProgress) {
							GameScreen.hasProgress = true;
							wantsBack = true;
						}
						GameScreen.resetSaveSlots();
						GameScreen.levelType = levelType;
						GameScreen.levelIndex = levelIndex;
					}
					if (phase == 3) {
						clearElements(13);
						GameScreen.resetSaveSlots();
					}
					break;
				}
				case 20: {
					if (phase == 0) {
						loadScreen(9, true, true, false);
						helpPage = 0;
					}
					if (phase == 1) {
						// keyEvent was set by updateInput earlier in this same phase 1. Pages
						// wrap 0..7 for the 8 help pages.
						if (keyEvent == 0) {
							if (helpPage > 0) {
								helpPage--;
							} else {
								helpPage = 7;
							}
							GameScreen.playSound(22);
						} else if (keyEvent == 1) {
							if (helpPage < 7) {
								helpPage++;
							} else {
								helpPage = 0;
							}
							GameScreen.playSound(22);
						}
						switch (helpPage) {
							case 0:
								elements[9][4].text = "1/8";
								break;
							case 1:
								elements[9][4].text = "2/8";
								break;
							case 2:
								elements[9][4].text = "3/8";
								break;
							case 3:
								elements[9][4].text = "4/8";
								break;
							case 4:
								elements[9][4].text = "5/8";
								break;
							case 5:
								elements[9][4].text = "6/8";
								break;
							case 6:
								elements[9][4].text = "7/8";
								break;
							case 7:
								elements[9][4].text = "8/8";
								break;
							default:
								break;
						}
						// Pages other than 2 and 3 hide the picture elements 6 to 31 and show the
						// page text in element 3. Page 2 shows 6 to 23, and page 3 shows 24 to 31.
						if (helpPage != 2 && helpPage != 3) {
							for (int i = 0; i < elements[9].length; i++) {
								if (elements[9][i].index >= 6 && elements[9][i].index <= 31) {
									elements[9][i].visible = false;
								}
							}
							elements[9][3].visible = true;
							elements[9][3].labelIndex = GameScreen.helpPages[helpPage][1];
						} else if (helpPage == 2) {
							for (int i = 0; i < elements[9].length; i++) {
								if (elements[9][i].index >= 6 && elements[9][i].index <= 23) {
									elements[9][i].visible = true;
								}
							}
							for (int i = 0; i < elements[9].length; i++) {
								if (elements[9][i].index >= 24 && elements[9][i].index <= 31) {
									elements[9][i].visible = false;
								}
							}
							elements[9][3].visible = false;
						} else if (helpPage == 3) {
							for (int i = 0; i < elements[9].length; i++) {
								if (elements[9][i].index >= 6 && elements[9][i].index <= 23) {
									elements[9][i].visible = false;
								}
							}
							for (int i = 0; i < elements[9].length; i++) {
								if (elements[9][i].index >= 24 && elements[9][i].index <= 31) {
									elements[9][i].visible = true;
								}
								elements[9][3].visible = false;
							}
						}
						// Each help page row gives the title key in [0] and the body key in [1].
						elements[9][5].labelIndex = GameScreen.helpPages[helpPage][0];
					}
					if (phase == 3) {
						clearElements(9);
					}
					break;
				}
				case 21: {
					if (phase == 0) {
						loadScreen(10, true, true, false);
						if (!GameScreen.hasProgress && !GameScreen.cheatEnabled) {
							// Without progress or the cheat, slot 6's option is disabled but stays
							// visible.
							removeSlot(6, false, 10);
						}
						values[11] = listScroll;
					}
					if (phase == 3) {
						clearElements(10);
					}
					break;
				}
				case 22: {
					if (phase == 0) {
						loadScreen(14, true, true, false);
					}
					if (phase == 3) {
						clearElements(14);
					}
					break;
				}
				case 23: {
					if (phase == 0) {
						loadScreen(15, true, true, false);
						values[11] = listScroll;
					}
					if (phase == 3) {
						clearElements(15);
					}
					break;
				}
				case 24: {
					if (phase == 0) {
						// Screen 24 opens a text dialog instead of loading a group, with confirm
						// action 21.
						pushTextDialog(68, null, 21);
					}
					break;
				}
				default:
					break;
			}

			if (phase == 3) {
				// With no current screen, the next loaded screen becomes its own navigation root.
				currentScreenId = -1;
			}
		}
	}

	/**
	 * Turns this frame's key state into keyEvent, moves the group's selection, steps element
	 * animations and reveal chains, and sets pendingAction from the element that matches the key.
	 */
	private static void updateInput(int menuId) {
		if (!isLoaded(menuId)) {
			return;
		}
		if (dialogActive && !isUnlocked(menuId)) {
			return;
		}

		// 0-6: key pressed, 7-13: key released
		keyEvent = -1;

		// Presses are checked first, then releases; a release in the same frame overwrites the
		// press code.
		if (inputEnabled) {
			if (GameBase.isPressed(3) || GameBase.isPressed(10)) {
				keyEvent = 0;
			} else if (GameBase.isPressed(4) || GameBase.isPressed(12)) {
				keyEvent = 1;
			} else if (GameBase.isPressed(1) || GameBase.isPressed(8)) {
				keyEvent = 2;
			} else if (GameBase.isPressed(2) || GameBase.isPressed(14)) {
				keyEvent = 3;
			} else if (GameBase.isPressed(18)) {
				keyEvent = 5;
				MenuScreen softKey;
				if ((softKey = findCancelElement(menuId)) != null && softKey.animation != null) {
					if (softKey.loopAnim != -1) {
						softKey.animation.setAnim(softKey.loopAnim + 1, -1);
					} else {
						softKey.animation.setAnim(softKey.anim + 1, -1);
					}
				}
			} else if (GameBase.isPressed(19)) {
				keyEvent = 6;
				MenuScreen softKey;
				if ((softKey = findOkElement(menuId)) != null && softKey.animation != null) {
					if (softKey.loopAnim != -1) {
						softKey.animation.setAnim(softKey.loopAnim + 1, -1);
					} else {
						softKey.animation.setAnim(softKey.anim + 1, -1);
					}
				}
			} else if (GameBase.isPressed(5) || GameBase.isPressed(11)) {
				keyEvent = 4;
			}

			if (GameBase.isReleased(3) || GameBase.isReleased(10)) {
				keyEvent = 7;
			} else if (GameBase.isReleased(4) || GameBase.isReleased(12)) {
				keyEvent = 8;
			} else if (GameBase.isReleased(1) || GameBase.isReleased(8)) {
				keyEvent = 9;
			} else if (GameBase.isReleased(2) || GameBase.isReleased(14)) {
				keyEvent = 10;
			} else if (GameBase.isReleased(18)) {
				keyEvent = 12;
				MenuScreen softKey;
				if ((softKey = findCancelElement(menuId)) != null && softKey.animation != null) {
					if (softKey.loopAnim != -1) {
						softKey.animation.setAnim(softKey.loopAnim, -1);
					} else {
						softKey.animation.setAnim(softKey.anim, -1);
					}
				}
			} else if (GameBase.isReleased(19)) {
				keyEvent = 13;
				MenuScreen softKey;
				if ((softKey = findOkElement(menuId)) != null && softKey.animation != null) {
					if (softKey.loopAnim != -1) {
						softKey.animation.setAnim(softKey.loopAnim, -1);
					} else {
						softKey.animation.setAnim(softKey.anim, -1);
					}
				}
			} else if (GameBase.isReleased(5) || GameBase.isReleased(11)) {
				keyEvent = 11;
			}
		}

		// Left release (7) steps the counter down to 0 and right release (8) up to maxCounters;
		// the sound plays even at the limit.
		if (contains(flaggedIds, menuId)) {
			if (keyEvent == 7) {
				if (counters[menuId] > 0) {
					counters[menuId]--;
					GameScreen.playSound(22);
				} else {
					GameScreen.playSound(22);
				}
			} else if (keyEvent == 8) {
				if (counters[menuId] < maxCounters[menuId]) {
					counters[menuId]++;
					GameScreen.playSound(37);
				} else {
					GameScreen.playSound(37);
				}
			}
		} else if (contains(listedIds, menuId)) {
			// Release of keys 1/8 (9) or 2/14 (10) moves the selection and wraps between 0 and
			// maxValues. Group 11 does not wrap; at either end of the three visible entries it
			// scrolls listScroll instead, from 0 to slotCount - slotOffset.
			if (keyEvent == 9) {
				if (menuId != 11) {
					values[menuId]--;
					if (values[menuId] < 0) {
						values[menuId] = maxValues[menuId];
					}
					GameScreen.playSound(37);
				} else if (values[menuId] > 0) {
					values[menuId]--;
					if (values[menuId] < 0) {
						values[menuId] = maxValues[menuId];
					}
					GameScreen.playSound(37);
				} else if (listScroll > 0) {
					listScroll--;
					GameScreen.playSound(37);
				}
			} else if (keyEvent == 10) {
				if (menuId != 11) {
					values[menuId]++;
					if (values[menuId] > maxValues[menuId]) {
						values[menuId] = 0;
					}
					GameScreen.playSound(37);
				} else if (values[menuId] < maxValues[menuId]) {
					values[menuId]++;
					GameScreen.playSound(37);
				} else if (listScroll < slotCount - slotOffset) {
					listScroll++;
					GameScreen.playSound(37);
				}
			}
		}

		for (int i = 0; i < elements[menuId].length; i++) {
			MenuScreen element;
			if (elements[menuId][i] != null && (element = elements[menuId][i]).visible) {
				switch (element.kind) {
					case 2:
						if (element.animation != null) {
							// An up or down release plays the press animation on the option that
							// just became selected.
							if (element.pressAnim != -1 && contains(listedIds, menuId)
									&& (keyEvent == 9 || keyEvent == 10) && values[menuId] == element.action) {
								element.animation.setAnim(element.pressAnim, 1);
							}
							if (element.selectedAnim != -1) {
								// Switches to the selected look only when the element is selected,
								// not marked by bit 7, and idle: with no press animation it must
								// be on its loop (or have none), and with one it must be on its
								// base or have finished the press.
								if (element.animation.getAnim() != element.selectedAnim
										&& values[menuId] == element.action
										&& (element.flags & GameScreen.bitOf(7)) == 0L
										&& element.animation != null
										&& (element.pressAnim == -1
												&& (element.loopAnim == -1 || element.loopAnim != -1
														&& element.animation.getAnim() == element.loopAnim)
												|| element.pressAnim != -1
												&& (element.animation.getAnim() == element.anim
														|| element.animation.getAnim() == element.pressAnim
														&& element.animation.isFinished()))) {
									element.animation.setAnim(element.selectedAnim, -1);
								}
								// Leaving the selection returns the element to its loop animation,
								// or to its base when it has none.
								if (values[menuId] != element.action
										&& (element.animation.getAnim() == element.selectedAnim
												|| element.animation.getAnim() == element.pressAnim)) {
									element.animation.setAnim(element.loopAnim != -1 ? element.loopAnim : element.anim, -1);
								}
							}
							if (element.animation != null) {
								element.animation.step(GameBase.frameDelta);
								if (element.animation.isFinished()) {
									if (element.loopAnim >= 0) {
										boolean looping = (element.flags & GameScreen.bitOf(8)) != 0L;
										// Bit 8 makes the loop repeat (-1); without it the loop
										// plays once.
										element.animation.setAnim(element.loopAnim, looping ? -1 : 1);
									}
									// a finished animation reveals one element or a range of elements
									if (element.revealFrom > -1) {
										if (element.revealTo < 0) {
											// A single-id reveal searches the current screen, not
											// menuId.
											findById(currentScreenId, element.revealFrom).visible = true;
											if (findById(currentScreenId, element.revealFrom).kind == 2
													&& element.id == introElementId) {
												introElementId = findById(currentScreenId, element.revealFrom).id;
												GameScreen.playSound(37);
											}
											// This break leaves the switch, not the loop:
											// pageAction handling below still runs. An element
											// that reveals never re-enables input itself.
											break;
										}
										int from = indexOfId(element.revealFrom);
										int to = indexOfId(element.revealTo);
										// Ids are turned into indices and put in order, so a
										// reversed range still works.
										if (from > to) {
											int tmp = from;
											from = to;
											to = tmp;
										}
										for (int j = from; j <= to; j++) {
											if (!elements[currentScreenId][j].dismissed) {
												elements[currentScreenId][j].visible = true;
											}
											// Each kind 2 element in the range that the chain
											// element reveals takes over introElementId, so the
											// last one processed continues the chain.
											if (elements[currentScreenId][j].kind == 2 && element.id == introElementId) {
												introElementId = elements[currentScreenId][j].id;
												GameScreen.playSound(37);
											}
										}
										break;
									}
									// An intro element that finishes without revealing anything
									// ends the chain and lets keys through again.
									if (element.id == introElementId) {
										inputEnabled = true;
									}
								}
							}
						}
						break;
					default:
						break;
				}

				if (element.pageAction >= 0) {
					// Bound elements fire on their own key: select release on 98, left soft
					// release on 100 (unless its action is 2), right soft release on 99. Otherwise
					// the selected option fires on select, or on the left soft key when the cancel
					// element's action is 2. A later matching element overwrites an earlier one.
					if (keyEvent == 11 && element.action == 98
							|| keyEvent == 12 && element.action == 100 && element.pageAction != 2
							|| keyEvent == 13 && element.action == 99) {
						pendingAction = element.pageAction;
					} else if (keyEvent == 12) {
						MenuScreen button;
						if ((button = findCancelElement(menuId)) != null && button.pageAction == 2) {
							if ((element.flags & GameScreen.bitOf(6)) != 0L && values[menuId] == element.action) {
								pendingAction = element.pageAction;
							} else if ((element.flags & GameScreen.bitOf(5)) != 0L && counters[menuId] == element.action) {
								pendingAction = element.pageAction;
							}
						}
					} else if (keyEvent == 11) {
						if ((element.flags & GameScreen.bitOf(6)) != 0L && values[menuId] == element.action) {
							pendingAction = element.pageAction;
						} else if ((element.flags & GameScreen.bitOf(5)) != 0L && counters[menuId] == element.action) {
							pendingAction = element.pageAction;
						}
					}
				}
			}
		}
		// Every triggered action except 9 and 22 plays sound 22 here.
		if (pendingAction != -1 && pendingAction != 9 && pendingAction != 22) {
			GameScreen.playSound(22);
		}
	}

	/**
	 * Returns the first element with action 100, or null when the group has none.
	 */
	private static MenuScreen findCancelElement(int groupId) {
		for (int i = 0; i < elements[groupId].length; i++) {
			if (elements[groupId][i].action == 100) {
				return elements[groupId][i];
			}
		}
		return null;
	}

	private static MenuScreen findOkElement(int groupId) {
		for (int i = 0; i < elements[groupId].length; i++) {
			if (elements[groupId][i].action == 99) {
				return elements[groupId][i];
			}
		}
		return null;
	}

	/**
	 * Returns the first element with the given id, or null; callers dereference the result
	 * directly.
	 */
	private static MenuScreen findById(int groupId, int elementId) {
		for (int i = 0; i < elements[groupId].length; i++) {
			if (elements[groupId][i].id == elementId) {
				return elements[groupId][i];
			}
		}
		return null;
	}

	/**
	 * Needs a current screen; with currentScreenId at -1 the array access fails.
	 */
	public static MenuScreen getElement(int elementIndex) {
		return elements[currentScreenId][elementIndex];
	}

	private static MenuScreen getElementAt(int groupId, int elementIndex) {
		return elements[groupId][elementIndex];
	}

	/**
	 * Inclusive range on the current screen, with the bounds swapped if reversed.
	 */
	public static void setVisibleRange(int indexFrom, int indexTo, boolean isVisible) {
		if (indexFrom > indexTo) {
			int tmp = indexFrom;
			indexFrom = indexTo;
			indexTo = tmp;
		}

		for (int i = indexFrom; i <= indexTo; i++) {
			getElement(i).visible = isVisible;
		}
	}

	/**
	 * The argument is used as a raw mask, so hasFlag(64) tests the same 0x40 bit that markUsed
	 * sets.
	 */
	private boolean hasFlag(int bitIndex) {
		if ((flags & bitIndex) != 0L) {
			return true;
		}
		return false;
	}

	public final void markUsed() {
		flags |= 64;
	}

	public static void hideElement(int elementIndex, boolean ignored) {
		getElement(elementIndex).visible = false;
	}

	private static int indexOfId(int id) {
		for (int i = 0; i < elements[currentScreenId].length; i++) {
			if (elements[currentScreenId][i].id == id) {
				return elements[currentScreenId][i].index;
			}
		}
		return -1;
	}

	/**
	 * Disables the option linked from a slot: toggles its 0x40 bit, moves every later action below
	 * 50 up one place and lowers maxValues. Worked example: options 0 to 4 with option 2 removed
	 * leave actions 3 and 4 as 2 and 3 and maxValues 3. Callers pass the group just loaded, which
	 * is also the current screen findById searches.
	 */
	public static void removeSlot(int slotIndex, boolean hide, int groupId) {
		MenuScreen slot;
		(slot = getElementAt(groupId, slotIndex)).palette = 3;
		int pairId = slot.linkedId;

		MenuScreen option = findById(currentScreenId, pairId);

		option.flags ^= 0x40L;

		for (int i = 0; i < elements[groupId].length; i++) {
			if (elements[groupId][i].action > option.action && elements[groupId][i].action < 50) {
				elements[groupId][i].action--;
			}
		}

		maxValues[groupId]--;
		option.action = -1;

		if (hide) {
			slot.visible = false;
			option.visible = false;
		}
	}

	/**
	 * Same renumbering as removeSlot but always on group 2; also marks the element dismissed so
	 * reveals leave it hidden.
	 */
	private static void removeElement(MenuScreen target, boolean ignored) {
		target.flags ^= 0x40L;

		for (int i = 0; i < elements[2].length; i++) {
			if (elements[2][i].action > target.action && elements[2][i].action < 50) {
				elements[2][i].action--;
			}
		}

		maxValues[2]--;

		target.action = -1;
		target.dismissed = true;
	}

	/**
	 * Draws a group's visible elements in index order, so later elements draw over earlier ones,
	 * narrowing the clip for gauge elements and restoring it afterwards.
	 */
	private static void paintGroup(int groupId, Graphics graphics) {
		if (!isLoaded(groupId)) {
			return;
		}

		if (elements[groupId] == null) {
			return;
		}

		if (dialogActive && !isUnlocked(groupId)) {
			return;
		}

		GameBase.setClip(0, 0, screenWidth, screenHeight);

		for (int i = 0; i < elements[groupId].length; i++) {
			// clipGauge narrows the clip for gauge elements. The flag is cleared for each
			// element, and the clip is restored after that element is drawn.
			clipNarrowed = false;
			if (getElementAt(groupId, i).visible) {
				// Group 3 gauges: element 17 shows the remaining power or bonus time and hides
				// when neither runs, element 25 the partner energy out of 8. Group 12's element 4
				// shows the step progress.
				if (groupId == 3) {
					if (i != 16) {
						if (i == 17) {
							if (Entity.player.hasState(128) && !GameScreen.hasRunnableScript()) {
								getElementAt(groupId, i).clipGauge(0, Entity.player.powerTime, GameScreen.maxPowerTime);
							} else if (Entity.bonusActive) {
								getElementAt(groupId, i).clipGauge(0, Entity.bonusTime, Entity.maxBonusTime);
							} else {
								getElementAt(groupId, i).visible = false;
							}
						} else if (i == 25 && Entity.partner != null) {
							getElementAt(groupId, i).clipGauge(0, Entity.partner.energy, 8);
						}
					}
				} else if (groupId == 12 && i == 4) {
					getElementAt(groupId, i).clipGauge(0, GameScreen.stepIndex, GameScreen.stepCount);
				}
			}

			MenuScreen button = elements[groupId][i];
			if (button.visible) {
				switch (button.kind) {
					case 0: {
						Sprite sprite;
						if (button.visible
								&& ((sprite = GameScreen.sprites[button.spriteId]) != null && sprite.getCharMap() != null)) {
							String buttonText;
							if (button.text != null) {
								buttonText = button.text;
							} else {
								String label = null;
								// Some labels are built at paint time instead of coming from
								// labelIndex: fixed numbers on the help screen, on/off suffixes
								// for music and sound, level names in the list, and live counters
								// in the overlay and results screens.
								if (groupId == 9 && button.index == 18) {
									label = "100";
								} else if (groupId == 9 && button.index == 19) {
									label = "10";
								} else if (groupId == 9 && button.index == 26) {
									label = "5";
								} else if (groupId == 9 && button.index == 8) {
									label = "3";
								} else if (groupId == 4 && button.index == 4 || groupId == 14 && button.index == 2) {
									label = new StringBuffer().append(GameScreen.getText(button.labelIndex)).append(": ")
											.append(GameScreen.musicOn ? GameScreen.getText(27) : GameScreen.getText(28)).toString();
								} else if (groupId == 4 && button.index == 6 || groupId == 14 && button.index == 4) {
									label = new StringBuffer().append(GameScreen.getText(button.labelIndex)).append(": ")
											.append(GameScreen.sfxOn ? GameScreen.getText(27) : GameScreen.getText(28)).toString();
								} else if (groupId == 11) {
									if (button.index == 8 || button.index == 9 || button.index == 10) {
										// Label key 43 + (index - 8) + listScroll: index 9
										// with listScroll 2 gives 46.
										label = GameScreen.getText(43 + button.index - 8 + listScroll);
									}
								} else if (groupId == 3) {
									if (button.index == 1) {
										label = new StringBuffer().append("").append(Entity.lives >= 0 ? Entity.lives : 0).toString();
									}
									if (button.index == 9) {
										label = new StringBuffer().append("").append(Entity.coins).toString();
									}
								} else if (groupId == 13) {
									if (button.index == 4) {
										label = new StringBuffer().append("").append(Entity.gems).toString();
									}
									if (button.index == 7) {
										label = new StringBuffer().append("").append(Entity.stars).toString();
									}
									if (button.index == 10) {
										label = new StringBuffer().append("").append(Entity.keys).toString();
									}
									if (button.index == 14) {
										label = new StringBuffer().append("").append(Entity.shots).toString();
									}
									if (button.index == 2) {
										if (GameScreen.isLevel10()) {
											label = GameScreen.getText(48);
										} else {
											label = GameScreen.getText(43 + GameScreen.levelIndex);
										}
									}
								}
								buttonText = label != null ? label : GameScreen.getText(button.labelIndex);
							}

							if (buttonText != null) {
								int buttonX = button.x;
								int buttonY = button.y;
								int framePalette;

								if ((framePalette = button.palette) == -1) {
									framePalette = 0;
								}

								// highlight the label of the selected option
								if (button.linkedId != -1) {
									MenuScreen option = findById(groupId, button.linkedId);
									if (contains(listedIds, groupId) && values[groupId] == option.action) {
										if (button.spriteId == 57) {
											framePalette = 4;
										} else if (button.spriteId == 56) {
											framePalette = 3;
										}
									}
								}

								sprite.setPalette(framePalette);

								// Moves the draw point to the anchor within the box: with width 80
								// and HCENTER, x moves by 40; with RIGHT it moves by 80.
								if ((button.anchor & Graphics.HCENTER) != 0) {
									buttonX += button.width >> 1;
								}
								if ((button.anchor & Graphics.RIGHT) != 0) {
									buttonX += button.width;
								}
								if ((button.anchor & Graphics.VCENTER) != 0) {
									buttonY += button.height >> 1;
								}
								if ((button.anchor & Graphics.BOTTOM) != 0) {
									buttonY += button.height;
								}

								sprite.measureText(buttonText);

								// Flags 16 (vertical scroll) and 32 (marquee) scroll only when the
								// text is wider or taller than the box; otherwise it is drawn
								// wrapped in place.
								boolean needsSplit = (button.hasFlag(16) || button.hasFlag(32))
										&& (Sprite.getTextAreaWidth() > button.width
												|| sprite.textHeight(sprite.wrapText(buttonText, button.width, false)[0]) > button.height);

								if (!needsSplit) {
									short[] wrapped = sprite.wrapText(buttonText, button.width);

									if (button.hasFlag(64)) {
										// Blinking text with the 0x40 bit draws only while
										// frameCount % 16 is 9 to 15, which is 7 frames in 16.
										if (GameScreen.frameCount % 16 > 8) {
											sprite.drawText(graphics, buttonText, wrapped, buttonX, buttonY, 0, -1,
													button.anchor);
										}
										break;
									}
									sprite.drawText(graphics, buttonText, wrapped, buttonX, buttonY, 0, -1, button.anchor);
									break;
								}

								if (button.hasFlag(32)) {
									int areaWidth;
									if ((areaWidth = Sprite.getTextAreaWidth()) > button.width) {
										// The marquee moves left scrollSpeed px per frame and
										// restarts at the right edge once scrollX reaches width/2
										// - text width: width 100 with 300 px of text restarts at
										// -250.
										button.scrollX -= scrollSpeed;
										if (button.scrollX <= (button.width >> 1) - areaWidth) {
											button.scrollX = button.width;
										}
									}

									GameBase.clipRect(graphics, button.x, button.y, button.width, button.height + 6);

									sprite.drawText(graphics, buttonText, buttonX + button.scrollX,
											buttonY + button.scrollY - 3, button.anchor);
								} else if (button.hasFlag(16)) {
									short[] lines;
									int totalTextHeight = sprite.textHeight((lines = sprite.wrapText(buttonText,
											button.width, false))[0]);
									// The credits text (group 8, element 2) scrolls at full speed
									// until fully above the box, then restarts at the bottom.
									// Other text scrolls at half speed and restarts at 60 once its
									// end reaches the box bottom.
									if (groupId == 8 && button.index == 2) {
										if (totalTextHeight > button.height) {
											button.scrollY -= scrollSpeed;
											if (button.scrollY <= -totalTextHeight) {
												button.scrollY = button.height;
											}
										}
									} else if (totalTextHeight > button.height) {
										button.scrollY -= scrollSpeed >> 1;
										if (button.scrollY <= button.height - totalTextHeight) {
											button.scrollY = 60;
										}
									}

									// The clip extends 6 pixels below the box so descenders are
									// not cut.
									GameBase.clipRect(graphics, button.x, button.y, button.width, button.height + 6);

									sprite.drawText(graphics, buttonText, lines, buttonX + button.scrollX,
											buttonY + button.scrollY, 0, -1, button.anchor);
								}

								GameBase.setClip(0, 0, screenWidth, screenHeight);
							}
						}
						break;
					}
					case 1:
					case 2: {
						Sprite sprite;
						if (button.visible && button.spriteId > -1
								&& (sprite = GameScreen.sprites[ItemTable.spriteIds[button.spriteId]]) != null) {
							int offsetX = button.x;
							int offsetY = button.y;
							int framePalette = button.palette;
							int frameIndex = button.frame;
							int animIndex = button.anim;

							sprite.setPalette(framePalette);

							// A selected option shows its next palette when bit 7 is set, or its
							// next frame otherwise.
							if ((button.flags & GameScreen.bitOf(6)) != 0L && values[groupId] == button.action) {
								if ((button.flags & GameScreen.bitOf(7)) != 0L) {
									framePalette++;
									sprite.setPalette(framePalette);
									sprite.buildMissing();
								} else if (frameIndex > -1) {
									frameIndex++;
								}
							}

							if (frameIndex != -1) {
								int mirror = 0;
								// Flag bit 1 sets mirror bit 1, and flag bit 2 sets mirror bit 2.
								if ((button.flags & GameScreen.bitOf(1)) != 0L) {
									mirror = 1;
								}
								if ((button.flags & GameScreen.bitOf(2)) != 0L) {
									mirror |= 2;
								}
								sprite.drawFrame(graphics, frameIndex, offsetX, offsetY, mirror);
							} else if (animIndex != -1) {
								// The animation is created on first paint; it loops only when the
								// element reveals nothing and bit 8 is set, so revealing elements
								// play once and can finish.
								if (button.animation == null) {
									button.animation = new SoundManager();
									button.animation.setSprite(sprite);
									int looping = button.revealFrom < 0 && (button.flags & GameScreen.bitOf(8)) != 0L ? 1 : 0;
									button.animation.setAnim(animIndex, looping != 0 ? -1 : 1);
								}
								button.animation.setPalette(framePalette);
								button.animation.setPosition(offsetX, offsetY);
								button.animation.draw();
							}
							sprite.buildMissing();
						}
						break;
					}
					default:
						break;
				}
			}
			// After element 0 of group 2, a full-screen fill in that colour covers it, and later
			// elements draw over the fill.
			if (groupId == 2 && i == 0) {
				GameBase.setColor(1728053247);
				GameBase.fillRect(GameBase.graphics, 0, 0, screenWidth, screenHeight);
			}
			if (clipNarrowed) {
				GameBase.setClip(0, 0, screenWidth, screenHeight);
			}
		}
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void setLabelIndex() {
		labelIndex = 9;
	}

	public final void setDefaultAction() {
		pageAction = 27;
	}

	public final void setHidden(boolean hidden) {
		visible = !hidden;
	}

	public final SoundManager getSprite() {
		return animation;
	}

	/**
	 * Loop mode -1 loops and 1 plays once, the same values the update code passes. The animation
	 * is created here and uses the ItemTable mapping, so this suits kind 1 and 2 elements.
	 */
	public final void playAnim(int animId, int loopMode) {
		if (animation == null) {
			animation = new SoundManager();
			animation.setSprite(GameScreen.sprites[ItemTable.spriteIds[spriteId]]);
		}
		animation.setAnim(animId, loopMode);
	}

	// clips drawing to the part of the element that matches value / max
	private void clipGauge(int unused, int value, int max) {
		clipNarrowed = true;
		int left = this.x;
		int top = y - 1;
		int offsetX = 0;
		int offsetY = 0;
		int frameWidth = 0;
		int frameHeight = 0;
		if (animation != null) {
			offsetX = animation.getSprite().getOffsetX(animation.getFrame());
			offsetY = animation.getSprite().getOffsetY(animation.getFrame());
			frameWidth = animation.getSprite().getFrameWidth(animation.getFrame());
			frameHeight = animation.getSprite().getFrameHeight(animation.getFrame());
		} else if (frame != -1) {
			if (GameScreen.sprites[ItemTable.spriteIds[spriteId]] == null) {
				return;
			}
			offsetX = GameScreen.sprites[ItemTable.spriteIds[spriteId]].getOffsetX(frame);
			offsetY = GameScreen.sprites[ItemTable.spriteIds[spriteId]].getOffsetY(frame);
			frameWidth = GameScreen.sprites[ItemTable.spriteIds[spriteId]].getFrameWidth(frame);
			frameHeight = GameScreen.sprites[ItemTable.spriteIds[spriteId]].getFrameHeight(frame);
		}
		GameBase.setClip(left + offsetX, top + offsetY, value * frameWidth / max, frameHeight + 2);
	}

	/**
	 * A confirm dialog with no title and cancel action 101.
	 */
	public static void showPopup(int messageId, int confirmAction) {
		pushDialogFull(-1, messageId, confirmAction, 101, 1);
	}

	public static void pushDialog(int titleKey, int messageKey, int confirmAction) {
		pushDialogFull(titleKey, messageKey, confirmAction, 101, 1);
	}

	/**
	 * Pushes a group 5 dialog on the stack and builds it at once; dialogActive makes input and
	 * paint go only to it.
	 */
	public static void pushDialogFull(int titleKey, int messageKey, int confirmAction, int cancelAction,
			int selection) {
		dialogActive = true;
		dialogDepth++;
		dialogStack[dialogDepth][1] = titleKey;
		dialogStack[dialogDepth][0] = 5;
		dialogStack[dialogDepth][2] = messageKey;
		dialogStack[dialogDepth][3] = confirmAction;
		dialogStack[dialogDepth][4] = cancelAction;
		dialogStack[dialogDepth][5] = selection;

		refreshDialog();
	}

	public static void showHint(int messageKey) {
		pushTextDialog(85, null, 101);
	}

	/**
	 * Confirm action -1 hides the confirm element, leaving the prompt without a button;
	 * isNoTriesPrompt detects it by message key.
	 */
	public static void pushNoTriesPrompt() {
		pushTextDialog(86, null, -1);
	}

	/**
	 * Pushes a group 6 text dialog with one confirm element (5), which is hidden when the confirm
	 * action is -1; elements 3 and 4 are always hidden.
	 */
	public static void pushTextDialog(int messageKey, String messageText, int confirmAction) {
		dialogActive = true;
		dialogDepth++;
		dialogStack[dialogDepth][0] = 6;
		dialogStack[dialogDepth][2] = messageKey;
		dialogStack[dialogDepth][3] = confirmAction;
		dialogStack[dialogDepth][5] = 0;

		if (messageText != null) {
			dialogTexts[dialogDepth] = messageText;
		}

		loadScreen(6, true, true, true);
		elements[6][2].labelIndex = dialogStack[dialogDepth][2];
		elements[6][3].visible = false;
		elements[6][4].visible = false;
		if (dialogStack[dialogDepth][3] == -1) {
			elements[6][5].visible = false;
		} else {
			elements[6][5].pageAction = dialogStack[dialogDepth][3];
		}

		if (dialogTexts[dialogDepth] != null) {
			elements[6][2].text = dialogTexts[dialogDepth];
		}

		values[6] = dialogStack[dialogDepth][5];
	}

	/**
	 * Rebuilds group 5 from the top stack row: a missing title (-1) hides element 2, and stored
	 * text replaces the message key.
	 */
	private static void refreshDialog() {
		loadScreen(5, true, true, true);

		if (dialogStack[dialogDepth][1] != -1) {
			elements[5][2].labelIndex = dialogStack[dialogDepth][1];
		} else {
			elements[5][2].visible = false;
		}
		elements[5][3].labelIndex = dialogStack[dialogDepth][2];

		elements[5][4].pageAction = dialogStack[dialogDepth][3];
		elements[5][6].pageAction = dialogStack[dialogDepth][4];

		if (dialogTexts[dialogDepth] != null) {
			elements[5][3].text = dialogTexts[dialogDepth];
		}
		values[5] = dialogStack[dialogDepth][5];
	}

	public static boolean isNoTriesPrompt() {
		// 86 is the message key pushNoTriesPrompt uses.
		if (dialogActive && dialogStack[dialogDepth][2] == 86) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the top row and drops one level. At depth -1 the dialog mode ends and the screen
	 * beneath gets input and painting again; a group 5 dialog that becomes the top again is
	 * rebuilt, while a group 6 one is not.
	 */
	public static void popDialog() {
		if (!dialogActive) {
			return;
		}

		dialogStack[dialogDepth][0] = -1;
		dialogStack[dialogDepth][2] = -1;
		dialogStack[dialogDepth][3] = -1;
		dialogStack[dialogDepth][4] = -1;
		dialogStack[dialogDepth][5] = -1;
		dialogTexts[dialogDepth] = null;

		dialogDepth--;

		if (dialogDepth < 0) {
			dialogActive = false;
		} else if (dialogStack[dialogDepth][0] == 5) {
			refreshDialog();
		}
	}
}
