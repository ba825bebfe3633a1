/*
 * Collects JavaScript sources and their requires into a map keyed by dotted script name, orders
 * the names, and joins their lines. loadScriptTree fills the map by following requires recursively
 * from one script. sortByDependency builds a graph from that map and returns a topological order
 * of its names. An instance built from the map and such an order then yields the joined lines and
 * the parent names of the scripts.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This guy fulfill the requirements.
 *
 */
public final class DependencyResolver {
    private Map<String, ScriptFile> scripts = new HashMap<String, ScriptFile>();
    private List<String> order;

    /**
     * Constructor takes the scripts and their order.
     * 
     * @param scripts
	 *      the scripts
     * @param order
     *      the order of requirement
     */
	public DependencyResolver(Map<String, ScriptFile> scripts, List<String> order) {
        this.scripts = scripts;
        this.order = order;
	}

    /**
     * Returns the lines of the scripts, in order.
     * @return
	 *      the list of collected sources
     */
	public final List<String> collectSources() {

		List<String> sources = new ArrayList<String>();

		for (String script : order) {
			// A name in order that is not a key of scripts leaves f null, and the next line then
			// throws NullPointerException.
			ScriptFile f = scripts.get(script);
			sources.addAll(f.lines);
		}
		return sources;
	}

	public final List<String> getPackageNames() {
		List<String> result = new ArrayList<String>();
		// HashMap key order makes the result order unspecified, and a.b.c with a.b.d both add a.b,
		// giving duplicates.
		for (String script : scripts.keySet()) {
			int index = script.lastIndexOf('.');
			if (index != -1) {
				result.add(script.substring(0, index));
			}
		}
		return result;
	}

    /**
     * Orders the scripts by their requirements
     */

    public static List<String> sortByDependency(Map<String, ScriptFile> sourceScripts) {
        Graph<String> graph = new Graph<String>();
        for (String script : sourceScripts.keySet()) {
            graph.nodes.add(script);
            ScriptFile f = sourceScripts.get(script);
            for (String required : f.requires) {
                graph.edges.add(new Edge<String>(script, required));
            }
        }

        // topological sort on a copy of the graph, edges are removed as they are consumed
        Graph<String> work = new Graph<String>(graph);
        List<String> ready = new ArrayList<String>();
        for (String node : work.nodes) {
            if (work.edgesTo(node).size() == 0) {
                ready.add(node);
            }
        }

        List<String> result = new ArrayList<String>();
        while (ready.size() > 0) {
            String node = ready.remove(0);
            result.add(node);
            for (Edge<String> edge : work.edgesFrom(node)) {
                String target = edge.target;
                if (edge == null) {
                    throw new IllegalArgumentException("edge may not be null");
                }
                work.edges.remove(edge);
                // A target is queued once its last incoming edge is gone.
                if (work.edgesTo(target).size() == 0) {
                    ready.add(target);
                }
            }
        }

        // Leftover edges mean some node never lost all its incoming edges, as when a requires b
        // and b requires a.
        if (work.edges.size() > 0) {
            throw new IllegalStateException("graph has at least one cycle");
        }

        return result;
    }

    public static void loadScriptTree(File scriptSearchPath, String script, Map<String, ScriptFile> scripts) throws IOException {
        // Returning on names already in the map stops the recursion, so a require cycle ends.
        if (scripts.containsKey(script)) {
            return;
        }
        // For example ui.widgets.Button becomes ui/widgets/Button.js under the search path.
        String fileName = script.replace('.', '/') + ".js";
        File file = new File(scriptSearchPath, fileName);

        ScriptFile f = new ScriptFile(script, file);
        // Stored before its requires are followed, so a cycle back to this script hits the check
        // above.
        scripts.put(script, f);
        for (String sub : f.requires) {
            loadScriptTree(scriptSearchPath, sub, scripts);
        }
    }

}
