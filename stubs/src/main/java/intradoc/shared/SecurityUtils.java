/* Stand-in of the content server's intradoc API, not the server itself: only what NordaLor calls. */
package intradoc.shared;

public class SecurityUtils
{
	/** Set by the server's start from the setting UseCollaboration. */
	public static boolean m_useCollaboration = false;
}
