/**
 * Turns touch-screen pointer events into key presses and releases on a MainCanvas listener, across
 * numbered screens. The pointer callbacks only record a position and a touch mode: 2 for pressed,
 * 0 for dragged, 1 for released. update() runs once per frame. It sends releases armed in the
 * previous frame, detects a screen or mode change and rebuilds that screen's buttons, selection
 * records and soft keys. It then runs processTouch over the 15-row buttonTable, hitTest over
 * records taken from Layout rects, and on screen 14 a direction-pad region whose pointer angle
 * picks a digit key. The single instance comes from getInstance, which has to run before any key
 * is sent, because pressKey and releaseKey call the listener it stores.
 */
public final class VirtualKeypad {

    // ── screen/state tracking ─────────────────────────────────────────────────
    private int lastScreen  = -1;
    /**
     * Mode returned by resolveMode at the previous update; when the new mode differs, update
     * treats it as a screen change and sets needsRefresh.
     */
    private int lastMode    = -1;
    /**
     * Any value other than -1 makes update treat the frame as a screen change, set needsRefresh,
     * and then put this back to -1.
     */
    private int pendingAction = -1;
    /**
     * True only during the update that follows a detected change; each screen case tests it so
     * that it defines its buttons and records once, not every frame.
     */
    private boolean stateChanged = true;

    // ── deferred-release queue ────────────────────────────────────────────────
    // Buttons armed during one frame are queued for release on the next tick.
    private boolean[] releaseFlags    = new boolean[15];
    /**
     * Lets update skip the scan of releaseFlags in frames where armKey flagged nothing.
     */
    private boolean   hasPendingRelease = false;
    /**
     * resetTouch sets this to -1, and the screen cases handle touch only while it is below zero;
     * once it is 0 or more, update lowers it by one in each frame without a screen change.
     */
    private int       holdTimer       = 0;   // skip touch processing while counting down
    /**
     * Set in update when pendingAction or the mode changes; during that frame's reset it clears
     * the records again, sets selectedIndex to -1, and is then cleared.
     */
    private boolean   needsRefresh    = false;

    // ── action code ───────────────────────────────────────────────────────────
    private static int currentMode = -1;
    /**
     * Set by processTouch to whether any active button contained the pointer; while true, the
     * direction-pad block at the end of update is skipped, and update clears it after every frame.
     */
    private static boolean suppressTap  = false;

    // ── virtual button table ──────────────────────────────────────────────────
    // layout per row: [rect_x, rect_y, rect_w, rect_h, key_code, state, line_type, unused]
    private int[][] buttonTable = new int[][]{
        {-1, -1, -1, -1, 48, 0,  0, 0},
        {-1, -1, -1, -1, 49, 0,  0, 0},
        {-1, -1, -1, -1, 50, 0,  0, 0},
        {-1, -1, -1, -1, 51, 0,  0, 0},
        {-1, -1, -1, -1, 52, 0,  0, 0},
        {-1, -1, -1, -1, 53, 0,  0, 0},
        {-1, -1, -1, -1, 54, 0,  0, 0},
        {-1, -1, -1, -1, 55, 0,  0, 0},
        {-1, -1, -1, -1, 56, 0,  0, 0},
        {-1, -1, -1, -1, 57, 0,  0, 0},
        {-1, -1, -1, -1, 35, 0,  0, 0},
        {-1, -1, -1, -1, 42, 0,  0, 0},
        {-1, -1, -1, -1, -6, 0,  0, 0},
        {-1, -1, -1, -1, -7, 0,  0, 0},
        {-1, -1, -1, -1, -9998, 0, 0, 0},  // -9998 is never sent to the listener
    };

    // ── per-button views, one per buttonTable row ────────────────────────────
    private ButtonView[] buttonSlots = new ButtonView[]{null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};

    /**
     * On screen 15 a press stores the pointer y here, and later drag frames compare against it to
     * raise or lower Layout.scrollSpeed.
     */
    private int lastTouchY = -1;
    /**
     * processTouch drives up and down from the slot whose key is -7: a press or drag on it sets up
     * to 19 and down to -1, and a release or a pointer outside its rect swaps them back.
     */
    public static int upKeyCode    = -1;
    public static int downKeyCode  = -1;
    /**
     * Same scheme for the slot whose key is -6, switching between left 18 with right -1 and the
     * reverse.
     */
    public static int leftKeyCode  = -1;
    public static int rightKeyCode = -1;

    // ── dragging / locked button ──────────────────────────────────────────────
    private int lockedButton = -1;
    /**
     * lockButton sets this to 1; the next processTouch lowers it to 0 and clears lockedButton, so
     * isButtonActive sees the button for exactly that span.
     */
    private int lockTimer    = 0;

    // ── selection records ─────────────────────────────────────────────────────
    private int   recordCount  = 0;
    /**
     * Each record takes five ints in this order: x, y, width, height, key code; buildRecords
     * appends and hitTest scans the first recordCount of them.
     */
    private int[] recordBuffer = new int[100];  // 20 records × 5 fields
    /**
     * Record chosen by the last press or drag, or -1; a release fires a record's key only when it
     * lands on this same record.
     */
    private int   selectedIndex = 0;

    // ── hit-region stack ──────────────────────────────────────────────────────
    // each region: [key, rect_x, rect_y, rect_w, rect_h, state_flags]
    // state bits: 0x01=enabled, 0x02=valid, 0x04=hit-this-frame
    // key=10000 → repeat/dpad strip
    private int[] hitRegions = new int[20 * 6];
    /**
     * Number of live six-int entries at the front of hitRegions; only prepareRepeat raises it, and
     * update sets it to 0 on every screen change.
     */
    private int   regionCount = 0;
    /**
     * Starts at -9999 rather than -1, so the first idle frame of the screen-14 region pass still
     * clears the hit bits once.
     */
    private int   lastRegionMode = -9999;
    /**
     * Pointer position copied in by the screen-14 region pass and read by directionKey; it stays
     * -9999 until that pass runs with at least one region.
     */
    private int   lastX = -9999;
    private int   lastY = -9999;
    /**
     * Region index hit by the latest press or drag pass, or -1; update compares it with
     * pendingIndex and flushes the repeat when it changes.
     */
    private int   hitIndex     = -1;
    /**
     * hitIndex as it stood at the end of the previous frame.
     */
    private int   pendingIndex = -1;
    /**
     * Holds the key of the region a release landed on (10000 for the pad), not its index; any
     * value of 0 or more makes update call flushRepeat and set it back to -1.
     */
    private int   releaseIndex = -1;

    // ── soft-key flags ───────────────────────────────────────────────────────
    private boolean softLeftEnabled  = false;
    private boolean softRightEnabled = false;

