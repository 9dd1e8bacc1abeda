/* Stand-in of the content server's intradoc API, not the server itself: only what NordaLor calls. */
package intradoc.server;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.Workspace;
import java.util.HashMap;
import java.util.Map;

public class Service implements ExecutionContext
{
	public Workspace m_workspace;
	public DataBinder m_binder;
	protected Map<String, Boolean> m_conditionVars = new HashMap<>();

	public Service(Workspace ws, DataBinder binder)
	{
		m_workspace = ws;
		m_binder = binder;
	}

	public boolean isConditionVarTrue(String name)
	{
		return m_conditionVars.getOrDefault(name, false);
	}

	public void setConditionVar(String name, boolean value)
	{
		m_conditionVars.put(name, value);
	}

	public void createServiceException(Throwable t, String msg) throws ServiceException
	{
		throw new ServiceException(msg);
	}

	/** The stand-in's services have no code of their own to run. */
	public void doCode(String code)
	{
	}
}
