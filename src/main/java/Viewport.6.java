import javax.microedition.lcdui.Graphics;

/** Sudoku board state: puzzle loading and saving, hints and board rendering. */
public class Viewport {
    public static final int STATE_COMPLETE = 7,
        STATE_DIALOG = 9,
        STATE_ERASE_ALL = 11,
        STATE_CONTINUE = 12,
        STATE_SELECT_LEVEL = 14,
        STATE_PUZZLE_GEN_SETUP = 15,
        STATE_ARCADE_TITLE = 16,
        STATE_GAME_OVER = 18,
        STATE_NOT_EXIST = 31,
        STATE_COPY_DONE = 34;

    /**
     * BOARD_TILE is the 27-px cell pitch, BOARD_BOX both the 81-cell count and the 81-px block
     * pitch, and BOARD_CELL the 243-px span of nine cells.
     */
    public static final int ZERO = 0,
        MAX_PUZZLES_PER_BOOK = 20,
        BOARD_BOX = 81,
        BOARD_CELL = 243,
        BOARD_TILE = 27;

    // ───── Mutable game state ─────
    public static int frameCounter;
    public static int panelY;
    public static int originX;
    public static int originY;
    public static int animFrames;
    public static int optionIndex;
    public static char[] digitBuffer;
    public static int pageScroll;
    private static int[] DAT = null;
    public static int dirtyFlags2;
    public static int cursorPacked;
    public static int boardOffsetX;
    public static int[] hintCells;
    public static ImageSequence[] images;
    public static Object[] layer;
    public static int gameState;
    /** Large bitmap of state and option flags */
    public static int stateFlags;
    public static int sideButtonId;
    public static int rightButtonId;
    public static int cursorCol;
    public static int cursorRow;
    public static int selectedCell;
    public static boolean dirty;
    public static int blinkCount;
    public static int hintCount;
    public static int currentDepth;
    public static Animation boardSprite;
    public static Animation alertView;
    public static int[] cursorCols;
    public static int[] cellRows;
    /** Solution digits in the low nibble; bit 0x10 marks a given cell */
    public static byte[] cellFlags;
    /** Entered digits, followed by a second 81-cell layer */
    public static byte[] cellValues;
    public static char[] progressRecords;
    public static int[] glyphWidths;
    public static int difficulty;
    public static ImageSequence boardSprite2;
    public static byte[] saveData;
    public static int puzzleLength;
    public static long elapsedMillis;
    public static int[] hintCells2;

