import javax.microedition.lcdui.Graphics;

public class Viewport
{
	public static int screenWidth, screenHeight, originX, originY;
	public static int frameCounter, hintCount, hintCount2 = 0;
	public static char[] digitBuffer;
	public static char[] textChars;
	public static int animFrames;
	public static int clipRight;
	public static int nextScreen, boardOffsetX;
	public static Sprite effects;
	public static short[] menuItems;
	public static char[] cellChars;
	public static int[] cellTimes;
	public static int keyCount;
	public static ImageSequence[] images;
	public static int gameState, stateFlags, inputDelay, lastKey, cursorX;
	public static boolean dirty;
	public static int blinkPhase, blinkTimer, lineEnd, hintsLeft, columnIndex;
	public static Sprite boardSprite, alertView;
	public static int[] cursorCols, cellRows;
	public static byte[] cellFlags, cellValues;
	public static char[] renderChars;
	public static int[] glyphWidths;
	public static int fontWidth, difficulty;
	public static ImageSequence boardSprite2;
	public static byte[] saveData;
	public static int currentDepth;
	
	//draws the 9x9 board: shaded cells, 26px cells gridded by 1px lines, then the digits
	public static void drawBoard(Graphics g, int x, int y)
	{
		// Everything below works in board-local pixels, so the view origin is added once here.
		x += originX;
		y += originY;
		int i = 0, j = 0;
		g.setColor(15592932);
		// 9 cells at a 27 px stride give 243 px; the last 1 px grid line falls off the edge, so
		// the board is 242 px square.
		g.fillRect(x, y, 242, 242);
		g.setColor(11579568);
		for(int k = 0; k < 81; k++)
		{
			// Entries 81..161 of cellValues mark shaded cells; a value of zero leaves the cell in
			// the base colour.
			if(cellValues[81 + k] != 0)
			{
				g.fillRect(j + x, i + y, 26, 26);
			}
			j += 27;
			if(j >= 243)
			{
				j = 0;
				i += 27;
			}
		}	
		g.setColor(12105912);
		for(int l = 27; l < 243; l += 27)
		{
			g.drawLine(x, y + l - 1, (x + 242) - 1, y + l - 1);
			g.drawLine(x + l - 1, y, x + l - 1, (y + 242) - 1);
		}
		g.setColor(0);
		// A stride of 81 px (three cells) draws the darker box borders over the thin lines drawn
		// above.
		for(int i1 = 81; i1 < 243; i1 += 81)
		{
			g.drawLine(x, y + i1 - 1, (x + 242) - 1, y + i1 - 1);
			g.drawLine(x + i1 - 1, y, x + i1 - 1, (y + 242) - 1);
		}
		j = 0;
		i = 0;
		for(int j1 = 0; j1 < 81; j1++)
		{
			int k1 = cellValues[j1];
			// Only the low 4 bits hold the digit; 0 means an empty cell and nothing is drawn.
			k1 &= 0xf;
			if(k1 != 0)
			{
				int l1;
				// Cells with flag 0x10 get their own background and digit style 0; all other cells
				// use style 3.
				if((cellFlags[j1] & 0x10) != 0)
				{
					g.setColor(cellValues[81 + j1] != 0 ? 10526880 : 14474708);
					g.fillRect(x + j, y + i, 26, 26);
					l1 = 0;
				} else
				{
					l1 = 3;
				}
				drawCellDigit(g, boardSprite2, k1, x + j, y + i, 27, 27, l1);
			}
			j += 27;
			if(j >= 243)
			{
				j = 0;
				i += 27;
			}
		}

		if((stateFlags & 0x4000) != 0)
		{
			drawHeader(g);
		}
	}

