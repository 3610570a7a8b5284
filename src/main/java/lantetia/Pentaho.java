/*
 * Renders a report definition to PDF, Excel or HTML for one request, driven by the maps the caller
 * sets on its public fields. go boots the reporting engine, loads the definition named by
 * _param._path and shrinks the page-state pools. A structure visitor then rewrites the data
 * sources before generateReport copies _param into report parameters and runs the processor chosen
 * by _format. The visitor fills table sources from the request's tables object, or from a local
 * HTTP api for query names containing ^, and points SQLite or MySQL JDBC sources at the request's
 * conn settings. Errors are written to the output stream through Utils.osError and counted as 0
 * pages.
 */
package lantetia;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.pentaho.reporting.engine.classic.core.AbstractReportDefinition;
import org.pentaho.reporting.engine.classic.core.ClassicEngineBoot;
import org.pentaho.reporting.engine.classic.core.CompoundDataFactory;
import org.pentaho.reporting.engine.classic.core.DataFactory;
import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.ReportProcessingException;
import org.pentaho.reporting.engine.classic.core.TableDataFactory;
import org.pentaho.reporting.engine.classic.core.layout.output.AbstractReportProcessor;
import org.pentaho.reporting.engine.classic.core.modules.misc.datafactory.sql.ConnectionProvider;
import org.pentaho.reporting.engine.classic.core.modules.misc.datafactory.sql.DriverConnectionProvider;
import org.pentaho.reporting.engine.classic.core.modules.misc.datafactory.sql.JndiConnectionProvider;
import org.pentaho.reporting.engine.classic.core.modules.misc.datafactory.sql.SimpleSQLReportDataFactory;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.base.PageableReportProcessor;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.pdf.PdfOutputProcessor;
import org.pentaho.reporting.engine.classic.core.modules.output.table.base.FlowReportProcessor;
import org.pentaho.reporting.engine.classic.core.modules.output.table.base.StreamReportProcessor;
import org.pentaho.reporting.engine.classic.core.modules.output.table.html.AllItemsHtmlPrinter;
import org.pentaho.reporting.engine.classic.core.modules.output.table.html.FileSystemURLRewriter;
import org.pentaho.reporting.engine.classic.core.modules.output.table.html.HtmlOutputProcessor;
import org.pentaho.reporting.engine.classic.core.modules.output.table.html.HtmlPrinter;
import org.pentaho.reporting.engine.classic.core.modules.output.table.html.StreamHtmlOutputProcessor;
import org.pentaho.reporting.engine.classic.core.modules.output.table.xls.FlowExcelOutputProcessor;
import org.pentaho.reporting.engine.classic.core.util.AbstractStructureVisitor;
import org.pentaho.reporting.engine.classic.core.util.TypedTableModel;
import org.pentaho.reporting.libraries.repository.ContentLocation;
import org.pentaho.reporting.libraries.repository.DefaultNameGenerator;
import org.pentaho.reporting.libraries.repository.stream.StreamRepository;
import org.pentaho.reporting.libraries.resourceloader.Resource;
import org.pentaho.reporting.libraries.resourceloader.ResourceManager;

public class Pentaho {	
	public Utils utils = new Utils();
	public Map _param;
	public Map _conn;
	public Map _api;
	public String _format = "pdf";
	public String _endmsg;
	/**
	 * Only the filters entry is written in this class; the caller fills the others.
	 */
	public Map<String,String> _stats = new HashMap<>();
	
	/**
	 * Pool sizes of 1 keep few page states in memory per render; values are passed as strings.
	 */
	public void setConfig(MasterReport report) {
        // Page state pool settings
        report.getReportConfiguration().setConfigProperty( "org.pentaho.reporting.engine.classic.core.performance.pagestates.PrimaryPoolSize", "1" );
        report.getReportConfiguration().setConfigProperty( "org.pentaho.reporting.engine.classic.core.performance.pagestates.SecondaryPoolFrequency", "1" );
        report.getReportConfiguration().setConfigProperty( "org.pentaho.reporting.engine.classic.core.performance.pagestates.SecondaryPoolSize", "1" );
        report.getReportConfiguration().setConfigProperty( "org.pentaho.reporting.engine.classic.core.performance.pagestates.TertiaryPoolFrequency", "100" );  
	}
	
	public String endmsg() {
		return("");
	}

