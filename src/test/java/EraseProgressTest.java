import java.lang.reflect.Field;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 15: with a level in progress, options offer erase: A8, the popup's yes, A103, text 85. */
public class EraseProgressTest {

   @Test
   public void eraseClearsTheLevelInProgressAndSaysSo() throws Exception {
      GameDriver.start();
      GameDriver.choose(2, 0);
      GameDriver.waitState(14);
      GameDriver.press(GameDriver.SOFT_LEFT);
      GameDriver.waitState(11);
      GameDriver.choose(7, 2);
      GameDriver.frames(3);
      GameDriver.choose(5, 0);
      GameDriver.waitState(6);
      assertEquals(0, GameDriver.record()[8]);
      GameDriver.choose(2, 2);
      GameDriver.waitState(8);
      GameDriver.choose(4, 2);
      GameDriver.frames(3);
      GameDriver.choose(5, 0);
      GameDriver.frames(3);
      assertEquals(-1, GameDriver.record()[8]);
      assertTrue(MenuScreen.dialogActive);
      Field stack = MenuScreen.class.getDeclaredField("dialogStack");
      stack.setAccessible(true);
      assertEquals(85, ((int[][]) stack.get(null))[0][2]);
      GameDriver.press(GameDriver.FIRE);
      assertFalse(MenuScreen.dialogActive);
   }
}
