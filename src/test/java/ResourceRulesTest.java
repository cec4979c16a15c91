/*
 * Checks how GameBase reads the real resource packs and text tables: one entry of a pack as a raw
 * short array and as bytes, a reload after finishLoad, failures on a bad entry or an absent pack,
 * and string lookup with its two ranges and %s0 filling.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Resource packs and texts as GameBase reads them from the real resources. */
public class ResourceRulesTest {

   @Test
   public void packEntriesAndRawArrays() {
      GameBase.loadResource("/2");
      assertEquals("/2", GameBase.getLoadedResource());
      // Entry 0 of pack /2 comes back as a short array whose length sets the expected byte size,
      // so 10 shorts would give 3 + 2 * 10 = 23 bytes.
      short[] table = (short[]) GameBase.loadRaw(0);
      // header byte, little-endian u16 count, then the shorts
      assertEquals(3 + 2 * table.length, GameBase.readBytes(0).length);
      GameBase.finishLoad();
      // The test requires that entry 0 still loads, with the same length, after finishLoad.
      assertEquals(table.length, ((short[]) GameBase.loadRaw(0)).length);
   }

   @Test
   public void entryPastTheEndOrMissingPackFails() {
      // the menu pack /13 holds 16 entries (0-15)
      GameBase.loadResource("/13");
      // Each bad read must throw some RuntimeException; reaching fail means the read returned
      // instead.
      try {
         GameBase.readBytes(16);
         fail("entry past the end of /13 read");
      } catch (RuntimeException expected) {
      }
      GameBase.loadResource("/missing");
      try {
         GameBase.readBytes(0);
         fail("entry of a missing pack read");
      } catch (RuntimeException expected) {
      }
   }

   @Test
   public void textsOfCommonAndLevelTables() {
      GameBase.loadText("/" + GameBase.getLanguageCode(0), 1);
      assertEquals("OFF", GameBase.getString(28));
      // Ids with bit 10 set (1 << 10 = 1024) are looked up in the level table loaded with 1; id
      // 999 is absent from both tables, so both 999 lookups give null.
      assertNotNull(GameBase.getString(1 << 10));
      assertNull(GameBase.getString(999));
      assertNull(GameBase.getString(1 << 10 | 999));
      // String 110 holds a %s0 that formatString fills; the last assertion shows every %s0 is
      // replaced, not only the first.
      String about = GameBase.formatString(GameBase.getString(110), "1.0.0");
      assertTrue(about, about.contains("Version 1.0.0") && about.indexOf("%s0") < 0);
      assertEquals("a-x-x", GameBase.formatString("a-%s0-%s0", "x"));
   }
}
