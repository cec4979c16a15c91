/**
 * Holds fixed integer tables, each a flat run of seven-int rows, and an index array that gathers
 * them. In every row the first value differs from the other rows of its table. The second value is
 * -1 or, in most rows, the first value of another row in the same table. The fifth and sixth
 * values are zero or offsets taken from LayoutConstants, so first use of these tables also
 * initializes LayoutConstants. Rows are not sorted by their first value, so a row is found by
 * scanning in steps of seven. The fields are implicitly static and final, yet the arrays stay
 * writable.
 */
public interface LevelData {
    /**
     * Holds no rows and fills slot 0 of tables, so the first populated table sits at index 1.
     */
    int[] emptyTable = new int[0];

    /**
     * Many rows point to 65536, the first row, whose own second value is -1. In the 196644 row,
     * unary minus binds tighter than the shift, so -unit2560 << 1 is (-43520) << 1 = -87040. The
     * 262180 row multiplies the same negated value by 6, giving -261120.
     */
    int[] tableB = {
            65536, -1, 2, -10001, 0, 0, 0,
            65537, 65536, 8, -10001, LayoutConstants.unit1536, 0, 0,
            65549, 65536, 22, -10000, 0, 0, 32768,
            131172, 131174, 11, -10000, 0, 0, 512,
            131174, 131175, 12, -10009, LayoutConstants.unitShl12Third, LayoutConstants.negUnit9472, 0,
            131175, 131176, 13, -10000, 0, 0, 33280,
            131176, -1, 14, -10001, 0, 0, 98816,
            131177, 65536, 16, -10000, 0, 0, 512,
            131077, 131176, 41, -10000, -LayoutConstants.unitShl10Second, 0, 512,
            65538, 65536, -86065491, -10000, 0, 0, 512,
            65539, 65536, 35, -10000, 0, 0, 512,
            65541, 65536, 41, -10000, -LayoutConstants.unitShl10Second, 0, 512,
            65544, 65536, 28, -10000, 0, 0, 0,
            65545, -1, 18, -10001, LayoutConstants.unit4608Second, 0, 0,
            65546, -1, 17, -10001, LayoutConstants.unit4608Second, 0, 0,
            65547, -1, 21, -10000, 0, 0, 512,
            65548, 65536, 17, -10001, 0, 0, 32768,
            262164, -1, 46, -10001, 0, 0, 0,
            131181, 131174, 68, -10000, 0, 0, 512,
            131182, 131175, 85, -10001, 0, 0, 0,
            65559, 65560, 54, -10000, 0, 0, 512,
            65560, -1, 55, -10001, 0, 0, 512,
            65561, 65536, 56, -10000, 0, 0, 512,
            196608, -1, 65, -10001, 0, 0, 0,
            196609, -1, 67, -10001, 0, 0, 0,
            196634, -1, 63, -10001, 0, 0, 0,
            196635, -1, 84, -10001, 0, LayoutConstants.unit3072Second, 0,
            196640, 196641, 95, -10000, 0, 0, 512,
            196641, -1, 91, -10001, 0, 0, 0,
            196642, -1, 92, -10001, 0, -LayoutConstants.unit2560, 0,
            196643, -1, 92, -10001, 0, LayoutConstants.unit2560, 0,
            196644, 131175, 93, -10000, 0, -LayoutConstants.unit2560 << 1, 0,
            196645, 196641, 94, -10000, 0, LayoutConstants.unit2560, 0,
            196613, 131176, 130, -10000, 0, 0, 0,
            262180, 131175, 93, -10000, 0, -LayoutConstants.unit2560 * 6, 0,
            327880, -1, 2, -10001, 0, 0, 0,
            131117, 131175, 88, -10009, -LayoutConstants.unitShl12Third, LayoutConstants.negUnit9472, 512,
            65583, -1, 89, -10001, 0, 0, 0,
            393235, -1, 25, -10001, 0, LayoutConstants.unitShl12, 0,
            524338, -1, 44, -10001, 0, 0, 0,
            65594, 65595, 124, -10000, 0, 0, 512,
            65595, 65536, 123, -10000, 0, 0, 512,
            393274, 393275, 124, -10000, 0, 0, 512,
            393275, 393216, 123, -10000, 0, 0, 512,
            393276, 393216, 125, -10000, 0, 0, 512
    };

