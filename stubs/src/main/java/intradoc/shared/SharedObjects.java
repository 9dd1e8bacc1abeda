/* Stand-in of the content server's intradoc API, not the server itself: only what NordaLor calls. */
package intradoc.shared;

import intradoc.common.NumberUtils;
import intradoc.common.StringUtils;

/** The server's environment, which the stand-in takes from the Java system properties. */
public class SharedObjects
{
	public static String getEnvironmentValue(String name)
	{
		return System.getProperty(name);
	}

	public static int getEnvironmentInt(String name, int defaultValue)
	{
		return NumberUtils.parseInteger(getEnvironmentValue(name), defaultValue);
	}

	public static boolean getEnvValueAsBoolean(String name, boolean defaultValue)
	{
		return StringUtils.convertToBool(getEnvironmentValue(name), defaultValue);
	}
}
