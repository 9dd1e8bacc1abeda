/* Stand-in of the content server's intradoc API, not the server itself: only what NordaLor calls. */
package intradoc.shared;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;

public interface FilterImplementor
{
	int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
		throws DataException, ServiceException;
}
