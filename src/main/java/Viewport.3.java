import javax.microedition.lcdui.Graphics;

public class Viewport {

    public static int screenWidth;
    public static int screenHeight;
    public static int originX;
    public static int originY;
    public static int frameCounter;
    public static int colorDepth;
    public static byte qualityLevel;
    public static int currentIcon = 0;
    public static char[] menuItems;
    public static int hintCount;
    public static Object[] optionItems;
    public static int state;
    public static int candidateFlags;
    public static int candidateGrid;
    public static int candidateTouch;
    public static int candidateSlot;
    public static int candidateInput;
    public static int candidateCount;
    public static int candidateType;
    public static int animTimer;
    public static int boardOffsetX;
    public static int currentSlot = -1;
    public static ImageSequence bg;
    public static Sprite effects;
    public static int[] vars;
    public static short[] fonts;
    public static char[] charCache;
    public static int[] charCacheX;
    public static short[] elements;
    public static ImageSequence[] objects;
    public static Object[] charWidth;
    public static Object[] objectsInfo;
    public static int flags;
    public static int prevKeyState;
    public static boolean needStateRestore;
    public static int iconIndex;
    public static byte[] saveData;
    public static long cleanRecordTime;
    public static int[] optionData;

    public static boolean tick() {
        if (vars == null) {
            return false;
        }
        // The flag stays set until setSelection succeeds, so the call is retried on every tick.
        if ((GameCanvas.flags & 0x40000) != 0
                && setSelection(currentSlot, 6)) {
            GameCanvas.flags &= ~0x40000;
        }
        vars[25]++;
        // Forces a garbage collection once every 3360 ticks.
        if (vars[25] % 3360 == 0) {
            Log.print(vars[25] + " GC");
            System.gc();
        }
        if ((vars[2] & 1) == 0) {
            return false;
        }
        processEvent();
        if ((vars[2] & 67108864) != 0) {

            if (!updateState()) {
                if (state == 31) {
                    state = 32;
                }else if(state==33){
                    // candidateSlot packs three fields: bits 8-15, bits 0-7, and bits 16-23, whose
                    // zero value gives true. For example 0x00010203 gives
                    // handleAction(candidateGrid, 2, 3, false).
                    handleAction(candidateGrid,candidateSlot >> 8 & 0xFF, candidateSlot & 0xFF, (candidateSlot >> 16 & 0xFF) == 0);
                }
            } else {

                reloadResources();
            }
            return false;
        }
        if ((vars[2] & 16777216) != 0) {
            enterState();
            return false;
        }
        if (vars[6] > 0) {
            vars[6]--;
            // When the countdown reaches zero, a pending theme request runs, and bit 16 turns into
            // a leave request.
            if (vars[6] <= 0) {
                vars[6] = 0;
                if ((vars[2] & 4194304) != 0) {
                    updateTheme();
                }
                if ((vars[2] & 16) != 0) {
                    vars[2] |= 2;
                }
            }
        }
        // paint() sets GameCanvas flag 8, so a mode change only happens after this screen has been
        // painted at least once.
        if ((GameCanvas.flags & 8) != 0
                && ((vars[2] & 6) != 0)) {
            GameCanvas.flags |= 6;
            // Clearing bit 0 deactivates the screen, so tick(), paint() and processEvent() return
            // early from here on.
            vars[2] &= -2;
            if ((vars[2] & 2) != 0 || vars[1] == -1) {
                // Leaving goes to vars[0] when bit 2 asked for it or vars[1] is -1; otherwise bit
                // 4 alone goes to vars[1].
                GameCanvas.nextMode = vars[0];
            } else {
                GameCanvas.nextMode = vars[1];
            }
            resetStatuses();
            unload();
            if (GameCanvas.nextMode == -1) {
                GameCanvas.flags |= 16;
                return true;
            }
        }
        return false;
    }

