/* Stand-in of the content server's intradoc API, not the server itself: only what NordaLor calls. */
package intradoc.shared;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginFilters
{
	/** The filters of each event, in the order they were registered. */
	public static Map<String, List<FilterImplementor>> m_filters = new HashMap<>();

	public static void registerFilter(String event, FilterImplementor filter)
	{
		m_filters.computeIfAbsent(event, key -> new ArrayList<>()).add(filter);
	}

	/** Runs the event's filters and returns the first result other than 0, else 0. */
	public static int filter(String event, Workspace ws, DataBinder binder, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		for (FilterImplementor filter : m_filters.getOrDefault(event, new ArrayList<>()))
		{
			int result = filter.doFilter(ws, binder, cxt);
			if (result != 0)
			{
				return result;
			}
		}
		return 0;
	}
}
