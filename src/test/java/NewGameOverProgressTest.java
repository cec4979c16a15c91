import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 3: a new game of a type with progress asks first (popup 121) and forgets its best level. */
public class NewGameOverProgressTest {

   @Test
   public void confirmedNewGameResetsBestLevel() throws Exception {
      GameDriver.start();
      // Cheat mode, then cheat 6 (a right key, then # held) finishes level 0.
      enableCheats();
      GameDriver.choose(2, 0);
      GameDriver.waitState(14);
      GameDriver.press('6');
      GameDriver.hold(GameDriver.POUND, 3);
      GameDriver.waitState(19);
      GameDriver.press(GameDriver.SOFT_LEFT);
      GameDriver.waitState(6);
      assertEquals("best level saved", 0, GameDriver.record()[5]);
      GameDriver.choose(2, 1);
      GameDriver.waitState(23);
      GameDriver.choose(15, 0);
      GameDriver.waitState(21);
      GameDriver.choose(10, 0);
      waitPopup();
      assertEquals("popup message", 121, ((int[][]) menuField("dialogStack"))[0][2]);
      GameDriver.choose(5, 0);
      GameDriver.waitState(4);
      MenuScreen banner = ((MenuScreen[][]) menuField("elements"))[12][5];
      Field pageAction = MenuScreen.class.getDeclaredField("pageAction");
      pageAction.setAccessible(true);
      for (int i = 0; i < 300 && pageAction.getInt(banner) != 27; i++) {
         GameDriver.frames(1);
      }
      GameDriver.press(GameDriver.FIRE);
      GameDriver.waitState(14);
      assertEquals(0, GameScreen.levelIndex);
      assertEquals(-1, GameScreen.bestLevelA);
      assertEquals(-1, GameDriver.record()[5]);
      assertEquals(0, GameDriver.record()[8]);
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


   private static void waitPopup() {
      for (int i = 0; i < 100 && !MenuScreen.dialogActive; i++) {
         GameDriver.frames(1);
      }
      GameDriver.frames(3);
   }

   private static Object menuField(String name) throws Exception {
      Field field = MenuScreen.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(null);
   }
}
