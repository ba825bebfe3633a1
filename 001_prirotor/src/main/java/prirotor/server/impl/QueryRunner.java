package prirotor.server.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;

/**
 * Reads configuration from database tables. Each row of a named query becomes a MapConfigNode
 * named like the query, holding the row's non-null columns as text under their upper-cased names
 * (the node ignores case). Each sub-query of the query is left in the row's node as a QueryRunner
 * bound to it, under the sub-query's name; MapConfigNode runs it when the node is asked for those
 * sub-nodes or values, with the '?' parameters of its SQL taken from the row's columns.
 */
public final class QueryRunner {

	/**
	 * One query's definition, fixed once it is made.
	 */
	private static final class Query {
		final String sql;
		final String[] paramColumns;
		final String[] subQueries;

		Query(final String sql, final String[] paramColumns, final String[] subQueries) {
			this.sql = sql;
			this.paramColumns = paramColumns;
			this.subQueries = subQueries;
		}
	}

	@NonNull
	private final Connection connection;

	/** The queries by name, shared with the bound runners. */
	private final Map<String, Query> queries;

	/** Name of the query this runner runs whatever name it is asked for, or null. */
	@Nullable
	private final String bound;

	public QueryRunner(@NonNull final Connection connection) {
		this(connection, new HashMap<String, Query>(), null);
	}

	private QueryRunner(@NonNull final Connection connection, final Map<String, Query> queries,
			@Nullable final String bound) {
		this.connection = connection;
		this.queries = queries;
		this.bound = bound;
	}

	/**
	 * @param name name of the query, and of the nodes made from its rows
	 * @param parentName name of the nodes the rows hang under (documentation only)
	 * @param sql the query, with a '?' for each parameter column
	 * @param paramColumns columns of the parent node that give the parameters, in order
	 * @param subQueries names of the queries to bind to each row
	 */
	public final void defineQuery(@NonNull final String name, final String parentName, @NonNull final String sql,
			@NonNull final String[] paramColumns, @NonNull final String[] subQueries) {
		// Defining a name again replaces the earlier query; parentName is not used.
		queries.put(name, new Query(sql, paramColumns, subQueries));
	}

	/** The rows of the query as nodes. A bound runner runs its own query whatever the name. */
	@NonNull
	public final ConfigNode[] queryNodes(@NonNull final ConfigNode parent, @NonNull final String name)
			throws SQLException, ConfigException {
		final String queryName = bound != null ? bound : name;
		final Query query = find(queryName);
		final ArrayList<ConfigNode> nodes = new ArrayList<>();
		// The statement and result set are closed even when reading fails.
		try (PreparedStatement statement = prepare(query, parent);
				ResultSet rs = statement.executeQuery()) {
			final ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				final HashMap<String, Object> values = new HashMap<>();
				// JDBC columns start at 1. Null columns are left out, so the node falls back to
				// the caller's default for them. Names are upper-cased with the English locale so
				// that a local locale does not change the letters.
				for (int c = 1; c <= meta.getColumnCount(); c++) {
					final String value = rs.getString(c);
					if (value != null)
						values.put(meta.getColumnLabel(c).toUpperCase(Locale.ENGLISH), value);
				}
				// Sub-queries are added after the columns, so a sub-query named like a column
				// replaces that column's value.
				for (final String sub : query.subQueries)
					values.put(sub.toUpperCase(Locale.ENGLISH), new QueryRunner(connection, queries, sub));
				nodes.add(new MapConfigNode(values, queryName, true));
			}
		}
		return nodes.toArray(new ConfigNode[nodes.size()]);
	}

	/** The first row of the query as a node, or null if there is none. */
	@Nullable
	public final ConfigNode queryNode(@NonNull final ConfigNode parent, @NonNull final String name)
			throws SQLException, ConfigException {
		final ConfigNode[] nodes = queryNodes(parent, name);
		// The whole query runs even though only the first row is kept.
		return nodes.length == 0 ? null : nodes[0];
	}

	/** The non-null values of the first column of the query's rows. */
	@NonNull
	public final Object[] queryValues(@NonNull final ConfigNode parent, @NonNull final String name)
			throws SQLException, ConfigException {
		final Query query = find(bound != null ? bound : name);
		final ArrayList<Object> values = new ArrayList<>();
		try (PreparedStatement statement = prepare(query, parent);
				ResultSet rs = statement.executeQuery()) {
			while (rs.next()) {
				// getObject keeps the JDBC type of each value, whereas queryNodes reads every
				// column as text.
				final Object value = rs.getObject(1);
				if (value != null)
					values.add(value);
			}
		}
		return values.toArray();
	}

	@NonNull
	private Query find(@NonNull final String name) throws ConfigException {
		final Query query = queries.get(name);
		if (query == null)
			throw new ConfigException("No query named " + name);
		return query;
	}

	@NonNull
	private PreparedStatement prepare(@NonNull final Query query, @NonNull final ConfigNode parent)
			throws SQLException {
		// The statement is returned open; the caller's try block closes it.
		final PreparedStatement statement = connection.prepareStatement(query.sql);
		for (int i = 0; i < query.paramColumns.length; i++)
			statement.setString(i + 1, parent.getValue(query.paramColumns[i], (String) null));
		return statement;
	}
}
