import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts GloftMOUN in MicroEmulator's headless host, as the README starts it, once per test JVM
 * (Surefire forks one per test class), and plays it through the emulator's key events.
 */
final class GameDriver {

   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
   static final int STAR = 42, POUND = 35;
   /** Keypad 1 0 1 3 1 1 9 7 3, game keys 7, 6, 7, 9, 7, 7, 15, 13, 9: the cheat sequence before its `*` (16). */
   static final int[] CHEAT_KEYS = {49, 48, 49, 51, 49, 49, 57, 55, 51};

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

   /** Presses and releases a key between two frames: the next frame sees it pressed, never held. */
   static void tap(int keyCode) {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
      frames(3);
   }

   /** Holds a key for exactly one frame: held keys act on every frame they stay down. */
   static void holdOneFrame(int keyCode, int action) {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
      while (!GameBase.isKeyHeld(action)) {
         try {
            Thread.sleep(1);
         } catch (InterruptedException e) {
            throw new RuntimeException(e);
         }
      }
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
      frames(3);
   }

   /** Waits up to 100 frames for a popup to open, then lets it settle. */
   static void waitPopup() {
      for (int i = 0; i < 100 && !MenuScreen.dialogActive; i++) {
         frames(1);
      }
      frames(5);
   }

   /** New game on the main menu (A25), to level play. */
   static void newGame() {
      choose(2, 0);
      waitState(14);
   }

   /** The pause menu from level play (left soft key, A16). */
   static void pause() {
      press(SOFT_LEFT);
      waitState(11);
   }

   /** From level play: pause, quit (A12), yes (A105), main menu. */
   static void quitToMenu() {
      pause();
      choose(7, 2);
      waitPopup();
      choose(5, 0);
      waitState(6);
   }

   /** From level play: pause, restart (A14), yes (A104), play again. */
   static void restartLevel() {
      pause();
      choose(7, 3);
      waitPopup();
      choose(5, 0);
      waitState(14);
      frames(10);
   }

   /**
    * Keys the cheat sequence once, which toggles cheat mode in the main and pause menus. `*` is
    * tapped: held across a frame it would also toggle cheat 0.
    */
   static void keyCheats() {
      for (int code : CHEAT_KEYS) {
         press(code);
      }
      tap(STAR);
   }

   /** Turns cheat mode on; a key lost while the menu settles restarts the sequence, so it is keyed again. */
   static void cheatsOn() {
      for (int tries = 0; tries < 3 && !GameScreen.cheatEnabled; tries++) {
         keyCheats();
      }
      assertTrue("cheat mode", GameScreen.cheatEnabled);
   }

   /** Cheat 6 (level complete): its key (right), then `#` held. */
   static void completeLevel() {
      press(RIGHT);
      holdOneFrame(POUND, 17);
   }

   /** From the main menu: Play (A26), new game (option 0, A3) or level select (1, A5), then the game type (A15). */
   static void playMenu(int option, int type) {
      choose(2, 1);
      waitState(23);
      frames(10);
      choose(15, option);
      waitState(21);
      frames(10);
      choose(10, type);
   }

   /** Level select (S7) of the game type. */
   static void openLevelSelect(int type) {
      playMenu(1, type);
      waitState(7);
      frames(10);
   }

   /** Plays a level from level select (all levels are listed with cheats on). */
   static void playLevel(int type, int level) {
      openLevelSelect(type);
      for (int i = 0; i < 12 && MenuScreen.listScroll + MenuScreen.values[11] < level; i++) {
         press(DOWN);
      }
      press(FIRE);
      continueLoad();
      assertEquals(level, GameScreen.levelIndex);
   }

   /** Waits for a level load to stop on its banner, fires it (A27) and waits for play. */
   static void continueLoad() {
      waitState(4);
      MenuScreen banner = element(12, 5);
      for (int i = 0; i < 400 && (Integer) field(MenuScreen.class, "pageAction", banner) != 27; i++) {
         frames(1);
      }
      press(FIRE);
      waitState(14);
   }

   interface Check {
      boolean done();
   }

   /** Holds right until check is done, 400 frames at most. */
   static void walkRightUntil(Check check) {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(RIGHT);
      for (int i = 0; i < 400 && !check.done(); i++) {
         frames(1);
      }
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(RIGHT);
      assertTrue("reached in time; player at " + Entity.player.worldX + "," + Entity.player.worldY + " health "
            + Entity.health, check.done());
   }

   /** Reads a field, private or not, of target (null for a static field). */
   static Object field(Class<?> owner, String name, Object target) {
      try {
         Field field = owner.getDeclaredField(name);
         field.setAccessible(true);
         return field.get(target);
      } catch (ReflectiveOperationException e) {
         throw new RuntimeException(e);
      }
   }

   /** Element index of menu group. */
   static MenuScreen element(int group, int index) {
      return ((MenuScreen[][]) field(MenuScreen.class, "elements", null))[group][index];
   }

   static byte[] record() throws Exception {
      RecordStore store = RecordStore.openRecordStore("Rover", false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      return data;
   }

   static void writeRecord(byte[] data) throws Exception {
      RecordStore store = RecordStore.openRecordStore("Rover", false);
      store.setRecord(1, data, 0, data.length);
      store.closeRecordStore();
   }
}
