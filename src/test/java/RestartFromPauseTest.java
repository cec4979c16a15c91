import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 8: restart the level from the pause menu; what was taken comes back. */
public class RestartFromPauseTest {

   @Test
   public void restartLevel() {
      GameDriver.start();
      GameDriver.choose(2, 0);
      GameDriver.waitState(14);
      GameDriver.hold(GameDriver.RIGHT, 60);
      assertEquals(3, Entity.coins);
      GameDriver.press(GameDriver.SOFT_LEFT);
      GameDriver.waitState(11);
      GameDriver.choose(7, 3);
      GameDriver.frames(5);
      GameDriver.choose(5, 0);
      GameDriver.waitState(14);
      GameDriver.frames(10);
      assertEquals(0, Entity.coins);
      assertEquals(60, Entity.player.worldX);
   }
}
