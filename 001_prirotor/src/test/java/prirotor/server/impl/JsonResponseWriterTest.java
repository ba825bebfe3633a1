/*
 * Checks the JSON and JSONP response writers against an HttpServletResponse proxy that records the
 * status, the content type and every byte written. Each test writes nested objects and arrays
 * through the ResponseWriter calls, then compares the exact body text. JUnit creates a new
 * instance for each test, so the buffer and the fields start empty every time.
 */
package prirotor.server.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

class JsonResponseWriterTest
{
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private int status = 200;
	private String contentType;

	/** A response that keeps the status, content type and body written to it. */
	private final HttpServletResponse response = (HttpServletResponse)Proxy.newProxyInstance(
		getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> {
			switch (method.getName()) {
				case "setStatus": status = (Integer)args[0]; return null;
				case "setContentType": contentType = (String)args[0]; return null;
				// Each call returns a new stream, but all of them write into the one shared
				// buffer.
				case "getOutputStream": return new ServletOutputStream() {
					@Override public void write(int b) { body.write(b); }
					@Override public boolean isReady() { return true; }
					@Override public void setWriteListener(WriteListener listener) { }
				};
				default: return null;
			}
		});

	private String body()
	{
		return new String(body.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
	}

	@Test
	void objectBegunAtTheTopIsTheDocument() throws Exception
	{
		// as LicenseServlet lists licences
		final ResponseWriter out = new JsonResponseWriter(response, "UTF-8");
		// An object begun at the top becomes the document itself, so the name "licenses" never
		// appears in the output.
		out.beginObject("licenses");
		out.writeString("identifier", "id");
		out.beginArray("items");
		out.beginObject("item");
		// The quote and the newline must come out escaped as \" and \n.
		out.writeString("id", "a\"1\n");
		// writeNumber writes its text without quotes.
		out.writeNumber("expires", "1500000000000");
		out.endObject();
		out.endArray();
		out.endObject();
		out.finish();

		assertEquals("{\"identifier\":\"id\",\"items\":[{\"id\":\"a\\\"1\\n\",\"expires\":1500000000000}]}", body());
		assertEquals("application/json; charset=UTF-8", contentType);
	}

	@Test
	void valuesWrittenAtTheTopGoIntoAnUnnamedRoot() throws Exception
	{
		// as ModuleServlet lists modules, here with a callback as outputFormat=javascript gives it
		final ResponseWriter out = new JsonpResponseWriter(response, "cb(", ");", "UTF-8");
		// At the top level the array is placed in an unnamed root object, and a value inside an
		// array loses its name, so "logFile" is dropped.
		out.beginArray("items");
		out.writeString("logFile", "main.log");
		out.endArray();
		out.writeRawProperty("status", "1");
		// close sends the document just as finish does, wrapped in the callback prefix and suffix.
		out.close();

		assertEquals("cb({\"items\":[\"main.log\"],\"status\":1});", body());
	}

	@Test
	void errorReplacesWhatWasWrittenAndSetsTheStatus() throws Exception
	{
		final ResponseWriter out = new JsonResponseWriter(response, "UTF-8");
		out.beginObject("result");
		out.writeString("partial", "x");
		// The error replaces the partial result instead of being appended to it.
		out.writeError("PARAM_ERROR", "Missing parameter: name", 400);

		assertEquals(400, status);
		assertEquals("{\"error\":{\"code\":\"PARAM_ERROR\",\"message\":\"Missing parameter: name\"}}", body());
	}

	@Test
	void nothingIsSentBeforeTheDocumentIsFinished()
	{
		// GeocodeServlet drops an unfinished writer when it searches again
		final ResponseWriter out = new JsonResponseWriter(response, "UTF-8");
		out.beginArray("resultset");
		out.writeString("address", "x");

		// The document is still open, so the body is still empty.
		assertEquals("", body());
	}
}
