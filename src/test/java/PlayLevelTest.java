import org.junit.Test;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 6: level 0 crossed as a player does it, from the start to the exit's speech bubble. */
public class PlayLevelTest {

   @Test
   public void crossLevelZero() {
      GameDriver.start();
      GameDriver.newGame();
      Entity player = Entity.player;
      Entity partner = Entity.partner;

      GameDriver.walkRightUntil(() -> player.worldX >= 160);
      assertEquals("three coins", 3, Entity.coins);
      assertTrue("camera follows", Entity.cameraX > 0);
      int[] screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getData();
      assertEquals("sky drawn behind the actors", 0x4a6a9a, screen[140 * 240 + 120] & 0xffffff);
      assertTrue("partner follows behind", partner.worldX > 60 && partner.worldX < player.worldX);

      GameDriver.walkRightUntil(() -> player.bounds[2] == 480 && Entity.health < 5);
      assertTrue("key", Entity.hasKey && Entity.keys == 1);
      assertEquals("shots", 3, Entity.shots);
      assertEquals("life token", 1, Entity.lifeTokens);

      // Once the walker, turned at the step, has passed back, jump onto the step: up, then
      // right while in the air; the health pickup stands on it.
      GameDriver.frames(40);
      int health = Entity.health;
      GameDriver.press(GameDriver.UP);
      GameDriver.walkRightUntil(() -> player.worldX > 500);
      assertEquals("health pickup", health + 1, Entity.health);

      GameDriver.walkRightUntil(() -> GameScreen.hintVisible);
      assertTrue("power taken", player.isPoweredUp());
      assertEquals("power kept the spikes off", health + 1, Entity.health);
      GameDriver.hold(GameDriver.FIRE, 40);
      assertFalse("fire closes the bubble", GameScreen.hintVisible);
   }
}
