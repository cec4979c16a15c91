import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 20: the key sequence in the main menu enables cheats; `*` and a key then `#` toggle them. */
public class CheatsTest {

   // 1 0 1 3 1 1 9 7 3 * give game keys 7, 6, 7, 9, 7, 7, 15, 13, 9, 16
   static final int[] SEQUENCE = {49, 48, 49, 51, 49, 49, 57, 55, 51, 42};

   @Test
   public void sequenceEnablesCheatsAndHeldKeysToggleThem() throws Exception {
      GameDriver.start();
      for (int code : SEQUENCE) {
         GameDriver.press(code);
      }
      assertTrue(GameScreen.cheatEnabled);
      boolean fastMove = GameScreen.isCheatOn(0);
      tap(GameDriver.STAR, 16);
      assertEquals(!fastMove, GameScreen.isCheatOn(0));
      // key 7 (keypad 1) is in the mask of cheat 1 (128) and not of cheat 3 (512)
      tap(49, 7);
      boolean rects = GameScreen.isCheatOn(1);
      boolean unlock = GameScreen.isCheatOn(3);
      tap(GameDriver.POUND, 17);
      assertEquals(!rects, GameScreen.isCheatOn(1));
      assertEquals(unlock, GameScreen.isCheatOn(3));
   }

   // holds a key for exactly one frame: held keys toggle on every frame they stay down
   private static void tap(int keyCode, int action) throws InterruptedException {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
      while (!GameBase.isKeyHeld(action)) {
         Thread.sleep(1);
      }
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
      GameDriver.frames(3);
   }
}
