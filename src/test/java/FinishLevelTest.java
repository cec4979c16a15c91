import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 12: a finished level shows its stats (S19); fire plays the next level, which is saved with the best level. */
public class FinishLevelTest {

   /** The cheat sequence on the main menu; `*` is tapped, as held it would also toggle cheat 0. */
   static void cheatsOn() {
      for (int key : new int[] {49, 48, 49, 51, 49, 49, 57, 55, 51}) {
         GameDriver.press(key);
      }
      GameDriver.hold(GameDriver.STAR, 0);
   }

   /** Cheat 6 (level complete): its key (right), then `#` held. */
   static void completeLevel() {
      GameDriver.press(GameDriver.RIGHT);
      GameDriver.hold(GameDriver.POUND, 1);
   }

   /** Waits out the loading screen, taking its continue option (A27) once offered. */
   static void waitPlay() {
      for (int i = 0; i < 40 && GameScreen.state != 14; i++) {
         GameDriver.frames(10);
         if (GameScreen.state == 4) {
            GameDriver.press(GameDriver.FIRE);
         }
      }
      GameDriver.waitState(14);
   }

   @Test
   public void fireOnLevelCompleteLoadsAndSavesTheNextLevel() throws Exception {
      GameDriver.start();
      cheatsOn();
      GameDriver.choose(2, 0);
      GameDriver.waitState(14);
      assertEquals(0, GameScreen.levelIndex);
      completeLevel();
      GameDriver.waitState(19);
      assertEquals(0, GameScreen.bestLevelA);
      GameDriver.press(GameDriver.FIRE);
      waitPlay();
      assertEquals(1, GameScreen.levelIndex);
      assertEquals(1, GameDriver.record()[8]);
      assertEquals(0, GameDriver.record()[5]);
   }
}