	/**
	 * Returns the physical page count, or 0 when loading or rendering fails (the error is then
	 * already written to _oos) or when the format matches none of pdf, excel and html.
	 */
	public int go(JSONObject jobj, OutputStream _oos) {
		utils.debug("@@@ go @@@");
		int pages = 0;
		try {
	        // The engine must be started before a definition is loaded or processed.
	        ClassicEngineBoot.getInstance().start();
	        MasterReport report = getReportDefinition(_param, _oos, _format);
	        // getReportDefinition has already reported why.
	        if (null == report) return 0;
	        setConfig(report);
	        // Rewrites data sources in place on the same report object before rendering.
	        manipulateReport(report, jobj); 
	        switch(_format) {
	            case "pdf":
	                pages = generateReport(report, _param, OutputType.PDF, _oos);
	                break;
	            case "excel":
	            	pages = generateReport(report, _param, OutputType.EXCEL, _oos);
	                break;
	            case "html":
	            	pages = generateReport(report, _param, OutputType.HTML, _oos);
	                break;
	        }
	        utils.debug("Pages:"+Integer.toString(pages));
	        return pages;
	    }
		catch (ReportProcessingException | RuntimeException err) {
			utils.osError(err, _format, _oos);
			return 0;
		}		
	}
    
	public MasterReport getReportDefinition(Map _param, OutputStream _oos, String _format) {
		utils.debug("@@@ getReportDefinition @@@");		
	    try {
	        // Every file value except an empty string, including a missing key (null), takes the
	        // load branch; only an empty file value reports the report as not found.
	        if (!"".equals(_param.get("file"))) {	         
	            // A missing _path throws here and is reported like any other load error.
	            String path = _param.get("_path").toString();
	            File reportDefinitionFile = new File(path);
	            ResourceManager resourceManager = new ResourceManager();
	            // Parses the file as a MasterReport; a missing or malformed file throws here.
	            Resource resource = resourceManager.createDirectly(reportDefinitionFile, MasterReport.class);
	            return (MasterReport) resource.getResource();
	        } else {
	        	String fname = _param.get("_fname").toString();
	        	throw new Exception("Requested report "+fname+" not found.");
	        }
	    } catch (Exception err) {
	    	utils.osError(err, _format, _oos);
	        return null;
	    }    
	}

	public enum OutputType {
	    PDF, 
	    EXCEL, 
	    HTML
	}   	
	
		
	/**
	 * Copies every request parameter into the report, renders with the processor for outputType
	 * and returns the physical page count.
	 */
	public int generateReport(MasterReport report, Map _param, OutputType outputType, OutputStream outputStream) 
	throws IllegalArgumentException, ReportProcessingException{
		
		 utils.debug("@@@ generateReport @@@");
	     if (outputStream == null)	{
	         throw new IllegalArgumentException("The output stream was not specified");
	     }

	     Map<String, Object> reportParameters = _param;
	     String filters = "";	     
	     if (null != reportParameters) {
	    	 // Every key, underscore ones included, becomes a report parameter. Only keys that
	    	 // neither start with _ nor equal report_title go into the filters summary, e.g.
	    	 // {region: "N", _fname: "x"} gives "region=N".
	    	 for (String key : reportParameters.keySet()) {
	    		 if(!key.startsWith("_") && !key.equals("report_title")) {
	    			 filters+= key+"="+reportParameters.get(key)+",";
	    		 }
	    		 report.getParameterValues().put(key, reportParameters.get(key));		    			 	
	    	 }
	    	 // Trailing comma trimmed; with no qualifying keys the summary is empty.
	    	 _stats.put("filters", filters.replaceAll(",$",""));
	     }
	    	 
	     AbstractReportProcessor processor = null;

	     try {
	         switch(outputType)
	         {
                 case PDF:
                 {
                 	// Pageable PDF writes straight into the given stream.
                 	PdfOutputProcessor outputProcessor = new PdfOutputProcessor(report.getConfiguration(), outputStream, report.getResourceManager());
                     processor = new PageableReportProcessor(report, outputProcessor);
                     break;
                 }
                 case EXCEL: { 
                 	FlowExcelOutputProcessor target = new FlowExcelOutputProcessor(report.getConfiguration(), outputStream, report.getResourceManager());
                     processor = new FlowReportProcessor(report, target);
                 	// Set before processReport runs, so the workbook is written in xlsx form.
                 	target.setUseXlsxFormat(true);
                 	break;
                 }
                 case HTML: {
	        		// HTML is written into a repository wrapping the one stream, with the page
	        		// named index plus the html suffix and no data writer set.
	        		StreamRepository targetRepository = new StreamRepository(outputStream);
	        		ContentLocation targetRoot = targetRepository.getRoot();
	        		HtmlOutputProcessor outputProcessor = new StreamHtmlOutputProcessor(report.getConfiguration());
	        		HtmlPrinter printer = new AllItemsHtmlPrinter(report.getResourceManager());
	        		printer.setContentWriter(targetRoot, new DefaultNameGenerator(targetRoot, "index", "html"));
	        		printer.setDataWriter(null, null);
	        		printer.setUrlRewriter(new FileSystemURLRewriter());
	        		outputProcessor.setPrinter(printer);
	        		processor = new StreamReportProcessor(report, outputProcessor);
	                 break;
                 }
            }
	        // processReport writes the whole output; the page count is read afterwards.
	        processor.processReport();
	        return processor.getPhysicalPageCount();
	     }
	     finally	{
	    	 if (processor != null)	{
	             // Closed even when processing throws, before the exception reaches go.
	             processor.close();
	         }
	     }
   }
	
	
	private MasterReport manipulateReport(MasterReport report, Map jobj) 	{
		utils.debug("@@ manipulateReport @@");
	    // The visitor takes the whole request so it can read both conn and tables.
	    DataSourceStructureVisitor dssv = new DataSourceStructureVisitor(jobj);
	    dssv.inspect(report);
	    return report;
	}
	