	//picks the alertView animation that matches the selected cell's position on the board
	public static void updateCursor(int x, int y)
	{
		// saveData[3] is the current side (0 or 1) and picks which 81-cell layer of cellValues is
		// read; state 18 always uses layer 0.
		int i = gameState != 18 ? saveData[3] : 0;
		int j = x + cursorCols[i] * 27;
		int k = y + cellRows[i] * 27;
		int l = cellRows[i] * 9 + cursorCols[i];
		int i1 = cellValues[i * 81 + l] & 0xf;
		int j1;
		int k1;
		if((stateFlags & 0x10000) != 0)
		{
			j1 = k1 = (stateFlags & 0x80000) != 0 ? 1 : 0;
		} else
		{
			j1 = i1 != 0 && (cellFlags[l] & 0x10) == 0 ? 0 : 1;
			if(difficulty == 3 && i1 != 0)
			{
				j1 = 1;
			}
			k1 = difficulty != 4 && difficulty != 5 && difficulty != 1 ? 0 : 1;
		}
		if(difficulty == 5 || difficulty == 1)
		{
			readNotes(l, i);
		}
		
		if(j1 != 0 || k1 != 0)
		{
			int l1 = -1;
			if(j1 != 0)
			{
				// Row 8 and column 0 get their own animation, so the sprite for the bottom row or
				// left column differs from the others.
				l1 = cellRows[i] != 8 ? (cursorCols[i] != 0 ? 0 : 12) : (cursorCols[i] != 0 ? 4 : 8);
			} else
			if(k1 != 0 && (cellFlags[l] & 0x10) == 0)
			{
				l1 = cellRows[i] != 8 ? (cursorCols[i] != 0 ? 16 : 28) : (cursorCols[i] != 0 ? 20 : 24);
			}
			if(l1 != -1)
			{
				alertView.setAnimation(l1);
				// -17 clears flag 0x10.
				stateFlags &= -17;
			} else
			{
				alertView.resetState(-1);
			}
		}
	}

	//draws the sprites over the current cell, applies a finished clear animation,
	//then picks the soft key hint for drawScrollArrows and draws the timers
	public static void drawCellOverlay(Graphics g, int x, int y)
 	{
 		boolean flag = false;
 		boolean flag1 = false;
 		boolean flag2 = false;
 		int j = -1;
 		int k = gameState != 18 ? saveData[3] : 0;
 		int l = x + cursorCols[k] * 27;
 		int i1 = y + cellRows[k] * 27;
 		int j1 = cellRows[k] * 9 + cursorCols[k];
 		int k1 = cellValues[k * 81 + j1] & 0xf;
 		int l1 = 0;
 		if((stateFlags & 0x10000) != 0)
 		{
 			flag1 = flag2 = (stateFlags & 0x80000) != 0;
 			flag = true;
 		} else
 		{
 			switch(difficulty)
 			{
 			case 4:
 				flag2 = true;
 				flag1 = true;
 				flag = true;
 				break;
 			case 2:
 				flag1 = true;
 				flag = (GameCanvas.flags & 0x1000) == 0;
 				break;
 			case 3:
 				flag1 = true;
 				flag = (GameCanvas.flags & 0x1000) == 0;
 				break;
 			case 1:
 			case 5:
 				flag2 = true;
 				flag1 = true;
 				flag = true;
 				l1 = readNotes(j1, k);
 				break;
 			}
 		}
 		// Flag 0x100 means a clear animation is running; the cell is emptied only once boardSprite
 		// reports it finished.
 		if((stateFlags & 0x100) != 0)
 		{
 			if(Sprite.isFinished(boardSprite))
 			{
 				// -1281 clears flags 0x100 and 0x400 together.
 				stateFlags &= -1281;
 				cellValues[k * 81 + j1] = 0;
 				if(difficulty == 4)
 				{
 					cellFlags[j1] = 0;
 				}
 				boardSprite.setAnimation(32);
 				stateFlags &= -17;
 				if(difficulty == 2)
 				{
 					// The side's timer is a 4-byte value at save offset 11 + 4 * side, in ticks of
 					// 14 per second, so 420 adds 30 seconds.
 					int l2 = readInt32(11 + 4 * k);
 					l2 += 420;
 					if(l2 < 0)
 					{
 						l2 = 0;
 					}
 					writeInt32(11 + 4 * k, l2);
 					stateFlags |= 0x200;
 				} else
 				if(difficulty == 3)
 				{
 					int i2 = readInt32(11);
 					// 42 ticks is 3 seconds; the timer is clamped at zero rather than going
 					// negative.
 					i2 -= 42;
 					if(i2 < 0)
 					{
 						i2 = 0;
 					}
 					writeInt32(11, i2);
 					stateFlags &= -1025;
 				}
 			}
 			boardSprite.drawSprite(g, l + 13, i1 + 13);
 			if(alertView.getAnimIndex() != -1)
 			{
 				alertView.drawSprite(g, l + 13, i1 + 13);
 			}
 		} else
 		{
 			boardSprite.drawSprite(g, l + 13, i1 + 13);
 			if(columnIndex > 0 && alertView.getAnimIndex() != -1)
 			{
 				alertView.drawSprite(g, l + 13, i1 + 13);
 			}
 			if(flag1 || flag2)
 			{
 				// j picks the soft key hint: 3 over an empty or editable cell, 4 over a filled
 				// cell without flag 0x10; -1 shows none.
 				if(k1 == 0 && (l1 == 0 && !dirty || dirty) || difficulty != 4 && k1 == 0 || difficulty == 2 && k1 != 0)
 				{
 					if(flag)
 					{
 						j = 3;
 					}
 				} else
 				if(flag2 && (cellFlags[j1] & 0x10) == 0 && flag)
 				{
 					j = 4;
 				}
 			}
 		}
 		// While a screen is shown (0x20) or flag 0x10000 is set, no hints or timers are drawn over
 		// it.
 		if((stateFlags & 0x20) != 0 || (stateFlags & 0x10000) != 0)
 		{
 			return;
 		}
 		drawScrollArrows(g, j, 2, false);
 		if(difficulty == 3)
 		{
 			int j2;
 			int k2;
 			if((GameCanvas.flags & 0x1000) != 0)
 			{
 				j2 = screenWidth - 60;
 				k2 = screenHeight - 22 + 2;
 			} else
 			{
 				j2 = screenWidth - 60;
 				k2 = 2;
 			}
 			drawTimeText(g, j2, k2, readInt32(11 + 4 * k), 2);
 		} else
 		if(difficulty == 2)
 		{
 			if((stateFlags & 0x4000) != 0)
 			{
 				drawTimeText(g, 2, 2, readInt32(11), -1);
 				drawTimeText(g, screenWidth - 42 - 2, 2, readInt32(15), -2);
 			}
 		}
 	}

