/* Stand-in of the content server's intradoc API, not the server itself: only what NordaLor calls. */
package intradoc.server;

import intradoc.common.StringUtils;
import intradoc.data.DataBinder;

public class DataUtils
{
	public static boolean getLocalBoolean(DataBinder binder, String key, boolean defaultValue)
	{
		return StringUtils.convertToBool(binder.getLocal(key), defaultValue);
	}
}
