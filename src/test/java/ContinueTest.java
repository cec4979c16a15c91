import java.lang.reflect.Field;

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
      GameDriver.choose(2, 0);
      GameDriver.waitState(14);
      assertEquals(0, GameDriver.record()[8]);
      GameDriver.press(GameDriver.SOFT_LEFT);
      GameDriver.waitState(11);
      GameDriver.choose(7, 2);
      waitPopup();
      GameDriver.choose(5, 0);
      GameDriver.waitState(6);
      // Element 2 of the main menu has become Continue (A4).
      assertEquals(4, menuField(MenuScreen.getElement(2), "pageAction"));
      GameDriver.choose(2, 0);
      GameDriver.waitState(4);
      // The load stops on its banner until the player fires it (A27).
      MenuScreen banner = ((MenuScreen[][]) menuField(null, "elements"))[12][5];
      for (int i = 0; i < 300 && (Integer) menuField(banner, "pageAction") != 27; i++) {
         GameDriver.frames(1);
      }
      GameDriver.press(GameDriver.FIRE);
      GameDriver.waitState(14);
      assertEquals(GameDriver.record()[8], GameScreen.levelIndex);
   }


   private static void waitPopup() {
      for (int i = 0; i < 100 && !MenuScreen.dialogActive; i++) {
         GameDriver.frames(1);
      }
      GameDriver.frames(3);
   }

   private static Object menuField(MenuScreen element, String name) throws Exception {
      Field field = MenuScreen.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(element);
   }
}
