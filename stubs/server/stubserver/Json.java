package stubserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Minimal JSON: objects are Maps, arrays Lists, numbers Long or Double. */
final class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k < keysAndValues.length; k += 2)
			m.put((String) keysAndValues[k], keysAndValues[k + 1]);
		return m;
	}

	/** Throws IllegalArgumentException on bad JSON. */
	static Object parse(String text) {
		Json p = new Json(text);
		Object v = p.value();
		if (p.skip() != -1)
			throw new IllegalArgumentException("JSON: trailing text");
		return v;
	}

	static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(b, v);
		return b.toString();
	}

	private static void write(StringBuilder b, Object v) {
		if (v instanceof Map) {
			b.append('{');
			for (Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) v).entrySet().iterator(); it.hasNext();) {
				Map.Entry<?, ?> e = it.next();
				write(b, e.getKey().toString());
				b.append(':');
				write(b, e.getValue());
				b.append(it.hasNext() ? "," : "");
			}
			b.append('}');
		} else if (v instanceof List) {
			b.append('[');
			for (Iterator<?> it = ((List<?>) v).iterator(); it.hasNext();) {
				write(b, it.next());
				b.append(it.hasNext() ? "," : "");
			}
			b.append(']');
		} else if (v instanceof String) {
			b.append('"');
			for (char c : ((String) v).toCharArray())
				if (c == '"' || c == '\\')
					b.append('\\').append(c);
				else if (c < 0x20)
					b.append(String.format("\\u%04x", (int) c));
				else
					b.append(c);
			b.append('"');
		} else {
			b.append(v);	// numbers, booleans, null
		}
	}

	private int skip() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
		return i < s.length() ? s.charAt(i) : -1;
	}

	private void expect(char c) {
		if (skip() != c)
			throw new IllegalArgumentException("JSON: expected " + c + " at " + i);
		i++;
	}

	private Object value() {
		int c = skip();
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			i++;
			if (skip() == '}') {
				i++;
				return m;
			}
			do {
				String key = string();
				expect(':');
				m.put(key, value());
			} while (skip() == ',' && ++i > 0);
			expect('}');
			return m;
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			i++;
			if (skip() == ']') {
				i++;
				return l;
			}
			do
				l.add(value());
			while (skip() == ',' && ++i > 0);
			expect(']');
			return l;
		}
		if (c == '"')
			return string();
		for (String word : new String[] { "true", "false", "null" })
			if (s.startsWith(word, i)) {
				i += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		int start = i;
		while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0)
			i++;
		String n = s.substring(start, i);
		if (n.isEmpty())
			throw new IllegalArgumentException("JSON: unexpected text at " + start);
		// Accepts "+1" as Double 1.0 and "01" as Long 1, unlike standard JSON, which rejects a
		// leading plus sign and leading zeros.
		return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
	}

	private String string() {
		expect('"');
		StringBuilder b = new StringBuilder();
		for (char c; (c = s.charAt(i++)) != '"';)
			if (c != '\\')
				b.append(c);
			else {
				char e = s.charAt(i++);
				switch (e) {
				case 'n': b.append('\n'); break;
				case 't': b.append('\t'); break;
				case 'r': b.append('\r'); break;
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				// Keeps any other escaped character as it is, so "\x" gives "x", whereas standard
				// JSON rejects escapes other than the ones listed and \" \\ \/.
				default: b.append(e);
				}
			}
		return b.toString();
	}
}
