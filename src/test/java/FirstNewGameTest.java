import java.lang.reflect.Field;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 2: New game on the main menu (A25) loads level 0, showing its name and a tip. */
public class FirstNewGameTest {

   @Test
   public void newGameLoadsLevelZeroAndSavesIt() throws Exception {
      GameDriver.start();
      assertEquals(-1, GameDriver.record()[8]);
      GameDriver.choose(2, 0);
      GameDriver.waitState(4);
      MenuScreen name = element(12, 6);
      MenuScreen tip = element(12, 2);
      assertEquals("level name", 43, menuField(name, "labelIndex"));
      assertEquals(true, menuField(tip, "visible"));
      int tipText = (Integer) menuField(tip, "labelIndex");
      assertTrue("tip text " + tipText, tipText >= 54 && tipText <= 63);
      GameDriver.waitState(14);
      assertEquals(0, GameScreen.levelIndex);
      assertEquals(0, GameScreen.levelType);
      assertEquals("level in progress saved", 0, GameDriver.record()[8]);
   }

   private static MenuScreen element(int group, int index) throws Exception {
      return ((MenuScreen[][]) menuField(null, "elements"))[group][index];
   }

   private static Object menuField(MenuScreen element, String name) throws Exception {
      Field field = MenuScreen.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(element);
   }
}
