import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundManager {

    int originX;
    int originY;
    int sequence;
    int stepIndex;
    Sprite source;
    int mirror;
    int palette;
    private int elapsed;
    private int loopsLeft;
    private boolean finished;
    private static int tickScale = 100;

    // About the tile layer engine:
    //    Layers can repeat or be clamped independently along each axis.
    //    Cached layers are drawn through an image a little larger than the view, one image per layer.
    private static boolean tablesReady = false;
    // View size (idx0/1) and tile size (idx2 width, idx5 height).
    // idx9/10 = first column/row in view, as of the last activate.
    private static int[] tileDims;
    // Number of layers.
    private static int layerCount = 4;
    // Layer state table. idx0=visible, idx1=active, idx2=mapW, idx3=mapH,
    // idx4=worldW, idx5=worldH, idx6=bufferW, idx7=bufferH,
    // idx8/9=cached start column/row, idx10/11=cached end column/row,
    // idx12/13=scrollX/scrollY, idx14=flags (see below).
    private static int[][] layerState;
    // Tile data for each layer.
    // idx0 = tile IDs, idx1 = tile flags.
    private static byte[][][] layerData;
    // Layer images and graphics objects, used for the caching optimization system.
    private static Image[][] layerImages;
    private static Graphics[][] layerGraphics;
    // Tile source drawing each layer's tiles.
    private static Sprite[] layerSources;

    SoundManager() {
        reset();
    }

    private void reset() {
        originX = 0;
        originY = 0;
        sequence = -1;
        stepIndex = 0;
        source = null;
        mirror = 0;
        palette = -1;
        elapsed = 0;
        loopsLeft = 1;
        finished = true;
    }

    final void setSprite(Sprite sprite) {
        source = sprite;
        // Invalidate the animation information.
        setAnim(-1, -1);
    }

    final Sprite getSprite() {
        return source;
    }

    final void setAnim(int id, int loops) {
        // Don't reset the current animation (if any) if it's the same as the one being called (unless it is already finished).
        if (finished || id != sequence) {
            // Reset the animation information.
            sequence = id;
            seekStep(0);
            loopsLeft = loops - 1;
            finished = false;
        }
    }

    final int getAnim() {
        return sequence;
    }

    // The sprite frame shown at the current step.
    final int getFrame() {
        return source.getStepFrame(sequence, stepIndex);
    }

    final void setPosition(int x, int y) {
        originX = x;
        originY = y;
    }

    // Mirror flags: 1 horizontal, 2 vertical.
    final void setMirror(int flags) {
        mirror = flags;
    }

    // Palette to draw with (-1 = the sprite's own).
    final void setPalette(int index) {
        palette = index;
    }

    // This method is utilized to define a particular point in the animation.
    final int seekStep(int f) {
        int s;
        if (sequence < 0) {
            return -1;
        }
        s = stepCount();
        while (s > 0 && f >= s) {
            f -= s;
        }
        stepIndex = f;
        elapsed = 0;
        return f;
    }

    final int stepCount() {
        if (sequence >= 0) {
            return source.getStepCount(sequence);
        }
        return -1;
    }

    private int currentDelay() {
        if (sequence >= 0) {
            return source.getStepTime(sequence, stepIndex) * tickScale;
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
        source.setPalette(palette);
        source.drawFrame(GameBase.graphics, getFrame(), originX, originY, mirror);
    }

    final void step(int t) {
        int s;
        if (finished || sequence < 0) {
            return;
        }
        for (s = currentDelay(); elapsed >= s; s = currentDelay()) {
            elapsed -= s;
            if (stepIndex < source.getStepCount(sequence) - 1) {
                stepIndex++;
                continue;
            }
            if (loopsLeft == 0) {
                finished = true;
                break;
            }
            if (loopsLeft > 0) {
                loopsLeft--;
            }
            stepIndex = 0;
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
        // View size.
        tileDims[0] = width;
        tileDims[1] = height;
        tablesReady = true;
    }

    // Flagging.
    //      0 (1) : Wrap horizontally.
    //      1 (2) : Wrap vertically.
    //      2 (4) : Drawn through the cache image.
    //      3 (8) : Vertically mirrored (used on the main layer only).
    //      4 (16) : Clamp horizontal scrolling to the map.
    //      5 (32) : Clamp vertical scrolling to the map.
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

    // Layers loaded this way are drawn tile by tile: empty cells stay see-through and the caller's clip holds.
    static void loadLayer(int layer, byte[] header, byte[] tileIds, byte[] tileFlags, Sprite sprite) {
        loadLayer(layer, header, tileIds, tileFlags, sprite, false);
    }

    // Layers loaded this way are drawn through their cache image.
    static void loadCachedLayer(int layer, byte[] header, byte[] tileIds, byte[] tileFlags, Sprite sprite) {
        loadLayer(layer, header, tileIds, tileFlags, sprite, true);
    }

    // Header: s16 columns, s16 rows, s16 tile width, s16 tile height.
    private static void loadLayer(int layer, byte[] header, byte[] tileIds, byte[] tileFlags, Sprite sprite, boolean cached) {
        if (!tablesReady) {
            return;
        }
        allocLayer(layer, false);
        // Copy tile data.
        layerData[layer][0] = tileIds;
        layerData[layer][1] = tileFlags;
        // Read dimensions.
        layerState[layer][2] = GameBase.readShort(header, 0);
        layerState[layer][3] = GameBase.readShort(header, 2);
        tileDims[2] = GameBase.readShort(header, 4);
        tileDims[5] = GameBase.readShort(header, 6);
        layerState[layer][4] = layerState[layer][2] * tileDims[2];
        layerState[layer][5] = layerState[layer][3] * tileDims[5];
        layerSources[layer] = sprite;
        // Allocate tile buffer.
        try {
            int remainder = tileDims[0] % tileDims[2];
            // View size rounded up to whole tiles, plus one tile.
            layerState[layer][6] = tileDims[0] - remainder + (1 + ((remainder != 0) ? 1 : 0)) * tileDims[2];
            remainder = tileDims[1] % tileDims[5];
            layerState[layer][7] = tileDims[1] - remainder + (1 + ((remainder != 0) ? 1 : 0)) * tileDims[5];
            // Only cached layers get a buffer of their own.
            if (cached) {
                if (layerImages[layer][0] == null || layerImages[layer][0].getWidth() != layerState[layer][6] || layerImages[layer][0].getHeight() != layerState[layer][7]) {
                    layerImages[layer][0] = Image.createImage(layerState[layer][6], layerState[layer][7]);
                    layerGraphics[layer][0] = layerImages[layer][0].getGraphics();
                }
            }
            setFlag(layer, 4, cached);
        } catch (Exception exception) {
        }
        // Invalidate the cached region and reset the scroll offsets.
        layerState[layer][8] = -1;
        layerState[layer][9] = -1;
        layerState[layer][10] = -1;
        layerState[layer][11] = -1;
        layerState[layer][0] = 1;
        layerState[layer][1] = 1;
        layerState[layer][12] = 0;
        layerState[layer][13] = 0;
        // Default flags.
        setFlag(layer, 1, true);
        setFlag(layer, 16, false);
        setFlag(layer, 2, true);
        setFlag(layer, 32, false);
        setFlag(layer, 8, false);
    }

    static void unload(int layer) {
        allocLayer(layer, true);
    }

    private static void allocLayer(int layer, boolean dropImages) {
        if (!tablesReady) {
            return;
        }
        layerState[layer] = new int[15];
        if (dropImages) {
            layerImages[layer] = new Image[1];
            layerGraphics[layer] = new Graphics[1];
        }
        layerData[layer] = new byte[2][];
        layerSources[layer] = null;
    }

    // Draws a layer scrolled to the camera.
    static void drawLayer(Graphics graphics, int layer) {
        setScroll(Entity.cameraX, Entity.cameraY);
        drawLayers(graphics, 0, 0, layer);
    }

    // Scrolls to the camera and brings a layer's cache up to date.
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

    // Draws a layer (or all layers, for -1) with its scroll offset at the given position.
    static void drawLayers(Graphics graphics, int destX, int destY, int layer) {
        int clipX,
                clipY,
                clipW,
                clipH,
                vWidth,
                vHeight,
                horz,
                vert,
                i;
        if (!tablesReady) {
            return;
        }
        // Save clip.
        clipX = 0;
        clipY = 0;
        clipW = 0;
        clipH = 0;
        if (graphics != null) {
            clipX = graphics.getClipX();
            clipY = graphics.getClipY();
            clipW = graphics.getClipWidth();
            clipH = graphics.getClipHeight();
        }
        vWidth = tileDims[0];
        vHeight = tileDims[1];
        // Draw all layers.
        if (layer == -1) {
            for (i = 0; i < layerCount; ++i) {
                drawLayers(graphics, destX, destY, i);
            }
            return;
        }
        // Draw the specified layer.
        if (layerState[layer][0] == 1) {
            if (layerState[layer][1] != 1) {
                return;
            }
            // Every layer scrolls with the base layer.
            horz = layerState[0][12];
            vert = layerState[0][13];
            // Layers drawn through the cache image.
            if (hasFlag(layer, 4)) {
                int shiftedX, shiftedY;
                shiftedX = horz;
                shiftedY = vert;
                // Division rounds toward zero, so shift negative offsets by one tile.
                if (shiftedX < 0) {
                    shiftedX -= tileDims[2];
                }
                if (shiftedY < 0) {
                    shiftedY -= tileDims[5];
                }
                // Tile range covered by the cache image.
                int offLeft, curTop;
                int offRight, offBottom;
                offLeft = shiftedX / tileDims[2];
                curTop = shiftedY / tileDims[5];
                offRight = offLeft + layerState[layer][6] / tileDims[2] - 1;
                offBottom = curTop + layerState[layer][7] / tileDims[5] - 1;
                // Redraw the columns that are not cached yet.
                if (layerState[layer][8] != offLeft || layerState[layer][10] != offRight) {
                    int start, end;
                    if (layerState[layer][8] >= offLeft && layerState[layer][10] >= offRight) {
                        if (layerState[layer][8] > offRight) {
                            // No overlap; refresh everything.
                            start = offLeft;
                            end = offRight;
                        // Otherwise, only the new columns on the left.
                        } else {
                            start = offLeft;
                            end = layerState[layer][8] - 1;
                        }
                    } else if (layerState[layer][10] < offLeft) {
                        start = offLeft;
                        end = offRight;
                    } else {
                        // Only the new columns on the right.
                        start = layerState[layer][10] + 1;
                        end = offRight;
                    }
                    drawTileRegion(layerGraphics[layer][0], layer, start, curTop, end - start, offBottom - curTop, 0, 0);
                    layerState[layer][8] = offLeft;
                    layerState[layer][10] = offRight;
                }
                // Redraw the rows that are not cached yet.
                if (layerState[layer][9] != curTop || layerState[layer][11] != offBottom) {
                    int start, end;
                    if (layerState[layer][9] >= curTop && layerState[layer][11] >= offBottom) {
                        if (layerState[layer][9] > offBottom) {
                            // Same as X, only vertical axis.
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
                // Draw the layer on the specified graphics object.
                boolean clamped;
                clamped = false;
                // Keep the view inside the layer, unless it wraps or is clamped horizontally.
                if (!hasFlag(layer, 17)) {
                    if (horz < 0) {
                        destX -= horz;
                        horz = 0;
                        // Left
                        clamped = true;
                    } else if (horz > (layerState[layer][4] - vWidth)) {
                        destX -= horz - (layerState[layer][4] - vWidth);
                        horz = (layerState[layer][4] - vWidth);
                        // Right
                        clamped = true;
                    }
                // Bring negative offsets into range.
                } else {
                    for (; horz < 0; horz += layerState[layer][6]) {
                    }
                }
                // Keep the view inside the layer, unless it wraps or is clamped vertically.
                if (!hasFlag(layer, 34)) {
                    if (vert < 0) {
                        destY -= vert;
                        vert = 0;
                        // Top
                        clamped = true;
                    } else if (vert > (layerState[layer][5] - vHeight)) {
                        destY -= vert - (layerState[layer][5] - vHeight);
                        vert = (layerState[layer][5] - vHeight);
                        // Bottom
                        clamped = true;
                    }
                // Bring negative offsets into range.
                } else {
                    for (; vert < 0; vert += layerState[layer][7]) {
                    }
                }
                // These % correspond to wrapping within the buffer dimensions, not the map dimensions.
                int bufAlignX = horz % layerState[layer][6];
                int bufAlignY = vert % layerState[layer][7];
                int bufWidth = (horz + vWidth) % layerState[layer][6];
                int bufHeight = (vert + vHeight) % layerState[layer][7];
                // Draw the layer in one step.
                if (bufWidth > bufAlignX) {
                    if (bufHeight > bufAlignY) {
                        drawCachePart(graphics, layer, bufAlignX, bufAlignY, vWidth, vHeight, destX, destY, clamped);
                    // Draw the layer in two steps.
                    } else {
                        drawCachePart(graphics, layer, bufAlignX, bufAlignY, vWidth, vHeight - bufHeight, destX, destY, clamped);
                        drawCachePart(graphics, layer, bufAlignX, 0, vWidth, bufHeight, destX, destY + vHeight - bufHeight, clamped);
                    }
                // Draw the layer in two steps.
                } else if (bufHeight > bufAlignY) {
                    drawCachePart(graphics, layer, bufAlignX, bufAlignY, vWidth - bufWidth, vHeight, destX, destY, clamped);
                    drawCachePart(graphics, layer, 0, bufAlignY, bufWidth, vHeight, destX + vWidth - bufWidth, destY, clamped);
                // Draw the layer in four steps.
                } else {
                    drawCachePart(graphics, layer, bufAlignX, bufAlignY, vWidth - bufWidth, vHeight - bufHeight, destX, destY, clamped);
                    drawCachePart(graphics, layer, bufAlignX, 0, vWidth - bufWidth, bufHeight, destX, destY + vHeight - bufHeight, clamped);
                    drawCachePart(graphics, layer, 0, bufAlignY, bufWidth, vHeight - bufHeight, destX + vWidth - bufWidth, destY, clamped);
                    drawCachePart(graphics, layer, 0, 0, bufWidth, bufHeight, destX + vWidth - bufWidth, destY + vHeight - bufHeight, clamped);
                }
            // Draw the visible tiles directly to the graphics object.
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
                // Number of tiles covering the view, rounded up.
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
            // Restore clip.
            if (graphics != null) {
                graphics.setClip(clipX, clipY, clipW, clipH);
            }
        }
    }

    // Copies a part of the layer's cache image, optionally skipping parts outside the screen.
    private static void drawCachePart(Graphics graphics, int layer, int srcX, int srcY, int width, int height, int destX, int destY, boolean clipToView) {
        if (clipToView) {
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

    // Writes a rectangular region of tiles to the specified graphics target.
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
                tileId;
        buffered = hasFlag(layer, 4);
        wrapX = hasFlag(layer, 1);
        wrapY = hasFlag(layer, 2);
        lengthX = layerState[layer][2];
        lengthY = layerState[layer][3];
        byte[] tileIds = layerData[layer][0];
        byte[] tileFlags = layerData[layer][1];
        tileW = tileDims[2];
        tileH = tileDims[5];
        // In the cache image, tile positions wrap around the image size.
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
        // For wrapping layers, bring the column into range.
        if (wrapX) {
            while (col < 0) {
                col += lengthX;
            }
            while (col >= lengthX) {
                col -= lengthX;
            }
        // Otherwise, cut the region to the map, unless the layer is clamped.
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
            // Nothing to draw.
            if (cols < 0) {
                return;
            }
        }
        // Same for the rows.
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
        // Write the tiles to the selected graphics target.
        while (rows-- >= 0) {
            currentTileX = destX;
            int columnsLeft = cols;
            int tileX = col;
            while (columnsLeft-- >= 0) {
                currentTileIndex = tileX + row * lengthX;
                if (currentTileIndex < tileIds.length) {
                    tileId = tileIds[currentTileIndex] & 255;
                    // Tile 255 is transparent.
                    if (tileId != 255) {
                        int flags;
                        if (tileFlags == null) {
                            flags = 0;
                        } else {
                            flags = (tileFlags[currentTileIndex] & 0xff);
                        }
                        if (layerSources[layer].getFrameCount() == 0) {
                            layerSources[layer].drawModule(graphics, tileId, currentTileX, destY);
                        // Shift the position of flipped tiles by one tile.
                        } else {
                            int px = currentTileX;
                            int py = destY;
                            if ((flags & 1) != 0) {
                                px += tileW;
                            }
                            if ((flags & 2) != 0) {
                                py += tileH;
                            }
                            layerSources[layer].drawFrame(graphics, tileId, px, py, flags);
                        }
                    }
                }
                if (++tileX >= lengthX) {
                    // Stop at the map edge, unless the layer wraps horizontally.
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
                // Stop at the map bottom, unless the layer wraps vertically.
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

    // Sets the base layer's scroll offset, clamping it to the map if required.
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

    // Sound channels: each plays one sound at a time. Sounds are kept by id: their bytes,
    // their player and their length in ms.
    private static byte[][] soundBytes;
    private static Player[] soundPlayers;
    private static int[] soundLengths;
    // Per channel: the sound (-1 = none), its priority and its time left in ms (-1 = looping).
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

    static void setSoundLength(int id, int length) {
        soundLengths[id] = length;
    }

    // Makes sound id's player from its bytes; a sound that can't be read stays without one.
    static void load(byte[] data, int offset, int id, boolean prefetch) {
        closePlayer(id);
        try {
            soundPlayers[id] = Manager.createPlayer(new ByteArrayInputStream(data, offset, data.length - offset), "audio/midi");
            soundPlayers[id].realize();
            if (prefetch) {
                soundPlayers[id].prefetch();
            }
        } catch (Exception exception) {
            closePlayer(id);
        }
    }

    // Drops sound id's player; its bytes stay.
    static void closePlayer(int id) {
        if (soundPlayers[id] != null) {
            soundPlayers[id].close();
            soundPlayers[id] = null;
        }
    }

    // Plays sound id on a channel loops times (0 = endlessly). The sound on the channel
    // gives way only to a priority number no larger than its own.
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
            closePlayer(channelSounds[channel]);
            channelSounds[channel] = -1;
            channelTimes[channel] = 0;
        }
    }

    // Counts the channels' time down; a channel whose time is up and whose player has
    // stopped is free again.
    static void tick() {
        for (int channel = 0; channel < channelSounds.length; ++channel) {
            if (channelTimes[channel] > 0) {
                channelTimes[channel] = Math.max(0, channelTimes[channel] - GameBase.frameDelta);
            }
            if (channelTimes[channel] == 0 && !isPlaying(channel)) {
                channelSounds[channel] = -1;
            }
        }
    }

    static int channelSound(int channel) {
        return channelSounds[channel];
    }

    static int channelTime(int channel) {
        return channelTimes[channel];
    }

    // Whether the channel's player is playing.
    static boolean isPlaying(int channel) {
        int id = channelSounds[channel];
        return id != -1 && soundPlayers[id] != null && soundPlayers[id].getState() == Player.STARTED;
    }
}
