/*
 * Wraps one parsed XML element as a configuration node. It loads the element from a URL or stream,
 * and a "ref" attribute swaps an element for the root of another document. Construction runs
 * processChildren, which gathers "define" variables and merges the variables of included
 * fragments. Attribute getters replace values starting with "@" from variables found on this node
 * or up its parent chain. Sub-node lookups wrap child elements in new XmlConfig nodes whose parent
 * is this one, searching included fragments in place. The resolve bit mask decides whether
 * includes, refs and variables are honoured, and child nodes copy it from their parent.
 */
package prirotor.misc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import prirotor.server.impl.ConfigException;
import prirotor.server.impl.ConfigParseException;
import prirotor.server.impl.UrlResource;
import prirotor.server.impl.Scope;
import prirotor.server.impl.StringUtil;
import prirotor.server.impl.Url;
import prirotor.server.impl.XmlElement;

public final class XmlConfig implements ConfigNode
{
	/**
	 * Bit flags for resolve that combine with |, so RESOLVE_ALL is 1|2|4 = 7.
	 */
	public final static int RESOLVE_INCLUDE = 1;

	public final static int RESOLVE_REF = 2;

	public final static int RESOLVE_VARIABLE = 4;

	public final static int RESOLVE_ALL = RESOLVE_INCLUDE | RESOLVE_REF | RESOLVE_VARIABLE;

	/**
	 * Null for a root node; otherwise the fallback for variable lookup and the source of the
	 * inherited resolve mask.
	 */
	private final XmlConfig parent;

	/**
	 * The element this node reads; after a ref it is the root of the referenced document, not the
	 * original child.
	 */
	public final XmlElement element;

	/**
	 * Created lazily; it holds name-to-value pairs from define children, from merged includes and
	 * from overrideVariable.
	 */
	private Hashtable variables;

	private int resolve = RESOLVE_ALL;

	/**
	 * Included fragments keyed by resolved Url, so each include file is loaded at most once per
	 * node.
	 */
	private Hashtable includeCache;

	public XmlConfig(String location) throws XmlParseException, IOException
	{
		this(location, null);
	}

	public XmlConfig(String location, String expectedRoot) throws XmlParseException, IOException
	{
		this(Url.parseUrl(location, true), expectedRoot, null, RESOLVE_ALL);
	}

	/**
	 * With no location, documentUrl stays null, so include elements throw and a root ref must be
	 * an absolute URL.
	 */
	public XmlConfig(InputStream stream, String expectedRoot) throws XmlParseException, IOException
	{
		this.element = parseStream(stream, expectedRoot, null);
		this.parent = null;
		processChildren();
	}

	public XmlConfig(InputStream stream, String expectedRoot, String location)
			throws XmlParseException, IOException
	{
		this.element = parseStream(stream, expectedRoot, Url.parse(location));
		this.parent = null;
		processChildren();
	}

	/**
	 * Loads the document, following any root ref chain. The resolve mask is copied before
	 * processChildren so that define and include handling use the parent's flags.
	 */
	private XmlConfig(Url location, String expectedRoot, XmlConfig parent, int resolve)
			throws XmlParseException, IOException
	{
		this.element = loadElement(location, expectedRoot);
		this.parent = parent;
		if (this.parent != null) this.resolve = this.parent.resolve;
		processChildren();
	}

	/**
	 * Wraps a child element. When RESOLVE_REF is set and it has a ref, it is replaced by the
	 * referenced document's root, which must carry the same tag name.
	 */
	private XmlConfig(XmlElement element, XmlConfig parent, Url parentURL)
			throws XmlParseException, IOException
	{
		this.parent = parent;
		if (this.parent != null) this.resolve = this.parent.resolve;
		String ref = ((this.resolve & RESOLVE_REF) != 0) ? element.getAttribute("ref") : null;
		if (ref != null)
		{
			Url url = resolveRef(parentURL, ref);
			this.element = loadElement(url, element.name);
		}
		else
		{
			this.element = element;
			// Stamps the shared child element with the containing document's URL, so its own
			// includes and refs resolve relative to that file.
			this.element.documentUrl = parentURL;
		}
		processChildren();
	}

