/*
 * Loads a packed resource file into one shared byte array with an offset table, and hands out
 * per-index byte copies as cursors, raw bytes or decoded image sequences. Images can be rebuilt
 * with a replacement palette by patching PNG bytes, which uses the CRC-32 table to re-sign the
 * changed chunks. A single static MIDI player follows the muted and looping flags, save data goes
 * to one record store record, and a static bit cursor reads and writes packed bit fields.
 * loadResources (or initEngine) must run before any resource read, and initCrcTable before crc32
 * or buildPng; shutdown clears that shared state.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Platform utilities: resource loading, image sequences, CRC32, sound, persistence.
public class GameUtil {

	// ── Resource index ───────────────────────────────────────
	private static int[] resourceOffsets = null;
	private static byte[] resourceData = null;
	private static int[] crcTable;

	// ── Sound / vibration ────────────────────────────────────
	public static Player player = null;
	public static boolean muted = true;
	public static boolean loopMusic = false;
	public static PlayerListener playerListener = null;

	// DirectGraphics instance for flipped draws.
	public static DirectGraphics directGraphics;

	// ── Unused scratch tables ────────────────────────────────
	private static int[] spareTableC = null;
	private static int[] spareTableD = null;
	private static int[] spareTableE = null;
	public static Random random = null;
	public static int bitPosition;
	public static byte[] bitBuffer;

	// ── Resource loading ─────────────────────────────────────

	public static void releaseData(ByteCursor cursor) {
		cursor.data = null;
	}

	/**
	 * The file is read once; while resourceData is held, later calls skip straight to returning
	 * true.
	 */
	public static boolean loadResources(MIDlet midlet) {
		if (resourceData == null) {
			DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream("/d"));
			try {
				// Header field 0 is read but not used; header field 1 is the entry count N.
				// The offset table holds N+1 entries, one per resource boundary.
				int first = ((stream.readByte()) & 0xff) + (((stream.readByte()) & 0xff) << 8) +
						(((stream.readByte()) & 0xff) << 16) + (((stream.readByte()) & 0xff) << 24);
				// Values are little-endian: bytes 03 01 00 00 give 3 + (1 << 8) = 259.
				int count = ((stream.readByte()) & 0xff) + (((stream.readByte()) & 0xff) << 8) +
						(((stream.readByte()) & 0xff) << 16) + (((stream.readByte()) & 0xff) << 24);

				int i = 0;
				// The loop ends with i equal to count + 1, so i - 1 indexes the last offset when
				// the data size is computed.
				for (resourceOffsets = new int[count + 1]; i < resourceOffsets.length; i++) {
					resourceOffsets[i] = ((stream.readByte()) & 0xff) + (((stream.readByte()) & 0xff) << 8) +
							(((stream.readByte()) & 0xff) << 16) + (((stream.readByte()) & 0xff) << 24);
				}
				// Read all resource data, from the first to the last offset, in one block.
				resourceData = new byte[resourceOffsets[i - 1] - resourceOffsets[0]];
				int nread = 0;
				int got;
				// A single read may return fewer bytes than asked, so reading repeats until the
				// buffer is full or the stream reports end.
				do {
					got = stream.read(resourceData, nread, resourceData.length - nread);
					nread += got;
				} while (!(got == -1 || nread >= resourceData.length));
			} catch (IOException e) {
			}
			// Resource I/O complete.
			try {
				stream.close();
			} catch (IOException e) {
			}
			stream = null;
			// The stream reference is dropped first so the collection hint can reclaim its
			// buffers.
			System.gc();
		}
		return true;
	}

	/**
	 * Later resource reads fail until loadResources runs again; it reloads because resourceData is
	 * null.
	 */
	public static void unloadResources() {
		resourceOffsets = null;
		resourceData = null;
	}

	/**
	 * lastIndex is the last position, not a count.
	 */
	public static ImageSequence loadImageSequence(int baseIndex, int lastIndex) {
		// lastIndex 3 loads four images, from baseIndex to baseIndex+3.
		int n = lastIndex + 1;
		ImageSequence seq = new ImageSequence(n);
		for (int i = 0; i < n; i++) {
			byte[] bytes = extractResource(baseIndex + i);
			GameUtil.setImage(seq, i, Image.createImage(bytes, 0, bytes.length));
		}
		// The base index lets rebuildImageSequence fetch the same raw PNG bytes again.
		seq.baseIndex = baseIndex;
		return seq;
	}

	/**
	 * The cursor gets its own extracted copy of the resource and starts at position 0.
	 */
	public static ByteCursor openResource(int resourceIndex) {
		return new ByteCursor(extractResource(resourceIndex), resourceIndex);
	}

	public static int readResourceLength(ByteCursor cursor) {
		return resourceLength(cursor.resourceIndex);
	}

	public static byte readByte(ByteCursor cursor) {
		return cursor.data[cursor.pos++];
	}

	public static int readInt(ByteCursor cursor) {
		// Little-endian and advances pos by 4: bytes 10 00 00 00 read as 16.
		return ((cursor.data[cursor.pos++] & 0xff)) +
				((cursor.data[cursor.pos++] & 0xff) << 8) +
				((cursor.data[cursor.pos++] & 0xff) << 16) +
				((cursor.data[cursor.pos++] & 0xff) << 24);
	}

	public static byte[] readBytes(ByteCursor cursor, int count) {
		byte[] out = new byte[count];
		// Throws if fewer than count bytes remain after pos; in that case pos is not advanced.
		System.arraycopy(cursor.data, cursor.pos, out, 0, out.length);
		cursor.pos += count;
		return out;
	}

	public static byte[] getResourceBytes(int resourceIndex) {
		return extractResource(resourceIndex);
	}

	// A zero next offset means the end is taken from the entry after it.
	private static int resourceLength(int resourceIndex) {
		// With offsets {100, 150, 0, 180}, index 0 has length 150 - 100 = 50; index 1 sees a zero
		// next offset and uses 180, giving 180 - 150 = 30.
		return (resourceOffsets[resourceIndex + 1] == 0
				? resourceOffsets[resourceIndex + 2]
				: resourceOffsets[resourceIndex + 1])
				- resourceOffsets[resourceIndex];
	}

	private static byte[] extractResource(int resourceIndex) {
		byte[] out = new byte[resourceLength(resourceIndex)];
		// Offsets are positions in the file, while resourceData begins at the first offset, so
		// that offset is subtracted.
		System.arraycopy(resourceData, resourceOffsets[resourceIndex] - resourceOffsets[0], out, 0, out.length);
		return out;
	}

	// ── CRC32 ────────────────────────────────────────────────

	public static void initCrcTable() {
		// Each entry is the CRC-32 of one byte value after eight shifts with the reflected
		// polynomial, the form PNG chunk CRCs use.
		crcTable = new int[256];
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 8; k > 0; k--) {
				if ((c & 1) == 1)
					c = (c >>> 1) ^ 0xedb88320;
				else
					c >>>= 1;
			}
			crcTable[n] = c;
		}
	}

	public static int crc32(byte[] data, int offset, int length) {
		// Starting from all ones and inverting at the end is the CRC-32 convention; crcTable must
		// already be built.
		int crc = 0xffffffff;
		while (length-- != 0) {
			crc = (crc >>> 8) ^ crcTable[(crc ^ data[offset++]) & 0xff];
		}
		return ~crc;
	}

	public static boolean isMuted() {
		return muted;
	}

	public static boolean toggleSound() {
		// Returns the new muted state.
		return setMuted(!muted);
	}

	/**
	 * Muting stops or halts the player; unmuting starts looping music again.
	 */
	public static synchronized boolean setMuted(boolean mute) {
		// With looping music the player is only stopped, so unmuting can restart it; otherwise it
		// is torn down. Any exception is swallowed and the current flag is still returned.
		try {
			if (mute) {
				muted = true;
				if (!loopMusic) {
					stopMusic();
				} else if (player != null) {
					player.stop();
				}
			} else {
				muted = false;
				if (loopMusic) {
					player.prefetch();
					player.setLoopCount(-1);
					player.start();
				}
			}
		} catch (Exception e) {
		}
		return muted;
	}

	public static synchronized void playMidi(MIDlet midlet, String path) {
		try {
			// A new player is made only when sound is on and there is no player or it is closed or
			// prefetched; a player in any other state keeps going and the call does nothing.
			if (!muted && (player == null || player.getState() == Player.CLOSED || player.getState() == Player.PREFETCHED)) {
				stopMusic();
				player = Manager.createPlayer(midlet.getClass().getResourceAsStream(path), "audio/midi");
				if (playerListener != null) {
					player.addPlayerListener(playerListener);
				}
				player.prefetch();
				if (loopMusic) {
					// A loop count of -1 repeats without end.
					player.setLoopCount(-1);
				} else {
					player.setLoopCount(1);
				}
				player.start();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Each step has its own try so one failure does not skip the rest, and the null player lets
	 * playMidi create a fresh one.
	 */
	public static synchronized void stopMusic() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
			try {
				player.deallocate();
			} catch (Exception e) {
			}
			try {
				player.close();
			} catch (Exception e) {
			}
			try {
				if (playerListener != null) {
					player.removePlayerListener(playerListener);
				}
			} catch (Exception e) {
			}
			player = null;
		}
	}

	// ── Engine init / shutdown ───────────────────────────────

	public static void initEngine(MIDlet midlet, int first, int second, int third, int fourth, int fifth) {
		// Resources are loaded before the random source and the CRC table are set up.
		if (!loadResources(midlet))
			return;
		random = new Random();
		initCrcTable();
	}

	public static void shutdown() {
		// Afterwards crc32 and resource reads fail until initEngine runs again.
		stopMusic();
		random = null;
		bitBuffer = null;
		crcTable = null;
		unloadResources();
	}

	// ── Save/load via RMS ────────────────────────────────────

	public static void loadRecord(byte[] saveData) {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("savSQT", true);
			// On first run the caller's defaults are stored, so copying record 1 back leaves
			// saveData as it was.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(saveData, 0, saveData.length);
			}
			byte[] record = recordStore.getRecord(1);
			recordStore.closeRecordStore();
			// If the stored record is shorter than saveData, arraycopy throws before copying and
			// the exception is swallowed, so saveData keeps its contents.
			System.arraycopy(record, 0, saveData, 0, saveData.length);
			recordStore = null;
			record = null;
			System.gc();
		} catch (Exception e) {
		}
	}

	public static void saveRecord(byte[] saveData) {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("savSQT", true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(saveData, 0, saveData.length);
			} else {
				// Record IDs start at 1, so the one save record is overwritten in place.
				recordStore.setRecord(1, saveData, 0, saveData.length);
			}
			recordStore.closeRecordStore();
			recordStore = null;
			System.gc();
		} catch (Exception e) {
		}
	}

	// Vibrate at full strength for one second.
	public static void vibrate(Display display) {
		try {
			// Strength is a percentage and duration is in milliseconds.
			DeviceControl.startVibra(100, 1000L);
		} catch (IllegalStateException e) {
			// Vibrator not available on this device.
		}
	}

	// ── Image sequence helpers ───────────────────────────────

	public static void drawFrame(Graphics g, ImageSequence seq, int x, int y,
	                             int anchor, int srcX, int srcY,
	                             int width, int height, int transform) {
		// The clip is saved because clipRect narrows it to the frame rectangle, and it is restored
		// at the end.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(x, y, width, height);
		if (transform == 0) {
			// The whole image is offset so the source rectangle lands at (x, y); the clip hides
			// everything else.
			g.drawImage(seq.images[0], x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		} else {
			int drawX = srcX;
			int drawY = srcY;
			int transformFlag = 0;
			// Bit 1: horizontal flip.
			if ((transform & 0x2) != 0) {
				transformFlag |= DirectGraphics.FLIP_HORIZONTAL;
				// A flip mirrors the source rectangle inside the image: width 64, srcX 10, width
				// 16 gives drawX 64 - 26 = 38.
				drawX = seq.images[0].getWidth() - (srcX + width);
			}
			// Bit 0: vertical flip.
			if ((transform & 0x1) != 0) {
				transformFlag |= DirectGraphics.FLIP_VERTICAL;
				drawY = seq.images[0].getHeight() - (srcY + height);
			}
			// directGraphics must be set beforehand; only this path passes the caller's anchor.
			directGraphics.drawImage(seq.images[0], x - drawX, y - drawY,
					anchor, transformFlag);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	public static void setImage(ImageSequence seq, int index, Image img) {
		seq.images[index] = img;
	}

	public static void releaseImageSequence(ImageSequence seq) {
		// After release, getImageWidth and getImageHeight on this sequence would fail on the null
		// array.
		if (seq != null && seq.images != null) {
			for (int i = 0; i < seq.images.length; i++) {
				seq.images[i] = null;
			}
			seq.images = null;
		}
	}

	public static int getImageWidth(ImageSequence seq) {
		return seq.images[0].getWidth();
	}

	public static int getImageHeight(ImageSequence seq) {
		return seq.images[0].getHeight();
	}

	// Rebuild the images of a sequence with a replacement palette.
	public static ImageSequence rebuildImageSequence(ImageSequence seq, byte[] palette,
	                                                 int colorCount) {
		// Any failure returns the original sequence unchanged.
		try {
			int count = seq.images.length;
			ImageSequence result = new ImageSequence(count);
			for (int i = 0; i < count; i++) {
				// Only sequences built by loadImageSequence carry a real baseIndex; the
				// constructor default is -1.
				byte[] pngData = GameUtil.getResourceBytes(seq.baseIndex + i);
				byte[] patched = GameUtil.buildPng(pngData, palette, colorCount);
				GameUtil.setImage(result, i,
						Image.createImage(patched, 0, patched.length));
			}
			result.baseIndex = seq.baseIndex;
			return result;
		} catch (Exception e) {
			return seq;
		}
	}

	// Replace the data of the chunk following IHDR and optionally insert a tRNS chunk.
	public static byte[] buildPng(byte[] original, byte[] palette, int colorCount) {
		byte[] pngOut = null;
		// PNG signature (8 bytes) plus IHDR (25 bytes) end at 33, so the next chunk's length is at
		// 33 and its data starts at 41.
		int dataOffset = 41;
		// PNG lengths are big-endian.
		int dataLen = ((original[dataOffset - 8] & 0xff) << 24)
				+ ((original[dataOffset - 7] & 0xff) << 16)
				+ ((original[dataOffset - 6] & 0xff) << 8)
				+ (original[dataOffset - 5] & 0xff);
		if (colorCount == -1) {
			// No transparency chunk: patch the palette data in a copy.
			pngOut = new byte[original.length];
			System.arraycopy(original, 0, pngOut, 0, original.length);
			// The palette must hold at least dataLen bytes.
			System.arraycopy(palette, 0, pngOut, dataOffset, dataLen);
		} else {
			// Build a tRNS chunk and splice it in at offset 93.
			int trnsLength = colorCount + 1;
			// Twelve extra bytes hold the length, type and CRC fields.
			byte[] trnsChunk = new byte[trnsLength + 12];
			for (int i = 0; i < trnsChunk.length; i++)
				trnsChunk[i] = 0;
			// Only the low length byte is written, so trnsLength must fit in 0..255.
			trnsChunk[3] = (byte) trnsLength; // chunk length
			trnsChunk[4] = 't';
			trnsChunk[5] = 'R';
			trnsChunk[6] = 'N';
			trnsChunk[7] = 'S';
			int j = 8;
			for (j = 8; j < colorCount + 8; j++)
				trnsChunk[j] = -1;
			trnsChunk[j++] = 0;
			// Assemble final PNG: [prefix] + [tRNS chunk] + [rest]
			pngOut = new byte[original.length + trnsChunk.length];
			// Bytes before offset 93 are copied unchanged, so the palette patch at 41 keeps the
			// same positions in the output.
			System.arraycopy(original, 0, pngOut, 0, 93);
			System.arraycopy(trnsChunk, 0, pngOut, 93, trnsChunk.length);
			System.arraycopy(original, 93, pngOut, 93 + trnsChunk.length, original.length - 93);
			System.arraycopy(palette, 0, pngOut, dataOffset, dataLen);
			// Compute CRC over tRNS chunk type + payload and store it.
			int trnsCrc = crc32(trnsChunk, 4, (trnsChunk[3] & 0xff) + 4);
			pngOut[93 + trnsChunk.length - 4] = (byte) ((trnsCrc & 0xff000000) >> 24);
			pngOut[93 + trnsChunk.length - 3] = (byte) ((trnsCrc & 0x00ff0000) >> 16);
			pngOut[93 + trnsChunk.length - 2] = (byte) ((trnsCrc & 0x0000ff00) >> 8);
			pngOut[93 + trnsChunk.length - 1] = (byte) ((trnsCrc & 0x000000ff));
		}
		// Compute CRC over the patched chunk's type + data and store it.
		int plteCrc = crc32(pngOut, dataOffset - 4, dataLen + 4);
		pngOut[dataOffset + dataLen] = (byte) ((plteCrc & 0xff000000) >> 24);
		pngOut[dataOffset + dataLen + 1] = (byte) ((plteCrc & 0x00ff0000) >> 16);
		pngOut[dataOffset + dataLen + 2] = (byte) ((plteCrc & 0x0000ff00) >> 8);
		pngOut[dataOffset + dataLen + 3] = (byte) ((plteCrc & 0x000000ff));
		return pngOut;
	}

	// ── Small helpers ────────────────────────────────────────

	// Convert a packed 0x00RRGGBB color to 3 bytes in output[offset*3..].
	public static void writeRgbPixel(byte[] output, int offset, int color) {
		// offset counts pixels: offset 2 writes bytes 6 to 8, and 0x123456 becomes 0x12, 0x34,
		// 0x56.
		int o = offset * 3;
		output[o] = (byte) ((color & 0x00ff0000) >> 16);
		output[o + 1] = (byte) ((color & 0x0000ff00) >> 8);
		output[o + 2] = (byte) ((color & 0x000000ff));
	}

	// Absolute value.
	public static int absValue(int n) {
		return Math.abs(n);
	}

	// ── Bit cursor for custom-packed binary formats ──────────

	public static void setBitBuffer(byte[] buffer) {
		// There is one shared buffer and cursor, so setting a buffer restarts reading and writing
		// at bit 0.
		bitBuffer = buffer;
		bitPosition = 0;
	}

	public static void setBitPosition(int position) {
		bitPosition = position;
	}

	// Read N bits MSB-first from the active bit buffer.
	public static int readBits(int count) {
		int value = 0;
		for (int i = 1; i <= count; i++) {
			int byteIndex = bitPosition >> 3;
			// bitPosition 11 gives byteIndex 1 and bitLoc 7 - 3 = 4, counting from the least
			// significant bit.
			int bitLoc = 7 - (bitPosition - (byteIndex << 3));
			int bit = (bitBuffer[byteIndex] >> bitLoc) & 1;
			// The first bit read becomes the highest of the count bits.
			value += bit << (count - i);
			bitPosition++;
		}
		return value;
	}

	// Write N bits MSB-first into the active bit buffer.
	public static void writeBits(int value, int count) {
		for (int n = 1; n <= count; n++) {
			int byteIndex = bitPosition >> 3;
			int bitInByte = bitPosition - (byteIndex << 3);
			byte mask = (byte) (1 << (7 - bitInByte));
			if ((value & (1 << (count - n))) != 0) {
				bitBuffer[byteIndex] = (byte) (bitBuffer[byteIndex] | mask);
			} else {
				// 0xff ^ mask clears just this bit and keeps the rest of the byte.
				bitBuffer[byteIndex] = (byte) (bitBuffer[byteIndex] & (0xff ^ mask));
			}
			bitPosition++;
		}
	}
}
