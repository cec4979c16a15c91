import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The tries count-down: a death takes one try, shown as the HUD lives, and the restart keeps what was taken. */
public class TriesRulesTest {

   @Test
   public void lostTryRestartsWhereThePlayerLastStoodWithPickupsKept() {
      GameDriver.start();
      GameDriver.choose(2, 0);
      GameDriver.waitState(14);
      LoseAllTriesTest.dieUntil(2);
      GameDriver.frames(10);
      assertEquals(14, GameScreen.state);
      assertEquals("HUD lives", 2, Entity.lives);
      assertEquals("the three coins stay taken", 3, Entity.coins);
      assertTrue("restarts near the last pickup, not at x 60", Entity.player.worldX > 500);
      assertEquals(5, Entity.health);
   }
}