	/**
	 * Without a base URL the href is parsed on its own; otherwise it is resolved relative to the
	 * base.
	 */
	private static Url resolveRef(Url parent, String href)
	{
		if (parent == null) return Url.parse(href);
		return parent.resolve(href);
	}

	/**
	 * Lookup checks this node's map first, so the value shadows parents and replaces any define of
	 * the same name.
	 */
	public final void overrideVariable(String name, String value)
	{
		if (variables == null) variables = new Hashtable();
		variables.put(name, value);
	}

	/**
	 * Only later lookups see the change; variables already collected during construction are not
	 * recomputed.
	 */
	public final void setResolve(int resolve)
	{
		this.resolve = resolve;
	}

	public final int getResolve()
	{
		return resolve;
	}

	/**
	 * A root ref is followed regardless of the resolve mask, either relative to location or, with
	 * no location, as an absolute URL.
	 */
	private static XmlElement parseStream(InputStream stream, String expectedRoot, Url location)
			throws XmlParseException, IOException
	{
		XmlElement element = new XmlElement();
		element.documentUrl = location;
		element.parse(stream, null);
		String ref;
		if (expectedRoot != null && !element.name.equals(expectedRoot))
			throw new XmlParseException(
					"Name of root element does not match actual root element in input stream.");
		if ((ref = element.getAttribute("ref")) == null) return element;
		return loadElement(location != null ? location.resolve(ref) : toAbsoluteLocation(ref),
				expectedRoot);
	}

	/**
	 * Any failure from Url.parse is reported as an XmlParseException.
	 */
	private static Url toAbsoluteLocation(String ref) throws XmlParseException
	{
		try
		{
			return Url.parse(ref);
		}
		catch (Exception ex)
		{
			throw new XmlParseException(
					"ref-elements not allowed when XmlConfig is used with an InputStream if they"
							+ " do not point to an absolute path.");
		}
	}

	/**
	 * Parses using the resource's content type and checks the root name. A root ref then recurses,
	 * and every hop must match expectedRoot.
	 */
	private static XmlElement loadElement(Url location, String expectedRoot) throws XmlParseException,
			IOException
	{
		String ref;
		UrlResource.Builder builder = UrlResource.builder(location);
		builder.gzipped = true;
		UrlResource resource = builder.open();
		try
		{
			XmlElement element = new XmlElement();
			element.documentUrl = resource.url;
			element.parse(resource.getInputStream(), resource.getContentType());
			if (expectedRoot != null && !element.name.equals(expectedRoot))
				throw new XmlParseException(
						"Name of root element does not match actual root element in " + location);
			if ((ref = element.getAttribute("ref")) == null) return element;
			location = resolveRef(location, ref);
			return loadElement(location, expectedRoot);
		}
		finally
		{
			// Runs on success, root mismatch or parse failure. During a ref recursion the outer
			// stream stays open until the inner load returns.
			resource.stream.close();
		}
	}

	/**
	 * Scans direct children in document order, so a later entry overwrites an earlier one with the
	 * same name. Given define x=1, then an include defining x=2, x ends as 2; with the order
	 * reversed, the define wins.
	 */
	private void processChildren() throws XmlParseException, IOException
	{
		Vector children = element.getChildren();
		for (int i = 0; i < children.size(); i++)
		{
			XmlElement element = (XmlElement) children.elementAt(i);
			if (isDefine(element))
			{
				String name = element.getAttribute("name");
				if (name == null)
					throw new XmlParseException("Invalid variable declaration, name is missing");
				String value = element.getAttribute("value");
				if (value == null)
					throw new XmlParseException("Invalid variable declaration, value is missing");
				if (variables == null) variables = new Hashtable();
				variables.put(name, value);
			}
			else if (isInclude(element))
			{
				mergeIncludedVariables(element);
			}
		}
	}

