import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads files of the jar, and the texts of /text.txt: one "key=value" a line, "\n" in a value a
 * line break. Row r of table t is the line "t.r=", its columns split by '|'.
 */
public final class TextReader {
    private String text;

    // The file name (the whole of it when length is -1); null when it is not in the jar.
    public byte[] readBytes(String name, int length) {
        try {
            // A file not in the jar gives a null stream, and the exception that follows ends in
            // the null return.
            InputStream in = getClass().getResourceAsStream("/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // The length check comes before the next read, so no byte past length is consumed;
                // -1 reads to the end.
                for (int b; (length < 0 || out.size() < length) && (b = in.read()) >= 0; ) {
                    out.write(b);
                }
            } finally {
                in.close();
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    private String text() throws java.io.IOException {
        if (text == null) {
            // The '\n' on both sides lets the first key match as "\n" + key and gives the last
            // line an end to find.
            text = "\n" + new String(readBytes("text.txt", -1), "UTF-8") + "\n";
        }
        return text;
    }

    // The value of key (the rest of its line after key and separator), null when there is none.
    public String getValue(String key, char separator) {
        try {
            int at = text().indexOf("\n" + key + separator);
            if (at < 0) {
                return null;
            }
            // Skips the leading '\n' and the separator: key "ab" found at 10 gives a value from
            // 14.
            at += key.length() + 2;
            int end = text.indexOf('\n', at);
            // Lines ended by "\r\n" lose the '\r' as well.
            if (text.charAt(end - 1) == '\r') {
                end--;
            }
            StringBuffer value = new StringBuffer();
            for (int i = at; i < end; i++) {
                char c = text.charAt(i);
                // Only a backslash followed by 'n' becomes a break; i + 1 is at most the line's
                // end, which is inside text.
                if (c == '\\' && text.charAt(i + 1) == 'n') {
                    c = '\n';
                    i++;
                }
                value.append(c);
            }
            return value.toString();
        } catch (Exception e) {
            return null;
        }
    }

    // Rows 0 up to the last one given, a row not given null; no rows when there is no such table.
    public String[][] getTable(String name) {
        String[][] table = new String[0][];
        try {
            String prefix = "\n" + name + ".";
            // Rows may come in any order; a row number that does not parse ends the table at the
            // rows read so far.
            for (int at = text().indexOf(prefix); at >= 0; at = text.indexOf(prefix, at + 1)) {
                int row = Integer.parseInt(text.substring(at + prefix.length(), text.indexOf('=', at)));
                if (row >= table.length) {
                    String[][] longer = new String[row + 1][];
                    System.arraycopy(table, 0, longer, 0, table.length);
                    table = longer;
                }
                // getValue finds the first line of this row, so a repeated row takes that line's
                // value.
                String value = getValue(name + "." + row, '=');
                Vector columns = new Vector();
                // Going up to length itself keeps a trailing empty column: "a|" gives "a" and "",
                // and "" gives one empty column.
                for (int from = 0, bar; from <= value.length(); from = bar + 1) {
                    if ((bar = value.indexOf('|', from)) < 0) {
                        bar = value.length();
                    }
                    columns.addElement(value.substring(from, bar));
                }
                table[row] = new String[columns.size()];
                columns.copyInto(table[row]);
            }
        } catch (Exception e) {
        }
        return table;
    }

    /**
     * Splits text at its line breaks ('\r', '\n') into lines no wider than width in font: with
     * words a line is broken after its last word that fits, else after its last character that
     * fits.
     */
    public String[] wrapText(String text, BitmapFont font, int width, boolean words) {
        Vector lines = new Vector();
        for (int from = 0, i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The last character also closes a line, so text without a final break keeps its last
            // line; empty text gives no lines.
            if (c == '\r' || c == '\n' || i == text.length() - 1) {
                String line = text.substring(from, c == '\r' || c == '\n' ? i : i + 1);
                from = i + 1;
                // A line of one character stays whole even when wider than width, so the loop
                // always ends.
                while (font.stringWidth(line) > width && line.length() > 1) {
                    int end = line.length() - 1;
                    // end stays at least 1, so each pass takes at least one character off.
                    while (end > 1 && font.stringWidth(line.substring(0, end)) > width) {
                        end--;
                    }
                    // The space at end or before it; one at 0 is not used, and trim drops it from
                    // the next line.
                    int space = line.lastIndexOf(' ', end);
                    if (words && space > 0) {
                        end = space;
                    }
                    lines.addElement(line.substring(0, end));
                    line = line.substring(end).trim();
                }
                lines.addElement(line);
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
