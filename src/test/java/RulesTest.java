import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that the jobs rest on, run without the host: the save record, the notes, the puzzle
 * variants, the text layout and the resource index. Record stores need the host, so here a
 * record is only written to and read from the save buffer.
 */
public class RulesTest {

    /** Only a handle for the MIDlet suite's resources. */
    static class Suite extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    @Before
    public void freshRecord() {
        // loadResources reads the "/d" blob that Pack builds.
        GameUtil.loadResources(new Suite());
        Viewport.createSaveData();
        Viewport.resetSaveData();
    }

    @Test
    public void aDamagedRecordIsReset() {
        Viewport.saveData[9] = 77;
        Viewport.storeSaveData();
        Viewport.saveData[9] = 0;
        // A stored record loads back unchanged.
        assertTrue(Viewport.loadSaveData());
        assertEquals(77, Viewport.saveData[9]);

        // One flipped bit makes the load fail and resets the data: points 100, save byte 19 -1.
        Viewport.recordBytes[100] ^= 1;
        assertFalse(Viewport.loadSaveData());
        assertEquals(100, Viewport.saveData[9]);
        assertEquals(-1, Viewport.saveData[19]);

        Viewport.saveData[9] = 77;
        Viewport.storeSaveData();
        // A zeroed byte 1 is rejected the same way.
        Viewport.recordBytes[1] = 0;
        assertFalse(Viewport.loadSaveData());
        assertEquals(100, Viewport.saveData[9]);
    }

    @Test
    public void aCellHoldsAtMostFourNotesPerPlayer() {
        assertTrue(Viewport.writeNote(10, 3, 0, true));
        // Digit d is bit d - 1, so 3 gives 1 << 2. Digits 3, 5, 6 and 7 give 0x74.
        assertEquals(1 << 2, Viewport.readNotes(10, 0));
        for (int digit = 5; digit <= 7; digit++) {
            assertTrue(Viewport.writeNote(10, digit, 0, true));
        }
        // A fifth note is refused.
        assertFalse(Viewport.writeNote(10, 9, 0, true));
        assertEquals(0x74, Viewport.readNotes(10, 0));
        assertTrue(Viewport.writeNote(10, 5, 0, false));
        assertEquals(0x64, Viewport.readNotes(10, 0));
        assertEquals(0, Viewport.readNotes(11, 0));
        assertEquals(0, Viewport.readNotes(10, 1));
        // Digit 0 clears every note of the cell.
        assertTrue(Viewport.writeNote(10, 0, 0, true));
        assertEquals(0, Viewport.readNotes(10, 0));
    }

    /** Points a new game at book 2's fifth puzzle. */
    static void openBook() {
        Viewport.allocBuffers();
        Viewport.gameType = 1;
        Viewport.stateFlags = 0;
        Viewport.saveData[2] = 1;
        Viewport.saveData[19] = 4;
    }

    static byte[] loadBookPuzzle(int variant) {
        // Save byte 8 selects the variant that loadPuzzle applies.
        Viewport.saveData[8] = (byte) variant;
        Viewport.loadPuzzle();
        return Viewport.cellFlags.clone();
    }

    @Test
    public void variantsShiftTheDigitsAndMirrorTheGrid() {
        openBook();
        byte[] plain = loadBookPuzzle(0);
        byte[] mirrored = loadBookPuzzle(0x33);
        for (int cell = 0; cell < 81; cell++) {
            // Cell c takes cell 80 - c of the plain grid.
            int source = plain[80 - cell];
            int digit = source & 15;
            // Variant 0x33 shifts digits by 3 with wraparound, so 7 becomes 1 and 5 becomes 8.
            // Givens carry 16; empty cells stay 0.
            assertEquals(digit == 0 ? 0 : ((3 - 1 + digit) % 9 + 1) | 16, mirrored[cell]);
        }
        // The applied variant is recorded in save byte 21.
        assertEquals(0x33, Viewport.saveData[21]);
        Viewport.saveData[7] = 1;
        // Save byte 7 changes which puzzle loads.
        assertFalse(java.util.Arrays.equals(plain, loadBookPuzzle(0)));

        // renewing a book twice moves through both chapters, then to the next variant
        Viewport.saveData[7] = 0;
        Viewport.renewBook();
        assertEquals(1, Viewport.saveData[7]);
        assertEquals(0, Viewport.saveData[8]);
        Viewport.renewBook();
        assertEquals(0, Viewport.saveData[7]);
        assertEquals(0x10, Viewport.saveData[8]);
    }

