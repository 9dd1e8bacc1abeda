package nordalor.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import intradoc.common.AppObjectRepository;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.server.Service;
import intradoc.server.StandInServer;
import intradoc.shared.PluginFilters;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NordaLorTest
{
	/**
	 * clearSettings removes each of these after every test. testValidateCheckinDataErrors also
	 * calls it partway through to turn the settings off.
	 */
	private static final String[] SETTINGS = {"CachedCounterIncrement", "UseAccounts", "UseCollaboration",
		"Collaborations", "FastCheckinAddWebFile"};
	/**
	 * Static because JUnit makes a new instance for each test. The count gives every test its own
	 * database name (nordalor1, nordalor2, ...), and an H2 in-memory database with a reused name
	 * would keep the earlier test's tables while a connection to it stays open.
	 */
	private static int m_databases = 0;
	private String m_url;
	private Workspace m_workspace;

	@Before
	public void startServer() throws Exception
	{
		// Each test is a new server: a new database and no cached counters.
		CheckinServiceHandler.m_idIncrements = null;
		// The stub repository keeps its map in a static field, so an entry put there by an earlier
		// test would still be present without this reset.
		AppObjectRepository.putObject("FastCheckinCounters", null);
		m_url = "jdbc:h2:mem:nordalor" + (++m_databases);
		// Start reads UseCollaboration only at this point, so a test that sets it must call start
		// again, as testValidateCheckinDataErrors does.
		m_workspace = StandInServer.start(m_url);
	}

	@After
	public void clearSettings()
	{
		for (String name : SETTINGS)
		{
			System.clearProperty(name);
		}
	}

	/**
	 * Each call uses a new Service with an empty binder, so no request fields carry between
	 * check-ins. Errors propagate to the test.
	 */
	private Service checkin(String... args) throws Exception
	{
		Service service = new Service(m_workspace, new DataBinder());
		StandInServer.run(service, args);
		return service;
	}

	/**
	 * The given service is reused, so fields and condition variables already set on it still
	 * apply. Returns the message of the exception the handler threw, because run rethrows the
	 * cause of the reflective call's exception. The return after fail only satisfies the compiler.
	 */
	private String failure(Service service, String... args)
	{
		try
		{
			StandInServer.run(service, args);
		}
		catch (Exception e)
		{
			return e.getMessage();
		}
		fail("no error for " + String.join(" ", args));
		return null;
	}

	private String value(String sql) throws Exception
	{
		return ResultSetUtils.getValue(m_workspace.createResultSetSQL(sql), "v");
	}

	/**
	 * System.err is restored in the finally block, so a throwing task cannot leave output
	 * redirected for later tests.
	 */
	private static String stderrOf(Callable<?> work) throws Exception
	{
		PrintStream stderr = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out));
		try
		{
			work.call();
		}
		finally
		{
			System.setErr(stderr);
		}
		return out.toString();
	}

	@Test
	public void testStartUpCreatesTableAndConfigRowOnce() throws Exception
	{
		String configRows = "SELECT COUNT(*) AS v FROM Config WHERE dSection='Component' AND dName='NordaLor'"
			+ " AND dVersion='3' AND dValue='1'";
		assertEquals("0", value("SELECT COUNT(*) AS v FROM CheckinItems"));
		assertEquals("1", value(configRows));
		// The URL is the same and the first connection is still open, so this second start runs on
		// the same database. It must print nothing and add no second Config row.
		assertEquals("", stderrOf(() -> StandInServer.start(m_url)));
		assertEquals("1", value(configRows));

		// The table is there but the row is not: the failure is logged and nothing is written.
		m_workspace.executeSQL("DELETE FROM Config");
		// A one-element array, because the lambda cannot assign a local variable.
		int[] result = {-1};
		String log = stderrOf(() -> result[0] = PluginFilters.filter("extraAfterConfigInit", m_workspace,
			new DataBinder(), null));
		// The filter still returns 0 after the write fails: the failure only shows in the log,
		// whose error names the table.
		assertEquals(0, result[0]);
		assertTrue(log, log.contains("CHECKINITEMS"));
		assertEquals("0", value("SELECT COUNT(*) AS v FROM Config"));
	}

	@Test
	public void testCountersHandOutReservedBlocks() throws Exception
	{
		// Blocks of two ids. DocID starts at 1, so the first call reserves 1 and 2 (next 3) and
		// the second reserves 3 and 4 (next 5). The third call takes 3 from that second block,
		// leaving dNextIndex at 5.
		System.setProperty("CachedCounterIncrement", "2");
		Service service = new Service(m_workspace, new DataBinder());
		for (int i = 1; i <= 3; i++)
		{
			StandInServer.run(service, "incrementAndSetID:2");
			assertEquals("" + i, service.m_binder.getLocal("dDocID"));
		}
		assertEquals("5", value("SELECT dNextIndex AS v FROM Counters WHERE dCounterName='DocID'"));

		// One row with an empty DDOCID value. The action writes the next reserved id, 4, into it
		// and leaves dDocID at 3.
		DataResultSet ids = new DataResultSet(new String[] {"DDOCID"});
		ids.addRow(new String[1]);
		service.m_binder.addResultSet("Ids", ids);
		StandInServer.run(service, "incrementAndSetID:2,Ids");
		assertEquals("4", ids.getStringValue(0));
		assertEquals("3", service.m_binder.getLocal("dDocID"));

		// The block is used up, so the next value is read from the database.
		m_workspace.executeSQL("ALTER TABLE Counters ALTER COLUMN dNextIndex VARCHAR(20)");
		m_workspace.executeSQL("UPDATE Counters SET dNextIndex='x' WHERE dCounterName='DocID'");
		assertEquals("csIllegalCounterValue", failure(service, "incrementAndSetID:2"));
	}

	@Test
	public void testValidateCheckinDataFillsPrimaryFile() throws Exception
	{
		// With UseAccounts on, the account is kept. The backslashed path gives the name after its
		// last separator, "Report.PDF", and the extension keeps its case.
		System.setProperty("UseAccounts", "true");
		Service service = checkin("dDocName=Report", "dRevLabel=1", "dDocAccount=acme/sales",
			"primaryFile=C:\\docs\\Report.PDF", "validateCheckinData");
		DataBinder binder = service.m_binder;
		assertEquals("1", binder.getLocal("dDocID"));
		assertEquals("1", binder.getLocal("dRawDocID"));
		assertEquals("Report.PDF", binder.getLocal("dOriginalName"));
		assertEquals("PDF", binder.getLocal("dExtension"));
		assertEquals("1", binder.getLocal("dIsPrimary"));
		assertEquals("acme/sales", binder.getLocal("dDocAccount"));

		// The only dot is in a folder name, so the extension stays empty.
		binder = checkin("dDocName=Report", "dRevLabel=1", "primaryFile=/v1.2/README", "validateCheckinData").m_binder;
		assertEquals("README", binder.getLocal("dOriginalName"));
		assertEquals("", binder.getLocal("dExtension"));

		// Without a primaryFile, the name is built from the lower-cased dDocName and dExtension,
		// and dExtension itself is lower-cased.
		binder = checkin("dDocName=ABC", "dRevLabel=1", "dExtension=PDF", "validateCheckinData").m_binder;
		assertEquals("abc.pdf", binder.getLocal("dOriginalName"));
		assertEquals("pdf", binder.getLocal("dExtension"));
	}

	@Test
	public void testValidateCheckinDataErrors() throws Exception
	{
		// Each row is one field added to an otherwise valid check-in, paired with the expected
		// message. "prj/Unknown" names a project missing from the Collaborations setting, which is
		// "Known".
		String[][] cases = {
			{"dRevLabel=1.0", "!csCheckinRevLabelInvalid,1.0"},
			{"dDocAccount=acme/", "!csCheckinAccountTrailingSlash,acme/"},
			{"dDocAccount=acme sales", "!csCheckinAccountHasSpaces,acme sales"},
			{"dDocAccount=acme!", "!csCheckinAccountHasInvalidChars,acme!"},
			{"dDocAccount=prj/Unknown", "!csClbraMissingProject,Unknown"},
			{"dPublishState=W", "!csCheckinPublishOverrideAttempted"}};
		System.setProperty("UseAccounts", "true");
		System.setProperty("Collaborations", "Known");
		System.setProperty("UseCollaboration", "true");
		// The start reads UseCollaboration.
		StandInServer.start(m_url);
		// A new Service for each case keeps one case's field from reaching the next.
		for (String[] c : cases)
		{
			assertEquals(c[1], failure(new Service(m_workspace, new DataBinder()), "dDocName=Doc", "dRevLabel=1",
				"primaryFile=doc.txt", c[0], "validateCheckinData"));
		}
		// The same request with no primaryFile.
		assertEquals("!csCheckinPrimaryFileError", failure(new Service(m_workspace, new DataBinder()),
			"dDocName=Doc", "dRevLabel=1", "validateCheckinData"));
		assertEquals("prj/Known", checkin("dDocName=Doc", "dRevLabel=1", "dDocAccount=prj/Known",
			"primaryFile=doc.txt", "validateCheckinData").m_binder.getLocal("dDocAccount"));

		// A publish service that gives no dPublishState is rejected, unlike the request above that
		// set one without publishing.
		Service publish = new Service(m_workspace, new DataBinder());
		publish.setConditionVar("IsPublish", true);
		assertEquals("!csCheckinPublishContentStateError",
			failure(publish, "dDocName=Doc", "dRevLabel=1", "primaryFile=doc.txt", "validateCheckinData"));

		// Without accounts or collaboration, the account is cleared and not checked.
		clearSettings();
		// "acme/" failed above with the trailing-slash error. Here it passes and comes back empty.
		assertEquals("", checkin("dDocName=Doc", "dRevLabel=1", "dDocAccount=acme/", "primaryFile=doc.txt",
			"validateCheckinData").m_binder.getLocal("dDocAccount"));
	}

	@Test
	public void testValidateCheckinFilterSkipsTheRest() throws Exception
	{
		// Registered after start, which clears all filters, so it lasts only for this test. A
		// non-zero result makes the handler skip the rest: the invalid "1.0" label raises nothing
		// and no dDocID is assigned.
		PluginFilters.registerFilter("validateCheckinData", (ws, binder, cxt) -> -1);
		DataBinder binder = checkin("dDocName=Doc", "dRevLabel=1.0", "primaryFile=doc.txt",
			"validateCheckinData").m_binder;
		assertNull(binder.getLocal("dDocID"));
	}

	@Test
	public void testIsUniqueDocName() throws Exception
	{
		// The Revisions columns are dID, dDocName and dProcessingState.
		m_workspace.executeSQL("INSERT INTO Revisions VALUES (1, 'Taken', '')");
		Service service = new Service(m_workspace, new DataBinder());
		assertEquals(true, StandInServer.run(service, "dDocName=Free", "isUniqueDocName"));
		assertEquals(false, StandInServer.run(service, "dDocName=Taken", "isUniqueDocName"));
		// dDocName=Taken is still in the reused binder, so true here comes from IsAutoNumber
		// alone.
		assertEquals(true, StandInServer.run(service, "IsAutoNumber=true", "isUniqueDocName"));
	}

	@Test
	public void testAddFilesGivesTheAlternateFileItsOwnDocID() throws Exception
	{
		// The primary file took DocID 1 in validateCheckinData, and the binder then holds the
		// alternate file's values with DocID 2.
		DataBinder binder = checkin("dDocName=Doc", "dRevLabel=1", "primaryFile=doc.pdf", "alternateFile=notes.txt",
			"validateCheckinData", "addFiles:Idocument").m_binder;
		assertEquals("2", binder.getLocal("dDocID"));
		assertEquals("2", binder.getLocal("dRawDocID"));
		assertEquals("0", binder.getLocal("dIsPrimary"));
		assertEquals("notes.txt", binder.getLocal("dOriginalName"));
	}

	@Test
	public void testAddWebFileDirect() throws Exception
	{
		m_workspace.executeSQL("INSERT INTO Revisions VALUES (1, 'Doc', 'C')");
		String state = "SELECT dProcessingState AS v FROM Revisions WHERE dID=1";
		// run splits on the first '=', so "primaryFile:path" stays a field name and is not read as
		// an action.
		String[] args = {"dID=1", "dDocID=7", "dExtension=pdf", "primaryFile:path=/vault/doc.pdf", "addWebFileDirect"};
		DataBinder binder = checkin(args).m_binder;
		assertNull(binder.getLocal("dStatus"));
		assertEquals("7", binder.getLocal("dDocID"));
		assertEquals("C", value(state));

		// With this setting, the processing state is cleared and the given dDocID 7 is replaced by
		// 1.
		System.setProperty("FastCheckinAddWebFile", "true");
		binder = checkin(args).m_binder;
		assertEquals("", value(state));
		assertEquals("RELEASED", binder.getLocal("dStatus"));
		assertEquals("Y", binder.getLocal("dReleaseState"));
		assertEquals("/vault/doc.pdf", binder.getLocal("webViewableFile:path"));
		assertEquals("1", binder.getLocal("dDocID"));
	}
}
