import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 21: skipping the intro scene of a level, started from level select so the scene plays. */
public class SkipCutsceneTest {

   @Test
   public void skipIntro() {
      GameDriver.start();
      GameDriver.frames(10);
      GameDriver.openLevelSelect(0);
      GameDriver.choose(11, 0);
      // Outside a first new game the loaded level waits for fire (A27).
      GameDriver.continueLoad();
      for (int i = 0; i < 40 && !GameScreen.hintVisible; i++) {
         GameDriver.frames(1);
      }
      assertTrue("the intro scene speaks", GameScreen.hintVisible && GameScreen.hasRunnableScript());

      GameDriver.press(GameDriver.SOFT_RIGHT);
      GameDriver.frames(5);
      assertFalse("scene over", GameScreen.hasRunnableScript());
      assertFalse("no bubble left", GameScreen.hintVisible);
      assertEquals(14, GameScreen.state);
   }
}
