// Build step (run by tools/android-resources.sh): checks that aapt's symbol table gives every id of
// the committed R.java its value, then writes one R class per library package holding the symbols
// of that library's R.txt with aapt's final values.
// Usage: java LibR.java <aapt R.txt> <app R.java> <output dir> <unpacked aar dir>...
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

/**
 * All work happens in main, in three passes that share the map fin, which holds aapt's full R.txt
 * line under the key "type name": checking R.java, grouping library symbols by manifest package,
 * and writing the classes. A failed check exits with status 1 before anything is written. Every
 * written value, including int[] arrays, is copied from aapt's line and never from the library's
 * own R.txt.
 */
public class LibR {
    public static void main(String[] args) throws Exception {
        Map<String, String> fin = new HashMap<>();   // "type name" -> full R.txt line
        for (String l : Files.readAllLines(Path.of(args[0]))) {
            String[] p = l.split(" ", 4);
            // The split limit of 4 keeps an array value such as "{ 0x7f010000, 0x7f010001 }" in
            // one part, and "int string app_name 0x7f0a0001" is stored under "string app_name".
            if (p.length == 4) fin.put(p[1] + " " + p[2], l);
        }
        List<String> bad = new ArrayList<>();
        String type = null;
        Pattern cls = Pattern.compile("class (\\w+) \\{"), fld = Pattern.compile("int (\\w+) = (0x[0-9a-f]+);");
        for (String l : Files.readAllLines(Path.of(args[1]))) {
            Matcher c = cls.matcher(l), f = fld.matcher(l);
            // A class header sets the type for the fields below it. The fld pattern matches only
            // int fields with lowercase hex, so int[] arrays are not checked.
            if (c.find()) type = c.group(1);
            else if (f.find()) {
                String want = "int " + type + " " + f.group(1) + " " + f.group(2);
                // A symbol that aapt lacks is reported with "(aapt: null)".
                if (!want.equals(fin.get(type + " " + f.group(1)))) bad.add(want + " (aapt: " + fin.get(type + " " + f.group(1)) + ")");
            }
        }
        if (!bad.isEmpty()) {
            System.err.println("aapt's ids differ from R.java:\n  " + String.join("\n  ", bad));
            System.exit(1);
        }
        Map<String, TreeMap<String, TreeSet<String>>> pkgs = new TreeMap<>();
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        for (int i = 3; i < args.length; i++) {
            Path dir = Path.of(args[i]), rtxt = dir.resolve("R.txt");
            if (!Files.exists(rtxt)) continue;
            Matcher m = pkg.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            if (!m.find()) continue;
            // AARs that share a package merge into one R class, and the TreeSet drops duplicate
            // lines and keeps the output sorted.
            TreeMap<String, TreeSet<String>> types = pkgs.computeIfAbsent(m.group(1), k -> new TreeMap<>());
            for (String l : Files.readAllLines(rtxt)) {
                String[] p = l.split(" ", 4);
                if (p.length < 3) continue;
                // Symbols missing from aapt's table are left out of the library's R class.
                String line = fin.get(p[1] + " " + p[2]);
                if (line != null) types.computeIfAbsent(p[1], k -> new TreeSet<>()).add(line);
            }
        }
        for (var e : pkgs.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (var t : e.getValue().entrySet()) {
                sb.append("  public static final class ").append(t.getKey()).append(" {\n");
                for (String l : t.getValue()) {
                    String[] p = l.split(" ", 4);
                    sb.append("    public static ").append(p[0]).append(' ').append(p[2]).append(" = ")
                      .append(p[3]).append(";\n");
                }
                sb.append("  }\n");
            }
            // For example, com.example.lib is written to <output dir>/com/example/lib/R.java, and
            // any earlier file there is replaced.
            Path out = Path.of(args[2], e.getKey().replace('.', '/'), "R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb.append("}\n").toString());
        }
    }
}