    // ── touch / point state ───────────────────────────────────────────────────
    public  int touchMode = -1;
    /**
     * Stays -9999 after resetTouch and until the next pointer event, so later frames keep the last
     * touch only until a fire or release resets it.
     */
    private int pointerX;
    private int pointerY;
    /**
     * Read from DeviceInfo once when the class loads; prepareRepeat derives the pad's y from it.
     */
    private static int screenWidth = DeviceInfo.screenSize;
    /**
     * directionKey reads this at a quadrant base of 0, 3, 6 or 9 plus a sector of 0 to 2, so its
     * twelve entries cover four quadrants of three sectors each.
     */
    private static int[] directionKeys = new int[]{54, 57, 56, 56, 55, 52, 52, 49, 50, 50, 51, 54};
    /**
     * Because screenWidth is declared above, it already holds its value here, and centerX
     * copies it once at class initialisation.
     */
    private static int centerX = screenWidth;
    /**
     * Becomes true only in screen 14 modes 4 to 7 after prepareRepeat; it gates both the pad block
     * in update and flushRepeat.
     */
    private static boolean repeatActive = false;
    /**
     * Last direction key computed from the pointer; currentDigit maps it to a number, and it is -1
     * whenever none applies.
     */
    private static int currentKey = -1;
    /**
     * Direction key currently held down on the listener; the pad block releases it before pressing
     * a different one.
     */
    private static int heldKey    = -1;
    /**
     * prepareRepeat sets 0, which selects the hold-while-touching path in update; flushRepeat only
     * sends a tap when it is not 0.
     */
    private static int repeatStep = -1;
    /**
     * Static and set by the constructor; pressKey and releaseKey deliver every key through it.
     */
    private static MainCanvas keyListener;

    // ── singleton instance ──────────────────────────────────────────────────────
    public static VirtualKeypad instance;

    // ── setter: pointer pressed ───────────────────────────────────────────────
    final void pointerPressed(int rawX, int rawY) {
        // Screen 99 hands the raw event to OverlayScreen and records nothing, so the keypad state
        // is left untouched there.
        if (MainCanvas.screen == 99) {
            OverlayScreen.pointerPressed(rawX, rawY);
            return;
        }
        // Coordinates are used as given; makePoint only packs them into a fresh two-int array.
        int[] pt = makePoint(rawX, rawY);
        pointerX = pt[0];
        pointerY = pt[1];
        // A press runs hitTest at once, so the record under the finger is selected and pushed to
        // Layout before the next update.
        touchMode = 2;
        hitTest(pointerX, pointerY, touchMode);
    }

    // ── setter: pointer released ──────────────────────────────────────────────
    final void pointerReleased(int rawX, int rawY) {
        if (MainCanvas.screen == 99) {
            OverlayScreen.pointerReleased(rawX, rawY);
            return;
        }
        int[] pt = makePoint(rawX, rawY);
        pointerX = pt[0];
        pointerY = pt[1];
        // A release only records the position and mode; the key itself is sent in the next update,
        // when processTouch and hitTest see mode 1.
        touchMode = 1;
    }

    // ── setter: pointer dragged ───────────────────────────────────────────────
    final void pointerDragged(int rawX, int rawY) {
        if (MainCanvas.screen == 99) {
            OverlayScreen.pointerDragged(rawX, rawY);
            return;
        }
        int[] pt = makePoint(rawX, rawY);
        pointerX = pt[0];
        pointerY = pt[1];
        // Drag mode 0 is treated like a press by most button types and by hitTest, except that it
        // does not resend a key already held.
        touchMode = 0;
    }

    // ── reset all pointer state ───────────────────────────────────────────────
    private void resetTouch() {
        // Moves the pointer far off to -9999 and marks it idle, so later frames do nothing until a
        // new event; holdTimer -1 keeps the screen cases processing touch.
        pointerX  = -9999;
        pointerY  = -9999;
        touchMode = -1;
        holdTimer = -1;
    }