    /**
     * Rows are out of key order: 1003 is the fifth row, so its fields start at index 28. Links can
     * point forward, as 1008 names 1018 fifteen rows later. Several chains end at 1018, whose
     * second value is -1.
     */
    int[] tableC = {
            1000, -1, 0, -10001, 0, 0, 0,
            1001, -1, 3, -10001, LayoutConstants.unit2560Second, 0, 0,
            1007, 1008, 15, -10000, 0, 0, 0,
            1008, 1018, 18, -10000, 0, 0, 512,
            1003, 1000, 12, -10000, 0, 0, 0,
            1005, 1003, 6, -10000, 0, 0, 512,
            1006, 1001, 6, -10000, 0, 0, 512,
            1002, 1000, 24, -10000, 0, 0, 512,
            1010, -1, -86065491, -10001, 0, 0, 512,
            1004, 1000, 33, -10000, 0, 0, 512,
            1011, -1, 50, -10001, 0, 0, 0,
            1012, 1011, 54, -10000, 0, 0, 512,
            1014, 1011, 58, -10001, 0, 0, 0,
            1015, 1011, 61, -10000, 0, 0, 0,
            1016, 1017, 56, -10001, 0, LayoutConstants.unit768, 0,
            1017, 1018, 57, -10000, 0, 0, 512,
            1049, 1050, 61, -10000, 0, 0, 512,
            1050, 1018, 62, -10000, 0, 0, 512,
            1018, -1, -86065491, -10001, 0, 0, 0,
            1043, 1044, 1, -10001, 0, 0, 0,
            1044, -1, 4, -10001, 0, 0, 0,
            1051, -1, 80, -10001, 0, 0, 0,
            1052, -1, 83, -10001, LayoutConstants.unit1536Third, 0, 0,
            1056, 1047, 86, -10000, 0, 0, 512,
            1047, 1051, 89, -10000, 0, 0, 512,
            1053, 1051, 92, -10000, 0, 0, 512,
            1054, 1052, 98, -10000, 0, 0, 512,
            1058, 1059, 101, -10000, 0, 0, 512,
            1059, 1018, 104, -10000, 0, 0, 512,
            1060, -1, 111, -10001, 0, 0, 0,
            1061, -1, 114, -10000, 0, 0, 512,
            1062, -1, 110, -10001, 0, 0, 0,
            1063, -1, 115, -10001, LayoutConstants.unit2560Second, 0, 0,
            1064, 1065, 111, -10000, 0, 0, 512,
            1065, 1062, 112, -10001, 0, 0, 0,
            1066, 1067, 113, -10000, 0, 0, 512,
            1067, 1018, 114, -10000, 0, 0, 512
    };

    /**
     * The last three rows link 1003 to 1004, 1004 to 1005 and 1005 back to 1003, so a walk along
     * the second column from them never reaches -1. The 1005 row holds a positive 10000 in its
     * fourth column.
     */
    int[] tableD = {
            1000, 1001, -86065491, -10001, 0, 0, 0,
            1001, -1, 13, -10001, 0, 0, 0,
            1002, -1, -86065491, -10001, 0, 0, 0,
            1003, 1004, 11, -10003, 0, 0, 0,
            1004, 1005, 11, -10001, 0, 0, 0,
            1005, 1003, 11, 10000, 0, 0, 0
    };

    /**
     * 1000 leads to 1001, which ends the chain, while 1006 stands alone.
     */
    int[] tableE = {
            1000, 1001, 19, -10001, 0, 0, 0,
            1001, -1, 20, -10000, 0, 0, 512,
            1006, -1, 21, -10001, 0, 0, 512
    };

