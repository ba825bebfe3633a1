package prirotor.server.impl;

/**
 * One column of a SELECT: its name in the data and the name it is given in the result.
 */
public final class ColumnAlias
{
	/**
	 * Name of the column in the data; columnAlias is the name used in the result.
	 */
	public String name;
	public String columnAlias;
}
