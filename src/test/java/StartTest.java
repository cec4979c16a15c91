import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 1: boot, splash, loading and title lead to the main menu, and the save record is made. */
public class StartTest {

   @Test
   public void bootReachesMainMenuAndCreatesSave() throws Exception {
      GameDriver.start();
      // A few frames more for the menu screen to be built under a busy machine.
      GameDriver.frames(5);
      assertEquals(6, GameScreen.state);
      assertEquals("main menu group on screen", 2, GameDriver.field(MenuScreen.class, "currentScreenId", null));
      // With nothing saved, element 2 offers a new game (A25), not Continue.
      assertEquals(25, GameDriver.field(MenuScreen.class, "pageAction", MenuScreen.getElement(2)));
      // The record is new: no level in progress and no best level of either type.
      byte[] save = GameDriver.record();
      assertEquals(-1, save[8]);
      assertEquals(-1, save[5]);
      assertEquals(-1, save[6]);
   }
}
