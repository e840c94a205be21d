/**
 * Static state for the board, the save record and the solver, shared by every method.
 */
public class Viewport
{
    public static int screenWidth;
    public static int screenHeight;
    public static int frameCounter;
    public static int animFrames;

    public static byte[] dataBytes; // 存档记录的缓冲区：8 字节头 + 388 字节数据
    public static AnimSprite effects;
    public static int[] cellMasks;
    public static char[] cellChars;
    public static int[] cellTimes;
    public static int gameState;
    public static int stateFlags;
    public static int inputDelay;
    public static int hintsLeft;
    public static int columnIndex;
    public static int optionIndex;
    public static AnimSprite boardSprite;
    public static AnimSprite alertView;

    /**
     * 每个分页的光标列
     */
    public static int[] cursorCols;
    /**
     * 每个分页的光标行
     */
    public static int[] cellRows;

    /**
     * 答案：低 4 位为各格子的正确数字
     */
    public static byte[] cellFlags;

    /**
     * 玩家填入的数字，每个分页 81 格，低 4 位为数字
     */
    public static byte[] cellValues;
    public static char[] renderChars_Width188;
    public static int fontWidth;
    public static int difficulty;

    /**
     * Byte 0 holds flags, 1 is nonzero while a game is in progress, 3 is the current page, 4-5 a
     * 16-bit counter, 22 the round, 23 onward a bit table, 205-387 notes.
     */
    public static byte[] saveData; // 388 字节的存档数据
    /**
     * High-water mark of currentDepth for one solve.
     */
    public static int maxDepth; //最深的求解深度
    public static int currentDepth; //当前递归深度
    public static long elapsedMillis;

    /**
     * 求解器数据：每格 11 个 int，0~8 为候选数字标记，9 为候选数量，10 为确定的数字
     */
    public static int[] candidateGrid;