    /**
     * 1000 and 1004 both lead to 1003, which ends with -1; 1000 carries -10003 in its fourth
     * column.
     */
    int[] tableF = {
            1000, 1003, 0, -10003, 0, 0, 0,
            1004, 1003, 0, -10001, 0, 0, 0,
            1003, -1, 4, -10001, 0, 0, 0,
            1001, -1, 2, -10000, 0, 0, 512
    };

    /**
     * Only the 1005 and 1002 rows carry offsets, 17408 and 78336. 1004 loops back to 1000, which
     * leads on to 1001 and stops.
     */
    int[] tableG = {
            1000, 1001, 0, -10001, 0, 0, 0,
            1001, -1, 0, -10001, 0, 0, 98304,
            1005, -1, 0, -10001, LayoutConstants.unitShl10Third, 0, 98304,
            1002, -1, 0, -10001, 0, LayoutConstants.unit4608Fourth, 0,
            1003, -1, 0, -10001, 0, 0, 0,
            1004, 1000, 0, -10000, 0, 0, 512
    };

    /**
     * A chain in which 1004 leads to 1007 and 1007 to 1008.
     */
    int[] tableH = {
            1004, 1007, -86065491, -10001, 0, 0, 0,
            1007, 1008, -86065491, -10000, 0, 0, 512,
            1008, 43778048, -86065491, -10001, 0, 0, 0
    };

    /**
     * Every row except the last leads to 3002, which is listed after them and ends with -1. 1000
     * and 1001 share the offset 17 * 3072 = 52224 and differ only in their seventh value.
     */
    int[] tableI = {
            1002, 3002, -86065491, -10000, 0, 0, 512,
            1000, 3002, 32, -10001, LayoutConstants.unit3072Fifth, 0, 0,
            1001, 3002, 32, -10001, LayoutConstants.unit3072Fifth, 0, 512,
            3002, -1, -86065491, -10000, 0, 0, 512
    };

    /**
     * A straight chain from 1000 to 1001 to 1002, ending with -1.
     */
    int[] tableJ = {
            1000, 1001, 2, -10001, 0, 0, 0,
            1001, 1002, 3, -10000, 0, 0, 0,
            1002, -1, 4, -10001, 0, 0, 0
    };

    /**
     * Declared here but placed last in tables, at index 28. The pairs 1011 and 1015, 1012 and
     * 1013, and 1001 and 1016 each point at each other, forming closed loops.
     */
    int[] tableK = {
            1011, 1015, 0, -10001, 0, 0, 0,
            1014, 1011, 4, -10001, 0, 0, 0,
            1013, 1012, 2, -10001, 0, 0, 0,
            1012, 1013, 5, -10000, 0, 0, 512,
            1015, 1011, 5, -10000, 0, 0, 512,
            1001, 1016, 1, -10001, LayoutConstants.unit768Fifth, 0, 0,
            1016, 1001, 5, -10000, 0, 0, 512
    };

    /**
     * Sits at index 10 of tables because tableK is moved to the end. 1022, 1023, 1025, 1026 and
     * 1024 form a five-row loop back to 1022.
     */
    int[] tableL = {
            1016, -1, 2, -10001, 0, 0, 0,
            1034, 1035, 40, -10001, 0, 0, 0,
            1035, -1, 41, -10001, 0, 0, 0,
            1020, 1021, 37, -10001, 0, 0, 0,
            1021, -1, 38, -10001, 0, 0, 0,
            1028, 43778048, 39, -10000, 0, 0, 512,
            1022, 1023, 42, -10001, 0, 0, 0,
            1023, 1025, 43, -10000, 0, 0, 0,
            1025, 1026, 46, -10000, 0, 0, 0,
            1026, 1024, 47, -10001, 0, 0, 0,
            1024, 1022, 45, -10000, 0, 0, 0
    };

