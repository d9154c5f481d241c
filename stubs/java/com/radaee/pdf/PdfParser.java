// Stand-in helper of the Radaee PDF SDK stand-in (no such class in the real SDK): a plain reader of
// PDF syntax. It finds the "N G obj ... endobj" objects of a file (uncompressed object layout;
// stream data may be FlateDecode), parses values, resolves references, and pulls the shown strings
// out of a content stream. Values: Map (dictionary, keys "/Name"), List (array), Double (number),
// String "/Name" (name) or a bare String (content operator), byte[] (string), Ref, Stream, Boolean, null.
package com.radaee.pdf;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

final class PdfParser {
    static final class Ref {
        final int num;
        Ref(int num) { this.num = num; }
    }

    static final class Stream {
        final Map<String, Object> dict;
        final byte[] raw;
        Stream(Map<String, Object> dict, byte[] raw) { this.dict = dict; this.raw = raw; }
    }

    private static final Object EOF = new Object();
    private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b");

    private final byte[] data;
    private final String latin; // the same bytes as chars, for searching
    private int pos;
    final Map<Integer, Object> objects = new HashMap<>();
    Map<String, Object> trailer = new HashMap<>();

    PdfParser(byte[] data) {
        this.data = data;
        this.latin = new String(data, StandardCharsets.ISO_8859_1);
    }

    /** Reads every object of the file and the last trailer dictionary. */
    void readObjects() {
        Matcher m = OBJ.matcher(latin);
        int skipTo = 0;
        while (m.find()) {
            if (m.start() < skipTo) continue;
            pos = m.end();
            Object value = next();
            if (value instanceof Map) {
                skipWs();
                if (startsWith("stream")) {
                    pos += 6;
                    if (pos < data.length && data[pos] == '\r') pos++;
                    if (pos < data.length && data[pos] == '\n') pos++;
                    int start = pos, end = -1;
                    Object len = ((Map<?, ?>) value).get("/Length");
                    if (len instanceof Double && start + ((Double) len).intValue() <= data.length) {
                        end = start + ((Double) len).intValue();
                        pos = end;
                        skipWs();
                        if (!startsWith("endstream")) end = -1;
                    }
                    if (end < 0) {
                        end = latin.indexOf("endstream", start);
                        if (end < 0) end = data.length;
                        skipTo = end;
                        while (end > start && (data[end - 1] == '\n' || data[end - 1] == '\r')) end--;
                    }
                    byte[] raw = new byte[end - start];
                    System.arraycopy(data, start, raw, 0, raw.length);
                    @SuppressWarnings("unchecked") Map<String, Object> dict = (Map<String, Object>) value;
                    value = new Stream(dict, raw);
                    skipTo = Math.max(skipTo, end);
                }
            }
            objects.put(Integer.parseInt(m.group(1)), value);
        }
        int t = latin.lastIndexOf("trailer");
        if (t >= 0) {
            pos = t + 7;
            Object tr = next();
            if (tr instanceof Map) trailer = asDict(tr);
        }
        // PDF 1.5 object streams and cross-reference streams (whose dictionary is the trailer).
        for (Object o : new ArrayList<>(objects.values())) {
            if (!(o instanceof Stream)) continue;
            Map<String, Object> d = ((Stream) o).dict;
            if ("/XRef".equals(d.get("/Type")) && t < 0) trailer = d;
            if (!"/ObjStm".equals(d.get("/Type")) || !(d.get("/N") instanceof Double) || !(d.get("/First") instanceof Double)) continue;
            PdfParser p = new PdfParser(streamData(o));
            int n = ((Double) d.get("/N")).intValue(), first = ((Double) d.get("/First")).intValue();
            int[] head = new int[2 * n];
            for (int i = 0; i < head.length; i++) {
                Object v = p.next();
                head[i] = v instanceof Double ? ((Double) v).intValue() : 0;
            }
            for (int i = 0; i < n; i++) {
                p.pos = first + head[2 * i + 1];
                objects.putIfAbsent(head[2 * i], p.next());
            }
        }
    }

