import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

/** Job 19: A7 asks (popup 74); yes (A102) saves and the MIDlet ends. */
public class ExitTest {

   @Test
   public void exitSavesAndEndsTheMidlet() throws Exception {
      GameDriver.start();
      // mark byte 3, which saveProgress writes as 0, to see the save
      byte[] data = GameDriver.record();
      data[3] = 9;
      GameDriver.writeRecord(data);
      GameDriver.choose(2, 5);
      GameDriver.waitPopup();
      GameDriver.choose(5, 0);
      GameDriver.frames(10);
      assertEquals(0, GameDriver.record()[3]);
      assertNotSame(GloftMOUN.instance, MIDletBridge.getCurrentMIDlet());
   }
}
