/*
 * A tiny JSON reader and writer for the back-end stand-in (BackendServer), which runs alone without
 * org.json. Objects read as LinkedHashMap, arrays as ArrayList, numbers as Long or Double. The writer
 * sends plain ASCII, escaping anything else as a JSON unicode escape.
 */
package backend;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

	private Json() {
	}

	static Object parse(String text) {
		Reader reader = new Reader(text);
		Object value = reader.value();
		reader.skip();
		if (reader.pos != text.length())
			throw reader.error("trailing text");
		return value;
	}

	static String write(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof Map) {
			char sep = '{';
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				sb.append(sep);
				quote(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
				sep = ',';
			}
			sb.append(sep == '{' ? "{}" : "}");
		} else if (value instanceof Collection) {
			char sep = '[';
			for (Object o : (Collection<?>) value) {
				sb.append(sep);
				write(sb, o);
				sep = ',';
			}
			sb.append(sep == '[' ? "[]" : "]");
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else {
			quote(sb, value.toString());
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		sb.append('"');
	}

	private static final class Reader {
		private final String text;
		private int pos;

		Reader(String text) {
			this.text = text;
		}

		Object value() {
			skip();
			if (pos >= text.length())
				throw error("unexpected end");
			char c = text.charAt(pos);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				pos++;
				if (next('}'))
					return map;
				do {
					skip();
					String key = string();
					skip();
					expect(':');
					map.put(key, value());
				} while (next(','));
				expect('}');
				return map;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<>();
				pos++;
				if (next(']'))
					return list;
				do {
					list.add(value());
				} while (next(','));
				expect(']');
				return list;
			}
			if (c == '"')
				return string();
			if (text.startsWith("true", pos)) {
				pos += 4;
				return Boolean.TRUE;
			}
			if (text.startsWith("false", pos)) {
				pos += 5;
				return Boolean.FALSE;
			}
			if (text.startsWith("null", pos)) {
				pos += 4;
				return null;
			}
			int start = pos;
			while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0)
				pos++;
			String number = text.substring(start, pos);
			if (number.isEmpty())
				throw error("unexpected '" + c + "'");
			if (number.matches("-?\\d+"))
				return Long.valueOf(number);
			return Double.valueOf(number);
		}

		private String string() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			while (pos < text.length()) {
				char c = text.charAt(pos++);
				if (c == '"')
					return sb.toString();
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				char e = text.charAt(pos++);
				switch (e) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u':
					sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
					pos += 4;
					break;
				default: sb.append(e);
				}
			}
			throw error("unterminated string");
		}

		void skip() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
				pos++;
		}

		private boolean next(char c) {
			skip();
			if (pos < text.length() && text.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		private void expect(char c) {
			if (!next(c))
				throw error("expected '" + c + "'");
		}

		IllegalArgumentException error(String what) {
			return new IllegalArgumentException("JSON: " + what + " at " + pos);
		}
	}
}
