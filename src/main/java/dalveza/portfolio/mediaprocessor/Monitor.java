/*
 * Tracks in-flight media requests in a map keyed by request id and runs a background thread that
 * periodically logs how many are active, with optional per-request stack traces and details.
 * start() launches that thread on the single instance. shutdown() sets the stop flag and
 * interrupts the sleep so the loop ends after its current pass. addRequest and removeRequest
 * change the map under the instance lock, and the loop logs from a copied list so that logging
 * never holds that lock. The static log helpers put the request's logging prefix before each
 * message.
 */
package dalveza.portfolio.mediaprocessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Monitor implements Runnable
{
	private static final Logger log = LoggerFactory.getLogger(MediaProcessorServlet.class);
	
	private static final Monitor instance = new Monitor();
	
	// flag to track whether the service is stopping. Once this is set, the thread should stop.
	private boolean shouldShutdown = false;
	
	/**
	 * Stays null until start() runs, so calling shutdown() before then only sets the flag.
	 */
	private static Thread thread = null;
	
	static public void start() {
		thread = new Thread(instance, "Media Engine Monitor");
		thread.start();
	}
	
	static public void shutdown() {
		instance.shouldShutdown = true;
		if( thread != null ) thread.interrupt();
	}
	
	private Monitor() {
	}

	public static Monitor instance() {
		return instance;
	}


	/**
	 * A request whose id is already present replaces the earlier entry, and snapshots come back in
	 * id order.
	 */
	Map<String, MediaProcessorRequest> requests = new TreeMap<String, MediaProcessorRequest>();

	public synchronized void addRequest(MediaProcessorRequest request) {
		requests.put(request.id, request);
	}

	private static String makeLogEntry(MediaProcessorRequest request, String text)
	{
		StringBuilder sb = new StringBuilder(request.getLoggingPrefix());
		sb.append(' ');
		sb.append(text);
		return sb.toString();
	}
	
	public static void log(MediaProcessorRequest request, String text)
	{
		log.info(makeLogEntry(request, text));
	}

	public static void logError(MediaProcessorRequest request, String text, Exception e)
	{
		log.error(makeLogEntry(request, text), e);		
	}
	
	public static void logWarning(MediaProcessorRequest request, String text, Exception e)
	{
		log.warn(makeLogEntry(request, text), e);		
	}
	
	public static void logElapsedTime(MediaProcessorRequest request) {
		if( MediaProcessorServlet.logElapsedTime ) {
			log(request, "elapsed time: " + request.getElapsedTime());
		}
	}

	public void removeRequest(MediaProcessorRequest request) {
		synchronized (this) {
			requests.remove(request.id);
		}
		// Elapsed time is logged after the lock is released.
		logElapsedTime(request);
	}

	public synchronized List<MediaProcessorRequest> getRequestsAsArray() {
		List<MediaProcessorRequest> result = new ArrayList<MediaProcessorRequest>();
		for( Map.Entry<String, MediaProcessorRequest> entry : requests.entrySet() ) {
			result.add( entry.getValue() );
		}
		return result;
	}

	@Override
	public void run()
	{
		while( shouldShutdown == false )
		{
			// A non-positive logPeriod still sleeps for 1000 ms, and the check below then skips
			// logging, so the thread idles until the setting becomes positive.
			int intervalToSleep = MediaProcessorServlet.logPeriod;
			if( intervalToSleep <= 0 ) {
				intervalToSleep = 1000;
			}
			
			try {
				// The interrupt from shutdown() ends the sleep early; the exception is swallowed
				// and the loop condition re-checks the flag.
				Thread.sleep(intervalToSleep);
			}
			catch( Exception e ) {
			}

			if( MediaProcessorServlet.logPeriod <= 0 )
				continue;
			
			List<MediaProcessorRequest> requestList = getRequestsAsArray();
			
			log.info("Number of active requests: " + requestList.size());
			
			for( MediaProcessorRequest r : requestList )
			{
				if( MediaProcessorServlet.logCallstacks )
				{
					StackTraceElement[] stack = r.thread.getStackTrace();
					if( stack == null || stack.length == 0 )
					{
						log(r, "null or empty stacktrace!");
					}
					else
					{
						StringBuilder sb = new StringBuilder();
						for( StackTraceElement e : stack ) {
							sb.append("\r\n");
							sb.append(e.toString());
						}
						log(r, sb.toString());
					}
				}
				
				if( MediaProcessorServlet.logPeriodicRequestInfo == true )
				{
					log.info("periodicRequestInfo: " + r.toString());
				}
			}
		}
	}
}