    /**
     * 检查是否填满数独。
     * @return 已处理完成时返回 true
     */
    public static boolean checkBoardComplete()
    {
        //如果格子数字填满，else 返回 false;
        int base = saveData[3] * 81;
        // Mode 4 never completes here, so processMove always goes on to its conflict check.
        if (difficulty == 4) return false; //创作模式时，不处理是否盘面已填满

        int errcount = 0;
        for (int i = 0; i < 81; ++i)
        {
            int val = (cellValues[base + i] & 0xF);
            // An empty cell on the current page returns false at once; answers come from cellFlags
            // without a page offset, so both pages compare against one answer.
            if (val == 0)
                return false;
            if (  val != (cellFlags[i] & 0xF))
                ++errcount;
        }

        if (errcount == 0)
        {
            int newState;
            if (difficulty == 3)
            {
                fontWidth = getStepDelay(7);
                // Each page keeps its own 32-bit time at byte 11 + 4 × page; 25200 below is 7
                // hours in seconds.
                int timeTemp = readInt32(11 + 4 * saveData[3]);

                timeTemp = 7 * 60 * 60 - timeTemp; //让秒钟倒过来
                writeInt32(11 + 4 * saveData[3], timeTemp);
                // 0x500 is bits 8 and 10, the bits processMove sets on a wrong entry and clears on
                // a correct one.
                stateFlags &= ~0x500;

                if (nextPhase()) //所有关卡都已完成
                {
                    newState = 15;
                    showScreen(66);
                }
                else
                {
                    newState = 7;
                }
            }
            else
            {
                if (difficulty == 1)
                {
                    //记录每次通关的数独种类
                    if (isBitSet(cellIndex(saveData[2], saveData[19]), 0, 2, 23) == false)
                    {
                        setBit(cellIndex(saveData[2], saveData[19]), 0, 2, 23);

                        int sudokuTypeCount = readInt16(4);
                        sudokuTypeCount += 1;
                        writeInt16(4, (short)sudokuTypeCount);
                    }

                    int threshold = 0;
                    // Threshold by byte 2: 3 gives 70, 2 gives 40, 1 gives 25, anything else 15.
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

                    // Elapsed time is counted in units of 840. With byte 9 at 100, threshold 40
                    // and 8400 elapsed: 8400 / 840 = 10, earned = 100 + 80 - 20 = 160, stored (100
                    // + 160) / 2 = 130.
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

                fontWidth = getStepDelay(7);
                saveData[1] = 0; // end of game
                newState = 7;
            }

            saveBoard();
            // Selects 4 when byte 2 is 0 or 1, otherwise 5.
            setSelection(((saveData[2] <= 1) ? 90 : 91) - 86 , 0);
            gameState = newState;
        }
        else
        {
            // Mode 2 gives no feedback for a full but wrong board and lets processMove check the
            // move; other modes show screen 53 and return true, which ends processMove.
            if (difficulty == 2)
                return false;
            setSelection(3, 0);
            showScreen(53);
        }
        return true;
    }

    /**
     * Indexes cellValues without a page offset, so only page 0 is checked; a val of 0 also matches
     * every empty peer.
     */
    public static boolean isValidPlacement(int col, int row, int val)
    {
        for (int i = 0; i < 9; i++)
        {
            if (i != col && (cellValues[row * 9 + i] & 0xF) == val)
                return false;
            if (i != row && (cellValues[i * 9 + col] & 0xF) == val)
                return false;
        }

        // Rounds down to the box origin: col 7 gives 6.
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

        // Modes 1 and 5 get no per-move check.
        if (difficulty != 1 && difficulty != 5)
        {
            int index = cellRows[saveData[3]] * 9 + cursorCols[saveData[3]];

            // saveData[3] 存的是当前分页
            int val = (cellValues[saveData[3] * 81 + index] & 0xF);

            if (difficulty == 4) //创作模式时，只检查数字是否与行、列、宫冲突
            {
                if (!isValidPlacement(cursorCols[saveData[3]], cellRows[saveData[3]], val))
                {
                    boardSprite.setAnimation(82);
                    stateFlags |= (1 << 8);
                    stateFlags &= ~(1 << 4);
                }
                else
                    stateFlags &= ~(1 << 10);
            }
            else if (cellFlags[index] == val)
            {
                stateFlags &= ~(1 << 10);
                if (difficulty == 2)
                {
                    int position = (saveData[3] == 0) ? 15 : 11;
                    int leftErase = readInt32(position);

                    leftErase += 0;
                    if (leftErase < 0)
                        leftErase = 0;
                    writeInt32(position, leftErase);

                    // 把数字同步到另一个分页
                    int otherIndex = (saveData[3] == 0) ? 1 : 0;
                    // Keeps the high nibble of the other page's cell and replaces only the digit.
                    cellValues[otherIndex * 81 + index] &= 0xF0;
                    cellValues[otherIndex * 81 + index] |= val;

                    writeNote(index, saveData[3], 0, true);

                    stateFlags |= (1 << 9);
                }
            }
            else
            {
                boardSprite.setAnimation(82);
                if (difficulty == 3) alertView.setAnimation(90);
                stateFlags &= ~(1 << 4);
                stateFlags |= (1 << 8);
                GameScreen.refreshDirectGraphics();
            }
        }

        return false;
    }

    public static boolean nextPhase()
    {
        int SOLVE_SUDOKU_TYPE_COUNT = 4;
        // Byte 22 counts rounds; reaching 4 ends the game and returns true.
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
        // Byte 19 together with byte 2 selects the row of the completion table at byte 23.
        saveData[19] = (byte)randomRange(0, 39);
        return false;
    }

    public static int readNotes(int position, int tentative)
    {
        // Notes take 9 bits per cell and 729 bits (81 × 9) per page, starting at bit 1640 (byte
        // 205); two pages need 1458 bits and fit in the 183 bytes (1464 bits) that clearNotes
        // zeroes.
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
            // The limit is checked before the target bit is looked at, so with four notes set even
            // an already noted digit is refused when set is true; clearing is always allowed.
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
            // Digit 1 lands on the last bit of the cell's 9-bit field and digit 9 on the first.
            GameUtil.setBitPosition(startBit + (9 - digit));
            GameUtil.writeBits(set ? 1 : 0, 1);
        }
        return true;
    }

    public static int getStepDelay(int state)
    {
        int delay = 4;
        switch (state)
        {
            case 7:
            case 9:
                if (difficulty == 1)
                    delay = 5;
                break;
            default:
                break;
        }
        return delay;
    }

    public static void createSaveData()
    {
        // 396 bytes is the 8-byte header plus the 388-byte payload.
        openStore(396);
        saveData = new byte[388];
    }

    public static void releaseSaveData()
    {
        closeStore();
        saveData = null;
    }

