/**
 * Which sprite slot of GameScreen.sprites a level object or a menu element draws with.
 */
public final class ItemTable {

   /**
    * Look (field 4 of a level object record) to sprite slot: look 0 has no sprite, and looks 1–48
    * use the slot of the same number.
    */
   static final byte[] itemTypes = {-1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
         22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48};

   /**
    * Menu sprite id (kind 1 and 2 elements of "/13") to sprite slot: the splash 0, the loading
    * screen's 3 and the sprites loaded at boot, 1, 2, 4, 5, 7 and 8.
    */
   static final byte[] spriteIds = {0, 1, 2, 3, 4, 5, 7, 8};
}
