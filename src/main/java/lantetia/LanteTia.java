/*
 * Runs a TCP server that renders one report per connection. main accepts each socket and starts a
 * new thread running a LanteTia instance, and each instance has its own Pentaho object. The
 * handler reads one JSON line and copies its conn and param objects and the lowercased _format
 * into that Pentaho instance. It then picks the output stream, which is the socket or a file under
 * odir when _opath is given, and calls go. A timer writes an error once maxrun milliseconds pass;
 * the finally block cancels it, logs the collected stats and closes the socket.
 */
package lantetia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class LanteTia implements Runnable {
		/**
		 * Per-connection state: go reads _param, _conn and _format from here, and run records
		 * conid, ip, pages, ok and ms into its _stats for the closing log line.
		 */
		Pentaho pentaho = new Pentaho();
		static String version = "7.1.180828.1";
        /**
         * Parsed once at class load, so a non-numeric -Dport or -Dmaxrun makes class
         * initialization fail before main runs; defaults are 9898 and 60000 ms.
         */
        static int port = Integer.parseInt(System.getProperty("port", "9898"));
        static int maxrun = Integer.parseInt(System.getProperty("maxrun", "60000"));
        /**
         * Root directory that any _opath must resolve inside; defaults to the JVM working
         * directory.
         */
        static String odir = System.getProperty("odir", System.getProperty("user.dir"));
        /**
         * Whole parsed request; go passes it to the report visitor, which reads its conn and
         * tables objects.
         */
        private JSONObject _jobj;
        final Socket csocket;
        public static Utils utils = new Utils();
                
        public static void main(String args[]) throws Exception
        { 
        	@SuppressWarnings("resource")
        	ServerSocket ssock = new ServerSocket(port);                                  
    		utils.info("Pure Pentaho Server Version "+version+" Listening on "+port+", maxrun="+maxrun+" msec.");
            while (true)
            {
               Socket sock = ssock.accept();
      		   // Read timeout is twice maxrun, e.g. 120000 ms with the default, so a stalled read
      		   // ends only after the 60000 ms timer has already fired.
      		   sock.setSoTimeout(maxrun*2);
               try {
                  // One thread per connection; the new handler's run owns the socket and closes
                  // it.
                  Thread thread = new Thread(new LanteTia(sock));
                  thread.start();
                  if (thread.isInterrupted()) {
                	  utils.error("excessive runtime");
               	      sock.close();
                  }
               }
               catch (IOException e)  {
            	  utils.error("main() exception.");
                  sock.close();
               }
            }
        }

       
        LanteTia(Socket csocket){ this.csocket = csocket; }
        
        public class CustomException extends RuntimeException {
            public CustomException(String message) {
                super(message);
            }
        }

    	/**
    	 * Reads exactly one line. A line of 10 characters or fewer, or end of stream (null), is
    	 * only logged and nothing is sent back. A missing param object or _format key throws from
    	 * here into run's catch.
    	 */
    	private Boolean getRequest(OutputStream oos) {
    	    try {
    			BufferedReader in = new BufferedReader(new InputStreamReader(csocket.getInputStream()));  
    		    String jstr = in.readLine();
    		    if (null != jstr && jstr.length() > 10) {
    		    	jstr = jstr.trim();
    		    	// jsonParse has already written the parse error to the client, so a null
    		    	// result just ends the request.
    		    	_jobj = (JSONObject) jsonParse(jstr, oos);
    		    	if (null == _jobj) return false;
    				pentaho._conn = (JSONObject) _jobj.get("conn");
    		    	pentaho._param = (JSONObject) _jobj.get("param");
    				// Lowercased so go's switch matches pdf, excel or html; any other value
    				// renders nothing and yields 0 pages.
    				pentaho._format = pentaho._param.get("_format").toString().toLowerCase();
    				return true;
    		    }
    		    else {
    		    	utils.error("Bad Request:"+jstr);
    		    	return false;
    		    }
    		}
    	    catch (IOException e) {
		    	// _format is still the default pdf here because the request has not been parsed.
		    	utils.osError(new CustomException("JSON Parse ERROR."), pentaho._format, oos);
		    	return false;
		    }
    	}

		@Override
        public void run () {
            long startTime = System.nanoTime();
            final Thread thread = Thread.currentThread();
            // Connection id derived from the thread name tags every log line of this request.
            pentaho._endmsg = "#"+utils.conid(thread.getName())+" - ";
            pentaho._stats.put("conid", utils.conid(thread.getName()));
            Boolean allow=false;
            
            // A fresh timer per request; finally cancels both the task and the timer thread.
            final Timer timer = new Timer();
            // Aborts the request once maxrun milliseconds have passed
            TimerTask task = new TimerTask() {
            	@Override
            	public void run() {
            		// Sets the handler thread's interrupt flag, then writes the timeout error into
            		// the client socket in the request's format.
            		thread.interrupt();
            		try 	{
		    		    final OutputStream oos = csocket.getOutputStream();
          				utils.osError(new CustomException("Excessive runtime > "+(maxrun/1000)+" seconds."), pentaho._format, oos);
            		}
            		catch (IOException e) {
            			utils.error("Cannot close connection "+utils.conid(thread.getName())+", probably already closed.");
            		}
            		}
            	};
            timer.schedule(task, maxrun);

            try {
            	pentaho._stats.put("ip", csocket.getInetAddress().toString().replace("/", ""));
                utils.info("#"+pentaho._stats.get("conid")+" New Connection: "+pentaho._stats.get("ip"));
	            allow = getRequest(csocket.getOutputStream());
	            if (allow) {
		            final OutputStream oos;
	            	if (pentaho._param.containsKey("_opath")) {
	                    final String opath = pentaho._param.get("_opath").toString();
	                    // Both paths are canonicalized, so .. segments and symlinks are resolved
	                    // before the prefix check. With odir /srv/out, /srv/out/a.pdf passes,
	                    // while /srv/out/../a.pdf becomes /srv/a.pdf and is refused.
	                    // Path.startsWith compares whole name elements, so /srv/output is not
	                    // inside /srv/out.
	                    if (!new File(opath).getCanonicalFile().toPath().startsWith(new File(odir).getCanonicalFile().toPath()))
	                    	throw new CustomException("Output path "+opath+" is outside "+odir+".");
	            		oos = new FileOutputStream(opath);
	            	}
	            	else 
	            		oos = csocket.getOutputStream();
		        	// go returns the page count, or 0 after it has already written an error to
		        	// oos.
		        	final int pages = pentaho.go(_jobj, oos);
		        	pentaho._stats.put("pages", Integer.toString(pages));
		        	if (pages > 0)
		        		pentaho._stats.put("ok", "SUCCESS");
		        	else
		        		pentaho._stats.put("ok", "FAILED");
	            }
            }
            catch (Exception err) {
                utils.error("Error handling client# "+utils.conid(thread.getName())+": " + err);
                pentaho._stats.put("ok", "FAILED");
                try {
                	// Errors, including a refused output path, always go to the socket in the
                	// current _format, even when a file was chosen as output.
                	utils.osError(err, pentaho._format, csocket.getOutputStream());
                }
                catch (IOException e) {
                	utils.error(e.getMessage());
                }
            }
            finally {
   	         	// Cancelling before the delay ends keeps the task from writing into a socket that
   	         	// is about to be closed.
   	         	task.cancel();
            	timer.cancel();
	            long totalTime = (System.nanoTime() - startTime) / 1000000;
	            pentaho._stats.put("ms", Long.toString(totalTime));
	            // _param stays null when the request was rejected before its param object was
	            // read, so no summary is logged then.
	            if (pentaho._param != null) {
		        utils.info("#"+pentaho._stats.get("conid")+" "+pentaho._param.get("_fname")+" ("+pentaho._param.get("_format")+") "
		        		+pentaho._stats.get("pages")+" page(s) "+pentaho._stats.get("ok")+" "
		        		+pentaho._stats.get("ms")+" ms "
		        		+pentaho._param.get("_coalias")+"/"+pentaho._param.get("_userid")+" ["
		        		+pentaho._stats.get("filters")+"]");
	            }
	            try {
		            csocket.close();
	            }
	            catch (IOException e) {
		    		utils.error(e.getMessage());
	            }
                System.gc();
	           }
        }
        
        /**
         * Returns the parsed object, or null after writing the error to oos. Valid JSON that is
         * not an object fails the cast inside the try and takes the same null path.
         */
        public Map jsonParse(String jstr, OutputStream oos) {
            JSONParser parser = new JSONParser();
            try {
                return (JSONObject) parser.parse(jstr);
            }
            catch (Exception err) {
            	utils.osError(err, pentaho._format, oos);
				return null;
            }
        }
            
}