    // ── main per-frame update ─────────────────────────────────────────────────
    public final void update() {
        // -- flush any deferred key-releases from last frame --
        if (hasPendingRelease) {
            // Armed keys are released one frame after their press, so the listener sees a press
            // and a release in separate frames; any flushed key also drops the pointer to idle.
            hasPendingRelease = false;
            for (int i = 0; i < 15; i++) {
                if (releaseFlags[i]) {
                    releaseKey(buttonTable[i][4]);
                    touchMode = -1;
                    releaseFlags[i] = false;
                }
            }
        }

        // -- detect screen transition --
        int screen = MainCanvas.screen;
        // Computed every frame before the comparison, so a popup opening or a mode switch on the
        // same screen triggers a full rebuild.
        currentMode = resolveMode();
        // A change of screen, a pending action or a changed mode all count as a change.
        boolean screenChanged = (screen != lastScreen || -1 != pendingAction || currentMode != lastMode);

        if (screenChanged) {
            lastScreen = screen;
            if (pendingAction != -1) {
                needsRefresh = true;
                pendingAction = -1;
            }
            if (currentMode != lastMode) {
                needsRefresh = true;
                lastMode = currentMode;
            }
            screenChanged = true;
        }
        // Copied into the field so the per-screen cases below can test it.
        stateChanged = screenChanged;

        // -- full reset on screen change --
        if (stateChanged) {
            // The reset clears the pointer, records, button rects and states (key codes stay), the
            // pad regions, the canvas input and both soft-key flags; the screen case below then
            // defines what the new screen needs.
            resetTouch();
            resetRecords();
            resetButtons();
            regionCount = 0;
            MainCanvas.resetInput();
            setSoftKeyEnabled(false, false);

            for (int i = 0; i < buttonTable.length; i++) {
                resetButton(i);
            }

            // Cleared here so the pad only works after screen 14 calls prepareRepeat again.
            repeatActive = false;

            // A second clear of records and selection, run only when the change came from
            // pendingAction or a mode switch.
            if (needsRefresh) {
                resetRecords();
                selectedIndex = -1;
                needsRefresh = false;
            }
        } else if (holdTimer >= 0) {
            // Runs only in frames without a change, since the reset branch itself puts holdTimer
            // at -1.
            holdTimer--;
        }

        // lastScreen equals MainCanvas.screen at this point, because any difference was copied in
        // above; screens without a case only get the reset and the pad block.
        switch (lastScreen) {

            case 3: {
                // The default records are the two Layout rects 4 and 6 of screen 5, built once per
                // entry.
                if (stateChanged) applyDefaultButtons();
                if (holdTimer < 0) {
                    // Buttons are checked first and records second, both against the same pointer
                    // and mode.
                    processTouch();
                    hitTestCurrent();
                    // hitIndex and releaseIndex only change in the screen-14 region pass, so
                    // outside it this block just settles leftover values, and flushRepeat returns
                    // at once while repeatActive is false.
                    if (pendingIndex != hitIndex) {
                        if (pendingIndex >= 0) flushRepeat();
                        pendingIndex = hitIndex;
                    }
                    if (releaseIndex >= 0) {
                        flushRepeat();
                        releaseIndex = -1;
                    }
                }
                break;
            }

            case 4: {
                // One full-screen slot 5 with line type 1, so a release anywhere sends that slot's
                // key as a press followed by a deferred release.
                if (stateChanged) defineButton(5, 0, 0, ScreenInfo.width, ScreenInfo.height, 1);
                if (holdTimer < 0) {
                    processTouch();
                    // No hitTestCurrent on this screen, so only the button table reacts.
                    if (pendingIndex != hitIndex) {
                        if (pendingIndex >= 0) flushRepeat();
                        pendingIndex = hitIndex;
                    }
                    if (releaseIndex >= 0) {
                        flushRepeat();
                        releaseIndex = -1;
                    }
                }
                break;
            }

            case 5: {
                // Same full-screen slot 5 but with line type 0, so its key is held while the
                // finger stays down and released on lift.
                if (stateChanged) defineButton(5, 0, 0, ScreenInfo.width, ScreenInfo.height, 0);
                if (holdTimer < 0) {
                    processTouch();
                    if (pendingIndex != hitIndex) {
                        if (pendingIndex >= 0) flushRepeat();
                        pendingIndex = hitIndex;
                    }
                    if (releaseIndex >= 0) {
                        flushRepeat();
                        releaseIndex = -1;
                    }
                }
                break;
            }

            case 6: {
                if (stateChanged) {
                    // Five records from screen 2's Layout rects, with only the right soft key
                    // enabled on entry.
                    buildRecords(2, new int[]{2, 3, 4, 5, 6});
                    setSoftKeyEnabled(false, true);
                    setSoftKeys(7, 8, 2);
                }
                if (holdTimer < 0) {
                    // When the layout is marked dirty, records and soft keys are rebuilt: with no
                    // popup both soft keys are enabled, and with a popup the default records are
                    // used and both soft slots are reset.
                    if (MainCanvas.layoutDirty) {
                        if (!Layout.popupOpen) {
                            resetRecords();
                            buildRecords(2, new int[]{2, 3, 4, 5, 6});
                            setSoftKeyEnabled(true, true);
                            setSoftKeys(7, 8, 2);
                        } else {
                            resetRecords();
                            applyDefaultButtons();
                            setSoftKeys(-1, -1, 2);
                        }
                        // Cleared so the rebuild runs once per marking.
                        MainCanvas.layoutDirty = false;
                    }
                    processTouch();
                    hitTestCurrent();
                    if (pendingIndex != hitIndex) {
                        if (pendingIndex >= 0) flushRepeat();
                        pendingIndex = hitIndex;
                    }
                    if (releaseIndex >= 0) {
                        flushRepeat();
                        releaseIndex = -1;
                    }
                }
                break;
            }

            case 7: {
                if (stateChanged) {
                    // On this screen resolveMode gives 2 when a blocking popup is open and 3
                    // otherwise, so the two branches cover both results.
                    switch (resolveMode()) {
                        case 2:
                            applyDefaultButtons();
                            break;
                        case 3:
                            buildRecords(11, new int[]{5, 6, 7});
                            // Slots 2 and 8 copy Layout rects of screen 11 but shifted up and left
                            // by fixed amounts, and fire on release.
                            defineButton(2, Layout.rectX(11, 3) - 50, Layout.rectY(11, 3) - 20, Layout.rectWidth(11, 3), Layout.rectHeight(11, 3), 1);
                            defineButton(8, Layout.rectX(11, 2) - 20, Layout.rectY(11, 2) - 30, Layout.rectWidth(11, 2), Layout.rectHeight(11, 2), 1);
                            setSoftKeyEnabled(false, true);
                            setSoftKeys(-1, 4, 11);
                            break;
                    }
                }
                if (holdTimer < 0) {
                    processTouch();
                    hitTestCurrent();
                    if (pendingIndex != hitIndex) {
                        if (pendingIndex >= 0) flushRepeat();
                        pendingIndex = hitIndex;
                    }
                    if (releaseIndex >= 0) {
                        flushRepeat();
                        releaseIndex = -1;
                    }
                }
                break;
            }

            case 8: {
                if (stateChanged) {
                    switch (resolveMode()) {
                        case 2:
                            applyDefaultButtons();
                            break;
                        case 3:
                            // The screen-4 rect 7 record is added only when item id 8 is present
                            // in MainCanvas.itemIds, giving four or five records.
                            if (MainCanvas.indexOf(MainCanvas.itemIds, 8) == -1) {
                                buildRecords(4, new int[]{3, 5, 9, 11});
                            } else {
                                buildRecords(4, new int[]{3, 5, 7, 9, 11});
                            }
                            setSoftKeyEnabled(true, true);
                            setSoftKeys(15, 16, 4);
                            break;
                    }
                }
                if (holdTimer < 0) {
                    // While the open popup entry has code 86, a full-screen held slot 5 is defined
                    // every frame on top of the records.
                    if (Layout.popupOpen && Layout.popupItems[Layout.popupIndex][2] == 86) {
                        defineButton(5, 0, 0, ScreenInfo.width, ScreenInfo.height, 0);
                    }
                    processTouch();
                    hitTestCurrent();
                    if (pendingIndex != hitIndex) {
                        if (pendingIndex >= 0) flushRepeat();
                        pendingIndex = hitIndex;
                    }
                    if (releaseIndex >= 0) {
                        flushRepeat();
                        releaseIndex = -1;
                    }
                }
                break;
            }

            case 9: {
                // No processTouch or hitTest here, so touches are ignored and only the index
                // bookkeeping runs.
                if (holdTimer < 0) {
                    if (pendingIndex != hitIndex) {
                        if (pendingIndex >= 0) flushRepeat();
                        pendingIndex = hitIndex;
                    }
                    if (releaseIndex >= 0) {
                        flushRepeat();
                        releaseIndex = -1;
                    }
                }
                break;
            }

            case 11: {
                if (stateChanged) {
                    buildRecords(7, new int[]{2, 5, 6, 8, 10});
                    // On entry the right soft slot 13 is set straight from screen 7 rect 12; after
                    // a layout change it is rebuilt through setSoftKeys instead.
                    defineButton(13, Layout.rectX(7, 12), Layout.rectY(7, 12), Layout.rectWidth(7, 12), Layout.rectHeight(7, 12), 1);
                }
                if (holdTimer < 0) {
                    if (MainCanvas.layoutDirty) {
                        if (!Layout.popupOpen) {
                            resetRecords();
                            // After a layout change the record slot list differs from the one used
                            // on entry.
                            buildRecords(7, new int[]{3, 5, 7, 9, 11});
                            setSoftKeyEnabled(true, true);
                            setSoftKeys(13, 12, 7);
                        } else {
                            resetRecords();
                            applyDefaultButtons();
                        }
                        MainCanvas.layoutDirty = false;
                    }
                    processTouch();
                    hitTestCurrent();
                    if (pendingIndex != hitIndex) {
                        if (pendingIndex >= 0) flushRepeat();
                        pendingIndex = hitIndex;
                    }
                    if (releaseIndex >= 0) {
                        flushRepeat();
                        releaseIndex = -1;
                    }
                }
                break;
            }

            case 14: {
                if (stateChanged) {
                    // currentMode holds resolveMode's screen-14 result, which picks the button set
                    // for this frame.
                    switch (currentMode) {
                        case 0:
                            defineButton(5, 0, 0, ScreenInfo.width, ScreenInfo.height, 1);
                            break;
                        case 4:
                        case 7:
                            // prepareRepeat sets repeatActive false itself, so it must come before
                            // this assignment for the pad to end up enabled.
                            prepareRepeat();
                            repeatActive = true;
                            defineButton(5, Layout.rectX(16, 1), Layout.rectY(16, 1), Layout.rectWidth(16, 1), Layout.rectHeight(16, 1), 0);
                            // Slots 3 and 1 share one rect; in mode 4 the per-frame code below
                            // keeps only one of them, chosen by the unit's facing.
                            defineButton(3, Layout.rectX(16, 2), Layout.rectY(16, 2), Layout.rectWidth(16, 2), Layout.rectHeight(16, 2), 0);
                            defineButton(1, Layout.rectX(16, 2), Layout.rectY(16, 2), Layout.rectWidth(16, 2), Layout.rectHeight(16, 2), 0);
                            break;
                        case 5:
                        case 6:
                            prepareRepeat();
                            repeatActive = true;
                            defineButton(5, Layout.rectX(16, 1), Layout.rectY(16, 1), Layout.rectWidth(16, 1), Layout.rectHeight(16, 1), 0);
                            // Modes 5 and 6 use slot 0 as a fire-on-release button instead of the
                            // 3 and 1 pair.
                            defineButton(0, Layout.rectX(16, 2), Layout.rectY(16, 2), Layout.rectWidth(16, 2), Layout.rectHeight(16, 2), 1);
                            break;
                        case 8:
                            applyDefaultButtons();
                            break;
                    }
                    // For menu types 9, 7 and 5 the right soft key is always enabled; for the rest
                    // it follows whether Layout element 11 is visible.
                    if (MainCanvas.menuType != 9 && MainCanvas.menuType != 7 && MainCanvas.menuType != 5) {
                        setSoftKeyEnabled(MainCanvas.isLeftSoftKeyShown(), Layout.element(11).isVisible());
                    } else {
                        setSoftKeyEnabled(MainCanvas.isLeftSoftKeyShown(), true);
                    }
                    setSoftKeys(12, 11, 3);
                    // Marking the layout dirty makes the first processing frame refresh the mode-4
                    // rects right away.
                    MainCanvas.layoutDirty = true;
                }
                if (holdTimer < 0) {
                    if (MainCanvas.layoutDirty) {
                        switch (currentMode) {
                            case 4:
                                // Only mode 4 repositions slots 5 and 0 when the layout changes;
                                // other modes keep their entry rects.
                                setButtonRect(5, Layout.rectX(16, 1), Layout.rectY(16, 1), Layout.rectWidth(16, 1), Layout.rectHeight(16, 1));
                                setButtonRect(0, Layout.rectX(16, 2), Layout.rectY(16, 2), Layout.rectWidth(16, 2), Layout.rectHeight(16, 2));
                                break;
                        }
                        MainCanvas.layoutDirty = false;
                    }
                    if (currentMode == 4) {
                        // Actions 33 to 35 invert the facing rule. Mirrored with action 33 keeps
                        // slot 3 and clears slot 1, and so does not mirrored with any other
                        // action, so the kept button swaps sides with the facing.
                        switch (GameWorld.activeUnit.action) {
                            case 33:
                            case 34:
                            case 35:
                                if (GameWorld.activeUnit.isMirrored()) {
                                    clearButton(1);
                                    setButtonRect(3, Layout.rectX(16, 2), Layout.rectY(16, 2), Layout.rectWidth(16, 2), Layout.rectHeight(16, 2));
                                } else {
                                    clearButton(3);
                                    setButtonRect(1, Layout.rectX(16, 2), Layout.rectY(16, 2), Layout.rectWidth(16, 2), Layout.rectHeight(16, 2));
                                }
                                break;
                            default:
                                if (!GameWorld.activeUnit.isMirrored()) {
                                    clearButton(1);
                                    setButtonRect(3, Layout.rectX(16, 2), Layout.rectY(16, 2), Layout.rectWidth(16, 2), Layout.rectHeight(16, 2));
                                } else {
                                    clearButton(3);
                                    setButtonRect(1, Layout.rectX(16, 2), Layout.rectY(16, 2), Layout.rectWidth(16, 2), Layout.rectHeight(16, 2));
                                }
                                break;
                        }
                    }
                    // ── inlined repeat-drag processing ──────────────────────
                    processTouch();
                    hitTestCurrent();

                    // Same pointer copy as hitTestCurrent, but this pass works on the pad regions
                    // in hitRegions rather than on the records.
                    int px = pointerX;
                    int py = pointerY;
                    int mode = touchMode;
                    // With no regions the previous hitIndex and releaseIndex are kept, and lastX
                    // and lastY are not updated.
                    if (regionCount != 0) {
                        int idx = 0;
                        lastX = px;
                        lastY = py;
                        hitIndex = -1;
                        releaseIndex = -1;

                        switch (mode) {
                            case -1:
                                // lastRegionMode holds the last mode seen, so the hit bits are
                                // cleared only once when the pointer goes idle.
                                if (lastRegionMode != -1) {
                                    lastRegionMode = -1;
                                    for (int j = 0; j < regionCount; j++) {
                                        hitRegions[idx + 5] &= ~4;
                                        idx += 6;
                                    }
                                }
                                break;
                            case 0:
                            case 2:
                                // On press or drag the first enabled, valid region whose strict
                                // interior holds the pointer gets hit bit 4 and becomes hitIndex,
                                // and every other valid region loses the bit.
                                lastRegionMode = mode;
                                boolean found = false;
                                for (int k = 0; k < regionCount; k++) {
                                    if ((hitRegions[idx + 5] & 1) != 0 && (hitRegions[idx + 5] & 2) != 0) {
                                        int rx = hitRegions[idx + 1];
                                        int ry = hitRegions[idx + 2];
                                        int rw = hitRegions[idx + 3];
                                        int rh = hitRegions[idx + 4];
                                        if (!found && !found && isInside(px, py, rx, ry, rw, rh)) {
                                            hitRegions[idx + 5] |= 4;
                                            found = true;
                                            hitIndex = k;
                                        } else {
                                            hitRegions[idx + 5] &= ~4;
                                        }
                                    }
                                    idx += 6;
                                }
                                break;
                            case 1:
                                lastRegionMode = mode;
                                // On release the first matching region's key goes to releaseIndex
                                // and every region loses its hit bit; a match then ends the touch
                                // through resetTouch.
                                for (int j = 0; j < regionCount; j++) {
                                    if (releaseIndex < 0 && (hitRegions[idx + 5] & 1) != 0 && (hitRegions[idx + 5] & 2) != 0
                                            && isInside(px, py, hitRegions[idx + 1], hitRegions[idx + 2], hitRegions[idx + 3], hitRegions[idx + 4])) {
                                        releaseIndex = hitRegions[idx];
                                    }
                                    hitRegions[idx + 5] &= ~4;
                                    idx += 6;
                                }
                                if (releaseIndex >= 0) resetTouch();
                                break;
                        }
                    }
                    // ── end inlined repeat-drag processing ──────────────────
                    if (pendingIndex != hitIndex) {
                        if (pendingIndex >= 0) flushRepeat();
                        pendingIndex = hitIndex;
                    }
                    if (releaseIndex >= 0) {
                        flushRepeat();
                        releaseIndex = -1;
                    }
                }
                break;
            }

            case 15: {
                if (stateChanged) {
                    defineButton(5, 0, 0, ScreenInfo.width, ScreenInfo.height - 50, 0);
                    setSoftKeyEnabled(true, true);
                    setSoftKeys(5, 3, 8);
                    defineButton(8, Layout.rectX(8, 4) - 30, Layout.rectY(8, 4) - 30, Layout.rectWidth(8, 4), Layout.rectHeight(8, 4), 1);
                }
                if (holdTimer < 0) {
                    processTouch();
                    hitTestCurrent();
                    if (pendingIndex != hitIndex) {
                        if (pendingIndex >= 0) flushRepeat();
                        pendingIndex = hitIndex;
                    }
                    if (releaseIndex >= 0) {
                        flushRepeat();
                        releaseIndex = -1;
                    }
                }
                break;
            }

            case 19: {
                if (stateChanged) {
                    resetButtons();
                    MainCanvas.resetInput();
                    setSoftKeyEnabled(false, true);
                    setSoftKeys(-1, 16, 13);
                    defineButton(12, 0, 0, 1, 1, 1);
                }
                if (holdTimer < 0) {
                    if (touchMode == 1 && System.currentTimeMillis() % 10L == 8L) {
                        setButtonRect(12, 0, 0, ScreenInfo.width, ScreenInfo.height);
                    }
                    processTouch();
                    if (pendingIndex != hitIndex) {
                        if (pendingIndex >= 0) flushRepeat();
                        pendingIndex = hitIndex;
                    }
                    if (releaseIndex >= 0) {
                        flushRepeat();
                        releaseIndex = -1;
                    }
                }
                break;
            }

            case 20: {
                if (stateChanged) {
                    setSoftKeyEnabled(false, true);
                    setSoftKeys(-1, 34, 9);
                    defineButton(4, Layout.rectX(9, 33) - 25, Layout.rectY(9, 33) - 10, Layout.rectWidth(9, 33), Layout.rectHeight(9, 33), 1);
                    defineButton(6, Layout.rectX(9, 32) - 60, Layout.rectY(9, 32) - 10, Layout.rectWidth(9, 32), Layout.rectHeight(9, 32), 1);
                }
                if (holdTimer < 0) {
                    processTouch();
                    hitTestCurrent();
                    if (pendingIndex != hitIndex) {
                        if (pendingIndex >= 0) flushRepeat();
                        pendingIndex = hitIndex;
                    }
                    if (releaseIndex >= 0) {
                        flushRepeat();
                        releaseIndex = -1;
                    }
                }
                break;
            }

            case 21: {
                if (stateChanged) {
                    switch (resolveMode()) {
                        case 2:
                            applyDefaultButtons();
                            break;
                        case 3:
                            buildRecords(10, new int[]{3, 5});
                            setSoftKeyEnabled(false, true);
                            setSoftKeys(7, 8, 10);
                            break;
                    }
                }
                if (holdTimer < 0) {
                    processTouch();
                    hitTestCurrent();
                    if (pendingIndex != hitIndex) {
                        if (pendingIndex >= 0) flushRepeat();
                        pendingIndex = hitIndex;
                    }
                    if (releaseIndex >= 0) {
                        flushRepeat();
                        releaseIndex = -1;
                    }
                }
                break;
            }

            case 22: {
                if (stateChanged) {
                    buildRecords(14, new int[]{2, 4, 6});
                    setSoftKeyEnabled(false, true);
                    setSoftKeys(9, 10, 14);
                }
                if (holdTimer < 0) {
                    processTouch();
                    hitTestCurrent();
                    if (pendingIndex != hitIndex) {
                        if (pendingIndex >= 0) flushRepeat();
                        pendingIndex = hitIndex;
                    }
                    if (releaseIndex >= 0) {
                        flushRepeat();
                        releaseIndex = -1;
                    }
                }
                break;
            }

            case 23: {
                if (stateChanged) {
                    buildRecords(15, new int[]{3, 5});
                    setSoftKeyEnabled(false, true);
                    setSoftKeys(7, 8, 15);
                }
                if (holdTimer < 0) {
                    processTouch();
                    hitTestCurrent();
                    if (pendingIndex != hitIndex) {
                        if (pendingIndex >= 0) flushRepeat();
                        pendingIndex = hitIndex;
                    }
                    if (releaseIndex >= 0) {
                        flushRepeat();
                        releaseIndex = -1;
                    }
                }
                break;
            }

            case 24: {
                if (stateChanged) {
                    switch (resolveMode()) {
                        case 3:
                            defineButton(12, 0, 0, 1, 1, 1);
                            break;
                    }
                }
                if (holdTimer < 0) {
                    setButtonRect(12, 0, 0, ScreenInfo.width, ScreenInfo.height);
                    processTouch();
                    hitTestCurrent();
                    if (pendingIndex != hitIndex) {
                        if (pendingIndex >= 0) flushRepeat();
                        pendingIndex = hitIndex;
                    }
                    if (releaseIndex >= 0) {
                        flushRepeat();
                        releaseIndex = -1;
                    }
                }
                break;
            }

            case 25: {
                if (holdTimer < 0) {
                    if (pendingIndex != hitIndex) {
                        if (pendingIndex >= 0) flushRepeat();
                        pendingIndex = hitIndex;
                    }
                    if (releaseIndex >= 0) {
                        flushRepeat();
                        releaseIndex = -1;
                    }
                }
                break;
            }
        }

        // ── repeat/dpad final processing ──────────────────────────────────────
        if (repeatActive && !suppressTap) {
            // On the hold path the pad's hit bit decides: while hit, the direction key is pressed;
            // once not hit, every held direction key is released.
            if (repeatActive && repeatStep == 0) {
                if (hasPendingHit(10000)) {
                    currentKey = directionKey();
                    // Keys are sent only when the sector changes. Moving from a sector giving 54
                    // to one giving 57 releases 54 and presses 57, and staying in one sector sends
                    // nothing more.
                    if (heldKey != currentKey) {
                        if (heldKey >= 0) releaseKey(heldKey);
                        heldKey = currentKey;
                        if (currentKey >= 0) {
                            pressKey(currentKey);
                        }
                    }
                } else {
                    // Both are released because currentKey can differ from heldKey after a
                    // flushRepeat; both are then cleared so the next hit starts fresh.
                    if (currentKey >= 0) releaseKey(currentKey);
                    if (heldKey    >= 0) releaseKey(heldKey);
                    currentKey = -1;
                    heldKey    = -1;
                }
            }
        }

        // Cleared every frame, so processTouch has to set it again for the pad to be suppressed
        // next time.
        suppressTap = false;
    }

