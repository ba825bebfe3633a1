/*
 * Stand-in for kabeja's org.kabeja.parser.Parser (kabeja is not served by Maven Central): reads a drawing from a
 * stream; getDocument() gives what the last parse read.
 */
package org.kabeja.parser;

import java.io.InputStream;

import org.kabeja.dxf.DXFDocument;

public interface Parser
{
	/**
	 * Reads the stream to its end and closes it.
	 *
	 * @param input the drawing
	 * @param encoding the character set of the text; empty or null for the platform's default
	 */
	void parse(InputStream input, String encoding) throws ParseException;

	DXFDocument getDocument();
}
