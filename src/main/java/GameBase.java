import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine under GameScreen: the frame loop, key map, resource packs, texts, records and
 * drawing helpers. Packs, numbers and records are little-endian.
 *
 * A pack: u16 entry count, u16 chunk count (1), u16 chunk offset (0), u32 offsets[count + 1] from
 * the start of the file, then each entry: a code byte 0 (stored) and its bytes. A text entry: u32
 * n, u32 end offset of each of the n strings, then the strings in UTF-8.
 */
public abstract class GameBase extends Canvas implements Runnable {

   public static MIDlet midlet;
   public static GameBase canvasHandle;
   private static Display display;
   private static boolean running;
   /** False while the screen is hidden; no frames run then. */
   public static boolean active = true;
   /** True once the loop has run a frame. */
   public static boolean firstFrameDone;

   public static Graphics graphics;
   private static int screenWidth;
   private static int screenHeight;
   private static int color;
   private static int[] alphaBlock;
   private static int alphaColor;

   private static final int frameDelay = 66;
   private static long lastTick;
   /** Game time in ms: the sum of the frame lengths. */
   public static int nowMillis;
   /** Length of the last frame in ms, at most 1000. */
   public static int frameDelta;
   /** Length of the last frame in ms; GameScreen turns it into fixed-point seconds. */
   public static int frameMillis;
   private static int[] timers = new int[1];
   private static Random random;

   private static Hashtable keyMap;
   private static int heldKeys;
   private static int pressedEvents;
   private static int releasedEvents;
   private static int downKeys;
   private static int pressedKeys;
   private static int releasedKeys;
   private static int lastKey = -9999;

   private static String resourcePath = "";
   private static byte[] resourceData;
   private static int rawPos;

   private static final String[] languageCodes = {"EN"};
   private static String textEncoding = "UTF-8";
   private static int[] commonOffsets;
   private static byte[] commonTexts;
   private static int[] levelOffsets;
   private static byte[] levelTexts;

