/*
 * Drives LanteTia end to end over a loopback socket. Each test builds one JSON request line, hands
 * it to a LanteTia running on its own thread, and reads back every byte the server writes until it
 * closes the connection. A request carries a conn object, a param object and the rows of an
 * in-memory sales table; param holds the format, a report definition path under stubs/reports, a
 * file name, a title and any filters. Answers are checked by extracting text from PDFs with iText,
 * opening Excel bytes with POI, or reading HTML as a string, and some tests also capture log4j
 * output through an extra root appender. The SQL tests first fill an orders table in SQLite or
 * MySQL, and the last one also starts the local api stub on a free port.
 */
package lantetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

public class LanteTiaTest {
	/**
	 * Sent with every request as tables.sales. The amounts are a double (12.5) and an integer (7),
	 * and the days are UTC timestamp strings, which the tests expect printed as date text such as
	 * Fri Mar 01.
	 */
	static final String ROWS = "\"tables\":{\"sales\":[{\"region\":\"North\",\"amount\":12.5,\"day\":\"2024-03-01T10:00:00.000Z\"},"
			+ "{\"region\":\"South\",\"amount\":7,\"day\":\"2024-03-02T11:30:00.000Z\"}]}";

	/** Sends one line to a LanteTia on its own thread, as main does, and returns all it writes back. */
	static byte[] send(String line) throws Exception {
		// The client connects before accept is called; the connection waits in the server socket's
		// backlog, so accept returns at once on this same thread.
		try (ServerSocket server = new ServerSocket(0); Socket client = new Socket("localhost", server.getLocalPort())) {
			Thread thread = new Thread(new LanteTia(server.accept()));
			thread.start();
			client.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
			// readAllBytes returns only when the server closes its side, so the answer is complete
			// once LanteTia has finished with the connection.
			byte[] answer = client.getInputStream().readAllBytes();
			// Joining makes sure the handler, and everything it logs or writes to files, is done
			// before the caller checks logs or files.
			thread.join();
			return answer;
		}
	}

	/**
	 * The param argument must start with a comma, and conn is pasted raw inside braces. For
	 * example, ("pdf", "table.properties", "", ",\"region\":\"North\"") gives
	 * {"conn":{},"param":{"_format":"pdf","_path":"stubs/reports/table.properties","_fname":"sales","report_title":"March
	 * sales","region":"North"},"tables":{...}}.
	 */
	static String request(String format, String path, String conn, String param) {
		return "{\"conn\":{" + conn + "},\"param\":{\"_format\":\"" + format + "\",\"_path\":\"stubs/reports/" + path
				+ "\",\"_fname\":\"sales\",\"report_title\":\"March sales\"" + param + "}," + ROWS + "}";
	}

	/**
	 * iText numbers pages from 1, so the loop runs from 1 to getNumberOfPages inclusive. The text
	 * of each page is followed by a newline.
	 */
	static String pdfText(byte[] pdf) throws Exception {
		PdfReader reader = new PdfReader(pdf);
		String text = "";
		for (int page = 1; page <= reader.getNumberOfPages(); page++)
			text += PdfTextExtractor.getTextFromPage(reader, page) + "\n";
		return text;
	}

