/*
 * Starts a new game so the save holds level 0, quits to the main menu, goes through options to
 * erase, and confirms in the popup. It then checks the record and the message dialog that follows.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 15: with a level in progress, options offer erase: A8, the popup's yes, A103, text 85. */
public class EraseProgressTest {

   @Test
   public void eraseClearsTheLevelInProgressAndSaysSo() throws Exception {
      GameDriver.start();
      GameDriver.newGame();
      GameDriver.quitToMenu();
      assertEquals(0, GameDriver.record()[8]);
      GameDriver.choose(2, 2);
      GameDriver.waitState(8);
      GameDriver.choose(4, 2);
      GameDriver.waitPopup();
      GameDriver.choose(5, 0);
      GameDriver.waitPopup();
      assertEquals(-1, GameDriver.record()[8]);
      assertTrue(MenuScreen.dialogActive);
      // The text index is read from slot 2 of the first row of dialogStack.
      assertEquals(85, ((int[][]) GameDriver.field(MenuScreen.class, "dialogStack", null))[0][2]);
      GameDriver.press(GameDriver.FIRE);
      // Fire dismisses the message, which closes the dialog.
      assertFalse(MenuScreen.dialogActive);
   }
}
