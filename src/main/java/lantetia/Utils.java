/*
 * Writes an exception's message to a caller's output stream as an error report and wraps a log4j
 * logger. The report is a small PDF, an escaped HTML page or the bare message text, depending on
 * the requested format. The level methods each pass a message straight to one shared logger.
 */
package lantetia;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.log4j.Logger;

public class Utils {

    /**
     * Removes every "Thread-" occurrence, so "Thread-7" becomes "7".
     */
    public String conid(String name) {
        return (name.replace("Thread-", "")); 
    }

    /**
     * Puts a fixed heading paragraph before the data; any failure is only printed, never thrown.
     */
    private void createPdf(String data, OutputStream oos) {
        
        try {
            Document document = new Document();
            PdfWriter.getInstance(document, oos);
            document.open();
            Paragraph p1 = new Paragraph();
            p1.add("Error generating the requested report.\r\n\r\n");
            Paragraph p2 = new Paragraph();
            p2.add(data);
            document.add(p1);
            document.add(p2);
            document.close();
            
        } catch (Exception err) {
            err.printStackTrace();           
        }  
        
    }    
    
    public void osError(Exception err, String format, OutputStream oos) {
        
        String msg;
        
        err.printStackTrace();
        
        msg = err.getMessage();

        // A null format throws NullPointerException here; "excel" and unknown formats send the raw
        // message.
        switch (format) {
            case "pdf":
                createPdf(msg, oos);
                break;
            case "excel":
                msg = err.getMessage();
                break;
            case "html":
                // String.valueOf turns a null message into "null"; "&" is replaced first so the
                // later entities are not escaped again.
                msg="<!DOCTYPE html>\n<body>\n" + String.valueOf(err.getMessage()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "\n</body>\n" +
                            "</html>\n";
                break;
            default:
                break;
        }
  
        if (!"pdf".equals(format)) {
            // Closing the PrintStream also closes oos.
            try (PrintStream printStream = new PrintStream(oos)) {
                printStream.print(msg);
            }   
        }
        
    }
    
    final Logger logger = Logger.getLogger( Utils.class );
    
    /**
     * Logs at info level, the same as info.
     */
    public void log(String msg) {
        logger.info(msg);
    }
    
    public void info(String msg) {
        logger.info(msg);
    }
    
    public void warn(String msg) {
        logger.warn(msg);
    }
    
    public void debug(String msg) {
        logger.debug(msg);
    }
    
    public void error(String msg) {
        logger.error(msg);
    }
    
    public void fatal(String msg) {
        logger.fatal(msg);
    }    
    
}
