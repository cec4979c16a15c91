import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 14: A6 opens the options; the two ON/OFF toggles flip; leaving writes the save. */
public class OptionsTest {

   @Test
   public void togglesFlipAndLeavingSaves() throws Exception {
      GameDriver.start();
      GameDriver.choose(2, 2);
      GameDriver.waitState(8);
      GameDriver.choose(4, 0);
      assertFalse(GameScreen.musicOn);
      assertEquals("OFF", GameScreen.getText(28));
      assertEquals("Music", GameScreen.getText(19));
      GameDriver.choose(4, 1);
      assertFalse(GameScreen.sfxOn);
      GameDriver.choose(4, 0);
      assertTrue(GameScreen.musicOn);
      // the flags have no byte in the save; mark byte 3 (saveProgress writes 0) to see the save
      byte[] data = GameDriver.record();
      data[3] = 9;
      GameDriver.writeRecord(data);
      GameDriver.press(GameDriver.SOFT_LEFT);
      GameDriver.waitState(6);
      assertEquals(0, GameDriver.record()[3]);
      assertFalse(GameScreen.sfxOn);
   }
}
