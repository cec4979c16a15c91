import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import static org.junit.Assert.assertTrue;

/** Job 18: A28 shows the promotion panel (S99); the pause menu's support link opens URL-SUPPORT. */
public class MoreGamesAndLinkTest {

   @Test
   public void panelOpensAndClosesAndSupportLinkIsRequested() throws Exception {
      final List<String> messages = new ArrayList<String>();
      Message.addListener(new MessageListener() {
         public void showMessage(int level, String title, String text, Throwable throwable) {
            messages.add(title + " " + text);
         }
      });
      GameDriver.start();
      // The main menu's More games element (A28) is removed in this build, as the Platform
      // stand-in answers not the full version; fire A28 as that element would.
      GameScreen.onMenuAction(28);
      GameDriver.waitState(99);
      // a soft key leaves the panel (fire's release would then fire the main menu's selection)
      GameDriver.press(GameDriver.SOFT_RIGHT);
      GameDriver.waitState(6);
      GameDriver.newGame();
      GameDriver.pause();
      GameDriver.choose(7, 4);
      GameDriver.frames(5);
      assertTrue(messages.toString(), messages.toString().contains("http://localhost/"));
   }
}