	//draws the in-game menu: title, text, the numbered items (with the sound state
	//beside item 21) and, outside mode 4, the elapsed time at the bottom
	public static void drawNumberMenu(Graphics g)
 	{
 		int i = screenWidth;
 		int j = (screenHeight - GameCanvas.offsetY) - ((stateFlags & 0x4000) != 0 ? 10 : 0);
 		int k = getGlyphHeight(0);
 		int k2 = drawChar(null, '0', 0, 0, 4, -1);
 		int l = (screenWidth - i) >> 1;
 		int i1 = (stateFlags & 0x4000) != 0 ? 10 : 0;
 		drawFrame(g, l, i1, i, j, 15592932, true);
 		i1 += 7;
 		g.setColor(0);
 		int j1 = drawWrappedText(g, 2, screenWidth >> 1, i1, 65035, 0, 0, 4);
 		j1 = drawWrappedText(g, 8, screenWidth >> 1, j1, 64779, 0x1020000 | i - 12, 0, 3);
 		j1 += 5;
 		keyCount = 0;
 		// At most five entries are added, so menuItems needs room for at least five.
 		if((difficulty == 1 && saveData[2] < 3) || difficulty == 5)
 		{
 			menuItems[keyCount++] = 18;
 		}
 		if(difficulty == 4)
 		{
 			menuItems[keyCount++] = 20;
 			menuItems[keyCount++] = 4;
 		}
 		if(difficulty == 1 || difficulty == 2 || difficulty == 5)
 		{
 			menuItems[keyCount++] = 19;
 		}
 		menuItems[keyCount++] = 21;
 		menuItems[keyCount++] = 22;
 		menuItems[keyCount++] = 23;
 		// Half of the leftover height goes above the list, which centres the items between the
 		// text and the time line.
 		int k1 = (j - getGlyphHeight(4) - j1 - (k + 2) * keyCount) >> 1;
 		j1 += k1;
 		k1 = 0;
 		while(k1 < keyCount)
 		{
 			drawNumber(g, k1 + 1, (l + 8) + 8, j1, 0, false, -1, 3);
 			int j2 = (l + 8) + 8 + 10;
 			g.setColor(0);
 			g.drawLine(originX + j2, originY + j1 + (k >> 1), originX + j2 + 4, originY + j1 + (k >> 1));
 			j2 += 8;
 			if(menuItems[k1] == 21)
 			{
 				// Item 21 also shows the sound state, text 25 when on and 24 when off.
 				drawWrappedText(g, GameUtil.isSoundOn() ? 25 : 24, (j2 + getLineWidth(0, menuItems[k1])) + 32, j1, 0, 0, 0, 3);
 			}
 			j1 = drawWrappedText(g, menuItems[k1], j2, j1, 65280, 0, 0, 0);
 			k1++;
 		}
 		k1 = (stateFlags & 0x4000) != 0 ? 10 : 0;
 		if(difficulty != 4)
 		{
 			l = (((k1 + j) - getGlyphHeight(4)) - 6) - 1;
 			j1 = drawWrappedText(g, 26, i - getLineWidth(0, 26) - k2 * 5 - 32, l, 65536, 0, 0, 0);
 			drawTimeText(g, j1, l, readInt32(11 + 4 * saveData[3]), 4);
 		}
 		if((stateFlags & 0x20) == 0)
 		{
 			drawScrollArrows(g, -1, 5, false);
 		}
 		if((stateFlags & 0x4000) != 0)
 		{
 			drawHeader(g);
 		}
 	}