	/**
	 * The fragment's own processChildren has already run with this node as parent. Its variables
	 * then overwrite same-named ones here.
	 */
	private void mergeIncludedVariables(XmlElement element) throws IOException, XmlParseException
	{
		Hashtable includedVars = includeConfig(element).variables;
		if (variables == null) variables = new Hashtable();
		if (includedVars == null) return;
		Enumeration keys = includedVars.keys();
		while (keys.hasMoreElements())
		{
			Object key = keys.nextElement();
			variables.put(key, includedVars.get(key));
		}
	}

	private String resolveValue(String value) throws RuntimeException
	{
		if (value.length() > 0 && value.charAt(0) == '@' && (resolve & RESOLVE_VARIABLE) != 0)
			return resolveVariable(value.substring(1));
		return value;
	}

	/**
	 * Walks this node and then its ancestors, and the first map holding the name wins. The found
	 * value is not itself resolved again.
	 */
	private String resolveVariable(String name) throws RuntimeException
	{
		XmlConfig config = this;
		while (true)
		{
			// "@@x" reaches here as "@x" and is returned literally, which serves as an escape.
			if (name.startsWith("@"))
			{
				// skip one @ => resolve only one variable deep
				return name;
			}
			else if (config.variables != null && config.variables.containsKey(name))
			{
				return (String) config.variables.get(name);
			}
			else if (config.parent != null)
			{
				config = config.parent;
			}
			else
			{
				// Unchecked, so typed getters can surface it despite declaring no exception.
				throw new RuntimeException("Variable " + name + " not found.");
			}
		}
	}

	/**
	 * Missing attributes raise ConfigParseException; the element name is added only when the
	 * document URL is known.
	 */
	public final String getValue(String name) throws ConfigException
	{
		String value = element.getAttribute(name);
		if (value == null)
		{
			String path = "Missing value '" + name + "'";
			if (element.documentUrl != null) path += " in element '" + getName() + "'";
			throw new ConfigParseException(this, path);
		}
		value = resolveValue(value);
		return value;
	}

	/**
	 * The default applies only when the attribute is absent; an attribute present but empty still
	 * goes through resolution.
	 */
	public final String getValue(String name, String defaultValue)
	{
		if (!hasValue(name)) return defaultValue;
		String value = element.getAttribute(name);
		value = resolveValue(value);
		return value;
	}

	public final String[] getValue(String name, String[] defaultValue)
	{
		if (!hasValue(name)) return defaultValue;
		String value = element.getAttribute(name);
		value = resolveValue(value);
		// An attribute such as "a b c" gives three entries, split on single spaces.
		return StringUtil.split(value, ' ');
	}

	public final float getValue(String name, float defaultValue)
	{
		if (!hasValue(name)) return defaultValue;
		String value = element.getAttribute(name);
		value = resolveValue(value);
		try
		{
			return Float.valueOf(value).floatValue();
		}
		catch (NumberFormatException ex)
		{
			// A present but unparsable value throws rather than falling back to the default.
			throw invalidValue(name);
		}
	}

	public final double getValue(String name, double defaultValue)
	{
		if (!hasValue(name)) return defaultValue;
		String value = element.getAttribute(name);
		value = resolveValue(value);
		try
		{
			return Scope.parseDouble(value);
		}
		catch (NumberFormatException ex)
		{
			throw invalidValue(name);
		}
	}

