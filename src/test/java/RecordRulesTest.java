import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

/** Records: record 1 of a store, null when absent, overwritten by a later write. */
public class RecordRulesTest {

   @Test
   public void absentThenWrittenThenOverwritten() {
      GameDriver.start();
      assertNull(GameBase.readRecord("Absent"));
      GameBase.writeRecord("Test", new byte[] {1, 2, 3});
      assertArrayEquals(new byte[] {1, 2, 3}, GameBase.readRecord("Test"));
      GameBase.writeRecord("Test", new byte[] {4});
      assertArrayEquals(new byte[] {4}, GameBase.readRecord("Test"));
   }
}