	//shows whose turn it is, then both players' time boxes, the current player's first
	public static void drawChoiceScreen(Graphics g)
 	{
 		// i is the side not to move; the current side's box is drawn first.
 		int i = saveData[3] == 0 ? 1 : 0;
 		int j = 242;
 		int k = screenHeight - GameCanvas.offsetY;
 		int l = getGlyphHeight(4);
 		int i1 = drawInfoBox(null, 0, 0, readInt32(11 + 4 * saveData[3]), 12 + saveData[3], 0);
 		int j1 = drawInfoBox(null, 0, 0, readInt32(11 + 4 * i), 12 + i, 0);
 		int k1 = (screenWidth - j) >> 1;
 		int l1 = 0;
 		drawFrame(g, k1, l1, j, k, 15592932, true);
 		// Box sizes come packed as height << 16 | width, so >> 16 takes the height and & 0xffff
 		// the width.
 		int j2 = l1 + ((k - (2 * l + 16 + (i1 >> 16) + 24 + (j1 >> 16))) >> 1);
 		j2 = drawWrappedText(g, 14, screenWidth >> 1, j2, 11, 0, 0, 4);
 		int i2 = drawWrappedText(g, 15, (k1 + ((j - (getLineWidth(0, 15) + drawNumber(null, saveData[3] + 1, 0, 0, 0, false, -1, 4))) >> 1)), j2, 65536, 0, 0, 4);
 		drawNumber(g, saveData[3] + 1, i2, j2, 0, false, -1, 4);
 		j2 += l + 16;
 		k1 = i1 & 0xffff;
 		i2 = (screenWidth - k1) >> 1;
 		l1 = j2;
 		// Side 0 always uses colour 7628735 and side 1 colour 13130092, whichever box is drawn
 		// first.
 		drawInfoBox(g, i2, l1, readInt32(11 + 4 * saveData[3]), 12 + saveData[3], saveData[3] != 0 ? 13130092 : 7628735);
 		k1 = i1 >> 16;
 		l1 += k1 + 24;
 		k1 = j1 & 0xffff;
 		i2 = (screenWidth - k1) >> 1;
 		drawInfoBox(g, i2, l1, readInt32(11 + 4 * i), 12 + i, i == 0 ? 7628735 : 13130092);
 	}

