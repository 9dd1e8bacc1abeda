/* Stand-in of the content server's intradoc API, not the server itself: only what NordaLor calls. */
package intradoc.common;

public class FileUtils
{
	public static String fileSlashes(String path)
	{
		return path.replace('\\', '/');
	}
}
