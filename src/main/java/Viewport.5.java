import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Viewport {
    private static final int SLOT_COUNT = 21;
    private static final int SPRITE_SLOT_STRIDE = 3;
    private static final int SPRITE_SLOT_IMAGE = 0;
    private static final int SPRITE_SLOT_BACK = 1;
    private static final int SPRITE_SLOT_FONT = 2;

    private static final int GS_BOOT = 0;
    private static final int GS_LOAD_PUZZLE = 1;
    private static final int GS_SOLVE = 2;
    private static final int GS_PLAY = 3;
    private static final int GS_MENU = 4;
    private static final int GS_EXIT = 5;
    private static final int GS_RETURN = 6;
    private static final int GS_DEAD = 7;
    private static final int GS_OVERLAY = 8;
    private static final int GS_GAME_OVER = 9;
    private static final int GS_GAME_OVER_WAIT = 10;
    private static final int GS_ERROR_OVERLAY = 11;
    private static final int GS_RETRY = 12;
    private static final int GS_PAUSE = 13;
    private static final int GS_REPEAT = 14;
    private static final int GS_TURN_TIMEOUT = 15;
    private static final int GS_TUTORIAL = 16;
    private static final int GS_TUTORIAL_PREP = 17;
    private static final int GS_MONTAGE = 18;

    private static final int DIFF_TUTORIAL = 1;
    private static final int DIFF_EASY = 2;
    private static final int DIFF_MEDIUM = 3;
    private static final int DIFF_HARD = 4;
    private static final int DIFF_SUPER = 5;

    private static final int SLOT_BOARD_BG = 1;
    private static final int SLOT_CURSOR = 10;

    private static final int INPUT_DELAY_FRAMES = 7;

    public static int screenWidth;
    public static int screenHeight;
    public static int viewFlags;
    public static int viewMode;
    public static byte colorDepth;
    public static int hintCount2 = 0;
    public static char[] digitBuffer;
    public static char[] textChars;
    public static int[] lineTable;
    public static int textIndex;
    public static int textLength;
    public static Font font;
    public static Object[] resourceCache;
    private static int[] scratchArray = null;
    public static int popupState;
    public static int popupArg;
    public static int cursorPacked;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static char[] nameChars;
    public static int[] nameOffsets;
    public static int activeFontIndex = -1;
    public static Sprite cursorSprite;
    public static short[] itemIds;
    public static char[] messageChars;
    public static int[] messageOffsets;
    public static int keyCount;
    public static short[] itemIcons;
    public static ImageSequence[] images;
    public static Object[] backImages;
    public static Object[] fontData;
    public static int gameState;
    public static int stateFlags;
    public static int inputDelay;
    public static int lastKey;
    public static int boardOffsetX;
    public static int boardOffsetY;
    public static int selectedCell;
    public static boolean dirty;
    public static int blinkPhase;
    public static int blinkTimer;
    public static int lineEnd;
    public static int hintCount;
    public static int columnIndex;
    public static int optionIndex;
    public static Sprite boardSprite;
    public static Sprite alertView;
    public static int[] cursorCols;
    public static int[] cellRows;
    public static byte[] cellFlags;
    public static byte[] cellValues;
    public static char[] renderChars;
    public static int[] glyphWidths;
    public static int repeatClicks;
    public static int difficulty;
    public static ImageSequence boardSprite2;
    public static byte[] saveData;

    /**
     * Slots load lazily. A slot whose image is already set is left untouched, so it must be
     * cleared before it can be reloaded with another palette. Each slot owns three itemIcons
     * entries (image, back, font); for example, slot 10 reads itemIcons[30] to [32]. An entry of
     * -1 leaves that part null.
     */
    public static void loadSlot(int slotId, int xorKey) {
        if (images[slotId] != null) {
            return;
        }

        short src = itemIcons[slotId * SPRITE_SLOT_STRIDE + SPRITE_SLOT_IMAGE];
        if (src != -1) {
            // With a palette id, the plain sprite is only a source. The recoloured copy is kept in
            // the slot and the source is released straight away.
            if (xorKey != -1) {
                ImageSequence image = loadSprite(src, 0);
                byte[] palette = loadPalette(xorKey);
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

        // The back and font parts load even when the image entry is -1.
        src = itemIcons[slotId * SPRITE_SLOT_STRIDE + SPRITE_SLOT_BACK];
        backImages[slotId] = (src == -1 ? null : loadTrimmedBytes(src));

        src = itemIcons[slotId * SPRITE_SLOT_STRIDE + SPRITE_SLOT_FONT];
        fontData[slotId] = (src == -1 ? null : loadBytes(src));
    }

    public static boolean clearAllSlots() {
        // Starts at 1, so slot 0 is never cleared here and survives releaseBoard. Always returns
        // true.
        int i = 1;

        while (i < SLOT_COUNT) {
            clearSlot(i++);
        }

        return true;
    }

    public static void clearSlot(int slotId) {
        // Only the image sequence is released explicitly; the byte arrays are dropped by nulling.
        if (images[slotId] != null) {
            GameUtil.releaseImageSequence(images[slotId]);
            images[slotId] = null;
        }

        backImages[slotId] = null;
        fontData[slotId] = null;
    }

    /**
     * The sprite takes references to the slot's image and arrays and restarts at state 0.
     */
    public static void bindSlot(Sprite sprite, int slotId) {
        sprite.imageSequence = images[slotId];
        sprite.frameData = ((byte[]) backImages[slotId]);
        sprite.animData = ((byte[]) fontData[slotId]);
        sprite.resetState(0);
    }

    public static void drawNumber(Graphics g, ImageSequence image, int number, int x, int y, int width, int height, int flip) {
        // digitBuffer must hold up to 10 chars, the digit count of the largest int.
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

        // Shift binds looser than subtraction, so this is (width - 20 * digitCount) / 2, with each
        // digit 20 px wide. For example, 305 in width 100 gives 3 digits and 60 px, so drawing
        // starts at x + 20.
        int baselineX = x + (width - 20 * digitCount >> 1);
        // Centres one 20-px row vertically; height 30 gives y + 5.
        int baselineY = y + (height - 20 >> 1);

        while (--digitCount >= 0) {
            // The source cell is picked by the digit char for the column and by flip for the row;
            // every cell is 20x20.
            GameUtil.drawFrame(g, image, baselineX, baselineY, 20, (digitBuffer[digitCount] - '1') * 20, flip * 20, 20, 20, 0);

            baselineX += 20;
        }
    }

    public static void allocBuffers() {
        // Two 81-cell boards, one per player, reached as saveData[3] * 81 + cell; cellFlags holds
        // a single 81-cell board. In cellValues the low 4 bits hold the digit (0 is empty), and
        // every write keeps the upper bits with & -16.
        cellValues = new byte[162];
        cellFlags = new byte[81];
    }

    public static void releaseBuffers() {
        cellValues = (null);
        cellFlags = (null);
        boardSprite2 = null;
    }

    public static void initBoard() {
        // Starts with 0x1 and 0x4 set; 0x1 makes resetRound clear colorDepth.
        stateFlags = 5;

        if ((saveData[0] & 0x40) != 0) {
            stateFlags |= 0x100000;
        }

        // The 0x2000 request is consumed here, so the scripted tutorial (0x10000) runs once per
        // request. It takes priority over 0x200, which becomes 0x800 only when saveData[0] has bit
        // 0x1 set.
        if ((GameCanvas.flags & 0x2000) != 0) {
            GameCanvas.flags &= ~0x2000;

            stateFlags |= 0x10000;
        } else if ((GameCanvas.flags & 0x200) != 0 && (saveData[0] & 1) != 0) {
            GameCanvas.flags &= ~0x200;

            stateFlags |= 0x800;
        }

        // Super falls back to hard (4) unless saveData[0] bit 0x4 allows it. This rewrites the
        // saved value.
        if (saveData[1] == DIFF_SUPER && (saveData[0] & 4) == 0) {
            saveData[1] = 4;
        }

        cursorCols = (new int[2]);
        cellRows = (new int[2]);
        boardSprite = (new Sprite());
        alertView = (new Sprite());
        itemIds = (new short[8]);

        refresh();

        // Read after refresh(). GS_BOOT makes the next updateGame call startGame.
        difficulty = saveData[1];
        gameState = GS_BOOT;
    }

    public static void releaseBoard() {
        cursorCols = (null);
        cellRows = (null);

        if (boardSprite != null) {
            boardSprite.release();
            boardSprite = (null);
        }

        if (alertView != null) {
            alertView.release();
            alertView = (null);
        }

        renderChars = (null);
        glyphWidths = (null);
        boardSprite2 = null;

        clearAllSlots();

        itemIds = (null);

        System.gc();
    }

    public static void startGame() {
        loadText(70);

        // renderChars and glyphWidths keep references to the text set loaded by loadText(70).
        renderChars = textChars;
        glyphWidths = lineTable;

        if ((stateFlags & 0x10000) != 0 || difficulty != DIFF_EASY) {
            // saveData[10] is clamped to 0..3, so only slots 10 to 13 serve as the cursor set.
            int themeLevel = boundValue(saveData[10], 0, 3);

            loadSlot(SLOT_CURSOR + themeLevel, -1);

            boardSprite2 = images[SLOT_CURSOR + themeLevel];
        } else {
            loadSlot(14, -1);
            loadSlot(15, -1);
            loadSlot(19, -1);
            loadSlot(20, -1);

            boardSprite2 = null;
        }

        if (difficulty == DIFF_EASY) {
            loadSlot(SLOT_BOARD_BG, 109);

        } else if (difficulty == DIFF_MEDIUM) {
            loadSlot(SLOT_BOARD_BG, 111);

        } else if (difficulty == DIFF_HARD) {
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
        bindSlot(alertView, 0);
        alertView.resetState(-1);

        // The board is 242 px wide and high and centred horizontally. On a 240-px screen this
        // gives (240 - 242) >> 1 = -1.
        boardOffsetX = (screenWidth - 242 >> 1);

        // If the board plus a 10-px margin below GameCanvas.offsetY does not fit, the board sits
        // at the top. Otherwise it is centred in the remaining height and 0x4000 is set. For
        // example, height 320 and offsetY 20 give (320 - 20 - 10 - 242) >> 1 = 24, plus 10 = 34.
        if (screenHeight < 10 + GameCanvas.offsetY + 242) {
            boardOffsetY = 0;
        } else {
            stateFlags |= 0x4000;
            boardOffsetY = (screenHeight - GameCanvas.offsetY - 10 - 242 >> 1) + 10;
        }
    }

    public static void resetRound() {
        if ((stateFlags & 1) != 0) {
            colorDepth = 0;
        }

        selectedCell = -1;
        blinkTimer = (blinkPhase = 0);

        optionIndex = (columnIndex = 0);
        // Clears 0x1, 0x2, 0x8000 and 0x20000. Any queued key press is dropped, and notes
        // permission (0x8000) is granted again below only for tutorial and super.
        stateFlags &= ~0x28003;

        hintCount = 0;
        lastKey = 0;

        if ((stateFlags & 0x10000) != 0) {
            // The scripted tutorial starts the cursor at the top-left cell. Normal play puts both
            // players' cursors on the centre cell (4, 4).
            cursorCols[0] = (cellRows[0] = (cursorCols[1] = cellRows[1] = 0));

            gameState = GS_MONTAGE;
            lineEnd = 8;
            GameCanvas.tickCount = 0;
        } else {
            cursorCols[0] = (cellRows[0] = (cursorCols[1] = cellRows[1] = 4));

            gameState = GS_PLAY;

            switch (difficulty) {
                default:
                    break;

                case DIFF_TUTORIAL: {
                    stateFlags |= 0x8000;
                    break;
                }
                case DIFF_EASY: {
                    if ((stateFlags & 0x800) == 0) {
                        showScreen(27);
                    }

                    gameState = GS_RETRY;
                    break;
                }
                case DIFF_MEDIUM: {
                    if ((stateFlags & 0x800) == 0 && saveData[22] == 0) {
                        showScreen(68);
                    }

                    gameState = GS_REPEAT;
                    break;
                }
                case DIFF_HARD: {
                    if ((stateFlags & 0x800) == 0) {
                        showScreen(28);
                    }
                    break;
                }
                case DIFF_SUPER: {
                    stateFlags |= 0x8000;
                    break;
                }
            }
        }

        // 0x800 suppresses the intro screens for this one round only.
        stateFlags &= ~0x800;

        playMessage(0);
    }

    public static void playMessage(int mode) {
        if ((stateFlags & 0x10000) != 0) {
            setSelection(2, 2);
        } else {
            // Passes 9 when saveData[2] is above 1, else 8.
            setSelection((saveData[2] > 1 ? 95 : 94) - 86, mode);
        }
    }

    public static boolean moveCursor() {

        int x = 0;
        int y = 0;


        // When both bits are held, left wins over right and down wins over up.
        if ((colorDepth & 32) != 0) {
            x = 1;
        }

        if ((colorDepth & 16) != 0) {
            x = -1;
        }

        if ((colorDepth & 4) != 0) {
            y = -1;
        }

        if ((colorDepth & 8) != 0) {
            y = 1;
        }

        // With no direction held, nothing changes and the caller gets false.
        if (x == 0 && y == 0) {
            return false;
        }

        // saveData[3] picks the active player's cursor, 0 or 1.
        x += cursorCols[saveData[3]];
        y += cellRows[saveData[3]];

        // Wrap around the 9x9 board edges.
        if (x >= 9 || x < 0) {
            // Steps are only ever ±1, so this wraps one past either edge: 9 becomes 0 and -1
            // becomes 8.
            x = 9 - GameUtil.absValue(x);
        }

        if (y >= 9 || y < 0) {
            y = 9 - GameUtil.absValue(y);
        }

        cursorCols[saveData[3]] = x;
        cellRows[saveData[3]] = y;
        // columnIndex and optionIndex restart countdowns that updateGame lowers by one per frame
        // down to 0. 0x40000 makes updateGame reposition the cursor sprite.
        columnIndex = 14;
        optionIndex = 42;
        stateFlags |= 0x40000;
        selectedCell = -1;
        dirty = false;
        return true;
    }

    // Stores a key press; it is handled by updateKey on the next update.
    public static void onKeyPressed(int key) {
        inputDelay = INPUT_DELAY_FRAMES;
        stateFlags |= 0x20000;
        lastKey = key;
    }

    public static void updateKey() {
        int cell = cellRows[saveData[3]] * 9 + cursorCols[saveData[3]];

        // With no fresh key, inputDelay counts the 7 frames after a press. Once it reaches 0, a
        // held direction moves the cursor every frame.
        if ((stateFlags & 0x20000) == 0) {

            --inputDelay;


            if (inputDelay <= 0) {
                inputDelay = 0;

                // Held direction keys keep moving the cursor.
                if (gameState == GS_PLAY && (colorDepth & 60) != 0) {
                    moveCursor();
                }
            }

            return;
        }

        stateFlags &= ~0x20000;

        if ((stateFlags & 0x20) != 0) {
            handleSoftKey(lastKey);

        } else if (gameState == GS_MONTAGE) {

            // In the tutorial, -6 skips to the end. Steps 7, 9, 11 and 12 wait for the player
            // here; the other steps are driven by updateGame.
            if (lastKey == -6) {
                hintCount = 20;
            } else if (hintCount == 7) {

                if (lastKey == 8 || lastKey == 53) {
                    selectCell(cellRows[0] * 9 + cursorCols[0], false);

                    ++hintCount;
                    stateFlags &= ~0x80000;
                    lineEnd = 8;
                }
            } else if (hintCount == 9) {
                // Step 9 accepts a digit only after the cell is selected, and the digit replaces
                // the cell's low 4 bits.
                if (selectedCell != -1 && lastKey >= 49 && lastKey <= 57) {
                    cell = cellRows[0] * 9 + cursorCols[0];

                    selectCell(-1, false);
                    cellValues[cell] &= -16;
                    cellValues[cell] = (byte) ((byte) (lastKey - 48) | (cellValues[cell] & -16));
                    blinkPhase = 0;
                    columnIndex = 14;
                    optionIndex = 42;
                    stateFlags |= 0x40000;

                    ++hintCount;
                    stateFlags &= ~0x80000;
                    lineEnd = 8;
                } else if (lastKey == 8 || lastKey == 53) {
                    selectCell((selectedCell == -1 ? cellRows[0] * 9 + cursorCols[0] : -1), false);
                }
            } else if (hintCount >= 11 && (lastKey == 8 || lastKey == 53 || lastKey == -7)) {
                if (hintCount == 11) {
                    selectCell(cellRows[0] * 9 + cursorCols[0], false);

                    ++hintCount;
                    stateFlags &= ~0x80000;
                } else {
                    // Step 12 erases the digit and sends the script back to step 7 to try again.
                    cell = cellRows[0] * 9 + cursorCols[0];

                    cellValues[cell] &= -16;
                    cellValues[cell] = (byte) (0 | (cellValues[cell] & -16));

                    selectCell(-1, false);

                    hintCount = 7;
                }

                lineEnd = 8;
            }
        } else if (gameState == GS_TURN_TIMEOUT) {
            if (lastKey == -6 || lastKey == -7) {
                gameState = GS_OVERLAY;
            }
        } else if (gameState == GS_TUTORIAL) {
            if (lastKey == -7) {
                gameState = GS_PAUSE;
            }
        } else if (gameState == GS_GAME_OVER) {
            if (hintCount == 2 && lastKey == -7) {
                gameState = GS_GAME_OVER_WAIT;
            }
        } else if (gameState == GS_MENU) {

            if (lastKey == -6) {
                stateFlags |= 4;
                gameState = GS_PLAY;
            } else if (lastKey >= 49 && lastKey <= 49 + keyCount) {

                switch (itemIds[lastKey - 49]) {
                    case 22: {
                        // Leaving directly is allowed only on hard or super with no filled cells;
                        // otherwise screen 79 is shown.
                        if (!((difficulty == DIFF_HARD || difficulty == DIFF_SUPER) && countFilledCells() == 0)) {
                            showScreen(79);
                        } else {
                            gameState = GS_EXIT;
                        }
                        break;
                    }
                    case 21: {
                        if (!GameUtil.toggleSound()) {
                            playMessage(4);
                        }
                        System.gc();
                        break;
                    }
                    case 18: {
                        setSelection(6, 0);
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
                        setSelection(6, 2);
                        showScreen(62);
                        break;
                    }
                    default:
                        break;
                }
            }
        } else if (gameState == GS_DEAD) {
            if (lastKey == -7) {
                if (difficulty == DIFF_MEDIUM) {
                    gameState = GS_LOAD_PUZZLE;
                } else {
                    gameState = GS_OVERLAY;
                }
            }
        } else if (gameState == GS_PLAY) {
            if (lastKey == -6) {
                // The menu cannot open while 0x100 or 0x400 is set.
                if ((stateFlags & 0x500) == 0) {
                    selectedCell = -1;
                    dirty = false;

                    stateFlags &= ~0x240000;
                    stateFlags |= 4;
                    gameState = GS_MENU;
                }
            } else if ((stateFlags & 0x400) == 0) {
                if (selectedCell == -1) {
                    if (lastKey == -7 || lastKey == 8 || lastKey == 53) {
                        // Selecting a locked or filled cell toggles 0x200000 instead of selecting
                        // it.
                        if ((difficulty != DIFF_HARD && (cellFlags[cell] & 16) != 0) ||
                                (difficulty == DIFF_EASY && (cellValues[saveData[3] * 9 * 9 + cell] & 15) != 0)
                                || (difficulty == DIFF_MEDIUM && (cellValues[cell] & 15) != 0)) {
                            stateFlags ^= 0x200000;
                        } else if ((cellFlags[cell] & 16) == 0 || difficulty == DIFF_HARD || ((difficulty == DIFF_TUTORIAL || difficulty == DIFF_MEDIUM)
                                && (cellValues[cell] & 15) == 0)) {
                            selectedCell = cell;
                            dirty = false;
                            columnIndex = 14;
                            optionIndex = 42;
                            stateFlags |= 0x40000;
                        }
                    } else if (lastKey == 48 && (stateFlags & 0x8000) != 0) {
                        stateFlags &= ~0x200000;
                        if ((cellValues[cell] & 15) == 0 && (cellFlags[cell] & 16) == 0) {
                            selectedCell = cell;
                            dirty = true;
                            columnIndex = 14;
                            optionIndex = 42;
                            stateFlags |= 0x40000;
                        }
                    } else {
                        stateFlags &= ~0x200000;
                        moveCursor();
                    }
                } else if (dirty) {
                    if ((stateFlags & 0x8000) != 0 && lastKey >= 49
                            && lastKey <= 57) {
                        // Digit d uses note bit 1 << (d - 1), and the note is toggled; digit 3,
                        // for example, tests value 4.
                        int notes = readNotes(selectedCell, saveData[3]);
                        writeNote(selectedCell, lastKey - 48, saveData[3], (notes & 1 << (lastKey - 49)) == 0);
                    } else {
                        moveCursor();
                        columnIndex = 14;
                        optionIndex = 42;
                        stateFlags |= 0x40000;
                        selectedCell = -1;
                        dirty = false;
                    }
                } else if ((cellValues[cell] & 15) == 0) {
                    if (lastKey >= 49 && lastKey <= 57) {
                        cellValues[saveData[3] * 9 * 9 + cell] &= -16;

                        cellValues[saveData[3] * 9 * 9 + cell] = (byte) ((byte) (lastKey - 48) | (cellValues[saveData[3] * 9 * 9 + cell] & -16));

                        if (difficulty == DIFF_EASY) {
                            writeNote(selectedCell, saveData[3], 0, true);

                        } else {
                            writeNote(selectedCell, 0, saveData[3], true);
                        }
                        blinkPhase = 0;
                        blinkTimer = 10;
                        // 0x40 runs a 10-frame blink, and 0x80 queues processMove for when the
                        // blink ends. Hard clears 0x40, so its move is processed on the next
                        // frame.
                        stateFlags |= 0xc0;

                        if (difficulty == DIFF_HARD) {
                            saveData[0] &= ~4;
                            cellFlags[cell] = (byte) (lastKey - 48 | 16);
                            stateFlags &= ~0x40;
                            // While 0x400 is set, board input and the menu key are ignored.
                            stateFlags |= 0x400;
                        } else if (difficulty == DIFF_MEDIUM || difficulty == DIFF_EASY) {
                            stateFlags |= 0x400;
                        }
                        columnIndex = 14;
                        optionIndex = 42;
                        stateFlags |= 0x40000;
                        selectedCell = -1;
                    } else {
                        moveCursor();
                        columnIndex = 14;
                        optionIndex = 42;
                        selectedCell = -1;
                    }
                } else {
                    // On easy a filled cell cannot be cleared; the key only reaches moveCursor.
                    if ((lastKey != -7 && lastKey != 8 && lastKey != 53) || difficulty == DIFF_EASY) {
                        moveCursor();
                    } else if ((cellFlags[cell] & 16) != 0 && difficulty == DIFF_HARD) {
                        // On hard, a placed digit is removed together with its lock, and
                        // saveData[0] bit 0x4 is cleared as on placement.
                        saveData[0] &= ~4;
                        cellValues[cell] = (cellFlags[cell] = 0);
                    } else {
                        cellValues[saveData[3] * 9 * 9 + cell] = 0;
                        writeNote(selectedCell, 0, saveData[3], true);
                    }
                    columnIndex = 14;
                    optionIndex = 42;
                    selectedCell = -1;
                }
            }
        } else if (gameState == GS_RETRY || gameState == GS_REPEAT) {
            if (lastKey == -7) {
                gameState = GS_PLAY;
            }
        }
    }

    public static boolean updateGame() {
        // The 0x40000 request stays pending until setSelection succeeds, so it is retried every
        // frame.
        if ((GameCanvas.flags & 0x40000) != 0
                && setSelection(activeFontIndex, 6)) {
            GameCanvas.flags &= ~0x40000;
        }

        if (--columnIndex < 0) {
            columnIndex = 0;
        }

        if (--optionIndex < 0) {
            optionIndex = 0;
        }

        updateKey();

        // The cursor is repositioned at most once per frame, however many moves set 0x40000.
        if ((stateFlags & 0x40000) != 0) {
            stateFlags &= ~0x40000;

            updateCursor(boardOffsetX, boardOffsetY);

            if (Sprite.isFinished(boardSprite) && boardSprite.getAnimIndex() == 32) {
                boardSprite.setAnimation(32);

                stateFlags &= ~0x10;
            }
        }

        if ((stateFlags & 0x20) != 0) {
            // While 0x20 is set, the board logic below is skipped. A true result from updateState
            // resets the game and returns true.
            if (updateState()) {
                resetGame();
                return true;
            }

            setText(renderChars, glyphWidths);

            if (popupState == 31) {
                popupState = 32;
            } else if (popupState == 33) {
                // cursorPacked holds three bytes. Bits 8-15 and 0-7 are passed as the two values,
                // and bits 16-23 being zero gives the flag; for example, 0x010203 gives 2, 3 and
                // false.
                handleMenuAction(popupArg, (cursorPacked >> 8 & 255), (cursorPacked & 255), ((cursorPacked >> 16 & 255)) == 0);
            }
            stateFlags |= 8;

            return false;
        }

        switch (gameState) {
            case GS_BOOT: {
                startGame();

                // The tutorial intro (screen 64) appears only on tutorial difficulty, outside the
                // scripted tutorial and 0x800. It also requires saveData[0] bit 0x8 to be unset
                // and readInt16(4) to be 0.
                if (((stateFlags & 0x10000) != 0
                        || (stateFlags & 0x800) != 0) || (difficulty != DIFF_TUTORIAL
                        || (saveData[0] & 8) != 0)
                        || readInt16(4) != 0) {
                    gameState = GS_LOAD_PUZZLE;
                } else {
                    showScreen(64);
                    gameState = GS_TUTORIAL_PREP;
                }
                return true;
            }
            case GS_LOAD_PUZZLE: {
                // If loadPuzzle fails, the solve step is skipped and the round starts at once.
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

                // Per-player clock: counts down on medium, up otherwise.
                if (difficulty != DIFF_HARD) {
                    // Each player's clock is an int at readInt32 offset 11 + 4 * player: 11 for
                    // player 0, 15 for player 1. On medium, reaching 0 saves with difficulty 0 and
                    // ends the game through GS_TUTORIAL.
                    int dur = readInt32(11 + 4 * saveData[3]);

                    if (difficulty == DIFF_MEDIUM) {
                        --dur;

                        if (dur <= 0) {
                            dur = 0;

                            saveData[1] = 0;
                            saveBoard();
                            setSelection(3, 0);
                            showScreen(69);
                            gameState = GS_TUTORIAL;
                        }
                    } else {
                        ++dur;
                    }

                    writeInt32(11 + 4 * saveData[3], dur);
                }

                if (difficulty == DIFF_EASY && (stateFlags & 0x200) != 0) {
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
                // repeatClicks is taken before the board is released, and the board is saved
                // before release.
                repeatClicks = getStepDelay(5);

                saveBoard();
                releaseBoard();

                GameCanvas.nextMode = repeatClicks;
                GameCanvas.flags |= 6;
                break;
            }
            case GS_RETURN: {
                saveBoard();
                releaseBoard();

                GameCanvas.flags |= 0x16;
                break;
            }
            case GS_DEAD:
            case GS_RETRY:
            case GS_REPEAT:
            case GS_TURN_TIMEOUT:
            case GS_TUTORIAL:
            case GS_TUTORIAL_PREP: {
                stateFlags |= 8;
                break;
            }
            case GS_OVERLAY: {
                releaseBoard();
                GameCanvas.nextMode = repeatClicks;
                GameCanvas.flags |= 6;
                break;
            }
            case GS_GAME_OVER: {
                // lineEnd counts frames. Step 0 waits for 0; step 1 copies the work board into the
                // state and waits 14 frames. Step 2 shows screen 65 for the tutorial only once,
                // guarded by 0x2000.
                --lineEnd;

                if (lineEnd < 0) {
                    lineEnd = 0;
                }

                if (hintCount == 0) {
                    if (lineEnd == 0) {
                        ++hintCount;
                    }
                } else if (hintCount == 1) {
                    ++hintCount;

                    copyWorkToState();
                    lineEnd = 14;
                } else if (lineEnd == 0 && difficulty == DIFF_TUTORIAL && (stateFlags & 0x10) != 0 && (stateFlags & 0x2000) == 0) {
                    stateFlags |= 0x2000;
                    showScreen(65);
                }
                break;
            }
            case GS_GAME_OVER_WAIT: {
                releaseBoard();
                GameCanvas.nextMode = repeatClicks;
                GameCanvas.flags |= 6;
                break;
            }
            case GS_ERROR_OVERLAY: {
                // Same countdown as game over: wait, fill and process one hint, wait 14 frames,
                // then return to play with hintCount reset.
                --lineEnd;

                if (lineEnd < 0) {
                    lineEnd = 0;
                }

                if (hintCount == 0) {
                    if (lineEnd == 0) {
                        ++hintCount;
                    }
                } else if (hintCount == 1) {
                    ++hintCount;

                    lineEnd = 14;

                    fillHint();
                    processMove();
                } else if (hintCount == 2 && lineEnd == 0) {
                    hintCount = 0;

                    gameState = GS_PLAY;
                }

                stateFlags |= 8;
                break;
            }
            case GS_PAUSE: {
                stateFlags &= ~0x10000;

                releaseBoard();

                // Always leaves to mode 4, and clears the tutorial flag so the tutorial does not
                // restart.
                GameCanvas.nextMode = 4;
                GameCanvas.flags |= 6;
                break;
            }
            case GS_MONTAGE: {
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
                if (GameCanvas.tickCount > lineEnd) {
                    // Cursor walks use lineEnd 2, one cell every 3 ticks; pauses use 8. Steps 7,
                    // 9, 11 and 12 are not handled here and wait for a key in updateKey.
                    GameCanvas.tickCount = 0;

                    // 0x400000 decides whether the tutorial ends by leaving (GS_PAUSE) or goes on
                    // to a real puzzle.
                    if (hintCount >= 20) {
                        if ((stateFlags & 0x400000) == 0) {
                            gameState = GS_PAUSE;
                        } else {
                            stateFlags &= ~0x10000;
                            gameState = GS_LOAD_PUZZLE;
                        }
                    } else {
                        switch (hintCount) {
                            case 0: {
                                showScreen(37);

                                ++hintCount;
                                break;
                            }
                            case 1: {
                                // Walks the cursor from (0, 0) right to column 2, then down to row
                                // 5.
                                lineEnd = 2;

                                if (cursorCols[0] != 2) {
                                    ++cursorCols[0];

                                } else if (cellRows[0] != 5) {
                                    ++cellRows[0];

                                } else {
                                    ++hintCount;
                                    lineEnd = 8;
                                }
                                break;
                            }
                            case 2: {
                                selectCell(cellRows[0] * 9 + cursorCols[0], true);

                                ++hintCount;
                                lineEnd = 8;
                                break;
                            }
                            case 3: {
                                lineEnd = 2;

                                // From (2, 5) right to column 6, then up to row 3.
                                if (cursorCols[0] != 6) {
                                    ++cursorCols[0];

                                } else if (cellRows[0] != 3) {
                                    --cellRows[0];

                                } else {
                                    selectCell(cellRows[0] * 9 + cursorCols[0], true);

                                    ++hintCount;
                                    lineEnd = 8;
                                }
                                break;
                            }
                            case 4: {
                                showScreen(38);
                                ++hintCount;
                                lineEnd = 8;
                                break;
                            }
                            case 5: {
                                lineEnd = 2;
                                // From (6, 3) left to column 4, then down to row 4, the centre.
                                if (cursorCols[0] != 4) {
                                    --cursorCols[0];
                                } else if (cellRows[0] != 4) {
                                    ++cellRows[0];
                                } else {
                                    selectCell(-1, false);
                                    ++hintCount;
                                    lineEnd = 8;
                                }
                                break;
                            }
                            case 6: {
                                showScreen(39);
                                ++hintCount;
                                lineEnd = 8;
                                // 0x80000 stays set while the script waits for the player;
                                // updateKey clears it when the step is done.
                                stateFlags |= 0x80000;
                                break;
                            }

                            case 8: {
                                showScreen(40);
                                ++hintCount;
                                stateFlags |= 0x80000;
                                break;
                            }
                            case 10: {
                                // A 9 in the cell completes the tutorial. saveData[0] bit 0x8 is
                                // set so GS_BOOT skips the intro later, and hintCount 20 ends the
                                // script.
                                if ((cellValues[cellRows[0] * 9 + cursorCols[0]] & 15) == 9) {
                                    showScreen(42);
                                    hintCount = 20;
                                    saveData[0] |= 8;
                                    lineEnd = 8;
                                    break;
                                }

                                showScreen(41);
                                ++hintCount;
                                lineEnd = 8;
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
}
