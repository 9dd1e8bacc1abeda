/* Stand-in of the content server's intradoc API, not the server itself: only what NordaLor calls. */
package intradoc.common;

public class LocaleUtils
{
	/**
	 * Encodes a message key and its arguments as "!key,arg1,arg2", after msg when one is given.
	 */
	public static String encodeMessage(String key, String msg, Object... args)
	{
		StringBuilder text = new StringBuilder("!" + key);
		for (Object arg : args)
		{
			text.append(',').append(arg);
		}
		return (msg == null) ? text.toString() : msg + text;
	}
}
