import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 11: each death costs a try, shown as the HUD lives, and restarts the level where the player
 * last stood with pickups kept; with none left the game-over popup offers a retry.
 */
public class LoseAllTriesTest {

   /** Walks right onto the spikes (x 590 in every level), jumping the step, and stays there until tries reaches the given count. */
   private static void dieUntil(int tries) {
      for (int i = 0; i < 600 && Entity.tries > tries; i++) {
         Entity player = Entity.player;
         if (player != null && player.worldX < 580) {
            int x = player.worldX;
            GameDriver.hold(GameDriver.RIGHT, 3);
            if (player.worldX == x) {
               GameDriver.press(GameDriver.UP);
            }
         } else {
            GameDriver.frames(3);
         }
      }
      assertEquals(tries, Entity.tries);
   }

   @Test
   public void lastDeathOffersRetry() {
      GameDriver.start();
      GameDriver.newGame();
      assertEquals(3, Entity.tries);
      for (int tries = 2; tries >= 0; tries--) {
         dieUntil(tries);
         GameDriver.frames(10);
         assertEquals("the level restarts", 14, GameScreen.state);
         assertEquals("HUD lives", tries, Entity.lives);
         assertEquals("the three coins stay taken", 3, Entity.coins);
         assertTrue("restarts near the last pickup, not at x 60", Entity.player.worldX > 500);
         assertEquals(5, Entity.health);
      }
      dieUntil(-1);
      GameDriver.frames(5);
      assertTrue("text 86 first", MenuScreen.isNoTriesPrompt());
      GameDriver.frames(80);
      assertTrue("then popup 87", MenuScreen.dialogActive && !MenuScreen.isNoTriesPrompt());
      GameDriver.choose(5, 0);
      GameDriver.frames(10);
      assertFalse(MenuScreen.dialogActive);
      assertEquals(14, GameScreen.state);
      assertEquals(3, Entity.tries);
      assertEquals(5, Entity.health);
   }
}
