import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Starts GloftMOUN in MicroEmulator's headless host, as the README starts it, once per test JVM
 * (Surefire forks one per test class), and plays it through the emulator's key events.
 */
final class GameDriver {

   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
   static final int STAR = 42, POUND = 35;

   private static boolean started;

   /** Boots the MIDlet and waits for the main menu (job 1). */
   static void start() {
      if (!started) {
         started = true;
         Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240",
               "320", "GloftMOUN", "--propertiesjad", "target/GloftMOUN.jad"});
         waitState(5);
         press(FIRE);
         waitState(6);
      }
   }

   static void waitState(int state) {
      long end = System.currentTimeMillis() + 20000;
      while (GameScreen.state != state || GameScreen.nextState != -1 && GameScreen.nextState != state) {
         if (System.currentTimeMillis() > end) {
            fail("state " + state + " not reached; state is " + GameScreen.state);
         }
         frames(1);
      }
      frames(3);
   }

   static void frames(int count) {
      try {
         Thread.sleep(70L * count);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   static void hold(int keyCode, int frameCount) {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
      frames(frameCount);
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
      frames(2);
   }

   static void press(int keyCode) {
      hold(keyCode, 2);
   }

   /** Moves the selection of menu group to option and fires it. */
   static void choose(int group, int option) {
      // a menu just opened takes a few frames to build and show its selection
      frames(5);
      for (int i = 0; i < 20 && MenuScreen.values[group] != option; i++) {
         press(MenuScreen.values[group] < option ? DOWN : UP);
      }
      assertEquals("selected option of group " + group, option, MenuScreen.values[group]);
      press(FIRE);
   }

   static byte[] record() throws Exception {
      RecordStore store = RecordStore.openRecordStore("Rover", false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      return data;
   }
}