    // ── arm a key for deferred release ───────────────────────────────────────
    private void armKey(int key) {
        // Flags only the first row with a matching key code; a key not in the table arms nothing,
        // so no automatic release follows it.
        for (int i = 0; i < 15; i++) {
            if (buttonTable[i][4] == key) {
                hasPendingRelease  = true;
                releaseFlags[i]    = true;
                return;
            }
        }
    }

    // ── reset a single button slot ────────────────────────────────────────────
    private void resetButton(int i) {
        // State 0 marks the slot inactive, and processTouch skips such rows entirely.
        buttonTable[i][5] = 0;
    }

    // ── define a button slot ──────────────────────────────────────────────────
    private void defineButton(int slot, int x, int y, int w, int h, int lineType) {
        // Keeps the row's key code and sets state 1, meaning active but not pressed.
        buttonTable[slot][0] = x;
        buttonTable[slot][1] = y;
        buttonTable[slot][2] = w;
        buttonTable[slot][3] = h;
        buttonTable[slot][5] = 1;
        buttonTable[slot][6] = lineType;
    }

    // ── apply the current pointer to the button table ────────────────────────
    private void processTouch() {
        // Local copies mean that a resetTouch inside the loop does not change the pointer seen by
        // the later rows of this pass.
        int px = pointerX;
        int py = pointerY;
        int mode = touchMode;

        // tick down locked-button timer
        if (lockTimer > 0) {
            // The lock from the previous frame ends here, before any button can lock again in this
            // pass.
            lockTimer--;
            if (lockTimer == 0) lockedButton = -1;
        }

        // Nothing is done while idle, so states stay as the last pass left them.
        if (mode != -1) {  // not -1 (IDLE)
            boolean found = false;

            // Rows are scanned from the last down and the first containing row sets found, so
            // higher rows win overlaps; for example soft-key slots 12 and 13 beat a full-screen
            // slot 5.
            for (int i = buttonTable.length - 1; i >= 0; i--) {
                int ltype = buttonTable[i][6];
                boolean slotActive = buttonTable[i][5] > 0;
                if (!slotActive) continue;

                switch (ltype) {
                    case 0: // held while the pointer is down
                        // On screen 15, held-type slots steer Layout.scrollSpeed instead of
                        // sending keys, and the break skips the key handling below.
                        if (MainCanvas.screen == 15) {
                            if (!found && px >= buttonTable[i][0] && px <= buttonTable[i][0] + buttonTable[i][2]
                                && py >= buttonTable[i][1] && py <= buttonTable[i][1] + buttonTable[i][3]) {
                                found = true;
                                if (mode == 2) {
                                    lastTouchY = pointerY;
                                } else if (mode == 0) {
                                    // Only while scrollSpeed is below half the screen height: a
                                    // drag downward halves it and sets -7 once it reaches 1 or
                                    // less, and a drag upward doubles it, capped at 16.
                                    if (Layout.scrollSpeed < ScreenInfo.height >> 1) {
                                        if (lastTouchY < pointerY && (Layout.scrollSpeed >>= 1) <= 1) Layout.scrollSpeed = -7;
                                        if (lastTouchY > pointerY && (Layout.scrollSpeed <<= 1) >= 16) Layout.scrollSpeed = 16;
                                    }
                                } else {
                                    // A release halves the speed and sets 3 once it reaches 1 or
                                    // less; for example 8 becomes 4, and 2 becomes 1 and then 3.
                                    if ((Layout.scrollSpeed >>= 1) <= 1) Layout.scrollSpeed = 3;
                                }
                            }
                            // Touching slot 8's rect on press or drag doubles the speed up to 16,
                            // and a release outside it sets 2; this check runs for every held-type
                            // slot in the pass.
                            if (px >= buttonTable[8][0] && px <= buttonTable[8][0] + buttonTable[8][2]
                                && py >= buttonTable[8][1] && py <= buttonTable[8][1] + buttonTable[8][3]
                                && (mode == 2 || mode == 0)) {
                                if ((Layout.scrollSpeed <<= 1) >= 16) Layout.scrollSpeed = 16;
                            } else if (mode == 1) {
                                Layout.scrollSpeed = 2;
                            }
                            break;
                        }
                        // press
                        if (!found && px >= buttonTable[i][0] && px <= buttonTable[i][0] + buttonTable[i][2]
                            && py >= buttonTable[i][1] && py <= buttonTable[i][1] + buttonTable[i][3]) {
                            found = true;
                            // Releasing over a held button sends its keyReleased and ends the
                            // touch; the local mode becomes -1 so lower rows treat the rest of the
                            // pass as idle.
                            if (mode == 1) {
                                // release
                                releaseKey(buttonTable[i][4]);
                                mode = -1;
                                buttonTable[i][5] = 1;
                                resetTouch();
                            } else if (mode == 2 || mode == 0) {
                                // The key is pressed only on entering state 2, so dragging within
                                // a held button does not send it again.
                                if (buttonTable[i][5] != 2) {
                                    pressKey(buttonTable[i][4]);
                                }
                                lockButton(i);
                                buttonTable[i][5] = 2;
                            }
                        } else {
                            // not under pointer
                            if (buttonTable[i][5] == 2) {
                                // A button left while held has its key released, except on screen
                                // 14 when the active unit's controlState is 2 and the pointer is
                                // not lifting.
                                if (mode == 1) releaseKey(buttonTable[i][4]);
                                int callState = -1;
                                if (GameWorld.activeUnit != null) callState = GameWorld.activeUnit.controlState;
                                if (callState != 2 || MainCanvas.screen != 14) {
                                    releaseKey(buttonTable[i][4]);
                                }
                            }
                            // Rows not under the pointer return to state 1, so they are active but
                            // not pressed.
                            buttonTable[i][5] = 1;
                        }
                        break;

                    case 1: // fires on release
                        // On release inside, this type sends a press and arms the matching release
                        // for the next frame; a press or drag only marks it held.
                        if (!found && px >= buttonTable[i][0] && px <= buttonTable[i][0] + buttonTable[i][2]
                            && py >= buttonTable[i][1] && py <= buttonTable[i][1] + buttonTable[i][3]) {
                            found = true;
                            if (mode == 1) {
                                pressKey(buttonTable[i][4]);
                                resetTouch();
                                buttonTable[i][5] = 1;
                                armKey(buttonTable[i][4]);
                                lockButton(i);
                                // A release on the -7 or -6 slot puts its direction pair back to
                                // the idle setting.
                                if (buttonTable[i][4] == -7) {
                                    upKeyCode   = -1;
                                    downKeyCode = 19;
                                } else if (buttonTable[i][4] == -6) {
                                    leftKeyCode  = -1;
                                    rightKeyCode = 18;
                                }
                            } else if (mode == 2 || mode == 0) {
                                if (buttonTable[i][4] == -7) {
                                    upKeyCode   = 19;
                                    downKeyCode = -1;
                                } else if (buttonTable[i][4] == -6) {
                                    leftKeyCode  = 18;
                                    rightKeyCode = -1;
                                }
                                lockButton(i);
                                buttonTable[i][5] = 2;
                            }
                        } else if (py < buttonTable[i][1] || py > buttonTable[i][1] + buttonTable[i][3]
                            || px < buttonTable[i][0] || px > buttonTable[i][0] + buttonTable[i][2]) {
                            // A pointer outside the rect also resets the direction pair, so
                            // sliding off the button restores the idle setting.
                            if (buttonTable[i][4] == -7) {
                                upKeyCode   = -1;
                                downKeyCode = 19;
                            } else if (buttonTable[i][4] == -6) {
                                leftKeyCode  = -1;
                                rightKeyCode = 18;
                            }
                            buttonTable[i][5] = 1;
                        } else {
                            buttonTable[i][5] = 1;
                        }
                        break;

                    case 2: // fires on press
                        if (!found && px >= buttonTable[i][0] && px <= buttonTable[i][0] + buttonTable[i][2]
                            && py >= buttonTable[i][1] && py <= buttonTable[i][1] + buttonTable[i][3]) {
                            // This type sends its key as soon as the finger goes down and arms the
                            // release; the block below then leaves it in state 2 with a lock.
                            found = true;
                            if (mode == 2) {
                                pressKey(buttonTable[i][4]);
                                resetTouch();
                                armKey(buttonTable[i][4]);
                                buttonTable[i][5] = 1;
                            }
                            if (mode == 2 || mode == 0) {
                                lockButton(i);
                                buttonTable[i][5] = 2;
                            }
                        } else {
                            buttonTable[i][5] = 1;
                        }
                        break;
                }
            }
            // found stays false if every active row missed, so the pad block can act in the same
            // frame.
            suppressTap = found;
        }
    }

