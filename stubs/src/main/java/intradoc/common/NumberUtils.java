/* Stand-in of the content server's intradoc API, not the server itself: only what NordaLor calls. */
package intradoc.common;

public class NumberUtils
{
	public static int parseInteger(String str, int defaultValue)
	{
		try
		{
			return Integer.parseInt(str.trim());
		}
		catch (NumberFormatException | NullPointerException e)
		{
			return defaultValue;
		}
	}
}
