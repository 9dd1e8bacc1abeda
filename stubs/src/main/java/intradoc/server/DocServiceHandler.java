/* Stand-in of the content server's intradoc API, not the server itself: only what NordaLor calls. */
package intradoc.server;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;

public class DocServiceHandler
{
	public DataBinder m_binder;
	public Service m_service;
	public Workspace m_workspace;
	public Action m_currentAction;
	public Object m_wfImplementor;
	public boolean m_isWf;

	public void init(Service service)
	{
		m_service = service;
		m_binder = service.m_binder;
		m_workspace = service.m_workspace;
	}

	/** The name is unique when no revision has this dDocName. */
	public boolean isUniqueDocName() throws ServiceException, DataException
	{
		return !m_workspace.createResultSet("QrevisionByDocName", m_binder).isRowPresent();
	}

	// The stand-in keeps no files, conversions, profiles or workflows, so these steps do nothing.
	public void addFile(String name, String docQuery, boolean isPrimary)
	{
	}

	public void addRenditions()
	{
	}

	public void deleteFilesInDeleteList()
	{
	}

	public void determineDocConversion(boolean isWebOnly, String name)
	{
	}

	public void finishDescriptorStateUpdate()
	{
	}

	public void validateDBFieldLengths()
	{
	}

	public void validateMetaData()
	{
	}

	public void updateExtendedAttributes(String revAction)
	{
	}
}
