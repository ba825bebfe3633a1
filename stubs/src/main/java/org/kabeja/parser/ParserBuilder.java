/*
 * Stand-in for kabeja's org.kabeja.parser.ParserBuilder (kabeja is not served by Maven Central): hands out the
 * DXF reader.
 */
package org.kabeja.parser;

public final class ParserBuilder
{
	private ParserBuilder()
	{
	}

	public static Parser createDefaultParser()
	{
		return new DXFParser();
	}
}
