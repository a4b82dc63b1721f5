/*
 * Converts between Java values and JSON text. mapOf builds ordered maps for responses, and
 * stringify walks maps, collections, numbers and booleans recursively, writing any other object as
 * a quoted string. parse drives a Parser whose single cursor pos advances through the text.
 * value() picks a branch by the next character, string() decodes escapes, and peek and expect
 * consume single characters.
 */
package org.example.portal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The JSON of the API: maps, lists, strings, numbers, booleans and null, both ways. */
final class Json {
    private Json() {}

    /** Key-value pairs in order. A pair whose value is null is left out of the map. */
    static Map<String, Object> mapOf(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        // The condition i + 1 < length drops an odd trailing key. With three arguments, i = 2
        // fails 3 < 3.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            // A key that is not a String throws ClassCastException. A repeated key replaces the
            // value but keeps its first position in the LinkedHashMap.
            if (pairs[i + 1] != null) map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    static String stringify(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Map<?, ?> map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!first) out.append(',');
                first = false;
                // Keys pass through String.valueOf, so a null key is written as "null".
                writeString(out, String.valueOf(entry.getKey()));
                out.append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof Collection<?> list) {
            out.append('[');
            boolean first = true;
            for (Object item : list) {
                if (!first) out.append(',');
                first = false;
                write(out, item);
            }
            out.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            // Numbers and booleans are written bare with their toString: 3L gives 3, 2.5 gives 2.5
            // and true gives true.
            out.append(value);
        } else {
            // Any other object, such as an enum, is written as its quoted toString.
            writeString(out, value.toString());
        }
    }

    private static void writeString(StringBuilder out, String text) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                // "<" is escaped so that "</script>" cannot end the texts block of a page.
                default -> {
                    if (c < 0x20 || c == '<') out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
            }
        }
        out.append('"');
    }

    /** Parses a JSON text into maps, lists, strings, Long or Double numbers, booleans and null. */
    static Object parse(String text) {
        Parser parser = new Parser(text);
        Object value = parser.value();
        parser.skipSpace();
        // Only whitespace may follow the value, so "1 2" throws.
        if (parser.pos != text.length()) throw new IllegalArgumentException("text after the JSON value");
        return value;
    }

    private static final class Parser {
        private final String text;
        /**
         * pos is the index of the next unread character, shared by every parsing method.
         */
        private int pos;

        Parser(String text) { this.text = text; }

        void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }

        Object value() {
            skipSpace();
            if (pos >= text.length()) throw new IllegalArgumentException("unexpected end of JSON");
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                skipSpace();
                if (peek('}')) return map;
                do {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    expect(':');
                    // Duplicate keys keep the later value.
                    map.put(key, value());
                    skipSpace();
                } while (peek(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                skipSpace();
                if (peek(']')) return list;
                do {
                    list.add(value());
                    skipSpace();
                } while (peek(','));
                expect(']');
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) {
                // Literals are matched by prefix. "trueish" takes "true" and leaves "ish", which
                // the caller then rejects.
                if (text.startsWith(word, pos)) {
                    pos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
            String number = text.substring(start, pos);
            if (number.isEmpty()) throw new IllegalArgumentException("unexpected '" + c + "' in JSON");
            // "42" becomes 42L, while "4.0", "1e3" and "+5" become Doubles. An integer beyond the
            // long range throws NumberFormatException.
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            // The loop stops at an unescaped quote or at the end of the text. At the end, the
            // expect below throws for an unterminated string.
            while (pos < text.length() && text.charAt(pos) != '"') {
                char c = text.charAt(pos++);
                if (c == '\\') {
                    char e = text.charAt(pos++);
                    switch (e) {
                        case 'n' -> out.append('\n');
                        case 't' -> out.append('\t');
                        case 'r' -> out.append('\r');
                        case 'b' -> out.append('\b');
                        case 'f' -> out.append('\f');
                        case 'u' -> {
                            out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                            pos += 4;
                        }
                        // This covers \", \\ and \/, and any other escaped character is taken
                        // literally.
                        default -> out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
            expect('"');
            return out.toString();
        }

        private boolean peek(char c) {
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) throw new IllegalArgumentException("expected '" + c + "' at " + pos + " in JSON");
        }
    }
}