    @Test
    public void aResumedCreatedPuzzleHoldsOnlyItsOwnGivens() {
        openBook();
        loadBookPuzzle(0);

        // Type 4 with stateFlags 2048 loads from the save record, not from the book.
        Viewport.gameType = 4;
        Viewport.stateFlags = 2048;
        java.util.Arrays.fill(Viewport.saveData, 43, 205, (byte) 0);
        // Save byte 124 holds the given of cell 0; bytes 43 onward hold the entered values.
        Viewport.saveData[124] = 5;
        Viewport.saveData[43 + 1] = 3;
        Viewport.loadPuzzle();
        assertEquals(5 | 16, Viewport.cellFlags[0]);
        assertEquals(3, Viewport.cellValues[1]);
        for (int cell = 1; cell < 81; cell++) {
            assertEquals(0, Viewport.cellFlags[cell]);
        }
    }

    static void text(String text) {
        // The text ends with a zero character.
        Viewport.textChars = (text + "\0").toCharArray();
        Viewport.computeLineBreaks();
    }

    @Test(timeout = 10000)
    public void textBreaksIntoLinesPagesAndFilledPlaceholders() {
        Viewport.allocateGlyphs(1);
        // The 516 bytes are four header bytes and then two for each code 0 to 255.
        byte[] glyphs = new byte[516];
        glyphs[0] = 1;
        glyphs[2] = 10;
        for (int code = 32; code < 256; code++) {
            glyphs[4 + code * 2 + 1] = 5;
        }
        Viewport.fontData[0] = glyphs;
        Viewport.panelFont = 0;

        text("ab\n\ncd");
        // "ab" starts at 0, the empty line at 3 with length 0, and "cd" at 4 with length 2.
        assertArrayEquals(new int[] {2 << 16, 3, 2 << 16 | 4}, Viewport.lineTable);

        // six-pixel characters in 60 pixels: two four-letter words a line, four lines a page
        text("aaaa bbbb cccc dddd eeee ffff\ngggg hhhh iiii");
        // The first line takes three rows and the second two, so five rows need two pages.
        assertEquals(1, Viewport.drawWrappedText(null, 0, 0, 0, 60, 0, 1));
        assertEquals(2, Viewport.drawWrappedText(null, 0, 0, 0, 60, 0, -1));
        text("aaaa bbbb cccc @dddd");
        // Two rows still take two pages, because of the '@'.
        assertEquals(2, Viewport.drawWrappedText(null, 0, 0, 0, 60, 0, -1));

        // a word wider than a row is cut before the letter that does not fit, from the first row
        // on, and no letter is lost: 28 b as 9 + 9 + 9, then "b aaaa", four rows on one page;
        // after "aaaa" they take rows 9 + 9 + 9 + 1, five rows on two pages
        text("bbbbbbbbbbbbbbbbbbbbbbbbbbbb aaaa");
        assertEquals(4, Viewport.drawWrappedText(null, 0, 0, 0, 0, 60, 0, 0));
        assertEquals(1, Viewport.drawWrappedText(null, 0, 0, 0, 60, 0, -1));
        text("aaaa bbbbbbbbbbbbbbbbbbbbbbbbbbbb");
        assertEquals(5, Viewport.drawWrappedText(null, 0, 0, 0, 0, 60, 0, 0));
        assertEquals(2, Viewport.drawWrappedText(null, 0, 0, 0, 60, 0, -1));

        text("Top\nPoints ~~~~ of ~~~~~~\nEnd");
        Viewport.fillPlaceholders(1, 1, 42, null);
        Viewport.fillPlaceholders(1, 0, 0, "1.0.0");
        assertEquals("Points 1.0. of 42\u00a7\u00a7\u00a7\u00a7", new String(Viewport.textChars, 4, 21));
    }

