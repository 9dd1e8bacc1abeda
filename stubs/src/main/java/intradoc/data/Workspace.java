/* Stand-in of the content server's intradoc API, not the server itself: only what NordaLor calls. */
package intradoc.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/** A workspace over JDBC: named queries whose "?" parameters are taken from a binder. */
public class Workspace
{
	protected interface SqlWork<T>
	{
		T run() throws SQLException, DataException;
	}

	protected Connection m_connection;
	/** Query name to {SQL, comma-separated parameter names}. */
	protected Map<String, String[]> m_queries = new HashMap<>();

	public Workspace(String url) throws DataException
	{
		m_connection = sql(() -> DriverManager.getConnection(url));
	}

	public void addQuery(String name, String queryStr, String parameters)
	{
		m_queries.put(name, new String[] {queryStr, parameters});
	}

	/** Returns null for an unknown query. */
	public ResultSet createResultSet(String name, DataBinder binder) throws DataException
	{
		if (!m_queries.containsKey(name))
		{
			return null;
		}
		return sql(() -> load(prepare(name, binder).executeQuery()));
	}

	public long execute(String name, DataBinder binder) throws DataException
	{
		return sql(() ->
		{
			try (PreparedStatement stmt = prepare(name, binder))
			{
				return (long) stmt.executeUpdate();
			}
		});
	}

	/** Fails when the query is unknown or a parameter of it is missing from the binder. */
	public void checkQuery(String name, DataBinder binder) throws DataException
	{
		for (String param : getParameters(name))
		{
			if (binder.getAllowMissing(param) == null)
			{
				throw new DataException("!csQueryParameterMissing," + name + "," + param);
			}
		}
	}

	public ResultSet createResultSetSQL(String sql) throws DataException
	{
		return sql(() -> load(m_connection.createStatement().executeQuery(sql)));
	}

	public long executeSQL(String sql) throws DataException
	{
		return sql(() ->
		{
			try (Statement stmt = m_connection.createStatement())
			{
				return (long) stmt.executeUpdate(sql);
			}
		});
	}

	/** Field type 3 is an integer, 5 a date, any other a string. */
	public void createTable(String table, FieldInfo[] fields, String[] keys) throws DataException
	{
		StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (");
		for (FieldInfo field : fields)
		{
			sql.append(field.m_name).append((field.m_type == 3) ? " INT, "
				: (field.m_type == 5) ? " TIMESTAMP, " : " VARCHAR(255), ");
		}
		executeSQL(sql + "PRIMARY KEY (" + String.join(", ", keys) + "))");
	}

	public void beginTran() throws DataException
	{
		sql(() -> { m_connection.setAutoCommit(false); return null; });
	}

	public void commitTran() throws DataException
	{
		sql(() -> { m_connection.commit(); m_connection.setAutoCommit(true); return null; });
	}

	public void rollbackTran() throws DataException
	{
		sql(() -> { m_connection.rollback(); m_connection.setAutoCommit(true); return null; });
	}

	protected String[] getParameters(String name) throws DataException
	{
		String[] query = m_queries.get(name);
		if (query == null)
		{
			throw new DataException("!csQueryNotFound," + name);
		}
		return query[1].isEmpty() ? new String[0] : query[1].split(",");
	}

	protected PreparedStatement prepare(String name, DataBinder binder) throws SQLException, DataException
	{
		String[] params = getParameters(name);
		PreparedStatement stmt = m_connection.prepareStatement(m_queries.get(name)[0]);
		for (int i = 0; i < params.length; i++)
		{
			stmt.setString(i + 1, binder.getAllowMissing(params[i]));
		}
		return stmt;
	}

	/** Reads all rows, then closes the statement with its result. */
	protected static DataResultSet load(java.sql.ResultSet rs) throws SQLException
	{
		ResultSetMetaData meta = rs.getMetaData();
		String[] fields = new String[meta.getColumnCount()];
		for (int i = 0; i < fields.length; i++)
		{
			fields[i] = meta.getColumnLabel(i + 1);
		}
		DataResultSet rset = new DataResultSet(fields);
		while (rs.next())
		{
			String[] row = new String[fields.length];
			for (int i = 0; i < fields.length; i++)
			{
				row[i] = rs.getString(i + 1);
			}
			rset.addRow(row);
		}
		rs.getStatement().close();
		return rset;
	}

	protected static <T> T sql(SqlWork<T> work) throws DataException
	{
		try
		{
			return work.run();
		}
		catch (SQLException e)
		{
			throw new DataException(e.getMessage());
		}
	}
}