    /**
     * Only 1001 links elsewhere, back to 1000; every other row ends at once with -1.
     */
    int[] tableM = {
            1000, -1, -86065491, -10001, 0, 0, 98304,
            1001, 1000, 1, -10000, 0, 0, 98304,
            1002, -1, 2, -10001, 0, 0, 0,
            1003, -1, 3, -10000, 0, 0, 512,
            1004, -1, 4, -10001, 0, 0, 0,
            1005, -1, 4, -10001, 0, 0, 0,
            1006, -1, 83, -10001, 0, 0, 98304,
            1007, -1, 92, -10001, 0, 0, 98304
    };

    /**
     * Every row ends with -1, so no row here leads to another.
     */
    int[] tableN = {
            1001, -1, 0, -10001, 0, 0, 0,
            1002, -1, 1, -10000, 0, 0, 512,
            1003, -1, 2, -10001, 0, 0, 0,
            1004, -1, 3, -10000, 0, 0, 512,
            1005, -1, 72, -10001, 0, 0, 0,
            1006, -1, 73, -10000, 0, 0, 512
    };

    /**
     * 1002 and 1003 both lead to 1004, and 1001 leads to 1000. 1002 carries 17408 in its fifth
     * column.
     */
    int[] tableO = {
            1000, -1, 0, -10001, 0, 0, 0,
            1001, 1000, 5, -10000, 0, 0, 512,
            1002, 1004, 6, -10000, LayoutConstants.unitShl10Fourth, 0, 512,
            1003, 1004, 1, -10000, 0, 0, 0,
            1004, -1, -86065491, -10001, 0, 0, 0
    };

    /**
     * 1002 leads to 1003, 1004 to 1005 and 1006 to 1001; the rest end with -1.
     */
    int[] tableP = {
            1001, -1, 13, -10001, 0, 0, 0,
            1002, 1003, 14, -10000, 0, -86065491, 512,
            1003, -1, 15, -10001, 0, -86065491, 0,
            1004, 1005, 16, -10000, 0, 0, 512,
            1005, -1, 17, -10001, -86065491, 0, 0,
            1006, 1001, 18, -10000, 0, 0, 512
    };

    /**
     * 1003 holds 512 in its fourth column, where the other rows hold -10000 or -10001. It leads to
     * 3002, which ends the chain.
     */
    int[] tableQ = {
            1000, 1003, 1, -10001, 0, 0, 0,
            1003, 3002, 2, 512, 0, 0, 0,
            1001, -1, 10, -10001, 0, 0, 0,
            3002, -1, -86065491, -10001, 0, 0, 0,
            1013, -1, 9, -10000, 0, 0, 512,
            1014, -1, 8, -10001, 0, 0, 0
    };

    /**
     * The longest chain runs 131272, 131273, 131274, 131275, 65740 and ends at 65536. The 131272
     * row carries -26112 and the 65749 row carries -130560. The 131274 row holds 1000 in its
     * fourth column.
     */
    int[] tableR = {
            65536, -1, 0, -10001, 0, 0, 0,
            65746, -1, 4, -10001, 0, 0, 0,
            65747, -1, 6, -10001, 0, 0, 0,
            65541, 65536, 7, -10000, 0, 0, 0,
            131272, 131273, 8, -10000, 0, LayoutConstants.negUnit1536, 0,
            131273, 131274, 9, -10000, 0, 0, 65536,
            131274, 131275, 10, 1000, 0, 0, 0,
            131275, 65740, 11, -10000, 0, 0, 0,
            65740, 65536, 12, -10000, 0, 0, 0,
            65741, 65742, 13, -10001, 0, 0, 0,
            65742, 65536, 14, -10000, 0, 0, 0,
            65743, -1, 15, -10000, 0, 0, 512,
            65538, 65536, 16, -10000, 0, 0, 0,
            65744, 65746, 3, -10000, 0, 0, 512,
            65745, 65747, 5, -10000, 0, 0, 512,
            65748, -1, 2, -10001, 0, 0, 0,
            65749, -1, 2, -10001, 0, -LayoutConstants.unit7680Second, 0,
            65750, 65751, 2, -10000, 0, 0, 0,
            65751, -1, 17, -10001, 0, 0, 0
    };

