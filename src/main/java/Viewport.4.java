import javax.microedition.lcdui.Graphics;

public class Viewport
{
	/** 屏幕宽高 */
	public static int screenWidth, screenHeight;

    /** 坐标原点 */
    public static int    originX;
    public static int    originY;

    public static int stateFlags;
    public static int frameCounter;
    public static char[] textChars;
    public static ImageSequence[] extraImages;
    private static Object[] cache = null;
    public static int     dirtyFlags2;
    public static int    optionIndex;
    public static int panelWidth;
    public static int nextScreen;
    public static int animTimer;
    public static Sprite effects;
    public static int[] cellMasks;
    public static short[] menuItems;    // 菜单选项
    public static char[] cellChars;
    public static int[] cellTimes;
    public static short[] buttons;
    public static ImageSequence[] images;
    public static Object[] backImages;
    public static Object[] fontData;
    public static int     resetFlag;
    public static boolean    dirty;
    public static int     dataPtr;
    public static int clipRight;
    public static byte[] saveData;
    public static int hintCount;
    public static long elapsedMillis;
    public static int[] candidateGrid;

    public static boolean paintScreen(Graphics g)
    {
    	switch(GameCanvas.mode)
    	{
    	case 1:
    		drawWrappedText(g, cellMasks[12], screenWidth >> 1, screenHeight >> 1, 15, screenWidth, 0, cellMasks[33]);
    		break;
    		
    	case 3:
    		// cellMasks[9] is a fixed-point Y with 8 fraction bits, so >> 8 gives pixels. Each
    		// paint it drops by cellMasks[10] and stops at cellMasks[19]. The step then shrinks by
    		// 128 per frame, but never below 128 (half a pixel). For example, a step of 1024 moves
    		// 4 px, the next frame 3.5 px.
    		g.drawImage(images[2].images[0], originX + (screenWidth - GameUtil.getImageWidth(images[2]) >> 1), originY + (cellMasks[9] >> 8), 4 | 16);
    		cellMasks[9] -= cellMasks[10];
    		if(cellMasks[9] < cellMasks[19])
    			cellMasks[9] = cellMasks[19];
    		cellMasks[10] -= 128;
    		if(cellMasks[10] < 128)
    			cellMasks[10] = 128;
    		// The header and the animated sprite appear only once the sliding image has settled
    		// exactly on cellMasks[19]. The clamp above guarantees that equality is reached.
    		if(cellMasks[9] == cellMasks[19])
    		{
    			g.drawImage(images[16].images[0], originX + (screenWidth - GameUtil.getImageWidth(images[16]) >> 1), originY + 16, 4 | 16);
    			effects.drawSprite(g, screenWidth >> 1, screenHeight - 36);
    			effects.nextFrame();
    		}
    		break;
    		
    	case 4:
    		// Flag 2048 is cleared before it is acted on, so each time it is set the resume dialog
    		// is offered at most once.
    		if((GameCanvas.flags & 2048) != 0)
    		{
    			GameCanvas.flags &= -2049;
    			if(hasSavedGame())
    			{
    				showDialog(51, true);
    				setSelection(6, 0);
    			}
    		}
    		break;
    		
    	case 5:
    	{
    		cellMasks[32] = cellMasks[12];
    		cellMasks[20] = 8;
    		int top = 46;
    		int gridWidth = 202;
    		int cellHeight = 24;
    		drawStatusIcons(g, screenWidth, screenHeight, 16 | 1);
    		drawWrappedText(g, 4 + cellMasks[12], screenWidth >> 1, top - getGlyphHeight(4) >> 1, 11, 0, 0, 4);
    		// Shift binds looser than minus, so the whole free height is halved. Five rows are
    		// budgeted because the four card rows are followed by the button row. For example,
    		// with a height of 320, offsetY 0 and a gap of 8: 46 + ((320-46-120-32) >> 1) = 107.
    		int gridY = top + (screenHeight - top - GameCanvas.offsetY - cellHeight * 5 - cellMasks[20] * 4 >> 1);
    		// Five columns on a 42 px pitch, each 34 px wide plus a 1 px shadow line: 4*42 + 34 =
    		// 202.
    		int gridX = screenWidth - gridWidth >> 1;                  // 卡牌X
    		int cursorX = screenWidth - 200 >> 1;                      // 按钮X
    		int cursorY = gridY + (cellHeight + cellMasks[20]) * 4;    // 按钮Y
    		drawLabeledBox(g, 3, cursorX, cursorY, 200, cellHeight, cellMasks[18] == 1 ? 0 : 1, cellMasks[18] == 1 ? 16777215 : 15592932,
    				cellMasks[18] == 1 ? 16729685 : 7274588, 0, 3);

    		// first pass draws the cell boxes, second pass their numbers and marks
    		for(int pass = 0; pass < 2; pass++)
    		{
    			// index runs 0..19 row by row. It matches row*5+col, which handleAction uses to
    			// pick the card at cellMasks[11]*5 + cellMasks[10].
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
    						// cellMasks[18] == 0 means the grid has focus, and 1 means the button
    						// below it. The focused cell's position is kept in cursorX/cursorY for
    						// the pointer drawn after both passes.
    						if(cellMasks[18] == 0 && cellMasks[10] == col && cellMasks[11] == row)
    						{
    							fillColor = 16777215;
    							borderColor = 16729685;
    							if(cellMasks[18] == 0)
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
    						// drawRect with width 33 covers 34 pixels. The two extra lines below
    						// add a 1 px shadow on the right and bottom edges.
    						g.drawRect(cellX, originY + rowY, 33, cellHeight - 1);
    						g.drawLine(cellX + 34, originY + rowY + 1, cellX + 34, originY + rowY + cellHeight);
    						g.drawLine(cellX + 1, originY + rowY + cellHeight, cellX + 34 - 1, originY + rowY + cellHeight);
    					} else
    					{
    						int font;
    						if(cellMasks[18] == 0 && cellMasks[10] == col && cellMasks[11] == row)
    							font = 0;
    						else
    							font = 1;
    						// cellX includes originX, so it is taken back out. Positions are
    						// passed here without the origin, as for drawSpriteFrame below.
    						drawNumber(g, index + 1, cellX - originX + 1, rowY - 3 + 6, 0, false, 34, font);
    						int frame = -1;
    						int cell = cellIndex(cellMasks[12], index);
    						if(saveData[1] == 1 && saveData[19] == index && cellMasks[12] == saveData[2])
    						{
    							// The current card (state 1, same group, same index) blinks: its
    							// frame is hidden on one tick out of every 20.
    							frame = GameCanvas.tickCount % 20 != 0 ? 62 : -1;
    						} else
    						if(isBitSet(cell, 1, 2, 23))
    							frame = 60;
    						else
    						if(isBitSet(cell, 0, 2, 23))
    							frame = 58;
    						if(frame != -1)
    							drawSpriteFrame(g, gridX + col * 42 + 17, rowY + (cellHeight >> 1), frame, 0, true, 0, (byte[])(byte[])fontData[0], (byte[])(byte[])backImages[0], images[0]);
    					}
    					index++;
    				}
    				row++;
    				rowY += cellHeight + cellMasks[20];
    			}
    		}

    		// Bit 0x10 of saveData[0] marks the first visit. It is saved before the dialog opens,
    		// so that dialog is shown at most once.
    		if((saveData[0] & 0x10) == 0)
    		{
    			saveData[0] |= 0x10;
    			saveGame();
    			showDialog(36, false);
    		} else
    		if((GameCanvas.flags & 0x400) != 0)
    		{
    			GameCanvas.flags &= -1025;
    			showDialog(73, false);
    		} else
    		{
    			// Bit 2 makes this hint a one-time message. Here it is only set in memory, not
    			// saved.
    			if((saveData[0] & 2) == 0 && isHintAvailable())
    			{
    				saveData[0] |= 2;
    				setSelection(2, 2);
    				showDialog(43, false);
    			} else
    			if((cellMasks[2] & 0x4000000) == 0)
    				drawSpriteFrame(g, cursorX + 8, cursorY + 0, 0, 0, true, 0, (byte[])(byte[])fontData[0], (byte[])(byte[])backImages[0], images[0]);
    		}
    		break;
    	}
    		
