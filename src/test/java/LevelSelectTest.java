import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 5: level select lists best level + 2 levels, all of them with cheats; A18 plays one. */
public class LevelSelectTest {

   @Test
   public void levelSelectListsAndPlaysChosenLevel() throws Exception {
      GameDriver.start();
      GameDriver.openLevelSelect(0);
      // No best level yet (-1): one level.
      assertEquals(1, slotCount());
      GameDriver.press(GameDriver.SOFT_LEFT);
      GameDriver.waitState(21);
      GameDriver.press(GameDriver.SOFT_LEFT);
      GameDriver.waitState(23);
      GameDriver.press(GameDriver.SOFT_LEFT);
      GameDriver.waitState(6);
      GameDriver.cheatsOn();
      GameDriver.openLevelSelect(0);
      assertEquals(10, slotCount());
      // Three entries show at a time; two more downs scroll the list to the fifth (level 4).
      for (int i = 0; i < 4; i++) {
         GameDriver.press(GameDriver.DOWN);
      }
      assertEquals(4, MenuScreen.listScroll + MenuScreen.values[11]);
      GameDriver.press(GameDriver.FIRE);
      GameDriver.continueLoad();
      assertEquals(4, GameScreen.levelIndex);
      assertEquals(4, GameDriver.record()[8]);
   }

   private static int slotCount() {
      return (Integer) GameDriver.field(MenuScreen.class, "slotCount", null);
   }
}
