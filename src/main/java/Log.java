/**
 * Writes each message passed to print to standard output, one line each.
 */
public class Log {

    public static void print(String s) {
        System.out.println(s);
    }
}