    	case 9:
    	{
    		int left = screenWidth - cellMasks[17] >> 1;
    		int y = cellMasks[16];
    		int rowHeight = 4 + getGlyphHeight(cellMasks[33]) + 2;
    		for(int i = 0; i < menuItems.length; i++)
    		{
    			int frameX;
    			// The low byte of the item picks a 24 px column in images[17]. The selected row
    			// uses the second 24 px row of the sheet.
    			if((menuItems[i] & 255) == 3)
    				frameX = 0;
    			else if((menuItems[i] & 255) == 4)
    				frameX = 24;
    			else if((menuItems[i] & 255) == 5)
    				frameX = 48;
    			else
    				frameX = 72;
    			GameUtil.drawFrame(g, images[17], originX + left + 0, originY + y + 0, 20, frameX, cellMasks[18] == i ? 24 : 0, 24, 24, 0);
    			y += rowHeight + cellMasks[20];
    		}

    		if((cellMasks[2] & 0x4000000) == 0)
    			drawSpriteFrame(g, left + 8, cellMasks[16] + cellMasks[18] * (rowHeight + cellMasks[20]) + 0, 0, 0, true, 0, (byte[])(byte[])fontData[0], (byte[])(byte[])backImages[0], images[0]);
    		break;
    	}
    	
