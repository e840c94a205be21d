import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Viewport {
	public static int screenWidth;
	public static int screenHeight;
	public static int originX;
	public static int originY;
	public static int frameCounter;
	public static int hintCount;
	public static byte colorDepth;
	public static int pauseState = 0;
	public static char[] digitBuffer;
	public static char[] textChars;
	public static int[] lineTable;
	public static int levelIndex;
	public static int animPhase;
	public static Font font;
	public static ImageSequence[] buttons;
	public static Object[] cellObjects;
	public static byte[] dataBytes;
	public static int charBase;
	public static int dirtyFlags2;
	public static int glyphLimit;
	public static int rowCount;
	public static int cursorPacked;
	public static int clipLeft;
	public static int clipTop;
	public static int clipRight;
	public static int animTimer;
	public static int nextScreen;
	public static int panelWidth;
	public static int boardOffsetX;
	public static int boardOffsetY;
	public static int fontIndex;
	public static int cursorIndex;
	public static char[] noteChars;
	public static int[] noteColors;
	public static int activeFontIndex = -1;
	private static int lastFontHandle = -1;
	private static int dirtyFlags = 0;
	public static ImageSequence backgroundImage;
	public static Sprite effects;
	public static int[] cellMasks;
	public static short[] menuItems;
	public static char[] cellChars;
	public static int[] cellTimes;
	public static ImageSequence[] images;
	public static int stateFlags;
	public static int lastKey;
	public static int[] cursorCols;

	/**
	 * Reads 16 RGB triples after a 4-byte header. Every entry except entry 0 gets full alpha.
	 */
	public static byte[] loadPalette(int index) {
		ByteCursor cursor = GameUtil.openResource(index);
		GameUtil.readInt(cursor);
		byte[] rgb = GameUtil.readBytes(cursor, 48);
		byte[] palette = new byte[48];
		// entry 0 is written without its alpha byte
		GameUtil.writeRgbPixel(palette, 0, (0xff000000 | (rgb[0] & 255 & 255) << 16 | (rgb[1] & 255 & 255) << 8 | rgb[2] & 255 & 255) & 0xffffff);

		for (int entry = 1; entry < 16; entry++) {
			GameUtil.writeRgbPixel(palette, entry, (rgb[entry * 3] & 255 & 255) << 16 | (rgb[entry * 3 + 1] & 255 & 255) << 8 | rgb[entry * 3 + 2] & 255 & 255 | 255 << 24);
		}

		cursor.data = null;
		return palette;
	}

	public static ImageSequence loadSprite(int index, int flags) {
		return GameUtil.loadImageSequence(index, flags);
	}

	public static byte[] loadTrimmedBytes(int index) {
		byte[] bytes = null;
		ByteCursor cursor = GameUtil.openResource(index);

		// The first 7 bytes are skipped, and the read length is reduced by the same 7.
		for (int skipped = 0; skipped < 7; skipped++) {
			GameUtil.readByte(cursor);
		}

		bytes = GameUtil.readBytes(cursor, GameUtil.readResourceLength(cursor) - 7);
		GameUtil.releaseData(cursor);
		cursor = null;
		return bytes;
	}

	public static byte[] loadBytes(int index) {
		byte[] bytes = null;
		ByteCursor cursor = GameUtil.openResource(index);
		bytes = GameUtil.readBytes(cursor, GameUtil.readResourceLength(cursor));
		GameUtil.releaseData(cursor);
		cursor = null;
		return bytes;
	}

	/**
	 * Skips a 4-byte header, reads a little-endian 32-bit count, then reads that many
	 * little-endian 16-bit values.
	 */
	public static short[] loadShortArray(int index) {
		short[] values = null;
		ByteCursor cursor = GameUtil.openResource(index);
		GameUtil.readInt(cursor);
		int count = (GameUtil.readByte(cursor) & 255) + ((GameUtil.readByte(cursor) & 255) << 8) + ((GameUtil.readByte(cursor) & 255) << 16) + ((GameUtil.readByte(cursor) & 255) << 24);
		values = new short[count];

		for (int item = 0; item < count; item++) {
			values[item] = (short) (GameUtil.readByte(cursor) & 255);
			// The compound assignment narrows back to short, so bytes 0x34 0x12 give 0x1234 and
			// bytes 0xFF 0xFF give -1.
			values[item] += (short) ((GameUtil.readByte(cursor) & 255) << 8);
		}

		GameUtil.releaseData(cursor);
		cursor = null;
		return values;
	}

	/**
	 * Decodes a text resource into a zero-terminated char array. Byte 0 is the table size, and
	 * zero means plain bytes follow. Otherwise byte 1 is the index width in bits, bytes 2-3 the
	 * char count (big-endian), and the char table starts at byte 4.
	 */
	public static char[] decodeText(byte[] data, int length) {
		char[] chars = null;
		int pos = 0;
		int tableStart = 4;
		byte tableSize = data[pos++];
		int count;
		if (tableSize == 0) {
			chars = new char[length + 1];

			for (count = 0; count < length - 1; count++) {
				chars[count] = (char) (data[pos++] & 255);
			}

			chars[length] = 0;
		} else {
			byte indexBits = data[pos++];
			count = ((data[pos++] & 255) << 8) + (data[pos++] & 255);
			chars = new char[count + 1];
			GameUtil.setBitBuffer(data);
			// The bit data begins right after the table and is given as a bit offset, so a 10-byte
			// table puts it at byte 14, bit 112.
			GameUtil.setBitPosition((tableStart + tableSize) << 3);

			// a set bit precedes a fixed-width table index, otherwise the index is coded in unary
			int out;
			for (out = 0; out < count; out++) {
				if (GameUtil.readBits(1) != 0) {
					chars[out] = (char) (data[tableStart + GameUtil.readBits(indexBits)] & 255);
				} else {
					int rank;
					// Counts zero bits up to indexBits. The stopping 1 bit is consumed, but no bit
					// is read once indexBits zeros have been seen.
					for (rank = 0; rank < indexBits && GameUtil.readBits(1) == 0; rank++) {
					}

					chars[out] = (char) (data[tableStart + rank] & 255);
				}
			}

			chars[out] = 0;
		}

		return chars;
	}

	public static void allocBuffer(int size) {
		dataBytes = new byte[size];

		for (int i = 0; i < size; i++) {
			dataBytes[i] = 0;
		}
	}

	public static void discardBuffer() {
		dataBytes = null;
	}

	public static void lockBuffer() {
		GameUtil.loadRecord(dataBytes);
	}

	public static void unlockBuffer() {
		GameUtil.saveRecord(dataBytes);
	}

	/**
	 * Bytes are signed, so stored values of 128 and above subtract. start + length must not exceed
	 * the buffer size.
	 */
	public static int sumBuffer(int start, int length) {
		int sum = 0;

		for (int pos = start; pos < start + length; pos++) {
			sum += dataBytes[pos];
		}

		return sum;
	}

	/**
	 * boardOffsetY holds the glyph height and boardOffsetX the panel height, which is four lines
	 * plus 4 pixels: glyph height 10 gives 48. charBase 30 makes the next updateState load the
	 * text.
	 */
	public static void setupLayout(int textId, int firstRow, int width, int font, int markerFont, int flags) {
		fontIndex = font;
		boardOffsetY = getGlyphHeight(font);
		panelWidth = width;
		boardOffsetX = 4 + (boardOffsetY + 1) * 4;
		rowCount = firstRow;
		glyphLimit = textId;
		charBase = 30;
		dirtyFlags2 = flags;
		clipRight = -1;
		nextScreen = 0;
		cursorIndex = markerFont;
		cursorPacked = 0;
		refresh();
	}

	/**
	 * Acts only in state 34. cursorPacked holds the choice count in bits 0-7, the choice page in
	 * bits 8-15, the selected option in bit 16 and a header-skip flag in bit 24.
	 */
	public static void handleSoftKey(int key) {
		if (charBase == 34) {
			int choiceCount = cursorPacked & 255;
			int choicePage = cursorPacked >> 8 & 255;
			// When no choice is pending, these keys just advance one page.
			if (cursorPacked == 0 || cursorPacked == 16777216 || choiceCount == 0 || choicePage <= 0 || clipLeft < clipTop - 1) {
				if (key == -7 || key == 8 || key == 53) {
					clipLeft++;
					dirtyFlags2 |= 1;
				}
			} else if ((dirtyFlags2 & 32) != 0) {
				// Key -7 picks option 0 and key -6 picks option 1. Both also advance the page.
				if (key == -7) {
					cursorPacked &= 65535;
					clipLeft++;
					dirtyFlags2 |= 1;
					refresh();
				} else if (key == -6) {
					cursorPacked |= 65536;
					clipLeft++;
					dirtyFlags2 |= 1;
					refresh();
				}
			} else if (colorDepth == 16) {
				cursorPacked &= 65535;
				dirtyFlags2 |= 1;
			} else if (colorDepth == 32) {
				cursorPacked = 65536 | cursorPacked & 65535;
				dirtyFlags2 |= 1;
			} else if (key == -7) {
				clipLeft++;
				dirtyFlags2 |= 1;
				refresh();
			}
		}
	}

	/**
	 * Steps the panel state machine once. It returns true only on the call that finishes and
	 * clears the panel. State 31 is left unchanged here.
	 */
	public static boolean updateState() {
		// textChars and lineTable are shared with other loaded texts, so this panel's text is made
		// current first.
		setText(noteChars, noteColors);
		boolean finished = false;
		int choiceCount;
		int choicePage;
		int ch;
		switch (charBase) {
			case 30:
				loadText(glyphLimit);
				noteChars = textChars;
				noteColors = lineTable;
				cursorPacked = 0;
				clipLeft = 0;
				// With a null Graphics, paintLines returns the page count instead of a y position.
				clipTop = paintLines((Graphics) null, 0, 0, 0);
				dirtyFlags2 |= 1;
				charBase = 31;
				break;
			case 32:
				charBase = 34;
				break;
			case 33:
				// nextScreen picks what follows. 1 ends the panel, 5 moves to state 36, 2 opens
				// the next choice page, and 3 or 4 shows the first intro or body paragraph alone.
				if (nextScreen != 0) {
					choiceCount = (cursorPacked & 255) + 0;
					choicePage = (cursorPacked >> 8 & 255) + 0;
					ch = textChars[2];
					// Header letters count from 'a' = 0 in either case, so 'c' or 'C' gives 2.
					int introLines = (ch | 32) - 97;
					ch = textChars[3];
					int bodyLines = (ch | 32) - 97;
					refresh();
					if (nextScreen != 1 && (introLines != 0 || bodyLines != 0)) {
						if (nextScreen == 5) {
							charBase = 36;
							break;
						}

						if (nextScreen == 2) {
							choicePage++;
							cursorPacked = ((dirtyFlags2 & 16) != 0 ? 0 : 1) << 16 | (choicePage & 255) << 8 | choiceCount & 255;
						} else {
							// Setting bit 24 makes paintLines skip the header and show the
							// rowCount paragraph.
							cursorPacked = 16777216;
							if (nextScreen == 3 && introLines > 0) {
								rowCount = 3;
							} else if (nextScreen == 4 && bodyLines > 0) {
								rowCount = 3 + introLines;
							} else {
								charBase = 35;
							}
						}

						clipTop = paintLines((Graphics) null, 0, 0, 0);
						clipLeft = 0;
						dirtyFlags2 |= 1;
						charBase = 34;
						nextScreen = 0;
					} else {
						charBase = 35;
					}
				}
				break;
			case 34:
				// Past the last page there are three outcomes: show the first choice page if one
				// exists, wait in state 33 for a decision, or end in state 35.
				if (clipLeft >= clipTop) {
					choiceCount = (cursorPacked & 255) + 0;
					if (choiceCount != 0) {
						choicePage = (cursorPacked >> 8 & 255) + 0;
						if (choicePage <= choiceCount) {
							if (choicePage == 0) {
								refresh();
								choicePage++;
								cursorPacked = ((dirtyFlags2 & 16) != 0 ? 0 : 1) << 16 | (choicePage & 255) << 8 | choiceCount & 255;
								clipTop = paintLines((Graphics) null, 0, 0, 0);
								clipLeft = 0;
								dirtyFlags2 |= 1;
								break;
							}

							charBase = 33;
							break;
						}
					}

					charBase = 35;
				}
				break;
			case 35:
				clearState();
				finished = true;
				break;
			default:
				break;
		}

		return finished;
	}

	public static void clearState() {
		clearText();
		animTimer = 0;
		noteChars = null;
		noteColors = null;
	}

	public static void paintPanel(Graphics g, int unused, int left, int top) {
		g.setColor(16777215);
		g.fillRect(originX + left, originY + top, panelWidth, boardOffsetX);
		g.setColor(0);
		g.drawRect(originX + left, originY + top, panelWidth - 1, boardOffsetX - 1);
		setText(noteChars, noteColors);
		if (charBase == 34) {
			dirtyFlags2 &= -2;
			// A page index past the last page is drawn as the last page.
			int page = clipLeft;
			if (page >= clipTop) {
				page = clipTop - 1;
			}

			paintLines(g, left, top, page);
			// blinking "more" marker while further pages remain
			if (clipTop > 1 && clipLeft < clipTop - 1 && GameCanvas.tickCount % 20 != 0) {
				// The marker is right-aligned by first measuring it with a null Graphics.
				int markerX = left + panelWidth - drawChar((Graphics) null, '°', 0, 0, fontIndex, -1) - 1;
				int markerY = top + boardOffsetX - boardOffsetY - 1;
				drawChar(g, '°', markerX, markerY, fontIndex, -1);
			}
		}
	}

	/**
	 * Returns the page count when g is null. Otherwise it returns the y below the text, or -1 for
	 * a choice page past the choice count. Each lineTable entry packs length << 16 | start.
	 */
	public static int paintLines(Graphics g, int left, int top, int page) {
		int choiceCount = 0;
		int choicePage = 0;
		int selected = 0;
		int lineCount;
		int firstLine;
		// a text starting with "@z" carries a header with section sizes and choice pages
		if ((cursorPacked & 16777216) == 0 && lineTable[0] >> 16 >= 7 && textChars[0] == 64 && (textChars[1] | 32) == 122) {
			// Paragraph 0 is the header and paragraphs 1 and 2 are the option labels. From 3 come
			// the intro, the body, the lineCount paragraphs shown first, and then one paragraph
			// per choice page.
			int introLines = (textChars[2] | 32) - 97;
			int bodyLines = (textChars[3] | 32) - 97;
			lineCount = (textChars[4] | 32) - 97;
			choiceCount = (textChars[5] | 32) - 97;
			choicePage = cursorPacked >> 8 & 255;
			selected = cursorPacked >> 16 & 255;
			if (choicePage == 0 && lineCount == 0) {
				choicePage++;
				cursorPacked = ((dirtyFlags2 & 16) != 0 ? 0 : 1) << 16 | (choicePage & 255) << 8 | choiceCount & 255;
			}

			if (choicePage == 0) {
				firstLine = 3 + introLines + bodyLines;
				cursorPacked = ((dirtyFlags2 & 16) != 0 ? 0 : 1) << 16 | choiceCount;
			} else {
				if (choicePage > choiceCount) {
					return -1;
				}

				// For example, with intro 1, body 2 and lineCount 3, page 0 shows paragraphs 6-8
				// and choice page 1 starts at paragraph 9.
				firstLine = 3 + lineCount + introLines + bodyLines + (choicePage - 1);
				// A header paragraph no longer than 4 + choicePage gives the page one line.
				if (4 + choicePage >= lineTable[0] >> 16) {
					lineCount = 1;
				} else {
					lineCount = (textChars[6 + choicePage] | 32) - 97;
				}
			}
		} else if (rowCount == -1) {
			firstLine = 0;
			lineCount = -1;
		} else {
			firstLine = rowCount;
			lineCount = 1;
		}

		int bottom = drawWrappedText(g, left + 4, top + 2, page, panelWidth - 8, firstLine, lineCount);
		if ((dirtyFlags2 & 32) == 0) {
			if (g != null && choiceCount != 0 && choicePage > 0 && clipLeft >= clipTop - 1) {
				int markerWidth = drawChar((Graphics) null, '±', 0, 0, cursorIndex, (int) -1) * 2;
				int optionWidth = getLineWidth(fontIndex, 2);
				// The shift applies after the subtractions, so the option row sits halfway between
				// the text bottom and the panel bottom.
				bottom += top + boardOffsetX - boardOffsetY - 1 - bottom >> 1;
				if (selected == 0) {
					drawChar(g, '±', left + 16, bottom, cursorIndex, (int) -1);
				}

				drawChars(g, textChars, lineTable[1] & '\uffff', lineTable[1] >> 16, left + 16 + markerWidth, bottom, fontIndex);
				if (selected == 1) {
					drawChar(g, '±', left + panelWidth - optionWidth - markerWidth - 16, bottom, cursorIndex, (int) -1);
				}

				drawChars(g, textChars, lineTable[2] & '\uffff', lineTable[2] >> 16, left + panelWidth - optionWidth - 16, bottom, fontIndex);
			}
		}

		return bottom;
	}

	/**
	 * Lays out paragraphs in four-line pages, wrapping at the last space that fits. A paraCount of
	 * -1 runs to the end of lineTable. Drawing stops once it passes the requested page.
	 */
	public static int drawWrappedText(Graphics g, int left, int top, int page, int maxWidth, int firstPara, int paraCount) {
		int pageDone = 0;
		int para = firstPara;
		int lastPara = paraCount == -1 ? -1 : firstPara + paraCount - 1;
		byte[] metrics = (byte[]) cellObjects[fontIndex];
		int pageIndex = 0;
		int pageBreak = 0;
		int linesOnPage = 0;

		do {
			int paraLength = lineTable[para] >> 16;
			int paraStart = lineTable[para] & '\uffff';
			int lineStart = 0;
			int lineEnd = 0;
			// A nonzero animTimer is a paragraph mask, and paragraphs whose bit is clear are
			// skipped. The shift wraps past 31, so paragraph 32 uses bit 0.
			if (animTimer != 0 && (animTimer & 1 << para) == 0) {
				lineStart = paraLength;
			}

			lines:
			while (lineStart < paraLength) {
				pageDone = 0;
				int lineWidth = 0;
				int pos = lineStart;
				while (true) {
					if (pos < paraLength) {
						if (textChars[paraStart + pos] == 64) {
							// '@' followed by a letter selects the text colour, or breaks the page mid-page
							pos++;
							int charWidth = 0;
							if (lineWidth + charWidth < maxWidth) {
								lineWidth += charWidth;
								if (linesOnPage == 0) {
									if (g != null) {
										clipRight = (textChars[paraStart + pos] | 32) - 97;
									}

									pos++;
									continue;
								}

								// A mid-page '@' ends the page without advancing lineStart. The
								// line is then laid out again on the next page, where the '@' is
								// consumed at the top.
								pageBreak = 1;
							}
						} else {
							if (textChars[paraStart + pos] == 32) {
								lineEnd = pos - 1;
							}

							// A character's width is the metrics byte at 4 + 2*code + 1, plus one
							// pixel of spacing.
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
					}

					if (pageBreak == 0) {
						if (g != null && pageIndex == page) {
							drawChars(g, textChars, paraStart + lineStart, lineEnd - lineStart + 1, left, top, fontIndex);
							top += boardOffsetY + 1;
						}

						// Adding 2 steps over the space that ended the line.
						lineStart = lineEnd + 2;
					}

					// four lines make one page
					if (++linesOnPage < 4 && pageBreak == 0) {
						continue lines;
					}

					linesOnPage = 0;
					pageBreak = 0;
					pageIndex++;
					pageDone = 1;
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

		// A final page with fewer than four lines still counts, so six lines give two pages.
		if (pageDone == 0) {
			pageIndex++;
		}

		return g == null ? pageIndex : top;
	}

	/**
	 * A handle of -1 changes nothing and returns false. Flag 2 turns looping on, and flag 4 forces
	 * a restart even when the same track is playing.
	 */
	public static boolean setSelection(int handle, int flags) {
		boolean selected = false;
		if (handle != -1) {
			activeFontIndex = handle;
			dirtyFlags |= 1;
			GameUtil.loopMusic = (flags & 2) != 0;
			if ((flags & 4) != 0) {
				lastFontHandle = -1;
			}

			selected = true;
		} else {
			selected = false;
		}

		return selected;
	}

	public static void commitSelection() {
		// A looping track that is already playing is not restarted. The resource name is "/m" plus
		// the handle, e.g. "/m3".
		if ((dirtyFlags & 1) != 0 && activeFontIndex != -1 && (!GameUtil.loopMusic || activeFontIndex != lastFontHandle)) {
			dirtyFlags &= -2;
			lastFontHandle = activeFontIndex;
			GameUtil.stopMusic();
			StringBuffer buffer = new StringBuffer(4);
			buffer.append("/m").append(lastFontHandle);
			GameUtil.playMidi(GameCanvas.midlet, buffer.toString());
		}
	}

	public static void clearSelection() {
		GameUtil.stopMusic();
		GameUtil.loopMusic = false;
		lastFontHandle = -1;
		activeFontIndex = -1;
		dirtyFlags &= -2;
	}

	public static void loadLayout() {
		int base = 0;
		cellMasks = new int[36];
		// Table 99 holds ten shorts per mode, with modes counted from 1, so mode 3 reads entries
		// 20-29.
		short[] table = loadShortArray(99);
		base = (GameCanvas.mode - 1) * 10;

		cellMasks[0] = table[base + 0];
		cellMasks[1] = table[base + 1];
		cellMasks[4] = table[base + 2];
		cellMasks[31] = table[base + 3];
		cellMasks[5] = table[base + 4] & 255;
		cellMasks[12] = table[base + 8];
		cellMasks[8] = table[base + 9] & 255;
		cellMasks[26] = table[base + 5];
		short colorMode = table[base + 7];
		cellMasks[27] = table[base + 6];
		table = null;
		if (colorMode == 1) {
			cellMasks[7] = 0;
		} else if (colorMode == 2) {
			cellMasks[7] = 16777215;
		} else if (colorMode == 3) {
			cellMasks[7] = 10907525;
		} else {
			cellMasks[7] = 15592932;
		}

		applyMenuSelection(0);
		cellMasks[32] = 1;
		switch (GameCanvas.mode) {
			case 1:
				cellMasks[2] = 35653632;
				cellMasks[33] = 2;
				break;
			case 2:
				cellMasks[2] = 24;
				cellMasks[6] = 70;
				cellMasks[3] = 13;
				break;
			case 3:
				// Mode 3 overrides the colour chosen from the table.
				cellMasks[7] = 16777215;
				cellMasks[2] = 2098432;
				cellMasks[33] = 3;
				break;
			case 4:
				cellMasks[2] = 35665920;
				cellMasks[3] = 2;
				break;
			case 5:
				cellMasks[2] = 35657728;
				cellMasks[3] = 2;
				break;
			case 6:
				cellMasks[2] = 35663872;
				cellMasks[3] = 10;
				break;
			case 7:
				cellMasks[2] = 2098176;
				cellMasks[3] = 2;
				break;
			case 8:
				cellMasks[2] = 20480;
				break;
			case 9:
				cellMasks[2] = 169883648;
				cellMasks[3] = 2;
				break;
			case 10:
				cellMasks[2] = 20480;
				break;
			case 11:
				cellMasks[2] = 35663872;
				cellMasks[3] = 2;
				break;
			case 12:
				cellMasks[2] = 35690496;
				cellMasks[3] = 1;
				break;
			case 13:
				cellMasks[13] = -1;
				cellMasks[2] = 33626112;
				cellMasks[3] = 1;
				break;
			case 14:
				cellMasks[2] = 35663872;
				cellMasks[3] = 2;
				break;
			case 15:
				cellMasks[2] = 39917568;
				cellMasks[33] = 0;
				cellMasks[6] = 28;
				break;
			default:
				cellMasks[2] = 4096;
				cellMasks[3] = 2;
		}

		computeLayout();
	}

	/**
	 * cellMasks[26] minus 86 gives the music handle. A negative cellMasks[26] stops the music.
	 */
	public static void applyMenuSelection(int flags) {
		if (activeFontIndex == cellMasks[26] || cellMasks[26] < 0) {
			clearSelection();
		} else {
			int loopFlag = cellMasks[27] > 0 ? 2 : 0;
			setSelection(cellMasks[26] - 86, flags | loopFlag);
		}
	}

	public static void unload() {
		GameCanvas.flags &= -16385;
		GameUtil.releaseImageSequence(backgroundImage);
		backgroundImage = null;
		cellMasks = null;
		menuItems = null;
		if (effects != null) {
			effects.release();
			effects = null;
		}

		clearText();
		cellChars = null;
		cellTimes = null;
		clearAllSlots();
		System.gc();
	}

	public static void computeLayout() {
		int lineHeight = getGlyphHeight(cellMasks[33]) + 2;
		// 46 pixels are reserved above the text area.
		int visibleLines = (screenHeight - 46 - GameCanvas.offsetY) / lineHeight;

		if (cellMasks == null) {
			return;
		}

		GameCanvas.flags &= -98305;
		refresh();
		loadSlot(1, -1);
		if ((cellMasks[2] & 4096) != 0) {
			if (cellMasks[7] == 10907525) {
				loadSlot(3, -1);
			}

			loadSlot(4, -1);
		}

		if ((cellMasks[2] & 8) != 0) {
			backgroundImage = loadSprite(cellMasks[5], 0);
			if ((cellMasks[2] & 128) != 0) {
				cellMasks[9] = -GameUtil.getImageHeight(backgroundImage);
			}

			if (cellMasks[19] == -1) {
				cellMasks[19] = screenHeight - GameCanvas.offsetY - GameUtil.getImageHeight(backgroundImage) >> 1;
			}
		}

		if (cellMasks[8] != 0) {
			loadText(cellMasks[8]);
			cellChars = textChars;
			cellTimes = lineTable;
		}

		if ((cellMasks[2] & 3072) != 0) {
			enterState();
		}

		if ((cellMasks[2] & 8192) != 0) {
			// vertical menu list
			cellMasks[2] |= 32768;
			cellMasks[20] = 4;
			cellMasks[19] = 0;
			initMenuItems();
			cellMasks[18] = 0;
			cellMasks[13] = cellMasks[35] = menuItems.length;
			// For example, line height 12, five items and gap 4 give 16 * 5 + 4 * 4 = 96.
			int listHeight = (4 + lineHeight) * cellMasks[13] + cellMasks[20] * (cellMasks[13] - 1);
			int availHeight = screenHeight - 46 - 12 - GameCanvas.offsetY;
			if (listHeight > availHeight) {
				// list scrolls: reserve room for the scroll arrows
				cellMasks[2] |= 536870912;
				int arrowSpace = 32;
				// The visible item count is what fits after 32 pixels for the arrows, with each
				// item taking its height plus one gap.
				cellMasks[35] = (availHeight - arrowSpace) / (4 + lineHeight + cellMasks[20]);
				int usedHeight = arrowSpace + ((4 + lineHeight) * cellMasks[35] + cellMasks[20] * (cellMasks[35] - 1));
				cellMasks[16] = 52 + (availHeight - usedHeight >> 1) + 8 + 4;
			} else {
				cellMasks[16] = 52 + (availHeight - listHeight >> 1);
			}

			// The list is at least 160 pixels wide and grows to fit the widest item plus 18.
			cellMasks[17] = 160;

			for (int item = 0; item < menuItems.length; item++) {
				int itemWidth = getLineWidth(cellMasks[33], menuItems[item] & 255) + cellMasks[19] + 18;
				if (itemWidth > cellMasks[17]) {
					cellMasks[17] = itemWidth;
				}
			}
		} else if ((cellMasks[2] & 16384) != 0) {
			cellMasks[2] |= 33554432;
			cellMasks[3] &= -2;
			cellMasks[3] |= 2;
			cellMasks[13] = layoutText(null, cellMasks[12], 0, 0, 11, screenWidth, 0, cellMasks[33]);
			if (cellMasks[13] > visibleLines) {
				cellMasks[16] = 46;
			} else {
				cellMasks[16] = screenHeight - GameCanvas.offsetY - cellMasks[13] * lineHeight >> 1;
			}

			cellMasks[18] = 1;
			cellMasks[13] = 2;
		} else if ((cellMasks[2] & 65536) != 0) {
			// Packs the low byte of the previous cellMasks[13] into bits 24-31, the visible line
			// count into bits 16-23, and the screen width below them.
			cellMasks[17] = (cellMasks[13] & 255) << 24 | (visibleLines & 255) << 16 | screenWidth;
			cellMasks[14] = 0;
			cellMasks[13] = layoutText(null, cellMasks[12], 0, 0, 11, cellMasks[17], 0, cellMasks[33]);
			if (cellMasks[13] >= visibleLines) {
				cellMasks[16] = 46;
				// What remains is the number of lines past the first screen.
				cellMasks[13] -= visibleLines;
				cellMasks[2] |= 131072;
			} else {
				cellMasks[16] = 46 + (screenHeight - 46 - GameCanvas.offsetY - cellMasks[19] - cellMasks[13] * lineHeight >> 1);
				cellMasks[13] = 0;
			}
		}

		if ((cellMasks[2] & 33554432) != 0) {
			cellMasks[28] = 1;
			cellMasks[29] = 2;
		} else if ((GameCanvas.flags & 4096) == 0) {
			drawScrollArrows(null, -1, -1, false);
		}

		// The value 97 sets bits 0, 5 and 6.
		cellMasks[2] |= 97;
		colorDepth = 0;
		lastKey = 0;
		stateFlags &= -131073;
		GameCanvas.flags &= -9;
	}

}