    /**
     * A chain from 1000 through 1001 and 1002 that ends at 3002; 1001 carries 17 * 3840 = 65280.
     */
    int[] tableS = {
            1000, 1001, 13, -10000, 0, 0, 512,
            1001, 1002, 11, -10001, 0, LayoutConstants.unit3840Second, 0,
            1002, 3002, 12, -10000, 0, 0, 0,
            3002, -1, -86065491, -10001, 0, 0, 0
    };

    /**
     * 1003 names itself as its successor, so a walk from 1000 through 1001 and 1002 stays at 1003,
     * and 1005 returns to 1000. The 1003 and 1004 rows hold opposite offsets, 26112 and -26112.
     */
    int[] tableT = {
            1000, 1001, 1, -10006, 0, -LayoutConstants.unit2560Third, 0,
            1001, 1002, 4, -10000, 0, 0, 512,
            1002, 1003, 3, -10001, 0, 0, 0,
            1003, 1003, 3, -10001, 0, LayoutConstants.unit1536Fifth, 0,
            1004, -1, 2, -10001, 0, -LayoutConstants.unit1536Fifth, 0,
            1005, 1000, 0, -10000, 0, 0, 512
    };

    /**
     * Contains closed four-row loops, such as 1000, 1002, 1001, 1003 and back to 1000. It also has
     * two-row loops: 1004 with 1005, and 1028 with 1029.
     */
    int[] tableU = {
            1050, 1051, -86065491, -10000, 0, 0, 512,
            1051, 1052, -86065491, -10001, 0, 0, 0,
            1052, 1053, -86065491, -10000, 0, 0, 512,
            1053, 43778048, -86065491, -10000, 0, 0, 512,
            1000, 1002, 13, -10001, 0, 0, 0,
            1002, 1001, 14, -10000, 0, 0, 0,
            1001, 1003, 16, -10001, 0, 0, 0,
            1003, 1000, 15, -10000, 0, 0, 0,
            1004, 1005, 36, -10001, 0, 0, 0,
            1005, 1004, 37, -10001, 0, 0, 0,
            1018, 1020, 9, -10001, 0, 0, 0,
            1020, 1019, 10, -10000, 0, 0, 0,
            1019, 1021, 11, -10001, 0, 0, 0,
            1021, 1018, 12, -10000, 0, 0, 0,
            1024, 1026, 5, -10001, 0, 0, 0,
            1026, 1025, 6, -10000, 0, 0, 0,
            1025, 1027, 7, -10001, 0, 0, 0,
            1027, 1024, 8, -10000, 0, 0, 0,
            1028, 1029, 22, -10001, 0, 0, 0,
            1029, 1028, 23, -10001, 0, 0, 0,
            1006, 1008, 47, -10001, 0, 0, 0,
            1008, 1007, 48, -10000, 0, 0, 0,
            1007, -1, 49, -10001, 0, 0, 0
    };

    /**
     * Four rows with no offsets; only 1000 leads to another row, 1001.
     */
    int[] tableV = {
            1000, 1001, -86065491, -10000, 0, 0, 0,
            1001, -1, -86065491, -10001, 0, 0, 0,
            1002, -1, -86065491, -10000, 0, 0, 512,
            1003, -1, -86065491, -10001, 0, 0, 0
    };

    /**
     * Two parallel three-row chains, 1000 to 1002 and 1004 to 1006, each starting with -10003 in
     * its fourth column.
     */
    int[] tableW = {
            1000, 1001, 5, -10003, 0, 0, 0,
            1001, 1002, 6, -10000, 0, 0, 0,
            1002, -1, 7, -10001, 0, 0, 0,
            1004, 1005, 19, -10003, 0, 0, 0,
            1005, 1006, 20, -10000, 0, 0, 0,
            1006, -1, 21, -10001, 0, 0, 0
    };

    /**
     * 1000 and 1002 point at each other, and 1003 leads to 1004, which ends.
     */
    int[] tableX = {
            1000, 1002, 117, -10001, 0, 0, 0,
            1002, 1000, 118, -10000, 0, 0, 268435456,
            1003, 1004, 121, -10000, 0, 0, 0,
            1004, -1, 122, -10001, 0, 0, 0
    };

