/*
 * Writes polygons as XML elements, one file per session. The directory comes from the "directory"
 * setting, defaulting to ".", and mkdir is called on it at construction. Each openSession label
 * names a file label.xml inside that directory. Within a session, store writes ring 0 as a
 * CustomPolygon element with the name and id attributes, and nests each further ring inside it as
 * a CustomPolygon without attributes. finish closes the file.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import prirotor.misc.ConfigNode;

public final class XmlDirectoryWriter extends PolygonWriter {
    private final String directory;
  
    public XmlDirectoryWriter(final ConfigNode properties) {
        directory = properties.getValue("directory", ".");
        (new File(directory)).mkdir();
    }
    
    @Override
    public final CacheSession openSession(final String label) {
        CacheSession result = null;
        
        try {
            result = new XmlPolygonWriter(directory, label);
          
        } catch (FileNotFoundException e) {
            // A file that cannot be created surfaces as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
        
        return result;
    }

    /**
     * Escapes characters that would break an XML attribute value.
     */
    private static String escapeAttribute(final String value) {
        // Ampersands are replaced first so the entities added by later replacements are not
        // escaped again; "a<b" becomes "a&lt;b".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    final class XmlPolygonWriter extends CacheSession {
        private final PrintWriter writer;
        
        public XmlPolygonWriter(final String directory,
                final String filename) throws FileNotFoundException {
            writer = new PrintWriter(new FileOutputStream(directory
                    + File.separatorChar + filename + ".xml"));
        }
        
        @Override
        public final void store(final ArrayList<double[]> xs,
                final ArrayList<double[]> ys, final String name,
                final String id) {
            writePolygon(xs, ys, 0, name, id);
        }
        
        private void writePolygon(final ArrayList<double[]> xs, final ArrayList<double[]> ys,
                final int i, final String name, final String id) {
            final double[] x = xs.get(i);
            final double[] y = ys.get(i);
            
            writer.print("<CustomPolygon ");
            if (name != null)
                writer.print("name=\"" + escapeAttribute(name) + "\" ");
            if (id != null)
                writer.print("tileId=\"" + escapeAttribute(id) + "\" ");
            writer.print("posList=\"");
            // Coordinates alternate x then y, each followed by a space: x=[0,1] and y=[2,3] give
            // "0.0 2.0 1.0 3.0 ". y must be at least as long as x.
            for (int j = 0; j < x.length; j++) {
                writer.print(x[j]);
                writer.print(' ');
                writer.print(y[j]);
                writer.print(' ');
            }
            writer.println("\">");

            // Only ring 0 recurses, so nesting is one level deep, and an empty xs already fails at
            // get(0).
            if (i == 0) {
                for (int j = 1; j < xs.size(); j++) {
                    writePolygon(xs, ys, j, null, null);
                }
            }
            
            writer.println("</CustomPolygon>");
        }

        @Override
        public final void finish() {
            // PrintWriter buffers its output, so the written rings may not reach disk until this
            // close.
            writer.close();
        }

    }
}
