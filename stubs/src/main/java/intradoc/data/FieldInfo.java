/* Stand-in of the content server's intradoc API, not the server itself: only what NordaLor calls. */
package intradoc.data;

public class FieldInfo
{
	public String m_name;
	public int m_type;
	public int m_index;
}
