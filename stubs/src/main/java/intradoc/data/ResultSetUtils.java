/* Stand-in of the content server's intradoc API, not the server itself: only what NordaLor calls. */
package intradoc.data;

public class ResultSetUtils
{
	public static int getIndexMustExist(ResultSet rset, String name) throws DataException
	{
		FieldInfo info = new FieldInfo();
		if (!rset.getFieldInfo(name, info))
		{
			throw new DataException("!csFieldNotFound," + name);
		}
		return info.m_index;
	}

	public static String getValue(ResultSet rset, String name) throws DataException
	{
		return rset.getStringValue(getIndexMustExist(rset, name));
	}
}