	/**
	 * Visits a report definition and rewrites its data factories from the request: table factories
	 * get rows, and JDBC driver factories get connection settings from conn.
	 */
	private class DataSourceStructureVisitor extends AbstractStructureVisitor	{
		private final JSONObject _tables;
		private final Map _conn;
		private final String _conid;
		
	    DataSourceStructureVisitor(Map jobj) {
	    	// Read on the handler thread so api log lines carry the same connection id.
	    	_conid = utils.conid(Thread.currentThread().getName());
	    	_conn = (JSONObject) jobj.get("conn");
	        _tables = (JSONObject) jobj.get("tables");
	    }
	    
	    @Override
	    protected void inspect(AbstractReportDefinition reportDefinition)	{
	    	utils.debug("@@ inspect @@");
	    	processAllDataSources(reportDefinition);
	    	processSingleDataSource(reportDefinition, "query");
	        super.inspect(reportDefinition);
	    }
	    
	    private void processSingleDataSource(AbstractReportDefinition reportDefinition, String query) {
	    	utils.debug("@@ processSingleDataSource @@");
	    	// normalize yields a CompoundDataFactory so single and compound sources can be indexed
	    	// alike; the result is set back on the definition.
	    	CompoundDataFactory dataFactory = CompoundDataFactory.normalize(reportDefinition.getDataFactory());
	    	DataFactory dataFactoryForQuery = dataFactory.getDataFactoryForQuery(query);
	        if (dataFactoryForQuery != null) {
	            // indexOfByReference finds this exact instance, so set replaces it at its own
	            // position.
	            int idx = dataFactory.indexOfByReference(dataFactoryForQuery);
	            dataFactory.set(idx, handleDataSource(reportDefinition, dataFactoryForQuery));
	        }
	        reportDefinition.setDataFactory(dataFactory);
	    }
	    
	    private void processAllDataSources(AbstractReportDefinition reportDefinition) {
	    	utils.debug("@@ processAllDataSources @@");
	    	CompoundDataFactory dataFactory = CompoundDataFactory.normalize(reportDefinition.getDataFactory());
	        int size = dataFactory.size();
	        utils.debug("dfSize:"+size);
	        for (int i = 0; i < size; i++) {
	            // handleDataSource returns the factory it was given, changed in place.
	            dataFactory.set(i, handleDataSource(reportDefinition, dataFactory.getReference(i)));
	        }
	        reportDefinition.setDataFactory(dataFactory);
	    }