	public final int getValue(String name, int defaultValue)
	{
		if (!hasValue(name)) return defaultValue;
		String value = element.getAttribute(name);
		value = resolveValue(value);
		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException ex)
		{
			throw invalidValue(name);
		}
	}

	public final boolean getValue(String name, boolean defaultValue)
	{
		if (!hasValue(name)) return defaultValue;
		String value = element.getAttribute(name);
		value = resolveValue(value);
		// Anything except a case-insensitive "true" yields false, so "yes" gives false.
		return value.equalsIgnoreCase("true");
	}

	public final boolean hasValue(String name)
	{
		return element.getAttribute(name) != null;
	}

	public final String getContents()
	{
		String c = element.contents;
		// Absent element text is reported as an empty string.
		return c == null ? "" : c;
	}

	/**
	 * Returned rather than thrown, so callers write "throw invalidValue(name)".
	 */
	private NumberFormatException invalidValue(String name)
	{
		String error = "Invalid value for attribute \"" + name + "\" in element \""
				+ element.name + "\" on line " + element.lineNumber;
		if (element.documentUrl != null) error += "\nin \"" + element.documentUrl + '\"';
		return new NumberFormatException(error + '.');
	}

	/**
	 * Returns the first match in document order. An include is searched depth-first at its
	 * position, so a match inside an earlier include beats a later direct child. Tag names match
	 * case-sensitively. Returns null when nothing matches.
	 */
	private XmlConfig findSubNode(String path) throws XmlParseException, IOException
	{
		Vector children = element.getChildren();
		for (int i = 0; i < children.size(); i++)
		{
			XmlElement element = (XmlElement) children.elementAt(i);
			if (element.name.equals(path))
				return new XmlConfig(element, this, this.element.documentUrl);
			else if (isInclude(element))
			{
				// look in the included file
				XmlConfig config = includeConfig(element);
				XmlConfig result = config.findSubNode(path);
				if (result != null) return result;
			}
		}
		return null;
	}

	/**
	 * Returns the name of this node. For example, the name of the root node of the config file:
	 * 
	 * <pre>
	 * &lt;3dconfig&gt;
	 * </pre>
	 * 
	 * is <i>3dconfig</i>. <br>
	 * <br>
	 * For XML, the name is just the tag name of the XML element
	 * 
	 * @return the name of the XML element of this subnode
	 */
	public final String getName()
	{
		return element.name;
	}

	/**
	 * Collects every match in document order, inlining matches from included fragments at the
	 * include's position. Defines are skipped, and with RESOLVE_INCLUDE set an element named
	 * include is never itself collected.
	 */
	private void collectNamed(ObjectArray collection, String name) throws IOException,
			XmlParseException
	{
		Vector children = element.getChildren();
		for (int i = 0; i < children.size(); i++)
		{
			XmlElement element = (XmlElement) children.elementAt(i);

			if (isDefine(element)) continue;

			if (isInclude(element))
			{
				// look in the included file
				XmlConfig config = includeConfig(element);
				config.collectNamed(collection, name);
			}
			else if (element.name.equals(name))
			{
				collection.add(new XmlConfig(element, this, this.element.documentUrl));
			}
		}
	}

	/**
	 * Same traversal as collectNamed, but without a name filter.
	 */
	private void collectAll(ObjectArray collection) throws Exception
	{
		Vector children = element.getChildren();
		for (int i = 0; i < children.size(); i++)
		{
			XmlElement element = (XmlElement) children.elementAt(i);
			if (isDefine(element)) continue;

			if (isInclude(element))
			{
				// look in the included file
				XmlConfig config = includeConfig(element);
				config.collectAll(collection);
			}
			else
			{
				collection.add(new XmlConfig(element, this, this.element.documentUrl));
			}
		}
	}

	/**
	 * Case-insensitive; when the flag is clear, such elements count as ordinary children.
	 */
	private boolean isInclude(XmlElement element)
	{
		return (resolve & RESOLVE_INCLUDE) != 0 && element.name.equalsIgnoreCase("include");
	}

	private boolean isDefine(XmlElement element)
	{
		return (resolve & RESOLVE_VARIABLE) != 0 && element.name.equalsIgnoreCase("define");
	}

	/**
	 * The "file" attribute is resolved against this node's document. Its root must be named
	 * "fragment", and its parent is this node, so its variable lookups fall back here.
	 */
	private XmlConfig includeConfig(XmlElement element) throws IOException, XmlParseException
	{
		if (this.element.documentUrl == null)
			throw new XmlParseException(
					"include-elements not allowed when Config is used with an InputStream");
		String includePath = element.getAttribute("file");
		if (includePath == null)
			throw new XmlParseException("Invalid include declaration, file is missing");

		Url resolved = resolveRef(this.element.documentUrl, includePath);

		XmlConfig config = includeCache == null ? null : (XmlConfig) includeCache.get(resolved);
		if (config != null)
		{
			// A cached fragment takes on the current mask, since this node's resolve may have
			// changed through setResolve.
			config.setResolve(this.resolve);
			return config;
		}

		config = new XmlConfig(resolved, "fragment", this, RESOLVE_ALL);
		if (includeCache == null) includeCache = new Hashtable();
		includeCache.put(resolved, config);

		return config;
	}

	public final String getDocumentName()
	{
		// An empty string when the node was parsed from a stream without a location.
		return element.documentUrl == null ? "" : element.documentUrl.toString();
	}

	public final String absolutePath(String url)
	{
		final Url documentUrl = this.element.documentUrl == null ? Url.parse(url)
				: this.element.documentUrl.resolve(url);
		return documentUrl.toString();
	}

	/**
	 * Returns an enumeration of the properties of this node.
	 */
	public final Enumeration getNames()
	{
		// Raw attribute names; values are not variable-resolved here.
		return this.element.attributes.keys();
	}

	/**
	 * Returns the first subnode with the given name
	 * 
	 * @param path
	 *            the name of the sub node
	 * @return the sub node or <code>null</code> if it doesn't exist
	 */
	public final ConfigNode getSubNode(String path) throws ConfigException
	{
		// Any failure, including IO or parse errors from includes, is rewrapped with the requested
		// name appended.
		try
		{
			return findSubNode(path);
		}
		catch (Exception e1)
		{
			throw new ConfigParseException(this, e1.getMessage() + " (" + path + ')');
		}
	}

	/**
	 * Returns all sub nodes with the given name
	 * 
	 * @param path
	 *            the name of the sub nodes
	 * @return an array of all subnodes with the given name
	 */
	public final ConfigNode[] getSubNodes(String path) throws ConfigException
	{
		final ObjectArray collection = new ObjectArray();
		try
		{
			collectNamed(collection, path);
		}
		catch (Exception ex)
		{
			throw new ConfigParseException(this, ex.getMessage() + " (" + path + ')');
		}
		return toConfigArray(collection);
	}

	public final ConfigNode[] getSubNodes() throws ConfigException
	{
		final ObjectArray collection = new ObjectArray();
		try
		{
			collectAll(collection);
		}
		catch (Exception ex)
		{
			throw new ConfigParseException(this, ex.getMessage());
		}
		return toConfigArray(collection);
	}

	/**
	 * Every entry added by collectNamed and collectAll is an XmlConfig, so the cast holds.
	 */
	private static XmlConfig[] toConfigArray(ObjectArray collection)
	{
		XmlConfig[] configs = new XmlConfig[collection.size()];
		for (int i = 0; i < configs.length; i++)
			configs[i] = (XmlConfig) collection.get(i);
		return configs;
	}

	/**
	 * Returns the value of the given attribute, resolved against the location of this
	 * node's document.
	 * 
	 * @param path
	 *            the name of the attribute
	 * @return the absolute path of the value
	 */
	public final String getAbsolutePathValue(String path) throws ConfigException
	{
		// Variable substitution happens first; "@tex" holding "img/a.png" is then resolved against
		// this node's document URL.
		String value = getValue(path);
		if (value == null) return null;
		return absolutePath(value);
	}

	public final int getLineNumber()
	{
		return element.lineNumber;
	}
}
