import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Viewport {
    public static int screenWidth;
    public static int screenHeight;
    public static int originX;
    public static int originY;
    public static int drawX;
    public static int drawY;
    public static int lastKey;
    public static int inputDelay;
    // Bit mask of the keys currently held down
    public static byte keyStates;
    public static int frameCount = 0;
    public static char[] digitBuffer;
    public static ImageSequence iconSprite;
    public static char[] textChars;
    // Per line: start offset in the low 16 bits, length in the high 16 bits
    public static int[] lineTable;
    public static int textColor;
    public static int shadowColor;
    public static Font font;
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

    public static void refresh() {
        inputDelay = -2;
        lastKey = -2;
    }

    public static void drawAligned(Graphics graphics, ImageSequence image, byte align) {
        int imageWidth = GameUtil.getImageWidth(image);
        int imageHeight = GameUtil.getImageHeight(image);
        int horizontal = 0;
        int vertical = 0;
        // Bits 1 and 4 pick top and bottom, and both together centre vertically. Bits 8 and 2 pick
        // left and right, and both together centre horizontally. With no bits set the image sits
        // at the origin. Centring 100 px on a 240 px screen gives (240 - 100) >> 1 = 70.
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
        // 20 is TOP | LEFT, so the computed point is the top-left corner. Only the first image of
        // the sequence is drawn.
        graphics.drawImage(texture, drawPosX, drawPosY, 20);
    }

    public static void setKeyState(int key, boolean pressed) {
        byte base = keyStates;
        int bit = 0;
        // Bit 1 is set by keys 8 and 53, and any other key, pressed or released, clears it.
        // Directions use bits 4, 8, 16 and 32. Keys 49, 51, 55 and 57 set two of them at once, for
        // example 20 = 4 | 16. A key not listed here only clears bit 1.
        if (key == 8 || key == 53) {
            bit = 1;
        } else if (key == 1) {
            bit = 4;
        } else if (key == 6) {
            bit = 8;
        } else if (key == 2) {
            bit = 16;
        } else if (key == 5) {
            bit = 32;
        } else if (key == 49) {
            bit = 20;
        } else if (key == 51) {
            bit = 36;
        } else if (key == 55) {
            bit = 24;
        } else if (key == 57) {
            bit = 40;
        }
        if (key != 8 && key != 53) {
            base &= ~1;
        }
        byte result;
        if (pressed) {
            result = (byte) (base | bit);
        } else {
            result = (byte) (base & ~bit);
        }
        if (keyStates != result) {
            keyStates = result;
        }
    }

    public static int randomRange(int min, int max) {
        // Both ends are inclusive: randomRange(1, 6) returns 1 to 6.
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

    public static boolean drawSpriteFrame(Graphics graphics, int x, int y, int frameIndex, int animFrame, boolean useOffset, int flipFlags, byte[] frameData, byte[] partData, ImageSequence anims) {
        int offset = frameIndex << 2;
        boolean result = false;
        int animCount = (frameData[offset + 1] & 0xFF) - 1;
        // Past the last step the last one is held and true is returned.
        if (animFrame >= animCount) {
            result = true;
            animFrame = animCount;
        }
        // Each frame has a 4-byte header at frameIndex * 4, with the step count at +1 and the step
        // list from +3. A step's record sits at offset + 3 + stepCount + entry * 4.
        int partIdx = offset + (3 + (frameData[offset + 1] & 0xFF) + ((frameData[offset + 3 + animFrame] & 0xFF) << 2));
        int flags = frameData[partIdx++] & 0xFF;
        int renderFlags = 0;
        if ((flags & 1) != 0) {
            renderFlags |= 2;
        }
        if ((flags & 2) != 0) {
            renderFlags |= 1;
        }
        // Stored flip bits are swapped (1 to 2, 2 to 1) and then XORed with the caller's, so
        // flipping an already flipped part undoes the stored flip.
        renderFlags ^= flipFlags;
        drawX = originX + x;
        drawY = originY + y;
        if (!useOffset) {
            partIdx += 2;
        } else {
            // altIdx points at the width and height bytes of the part drawn next, so a flipped
            // offset is mirrored across that part. With off1 3 and a width byte of 10, drawX moves
            // left by 3 + 20 = 23.
            int altIdx = ((frameData[partIdx + 2] & 0xFF) << 2) + 2;
            int off1 = frameData[partIdx++];
            if ((flipFlags & 2) != 0) {
                drawX -= off1 + ((partData[altIdx] & 0xFF) << 1);
            } else {
                drawX += off1;
            }
            int off2 = frameData[partIdx++];
            if ((flipFlags & 1) != 0) {
                drawY -= off2 + ((partData[altIdx + 1] & 0xFF) << 1);
            } else {
                drawY += off2;
            }
        }
        int spriteIdx = (frameData[partIdx] & 0xFF) << 2;
        // Part rectangles are stored in 2-pixel units, so each byte is doubled.
        int src_x = (partData[spriteIdx++] & 0xFF) << 1;
        int src_y = (partData[spriteIdx++] & 0xFF) << 1;
        int src_w = (partData[spriteIdx++] & 0xFF) << 1;
        int src_h = (partData[spriteIdx++] & 0xFF) << 1;
        GameUtil.drawFrame(graphics, anims, drawX, drawY, 20, src_x, src_y, src_w, src_h, renderFlags);
        return result;
    }

    public static void allocateGlyphs(int count) {
        fontImages = new ImageSequence[count];
        fontData = new Object[count];
        font = null;
        // Ten digits hold any positive int.
        digitBuffer = new char[10];
    }

    public static void release() {
        // releaseGlyphs walks fontImages, so it must run before the arrays are nulled, and
        // allocateGlyphs must have run first.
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

    public static void loadFont(int index, int imageId, int dataId) {
        if (index == -1) {
            fontImages[index] = null;
            byte[] data = new byte[516];
            fontData[index] = data;
            font = Font.getFont(0, 0, 8);
            data[0] = 0;
            data[1] = 0;
            data[2] = (byte) font.getHeight();
            data[3] = 0;
            for (int code = 32; code < 256; code++) {
                data[4 + code * 2 + 1] = (byte) font.charWidth((char) code);
            }
        } else {
            fontImages[index] = loadImageSequence(imageId, 0);
            ByteCursor cursor = GameUtil.openResource(dataId);
            // 32-bit little-endian length of the glyph table
            int length = (GameUtil.readByte(cursor) & 0xff) + ((GameUtil.readByte(cursor) & 0xff) << 8) + ((GameUtil.readByte(cursor) & 0xff) << 16)
                    + ((GameUtil.readByte(cursor) & 0xff) << 24);
            fontData[index] = GameUtil.readBytes(cursor, length);
            GameUtil.releaseData(cursor);
            byte[] data = (byte[]) fontData[index];
            // Offsets 69 and 435 are the advance widths of codes 32 and 215 (4 + code * 2 + 1).
            // Both become 4-pixel gaps that are never drawn.
            data[69] = 4;
            data[435] = 4;
        }
    }

    public static void copyFont(int target, int source, int paletteId) {
        fontImages[target] = GameUtil.applyPalette(fontImages[source], loadPalette(paletteId), -1);
        // The glyph table is the same array as the source's, so edits to one show in both.
        fontData[target] = fontData[source];
    }

    public static void releaseGlyphs(int index) {
        for (int i = 0; i < fontImages.length; i++) {
            if (index == -1 || index == i) {
                if (fontImages[i] != null) {
                    GameUtil.releaseImageSequence(fontImages[i]);
                    fontImages[i] = null;
                }
                if (fontData[i] != null) {
                    // Only releasing a system-font slot (byte 0 == 0) drops the Font.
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

    public static void setText(char[] textChars, int[] lineTable) {
        Viewport.textChars = textChars;
        Viewport.lineTable = lineTable;
    }

    public static int loadText(int resource) {
        ByteCursor dirty = GameUtil.openResource(resource);
        byte[] prev = GameUtil.readBytes(dirty, GameUtil.readResourceLength(dirty));
        GameUtil.releaseData(dirty);
        dirty = null;
        textChars = decodeText(prev, prev.length);
        prev = null;
        return computeLineBreaks();
    }

    public static int computeLineBreaks() {
        lineTable = null;
        if (textChars == null) {
            return 0;
        }
        int length = textChars.length;
        int i = 0;
        int lines = 0;
        // This first pass only counts lines so the table can be sized. Each newline ends a line,
        // and a zero or the final character ends the last line and stops the scan. Starts are kept
        // in 16 bits, so text must stay under 65536 characters.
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
                // The entry holds only the start here, so this puts pos - start - 1 into the high
                // half as the length. The character that ended the line is left out of it, whether
                // that is a newline, a zero or the array's last character. For "ab\ncd\0" the
                // entries become 0x00020000 and 0x00020003.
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

    public static int getLineLength(int lineIdx) {
        // Past the last line, or with no text, this returns 0.
        if (textChars == null || lineIdx >= lineTable.length) {
            return 0;
        }
        return lineTable[lineIdx] >> 16;
    }

    public static int getLineWidth(int fontId, int lineIdx) {
        int width = 0;
        if (textChars == null || lineIdx >= lineTable.length) {
            return 0;
        }
        int charCount = lineTable[lineIdx] >> 16;
        int start = lineTable[lineIdx] & 65535;
        byte[] glyphData = (byte[]) fontData[fontId];
        if (glyphData[0] == 0) {
            width = font.charsWidth(textChars, start, charCount);
        } else {
            for (int i = 0; i < charCount; i++) {
                int ch = textChars[start + i] & 255;
                // '@' and the code after it count as one 23-pixel icon, and only when iconSprite
                // is loaded, as in drawChars.
                if (ch == 64) {
                    i++;
                    if (iconSprite != null) {
                        width += 23;
                    }
                } else {
                    byte charWidth = glyphData[4 + (ch << 1) + 1];
                    if (charWidth != 0) {
                        // Each glyph with a width adds a 1-pixel gap after it.
                        width += charWidth + 1;
                    }
                }
            }
        }
        return width;
    }

    public static int drawChar(Graphics graphics, char ch, int x, int y, int format, int targetWidth) {
        int code = ch & 255;
        int textX = x;
        // In the glyph table, byte 0 is 0 for the system font, byte 1 is the cell width, byte 2
        // the cell height and byte 3 the cells per atlas row. From offset 4 there are two bytes
        // per character code: the cell index, then the advance width.
        byte[] glyphData = (byte[]) fontData[format];
        int charWidth = glyphData[4 + (code << 1) + 1];
        if (charWidth > 0) {
            if (targetWidth != -1) {
                // targetWidth centres the glyph in a cell of that width; -1 draws it at x.
                textX += targetWidth - charWidth >> 1;
            }
            // With graphics null or the system font, nothing is drawn and only the next x is
            // returned.
            if (ch != ' ' && ch != 215 && graphics != null && glyphData[0] != 0) {
                int srcW = glyphData[1];
                int srcH = glyphData[2];
                int index = glyphData[4 + (code << 1) + 0] & 255;
                // Cell index 13 with 8 cells per row gives row 1, so the source is x 5 * srcW, y
                // srcH.
                int col = index / glyphData[3];
                GameUtil.drawFrame(graphics, fontImages[format], originX + textX, originY + y, 20, (index - (col * glyphData[3])) * srcW, col * srcH, srcW, srcH, 0);
            }
            textX += charWidth + 1;
        }
        return textX;
    }

    // layout: line limit in bits 24-31, row limit in bits 16-23, wrap width in bits 0-15 (0 = no wrapping)
    public static int drawWrappedText(Graphics graphics, int line, int x, int y, int align, int layout, int skipRows, int fontIndex) {
        // lineLimit is sign-extended, so a top byte of 128 or more acts like 0 and draws to the
        // end of the table. For example, (2 << 24) | (3 << 16) | 120 draws at most 2 source lines,
        // stops after 3 drawn rows and wraps at 120 pixels. In align, bits 0-7 pick placement (11
        // centres on x, 15 also centres on y) and bits 8-15 add signed spacing between rows. A
        // nonzero value in bits 16-23 returns the last drawn x instead of the next y. With
        // graphics null nothing is drawn and the row count is returned.
        int lineLimit = layout >> 24;
        int rowLimit = layout >> 16 & 255;
        int maxWidth = layout & 65535;
        if (textChars == null) {
            return 0;
        }
        byte[] glyphData = (byte[]) fontData[fontIndex];
        int lineHeight = glyphData[2] + 2;
        int end;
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
        if (maxWidth != 0) {
            while (true) {
                int pos = 0;
                int breakIdx = 0;
                lastX = x;
                if (lineLength == 0) {
                    // Rows before skipRows are counted but neither drawn nor moved down. rowLimit
                    // counts only drawn rows, empty lines included.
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
                    int idx;
                    for (idx = pos; idx < lineLength; idx++) {
                        char ch = textChars[start + idx];
                        // '~' and the 167 filler take no width, since drawChars skips them. '@'
                        // and the code after it count as one 22-pixel icon.
                        if (ch != 167 && ch != 126) {
                            if (ch == 64) {
                                idx++;
                                width += 22;
                            } else if (ch == ' ') {
                                // A space marks the latest break point. The row ends on the
                                // character before it, and pos later steps over the space.
                                breakWidth = width;
                                breakIdx = idx - 1;
                                width += glyphData[4 + ((ch & 255) << 1) + 1] + 1;
                            } else {
                                width += glyphData[4 + ((ch & 255) << 1) + 1] + 1;
                            }
                            // The glyph that reaches maxWidth is already counted, and the row is
                            // cut at the last space seen before it.
                            if (width >= maxWidth) {
                                break;
                            }
                        }
                    }
                    if (idx >= lineLength) {
                        breakIdx = lineLength - 1;
                        breakWidth = width;
                    }
                    if (graphics != null && (end == 0 || end != 0 && rowCount >= skipRows)) {
                        int count = breakIdx - pos + 1;
                        switch (align & 255) {
                            case 11:
                                // width is reused as the row's start x, shifted left by half the
                                // measured row width.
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
                        lastX = drawChars(graphics, textChars, start + pos, count, width, rowY, fontIndex);
                        y += lineHeight + spacing;
                        if (end != 0 && rowLimit != 0 && --rowLimit <= 0) {
                            return (align >> 16 & 255) == 0 ? y : lastX;
                        }
                    }
                    // skip the space the row was broken at
                    pos = breakIdx + 2;
                    rowCount++;
                }
                if (++line >= end) {
                    break;
                }
                lineLength = lineTable[line] >> 16;
                start = lineTable[line] & 65535;
            }
        } else {
            lastX = x;
            // Without a wrap width only the given line is drawn, as one row, and rowCount stays 0.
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
                    // '@' plus a letter draws an icon, with frame = letter - 'a' in a strip of
                    // 22-pixel cells, so "@c" uses source x 44. The icon advances 23 pixels only
                    // when iconSprite is loaded.
                    int frame = text[i] - 97;
                    if (iconSprite != null) {
                        GameUtil.drawFrame(graphics, iconSprite, drawX, drawY - 2, 20, frame * 22, 0, 22, 22, 0);
                        drawX += 23;
                        textStartX = drawX;
                    }
                } else if (ch != 167 && ch != 126) {
                    buf.append(ch);
                    drawX += font.charWidth(ch);
                }
            }
            String realString = buf.toString();
            // The shadow is drawn first at +1,+1 so the text lands on top of it.
            graphics.setColor(shadowColor);
            graphics.drawString(realString, textStartX + 1, drawY + 1, 20);
            graphics.setColor(textColor);
            graphics.drawString(realString, textStartX, drawY, 20);
        } else {
            int srcW = glyphData[1];
            int srcH = glyphData[2];
            for (i = start; i < end; i++) {
                int code = text[i] & 255;
                if (code == 64) {
                    i++;
                    int frame = text[i] - 97;
                    if (iconSprite != null) {
                        GameUtil.drawFrame(graphics, iconSprite, drawX, drawY, 20, frame * 22, 0, 22, 22, 0);
                        drawX += 23;
                    }
                } else if (code != 167 && code != 126) {
                    byte charWidth = glyphData[4 + (code << 1) + 1];
                    if (charWidth != 0) {
                        if (code != 32 && code != 215) {
                            int index = glyphData[4 + (code << 1) + 0] & 255;
                            int col = index / glyphData[3];
                            GameUtil.drawFrame(graphics, fontImages[format], drawX, drawY, 20, (index - (col * glyphData[3])) * srcW, col * srcH, srcW, srcH, 0);
                        }
                        drawX += charWidth + 1;
                    }
                }
            }
        }
        // The returned x is relative to the origin, like the x passed in.
        return drawX - originX;
    }

    // centerWidth: -1 draws left-aligned, -2 only fills digitBuffer and returns the digit count
    public static int drawNumber(Graphics graphics, int value, int x, int y, int minDigits, boolean shadow, int centerWidth, int fontIndex) {
        int count = 0;
        int posX = x + originX;
        int posY = y + originY;
        // Digits go into digitBuffer least significant first and are read back from the end. A
        // negative value writes no digits, so only padding zeros appear.
        if (value == 0) {
            digitBuffer[count++] = '0';
        } else {
            while (value > 0) {
                digitBuffer[count++] = (char) (48 + (value % 10));
                value /= 10;
            }
        }
        // Padding stops at 10 digits in total, the buffer size; 42 with minDigits 5 becomes 00042.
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
                posX += centerWidth - font.stringWidth(realString) >> 1;
            }
            if (graphics != null) {
                // The shadow flag only applies with the system font.
                if (shadow) {
                    graphics.setColor(shadowColor);
                    graphics.drawString(realString, posX + 1, posY + 1, 20);
                    graphics.setColor(textColor);
                }
                graphics.drawString(realString, posX, posY, 20);
            }
            posX += font.stringWidth(realString);
        } else {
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
                        GameUtil.drawFrame(graphics, fontImages[fontIndex], posX, posY, 20, (index - (col * glyphData[3])) * srcW, col * srcH, srcW, srcH, 0);
                    }
                    posX += charWidth + 1;
                }
            }
        }
        return posX - originX;
    }

    // Writes a number (str == null) or a string into the slot-th run of '~' placeholders
    public static void fillPlaceholders(int place, int slot, int number, String str) {
        // A run of '~' counts as a slot once a non-'~' character follows it. Line ends lie outside
        // every line's range, so a run ending one line and a run starting the next form a single
        // slot.
        boolean arrived = false;
        boolean skipRest = false;
        char[] text2 = null;
        int len;
        if (str == null) {
            // This only fills digitBuffer and returns the digit count; nothing is drawn.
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
                            // digitBuffer holds the number least significant digit first, so
                            // counting len down writes the most significant digit first. Writing
                            // 42 into a run of four gives '4', '2' and two 167 fillers.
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
                        skipRest = true;
                    }
                } else {
                    // The first non-'~' after the chosen run ends the fill.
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
}