    Object resolve(Object v) {
        for (int i = 0; i < 32 && v instanceof Ref; i++) v = objects.get(((Ref) v).num);
        return v instanceof Ref ? null : v;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> dict(Object v) {
        v = resolve(v);
        if (v instanceof Stream) return ((Stream) v).dict;
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asDict(Object v) {
        return (Map<String, Object>) v;
    }

    List<?> array(Object v) {
        v = resolve(v);
        return v instanceof List ? (List<?>) v : null;
    }

    /** Four numbers of a rectangle, or null. */
    float[] rect(Object v) {
        List<?> a = array(v);
        if (a == null || a.size() < 4) return null;
        float[] r = new float[4];
        for (int i = 0; i < 4; i++) {
            Object n = resolve(a.get(i));
            if (!(n instanceof Double)) return null;
            r[i] = ((Double) n).floatValue();
        }
        return new float[]{Math.min(r[0], r[2]), Math.min(r[1], r[3]), Math.max(r[0], r[2]), Math.max(r[1], r[3])};
    }

    /** Stream data, inflated when the stream has /Filter /FlateDecode. */
    byte[] streamData(Object v) {
        v = resolve(v);
        if (!(v instanceof Stream)) return new byte[0];
        Stream s = (Stream) v;
        Object filter = resolve(s.dict.get("/Filter"));
        if (filter instanceof List && !((List<?>) filter).isEmpty()) filter = ((List<?>) filter).get(0);
        // Streams with any other filter come back still encoded, so their text stays unread; the
        // SDK, a full PDF renderer, decodes the standard filters.
        if (!"/FlateDecode".equals(filter)) return s.raw;
        Inflater inflater = new Inflater();
        inflater.setInput(s.raw);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                out.write(buf, 0, n);
            }
        } catch (Exception ignored) {
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }

    /** Text of a PDF string: UTF-16BE with a byte order mark, else UTF-8, else Latin-1. */
    static String text(Object v) {
        if (!(v instanceof byte[])) return null;
        byte[] b = (byte[]) v;
        if (b.length >= 2 && (b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xff)
            return new String(b, 2, b.length - 2, StandardCharsets.UTF_16BE);
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
        } catch (Exception e) {
            return new String(b, StandardCharsets.ISO_8859_1);
        }
    }

    /** The strings shown by Tj, TJ, ' and " in a content stream, a space between text lines. */
    static String contentText(byte[] content) {
        PdfParser p = new PdfParser(content);
        StringBuilder sb = new StringBuilder();
        List<Object> operands = new ArrayList<>();
        for (Object t = p.next(); t != EOF; t = p.next()) {
            if (!(t instanceof String) || ((String) t).startsWith("/")) {
                operands.add(t);
                continue;
            }
            String op = (String) t;
            Object last = operands.isEmpty() ? null : operands.get(operands.size() - 1);
            if (op.equals("Tj") || op.equals("'") || op.equals("\"")) {
                if (!op.equals("Tj")) space(sb);
                if (last instanceof byte[]) sb.append(text(last));
            } else if (op.equals("TJ") && last instanceof List) {
                for (Object item : (List<?>) last) {
                    if (item instanceof byte[]) sb.append(text(item));
                    else if (item instanceof Double && (Double) item < -200) space(sb);
                }
            } else if (op.equals("Td") || op.equals("TD") || op.equals("T*") || op.equals("ET")) {
                space(sb);
            } else if (op.equals("ID")) {
                int ei = p.latin.indexOf("EI", p.pos);
                p.pos = ei < 0 ? content.length : ei + 2;
            }
            operands.clear();
        }
        return sb.toString().trim();
    }

    private static void space(StringBuilder sb) {
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') sb.append(' ');
    }

    // ---- lexer ----

    private static boolean isWs(int c) {
        return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0;
    }

    private static boolean isDelim(int c) {
        return "()<>[]{}/%".indexOf(c) >= 0;
    }

    private void skipWs() {
        while (pos < data.length) {
            int c = data[pos] & 0xff;
            if (c == '%') {
                while (pos < data.length && data[pos] != '\n' && data[pos] != '\r') pos++;
            } else if (isWs(c)) {
                pos++;
            } else {
                break;
            }
        }
    }

    private boolean startsWith(String s) {
        return latin.startsWith(s, pos);
    }

    private String word() {
        int start = pos;
        while (pos < data.length && !isWs(data[pos] & 0xff) && !isDelim(data[pos] & 0xff)) pos++;
        return new String(data, start, pos - start, StandardCharsets.ISO_8859_1);
    }

    /** The next value or operator; EOF at the end; ">>", "]" and stray delimiters as bare Strings. */
    private Object next() {
        skipWs();
        if (pos >= data.length) return EOF;
        int c = data[pos] & 0xff;
        switch (c) {
            case '/': {
                pos++;
                String w = word();
                StringBuilder name = new StringBuilder("/");
                for (int i = 0; i < w.length(); i++) {
                    if (w.charAt(i) == '#' && i + 2 < w.length()
                            && Character.digit(w.charAt(i + 1), 16) >= 0 && Character.digit(w.charAt(i + 2), 16) >= 0) {
                        name.append((char) Integer.parseInt(w.substring(i + 1, i + 3), 16));
                        i += 2;
                    } else {
                        name.append(w.charAt(i));
                    }
                }
                return name.toString();
            }
            case '(':
                pos++;
                return literal();
            case '<':
                if (pos + 1 < data.length && data[pos + 1] == '<') {
                    pos += 2;
                    Map<String, Object> map = new LinkedHashMap<>();
                    while (true) {
                        Object key = next();
                        if (key == EOF || ">>".equals(key)) break;
                        Object val = next();
                        if (val == EOF) break;
                        if (key instanceof String) map.put((String) key, val);
                    }
                    return map;
                }
                pos++;
                return hex();
            case '>':
                pos += (pos + 1 < data.length && data[pos + 1] == '>') ? 2 : 1;
                return ">>";
            case '[': {
                pos++;
                List<Object> list = new ArrayList<>();
                while (true) {
                    Object v = next();
                    if (v == EOF || "]".equals(v)) break;
                    list.add(v);
                }
                return list;
            }
            case ']': case ')': case '{': case '}':
                pos++;
                return String.valueOf((char) c);
            default:
                break;
        }
        String w = word();
        if (w.isEmpty()) {
            pos++;
            return next();
        }
        if (w.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)")) {
            if (w.matches("\\d+")) {
                int save = pos;
                skipWs();
                String gen = word();
                skipWs();
                if (gen.matches("\\d+") && pos < data.length && data[pos] == 'R'
                        && (pos + 1 >= data.length || isWs(data[pos + 1] & 0xff) || isDelim(data[pos + 1] & 0xff))) {
                    pos++;
                    return new Ref(Integer.parseInt(w));
                }
                pos = save;
            }
            return Double.valueOf(w);
        }
        if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
        if (w.equals("null")) return null;
        return w;
    }