    /**
     * 1002 and 1005 both lead to 3002, the last row, which ends with -1; 1006 returns to 1000.
     */
    int[] tableY = {
            1000, -1, 0, -10001, 0, 0, 0,
            1001, 1002, 109, -10001, 0, 0, 0,
            1002, 3002, 1, -10000, 0, 0, 0,
            1003, -1, 113, -10001, 0, 0, 0,
            1004, 1002, 110, -10001, 0, 0, 0,
            1005, 3002, 111, -10000, 0, 0, 0,
            1007, -1, 0, -10001, 0, 0, 0,
            1006, 1000, 116, -10000, 0, 0, 512,
            3002, -1, -86065491, -10001, 0, 0, 0
    };

    /**
     * All four rows form one loop from 1000 to 1003 and back. The sixth column carries 34816 in
     * the 1001 row and -13056 in the 1003 row, and 1002 holds 3000 in its fourth column.
     */
    int[] tableZ = {
            1000, 1001, 35, -10001, 0, 0, 0,
            1001, 1002, 36, -10001, 0, LayoutConstants.unitShl11Third, 0,
            1002, 1003, 36, 3000, 0, 0, 0,
            1003, 1000, 36, -10001, 0, LayoutConstants.negUnit768, 0
    };

    /**
     * 1001 leads to 1002 and 1003 back to 1000, while 1000 and 1002 end with -1.
     */
    int[] tableAA = {
            1000, -1, -86065491, -10001, 0, 0, 0,
            1001, 1002, -86065491, -10000, 0, 0, 512,
            1002, -1, -86065491, -10001, 0, 0, 0,
            1003, 1000, -86065491, -10000, 0, 0, 512
    };

    /**
     * 1034 with 1035 and 1041 with 1042 form two-row loops. 1047 leads to 1048, which ends, and
     * 1049 returns to 1046.
     */
    int[] tableAB = {
            1034, 1035, 27, -10001, 0, 0, 0,
            1041, 1042, 28, -10001, 0, 0, 0,
            1035, 1034, 33, -10000, 0, 0, 512,
            1042, 1041, 34, -10000, 0, 0, 512,
            1036, 1037, 32, -10000, 0, 0, 512,
            1037, 43778048, 32, -10001, 0, 0, 0,
            1043, 1045, 30, -10000, 0, 0, 512,
            1044, 1045, 30, -10000, 0, 0, 512,
            1045, 43778048, 31, -10000, 0, 0, 512,
            1046, -1, 15, -10001, 0, 0, 0,
            1047, 1048, 16, -10000, 0, 0, 512,
            1048, -1, 17, -10001, 0, 0, 0,
            1049, 1046, 18, -10000, 0, 0, 512
    };

    /**
     * 1002 carries -10018 in its fourth column, a value found in no other table; 1000 leads to
     * 1001 and 1002 to 1003.
     */
    int[] tableAC = {
            1000, 1001, 3, -10001, 0, 0, 0,
            1001, -1, 21, -10001, 0, 0, 0,
            1002, 1003, 15, -10018, 0, 0, 512,
            1003, -1, 12, -10001, 0, 0, 0,
            1006, 43778048, 10, -10000, 0, 0, 512
    };

    /**
     * Position is the index: emptyTable is 0, tableB through tableJ are 1 to 9, tableL through
     * tableAC are 10 to 27, and tableK is 28. The entries are the same array objects as the
     * fields, so a write through tables also changes the named table. Inserting or reordering
     * entries shifts every later index.
     */
    int[][] tables = { emptyTable, tableB, tableC, tableD, tableE, tableF, tableG, tableH, tableI, tableJ,
            tableL, tableM, tableN, tableO, tableP, tableQ, tableR, tableS, tableT, tableU, tableV, tableW,
            tableX, tableY, tableZ, tableAA, tableAB, tableAC, tableK };
}
