/* Stand-in of the content server's intradoc API, not the server itself: only what NordaLor calls. */
package intradoc.common;

public class Validation
{
	/**
	 * Returns 0 for a valid part, -2 when it has spaces and -1 for characters other than letters,
	 * digits and "/_-.".
	 */
	public static int checkUrlFilePathPart(String part)
	{
		if (part.indexOf(' ') >= 0)
		{
			return -2;
		}
		for (char c : part.toCharArray())
		{
			if (!Character.isLetterOrDigit(c) && ("/_-.".indexOf(c) < 0))
			{
				return -1;
			}
		}
		return 0;
	}
}