    // ── re-register default buttons ───────────────────────────────────────────
    private void applyDefaultButtons() {
        // Default records: rects 4 and 6 of Layout screen 5.
        buildRecords(5, new int[]{4, 6});
    }

    // ── query whether a virtual key slot is currently held ───────────────────
    public final boolean isButtonActive(int i) {
        // True while held, or in the frame after a fire-on-release, because that path resets the
        // state to 1 but locks the button until the next processTouch.
        return buttonTable[i][5] == 2 || (i == lockedButton && buttonTable[i][5] == 1 && lockTimer > 0);
    }

    // ── set a slot's rect (keeps existing key/state/line) ────────────────────
    private void setButtonRect(int slot, int x, int y, int w, int h) {
        // Key code, state and line type are untouched, so an active slot stays active with the new
        // area.
        buttonTable[slot][0] = x;
        buttonTable[slot][1] = y;
        buttonTable[slot][2] = w;
        buttonTable[slot][3] = h;
    }

    // ── zero out a slot's rect ────────────────────────────────────────────────
    private void clearButton(int slot) {
        // The slot keeps its state, so it stays active; with the inclusive bounds of processTouch
        // only the origin point still matches it.
        setButtonRect(slot, 0, 0, 0, 0);
    }

    // ── wipe all button slots and their views (key codes are kept) ───────────
    private void resetButtons() {
        // Every row's state becomes 0, so all slots are inactive until a screen case calls
        // defineButton again.
        for (int i = 0; i < buttonTable.length; i++) {
            buttonSlots[i] = null;
            for (int j = 0; j < buttonTable[i].length; j++) {
                if (j != 4) buttonTable[i][j] = 0;
            }
        }
    }

