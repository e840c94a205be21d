/*
 * Renders text, numbers and images for a MIDP game, and runs its menu screens, dialog panel, 9x9
 * number-puzzle board, save record and puzzle solver, all through static fields that every method
 * shares. Text comes from resources decoded into textChars with a packed lineTable, and every draw
 * call uses line numbers of whichever text setText last installed, so callers switch text with
 * setText before they draw. Menu screens run from vars[], filled by loadLayout and computeLayout,
 * and advance through tick, paint and processEvent; the board runs from initBoard through
 * updateGame, updateKey and render, keyed by gameState and by stateFlags bits. Both hand questions
 * to the panel state machine (openPanel, updatePanel, paintPanel) and keep progress in saveData,
 * which storeSaveData writes with a checksum. loadImages must run before any loadSlot,
 * createSaveData before loadSaveData, and allocateGlyphs before loadFont.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;

public class Viewport {
    public static int screenWidth;
    public static int screenHeight;
    public static int originX;
    public static int originY;
    /**
     * Scratch position written by drawSpriteFrame: the screen point, origin included, where the
     * last sprite part was drawn.
     */
    public static int drawX;
    public static int drawY;
    /**
     * Last key code stored by queueEvent or onKeyPressed, read later by processEvent and
     * updateKey.
     */
    public static int lastKey;
    /**
     * Auto-repeat delay for the board. onKeyPressed sets it to 7 and updateKey lowers it on each
     * frame without a new key; held directions repeat only once it reaches 0.
     */
    public static int inputDelay;
    // Bit mask of the keys currently held down
    public static byte heldKeys;
    public static int frameCount = 0;
    /**
     * Ten-character scratch for number formatting, filled least significant digit first by both
     * drawNumber overloads. drawTimeText and fillPlaceholders read the digits back from it in
     * reverse, and ten places hold any positive int.
     */
    public static char[] digitBuffer;
    /**
     * When set, '@' plus a letter in text is drawn as a 22x22 icon from this image; when null the
     * pair is skipped and adds no width.
     */
    public static ImageSequence iconSprite;
    public static char[] textChars;
    // Per line: start offset in the low 16 bits, length in the high 16 bits
    public static int[] lineTable;
    public static int textColor;
    public static int shadowColor;
    public static Font font;
    /**
     * Per font index, fontImages holds the glyph sheet (null for the system font) and fontData the
     * glyph table. The table starts with four bytes (byte 0, where zero marks a system font; cell
     * width; cell height; cells per sheet row), followed by two bytes per character code: the
     * sheet cell index, then the advance width.
     */
    public static ImageSequence[] fontImages;
    public static Object[] fontData;
    private static int cacheCount = 0;
    private static int[] cacheKeys = null;
    private static Object[] cacheValues = null;
    public static byte[] workBuffer;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int scrollX;
    public static int scrollY;
    public static int cursorX;
    public static int cursorY;
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static int selection;
    public static int tickCount;
    public static int state;
    public static int nextState;
    public static char[] inputChars;
    public static int[] inputCodes;
    public static int pendingScreen = -1;
    private static int loadedResource = -1;
    private static int loadProgress = 0;
    public static ImageSequence backgroundImage;
    public static Layer mainLayer;
    public static int[] palette;
    public static short[] tileIds;
    public static char[] nameChars;
    public static int[] scores;
    public static int scoreCount;
    public static short[] tileFlags;
    public static ImageSequence[] sprites;
    public static Object[] spriteData;
    public static Object[] spriteFrames;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileWidth;
    public static int tileHeight;
    public static int cameraX;
    public static int cameraY;
    public static int level;
    public static boolean paused;
    public static int score;
    public static int lives;
    public static int bonus;
    public static int timeLeft;
    public static int combo;
    public static int highScore;
    public static Layer overlayLayer;
    public static Layer hudLayer;
    public static int[] enemyX;
    public static int[] enemyY;
    public static byte[] enemyTypes;
    public static byte[] enemyStates;
    public static char[] messageChars;
    public static int[] messageLines;
    public static int messageIndex;
    public static int messageTimer;
    public static ImageSequence cursorImage;
    public static byte[] saveData;
    public static int soundId;
    public static int volume;
    public static long lastTime;
    public static int[] colors;

    public static void resetInput() {
        inputDelay = -2;
        lastKey = -2;
    }

    public static void drawAligned(Graphics graphics, ImageSequence image, byte align) {
        int imageWidth = GameUtil.getImageWidth(image);
        int imageHeight = GameUtil.getImageHeight(image);
        int horizontal = 0;
        int vertical = 0;
        if ((align & 5) == 5) {
            vertical = screenHeight - imageHeight >> 1;
        } else if ((align & 1) != 0) {
            vertical = 0;
        } else if ((align & 4) != 0) {
            vertical = screenHeight - imageHeight;
        }
        if ((align & 10) == 10) {
            horizontal = screenWidth - imageWidth >> 1;
        } else if ((align & 8) != 0) {
            horizontal = 0;
        } else if ((align & 2) != 0) {
            horizontal = screenWidth - imageWidth;
        }
        int drawPosX = horizontal + originX;
        int drawPosY = vertical + originY;
        Image texture = image.images[0];
        // The computed point is the top-left corner. Only the first image of the sequence is
        // drawn.
        graphics.drawImage(texture, drawPosX, drawPosY, Graphics.TOP | Graphics.LEFT);
    }

    public static void setKeyState(int key, boolean pressed) {
        byte base = heldKeys;
        int bit = 0;
        // Bit 1 is set by FIRE and KEY_NUM5, and any other key, pressed or released, clears it.
        // Directions use bits 4, 8, 16 and 32. Keys 1, 3, 7 and 9 set two of them at once, for
        // example 20 = 4 | 16. A key not listed here only clears bit 1.
        if (key == Canvas.FIRE || key == Canvas.KEY_NUM5) {
            bit = 1;
        } else if (key == Canvas.UP) {
            bit = 4;
        } else if (key == Canvas.DOWN) {
            bit = 8;
        } else if (key == Canvas.LEFT) {
            bit = 16;
        } else if (key == Canvas.RIGHT) {
            bit = 32;
        } else if (key == Canvas.KEY_NUM1) {
            bit = 20;
        } else if (key == Canvas.KEY_NUM3) {
            bit = 36;
        } else if (key == Canvas.KEY_NUM7) {
            bit = 24;
        } else if (key == Canvas.KEY_NUM9) {
            bit = 40;
        }
        if (key != Canvas.FIRE && key != Canvas.KEY_NUM5) {
            base &= ~1;
        }
        byte result;
        if (pressed) {
            result = (byte) (base | bit);
        } else {
            result = (byte) (base & ~bit);
        }
        if (heldKeys != result) {
            heldKeys = result;
        }
    }

    public static int randomRange(int min, int max) {
        return min + Math.abs(GameUtil.random.nextInt()) % (max - min + 1);
    }

    public static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        } else if (value > max) {
            return max;
        }
        return value;
    }

    public static boolean drawSpriteFrame(Graphics graphics, int x, int y, int frameIndex, int animFrame, boolean useOffset, int flipFlags, byte[] animData, byte[] frameData, ImageSequence anims) {
        int offset = frameIndex << 2;
        boolean result = false;
        // animCount is the last step index. An animFrame past it is clamped, so the last step
        // keeps showing while the method reports the end.
        int animCount = (animData[offset + 1] & 0xFF) - 1;
        if (animFrame >= animCount) {
            result = true;
            animFrame = animCount;
        }
        int partIdx = offset + (3 + (animData[offset + 1] & 0xFF) + ((animData[offset + 3 + animFrame] & 0xFF) << 2));
        int flags = animData[partIdx++] & 0xFF;
        int renderFlags = 0;
        // Part flag bit 0 becomes render flag 2 and bit 1 becomes render flag 1. The caller's
        // flipFlags are then XORed in, so a part already flipped in the data flips back when the
        // caller flips it again.
        if ((flags & 1) != 0) {
            renderFlags |= 2;
        }
        if ((flags & 2) != 0) {
            renderFlags |= 1;
        }
        renderFlags ^= flipFlags;
        drawX = originX + x;
        drawY = originY + y;
        // With useOffset, the part's stored offsets move the draw point. When flipFlags bit 2 or
        // bit 1 is set, the offset is mirrored and the doubled frame size is subtracted: offset -5
        // with a stored width of 10 gives drawX = x + 5 - 20 = x - 15. Without useOffset the two
        // offset bytes are skipped, so partIdx still lands on the frame index.
        if (!useOffset) {
            partIdx += 2;
        } else {
            int altIdx = ((animData[partIdx + 2] & 0xFF) << 2) + 2;
            int off1 = animData[partIdx++];
            if ((flipFlags & 2) != 0) {
                drawX -= off1 + ((frameData[altIdx] & 0xFF) << 1);
            } else {
                drawX += off1;
            }
            int off2 = animData[partIdx++];
            if ((flipFlags & 1) != 0) {
                drawY -= off2 + ((frameData[altIdx + 1] & 0xFF) << 1);
            } else {
                drawY += off2;
            }
        }
        // Frame records store x, y, width and height halved, one byte each, so a stored 10 means
        // 20 pixels.
        int spriteIdx = (animData[partIdx] & 0xFF) << 2;
        int src_x = (frameData[spriteIdx++] & 0xFF) << 1;
        int src_y = (frameData[spriteIdx++] & 0xFF) << 1;
        int src_w = (frameData[spriteIdx++] & 0xFF) << 1;
        int src_h = (frameData[spriteIdx++] & 0xFF) << 1;
        GameUtil.drawFrame(graphics, anims, drawX, drawY, Graphics.TOP | Graphics.LEFT, src_x, src_y, src_w, src_h, renderFlags);
        return result;
    }

    /**
     * Must run before loadFont, copyFont or any text drawing, which all index fontImages and
     * fontData; count is the number of font indexes. It also drops the system Font reference.
     */
    public static void allocateGlyphs(int count) {
        fontImages = new ImageSequence[count];
        fontData = new Object[count];
        font = null;
        digitBuffer = new char[10];
    }

    /**
     * Frees every font, the icon image and the current text. allocateGlyphs is needed before fonts
     * can be loaded again.
     */
    public static void release() {
        releaseGlyphs(-1);
        fontImages = null;
        fontData = null;
        digitBuffer = null;
        if (iconSprite != null) {
            GameUtil.releaseImageSequence(iconSprite);
            iconSprite = null;
        }
        clearText();
    }

    /**
     * Fills font slot index. imageId -1 builds a 516-byte table (4 header bytes plus 2 per code
     * 0..255) for the small system font: byte 0 stays 0 as the system-font marker, byte 2 takes
     * the font height, and only the widths of codes 32..255 are filled. Any other imageId loads
     * the glyph sheet and a length-prefixed glyph table from resources.
     */
    public static void loadFont(int index, int imageId, int dataId) {
        if (imageId == -1) {
            fontImages[index] = null;
            byte[] data = new byte[516];
            fontData[index] = data;
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            data[0] = 0;
            data[1] = 0;
            data[2] = (byte) font.getHeight();
            data[3] = 0;
            // Codes below 32 keep width 0, so measuring and drawing both skip them.
            for (int code = 32; code < 256; code++) {
                data[4 + code * 2 + 1] = (byte) font.charWidth((char) code);
            }
        } else {
            fontImages[index] = loadSprite(imageId, 0);
            ByteCursor cursor = GameUtil.openResource(dataId);
            // 32-bit little-endian length of the glyph table
            int length = (GameUtil.readByte(cursor) & 0xff) + ((GameUtil.readByte(cursor) & 0xff) << 8) + ((GameUtil.readByte(cursor) & 0xff) << 16)
                    + ((GameUtil.readByte(cursor) & 0xff) << 24);
            fontData[index] = GameUtil.readBytes(cursor, length);
            GameUtil.releaseData(cursor);
            byte[] data = (byte[]) fontData[index];
            // Index 4 + code * 2 + 1 is a width byte: 69 is the width of code 32 (space) and 435
            // the width of code 215, and both are forced to 4. Drawing skips both codes, so they
            // only advance the pen.
            data[69] = 4;
            data[435] = 4;
        }
    }

    /**
     * Makes font target a recoloured copy of font source: a new sheet rebuilt with palette
     * paletteId, sharing the same glyph table object.
     */
    public static void copyFont(int target, int source, int paletteId) {
        fontImages[target] = GameUtil.rebuildImageSequence(fontImages[source], loadPalette(paletteId), -1);
        fontData[target] = fontData[source];
    }

    /**
     * Releases font index, or every font when index is -1. The system Font is dropped when a table
     * whose byte 0 is 0 goes, and the current text is cleared as well.
     */
    public static void releaseGlyphs(int index) {
        for (int i = 0; i < fontImages.length; i++) {
            if (index == -1 || index == i) {
                if (fontImages[i] != null) {
                    GameUtil.releaseImageSequence(fontImages[i]);
                    fontImages[i] = null;
                }
                if (fontData[i] != null) {
                    if (((byte[]) fontData[i])[0] == 0 && font != null) {
                        font = null;
                    }
                    fontData[i] = null;
                }
            }
        }
        clearText();
    }

    public static void clearText() {
        textChars = null;
        lineTable = null;
    }

    /**
     * Installs a text and its line table as the current one. Drawing and measuring calls take line
     * numbers of this text, so code that keeps several texts (screenChars, panelChars, boardChars)
     * calls setText before each use.
     */
    public static void setText(char[] textChars, int[] lineTable) {
        Viewport.textChars = textChars;
        Viewport.lineTable = lineTable;
    }

    /**
     * Replaces the current text with resource resource, decoded by decodeText, and returns its
     * line count from computeLineBreaks. Callers that need the text later keep the resulting
     * textChars and lineTable references, since the next loadText overwrites both fields.
     */
    public static int loadText(int resource) {
        ByteCursor cursor = GameUtil.openResource(resource);
        byte[] bytes = GameUtil.readBytes(cursor, GameUtil.readResourceLength(cursor));
        GameUtil.releaseData(cursor);
        cursor = null;
        textChars = decodeText(bytes, bytes.length);
        bytes = null;
        return computeLineBreaks();
    }

    /**
     * Builds lineTable in two passes. The first counts lines: each '\n' ends one, and '\0' or the
     * last character ends the final one and stops the scan. The second records start | length <<
     * 16, the length leaving out the terminator. For "ab\ncd\0" (6 chars) it yields 2 lines: entry
     * 0 is start 0, length 2, and entry 1 is start 3, length 2. It returns 0 with lineTable null
     * when there is no text, and starts must fit in 16 bits.
     */
    public static int computeLineBreaks() {
        lineTable = null;
        if (textChars == null) {
            return 0;
        }
        int length = textChars.length;
        int i = 0;
        int lines = 0;
        while (i < length) {
            char ch = textChars[i++];
            if (ch == '\0' || i >= length) {
                lines++;
                break;
            }
            if (ch == '\n') {
                lines++;
            }
        }
        if (lines > 0) {
            lineTable = new int[lines];
            int line = 0;
            int pos = 0;
            lineTable[line] = 0;
            while (pos < length) {
                char ch = textChars[pos++];
                if (ch != '\n' && ch != '\0' && pos < length) {
                    continue;
                }
                lineTable[line] |= pos - lineTable[line] - 1 << 16;
                if (++line < lines) {
                    lineTable[line] = pos;
                }
                if (ch == '\0') {
                    return lines;
                }
            }
            return lines;
        }
        return lines;
    }

    public static int getGlyphHeight(int index) {
        return ((byte[]) fontData[index])[2];
    }

    /**
     * Returns the character count of line lineIdx in the current text, or 0 when there is no text
     * or the index is past the last line.
     */
    public static int getLineLength(int lineIdx) {
        if (textChars == null || lineIdx >= lineTable.length) {
            return 0;
        }
        return lineTable[lineIdx] >> 16;
    }

    /**
     * Measures a line in pixels. A system font asks Font.charsWidth for the whole span. A bitmap
     * font sums width + 1 for each character with a non-zero width, so widths 5 and 6 give 13. In
     * that case '@' with the following character counts 23 when iconSprite is set, else 0.
     */
    public static int getLineWidth(int fontId, int lineIdx) {
        int width = 0;
        if (textChars == null || lineIdx >= lineTable.length) {
            return 0;
        }
        int charCount = lineTable[lineIdx] >> 16;
        int start = lineTable[lineIdx] & 65535;
        byte[] glyphData = (byte[]) fontData[fontId];
        // System font path: the Font measures the whole span, and '@' pairs are not treated
        // specially here.
        if (glyphData[0] == 0) {
            width = font.charsWidth(textChars, start, charCount);
        } else {
            for (int i = 0; i < charCount; i++) {
                int ch = textChars[start + i] & 255;
                if (ch == 64) {
                    i++;
                    if (iconSprite != null) {
                        width += 23;
                    }
                } else {
                    byte charWidth = glyphData[4 + (ch << 1) + 1];
                    if (charWidth != 0) {
                        width += charWidth + 1;
                    }
                }
            }
        }
        return width;
    }

    /**
     * Draws one glyph of a bitmap font at (x, y) and returns the x after it, x + width + 1. With
     * graphics null it only measures, which callers use to size markers. A targetWidth other than
     * -1 centres the glyph in that width. Nothing is drawn for a space, code 215 or a system-font
     * table, but the pen still advances; a zero-width glyph leaves x unchanged.
     */
    public static int drawChar(Graphics graphics, char ch, int x, int y, int format, int targetWidth) {
        int code = ch & 255;
        int textX = x;
        byte[] glyphData = (byte[]) fontData[format];
        int charWidth = glyphData[4 + (code << 1) + 1];
        if (charWidth > 0) {
            if (targetWidth != -1) {
                textX += targetWidth - charWidth >> 1;
            }
            if (ch != ' ' && ch != 215 && graphics != null && glyphData[0] != 0) {
                int srcW = glyphData[1];
                int srcH = glyphData[2];
                // The cell index is split by cells per row: with 16 per row, index 35 gives row 2,
                // column 3, so the source rectangle starts at (3 * srcW, 2 * srcH).
                int index = glyphData[4 + (code << 1) + 0] & 255;
                int col = index / glyphData[3];
                GameUtil.drawFrame(graphics, fontImages[format], originX + textX, originY + y, Graphics.TOP | Graphics.LEFT, (index - (col * glyphData[3])) * srcW, col * srcH, srcW, srcH, 0);
            }
            textX += charWidth + 1;
        }
        return textX;
    }

    // layout: line limit in bits 24-31, row limit in bits 16-23, wrap width in bits 0-15 (0 = no wrapping)
    public static int drawWrappedText(Graphics graphics, int line, int x, int y, int align, int layout, int skipRows, int fontIndex) {
        // Draws lines of the current text from line on, wrapping at maxWidth. It returns the y
        // below the last row, or the x after the last drawn run when align bits 16-23 are
        // non-zero; with graphics null it returns only the number of rows. Align low byte 11
        // centres each row on x, 15 also centres it vertically on y, and bits 8-15 are a signed
        // extra row gap. For example 65035 (0xFE0B) centres with rows 2 px closer, and 65536
        // left-aligns and returns the end x.
        int lineLimit = layout >> 24;
        int rowLimit = layout >> 16 & 255;
        int maxWidth = layout & 65535;
        if (textChars == null) {
            return 0;
        }
        byte[] glyphData = (byte[]) fontData[fontIndex];
        // Rows are glyph height + 2 apart, plus the signed gap taken from align.
        int lineHeight = glyphData[2] + 2;
        int end;
        // A lineLimit of 0, or a limit that runs past the text, draws through the last line.
        if (lineLimit > 0 && line + lineLimit <= lineTable.length) {
            end = lineLimit + line;
        } else {
            end = lineTable.length;
        }
        byte spacing = (byte) (align >> 8 & 255);
        int lineLength = lineTable[line] >> 16;
        int start = lineTable[line] & 65535;
        int rowCount = 0;
        int lastX;
        // Wrapping path: each source line is split into rows no wider than maxWidth. Rows before
        // skipRows are measured and counted but not drawn, which is how vars[14] scrolls text, and
        // rowLimit stops after that many drawn rows.
        if (maxWidth != 0) {
            while (true) {
                int pos = 0;
                int breakIdx = 0;
                lastX = x;
                // An empty line still takes one row height.
                if (lineLength == 0) {
                    if (graphics != null && (end == 0 || end != 0 && rowCount >= skipRows)) {
                        y += lineHeight + spacing;
                        if (end != 0 && rowLimit != 0 && --rowLimit <= 0) {
                            return (align >> 16 & 255) == 0 ? y : lastX;
                        }
                    }
                    rowCount++;
                }
                while (pos < lineLength) {
                    int rowY = y;
                    int width = 0;
                    int breakWidth = 0;
                    lastX = 0;
                    // no space seen in this row yet
                    breakIdx = pos - 1;
                    int idx;
                    // Scans ahead from pos, adding width + 1 per glyph. Characters 167 and '~'
                    // take no space, '@' plus its letter takes 22, and a space records the last
                    // break point before it. The scan stops at the first glyph that reaches
                    // maxWidth.
                    for (idx = pos; idx < lineLength; idx++) {
                        char ch = textChars[start + idx];
                        if (ch != 167 && ch != 126) {
                            if (ch == 64) {
                                idx++;
                                width += 22;
                            } else if (ch == ' ') {
                                breakWidth = width;
                                breakIdx = idx - 1;
                                width += glyphData[4 + ((ch & 255) << 1) + 1] + 1;
                            } else {
                                width += glyphData[4 + ((ch & 255) << 1) + 1] + 1;
                            }
                            if (width >= maxWidth) {
                                break;
                            }
                        }
                    }
                    // Reaching the end of the line takes everything that is left as the row.
                    if (idx >= lineLength) {
                        breakIdx = lineLength - 1;
                        breakWidth = width;
                    } else if (breakIdx < pos) {
                        // A word wider than the row is cut before the glyph that reached maxWidth.
                        breakIdx = Math.max(idx - 1, pos);
                        breakWidth = width;
                    }
                    if (graphics != null && (end == 0 || end != 0 && rowCount >= skipRows)) {
                        int count = breakIdx - pos + 1;
                        switch (align & 255) {
                            case 11:
                                width = x - (breakWidth >> 1);
                                break;
                            case 15:
                                width = x - (breakWidth >> 1);
                                rowY = y - (lineHeight + spacing >> 1);
                                break;
                            default:
                                width = x;
                                break;
                        }
                        // drawChars returns the x after the row; when align bits 16-23 are set,
                        // this x is the method's result.
                        lastX = drawChars(graphics, textChars, start + pos, count, width, rowY, fontIndex);
                        y += lineHeight + spacing;
                        if (end != 0 && rowLimit != 0 && --rowLimit <= 0) {
                            return (align >> 16 & 255) == 0 ? y : lastX;
                        }
                    }
                    // skip the space the row was broken at, if there is one
                    pos = breakIdx + (textChars[start + breakIdx + 1] == ' ' ? 2 : 1);
                    rowCount++;
                }
                if (++line >= end) {
                    break;
                }
                lineLength = lineTable[line] >> 16;
                start = lineTable[line] & 65535;
            }
        } else {
            // Without a width limit, one line is drawn as a single row, measured by getLineWidth
            // for centring.
            lastX = x;
            int width = getLineWidth(fontIndex, line);
            switch (align & 255) {
                case 11:
                    x -= width >> 1;
                    break;
                case 15:
                    x -= width >> 1;
                    y -= lineHeight >> 1;
                    break;
                default:
                    break;
            }
            if (graphics != null) {
                lastX = drawChars(graphics, textChars, start, lineLength, x, y, fontIndex);
            }
            y += lineHeight + spacing;
        }
        if (graphics != null) {
            return (align >> 16 & 255) == 0 ? y : lastX;
        }
        return rowCount;
    }

    /**
     * Draws count characters from start and returns the pen x after them, relative to the origin.
     * '@' plus a letter draws icon frame letter - 'a' from iconSprite ('c' gives source x 44) and
     * advances 23; 167 and '~' are skipped. With a system font the other characters are joined
     * into one string, drawn once in shadowColor at +1,+1 and again in textColor; the string
     * starts after the last icon drawn.
     */
    public static int drawChars(Graphics graphics, char[] text, int start, int count, int x, int y, int format) {
        int drawX = x + originX;
        int drawY = y + originY;
        int end = start + count;
        byte[] glyphData = (byte[]) fontData[format];
        int i;
        if (glyphData[0] == 0) {
            StringBuffer buf = new StringBuffer(end);
            int textStartX = drawX;
            for (i = start; i < end; i++) {
                char ch = text[i];
                if (ch == 64) {
                    i++;
                    int frame = text[i] - 97;
                    if (iconSprite != null) {
                        GameUtil.drawFrame(graphics, iconSprite, drawX, drawY - 2, Graphics.TOP | Graphics.LEFT, frame * 22, 0, 22, 22, 0);
                        drawX += 23;
                        textStartX = drawX;
                    }
                } else if (ch != 167 && ch != 126) {
                    buf.append(ch);
                    drawX += font.charWidth(ch);
                }
            }
            String realString = buf.toString();
            graphics.setColor(shadowColor);
            graphics.drawString(realString, textStartX + 1, drawY + 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(textColor);
            graphics.drawString(realString, textStartX, drawY, Graphics.TOP | Graphics.LEFT);
        } else {
            int srcW = glyphData[1];
            int srcH = glyphData[2];
            for (i = start; i < end; i++) {
                int code = text[i] & 255;
                if (code == 64) {
                    i++;
                    int frame = text[i] - 97;
                    if (iconSprite != null) {
                        GameUtil.drawFrame(graphics, iconSprite, drawX, drawY, Graphics.TOP | Graphics.LEFT, frame * 22, 0, 22, 22, 0);
                        drawX += 23;
                    }
                } else if (code != 167 && code != 126) {
                    byte charWidth = glyphData[4 + (code << 1) + 1];
                    if (charWidth != 0) {
                        if (code != 32 && code != 215) {
                            int index = glyphData[4 + (code << 1) + 0] & 255;
                            int col = index / glyphData[3];
                            GameUtil.drawFrame(graphics, fontImages[format], drawX, drawY, Graphics.TOP | Graphics.LEFT, (index - (col * glyphData[3])) * srcW, col * srcH, srcW, srcH, 0);
                        }
                        drawX += charWidth + 1;
                    }
                }
            }
        }
        return drawX - originX;
    }

    // centerWidth: -1 draws left-aligned, -2 only fills digitBuffer and returns the digit count
    public static int drawNumber(Graphics graphics, int value, int x, int y, int minDigits, boolean shadow, int centerWidth, int fontIndex) {
        // Formats value in decimal and draws it, returning the x after it relative to the origin.
        // minDigits pads with leading zeros up to at most 10 digits, so 7 with minDigits 2 draws
        // 07. Negative values produce no digits of their own. With graphics null nothing is drawn,
        // but the width is still returned, which layout code uses to measure. shadow applies only
        // to the system font.
        int count = 0;
        int posX = x + originX;
        int posY = y + originY;
        if (value == 0) {
            digitBuffer[count++] = '0';
        } else {
            while (value > 0) {
                digitBuffer[count++] = (char) (48 + (value % 10));
                value /= 10;
            }
        }
        if (minDigits > 0 && minDigits - count > 0) {
            int padding = Math.min(minDigits, 10) - count;
            for (int i = 0; i < padding; i++) {
                digitBuffer[count++] = '0';
            }
        }
        if (centerWidth == -2) {
            return count;
        }
        byte[] glyphData = (byte[]) fontData[fontIndex];
        if (glyphData[0] == 0) {
            StringBuffer buf = new StringBuffer(10);
            while (--count >= 0) {
                buf.append(String.valueOf(digitBuffer[count]));
            }
            String realString = buf.toString();
            if (centerWidth != -1) {
                // System font centring uses the measured string width; half of what is left of
                // centerWidth moves the start.
                posX += centerWidth - font.stringWidth(realString) >> 1;
            }
            if (graphics != null) {
                if (shadow) {
                    graphics.setColor(shadowColor);
                    graphics.drawString(realString, posX + 1, posY + 1, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(textColor);
                }
                graphics.drawString(realString, posX, posY, Graphics.TOP | Graphics.LEFT);
            }
            posX += font.stringWidth(realString);
        } else {
            // Bitmap centring measures the digits first: each non-zero width adds width + 1, and
            // posX moves by half of what is left of centerWidth.
            if (centerWidth != -1) {
                int totalWidth = 0;
                int i = count;
                while (--i >= 0) {
                    byte width = glyphData[4 + digitBuffer[i] * 2 + 1];
                    if (width != 0) {
                        totalWidth += width + 1;
                    }
                }
                posX += centerWidth - totalWidth >> 1;
            }
            while (--count >= 0) {
                char ch = digitBuffer[count];
                byte charWidth = glyphData[4 + (ch << 1) + 1];
                if (charWidth != 0) {
                    if (graphics != null) {
                        int srcW = glyphData[1];
                        int srcH = glyphData[2];
                        int index = glyphData[4 + (ch << 1) + 0] & 255;
                        int col = index / glyphData[3];
                        GameUtil.drawFrame(graphics, fontImages[fontIndex], posX, posY, Graphics.TOP | Graphics.LEFT, (index - (col * glyphData[3])) * srcW, col * srcH, srcW, srcH, 0);
                    }
                    posX += charWidth + 1;
                }
            }
        }
        return posX - originX;
    }

    // Writes a number (str == null) or a string into the slot-th run of '~' placeholders
    public static void fillPlaceholders(int place, int slot, int number, String str) {
        // Overwrites the slot-th run of '~' characters in the current text, counting runs from
        // line place on. A number is written most significant digit first, and a string is copied
        // from its start. Leftover run positions become 167, which drawing and wrapping skip. For
        // example 42 into "~~~" gives "42" plus one hidden cell, and 1234 into "~~" keeps "12".
        // The text array is changed in place, so only a reload restores the placeholders.
        boolean arrived = false;
        boolean skipRest = false;
        char[] text2 = null;
        int len;
        if (str == null) {
            // centerWidth -2 makes drawNumber only fill digitBuffer and return the digit count.
            len = drawNumber(null, number, 0, 0, 0, true, -2, 0);
        } else {
            len = 0;
            text2 = str.toCharArray();
        }
        int index = 0;
        for (int i = place; i < lineTable.length; i++) {
            int len2 = lineTable[i] >> 16;
            int idx = lineTable[i] & 65535;
            for (int j = 0; j < len2; j++) {
                if (textChars[idx + j] == 126) {
                    if (index == slot) {
                        arrived = true;
                        if (str == null) {
                            if (--len >= 0) {
                                textChars[idx + j] = digitBuffer[len];
                            } else {
                                textChars[idx + j] = 167;
                            }
                        } else if (len < str.length()) {
                            textChars[idx + j] = text2[len++];
                        } else {
                            textChars[idx + j] = 167;
                        }
                    } else if (!skipRest) {
                        // A '~' outside the wanted run marks that a run is being passed; the next
                        // other character then moves index on to the following run.
                        skipRest = true;
                    }
                } else {
                    if (arrived) {
                        break;
                    }
                    if (skipRest) {
                        index++;
                        skipRest = false;
                    }
                }
            }
            if (arrived) {
                return;
            }
        }
    }
	public static int frameCounter;
	public static int scriptStep;
	public static int pauseState = 0;
	public static int levelIndex;
	public static int animPhase;
	public static byte[] recordBytes;
	/**
	 * Panel state: 30 loads the text, 31 has it loaded, 32 is about to show, 34 is paging, 33
	 * waits for panelOutcome, 35 closes, and 36 is entered from outcome 5.
	 */
	public static int panelState;
	public static int panelFlags;
	public static int panelTextId;
	public static int panelParagraph;
	public static int panelChoice;
	public static int panelPage;
	public static int panelPageCount;
	public static int panelSideImage;
	public static int paragraphMask;
	/**
	 * Set by answerDialog or answerScreen while the panel is in state 33: 0 none yet, 1 close, 2
	 * next choice page, 3 or 4 show a single paragraph, 5 go to state 36.
	 */
	public static int panelOutcome;
	public static int panelWidth;
	public static int panelHeight;
	public static int panelGlyphHeight;
	public static int panelFont;
	public static int panelMarkerFont;
	public static char[] panelChars;
	public static int[] panelLines;
	/**
	 * Track requested by selectMusic, or -1 for none; playingTrack is the one startSelectedMusic
	 * last started.
	 */
	public static int musicTrack = -1;
	private static int playingTrack = -1;
	private static int musicFlags = 0;
	public static Sprite titleSprite;
	/**
	 * Layout record of the current menu screen, 36 ints filled by loadLayout and computeLayout.
	 * Indices used include 0 and 1 for the next modes, 2 for screen flag bits, 3 for key-behaviour
	 * bits, 4 for the header text line, 5 for the background resource, 6 for countdown ticks, 7
	 * for the background colour, 8 for the text resource, 12 for the main text line, 13 for the
	 * item or row count, 14 for the scroll row, 16 for the top y, 17 for the width, 18 for the
	 * selection, 20 for the row gap, 25 for the tick counter, 26 and 27 for music, 28 and 29 for
	 * soft key labels, 33 for the font and 35 for visible rows.
	 */
	public static int[] vars;
	public static short[] menuEntries;
	public static char[] screenChars;
	public static int[] screenLines;
	/**
	 * Slot table of 21 image sequences indexed by slot id; slotFrameData and slotAnimData hold the
	 * matching frame and animation tables. loadImages creates the arrays and loadSlot fills single
	 * entries.
	 */
	public static ImageSequence[] images;
	/**
	 * Bit set with two users. The menu screens use bit 0x20000 as their queued-key flag, and the
	 * board code uses most other bits (repaint requests, blink, pending move, tutorial, notes).
	 * initBoard overwrites the whole value with 5.
	 */
	public static int stateFlags;
	/**
	 * Cursor column per side, indexed by saveData[3] (0 or 1); cursorRows matches it.
	 */
	public static int[] cursorCols;

	/**
	 * Reads a palette resource. A 4-byte value is skipped, then 16 RGB triples are packed one per
	 * entry into a 48-byte array by writeRgbPixel, with alpha 255 for entries 1..15. copyFont and
	 * loadSlot pass the result to GameUtil.rebuildImageSequence.
	 */
	public static byte[] loadPalette(int index) {
		ByteCursor cursor = GameUtil.openResource(index);
		GameUtil.readInt(cursor);
		byte[] rgb = GameUtil.readBytes(cursor, 48);
		byte[] palette = new byte[48];
		// entry 0 is written without its alpha byte
		GameUtil.writeRgbPixel(palette, 0, (0xff000000 | (rgb[0] & 255) << 16 | (rgb[1] & 255) << 8 | rgb[2] & 255) & 0xffffff);

		for (int entry = 1; entry < 16; entry++) {
			GameUtil.writeRgbPixel(palette, entry, (rgb[entry * 3] & 255) << 16 | (rgb[entry * 3 + 1] & 255) << 8 | rgb[entry * 3 + 2] & 255 | 255 << 24);
		}

		cursor.data = null;
		return palette;
	}

	/**
	 * lastIndex is handed to GameUtil.loadImageSequence; every call in this class passes 0.
	 */
	public static ImageSequence loadSprite(int index, int lastIndex) {
		return GameUtil.loadImageSequence(index, lastIndex);
	}

	/**
	 * Returns the resource bytes after its first 7: it skips 7 bytes and reads readResourceLength
	 * - 7 more. loadSlot uses it for frame tables.
	 */
	public static byte[] loadTrimmedBytes(int index) {
		byte[] bytes = null;
		ByteCursor cursor = GameUtil.openResource(index);

		for (int skipped = 0; skipped < 7; skipped++) {
			GameUtil.readByte(cursor);
		}

		bytes = GameUtil.readBytes(cursor, GameUtil.readResourceLength(cursor) - 7);
		GameUtil.releaseData(cursor);
		cursor = null;
		return bytes;
	}

	/**
	 * Returns the whole resource as bytes; loadSlot uses it for animation tables.
	 */
	public static byte[] loadBytes(int index) {
		byte[] bytes = null;
		ByteCursor cursor = GameUtil.openResource(index);
		bytes = GameUtil.readBytes(cursor, GameUtil.readResourceLength(cursor));
		GameUtil.releaseData(cursor);
		cursor = null;
		return bytes;
	}

	/**
	 * Reads an array of unsigned little-endian 16-bit values after a skipped 4-byte value and a
	 * 4-byte little-endian count. Stored into shorts, values above 32767 turn negative, so 0xFFFF
	 * reads back as -1, the no-resource marker loadSlot tests. The layout table 99 and the slot
	 * table 98 are read this way.
	 */
	public static short[] loadShortArray(int index) {
		short[] values = null;
		ByteCursor cursor = GameUtil.openResource(index);
		GameUtil.readInt(cursor);
		int count = (GameUtil.readByte(cursor) & 255) + ((GameUtil.readByte(cursor) & 255) << 8) + ((GameUtil.readByte(cursor) & 255) << 16) + ((GameUtil.readByte(cursor) & 255) << 24);
		values = new short[count];

		for (int item = 0; item < count; item++) {
			values[item] = (short) (GameUtil.readByte(cursor) & 255);
			values[item] += (short) ((GameUtil.readByte(cursor) & 255) << 8);
		}

		GameUtil.releaseData(cursor);
		cursor = null;
		return values;
	}

	/**
	 * Decodes a text resource into chars with a 0 terminator. Byte 0 is a table size, and 0 means
	 * plain one-byte characters follow. Otherwise byte 1 is an index width in bits, bytes 2-3 are
	 * a big-endian character count, the character table starts at byte 4, and the bit stream
	 * starts right after the table.
	 */
	public static char[] decodeText(byte[] data, int length) {
		char[] chars = null;
		int pos = 0;
		int tableStart = 4;
		byte tableSize = data[pos++];
		int count;
		if (tableSize == 0) {
			chars = new char[length + 1];

			// Plain path: the length - 1 bytes after the size byte are copied, so with length 5
			// chars 0..3 are filled and chars[4] and chars[5] stay 0.
			for (count = 0; count < length - 1; count++) {
				chars[count] = (char) (data[pos++] & 255);
			}

			chars[length] = 0;
		} else {
			byte indexBits = data[pos++];
			count = ((data[pos++] & 255) << 8) + (data[pos++] & 255);
			chars = new char[count + 1];
			// The bit reader is global state in GameUtil; the stream starts at bit (4 + tableSize)
			// * 8.
			GameUtil.setBitBuffer(data);
			GameUtil.setBitPosition((tableStart + tableSize) << 3);

			// a set bit precedes a fixed-width table index, otherwise the index is coded in unary
			int out;
			for (out = 0; out < count; out++) {
				if (GameUtil.readBits(1) != 0) {
					chars[out] = (char) (data[tableStart + GameUtil.readBits(indexBits)] & 255);
				} else {
					int rank;
					// Unary path: after the 0 flag, each further 0 bit raises the rank until a 1
					// arrives or indexBits zeros have been read. So bits 0,0,1 select table entry
					// 1, and bits 0,1 select entry 0.
					for (rank = 0; rank < indexBits && GameUtil.readBits(1) == 0; rank++) {
					}

					chars[out] = (char) (data[tableStart + rank] & 255);
				}
			}

			chars[out] = 0;
		}

		return chars;
	}

	/**
	 * Creates the record buffer used by readRecord, writeRecord and sumBuffer. createSaveData
	 * sizes it to 396, an 8-byte header plus the 388 save bytes.
	 */
	public static void allocBuffer(int size) {
		recordBytes = new byte[size];

		for (int i = 0; i < size; i++) {
			recordBytes[i] = 0;
		}
	}

	public static void discardBuffer() {
		recordBytes = null;
	}

	public static void readRecord() {
		GameUtil.loadRecord(recordBytes);
	}

	public static void writeRecord() {
		GameUtil.saveRecord(recordBytes);
	}

	/**
	 * Adds signed bytes, so a stored 0xFF adds -1. loadSaveData and storeSaveData both sum bytes
	 * 8..395 this way, so their sums agree.
	 */
	public static int sumBuffer(int start, int length) {
		int sum = 0;

		for (int pos = start; pos < start + length; pos++) {
			sum += recordBytes[pos];
		}

		return sum;
	}

	/**
	 * panelHeight is four lines of panelGlyphHeight plus 4 pixels: glyph height 10 gives 48.
	 * panelState 30 makes the next updatePanel load the text.
	 */
	public static void openPanel(int textId, int firstRow, int width, int font, int markerFont, int flags) {
		panelFont = font;
		panelGlyphHeight = getGlyphHeight(font);
		panelWidth = width;
		panelHeight = 4 + (panelGlyphHeight + 1) * 4;
		panelParagraph = firstRow;
		panelTextId = textId;
		panelState = 30;
		panelFlags = flags;
		// -1 hides the side image. An '@' letter at the start of a page sets 0 or 1, which
		// drawSideImage shows.
		panelSideImage = -1;
		panelOutcome = 0;
		panelMarkerFont = markerFont;
		panelChoice = 0;
		resetInput();
	}

	/**
	 * Acts only in state 34. panelChoice holds the choice count in bits 0-7, the choice page in
	 * bits 8-15, the selected option in bit 16 and a header-skip flag in bit 24.
	 */
	public static void handlePanelKey(int key) {
		if (panelState == 34) {
			int choiceCount = panelChoice & 255;
			int choicePage = panelChoice >> 8 & 255;
			// Plain paging applies when there are no choices yet, a single paragraph is shown (bit
			// 24), no choice page is up, or pages are still left. Confirm keys advance the page,
			// and bit 0 of panelFlags asks for a repaint, which paintPanel clears.
			if (panelChoice == 0 || panelChoice == 16777216 || choiceCount == 0 || choicePage <= 0 || panelPage < panelPageCount - 1) {
				if (key == -7 || key == Canvas.FIRE || key == Canvas.KEY_NUM5) {
					panelPage++;
					panelFlags |= 1;
				}
			} else if ((panelFlags & 32) != 0) {
				// Dialogs opened with panelFlags bit 32 are answered with soft keys: -7 picks
				// option 0 and -6 picks option 1. The page step past the last page then lets
				// updatePanel finish the choice.
				if (key == -7) {
					panelChoice &= 65535;
					panelPage++;
					panelFlags |= 1;
					resetInput();
				} else if (key == -6) {
					panelChoice |= 65536;
					panelPage++;
					panelFlags |= 1;
					resetInput();
				}
			} else if (heldKeys == 16) {
				// Otherwise left or right held alone (heldKeys 16 or 32) moves the selection
				// without confirming, and -7 confirms it.
				panelChoice &= 65535;
				panelFlags |= 1;
			} else if (heldKeys == 32) {
				panelChoice = 65536 | panelChoice & 65535;
				panelFlags |= 1;
			} else if (key == -7) {
				panelPage++;
				panelFlags |= 1;
				resetInput();
			}
		}
	}

	/**
	 * Advances the panel one step per call and returns true only on the pass that closes it (state
	 * 35). It first reinstalls the panel's text, because other drawing may have switched the
	 * current text. Callers move state 31 to 32 and, in state 33, call the answer handler that
	 * sets panelOutcome.
	 */
	public static boolean updatePanel() {
		setText(panelChars, panelLines);
		boolean finished = false;
		int choiceCount;
		int choicePage;
		int ch;
		switch (panelState) {
			case 30:
				loadText(panelTextId);
				panelChars = textChars;
				panelLines = lineTable;
				panelChoice = 0;
				panelPage = 0;
				// paintLines with a null Graphics returns the page count, which bounds panelPage.
				panelPageCount = paintLines(null, 0, 0, 0);
				panelFlags |= 1;
				panelState = 31;
				break;
			case 32:
				panelState = 34;
				break;
			case 33:
				// panelOutcome picks what follows. 1 ends the panel, 5 moves to state 36, 2 opens
				// the next choice page, and 3 or 4 shows the first intro or body paragraph alone.
				if (panelOutcome != 0) {
					choiceCount = panelChoice & 255;
					choicePage = panelChoice >> 8 & 255;
					// Header letters encode counts: (ch | 32) - 97 maps 'a' or 'A' to 0 and 'c' to
					// 2. Character 2 is the intro line count and character 3 the body line count.
					ch = textChars[2];
					int introLines = (ch | 32) - 97;
					ch = textChars[3];
					int bodyLines = (ch | 32) - 97;
					resetInput();
					if (panelOutcome != 1 && (introLines != 0 || bodyLines != 0)) {
						if (panelOutcome == 5) {
							panelState = 36;
							break;
						}

						// Outcome 2 moves to the next choice page. The default selection is option
						// 0 when panelFlags bit 16 is set, else option 1.
						if (panelOutcome == 2) {
							choicePage++;
							panelChoice = ((panelFlags & 16) != 0 ? 0 : 1) << 16 | (choicePage & 255) << 8 | choiceCount & 255;
						} else {
							// Setting bit 24 makes paintLines skip the header and show paragraph
							// panelParagraph.
							panelChoice = 16777216;
							if (panelOutcome == 3 && introLines > 0) {
								panelParagraph = 3;
							} else if (panelOutcome == 4 && bodyLines > 0) {
								panelParagraph = 3 + introLines;
							} else {
								panelState = 35;
								break;
							}
						}

						panelPageCount = paintLines(null, 0, 0, 0);
						panelPage = 0;
						panelFlags |= 1;
						panelState = 34;
						panelOutcome = 0;
					} else {
						panelState = 35;
					}
				}
				break;
			case 34:
				// Paging has ended. A text with choices goes to its first choice page if none is
				// shown yet, and otherwise waits in state 33 for an answer. A text without
				// choices, or one past its last choice page, closes.
				if (panelPage >= panelPageCount) {
					choiceCount = panelChoice & 255;
					if (choiceCount != 0) {
						choicePage = panelChoice >> 8 & 255;
						if (choicePage <= choiceCount) {
							if (choicePage == 0) {
								resetInput();
								choicePage++;
								panelChoice = ((panelFlags & 16) != 0 ? 0 : 1) << 16 | (choicePage & 255) << 8 | choiceCount & 255;
								panelPageCount = paintLines(null, 0, 0, 0);
								panelPage = 0;
								panelFlags |= 1;
								break;
							}

							panelState = 33;
							break;
						}
					}

					panelState = 35;
				}
				break;
			case 35:
				closePanel();
				finished = true;
				break;
			default:
				break;
		}

		return finished;
	}

	public static void closePanel() {
		clearText();
		paragraphMask = 0;
		panelChars = null;
		panelLines = null;
	}

	/**
	 * Draws the panel's white box with a black border and, in state 34, the current page.
	 * panelPage may already be one past the last page after a key, so the page drawn is clamped.
	 */
	public static void paintPanel(Graphics g, int unused, int left, int top) {
		g.setColor(16777215);
		g.fillRect(originX + left, originY + top, panelWidth, panelHeight);
		g.setColor(0);
		g.drawRect(originX + left, originY + top, panelWidth - 1, panelHeight - 1);
		setText(panelChars, panelLines);
		if (panelState == 34) {
			// Clearing bit 0 answers the repaint request set by key handling.
			panelFlags &= -2;
			int page = panelPage;
			if (page >= panelPageCount) {
				page = panelPageCount - 1;
			}

			paintLines(g, left, top, page);
			// blinking "more" marker while further pages remain
			if (panelPageCount > 1 && panelPage < panelPageCount - 1 && GameCanvas.tickCount % 20 != 0) {
				// The marker sits at the panel's right edge; drawChar with a null Graphics returns
				// x plus the marker's advance.
				int markerX = left + panelWidth - drawChar(null, '°', 0, 0, panelFont, -1) - 1;
				int markerY = top + panelHeight - panelGlyphHeight - 1;
				drawChar(g, '°', markerX, markerY, panelFont, -1);
			}
		}
	}

	public static int paintLines(Graphics g, int left, int top, int page) {
		int choiceCount = 0;
		int choicePage = 0;
		int selected = 0;
		int lineCount;
		int firstLine;
		// a text starting with "@z" carries a header with section sizes and choice pages
		if ((panelChoice & 16777216) == 0 && lineTable[0] >> 16 >= 7 && textChars[0] == 64 && (textChars[1] | 32) == 122) {
			int introLines = (textChars[2] | 32) - 97;
			int bodyLines = (textChars[3] | 32) - 97;
			lineCount = (textChars[4] | 32) - 97;
			choiceCount = (textChars[5] | 32) - 97;
			choicePage = panelChoice >> 8 & 255;
			selected = panelChoice >> 16 & 255;
			if (choicePage == 0 && lineCount == 0) {
				choicePage++;
				panelChoice = ((panelFlags & 16) != 0 ? 0 : 1) << 16 | (choicePage & 255) << 8 | choiceCount & 255;
			}

			if (choicePage == 0) {
				firstLine = 3 + introLines + bodyLines;
				panelChoice = ((panelFlags & 16) != 0 ? 0 : 1) << 16 | choiceCount;
			} else {
				if (choicePage > choiceCount) {
					return -1;
				}

				firstLine = 3 + lineCount + introLines + bodyLines + (choicePage - 1);
				if (4 + choicePage >= lineTable[0] >> 16) {
					lineCount = 1;
				} else {
					lineCount = (textChars[6 + choicePage] | 32) - 97;
				}
			}
		} else if (panelParagraph == -1) {
			// Without a header, panelParagraph -1 shows the whole text, and any other value shows
			// that single line.
			firstLine = 0;
			lineCount = -1;
		} else {
			firstLine = panelParagraph;
			lineCount = 1;
		}

		// Text starts 4 pixels in and 2 down inside the box, wrapped to panelWidth - 8.
		int bottom = drawWrappedText(g, left + 4, top + 2, page, panelWidth - 8, firstLine, lineCount);
		if ((panelFlags & 32) == 0) {
			// For panels not answered with soft keys, the last page of a choice page draws both
			// option labels on one row, centred between the text and the box bottom, with the '±'
			// marker before the selected one.
			if (g != null && choiceCount != 0 && choicePage > 0 && panelPage >= panelPageCount - 1) {
				int markerWidth = drawChar(null, '±', 0, 0, panelMarkerFont, -1) * 2;
				int optionWidth = getLineWidth(panelFont, 2);
				bottom += top + panelHeight - panelGlyphHeight - 1 - bottom >> 1;
				if (selected == 0) {
					drawChar(g, '±', left + 16, bottom, panelMarkerFont, -1);
				}

				drawChars(g, textChars, lineTable[1] & '\uffff', lineTable[1] >> 16, left + 16 + markerWidth, bottom, panelFont);
				if (selected == 1) {
					drawChar(g, '±', left + panelWidth - optionWidth - markerWidth - 16, bottom, panelMarkerFont, -1);
				}

				drawChars(g, textChars, lineTable[2] & '\uffff', lineTable[2] >> 16, left + panelWidth - optionWidth - 16, bottom, panelFont);
			}
		}

		return bottom;
	}

	/**
	 * Lays out paragraphs from firstPara on (all remaining when paraCount is -1) in pages of four
	 * lines no wider than maxWidth, drawing only page page. It returns the page count with g null,
	 * else the y after the drawn lines. A trailing partial page counts as a page: 5 lines give 2
	 * pages, and exactly 4 give 1.
	 */
	public static int drawWrappedText(Graphics g, int left, int top, int page, int maxWidth, int firstPara, int paraCount) {
		int pageDone = 0;
		int para = firstPara;
		int lastPara = paraCount == -1 ? -1 : firstPara + paraCount - 1;
		byte[] metrics = (byte[]) fontData[panelFont];
		int pageIndex = 0;
		int pageBreak = 0;
		int linesOnPage = 0;

		do {
			int paraLength = lineTable[para] >> 16;
			int paraStart = lineTable[para] & '\uffff';
			int lineStart = 0;
			int lineEnd = 0;
			// With a nonzero paragraphMask, paragraphs whose bit is clear are skipped. The shift
			// wraps past 31, so paragraph 32 uses bit 0.
			if (paragraphMask != 0 && (paragraphMask & 1 << para) == 0) {
				lineStart = paraLength;
			}

			lines:
			while (lineStart < paraLength) {
				pageDone = 0;
				int lineWidth = 0;
				int pos = lineStart;
				// no space seen on this line yet
				lineEnd = lineStart - 1;
				while (true) {
					if (pos < paraLength) {
						if (textChars[paraStart + pos] == 64) {
							// '@' followed by a letter selects the text colour, or breaks the page mid-page
							pos++;
							int charWidth = 0;
							if (lineWidth + charWidth < maxWidth) {
								lineWidth += charWidth;
								// At the top of a page the letter is consumed (and recorded when
								// drawing). Later on a page it ends the page early, and the line
								// is laid out again from its start on the next page, where the
								// letter is then taken.
								if (linesOnPage == 0) {
									if (g != null) {
										panelSideImage = (textChars[paraStart + pos] | 32) - 97;
									}

									pos++;
									continue;
								}

								pageBreak = 1;
							}
						} else {
							if (textChars[paraStart + pos] == 32) {
								lineEnd = pos - 1;
							}

							// The glyph width is read unsigned plus 1, and a line ends when the
							// next glyph would reach maxWidth.
							int charWidth = (metrics[4 + ((textChars[paraStart + pos] & 255) << 1) + 1] & 255) + 1;
							if (lineWidth + charWidth < maxWidth) {
								lineWidth += charWidth;
								pos++;
								continue;
							}
						}
					}

					if (pos >= paraLength) {
						lineEnd = paraLength - 1;
					} else if (lineEnd < lineStart) {
						// A word wider than the line is cut before the glyph that did not fit.
						lineEnd = Math.max(pos - 1, lineStart);
					}

					if (pageBreak == 0) {
						if (g != null && pageIndex == page) {
							drawChars(g, textChars, paraStart + lineStart, lineEnd - lineStart + 1, left, top, panelFont);
							top += panelGlyphHeight + 1;
						}

						// Adding 2 steps over the space that ended the line, if there is one.
						lineStart = lineEnd + (textChars[paraStart + lineEnd + 1] == 32 ? 2 : 1);
					}

					// four lines make one page
					if (++linesOnPage < 4 && pageBreak == 0) {
						continue lines;
					}

					linesOnPage = 0;
					pageBreak = 0;
					pageIndex++;
					pageDone = 1;
					// While drawing, layout stops once the requested page is passed; with g null
					// it runs to the end to count pages.
					if (g != null && pageIndex > page) {
						break;
					}

					continue lines;
				}

				break;
			}

			if (g != null && pageIndex > page) {
				break;
			}

			para++;
		} while (lastPara == -1 && para < lineTable.length || lastPara != -1 && para <= lastPara);

		if (pageDone == 0) {
			pageIndex++;
		}

		return g == null ? pageIndex : top;
	}

	/**
	 * Requests a track for startSelectedMusic and returns false for handle -1. flags bit 2 sets
	 * looping, and bit 4 forgets the playing track so the request restarts it even when it is
	 * unchanged.
	 */
	public static boolean selectMusic(int handle, int flags) {
		boolean selected = false;
		if (handle != -1) {
			musicTrack = handle;
			musicFlags |= 1;
			GameUtil.loopMusic = (flags & 2) != 0;
			if ((flags & 4) != 0) {
				playingTrack = -1;
			}

			selected = true;
		} else {
			selected = false;
		}

		return selected;
	}

	/**
	 * Starts the requested track once: it runs only while musicFlags bit 0 is pending, and a
	 * looping track that is already playing is left alone. The track name is "/m" plus the number,
	 * so track 6 plays "/m6".
	 */
	public static void startSelectedMusic() {
		if ((musicFlags & 1) != 0 && musicTrack != -1 && (!GameUtil.loopMusic || musicTrack != playingTrack)) {
			musicFlags &= -2;
			playingTrack = musicTrack;
			GameUtil.stopMusic();
			StringBuffer buffer = new StringBuffer(4);
			buffer.append("/m").append(playingTrack);
			GameUtil.playMidi(GameCanvas.midlet, buffer.toString());
		}
	}

	/**
	 * Stops playback and clears both the request and the playing track, so the next selectMusic
	 * starts from scratch.
	 */
	public static void stopSelectedMusic() {
		GameUtil.stopMusic();
		GameUtil.loopMusic = false;
		playingTrack = -1;
		musicTrack = -1;
		musicFlags &= -2;
	}

	/**
	 * Builds the layout of menu screen GameCanvas.mode from resource 99, ten shorts per mode, then
	 * sets the mode's flag bits in vars[2] and calls computeLayout. vars[2] values decode by bits:
	 * mode 1's 35653632 is 33554432 (soft key labels) plus 2097152 (the mode's key handler), and
	 * mode 2's 24 is 16 (leave when the countdown vars[6] ends) plus 8 (background image).
	 */
	public static void loadLayout() {
		int base = 0;
		vars = new int[36];
		short[] table = loadShortArray(99);
		// Mode 1 reads entries 0..9, mode 2 entries 10..19, and so on.
		base = (GameCanvas.mode - 1) * 10;

		vars[0] = table[base + 0];
		vars[1] = table[base + 1];
		vars[4] = table[base + 2];
		vars[31] = table[base + 3];
		vars[5] = table[base + 4] & 255;
		vars[12] = table[base + 8];
		vars[8] = table[base + 9] & 255;
		vars[26] = table[base + 5];
		short colorMode = table[base + 7];
		vars[27] = table[base + 6];
		table = null;
		// Background colour chosen by the layout's colour mode. Mode 3's value also makes
		// computeLayout and paint add image slot 3.
		if (colorMode == 1) {
			vars[7] = 0;
		} else if (colorMode == 2) {
			vars[7] = 16777215;
		} else if (colorMode == 3) {
			vars[7] = 10907525;
		} else {
			vars[7] = 15592932;
		}

		// The screen's music is picked before the mode-specific flags, from the vars[26] and
		// vars[27] just read.
		applyScreenMusic(0);
		vars[32] = 1;
		// vars[3] bits steer the generic soft keys in processEvent: 1 lets -7 leave, 2 sends -6
		// out through vars[1], 4 (without 2) lets -6 leave through vars[0], and 8 lets FIRE leave.
		switch (GameCanvas.mode) {
			case 1:
				vars[2] = 35653632;
				vars[33] = 2;
				break;
			case 2:
				vars[2] = 24;
				vars[6] = 70;
				vars[3] = 13;
				break;
			case 3:
				vars[7] = 16777215;
				vars[2] = 2098432;
				vars[33] = 3;
				break;
			case 4:
				vars[2] = 35665920;
				vars[3] = 2;
				break;
			case 5:
				vars[2] = 35657728;
				vars[3] = 2;
				break;
			case 6:
				vars[2] = 35663872;
				vars[3] = 10;
				break;
			case 7:
				vars[2] = 2098176;
				vars[3] = 2;
				break;
			case 8:
				vars[2] = 20480;
				break;
			case 9:
				vars[2] = 169883648;
				vars[3] = 2;
				break;
			case 10:
				vars[2] = 20480;
				break;
			case 11:
				vars[2] = 35663872;
				vars[3] = 2;
				break;
			case 12:
				vars[2] = 35690496;
				vars[3] = 1;
				break;
			case 13:
				vars[13] = -1;
				vars[2] = 33626112;
				vars[3] = 1;
				break;
			case 14:
				vars[2] = 35663872;
				vars[3] = 2;
				break;
			case 15:
				vars[2] = 39917568;
				vars[33] = 0;
				vars[6] = 28;
				break;
			default:
				vars[2] = 4096;
				vars[3] = 2;
		}

		computeLayout();
	}

	/**
	 * vars[26] minus 86 gives the music handle. A negative vars[26] stops the music.
	 */
	public static void applyScreenMusic(int flags) {
		if (musicTrack == vars[26] || vars[26] < 0) {
			stopSelectedMusic();
		} else {
			int loopFlag = vars[27] > 0 ? 2 : 0;
			selectMusic(vars[26] - 86, flags | loopFlag);
		}
	}

	/**
	 * Frees what a menu screen loaded: background, layout, menu, title sprite, texts and image
	 * slots 1..20. It also clears GameCanvas flag 16384.
	 */
	public static void unload() {
		GameCanvas.flags &= -16385;
		GameUtil.releaseImageSequence(backgroundImage);
		backgroundImage = null;
		vars = null;
		menuEntries = null;
		if (titleSprite != null) {
			titleSprite.release();
			titleSprite = null;
		}

		clearText();
		screenChars = null;
		screenLines = null;
		clearAllSlots();
		System.gc();
	}

	/**
	 * Lays out the current menu screen from vars[] and loads its resources; vars must already be
	 * set, because the first line reads vars[33]. Menu lists are centred in the space below the
	 * 46-pixel header, two-option screens and scrolling text are measured with a null Graphics,
	 * and vars[2] is finally marked active and due for a full repaint.
	 */
	public static void computeLayout() {
		int lineHeight = getGlyphHeight(vars[33]) + 2;
		// Rows of text that fit below the 46-pixel header.
		int visibleLines = (screenHeight - 46 - GameCanvas.offsetY) / lineHeight;

		if (vars == null) {
			return;
		}

		GameCanvas.flags &= ~(GameCanvas.FLAG_LEFT_LABEL | GameCanvas.FLAG_RIGHT_LABEL);
		resetInput();
		// Slot 1 loads for every screen. Header screens (bit 4096) add slot 4, the band
		// drawStatusIcons tiles, and the colour-mode-3 screens add slot 3.
		loadSlot(1, -1);
		if ((vars[2] & 4096) != 0) {
			if (vars[7] == 10907525) {
				loadSlot(3, -1);
			}

			loadSlot(4, -1);
		}

		if ((vars[2] & 8) != 0) {
			// vars[19] -1 asks for the image to be centred vertically in the height below offsetY.
			backgroundImage = loadSprite(vars[5], 0);
			if ((vars[2] & 128) != 0) {
				vars[9] = -GameUtil.getImageHeight(backgroundImage);
			}

			if (vars[19] == -1) {
				vars[19] = screenHeight - GameCanvas.offsetY - GameUtil.getImageHeight(backgroundImage) >> 1;
			}
		}

		if (vars[8] != 0) {
			loadText(vars[8]);
			screenChars = textChars;
			screenLines = lineTable;
		}

		// 3072 covers 1024 and 2048, the two paintScreen bits; screens with either bit get their
		// mode setup from enterScreen.
		if ((vars[2] & 3072) != 0) {
			enterScreen();
		}

		if ((vars[2] & 8192) != 0) {
			// vertical menu list
			vars[2] |= 32768;
			vars[20] = 4;
			vars[19] = 0;
			initMenuItems();
			vars[18] = 0;
			vars[13] = vars[35] = menuEntries.length;
			// Items are 4 + lineHeight tall with vars[20] between them. 5 items with lineHeight 14
			// need 18 * 5 + 4 * 4 = 106 pixels, and with 200 available vars[16] = 52 + 47 = 99.
			int listHeight = (4 + lineHeight) * vars[13] + vars[20] * (vars[13] - 1);
			int availHeight = screenHeight - 46 - 12 - GameCanvas.offsetY;
			if (listHeight > availHeight) {
				// list scrolls: reserve room for the scroll arrows
				vars[2] |= 536870912;
				int arrowSpace = 32;
				// Visible rows when the list scrolls: with 200 available, (200 - 32) / 22 = 7.
				vars[35] = (availHeight - arrowSpace) / (4 + lineHeight + vars[20]);
				int usedHeight = arrowSpace + ((4 + lineHeight) * vars[35] + vars[20] * (vars[35] - 1));
				vars[16] = 52 + (availHeight - usedHeight >> 1) + 8 + 4;
			} else {
				vars[16] = 52 + (availHeight - listHeight >> 1);
			}

			// Menu width is at least 160 and grows to fit the widest label plus the indent
			// vars[19] plus 18.
			vars[17] = 160;

			for (int item = 0; item < menuEntries.length; item++) {
				int itemWidth = getLineWidth(vars[33], menuEntries[item] & 255) + vars[19] + 18;
				if (itemWidth > vars[17]) {
					vars[17] = itemWidth;
				}
			}
		} else if ((vars[2] & 16384) != 0) {
			// Two-option screen: the text rows are counted with a null Graphics, centred
			// vertically when they fit, and the default selection is option 1.
			vars[2] |= 33554432;
			vars[3] &= -2;
			vars[3] |= 2;
			vars[13] = drawWrappedText(null, vars[12], 0, 0, 11, screenWidth, 0, vars[33]);
			if (vars[13] > visibleLines) {
				vars[16] = 46;
			} else {
				vars[16] = screenHeight - GameCanvas.offsetY - vars[13] * lineHeight >> 1;
			}

			vars[18] = 1;
			vars[13] = 2;
		} else if ((vars[2] & 65536) != 0) {
			// Packs the low byte of the previous vars[13] into bits 24-31, the visible line
			// count into bits 16-23, and the screen width below them.
			vars[17] = (vars[13] & 255) << 24 | (visibleLines & 255) << 16 | screenWidth;
			vars[14] = 0;
			vars[13] = drawWrappedText(null, vars[12], 0, 0, 11, vars[17], 0, vars[33]);
			// More rows than fit make the text scroll: vars[13] becomes the largest first row, and
			// bit 131072 enables the arrows and the up/down keys.
			if (vars[13] >= visibleLines) {
				vars[16] = 46;
				vars[13] -= visibleLines;
				vars[2] |= 131072;
			} else {
				vars[16] = 46 + (screenHeight - 46 - GameCanvas.offsetY - vars[19] - vars[13] * lineHeight >> 1);
				vars[13] = 0;
			}
		}

		if ((vars[2] & 33554432) != 0) {
			vars[28] = 1;
			vars[29] = 2;
		} else if ((GameCanvas.flags & GameCanvas.FLAG_SOFT_KEY_BAR) == 0) {
			drawSoftKeys(null, -1, -1, false);
		}

		// 97 is 1 + 32 + 64: active, plus both repaint bits.
		vars[2] |= 97;
		heldKeys = 0;
		lastKey = 0;
		stateFlags &= -131073;
		GameCanvas.flags &= -9;
	}


    public static int currentIcon = 0;
    public static Object[] optionItems;
    public static int candidateTouch;
    public static int candidateType;
    public static short[] elements;
    public static Object[] slotFrameData;
    public static Object[] slotAnimData;
    public static boolean needStateRestore;
    public static int iconIndex;
    public static long cleanRecordTime;
    public static int[] optionData;

    /**
     * Runs one frame of the current menu screen and returns true only when it leaves with next
     * mode -1, after setting FLAG_STOPPING. A queued key is handled first, and an open panel then
     * takes the whole frame. Leaving waits for GameCanvas flag 8, which computeLayout clears and
     * paint sets, so a screen is drawn at least once before it can leave.
     */
    public static boolean tick() {
        if (vars == null) {
            return false;
        }
        // The flag stays set until selectMusic succeeds, so the call is retried on every tick.
        if ((GameCanvas.flags & GameCanvas.FLAG_RESTART_MUSIC) != 0
                && selectMusic(musicTrack, 6)) {
            GameCanvas.flags &= ~GameCanvas.FLAG_RESTART_MUSIC;
        }
        // vars[25] counts ticks. Every 3360th tick forces a garbage collection, and paint uses the
        // low bits to blink arrows.
        vars[25]++;
        if (vars[25] % 3360 == 0) {
            Log.print(vars[25] + " GC");
            System.gc();
        }
        if ((vars[2] & 1) == 0) {
            return false;
        }
        processEvent();
        if ((vars[2] & 67108864) != 0) {

            // While a panel is open the screen itself is frozen: only the panel advances, and when
            // it closes reloadResources restores the screen.
            if (!updatePanel()) {
                if (panelState == 31) {
                    panelState = 32;
                }else if(panelState==33){
                    // panelChoice packs three fields: bits 8-15, bits 0-7, and bits 16-23, whose
                    // zero value gives true. For example 0x00010203 gives
                    // answerDialog(panelTextId, 2, 3, false).
                    answerDialog(panelTextId,panelChoice >> 8 & 0xFF, panelChoice & 0xFF, (panelChoice >> 16 & 0xFF) == 0);
                }
            } else {

                reloadResources();
            }
            return false;
        }
        if ((vars[2] & 16777216) != 0) {
            enterScreen();
            return false;
        }
        if (vars[6] > 0) {
            vars[6]--;
            // When the countdown reaches zero, a pending rank request runs, and bit 16 turns into
            // a leave request.
            if (vars[6] <= 0) {
                vars[6] = 0;
                if ((vars[2] & 4194304) != 0) {
                    showRank();
                }
                if ((vars[2] & 16) != 0) {
                    vars[2] |= 2;
                }
            }
        }
        // Bit 2 leaves to vars[0]; bit 4 leaves to vars[1] unless vars[1] is -1. Screen slots and
        // the layout are released before the mode changes.
        if ((GameCanvas.flags & 8) != 0
                && ((vars[2] & 6) != 0)) {
            GameCanvas.flags |= GameCanvas.FLAG_MODE_CHANGE | GameCanvas.FLAG_INPUT_LOCKED;
            vars[2] &= -2;
            if ((vars[2] & 2) != 0 || vars[1] == -1) {
                GameCanvas.nextMode = vars[0];
            } else {
                GameCanvas.nextMode = vars[1];
            }
            releaseScreenSlots();
            unload();
            if (GameCanvas.nextMode == -1) {
                GameCanvas.flags |= GameCanvas.FLAG_STOPPING;
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the current menu screen from vars[2] bits in layers: the background fill, scroll
     * arrows, header band and title, soft keys, background image, then one of the menu list, the
     * two-option row or the scrolling text, the mode's paintScreen, and the dialog panel on top.
     * Setting GameCanvas flag 8 tells tick that a frame has been drawn.
     */
    public static void paint(Graphics g) {

        if (vars == null || (vars[2] & 1) == 0) {
            return;
        }

        GameCanvas.flags |= 8;
        setText(screenChars, screenLines);
        int bgColour = vars[7];
        // Menu rows are glyph height + 2 tall, plus 4 of box padding.
        int stepY = 2 + getGlyphHeight(vars[33]);
        g.setColor(bgColour);

        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Bit 32 lasts one frame unless bit 0x200 keeps it.
        if ((vars[2] & 0x200) == 0) {
            vars[2] &= -33;
        }
        // The arrows are drawn only while vars[25] & 3 is non-zero, three ticks in four, which
        // makes them blink.
        if ((vars[2] & 0x20000) != 0
                && (vars[25] & 3) != 0) {
            if (vars[14] > 0) {
                drawChar(g, '\u00B2', screenWidth - drawChar(null, '\u00B2', 0, 0, 3, -1), 46, 3, -1);
            }
            if (vars[14] < vars[13]) {
                drawChar(g, '\u00B0', screenWidth - drawChar(null, '\u00B0', 0, 0, 3, -1), screenHeight - GameCanvas.offsetY - getGlyphHeight(3), 3, -1);
            }
        }
        if ((vars[2] & 0x400) != 0 && !paintScreen(g)) {
            return;
        }
        if ((vars[2] & 4096) != 0
                && (vars[2] & 64) != 0) {
            if (vars[7] == 10907525) {
                drawAligned(g, images[3], (byte) 14);
            }
            drawStatusIcons(g, screenWidth, screenHeight, 0);
            if (vars[4] != -1) {
                drawWrappedText(g, vars[4], screenWidth >> 1, 46 - getGlyphHeight(4) >> 1, 11, 0, 0, 4);
            }
        }
        // Soft key labels are drawn here only while no panel is open; the panel branch below draws
        // its own.
        if ((vars[2] & (33554432 + 67108864)) == 33554432) {
            drawSoftKeys(g, vars[28], vars[29], false);
        }
        if ((vars[2] & 8) != 0
                && backgroundImage != null) {
            // Bit 128 slides the background down 4 pixels per frame from just above the screen
            // (computeLayout starts vars[9] at minus its height) until it reaches vars[19].
            if ((vars[2] & 128) != 0) {
                if (vars[9] < vars[19]) {
                    vars[9] += 4;
                }
                g.drawImage(backgroundImage.images[0], originX + (screenWidth - GameUtil.getImageWidth(backgroundImage) >> 1), originY + vars[9], Graphics.TOP | Graphics.LEFT);
            } else {
                drawAligned(g, backgroundImage, (byte) 15);
            }
        }
        if ((vars[2] & 8192) != 0) {
            int w = screenWidth - vars[17] >> 1;
            int y = vars[16];
            int h = 4 + stepY;
            int start;
            // Once the selection passes the window, the window keeps it on the last row: with 4
            // visible rows and selection 6, rows 3..6 are shown.
            if (vars[18] < vars[35]) {
                start = 0;
            } else {
                start = vars[18] - vars[35] + 1;
            }
            int i = start;
            int vis = 0;
            while (vis < vars[35] && i < menuEntries.length) {
                drawLabeledBox(g, menuEntries[i] & 255, w, y, vars[17], h, i == vars[18] ? vars[33] : 1, i == vars[18] ? 16777215 : 15592932, i == vars[18] ? 16729685 : 7274588, (vars[2] & 134217728) == 0 ? 0 : 2, 2);
                i++;
                vis++;
                y += h + vars[20];
            }
            // The scroll arrows blink off one tick in 20 and appear only at ends that have more
            // items beyond them.
            if (vars[35] != menuEntries.length && GameCanvas.tickCount % 20 != 0) {
                if (start > 0) {
                    drawChar(g, '\u00B2', 0, 52, 2, screenWidth);
                }
                if (vars[18] < menuEntries.length - 1) {
                    drawChar(g, '\u00B0', 0, y, 2, screenWidth);
                }
            }
            if ((vars[2] & 67108864) == 0) {
                // Slot 0's pointer sprite marks the selected row unless a panel is open.
                drawSpriteFrame(g, w + 8, vars[16] + (vars[18] - start) * (h + vars[20]), 0, 0, true, 0, (byte[]) slotAnimData[0], (byte[]) slotFrameData[0], images[0]);
            }
        } else if ((vars[2] & 16384) != 0) {
            int arrowWidth = drawChar(null, '\u00B1', 0, 0, 3, -1);
            int y = vars[16];
            int endY = drawWrappedText(g, vars[12], screenWidth >> 1, y, 11, screenWidth, 0, vars[33]);
            if ((vars[2] & 33554432) == 0) {
                int arrowY = endY + (stepY >> 1);
                int leftX = (screenWidth * 32) / 240;
                int rightX = (screenWidth - leftX - getLineWidth(vars[33], 2)) - (arrowWidth << 1);
                drawChar(g, '\u00B1', vars[18] == 0 ? leftX : rightX, arrowY, 3, -1);
                int leftArrowX = leftX + arrowWidth;
                int rightArrowX = rightX + arrowWidth;
                drawWrappedText(g, 1, leftArrowX, arrowY, 0, 0, 0, vars[33]);
                drawWrappedText(g, 2, rightArrowX, arrowY, 0, 0, 0, vars[33]);
            }
        } else if ((vars[2] & 65536) != 0) {
            // The end y of the scrolling text is kept in vars[24].
            vars[24] = drawWrappedText(g, vars[12], screenWidth >> 1, vars[16], 11, vars[17], vars[14], vars[33]);
        }
        if ((vars[2] & 2048) != 0) {
            paintScreen(g);
        }
        if ((vars[2] & 67108864) != 0) {
            paintPanel(g, GameCanvas.tickCount, 0, screenHeight - panelHeight - GameCanvas.offsetY);
            drawSideImage(g);
            // With soft-key answering, labels 1 and 2 show only while a choice is up on the last
            // page; otherwise label vars[28] shows alone.
            boolean shown = false;
            if ((panelFlags & 32) != 0) {
                shown = panelChoice != 16777216
                        && (panelChoice & 255) != 0
                        && (panelChoice >> 8 & 255) > 0
                        && panelPage >= panelPageCount - 1;
                if (shown) {
                    drawSoftKeys(g, 1, 2, false);
                }
            }
            setText(screenChars, screenLines);
            if ((panelFlags & 32) != 0 && !shown) {
                drawSoftKeys(g, vars[28], -1, false);
            }
        }
        // Bit 1048576 leaves after the first paint.
        if ((vars[2] & 1048576) != 0) {
            vars[2] |= 2;
        }
    }

    // Stores the key for processEvent() to handle on the next tick
    public static void queueEvent(int key) {
        stateFlags |= 131072;
        lastKey = key;
    }

    /**
     * Handles the key queued by queueEvent, once per call. An open panel gets it first; then, with
     * bit 2097152, the mode's handleKey, which can consume it; otherwise generic rules apply. Soft
     * keys and FIRE choose or leave as vars[2] and vars[3] allow, and up and down move the
     * selection or the scroll row. Keys that reach the generic rules ask for a repaint (bits 32
     * and 64).
     */
    public static void processEvent() {
        if (vars == null || (vars[2] & 1) == 0) {
            return;
        }
        if ((stateFlags & 131072) == 0) {
            return;
        }
        stateFlags &= ~131072;
        if ((vars[2] & 67108864) != 0) {
            handlePanelKey(lastKey);
            return;
        }
        if ((vars[2] & 2097152) != 0
                && handleKey(lastKey)) {
            return;
        }
        // -6 chooses on a two-option screen (option 1 when soft key labels are shown). Otherwise
        // vars[3] bit 2 leaves through vars[1] and bit 4 through vars[0].
        if (lastKey == -6) {
            if ((vars[2] & 16384) != 0) {
                if ((vars[2] & 33554432) != 0) {
                    vars[18] = 1;
                }
                selectItem();
            } else if ((vars[2] & 786432) == 0
                    && (vars[3] & 2) == 0) {
                if ((vars[3] & 4) != 0) {
                    vars[2] |= 2;
                }
            } else {
                vars[2] |= 4;
            }
        } else if (lastKey == -7
                && (vars[2] & 262144) == 0) {
            // -7 takes the selected menu item's mode, or leaves when vars[3] bit 1 is set, or
            // chooses option 0 on a two-option screen; bit 262144 disables it.
            if ((vars[2] & 8192) != 0) {
                vars[0] = menuEntries[vars[18]] >> 8;
                vars[2] |= 2;
            } else if ((vars[3] & 1) != 0) {
                vars[2] |= 2;
            } else if ((vars[2] & 49152) != 0) {
                if ((vars[2] & 33554432) != 0) {
                    vars[18] = 0;
                }
                selectItem();
            }
        } else if (lastKey == Canvas.FIRE || lastKey == Canvas.KEY_NUM5) {
            if ((vars[2] & 8192) != 0) {
                vars[0] = menuEntries[vars[18]] >> 8;
                vars[2] |= 2;
            } else if ((vars[3] & 8) != 0) {
                vars[2] |= 2;
            }
        } else if (heldKeys == 4) {
            if ((vars[2] & 32768) != 0) {
                vars[18]--;
                if (vars[18] < 0) {
                    // Up wraps from the first item to the last, or stays at 0 when the list
                    // scrolls (bit 536870912); down mirrors this.
                    vars[18] = (vars[2] & 536870912) != 0 ? 0 : vars[13] - 1;
                }
            } else if ((vars[2] & 131072) != 0
                    && vars[14] > 0) {
                vars[14]--;
            }
        } else if (heldKeys == 8) {
            if ((vars[2] & 32768) != 0) {
                vars[18]++;
                if (vars[18] >= vars[13]) {
                    vars[18] = (vars[2] & 536870912) != 0 ? vars[13] - 1 : 0;
                }
            } else if ((vars[2] & 131072) != 0
                    && vars[14] < vars[13]) {
                vars[14]++;
            }
        } else if (heldKeys == 16) {
            if ((vars[2] & 16384) != 0
                    && (vars[2] & 33554432) == 0) {
                vars[18] = 0;
            }
        } else if (heldKeys == 32
                && (vars[2] & 16384) != 0
                && (vars[2] & 33554432) == 0) {
            vars[18] = 1;
        }
        vars[2] |= 96;
    }

    /**
     * Builds menuEntries for the menu modes. Each entry carries a mode in the high byte and a
     * label line in the low byte; other modes leave menuEntries unchanged.
     */
    public static void initMenuItems() {
        vars[34] = 160;
        switch (GameCanvas.mode) {
            case 4:
                vars[13] = 4;
                if (hasGameInProgress()) {
                    vars[13]++;
                }
                if ((saveData[0] & 128) != 0) {
                    vars[13]++;
                }
                // The array is sized from the same two conditions tested below. hasGameInProgress() and
                // saveData[0] must not change in between, or the writes will miss the end of the
                // array or leave it short.
                menuEntries = new short[vars[13]];
                int i = 0;
                // 2307 is 0x0903 (mode 9, label 3); 2564 is 0x0A04 (mode 10), offered only with a
                // game in progress; 3845 is 0x0F05 (mode 15), offered once saveData[0] bit 128 is
                // set. Entry 7, with mode 0, is handled separately by handleKey.
                menuEntries[i++] = 2307;
                if (hasGameInProgress()) {
                    menuEntries[i++] = 2564;
                }
                if ((saveData[0] & 128) != 0) {
                    menuEntries[i++] = 3845;
                }
                menuEntries[i++] = 1542;
                menuEntries[i++] = 7;
                menuEntries[i++] = 2056;
                break;
            case 6:
                menuEntries = new short[3];
                menuEntries[0] = 3075;
                menuEntries[1] = 3332;
                // -251 is a short, so >> 8 gives -1 and & 255 gives 5. Picking it sets next mode
                // -1, which makes tick() set FLAG_STOPPING and return true.
                menuEntries[2] = -251;
                break;
            case 9:
                menuEntries = new short[4];
                // 1283 leads to mode 5 with label 3, 3588 to mode 14 and 2822 to mode 11. Labels 5
                // and 6 are taken over by handleKey, and the wider gap and the indent leave room
                // for the icons paintScreen draws.
                menuEntries[0] = 1283;
                menuEntries[1] = 5;
                menuEntries[2] = 3588;
                menuEntries[3] = 2822;
                vars[20] = 7;
                vars[34] = 160;
                vars[19] = 24;
                break;
            case 11:
                menuEntries = new short[3];
                // All three entries lead to mode 11 (0x0B) with labels 3, 4 and 5, which handleKey
                // acts on.
                menuEntries[0] = 2819;
                menuEntries[1] = 2820;
                menuEntries[2] = 2821;
                break;
            case 14:
                // hasHints() is called twice. Both calls must agree, or menuEntries[3] is written
                // out of bounds or left zero.
                menuEntries = new short[hasHints() ? 4 : 3];
                // The selected row becomes the duel level in handleKey's startDuel call; the
                // fourth row appears only once hints unlock.
                menuEntries[0] = 3;
                menuEntries[1] = 260;
                menuEntries[2] = 517;
                if (hasHints()) {
                    menuEntries[3] = 774;
                }
                break;
        }
    }

    /**
     * Acts on the chosen option of the two-option modes 8 and 10: option 0 (vars[18] 0) leaves
     * through vars[0], option 1 through vars[1]. Mode 10's option 0 first reloads saveData, raises
     * GameCanvas flag 512 and sets vars[0] to 0.
     */
    public static void selectItem() {
        switch (GameCanvas.mode) {
            case 8:
                if (vars[18] == 0) {
                    vars[2] |= 2;
                } else {
                    vars[2] |= 4;
                }
                break;
            case 10:
                if (vars[18] == 0) {
                    loadSaveData();
                    GameCanvas.flags |= 512;
                    vars[0] = 0;
                    vars[2] |= 2;
                } else {
                    vars[2] |= 4;
                }
                break;
        }
    }

    /**
     * Mode 15 only: clears the pending bit and opens the dialog picked by the score in
     * saveData[9]. A score of 100 falls in the 98..102 band and opens dialog 50.
     */
    public static void showRank() {
        if (GameCanvas.mode == 15) {
            vars[2] &= ~4194304;
            int level = saveData[9] & 255;
            int theme;
            if (level >= 126) {
                theme = 48;
            } else if (level >= 116) {
                theme = 47;
            } else if (level >= 110) {
                theme = 46;
            } else if (level >= 103) {
                theme = 45;
            } else if (level >= 98) {
                theme = 50;
            } else if (level >= 86) {
                theme = 49;
            } else {
                theme = 44;
            }
            showDialog(theme, false);
        }
    }

    /**
     * Mode-specific setup, run from computeLayout for paintScreen modes and on every tick while
     * bit 16777216 is set.
     */
    public static void enterScreen() {
        switch (GameCanvas.mode) {
            case 3:
                loadSlot(2, -1);
                loadSlot(16, -1);
                loadSlot(7, -1);
                vars[19] = -1;
                titleSprite = new Sprite();
                bindSlot(titleSprite, 7);
                titleSprite.setAnimation(0);
                // Mode 3 slide in 8.8 fixed point: it starts just below the screen, stops where
                // the image's bottom meets the screen bottom, and its first step of 3584 is 14
                // pixels.
                vars[9] = screenHeight << 8;
                vars[19] = (screenHeight - GameUtil.getImageHeight(images[2])) << 8;
                vars[10] = 3584;
                GameCanvas.flags |= GameCanvas.FLAG_LEFT_LABEL | GameCanvas.FLAG_RIGHT_LABEL;
                break;
            case 5:
                loadSlot(5, -1);
                // Mode 5 starts on the saved book. When a book puzzle is saved, the grid cursor
                // starts on it: index 13 gives row 2, column 3.
                vars[32] = vars[12] = saveData[2];
                vars[18] = 0;
                if (saveData[19] == -1 || saveData[1] != GAME_BOOK) {
                    vars[10] = vars[11] = 0;
                } else {
                    vars[11] = saveData[19] / 5;
                    vars[10] = saveData[19] - vars[11] * 5;
                }
                break;
            case 9:
                loadSlot(17, -1);
                break;
            case 12:
                // Slots 10..13 hold the four digit themes the settings row shows.
                for (int i = 0; i < 4; i++) {
                    loadSlot(10 + i, -1);
                }
                // Four entries are written below; vars[13] then takes that length.
                menuEntries = new short[4];
                int i = 0;
                menuEntries[i++] = 3;
                menuEntries[i++] = 4;
                menuEntries[i++] = 5;
                menuEntries[i++] = 6;
                vars[13] = menuEntries.length;
                break;
            case 13:
                fillPlaceholders(1, 0, 0, GameCanvas.midlet.getAppProperty("MIDlet-Version"));
                break;
            case 15:
                fillPlaceholders(1, 0, saveData[9] & 255, null);
                break;
        }
    }

    public static void releaseScreenSlots() {
        if (GameCanvas.mode == 12) {
            for (int i = 0; i < 4; i++) {
                clearSlot(10 + i);
            }
        }
    }

    /**
     * Mode-specific key handling for screens with vars[2] bit 2097152. Returns true when the key
     * is fully handled; false lets processEvent apply its generic rules as well, even when
     * something was done here.
     */
    public static boolean handleKey(int key) {
        switch (GameCanvas.mode) {
            case 1:
                // Mode 1: -7 or FIRE unmutes and schedules a music restart, -6 mutes and stops the
                // music, and either one leaves.
                if (key == -7 || key == Canvas.FIRE) {
                    GameUtil.setMuted(false);
                    GameCanvas.scheduleMusicRestart(true);
                    vars[2] |= 2;
                } else if (key == -6) {
                    GameUtil.setMuted(true);
                    stopSelectedMusic();
                    vars[2] |= 2;
                }
                break;
            case 3:
                // Mode 3 ignores keys until the slide has settled; then any key leaves, with -6
                // choosing mode 8.
                if (vars[9] == vars[19]) {
                    if (key == -6) {
                        vars[0] = 8;
                    }
                    vars[2] |= 2;
                }
                break;
            case 4:
                if (key == -7 || key == Canvas.FIRE) {
                    // Label 7 starts mode 0 with GameCanvas flag 8192, which initBoard turns into
                    // the tutorial (stateFlags 0x10000).
                    if ((menuEntries[vars[18]] & 255) == 7) {
                        GameCanvas.flags |= 8192;
                        vars[0] = 0;
                        vars[2] |= 2;
                    } else {
                        vars[0] = menuEntries[vars[18]] >> 8;
                        vars[2] |= 2;
                    }
                }
                break;
            case 5:
                if (key == -7 || key == Canvas.FIRE || key == Canvas.KEY_NUM5) {
                    if (vars[18] == 0) {
                        if (isMarked(vars[11] * 5 + vars[10], vars[12])) {
                            return true;
                        } else if (saveData[1] == 0 || saveData[1] == GAME_BOOK
                                && vars[12] == saveData[2] && vars[11] * 5 + vars[10] == saveData[19]) {
                            startBookPuzzle(vars[12], vars[11] * 5 + vars[10]);
                            vars[0] = 0;
                            vars[2] |= 2;
                        } else {
                            showDialog(63, false);
                        }
                    } else {
                        showDialog(81, false);
                    }
                    vars[2] |= 64;
                    return true;
                } else if (key == -6) {
                    vars[2] |= 4;
                } else if (key == Canvas.KEY_NUM1) {
                    if (vars[12] == 0) {
                        vars[12] = hasHints() ? 3 : 2;
                    } else {
                        vars[12]--;
                    }
                    vars[2] |= 64;
                } else if (key == Canvas.KEY_NUM3) {
                    vars[12]++;
                    if (vars[12] > 3 || !hasHints() && vars[12] == 3) {
                        vars[12] = 0;
                    }
                    vars[2] |= 64;
                } else if (heldKeys == 4) {
                    if (vars[18] == 1) {
                        vars[11] = 3;
                        vars[18] = 0;
                    } else if (vars[18] != 0 || vars[11] == 0) {
                        vars[18] = 1;
                    } else {
                        vars[11]--;
                    }
                    vars[2] |= 64;
                } else if (heldKeys == 8) {
                    if (vars[18] == 1) {
                        vars[18] = 0;
                    } else if (vars[18] != 0 || vars[11] == 3) {
                        vars[11] = 0;
                        vars[18]++;
                    } else {
                        vars[11]++;
                    }
                    vars[2] |= 64;
                } else if (heldKeys == 16) {
                    if (vars[18] == 0) {
                        if (vars[10] == 0) {
                            vars[10] = 4;
                        } else {
                            vars[10]--;
                        }
                    }
                    vars[2] |= 64;
                } else if (heldKeys == 32) {
                    if (vars[18] == 0) {
                        if (vars[10] >= 4) {
                            vars[10] = 0;
                        } else {
                            vars[10]++;
                        }
                    }
                    vars[2] |= 64;
                }
                return true;
            case 6:
                if ((key == -7 || key == Canvas.FIRE)
                        && (menuEntries[vars[18]] & 255) == 5) {
                    showDialog(60, false);
                    return true;
                }
                break;
            case 9:
                if (key == -7 || key == Canvas.FIRE) {
                    vars[0] = menuEntries[vars[18]] >> 8;
                    if ((menuEntries[vars[18]] & 255) == 5) {
                        if (saveData[1] == 0) {
                            startTimeAttack();
                            vars[2] |= 2;
                        } else {
                            showDialog(63, false);
                        }
                        return true;
                    } else if ((menuEntries[vars[18]] & 255) == 6) {
                        if (saveData[1] == GAME_CREATE || saveData[1] == 0 || saveData[1] == GAME_CREATED) {
                            if (saveData[1] == GAME_CREATE || saveData[1] == GAME_CREATED) {
                                vars[0] = 11;
                            } else {
                                startCreate(false);
                                vars[0] = 0;
                            }
                            vars[2] |= 2;
                        } else {
                            showDialog(63, false);
                        }
                        return true;
                    }
                }
                break;
            case 11:
                if (key == -7 || key == Canvas.FIRE) {
                    if ((menuEntries[vars[18]] & 255) == 3) {
                        if ((saveData[0] & 4) == 0) {
                            showDialog(33, false);
                        } else {
                            startCreate(true);
                            vars[0] = 0;
                            vars[2] |= 2;
                        }
                        return true;
                    } else if ((menuEntries[vars[18]] & 255) == 4) {
                        if ((saveData[0] & 4) != 0) {
                            showDialog(32, false);
                        } else {
                            saveData[1] = GAME_CREATE;
                            saveData[6] = 0;
                            GameCanvas.flags |= 512;
                            vars[0] = 0;
                            vars[2] |= 2;
                        }
                        return true;
                    } else if ((menuEntries[vars[18]] & 255) == 5) {
                        showDialog(29, false);
                        return true;
                    }
                }
                break;
            case 12:
                if (key == -7 || key == Canvas.FIRE || key == Canvas.KEY_NUM5) {
                    // Confirm saves; only left and right (heldKeys 16 and 32) change the selected
                    // option, and any other key is left to processEvent().
                    storeSaveData();
                } else if (!(heldKeys == 16 || heldKeys == 32)) {
                    return false;
                } else {
                    switch (menuEntries[vars[18]] & 255) {
                        case 3:
                            if (!GameUtil.toggleSound()) {
                                applyScreenMusic(4);
                            }
                            break;
                        case 4:
                            // XOR flips a single option bit in the save stateFlags byte.
                            saveData[0] ^= 32;
                            break;
                        case 5:
                            saveData[0] ^= 64;
                            break;
                        case 6:
                            // The value steps by one, down for left and up for right, and is kept
                            // within 0..3.
                            saveData[10] = (byte) clamp(saveData[10] + (heldKeys == 16 ? -1 : 1), 0, 3);
                            break;
                    }
                }
                break;
            case 14:
                if (key == -7 || key == Canvas.FIRE) {
                    if (saveData[1] == 0) {
                        startDuel(vars[18]);
                        vars[2] |= 2;
                    } else {
                        showDialog(63, false);
                    }
                    return true;
                }
                break;
            case 15:
                if (key == -7 || key == Canvas.FIRE || key == Canvas.KEY_NUM5 || key == -6) {
                    if ((vars[2] & 4194304) != 0) {
                        // This sets a one-tick countdown, so tick() runs showRank() on the next
                        // pass instead of here.
                        vars[6] = 1;
                    } else {
                        vars[2] |= 2;
                    }
                    break;
                }
                break;
        }
        return false;
    }


    public static ImageSequence[] extraImages;
    private static Object[] cache = null;
    public static int    moveTimer;
    public static short[] slotResources;
    public static int     resetFlag;
    public static boolean    notesMode;
    public static int     dataPtr;
    public static long elapsedMillis;
    public static int[] candidateGrid;

    public static boolean paintScreen(Graphics g)
    {
    	switch(GameCanvas.mode)
    	{
    	case 1:
    		drawWrappedText(g, vars[12], screenWidth >> 1, screenHeight >> 1, 15, screenWidth, 0, vars[33]);
    		break;
    		
    	case 3:
    		// vars[9] is a fixed-point Y with 8 fraction bits, so >> 8 gives pixels. Each
    		// paint it drops by vars[10] and stops at vars[19]. The step then shrinks by
    		// 128 per frame, but never below 128 (half a pixel). For example, a step of 1024 moves
    		// 4 px, the next frame 3.5 px.
    		g.drawImage(images[2].images[0], originX + (screenWidth - GameUtil.getImageWidth(images[2]) >> 1), originY + (vars[9] >> 8), Graphics.TOP | Graphics.LEFT);
    		vars[9] -= vars[10];
    		if(vars[9] < vars[19])
    			vars[9] = vars[19];
    		vars[10] -= 128;
    		if(vars[10] < 128)
    			vars[10] = 128;
    		// The header and the animated sprite appear only once the sliding image has settled
    		// exactly on vars[19]. The clamp above guarantees that equality is reached.
    		if(vars[9] == vars[19])
    		{
    			g.drawImage(images[16].images[0], originX + (screenWidth - GameUtil.getImageWidth(images[16]) >> 1), originY + 16, Graphics.TOP | Graphics.LEFT);
    			titleSprite.drawSprite(g, screenWidth >> 1, screenHeight - 36);
    			titleSprite.nextFrame();
    		}
    		break;
    		
    	case 4:
    		// FLAG_OFFER_RESUME is cleared before it is acted on, so each time it is set the resume
    		// dialog is offered at most once.
    		if((GameCanvas.flags & GameCanvas.FLAG_OFFER_RESUME) != 0)
    		{
    			GameCanvas.flags &= ~GameCanvas.FLAG_OFFER_RESUME;
    			if(hasGameInProgress())
    			{
    				showDialog(51, true);
    				selectMusic(6, 0);
    			}
    		}
    		break;
    		
    	case 5:
    	{
    		vars[32] = vars[12];
    		vars[20] = 8;
    		int top = 46;
    		int gridWidth = 202;
    		int cellHeight = 24;
    		drawStatusIcons(g, screenWidth, screenHeight, 16 | 1);
    		drawWrappedText(g, 4 + vars[12], screenWidth >> 1, top - getGlyphHeight(4) >> 1, 11, 0, 0, 4);
    		int gridY = top + (screenHeight - top - GameCanvas.offsetY - cellHeight * 5 - vars[20] * 4 >> 1);
    		int gridX = screenWidth - gridWidth >> 1;                  // 卡牌X
    		int cursorX = screenWidth - 200 >> 1;                      // 按钮X
    		int cursorY = gridY + (cellHeight + vars[20]) * 4;    // 按钮Y
    		drawLabeledBox(g, 3, cursorX, cursorY, 200, cellHeight, vars[18] == 1 ? 0 : 1, vars[18] == 1 ? 16777215 : 15592932,
    				vars[18] == 1 ? 16729685 : 7274588, 0, 3);

    		// first pass draws the cell boxes, second pass their numbers and marks
    		for(int pass = 0; pass < 2; pass++)
    		{
    			// index runs 0..19 row by row. It matches row*5+col, which answerDialog uses to
    			// pick the card at vars[11]*5 + vars[10].
    			int index = 0;
    			int rowY = gridY;
    			int row = 0;
    			while(row < 4)
    			{
    				for(int col = 0; col < 5; col++)
    				{
    					int cellX = originX + gridX + col * 42;
    					if(pass == 0)
    					{
    						int fillColor;
    						int borderColor;
    						// vars[18] == 0 means the grid has focus, and 1 means the button
    						// below it. The focused cell's position is kept in cursorX/cursorY for
    						// the pointer drawn after both passes.
    						if(vars[18] == 0 && vars[10] == col && vars[11] == row)
    						{
    							fillColor = 16777215;
    							borderColor = 16729685;
    							if(vars[18] == 0)
    							{
    								cursorX = gridX + col * 42;
    								cursorY = rowY;
    							}
    						} else
    						{
    							fillColor = 15592932;
    							borderColor = 7274588;
    						}
    						g.setColor(fillColor);
    						g.fillRect(cellX, originY + rowY, 34, cellHeight);
    						g.setColor(borderColor);
    						g.drawRect(cellX, originY + rowY, 33, cellHeight - 1);
    						g.drawLine(cellX + 34, originY + rowY + 1, cellX + 34, originY + rowY + cellHeight);
    						g.drawLine(cellX + 1, originY + rowY + cellHeight, cellX + 34 - 1, originY + rowY + cellHeight);
    					} else
    					{
    						int font;
    						if(vars[18] == 0 && vars[10] == col && vars[11] == row)
    							font = 0;
    						else
    							font = 1;
    						drawNumber(g, index + 1, cellX - originX + 1, rowY - 3 + 6, 0, false, 34, font);
    						int frame = -1;
    						int cell = puzzleIndex(vars[12], index);
    						if(saveData[1] == GAME_BOOK && saveData[19] == index && vars[12] == saveData[2])
    						{
    							// The current card (a book puzzle in progress, same book, same index)
    							// blinks: its frame is hidden on one tick out of every 20.
    							frame = GameCanvas.tickCount % 20 != 0 ? 62 : -1;
    						} else
    						if(isBitSet(cell, 1, 2, 23))
    							frame = 60;
    						else
    						if(isBitSet(cell, 0, 2, 23))
    							frame = 58;
    						if(frame != -1)
    							drawSpriteFrame(g, gridX + col * 42 + 17, rowY + (cellHeight >> 1), frame, 0, true, 0, (byte[]) slotAnimData[0], (byte[]) slotFrameData[0], images[0]);
    					}
    					index++;
    				}
    				row++;
    				rowY += cellHeight + vars[20];
    			}
    		}

    		if((saveData[0] & 0x10) == 0)
    		{
    			saveData[0] |= 0x10;
    			storeSaveData();
    			showDialog(36, false);
    		} else
    		if((GameCanvas.flags & 0x400) != 0)
    		{
    			GameCanvas.flags &= -1025;
    			showDialog(73, false);
    		} else
    		{
    			if((saveData[0] & 2) == 0 && hasHints())
    			{
    				saveData[0] |= 2;
    				selectMusic(2, 2);
    				showDialog(43, false);
    			} else
    			if((vars[2] & 0x4000000) == 0)
    				drawSpriteFrame(g, cursorX + 8, cursorY, 0, 0, true, 0, (byte[]) slotAnimData[0], (byte[]) slotFrameData[0], images[0]);
    		}
    		break;
    	}
    		
    	case 9:
    	{
    		int left = screenWidth - vars[17] >> 1;
    		int y = vars[16];
    		int rowHeight = 4 + getGlyphHeight(vars[33]) + 2;
    		for(int i = 0; i < menuEntries.length; i++)
    		{
    			int frameX;
    			if((menuEntries[i] & 255) == 3)
    				frameX = 0;
    			else if((menuEntries[i] & 255) == 4)
    				frameX = 24;
    			else if((menuEntries[i] & 255) == 5)
    				frameX = 48;
    			else
    				frameX = 72;
    			GameUtil.drawFrame(g, images[17], originX + left, originY + y, Graphics.TOP | Graphics.LEFT, frameX, vars[18] == i ? 24 : 0, 24, 24, 0);
    			y += rowHeight + vars[20];
    		}

    		if((vars[2] & 0x4000000) == 0)
    			drawSpriteFrame(g, left + 8, vars[16] + vars[18] * (rowHeight + vars[20]), 0, 0, true, 0, (byte[]) slotAnimData[0], (byte[]) slotFrameData[0], images[0]);
    		break;
    	}
    	
    	case 12:
    	{
			int offWidth = getLineWidth(vars[33], 7);
			int onWidth = getLineWidth(vars[33], 8);
			int rowHeight = Math.max(20, getGlyphHeight(vars[33]));
			int y = 46 + (screenHeight - GameCanvas.offsetY - 46 - menuEntries.length * rowHeight >> 1);
			int maxLen = 0;
			for(int i = 0; i < menuEntries.length; i++) {
				int width = getLineWidth(vars[33], menuEntries[i]);
				if(width > maxLen) {
					maxLen = width;
				}
			}
			int totalTxtWidth = maxLen + Math.max(offWidth, onWidth) + drawChar(null, '\u00b3', 0, 0, 3, -1) * 2 + 24;
			int left = screenWidth - totalTxtWidth >> 1;
			int textOffsetY = rowHeight - (-2 + getGlyphHeight(vars[33])) >> 1;
			int i = 0;
			int valueIndex = 0;
			while(i < menuEntries.length)
			{
				getLineWidth(vars[33], menuEntries[i]);
				int x = left;
				drawWrappedText(g, menuEntries[i], x, y + textOffsetY, 0, 0, 0, vars[33]);
				int valueX = drawChar(vars[18] == i ? g : null, '\u00b3', x + (maxLen + 8), y + textOffsetY, 3, -1);
				valueX += 8;
				switch(menuEntries[i])
				{
				case 3:
					valueIndex = !GameUtil.isMuted() ? 7 : 8;
					break;

				case 4:
					valueIndex = (saveData[0] & 0x20) != 0 ? 7 : 8;
					break;

				case 5:
					valueIndex = (saveData[0] & 0x40) != 0 ? 7 : 8;
					break;

				case 6:
					valueIndex = clamp(saveData[10], 0, 3);
					break;

				default:
					break;
				}
				if(menuEntries[i] == 6)
				{
					drawNumber(g, images[10 + valueIndex], 5, originX + valueX - 4, originY + y, 27, 27, 0);
					valueX += 23;
				} else
				{
					valueX = drawWrappedText(g, valueIndex, valueX, y + textOffsetY, 65536, 0, 0, vars[33]);
				}
				valueX += 8;
				drawChar(vars[18] == i ? g : null, '\u00b1', valueX, y + textOffsetY, 3, -1);
				i++;
				y += rowHeight;
			}
			break;
    	}

    	default:
    		break;
    	}
        return true;
    }

    public static boolean isMarked(int index, int group)
    {
        int cell = puzzleIndex(group, index);
        return isBitSet(cell, 1, 2, 23) || isBitSet(cell, 0, 2, 23);
    }

    public static void drawLabeledBox(Graphics g, int textId, int x, int y, int width, int height, int font, int fillColor, int borderColor, int flags, int textOffsetY)
    {
        g.setColor(fillColor);
        g.fillRect(originX + x, originY + y, width, height);
        g.setColor(borderColor);
        g.drawRect(originX + x, originY + y, width - 1, height - 1);
        g.drawLine(originX + x + width, originY + y + 1, originX + x + width, originY + y + height);
        g.drawLine(originX + x + 1, originY + y + height, (originX + x + width) - 1, originY + y + height);
        int textX = x;
        if((flags & 2) == 0)
        {
        	// Shift binds looser than minus, so this centers the text. Flag bit 2 instead indents
        	// it by 32, and bit 1 adds arrows at both ends of the box.
        	textX += width - getLineWidth(font, textId) >> 1;
        } else
        {
            textX += 32;
        }
        drawWrappedText(g, textId, textX, y + textOffsetY, 0, 0, 0, font);
        if((flags & 1) != 0)
        {
            drawChar(g, '\u00b3', x + 1 + 6, y, font, -1);
            drawChar(g, '\u00b1', x + width - 6 - drawChar(null, '\u00b1', 0, 0, font, -1), y, font, -1);
        }
    }

    public static void drawFrame(Graphics g, int x, int y, int width, int height, int color, boolean ornate)
    {
        x += originX;
        y += originY;
        g.setColor(color);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.drawRect(x, y, width - 1, height - 1);
        GameUtil.drawFrame(g, images[1], x + 1, y + 1, Graphics.TOP | Graphics.LEFT, 308, 0, 3, 3, 0);
        GameUtil.drawFrame(g, images[1], ((x + width) - 3) - 1, y + 1, Graphics.TOP | Graphics.LEFT, 308, 3, 3, 3, 0);
        GameUtil.drawFrame(g, images[1], ((x + width) - 3) - 1, ((y + height) - 3) - 1, Graphics.TOP | Graphics.LEFT, 308, 6, 3, 3, 0);
        GameUtil.drawFrame(g, images[1], x + 1, ((y + height) - 3) - 1, Graphics.TOP | Graphics.LEFT, 308, 9, 3, 3, 0);
        if(ornate)
        {
            g.setColor(0xfc6604);
            g.drawLine(x + 6, (y + 6) + 7, x + 6, ((y + height) - 6) - 7);
            g.drawLine(((x + width) - 6) - 1, (y + 6) + 7, ((x + width) - 6) - 1, ((y + height) - 6) - 7);
            g.drawLine((x + 6) + 7, y + 6, ((x + width) - 6) - 7, y + 6);
            g.drawLine((x + 6) + 7, ((y + height) - 6) - 1, ((x + width) - 6) - 7, ((y + height) - 6) - 1);
            GameUtil.drawFrame(g, images[18], x + 6, y + 6, Graphics.TOP | Graphics.LEFT, 0, 0, 7, 7, 0);
            GameUtil.drawFrame(g, images[18], ((x + width) - 7) - 6, y + 6, Graphics.TOP | Graphics.LEFT, 8, 0, 7, 7, 0);
            GameUtil.drawFrame(g, images[18], ((x + width) - 7) - 6, ((y + height) - 7) - 6, Graphics.TOP | Graphics.LEFT, 16, 0, 7, 7, 0);
            GameUtil.drawFrame(g, images[18], x + 6, ((y + height) - 7) - 6, Graphics.TOP | Graphics.LEFT, 24, 0, 7, 7, 0);
        }
    }

    public static void drawStatusIcons(Graphics g, int width, int height, int iconMask)
    {
        int imageWidth = GameUtil.getImageWidth(images[4]);
        int y = 0;
        // 22 strips of 2 px fill the 44 px band. The source row depends on vars[32], and the
        // loop leaves y at 44 for the bottom line.
        for(; y < 44; y += 2)
            GameUtil.drawFrame(g, images[4], originX, originY + y, Graphics.TOP | Graphics.LEFT, 0, vars[32] << 1, imageWidth, 2, 0);

        g.setColor(0);
        g.drawLine(originX, originY, originX + screenWidth, originY);
        g.drawRect(originX, originY + y, screenWidth - 1, 1);
        if(iconMask != 0)
        {
            for(int icon = 0; icon < 5; icon++)
                if((iconMask & 1 << icon) != 0)
                {
                    int shift = GameCanvas.tickCount % 40 > 20 ? 0 : 4;
                    GameUtil.drawFrame(g, images[5], icon >= 2 ? (originX + screenWidth) - 18 + shift : originX - shift, originY, Graphics.TOP | Graphics.LEFT, 18 * icon, 0, 18, 46, 0);
                }

        }
    }

    public static void drawSoftKeys(Graphics g, int rightText, int leftText, boolean iconsOnly)
    {
        if((GameCanvas.flags & GameCanvas.FLAG_SOFT_KEY_BAR) != 0)
        {
            int barY = originY + screenHeight - 22;
            int tiles = (screenWidth >> 1) / 22;
            if(!iconsOnly)
            {
                for(int i = 0; i < tiles; i++)
                {
                    GameUtil.drawFrame(g, images[1], originX + i * 22, barY, Graphics.TOP | Graphics.LEFT, 88, 0, 22, 22, 0);
                    GameUtil.drawFrame(g, images[1], ((originX + screenWidth) - 22) - i * 22, barY, Graphics.TOP | Graphics.LEFT, 132, 0, 22, 22, 0);
                }

                GameUtil.drawFrame(g, images[1], originX + (screenWidth - 22 >> 1), barY, Graphics.TOP | Graphics.LEFT, 110, 0, 22, 22, 0);
            }
            if(leftText >= 0 && getLineLength(leftText) > 1)
            {
                GameUtil.drawFrame(g, images[1], originX, barY, Graphics.TOP | Graphics.LEFT, 198, 0, 13, 22, 0);
                if(!iconsOnly)
                    drawWrappedText(g, leftText, 17, (barY - originY) + 2, 0, 0, 0, 2);
                // FLAG_LEFT_LABEL and FLAG_RIGHT_LABEL record whether a label was shown on the last
                // paint. A label needs a length above 1 to count.
                GameCanvas.flags |= GameCanvas.FLAG_LEFT_LABEL;
            } else
            {
                GameCanvas.flags &= ~GameCanvas.FLAG_LEFT_LABEL;
            }
			if(rightText >= 0 && getLineLength(rightText) > 1)
			{
				GameUtil.drawFrame(g, images[1], originX + screenWidth - 13, barY, Graphics.TOP | Graphics.LEFT, 220, 0, 13, 22, 0);
				if(!iconsOnly)
					drawWrappedText(g, rightText, (screenWidth - getLineWidth(0, rightText)) - 17, (barY - originY) + 2, 0, 0, 0, 2);
				GameCanvas.flags |= GameCanvas.FLAG_RIGHT_LABEL;
			} else
			{
				GameCanvas.flags &= ~GameCanvas.FLAG_RIGHT_LABEL;
			}
        }
    }

    public static void drawHeader(Graphics g)
    {
        int barWidth = (screenWidth / 22) * 22;
        int tileX = 0;
        for(; tileX < barWidth; tileX += 22)
            GameUtil.drawFrame(g, images[1], originX + tileX, originY, Graphics.TOP | Graphics.LEFT, 22, 0, 22, 10, 0);

        GameUtil.drawFrame(g, images[1], originX, originY, Graphics.TOP | Graphics.LEFT, 0, 0, 22, 10, 0);
        GameUtil.drawFrame(g, images[1], (originX + screenWidth) - 22, originY, Graphics.TOP | Graphics.LEFT, 44, 0, 22, 10, 0);
        GameUtil.drawFrame(g, images[1], originX + (screenWidth - 55 >> 1), originY, Graphics.TOP | Graphics.LEFT, 242, 0, 55, 9, 0);
    }

    public static void showDialog(int dialogId, boolean flag)
    {
        loadSlot(8, -1);
        loadSlot(9, -1);
        vars[2] |= 0x4000000;
        openPanel(dialogId, -1, screenWidth, 0, 3, 0x20 | (flag ? 0x10 : 0x0));
        if(dialogId == 63)
            selectMusic(6, 0);
    }

    public static void reloadResources()
    {
        clearSlot(8);
        clearSlot(9);
        resetInput();
        setText(screenChars, screenLines);
        vars[2] &= 0xfbffffff;
        System.gc();
        vars[2] |= 0x60;
        // Bit 4 of panelFlags wins over bit 8. Only when neither is set does the menu selection
        // reset.
        if((panelFlags & 4) != 0)
        {
            vars[2] |= 2;
        } else
        if((panelFlags & 8) != 0)
        {
            vars[2] |= 4;
        } else
        {
            applyScreenMusic(0);
        }
    }

    public static void answerDialog(int dialogId, int choicePage, int choiceCount, boolean accepted)
    {
        switch(dialogId)
        {
        // Every confirmed dialog returns early with panelOutcome 3. Declined ones fall through
        // to panelOutcome 4.
        case 51: // '3'
            if(accepted)
            {
                GameCanvas.flags |= 0x200;
                vars[0] = 0;
                panelFlags |= 4;
                panelOutcome = 3;
                return;
            }
            applyScreenMusic(0);
            break;

        case 58: // ':'
            if(accepted)
            {
                panelFlags |= 4;
                panelOutcome = 3;
                return;
            }
            break;

        case 81: // 'Q'
            if(accepted)
            {
                renewBook();
                GameCanvas.flags |= 0x400;
                panelOutcome = 3;
                return;
            }
            break;

        case 29: // '\035'
            if(accepted)
            {
                for(int i = 0; i < 162; i++)
                    saveData[43 + i] = 0;

                saveData[0] &= -5;
                saveData[19] = -1;
                panelOutcome = 3;
                return;
            }
            break;

        case 32: // ' '
            if(accepted)
            {
                for(int i = 0; i < 81; i++)
                    saveData[43 + i] = 0;

                saveData[1] = GAME_CREATE;
                saveData[6] = 0;
                GameCanvas.flags |= 0x200;
                vars[0] = 0;
                panelFlags |= 4;
                panelOutcome = 3;
                return;
            }
            break;

        case 60: // '<'
            if(accepted)
            {
                resetRecords();
                storeSaveData();
                panelOutcome = 3;
                return;
            }
            break;

        case 63: // '?'
            if(accepted)
            {
                if(GameCanvas.mode == 14)
                {
                    saveData[1] = 0;
                    startDuel(vars[18]);
                    panelFlags |= 4;
                    panelOutcome = 3;
                } else
                if(GameCanvas.mode == 9)
                {
                    if((menuEntries[vars[18]] & 0xff) == 6)
                    {
                        if(saveData[1] == GAME_CREATE || saveData[1] == GAME_CREATED)
                        {
                            vars[0] = 11;
                        } else
                        {
                            startCreate(false);
                            vars[0] = 0;
                        }
                    } else
                    if((menuEntries[vars[18]] & 0xff) == 5)
                    {
                        saveData[1] = 0;
                        startTimeAttack();
                    }
                    panelFlags |= 4;
                    panelOutcome = 3;
                } else
                if(GameCanvas.mode == 5)
                {
                    startBookPuzzle(vars[12], vars[11] * 5 + vars[10]);
                    panelFlags |= 4;
                    panelOutcome = 3;
                }
                return;
            }
            break;

        default:
            break;
        }
        panelOutcome = 4;
    }

    public static void startBookPuzzle(int book, int index)
    {
        if(saveData[1] == GAME_BOOK && saveData[2] == (byte)vars[12] && saveData[19] == (byte)(vars[11] * 5 + vars[10]))
        {
            GameCanvas.flags |= 0x200;
            return;
        }
        saveData[0] &= -2;
        saveData[1] = GAME_BOOK;
        saveData[2] = (byte)book;
        saveData[3] = 0;
        saveData[6] = 0;
        saveData[19] = (byte)index;
        writeInt32(11, 0);
        writeInt32(15, 0);
        clearNotes();
        storeSaveData();
    }

    public static void startDuel(int level)
    {
        if(saveData[1] == GAME_DUEL)
        {
            GameCanvas.flags |= 0x200;
            return;
        }
        saveData[0] &= -2;
        saveData[1] = GAME_DUEL;
        saveData[2] = (byte)level;
        saveData[3] = 0;
        saveData[6] = 0;
        saveData[19] = (byte)randomRange(0, 39);
        writeInt32(11, 0);
        writeInt32(15, 0);
        clearNotes();
        storeSaveData();
    }

    public static void startCreate(boolean solve)
    {
        // Once in GAME_CREATED, or when asked to solve, the board is not wiped. Only flag 0x200 is
        // raised.
        if(solve || saveData[1] == GAME_CREATED)
        {
            saveData[1] = GAME_CREATED;
            GameCanvas.flags |= 0x200;
            return;
        }
        for(int i = 0; i < 162; i++)
            saveData[43 + i] = 0;

        saveData[0] &= -2;
        saveData[1] = GAME_CREATE;
        saveData[6] = 0;
        saveData[19] = -1;
        saveData[3] = 0;
        saveData[0] &= -5;
        clearNotes();
        storeSaveData();
    }

    public static void startTimeAttack()
    {
        if(saveData[1] == GAME_TIME_ATTACK)
        {
            GameCanvas.flags |= 0x200;
            return;
        }
        saveData[0] &= -2;
        saveData[1] = GAME_TIME_ATTACK;
        saveData[6] = 0;
        saveData[19] = -1;
        saveData[3] = 0;
        saveData[22] = -1;
        clearNotes();
        nextRound();
        storeSaveData();
    }

    public static boolean loadImages()
    {
        slotResources   = loadShortArray(98);
        images       = new ImageSequence[21];
        slotFrameData     = new Object[21];
        slotAnimData     = new Object[21];
        releaseImages();
        return images != null;
    }

    public static void releaseImages()
    {
        int i;
        if(images != null)
        {
            for(i = 0; i < images.length; i++)
            {
            	GameUtil.releaseImageSequence(images[i]);
            	images[i] = null;
            }
        }
        if(slotFrameData != null)
        {
            for(i = 0; i < slotFrameData.length; i++)
                slotFrameData[i] = null;
        }
        if(slotAnimData != null)
        {
            for(i = 0; i < slotAnimData.length; i++)
                slotAnimData[i] = null;
        }
    }

    public static void unloadImages()
    {
        releaseImages();
        images = null;
        slotFrameData   = null;
        slotAnimData   = null;
        slotResources = null;
    }

    public static boolean initPanels()
    {
        for(int i = 0; i < 1; i++)
            loadSlot(i, -1);

        return true;
    }
    private static final int SLOT_COUNT = 21;
    private static final int SPRITE_SLOT_STRIDE = 3;
    private static final int SPRITE_SLOT_IMAGE = 0;
    private static final int SPRITE_SLOT_FRAMES = 1;
    private static final int SPRITE_SLOT_ANIMS = 2;

    static final int GS_BOOT = 0;
    static final int GS_LOAD_PUZZLE = 1;
    static final int GS_SOLVE = 2;
    static final int GS_PLAY = 3;
    static final int GS_MENU = 4;
    static final int GS_EXIT = 5;
    static final int GS_QUIT = 6;
    static final int GS_COMPLETE = 7;
    static final int GS_LEAVE = 8;
    static final int GS_SOLUTION = 9;
    static final int GS_SOLUTION_LEAVE = 10;
    static final int GS_HINT = 11;
    static final int GS_TURN = 12;
    static final int GS_TUTORIAL_END = 13;
    static final int GS_ROUND = 14;
    static final int GS_TIME_ATTACK_DONE = 15;
    static final int GS_TIME_UP = 16;
    static final int GS_TUTORIAL_OFFER = 17;
    static final int GS_TUTORIAL = 18;

    private static final int GAME_BOOK = 1;
    private static final int GAME_DUEL = 2;
    private static final int GAME_TIME_ATTACK = 3;
    private static final int GAME_CREATE = 4;
    private static final int GAME_CREATED = 5;

    private static final int SLOT_BOARD_BG = 1;
    private static final int SLOT_CURSOR = 10;

    private static final int INPUT_DELAY_FRAMES = 7;

    public static int viewFlags;
    public static int viewMode;
    public static int hintCount2 = 0;
    public static int textIndex;
    public static int textLength;
    public static Object[] resourceCache;
    private static int[] scratchArray = null;
    public static int[] nameOffsets;
    public static Sprite cursorSprite;
    public static short[] menuItems;
    public static int[] messageOffsets;
    public static int keyCount;
    public static int gameState;
    public static int boardLeft;
    public static int boardTop;
    public static int selectedCell;
    public static int blinkPhase;
    public static int blinkTimer;
    public static int stepTimer;
    public static int markerTimer;
    public static Sprite boardSprite;
    public static Sprite markerSprite;
    public static int[] cursorRows;
    public static byte[] cellFlags;
    public static byte[] cellValues;
    public static char[] boardChars;
    public static int[] boardLines;
    public static int returnMode;
    public static int gameType;
    public static ImageSequence digitImages;

    /**
     * Slots load lazily. A slot whose image is already set is left untouched, so it must be
     * cleared before it can be reloaded with another palette. Each slot owns three
     * slotResources entries (image, frames, anims); for example, slot 10 reads slotResources[30]
     * to [32]. An entry of -1 leaves that part null.
     */
    public static void loadSlot(int slotId, int paletteId) {
        if (images[slotId] != null) {
            return;
        }

        short src = slotResources[slotId * SPRITE_SLOT_STRIDE + SPRITE_SLOT_IMAGE];
        if (src != -1) {
            if (paletteId != -1) {
                ImageSequence image = loadSprite(src, 0);
                byte[] palette = loadPalette(paletteId);
                images[slotId] = GameUtil.rebuildImageSequence(image, palette, -1);
                GameUtil.releaseImageSequence(image);
                //noinspection UnusedAssignment
                image = null;
            } else {
                images[slotId] = loadSprite(src, 0);
            }
        } else {
            images[slotId] = null;
        }

        src = slotResources[slotId * SPRITE_SLOT_STRIDE + SPRITE_SLOT_FRAMES];
        slotFrameData[slotId] = (src == -1 ? null : loadTrimmedBytes(src));

        src = slotResources[slotId * SPRITE_SLOT_STRIDE + SPRITE_SLOT_ANIMS];
        slotAnimData[slotId] = (src == -1 ? null : loadBytes(src));
    }

    public static boolean clearAllSlots() {
        int i = 1;

        while (i < SLOT_COUNT) {
            clearSlot(i++);
        }

        return true;
    }

    public static void clearSlot(int slotId) {
        if (images[slotId] != null) {
            GameUtil.releaseImageSequence(images[slotId]);
            images[slotId] = null;
        }

        slotFrameData[slotId] = null;
        slotAnimData[slotId] = null;
    }

    public static void bindSlot(Sprite sprite, int slotId) {
        sprite.imageSequence = images[slotId];
        sprite.frameData = ((byte[]) slotFrameData[slotId]);
        sprite.animData = ((byte[]) slotAnimData[slotId]);
        sprite.resetState(0);
    }

    public static void drawNumber(Graphics g, ImageSequence image, int number, int x, int y, int width, int height, int flip) {
        int digitCount = 0;

        // Digits are collected least significant first and drawn in reverse.
        if (number == 0) {
            digitBuffer[digitCount++] = '0';
        } else {
            while (number > 0) {
                digitBuffer[digitCount++] = (char) (48 + number % 10);
                number /= 10;
            }
        }

        int baselineX = x + (width - 20 * digitCount >> 1);
        int baselineY = y + (height - 20 >> 1);

        while (--digitCount >= 0) {
            GameUtil.drawFrame(g, image, baselineX, baselineY, Graphics.TOP | Graphics.LEFT, (digitBuffer[digitCount] - '1') * 20, flip * 20, 20, 20, 0);

            baselineX += 20;
        }
    }

    public static void allocBuffers() {
        cellValues = new byte[162];
        cellFlags = new byte[81];
    }

    public static void releaseBuffers() {
        cellValues = null;
        cellFlags = null;
        digitImages = null;
    }

    public static void initBoard() {
        // Starts with 0x1 and 0x4 set; 0x1 makes resetRound clear heldKeys.
        stateFlags = 5;

        if ((saveData[0] & 0x40) != 0) {
            stateFlags |= 0x100000;
        }

        if ((GameCanvas.flags & 0x2000) != 0) {
            GameCanvas.flags &= ~0x2000;

            stateFlags |= 0x10000;
        } else if ((GameCanvas.flags & 0x200) != 0 && (saveData[0] & 1) != 0) {
            GameCanvas.flags &= ~0x200;

            stateFlags |= 0x800;
        }

        // A created puzzle falls back to creating unless saveData[0] bit 0x4 (a solution was
        // found) allows it. This rewrites the saved value.
        if (saveData[1] == GAME_CREATED && (saveData[0] & 4) == 0) {
            saveData[1] = GAME_CREATE;
        }

        cursorCols = new int[2];
        cursorRows = new int[2];
        boardSprite = new Sprite();
        markerSprite = new Sprite();
        menuItems = new short[8];

        resetInput();

        // Read after resetInput(). GS_BOOT makes the next updateGame call startGame.
        gameType = saveData[1];
        gameState = GS_BOOT;
    }

    public static void releaseBoard() {
        cursorCols = null;
        cursorRows = null;

        if (boardSprite != null) {
            boardSprite.release();
            boardSprite = null;
        }

        if (markerSprite != null) {
            markerSprite.release();
            markerSprite = null;
        }

        boardChars = null;
        boardLines = null;
        digitImages = null;

        clearAllSlots();

        menuItems = null;

        System.gc();
    }

    public static void startGame() {
        loadText(70);

        // boardChars and boardLines keep references to the text set loaded by loadText(70).
        boardChars = textChars;
        boardLines = lineTable;

        if ((stateFlags & 0x10000) != 0 || gameType != GAME_DUEL) {
            int themeLevel = clamp(saveData[10], 0, 3);

            loadSlot(SLOT_CURSOR + themeLevel, -1);

            digitImages = images[SLOT_CURSOR + themeLevel];
        } else {
            loadSlot(14, -1);
            loadSlot(15, -1);
            loadSlot(19, -1);
            loadSlot(20, -1);

            digitImages = null;
        }

        if (gameType == GAME_DUEL) {
            loadSlot(SLOT_BOARD_BG, 109);

        } else if (gameType == GAME_TIME_ATTACK) {
            loadSlot(SLOT_BOARD_BG, 111);

        } else if (gameType == GAME_CREATE) {
            loadSlot(SLOT_BOARD_BG, 110);

        } else {
            loadSlot(SLOT_BOARD_BG, -1);
        }

        loadSlot(6, -1);
        loadSlot(18, -1);
        loadSlot(8, -1);
        loadSlot(9, -1);

        bindSlot(boardSprite, 0);
        boardSprite.setAnimation(32);
        bindSlot(markerSprite, 0);
        markerSprite.resetState(-1);

        boardLeft = (screenWidth - 242 >> 1);

        if (screenHeight < 10 + GameCanvas.offsetY + 242) {
            boardTop = 0;
        } else {
            stateFlags |= 0x4000;
            boardTop = (screenHeight - GameCanvas.offsetY - 10 - 242 >> 1) + 10;
        }
    }

    public static void resetRound() {
        if ((stateFlags & 1) != 0) {
            heldKeys = 0;
        }

        selectedCell = -1;
        blinkTimer = blinkPhase = 0;

        moveTimer = markerTimer = 0;
        // Clears 0x1, 0x2, 0x8000 and 0x20000. Any queued key press is dropped, and notes
        // permission (0x8000) is granted again below only for book and created puzzles.
        stateFlags &= ~0x28003;

        scriptStep = 0;
        lastKey = 0;

        if ((stateFlags & 0x10000) != 0) {
            cursorCols[0] = cursorRows[0] = cursorCols[1] = cursorRows[1] = 0;

            gameState = GS_TUTORIAL;
            stepTimer = 8;
            GameCanvas.tickCount = 0;
        } else {
            cursorCols[0] = cursorRows[0] = cursorCols[1] = cursorRows[1] = 4;

            gameState = GS_PLAY;

            switch (gameType) {
                default:
                    break;

                case GAME_BOOK: {
                    stateFlags |= 0x8000;
                    break;
                }
                case GAME_DUEL: {
                    if ((stateFlags & 0x800) == 0) {
                        showScreen(27);
                    }

                    gameState = GS_TURN;
                    break;
                }
                case GAME_TIME_ATTACK: {
                    if ((stateFlags & 0x800) == 0 && saveData[22] == 0) {
                        showScreen(68);
                    }

                    gameState = GS_ROUND;
                    break;
                }
                case GAME_CREATE: {
                    if ((stateFlags & 0x800) == 0) {
                        showScreen(28);
                    }
                    break;
                }
                case GAME_CREATED: {
                    stateFlags |= 0x8000;
                    break;
                }
            }
        }

        stateFlags &= ~0x800;

        playBoardMusic(0);
    }

    public static void playBoardMusic(int flags) {
        if ((stateFlags & 0x10000) != 0) {
            selectMusic(2, 2);
        } else {
            selectMusic((saveData[2] > 1 ? 95 : 94) - 86, flags);
        }
    }

    public static boolean moveCursor() {

        int x = 0;
        int y = 0;


        if ((heldKeys & 32) != 0) {
            x = 1;
        }

        if ((heldKeys & 16) != 0) {
            x = -1;
        }

        if ((heldKeys & 4) != 0) {
            y = -1;
        }

        if ((heldKeys & 8) != 0) {
            y = 1;
        }

        if (x == 0 && y == 0) {
            return false;
        }

        x += cursorCols[saveData[3]];
        y += cursorRows[saveData[3]];

        // Wrap around the 9x9 board edges.
        if (x >= 9 || x < 0) {
            x = 9 - GameUtil.absValue(x);
        }

        if (y >= 9 || y < 0) {
            y = 9 - GameUtil.absValue(y);
        }

        cursorCols[saveData[3]] = x;
        cursorRows[saveData[3]] = y;
        // markerTimer and moveTimer restart countdowns that updateGame lowers by one per frame
        // down to 0. 0x40000 makes updateGame reposition the cursor sprite.
        markerTimer = 14;
        moveTimer = 42;
        stateFlags |= 0x40000;
        selectedCell = -1;
        notesMode = false;
        return true;
    }

    // Stores a key press; it is handled by updateKey on the next update.
    public static void onKeyPressed(int key) {
        inputDelay = INPUT_DELAY_FRAMES;
        stateFlags |= 0x20000;
        lastKey = key;
    }

    public static void updateKey() {
        int cell = cursorRows[saveData[3]] * 9 + cursorCols[saveData[3]];

        if ((stateFlags & 0x20000) == 0) {

            --inputDelay;


            if (inputDelay <= 0) {
                inputDelay = 0;

                // Held direction keys keep moving the cursor.
                if (gameState == GS_PLAY && (heldKeys & 60) != 0) {
                    moveCursor();
                }
            }

            return;
        }

        stateFlags &= ~0x20000;

        if ((stateFlags & 0x20) != 0) {
            handlePanelKey(lastKey);

        } else if (gameState == GS_TUTORIAL) {

            if (lastKey == -6) {
                scriptStep = 20;
            } else if (scriptStep == 7) {

                if (lastKey == Canvas.FIRE || lastKey == Canvas.KEY_NUM5) {
                    selectCell(cursorRows[0] * 9 + cursorCols[0], false);

                    ++scriptStep;
                    stateFlags &= ~0x80000;
                    stepTimer = 8;
                }
            } else if (scriptStep == 9) {
                if (selectedCell != -1 && lastKey >= Canvas.KEY_NUM1 && lastKey <= Canvas.KEY_NUM9) {
                    cell = cursorRows[0] * 9 + cursorCols[0];

                    selectCell(-1, false);
                    cellValues[cell] &= -16;
                    cellValues[cell] = (byte) ((lastKey - Canvas.KEY_NUM0) | (cellValues[cell] & -16));
                    blinkPhase = 0;
                    markerTimer = 14;
                    moveTimer = 42;
                    stateFlags |= 0x40000;

                    ++scriptStep;
                    stateFlags &= ~0x80000;
                    stepTimer = 8;
                } else if (lastKey == Canvas.FIRE || lastKey == Canvas.KEY_NUM5) {
                    selectCell((selectedCell == -1 ? cursorRows[0] * 9 + cursorCols[0] : -1), false);
                }
            } else if (scriptStep >= 11 && (lastKey == Canvas.FIRE || lastKey == Canvas.KEY_NUM5 || lastKey == -7)) {
                if (scriptStep == 11) {
                    selectCell(cursorRows[0] * 9 + cursorCols[0], false);

                    ++scriptStep;
                    stateFlags &= ~0x80000;
                } else {
                    cell = cursorRows[0] * 9 + cursorCols[0];

                    cellValues[cell] &= -16;
                    cellValues[cell] = (byte) (cellValues[cell] & -16);

                    selectCell(-1, false);

                    scriptStep = 7;
                }

                stepTimer = 8;
            }
        } else if (gameState == GS_TIME_ATTACK_DONE) {
            if (lastKey == -6 || lastKey == -7) {
                gameState = GS_LEAVE;
            }
        } else if (gameState == GS_TIME_UP) {
            if (lastKey == -7) {
                gameState = GS_TUTORIAL_END;
            }
        } else if (gameState == GS_SOLUTION) {
            if (scriptStep == 2 && lastKey == -7) {
                gameState = GS_SOLUTION_LEAVE;
            }
        } else if (gameState == GS_MENU) {

            if (lastKey == -6) {
                stateFlags |= 4;
                gameState = GS_PLAY;
            } else if (lastKey >= Canvas.KEY_NUM1 && lastKey <= Canvas.KEY_NUM1 + keyCount) {

                switch (menuItems[lastKey - Canvas.KEY_NUM1]) {
                    case 22: {
                        // Leaving directly is allowed only for a created puzzle with no given
                        // cells; otherwise screen 79 is shown.
                        if (!((gameType == GAME_CREATE || gameType == GAME_CREATED) && countFilledCells() == 0)) {
                            showScreen(79);
                        } else {
                            gameState = GS_EXIT;
                        }
                        break;
                    }
                    case 21: {
                        if (!GameUtil.toggleSound()) {
                            playBoardMusic(4);
                        }
                        System.gc();
                        break;
                    }
                    case 18: {
                        selectMusic(6, 0);
                        openSettings();
                        break;
                    }
                    case 4: {
                        showScreen(35);
                        break;
                    }
                    case 23: {
                        showScreen(59);
                        break;
                    }
                    case 20: {
                        checkSolution();
                        break;
                    }
                    case 19: {
                        selectMusic(6, 2);
                        showScreen(62);
                        break;
                    }
                    default:
                        break;
                }
            }
        } else if (gameState == GS_COMPLETE) {
            if (lastKey == -7) {
                if (gameType == GAME_TIME_ATTACK) {
                    gameState = GS_LOAD_PUZZLE;
                } else {
                    gameState = GS_LEAVE;
                }
            }
        } else if (gameState == GS_PLAY) {
            if (lastKey == -6) {
                if ((stateFlags & 0x500) == 0) {
                    selectedCell = -1;
                    notesMode = false;

                    stateFlags &= ~0x240000;
                    stateFlags |= 4;
                    gameState = GS_MENU;
                }
            } else if ((stateFlags & 0x400) == 0) {
                if (selectedCell == -1) {
                    if (lastKey == -7 || lastKey == Canvas.FIRE || lastKey == Canvas.KEY_NUM5) {
                        if ((gameType != GAME_CREATE && (cellFlags[cell] & 16) != 0) ||
                                (gameType == GAME_DUEL && (cellValues[saveData[3] * 9 * 9 + cell] & 15) != 0)
                                || (gameType == GAME_TIME_ATTACK && (cellValues[cell] & 15) != 0)) {
                            stateFlags ^= 0x200000;
                        } else if ((cellFlags[cell] & 16) == 0 || gameType == GAME_CREATE || ((gameType == GAME_BOOK || gameType == GAME_TIME_ATTACK)
                                && (cellValues[cell] & 15) == 0)) {
                            selectedCell = cell;
                            notesMode = false;
                            markerTimer = 14;
                            moveTimer = 42;
                            stateFlags |= 0x40000;
                        }
                    } else if (lastKey == Canvas.KEY_NUM0 && (stateFlags & 0x8000) != 0) {
                        stateFlags &= ~0x200000;
                        if ((cellValues[cell] & 15) == 0 && (cellFlags[cell] & 16) == 0) {
                            selectedCell = cell;
                            notesMode = true;
                            markerTimer = 14;
                            moveTimer = 42;
                            stateFlags |= 0x40000;
                        }
                    } else {
                        stateFlags &= ~0x200000;
                        moveCursor();
                    }
                } else if (notesMode) {
                    if ((stateFlags & 0x8000) != 0 && lastKey >= Canvas.KEY_NUM1
                            && lastKey <= Canvas.KEY_NUM9) {
                        int notes = readNotes(selectedCell, saveData[3]);
                        writeNote(selectedCell, lastKey - Canvas.KEY_NUM0, saveData[3], (notes & 1 << (lastKey - Canvas.KEY_NUM1)) == 0);
                    } else {
                        moveCursor();
                        markerTimer = 14;
                        moveTimer = 42;
                        stateFlags |= 0x40000;
                        selectedCell = -1;
                        notesMode = false;
                    }
                } else if ((cellValues[cell] & 15) == 0) {
                    if (lastKey >= Canvas.KEY_NUM1 && lastKey <= Canvas.KEY_NUM9) {
                        cellValues[saveData[3] * 9 * 9 + cell] &= -16;

                        cellValues[saveData[3] * 9 * 9 + cell] = (byte) ((lastKey - Canvas.KEY_NUM0) | (cellValues[saveData[3] * 9 * 9 + cell] & -16));

                        if (gameType == GAME_DUEL) {
                            writeNote(selectedCell, saveData[3], 0, true);

                        } else {
                            writeNote(selectedCell, 0, saveData[3], true);
                        }
                        blinkPhase = 0;
                        blinkTimer = 10;
                        // 0x40 runs a 10-frame blink, and 0x80 queues processMove for when the
                        // blink ends. Creating clears 0x40, so its move is processed on the next
                        // frame.
                        stateFlags |= 0xc0;

                        if (gameType == GAME_CREATE) {
                            saveData[0] &= ~4;
                            cellFlags[cell] = (byte) (lastKey - Canvas.KEY_NUM0 | 16);
                            stateFlags &= ~0x40;
                            stateFlags |= 0x400;
                        } else if (gameType == GAME_TIME_ATTACK || gameType == GAME_DUEL) {
                            stateFlags |= 0x400;
                        }
                        markerTimer = 14;
                        moveTimer = 42;
                        stateFlags |= 0x40000;
                        selectedCell = -1;
                    } else {
                        moveCursor();
                        markerTimer = 14;
                        moveTimer = 42;
                        selectedCell = -1;
                    }
                } else {
                    // In the duel a filled cell cannot be cleared; the key only reaches moveCursor.
                    if ((lastKey != -7 && lastKey != Canvas.FIRE && lastKey != Canvas.KEY_NUM5) || gameType == GAME_DUEL) {
                        moveCursor();
                    } else if ((cellFlags[cell] & 16) != 0 && gameType == GAME_CREATE) {
                        // While creating, a placed digit is removed together with its lock, and
                        // saveData[0] bit 0x4 is cleared as on placement.
                        saveData[0] &= ~4;
                        cellValues[cell] = cellFlags[cell] = 0;
                    } else {
                        cellValues[saveData[3] * 9 * 9 + cell] = 0;
                        writeNote(selectedCell, 0, saveData[3], true);
                    }
                    markerTimer = 14;
                    moveTimer = 42;
                    selectedCell = -1;
                }
            }
        } else if (gameState == GS_TURN || gameState == GS_ROUND) {
            if (lastKey == -7) {
                gameState = GS_PLAY;
            }
        }
    }

    public static boolean updateGame() {
        // The 0x40000 request stays pending until selectMusic succeeds, so it is retried every
        // frame.
        if ((GameCanvas.flags & GameCanvas.FLAG_RESTART_MUSIC) != 0
                && selectMusic(musicTrack, 6)) {
            GameCanvas.flags &= ~GameCanvas.FLAG_RESTART_MUSIC;
        }

        if (--markerTimer < 0) {
            markerTimer = 0;
        }

        if (--moveTimer < 0) {
            moveTimer = 0;
        }

        updateKey();

        if ((stateFlags & 0x40000) != 0) {
            stateFlags &= ~0x40000;

            updateCursor(boardLeft, boardTop);

            if (Sprite.isFinished(boardSprite) && boardSprite.getAnimIndex() == 32) {
                boardSprite.setAnimation(32);

                stateFlags &= ~0x10;
            }
        }

        if ((stateFlags & 0x20) != 0) {
            // While 0x20 is set, the board logic below is skipped. A true result from updatePanel
            // resets the game and returns true.
            if (updatePanel()) {
                resetGame();
                return true;
            }

            setText(boardChars, boardLines);

            if (panelState == 31) {
                panelState = 32;
            } else if (panelState == 33) {
                // panelChoice holds three bytes. Bits 8-15 and 0-7 are passed as the two values,
                // and bits 16-23 being zero gives the flag; for example, 0x010203 gives 2, 3 and
                // false.
                answerScreen(panelTextId, (panelChoice >> 8 & 255), (panelChoice & 255), ((panelChoice >> 16 & 255)) == 0);
            }
            stateFlags |= 8;

            return false;
        }

        switch (gameState) {
            case GS_BOOT: {
                startGame();

                // The tutorial offer (screen 64) appears only for book puzzles, outside the
                // scripted tutorial and 0x800. It also requires saveData[0] bit 0x8 to be unset
                // and readInt16(4) to be 0.
                if (((stateFlags & 0x10000) != 0
                        || (stateFlags & 0x800) != 0) || (gameType != GAME_BOOK
                        || (saveData[0] & 8) != 0)
                        || readInt16(4) != 0) {
                    gameState = GS_LOAD_PUZZLE;
                } else {
                    showScreen(64);
                    gameState = GS_TUTORIAL_OFFER;
                }
                return true;
            }
            case GS_LOAD_PUZZLE: {
                if (loadPuzzle()) {
                    gameState = GS_SOLVE;
                } else {
                    resetRound();
                }
                return true;
            }
            case GS_SOLVE: {
                verifyAndSolve();

                resetRound();
                return true;
            }
            case GS_PLAY: {
                if ((stateFlags & 2) != 0) {
                    break;
                }

                --blinkTimer;

                if (blinkTimer < 0) {
                    blinkTimer = 0;
                    stateFlags &= ~0x40;
                }

                if ((stateFlags & 0x40) == 0 && (stateFlags & 0x80) != 0) {
                    stateFlags &= ~0x80;

                    processMove();
                }

                // Per-player clock: counts down in time attack, up otherwise.
                if (gameType != GAME_CREATE) {
                    // Each player's clock is an int at readInt32 offset 11 + 4 * player: 11 for
                    // player 0, 15 for player 1. In time attack, reaching 0 saves with game type 0
                    // and ends the game through GS_TIME_UP.
                    int dur = readInt32(11 + 4 * saveData[3]);

                    if (gameType == GAME_TIME_ATTACK) {
                        --dur;

                        if (dur <= 0) {
                            dur = 0;

                            saveData[1] = 0;
                            saveBoard();
                            selectMusic(3, 0);
                            showScreen(69);
                            gameState = GS_TIME_UP;
                        }
                    } else {
                        ++dur;
                    }

                    writeInt32(11 + 4 * saveData[3], dur);
                }

                if (gameType == GAME_DUEL && (stateFlags & 0x200) != 0) {
                    stateFlags &= ~0x200;
                    toggleSide();
                }

                stateFlags |= 8;
                break;
            }
            case GS_MENU: {
                stateFlags |= 8;
                break;
            }
            case GS_EXIT: {
                // returnMode is taken before the board is released, and the board is saved
                // before release.
                returnMode = exitMode(GS_EXIT);

                saveBoard();
                releaseBoard();

                GameCanvas.nextMode = returnMode;
                GameCanvas.flags |= GameCanvas.FLAG_MODE_CHANGE | GameCanvas.FLAG_INPUT_LOCKED;
                break;
            }
            case GS_QUIT: {
                saveBoard();
                releaseBoard();

                GameCanvas.flags |= GameCanvas.FLAG_STOPPING | GameCanvas.FLAG_INPUT_LOCKED | GameCanvas.FLAG_MODE_CHANGE;
                break;
            }
            case GS_COMPLETE:
            case GS_TURN:
            case GS_ROUND:
            case GS_TIME_ATTACK_DONE:
            case GS_TIME_UP:
            case GS_TUTORIAL_OFFER: {
                stateFlags |= 8;
                break;
            }
            case GS_LEAVE: {
                releaseBoard();
                GameCanvas.nextMode = returnMode;
                GameCanvas.flags |= GameCanvas.FLAG_MODE_CHANGE | GameCanvas.FLAG_INPUT_LOCKED;
                break;
            }
            case GS_SOLUTION: {
                // stepTimer counts frames. Step 0 waits for 0; step 1 copies the solution onto the
                // board and waits 14 frames. Step 2 shows screen 65 for a book puzzle only once,
                // guarded by 0x2000.
                --stepTimer;

                if (stepTimer < 0) {
                    stepTimer = 0;
                }

                if (scriptStep == 0) {
                    if (stepTimer == 0) {
                        ++scriptStep;
                    }
                } else if (scriptStep == 1) {
                    ++scriptStep;

                    copySolutionToBoard();
                    stepTimer = 14;
                } else if (stepTimer == 0 && gameType == GAME_BOOK && (stateFlags & 0x10) != 0 && (stateFlags & 0x2000) == 0) {
                    stateFlags |= 0x2000;
                    showScreen(65);
                }
                break;
            }
            case GS_SOLUTION_LEAVE: {
                releaseBoard();
                GameCanvas.nextMode = returnMode;
                GameCanvas.flags |= GameCanvas.FLAG_MODE_CHANGE | GameCanvas.FLAG_INPUT_LOCKED;
                break;
            }
            case GS_HINT: {
                // Same countdown as GS_SOLUTION: wait, fill and process one hint, wait 14 frames,
                // then return to play with scriptStep reset.
                --stepTimer;

                if (stepTimer < 0) {
                    stepTimer = 0;
                }

                if (scriptStep == 0) {
                    if (stepTimer == 0) {
                        ++scriptStep;
                    }
                } else if (scriptStep == 1) {
                    ++scriptStep;

                    stepTimer = 14;

                    fillHint();
                    processMove();
                } else if (scriptStep == 2 && stepTimer == 0) {
                    scriptStep = 0;

                    gameState = GS_PLAY;
                }

                stateFlags |= 8;
                break;
            }
            case GS_TUTORIAL_END: {
                stateFlags &= ~0x10000;

                releaseBoard();

                GameCanvas.nextMode = 4;
                GameCanvas.flags |= GameCanvas.FLAG_MODE_CHANGE | GameCanvas.FLAG_INPUT_LOCKED;
                break;
            }
            case GS_TUTORIAL: {
                if ((stateFlags & 2) != 0) {
                    break;
                }

                --blinkTimer;

                if (blinkTimer < 0) {
                    blinkTimer = 0;

                    stateFlags &= ~0x40;
                }

                ++GameCanvas.tickCount;

                // Scripted tutorial: advance one step each time the delay runs out.
                if (GameCanvas.tickCount > stepTimer) {
                    // Cursor walks use stepTimer 2, one cell every 3 ticks; pauses use 8. Steps 7,
                    // 9, 11 and 12 are not handled here and wait for a key in updateKey.
                    GameCanvas.tickCount = 0;

                    // 0x400000 decides whether the tutorial ends by leaving (GS_TUTORIAL_END) or goes on
                    // to a real puzzle.
                    if (scriptStep >= 20) {
                        if ((stateFlags & 0x400000) == 0) {
                            gameState = GS_TUTORIAL_END;
                        } else {
                            stateFlags &= ~0x10000;
                            gameState = GS_LOAD_PUZZLE;
                        }
                    } else {
                        switch (scriptStep) {
                            case 0: {
                                showScreen(37);

                                ++scriptStep;
                                break;
                            }
                            case 1: {
                                stepTimer = 2;

                                if (cursorCols[0] != 2) {
                                    ++cursorCols[0];

                                } else if (cursorRows[0] != 5) {
                                    ++cursorRows[0];

                                } else {
                                    ++scriptStep;
                                    stepTimer = 8;
                                }
                                break;
                            }
                            case 2: {
                                selectCell(cursorRows[0] * 9 + cursorCols[0], true);

                                ++scriptStep;
                                stepTimer = 8;
                                break;
                            }
                            case 3: {
                                stepTimer = 2;

                                if (cursorCols[0] != 6) {
                                    ++cursorCols[0];

                                } else if (cursorRows[0] != 3) {
                                    --cursorRows[0];

                                } else {
                                    selectCell(cursorRows[0] * 9 + cursorCols[0], true);

                                    ++scriptStep;
                                    stepTimer = 8;
                                }
                                break;
                            }
                            case 4: {
                                showScreen(38);
                                ++scriptStep;
                                stepTimer = 8;
                                break;
                            }
                            case 5: {
                                stepTimer = 2;
                                if (cursorCols[0] != 4) {
                                    --cursorCols[0];
                                } else if (cursorRows[0] != 4) {
                                    ++cursorRows[0];
                                } else {
                                    selectCell(-1, false);
                                    ++scriptStep;
                                    stepTimer = 8;
                                }
                                break;
                            }
                            case 6: {
                                showScreen(39);
                                ++scriptStep;
                                stepTimer = 8;
                                stateFlags |= 0x80000;
                                break;
                            }

                            case 8: {
                                showScreen(40);
                                ++scriptStep;
                                stateFlags |= 0x80000;
                                break;
                            }
                            case 10: {
                                // A 9 in the cell completes the tutorial. saveData[0] bit 0x8 is
                                // set so GS_BOOT skips the intro later, and scriptStep 20 ends the
                                // script.
                                if ((cellValues[cursorRows[0] * 9 + cursorCols[0]] & 15) == 9) {
                                    showScreen(42);
                                    scriptStep = 20;
                                    saveData[0] |= 8;
                                    stepTimer = 8;
                                    break;
                                }

                                showScreen(41);
                                ++scriptStep;
                                stepTimer = 8;
                                stateFlags |= 0x80000;

                                break;
                            }
                            default:
                                break;
                        }
                    }
                }

                stateFlags |= 8;
                break;
            }
            default:
                break;
        }
        return false;
    }
    public static final int SCREEN_NO_SOLUTION = 31,
        SCREEN_SOLUTION_FOUND = 34;

    public static final int ZERO = 0,
        MAX_PUZZLES_PER_BOOK = 20,
        BOARD_BOX = 81,
        BOARD_CELL = 243,
        BOARD_TILE = 27;

    public static int animFrames;
    public static int pageScroll;
    private static int[] DAT = null;
    public static int[] hintCells;
    public static Object[] layer;
    public static int sideButtonId;
    public static int rightButtonId;
    public static int blinkCount;
    public static int currentDepth;
    public static int puzzleLength;
    public static int[] hintCells2;

    public static void render(Graphics g) {
        if ((stateFlags & 4) != 0) {
            stateFlags &= -5;
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

        if ((stateFlags & 32) != 0) {
            panelFlags |= 1;
        }

        if (gameState == GS_TUTORIAL_OFFER) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if ((stateFlags & 32) == 0) {
                drawSoftKeys(g, -1, 0, false);
            }
        } else if (gameState == GS_TUTORIAL) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawBoard(g, boardLeft, boardTop);
            drawCellOverlay(g, boardLeft, boardTop);
            if ((stateFlags & 32) == 0) {
                // The tutorial labels the right soft key with text 3 for scriptStep 8-9, text 4
                // from 11 up, and none for 10 or below 8.
                drawSoftKeys(g, scriptStep >= 8 && scriptStep <= 9 ? 3 : (scriptStep >= 11 ? 4 : -1), 0, false);
            }
        } else if (gameState == GS_ROUND) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawRoundScreen(g);
            if ((stateFlags & 32) == 0) {
                drawSoftKeys(g, 1, -1, false);
            }
        } else if (gameState == GS_TIME_UP) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawBoard(g, boardLeft, boardTop, -1, false);
            if ((stateFlags & 32) == 0) {
                drawSoftKeys(g, 1, -1, false);
            }
        } else if (gameState == GS_TURN) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawTurnScreen(g);
            if ((stateFlags & 32) == 0) {
                drawSoftKeys(g, 1, -1, false);
            }
        } else if (gameState == GS_SOLUTION) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawBoard(g, boardLeft, boardTop, -1, false);
            if ((stateFlags & 32) == 0) {
                drawSoftKeys(g, 1, -1, false);
            }
        } else if (gameState == GS_HINT) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawBoard(g, boardLeft, boardTop, -1, false);
            if ((stateFlags & 32) == 0) {
                drawSoftKeys(g, -1, -1, false);
            }
        } else if (gameState == GS_PLAY && (stateFlags & 8) != 0) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawBoard(g, boardLeft, boardTop, selectedCell, false);
            drawCellOverlay(g, boardLeft, boardTop);
        } else if (gameState == GS_MENU && (stateFlags & 8) != 0) {
            drawGameMenu(g);
        } else if ((gameState == GS_COMPLETE || gameState == GS_TIME_ATTACK_DONE) && (stateFlags & 8) != 0) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawBoard(g, boardLeft, boardTop, -1, true);
            drawResultScreen(g);
            if ((stateFlags & 32) == 0) {
                drawSoftKeys(g, 1, -1, false);
            }
        }

        if ((stateFlags & 32) != 0) {
            paintPanel(g, GameCanvas.tickCount, 0, screenHeight - panelHeight - GameCanvas.offsetY);
            drawSideImage(g);
            // This condition and the one below are complementary, because a zero panelChoice also
            // has a zero middle byte. Exactly one of the two arrow calls runs.
            if ((panelFlags & 32) != 0 && panelChoice != 0 && panelChoice != 16777216 && (panelChoice >> 8 & 255) != 0) {
                drawSoftKeys(g, 1, 2, false);
            }

            setText(boardChars, boardLines);
            if ((panelFlags & 32) == 0 || (panelChoice >> 8 & 255) == 0 || panelChoice == 16777216) {
                drawSoftKeys(g, 1, -1, false);
            }
        }

        if (boardSprite != null) {
            boardSprite.nextFrame();
        }

        if (markerSprite != null) {
            markerSprite.nextFrame();
        }

        stateFlags |= 16;
        stateFlags &= -9;
    }

    public static boolean hasHints() {
        return readInt16(4) >= 10;
    }

    public static int puzzleIndex(int slot, int index) {
        return clamp(slot, 0, 3) * 20 + clamp(index, 0, 19);
    }

    public static void renewBook() {
        for (int i = 0; i < MAX_PUZZLES_PER_BOOK; i++) {
            clearBit(puzzleIndex(saveData[2], i), 0, 2, 23);
            clearBit(puzzleIndex(saveData[2], i), 1, 2, 23);
        }
        if (saveData[7] < 1)
            saveData[7] += 1;
        else {
            saveData[7] = ZERO;
            int enc = saveData[8]&0xff,
                c = (enc >> 0) & 15,
                l = (enc >> 4) & 3;
            if (l <= 2)
                l += 1;
            else {
                l = 0;
                if (c <= 7)
                    c += 1;
                else
                    c = ZERO;
            }
            saveData[8] = (byte)
                (((l & 3) << 4) | ((c & 15) << 0));
        }
        saveData[1] = 0;
        storeSaveData();
    }

    public static boolean loadPuzzle() {
        int i;
        byte mode = 0;
        if ((gameType != GAME_CREATE && gameType != GAME_CREATED) || (stateFlags & 65536) != 0) {
            ByteCursor res;
            int problemIdx;
            if ((stateFlags & 65536) != 0) {
                res = GameUtil.openResource(116);
                problemIdx = 0;
            } else {
                res = GameUtil.openResource(112 + saveData[2]);
                problemIdx = saveData[19];
            }

            int datalen = (
                (GameUtil.readByte(res)&255)+
                ((GameUtil.readByte(res)&255)<< 8)+
                ((GameUtil.readByte(res)&255)<< 16)+
                ((GameUtil.readByte(res)&255)<< 24));
            byte[] data = GameUtil.readBytes(res, datalen);

            GameUtil.releaseData(res);

            int numPuzzles = datalen / BOARD_BOX;
            byte curchapter = 0;

            if ((stateFlags & 65536) == 0) {
                curchapter = (stateFlags & 2048) == 0 ? saveData[7] : saveData[20];
                problemIdx += 20 * curchapter;
            }
            if (problemIdx >= numPuzzles)
                problemIdx = numPuzzles - 1;

            int s = BOARD_BOX * problemIdx;
            int cell;
            for (i = 0; i < BOARD_BOX; i++) {
                cell = data[s + i];
                if (cell != 0) {
                    cell = cell | 16;
                }
                cellFlags[i] = (byte) cell;
            }
            if ((stateFlags & 65536) == 0) {
                mode = (stateFlags & 2048) == 0 ? saveData[8] : saveData[21];

                // low nibble shifts every digit, bits 4 and 5 mirror the grid
                int cs = (mode >> 0) & 15;
                for (i = 0; i < BOARD_BOX; i++) {
                    int foc = cellFlags[i] & 15;
                    if (foc != 0) {
                        cell = (cs - 1 + foc) % 9 + 1;
                        cellFlags[i] = (byte) (cell | 16);
                    }
                }
                if ((mode & 16) != 0) {
                    for (int row = 0; row < 9; row++) {
                        for (int col = 0; col < 4; col++) {
                            cell = cellFlags[row * 9 + col];
                            cellFlags[row * 9 + col] = cellFlags[(row * 9 + 9)
                                - col - 1];
                            cellFlags[((row * 9 + 9) - col) - 1] = (byte) cell;
                        }
                    }
                }
                if ((mode & 32) != 0) {
                    for (int col = 0; col < 9; col++) {
                        for (int row = 0; row < 4; row++) {
                            cell = cellFlags[row * 9 + col];
                            cellFlags[row * 9 + col] = cellFlags[((9 - row) - 1)
                                * 9 + col];
                            cellFlags[((9 - row) - 1) * 9 + col] = (byte) cell;
                        }
                    }
                }
            }
            if ((stateFlags & 2048) == 0) {
                if (gameType == GAME_TIME_ATTACK)
                    writeInt32(11, 25200);
                for (i = 0; i < BOARD_BOX; i++) {
                    cell = cellFlags[i] & 15;
                    cellValues[i] = (byte) cell;
                    if ((stateFlags & 65536) != 0) {
                        cellValues[BOARD_BOX + i] = ZERO;
                    } else if (gameType == GAME_DUEL) {
                        cellValues[BOARD_BOX + i] = (byte) cell;
                    }
                }
                saveData[21] = mode;
                saveData[20] = curchapter;
            } else {
                for (i = 0; i < BOARD_BOX; i++) {
                    cellValues[i] = saveData[43 + i];
                    if (gameType == GAME_DUEL) {
                        cellValues[BOARD_BOX + i] = saveData[124 + i];
                    }
                }
            }
            saveData[0] |= 1;
            return true;
        }
        // For created puzzles a resume restores the layout written by saveBoard. A nonzero byte
        // at 124+i becomes a given, otherwise the entered digit comes from 43+i.
        for (i = 0; i < BOARD_BOX; i++){
            if ((stateFlags & 2048) == 0) {
                cellFlags[i] = ZERO;
                cellValues[i] = ZERO;
            } else {
                int csp = saveData[124+i];
                if (csp != 0) {
                    cellFlags[i] = (byte) (csp | 16);
                } else {
                    cellFlags[i] = ZERO;
                    csp = saveData[i+43] & 15;
                }
                cellValues[i] = (byte)(csp & 15);
            }
        }
        saveData[0] |= 1;
        // GAME_CREATE returns false after this reset, GAME_CREATED returns true.
        if (gameType == GAME_CREATED) {
            return true;
        }
        return false;
    }

    public static int countFilledCells(){
        int i;
        int cnt = 0;
            // Counts only given cells, and only for created puzzles. Every other game returns 0.
            if (gameType == GAME_CREATE || gameType == GAME_CREATED) {
                for (i = 0; i < BOARD_BOX; i++) {
                    byte foc = cellFlags[i];
                    if ((foc & 16) != 0 && (foc & 15) != 0)
                        cnt++;
                }
                if (cnt == 0) {
                    saveData[1] = 0;
                }
            }
        return cnt;
    }

    public static void saveBoard() {
        if ((stateFlags & 65536) != 0)
            return;
        if (!(gameType == GAME_CREATE || gameType == GAME_CREATED)) {
            for (int i = 0; i < BOARD_BOX; i++) {
                int foc = cellValues[i]&15;
                saveData[43+i] = (byte) foc;
                foc = cellValues[i+BOARD_BOX]&15;
                saveData[124+i] = (byte) foc;
            }
        } else {
            if (countFilledCells() == 0){
                saveData[1] = 0;
            }
            else{
                for (int i = 0; i < BOARD_BOX; i++) {
                    byte foc = cellFlags[i];
                    if ((foc & 16) == 0) {
                        saveData[43+i] = (byte) (cellValues[i]&15);
                        saveData[124+i] = ZERO;
                    } else {
                        saveData[124+i] = (byte) (foc&15);
                        saveData[43+i] = ZERO;
                    }
                }
            }
        }
        storeSaveData();
    }

    public static void clearBoard() {
        for (int i = 0; i < BOARD_BOX; i++) {
            cellFlags[i] = ZERO;
            cellValues[i] = ZERO;
            cellValues[BOARD_BOX + i] = ZERO;
        }
    }

    public static boolean verifyAndSolve() {
        if (!loadSolver(cellFlags, 0)) {
            releaseSolver();
            return false;
        } else {
            elapsedMillis = System.currentTimeMillis();
            int cmd = solveBacktrack();
            if (cmd < 0) {
                releaseSolver();
                return false;
            } else {
                elapsedMillis = System.currentTimeMillis() - elapsedMillis;
                applySolverResult(cellFlags, 0);
            }
        }
        releaseSolver();
        return true;
    }

    public static boolean checkSolution() {
        int i;
        int cnt = 0;
        for (i = 0; i < BOARD_BOX; i++) {
            byte foc = cellFlags[i];
            if ((foc & 16) != 0 && (foc & 15) != 0)
                cnt++;
        }
        if (cnt < 18) {
            showScreen(SCREEN_NO_SOLUTION);
            return false;
        } else if (!loadSolver(cellFlags, 0)) {
            releaseSolver();
            return false;
        } else {
            elapsedMillis = System.currentTimeMillis();
            int bn = solveBacktrack();
            if (bn < 0) {
                releaseSolver();
                showScreen(SCREEN_NO_SOLUTION);
                return false;
            } else {
                elapsedMillis = System.currentTimeMillis() - elapsedMillis;
                saveData[0] |= 4;
                showScreen(SCREEN_SOLUTION_FOUND);
                return true;
            }
        }
    }

    /** Erases entered cells that don't match the solution */
    public static void revertWrongCells() {
        int wrongCount = 0;
        for (int i = 0; i < BOARD_BOX; i++) {
            if ((cellValues[i] & 15)
                != (cellFlags[i] & 15)) {
                cellValues[i] = 0;
                wrongCount++;
            }
        }
    }

    public static void copySolutionToBoard() {
        saveData[3] = 0;
        for (int i = 0; i < BOARD_BOX; i++)
            cellValues[i] = (byte)
                (cellFlags[i] & 15);
    }

    public static void fillHint() {
        int i;

        int solvedVal;
        int entered;
        int badCount = 0;
        int totalEmpty = 0;

        for (i = 0; i < BOARD_BOX; i++)
            if ((cellValues[i] & 15) == 0)
                totalEmpty++;
            else if ((cellValues[i] & 15)
                != (cellFlags[i] & 15))
                badCount++;

        if (badCount == 0 && totalEmpty == 0)
            return;

        if (badCount > 0) {
            for (i = 0; i < BOARD_BOX; i++) {
                solvedVal = cellFlags[i] & 15;
                entered = cellValues[i] & 15;
                if (entered != 0
                    && entered != solvedVal) {
                    cellValues[i] = 0;
                    cursorRows[saveData[3]] = i / 9;
                    cursorCols[saveData[3]] = i - cursorRows[saveData[3]] * 9;
                }
            }
        } else {
            // pick a random non-given cell, preferring an empty one
            while (true) {
                i = randomRange(0, BOARD_BOX - 1);
                if ((cellFlags[i] & 16) == 0
                    && (totalEmpty == 0 || (cellValues[i] & 15) == 0)) {
                    cursorRows[saveData[3]] = i / 9;
                    cursorCols[saveData[3]] = i - cursorRows[saveData[3]] * 9;
                    cellValues[i] = (byte)
                        (cellFlags[i] & 15);
                    break;
                }
            }
        }

        if (gameType == GAME_BOOK) {
            // A book puzzle adds 840 to the stored timer per hint. The clamp keeps an overflowing sum
            // from going negative.
            int timer = readInt32(11) + 840;
            if (timer < 0)
                timer = 0;
            writeInt32(11, timer);
        }
        if (saveData[6] < 3)
            saveData[6] += 1;

    }

    public static void drawBoard(
            Graphics canvas, int boardX, int boardY,
            int selected, boolean finished){

        int columnX = 0;
        int rowY = 0;
        int blockX = 0;
        int blockY = 0;
        boolean blink = false;
        int offset = saveData[3] * BOARD_BOX;
        ImageSequence digits = digitImages;
        int focus = cursorRows[saveData[3]] * 9
            + cursorCols[saveData[3]];
        int targetDigit = cellValues[offset + focus] & 15;
        int highlight = (stateFlags & 2097152) != 0 ?
            focus : selected;
        boardX += originX;
        boardY += originY;
        int c;
        if ((stateFlags & 2097152) != 0)
            c = 15592932;
        else if (!finished && highlight < 0)
            c = notesMode ? 16776614 : 15592932;
        else
            c = 10855839;
        canvas.setColor(c);
        canvas.fillRect(
            boardX, boardY, 242, 242);

        if (!finished && highlight >=0){
            // highlight the selected row, column and block
            int selRow = highlight / 9;
            int selCol = (highlight - selRow * 9);
            columnX =  BOARD_TILE * selCol;
            rowY =  BOARD_TILE * selRow;
            canvas.setColor((stateFlags & 2097152) != 0 ? 11579568
                : notesMode ? 16776614 : 15592932);

            canvas.fillRect(
                boardX, boardY + rowY, 242, BOARD_TILE - 1);

            canvas.fillRect(boardX + columnX, boardY,
                            BOARD_TILE - 1, 242);
            blockX = (columnX / BOARD_BOX) * BOARD_BOX;
            blockY = (rowY / BOARD_BOX) * BOARD_BOX;
            canvas.fillRect(
                boardX + blockX, boardY + blockY, BOARD_BOX - 1, BOARD_BOX - 1);
        }
        canvas.setColor(12105912);
        for (int line = BOARD_TILE; line < BOARD_CELL; line += BOARD_TILE) {
            canvas.drawLine(boardX, boardY + line - 1,
                    boardX + 242 - 1, boardY + line - 1);
            canvas.drawLine(boardX + line - 1, boardY,
                    boardX + line - 1, boardY + 242 - 1);
        }

        canvas.setColor(0);
        for (int line = BOARD_BOX; line < BOARD_CELL; line += BOARD_BOX) {
            canvas.drawLine(boardX, boardY + line - 1,
                    boardX + 242 - 1, boardY + line - 1);
            canvas.drawLine(boardX + line - 1, boardY,
                    boardX + line - 1, boardY + 242 - 1);
        }

        blinkCount++;
        if (blinkCount >= 2) {
            blink = true;
            blinkCount = 0;
        }

        int cellX = 0;
        int cellY = 0;
        for (int i = 0; i < BOARD_BOX; i++) {
            int value = cellValues[offset + i];
            if ((value & 15) != 0) {
                int frame;
                if ((cellFlags[i] & 16) != 0) {
                    if (!finished && (stateFlags & 1048576) != 0
                        && (value & 15) == targetDigit)
                        c = 16777215;
                    else if (!finished && (highlight < 0
                            || cellX == columnX
                            || cellY == rowY
                            || (cellX >= blockX
                                && cellX - blockX < BOARD_BOX
                                && cellY >= blockY
                                && cellY - blockY < BOARD_BOX)))
                        c = (stateFlags & 2097152) != 0 ? 10526880
                            : notesMode ? 16776034 : 14474708;
                    else
                        c = (stateFlags & 2097152) != 0 ? 14474708
                            : 10526880;

                    canvas.setColor(c);
                    canvas.fillRect(
                        boardX + cellX, boardY + cellY,
                            BOARD_TILE - 1, BOARD_TILE - 1);
                    frame = 0;
                } else {
                    if (!finished
                        && (stateFlags & 1048576) != 0
                        && (value & 15) == targetDigit) {
                        canvas.setColor(16777215);
                        canvas.fillRect(
                            boardX + cellX, boardY + cellY, BOARD_TILE - 1,
                                    BOARD_TILE - 1);
                    }
                    // entered digits step through their appear animation
                    frame = (value >> 5) & 7;
                    if (blink && frame < 2) {
                        frame++;
                        value = value & (255 ^ (7 << 5)) | (frame & 7)
                            << 5;
                        cellValues[offset + i] = (byte) value;
                    }
                    frame += 1;
                }
                if (gameType == GAME_DUEL){
                    digits = readNotes(i, 0) == 0 ? images[14] :
                      images[15];
                }
                drawNumber(canvas, digits, value & 15,
                        boardX + cellX, boardY + cellY, BOARD_TILE,
                                BOARD_TILE, frame);
            } else {
                if ((cellFlags[i] & 16) == 0) {
                    if ((stateFlags & 32768) != 0) {
                        int notes = readNotes(i, saveData[3]);
                        if (notes != 0) {
                            // up to four pencil marks in the cell corners
                            int index = 0;
                            int offx;
                            c = 0;
                            while (c < 4 && index < 9) {
                                if ((notes & (1 << index)) != 0) {
                                    offx = c == 0 || c == 3 ? 2 : 16;
                                    int offy = c < 2 ? 1 : 15;
                                    GameUtil.drawFrame(canvas,
                                    images[6], boardX + cellX + offx,
                                            boardY + cellY + offy,
                                            Graphics.TOP | Graphics.LEFT, index * 8, 0, 8, 10, 0);
                                    c++;
                                }
                                index++;
                            }
                        }
                    }
                }
            }
            cellX += BOARD_TILE;
            // cellX and cellY are pixel offsets, so the row advances after nine cells.
            if (cellX >= BOARD_CELL) {
                cellX = 0;
                cellY += BOARD_TILE;
            }
        }

        if ((stateFlags & 16384) != 0)
            drawHeader(canvas);
    }

    public static void selectCell(int cell, boolean markPeers) {
        selectedCell = cell;
        int i;
        if (cell < 0) {
            for (i = 0; i < BOARD_BOX; i++)
                cellValues[BOARD_BOX + i] = ZERO;
        } else {
            int row = cell / 9;
            int col = cell - row * 9;
            int x = (col / 3) * 3;
            int y = (row / 3) * 3;
            if (markPeers) {
                for (i = 0; i < 9; i++) {
                    cellValues[BOARD_BOX + i * 9 + col] = 1;
                    cellValues[BOARD_BOX + row * 9 + i] = 1;
                }
                for (col = x; col < x + 3; col++){
                    for (row = y; row < y + 3; row++){
                        cellValues[BOARD_BOX + row * 9 + col] = 1;
                    }
                }
            } else {
                int c = 0;
                int r = 0;
                for (i = 0; i < BOARD_BOX; i++) {
                    cellValues[BOARD_BOX + i] = (byte)
                        (c != col && r != row
                         && (c < x || c - x >= 3 || r < y || r - y >= 3)
                                 ? 1
                                 : 0);
                    if (++c >= 9) {
                        c = 0;
                        r++;
                    }
                }
            }
        }
    }
	
	//draws the 9x9 board: shaded cells, 26px cells gridded by 1px lines, then the digits
	public static void drawBoard(Graphics g, int x, int y)
	{
		x += originX;
		y += originY;
		int cellY = 0, cellX = 0;
		g.setColor(15592932);
		g.fillRect(x, y, 242, 242);
		g.setColor(11579568);
		for(int cell = 0; cell < 81; cell++)
		{
			if(cellValues[81 + cell] != 0)
			{
				g.fillRect(cellX + x, cellY + y, 26, 26);
			}
			cellX += 27;
			if(cellX >= 243)
			{
				cellX = 0;
				cellY += 27;
			}
		}	
		g.setColor(12105912);
		for(int line = 27; line < 243; line += 27)
		{
			g.drawLine(x, y + line - 1, (x + 242) - 1, y + line - 1);
			g.drawLine(x + line - 1, y, x + line - 1, (y + 242) - 1);
		}
		g.setColor(0);
		for(int line = 81; line < 243; line += 81)
		{
			g.drawLine(x, y + line - 1, (x + 242) - 1, y + line - 1);
			g.drawLine(x + line - 1, y, x + line - 1, (y + 242) - 1);
		}
		cellX = 0;
		cellY = 0;
		for(int cell = 0; cell < 81; cell++)
		{
			int digit = cellValues[cell];
			digit &= 0xf;
			if(digit != 0)
			{
				int style;
				if((cellFlags[cell] & 0x10) != 0)
				{
					g.setColor(cellValues[81 + cell] != 0 ? 10526880 : 14474708);
					g.fillRect(x + cellX, y + cellY, 26, 26);
					style = 0;
				} else
				{
					style = 3;
				}
				drawNumber(g, digitImages, digit, x + cellX, y + cellY, 27, 27, style);
			}
			cellX += 27;
			if(cellX >= 243)
			{
				cellX = 0;
				cellY += 27;
			}
		}

		if((stateFlags & 0x4000) != 0)
		{
			drawHeader(g);
		}
	}

	//picks the markerSprite animation that matches the selected cell's position on the board
	public static void updateCursor(int x, int y)
	{
		int side = gameState != GS_TUTORIAL ? saveData[3] : 0;
		int cellX = x + cursorCols[side] * 27;
		int cellY = y + cursorRows[side] * 27;
		int cell = cursorRows[side] * 9 + cursorCols[side];
		int digit = cellValues[side * 81 + cell] & 0xf;
		int selectable;
		int clearable;
		if((stateFlags & 0x10000) != 0)
		{
			selectable = clearable = (stateFlags & 0x80000) != 0 ? 1 : 0;
		} else
		{
			selectable = digit != 0 && (cellFlags[cell] & 0x10) == 0 ? 0 : 1;
			if(gameType == GAME_TIME_ATTACK && digit != 0)
			{
				selectable = 1;
			}
			clearable = gameType != GAME_CREATE && gameType != GAME_CREATED && gameType != GAME_BOOK ? 0 : 1;
		}
		if(gameType == GAME_CREATED || gameType == GAME_BOOK)
		{
			readNotes(cell, side);
		}
		
		if(selectable != 0 || clearable != 0)
		{
			int animation = -1;
			if(selectable != 0)
			{
				animation = cursorRows[side] != 8 ? (cursorCols[side] != 0 ? 0 : 12) : (cursorCols[side] != 0 ? 4 : 8);
			} else
			if(clearable != 0 && (cellFlags[cell] & 0x10) == 0)
			{
				animation = cursorRows[side] != 8 ? (cursorCols[side] != 0 ? 16 : 28) : (cursorCols[side] != 0 ? 20 : 24);
			}
			if(animation != -1)
			{
				markerSprite.setAnimation(animation);
				stateFlags &= -17;
			} else
			{
				markerSprite.resetState(-1);
			}
		}
	}

	//draws the sprites over the current cell, applies a finished clear animation,
	//then picks the soft key hint for drawSoftKeys and draws the timers
	public static void drawCellOverlay(Graphics g, int x, int y)
 	{
 		boolean showLabel = false;
 		boolean selectable = false;
 		boolean clearable = false;
 		int softKeyText = -1;
 		int side = gameState != GS_TUTORIAL ? saveData[3] : 0;
 		int cellX = x + cursorCols[side] * 27;
 		int cellY = y + cursorRows[side] * 27;
 		int cell = cursorRows[side] * 9 + cursorCols[side];
 		int digit = cellValues[side * 81 + cell] & 0xf;
 		int notes = 0;
 		if((stateFlags & 0x10000) != 0)
 		{
 			selectable = clearable = (stateFlags & 0x80000) != 0;
 			showLabel = true;
 		} else
 		{
 			switch(gameType)
 			{
 			case GAME_CREATE:
 				clearable = true;
 				selectable = true;
 				showLabel = true;
 				break;
 			case GAME_DUEL:
 				selectable = true;
 				showLabel = (GameCanvas.flags & GameCanvas.FLAG_SOFT_KEY_BAR) == 0;
 				break;
 			case GAME_TIME_ATTACK:
 				selectable = true;
 				showLabel = (GameCanvas.flags & GameCanvas.FLAG_SOFT_KEY_BAR) == 0;
 				break;
 			case GAME_BOOK:
 			case GAME_CREATED:
 				clearable = true;
 				selectable = true;
 				showLabel = true;
 				notes = readNotes(cell, side);
 				break;
 			}
 		}
 		if((stateFlags & 0x100) != 0)
 		{
 			if(Sprite.isFinished(boardSprite))
 			{
 				stateFlags &= -1281;
 				cellValues[side * 81 + cell] = 0;
 				if(gameType == GAME_CREATE)
 				{
 					cellFlags[cell] = 0;
 				}
 				boardSprite.setAnimation(32);
 				stateFlags &= -17;
 				if(gameType == GAME_DUEL)
 				{
 					int time = readInt32(11 + 4 * side);
 					time += 420;
 					if(time < 0)
 					{
 						time = 0;
 					}
 					writeInt32(11 + 4 * side, time);
 					stateFlags |= 0x200;
 				} else
 				if(gameType == GAME_TIME_ATTACK)
 				{
 					int time = readInt32(11);
 					time -= 42;
 					if(time < 0)
 					{
 						time = 0;
 					}
 					writeInt32(11, time);
 					stateFlags &= -1025;
 				}
 			}
 			boardSprite.drawSprite(g, cellX + 13, cellY + 13);
 			if(markerSprite.getAnimIndex() != -1)
 			{
 				markerSprite.drawSprite(g, cellX + 13, cellY + 13);
 			}
 		} else
 		{
 			boardSprite.drawSprite(g, cellX + 13, cellY + 13);
 			if(markerTimer > 0 && markerSprite.getAnimIndex() != -1)
 			{
 				markerSprite.drawSprite(g, cellX + 13, cellY + 13);
 			}
 			if(selectable || clearable)
 			{
 				// softKeyText picks the soft key hint: 3 over an empty or editable cell, 4 over a
 				// filled cell without flag 0x10; -1 shows none.
 				if(digit == 0 && (notes == 0 && !notesMode || notesMode) || gameType != GAME_CREATE && digit == 0 || gameType == GAME_DUEL && digit != 0)
 				{
 					if(showLabel)
 					{
 						softKeyText = 3;
 					}
 				} else
 				if(clearable && (cellFlags[cell] & 0x10) == 0 && showLabel)
 				{
 					softKeyText = 4;
 				}
 			}
 		}
 		if((stateFlags & 0x20) != 0 || (stateFlags & 0x10000) != 0)
 		{
 			return;
 		}
 		drawSoftKeys(g, softKeyText, 2, false);
 		if(gameType == GAME_TIME_ATTACK)
 		{
 			int timerX;
 			int timerY;
 			if((GameCanvas.flags & GameCanvas.FLAG_SOFT_KEY_BAR) != 0)
 			{
 				timerX = screenWidth - 60;
 				timerY = screenHeight - 22 + 2;
 			} else
 			{
 				timerX = screenWidth - 60;
 				timerY = 2;
 			}
 			drawTimeText(g, timerX, timerY, readInt32(11 + 4 * side), 2);
 		} else
 		if(gameType == GAME_DUEL)
 		{
 			if((stateFlags & 0x4000) != 0)
 			{
 				drawTimeText(g, 2, 2, readInt32(11), -1);
 				drawTimeText(g, screenWidth - 42 - 2, 2, readInt32(15), -2);
 			}
 		}
 	}

	//draws the in-game menu: title, text, the numbered items (with the sound state
	//beside item 21) and, outside GAME_CREATE, the elapsed time at the bottom
	public static void drawGameMenu(Graphics g)
 	{
 		int width = screenWidth;
 		int height = (screenHeight - GameCanvas.offsetY) - ((stateFlags & 0x4000) != 0 ? 10 : 0);
 		int lineHeight = getGlyphHeight(0);
 		int digitWidth = drawChar(null, '0', 0, 0, 4, -1);
 		int l = (screenWidth - width) >> 1;
 		int top = (stateFlags & 0x4000) != 0 ? 10 : 0;
 		drawFrame(g, l, top, width, height, 15592932, true);
 		top += 7;
 		g.setColor(0);
 		int y = drawWrappedText(g, 2, screenWidth >> 1, top, 65035, 0, 0, 4);
 		y = drawWrappedText(g, 8, screenWidth >> 1, y, 64779, 0x1020000 | width - 12, 0, 3);
 		y += 5;
 		keyCount = 0;
 		if((gameType == GAME_BOOK && saveData[2] < 3) || gameType == GAME_CREATED)
 		{
 			menuItems[keyCount++] = 18;
 		}
 		if(gameType == GAME_CREATE)
 		{
 			menuItems[keyCount++] = 20;
 			menuItems[keyCount++] = 4;
 		}
 		if(gameType == GAME_BOOK || gameType == GAME_DUEL || gameType == GAME_CREATED)
 		{
 			menuItems[keyCount++] = 19;
 		}
 		menuItems[keyCount++] = 21;
 		menuItems[keyCount++] = 22;
 		menuItems[keyCount++] = 23;
 		int k1 = (height - getGlyphHeight(4) - y - (lineHeight + 2) * keyCount) >> 1;
 		y += k1;
 		k1 = 0;
 		while(k1 < keyCount)
 		{
 			drawNumber(g, k1 + 1, (l + 8) + 8, y, 0, false, -1, 3);
 			int textX = (l + 8) + 8 + 10;
 			g.setColor(0);
 			g.drawLine(originX + textX, originY + y + (lineHeight >> 1), originX + textX + 4, originY + y + (lineHeight >> 1));
 			textX += 8;
 			if(menuItems[k1] == 21)
 			{
 				// Item 21 also shows the sound state, text 24 when on and 25 when off.
 				drawWrappedText(g, GameUtil.isMuted() ? 25 : 24, (textX + getLineWidth(0, menuItems[k1])) + 32, y, 0, 0, 0, 3);
 			}
 			y = drawWrappedText(g, menuItems[k1], textX, y, 65280, 0, 0, 0);
 			k1++;
 		}
 		k1 = (stateFlags & 0x4000) != 0 ? 10 : 0;
 		if(gameType != GAME_CREATE)
 		{
 			l = (((k1 + height) - getGlyphHeight(4)) - 6) - 1;
 			y = drawWrappedText(g, 26, width - getLineWidth(0, 26) - digitWidth * 5 - 32, l, 65536, 0, 0, 0);
 			drawTimeText(g, y, l, readInt32(11 + 4 * saveData[3]), 4);
 		}
 		if((stateFlags & 0x20) == 0)
 		{
 			drawSoftKeys(g, -1, 5, false);
 		}
 		if((stateFlags & 0x4000) != 0)
 		{
 			drawHeader(g);
 		}
 	}

	//shows whose turn it is, then both players' time boxes, the current player's first
	public static void drawTurnScreen(Graphics g)
 	{
 		// other is the side not to move; the current side's box is drawn first.
 		int other = saveData[3] == 0 ? 1 : 0;
 		int width = 242;
 		int height = screenHeight - GameCanvas.offsetY;
 		int lineHeight = getGlyphHeight(4);
 		int currentBox = drawInfoBox(null, 0, 0, readInt32(11 + 4 * saveData[3]), 12 + saveData[3], 0);
 		int otherBox = drawInfoBox(null, 0, 0, readInt32(11 + 4 * other), 12 + other, 0);
 		int k1 = (screenWidth - width) >> 1;
 		int y = 0;
 		drawFrame(g, k1, y, width, height, 15592932, true);
 		int textY = y + ((height - (2 * lineHeight + 16 + (currentBox >> 16) + 24 + (otherBox >> 16))) >> 1);
 		textY = drawWrappedText(g, 14, screenWidth >> 1, textY, 11, 0, 0, 4);
 		int x = drawWrappedText(g, 15, (k1 + ((width - (getLineWidth(0, 15) + drawNumber(null, saveData[3] + 1, 0, 0, 0, false, -1, 4))) >> 1)), textY, 65536, 0, 0, 4);
 		drawNumber(g, saveData[3] + 1, x, textY, 0, false, -1, 4);
 		textY += lineHeight + 16;
 		k1 = currentBox & 0xffff;
 		x = (screenWidth - k1) >> 1;
 		y = textY;
 		drawInfoBox(g, x, y, readInt32(11 + 4 * saveData[3]), 12 + saveData[3], saveData[3] != 0 ? 13130092 : 7628735);
 		k1 = currentBox >> 16;
 		y += k1 + 24;
 		k1 = otherBox & 0xffff;
 		x = (screenWidth - k1) >> 1;
 		drawInfoBox(g, x, y, readInt32(11 + 4 * other), 12 + other, other == 0 ? 7628735 : 13130092);
 	}

	//draws a centered panel with text 27 and a number, then text 28 and the text chosen by saveData[2]
	public static void drawRoundScreen(Graphics g)
 	{
 		int height = (screenHeight - GameCanvas.offsetY) - ((stateFlags & 0x4000) != 0 ? 10 : 0);
 		int lineHeight = getGlyphHeight(4);
 		int left = (screenWidth - 242) >> 1;
 		int top = (screenHeight - GameCanvas.offsetY - height) >> 1;
 		drawFrame(g, left, top, 242, height, 15592932, true);
 		int y = top + ((height - ((lineHeight << 1) + lineHeight + 8)) >> 1);
 		int x = left + ((242 - (getLineWidth(5, 27) + drawNumber(null, saveData[22] + 1, 0, 0, 0, false, -1, 5))) >> 1);
 		x = drawWrappedText(g, 27, x, y, 65536, 0, 0, 5);
 		drawNumber(g, saveData[22] + 1, x, y, 0, false, -1, 5);
 		y += lineHeight + 8;
 		x = drawWrappedText(g, 28, screenWidth >> 1, y, 11, 0, 0, 4);
 		drawWrappedText(g, saveData[2] + 29, screenWidth >> 1, x, 11, 0, 0, 4);
 	}

	//draws the status bar and the time box(es) below it, centered vertically
	public static void drawResultScreen(Graphics g)
 	{
 		int labelText = gameType != GAME_DUEL ? 11 : 12;
 		int statusSize = drawStatusBar(null, 0, 0);
 		int firstBox = drawInfoBox(null, 0, 0, readInt32(11), labelText, 0);
 		int secondBox = 0;
 		int j1 = (statusSize >> 16) + 8 + (firstBox >> 16);
 		if(gameType == GAME_DUEL)
 		{
 			secondBox = drawInfoBox(null, 0, 0, readInt32(15), labelText, 0);
 			j1 += 8 + (secondBox >> 16);
 		}
 		j1 = (screenHeight - GameCanvas.offsetY - j1) >> 1;
 		drawStatusBar(g, (screenWidth - (statusSize & 0xffff)) >> 1, j1);
 		int boxX = (screenWidth - (firstBox & 0xffff)) >> 1;
 		int boxY = j1 + (statusSize >> 16) + 8;
 		drawInfoBox(g, boxX, boxY, readInt32(11), labelText, 7628735);
 		if(gameType == GAME_DUEL)
 		{
 			// In the duel the second box shows the timer at offset 15, which is side 1's slot.
 			drawInfoBox(g, (screenWidth - (secondBox & 0xffff)) >> 1, boxY + (8 + (firstBox >> 16)), readInt32(15), 13, 13130092);
 		}
 	}

	public static int duelWinner()
 	{
 		if(readInt32(11) != readInt32(15))
 		{
 			return readInt32(15) > readInt32(11) ? 0 : 1;
 		}
 		// When the values are equal, side 0 is chosen only if more cells give readNotes(cell, 1) == 0
 		// than not; a tie goes to side 1.
 		int player2Cells = 0;
 		int player1Cells = 0;
 		for(int cell = 0; cell < 81; cell++)
 		{
 			if(readNotes(cell, 1) == 0)
 			{
 				player1Cells++;
 				continue;
 			}
 			player2Cells++;
 		}

 		return player1Cells > player2Cells ? 0 : 1;
 	}

	//panel with the puzzle or player label and text 17 below it;
	//with a null Graphics returns height << 16 | width
	public static int drawStatusBar(Graphics g, int x, int y)
 	{
 		int number;
 		if(gameType == GAME_CREATE)
 		{
 			number = 0;
 		} else
 		if(gameType != GAME_TIME_ATTACK && gameState != GS_TIME_ATTACK_DONE)
 		{
 			number = saveData[19] + 1;
 		} else
 		{
 			number = saveData[22];
 		}
 		int lineHeight = getGlyphHeight(0);
 		int spaceWidth = drawChar(null, ' ', 0, 0, 0, -1);
 		int textWidth;
 		if(gameType == GAME_DUEL)
 		{
 			textWidth = getLineWidth(0, 16) + drawNumber(null, saveData[3] + 1, 0, 0, 0, false, -1, 0);
 		} else
 		{
 			textWidth = spaceWidth * 2 + getLineWidth(0, 9);
 			// A count of 0 leaves the number out, as GAME_CREATE always does.
 			if(number > 0)
 			{
 				textWidth += drawNumber(null, number, 0, 0, 2, false, -1, 0);
 			}
 			textWidth += getLineWidth(0, 10);
 		}
 		int width = 242;
 		int height = getGlyphHeight(0) + lineHeight + 24;
 		if(g == null)
 		{
 			return height << 16 | width;
 		}
 		drawFrame(g, x, y, width, height, 15592932, true);
 		y += 8;
 		int textX = x + ((width - textWidth) >> 1);
 		if(gameType == GAME_DUEL)
 		{
 			textX = drawWrappedText(g, 16, textX, y, 65536, 0, 0, 0);
 			drawNumber(g, duelWinner() + 1, textX, y, 0, false, -1, 0);
 		} else
 		{
 			textX = drawWrappedText(g, 9, textX, y, 65536, 0, 0, 3) + spaceWidth;
 			if(number > 0)
 			{
 				textX = drawNumber(g, number, textX, y, 2, false, -1, 3) + spaceWidth;
 			}
 			drawWrappedText(g, 10, textX, y, 65536, 0, 0, 3);
 		}
 		y += (lineHeight - 2) + 8;
 		drawWrappedText(g, 17, screenWidth >> 1, y, 11, 0, 0, 4);
 		return y;
 	}

	//draws a box with a colored label strip over a time value;
	//with a null Graphics returns height << 16 | width
	public static int drawInfoBox(Graphics g, int x, int y, int ticks, int labelText, int color)
 	{
 		int labelHeight = getGlyphHeight(2);
 		int height = 8 + labelHeight + getGlyphHeight(4);
 		int labelWidth = getLineWidth(0, labelText);
 		int timeWidth = drawTimeText(null, 0, 0, ticks, 4);
 		int width = 16 + Math.max(labelWidth, timeWidth);
 		if(g == null)
 		{
 			return height << 16 | width;
 		}
 		g.setColor(0xffffff);
 		g.fillRect(originX + x, originY + y, width, height);
 		g.setColor(color);
 		g.fillRect(originX + x, originY + y, width, labelHeight + 4);
 		g.setColor(0);
 		g.drawRect(originX + x, originY + y, width, height);
 		int textY = y + 2;
 		drawWrappedText(g, labelText, x + ((width - labelWidth) >> 1), textY, 0, 0, 0, 2);
 		textY += labelHeight + 2 + 2;
 		drawTimeText(g, x + ((width - timeWidth) >> 1), textY, ticks, 4);
 		return textY;
 	}

	//draws a tick count (14 per second) as minutes'seconds": a negative font uses the
	//digit sprites of images[19] (-1) or images[20]; returns the x after the text
	public static int drawTimeText(Graphics g, int left, int top, int ticks, int fontIndex)
 	{
 		int minutes = ticks / 840;
 		int seconds = (ticks - (minutes * 60 * 14)) / 14;
 		int endX;
 		if(fontIndex < 0)
 		{
 			ImageSequence seq = fontIndex != -1 ? images[20] : images[19];
 			int x = originX + left;
 			int y = top + originY;
 			int digitCount = drawNumber(null, minutes, 0, 0, 2, false, -2, 0);
 			do
 			{
 				if(--digitCount < 0)
 				{
 					break;
 				}
 				GameUtil.drawFrame(g, seq, x, y, Graphics.TOP | Graphics.LEFT, (digitBuffer[digitCount] - 48) * 8, 0, 8, 7, 0);
 				x += 7;
 			} while(true);
 			GameUtil.drawFrame(g, seq, x, y, Graphics.TOP | Graphics.LEFT, 80, 0, 8, 7, 0);
 			x += 7;
 			digitCount = drawNumber(null, seconds, 0, 0, 2, false, -2, 0);
 			do
 			{
 				if(--digitCount < 0)
 				{
 					break;
 				}
 				GameUtil.drawFrame(g, seq, x, y, Graphics.TOP | Graphics.LEFT, (digitBuffer[digitCount] - 48) * 8, 0, 8, 7, 0);
 				x += 7;
 			} while(true);
 			GameUtil.drawFrame(g, seq, x, y, Graphics.TOP | Graphics.LEFT, 88, 0, 8, 7, 0);
 			x += 7;
 			endX = x - originX;
 		} else
 		{
 			endX = drawNumber(g, minutes, left, top, 2, false, -1, fontIndex);
 			endX = drawChar(g, '\'', endX, top, fontIndex, -1);
 			endX = drawNumber(g, seconds, endX, top, 2, false, -1, fontIndex);
 			endX = drawChar(g, '"', endX, top, fontIndex, -1);
 		}
 		return endX;
 	}

	public static void showScreen(int screen)
 	{
 		stateFlags |= 32;
 		openPanel(screen, -1, screenWidth, 0, 3, 32); 
 	}

	public static void resetGame()
 	{
 		resetInput();
 		setText(boardChars, boardLines);
 		stateFlags |= 4;
 		stateFlags &= -49;
 		GameCanvas.tickCount = 0;
 		System.gc();
 	}

	public static void drawSideImage(Graphics g)
 	{
 		if(panelSideImage < 0 || panelSideImage >= 2)
 		{
 			return;
 		} else
 		{
 			int bottom = screenHeight - panelHeight - GameCanvas.offsetY;
 			// The image is aligned to the bottom right corner; the anchor is TOP | LEFT, so the size
 			// is subtracted by hand.
 			g.drawImage(images[8 + panelSideImage].images[0], (originX + screenWidth) - GameUtil.getImageWidth(images[8 + panelSideImage]), (originY + bottom) - GameUtil.getImageHeight(images[8 + panelSideImage]), Graphics.TOP | Graphics.LEFT);
 			return;
 		}
 	}

	public static void openSettings() {
		// answerScreen handles screens 54..56, so saveData[6] is expected to be 0..2.
		showScreen(54 + saveData[6]);
	}
	
	//handles the answer to a confirmation screen; whatever is not accepted falls back to screen 4
	public static void answerScreen(int screenId, int choicePage, int choiceCount, boolean accepted)
	{
		switch(screenId)
		{
			case 54:
			case 55:
			case 56:
				if(accepted)
				{
					scriptStep = 0;
					stepTimer = 14;
					gameState = GS_HINT;
					panelOutcome = 3;
					return;
				}
				break;

			case 53:
			{
				stateFlags &= -1025;
				if(accepted)
				{
					revertWrongCells();
					panelOutcome = 3;
					return;
				}
				break;
			}
			
			case 62:
			{
				if(accepted)
				{
					if(gameType == GAME_BOOK) {
						if(!isBitSet(puzzleIndex(saveData[2], saveData[19]), 0, 2, 23)) {
							setBit(puzzleIndex(saveData[2], saveData[19]), 0, 2, 23);
							setBit(puzzleIndex(saveData[2], saveData[19]), 1, 2, 23);
						}
					}
					returnMode = exitMode(GS_SOLUTION);
					saveData[1] = 0;
					saveBoard();
					scriptStep = 0;
					stepTimer = 14;
					gameState = GS_SOLUTION;
					panelOutcome = 3;
					selectMusic(7, 0);
					return;
				}
				break;
			}
			
			case 35:
			{
				if(accepted) {
					clearBoard();				
					stateFlags |= 4;
					gameState = GS_PLAY;
					panelOutcome = 3;
					playBoardMusic(0);
					return;
				}
				break;
			}
			
			case 34:
			{
				if(accepted) {
					applySolverResult(cellFlags, 0);
					releaseSolver();
					clearSlot(1);
					loadSlot(1, -1);
					stateFlags &= -1025;
		    		saveData[1] = GAME_CREATED;
					gameType = GAME_CREATED;
					resetRound();
					panelOutcome = 3;
					return;
				} else {
					releaseSolver();
				}
				break;
			}
			
			case 64:
				// gameState becomes GS_LOAD_PUZZLE even when the answer is declined.
				gameState = GS_LOAD_PUZZLE;
				if(accepted)
				{
					stateFlags |= 0x410000;
					panelOutcome = 3;
					return;
				}
				break;

			case 59:
				if(accepted){
					gameState = GS_QUIT;
					panelOutcome = 3;
					return;
				}
				break;
			case 79:
			{
				if(accepted)
				{
					gameState = GS_EXIT;
					panelOutcome = 3;
					return;
				}
				break;
			}
		}
		panelOutcome = 4;
		playBoardMusic(0);
	}

	public static void toggleSide()
 	{
 		saveData[3]++;
 		if(saveData[3] >= 2)
 		{
 			saveData[3] = 0;
 		}
 		stateFlags &= -1281;
 		blinkPhase = 0;
 		gameState = GS_TURN;
 	}

    public static int hintsLeft;



    public static char[] renderChars_Width188;

    public static int maxDepth; //最深的求解深度


    /**
     * 检查是否填满数独。
     * @return 已处理完成时返回 true
     */
    public static boolean checkBoardComplete()
    {
        //如果格子数字填满，else 返回 false;
        int base = saveData[3] * 81;
        // GAME_CREATE never completes here, so processMove always goes on to its conflict check.
        if (gameType == GAME_CREATE) return false; //创作模式时，不处理是否盘面已填满

        int errcount = 0;
        for (int i = 0; i < 81; ++i)
        {
            int val = (cellValues[base + i] & 0xF);
            if (val == 0)
                return false;
            if (  val != (cellFlags[i] & 0xF))
                ++errcount;
        }

        if (errcount == 0)
        {
            int newState;
            if (gameType == GAME_TIME_ATTACK)
            {
                returnMode = exitMode(GS_COMPLETE);
                int timeTemp = readInt32(11 + 4 * saveData[3]);

                timeTemp = 7 * 60 * 60 - timeTemp; //让秒钟倒过来
                writeInt32(11 + 4 * saveData[3], timeTemp);
                stateFlags &= ~0x500;

                if (nextRound()) //所有关卡都已完成
                {
                    newState = GS_TIME_ATTACK_DONE;
                    showScreen(66);
                }
                else
                {
                    newState = GS_COMPLETE;
                }
            }
            else
            {
                if (gameType == GAME_BOOK)
                {
                    //记录每次通关的数独种类
                    if (isBitSet(puzzleIndex(saveData[2], saveData[19]), 0, 2, 23) == false)
                    {
                        setBit(puzzleIndex(saveData[2], saveData[19]), 0, 2, 23);

                        int sudokuTypeCount = readInt16(4);
                        sudokuTypeCount += 1;
                        writeInt16(4, (short)sudokuTypeCount);
                    }

                    int threshold = 0;
                    switch(saveData[2])
                    {
                        case 3:
                            threshold = 70;
                            break;

                        case 2:
                            threshold = 40;
                            break;

                        case 1:
                            threshold = 25;
                            break;

                        default:
                            threshold = 15;
                            break;
                    }
                    //-----------解数独用掉的时间-------------
                    int runningTimeFromStart = readInt32((11));

                    runningTimeFromStart /= (60 * 14);
                    int memos_earned = (saveData[9] & 0xFF) + 2 * threshold - 2 * runningTimeFromStart;
                    if(memos_earned < 0)
                        memos_earned = 0;
                    memos_earned = ((saveData[9] & 0xFF) + memos_earned) / 2;
                    if(memos_earned < 0)
                        memos_earned = 0;
                    saveData[9] = (byte)memos_earned;
                    saveData[0] |= 0x80;
                }

                returnMode = exitMode(GS_COMPLETE);
                saveData[1] = 0; // end of game
                newState = GS_COMPLETE;
            }

            saveBoard();
            selectMusic(((saveData[2] <= 1) ? 90 : 91) - 86 , 0);
            gameState = newState;
        }
        else
        {
            // The duel gives no feedback for a full but wrong board and lets processMove check the
            // move; other games show screen 53 and return true, which ends processMove.
            if (gameType == GAME_DUEL)
                return false;
            selectMusic(3, 0);
            showScreen(53);
        }
        return true;
    }

    public static boolean isValidPlacement(int col, int row, int val)
    {
        for (int i = 0; i < 9; i++)
        {
            if (i != col && (cellValues[row * 9 + i] & 0xF) == val)
                return false;
            if (i != row && (cellValues[i * 9 + col] & 0xF) == val)
                return false;
        }

        int startX = col / 3 * 3;
        int startY = row / 3 * 3;
        for (int y = startY; y < startY + 3; y++)
        {
            for (int x = startX; x < startX + 3; x++)
            {
                if (!(x == col && y == row) && (cellValues[y * 9 + x] & 0xF) == val)
                    return false;
            }
        }

        return true;
    }

    /* 
     * 玩家输入完成时，调用此函数
     */
    public static boolean processMove()
    {
        if (checkBoardComplete())
            return true;

        // Book and created puzzles get no per-move check.
        if (gameType != GAME_BOOK && gameType != GAME_CREATED)
        {
            int index = cursorRows[saveData[3]] * 9 + cursorCols[saveData[3]];

            // saveData[3] 存的是当前分页
            int val = (cellValues[saveData[3] * 81 + index] & 0xF);

            if (gameType == GAME_CREATE) //创作模式时，只检查数字是否与行、列、宫冲突
            {
                if (!isValidPlacement(cursorCols[saveData[3]], cursorRows[saveData[3]], val))
                {
                    boardSprite.setAnimation(82);
                    stateFlags |= (1 << 8);
                    stateFlags &= ~(1 << 4);
                }
                else
                    stateFlags &= ~(1 << 10);
            }
            else if ((cellFlags[index] & 0xF) == val)
            {
                stateFlags &= ~(1 << 10);
                if (gameType == GAME_DUEL)
                {
                    int position = (saveData[3] == 0) ? 15 : 11;
                    int time = readInt32(position);

                    if (time < 0)
                        time = 0;
                    writeInt32(position, time);

                    // 把数字同步到另一个分页
                    int otherIndex = (saveData[3] == 0) ? 1 : 0;
                    cellValues[otherIndex * 81 + index] &= 0xF0;
                    cellValues[otherIndex * 81 + index] |= val;

                    writeNote(index, saveData[3], 0, true);

                    stateFlags |= (1 << 9);
                }
            }
            else
            {
                boardSprite.setAnimation(82);
                if (gameType == GAME_TIME_ATTACK) markerSprite.setAnimation(90);
                stateFlags &= ~(1 << 4);
                stateFlags |= (1 << 8);
                GameCanvas.vibrate();
            }
        }

        return false;
    }

    public static boolean nextRound()
    {
        int SOLVE_SUDOKU_TYPE_COUNT = 4;
        saveData[0] &= ~1;

        saveData[22]++;
        if (saveData[22] >= SOLVE_SUDOKU_TYPE_COUNT)
        {
            saveData[1] = 0; // end the game
            return true;
        }

        switch (saveData[22])
        {
            case 1:
                saveData[2] = 1;
                break;
            case 2:
                saveData[2] = 1;
                break;
            case 3:
                saveData[2] = 2;
                break;
            default:
                saveData[2] = 0;
                break;
        };
        saveData[19] = (byte)randomRange(0, 39);
        return false;
    }

    public static int readNotes(int position, int tentative)
    {
        int startBit = 1640 + 729 * tentative + position * 9;
        
        GameUtil.setBitBuffer(saveData);
        GameUtil.setBitPosition(startBit);
        return GameUtil.readBits(9);        
    }

    /**
     * 写入格子的笔记位；digit 为 0 时清空该格的全部笔记。
     * @return 已有 4 个以上笔记且要再设置时返回 false
     */
    public static boolean writeNote(int position, int digit, int tentative, boolean set)
    {
        GameUtil.setBitBuffer(saveData);
        int startBit = 1640 + 729 * tentative + position * 9;
        if (digit > 0)
        {
            GameUtil.setBitPosition(startBit);
            int notes = GameUtil.readBits(9);
            int noteCount = 0;
            for (int i = 0; i < 9; i++)
            {
                if ((notes & 1 << i) != 0)
                    noteCount++;
            }
            if (noteCount >= 4 && set)
                return false;
        }
        if (digit == 0)
        {
            GameUtil.setBitPosition(startBit);
            GameUtil.writeBits(0, 9);
        }
        else
        {
            GameUtil.setBitPosition(startBit + (9 - digit));
            GameUtil.writeBits(set ? 1 : 0, 1);
        }
        return true;
    }

    public static int exitMode(int state)
    {
        int mode = 4;
        switch (state)
        {
            case GS_COMPLETE:
            case GS_SOLUTION:
                if (gameType == GAME_BOOK)
                    mode = 5;
                break;
            default:
                break;
        }
        return mode;
    }

    public static void createSaveData()
    {
        allocBuffer(396);
        saveData = new byte[388];
    }

    public static void releaseSaveData()
    {
        discardBuffer();
        saveData = null;
    }

    /**
     * 读取存档；头部或校验和不对时重置存档。
     */
    public static boolean loadSaveData()
    {
        readRecord();
        GameUtil.setBitBuffer(recordBytes);
        GameUtil.setBitPosition(0);
        byte magic1 = (byte) GameUtil.readBits(8);
        byte magic2 = (byte) GameUtil.readBits(8);
        byte magic3 = (byte) GameUtil.readBits(8);
        byte reserved = (byte) GameUtil.readBits(8);
        int checksum = (GameUtil.readBits(16) << 16) + GameUtil.readBits(16);
        boolean loaded;
        if (magic1 == 6 && magic2 == -110 && magic3 == 5)
        {
            if (sumBuffer(8, 388) != checksum)
            {
                resetSaveData();
                loaded = false;
            }
            else
            {
                GameUtil.setBitPosition(64);
                for (int i = 0; i < 388; i++)
                {
                    saveData[i] = (byte) GameUtil.readBits(8);
                }
                loaded = true;
            }
        }
        else
        {
            resetSaveData();
            loaded = false;
        }
        return loaded;
    }

    public static void storeSaveData()
    {
        readRecord();
        GameUtil.setBitBuffer(recordBytes);
        GameUtil.setBitPosition(64);
        for (int i = 0; i < 388; i++)
        {
            GameUtil.writeBits(saveData[i] & 0xff, 8);
        }
        // The payload is written into recordBytes before the checksum is computed and the header
        // goes last, so the checksum covers the new bytes.
        int checksum = sumBuffer(8, 388);
        GameUtil.setBitPosition(0);
        GameUtil.writeBits(6, 8);
        GameUtil.writeBits(-110, 8);
        GameUtil.writeBits(5, 8);
        GameUtil.writeBits(0, 8);
        GameUtil.writeBits(checksum >> 16, 16);
        GameUtil.writeBits(checksum & 0xffff, 16);
        writeRecord();
    }

    // 小端序
    public static int readInt32(int position)
    {
        return ((saveData[position + 3] & 0xff) << 24) + ((saveData[position + 2] & 0xff) << 16)
                + ((saveData[position + 1] & 0xff) << 8) + (saveData[position] & 0xff);
    }

    public static int readInt16(int position)
    {
        return ((saveData[position + 1] & 0xff) << 8) + (saveData[position] & 0xff);
    }

    public static void writeInt32(int position, int value)
    {
        saveData[position + 3] = (byte) (value >> 24 & 0xff);
        saveData[position + 2] = (byte) (value >> 16 & 0xff);
        saveData[position + 1] = (byte) (value >> 8 & 0xff);
        saveData[position] = (byte) (value & 0xff);
    }

    public static void writeInt16(int position, short value)
    {
        saveData[position] = (byte) (value & 0xff);
        saveData[position + 1] = (byte) (value >> 8 & 0xff);
    }

    // 位表：从 offset 字节开始，每行 width 位，高位在前
    public static boolean isBitSet(int row, int col, int width, int offset)
    {
        int bit = row * width + col;
        return (saveData[offset + (bit >> 3)] & 1 << 7 - bit % 8) != 0;
    }

    public static void setBit(int row, int col, int width, int offset)
    {
        int bit = row * width + col;
        saveData[offset + (bit >> 3)] |= 1 << 7 - bit % 8;
    }

    public static void clearBit(int row, int col, int width, int offset)
    {
        int bit = row * width + col;
        saveData[offset + (bit >> 3)] &= ~(1 << 7 - bit % 8);
    }

    public static void clearNotes()
    {
        for (int i = 0; i < 183; i++)
        {
            saveData[205 + i] = 0;
        }
    }

    public static boolean hasGameInProgress()
    {
        return saveData[1] != 0;
    }

    public static void resetSaveData()
    {
        for (int i = 0; i < saveData.length; i++)
        {
            saveData[i] = 0;
        }
        saveData[1] = 0;
        saveData[2] = 0;
        saveData[3] = 0;
        saveData[19] = -1;
        saveData[0] &= ~0x80;
        saveData[9] = 100;
        saveData[0] |= 0x60;
    }

    public static void resetRecords()
    {
        for (int i = 0; i < 20; i++)
        {
            saveData[23 + i] = 0;
        }
        saveData[1] = 0;
        saveData[7] = 0;
        saveData[8] = 0;
        saveData[0] &= ~0x81;
        saveData[9] = 100;
    }

    public static void releaseSolver()
    {
        candidateGrid = null;
        System.gc();
    }

    /**
     * 将求解结果用于填充sudoku
     */
    public static void applySolverResult(byte[] buffer, int offset)
    {
        int buffer_idx = offset;

        for (int row = 0; row < 9; ++row)
        {
            for (int col = 0; col < 9; ++col)
            {
                // don't overwrite the pre-set numbers in the input file
                byte originally_filled = buffer[buffer_idx];
                byte num = (byte)(originally_filled & 0x10);
                if (num == 0)
                {
                    if (candidateGrid[(row + col * 9) * 11 + 9] > 1)
                        buffer[buffer_idx] |= 0;
                    else
                        buffer[buffer_idx] |= candidateGrid[(row + col * 9) * 11 + 10] & 0xF;
                }
                ++buffer_idx;
            }
        }
    }

    /**
     * 加载 sudoku 进候选器。
     */
    public static boolean loadSolver(byte[] buffer, int offset)
    {

        boolean good_data = true;

        int buffer_idx = offset;

        int idx = 0;
        int candidate_base = 0;
        maxDepth = 0;
        currentDepth = 0;
        elapsedMillis = 0;
        candidateGrid = new int[891];

        // initialize candidates
        for (int row = 0; row < 9; ++row)
        {
            for (int col = 0; col < 9; ++col)
            {
                for (int k = 0; k < 9; ++k)
                {
                    candidateGrid[idx + k] = 1;
                }
                candidateGrid[( row + col * 9 ) * 11 + 9] = 9;

                int val = buffer[buffer_idx++] & 0xF;
                if (val > 0)
                {
                    for (int k = 0; k < 9; ++k)
                        candidateGrid[idx + k] = 0; //给定数字只保留它自己一个候选

                    candidateGrid[idx + val - 1] = 1;
                    candidateGrid[( row + col * 9 ) * 11 + 9] = 1;
                    candidateGrid[( row + col * 9 ) * 11 + 10] = val;
                }

                idx += 99;
            }
            candidate_base += 11;
            idx = candidate_base;
        }
        return good_data;
    }

    /**
     * 求解数独：0 表示已解出，-1 表示盘面矛盾，-2 表示递归过深
     */
    public static int solveBacktrack()
    {
        int result = 0;
        int candidates = 0;
        int last_candidates = 0;
        int i, j = 0;
        int idx;
        int removal_record[] = new int[891];
        int to_pick[] = new int[11];

        ++currentDepth;
        if (maxDepth < currentDepth)
        {
            if (currentDepth >= 14)
            {
                result = -2;
                --currentDepth;
                return result;
            }
            maxDepth = currentDepth;
        }

        do
        {
            last_candidates = candidates;
            candidates = countSolvedCells();

            // 只在确定的格子数增加时继续；candidates = 81 意味着所有格子都已确定
            if (candidates <= last_candidates || candidates == 81)
                break;

            for (i = 0; i < 9; ++i)
            {
                for (j = 0; j < 9; ++j)
                {
                    if (candidateGrid[(i + j * 9) * 11 + 9] > 1)
                    {
                        // same column
                        eliminateColumnCandidates(i, j);

                        // same row
                        eliminateRowCandidates(i, j);

                        // same box
                        eliminateBoxCandidates(i, j);
                    }
                }
            }
        }
        while (true);

        // check to see if preset values are completely wrong
        if (!isValidSolution())
        {
            result = -1;
        }
        else if (candidates == 81) // 已完全填满
        {
            result=0;
        }
        else
        {
            // have to proceed with Tentative: pick the first unsolved cell
            int pick = 0;
            int cx, cy = 0;
            for (cx = 0; cx < 9; ++cx)
            {
                for (cy = 0; cy < 9; ++cy)
                {
                    if (candidateGrid[(cx + cy * 9) * 11 + 9] > 1)
                    {
                        pick = 1;
                        break; // pick the first one found
                    }
                }
                if (pick == 1) break;
            }

            idx = (cx + cy * 9) * 11;

            for (i = 0; i < 11; ++i)
            {
                to_pick[i] = candidateGrid[idx + i];
            }

            for (j = 0; j < 9; ++j)
            {
                if (to_pick[j] == 1)
                {
                    // found picking candidate. back up current candidates
                    System.arraycopy(candidateGrid, 0, removal_record, 0, 891);//restore point

                    // put in the new pick and Tentative
                    for (i = 0; i < 9; ++i)
                    {
                        candidateGrid[idx + i] = 0;
                    }
                    candidateGrid[idx + j] = 1;
                    candidateGrid[( cx + cy * 9 ) * 11 + 9] = 1;
                    candidateGrid[( cx + cy * 9 ) * 11 + 10] = j + 1;

                    result = solveBacktrack();
                    if (result == 0) // 递归找到了解
                    {
                        break;
                    }
                    // 尝试失败，恢复到尝试前的状态
                    System.arraycopy(removal_record, 0, candidateGrid, 0, 891);
                }
            }
        }

        --currentDepth; //返回上一层递归。
        return result;
    }

    // 按同一列中已确定的格子排除候选值
    public static void eliminateColumnCandidates(int cx, int cy)
    {
        int n;

        int idx = ( cx + (cy) * 9 ) * 11;

        for (n = 0; n < 9; ++n)
        {
            if ( cy == n || candidateGrid[( cx + n * 9 ) * 11 + 9 ] != 1)
                continue;

            // will need at least one candidate
            if ( candidateGrid[( cx + (cy) * 9 ) * 11 + 9 ] <= 1)
            {
                continue;
            }

            if ( candidateGrid[ idx + candidateGrid[ ( cx + n * 9 ) * 11 + 10 ] - 1 ] != 1)
            {
                continue;
            }

            // remove one candidate
            candidateGrid[ idx + candidateGrid[ ( cx + n * 9 ) * 11 + 10 ] - 1 ] = 0;
            --candidateGrid[ ( cx + (cy) * 9 ) * 11 + 9 ];
            if ( candidateGrid[( cx + (cy) * 9 ) * 11 + 9 ] == 1 )
            {
                // only one candidate left
                candidateGrid[( cx + (cy) * 9 ) * 11 + 10 ] =
                        findOnlyCandidate(cx, cy);
            }
        }
    }

    // 按同一行中已确定的格子排除候选值
    public static void eliminateRowCandidates(int cx, int cy)
    {
        int n;

        int idx = ( cx + cy * 9 ) * 11;

        for (n = 0; n < 9; ++n)
        {
            if ( cx == n || candidateGrid[( n + cy * 9 ) * 11 + 9 ] != 1)
                continue;

            // will need at least one candidate
            if ( candidateGrid[( cx + cy * 9 ) * 11 + 9 ] <= 1 )
            {
                continue;
            }

            if ( candidateGrid[idx + candidateGrid[( n + cy * 9 ) * 11 + 10] - 1] != 1)
            {
                continue;
            }

            // remove one candidate
            candidateGrid[idx + candidateGrid[( n + cy * 9 ) * 11 + 10] - 1] = 0;
            --candidateGrid[( cx + cy * 9 ) * 11 + 9];
            if (candidateGrid[( cx + cy * 9 ) * 11 + 9] == 1)
            {
                // only one candidate left
                candidateGrid[( cx + cy * 9 ) * 11 + 10] =
                        findOnlyCandidate(cx, cy);
            }
        }
    }

    // 按同一宫中已确定的格子排除候选值
    public static void eliminateBoxCandidates(int cx, int cy)
    {
        int n, m;

        int idx = ( cx + cy * 9 ) * 11;

        int col = cx - cx % 3;
        int row = cy - cy % 3;

        for (n = col; n < col + 3; ++n)
        {
            for (m = row; m < row + 3; ++m)
            {
                if ( ( n == cx && m == cy ) ||
                        candidateGrid[( n + m * 9 ) * 11 + 9] != 1)
                {
                    continue;
                }

                if ( candidateGrid[idx +
                        candidateGrid[( n + m * 9 ) * 11 + 10] - 1] != 1)
                {
                    continue;
                }

                // remove one candidate
                candidateGrid[idx +
                        candidateGrid[( n + m * 9 ) * 11 + 10] - 1] = 0;
                --candidateGrid[( cx + cy * 9 ) * 11 + 9];
                if (candidateGrid[( cx + cy * 9 ) * 11 + 9] == 1)
                {
                    // only one candidate left
                    candidateGrid[( cx + cy * 9 ) * 11 + 10] =
                            findOnlyCandidate(cx, cy);
                }
            }
        }
    }

    // 返回已确定数字的格子数量
    public static int countSolvedCells()
    {
        int m, n;
        int candidates = 0;

        for (n = 0; n < 9; ++n)
            for (m = 0; m < 9; ++m)
                if (candidateGrid[ ( n + m * 9 ) * 11 + 9 ] == 1)
                    ++candidates;
        return candidates;
    }

    public static boolean isValidSolution()
    {
        int m, n, j;

        for (n = 0; n < 9; ++n)
            for (m = 0; m < 9; ++m)
                if (candidateGrid[( n + m * 9 ) * 11 + 9] == 0)
                    return false; // 没有候选值的格子


        // check column
        for (n = 0; n < 9; ++n)
        {
            for (m = 0; m < 9; ++m)
            {
                for (j = 0; j < 9; ++j)
                {
                    if (candidateGrid[(n + j * 9) * 11 + 9] == 1 &&
                            candidateGrid[(n + m * 9) * 11 + 9] == 1 &&
                            m != j &&
                            candidateGrid[(n + j * 9) * 11 + 10] ==
                                    candidateGrid[(n + m * 9) * 11 + 10])
                        return false;
                }
            }
        }

        // check row
        for (n = 0; n < 9; ++n)
        {
            for (m = 0; m < 9; ++m)
            {
                for (j = 0; j < 9; ++j)
                {
                    if (candidateGrid[(j + m * 9) * 11 + 9] == 1 &&
                            candidateGrid[(n + m * 9) * 11 + 9] == 1 &&
                            n != j &&
                            candidateGrid[(j + m * 9) * 11 + 10] ==
                                    candidateGrid[(n + m * 9) * 11 + 10])
                        return false;
                }
            }
        }

        // check block
        int cx, cy, col, row;

        for (n = 0; n < 9; ++n)
        {
            for (m = 0; m < 9; ++m)
            {
                col = n - n % 3;
                row = m - m % 3;

                for (cx = col; cx < col + 3; ++cx)
                {
                    for (cy = row; cy < row + 3; ++cy)
                    {
                        if (candidateGrid[(cx + cy * 9) * 11 + 9] == 1 &&
                                candidateGrid[(n + m * 9) * 11 + 9] == 1 &&
                                !( cx == n && cy == m ) &&
                                ( candidateGrid[( cx + cy * 9 ) * 11 + 10] ==
                                        candidateGrid[( n + m * 9 ) * 11 + 10] ))
                            return false;
                    }
                }
            }
        }

        return true;
    }

    // 返回格子中第一个候选数字；没有候选时返回 10
    public static int findOnlyCandidate(int cx, int cy)
    {
        int n, idx;

        idx = ( cx + cy * 9 ) * 11;

        for (n = 0; n < 9; ++n)
        {
            if (candidateGrid[idx + n] == 1)
                return (n + 1);
        }

        return 10;
    }


}
