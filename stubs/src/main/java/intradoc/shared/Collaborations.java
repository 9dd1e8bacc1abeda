/* Stand-in of the content server's intradoc API, not the server itself: only what NordaLor calls. */
package intradoc.shared;

import java.util.Arrays;

public class Collaborations
{
	/** The collaborations are the comma-separated names of the setting Collaborations. */
	public static boolean isCollaboration(String name)
	{
		String names = SharedObjects.getEnvironmentValue("Collaborations");
		return (names != null) && Arrays.asList(names.split(",")).contains(name);
	}
}