    // ── lock a button for one tick to prevent instant re-trigger ─────────────
    private void lockButton(int i) {
        // A single frame is enough, since processTouch lowers the timer before it checks any
        // button.
        lockedButton = i;
        lockTimer    = 1;
    }

    // ── clear selection record list ───────────────────────────────────────────
    private void resetRecords() {
        // Old record data stays in the buffer; a count of 0 hides it from hitTest and later builds
        // overwrite it.
        recordCount  = 0;
        selectedIndex = -1;
    }

    // ── build hit-test records from named rect slots for a screen ────────────
    private void buildRecords(int screen, int[] slots) {
        // Records are appended after any already present, so callers reset first; past 20 records
        // further rects are dropped, and every record gets key 53.
        for (int j = 0; j < slots.length; j++) {
            int bx    = Layout.rectX(screen, slots[j]);
            int by    = Layout.rectY(screen, slots[j]);
            int bw    = Layout.rectWidth(screen, slots[j]);
            int bh    = Layout.rectHeight(screen, slots[j]);
            int key   = 53;  // '5' as default key code
            if (recordCount < 20) {
                int off = recordCount * 5;
                recordBuffer[off]     = bx;
                recordBuffer[off + 1] = by;
                recordBuffer[off + 2] = bw;
                recordBuffer[off + 3] = bh;
                recordBuffer[off + 4] = key;
                recordCount++;
            }
        }
        // Finishes by clearing the Layout selection, so a freshly built screen starts with nothing
        // highlighted.
        syncSelection(-1);
    }

