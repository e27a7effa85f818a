/*
 * Turns readable sources into the binary resources the game loads, nearly every number written as
 * a packed variable-length int. main loads strings.txt into the shared strings list, then builds
 * every ui resource in id order through build, which picks a writer by file extension. Scene
 * writing appends inline texts to strings and inline as it goes, so the header file s, which ends
 * with the whole string table, must be written after all scenes. ss.dat and the logo files follow.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Writes the game's resource pack into the jar's class folder from the readable sources under
 * src/main/pack: java tools/Pack.java src/main/pack target/classes
 *
 * ui/NN-name.KIND is resource NN of the "ui" pack; KIND is scene, frames, map, level, png, wav or
 * mid. strings.txt holds the string table's fixed ids; texts written inline in scenes are added
 * after them. ui/header.txt names the main and loading scenes. ss.txt becomes /ss.dat and
 * logo/NAME.png and logo/NAME.mid the files under /logo.
 */
public class Pack {
    /**
     * Property names a scene line may use as keys; a name missing here is parsed as a number, so
     * any key can still be written numerically.
     */
    static final Map<String, Integer> PROPS = new LinkedHashMap<>();
    /**
     * Action op names for @ lines, with the same numeric fallback.
     */
    static final Map<String, Integer> OPS = new LinkedHashMap<>();
    static {
        String[] p = {"x", "0", "y", "1", "w", "2", "h", "3", "vis", "4", "anchor", "5", "align", "6", "mode", "7",
            "text", "8", "png", "9", "trans", "11", "fill", "12", "fs", "13", "anim", "14", "color", "15", "id", "16",
            "key", "17", "timer", "18", "focus", "19", "blink", "20", "blinkoff", "21", "step", "30", "wrap", "31",
            "music", "50", "hook", "51", "init", "65"};
        for (int i = 0; i < p.length; i += 2) PROPS.put(p[i], Integer.valueOf(p[i + 1]));
        String[] o = {"hide", "0", "show", "1", "sound", "2", "load", "3", "menu", "4", "quit", "5", "game", "30",
            "pick", "31", "answer", "33"};
        for (int i = 0; i < o.length; i += 2) OPS.put(o[i], Integer.valueOf(o[i + 1]));
    }

    /**
     * A string's id is its index: fixed ids from strings.txt first, then inline texts. inline
     * holds only quoted scene texts, so a repeated one shares an id across scenes, while one equal
     * to a fixed string gets a new id.
     */
    static final List<String> strings = new ArrayList<>();
    static final Map<String, Integer> inline = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        File src = new File(args[0]);
        File out = new File(args[1]);
        // Each line is an id, optionally a space and the text; a bare id stores an empty string.
        // Ids must run 0, 1, 2 in order, so a second line starting with 3 fails.
        for (String line : lines(new File(src, "strings.txt"))) {
            int sp = line.indexOf(' ');
            int id = Integer.parseInt(sp < 0 ? line : line.substring(0, sp));
            if (id != strings.size()) throw new IOException("strings.txt: id " + id + " out of order");
            strings.add(sp < 0 ? "" : line.substring(sp + 1));
        }
        File[] files = new File(src, "ui").listFiles();
        Map<Integer, File> res = new java.util.TreeMap<>();
        for (File f : files) {
            String n = f.getName();
            if (n.equals("header.txt")) continue;
            // The id is the number before the first dash, so 07-menu.scene is resource 7; two
            // files with one number are refused.
            Integer id = Integer.valueOf(n.substring(0, n.indexOf('-')));
            if (res.put(id, f) != null) throw new IOException("two resources with id " + id);
        }
        File ui = new File(out, "ui");
        ui.mkdirs();
        int count = res.size();
        for (Map.Entry<Integer, File> e : res.entrySet()) {
            // The TreeMap yields ascending ids, so they cover 0 to count-1 exactly when none
            // reaches count: ids 0, 1, 3 give count 3 and fail at 3.
            if (e.getKey() >= count) throw new IOException("resource ids must run from 0 without gaps: " + e.getKey());
            Files.write(new File(ui, String.valueOf(e.getKey())).toPath(), build(e.getValue()));
        }
        Map<String, Integer> header = new LinkedHashMap<>();
        for (String line : lines(new File(src, "ui/header.txt"))) {
            String[] t = line.split("\\s+");
            header.put(t[0], Integer.valueOf(t[1]));
        }
        // Header layout: resource count, main scene id, loading scene id, string count, then each
        // string as its UTF-8 byte length and bytes.
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        packed(s, count);
        packed(s, header.get("main"));
        packed(s, header.get("loading"));
        packed(s, strings.size());
        for (String str : strings) {
            byte[] b = str.getBytes(StandardCharsets.UTF_8);
            packed(s, b.length);
            s.write(b);
        }
        Files.write(new File(ui, "s").toPath(), s.toByteArray());

