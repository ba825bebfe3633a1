package prirotor.server.impl;

import java.util.ArrayList;

/**
 * A node of the tree ServerUtil.parseWkt builds from WKT text: a keyword, value or quoted name, with the nodes in
 * the brackets that follow it.
 */
public final class TreeNode {
	public final String name;
	/**
	 * Starts empty; final fixes the list, not its contents.
	 */
	public final ArrayList<TreeNode> children = new ArrayList<>();

	public TreeNode(String name) {
		this.name = name;
	}
}