    // ── hit-test convenience forms ────────────────────────────────────────────
    private int hitTestCurrent() {
        // Runs the hit test on the stored pointer; update ignores the returned index.
        return hitTest(pointerX, pointerY, touchMode);
    }

    private int hitTest(int x, int y, int mode) {
        // An idle pointer leaves the selection unchanged.
        if (mode == -1) return -1;

        int hit  = -1;
        int off  = 0;

        // Bounds are half-open, left and top inclusive, and the first matching record wins.
        for (int i = 0; i < recordCount; i++) {
            int rx = recordBuffer[off];
            int ry = recordBuffer[off + 1];
            int rw = recordBuffer[off + 2];
            int rh = recordBuffer[off + 3];
            off += 5;
            if (x >= rx && y >= ry && x < rx + rw && y < ry + rh) {
                hit = i;
                break;
            }
        }

        if (hit >= 0) {
            switch (mode) {
                // A press or drag moves the selection to the touched record and pushes it to
                // Layout.
                case 0:
                case 2:
                    selectedIndex = hit;
                    syncSelection(selectedIndex);
                    break;
                case 1:
                    // A release on a different record than the selected one ends the touch without
                    // sending a key.
                    if (selectedIndex != hit) {
                        resetTouch();
                        break;
                    }
                    // check if still inside selected rect on release
                    int rx = recordBuffer[hit * 5];
                    int ry = recordBuffer[hit * 5 + 1];
                    int rw = recordBuffer[hit * 5 + 2];
                    int rh = recordBuffer[hit * 5 + 3];
                    // This stricter test leaves out the left and top edges. With rx = 10 a release
                    // at x = 10 matches the scan above but sends no key.
                    if (pointerX > rx && pointerY > ry && pointerX < rx + rw && pointerY < ry + rh) {
                        // The key is pressed now and its release is armed for the next update.
                        pressKey(recordBuffer[hit * 5 + 4]);
                        armKey(recordBuffer[hit * 5 + 4]);
                    }
                    break;
            }
        } else {
            // A miss sets the selection to -1 and clears the Layout selection.
            if (selectedIndex >= 0) {
                selectedIndex = hit;
            }
            syncSelection(-1);
        }
        return hit;
    }

    // ── push selection back into Layout.selection ─────────────────────────────
    private static void syncSelection(int index) {
        // An open popup keeps its selection in Layout.selection[5]; otherwise the entry for the
        // current panel is used.
        if (Layout.popupOpen) {
            Layout.selection[5] = index;
        } else {
            Layout.selection[Layout.panelIndex] = index;
        }
        if ((MainCanvas.screen == 21 || MainCanvas.screen == 8 || MainCanvas.screen == 23)
            && Layout.selection[Layout.panelIndex] == -1) {
            // these screens mark an empty selection with -5
            Layout.selection[Layout.panelIndex] = -5;
        }
    }

    // ── check whether the direction pad region (key 10000) was hit ──────────
    public final boolean hasPendingHit(int key) {
        // binary search for key 10000 in sorted hitRegions; the argument is not used
        int lo = 0;
        // The search depends on hitRegions being sorted by key, which prepareRepeat keeps after
        // each insertion.
        int hi = regionCount;
        int foundIdx = -1;
        while (hi > lo) {
            int mid = lo + ((hi - lo) >> 1);
            int midKey = hitRegions[mid * 6];
            if (10000 > midKey) {
                lo = mid;
            } else if (10000 < midKey) {
                hi = mid;
            } else {
                foundIdx = mid;
                break;
            }
        }

        // The pad counts as hit only while its hit-this-frame bit 4 is set by the region pass.
        if (foundIdx >= 0 && (hitRegions[foundIdx * 6 + 5] & 4) != 0) {
            return true;
        }
        return false;
    }

    // ── configure soft-key slots 12 (left) and 13 (right) ───────────────────
    private void setSoftKeys(int leftIdx, int rightIdx, int screen) {
        // Slot 12 is the left soft key; a negative index or a disabled flag makes it inactive
        // instead.
        if (!softLeftEnabled || leftIdx < 0) {
            resetButton(12);
        } else {
            defineButton(12,
                Layout.rectX(screen, leftIdx),  Layout.rectY(screen, leftIdx),
                Layout.rectWidth(screen, leftIdx),  Layout.rectHeight(screen, leftIdx),
                1);
        }

        // Slot 13 follows the same rule for the right soft key.
        if (!softRightEnabled || rightIdx < 0) {
            resetButton(13);
        } else {
            defineButton(13,
                Layout.rectX(screen, rightIdx), Layout.rectY(screen, rightIdx),
                Layout.rectWidth(screen, rightIdx), Layout.rectHeight(screen, rightIdx),
                1);
        }
    }

    // ── set soft-key enable flags ─────────────────────────────────────────────
    private void setSoftKeyEnabled(boolean left, boolean right) {
        // Takes effect only at the next setSoftKeys call; slots already defined keep their state.
        softLeftEnabled  = left;
        softRightEnabled = right;
    }

    // ── point-in-rect test (strict interior, no edges) ───────────────────────
    private static boolean isInside(int px, int py, int rx, int ry, int rw, int rh) {
        // For example, a rect with x 0 and width 10 accepts x from 1 to 9.
        return px > rx && py > ry && px < rx + rw && py < ry + rh;
    }

