/**
 * Supplies integers derived from the screen size and from a unit scale, as interface fields, which
 * are implicitly public static final. They are computed once, in declaration order, when the
 * interface is first initialized. The screen values therefore capture GameLayout.screenWidth and screenHeight
 * as they stand at that moment and never follow later changes. Most fields multiply or shift
 * unitSize, which computeUnitSize fixes at 17. Many fields share a value under separate names, so
 * editing one leaves its twins unchanged. LevelData reads several of these fields into its tables.
 */
public interface LayoutConstants {

    int screenWidth = GameLayout.screenWidth;      // screen width
    int screenHeight = GameLayout.screenHeight;    // screen height
    /**
     * Integer division truncates, so an odd width of 175 gives 87.
     */
    int halfWidth = screenWidth / 2;         // half screen width
    int halfHeight = screenHeight / 2;       // half screen height
    int thirdHeight = screenHeight / 3;      // third screen height
    /**
     * Each margin is a thirtieth of its side, truncated; a 240-wide screen gives 8.
     */
    int widthMargin = screenWidth / 30;      // width margin
    int heightMargin = screenHeight / 30;    // height margin
    /**
     * The value comes from a method call, so it is not a compile-time constant. It must stay
     * declared above every field that scales it, because a forward reference by simple name would
     * not compile.
     */
    int unitSize = computeUnitSize();        // 17
    int topOffset = computeTopOffset();      // 53

    /**
     * Multiplies before dividing so the quarter is not lost early: a 320 height gives 240 + 30 =
     * 270.
     */
    int bottomOffset = (screenHeight * 3 / 4) + 30;
    /**
     * Halves what is left after taking 30 from the width. A 240 width gives 105, and the shift
     * rounds odd results down.
     */
    int sideOffset = (screenWidth - 30) >> 1;

    /**
     * centerY repeats halfHeight, and lowerThird and upperThird repeat thirdHeight, but each is a
     * separate field.
     */
    int centerY = screenHeight / 2;
    int lowerThird = screenHeight / 3;
    /**
     * Multiplies first, then divides: a 320 height gives 280.
     */
    int bottomEdge = screenHeight * 7 / 8;
    int upperThird = screenHeight / 3;

    /**
     * With unitSize at 17, these reach six digits, for example 17 << 13 = 139264 and 17 * 11520 =
     * 195840. The largest factor, 12544, gives -213248, far inside int range.
     */
    int unitShl13 = unitSize << 13;
    int unit6144 = unitSize * 6144;
    int unit11520 = unitSize * 11520;
    int unit7680 = unitSize * 7680;
    int unit5632 = unitSize * 5632;
    /**
     * Shifts, then divides: 17 << 11 is 34816, which halves to 17408.
     */
    int unitHalf2048 = (unitSize << 11) / 2;
    int negUnit2304 = -unitSize * 2304;
    int unitShl8 = unitSize << 8;
    int unitShl12 = unitSize << 12;
    int unit3584 = unitSize * 3584;
    /**
     * Integer division drops the remainder: 17408 / 5 is 3481, not 3481.6.
     */
    int unitFifth1024 = (unitSize << 10) / 5;

    /**
     * Names ending in Second, Third and so on hold the same value as their base name;
     * unitShl13Second equals unitShl13 at 139264.
     */
    int unitShl13Second = unitSize << 13;
    int unit7168 = unitSize * 7168;
    int unit4608 = unitSize * 4608;
    int unit4608Second = unitSize * 4608;
    int unit5632Second = unitSize * 5632;
    int unitShl12Second = unitSize << 12;
    int unit3072 = unitSize * 3072;
    int unit1536 = unitSize * 1536;
    int unitHalf512 = (unitSize << 9) / 2;
    int unitShl10 = unitSize << 10;

    int unitShl12Third = unitSize << 12;
    /**
     * Unary minus applies to unitSize before the multiply, giving -17 * 9472 = -161024.
     */
    int negUnit9472 = -unitSize * 9472;
    int negUnit12544 = -unitSize * 12544;
    int unit3840 = unitSize * 3840;
    int unitHalf2560 = (unitSize * 2560) / 2;
    int unitShl3 = unitSize << 3;
    int unitShl1 = unitSize << 1;
    int unit6144Second = unitSize * 6144;
    /**
     * Doubles the already halved value: 4352 << 1 = 8704, the same as 17 << 9.
     */
    int unitDoubleHalf512 = unitHalf512 << 1;

    int unit4608Third = unitSize * 4608;
    int negUnit10752 = -unitSize * 10752;
    int negUnit9472Second = -unitSize * 9472;
    int unit2304 = unitSize * 2304;
    int unitShl10Second = unitSize << 10;
    int unitShl11 = unitSize << 11;
    int unit3072Second = unitSize * 3072;
    int unitShl8Second = unitSize << 8;
    int unit1792 = unitSize * 1792;
    int unit2560 = unitSize * 2560;