    	/**
    	 * Posts urlParam as the raw request body and returns the response lines joined without
    	 * line breaks. It returns null on a non-200 status that still has a readable body, and the
    	 * exception text on an I/O failure. For statuses 400 and above getInputStream throws, so
    	 * those return the exception text.
    	 */
    	public String httpPost(String url, String urlParam) {  
		    StringBuffer response = new StringBuffer();
		    final String USER_AGENT = "Mozilla/5.0";

		    try {		    	
		        URL obj = new URL(url);
		        HttpURLConnection con;
		        // For https URLs openConnection returns an HttpsURLConnection; both branches are
		        // then configured the same way.
		        if (url.toLowerCase().contains("https://")) {
		        	con = (HttpsURLConnection) obj.openConnection();
		        }
		        else {
		        	con = (HttpURLConnection) obj.openConnection();
		        }
		        con.setRequestMethod("POST");
		        con.setRequestProperty("User-Agent", USER_AGENT);
		        con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");          
		        con.setDoOutput(true);

		        // The body must be fully written before getResponseCode sends the request and
		        // reads the status.
		        try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
		            wr.writeBytes(urlParam);
		            wr.flush();
		        }			
		        final int responseCode = con.getResponseCode();
		        String inputLine;
	
		        try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
		        	while ((inputLine = in.readLine()) != null) {response.append(inputLine);}
		        }
		        if (responseCode != HttpURLConnection.HTTP_OK) {return null;}
		    }
	    	catch(IOException err) {return err.toString();}
	        return response.toString();
	    }
	
	/**
	 * Accepts an array or a single object, wrapping {...} as [...], e.g. {"a":1} becomes
	 * [{"a":1}]. Null input or unparsable text gives null; a parsed value that is not an array
	 * fails the cast.
	 */
	public JSONArray parseArray(String data) {
		if (null == data) return null;
		if (data.startsWith("{") && data.endsWith("}"))
			data = "["+data+"]";
		JSONParser parser = new JSONParser(); 
		try {
            return (JSONArray) parser.parse(data);
		} catch (ParseException e) {return null;}
	}

	/**
	 * Expects UTC timestamps with milliseconds and a literal Z in the pattern's layout; any other
	 * shape yields null.
	 */
	private Date date(String str) 	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");	    
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
	          return df.parse(str);
	        } catch (java.text.ParseException e) {return null;}
	}

		/**
		 * Appends one row per JSON object, reading each column by name. Missing or null values
		 * stay null, Date columns are parsed from strings via date, and other values are stored as
		 * json-simple produced them (Long, Double, String, Boolean), so the model's column types
		 * must accept those.
		 */
		private TypedTableModel loadTable(TypedTableModel model, JSONArray json,
				String[] colNames, Class[] colTypes) {
			for (int idx = 0; idx < json.size(); idx++) {
		       JSONObject cols = (JSONObject) json.get(idx);
		       Object[] row = new Object[colNames.length];
		       for (int col=0;col<colNames.length;col++){
		    	   Class type = colTypes[col];
		    	   Object val = cols.get(colNames[col]);
		    	   if (val != null) {
		    		   if (type == Date.class) {val = date(val.toString());}
	  		    	   row[col] = val;
		    	   }
		       }
		       model.addRow(row);
			}
			return model;
		}
		
		/**
		 * Names come from the model defined in the report, so JSON keys must match them exactly.
		 */
		private String[] getColNames(TypedTableModel ttm) 	{
			int colLen = ttm.getColumnCount();
			String[] colNames = new String[colLen];
			for (int col = 0; col < colLen; col++) 
				colNames[col] = ttm.getColumnName(col);
			return colNames;
		}
		
		/**
		 * Column classes from the report's model decide which values go through date.
		 */
		private Class[] getColTypes(TypedTableModel ttm) 	{
			int colLen = ttm.getColumnCount();
			Class[] colTypes = new Class[colLen];
			for (int col = 0; col < colLen; col++) 
				colTypes[col] = ttm.getColumnClass(col);
			return colTypes;
		}
		
	    /**
	     * Builds a form-encoded body for the local api on port _param._pureport: fixed api keys,
	     * then every non-null filter whose key does not start with _, URL-encoded. qns is appended
	     * without encoding, e.g. qns a^b and region N end in "_sqlid=a^b&region=N".
	     */
	    private JSONArray getSqlid(String qns) 	{	    	
	    	String port = _param.get("_pureport").toString();
            String url = "http://localhost:"+port;
	    	String param = "_api=y&_func=get&_format=json&userid=SYSTEM&_sqlid="+qns;            
            @SuppressWarnings("unchecked")
			Map<String, Object> filters = _param;
 	    	for (String key : filters.keySet()) {
 	    		Object val = filters.get(key);
 	    		if (null != val && !key.startsWith("_"))
 	    			param+="&"+URLEncoder.encode(key, StandardCharsets.UTF_8)+"="+URLEncoder.encode(val.toString(), StandardCharsets.UTF_8);
	     	}
	     	final JSONArray data;
            if (null != url && null != param) {
   	    		final String res = httpPost(url, param);
   	    		data = parseArray(res);
   	    		utils.info("#"+_conid+" - Pure api call: "+url+"/?"+param);
   	    		// A null parse result, whether from a non-JSON reply, an error text or null, stops
   	    		// the data source with the reply text in the message.
   	    		if (null == data) throw new IllegalStateException("Pure api call failed: "+res);
   	    		utils.debug(data.toString());
            }
            else 
            	data = parseArray("[]");
			return data;
	    }	    

   		/**
   		 * Uses only the first query name of the table factory and fills its existing model in
   		 * place; rows are appended after any rows the model already holds.
   		 */
   		private void fillTableDataFactory(DataFactory dataFactory, JSONObject tables) {
	    	utils.debug("@@ fillTableDataFactory() @@");
 	    	TableDataFactory tdf = (TableDataFactory) dataFactory;
	    	String qns = tdf.getQueryNames()[0];
	     	TypedTableModel ttm = (TypedTableModel) tdf.getTable(qns);
	     	final JSONArray data;
	     	
	     	// Query names containing "^" are fetched through the local api
	     	if (qns.contains("^"))
	     		data = getSqlid(qns);
	     	else	     	
	     		data = (JSONArray) tables.get(qns);
	     	// A query name absent from tables leaves the model unchanged.
	     	if (null != data)
	     		loadTable(ttm, data, getColNames(ttm), getColTypes(ttm));
		}	    

	   /**
	    * Changes the given factory in place and returns it; factories that are neither table nor
	    * SQL sources pass through unchanged.
	    */
	   private   DataFactory handleDataSource(AbstractReportDefinition reportDefinition, DataFactory dataFactory)
		{
			utils.debug("@@ handleDataSource @@");
			// Any failure is logged and rethrown as IllegalStateException, which ends the whole
			// inspection and reaches go's RuntimeException handler.
			try {
		    	if (dataFactory instanceof TableDataFactory) {
		    		utils.debug("@@ TableDataFactory @@");
		    		fillTableDataFactory(dataFactory, _tables);
		    	}
		    	if (dataFactory instanceof SimpleSQLReportDataFactory) {
		    		SimpleSQLReportDataFactory sdf = (SimpleSQLReportDataFactory) dataFactory;
		    		ConnectionProvider cp = sdf.getConnectionProvider();
	    			String qns[] = sdf.getQueryNames();
	    			utils.debug("Query Names:"+Arrays.toString(qns));
	    			if ((cp instanceof DriverConnectionProvider)) {
	    				DriverConnectionProvider dcp = ((DriverConnectionProvider)cp);
	    				String src_drv = dcp.getDriver();
	    				// Drivers are matched by substring, so any driver class whose name
	    				// contains sqlite gets its URL rebuilt from conn.sqlite.
	    				if (src_drv.contains("sqlite")) {
			    			dcp.setUrl("jdbc:sqlite:"+_conn.get("sqlite").toString());
	    				} else if (src_drv.contains("mysql")) {
	    					String url; 
	    					String ver = "5.1";
	    					if (ver.equals("5.1")) {
	    						dcp.setDriver("net.sf.log4jdbc.DriverSpy");
	    						dcp.setProperty("zeroDateTimeBehavior","convertToNull");
	    						url = "jdbc:log4jdbc:mysql://";
	    					}
	    					else{ 
	    						dcp.setDriver("com.mysql.cj.jdbc.Driver");
	    						url = "jdbc:mysql://";
	    						dcp.setProperty("zeroDateTimeBehavior","CONVERT_TO_NULL");
	    					}
			    			dcp.setUrl(url + _conn.get("host").toString() + ":3306/"+_conn.get("database").toString());	    							    				
			    			// conn must carry host, database, user and password; a missing key
			    			// throws NullPointerException, which is rethrown and reported by go.
			    			dcp.setProperty("user", _conn.get("user").toString());
			    			dcp.setProperty("password", _conn.get("password").toString());
			    			dcp.setProperty("autoReconnect", "true");
			    			dcp.setProperty("characterEncoding","UTF-8" );
			    			dcp.setProperty("characterSetResults","UTF-8" );
			    			dcp.setProperty("readtimeout","10");
			    			utils.debug("DB Driver:"+src_drv);
			    			utils.debug("DB URL:"+dcp.getUrl());
	    				}
	    			}
	    			else
	    			if ((cp instanceof JndiConnectionProvider)) {
	    			}

		    	}
			}
		    catch (Exception err) {utils.error(err.toString()); throw new IllegalStateException(err.getMessage(), err);}
			// The same instance that came in, now modified.
			return dataFactory;
		}

	}

}
