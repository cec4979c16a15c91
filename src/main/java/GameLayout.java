/**
 * Holds the game's fixed screen geometry, sprite and cell sizes, resource index bounds and a table
 * of 40 sound values as constants for any class that reads or implements it. The base values come
 * from the small static methods at the end. Nearly every other field is derived from those values
 * during interface initialization, which runs the initializers in textual order. Because the
 * initializers call methods, none of these fields is a compile-time constant. Each read therefore
 * goes through the interface, and the first read triggers initialization, which also calls
 * GameBase.scale for the size fields.
 */
public interface GameLayout {
    /**
     * This works although screenWidthValue is declared further down, because that method returns a
     * literal rather than another field of this interface; with 240, halfScreenWidth is 120,
     * thirdScreenWidth 80 and screenWidthTwentieth 12.
     */
    static final int screenWidth = screenWidthValue();
    static final int screenHeight = screenHeightValue();
    static final int halfScreenWidth = screenWidth / 2;
    static final int halfScreenHeight = screenHeight / 2;
    /**
     * Integer division truncates: 320 / 3 gives 106, and lowerThirdHeight and lowerThirdHeight2
     * repeat the same 106.
     */
    static final int thirdScreenHeight = screenHeight / 3;
    static final int screenWidthTwentieth = screenWidth / 20;
    static final int screenHeightTwentieth = screenHeight / 20;
    static final int unitSize = unitSizeValue();
    static final int menuBarHeight = menuBarHeightValue();
    static final int thirdScreenWidth = screenWidth / 3;
    /**
     * Evaluates as 320 * 3 = 960, then / 4 = 240, minus 25, giving 215.
     */
    static final int bottomMargin = screenHeight * 3 / 4 - 20 - 5;
    /**
     * Subtraction binds tighter than the shift, so this is (240 - 20) >> 1 = 110, the x at which
     * something 20 wide sits centered across 240.
     */
    static final int centeredX = screenWidth - 20 >> 1;
    static final int midHeight = screenHeight / 2;
    static final int lowerThirdHeight = screenHeight / 3;
    static final int bottomEighthHeight = screenHeight * 7 / 8;
    static final int lowerThirdHeight2 = screenHeight / 3;
    /**
     * Size fields from here on multiply unitSize (17) by GameBase.scale of a base count, so they
     * follow whatever scaling GameBase applies; several pairs repeat one expression, such as
     * chipWidth and chipHeight.
     */
    static final int chipWidth = unitSize * GameBase.scale(16);
    static final int chipHeight = unitSize * GameBase.scale(16);
    static final int pickupWidth = unitSize * GameBase.scale(15);
    static final int pickupHeight = unitSize * GameBase.scale(15);
    /**
     * The multiplication runs before the division, so the whole product is halved with truncation
     * rather than the scaled 4 being halved first.
     */
    static final int spriteHalfSize = unitSize * GameBase.scale(4) / 2;
    /**
     * Unary minus applies to unitSize first, but the result equals the negated positive size
     * either way.
     */
    static final int negativeSpriteOffset = -unitSize * GameBase.scale(6);
    static final int smallSpriteSize = unitSize * GameBase.scale(1);
    static final int mediumSpriteSize = unitSize * GameBase.scale(8);
    static final int largeSpriteSize = unitSize * GameBase.scale(7);
    /**
     * Computed as (unitSize * scale(2)) / 5, which truncates, so this is a fifth of the product
     * rounded down.
     */
    static final int tinySpriteSize = unitSize * GameBase.scale(2) / 5;
    static final int wideSpriteSize = unitSize * GameBase.scale(18);
    static final int tallSpriteSize = unitSize * GameBase.scale(14);
    static final int frameOffsetC = unitSize * GameBase.scale(6);
    static final int frameOffsetD = unitSize * GameBase.scale(9);
    static final int frameOffsetE = unitSize * GameBase.scale(11);
    static final int frameOffsetF = unitSize * GameBase.scale(8);
    static final int frameOffsetG = unitSize * GameBase.scale(6);
    static final int iconSize = unitSize * GameBase.scale(3);
    static final int halfUnitSize = unitSize * GameBase.scale(1) / 2;
    static final int doubleSmallSize = unitSize * GameBase.scale(2);
    static final int cellSizeK = unitSize * GameBase.scale(8);
    static final int negativeCellOffsetL = -unitSize * GameBase.scale(17);
    static final int negativeCellOffsetM = -unitSize * GameBase.scale(25);
    static final int cellSizeN = unitSize * GameBase.scale(5);
    static final int halfSpriteOffsetO = unitSize * GameBase.scale(4) / 2;
    /**
     * These shifts skip GameBase.scale, giving a fixed 17 << 3 = 136 here and 17 << 1 = 34 below.
     */
    static final int unitTimesEight = unitSize << 3;
    static final int unitTimesTwo = unitSize << 1;
    static final int cellSizeR = unitSize * GameBase.scale(12);
    /**
     * Doubling the truncated half gives unitSize * scale(1) rounded down to an even number, one
     * less than that product whenever it is odd.
     */
    static final int doubleHalfUnit = halfUnitSize << 1;
    static final int cellSizeT = unitSize * GameBase.scale(4);
    static final int negativeCellOffsetU = -unitSize * GameBase.scale(28);
    static final int negativeCellOffsetV = -unitSize * GameBase.scale(25);
    static final int cellSizeW = unitSize * GameBase.scale(6);
    static final int cellSizeX = unitSize * GameBase.scale(2);
    static final int cellSizeY = unitSize * GameBase.scale(4);
    static final int cellSizeZ = unitSize * GameBase.scale(8);
    static final int unitSizeAa = unitSize * GameBase.scale(1);
    static final int cellSizeAb = unitSize * GameBase.scale(5);
    static final int cellSizeAc = unitSize * GameBase.scale(7);
    static final int fixedOffsetAd = GameBase.scale(50);
    static final int cellSizeAe = unitSize * GameBase.scale(24);
    static final int fixedOffsetAf = GameBase.scale(60);
    static final int cellSizeAg = unitSize * GameBase.scale(8);
    static final int cellSizeAh = unitSize * GameBase.scale(8);
    static final int negativeCellOffsetAi = -unitSize * GameBase.scale(4);
    static final int unitSizeAj = unitSize * GameBase.scale(1);
    static final int cellSizeAk = unitSize * GameBase.scale(20);
    static final int cellSizeAl = unitSize * GameBase.scale(4);
    static final int cellSizeAm = unitSize * GameBase.scale(6);
    static final int halfCellSizeAn = unitSize * GameBase.scale(3) / 2;
    static final int cellSizeAo = unitSize * GameBase.scale(8);
    static final int cellSizeAp = unitSize * GameBase.scale(13);
    /**
     * The product is computed before the shift, so >> 1 halves it and the >> 2 on the next field
     * quarters it, both rounding down for a positive product.
     */
    static final int quarterUnitAq = unitSize * GameBase.scale(1) >> 1;
    static final int eighthUnitAr = unitSize * GameBase.scale(1) >> 2;
    static final int cellSizeAs = unitSize * GameBase.scale(7);
    static final int cellSizeAt = unitSize * GameBase.scale(8);
    static final int fixedOffsetAu = GameBase.scale(15);
    static final int cellSizeAv = unitSize * GameBase.scale(5);
    static final int cellSizeAw = unitSize * GameBase.scale(3);
    static final int cellSizeAx = unitSize * GameBase.scale(2);
    static final int cellSizeAy = unitSize * GameBase.scale(2);
    static final int cellSizeAz = unitSize * GameBase.scale(15);
    static final int quarterUnitAA = unitSize * GameBase.scale(1) >> 1;
    static final int cellSizeAB = unitSize * GameBase.scale(6);
    static final int cellSizeAC = unitSize * GameBase.scale(2);
    static final int cellSizeAD = unitSize * GameBase.scale(4);
    static final int cellSizeAE = unitSize * GameBase.scale(8);
    static final int cellSizeAF = unitSize * GameBase.scale(14);
    static final int cellSizeAG = unitSize * GameBase.scale(18);
    static final int cellSizeAH = unitSize * GameBase.scale(2);
    static final int cellSizeAI = unitSize * GameBase.scale(14);
    static final int cellSizeAJ = unitSize * GameBase.scale(3);
    static final int quarterUnitAK = unitSize * GameBase.scale(1) >> 1;
    static final int cellSizeAL = unitSize * GameBase.scale(12);
    static final int cellSizeAM = unitSize * GameBase.scale(10);
    static final int cellSizeAN = unitSize * GameBase.scale(2);
    static final int cellSizeAO = unitSize * GameBase.scale(6);
    /**
     * Aliases: this equals quarterUnitAK, and the next field equals cellSizeAM.
     */
    static final int eighthUnitAP = quarterUnitAK;
    static final int quarterUnitAQ = cellSizeAM;
    static final int cellSizeAR = unitSize * GameBase.scale(15);
    static final int cellSizeAS = unitSize * GameBase.scale(30);
    /**
     * Derived from the width, not the height: 240 - 25 = 215.
     */
    static final int bottomBarOffset = screenWidth - 25;
    static final int cellSizeAU = unitSize * GameBase.scale(20);
    static final int cellSizeAV = unitSize * GameBase.scale(2);
    static final int cellSizeAW = unitSize * GameBase.scale(15);
    static final int cellSizeAX = unitSize * GameBase.scale(6);
    static final int cellSizeAY = unitSize * GameBase.scale(10);
    static final int cellSizeAZ = unitSize * GameBase.scale(16);
    static final int cellSizeBa = unitSize * GameBase.scale(4);
    static final int cellSizeBb = unitSize * GameBase.scale(20);
    static final int cellSizeBc = unitSize * GameBase.scale(20);
    static final int fixedOffsetBd = GameBase.scale(40);
    static final int cellSizeBe = unitSize * GameBase.scale(8);
    static final int negativeCellOffsetBf = -unitSize * GameBase.scale(3);
    static final int cellSizeBg = unitSize * GameBase.scale(3);
    static final int negativeCellOffsetBh = -unitSize * GameBase.scale(3);
    static final int fixedOffsetBi = GameBase.scale(30);
    static final int fixedOffsetBj = GameBase.scale(10);
    static final int cellSizeBk = unitSize * GameBase.scale(4);
    static final int cellSizeBl = unitSize * GameBase.scale(3);
    static final int cellSizeBm = unitSize * GameBase.scale(5);
    static final int fixedOffsetBn = GameBase.scale(40);
    static final int cellSizeBo = unitSize * GameBase.scale(8);
    static final int cellSizeBp = unitSize * GameBase.scale(8);
    /**
     * The index bounds below run consecutively: up to 5, then 6 to 10, then 11 to 70, then the
     * single indices 71, 72 and 73, with stageSteps at 74, one past the last.
     */
    static final int tilesetEnd = tilesetEndValue();
    static final int mapStart = mapStartValue();
    static final int mapEnd = mapEndValue();
    static final int spriteStart = spriteStartValue();
    static final int spriteEnd = spriteEndValue();
    static final int spareStep = spareStepValue();
    static final int musicStep = musicStepValue();
    static final int spawnStep = spawnStepValue();
    static final int stageSteps = stageStepsValue();
    /**
     * Forty values, read by index 0 to 39.
     */
    static final int[] soundLengths = { 34616, 2991, 44540, 56520, 61846, 56700, 56591, 67442, 62935, 3389, 418, 214, 556, 421, 583, 783, 512, 914, 367, 674, 482, 629, 320, 274, 341, 585, 1012, 233, 450, 1174, 210, 912, 883, 351, 455, 208, 389, 127, 556, 774 };
    
    /**
     * Each ...Value method returns a literal, so changing one moves every field derived from it; a
     * width of 320, for example, would make halfScreenWidth 160 and bottomBarOffset 295.
     */
    static int screenWidthValue() {
        return 240;
    }
    
    static int screenHeightValue() {
        return 320;
    }
    
    /**
     * unitSize feeds every cell and sprite size above, so changing it scales all of them together.
     */
    static int unitSizeValue() {
        return 17;
    }
    
    static int menuBarHeightValue() {
        return 62;
    }
    
    static int tilesetEndValue() {
        return 5;
    }
    
    static int mapStartValue() {
        return 6;
    }
    
    static int mapEndValue() {
        return 10;
    }
    
    static int spriteStartValue() {
        return 11;
    }
    
    static int spriteEndValue() {
        return 70;
    }
    
    static int spareStepValue() {
        return 71;
    }
    
    static int musicStepValue() {
        return 72;
    }
    
    static int spawnStepValue() {
        return 73;
    }
    
    static int stageStepsValue() {
        return 74;
    }
}