    private byte[] literal() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int depth = 1;
        while (pos < data.length) {
            int c = data[pos++] & 0xff;
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                if (--depth == 0) break;
            } else if (c == '\\' && pos < data.length) {
                c = data[pos++] & 0xff;
                switch (c) {
                    case 'n': c = '\n'; break;
                    case 'r': c = '\r'; break;
                    case 't': c = '\t'; break;
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case '\r':
                        if (pos < data.length && data[pos] == '\n') pos++;
                        continue;
                    case '\n':
                        continue;
                    default:
                        if (c >= '0' && c <= '7') {
                            int v = c - '0';
                            for (int i = 0; i < 2 && pos < data.length && data[pos] >= '0' && data[pos] <= '7'; i++) {
                                v = v * 8 + (data[pos++] - '0');
                            }
                            c = v & 0xff;
                        }
                }
            }
            out.write(c);
        }
        return out.toByteArray();
    }

    private byte[] hex() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int hi = -1;
        while (pos < data.length) {
            int c = data[pos++] & 0xff;
            if (c == '>') break;
            int d = Character.digit(c, 16);
            if (d < 0) continue;
            if (hi < 0) {
                hi = d;
            } else {
                out.write(hi * 16 + d);
                hi = -1;
            }
        }
        if (hi >= 0) out.write(hi * 16);
        return out.toByteArray();
    }
}
