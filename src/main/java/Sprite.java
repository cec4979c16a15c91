import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Modules, frames, animations and palettes of one sprite, and text when it is a font.
 *
 * Byte format read by load (little-endian):
 *   u8 P palettes, u8 C colours per palette, P x C u32 ARGB colours;
 *   u16 modules, each u8 colour index, u16 width, u16 height (a flat rectangle, both >= 1);
 *   u16 frames, each u8 piece count, pieces u16 module, s16 dx, s16 dy (top-left from the origin);
 *   u16 animations, each u8 step count, steps u16 frame, u8 time in ticks.
 * A font has one frame per character, drawn with its origin at the line's top-left and advancing
 * by its width + 1; the short[] given to setCharMap maps char codes to frames (-1: none, drawn as
 * ' ').
 * Mirror flags: 1 horizontal, 2 vertical, around the frame origin.
 */
final class Sprite {

   private static int[] speeds;
   private static int textAreaWidth;

   /** Palette count. */
   int paletteCount;
   /** Colours: [0] current, [1] as loaded; each [palette][colour]. Null once dropColours runs. */
   int[][][] paletteColours;
   private Image[][] images;
   private int[] moduleColour;
   private int[] moduleWidth;
   private int[] moduleHeight;
   private short[][] framePieces;
   private short[][] animSteps;
   private int activePalette;
   private int palette;
   private short[] charMap;
   private int lineHeight;
   private int position;

   static void initAll() {
      speeds = new int[] {100, 100};
      textAreaWidth = 0;
   }

   /** Clock 0 times drawAnim and getAnimLength, clock 1 the animation player; 100 is normal. */
   static void setSpeed(int clock, int percent) {
      speeds[clock] = percent;
   }

   private static int ticks(int time, int clock) {
      return time * 100 / speeds[clock];
   }

   private int next(byte[] data, int bytes) {
      int value = 0;
      for (int i = 0; i < bytes; ++i) {
         value |= (data[position++] & 0xff) << (i << 3);
      }
      return value;
   }

   void load(byte[] data, int offset) {
      position = offset;
      paletteCount = next(data, 1);
      int colours = next(data, 1);
      paletteColours = new int[2][paletteCount][colours];
      for (int p = 0; p < paletteCount; ++p) {
         for (int c = 0; c < colours; ++c) {
            paletteColours[0][p][c] = paletteColours[1][p][c] = next(data, 4);
         }
      }

      int count = next(data, 2);
      moduleColour = new int[count];
      moduleWidth = new int[count];
      moduleHeight = new int[count];
      for (int m = 0; m < count; ++m) {
         moduleColour[m] = next(data, 1);
         moduleWidth[m] = next(data, 2);
         moduleHeight[m] = next(data, 2);
      }

      framePieces = new short[next(data, 2)][];
      for (int f = 0; f < framePieces.length; ++f) {
         short[] pieces = framePieces[f] = new short[next(data, 1) * 3];
         for (int i = 0; i < pieces.length; ++i) {
            pieces[i] = (short) next(data, 2);
         }
      }

      animSteps = new short[next(data, 2)][];
      for (int a = 0; a < animSteps.length; ++a) {
         short[] steps = animSteps[a] = new short[next(data, 1) * 2];
         for (int i = 0; i < steps.length; i += 2) {
            steps[i] = (short) next(data, 2);
            steps[i + 1] = (short) next(data, 1);
         }
      }

      images = new Image[paletteCount][count];
      activePalette = palette = 0;
   }

   /** Drops the colours once the images are built; modules without an image are then not drawn. */
   void dropColours() {
      paletteColours = null;
   }

   void release() {
      images = null;
      paletteColours = null;
   }

   // image cache, [palette][module]

   private void build(int target, int module, int source) {
      int[] pixels = new int[moduleWidth[module] * moduleHeight[module]];
      int colour = paletteColours[0][source][moduleColour[module]];
      for (int i = pixels.length; --i >= 0;) {
         pixels[i] = colour;
      }
      images[target][module] = Image.createRGBImage(pixels, moduleWidth[module], moduleHeight[module], true);
   }

   /** Builds the images of modules first..last (-1: the last) for a palette, in the colours of source (-1: the same). */
   void buildModules(int target, int first, int last, int source) {
      if (last < 0) {
         last = moduleWidth.length - 1;
      }
      for (int m = first; m <= last; ++m) {
         build(target, m, source < 0 ? target : source);
      }
   }

   void buildModule(int target, int module) {
      build(target, module, target);
   }

   /** Builds the images of every module of a frame. */
   void buildFrame(int target, int frame) {
      short[] pieces = framePieces[frame];
      for (int i = 0; i < pieces.length; i += 3) {
         build(target, pieces[i], target);
      }
   }

   void buildFrames(int target, int firstFrame, int lastFrame) {
      for (int f = firstFrame; f <= lastFrame; ++f) {
         buildFrame(target, f);
      }
   }

