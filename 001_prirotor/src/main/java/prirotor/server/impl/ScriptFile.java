package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Marks what requires a javascript file has. Holds a list of lines and a list of
 * required javascript files.
 * <br><br>
 * Require lines are recognized anywhere in the javascript file and are not kept among the lines.
 */
public final class ScriptFile {

	/**
	 * Matches a whole line such as "// #REQUIRE(a.b.c)"; the captured name may contain only word
	 * characters and dots.
	 */
	private static final Pattern requirePattern = Pattern.compile("\\s*//\\s*#\\s*REQUIRE\\s*\\(\\s*([\\w.]+)\\s*\\)\\s*");

	/**
	 * The names of the required scripts
	 */
	List<String> requires = new ArrayList<String>();

	/**
	 * The lines of the script, without the require lines
	 */
	List<String> lines = new ArrayList<String>();

	/**
	 * Runs through a javascript file and adds all of the
	 * reqire's that match the pattern.
	 *
	 * @param namespace
	 *      not used
	 * @param file
	 *      a file in the fileSystem
	 */
	public ScriptFile(String namespace, File file) throws IOException {
		List<String> fileLines = ServerUtil.readLines(file);

		for (String line : fileLines) {
			Matcher matcher = requirePattern.matcher(line);
			// Require lines are removed from the script body and recorded only as dependencies.
			if (matcher.matches()) {
				String required = matcher.group(1);
				this.requires.add(required);
			} else {
				this.lines.add(line);
			}
		}
	}
}