    @Test
    public void aMirroredSpriteMovesAndHoldsAsItsMirrorImage() {
        // one animation of one keyframe with timing (4) and a box (8): 200 ticks at 3 px a tick,
        // the box 10 px from the origin and 4 px wide
        byte[] anim = {0, 1, 0, 0, 4 | 8, 0, 0, 0, (byte) 200, 0, 3, 0, 10, 0, 4, 4};
        int[] left = new int[2];
        for (int mirror = 0; mirror < 2; mirror++) {
            Sprite sprite = new Sprite();
            sprite.animData = anim;
            sprite.renderFlags = 0x80000;
            sprite.setAnimation(0);
            // Mirror mode 2 mirrors the sprite about its origin.
            sprite.mirrorMode = (byte) (mirror * 2);
            for (int tick = 0; tick < 150; tick++) {
                sprite.nextFrame();
            }
            // After 150 of the 200 ticks the animation is still running.
            assertFalse(Sprite.isFinished(sprite));
            // Boxes hold 8.8 fixed point, hence the << 8 below.
            left[mirror] = sprite.boxes[4];
            for (int tick = 0; tick < 60; tick++) {
                sprite.nextFrame();
            }
            assertTrue(Sprite.isFinished(sprite));
        }
        assertEquals((10 + 150 * 3) << 8, left[0]);
        // The mirrored box's left edge is minus its right edge: -(460 + 4).
        assertEquals(-((10 + 150 * 3 + 4) << 8), left[1]);
    }

    @Test
    public void aRecolouredImageWithTransparencyKeepsValidChunks() {
        // signature, IHDR and a 16-colour PLTE end at 93, where the tRNS chunk goes
        byte[] png = new byte[93 + 12];
        png[33 + 3] = 48;
        GameUtil.initCrcTable();
        byte[] out = GameUtil.buildPng(png, new byte[48], 127);
        // The added chunk has 128 bytes of data.
        assertEquals(128, out[93 + 3] & 0xff);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        // Following PNG, the CRC covers the chunk type and its data and is stored big-endian after
        // the data.
        crc.update(out, 93 + 4, 4 + 128);
        assertEquals((int) crc.getValue(), java.nio.ByteBuffer.wrap(out, 93 + 8 + 128, 4).getInt());
    }

    @Test
    public void resourcesRunFromTheirOffsetToTheNext() throws Exception {
        byte[] modes = GameUtil.getResourceBytes(99);
        // A .i16 resource keeps its own length int, then the count int (150) and the int16s.
        assertEquals(4 + 4 + 15 * 10 * 2, modes.length);
        assertEquals(150, modes[4] & 0xff);
        // Id 1 has no part file, so it is empty.
        assertEquals(0, GameUtil.getResourceBytes(1).length);
        // Resource 98 holds 63 int16s.
        assertEquals(0, GameUtil.readResourceLength(GameUtil.openResource(98)) - 4 - 4 - 21 * 3 * 2);

        // a zero offset takes the end from the entry after it
        Field offsets = GameUtil.class.getDeclaredField("resourceOffsets");
        offsets.setAccessible(true);
        int[] saved = (int[]) offsets.get(null);
        // Resource 0 starts at 100. The next offset is zero, so its end comes from 160: 60 bytes.
        offsets.set(null, new int[] {100, 0, 160});
        try {
            assertEquals(60, GameUtil.readResourceLength(new ByteCursor(null, 0)));
        } finally {
            // The array is static, so it is put back even when the assertion fails.
            offsets.set(null, saved);
        }
    }
}