    public static void paint(Graphics g) {

        if (vars == null || (vars[2] & 1) == 0) {
            return;
        }

        GameCanvas.flags |= 8;
        setText(charCache, charCacheX);
        int bgColour = vars[7];
        int stepY = 2 + getGlyphHeight(vars[33]);
        g.setColor(bgColour);

        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if ((vars[2] & 0x200) == 0) {
            // Clears bit 32 after each paint unless bit 0x200 keeps it. processEvent() sets it
            // again together with bit 64.
            vars[2] &= -33;
        }
        // Skipping the arrows whenever vars[25] & 3 is non-zero means they are drawn on only one
        // tick in four, which makes them blink.
        if ((vars[2] & 0x20000) != 0
                && (vars[25] & 3) != 0) {
            if (vars[14] > 0) {
                // Calling drawChar with a null Graphics returns the glyph width, which is used
                // here to right-align the arrow.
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
                drawAligned(g, objects[3], (byte) 14);
            }
            drawStatusIcons(g, screenWidth, screenHeight, 0);
            if (vars[4] != -1) {
                // Shift binds looser than minus, so this is (46 - glyph height) / 2, which centres
                // the text vertically in a 46-pixel band.
                drawWrappedText(g, vars[4], screenWidth >> 1, 46 - getGlyphHeight(4) >> 1, 11, 0, 0, 4);
            }
        }
        if ((vars[2] & (33554432 + 67108864)) == 33554432) {
            drawScrollArrows(g, vars[28], vars[29], false);
        }
        if ((vars[2] & 8) != 0
                && bg != null) {
            if ((vars[2] & 128) != 0) {
                // Slides the background down 4 pixels per frame until it reaches vars[19].
                if (vars[9] < vars[19]) {
                    vars[9] += 4;
                }
                g.drawImage(bg.images[0], originX + (screenWidth - Media.getImageWidth(bg) >> 1) + 0, originY + vars[9] + 0, 20);
            } else {
                drawAligned(g, bg, (byte) 15);
            }
        }
        if ((vars[2] & 8192) != 0) {
            // Reads as (screenWidth - vars[17]) / 2, the x that centres a box of width vars[17].
            int w = screenWidth - vars[17] >> 1;
            int y = vars[16];
            int h = 4 + stepY;
            int start;
            if (vars[18] < vars[35]) {
                start = 0;
            } else {
                // This keeps the selection on the last visible row. For example vars[35] = 4 rows
                // and selection 6 gives start 3, showing rows 3 to 6.
                start = vars[18] - vars[35] + 1;
            }
            int i = start;
            int vis = 0;
            while (vis < vars[35] && i < fonts.length) {
                drawLabeledBox(g, fonts[i] & 255, w, y, vars[17], h, i == vars[18] ? vars[33] : 1, i == vars[18] ? 16777215 : 15592932, i == vars[18] ? 16729685 : 7274588, (vars[2] & 134217728) == 0 ? 0 : 2, 2);
                i++;
                vis++;
                y += h + vars[20];
            }
            // The arrows are shown only when not every entry fits, and are hidden one frame in 20.
            if (vars[35] != fonts.length && GameCanvas.tickCount % 20 != 0) {
                if (start > 0) {
                    drawChar(g, '\u00B2', 0, 52, 2, screenWidth);
                }
                if (vars[18] < fonts.length - 1) {
                    drawChar(g, '\u00B0', 0, y, 2, screenWidth);
                }
            }
            if ((vars[2] & 67108864) == 0) {
                drawSpriteFrame(g, w + 8, vars[16] + (vars[18] - start) * (h + vars[20]) + 0, 0, 0, true, 0, (byte[]) objectsInfo[0], (byte[]) charWidth[0], objects[0]);
            }
        } else if ((vars[2] & 16384) != 0) {
            int arrowWidth = drawChar(null, '\u00B1', 0, 0, 3, -1);
            int y = vars[16];
            int endY = drawWrappedText(g, vars[12], screenWidth >> 1, y, 11, screenWidth, 0, vars[33]);
            if ((vars[2] & 33554432) == 0) {
                int arrowY = endY + (stepY >> 1);
                // The left edge scales with width: 32 px at 240 wide, 23 px at 176 wide.
                int leftX = (screenWidth * 32) / 240;
                int rightX = (screenWidth - leftX - getLineWidth(vars[33], 2)) - (arrowWidth << 1);
                drawChar(g, '\u00B1', vars[18] == 0 ? leftX : rightX, arrowY, 3, -1);
                int leftArrowX = leftX + arrowWidth;
                int rightArrowX = rightX + arrowWidth;
                drawWrappedText(g, 1, leftArrowX, arrowY, 0, 0, 0, vars[33]);
                drawWrappedText(g, 2, rightArrowX, arrowY, 0, 0, 0, vars[33]);
            }
        } else if ((vars[2] & 65536) != 0) {
            vars[24] = drawWrappedText(g, vars[12], screenWidth >> 1, vars[16], 11, vars[17], vars[14], vars[33]);
        }
        if ((vars[2] & 2048) != 0) {
            paintScreen(g);
        }
        if ((vars[2] & 67108864) != 0) {
            paintPanel(g, GameCanvas.tickCount, 0, screenHeight - boardOffsetX - GameCanvas.offsetY);
            drawSideImage(g);
            boolean shown = false;
            if ((candidateFlags & 32) != 0) {
                // The candidate arrows are shown only for a non-sentinel slot with both low fields
                // set, once input has reached the last candidate.
                shown = candidateSlot != 16777216
                        && (candidateSlot & 255) != 0
                        && (candidateSlot >> 8 & 255) > 0
                        && candidateInput >= candidateCount - 1;
                if (shown) {
                    drawScrollArrows(g, 1, 2, false);
                }
            }
            setText(charCache, charCacheX);
            if ((candidateFlags & 32) != 0 && !shown) {
                drawScrollArrows(g, vars[28], -1, false);
            }
        }
        if ((vars[2] & 1048576) != 0) {
            vars[2] |= 2;
        }
    }

