import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 9: quit to the main menu from the pause menu. */
public class QuitFromPauseTest {

   @Test
   public void quitToMenu() {
      GameDriver.start();
      GameDriver.choose(2, 0);
      GameDriver.waitState(14);
      GameDriver.press(GameDriver.SOFT_LEFT);
      GameDriver.waitState(11);
      GameDriver.choose(7, 2);
      GameDriver.frames(5);
      GameDriver.choose(5, 0);
      GameDriver.waitState(6);
      assertEquals(6, GameScreen.state);
   }
}
