import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 5: level select lists best level + 2 levels, all of them with cheats; A18 plays one. */
public class LevelSelectTest {

   @Test
   public void levelSelectListsAndPlaysChosenLevel() throws Exception {
      GameDriver.start();
      openLevelSelect();
      // No best level yet (-1): one level.
      assertEquals(1, slotCount());
      GameDriver.press(GameDriver.SOFT_LEFT);
      GameDriver.waitState(21);
      GameDriver.press(GameDriver.SOFT_LEFT);
      GameDriver.waitState(23);
      GameDriver.press(GameDriver.SOFT_LEFT);
      GameDriver.waitState(6);
      enableCheats();
      openLevelSelect();
      assertEquals(10, slotCount());
      // Three entries show at a time; two more downs scroll the list to the fifth (level 4).
      for (int i = 0; i < 4; i++) {
         GameDriver.press(GameDriver.DOWN);
      }
      assertEquals(4, MenuScreen.remainingCount + MenuScreen.values[11]);
      GameDriver.press(GameDriver.FIRE);
      GameDriver.waitState(4);
      MenuScreen banner = ((MenuScreen[][]) menuField("elements"))[12][5];
      Field pageAction = MenuScreen.class.getDeclaredField("pageAction");
      pageAction.setAccessible(true);
      for (int i = 0; i < 300 && pageAction.getInt(banner) != 27; i++) {
         GameDriver.frames(1);
      }
      GameDriver.press(GameDriver.FIRE);
      GameDriver.waitState(14);
      assertEquals(4, GameScreen.levelIndex);
      assertEquals(4, GameDriver.record()[8]);
   }

   /** Play (A26), level select (A5), first game type (A15). */
   private static void openLevelSelect() {
      GameDriver.choose(2, 1);
      GameDriver.waitState(23);
      GameDriver.choose(15, 1);
      GameDriver.waitState(21);
      GameDriver.choose(10, 0);
      GameDriver.waitState(7);
   }

   private static int slotCount() throws Exception {
      return (Integer) menuField("slotCount");
   }


   /**
    * Keys 1,0,1,3,1,1,9,7,3,* turn cheat mode on. The last key is tapped within one frame: held
    * across a frame, * also toggles cheat 0, whose status line reads Entity.player, null in the menu.
    */
   private static void enableCheats() {
      // A key lost while the menu settles restarts the sequence, so it is keyed again.
      for (int tries = 0; tries < 3 && !GameScreen.cheatEnabled; tries++) {
         for (int key : new int[] {'1', '0', '1', '3', '1', '1', '9', '7', '3'}) {
            GameDriver.press(key);
         }
         MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameDriver.STAR);
         MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameDriver.STAR);
         GameDriver.frames(3);
      }
      assertTrue("cheat mode", GameScreen.cheatEnabled);
   }

   private static Object menuField(String name) throws Exception {
      Field field = MenuScreen.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(null);
   }
}
