/*
 * Part of the stand-in server (not part of the app): reads the rows of the app's readable database samples
 * (src/main/data/<name>.sql, the files build/data.py turns into the app's databases), so that the stand-in sites
 * answer from the same data the app holds.
 */
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SqlSample {
    private SqlSample() {
    }

    /** Every row of every "INSERT INTO table [(columns)] VALUES (...), (...);" of the sample, as text values. */
    static List<List<String>> rows(String sample, String table) throws IOException {
        String sql = Files.readString(Path.of(System.getProperty("standin.samples", "src/main/data"), sample + ".sql"));
        Matcher m = Pattern.compile("INSERT INTO " + table + "\\s*(\\([^)]*\\))?\\s*VALUES", Pattern.CASE_INSENSITIVE).matcher(sql);
        List<List<String>> rows = new ArrayList<>();
        while (m.find()) {
            List<String> row = null;
            StringBuilder value = new StringBuilder();
            for (int i = m.end(); i < sql.length(); i++) {
                char c = sql.charAt(i);
                if (c == '\'') { // a quoted value, '' standing for one quote
                    for (i++; i < sql.length() && !(sql.charAt(i) == '\'' && (i + 1 == sql.length() || sql.charAt(i + 1) != '\'')); i++) {
                        value.append(sql.charAt(i));
                        if (sql.charAt(i) == '\'') i++;
                    }
                } else if (c == '(') {
                    row = new ArrayList<>();
                } else if (row != null && (c == ',' || c == ')')) {
                    row.add(value.toString().trim());
                    value.setLength(0);
                    if (c == ')') {
                        rows.add(row);
                        row = null;
                    }
                } else if (c == ';' && row == null) {
                    break;
                } else if (row != null) {
                    value.append(c);
                }
            }
        }
        return rows;
    }
}
