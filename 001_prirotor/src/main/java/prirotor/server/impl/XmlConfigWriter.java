package prirotor.server.impl;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;

import prirotor.misc.ConfigNode;

/**
 * Models writing an XML configuration document.
 */
public final class XmlConfigWriter {
    private final ConfigNode root;
    
    /**
     * Constructs an instance.
     * @param root The root node will be written after the initial Xml tag,
     * followed by its sub nodes.
     */
    public XmlConfigWriter(ConfigNode root) {
        this.root = root;
    }
    
    /**
     * Writes a UTF-8 document to the passed output stream with an initial
     * XML tag.
     * @param out The output stream.
     * @throws ConfigException If config interface fails.
     */
    public final void write(OutputStream out) throws ConfigException {
        // Always writes the XML declaration.
        write(out, true);
    }
    
    /**
     * Writes a UTF-8 document to the passed output stream.
     * @param out The output stream.
     * @param xmlPrefix Whether to include an XML tag at the start
     * of the document.
     *@throws ConfigException If config interface fails.
     */
    public final void write(OutputStream out, boolean xmlPrefix)
            throws ConfigException {
        // Create stream
        final PrintStream s = ServerUtil.utf8PrintStream(out, false);
        // Write XML header
        if (xmlPrefix) {
            s.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            s.println();
        }
        // Write all tags
        writeNode(root, s, "");
    }
    
    private static void writeNode(
            ConfigNode node,
            PrintStream out,
            String tab)
            throws ConfigException {
        out.print(tab);
        out.print('<');
        out.print(node.getName());
        
        final Enumeration names = node.getNames();
        while (names.hasMoreElements()) {
            // Write attribute name
            final String name = (String)names.nextElement();
            out.print(' ');
            out.print(name);
            out.print("=\"");
            // Attribute values are escaped so quotes and markup cannot break the tag.
            out.print(escape(node.getValue(name)));
            // Close attribute
            out.print('"');
        }
        
        // Get contents and sub nodes
        final String contents = node.getContents();
        final ConfigNode[] nodes = node.getSubNodes();
        
        // Write contents
        if (contents != null && contents.length() > 0) {
            out.print('>');
            out.print(escape(contents));
            
            // Write close tag
            writeClosingTag(node, out);
        }
        // Write sub nodes
        else if (nodes.length > 0) {
            // Write closing
            out.println('>');
            
            // Write sub nodes
            for (int i = 0; i < nodes.length; ++i) {
                writeNode(nodes[i], out, tab + "    ");
            }

            // Write close tag
            out.print(tab);
            writeClosingTag(node, out);
        } else {
            // Complete data node
            out.println(" />");
        }
    }
    
    private static String escape(String s) {
        String result = s;
        // Ampersand must be replaced first, or the entities added below would be escaped twice.
        result = result.replaceAll("&", "&amp;");
        result = result.replaceAll("<", "&lt;");
        result = result.replaceAll(">", "&gt;");
        result = result.replaceAll("\"", "&quot;");
        return result;
    }
    
    private static void writeClosingTag(ConfigNode node, PrintStream out) {
        out.print("</");
        out.print(node.getName());
        out.println('>');
    }
}
