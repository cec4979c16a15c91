import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Rules the level jobs rest on: the level order and the best level kept per game type. */
public class LevelRulesTest {

   @BeforeClass
   public static void boot() {
      GameDriver.start();
      GameDriver.cheatsOn();
   }

   /** Back to the main menu from play (pause, quit, yes) or from the level-complete screen (soft key, A12). */
   private static void toMenu() {
      if (GameScreen.state == 14) {
         GameDriver.quitToMenu();
      } else if (GameScreen.state == 19) {
         GameDriver.press(GameDriver.SOFT_LEFT);
      }
      GameDriver.waitState(6);
   }

   @Test
   public void levelFiveLeadsToTenThenSix() {
      toMenu();
      GameDriver.playLevel(0, 5);
      GameDriver.completeLevel();
      GameDriver.continueLoad();
      assertEquals(10, GameScreen.levelIndex);
      GameDriver.completeLevel();
      GameDriver.waitState(19);
      assertEquals("level 10 counts as 5", 5, GameScreen.bestLevelA);
      GameDriver.press(GameDriver.FIRE);
      GameDriver.continueLoad();
      assertEquals(6, GameScreen.levelIndex);
   }

   @Test
   public void bestLevelIsKeptPerGameType() throws Exception {
      toMenu();
      int bestOfFirstType = GameScreen.bestLevelA;
      GameDriver.playLevel(1, 1);
      GameDriver.completeLevel();
      GameDriver.waitState(19);
      toMenu();
      assertEquals(1, GameScreen.bestLevelB);
      assertEquals(bestOfFirstType, GameScreen.bestLevelA);
      byte[] save = GameDriver.record();
      assertEquals(bestOfFirstType, save[5]);
      assertEquals(1, save[6]);
   }
}