    /**
     * 读取存档；头部或校验和不对时重置存档。
     */
    public static boolean loadSaveData()
    {
        // saveData must already be allocated by createSaveData; both failure paths reset it in
        // place.
        loadStore();
        GameUtil.setBitBuffer(dataBytes);
        GameUtil.setBitPosition(0);
        byte magic1 = (byte) GameUtil.readBits(8);
        byte magic2 = (byte) GameUtil.readBits(8);
        byte magic3 = (byte) GameUtil.readBits(8);
        byte reserved = (byte) GameUtil.readBits(8);
        // Java evaluates the left operand first, so the high 16 bits are read first, matching the
        // write order in storeSaveData.
        int checksum = (GameUtil.readBits(16) << 16) + GameUtil.readBits(16);
        boolean loaded;
        if (magic1 == 6 && magic2 == -110 && magic3 == 5)
        {
            // The checksum is taken over the stored bytes before they are copied, so a bad record
            // leaves saveData reset rather than half loaded.
            if (computeChecksum(8, 388) != checksum)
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
        loadStore();
        GameUtil.setBitBuffer(dataBytes);
        GameUtil.setBitPosition(64);
        for (int i = 0; i < 388; i++)
        {
            GameUtil.writeBits(saveData[i] & 0xff, 8);
        }
        // The payload is written into dataBytes before the checksum is computed and the header
        // goes last, so the checksum covers the new bytes.
        int checksum = computeChecksum(8, 388);
        GameUtil.setBitPosition(0);
        GameUtil.writeBits(6, 8);
        // Only the low 8 bits of -110 are written; loadSaveData compares after a byte cast, so
        // both sides agree.
        GameUtil.writeBits(-110, 8);
        GameUtil.writeBits(5, 8);
        GameUtil.writeBits(0, 8);
        GameUtil.writeBits(checksum >> 16, 16);
        GameUtil.writeBits(checksum & 0xffff, 16);
        writeStore();
    }

    // 小端序
    public static int readInt32(int position)
    {
        return ((saveData[position + 3] & 0xff) << 24) + ((saveData[position + 2] & 0xff) << 16)
                + ((saveData[position + 1] & 0xff) << 8) + (saveData[position] & 0xff);
    }

    public static int readInt16(int position)
    {
        // Little-endian and unsigned: bytes 0x34, 0x12 give 0x1234, range 0..65535.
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
        // Shift binds looser than minus, so the mask is 1 << (7 - bit % 8), most significant bit
        // first. Row 5, col 0, width 2 gives bit 10: byte offset + 1, mask 0x20.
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

    /**
     * Bytes 205..387 are the notes area, running to the end of saveData.
     */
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

    /**
     * After zeroing, byte 19 is -1, byte 9 starts at 100, and flags 0x20 and 0x40 of byte 0 are
     * set.
     */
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

    /**
     * Clears the completion table (20 bytes from 23, 80 rows of 2 bits), the in-progress byte,
     * bytes 7 and 8 and flags 0x01 and 0x80; the counter at byte 4 and the notes are kept.
     */
    public static void resetGame()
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
        // Dropping the reference lets the grid be collected; System.gc is only a request.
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
                // Bit 0x10 marks a given cell, which is left as is; other cells get the solved
                // digit only when one candidate is left.
                byte num = (byte)(originally_filled & 0x10);
                if (num == 0)
                {
                    // The buffer is walked row by row, while candidateGrid is indexed (row + col *
                    // 9), the same mapping loadPuzzle used, so each cell reads back its own slot.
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
    public static boolean loadPuzzle(byte[] buffer, int offset)
    {

        boolean good_data = true;

        int buffer_idx = offset;

        int idx = 0;
        int candidate_base = 0;
        maxDepth = 0;
        currentDepth = 0;
        elapsedMillis = 0;
        // 891 is 81 cells × 11 ints; the depth counters and timer restart for each new puzzle.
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

                // Stepping 99 per column (9 cells of 11 ints) and 11 per row keeps idx equal to
                // (row + col * 9) * 11, the same slot formula used for the count and value; row 2,
                // col 1 gives 121 both ways.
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
            // Depth 14 returns before it is recorded, so maxDepth never passes 13 and any call
            // reaching depth 14 gets -2.
            if (currentDepth >= 14)
            {
                result = -2;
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
                    // Only unsolved cells are narrowed; the three passes together cover every peer
                    // sharing a unit with the cell.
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
            // An unsolved cell always exists here: candidates is below 81 and isValidSolution has
            // ruled out cells with no candidates.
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
                // The breaks leave cx and cy on the found cell.
                if (pick == 1) break;
            }

            idx = (cx + cy * 9) * 11;

            for (i = 0; i < 11; ++i)
            {
                to_pick[i] = (int)candidateGrid[idx + i];
            }

            for (j = 0; j < 9; ++j)
            {
                // The whole grid is copied before each trial digit and copied back after a
                // failure, so eliminations made by deeper calls do not leak into the next trial.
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
                    // Only 0 ends the search; -1 and -2 both roll back and try the next digit, and
                    // if every digit fails the last child's code is returned. On success the
                    // solved grid stays in candidateGrid.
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
            // The count check below keeps a cell from dropping under one candidate in this pass.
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
                // Unlike the row and column passes there is no check that more than one candidate
                // remains, so this can drive the count to 0; isValidSolution then reports the grid
                // as contradictory.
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
        // Given cells count too, since loadPuzzle sets their count to 1.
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

        // 10 lies outside 1..9 and means no candidate.
        return 10;
    }


}