    public static void render(Graphics g) {
        // Bit 4 requests one full black clear and is consumed here.
        if ((stateFlags & 4) != 0) {
            stateFlags &= -5;
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

        // Bit 32 is panel mode. It suppresses the per-state scroll arrows, and the panel code
        // below draws its own.
        if ((stateFlags & 32) != 0) {
            dirtyFlags2 |= 1;
        }

        if (gameState == 17) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if ((stateFlags & 32) == 0) {
                drawScrollArrows(g, -1, 0, false);
            }
        } else if (gameState == STATE_GAME_OVER) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawGameOver(g, cursorCol, cursorRow);
            drawCellOverlay(g, cursorCol, cursorRow);
            if ((stateFlags & 32) == 0) {
                // Game over shows arrow 3 for hintCount 8-9, arrow 4 from 11 up, and none for 10
                // or below 8.
                drawScrollArrows(g, hintCount >= 8 && hintCount <= 9 ? 3 : (hintCount >= 11 ? 4 : -1), 0, false);
            }
        } else if (gameState == STATE_SELECT_LEVEL) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawTimerScreen(g);
            if ((stateFlags & 32) == 0) {
                drawScrollArrows(g, 1, -1, false);
            }
        } else if (gameState == STATE_ARCADE_TITLE) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawBoard(g, cursorCol, cursorRow, -1, false);
            if ((stateFlags & 32) == 0) {
                drawScrollArrows(g, 1, -1, false);
            }
        } else if (gameState == STATE_CONTINUE) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawChoiceScreen(g);
            if ((stateFlags & 32) == 0) {
                drawScrollArrows(g, 1, -1, false);
            }
        } else if (gameState == STATE_DIALOG) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawBoard(g, cursorCol, cursorRow, -1, false);
            if ((stateFlags & 32) == 0) {
                drawScrollArrows(g, 1, -1, false);
            }
        } else if (gameState == STATE_ERASE_ALL) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawBoard(g, cursorCol, cursorRow, -1, false);
            if ((stateFlags & 32) == 0) {
                drawScrollArrows(g, -1, -1, false);
            }
        } else if (gameState == 3 && (stateFlags & 8) != 0) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawBoard(g, cursorCol, cursorRow, selectedCell, false);
            drawCellOverlay(g, cursorCol, cursorRow);
        } else if (gameState == 4 && (stateFlags & 8) != 0) {
            drawNumberMenu(g);
        } else if ((gameState == STATE_COMPLETE || gameState == STATE_PUZZLE_GEN_SETUP) && (stateFlags & 8) != 0) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawBoard(g, cursorCol, cursorRow, -1, true);
            drawHeader2(g);
            if ((stateFlags & 32) == 0) {
                drawScrollArrows(g, 1, -1, false);
            }
        }

        if ((stateFlags & 32) != 0) {
            paintPanel(g, GameCanvas.tickCount, 0, panelY - boardOffsetX - GameCanvas.offsetX);
            drawSideImage(g);
            // This condition and the one below are complementary, because a zero cursorPacked also
            // has a zero middle byte. Exactly one of the two arrow calls runs.
            if ((dirtyFlags2 & 32) != 0 && cursorPacked != 0 && cursorPacked != 16777216 && (cursorPacked >> 8 & 255) != 0) {
                drawScrollArrows(g, 1, 2, false);
            }

            setText(progressRecords, glyphWidths);
            if ((dirtyFlags2 & 32) == 0 || (cursorPacked >> 8 & 255) == 0 || cursorPacked == 16777216) {
                drawScrollArrows(g, 1, -1, false);
            }
        }

        if (boardSprite != null) {
            boardSprite.nextFrame();
        }

        if (alertView != null) {
            alertView.nextFrame();
        }

        // Bit 8 requests a redraw of states 3, 4, 7 and 15. Each render clears it and sets bit 16.
        stateFlags |= 16;
        stateFlags &= -9;
    }

    public static boolean hasHints() {
        return readInt16(4) >= 10;
    }

    public static int fileEnd(int slot, int index) {
        // Maps four slots of 20 puzzles to indices 0..79. For example, slot 2, index 5 gives 45.
        // Out-of-range inputs are clamped rather than rejected.
        return clamp(slot, 0, 3) * 20 + clamp(index, 0, 19);
    }

    public static void setPuzzleFlags() {
        for (int i = 0; i < MAX_PUZZLES_PER_BOOK; i++) {
            clearBit(fileEnd(saveData[2], i), 0, 2, 23);
            clearBit(fileEnd(saveData[2], i), 1, 2, 23);
        }
        // saveData[7] is the chapter. It alternates between 0 and 1, and the variant only advances
        // when the chapter wraps back to 0.
        if (saveData[7] < 1)
            saveData[7] += 1;
        else {
            saveData[7] = ZERO;
            // Advances the variant that loadPuzzle applies. Bits 4-5 (the two mirror flags) cycle
            // through 0..3 first. When they wrap, the low-nibble digit shift steps through 0..8.
            // That gives 36 combinations before the cycle repeats.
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
        saveData[1] = (byte)
            0;
        saveGame();
    }

    public static boolean loadPuzzle() {
        int i;
        byte mode = 0;
        if ((difficulty != 4 && difficulty != 5) || (stateFlags & 65536) != 0) {
            ByteCursor res;
            int problemIdx;
            if ((stateFlags & 65536) != 0) {
                res = GameUtil.openResource(116);
                problemIdx = 0;
            } else {
                res = GameUtil.openResource(112 + saveData[2]);
                problemIdx = saveData[19];
            }

            // The resource starts with a 4-byte little-endian length, followed by 81-byte puzzles.
            // Any trailing bytes short of a full puzzle are ignored.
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
                // Bit 2048 resumes a saved game, so it uses the chapter and variant stored at
                // saveData[20]/[21] instead of the current ones. For example, index 3 in chapter 1
                // selects puzzle 23.
                curchapter = (stateFlags & 2048) == 0 ? saveData[7] : saveData[20];
                problemIdx += 20 * curchapter;
            }
            // Clamps the index to the last puzzle in the resource.
            if (problemIdx >= numPuzzles)
                problemIdx = numPuzzles - 1;

            int s = BOARD_BOX * problemIdx;
            int cell;
            for (i = 0; i < BOARD_BOX; i++) {
                cell = data[s + i];
                if (cell != 0) {
                    // Bit 0x10 marks a given. Zero cells stay 0 and count as empty.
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
                        // Rotates each digit by cs while keeping it in 1..9. For example, cs=3 and
                        // digit 8 give (2+8)%9+1 = 2. A cs of 0 or 9 leaves digits unchanged.
                        cell = (cs - 1 + foc) % 9 + 1;
                        cellFlags[i] = (byte) (cell | 16);
                    }
                }
                if ((mode & 16) != 0) {
                    for (int row = 0; row < 9; row++) {
                        // Swaps columns c and 8-c for c in 0..3 within each row. Column 4 stays in
                        // place, so the row is mirrored left to right.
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
                        // Swaps rows r and 8-r for r in 0..3 within each column. Row 4 stays in
                        // place, so the grid is mirrored top to bottom.
                        for (int row = 0; row < 4; row++) {
                            cell = cellFlags[row * 9 + col];
                            cellFlags[row * 9 + col] = cellFlags[((9 - row) - 1)
                                * 9 + col];
                            cellFlags[((9 - row) - 1) * 9 + col] = (byte) cell;
                        }
                    }
                }
            }
            // Fresh puzzle: layer 0 starts as the givens only. The stored variant and chapter are
            // written back so a later resume rebuilds the same grid.
            if ((stateFlags & 2048) == 0) {
                if (difficulty == 3)
                    writeInt32(11, 25200);
                for (i = 0; i < BOARD_BOX; i++) {
                    cell = cellFlags[i] & 15;
                    cellValues[i] = (byte) cell;
                    if ((stateFlags & 65536) != 0) {
                        cellValues[BOARD_BOX + i] = ZERO;
                    } else if (difficulty == 2) {
                        cellValues[BOARD_BOX + i] = (byte) (cell);
                    }
                }
                saveData[21] = mode;
                saveData[20] = curchapter;
            } else {
                for (i = 0; i < BOARD_BOX; i++) {
                    cellValues[i] = saveData[43 + i];
                    if (difficulty == 2) {
                        cellValues[BOARD_BOX + i] = saveData[124 + i];
                    }
                }
            }
            saveData[0] = (byte) ((saveData[0]&0xff) | 1);
            return true;
        }
        // In modes 4 and 5 a resume restores the layout written by saveBoard. A nonzero byte at
        // 124+i becomes a given, otherwise the entered digit comes from 43+i.
        for (i = 0; i < BOARD_BOX; i++){
            if ((stateFlags & 2048) == 0) {
                cellFlags[i] = ZERO;
                cellValues[i] = ZERO;
            } else {
                int csp = saveData[124+i];
                if (csp != 0) {
                    cellFlags[i] = (byte) (csp | 16);
                } else {
                    csp = saveData[i+43] & 15;
                }
                cellValues[i] = (byte)(csp & 15);
            }
        }
        saveData[0] = (byte) ((saveData[0]&0xff) | 1);
        // Mode 4 returns false after this reset, mode 5 returns true.
        if (difficulty == 5) {
            return true;
        }
        return false;
    }

    public static int countFilledCells(){
        int i;
        int cnt = 0;
            // Counts only given cells, and only in modes 4 and 5. Every other mode returns 0.
            if (difficulty == 4 || difficulty == 5) {
                for (i = 0; i < BOARD_BOX; i++) {
                    byte foc = cellFlags[i];
                    if ((foc & 16) != 0 && (foc & 15) != 0)
                        cnt++;
                }
                if (cnt == 0) {
                    saveData[1] = (byte)
                        0;
                }
            }
        return cnt;
    }

    public static void saveBoard() {
        if ((stateFlags & 65536) != 0)
            return;
        if (!(difficulty == 4 || difficulty == 5)) {
            // The other modes save layer 0 to 43..123 and the second layer to 124..204.
            for (int i = 0; i < BOARD_BOX; i++) {
                int foc = cellValues[i]&15;
                saveData[43+i] = (byte) foc;
                foc = cellValues[i+BOARD_BOX]&15;
                saveData[124+i] = (byte) foc;
            }
        } else {
            if (countFilledCells() == 0){
                saveData[1] = (byte)
                    0;
            }
            else{
                // Saves givens and entries to two separate areas that exclude each other per cell.
                // Givens go to 124..204 and entries to 43..123, the layout the resume branch of
                // loadPuzzle expects.
                for (int i = 0; i < BOARD_BOX; i++) {
                    byte foc = cellFlags[i];
                    if ((foc & 16) == 0) {
                        saveData[43+i] = (byte) (cellValues[i]&15);
                        saveData[124+i] = (byte) ZERO;
                    } else {
                        saveData[124+i] = (byte) (foc&15);
                        saveData[43+i] = (byte) ZERO;
                    }
                }
            }
        }
        saveGame();
    }

    public static void clearBoard() {
        for (int i = 0; i < BOARD_BOX; i++) {
            cellFlags[i] = ZERO;
            cellValues[i] = ZERO;
            cellValues[BOARD_BOX + i] = ZERO;
        }
    }

    public static boolean verifyAndSolve() {
        if (!initSolver(cellFlags, 0)) {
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
        // Fewer than 18 givens is rejected before the solver runs.
        if (cnt < 18) {
            showScreen(STATE_NOT_EXIST);
            return false;
        } else if (!initSolver(cellFlags, 0)) {
            releaseSolver();
            return false;
        } else {
            elapsedMillis = System.currentTimeMillis();
            int bn = solveBacktrack();
            if (bn < 0) {
                releaseSolver();
                showScreen(STATE_NOT_EXIST);
                return false;
            } else {
                elapsedMillis = System.currentTimeMillis() - elapsedMillis;
                // Bit 4 of saveData[0] records that a solution was found.
                saveData[0] = (byte) ((saveData[0]&0xff) | 4);
                showScreen(STATE_COPY_DONE);
                return true;
            }
        }
    }

    /** Erases entered cells that don't match the solution */
    public static void revertWrongCells() {
        int saveBase = 0;
        int wrongCount = 0;
        // Empty entries also differ from the solution, and resetting them to 0 leaves them
        // unchanged.
        for (int i = 0; i < BOARD_BOX; i++) {
            if ((cellValues[saveBase + i] & 15)
                != (cellFlags[i] & 15)) {
                cellValues[saveBase + i] = 0;
                wrongCount++;
            }
        }
    }

    public static void copyWorkToState() {
        int base = 0;
        saveData[3] = 0;
        // Fills layer 0 with the full solution and makes it the displayed layer.
        for (int i = 0; i < BOARD_BOX; i++)
            cellValues[base + i] = (byte)
                (cellFlags[i] & 15);
    }

    public static void fillHint() {
        int i;

        int solvedVal;
        int srVal;
        int badCount = 0;
        int totalEmpty = 0;
        final int SAVE_BASE = 0;

        for (i = 0; i < BOARD_BOX; i++)
            if ((cellValues[SAVE_BASE + i] & 15) == 0)
                totalEmpty++;
            else if ((cellValues[SAVE_BASE + i] & 15)
                != (cellFlags[i] & 15))
                badCount++;

        if (badCount == 0 && totalEmpty == 0)
            return;

        // If any entry is wrong, all wrong entries are cleared and the cursor moves to the last of
        // them. Otherwise one empty cell gets its solution digit.
        if (badCount > 0) {
            for (i = 0; i < BOARD_BOX; i++) {
                solvedVal = cellFlags[i] & 15;
                srVal = cellValues[SAVE_BASE + i] & 15;
                if (srVal != 0
                    && srVal != solvedVal) {
                    cellValues[SAVE_BASE + i] = 0;
                    cellRows[saveData[3]] = i / 9;
                    cursorCols[saveData[3]] = i - cellRows[saveData[3]] * 9;
                }
            }
        } else {
            // pick a random non-given cell, preferring an empty one
            while (true) {
                // This loop always ends, because reaching it means badCount is 0 and at least one
                // cell is empty.
                i = randomRange(0, BOARD_BOX - 1);
                if ((cellFlags[i] & 16) == 0
                    && (totalEmpty == 0 || (cellValues[SAVE_BASE + i] & 15) == 0)) {
                    cellRows[saveData[3]] = i / 9;
                    cursorCols[saveData[3]] = i - cellRows[saveData[3]] * 9;
                    cellValues[SAVE_BASE + i] = (byte)
                        (cellFlags[i] & 15);
                    break;
                }
            }
        }

        if (difficulty == 1) {
            // Mode 1 adds 840 to the stored timer per hint. The clamp keeps an overflowing sum
            // from going negative.
            int timer = readInt32(11) + 840;
            if (timer < 0)
                timer = 0;
            writeInt32(11, timer);
        }
        // The hint counter stops at 3.
        if (saveData[6] < 3)
            saveData[6] += 1;

    }

    public static void drawBoard(
            Graphics canvas, int boardX, int boardY,
            int inputCol, boolean flag){

        int hintXStart = 0;
        int hintYStart = 0;
        int hintXEnd = 0;
        int hintYEnd = 0;
        boolean blink = false;
        // saveData[3] chooses which 81-cell layer of cellValues is drawn.
        int offset = saveData[3] * BOARD_BOX;
        ImageSequence img = boardSprite2;
        int focus = cellRows[saveData[3]] * 9
            + cursorCols[saveData[3]];
        int targetDigit = cellValues[offset + focus] & 15;
        int imageState = (stateFlags & 2097152) != 0 ?
            focus : inputCol;
        boardX += originX;
        boardY += originY;
        int c;
        if ((stateFlags & 2097152) != 0)
            c = 15592932;
        else if (!flag && imageState < 0)
            c = dirty ? 16776614 : 15592932;
        else
            c = 10855839;
        canvas.setColor(c);
        // Nine 27-px cells minus the last 1-px gap give the 242-px square.
        canvas.fillRect(
            boardX, boardY, 242, 242);

        if (!flag && imageState >=0){
            // highlight the selected row, column and block
            int selRow = imageState / 9;
            int selCol = (imageState - selRow * 9);
            hintXStart =  BOARD_TILE * selCol;
            hintYStart =  BOARD_TILE * selRow;
            canvas.setColor((stateFlags & 2097152) != 0 ? 11579568
                : dirty ? 16776614 : 15592932);

            canvas.fillRect(
                boardX, boardY + hintYStart, 242, BOARD_TILE - 1);

            canvas.fillRect(boardX + hintXStart, boardY,
                            BOARD_TILE - 1, 242);
            // Rounds the highlighted cell down to its block origin. For example, column 5 gives
            // 135, which becomes 81.
            hintXEnd = (hintXStart / BOARD_BOX) * BOARD_BOX;
            hintYEnd = (hintYStart / BOARD_BOX) * BOARD_BOX;
            canvas.fillRect(
                boardX + hintXEnd, boardY + hintYEnd, BOARD_BOX - 1, BOARD_BOX - 1);
        }
        canvas.setColor(12105912);
        // Thin lines fill the 1-px gap after every cell. The black pass below redraws every third
        // one as a block border.
        for (int z = BOARD_TILE; z < BOARD_CELL; z += BOARD_TILE) {
            canvas.drawLine(boardX, boardY + z - 1,
                    boardX + 242 - 1, boardY + z - 1);
            canvas.drawLine(boardX + z - 1, boardY,
                    boardX + z - 1, boardY + 242 - 1);
        }

        canvas.setColor(0);
        for (int z = BOARD_BOX; z < BOARD_CELL; z += BOARD_BOX) {
            canvas.drawLine(boardX, boardY + z - 1,
                    boardX + 242 - 1, boardY + z - 1);
            canvas.drawLine(boardX + z - 1, boardY,
                    boardX + z - 1, boardY + 242 - 1);
        }

        // Entered-digit animations advance on every second draw only.
        blinkCount++;
        if (blinkCount >= 2) {
            blink = true;
            blinkCount = 0;
        }

        int z = 0;
        int t = 0;
        for (int i = 0; i < BOARD_BOX; i++) {
            int value = cellValues[offset + i];
            if ((value & 15) != 0) {
                int frame;
                if ((cellFlags[i] & 16) != 0) {
                    if (!flag && (stateFlags & 1048576) != 0
                        && (value & 15) == targetDigit)
                        c = 16777215;
                    else if (!flag && (imageState < 0
                            || z == hintXStart
                            || t == hintYStart
                            || (z >= hintXEnd
                                && z - hintXEnd < BOARD_BOX
                                && t >= hintYEnd
                                && t - hintYEnd < BOARD_BOX)))
                        c = (stateFlags & 2097152) != 0 ? 10526880
                            : dirty ? 16776034 : 14474708;
                    else
                        c = (stateFlags & 2097152) != 0 ? 14474708
                            : 10526880;

                    canvas.setColor(c);
                    canvas.fillRect(
                        boardX + z, boardY + t,
                            BOARD_TILE - 1, BOARD_TILE - 1);
                    frame = 0;
                } else {
                    if (!flag
                        && (stateFlags & 1048576) != 0
                        && (value & 15) == targetDigit) {
                        canvas.setColor(16777215);
                        canvas.fillRect(
                            boardX + z, boardY + t, BOARD_TILE - 1,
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
                if (difficulty == 2){
                    img = readNotes(i, 0) == 0 ? images[14] :
                      images[15];
                }
                drawNumber(canvas, img, value & 15,
                        boardX + z, boardY + t, BOARD_TILE,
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
                            // Draws at most the four lowest set note bits, in the order top-left,
                            // top-right, bottom-right, bottom-left. Bit n selects the 8-px glyph
                            // at x=n*8 in images[6].
                            while (c < 4 && index < 9) {
                                if ((notes & (1 << index)) != 0) {
                                    offx = c == 0 || c == 3 ? 2 : 16;
                                    int offy = c < 2 ? 1 : 15;
                                    GameUtil.drawFrame(canvas,
                                    images[6], boardX + z + offx,
                                            boardY + t + offy,
                                            20, index * 8, 0, 8, 10, 0);
                                    c++;
                                }
                                index++;
                            }
                        }
                    }
                }
            }
            z += BOARD_TILE;
            // z and t are pixel offsets, so the row advances after nine cells.
            if (z >= BOARD_CELL) {
                z = 0;
                t += BOARD_TILE;
            }
        }

        if ((stateFlags & 16384) != 0)
            drawHeader(canvas);
    }

    public static void setSelection(int imageState, boolean flag) {
        selectedCell = imageState;
        int i;
        // The second layer acts as a mask here. A negative cell clears it.
        if (imageState < 0) {
            for (i = 0; i < BOARD_BOX; i++)
                cellValues[BOARD_BOX + i] = ZERO;
        } else {
            int row = imageState / 9;
            int col = imageState - row * 9;
            int x = (col / 3) * 3;
            int y = (row / 3) * 3;
            // true marks the selected cell's row, column and 3x3 block. false marks exactly the
            // cells outside all three. For example, cell 40 gives row 4, column 4 and the block at
            // 3..5.
            if (flag) {
                for (i = 0; i < 9; i++) {
                    cellValues[BOARD_BOX + i * 9 + col] = 1;
                    cellValues[BOARD_BOX + row * 9 + i] = 1;
                }
                // col and row are reused as loop variables. x and y already hold the block origin.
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
}
