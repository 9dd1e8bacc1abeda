/* Stand-in of the content server's intradoc API, not the server itself: only what NordaLor calls. */
package intradoc.shared;

import intradoc.data.DataBinder;

public class CollaborationUtils
{
	/** Returns NAME for an account "prj/NAME", else an empty string. */
	public static String checkAndGetDerivedCollaborationName(DataBinder binder)
	{
		String account = binder.getLocal("dDocAccount");
		return ((account != null) && account.startsWith("prj/")) ? account.substring(4) : "";
	}
}
