/*
 * Opens help from the main menu and reads the static helpPage through reflection after each key
 * press. Pages must step by one and wrap at both ends, and the soft key returns to the menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 16: A10 opens help; right and left flip through 8 pages and wrap around. */
public class HelpTest {

   @Test
   public void leftAndRightFlipEightPages() {
      GameDriver.start();
      GameDriver.choose(2, 3);
      GameDriver.waitState(20);
      assertEquals(0, page());
      GameDriver.press(GameDriver.RIGHT);
      assertEquals(1, page());
      GameDriver.press(GameDriver.LEFT);
      // The first left goes from page 1 to 0, and the second wraps from 0 to the last page, 7.
      GameDriver.press(GameDriver.LEFT);
      assertEquals(7, page());
      GameDriver.press(GameDriver.RIGHT);
      assertEquals(0, page());
      GameDriver.press(GameDriver.SOFT_LEFT);
      GameDriver.waitState(6);
   }

   private static int page() {
      return (Integer) GameDriver.field(MenuScreen.class, "helpPage", null);
   }
}
