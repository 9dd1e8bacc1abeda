/*
 * Creates the CheckinItems table once per database, using a row in the Config table as a marker
 * that the work is done. doFilter reads the marker through getDBConfigValue and, unless it equals
 * 1, defines the dID and dCreateDate columns, creates the table and records the marker with
 * setDBConfigValue. setDBConfigValue deletes any matching row before inserting the new one. Both
 * config helpers build their SQL as text, passing each value through quoteSqlValue first.
 */
package nordalor.server;

import intradoc.common.ExecutionContext;
import intradoc.common.NumberUtils;
import intradoc.common.ServiceException;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.shared.FilterImplementor;

public class CheckinItemsTableCreationFilter implements FilterImplementor
{
	public int doFilter(Workspace ws, DataBinder binder,
		ExecutionContext cxt)
		throws DataException, ServiceException
	{
		// No version is passed, so the lookup matches a NordaLor row under any dVersion; a missing
		// row parses to 0, which triggers creation.
		String value = getDBConfigValue(ws, "Component", "NordaLor", null);
		int version = NumberUtils.parseInteger(value, 0);
		if (version != 1)
		{
			try
			{
				FieldInfo[] fieldInfos = new FieldInfo[2];
				fieldInfos[0] = new FieldInfo();
				fieldInfos[0].m_name = "dID";
				fieldInfos[0].m_type = 3;
				fieldInfos[1] = new FieldInfo();
				fieldInfos[1].m_name = "dCreateDate";
				fieldInfos[1].m_type = 5;

				// dID is the primary key; the marker is written only after this succeeds, so a
				// failed create leaves the marker unset and creation is tried again on the next
				// run.
				ws.createTable("CheckinItems", fieldInfos, new String[] {"dID"});
				setDBConfigValue(ws, "Component", "NordaLor", "3", "1");
			}
			catch (Exception e)
			{
				// Failures are logged and not rethrown, so the filter still returns 0 and
				// processing continues.
				SystemUtils.dumpException(null, e);
			}
		}
		return 0;
	}
	/**
	 * Returns a configuration value based on app version created.
	 */
	public String getDBConfigValue(Workspace ws, String section, String name, String appVersionCreated)
			throws DataException
	{
		if (ws == null)
		{
			return null;
		}
		// The closing quote after the dName value is appended below, either after the optional
		// dVersion clause or on its own.
		String query = "SELECT dValue FROM Config WHERE dSection='" + quoteSqlValue(section) + "' AND dName='"
				+ quoteSqlValue(name);
		if (appVersionCreated != null)
		{
			query += "' AND dVersion='" + quoteSqlValue(appVersionCreated);
		}
		query += "'";
		ResultSet resultSet = ws.createResultSetSQL(query);
		String value = null;
		if (resultSet.isRowPresent())
		{
			value = ResultSetUtils.getValue(resultSet, "dValue");
		}
		return value;
	}
	public void setDBConfigValue(Workspace ws, String section, String name, String appVersionCreated,
			String value) throws DataException
	{
		if (ws == null)
		{
			throw new DataException("!csUnableToSetConfigNoDatabase");
		}
		String existingValue = getDBConfigValue(ws, section, name, appVersionCreated);
		if (existingValue != null)
		{
			String deleteSQL = "DELETE from Config WHERE dSection='" + quoteSqlValue(section) + "' AND dName='" +
					quoteSqlValue(name) + "' AND dVersion='" + quoteSqlValue(appVersionCreated) + "'";
			ws.executeSQL(deleteSQL);
		}
		String insertSQL = "INSERT INTO Config (dSection, dName, dVersion, dValue)"
			+ " values ('" + quoteSqlValue(section) + "', '" + quoteSqlValue(name) + "', '"
			+ quoteSqlValue(appVersionCreated) + "', '" + quoteSqlValue(value)
			+ "')";
		ws.executeSQL(insertSQL);
	}
	/**
	 * Doubles single quotes so a value can be placed inside a SQL string literal.
	 */
	private static String quoteSqlValue(String value)
	{
		return (value == null) ? null : value.replace("'", "''");
	}
	public static Object idcVersionInfo(Object versionInfo)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 79136 $";
	}
}
