package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Writes values of a map configuration as JavaScript source for the generated map script.
 */
public final class ParamEncoder
{
	/**
	 * A value given as text: an object or array literal (for example <code>{i:3,t:5}</code> or
	 * <code>[15.5,58.4]</code>) is kept as it is, anything else becomes a string literal.
	 */
	@NonNull
	public final String encode(@Nullable String value)
	{
		if (value == null)
			return "null";
		final String text = value.trim();
		// Only the outer brackets are checked, not the content. Surrounding spaces are dropped
		// from a literal but kept in a quoted string.
		if (text.startsWith("{") && text.endsWith("}") || text.startsWith("[") && text.endsWith("]"))
			return text;
		return quote(value);
	}

	/**
	 * A string literal in single quotes. "&lt;/" is written "&lt;\/" so that the script may also
	 * stand inside an HTML script element.
	 */
	@NonNull
	public final String quote(@Nullable String value)
	{
		if (value == null)
			return "null";
		final StringBuilder sb = new StringBuilder(value.length() + 2).append('\'');
		for (int i = 0; i < value.length(); i++)
		{
			final char c = value.charAt(i);
			switch (c)
			{
				case '\'': sb.append("\\'"); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				// Only a slash right after "<" is escaped: "</script>" becomes "<\/script>".
				case '/': sb.append(i > 0 && value.charAt(i - 1) == '<' ? "\\/" : "/"); break;
				default:
					if (c < ' ')
						sb.append(String.format("\\u%04x", (int) c));
					else
						sb.append(c);
			}
		}
		return sb.append('\'').toString();
	}

	/**
	 * Makes generated source plain ASCII: every other character is written as a \\u escape, which
	 * means the same inside string literals and names. Escaping twice changes nothing.
	 */
	@NonNull
	public final String escape(@NonNull String code)
	{
		StringBuilder sb = null;
		for (int i = 0; i < code.length(); i++)
		{
			final char c = code.charAt(i);
			if (c > '~')
			{
				if (sb == null)
					sb = new StringBuilder(code.length() + 16).append(code, 0, i);
				sb.append(String.format("\\u%04x", (int) c));
			}
			else if (sb != null)
				sb.append(c);
		}
		return sb == null ? code : sb.toString();
	}

	@NonNull
	public final String encodeBoolean(boolean value)
	{
		return value ? "true" : "false";
	}

	/** Whole numbers are written without a fraction, 2 rather than 2.0. */
	@NonNull
	public final String encodeNumber(double value)
	{
		// A whole value below 1e15 fits a long exactly. 2.0 gives "2", 2.5 gives "2.5" and 1e15
		// gives "1.0E15"; NaN and infinities fall through to Double.toString.
		if (value == Math.rint(value) && Math.abs(value) < 1e15)
			return Long.toString((long) value);
		return Double.toString(value);
	}
}
