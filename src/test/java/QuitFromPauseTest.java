import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 9: quit to the main menu from the pause menu. */
public class QuitFromPauseTest {

   @Test
   public void quitToMenu() {
      GameDriver.start();
      GameDriver.newGame();
      GameDriver.quitToMenu();
      assertEquals(6, GameScreen.state);
   }
}