    /**
     * The computeConst methods return fixed literals, so these values do not scale with unitSize.
     */
    int const25600 = computeConst25600();
    int unit12288 = unitSize * 12288;
    int const23040 = computeConst23040();
    int unit3072Third = unitSize * 3072;
    int unit3072Fourth = unitSize * 3072;
    int negUnit1536 = -unitSize * 1536;
    int unitShl8Third = unitSize << 8;
    int unit7680Second = unitSize * 7680;
    int unit1536Second = unitSize * 1536;
    int unit2304Second = unitSize * 2304;

    int unitHalf1024 = (unitSize << 10) / 2;
    int unit5120 = unitSize * 5120;
    int unit9472 = unitSize * 9472;
    /**
     * Uses a right shift instead of division. For this positive value the result is the same 17408
     * as unitHalf2048.
     */
    int unitHalf2048Second = (unitSize << 11) >> 1;
    /**
     * Quarters 34816 to 8704.
     */
    int unitQuarter2048 = (unitSize << 11) >> 2;
    int unit3584Second = unitSize * 3584;
    int unitShl12Fourth = unitSize << 12;
    int const7680 = computeConst7680();
    int unit2560Second = unitSize * 2560;
    int unit1536Third = unitSize * 1536;

    int unit768 = unitSize * 768;
    int unit768Second = unitSize * 768;
    int unit5632Third = unitSize * 5632;
    int unitHalf512Second = (unitSize << 9) >> 1;
    int unit3072Fifth = unitSize * 3072;
    int unit768Third = unitSize * 768;
    int unitShl11Second = unitSize << 11;
    int unit3072Sixth = unitSize * 3072;
    int unit5376 = unitSize * 5376;
    int unit6912 = unitSize * 6912;

    int unit768Fourth = unitSize * 768;
    int unit5376Second = unitSize * 5376;
    int unit1536Fourth = unitSize * 1536;
    int unitHalf512Third = (unitSize << 9) >> 1;
    int unit4608Fourth = unitSize * 4608;
    int unit5120Second = unitSize * 5120;
    int unitShl10Third = unitSize << 10;
    int unit3072Seventh = unitSize * 3072;
    /**
     * Copies an earlier field by simple name. This compiles only because unitHalf512Third is
     * declared above; moving it below would break the build.
     */
    int halfUnit512Third = unitHalf512Third;
    int unit5120Third = unit5120Second;

    int unit5632Fourth = unitSize * 5632;
    int unit11520Second = unitSize * 11520;
    /**
     * Depends only on the width, so a 240 screen gives 215.
     */
    int screenWidthMinus25 = screenWidth - 25;
    int unit7680Third = unitSize * 7680;
    int unitShl10Fourth = unitSize << 10;
    int unit3840Second = unitSize * 3840;
    int unit1536Fifth = unitSize * 1536;
    int unit2560Third = unitSize * 2560;
    int unitShl12Fifth = unitSize << 12;
    int unitShl10Fifth = unitSize << 10;

    int unit5120Fourth = unitSize * 5120;
    int unit5120Fifth = unitSize * 5120;
    int const20480 = computeConst20480();
    int unitShl11Third = unitSize << 11;
    int negUnit768 = -unitSize * 768;
    int unit768Fifth = unitSize * 768;
    int negUnit768Second = -unitSize * 768;
    int const7680Second = computeConst7680Second();
    int const2560 = computeConst2560();
    int unitShl10Sixth = unitSize << 10;

    int unit768Sixth = unitSize * 768;
    int unit1280 = unitSize * 1280;
    int const10240 = computeConst10240();
    int unitShl11Fourth = unitSize << 11;
    int unitShl11Fifth = unitSize << 11;
    int const6 = computeConst6();
    int const7 = computeConst7();
    int const12 = computeConst12();
    int const13 = computeConst13();
    int const73 = computeConst73();
    int const74 = computeConst74();
    int const75 = computeConst75();
    int const76 = computeConst76();
    int const77 = computeConst77();
    int const78 = computeConst78();

    /**
     * computeEnabled always returns true, so this flag never varies.
     */
    boolean enabled = computeEnabled();


    /**
     * The single source of the unit scale. Changing its return value rescales every field derived
     * from unitSize.
     */
    static int computeUnitSize() {
        return 17;
    }

    static int computeTopOffset() {
        return 53;
    }

    static int computeConst25600() {
        return 25600;
    }

    static int computeConst23040() {
        return 23040;
    }

    static int computeConst7680() {
        return 7680;
    }

    static int computeConst20480() {
        return 20480;
    }

    static int computeConst7680Second() {
        return 7680;
    }

    static int computeConst2560() {
        return 2560;
    }

    static int computeConst10240() {
        return 10240;
    }

    static int computeConst6() {
        return 6;
    }

    static int computeConst7() {
        return 7;
    }

    static int computeConst12() {
        return 12;
    }

    static int computeConst13() {
        return 13;
    }

    static int computeConst73() {
        return 73;
    }

    static int computeConst74() {
        return 74;
    }

    static int computeConst75() {
        return 75;
    }

    static int computeConst76() {
        return 76;
    }

    static int computeConst77() {
        return 77;
    }

    static int computeConst78() {
        return 78;
    }

    static boolean computeEnabled() {
        return true;
    }

}