   /** Builds the images the current palette still lacks. */
   void buildMissing() {
      for (int m = 0; paletteColours != null && m < moduleWidth.length; ++m) {
         if (images[palette][m] == null) {
            build(palette, m, palette);
         }
      }
   }

   // palettes

   void setActivePalette(int target) {
      activePalette = palette = target;
   }

   /** Palette for the draws that follow; -1 is the one set by setActivePalette. */
   void setPalette(int target) {
      palette = target < 0 ? activePalette : target;
   }

   /** Restores a palette's colours as loaded. */
   void resetPalette(int target) {
      System.arraycopy(paletteColours[1][target], 0, paletteColours[0][target], 0, paletteColours[0][target].length);
   }

   /** Scales a palette's colours to percent of their brightness. */
   void scalePalette(int target, int percent) {
      int[] colours = paletteColours[0][target];
      for (int c = 0; c < colours.length; ++c) {
         int colour = colours[c];
         colours[c] = colour & 0xff000000 | (colour >> 16 & 0xff) * percent / 100 << 16
               | (colour >> 8 & 0xff) * percent / 100 << 8 | (colour & 0xff) * percent / 100;
      }
   }

   /** Gives a palette the colours of another. */
   void copyPalette(int target, int source) {
      System.arraycopy(paletteColours[0][source], 0, paletteColours[0][target], 0, paletteColours[0][target].length);
   }

   /** Mirrors every frame around its origin by the flags. */
   void applyTransform(int flags) {
      for (int f = 0; f < framePieces.length; ++f) {
         short[] pieces = framePieces[f];
         for (int i = 0; i < pieces.length; i += 3) {
            if ((flags & 1) != 0) {
               pieces[i + 1] = (short) (-pieces[i + 1] - moduleWidth[pieces[i]]);
            }
            if ((flags & 2) != 0) {
               pieces[i + 2] = (short) (-pieces[i + 2] - moduleHeight[pieces[i]]);
            }
         }
      }
   }

   // queries

   int getModuleCount() {
      return moduleWidth.length;
   }

   Image[][] getImages() {
      return images;
   }

   int getPaletteCount() {
      return images.length;
   }

   int getFrameCount() {
      return framePieces.length;
   }

   int getPieceCount(int frame) {
      return framePieces[frame].length / 3;
   }

   int getPieceModule(int frame, int piece) {
      return framePieces[frame][piece * 3];
   }

   /** The near (left/top) or far (right/bottom) edge of a frame's bounding box on an axis. */
   private int edge(int frame, int axis, boolean far) {
      short[] pieces = framePieces[frame];
      int edge = 0;
      for (int i = 0; i < pieces.length; i += 3) {
         int value = pieces[i + 1 + axis];
         if (far) {
            value += (axis == 0 ? moduleWidth : moduleHeight)[pieces[i]];
         }
         if (i == 0 || (far ? value > edge : value < edge)) {
            edge = value;
         }
      }
      return edge;
   }

   int getOffsetX(int frame) {
      return edge(frame, 0, false);
   }

   int getOffsetY(int frame) {
      return edge(frame, 1, false);
   }

   /** Frame width. */
   int getFrameWidth(int frame) {
      return edge(frame, 0, true) - edge(frame, 0, false);
   }

   /** Frame height. */
   int getFrameHeight(int frame) {
      return edge(frame, 1, true) - edge(frame, 1, false);
   }

   // animations

   int getStepCount(int anim) {
      return animSteps[anim].length / 2;
   }

   int getStepFrame(int anim, int step) {
      return animSteps[anim][step * 2];
   }

   int getStepTime(int anim, int step) {
      return ticks(animSteps[anim][step * 2 + 1], 1);
   }

   /** Total ticks of an animation. */
   int getAnimLength(int anim) {
      int length = 0;
      for (int i = 1; i < animSteps[anim].length; i += 2) {
         length += ticks(animSteps[anim][i], 0);
      }
      return length;
   }

   /** The frame shown time ticks into an animation; the last one past its end. */
   private int frameAt(int anim, int time) {
      short[] steps = animSteps[anim];
      int i = 0;
      while (i < steps.length - 2 && (time -= ticks(steps[i + 1], 0)) >= 0) {
         i += 2;
      }
      return steps[i];
   }

   /** x, y (from the animation origin), width, height of one piece of the frame shown at time. */
   void getFrameRect(int anim, int time, int piece, int[] rect, int flags) {
      short[] pieces = framePieces[frameAt(anim, time)];
      int module = pieces[piece * 3];
      rect[0] = pieces[piece * 3 + 1];
      rect[1] = pieces[piece * 3 + 2];
      rect[2] = moduleWidth[module];
      rect[3] = moduleHeight[module];
      if ((flags & 1) != 0) {
         rect[0] = -rect[0] - rect[2];
      }
      if ((flags & 2) != 0) {
         rect[1] = -rect[1] - rect[3];
      }
   }

   // drawing

