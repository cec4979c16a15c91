import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 3: a new game of a type with progress asks first (popup 121) and forgets its best level. */
public class NewGameOverProgressTest {

   @Test
   public void confirmedNewGameResetsBestLevel() throws Exception {
      GameDriver.start();
      // Cheat mode, then cheat 6 finishes level 0.
      GameDriver.cheatsOn();
      GameDriver.newGame();
      GameDriver.completeLevel();
      GameDriver.waitState(19);
      GameDriver.press(GameDriver.SOFT_LEFT);
      GameDriver.waitState(6);
      assertEquals("best level saved", 0, GameDriver.record()[5]);
      GameDriver.playMenu(0, 0);
      GameDriver.waitPopup();
      assertEquals("popup message", 121, ((int[][]) GameDriver.field(MenuScreen.class, "dialogStack", null))[0][2]);
      GameDriver.choose(5, 0);
      GameDriver.continueLoad();
      assertEquals(0, GameScreen.levelIndex);
      assertEquals(-1, GameScreen.bestLevelA);
      assertEquals(-1, GameDriver.record()[5]);
      assertEquals(0, GameDriver.record()[8]);
   }
}
