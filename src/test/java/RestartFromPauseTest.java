import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 8: restart the level from the pause menu; what was taken comes back. */
public class RestartFromPauseTest {

   @Test
   public void restartLevel() {
      GameDriver.start();
      GameDriver.newGame();
      GameDriver.hold(GameDriver.RIGHT, 60);
      assertEquals(3, Entity.coins);
      GameDriver.restartLevel();
      assertEquals(0, Entity.coins);
      assertEquals(60, Entity.player.worldX);
   }
}
