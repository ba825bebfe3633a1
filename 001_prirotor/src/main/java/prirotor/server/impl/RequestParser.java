/*
 * Turns a UTF-8 query stream into an OperationRequest in two passes. ANTLR first parses the stream
 * into a tree while a collecting listener gathers syntax errors, then a RequestListener walks that
 * tree to build the request. Any syntax error throws before the walk starts.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.operations.OperationRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

public final class RequestParser
{
	private final DataSourceCatalog context;

	public RequestParser(DataSourceCatalog context)
	{
		this.context = context;
	}

	public final OperationRequest parse(InputStream stream, RequestContext requestContext, boolean strict) throws IOException
	{
		ANTLRInputStream in = new ANTLRInputStream(new InputStreamReader(stream, StandardCharsets.UTF_8));
		QueryLexer lexer = new QueryLexer(in);
		ParseErrorListener errorListener = new ParseErrorListener();


		CommonTokenStream tokens = new CommonTokenStream(lexer);
		QueryParser parser = new QueryParser(tokens);
		// Removing the default listeners leaves the collecting listener as the only place syntax
		// errors go, so the length check below sees every one of them.
		parser.removeErrorListeners();
		parser.addErrorListener(errorListener);
		QueryParser.QueryContext tree = parser.query();
		if(errorListener.errors.length() > 0)
			throw new ParseErrorException(errorListener.errors.toString());
		ParseTreeWalker walker = new ParseTreeWalker();
		RequestListener requestListener = new RequestListener(this.context, requestContext, strict);
		walker.walk(requestListener, tree);
		// The label is the text the walking listener accumulated in its buffer.
		requestListener.request.label = requestListener.buffer.toString();
		requestListener.request.client = IqlService.client;
		return requestListener.request;
	}
}
