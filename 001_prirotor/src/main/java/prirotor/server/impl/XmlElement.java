package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import prirotor.misc.XmlParseException;

/**
 * An element of a parsed XML document: its name, attributes, text contents and child elements,
 * the line it starts on and the document it came from. parse fills in an empty element with the
 * root of a document.
 */
public final class XmlElement
{
	public String name;

	public Hashtable attributes = new Hashtable();

	/**
	 * The text of the element as written, whitespace included (an element that holds only child
	 * elements has the whitespace between them here).
	 */
	public String contents = "";

	public int lineNumber;

	public Url documentUrl;

	public Vector children = new Vector();

	/**
	 * Reads a whole document into this element. A charset given in the content type wins over the
	 * document's own declaration; without one the parser works it out from the document.
	 * 
	 * @throws XmlParseException
	 *             if the input is not well-formed XML
	 */
	public final void parse(InputStream in, String contentType) throws XmlParseException, IOException
	{
		// The root's attributes and children are never cleared. Parsing twice into one element
		// therefore adds to the earlier ones, so parse into a fresh element.
		final InputSource source = new InputSource(in);
		final String charset = charsetOf(contentType);
		if (charset != null) source.setEncoding(charset);
		try
		{
			final SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			parser.parse(source, new Builder(this));
		}
		catch (SAXParseException ex)
		{
			String message = "Line " + ex.getLineNumber() + ": " + ex.getMessage();
			if (documentUrl != null) message += " in " + documentUrl;
			throw new XmlParseException(message);
		}
		catch (SAXException ex)
		{
			throw new XmlParseException(ex.getMessage());
		}
		catch (ParserConfigurationException ex)
		{
			throw new XmlParseException(ex.getMessage());
		}
	}

	/** The value of the attribute, or null if the element has none of that name. */
	public final String getAttribute(String name)
	{
		return (String) attributes.get(name);
	}

	/** The child elements in document order. */
	public final Vector getChildren()
	{
		return children;
	}

	private static String charsetOf(String contentType)
	{
		if (contentType == null) return null;
		final int pos = contentType.toLowerCase().indexOf("charset=");
		if (pos == -1) return null;
		// The offset 8 is the length of "charset=". The lower-cased copy is used only to find it;
		// the value is cut from the original text.
		String charset = contentType.substring(pos + 8);
		final int end = charset.indexOf(';');
		if (end != -1) charset = charset.substring(0, end);
		charset = charset.trim();
		// Quotes are stripped only when they close both ends. A lone quote character is kept as it
		// is, and an empty value gives null.
		if (charset.startsWith("\"") && charset.endsWith("\"") && charset.length() > 1)
			charset = charset.substring(1, charset.length() - 1);
		return charset.length() == 0 ? null : charset;
	}

	/**
	 * Builds the element tree from the parser's events; the first element fills in the root.
	 */
	private static final class Builder extends DefaultHandler
	{
		private final XmlElement root;

		/**
		 * open and texts are parallel stacks of the same depth; their last entries belong to the
		 * innermost open element.
		 */
		private final ArrayList<XmlElement> open = new ArrayList<XmlElement>();

		private final ArrayList<StringBuilder> texts = new ArrayList<StringBuilder>();

		private Locator locator;

		Builder(XmlElement root)
		{
			this.root = root;
		}

		@Override
		public void setDocumentLocator(Locator locator)
		{
			this.locator = locator;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts)
		{
			final XmlElement element;
			// With no element open, this is the document element, and it fills in root instead of
			// a new child.
			if (open.isEmpty())
			{
				element = root;
			}
			else
			{
				element = new XmlElement();
				// Children copy root's documentUrl at parse time, so it must be set before parse
				// for them to carry it.
				element.documentUrl = root.documentUrl;
				open.get(open.size() - 1).children.addElement(element);
			}
			// The default parser factory is not namespace-aware, so localName may be empty. qName,
			// prefix included, is the name that is always given.
			element.name = qName;
			// Without a locator the line is 0. With one, it is the line the locator reports at the
			// start tag, which is the tag's last line when it spans several.
			element.lineNumber = locator == null ? 0 : locator.getLineNumber();
			for (int i = 0; i < atts.getLength(); i++)
				element.attributes.put(atts.getQName(i), atts.getValue(i));
			open.add(element);
			texts.add(new StringBuilder());
		}

		@Override
		public void characters(char[] ch, int start, int length)
		{
			// Each element collects only its own text. In <a>x<b>y</b>z</a>, a gets "xz" and b
			// gets "y".
			if (!texts.isEmpty()) texts.get(texts.size() - 1).append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
		{
			final XmlElement element = open.remove(open.size() - 1);
			// contents stays "" until the end tag has been seen.
			element.contents = texts.remove(texts.size() - 1).toString();
		}
	}
}
