import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Jobs of the menus, in one run of the MIDlet. */
public class MenuJobsTest {

   @BeforeClass
   public static void boot() {
      GameDriver.start();
   }

   @Test
   public void startReachesMainMenuAndCreatesSave() throws Exception {
      assertEquals(6, GameScreen.state);
      assertNotNull(GameDriver.record());
      assertEquals(-1, GameDriver.record()[8]);
   }
}