	/** Makes the table orders that stubs/reports/sqlite.properties and mysql.properties read. */
	static void makeOrders(String url) throws Exception {
		// Dropping and recreating the table means every run starts from the same four rows. The
		// R&D row holds an ampersand for the api test's encoding check.
		try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
			statement.execute("DROP TABLE IF EXISTS orders");
			statement.execute("CREATE TABLE orders (item VARCHAR(20), qty INT, region VARCHAR(20))");
			statement.execute("INSERT INTO orders VALUES ('apples', 3, 'North'), ('pears', 5, 'South'), ('plums', 8, 'North'), ('figs', 2, 'R&D')");
		}
	}

	@Test
	public void pdfFromRequestTablesLogsSuccessAndFilters() throws Exception {
		StringWriter log = new StringWriter();
		// Everything logged to the root logger from here on is also collected in log, as
		// SimpleLayout lines.
		Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
		String text = pdfText(send(request("pdf", "table.properties", "", ",\"region\":\"North\"")));
		// Cells of one table row come out of the text extraction separated by spaces, which is why
		// the header is matched as region amount day.
		assertTrue(text, text.contains("March sales") && text.contains("region amount day"));
		// Both rows appear although region is North. This test checks the filter only in the log
		// line and does not expect it to drop rows sent in tables.
		assertTrue(text, text.contains("North 12.5 Fri Mar 01") && text.contains("South 7 Sat Mar 02"));
		assertTrue(log.toString(), log.toString().contains("(pdf) 1 page(s) SUCCESS") && log.toString().contains("[region=North]"));
		// A JSON null for a filter value must still give a full report.
		assertTrue(pdfText(send(request("pdf", "table.properties", "", ",\"region\":null"))).contains("North 12.5"));
	}

	@Test
	public void excelHoldsTheRowsAsCells() throws Exception {
		try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(send(request("excel", "table.properties", "", ""))))) {
			Sheet sheet = book.getSheetAt(0);
			// Row 0 holds the title, row 1 the column names, and data starts at row 2. So North's
			// amount 12.5 is the numeric cell (2,1), and South is at (3,0).
			assertEquals("March sales", sheet.getRow(0).getCell(0).getStringCellValue());
			assertEquals("amount", sheet.getRow(1).getCell(1).getStringCellValue());
			assertEquals("South", sheet.getRow(3).getCell(0).getStringCellValue());
			assertEquals(12.5, sheet.getRow(2).getCell(1).getNumericCellValue(), 0);
		}
	}

	@Test
	public void htmlPageHoldsTheRows() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// In Tokyo (UTC+9) the first day, 2024-03-01T10:00Z, prints as 19:00 JST. The finally
		// block puts the default zone back so that other tests are not affected.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			String page = new String(send(request("html", "table.properties", "", "")), StandardCharsets.UTF_8);
			assertTrue(page, page.contains("<h1>March sales</h1>") && page.contains("<tr><td>North</td><td>12.5</td>")
					&& page.contains("<tr><td>South</td><td>7</td>") && page.contains("Fri Mar 01 19:00:00 JST 2024"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void opathWritesTheDocumentToTheFile() throws Exception {
		File file = File.createTempFile("lantetia", ".pdf", new File("target"));
		// With _opath inside target the document goes to that file and the socket gets no bytes at
		// all.
		assertEquals(0, send(request("pdf", "table.properties", "", ",\"_opath\":\"" + file + "\"")).length);
		assertTrue(pdfText(Files.readAllBytes(file.toPath())).contains("North 12.5"));
		file.delete();
		// A temp file in the system temp directory counts as outside: the answer is a PDF error
		// saying so, and the file stays empty.
		File outside = File.createTempFile("lantetia", ".pdf");
		assertTrue(pdfText(send(request("pdf", "table.properties", "", ",\"_opath\":\"" + outside + "\""))).contains("is outside"));
		assertEquals(0, outside.length());
		outside.delete();
	}

	@Test
	public void errorsComeBackInTheRequestedFormat() throws Exception {
		// A missing definition comes back as an error document in the asked-for format. In PDF and
		// HTML the error carries the file-not-found message.
		assertTrue(pdfText(send(request("pdf", "none.properties", "", ""))).contains("none.properties (No such file or directory)"));
		String page = new String(send(request("html", "none.properties", "", "")));
		assertTrue(page, page.startsWith("<!DOCTYPE html>") && page.contains("none.properties (No such file"));
		// The HTML error page escapes the path, so <i> shows as &lt;i&gt; and is not read as
		// markup.
		assertTrue(new String(send(request("html", "<i>none.properties", "", ""))).contains("&lt;i&gt;none.properties"));
		// For excel the error is the bare message text, not a workbook.
		assertEquals("stubs/reports/none.properties (No such file or directory)", new String(send(request("excel", "none.properties", "", ""))));
		// With no readable request the error still comes back as a PDF.
		assertTrue(pdfText(send("this line is no JSON")).contains("Error generating the requested report."));
		StringWriter log = new StringWriter();
		Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
		send(request("pdf", "none.properties", "", ""));
		assertTrue(log.toString(), log.toString().contains("(pdf) 0 page(s) FAILED"));
		// Valid JSON without conn and param gets no answer bytes, only a Bad Request log line.
		assertEquals(0, send("{\"a\":1}").length);
		assertTrue(log.toString().contains("Bad Request:{\"a\":1}"));
	}

	@Test
	public void silentConnectionGetsExcessiveRuntimeAfterMaxrun() throws Exception {
		// maxrun is static and so shared by every LanteTia. The value 1000 shows as 1 second in
		// the message. The client sends nothing, so the handler waits until maxrun runs out. The
		// finally block sets it back to 60000 for the other tests.
		LanteTia.maxrun = 1000;
		try (ServerSocket server = new ServerSocket(0); Socket client = new Socket("localhost", server.getLocalPort())) {
			new Thread(new LanteTia(server.accept())).start();
			assertTrue(pdfText(client.getInputStream().readAllBytes()).contains("Excessive runtime > 1 seconds."));
		} finally {
			LanteTia.maxrun = 60000;
		}
	}

	@Test
	public void sqliteGivesTheRowsThatMatchTheFilter() throws Exception {
		File db = File.createTempFile("orders", ".db");
		makeOrders("jdbc:sqlite:" + db);
		// The conn object carries the SQLite file path. With region North only apples and plums
		// should come back.
		String page = new String(send(request("html", "sqlite.properties", "\"sqlite\":\"" + db + "\"", ",\"region\":\"North\"")));
		assertNorthOrdersOnly(page);
		db.delete();
	}

	static void assertNorthOrdersOnly(String page) {
		// Checks the apples row with all three of its cells, that plums is there, and that South's
		// pears is not.
		assertTrue(page, page.contains("<tr><td>apples</td><td>3</td><td>North</td>") && page.contains("<td>plums</td>") && !page.contains("pears"));
	}

	@Test
	public void mysqlRowsComeThroughLog4jdbc() throws Exception {
		makeOrders("jdbc:mysql://127.0.0.1:3306/test?user=root&password=");
		String conn = "\"host\":\"localhost\",\"database\":\"test\",\"user\":\"root\",\"password\":\"\"";
		String text = pdfText(send(request("pdf", "mysql.properties", conn, ",\"region\":\"South\"")));
		assertTrue(text, text.contains("pears 5 South") && !text.contains("apples"));
	}

	@Test
	public void sqlErrorComesBackAsTheErrorDocument() throws Exception {
		// A fresh empty file is a valid SQLite database with no tables, so the query fails. The
		// SQLite message comes back as the excel error text.
		File db = File.createTempFile("empty", ".db");
		String answer = new String(send(request("excel", "sqlite.properties", "\"sqlite\":\"" + db + "\"", ",\"region\":\"North\"")));
		assertEquals("[SQLITE_ERROR] SQL error or missing database (no such table: orders)", answer);
		db.delete();
	}

	@Test
	public void caretTableGetsTheLocalApiRowsForTheFilter() throws Exception {
		File db = File.createTempFile("orders", ".db");
		makeOrders("jdbc:sqlite:" + db);
		int port;
		// Opening and closing a ServerSocket on port 0 yields a port that nothing listens on until
		// LocalApi is started there.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Before the api runs, a report that needs it fails with a message starting Pure api call
		// failed.
		assertTrue(new String(send(request("excel", "api.properties", "", ",\"_pureport\":\"" + port + "\""))).startsWith("Pure api call failed"));
		// main returns after starting the HTTP server, which keeps serving on its own threads for
		// the rest of the test.
		localapi.LocalApi.main(new String[] { "" + port, "jdbc:sqlite:" + db, "stubs/sqlids.properties" });
		assertNorthOrdersOnly(new String(send(request("html", "api.properties", "", ",\"_pureport\":\"" + port + "\",\"region\":\"North\""))));
		// The ampersand in R&D has to reach the api URL-encoded. LocalApi splits its form body on
		// &, so a raw R&D would arrive as region=R and the figs row would be missing.
		assertTrue(new String(send(request("html", "api.properties", "", ",\"_pureport\":\"" + port + "\",\"region\":\"R&D\""))).contains("<td>figs</td>"));
		db.delete();
	}
}