   protected GameBase(Object app, Object appDisplay) {
      midlet = (MIDlet) app;
      display = (Display) appDisplay;
      canvasHandle = this;
      // key code (negative codes by their absolute value) and game key, in pairs
      int[] keys = {48, 6, 49, 7, 50, 1, 51, 9, 52, 3, 53, 5, 54, 4, 55, 13, 56, 2, 57, 15,
            35, 17, 42, 16, 6, 18, 7, 19, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
      keyMap = new Hashtable();
      for (int i = 0; i < keys.length; i += 2) {
         mapKey(false, keys[i], keys[i + 1]);
      }
      lastTick = System.currentTimeMillis();
   }

   /** GameScreen's frame: update and paint on graphics. */
   abstract void onTick();

   /** Makes the screen current and starts the frame loop. */
   final void init() {
      setFullScreenMode(true);
      display.setCurrent(this);
      screenWidth = getWidth();
      screenHeight = getHeight();
      random = new Random(System.currentTimeMillis());
      running = true;
      new Thread(this).start();
   }

   /** Ends the frame loop; the loop then ends the MIDlet. */
   static void shutdown() {
      running = false;
   }

   public final void run() {
      try {
         while (running) {
            long start = System.currentTimeMillis();
            if (active) {
               repaint();
               serviceRepaints();
            }
            Thread.sleep(Math.max(1L, frameDelay - (System.currentTimeMillis() - start)));
         }
      } catch (Exception e) {
      }
      midlet.notifyDestroyed();
   }

   public final void paint(Graphics g) {
      if (!active) {
         return;
      }
      pressedKeys = pressedEvents;
      releasedKeys = releasedEvents;
      downKeys = heldKeys;
      pressedEvents = 0;
      releasedEvents = 0;
      long now = System.currentTimeMillis();
      frameDelta = (int) Math.max(0L, Math.min(1000L, now - lastTick));
      lastTick = now;
      nowMillis += frameDelta;
      frameMillis = frameDelta;
      graphics = g;
      try {
         onTick();
      } catch (Exception e) {
         running = false;
      }
      firstFrameDone = true;
   }

   /** Resumes the frame loop after a hide. */
   protected void onShow() {
      if (!active) {
         lastTick = System.currentTimeMillis();
         active = true;
         if (display.getCurrent() != this) {
            display.setCurrent(this);
         }
         resetKeys();
      }
   }

   /** Stops the frame loop until the next show. */
   protected void onHide() {
      active = false;
   }

   protected final void showNotify() {
      onShow();
   }

   protected final void hideNotify() {
      onHide();
   }

   protected final void sizeChanged(int width, int height) {
      screenWidth = width;
      screenHeight = height;
   }

   // ---- keys: game key n is bit n of the masks ----

   protected final void keyPressed(int keyCode) {
      if (lastKey != keyCode && lastKey != -9999) {
         keyReleased(lastKey);
      }
      lastKey = keyCode;
      int bit = 1 << getKeyAction(keyCode);
      pressedEvents |= bit;
      heldKeys |= bit;
   }

   protected final void keyReleased(int keyCode) {
      if (keyCode == lastKey) {
         lastKey = -9999;
      }
      int bit = 1 << getKeyAction(keyCode);
      releasedEvents |= bit;
      heldKeys &= ~bit;
   }

   /** Maps a key code (negative codes by their absolute value) to game key action. */
   static void mapKey(boolean unused, int keyCode, int action) {
      keyMap.put(new Integer(keyCode), new Integer(action));
   }

   private static int getKeyAction(int keyCode) {
      Integer action = (Integer) keyMap.get(new Integer(keyCode < 0 ? -keyCode : keyCode));
      return action != null ? action.intValue() : 0;
   }

   static void resetKeys() {
      heldKeys = 0;
      pressedEvents = 0;
      releasedEvents = 0;
      downKeys = 0;
      pressedKeys = 0;
      releasedKeys = 0;
   }

   static boolean isKeyHeld(int action) {
      return (downKeys & 1 << action) != 0;
   }

   static boolean isPressed(int action) {
      return (pressedKeys & 1 << action) != 0;
   }

   static boolean isReleased(int action) {
      return (releasedKeys & 1 << action) != 0;
   }

   /** The highest game key held this frame, or -1. */
   static int getHeldKey() {
      return highestKey(downKeys);
   }

   /** The highest game key pressed this frame, or -1. */
   static int getPressedKey() {
      return highestKey(pressedKeys);
   }

   private static int highestKey(int mask) {
      int action = 20;
      while (--action >= 0) {
         if ((mask & 1 << action) != 0) {
            return action;
         }
      }
      return -1;
   }

   // ---- resource packs ----

   private static byte[] readFile(String path) {
      try {
         InputStream stream = GameBase.class.getResourceAsStream(path);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         int read;
         while ((read = stream.read(buffer)) > 0) {
            out.write(buffer, 0, read);
         }
         stream.close();
         return out.toByteArray();
      } catch (Exception e) {
         return null;
      }
   }

   // entry index of a pack without its code byte (stored entries only)
   private static byte[] readEntry(byte[] pack, int index) {
      int position = 6 + (readShort(pack, 2) << 1) - 2 + (index << 2);
      int offset = readInt(pack, position);
      int size = readInt(pack, position + 4) - offset;
      byte[] data = new byte[size > 0 ? size - 1 : 0];
      System.arraycopy(pack, offset + 1, data, 0, data.length);
      return data;
   }

   /** Makes a pack the current one, reading it unless it is current already. */
   static void loadResource(String path) {
      if (!path.equals(resourcePath) || resourceData == null) {
         openResource(path);
      }
   }

   /** Reads a pack and makes it the current one. */
   static void openResource(String path) {
      resourcePath = path;
      resourceData = null;
      System.gc();
      resourceData = readFile(path);
   }

   /** Drops a pack if it is the current one. */
   static void unloadResource(String path) {
      if (path.equals(resourcePath)) {
         resourcePath = "";
         resourceData = null;
      }
   }

   /** Frees the current pack's bytes; its name stays, and a later read loads it again. */
   static void finishLoad() {
      resourceData = null;
      System.gc();
   }

   /** Frees the current pack and the read buffers. */
   static void clearBuffers() {
      resourcePath = "";
      resourceData = null;
      System.gc();
   }

   static String getLoadedResource() {
      return resourcePath;
   }

   static byte[] readBytes(int index) {
      if (resourceData == null) {
         resourceData = readFile(resourcePath);
      }
      return readEntry(resourceData, index);
   }

   /** Reads the serialized array (byte[], short[] or int[]) in an entry of the current pack. */
   static Object loadRaw(int index) {
      byte[] data = readBytes(index);
      rawPos = 0;
      // header: element size << 4 | wide count flag (8) | type
      int header = data[rawPos++] & 0xff;
      int elementSize = header >> 4;
      int count;
      if ((header & 8) != 0) {
         count = readShort(data, rawPos) & 0xffff;
         rawPos += 2;
      } else {
         count = data[rawPos++] & 0xff;
      }
      switch (header & 7) {
         case 0: {
            byte[] bytes = new byte[count];
            System.arraycopy(data, rawPos, bytes, 0, count);
            return bytes;
         }
         case 1: {
            short[] shorts = new short[count];
            for (int i = 0; i < count; ++i) {
               shorts[i] = (short) readValue(data, elementSize == 0 ? 0 : 1);
            }
            return shorts;
         }
         default: {
            int[] ints = new int[count];
            for (int i = 0; i < count; ++i) {
               ints[i] = readValue(data, elementSize);
            }
            return ints;
         }
      }
   }

   // reads a signed value of 1, 2 or 4 bytes (size 0, 1, 2)
   private static int readValue(byte[] data, int size) {
      int value = size == 0 ? data[rawPos] : size == 1 ? readShort(data, rawPos) : readInt(data, rawPos);
      rawPos += 1 << size;
      return value;
   }

   // ---- texts ----

   static void setEncoding(String encoding) {
      textEncoding = encoding;
   }

   /** The code of a language: text packs are named "/" + code. */
   static String getLanguageCode(int language) {
      return languageCodes[language];
   }

   /** Loads the common texts (entry 0) and the texts of one entry of a text pack. */
   static void loadText(String path, int entry) {
      byte[] pack = readFile(path);
      byte[] table = readEntry(pack, 0);
      commonOffsets = readTextOffsets(table);
      commonTexts = table;
      table = readEntry(pack, entry);
      levelOffsets = readTextOffsets(table);
      levelTexts = table;
   }

   // a table: u32 n, u32 end offsets of the n strings, then the strings; offsets here are
   // positions in the table
   private static int[] readTextOffsets(byte[] table) {
      int count = readInt(table, 0);
      int[] offsets = new int[count + 1];
      int start = count + 1 << 2;
      offsets[0] = start;
      for (int i = 1; i <= count; ++i) {
         offsets[i] = start + readInt(table, i << 2);
      }
      return offsets;
   }

   /** Text id block << 10 | index: block 0 the common texts, any other the loaded entry's. */
   static String getString(int id) {
      int[] offsets = id >> 10 == 0 ? commonOffsets : levelOffsets;
      byte[] texts = id >> 10 == 0 ? commonTexts : levelTexts;
      int index = id & 1023;
      try {
         int length = offsets[index + 1] - offsets[index];
         return length == 0 ? null : new String(texts, offsets[index], length, textEncoding);
      } catch (Exception e) {
         return null;
      }
   }

   /** Replaces "%s0" in a template with value. */
   static String formatString(String template, String value) {
      StringBuffer result = new StringBuffer();
      int copied = 0;
      int pos;
      while ((pos = template.indexOf("%s0", copied)) >= 0) {
         result.append(template.substring(copied, pos)).append(value);
         copied = pos + 3;
      }
      return result.append(template.substring(copied)).toString();
   }

   // ---- bytes and records ----

   static byte readByte(byte[] data, int offset) {
      return data[offset];
   }

   static short readShort(byte[] data, int offset) {
      return (short) (data[offset] & 0xff | data[offset + 1] << 8);
   }

   static int readInt(byte[] data, int offset) {
      return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16
            | data[offset + 3] << 24;
   }

   static void writeByte(byte[] data, int offset, byte value) {
      data[offset] = value;
   }

   static void writeShort(byte[] data, int offset, short value) {
      data[offset] = (byte) value;
      data[offset + 1] = (byte) (value >> 8);
   }

   static void copyInts(int[] source, int[] target, int count) {
      System.arraycopy(source, 0, target, 0, count);
   }

   /** Record 1 of a record store, or null when it holds none. */
   static byte[] readRecord(String name) {
      byte[] data = null;
      try {
         RecordStore store = RecordStore.openRecordStore(name, true);
         if (store.getNumRecords() > 0) {
            data = store.getRecord(1);
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }
      return data;
   }

   /** Writes data as record 1 of a record store. */
   static void writeRecord(String name, byte[] data) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, true);
         if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   // ---- drawing on graphics ----

   static int getScreenWidth() {
      return screenWidth;
   }

   static int getScreenHeight() {
      return screenHeight;
   }

   static void setClip(int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
   }

   static void clipRect(Graphics g, int x, int y, int width, int height) {
      g.clipRect(x, y, width, height);
   }

   /** Sets the colour; an alpha other than 0 and 255 makes fillRect translucent. */
   static void setColor(int argb) {
      color = argb;
      graphics.setColor(argb);
   }

   static void fillRect(int x, int y, int width, int height) {
      fillRect(graphics, x, y, width, height);
   }

   static void fillRect(Graphics g, int x, int y, int width, int height) {
      int alpha = color >>> 24;
      if (alpha == 0 || alpha == 255) {
         g.fillRect(x, y, width, height);
      } else {
         setAlphaColor(color);
         fillAlpha(g, x, y, width, height);
      }
   }

   static void drawLine(int x1, int y1, int x2, int y2) {
      graphics.drawLine(x1, y1, x2, y2);
   }

   static void drawRect(int x, int y, int width, int height) {
      graphics.drawRect(x, y, width, height);
   }

   /** Draws with the current font; a vertical-centre anchor centres on the font height. */
   static void drawString(String text, int x, int y, int anchor) {
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= graphics.getFont().getHeight() >> 1;
         anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
      }
      graphics.drawString(text, x, y, anchor);
   }

