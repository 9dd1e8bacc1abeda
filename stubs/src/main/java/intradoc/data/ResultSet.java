/* Stand-in of the content server's intradoc API, not the server itself: only what NordaLor calls. */
package intradoc.data;

public interface ResultSet
{
	boolean isRowPresent();

	boolean next();

	String getStringValue(int index);

	/** Fills info with the field's index when the result set has a field of that name. */
	boolean getFieldInfo(String name, FieldInfo info);
}
