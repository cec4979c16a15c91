/*
 * All three tests share one booted game on the main menu, so each one leaves it there. They press
 * keys through the emulator and read back the held game key, the menu selection or the cheat flag.
 */
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Key map, per-frame latching and the cheat sequence, in the main menu. */
public class KeyRulesTest {

   @BeforeClass
   public static void boot() {
      GameDriver.start();
   }

   @Test
   public void keyCodesMapToGameKeys() {
      // Pairs of emulator key code and the game key it must map to, so keypad 8 and the down key
      // both give 2.
      int[][] codeAndKey = {{56, 2}, {50, 1}, {52, 3}, {54, 4}, {GameDriver.DOWN, 2}, {GameDriver.SOFT_LEFT, 18},
            {GameDriver.SOFT_RIGHT, 19}, {GameDriver.STAR, 16}, {GameDriver.POUND, 17}, {48, 6}, {57, 15}};
      for (int[] pair : codeAndKey) {
         MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(pair[0]);
         GameDriver.frames(2);
         // Two frames let the game poll the key, and -1 after the release means that no key is
         // held.
         assertEquals("key code " + pair[0], pair[1], GameBase.getHeldKey());
         MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(pair[0]);
         GameDriver.frames(2);
         assertEquals(-1, GameBase.getHeldKey());
      }
   }

   @Test
   public void aTapBetweenFramesCountsAndAHeldKeyPressesOnce() {
      int selected = MenuScreen.values[2];
      // A tap must move the selection once. Holding keypad 2 for ten frames must move it back by
      // one, not by ten.
      GameDriver.tap(56);
      assertEquals(selected + 1, MenuScreen.values[2]);
      GameDriver.hold(50, 10);
      assertEquals(selected, MenuScreen.values[2]);
   }

   @Test
   public void aWrongKeyRestartsTheCheatSequence() {
      boolean enabled = GameScreen.cheatEnabled;
      for (int code : GameDriver.CHEAT_KEYS) {
         GameDriver.press(code);
      }
      // The wrong key ends the sequence early, so the star that follows leaves the flag unchanged.
      // Keying the sequence cleanly afterwards toggles the flag from whatever it started as.
      GameDriver.press(48);
      GameDriver.press(GameDriver.STAR);
      assertEquals(enabled, GameScreen.cheatEnabled);
      GameDriver.keyCheats();
      assertTrue(enabled != GameScreen.cheatEnabled);
   }
}