   /** A module with its top-left at x, y; a flat rectangle is its own mirror image. */
   void drawModule(Graphics g, int module, int x, int y) {
      if (images[palette][module] == null && paletteColours != null) {
         build(palette, module, palette);
      }
      if (images[palette][module] != null) {
         g.drawImage(images[palette][module], x, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   /** A frame with its origin at x, y. */
   void drawFrame(Graphics g, int frame, int x, int y, int flags) {
      short[] pieces = framePieces[frame];
      for (int i = 0; i < pieces.length; i += 3) {
         int module = pieces[i];
         int dx = pieces[i + 1];
         int dy = pieces[i + 2];
         if ((flags & 1) != 0) {
            dx = -dx - moduleWidth[module];
         }
         if ((flags & 2) != 0) {
            dy = -dy - moduleHeight[module];
         }
         drawModule(g, module, x + dx, y + dy);
      }
   }

   /** A frame with the top-left of its bounding box at x, y. */
   void drawAt(Graphics g, int frame, int x, int y, int flags) {
      int left = getOffsetX(frame);
      int top = getOffsetY(frame);
      if ((flags & 1) != 0) {
         left = -left - getFrameWidth(frame);
      }
      if ((flags & 2) != 0) {
         top = -top - getFrameHeight(frame);
      }
      drawFrame(g, frame, x - left, y - top, flags);
   }

   void drawAnim(Graphics g, int anim, int time, int x, int y, int flags) {
      drawFrame(g, frameAt(anim, time), x, y, flags);
   }

   // text

   void setCharMap(short[] map) {
      charMap = map;
      lineHeight = 0;
      for (int f = 0; f < framePieces.length; ++f) {
         lineHeight = Math.max(lineHeight, getFrameHeight(f));
      }
   }

   short[] getCharMap() {
      return charMap;
   }

   private int glyph(char c) {
      int frame = c < charMap.length ? charMap[c] : -1;
      return frame < 0 ? charMap[' '] : frame;
   }

   private int textWidth(String text, int from, int to) {
      int width = 0;
      for (int i = from; i < to; ++i) {
         width += getFrameWidth(glyph(text.charAt(i))) + 1;
      }
      return width;
   }

   /** Measures a text for getTextAreaWidth. */
   void measureText(String text) {
      textAreaWidth = textWidth(text, 0, text.length());
   }

   static int getTextAreaWidth() {
      return textAreaWidth;
   }

   int textHeight(int lines) {
      return lines * lineHeight;
   }

   short[] wrapText(String text, int width) {
      return wrapText(text, width, true);
   }

   /**
    * Splits a text into lines no wider than width, at spaces and at '\n'; a word wider than a line
    * is cut when breakWords is set. Returns {line count, start0, end0, start1, end1, ...}.
    */
   short[] wrapText(String text, int width, boolean breakWords) {
      int length = text.length();
      short[] lines = new short[2 * length + 3];
      int count = 0;
      int start = 0;
      int lineWidth = 0;
      int space = -1;
      for (int i = 0; i <= length; ++i) {
         char c = i < length ? text.charAt(i) : '\n';
         int advance = getFrameWidth(glyph(c)) + 1;
         int end = -1;
         int next = 0;
         if (c == '\n' || c == ' ' && lineWidth + advance > width && i > start) {
            end = i;
            next = i + 1;
         } else if (lineWidth + advance > width && i > start) {
            if (space >= start) {
               end = space;
               next = space + 1;
            } else if (breakWords) {
               end = i;
               next = i;
            }
         }
         if (end >= 0) {
            lines[2 * count + 1] = (short) start;
            lines[2 * count + 2] = (short) end;
            ++count;
            start = next;
            lineWidth = textWidth(text, start, i);
            if (next > i) {
               continue;
            }
         }
         if (c == ' ') {
            space = i;
         }
         lineWidth += advance;
      }
      short[] result = new short[2 * count + 1];
      System.arraycopy(lines, 1, result, 1, 2 * count);
      result[0] = (short) count;
      return result;
   }

   private void drawLine(Graphics g, String text, int from, int to, int x, int y, int anchor) {
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= textWidth(text, from, to) >> 1;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= textWidth(text, from, to);
      }
      for (int i = from; i < to; ++i) {
         int frame = glyph(text.charAt(i));
         drawFrame(g, frame, x, y, 0);
         x += getFrameWidth(frame) + 1;
      }
   }

   /** One line of text at x, y placed by a Graphics anchor. */
   void drawText(Graphics g, String text, int x, int y, int anchor) {
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= lineHeight >> 1;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         y -= lineHeight;
      }
      drawLine(g, text, 0, text.length(), x, y, anchor);
   }

   /** Lines first.. of a wrapped text, count of them (-1: all), the block placed by the anchor. */
   void drawText(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor) {
      if (count < 0 || first + count > lines[0]) {
         count = lines[0] - first;
      }
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= count * lineHeight >> 1;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         y -= count * lineHeight;
      }
      for (int line = first; line < first + count; ++line) {
         drawLine(g, text, lines[2 * line + 1], lines[2 * line + 2], x, y, anchor);
         y += lineHeight;
      }
   }
}