	//draws a centered panel with text 27 and a number, then text 28 and the text chosen by saveData[2]
	public static void drawTimerScreen(Graphics g)
 	{
 		int i = (screenHeight - GameCanvas.offsetY) - ((stateFlags & 0x4000) != 0 ? 10 : 0);
 		int j = getGlyphHeight(4);
 		int k = (screenWidth - 242) >> 1;
 		int l = (screenHeight - GameCanvas.offsetY - i) >> 1;
 		drawFrame(g, k, l, 242, i, 15592932, true);
 		int i1 = l + ((i - ((j << 1) + j + 8)) >> 1);
 		int k1 = k + ((242 - (getLineWidth(5, 27) + drawNumber(null, saveData[22] + 1, 0, 0, 0, false, -1, 5))) >> 1);
 		k1 = drawWrappedText(g, 27, k1, i1, 65536, 0, 0, 5);
 		drawNumber(g, saveData[22] + 1, k1, i1, 0, false, -1, 5);
 		i1 += j + 8;
 		k1 = drawWrappedText(g, 28, screenWidth >> 1, i1, 11, 0, 0, 4);
 		drawWrappedText(g, saveData[2] + 29, screenWidth >> 1, k1, 11, 0, 0, 4);
 	}

	//draws the status bar and the time box(es) below it, centered vertically
	public static void drawHeader2(Graphics g)
 	{
 		int i = difficulty != 2 ? 11 : 12;
 		int j = drawStatusBar(null, 0, 0);
 		int k = drawInfoBox(null, 0, 0, readInt32(11), i, 0);
 		int l = 0;
 		int j1 = (j >> 16) + 8 + (k >> 16);
 		if(difficulty == 2)
 		{
 			l = drawInfoBox(null, 0, 0, readInt32(15), i, 0);
 			j1 += 8 + (l >> 16);
 		}
 		j1 = (screenHeight - GameCanvas.offsetY - j1) >> 1;
 		drawStatusBar(g, (screenWidth - (j & 0xffff)) >> 1, j1);
 		int k1 = (screenWidth - (k & 0xffff)) >> 1;
 		int l1 = j1 + (j >> 16) + 8;
 		drawInfoBox(g, k1, l1, readInt32(11), i, 7628735);
 		if(difficulty == 2)
 		{
 			// In mode 2 the second box shows the timer at offset 15, which is side 1's slot.
 			drawInfoBox(g, (screenWidth - (l & 0xffff)) >> 1, l1 + (8 + (k >> 16)), readInt32(15), 13, 13130092);
 		}
 	}

	public static int chooseStartingSide()
 	{
 		if(readInt32(11) != readInt32(12))
 		{
 			return readInt32(11) > readInt32(11) ? 0 : 1;
 		}
 		// When the values are equal, side 0 is chosen only if more cells give readNotes(k, 1) == 0
 		// than not; a tie goes to side 1.
 		int i = 0;
 		int j = 0;
 		for(int k = 0; k < 81; k++)
 		{
 			if(readNotes(k, 1) == 0)
 			{
 				j++;
 				continue;
 			}
 			i++;
 		}

 		return j > i ? 0 : 1;
 	}

	//panel with the puzzle or player label and text 17 below it;
	//with a null Graphics returns height << 16 | width
	public static int drawStatusBar(Graphics g, int x, int y)
 	{
 		int k;
 		if(difficulty == 4)
 		{
 			k = 0;
 		} else
 		if(difficulty != 3 && gameState != 15)
 		{
 			k = saveData[19] + 1;
 		} else
 		{
 			k = saveData[22];
 		}
 		int i1 = getGlyphHeight(0);
 		int j1 = drawChar(null, ' ', 0, 0, 0, -1);
 		int l;
 		if(difficulty == 2)
 		{
 			l = getLineWidth(0, 16) + drawNumber(null, saveData[3] + 1, 0, 0, 0, false, -1, 0);
 		} else
 		{
 			l = j1 * 2 + getLineWidth(0, 9);
 			// A count of 0 leaves the number out, as mode 4 always does.
 			if(k > 0)
 			{
 				l += drawNumber(null, k, 0, 0, 2, false, -1, 0);
 			}
 			l += getLineWidth(0, 10);
 		}
 		int k1 = 242;
 		int l1 = getGlyphHeight(0) + i1 + 24;
 		if(g == null)
 		{
 			// Without a Graphics only the size is returned; when drawing, the return value is the
 			// y of the last line instead.
 			return l1 << 16 | k1;
 		}
 		drawFrame(g, x, y, k1, l1, 15592932, true);
 		y += 8;
 		int i2 = x + ((k1 - l) >> 1);
 		if(difficulty == 2)
 		{
 			i2 = drawWrappedText(g, 16, i2, y, 65536, 0, 0, 0);
 			drawNumber(g, chooseStartingSide() + 1, i2, y, 0, false, -1, 0);
 		} else
 		{
 			i2 = drawWrappedText(g, 9, i2, y, 65536, 0, 0, 3) + j1;
 			if(k > 0)
 			{
 				i2 = drawNumber(g, k, i2, y, 2, false, -1, 3) + j1;
 			}
 			drawWrappedText(g, 10, i2, y, 65536, 0, 0, 3);
 		}
 		y += (i1 - 2) + 8;
 		drawWrappedText(g, 17, screenWidth >> 1, y, 11, 0, 0, 4);
 		return y;
 	}