    	case 12:
    	{
			int offWidth = getLineWidth(cellMasks[33], 7);
			int onWidth = getLineWidth(cellMasks[33], 8);
			int rowHeight = Math.max(20, getGlyphHeight(cellMasks[33]));
			int y = 46 + (screenHeight - GameCanvas.offsetY - 46 - menuItems.length * rowHeight >> 1);
			int maxLen = 0;
			for(int i = 0; i < menuItems.length; i++) {
				int width = getLineWidth(cellMasks[33], menuItems[i]);
				if(width > maxLen) {
					maxLen = width;
				}
			}
			// Width of one row: the longest label, the wider of the two value texts (ids 7 and 8),
			// two arrow glyphs and 24 px of spacing. drawChar with null Graphics is used here only
			// for its returned width.
			int totalTxtWidth = maxLen + Math.max(offWidth, onWidth) + drawChar(null, '\u00b3', 0, 0, 3, -1) * 2 + 24;
			int left = screenWidth - totalTxtWidth >> 1;
			int textOffsetY = rowHeight - (-2 + getGlyphHeight(cellMasks[33])) >> 1;
			int i = 0;
			int valueIndex = 0;
			while(i < menuItems.length)
			{
				getLineWidth(cellMasks[33], menuItems[i]);
				int x = left;
				drawWrappedText(g, menuItems[i], x, y + textOffsetY, 0, 0, 0, cellMasks[33]);
				// Arrows are drawn only on the selected row. Other rows still advance valueX by
				// the same amount, so values line up.
				int valueX = drawChar(cellMasks[18] == i ? g : null, '\u00b3', x + (maxLen + 8), y + textOffsetY, 3, -1);
				valueX += 8;
				switch(menuItems[i])
				{
				case 3:
					valueIndex = !GameUtil.isSoundOn() ? 7 : 8;
					break;

				case 4:
					valueIndex = (saveData[0] & 0x20) != 0 ? 7 : 8;
					break;

				case 5:
					valueIndex = (saveData[0] & 0x40) != 0 ? 7 : 8;
					break;

				case 6:
					// The level value is clamped to 0..3 and selects images[10] to images[13].
					valueIndex = clamp(saveData[10], 0, 3);
					break;

				default:
					break;
				}
				if(menuItems[i] == 6)
				{
					drawImageCell(g, images[10 + valueIndex], 5, originX + valueX - 4, originY + y, 27, 27, 0);
					valueX += 23;
				} else
				{
					valueX = drawWrappedText(g, valueIndex, valueX, y + textOffsetY, 65536, 0, 0, cellMasks[33]);
				}
				valueX += 8;
				drawChar(cellMasks[18] == i ? g : null, '\u00b1', valueX, y + textOffsetY, 3, -1);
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
        int cell = cellIndex(group, index);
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
        if((flags & 2) == 0)
        {
        	// Shift binds looser than minus, so this centers the text. Flag bit 2 instead indents
        	// it by 32, and bit 1 adds arrows at both ends.
        	x += width - getLineWidth(font, textId) >> 1;
        } else
        {
            x += 32;
        }
        drawWrappedText(g, textId, x, y + textOffsetY, 0, 0, 0, font);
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
        // Four 3x3 corner pieces are taken from column 308 of images[1], at source Y 0, 3, 6 and
        // 9.
        GameUtil.drawFrame(g, images[1], x + 1, y + 1, 20, 308, 0, 3, 3, 0);
        GameUtil.drawFrame(g, images[1], ((x + width) - 3) - 1, y + 1, 20, 308, 3, 3, 3, 0);
        GameUtil.drawFrame(g, images[1], ((x + width) - 3) - 1, ((y + height) - 3) - 1, 20, 308, 6, 3, 3, 0);
        GameUtil.drawFrame(g, images[1], x + 1, ((y + height) - 3) - 1, 20, 308, 9, 3, 3, 0);
        if(ornate)
        {
            g.setColor(0xfc6604);
            // The orange lines stop 7 px short of each corner, where the 7x7 ornaments from
            // images[18] are placed.
            g.drawLine(x + 6, (y + 6) + 7, x + 6, ((y + height) - 6) - 7);
            g.drawLine(((x + width) - 6) - 1, (y + 6) + 7, ((x + width) - 6) - 1, ((y + height) - 6) - 7);
            g.drawLine((x + 6) + 7, y + 6, ((x + width) - 6) - 7, y + 6);
            g.drawLine((x + 6) + 7, ((y + height) - 6) - 1, ((x + width) - 6) - 7, ((y + height) - 6) - 1);
            GameUtil.drawFrame(g, images[18], x + 6, y + 6, 20, 0, 0, 7, 7, 0);
            GameUtil.drawFrame(g, images[18], ((x + width) - 7) - 6, y + 6, 20, 8, 0, 7, 7, 0);
            GameUtil.drawFrame(g, images[18], ((x + width) - 7) - 6, ((y + height) - 7) - 6, 20, 16, 0, 7, 7, 0);
            GameUtil.drawFrame(g, images[18], x + 6, ((y + height) - 7) - 6, 20, 24, 0, 7, 7, 0);
        }
    }

    public static void drawStatusIcons(Graphics g, int width, int height, int iconMask)
    {
        int imageWidth = GameUtil.getImageWidth(images[4]);
        int y = 0;
        // 22 strips of 2 px fill the 44 px band. The source row depends on cellMasks[32], and the
        // loop leaves y at 44 for the bottom line.
        for(; y < 44; y += 2)
            GameUtil.drawFrame(g, images[4], originX, originY + y, 20, 0, cellMasks[32] << 1, imageWidth, 2, 0);

        g.setColor(0);
        g.drawLine(originX, originY + 0, originX + screenWidth, originY + 0);
        g.drawRect(originX, originY + y, screenWidth - 1, 1);
        if(iconMask != 0)
        {
            for(int l = 0; l < 5; l++)
                if((iconMask & 1 << l) != 0)
                {
                    // Icon bits 0 and 1 sit at the left edge and bits 2 to 4 at the right. They
                    // bob outward by 4 px for 20 of every 40 ticks.
                    int shift = GameCanvas.tickCount % 40 > 20 ? 0 : 4;
                    GameUtil.drawFrame(g, images[5], l >= 2 ? (originX + screenWidth) - 18 + shift : originX - shift, originY, 20, 18 * l, 0, 18, 46, 0);
                }

        }
    }

    public static void drawScrollArrows(Graphics g, int rightText, int leftText, boolean iconsOnly)
    {
        if((GameCanvas.flags & 0x1000) != 0)
        {
            int barY = originY + screenHeight - 22;
            // Each half of the bar is tiled with whole 22 px tiles. For example, a width of 240
            // gives 5 tiles per side plus the centre piece.
            int tiles = (screenWidth >> 1) / 22;
            if(!iconsOnly)
            {
                for(int i = 0; i < tiles; i++)
                {
                    GameUtil.drawFrame(g, images[1], originX + i * 22, barY, 20, 88, 0, 22, 22, 0);
                    GameUtil.drawFrame(g, images[1], ((originX + screenWidth) - 22) - i * 22, barY, 20, 132, 0, 22, 22, 0);
                }

                GameUtil.drawFrame(g, images[1], originX + (screenWidth - 22 >> 1), barY, 20, 110, 0, 22, 22, 0);
            }
            if(leftText >= 0 && getLineLength(leftText) > 1)
            {
                GameUtil.drawFrame(g, images[1], originX, barY, 20, 198, 0, 13, 22, 0);
                if(!iconsOnly)
                    drawWrappedText(g, leftText, 17, (barY - originY) + 2, 0, 0, 0, 2);
                // 0x10000 and 0x8000 record whether a left or right label was shown on the last
                // paint. A label needs a length above 1 to count.
                GameCanvas.flags |= 0x10000;
            } else
            {
                GameCanvas.flags &= 0xfffeffff;
            }
			if(rightText >= 0 && getLineLength(rightText) > 1)
			{
				GameUtil.drawFrame(g, images[1], originX + screenWidth - 13, barY, 20, 220, 0, 13, 22, 0);
				if(!iconsOnly)
					drawWrappedText(g, rightText, (screenWidth - getLineWidth(0, rightText)) - 17, (barY - originY) + 2, 0, 0, 0, 2);
				GameCanvas.flags |= 0x8000;
			} else
			{
				GameCanvas.flags &= 0xffff7fff;
			}
        }
    }

    public static void drawHeader(Graphics g)
    {
        // Rounds the width down to whole 22 px tiles (240 gives 220). The end caps then cover both
        // edges.
        int i  = (screenWidth / 22) * 22;
        int i1 = 0;
        for(; i1 < i; i1 += 22)
            GameUtil.drawFrame(g, images[1], originX + i1, originY, 20, 22, 0, 22, 10, 0);

        GameUtil.drawFrame(g, images[1], originX, originY, 20, 0, 0, 22, 10, 0);
        GameUtil.drawFrame(g, images[1], (originX + screenWidth) - 22, originY, 20, 44, 0, 22, 10, 0);
        GameUtil.drawFrame(g, images[1], originX + (screenWidth - 55 >> 1), originY, 20, 242, 0, 55, 9, 0);
    }

    public static void showDialog(int dialogId, boolean flag)
    {
        loadSlot(8, -1);
        loadSlot(9, -1);
        // This bit hides the grid and menu pointers until reloadResources clears it.
        cellMasks[2] |= 0x4000000;
        openMessage(dialogId, -1, screenWidth, 0, 3, 0x20 | (flag ? 0x10 : 0x0));
        if(dialogId == 63)
            setSelection(6, 0);
    }

    public static void reloadResources()
    {
        clearSlot(8);
        clearSlot(9);
        refresh();
        setText(cellChars, cellTimes);
        cellMasks[2] &= 0xfbffffff;
        System.gc();
        cellMasks[2] |= 0x60;
        // Bit 4 of dirtyFlags2 wins over bit 8. Only when neither is set does the menu selection
        // reset.
        if((dirtyFlags2 & 4) != 0)
        {
            cellMasks[2] |= 2;
        } else
        if((dirtyFlags2 & 8) != 0)
        {
            cellMasks[2] |= 4;
        } else
        {
            applyMenuSelection(0);
        }
    }

    public static void handleAction(int dialogId, int selection, int extra, boolean flag)
    {
        switch(dialogId)
        {
        // Every confirmed dialog returns early with nextScreen 3. Declined ones fall through to
        // nextScreen 4.
        case 51: // '3'
            if(flag)
            {
                GameCanvas.flags |= 0x200;
                cellMasks[0] = 0;
                dirtyFlags2 |= 4;
                nextScreen = 3;
                return;
            }
            applyMenuSelection(0);
            break;

        case 58: // ':'
            if(flag)
            {
                dirtyFlags2 |= 4;
                nextScreen = 3;
                return;
            }
            break;

        case 81: // 'Q'
            if(flag)
            {
                advanceTimer();
                GameCanvas.flags |= 0x400;
                nextScreen = 3;
                return;
            }
            break;

        case 29: // '\035'
            if(flag)
            {
                // Clears the 162 bytes 43..204. Dialog 32 below clears only 81 bytes, 43..123.
                for(int l = 0; l < 162; l++)
                    saveData[43 + l] = 0;

                saveData[0] &= -5;
                saveData[19] = -1;
                nextScreen = 3;
                return;
            }
            break;

        case 32: // ' '
            if(flag)
            {
                for(int i1 = 0; i1 < 81; i1++)
                    saveData[43 + i1] = 0;

                saveData[1] = 4;
                saveData[6] = 0;
                GameCanvas.flags |= 0x200;
                cellMasks[0] = 0;
                dirtyFlags2 |= 4;
                nextScreen = 3;
                return;
            }
            break;

        case 60: // '<'
            if(flag)
            {
                resetBoard();
                saveGame();
                nextScreen = 3;
                return;
            }
            break;

        case 63: // '?'
            if(flag)
            {
                if(GameCanvas.mode == 14)
                {
                    saveData[1] = 0;
                    startMode(0 + cellMasks[18]);
                    dirtyFlags2 |= 4;
                    nextScreen = 3;
                } else
                if(GameCanvas.mode == 9)
                {
                    if((menuItems[cellMasks[18]] & 0xff) == 6)
                    {
                        if(saveData[1] == 4 || saveData[1] == 5)
                        {
                            cellMasks[0] = 11;
                        } else
                        {
                            endTurn(false);
                            cellMasks[0] = 0;
                        }
                    } else
                    if((menuItems[cellMasks[18]] & 0xff) == 5)
                    {
                        saveData[1] = 0;
                        enterShop();
                    }
                    dirtyFlags2 |= 4;
                    nextScreen = 3;
                } else
                if(GameCanvas.mode == 5)
                {
                    selectCard(cellMasks[12], cellMasks[11] * 5 + cellMasks[10]);
                    dirtyFlags2 |= 4;
                    nextScreen = 3;
                }
                return;
            }
            break;

        default:
            break;
        }
        nextScreen = 4;
    }

    public static void selectCard(int i, int j)
    {
        // Choosing the current card again only sets 0x200 and keeps its progress. The values are
        // cast to byte because saveData stores bytes.
        if(saveData[1] == 1 && saveData[2] == (byte)cellMasks[12] && saveData[19] == (byte)(cellMasks[11] * 5 + cellMasks[10]))
        {
            GameCanvas.flags |= 0x200;
            return;
        }
        saveData[0] &= -2;
        saveData[1] = 1;
        saveData[2] = (byte)i;
        saveData[3] = 0;
        saveData[6] = 0;
        saveData[19] = (byte)j;
        // The two 4-byte counters at offsets 11..14 and 15..18 are reset, just below the card
        // index at 19.
        writeInt32(11, 0);
        writeInt32(15, 0);
        clearNotes();
        saveGame();
    }

    public static void startMode(int i)
    {
        if(saveData[1] == 2)
        {
            GameCanvas.flags |= 0x200;
            return;
        }
        saveData[0] &= -2;
        saveData[1] = 2;
        saveData[2] = (byte)i;
        saveData[3] = 0;
        saveData[6] = 0;
        saveData[19] = (byte)randomRange(0, 39);
        writeInt32(11, 0);
        writeInt32(15, 0);
        clearNotes();
        saveGame();
    }

    public static void endTurn(boolean flag)
    {
        // Once in state 5, or when forced, the board is not wiped. Only flag 0x200 is raised.
        if(flag || saveData[1] == 5)
        {
            saveData[1] = 5;
            GameCanvas.flags |= 0x200;
            return;
        }
        for(int i = 0; i < 162; i++)
            saveData[43 + i] = 0;

        saveData[0] &= -2;
        saveData[1] = 4;
        saveData[6] = 0;
        saveData[19] = -1;
        saveData[3] = 0;
        saveData[0] &= -5;
        clearNotes();
        saveGame();
    }

    public static void enterShop()
    {
        if(saveData[1] == 3)
        {
            GameCanvas.flags |= 0x200;
            return;
        }
        saveData[0] &= -2;
        saveData[1] = 3;
        saveData[6] = 0;
        saveData[19] = -1;
        saveData[3] = 0;
        saveData[22] = -1;
        clearNotes();
        nextPhase();
        saveGame();
    }

    public static boolean loadImages()
    {
        buttons   = loadShortArray(98);
        images       = new ImageSequence[21];
        backImages     = new Object[21];
        fontData     = new Object[21];
        releaseImages();
        // Always true, because images was just assigned a new array and releaseImages only empties
        // its slots.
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
        if(backImages != null)
        {
            for(i = 0; i < backImages.length; i++)
                backImages[i] = null;
        }
        if(fontData != null)
        {
            for(i = 0; i < fontData.length; i++)
                fontData[i] = null;
        }
    }

    public static void unloadImages()
    {
        // Sequences are released through GameUtil before the arrays are dropped.
        releaseImages();
        images = null;
        backImages   = null;
        fontData   = null;
        buttons = null;
    }

    public static boolean initPanels()
    {
        for(int i = 0; i < 1; i++)
            loadSlot(i, -1);

        return true;
    }
}
