/*
 * Collects syntax errors reported during ANTLR parsing as readable messages in a buffer that the
 * caller checks after the parse, logging each message at trace level.
 */
package prirotor.server.impl;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.apache.log4j.Logger;

public final class ParseErrorListener extends BaseErrorListener
{
    private static final Logger logger = Logger.getLogger("com.mivalor.geoanalytics.parser.LexicalErrorListener");
    StringBuffer errors = new StringBuffer();

    public final void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String msg, RecognitionException e) {
        // Strips the K_ prefix from token names in the parser message, so K_FROM reads as FROM.
        String errorMessage = "Could not parse line " + line + ":" + charPositionInLine + " " + msg.replace("K_", "");
        if(msg.contains("expecting {')', ','")) {
            errorMessage = errorMessage + " Please check your commas.";
        }
        // For these two message kinds the first quoted token is taken with its quotes. For
        // example, extraneous input 'from' gives 'from', and because it is one of the listed
        // reserved words the message suggests writing it as [from].
        if((msg.startsWith("extraneous input")) || (msg.startsWith("no viable alternative"))) {
            int ixStart = msg.indexOf("'");
            int ixEnd = msg.indexOf("'", ixStart + 1);
            String keyword = msg.substring(ixStart, ixEnd + 1);
            if((keyword.equalsIgnoreCase("'csv'")) || (keyword.equalsIgnoreCase("'from'")) || (keyword.equalsIgnoreCase("'geofile'")) || (keyword.equalsIgnoreCase("'inline'")) || (keyword.equalsIgnoreCase("'locationservice'")) || (keyword.equalsIgnoreCase("'database'")) || (keyword.equalsIgnoreCase("'preload'")) || (keyword.equalsIgnoreCase("'select'")))
                errorMessage = errorMessage + ". " + keyword + " is a reserved word and can not be used in column names. Please use brackets around reserved word if you want to use them as column names like '[" + keyword.substring(1, keyword.length() - 1) + "]'.";
        }
        // Messages are appended with no separator, so several errors run together in the buffer.
        this.errors.append(errorMessage);
        logger.trace(errorMessage);
    }

    static
    {
        new ParseErrorListener();
    }
}
