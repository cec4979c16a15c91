import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Save record layout (saveProgress/loadProgress): written on entering a new game, read back by
 * Continue, written again on leaving the options; the best levels read back set the level select.
 */
public class SaveRecordTest {

   @Test
   public void recordIsWrittenAndReadBack() throws Exception {
      GameDriver.start();
      // Play menu, new game, first type: with no level in progress A15 starts level 0 at once.
      GameDriver.playMenu(0, 0);
      GameDriver.continueLoad();
      byte[] save = GameDriver.record();
      assertEquals(0, save[7]);
      assertEquals(0, save[8]);
      assertEquals(3, save[21] | save[22] << 8);
      GameDriver.quitToMenu();

      // A record as an earlier run would leave it: progress, best levels 3 and 1, type 1,
      // stats 7 and 5, two tries; level 0 in progress as before.
      save[4] = 1;
      save[5] = 3;
      save[6] = 1;
      save[7] = 1;
      save[9] = 7;
      save[10] = 5;
      save[21] = 2;
      GameDriver.writeRecord(save);
      GameDriver.choose(2, 0);
      GameDriver.continueLoad();
      assertTrue(GameScreen.hasProgress);
      assertEquals(3, GameScreen.bestLevelA);
      assertEquals(1, GameScreen.bestLevelB);
      assertEquals(1, GameScreen.levelType);
      assertEquals(7, Entity.triesLost);
      assertEquals(5, Entity.levelsAllTaken);
      assertEquals("a continued level keeps its tries", 3, Entity.tries);

      GameDriver.quitToMenu();
      GameDriver.choose(2, 2);
      GameDriver.waitState(8);
      GameDriver.press(GameDriver.SOFT_LEFT);
      GameDriver.waitState(6);
      save = GameDriver.record();
      assertEquals(1, save[4]);
      assertEquals(3, save[5]);
      assertEquals(1, save[6]);
      assertEquals(1, save[7]);
      assertEquals(7, save[9]);
      assertEquals(5, save[10]);
      assertEquals(3, save[21] | save[22] << 8);

      // Level select lists best level + 2 per type; type 1 is offered once there is progress.
      GameDriver.openLevelSelect(0);
      assertEquals(5, GameDriver.field(MenuScreen.class, "slotCount", null));
      GameDriver.press(GameDriver.SOFT_LEFT);
      GameDriver.waitState(21);
      GameDriver.choose(10, 1);
      GameDriver.waitState(7);
      assertEquals(3, GameDriver.field(MenuScreen.class, "slotCount", null));
   }
}
