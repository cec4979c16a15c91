import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 20: the key sequence in the main menu enables cheats; `*` and a key then `#` toggle them. */
public class CheatsTest {

   @Test
   public void sequenceEnablesCheatsAndHeldKeysToggleThem() throws Exception {
      GameDriver.start();
      GameDriver.keyCheats();
      assertTrue(GameScreen.cheatEnabled);
      boolean fastMove = GameScreen.isCheatOn(0);
      GameDriver.holdOneFrame(GameDriver.STAR, 16);
      assertEquals(!fastMove, GameScreen.isCheatOn(0));
      // key 7 (keypad 1) is in the mask of cheat 1 (128) and not of cheat 3 (512)
      GameDriver.holdOneFrame(49, 7);
      boolean rects = GameScreen.isCheatOn(1);
      boolean unlock = GameScreen.isCheatOn(3);
      GameDriver.holdOneFrame(GameDriver.POUND, 17);
      assertEquals(!rects, GameScreen.isCheatOn(1));
      assertEquals(unlock, GameScreen.isCheatOn(3));
   }
}