    // ── register the direction pad region (key 10000) ────────────────────────
    private void prepareRepeat() {
        // Starts with the pad disabled and no keys held; the caller turns repeatActive on
        // afterwards.
        repeatActive = false;
        currentKey   = -1;
        heldKey      = -1;
        repeatStep   = 0;

        // The pad's top is 230 below screenWidth; for example a screenWidth of 320 gives 90.
        int padY = (screenWidth - 200) - 30;

        // find existing key 10000 slot or first empty slot
        int slot = -1;
        int off  = 0;
        // An existing 10000 entry is reused first, then the first entry without the enabled bit,
        // then a new slot while fewer than 20 exist; otherwise nothing is stored.
        for (int i = 0; i < regionCount; i++) {
            if (hitRegions[off] == 10000) { slot = i; break; }
            off += 6;
        }
        if (slot == -1) {
            off = 0;
            for (int i = 0; i < regionCount; i++) {
                if ((hitRegions[off + 5] & 1) == 0) { slot = i; break; }
                off += 6;
            }
        }
        if (slot == -1 && regionCount < 20) {
            slot = regionCount++;
        }

        if (slot >= 0) {
            int base = slot * 6;
            // The pad is a fixed 460 by 460 square starting at x -118, with only the enabled and
            // valid flags set and the hit bit clear.
            hitRegions[base]     = 10000;
            hitRegions[base + 1] = -118;
            hitRegions[base + 2] = padY;
            hitRegions[base + 3] = 460;
            hitRegions[base + 4] = 460;
            hitRegions[base + 5] = 3;      // flags: enabled|valid
        }

        // sort hitRegions by key ascending
        int[] tmp = new int[6];
        // Exchange sort by key ascending, copying six-int entries through tmp; it keeps the order
        // that hasPendingHit's binary search relies on.
        int aOff = 0;
        for (int a = 0; a < regionCount - 1; a++) {
            int kOff = aOff + 6;
            for (int k = a + 1; k < regionCount; k++) {
                if (hitRegions[aOff] > hitRegions[kOff]) {
                    // swap
                    System.arraycopy(hitRegions, aOff, tmp, 0, 6);
                    System.arraycopy(hitRegions, kOff, hitRegions, aOff, 6);
                    System.arraycopy(tmp, 0, hitRegions, kOff, 6);
                }
                kOff += 6;
            }
            aOff += 6;
        }
    }

    // ── send the current direction as a tap and clear key state ──────────────
    private void flushRepeat() {
        // Does nothing unless the pad is active, and with repeatStep at 0 it only clears
        // currentKey and sends no tap.
        if (!repeatActive) return;
        if (repeatStep != 0) {
            currentKey = directionKey();
            if (currentKey >= 0) {
                pressKey(currentKey);
                armKey(currentKey);
            }
        }
        currentKey = -1;
    }

    // ── compute a direction key code from the last pointer position ──────────
    public final int directionKey() {
        // Offsets from the pad centre use lastY minus centerX and lastX minus 112; the branches
        // below fold each quadrant into positive values and record a base of 0, 3, 6 or 9.
        int dx = lastY - centerX;
        int dy = lastX - 112;
        int quadrant = 0;

        if (dy < 0 && dx < 0) {
            quadrant = 6;
            dy = -dy;
            dx = -dx;
        } else if (dy < 0) {
            quadrant = 3;
            int tmp = -dy;
            dy = dx;
            dx = tmp;
        } else if (dx < 0) {
            quadrant = 9;
            int tmp = -dx;
            dx = dy;
            dy = tmp;
        }

        // Dead zone: when both folded offsets are under 30, no key is chosen.
        if (dy < 30 && dx < 30) return -1;
        // A zero dy is handled before the division; it gives the third sector of the quadrant.
        if (dy == 0) {
            return directionKeys[quadrant + 2];
        }

        // The sector comes from (dx/dy) squared in 8-bit fixed point. dx 30, dy 60 gives ratio 128
        // and threshold 64, so sector 0. dx = dy = 50 gives 256 and 256, so sector 1. dx 100, dy
        // 30 gives 853 and 2842, so sector 2.
        int ratio   = (dx << 8) / dy;   // q8 fixed-point
        int threshold = (ratio * ratio) >> 8;

        if (threshold <= 71) {
            return directionKeys[quadrant];
        } else if (threshold <= 914) {
            return directionKeys[quadrant + 1];
        } else {
            return directionKeys[quadrant + 2];
        }
    }

    // ── return numeric digit (1-8) for current held key ──────────────────────
    public static int currentDigit() {
        // Key 53 and any other code give 0, so 0 also means no direction.
        switch (currentKey) {
            case 49: return 1;
            case 50: return 2;
            case 51: return 3;
            case 52: return 4;
            case 54: return 5;
            case 55: return 6;
            case 56: return 7;
            case 57: return 8;
            default: return 0;
        }
    }

    // ── makePoint(x, y) → {x, y} ─────────────────────────────────────────────
    private static int[] makePoint(int x, int y) {
        // Returns a new array on every call.
        return new int[]{x, y};
    }

    // ── resolveMode() — determine which UI action set to use ─────────────────
    private static int resolveMode() {
        // On these screens the result is 2 while a blocking popup is open and 3 otherwise.
        if (MainCanvas.screen == 3 || MainCanvas.screen == 6 || MainCanvas.screen == 8
            || MainCanvas.screen == 21 || MainCanvas.screen == 7 || MainCanvas.screen == 24) {
            return (Layout.popupOpen && MainCanvas.popupBlocking) ? 2 : 3;
        }
        // Screen 14 checks in order: blocking popup gives 8, auto mode 5, a shown element 12 or
        // left soft key 0, actions 26 and 27 give 4, then waiting gives 6 and everything else 4.
        if (MainCanvas.screen == 14) {
            if (Layout.popupOpen && MainCanvas.popupBlocking) return 8;
            if (MainCanvas.isAutoMode()) return 5;
            if (Layout.element(12).isVisible() || MainCanvas.isLeftSoftKeyShown()) return 0;
            if (GameWorld.activeUnit.action == 27 || GameWorld.activeUnit.action == 26) return 4;
            return GameWorld.isWaiting() ? 6 : (Layout.element(11).isVisible() ? 4 : 4);
        }
        if (MainCanvas.screen == 11) {
            return (MainCanvas.screen == 12) ? 1 : 0;
        }
        // Any screen not listed above gets mode 4.
        return 4;
    }

    // ── press / release key codes (-9998 is a no-op sentinel) ────────────────
    private static void pressKey(int key) {
        if (key == -9998) return;
        // keyListener has to be set by the constructor before this runs.
        keyListener.keyPressed(key);
    }

    private static void releaseKey(int key) {
        if (key == -9998) return;
        keyListener.keyReleased(key);
    }

    // ── constructor ───────────────────────────────────────────────────────────
    private VirtualKeypad(MainCanvas listener) {
        // The pointer starts far off at -9999 so that nothing matches until the first event
        // arrives.
        keyListener = listener;
        pointerX = -9999;
        pointerY = -9999;
    }

    // ── singleton factory ─────────────────────────────────────────────────────
    public static VirtualKeypad getInstance(MainCanvas listener) {
        // Only the first call's listener is used; later calls return the existing instance and
        // ignore their argument.
        if (instance == null) {
            instance = new VirtualKeypad(listener);
        }
        return instance;
    }
}
