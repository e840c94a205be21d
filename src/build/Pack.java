// Packs the readable parts in src/main/data into the resource blob "/d" that
// GameUtil.loadResources reads. A part's file name starts with its resource id; its extension
// says how it is stored: .txt text (a zero byte, then the text), .png as it is, .b numbers as
// bytes, .lb an int32 length and then bytes, .i16 an int32 length, an int32 count and then
// int16s. In number files '#' starts a comment. All ints are little-endian.
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.TreeMap;

public class Pack {

    /**
     * ByteArrayOutputStream.write keeps only the low eight bits, so the shifts by 0, 8, 16 and 24
     * emit the int low byte first: 0x01020304 becomes 04 03 02 01.
     */
    static void int32(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 32; i += 8) {
            out.write(value >> i);
        }
    }

    public static void main(String[] args) throws Exception {
        TreeMap<Integer, byte[]> parts = new TreeMap<>();
        for (File file : new File(args[0]).listFiles()) {
            String name = file.getName();
            String kind = name.substring(name.lastIndexOf('.') + 1);
            byte[] raw = Files.readAllBytes(file.toPath());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (kind.equals("png")) {
                out.write(raw);
            } else if (kind.equals("txt")) {
                out.write(0);
                // Only one trailing newline is dropped. An empty .txt part is the zero byte alone.
                out.write(raw, 0, raw.length > 0 && raw[raw.length - 1] == '\n' ? raw.length - 1 : raw.length);
            } else {
                // A number file needs at least one number. An empty one splits to a single empty
                // string, which Integer.parseInt rejects.
                String[] numbers = new String(raw, "ISO-8859-1").replaceAll("#.*", "").trim().split("\\s+");
                int size = kind.equals("i16") ? 2 : 1;
                if (!kind.equals("b")) {
                    // The length counts what follows it. For .i16 that is the int32 count plus two
                    // bytes a number, so 3 numbers give 10.
                    int32(out, numbers.length * size + (size == 2 ? 4 : 0));
                }
                if (size == 2) {
                    int32(out, numbers.length);
                }
                for (String number : numbers) {
                    int value = Integer.parseInt(number);
                    // Only the low byte is kept, so -1 is stored as 0xFF.
                    out.write(value);
                    if (size == 2) {
                        out.write(value >> 8);
                    }
                }
            }
            // The id is the name's leading digits. A name without them throws, and a second file
            // with the same id replaces the first.
            parts.put(Integer.valueOf(name.replaceAll("\\D.*", "")), out.toByteArray());
        }
        // Ids run from 0 to the highest one. Missing ids become empty resources.
        int count = parts.lastKey() + 1;
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        int32(blob, 0);
        int32(blob, count);
        // Two header ints come before count + 1 offsets; the extra one marks the end of the last
        // part. With count 3 the first part starts at 8 + 16 = 24.
        int offset = 8 + 4 * (count + 1);
        // A missing id adds no length, so its offset equals the next one.
        for (int id = 0; id <= count; id++) {
            int32(blob, offset);
            offset += parts.containsKey(id) ? parts.get(id).length : 0;
        }
        // TreeMap yields parts in ascending id order, the same order the offsets were summed in.
        for (byte[] part : parts.values()) {
            blob.write(part);
        }
        new File(args[1]).getParentFile().mkdirs();
        try (FileOutputStream file = new FileOutputStream(args[1])) {
            blob.writeTo(file);
        }
    }
}
