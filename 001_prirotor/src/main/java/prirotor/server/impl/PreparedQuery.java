/*
 * Pairs a JDBC statement, prepared from the connection once at construction, with the table, index
 * and column metadata it was built for; key builds the lookup string for such a query from its
 * table and index names.
 */
package prirotor.server.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A prepared statement together with its table, index and column descriptions.
 */
final class PreparedQuery
{
    public final String tableName;
    public final String indexName;
    public final String[] columnNames;
    public final String[] columnTypes;

    final PreparedStatement statement;

    public PreparedQuery(@NonNull String tableName, @NonNull String indexName, @NonNull String sql, @NonNull String[] columnNames, @NonNull String[] columnTypes, @NonNull Connection connection) throws SQLException
    {
        this.tableName = tableName;
        this.indexName = indexName;
        this.columnNames = columnNames;
        this.columnTypes = columnTypes;
        statement = connection.prepareStatement(sql);
    }

    /**
     * Example: table addr with index name gives addr@name.
     */
    public static @NonNull String key(@NonNull String tableName, @NonNull String indexName)
    {
        return tableName + '@' + indexName;
    }
}
