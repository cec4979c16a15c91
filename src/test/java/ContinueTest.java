import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Job 4: Continue. The game's state is static and a JVM starts the MIDlet once, so the app
 * cannot be restarted here; the saved level is reached as a player would after a restart:
 * a level is saved in play, the player quits to the main menu and picks Continue, which reads
 * the record back from the store.
 */
public class ContinueTest {

   @Test
   public void continueLoadsTheSavedLevel() throws Exception {
      GameDriver.start();
      GameDriver.newGame();
      assertEquals(0, GameDriver.record()[8]);
      GameDriver.quitToMenu();
      // Element 2 of the main menu has become Continue (A4).
      assertEquals(4, GameDriver.field(MenuScreen.class, "pageAction", MenuScreen.getElement(2)));
      GameDriver.choose(2, 0);
      // The load stops on its banner until the player fires it (A27).
      GameDriver.continueLoad();
      assertEquals(GameDriver.record()[8], GameScreen.levelIndex);
   }
}
