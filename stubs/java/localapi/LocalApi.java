// Stand-in for the api of the application that this server runs beside: for _func=get it answers the rows
// of the SQL that a sqlids file names for _sqlid, as a JSON array.
// Usage: java -cp target/lantetia.jar localapi.LocalApi <port> <jdbc url> <sqlids file>
package localapi;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.swing.table.TableModel;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.pentaho.reporting.engine.classic.core.ReportProcessingException;
import org.pentaho.reporting.engine.classic.core.modules.misc.datafactory.sql.DriverConnectionProvider;
import org.pentaho.reporting.engine.classic.core.modules.misc.datafactory.sql.SimpleSQLReportDataFactory;

import com.sun.net.httpserver.HttpServer;

public class LocalApi {
	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		Properties sqlids = new Properties();
		try (InputStream in = new FileInputStream(args[2])) {
			sqlids.load(in);
		}
		DriverConnectionProvider provider = new DriverConnectionProvider();
		provider.setUrl(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			Map<String, Object> fields = new HashMap<>();
			for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] pair = field.split("=", 2);
				fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
			}
			String sqlid = (String) fields.get("_sqlid");
			int status = 200;
			String body;
			if (!"get".equals(fields.get("_func")) || !sqlids.containsKey(sqlid)) {
				status = 404;
				body = "Unknown _func or _sqlid: " + sqlid;
			} else try {
				SimpleSQLReportDataFactory sql = new SimpleSQLReportDataFactory(provider);
				sql.setQuery(sqlid, sqlids.getProperty(sqlid));
				TableModel table = sql.queryData(sqlid, fields);
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				JSONArray rows = new JSONArray();
				for (int row = 0; row < table.getRowCount(); row++) {
					JSONObject cols = new JSONObject();
					for (int col = 0; col < table.getColumnCount(); col++) {
						Object value = table.getValueAt(row, col);
						cols.put(table.getColumnName(col), value instanceof Date ? format.format(value) : value);
					}
					rows.add(cols);
				}
				body = rows.toJSONString();
			} catch (ReportProcessingException err) {
				status = 500;
				body = err.getMessage();
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}
}