    // Stores the key for processEvent() to handle on the next tick
    public static void queueEvent(int key) {
        // Only one key is stored; a second key before the next tick replaces the first.
        flags |= 131072;
        prevKeyState = key;
    }

    public static void processEvent() {
        if (vars == null || (vars[2] & 1) == 0) {
            return;
        }
        if ((flags & 131072) == 0) {
            return;
        }
        // The pending bit is cleared before dispatch, so a queued key is handled once even when a
        // handler returns early.
        flags &= ~131072;
        if ((vars[2] & 67108864) != 0) {
            handleSoftKey(prevKeyState);
            return;
        }
        if ((vars[2] & 2097152) != 0
                && handleKey(prevKeyState)) {
            return;
        }
        if (prevKeyState == -6) {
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
        } else if (prevKeyState == -7
                && (vars[2] & 262144) == 0) {
            if ((vars[2] & 8192) != 0) {
                // Each menu entry packs the target mode in its high byte and the label id in its
                // low byte. For example 2307 (0x0903) means mode 9, label 3.
                vars[0] = fonts[vars[18]] >> 8;
                vars[2] |= 2;
            } else if ((vars[3] & 1) != 0) {
                vars[2] |= 2;
            } else if ((vars[2] & 49152) != 0) {
                if ((vars[2] & 33554432) != 0) {
                    vars[18] = 0;
                }
                selectItem();
            }
        } else if (prevKeyState == 8 || prevKeyState == 53) {
            if ((vars[2] & 8192) != 0) {
                vars[0] = fonts[vars[18]] >> 8;
                vars[2] |= 2;
            } else if ((vars[3] & 8) != 0) {
                vars[2] |= 2;
            }
        } else if (qualityLevel == 4) {
            if ((vars[2] & 32768) != 0) {
                vars[18]--;
                if (vars[18] < 0) {
                    // With bit 536870912 set the selection stops at the first item instead of
                    // wrapping to the last.
                    vars[18] = (vars[2] & 536870912) != 0 ? 0 : vars[13] - 1;
                }
            } else if ((vars[2] & 131072) != 0
                    && vars[14] > 0) {
                vars[14]--;
            }
        } else if (qualityLevel == 8) {
            if ((vars[2] & 32768) != 0) {
                vars[18]++;
                if (vars[18] >= vars[13]) {
                    // With bit 536870912 set the selection stops at the last item instead of
                    // wrapping to the first.
                    vars[18] = (vars[2] & 536870912) != 0 ? vars[13] - 1 : 0;
                }
            } else if ((vars[2] & 131072) != 0
                    && vars[14] < vars[13]) {
                vars[14]++;
            }
        } else if (qualityLevel == 16) {
            if ((vars[2] & 16384) != 0
                    && (vars[2] & 33554432) == 0) {
                vars[18] = 0;
            }
        } else if (qualityLevel == 32
                && (vars[2] & 16384) != 0
                && (vars[2] & 33554432) == 0) {
            vars[18] = 1;
        }
        // Sets bits 32 and 64 after any handled key so the next paint refreshes the affected
        // parts.
        vars[2] |= 96;
    }

