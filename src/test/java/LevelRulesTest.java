import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Rules the level jobs rest on: the level order and the best level kept per game type. */
public class LevelRulesTest {

   @BeforeClass
   public static void boot() {
      GameDriver.start();
      FinishLevelTest.cheatsOn();
   }

   /** From the main menu: Play, level select, game type, then the level (all listed with cheats on). */
   static void playLevel(int type, int level) {
      GameDriver.choose(2, 1);
      GameDriver.waitState(23);
      GameDriver.choose(15, 1);
      GameDriver.waitState(21);
      GameDriver.choose(10, type);
      GameDriver.waitState(7);
      for (int i = 0; i < 12 && MenuScreen.remainingCount + MenuScreen.values[11] < level; i++) {
         GameDriver.press(GameDriver.DOWN);
      }
      GameDriver.press(GameDriver.FIRE);
      FinishLevelTest.waitPlay();
      assertEquals(level, GameScreen.levelIndex);
   }

   /** Back to the main menu from play (pause, quit, yes) or from the level-complete screen (soft key, A12). */
   private static void toMenu() {
      if (GameScreen.state == 14) {
         GameDriver.press(GameDriver.SOFT_LEFT);
         GameDriver.waitState(11);
         GameDriver.choose(7, 2);
         GameDriver.frames(5);
         GameDriver.choose(5, 0);
      } else if (GameScreen.state == 19) {
         GameDriver.press(GameDriver.SOFT_LEFT);
      }
      GameDriver.waitState(6);
   }

   @Test
   public void levelFiveLeadsToTenThenSix() {
      toMenu();
      playLevel(0, 5);
      FinishLevelTest.completeLevel();
      FinishLevelTest.waitPlay();
      assertEquals(10, GameScreen.levelIndex);
      FinishLevelTest.completeLevel();
      GameDriver.waitState(19);
      assertEquals("level 10 counts as 5", 5, GameScreen.bestLevelA);
      GameDriver.press(GameDriver.FIRE);
      FinishLevelTest.waitPlay();
      assertEquals(6, GameScreen.levelIndex);
   }

   @Test
   public void bestLevelIsKeptPerGameType() throws Exception {
      toMenu();
      int bestOfFirstType = GameScreen.bestLevelA;
      playLevel(1, 1);
      FinishLevelTest.completeLevel();
      GameDriver.waitState(19);
      toMenu();
      assertEquals(1, GameScreen.bestLevelB);
      assertEquals(bestOfFirstType, GameScreen.bestLevelA);
      byte[] save = GameDriver.record();
      assertEquals(bestOfFirstType, save[5]);
      assertEquals(1, save[6]);
   }
}
