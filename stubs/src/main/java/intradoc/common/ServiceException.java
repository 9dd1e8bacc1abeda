/* Stand-in of the content server's intradoc API, not the server itself: only what NordaLor calls. */
package intradoc.common;

public class ServiceException extends Exception
{
	public ServiceException(String msg)
	{
		super(msg);
	}
}
