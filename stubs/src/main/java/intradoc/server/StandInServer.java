/*
 * Stand-in of the content server's start, not the server itself: it opens the workspace, creates
 * the server's tables, registers what NordaLor.hda names, runs the extraAfterConfigInit filters,
 * then runs a check-in given as arguments and prints the binder's local data.
 */
package intradoc.server;

import intradoc.data.DataBinder;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.shared.FilterImplementor;
import intradoc.shared.PluginFilters;
import intradoc.shared.SecurityUtils;
import intradoc.shared.SharedObjects;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StandInServer
{
	/** Service name to the class name of its handler. */
	public static Map<String, String> m_serviceHandlers = new HashMap<>();

	public static Workspace start(String url) throws Exception
	{
		Workspace ws = new Workspace(url);
		ws.executeSQL("CREATE TABLE IF NOT EXISTS Config (dSection VARCHAR(100), dName VARCHAR(100),"
			+ " dVersion VARCHAR(30), dValue VARCHAR(255))");
		ws.executeSQL("CREATE TABLE IF NOT EXISTS Counters (dCounterName VARCHAR(30) PRIMARY KEY, dNextIndex INT)");
		ws.executeSQL("CREATE TABLE IF NOT EXISTS Revisions (dID INT PRIMARY KEY, dDocName VARCHAR(100),"
			+ " dProcessingState VARCHAR(10))");
		if (!ws.createResultSetSQL("SELECT dCounterName FROM Counters").isRowPresent())
		{
			ws.executeSQL("INSERT INTO Counters VALUES ('RevID', 1), ('RevClassID', 1), ('DocID', 1)");
		}
		// The server's own query behind DocServiceHandler.isUniqueDocName
		ws.addQuery("QrevisionByDocName", "SELECT dID FROM Revisions WHERE dDocName=?", "dDocName");
		SecurityUtils.m_useCollaboration = SharedObjects.getEnvValueAsBoolean("UseCollaboration", false);

		DataBinder definition = new DataBinder();
		definition.receive(new BufferedReader(new InputStreamReader(
			StandInServer.class.getResourceAsStream("/NordaLor.hda"), StandardCharsets.UTF_8)));
		PluginFilters.m_filters.clear();
		for (ResultSet rset = definition.getResultSet("Filters"); rset.isRowPresent(); rset.next())
		{
			Object filter = Class.forName(ResultSetUtils.getValue(rset, "location")).getDeclaredConstructor().newInstance();
			PluginFilters.registerFilter(ResultSetUtils.getValue(rset, "type"), (FilterImplementor) filter);
		}
		for (ResultSet rset = definition.getResultSet("ServiceHandlers"); rset.isRowPresent(); rset.next())
		{
			m_serviceHandlers.put(ResultSetUtils.getValue(rset, "serviceName"), ResultSetUtils.getValue(rset, "handler"));
		}
		for (ResultSet rset = definition.getResultSet("NordaLorQueries"); rset.isRowPresent(); rset.next())
		{
			ws.addQuery(ResultSetUtils.getValue(rset, "name"), ResultSetUtils.getValue(rset, "queryStr"),
				ResultSetUtils.getValue(rset, "parameters"));
		}
		PluginFilters.filter("extraAfterConfigInit", ws, new DataBinder(), null);
		return ws;
	}

	/**
	 * Runs a check-in: "name=value" sets a request field, "action" or "action:p1,p2" runs that
	 * action on DocService's handler. Returns the last action's result, null for none.
	 */
	public static Object run(Service service, String... args) throws Exception
	{
		DocServiceHandler handler = (DocServiceHandler) Class.forName(m_serviceHandlers.get("DocService"))
			.getDeclaredConstructor().newInstance();
		handler.init(service);
		Object result = null;
		for (String arg : args)
		{
			int eq = arg.indexOf('=');
			if (eq > 0)
			{
				service.m_binder.putLocal(arg.substring(0, eq), arg.substring(eq + 1));
				continue;
			}
			String[] action = arg.split(":", 2);
			handler.m_currentAction = new Action((action.length > 1) ? action[1].split(",") : new String[0]);
			Method method = handler.getClass().getMethod(action[0]);
			try
			{
				result = method.invoke(handler);
			}
			catch (InvocationTargetException e)
			{
				throw (Exception) e.getCause();
			}
			if (method.getReturnType() != void.class)
			{
				System.out.println(action[0] + "=" + result);
			}
		}
		return result;
	}

	public static void main(String[] args)
	{
		try
		{
			Service service = new Service(start("jdbc:h2:./target/nordalor"), new DataBinder());
			run(service, args);
			for (Map.Entry<String, String> entry : service.m_binder.m_localData.entrySet())
			{
				System.out.println(entry.getKey() + "=" + entry.getValue());
			}
		}
		catch (Exception e)
		{
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}
}
