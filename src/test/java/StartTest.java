import java.lang.reflect.Field;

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
      assertEquals("main menu group on screen", 2, menuField(null, "currentScreenId"));
      // With nothing saved, element 2 offers a new game (A25), not Continue.
      assertEquals(25, menuField(MenuScreen.getElement(2), "pageAction"));
      // The record is new: no level in progress and no best level of either type.
      byte[] save = GameDriver.record();
      assertEquals(-1, save[8]);
      assertEquals(-1, save[5]);
      assertEquals(-1, save[6]);
   }

   private static Object menuField(MenuScreen element, String name) throws Exception {
      Field field = MenuScreen.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(element);
   }
}
