/* Stand-in of the content server's intradoc API, not the server itself: only what NordaLor calls. */
package intradoc.server;

import java.util.Arrays;
import java.util.List;

public class Action
{
	public List<String> m_params;

	public Action(String[] params)
	{
		m_params = Arrays.asList(params);
	}

	public String getParamAt(int index)
	{
		return m_params.get(index);
	}

	public int getNumParams()
	{
		return m_params.size();
	}
}
