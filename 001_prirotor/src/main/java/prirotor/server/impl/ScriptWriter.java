package prirotor.server.impl;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;

/**
 * Writes out script lines, preceded by declarations of their namespaces
 *
 */
public final class ScriptWriter {

	/**
	 * matches() requires the whole line to be the marker. Spaces are allowed around its parts, as
	 * in "  // # START_DEBUG".
	 */
	private static Pattern startDebugPattern = Pattern.compile("\\s*//\\s*#\\s*START_DEBUG\\s*");
	private static Pattern endDebugPattern = Pattern.compile("\\s*//\\s*#\\s*END_DEBUG\\s*");

    /**
     * The search path for the required scripts
     */
    public final File searchFolder;

    /**
     * The namespaces of the required scripts
     */
    public final List<String> namespaces = new ArrayList<String>();

    public boolean minify = false;

    /**
     * Replacements applied to each written line
     */
    public StringReplacer replacer = new StringReplacer();

	public DebugDirectiveProcessor compressor = new DebugDirectiveProcessor();

    /**
     * Complains if a null folder is given.
     *
     * @param searchFolder
     *      The search path for the required scripts
     */
    public ScriptWriter(File searchFolder) {
        if (searchFolder == null) {
            throw new IllegalArgumentException("searchFolder may not be null");
        }
        this.searchFolder = searchFolder;
    }

    /**
     * Sorts a copy of the given namespaces and writes out each namespace. Then
     * writes out the requested lines with the replacements applied.
     *
     * @param writer
     *      The writer that we're writing too.
     */
    public void writeScripts(List<String> lines, List<String> packageNames, PrintWriter writer) {
        // Sorted on a copy so the caller's list is left unchanged.
        List<String> sorted = new ArrayList<String>(packageNames);
        Collections.sort(sorted);

        Set<String> written = new HashSet<String>();

        for (String namespace : sorted) {
            writeNamespace(namespace, writer, written);
        }

        Stack<Boolean> debugStack = new Stack<Boolean>();
        // The bottom false lets peek answer for lines outside any debug block.
        debugStack.push(false);

        for (String line : lines) {
            if (startDebugPattern.matcher(line).matches()) {
                // Nested markers push again. Inside any block the top is true.
                debugStack.push(true);
                continue;
            }
            if (endDebugPattern.matcher(line).matches()) {
                debugStack.pop();
                continue;
            }
            // Lines between START_DEBUG and END_DEBUG are dropped when not minifying; the markers
            // themselves are never written.
            if (!minify && debugStack.peek()) {
                continue;
            }
            // Replacements come before the directive rewriting, so directives are matched in the
            // replaced text.
            String result = replacer.applyReplacements(line);

            if (minify) {
                // When minifying, debug directives are removed and trace directives are rewritten
                // with the compressor text.
                result = DebugDirectiveProcessor.processLine(result, DebugDirectiveProcessor.DEBUG_PATTERN, null);
                result = DebugDirectiveProcessor.processLine(result, DebugDirectiveProcessor.TRACE_PATTERN, compressor.text);
            }

            writer.println(result);
        }
    }

    /**
     * Writes out the name space marker to the writer
     *
     * @param namespace
	 * the namespace that we're writing out
     * @param writer
	 * the PrintWriter that we're writing in
     * @param written
	 * a set of items that have been written out, checked to make sure
	 * we don't write it out twice
     */
    private static void writeNamespace(String namespace, PrintWriter writer, Set<String> written) {
        // The set makes each namespace, including ancestors shared by several names, declared once
        // per writeScripts call.
        if (written.contains(namespace)) {
            return;
        }

        // For "a.b.c", "a" is declared first, then "a.b", then "a.b.c".
        int index = namespace.lastIndexOf('.');
        if (index != -1) {

        	// Ensure that ancestor namespaces are declared first
        	writeNamespace(namespace.substring(0, index), writer, written);
        }
        // Declares the namespace only if it is undefined, so existing objects from other scripts
        // are kept.
        writer.println("if (typeof(" + namespace + ") == \"undefined\") " + namespace + " = {};");
        written.add(namespace);
    }
}
