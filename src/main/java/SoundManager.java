import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundManager {

    int originX;
    int originY;
    int sequence;
    int frame;
    Sprite source;
    int pivot;
    int palette;
    private int elapsed;
    private int loopsLeft;
    private boolean finished;
    private static int tickScale = 100;

    //L About the tile layer engine:
    //L    Layers can repeat or be clamped independently along each axis.
    //L    Cached layers are drawn through an image a little larger than the view, one image per layer.
    private static boolean tablesReady = false;
    //L View size (idx0/1) and tile size (idx2 width, idx5 height).
    //L idx9/10 = first column/row in view, as of the last activate.
    private static int[] tileDims;
    //L Number of layers.
    private static int layerCount = 4;
    //L Layer state table. idx0=visible, idx1=active, idx2=mapW, idx3=mapH,
    //L idx4=worldW, idx5=worldH, idx6=bufferW, idx7=bufferH,
    //L idx8/9=cached start column/row, idx10/11=cached end column/row,
    //L idx12/13=scrollX/scrollY, idx14=flags (see below).
    private static int[][] layerState;
    //L Tile data for each layer.
    //L idx0 = tile IDs, idx1 = tile flags.
    private static byte[][][] layerData;
    //L Layer images and graphics objects, used for the caching optimization system.
    private static Image[][] layerImages;
    private static Graphics[][] layerGraphics;
    //L Tile source drawing each layer's tiles.
    private static Sprite[] layerSources;

    SoundManager() {
        reset();
    }

    private void reset() {
        originX = 0;
        originY = 0;
        sequence = -1;
        frame = 0;
        source = null;
        pivot = 0;
        palette = -1;
        elapsed = 0;
        loopsLeft = 1;
        finished = true;
    }

    final void setSprite(Sprite ls) {
        source = ls;
        //L Invalidate the animation information.
        setAnim(-1, -1);
    }

    final Sprite getSprite() {
        return source;
    }

    final void setAnim(int id, int loops) {
        //L Don't reset the current animation (if any) if it's the same as the one being called (unless it is already finished).
        if (finished || id != sequence) {
            //L Reset the animation information.
            sequence = id;
            seekFrame(0);
            loopsLeft = loops - 1;
            finished = false;
        }
    }

    final int getAnim() {
        return sequence;
    }

    //L The sprite frame shown at the current step.
    final int getFrame() {
        return source.getStepFrame(sequence, frame);
    }

    final void setPosition(int x, int y) {
        originX = x;
        originY = y;
    }

    //L Mirror flags: 1 horizontal, 2 vertical.
    final void setMode(int mode) {
        pivot = mode;
    }

    //L Palette to draw with (-1 = the sprite's own).
    final void setFrame(int index) {
        palette = index;
    }

    //L This method is utilized to define a particular point in the animation.
    final int seekFrame(int f) {
        int s;
        if (sequence < 0) {
            return -1;
        }
        s = frameCount();
        while (s > 0 && f >= s) {
            f -= s;
        }
        frame = f;
        elapsed = 0;
        return f;
    }

    final int frameCount() {
        if (sequence >= 0) {
            return source.getStepCount(sequence);
        }
        return -1;
    }

    private int currentDelay() {
        if (sequence >= 0) {
            return source.getStepTime(sequence, frame) * tickScale;
        }
        return 0;
    }

    final boolean isFinished() {
        if (sequence < 0) {
            return true;
        }
        if (loopsLeft < 0) {
            return false;
        }
        return finished;
    }

    final void draw() {
        if (sequence < 0) {
            return;
        }
        source.setFrame(palette);
        source.drawFrame(GameBase.graphics, getFrame(), originX, originY, pivot);
    }

    final void advance() {
        draw();
    }

    final void setSpeed(int t) {
        step(t);
    }

    final void step(int t) {
        int s;
        if (finished || sequence < 0) {
            return;
        }
        for (s = currentDelay(); elapsed >= s; s = currentDelay()) {
            elapsed -= s;
            if (frame < source.getStepCount(sequence) - 1) {
                frame++;
                continue;
            }
            if (loopsLeft == 0) {
                finished = true;
                break;
            }
            if (loopsLeft > 0) {
                loopsLeft--;
            }
            frame = 0;
        }
        elapsed += t;
    }

    static void setScreenSize(int width, int height) {
        tileDims = new int[11];
        layerState = new int[layerCount][15];
        layerData = new byte[layerCount][2][];
        layerImages = new Image[layerCount][1];
        layerGraphics = new Graphics[layerCount][1];
        layerSources = new Sprite[layerCount];
        //L View size.
        tileDims[0] = width;
        tileDims[1] = height;
        tablesReady = true;
    }

    //L Flagging.
    //L      0 (1) : Wrap horizontally.
    //L      1 (2) : Wrap vertically.
    //L      2 (4) : Drawn through the cache image.
    //L      3 (8) : Vertically mirrored (used on the main layer only).
    //L      4 (16) : Clamp horizontal scrolling to the map.
    //L      5 (32) : Clamp vertical scrolling to the map.
    private static final boolean hasFlag(int layer, int flag) {
        if ((layerState[layer][14] & flag) != 0) {
            return true;
        }
        return false;
    }

    private static final void setFlag(int layer, int flag, boolean on) {
        if (on) {
            layerState[layer][14] = (layerState[layer][14] | flag);
            return;
        }
        layerState[layer][14] = (layerState[layer][14] & -flag - 1);
    }

    //L Layers loaded this way are drawn tile by tile: empty cells stay see-through and the caller's clip holds.
    static void loadLayer(int layer, byte[] info, byte[] p1, byte[] p2, Sprite s) {
        loadLayer(layer, info, p1, p2, s, false);
    }

    //L Layers loaded this way are drawn through their cache image.
    static void loadLayerAlt(int layer, byte[] info, byte[] p1, byte[] p2, Sprite s) {
        loadLayer(layer, info, p1, p2, s, true);
    }

    //L Header: s16 columns, s16 rows, s16 tile width, s16 tile height.
    private static void loadLayer(int layer, byte[] info, byte[] p1, byte[] p2, Sprite s, boolean cached) {
        if (!tablesReady) {
            return;
        }
        allocLayer(layer, false);
        //L Copy tile data.
        layerData[layer][0] = p1;
        layerData[layer][1] = p2;
        //L Read dimensions.
        layerState[layer][2] = GameBase.readShort(info, 0);
        layerState[layer][3] = GameBase.readShort(info, 2);
        tileDims[2] = GameBase.readShort(info, 4);
        tileDims[5] = GameBase.readShort(info, 6);
        layerState[layer][4] = layerState[layer][2] * tileDims[2];
        layerState[layer][5] = layerState[layer][3] * tileDims[5];
        layerSources[layer] = s;
        //L Allocate tile buffer.
        try {
            int factor = tileDims[0] % tileDims[2];
            //L View size rounded up to whole tiles, plus one tile.
            layerState[layer][6] = tileDims[0] - factor + (1 + ((factor != 0) ? 1 : 0)) * tileDims[2];
            factor = tileDims[1] % tileDims[5];
            layerState[layer][7] = tileDims[1] - factor + (1 + ((factor != 0) ? 1 : 0)) * tileDims[5];
            //L Only cached layers get a buffer of their own.
            if (cached) {
                if (layerImages[layer][0] == null || layerImages[layer][0].getWidth() != layerState[layer][6] || layerImages[layer][0].getHeight() != layerState[layer][7]) {
                    layerImages[layer][0] = Image.createImage(layerState[layer][6], layerState[layer][7]);
                    layerGraphics[layer][0] = layerImages[layer][0].getGraphics();
                }
            }
            setFlag(layer, 4, cached);
        } catch (Exception exception) {
        }
        //L Invalidate the cached region and reset the scroll offsets.
        layerState[layer][8] = -1;
        layerState[layer][9] = -1;
        layerState[layer][10] = -1;
        layerState[layer][11] = -1;
        layerState[layer][0] = 1;
        layerState[layer][1] = 1;
        layerState[layer][12] = 0;
        layerState[layer][13] = 0;
        //L Default flags.
        setFlag(layer, 1, true);
        setFlag(layer, 16, false);
        setFlag(layer, 2, true);
        setFlag(layer, 32, false);
        setFlag(layer, 8, false);
    }

    static void unload(int layer) {
        allocLayer(layer, true);
    }

    private static void allocLayer(int layer, boolean flag) {
        if (!tablesReady) {
            return;
        }
        layerState[layer] = new int[15];
        if (flag) {
            layerImages[layer] = new Image[1];
            layerGraphics[layer] = new Graphics[1];
        }
        layerData[layer] = new byte[2][];
        layerSources[layer] = null;
    }

    //L Draws a layer scrolled to the camera.
    static void drawLayer(Graphics graphics, int layer) {
        setScroll(Entity.cameraX, Entity.cameraY);
        drawLayers(graphics, 0, 0, layer);
    }

    //L Scrolls to the camera and brings a layer's cache up to date.
    static void activate(int layer) {
        setScroll(Entity.cameraX, Entity.cameraY);
        drawLayers(null, 0, 0, layer);
        tileDims[9] = layerState[0][12] / tileDims[2];
        tileDims[10] = layerState[0][13] / tileDims[5];
    }

    static int getCell(int index) {
        return tileDims[index];
    }

    static int layoutWidth() {
        return tileDims[0];
    }

    static int layoutHeight() {
        return tileDims[1];
    }

    //L Draws a layer (or all layers, for -1) with its scroll offset at the given position.
    static void drawLayers(Graphics graphics, int destX, int destY, int layer) {
        int cAreaX1,
                cAreaY1,
                cAreaW,
                cAreaH,
                vWidth,
                vHeight,
                horz,
                vert,
                i;
        if (!tablesReady) {
            return;
        }
        //L Save clip.
        cAreaX1 = 0;
        cAreaY1 = 0;
        cAreaW = 0;
        cAreaH = 0;
        if (graphics != null) {
            cAreaX1 = graphics.getClipX();
            cAreaY1 = graphics.getClipY();
            cAreaW = graphics.getClipWidth();
            cAreaH = graphics.getClipHeight();
        }
        vWidth = tileDims[0];
        vHeight = tileDims[1];
        //L Draw all layers.
        if (layer == -1) {
            for (i = 0; i < layerCount; ++i) {
                drawLayers(graphics, destX, destY, i);
            }
            return;
        }
        //L Draw the specified layer.
        if (layerState[layer][0] == 1) {
            if (layerState[layer][1] != 1) {
                return;
            }
            //L Every layer scrolls with the base layer.
            horz = layerState[0][12];
            vert = layerState[0][13];
            //L Layers drawn through the cache image.
            if (hasFlag(layer, 4)) {
                int phorz, snapped;
                phorz = horz;
                snapped = vert;
                //L Division rounds toward zero, so shift negative offsets by one tile.
                if (phorz < 0) {
                    phorz -= tileDims[2];
                }
                if (snapped < 0) {
                    snapped -= tileDims[5];
                }
                //L Tile range covered by the cache image.
                int offLeft, curTop;
                int offRight, offBottom;
                offLeft = phorz / tileDims[2];
                curTop = snapped / tileDims[5];
                offRight = offLeft + layerState[layer][6] / tileDims[2] - 1;
                offBottom = curTop + layerState[layer][7] / tileDims[5] - 1;
                //L Redraw the columns that are not cached yet.
                if (layerState[layer][8] != offLeft || layerState[layer][10] != offRight) {
                    int start, end;
                    if (layerState[layer][8] >= offLeft && layerState[layer][10] >= offRight) {
                        if (layerState[layer][8] > offRight) {
                            //L No overlap; refresh everything.
                            start = offLeft;
                            end = offRight;
                        //L Otherwise, only the new columns on the left.
                        } else {
                            start = offLeft;
                            end = layerState[layer][8] - 1;
                        }
                    } else if (layerState[layer][10] < offLeft) {
                        start = offLeft;
                        end = offRight;
                    } else {
                        //L Only the new columns on the right.
                        start = layerState[layer][10] + 1;
                        end = offRight;
                    }
                    drawTileRegion(layerGraphics[layer][0], layer, start, curTop, end - start, offBottom - curTop, 0, 0);
                    layerState[layer][8] = offLeft;
                    layerState[layer][10] = offRight;
                }
                //L Redraw the rows that are not cached yet.
                if (layerState[layer][9] != curTop || layerState[layer][11] != offBottom) {
                    int start, end;
                    if (layerState[layer][9] >= curTop && layerState[layer][11] >= offBottom) {
                        if (layerState[layer][9] > offBottom) {
                            //L Same as X, only vertical axis.
                            start = curTop;
                            end = offBottom;
                        } else {
                            start = curTop;
                            end = layerState[layer][9] - 1;
                        }
                    } else if (layerState[layer][11] < curTop) {
                        start = curTop;
                        end = offBottom;
                    } else {
                        start = layerState[layer][11] + 1;
                        end = offBottom;
                    }
                    drawTileRegion(layerGraphics[layer][0], layer, offLeft, start, offRight - offLeft, end - start, 0, 0);
                    layerState[layer][9] = curTop;
                    layerState[layer][11] = offBottom;
                }
                if (graphics == null) {
                    return;
                }
                //L Draw the layer on the specified graphics object.
                boolean flipped;
                flipped = false;
                //L Keep the view inside the layer, unless it wraps or is clamped horizontally.
                if (!hasFlag(layer, 17)) {
                    if (horz < 0) {
                        destX -= horz;
                        horz = 0;
                        //L Left
                        flipped = true;
                    } else if (horz > (layerState[layer][4] - vWidth)) {
                        destX -= horz - (layerState[layer][4] - vWidth);
                        horz = (layerState[layer][4] - vWidth);
                        //L Right
                        flipped = true;
                    }
                //L Bring negative offsets into range.
                } else {
                    for (; horz < 0; horz += layerState[layer][6]) {
                    }
                }
                //L Keep the view inside the layer, unless it wraps or is clamped vertically.
                if (!hasFlag(layer, 34)) {
                    if (vert < 0) {
                        destY -= vert;
                        vert = 0;
                        //L Top
                        flipped = true;
                    } else if (vert > (layerState[layer][5] - vHeight)) {
                        destY -= vert - (layerState[layer][5] - vHeight);
                        vert = (layerState[layer][5] - vHeight);
                        //L Bottom
                        flipped = true;
                    }
                //L Bring negative offsets into range.
                } else {
                    for (; vert < 0; vert += layerState[layer][7]) {
                    }
                }
                //L These % correspond to wrapping within the buffer dimensions, not the map dimensions.
                int bufAlignX = horz % layerState[layer][6];
                int bufAlignY = vert % layerState[layer][7];
                int bufWidth = (horz + vWidth) % layerState[layer][6];
                int bufHeight = (vert + vHeight) % layerState[layer][7];
                //L Draw the layer in one step.
                if (bufWidth > bufAlignX) {
                    if (bufHeight > bufAlignY) {
                        drawClippedTile(graphics, layer, bufAlignX, bufAlignY, vWidth, vHeight, destX, destY, flipped);
                    //L Draw the layer in two steps.
                    } else {
                        drawClippedTile(graphics, layer, bufAlignX, bufAlignY, vWidth, vHeight - bufHeight, destX, destY, flipped);
                        drawClippedTile(graphics, layer, bufAlignX, 0, vWidth, bufHeight, destX, destY + vHeight - bufHeight, flipped);
                    }
                //L Draw the layer in two steps.
                } else if (bufHeight > bufAlignY) {
                    drawClippedTile(graphics, layer, bufAlignX, bufAlignY, vWidth - bufWidth, vHeight, destX, destY, flipped);
                    drawClippedTile(graphics, layer, 0, bufAlignY, bufWidth, vHeight, destX + vWidth - bufWidth, destY, flipped);
                //L Draw the layer in four steps.
                } else {
                    drawClippedTile(graphics, layer, bufAlignX, bufAlignY, vWidth - bufWidth, vHeight - bufHeight, destX, destY, flipped);
                    drawClippedTile(graphics, layer, bufAlignX, 0, vWidth - bufWidth, bufHeight, destX, destY + vHeight - bufHeight, flipped);
                    drawClippedTile(graphics, layer, 0, bufAlignY, bufWidth, vHeight - bufHeight, destX + vWidth - bufWidth, destY, flipped);
                    drawClippedTile(graphics, layer, 0, 0, bufWidth, bufHeight, destX + vWidth - bufWidth, destY + vHeight - bufHeight, flipped);
                }
            //L Draw the visible tiles directly to the graphics object.
            } else if (graphics != null) {
                int firstColumn;
                int firstRow;
                int cellWidth;
                int cellHeight;
                firstColumn = horz;
                firstRow = vert;
                if (firstColumn < 0) {
                    firstColumn -= tileDims[2];
                }
                if (firstRow < 0) {
                    firstRow -= tileDims[5];
                }
                firstColumn = firstColumn / tileDims[2];
                firstRow = firstRow / tileDims[5];
                //L Number of tiles covering the view, rounded up.
                cellWidth = vWidth / tileDims[2];
                if (cellWidth * tileDims[2] < vWidth) {
                    ++cellWidth;
                }
                cellHeight = vHeight / tileDims[5];
                if (cellHeight * tileDims[5] < vHeight) {
                    ++cellHeight;
                }
                drawTileRegion(graphics, layer, firstColumn, firstRow, cellWidth, cellHeight, firstColumn * tileDims[2] - horz + destX, firstRow * tileDims[5] - vert + destY);
            }
            //L Restore clip.
            if (graphics != null) {
                graphics.setClip(cAreaX1, cAreaY1, cAreaW, cAreaH);
            }
        }
    }

    //L Copies a part of the layer's cache image, optionally skipping parts outside the screen.
    private static void drawClippedTile(Graphics graphics, int layer, int srcX, int srcY, int width, int height, int destX, int destY, boolean flag) {
        if (flag) {
            if (destX > tileDims[0] || destY > tileDims[1] || destX + width < 0 || destY + height < 0) {
                return;
            }
            graphics.setClip(destX, destY, width, height);
            graphics.clipRect(0, 0, tileDims[0], tileDims[1]);
            graphics.drawImage(layerImages[layer][0], destX - srcX, destY - srcY, 0);
            return;
        }
        graphics.setClip(destX, destY, width, height);
        graphics.drawImage(layerImages[layer][0], destX - srcX, destY - srcY, 0);
    }

    //L Writes a rectangular region of tiles to the specified graphics target.
    private static void drawTileRegion(Graphics graphics, int layer, int col, int row, int cols, int rows, int destX, int destY) {
        boolean buffered;
        boolean wrapX;
        boolean wrapY;
        int lengthX,
                lengthY,
                tileW,
                tileH,
                currentTileX,
                currentTileIndex,
                upperTileID;
        buffered = hasFlag(layer, 4);
        wrapX = hasFlag(layer, 1);
        wrapY = hasFlag(layer, 2);
        lengthX = layerState[layer][2];
        lengthY = layerState[layer][3];
        byte[] tileIds = layerData[layer][0];
        byte[] tileFlags = layerData[layer][1];
        tileW = tileDims[2];
        tileH = tileDims[5];
        //L In the cache image, tile positions wrap around the image size.
        if (buffered) {
            destX = col * tileDims[2] % layerState[layer][6] + destX;
            destY = row * tileDims[5] % layerState[layer][7] + destY;
            if (destX < 0) {
                destX += layerState[layer][6];
            }
            if (destY < 0) {
                destY += layerState[layer][7];
            }
        }
        //L For wrapping layers, bring the column into range.
        if (wrapX) {
            while (col < 0) {
                col += lengthX;
            }
            while (col >= lengthX) {
                col -= lengthX;
            }
        //L Otherwise, cut the region to the map, unless the layer is clamped.
        } else if (!hasFlag(layer, 16)) {
            if (col < 0) {
                destX -= col * tileW;
                cols += col;
                col = 0;
                if (buffered && destX >= layerState[layer][6]) {
                    destX = 0;
                }
            }
            if (col + cols >= lengthX) {
                cols = lengthX - col - 1;
            }
            //L Nothing to draw.
            if (cols < 0) {
                return;
            }
        }
        //L Same for the rows.
        if (wrapY) {
            while (row < 0) {
                row += lengthY;
            }
            while (row >= lengthY) {
                row -= lengthY;
            }
        } else if (!hasFlag(layer, 32)) {
            if (row < 0) {
                destY -= row * tileH;
                rows += row;
                row = 0;
                if (buffered && destY >= layerState[layer][7]) {
                    destY = 0;
                }
            }
            if (row + rows >= lengthY) {
                rows = lengthY - row - 1;
            }
            if (rows < 0) {
                return;
            }
        }
        //L Write the tiles to the selected graphics target.
        while (rows-- >= 0) {
            currentTileX = destX;
            int columnsLeft = cols;
            int tileX = col;
            while (columnsLeft-- >= 0) {
                currentTileIndex = tileX + row * lengthX;
                if (currentTileIndex < tileIds.length) {
                    upperTileID = tileIds[currentTileIndex] & 255;
                    //L Tile 255 is transparent.
                    if (upperTileID != 255) {
                        int flags;
                        if (tileFlags == null) {
                            flags = 0;
                        } else {
                            flags = (tileFlags[currentTileIndex] & 0xff);
                        }
                        if (layerSources[layer].getPartCount() == 0) {
                            layerSources[layer].drawModule(graphics, upperTileID, currentTileX, destY);
                        //L Shift the position of flipped tiles by one tile.
                        } else {
                            int px = currentTileX;
                            int py = destY;
                            if ((flags & 1) != 0) {
                                px += tileW;
                            }
                            if ((flags & 2) != 0) {
                                py += tileH;
                            }
                            layerSources[layer].drawFrame(graphics, upperTileID, px, py, flags);
                        }
                    }
                }
                if (++tileX >= lengthX) {
                    //L Stop at the map edge, unless the layer wraps horizontally.
                    if (!wrapX) {
                        break;
                    }
                    tileX = 0;
                }
                currentTileX += tileW;
                if (buffered && currentTileX >= layerState[layer][6]) {
                    currentTileX = 0;
                }
            }
            if (++row >= lengthY) {
                //L Stop at the map bottom, unless the layer wraps vertically.
                if (!wrapY) {
                    return;
                }
                row = 0;
            }
            destY += tileH;
            if (buffered && destY >= layerState[layer][7]) {
                destY = 0;
            }
        }
    }

    private static final int flipY(int value) {
        if (hasFlag(0, 8)) {
            return layerState[0][5] - tileDims[1] - value;
        }
        return value;
    }

    //L Sets the base layer's scroll offset, clamping it to the map if required.
    static final void setScroll(int scrollX, int scrollY) {
        layerState[0][12] = scrollX;
        layerState[0][13] = flipY(scrollY);
        if (hasFlag(0, 16)) {
        	if (layerState[0][12] < 0) {
        		layerState[0][12] = 0;
        	} else if (layerState[0][12] + tileDims[0] > layerState[0][4]) {
        		layerState[0][12] = layerState[0][4] - tileDims[0];
        	}
        }
        if (hasFlag(0, 32)) {
           	if (layerState[0][13] < 0) {
           		layerState[0][13] = 0;
           	}
           	else if (layerState[0][13] + tileDims[1] > layerState[0][5]) {
        		layerState[0][13] = layerState[0][5] - tileDims[1];
           	}
        }
    }

    //L Sound channels: each plays one sound at a time. Sounds are kept by id: their bytes,
    //L their player and their length in ms.
    private static byte[][] soundBytes;
    private static Player[] soundPlayers;
    private static int[] soundLengths;
    //L Per channel: the sound (-1 = none), its priority and its time left in ms (-1 = looping).
    private static int[] channelSounds = {-1, -1, -1};
    private static int[] channelPriorities = new int[3];
    private static int[] channelTimes = new int[3];

    static void allocate(int count) {
        soundBytes = new byte[count][];
        soundPlayers = new Player[count];
        soundLengths = new int[count];
    }

    static void loadSound(String resource, int id) {
        GameBase.loadResource(resource);
        soundBytes[id] = GameBase.readBytes(id);
    }

    static void setSoundSize(int id, int length) {
        soundLengths[id] = length;
    }

    //L Makes sound id's player from its bytes; a sound that can't be read stays without one.
    static void load(byte[] data, int offset, int id, boolean prefetch) {
        clearChannel(id);
        try {
            soundPlayers[id] = Manager.createPlayer(new ByteArrayInputStream(data, offset, data.length - offset), "audio/midi");
            soundPlayers[id].realize();
            if (prefetch) {
                soundPlayers[id].prefetch();
            }
        } catch (Exception exception) {
            clearChannel(id);
        }
    }

    //L Drops sound id's player; its bytes stay.
    static void clearChannel(int id) {
        if (soundPlayers[id] != null) {
            soundPlayers[id].close();
            soundPlayers[id] = null;
        }
    }

    //L Plays sound id on a channel loops times (0 = endlessly). The sound on the channel
    //L gives way only to a priority number no larger than its own.
    static void play(int channel, int id, int loops, int priority) {
        if (channelSounds[channel] != -1 && priority > channelPriorities[channel]) {
            return;
        }
        stop(channel);
        try {
            if (soundPlayers[id] == null || soundPlayers[id].getState() == Player.CLOSED) {
                load(soundBytes[id], 0, id, true);
            }
            soundPlayers[id].setLoopCount(loops == 0 ? -1 : loops);
            soundPlayers[id].start();
            channelSounds[channel] = id;
            channelPriorities[channel] = priority;
            channelTimes[channel] = loops == 0 ? -1 : soundLengths[id] * loops;
        } catch (Exception exception) {
        }
    }

    static void stop(int channel) {
        if (channelSounds[channel] != -1) {
            clearChannel(channelSounds[channel]);
            channelSounds[channel] = -1;
            channelTimes[channel] = 0;
        }
    }

    //L Counts the channels' time down; a channel whose time is up and whose player has
    //L stopped is free again.
    static void tick() {
        for (int channel = 0; channel < channelSounds.length; ++channel) {
            if (channelTimes[channel] > 0) {
                channelTimes[channel] = Math.max(0, channelTimes[channel] - GameBase.frameDelta);
            }
            if (channelTimes[channel] == 0 && !isLoaded(channel)) {
                channelSounds[channel] = -1;
            }
        }
    }

    static int channelSound(int channel) {
        return channelSounds[channel];
    }

    static int channelStatus(int channel) {
        return channelTimes[channel];
    }

    //L Whether the channel's player is playing.
    static boolean isLoaded(int channel) {
        int id = channelSounds[channel];
        return id != -1 && soundPlayers[id] != null && soundPlayers[id].getState() == Player.STARTED;
    }
}
