import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Rules of moving through level 0's collision map: the map wall, the floor, a jump, the one-way
 * platform at cells 8-10 of row 12 (top y 240), the step at cells 24-25 of row 13, and the
 * partner following the player up the step.
 */
public class CollisionRulesTest {

   @Test
   public void wallsFloorPlatformStep() {
      GameDriver.start();
      GameDriver.newGame();
      Entity player = Entity.player;

      GameDriver.hold(GameDriver.LEFT, 20);
      assertEquals("stopped by the map wall", 20, player.bounds[0]);
      assertEquals("on the floor", 280, player.worldY);

      GameDriver.walkRightUntil(() -> player.worldX >= 186);
      int top = highestFeetInJump();
      assertTrue("jumps up through the one-way platform: " + top, top < 240);
      assertEquals("lands on it", 240, player.worldY);

      GameDriver.walkRightUntil(() -> player.bounds[2] == 480);
      GameDriver.hold(GameDriver.RIGHT, 10);
      assertEquals("stopped by the step", 472, player.worldX);

      GameDriver.frames(40);
      GameDriver.press(GameDriver.UP);
      GameDriver.walkRightUntil(() -> player.worldX >= 560);
      for (int i = 0; i < 150 && Entity.partner.worldX <= 520; i++) {
         GameDriver.frames(1);
      }
      assertTrue("the partner followed over the step", Entity.partner.worldX > 520);
   }

   private static int highestFeetInJump() {
      int top = Entity.player.worldY;
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameDriver.UP);
      for (int i = 0; i < 30; i++) {
         top = Math.min(top, Entity.player.worldY);
         GameDriver.frames(1);
         if (i == 2) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameDriver.UP);
         }
      }
      return top;
   }
}
