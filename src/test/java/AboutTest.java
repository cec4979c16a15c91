/*
 * Opens the about screen from the main menu, reads MenuScreen's private version text and the
 * scroll offset of its text box through reflection, then leaves with the left soft key.
 */
import org.junit.Test;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Job 17: A11 opens about: text 110 with the jad's MIDlet-Version, scrolling. */
public class AboutTest {

   @Test
   public void aboutShowsVersionAndScrolls() throws Exception {
      GameDriver.start();
      GameDriver.choose(2, 4);
      GameDriver.waitState(15);
      String text = (String) GameDriver.field(MenuScreen.class, "versionText", null);
      // A text that still holds the %s0 placeholder fails the check, even if it has a version.
      assertTrue(text, text.contains("Version 1.0.0") && !text.contains("%s0"));
      MenuScreen box = GameDriver.element(8, 2);
      int scroll = (Integer) GameDriver.field(MenuScreen.class, "scrollY", box);
      // Five frames of about 70 ms give the box time to move; only a change in scrollY counts, in
      // either direction.
      GameDriver.frames(5);
      assertNotEquals(scroll, GameDriver.field(MenuScreen.class, "scrollY", box));
      GameDriver.press(GameDriver.SOFT_LEFT);
      GameDriver.waitState(6);
   }
}
