/* Stand-in of the content server's intradoc API, not the server itself: only what NordaLor calls. */
package intradoc.server;

import intradoc.common.ExecutionContext;
import intradoc.data.DataBinder;

public class DocProfileManager
{
	/** The stand-in has no document profiles, so there is nothing to load. */
	public static void loadDocumentProfile(DataBinder binder, ExecutionContext cxt, boolean isCheckin)
	{
	}
}
