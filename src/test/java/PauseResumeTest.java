import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

/** Job 7: pause with the soft key and resume; hiding the app during play opens the pause menu. */
public class PauseResumeTest {

   @Test
   public void pauseResumeAndHide() throws Exception {
      GameDriver.start();
      GameDriver.newGame();
      GameDriver.pause();
      GameDriver.choose(7, 0);
      GameDriver.waitState(14);

      // What the emulator does when its window is minimised and restored.
      MIDletAccess access = MIDletBridge.getMIDletAccess();
      access.pauseApp();
      GameDriver.frames(5);
      access.startApp();
      GameDriver.waitState(11);
      GameDriver.choose(7, 0);
      GameDriver.waitState(14);
      assertEquals(0, GameScreen.levelIndex);
   }
}