	//draws a box with a colored label strip over a time value;
	//with a null Graphics returns height << 16 | width
	public static int drawInfoBox(Graphics g, int x, int j, int k, int l, int i1)
 	{
 		int j1 = getGlyphHeight(2);
 		int k1 = 8 + j1 + getGlyphHeight(4);
 		int l1 = getLineWidth(0, l);
 		int i2 = drawTimeText(null, 0, 0, k, 4);
 		int j2 = 16 + Math.max(l1, i2);
 		if(g == null)
 		{
 			return k1 << 16 | j2;
 		}
 		g.setColor(0xffffff);
 		g.fillRect(originX + x, originY + j, j2, k1);
 		g.setColor(i1);
 		g.fillRect(originX + x, originY + j, j2, j1 + 4);
 		g.setColor(0);
 		g.drawRect(originX + x, originY + j, j2, k1);
 		int k2 = j + 2;
 		drawWrappedText(g, l, x + ((j2 - l1) >> 1), k2, 0, 0, 0, 2);
 		k2 += j1 + 2 + 2;
 		drawTimeText(g, x + ((j2 - i2) >> 1), k2, k, 4);
 		return k2;
 	}

	//draws a tick count (14 per second) as minutes'seconds": a negative font uses the
	//digit sprites of images[19] (-1) or images[20]; returns the x after the text
	public static int drawTimeText(Graphics g, int i, int j, int k, int l)
 	{
 		// 840 ticks make a minute. For example, 1000 ticks give 1 minute and (1000 - 840) / 14 =
 		// 11 seconds, shown as 1'11".
 		int i1 = k / 840;
 		int j1 = (k - (i1 * 60 * 14)) / 14;
 		int k1;
 		if(l < 0)
 		{
 			ImageSequence seq = l != -1 ? images[20] : images[19];
 			int x = originX + i;
 			int y = j + originY;
 			// The digits are drawn from the last buffer entry down to the first.
 			int l1 = drawNumber(null, i1, 0, 0, 2, false, -2, 0);
 			do
 			{
 				if(--l1 < 0)
 				{
 					break;
 				}
 				// Digit frames are 8 px apart in the strip but drawn 7 px apart; frames 80 and 88
 				// are the two separators after digits 0..9.
 				GameUtil.drawFrame(g, seq, x, y, 20, (digitBuffer[l1] - 48) * 8, 0, 8, 7, 0);
 				x += 7;
 			} while(true);
 			GameUtil.drawFrame(g, seq, x, y, 20, 80, 0, 8, 7, 0);
 			x += 7;
 			l1 = drawNumber(null, j1, 0, 0, 2, false, -2, 0);
 			do
 			{
 				if(--l1 < 0)
 				{
 					break;
 				}
 				GameUtil.drawFrame(g, seq, x, y, 20, (digitBuffer[l1] - 48) * 8, 0, 8, 7, 0);
 				x += 7;
 			} while(true);
 			GameUtil.drawFrame(g, seq, x, y, 20, 88, 0, 8, 7, 0);
 			x += 7;
 			k1 = x - originX;
 		} else
 		{
 			k1 = drawNumber(g, i1, i, j, 2, false, -1, l);
 			k1 = drawChar(g, '\'', k1, j, l, -1);
 			k1 = drawNumber(g, j1, k1, j, 2, false, -1, l);
 			k1 = drawChar(g, '"', k1, j, l, -1);
 		}
 		return k1;
 	}

	public static void showScreen(int screen)
 	{
 		stateFlags |= 32;
 		setupLayout(screen, -1, screenWidth, 0, 3, 32); 
 	}

