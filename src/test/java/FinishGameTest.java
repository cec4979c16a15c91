import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 13: finishing level 9 shows the ending, saves the second game type as unlocked and goes on to it. */
public class FinishGameTest {

   @Test
   public void lastLevelEndsTheGameAndUnlocksTheSecondType() throws Exception {
      GameDriver.start();
      GameDriver.cheatsOn();
      GameDriver.playLevel(0, 9);
      GameDriver.completeLevel();
      GameDriver.waitState(19);
      GameDriver.press(GameDriver.FIRE);
      // the ending text (91) in a text box; fire goes on to the about screen
      GameDriver.frames(10);
      assertTrue(MenuScreen.dialogActive);
      GameDriver.press(GameDriver.FIRE);
      GameDriver.waitState(15);
      byte[] save = GameDriver.record();
      assertEquals("progress (second type unlocked)", 1, save[4]);
      assertEquals("game type", 1, save[7]);
      assertEquals("level", 0, save[8]);
      // without the full version the soft key leads back to the main menu
      GameDriver.press(GameDriver.SOFT_LEFT);
      GameDriver.waitState(6);
      GameDriver.keyCheats();
      assertEquals(false, GameScreen.cheatEnabled);
      GameDriver.openLevelSelect(1);
   }
}
