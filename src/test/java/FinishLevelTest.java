import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 12: a finished level shows its stats (S19); fire plays the next level, which is saved with the best level. */
public class FinishLevelTest {

   @Test
   public void fireOnLevelCompleteLoadsAndSavesTheNextLevel() throws Exception {
      GameDriver.start();
      GameDriver.cheatsOn();
      GameDriver.newGame();
      assertEquals(0, GameScreen.levelIndex);
      GameDriver.completeLevel();
      GameDriver.waitState(19);
      assertEquals(0, GameScreen.bestLevelA);
      GameDriver.press(GameDriver.FIRE);
      GameDriver.continueLoad();
      assertEquals(1, GameScreen.levelIndex);
      assertEquals(1, GameDriver.record()[8]);
      assertEquals(0, GameDriver.record()[5]);
   }
}
