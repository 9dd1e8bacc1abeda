/* Stand-in of the content server's intradoc API, not the server itself: only what NordaLor calls. */
package intradoc.common;

import java.util.HashMap;
import java.util.Map;

public class AppObjectRepository
{
	protected static Map<String, Object> m_objects = new HashMap<>();

	public static Object getObject(String name)
	{
		return m_objects.get(name);
	}

	public static void putObject(String name, Object obj)
	{
		m_objects.put(name, obj);
	}
}
