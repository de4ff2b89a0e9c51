package com.dalvenia.lib.utils;

import java.util.ArrayList;
import java.util.List;

public final class CsvUtils {

    private static final char SEPARATOR = ',';
    private static final char QUOTE = '"';

    private CsvUtils() {
    }

    /**
     * Splits one comma-separated line into its fields. A field may be wrapped in double quotes,
     * which lets it hold commas; inside quotes "" stands for one quote character. The quotes
     * themselves are not part of the field. "a,\"b,c\",\"say \"\"hi\"\"\"" gives [a, b,c, say "hi"].
     */
    public static List<String> parseLine(String line) {
        List<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean inQuotes = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (inQuotes) {
                if (c == QUOTE) {
                    if (i + 1 < line.length() && line.charAt(i + 1) == QUOTE) {
                        field.append(QUOTE);
                        i++;
                    } else {
                        inQuotes = false;
                    }
                } else {
                    field.append(c);
                }
            } else if (c == QUOTE) {
                inQuotes = true;
            } else if (c == SEPARATOR) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString());
        return fields;
    }
}
