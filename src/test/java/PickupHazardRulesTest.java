import org.junit.Test;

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
      GameDriver.newGame();
      int lives = Entity.lives;

      GameDriver.walkRightUntil(() -> Entity.health < 5);
      assertEquals("the walker hurts", 4, Entity.health);
      GameDriver.hold(GameDriver.RIGHT, 14);
      assertEquals("the hurt pause", 4, Entity.health);

      for (int token = 1; token <= 3; token++) {
         GameDriver.walkRightUntil(() -> Entity.lifeTokens > 0 && Entity.player.worldX > 430 || Entity.lives > lives);
         if (token < 3) {
            assertEquals("tokens", token, Entity.lifeTokens);
            GameDriver.restartLevel();
            assertEquals("kept over a restart", token, Entity.lifeTokens);
         }
      }
      for (int i = 0; i < 100 && Entity.lives == lives; i++) {
         GameDriver.frames(1);
      }
      assertEquals("three tokens make a life", lives + 1, Entity.lives);
      assertEquals(0, Entity.lifeTokens);
   }
}
