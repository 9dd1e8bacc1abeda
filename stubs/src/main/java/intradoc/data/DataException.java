/* Stand-in of the content server's intradoc API, not the server itself: only what NordaLor calls. */
package intradoc.data;

public class DataException extends Exception
{
	public DataException(String msg)
	{
		super(msg);
	}
}
