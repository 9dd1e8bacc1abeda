/* Stand-in of the content server's intradoc API, not the server itself: only what NordaLor calls. */
package intradoc.common;

public class SystemUtils
{
	public static void dumpException(String app, Throwable t)
	{
		t.printStackTrace();
	}
}
