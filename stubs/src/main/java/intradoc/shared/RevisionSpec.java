/* Stand-in of the content server's intradoc API, not the server itself: only what NordaLor calls. */
package intradoc.shared;

public class RevisionSpec
{
	/** A revision label is letters and digits. */
	public static boolean isValid(String label)
	{
		return (label != null) && label.matches("[A-Za-z0-9]+");
	}
}