	public static void resetGame()
 	{
 		refresh();
 		setText(renderChars, glyphWidths);
 		stateFlags |= 4;
 		// -49 clears flags 0x10 and 0x20, so the overlay hints and timers are drawn again after a
 		// shown screen.
 		stateFlags &= -49;
 		GameCanvas.tickCount = 0;
 		System.gc();
 	}

	public static void drawSideImage(Graphics g)
 	{
 		// Only 0 and 1 are valid, selecting images[8] or images[9]; any other value draws nothing.
 		if(clipRight < 0 || clipRight >= 2)
 		{
 			return;
 		} else
 		{
 			int i = screenHeight - boardOffsetX - GameCanvas.offsetY;
 			// The image is aligned to the bottom right corner; 20 is TOP | LEFT, so the size is
 			// subtracted by hand.
 			g.drawImage(images[8 + clipRight].images[0], (originX + screenWidth) - GameUtil.getImageWidth(images[8 + clipRight]), (originY + i) - GameUtil.getImageHeight(images[8 + clipRight]), 20);
 			return;
 		}
 	}

	public static void openSettings() {
		// handleMenuAction handles screens 54..56, so saveData[6] is expected to be 0..2.
		showScreen(54 + saveData[6]);
	}
	
	//handles the answer to a confirmation screen; whatever is not accepted falls back to screen 4
	public static void handleMenuAction(int idx, int a, int b, boolean popups)
	{
		switch(idx)
		{
			case 54:
			case 55:
			case 56:
				if(popups)
				{
					hintsLeft = 0;
					lineEnd = 14;
					gameState = 11;
					nextScreen = 3;
					return;
				}
				break;

			case 53:
			{
				stateFlags &= -1025;
				if(popups)
				{
					revertWrongCells();
					nextScreen = 3;
					return;
				}
				break;
			}
			
			case 62:
			{
				if(popups)
				{
					if(difficulty == 1) {
						// The two progress bits are set only once, the first time this puzzle is
						// finished.
						if(!isBitSet(cellIndex(saveData[2], saveData[19]), 0, 2, 23)) {
							setBit(cellIndex(saveData[2], saveData[19]), 0, 2, 23);
							setBit(cellIndex(saveData[2], saveData[19]), 1, 2, 23);
						}
					}
					fontWidth = getStepDelay(9);
					saveData[1] = 0;
					saveBoard();
					hintsLeft = 0;
					lineEnd = 14;
					gameState = 9;
					nextScreen = 3;
					setSelection(7, 0);
					return;
				}
				break;
			}
			
			case 35:
			{
				if(popups) {
					clearBoard();				
					stateFlags |= 4;
					gameState = 3;
					nextScreen = 3;
					playMessage(0);
					return;
				}
				break;
			}
			
			case 34:
			{
				if(popups) {
					applySolverResult(cellFlags, 0);
					// The solver is released whether the answer is accepted or not.
					releaseSolver();
					clearSlot(1);
					loadSlot(1, -1);
					stateFlags &= -1025;
		    		saveData[1] = 5;
					difficulty = 5;
					resetRound();
					nextScreen = 3;
					return;
				} else {
					releaseSolver();
				}
				break;
			}
			
			case 64:
				// gameState becomes 1 even when the answer is declined.
				gameState = 1;
				if(popups)
				{
					// 0x410000 sets flags 0x400000 and 0x10000 at once.
					stateFlags |= 0x410000;
					nextScreen = 3;
					return;
				}
				break;

			case 59:
				if(popups){
					gameState = 6;
					nextScreen = 3;
					return;
				}
				break;
			case 79:
			{
				if(popups)
				{
					gameState = 5;
					nextScreen = 3;
					return;
				}
				break;
			}
		}
		// Every declined answer, and any screen not listed, returns to screen 4.
		nextScreen = 4;
		playMessage(0);
	}

	public static void toggleSide()
 	{
 		// The side alternates between 0 and 1.
 		saveData[3]++;
 		if(saveData[3] >= 2)
 		{
 			saveData[3] = 0;
 		}
 		// A pending clear animation (0x100) and flag 0x400 are dropped so they do not carry over
 		// to the other side.
 		stateFlags &= -1281;
 		blinkPhase = 0;
 		gameState = 12;
 	}
}
