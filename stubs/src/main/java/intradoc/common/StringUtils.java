/* Stand-in of the content server's intradoc API, not the server itself: only what NordaLor calls. */
package intradoc.common;

public class StringUtils
{
	public static boolean convertToBool(String value, boolean defaultValue)
	{
		if ((value == null) || (value.length() == 0))
		{
			return defaultValue;
		}
		char c = Character.toLowerCase(value.charAt(0));
		return (c == 't') || (c == 'y') || (c == '1');
	}
}
