import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Builds the string tables src/main/resources/7s_<Lang>[_Big|_Head].dat from the texts in
 * tools/strings/<Lang>[_Big|_Head].txt (UTF-8, one row per line). Each row is written as big-endian
 * shorts ended by -1. ImageFont2 tables: glyph = char - 32, accented letters from 95 in the order of
 * EXTRA, '|' = line break (300), '^' = indent (301). ImageFont headings: glyph = char - 46 ('.' to 'z').
 * Run from the repository root: java tools/MakeStrings.java
 */
public class MakeStrings {
    // ÀÁÂÄÇÈÉÊËÌÍÎÏÑÒÓÔÖÙÚÛÜßàáâäçèéêëìíîïñòóôöùúûü¡¿
    static final String EXTRA = "\u00C0\u00C1\u00C2\u00C4\u00C7\u00C8\u00C9\u00CA\u00CB\u00CC\u00CD\u00CE\u00CF\u00D1\u00D2\u00D3\u00D4\u00D6\u00D9\u00DA\u00DB\u00DC\u00DF\u00E0\u00E1\u00E2\u00E4\u00E7\u00E8\u00E9\u00EA\u00EB\u00EC\u00ED\u00EE\u00EF\u00F1\u00F2\u00F3\u00F4\u00F6\u00F9\u00FA\u00FB\u00FC\u00A1\u00BF";

    public static void main(String[] args) throws Exception {
        for (String lang : new String[] {"En", "De", "Fr", "It", "Esp"}) {
            for (String kind : new String[] {"", "_Big", "_Head"}) {
                List<String> rows = Files.readAllLines(Paths.get("tools/strings/" + lang + kind + ".txt"));
                int count = kind.isEmpty() ? 129 : kind.equals("_Big") ? 17 : 16;
                if (rows.size() != count) throw new Exception(lang + kind + ": " + rows.size() + " rows, not " + count);
                try (DataOutputStream out = new DataOutputStream(
                        new FileOutputStream("src/main/resources/7s_" + lang + kind + ".dat"))) {
                    for (String row : rows) {
                        if (kind.equals("_Head") && row.length() > 35) throw new Exception("heading too long: " + row);
                        for (char c : row.toCharArray()) out.writeShort(glyph(c, kind.equals("_Head")));
                        out.writeShort(-1);
                    }
                }
            }
        }
    }

    static int glyph(char c, boolean heading) throws Exception {
        if (heading ? c >= '.' && c <= 'z' : c >= ' ' && c <= '~' && c != '|' && c != '^') return c - (heading ? 46 : 32);
        if (!heading && c == '|') return 300;
        if (!heading && c == '^') return 301;
        if (!heading && EXTRA.indexOf(c) >= 0) return 95 + EXTRA.indexOf(c);
        throw new Exception("no glyph for '" + c + "'");
    }
}