   /** The ARGB colour fillAlpha blends. */
   static void setAlphaColor(int argb) {
      if (alphaBlock == null || argb != alphaColor) {
         alphaColor = argb;
         alphaBlock = new int[256];
         for (int i = 0; i < 256; ++i) {
            alphaBlock[i] = argb;
         }
      }
   }

   /** Blends the alpha colour over a rectangle in 16x16 blocks. */
   static void fillAlpha(Graphics g, int x, int y, int width, int height) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.clipRect(x, y, width, height);
      for (int blockX = x; blockX < x + width; blockX += 16) {
         for (int blockY = y; blockY < y + height; blockY += 16) {
            g.drawRGB(alphaBlock, 0, 16, blockX, blockY, 16, 16, true);
         }
      }
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   // ---- time and numbers ----

   /** Countdown timers in ms, counted down by advance; timer 0 is the one the game uses. */
   static boolean isTimerDone(int id) {
      return timers[id] <= 0;
   }

   static void resetTimers(int millis) {
      for (int i = 0; i < timers.length; ++i) {
         timers[i] = millis;
      }
   }

   static void advance(int millis) {
      for (int i = 0; i < timers.length; ++i) {
         if (timers[i] > 0) {
            timers[i] -= millis;
         }
      }
   }

   static int toFixed(int value) {
      return value << 8;
   }

   /** Fixed point to whole pixels, rounded. */
   static int toPixel(int value) {
      return value + 128 >> 8;
   }

   static int scale(int value) {
      return value << 8;
   }

   /** A random number from min up to, not including, max (max when they are equal). */
   static int randomInt(int min, int max) {
      if (max == min) {
         return max;
      }
      int value = random.nextInt();
      if (value < 0) {
         value = -value;
      }
      return min + value % (max - min);
   }
}
