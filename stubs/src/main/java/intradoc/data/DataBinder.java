/* Stand-in of the content server's intradoc API, not the server itself: only what NordaLor calls. */
package intradoc.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class DataBinder
{
	public Map<String, String> m_localData = new TreeMap<>();
	protected Map<String, ResultSet> m_resultSets = new HashMap<>();

	public void putLocal(String key, String value)
	{
		m_localData.put(key, value);
	}

	public String getLocal(String key)
	{
		return m_localData.get(key);
	}

	/** The stand-in looks in local data only; null when the value is missing. */
	public String getAllowMissing(String key)
	{
		return getLocal(key);
	}

	public ResultSet getResultSet(String name)
	{
		return m_resultSets.get(name);
	}

	public void addResultSet(String name, ResultSet rset)
	{
		m_resultSets.put(name, rset);
	}

	/**
	 * Reads the result sets of HDA text: "@ResultSet NAME", the field count, one field name a line,
	 * then the values a line each, and "@end". Other lines are skipped.
	 */
	public void receive(BufferedReader reader) throws IOException
	{
		String line;
		while ((line = reader.readLine()) != null)
		{
			if (!line.startsWith("@ResultSet "))
			{
				continue;
			}
			String[] fields = new String[Integer.parseInt(reader.readLine().trim())];
			for (int i = 0; i < fields.length; i++)
			{
				fields[i] = reader.readLine();
			}
			DataResultSet rset = new DataResultSet(fields);
			String value;
			while (!(value = reader.readLine()).equals("@end"))
			{
				String[] row = new String[fields.length];
				row[0] = value;
				for (int i = 1; i < fields.length; i++)
				{
					row[i] = reader.readLine();
				}
				rset.addRow(row);
			}
			addResultSet(line.substring(11).trim(), rset);
		}
	}
}
