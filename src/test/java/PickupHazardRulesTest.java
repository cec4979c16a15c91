import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Rules of pickups and hazards on level 0: the walker hurts once, then the hurt pause keeps the
 * player safe though it still touches him; the life token survives a restart, and the third
 * token gives a life.
 */
public class PickupHazardRulesTest {

   @Test
   public void hurtPauseAndThreeTokensGiveALife() {
      GameDriver.start();
      GameDriver.choose(2, 0);
      GameDriver.waitState(14);
      int lives = Entity.lives;

      walkRightUntil(() -> Entity.health < 5);
      assertEquals("the walker hurts", 4, Entity.health);
      GameDriver.hold(GameDriver.RIGHT, 14);
      assertEquals("the hurt pause", 4, Entity.health);

      for (int token = 1; token <= 3; token++) {
         walkRightUntil(() -> Entity.lifeTokens > 0 && Entity.player.worldX > 430 || Entity.lives > lives);
         if (token < 3) {
            assertEquals("tokens", token, Entity.lifeTokens);
            restart();
            assertEquals("kept over a restart", token, Entity.lifeTokens);
         }
      }
      for (int i = 0; i < 100 && Entity.lives == lives; i++) {
         GameDriver.frames(1);
      }
      assertEquals("three tokens make a life", lives + 1, Entity.lives);
      assertEquals(0, Entity.lifeTokens);
   }

   /** Pause, restart (A14), confirm (A104). */
   private static void restart() {
      GameDriver.press(GameDriver.SOFT_LEFT);
      GameDriver.waitState(11);
      GameDriver.choose(7, 3);
      GameDriver.frames(5);
      GameDriver.choose(5, 0);
      GameDriver.waitState(14);
      GameDriver.frames(10);
   }

   interface Check {
      boolean done();
   }

   private static void walkRightUntil(Check check) {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameDriver.RIGHT);
      for (int i = 0; i < 400 && !check.done(); i++) {
         GameDriver.frames(1);
      }
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameDriver.RIGHT);
      assertTrue("reached in time; player at " + Entity.player.worldX + "," + Entity.player.worldY, check.done());
   }
}
