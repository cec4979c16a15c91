/*
 * Starts from a save with no level in progress, picks New game and checks the loading screen's
 * labels before play begins, then the level, type and save byte once play starts.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 2: New game on the main menu (A25) loads level 0, showing its name and a tip. */
public class FirstNewGameTest {

   @Test
   public void newGameLoadsLevelZeroAndSavesIt() throws Exception {
      GameDriver.start();
      // Byte 8 of the save is the level in progress, and -1 means none, so this holds only on a
      // fresh store.
      assertEquals(-1, GameDriver.record()[8]);
      GameDriver.choose(2, 0);
      GameDriver.waitState(4);
      MenuScreen name = GameDriver.element(12, 6);
      MenuScreen tip = GameDriver.element(12, 2);
      assertEquals("level name", 43, GameDriver.field(MenuScreen.class, "labelIndex", name));
      assertEquals(true, GameDriver.field(MenuScreen.class, "visible", tip));
      int tipText = (Integer) GameDriver.field(MenuScreen.class, "labelIndex", tip);
      // Any label from 54 to 63 passes, so the test does not depend on which tip is shown.
      assertTrue("tip text " + tipText, tipText >= 54 && tipText <= 63);
      GameDriver.waitState(14);
      assertEquals(0, GameScreen.levelIndex);
      assertEquals(0, GameScreen.levelType);
      assertEquals("level in progress saved", 0, GameDriver.record()[8]);
   }
}