    public static void initMenuItems() {
        vars[34] = 160;
        switch (GameCanvas.mode) {
            case 4:
                vars[13] = 4;
                if (hasSavedGame()) {
                    vars[13]++;
                }
                if ((saveData[0] & 128) != 0) {
                    vars[13]++;
                }
                // The array is sized from the same two conditions tested below. hasSavedGame() and
                // saveData[0] must not change in between, or the writes will miss the end of the
                // array or leave it short.
                fonts = new short[vars[13]];
                int i = 0;
                fonts[i++] = 2307;
                if (hasSavedGame()) {
                    fonts[i++] = 2564;
                }
                if ((saveData[0] & 128) != 0) {
                    fonts[i++] = 3845;
                }
                fonts[i++] = 1542;
                fonts[i++] = 7;
                fonts[i++] = 2056;
                break;
            case 6:
                fonts = new short[3];
                fonts[0] = 3075;
                fonts[1] = 3332;
                // -251 is a short, so >> 8 gives -1 and & 255 gives 5. Picking it sets next mode
                // -1, which makes tick() set GameCanvas flag 16 and return true.
                fonts[2] = -251;
                break;
            case 9:
                fonts = new short[4];
                fonts[0] = 1283;
                fonts[1] = 5;
                fonts[2] = 3588;
                fonts[3] = 2822;
                vars[20] = 7;
                vars[34] = 160;
                vars[19] = 24;
                break;
            case 11:
                fonts = new short[3];
                fonts[0] = 2819;
                fonts[1] = 2820;
                fonts[2] = 2821;
                break;
            case 14:
                // isHintAvailable() is called twice. Both calls must agree, or fonts[3] is written
                // out of bounds or left zero.
                fonts = new short[isHintAvailable() ? 4 : 3];
                fonts[0] = 3;
                fonts[1] = 260;
                fonts[2] = 517;
                if (isHintAvailable()) {
                    fonts[3] = 774;
                }
                break;
        }
    }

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
                    loadGame();
                    GameCanvas.flags |= 512;
                    vars[0] = 0;
                    vars[2] |= 2;
                } else {
                    vars[2] |= 4;
                }
                break;
        }
    }

    public static void updateTheme() {
        if (GameCanvas.mode == 15) {
            // The request bit is cleared first, so the dialog is shown only once per request.
            vars[2] &= ~4194304;
            int level = saveData[9] & 255;
            int theme;
            // The thresholds are checked from highest to lowest, so each level gets the first
            // range it reaches. Reordering them would change which dialog is shown.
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

    public static void enterState() {
        switch (GameCanvas.mode) {
            case 3:
                loadSlot(2, -1);
                loadSlot(16, -1);
                loadSlot(7, -1);
                vars[19] = -1;
                effects = new Sprite();
                bindSlot(effects, 7);
                effects.setAnimation(0);
                // Positions are held in fixed point with 8 fractional bits, so screenHeight << 8
                // starts the slide just below the screen.
                vars[9] = screenHeight << 8;
                vars[19] = (screenHeight - Media.getImageHeight(objects[2])) << 8;
                vars[10] = 3584;
                GameCanvas.flags |= 98304;
                break;
            case 5:
                loadSlot(5, -1);
                vars[32] = vars[12] = saveData[2];
                vars[18] = 0;
                if (saveData[19] == -1 || saveData[1] != 1) {
                    vars[10] = vars[11] = 0;
                } else {
                    // saveData[19] is a cell index on a grid five columns wide, split into row
                    // vars[11] and column vars[10]. For example 17 gives row 3, column 2;
                    // handleKey rebuilds it as vars[11] * 5 + vars[10].
                    vars[11] = saveData[19] / 5;
                    vars[10] = saveData[19] - vars[11] * 5;
                }
                break;
            case 9:
                loadSlot(17, -1);
                break;
            case 12:
                for (int i = 0; i < 4; i++) {
                    loadSlot(10 + i, -1);
                }
                int count = 2;
                count++;
                count++;
                // count ends at 4, matching the four entries written below; vars[13] then takes
                // that length.
                fonts = new short[count];
                int i = 0;
                fonts[i++] = 3;
                fonts[i++] = 4;
                fonts[i++] = 5;
                fonts[i++] = 6;
                vars[13] = fonts.length;
                break;
            case 13:
                fillPlaceholders(1, 0, 0, GameCanvas.midlet.getAppProperty("MIDlet-Version"));
                break;
            case 15:
                fillPlaceholders(1, 0, saveData[9] & 255, null);
                break;
        }
    }

    public static void resetStatuses() {
        if (GameCanvas.mode == 12) {
            for (int i = 0; i < 4; i++) {
                clearSlot(10 + i);
            }
        }
    }

    public static boolean handleKey(int key) {
        switch (GameCanvas.mode) {
            case 1:
                if (key == -7 || key == 8) {
                    Media.setSoundOn(false);
                    GameCanvas.scheduleUpdate(true);
                    vars[2] |= 2;
                } else if (key == -6) {
                    Media.setSoundOn(true);
                    clearSelection();
                    vars[2] |= 2;
                }
                break;
            case 3:
                // Keys are ignored until the slide in value vars[9] has reached vars[19] exactly.
                if (vars[9] == vars[19]) {
                    if (key == -6) {
                        vars[0] = 8;
                    }
                    vars[2] |= 2;
                }
                break;
            case 4:
                if (key == -7 || key == 8) {
                    // Low byte 7 is the entry with high byte 0. It sets GameCanvas flag 8192 and
                    // goes to mode 0 instead of using the packed mode.
                    if ((fonts[vars[18]] & 255) == 7) {
                        GameCanvas.flags |= 8192;
                        vars[0] = 0;
                        vars[2] |= 2;
                    } else {
                        vars[0] = fonts[vars[18]] >> 8;
                        vars[2] |= 2;
                    }
                }
                break;
            case 5:
                if (key == -7 || key == 8 || key == 53) {
                    if (vars[18] == 0) {
                        if (isMarked(vars[11] * 5 + vars[10], vars[12])) {
                            return true;
                        } else if (saveData[1] == 0 || saveData[1] == 1
                                && vars[12] == saveData[2] && vars[11] * 5 + vars[10] == saveData[19]) {
                            selectCard(vars[12], vars[11] * 5 + vars[10]);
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
                } else if (key == 49) {
                    if (vars[12] == 0) {
                        // vars[12] cycles through 0..3, or 0..2 when no hint is available;
                        // wrapping down from 0 lands on the top value.
                        vars[12] = (byte) (isHintAvailable() ? 3 : 2);
                    } else {
                        vars[12]--;
                    }
                    vars[2] |= 64;
                } else if (key == 51) {
                    vars[12]++;
                    if (vars[12] > 3 || !isHintAvailable() && vars[12] == 3) {
                        vars[12] = 0;
                    }
                    vars[2] |= 64;
                } else if (qualityLevel == 4) {
                    // Row 0 moving up goes to the second focus (vars[18] = 1); moving up again
                    // returns to the bottom row 3.
                    if (vars[18] == 1) {
                        vars[11] = 3;
                        vars[18] = 0;
                    } else if (vars[18] != 0 || vars[11] == 0) {
                        vars[18] = 1;
                    } else {
                        vars[11]--;
                    }
                    vars[2] |= 64;
                } else if (qualityLevel == 8) {
                    if (vars[18] == 1) {
                        vars[18] = 0;
                    } else if (vars[18] != 0 || vars[11] == 3) {
                        vars[11] = 0;
                        vars[18]++;
                    } else {
                        vars[11]++;
                    }
                    vars[2] |= 64;
                } else if (qualityLevel == 16) {
                    if (vars[18] == 0) {
                        if (vars[10] == 0) {
                            vars[10] = 4;
                        } else {
                            vars[10]--;
                        }
                    }
                    vars[2] |= 64;
                } else if (qualityLevel == 32) {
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
                if ((key == -7 || key == 8)
                        && (fonts[vars[18]] & 255) == 5) {
                    showDialog(60, false);
                    return true;
                }
                break;
            case 9:
                if (key == -7 || key == 8) {
                    vars[0] = fonts[vars[18]] >> 8;
                    if ((fonts[vars[18]] & 255) == 5) {
                        if (saveData[1] == 0) {
                            enterShop();
                            vars[2] |= 2;
                        } else {
                            showDialog(63, false);
                        }
                        return true;
                    } else if ((fonts[vars[18]] & 255) == 6) {
                        if (saveData[1] == 4 || saveData[1] == 0 || saveData[1] == 5) {
                            if (saveData[1] == 4 || saveData[1] == 5) {
                                vars[0] = 11;
                            } else {
                                endTurn(false);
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
                if (key == -7 || key == 8) {
                    if ((fonts[vars[18]] & 255) == 3) {
                        if ((saveData[0] & 4) == 0) {
                            showDialog(33, false);
                        } else {
                            endTurn(true);
                            vars[0] = 0;
                            vars[2] |= 2;
                        }
                        return true;
                    } else if ((fonts[vars[18]] & 255) == 4) {
                        if ((saveData[0] & 4) != 0) {
                            showDialog(32, false);
                        } else {
                            saveData[1] = 4;
                            saveData[6] = 0;
                            GameCanvas.flags |= 512;
                            vars[0] = 0;
                            vars[2] |= 2;
                        }
                        return true;
                    } else if ((fonts[vars[18]] & 255) == 5) {
                        showDialog(29, false);
                        return true;
                    }
                }
                break;
            case 12:
                if (key == -7 || key == 8 || key == 53) {
                    // Confirm saves; only qualityLevel 16 and 32 change the selected option, and
                    // any other key is left to processEvent().
                    saveGame();
                } else if (!(qualityLevel == 16 || qualityLevel == 32)) {
                    return false;
                } else {
                    switch (fonts[vars[18]] & 255) {
                        case 3:
                            if (!Media.toggleSound()) {
                                applyMenuSelection(4);
                            }
                            break;
                        case 4:
                            // XOR flips a single option bit in the save flags byte.
                            saveData[0] ^= 32;
                            break;
                        case 5:
                            saveData[0] ^= 64;
                            break;
                        case 6:
                            // The value steps by one, down for qualityLevel 16 and up otherwise,
                            // and is kept within 0..3.
                            saveData[10] = (byte) clamp(saveData[10] + (qualityLevel == 16 ? -1 : 1), 0, 3);
                            break;
                    }
                }
                break;
            case 14:
                if (key == -7 || key == 8) {
                    if (saveData[1] == 0) {
                        startMode(0 + vars[18]);
                        vars[2] |= 2;
                    } else {
                        showDialog(63, false);
                    }
                    return true;
                }
                break;
            case 15:
                if (key == -7 || key == 8 || key == 53 || key == -6) {
                    if ((vars[2] & 4194304) != 0) {
                        // This sets a one-tick countdown, so tick() runs updateTheme() on the next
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
}
