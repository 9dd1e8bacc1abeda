/* Stand-in of the content server's intradoc API, not the server itself: only what NordaLor calls. */
package intradoc.data;

import java.util.ArrayList;
import java.util.List;

public class DataResultSet implements ResultSet
{
	protected String[] m_fieldNames;
	protected List<String[]> m_rows = new ArrayList<>();
	protected int m_currentRow = 0;

	public DataResultSet(String[] fieldNames)
	{
		m_fieldNames = fieldNames;
	}

	public void addRow(String[] row)
	{
		m_rows.add(row);
	}

	public boolean isRowPresent()
	{
		return m_currentRow < m_rows.size();
	}

	public boolean next()
	{
		m_currentRow++;
		return isRowPresent();
	}

	public String getStringValue(int index)
	{
		return m_rows.get(m_currentRow)[index];
	}

	public void setCurrentValue(int index, String value)
	{
		m_rows.get(m_currentRow)[index] = value;
	}

	public boolean getFieldInfo(String name, FieldInfo info)
	{
		// The database hands back upper-case names, so fields match ignoring case.
		for (int i = 0; i < m_fieldNames.length; i++)
		{
			if (m_fieldNames[i].equalsIgnoreCase(name))
			{
				info.m_name = m_fieldNames[i];
				info.m_index = i;
				return true;
			}
		}
		return false;
	}
}