        ByteArrayOutputStream ss = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ss);
        // ss.dat uses plain DataOutputStream: a big-endian entry count, then the first two tokens
        // of each line as modified UTF-8.
        List<String> entries = lines(new File(src, "ss.txt"));
        d.writeInt(entries.size());
        for (String line : entries) {
            String[] t = line.split("\\s+");
            d.writeUTF(t[0]);
            d.writeUTF(t[1]);
        }
        Files.write(new File(out, "ss.dat").toPath(), ss.toByteArray());

        File logo = new File(out, "logo");
        logo.mkdirs();
        for (File f : new File(src, "logo").listFiles()) {
            String n = f.getName();
            Files.write(new File(logo, n).toPath(), build(f));
        }
    }

    /** The file's lines without comments (from //) and blank lines. */
    static List<String> lines(File f) throws IOException {
        List<String> r = new ArrayList<>();
        for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            int c = commentAt(l);
            if (c >= 0) l = l.substring(0, c);
            if (!l.trim().isEmpty()) r.add(l.replaceAll("\\s+$", ""));
        }
        return r;
    }

    static int commentAt(String l) {
        // q tracks whether the scan is inside quotes, so // in a quoted text is kept; a quote mark
        // cannot be escaped.
        boolean q = false;
        for (int i = 0; i < l.length() - 1; i++) {
            if (l.charAt(i) == '"') q = !q;
            else if (!q && l.charAt(i) == '/' && l.charAt(i + 1) == '/') return i;
        }
        return -1;
    }

    static byte[] build(File f) throws Exception {
        String n = f.getName();
        String kind = n.substring(n.lastIndexOf('.') + 1);
        List<String> l = lines(f);
        try {
            switch (kind) {
                case "scene": return scene(l);
                case "frames": return frames(l);
                case "map": return map(l);
                case "level": return ints(l);
                case "png": return png(l);
                case "wav": return wav();
                // A mid source holds only a note number on its first line; an empty one gives note
                // 60.
                case "mid": return midi(l.isEmpty() ? 60 : Integer.parseInt(l.get(0).trim()));
                default: throw new IOException("unknown kind " + kind);
            }
        } catch (RuntimeException e) {
            throw new IOException(n + ": " + e, e);
        }
    }

    // ---- packed ints (ResourceCache.readPackedInt) ----
    static void packed(ByteArrayOutputStream o, int v) {
        if (v >= -64 && v <= 63) {
            o.write(v & 0x7F);
        } else if (v >= -8192 && v <= 8191) {
            o.write(0x80 | ((v >> 8) & 0x3F));
            o.write(v & 0xFF);
        } else if (v >= -(1 << 20) && v < (1 << 20)) {
            o.write(0xC0 | ((v >> 16) & 0x1F));
            o.write((v >> 8) & 0xFF);
            o.write(v & 0xFF);
        } else if (v >= -(1 << 27) && v < (1 << 27)) {
            o.write(0xE0 | ((v >> 24) & 0x0F));
            o.write((v >> 16) & 0xFF);
            o.write((v >> 8) & 0xFF);
            o.write(v & 0xFF);
        } else {
            o.write(0xF0);
            o.write(v >>> 24);
            o.write((v >> 16) & 0xFF);
            o.write((v >> 8) & 0xFF);
            o.write(v & 0xFF);
        }
    }

    static int num(String s) {
        s = s.trim();
        // Hex is parsed as a long and narrowed, so colours with high alpha fit: 0xFF000000 becomes
        // -16777216.
        if (s.startsWith("0x")) return (int) Long.parseLong(s.substring(2), 16);
        if (s.startsWith("-0x")) return -(int) Long.parseLong(s.substring(3), 16);
        return Integer.parseInt(s);
    }

    /** Whitespace-separated numbers, all packed. */
    static byte[] ints(List<String> l) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (String line : l) for (String t : line.trim().split("\\s+")) packed(o, num(t));
        return o.toByteArray();
    }

    // ---- scenes (SceneNode.readNode) ----
    static final class Node {
        /**
         * menu is the number after a colon in the type token, or -1; each action is {id, op, arg,
         * op, arg, ...}.
         */
        int type, menu, indent;
        List<int[]> props = new ArrayList<>();
        List<int[]> actions = new ArrayList<>();
        List<Node> children = new ArrayList<>();
    }

    static byte[] scene(List<String> l) {
        List<Node> stack = new ArrayList<>();
        Node root = null;
        for (String line : l) {
            int indent = 0;
            while (line.charAt(indent) == ' ') indent++;
            List<String> t = tokens(line.trim());
            if (t.get(0).startsWith("@")) {
                Node n = stack.get(stack.size() - 1);
                // Sized for the id plus two slots per further token, then trimmed to k: @4 show
                // 7010 gives {4, 1, 7010}. An op without its argument throws.
                int[] a = new int[t.size() * 2 - 1];
                a[0] = num(t.get(0).substring(1));
                int k = 1;
                for (int i = 1; i < t.size(); i += 2) {
                    Integer op = OPS.get(t.get(i));
                    a[k++] = op != null ? op : num(t.get(i));
                    a[k++] = num(t.get(i + 1));
                }
                n.actions.add(java.util.Arrays.copyOf(a, k));
                continue;
            }
            Node n = new Node();
            n.indent = indent;
            String[] tm = t.get(0).split(":");
            n.type = num(tm[0]);
            n.menu = tm.length > 1 ? num(tm[1]) : -1;
            for (int i = 1; i < t.size(); i++) {
                String[] kv = t.get(i).split("=", 2);
                Integer key = PROPS.get(kv[0]);
                int k = key != null ? key : num(kv[0]);
                int v;
                // A quoted value becomes a string id, appended after the fixed strings on first
                // use.
                if (kv[1].startsWith("\"")) {
                    String str = kv[1].substring(1, kv[1].length() - 1);
                    Integer id = inline.get(str);
                    if (id == null) {
                        id = strings.size();
                        strings.add(str);
                        inline.put(str, id);
                    }
                    v = id;
                } else {
                    v = num(kv[1]);
                }
                n.props.add(new int[] {k, v});
            }
            while (!stack.isEmpty() && stack.get(stack.size() - 1).indent >= indent) stack.remove(stack.size() - 1);
            if (stack.isEmpty()) {
                if (root != null) throw new IllegalStateException("two roots");
                root = n;
            } else {
                stack.get(stack.size() - 1).children.add(n);
            }
            stack.add(n);
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The root's menu is never written; children write theirs only when their type is 5.
        packed(o, root.type);
        body(o, root);
        return o.toByteArray();
    }

    static List<String> tokens(String s) {
        // Splits on spaces but keeps a quoted run, quotes included, in one token, so text="Two
        // words" stays whole.
        List<String> r = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            if (s.charAt(i) == ' ') { i++; continue; }
            int j = i;
            boolean q = false;
            while (j < s.length() && (q || s.charAt(j) != ' ')) {
                if (s.charAt(j) == '"') q = !q;
                j++;
            }
            r.add(s.substring(i, j));
            i = j;
        }
        return r;
    }

    static void body(ByteArrayOutputStream o, Node n) {
        // Layout: prop count and pairs, action count and for each its id, pair count and pairs,
        // then child count and children.
        packed(o, n.props.size());
        for (int[] p : n.props) { packed(o, p[0]); packed(o, p[1]); }
        packed(o, n.actions.size());
        for (int[] a : n.actions) {
            packed(o, a[0]);
            packed(o, (a.length - 1) / 2);
            for (int i = 1; i < a.length; i++) packed(o, a[i]);
        }
        packed(o, n.children.size());
        for (Node c : n.children) {
            packed(o, c.type);
            if (c.type == 5) packed(o, c.menu);
            body(o, c);
        }
    }

    // ---- FrameSets (FrameSet.read) ----
    static byte[] frames(List<String> l) {
        // Parts are written with no per-part length, while frames and sequences are each prefixed
        // by their count of 4- and 2-number entries.
        int png = 0;
        List<int[]> parts = new ArrayList<>(), frames = new ArrayList<>(), seqs = new ArrayList<>();
        for (String line : l) {
            String[] t = line.trim().split("\\s+");
            int[] v = new int[t.length - 1];
            for (int i = 1; i < t.length; i++) v[i - 1] = num(t[i]);
            switch (t[0]) {
                case "png": png = v[0]; break;
                case "part": parts.add(v); break;
                case "frame": frames.add(v); break;
                case "seq": seqs.add(v); break;
                // partgrid below lays parts row by row: with 16 by 16 parts in 4 columns, part 5
                // starts at (16, 16) from the origin.
                case "seqs": for (int i = 0; i < v[0]; i++) seqs.add(java.util.Arrays.copyOfRange(v, 1, v.length)); break;
                // partgrid x0 y0 w h cols n: n parts of w x h, row by row
                case "partgrid": for (int i = 0; i < v[5]; i++) parts.add(new int[] {v[0] + i % v[4] * v[2], v[1] + i / v[4] * v[3], v[2], v[3]}); break;
                // frames p0 n ox oy: n frames, frame j = part p0+j at (ox, oy)
                case "frames": for (int i = 0; i < v[1]; i++) frames.add(new int[] {v[0] + i, v[2], v[3], 0}); break;
                // seqcycle n f0 count d: n sequences, sequence s = frame f0 + s % count
                case "seqcycle": for (int i = 0; i < v[0]; i++) seqs.add(new int[] {v[1] + i % v[2], v[3]}); break;
                default: throw new IllegalArgumentException(line);
            }
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        packed(o, png);
        packed(o, parts.size());
        for (int[] p : parts) for (int x : p) packed(o, x);
        for (List<int[]> list : java.util.Arrays.asList(frames, seqs)) {
            packed(o, list.size());
            for (int[] f : list) {
                // A frame line of 8 numbers therefore counts as 2 entries.
                packed(o, f.length / (list == frames ? 4 : 2));
                for (int x : f) packed(o, x);
            }
        }
        return o.toByteArray();
    }

    // ---- maps (Animation.load): "layer png tileW tileH" then one row of cells a line ('.' = -1) ----
    static byte[] map(List<String> l) {
        // Cell lines join the latest layer line, so one before any layer fails. Each layer writes
        // png, tile width, tile height, columns from its first row, row count and cells, then one
        // zero byte per four cells rounded up: 3 rows of 3 give 3 bytes.
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        List<List<String>> layers = new ArrayList<>();
        List<String> heads = new ArrayList<>();
        for (String line : l) {
            if (line.startsWith("layer")) {
                heads.add(line);
                layers.add(new ArrayList<>());
            } else {
                layers.get(layers.size() - 1).add(line.trim());
            }
        }
        packed(o, layers.size());
        for (int i = 0; i < layers.size(); i++) {
            String[] h = heads.get(i).split("\\s+");
            List<String> rows = layers.get(i);
            int cols = rows.get(0).split("\\s+").length;
            packed(o, num(h[1]));
            packed(o, num(h[2]));
            packed(o, num(h[3]));
            packed(o, cols);
            packed(o, rows.size());
            for (String r : rows) {
                String[] c = r.split("\\s+");
                if (c.length != cols) throw new IllegalArgumentException("ragged row: " + r);
                for (String x : c) packed(o, x.equals(".") ? -1 : num(x));
            }
            o.write(new byte[(cols * rows.size() + 3) / 4], 0, (cols * rows.size() + 3) / 4);
        }
        return o.toByteArray();
    }

    // ---- placeholder art: "W H" then "rect x y w h ARGB" lines ----
    static byte[] png(List<String> l) throws IOException {
        // A cells line paints SIZE-pixel squares row by row over COLS columns: with size 2 and 3
        // columns the fourth colour fills x 0-1, y 2-3. Any other line is read as x y w h colour
        // after its first token.
        String[] size = l.get(0).trim().split("\\s+");
        BufferedImage img = new BufferedImage(num(size[0]), num(size[1]), BufferedImage.TYPE_INT_ARGB);
        for (String line : l.subList(1, l.size())) {
            String[] t = line.trim().split("\\s+");
            if (t[0].equals("cells")) { // cells SIZE COLS colour...: square cells row by row
                int z = num(t[1]), cols = num(t[2]);
                for (int k = 3; k < t.length; k++)
                    for (int j = 0; j < z; j++) for (int i = 0; i < z; i++) img.setRGB((k - 3) % cols * z + i, (k - 3) / cols * z + j, num(t[k]));
                continue;
            }
            int x = num(t[1]), y = num(t[2]), w = num(t[3]), h = num(t[4]), c = num(t[5]);
            for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) img.setRGB(i, j, c);
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        return o.toByteArray();
    }

    /** 8-bit mono PCM, 8 kHz, 400 silent samples. */
    static byte[] wav() throws IOException {
        int n = 400;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // DataOutputStream is big-endian, so each RIFF field is byte-reversed. Byte rate equals
        // the 8000 Hz rate since a sample is one byte, and 128 is silence in unsigned 8-bit PCM.
        d.writeBytes("RIFF");
        d.writeInt(Integer.reverseBytes(36 + n));
        d.writeBytes("WAVEfmt ");
        d.writeInt(Integer.reverseBytes(16));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeInt(Integer.reverseBytes(8000));
        d.writeInt(Integer.reverseBytes(8000));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 8));
        d.writeBytes("data");
        d.writeInt(Integer.reverseBytes(n));
        for (int i = 0; i < n; i++) d.write(128);
        return b.toByteArray();
    }

    /** SMF type 0, one track: one short note, then end of track. */
    static byte[] midi(int note) throws IOException {
        // Note-on at delta 0, note-off after 0x60 = 96 ticks, one quarter at the header's 96 ticks
        // per quarter, then the end-of-track event.
        byte[] track = {0x00, (byte) 0x90, (byte) note, 0x40, 0x60, (byte) 0x80, (byte) note, 0x40, 0x00, (byte) 0xFF, 0x2F, 0x00};
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // MIDI files are big-endian, so no reversal: header length 6, format 0, one track.
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(track.length);
        d.write(track);
        return b.toByteArray();
    }
}
