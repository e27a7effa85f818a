/*
 * Holds strings read from a stream as a packed-int count, then for each string a packed-int byte
 * length followed by UTF-8 bytes; lookups are by index.
 */
package unnamed;

import java.io.InputStream;

public final class StringTable {
    private String[] lines;

    private StringTable() {
    }

    public final String getString(int i) {
        // Any index outside the table gives an empty string rather than an exception.
        if (i < 0 || i >= this.lines.length) {
            return "";
        }
        return this.lines[i];
    }

    public static StringTable read(InputStream r) {
        try {
            StringTable s = new StringTable();
            s.readLines(r);
            return s;
        } catch (Exception ex) {
            return null;
        }
    }

    // Reads a count followed by length-prefixed UTF-8 strings
    private void readLines(InputStream in) throws Exception {
        int count = readInt(in);
        lines = new String[count];
        for (int k = 0; k < count; k++) {
            byte[] b = new byte[readInt(in)];
            in.read(b);
            lines[k] = new String(b, "UTF-8");
        }
    }

    private static int readInt(InputStream s) throws Exception {
        return ResourceCache.readPackedInt(s);
    }
}
