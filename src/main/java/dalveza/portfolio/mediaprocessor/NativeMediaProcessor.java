package dalveza.portfolio.mediaprocessor;

import dalveza.esp.util.FileUtils;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.mediaprocessorclient.SharedMediaEngineUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang.SystemUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
  would be great to keep track of how much actual memory each instance is using so that the code
  doesn't launch new processes when it doesn't have enough memory to run them.
*/

/*
  NativeMediaProcessor.

  this class manages a pool of native-media-processor instances and provides an interface
  for sending requests to them.

  ideally, this should be pretty generic but for the sake of pragmatism, it isn't yet. if
  we find that we want to use this to process other things, it can be moved out.
 */
public class NativeMediaProcessor {
	public static final String kRequestKey_Command = "command";
	public static final String kRequestKey_Parameters = "parameters";
	public static final String kRequestKey_Path = "path";
	public static final String kRequestKey_WorkFolder = "work folder";
	public static final String kRequestKey_ServerHome = "server-home";
	public static final String kRequestKey_ArtifactList = "artifact list";
	
	private static final Logger log = LoggerFactory.getLogger(NativeMediaProcessor.class);

	// read the result length (ending in a newline or a space)
	private static int readResultLength( InputStream in ) throws IOException
	{
		int result = 0;
		
		// digits followed by a line ending (0x0a or 0x20)
		final int kMaxResultLengthStringSize = 32;
		byte acc[] = new byte[kMaxResultLengthStringSize];
		
		int totalBytes = 0;
		while( true ) {
			// Reads one byte at a time so nothing after the separator is taken off the stream. The
			// separator is checked before the read count.
			int bytesRead = in.read( acc, totalBytes, 1 );
			byte b = acc[totalBytes];
			if( 0x0a == b || 0x20 == b ) {
				break;
			}
			
			if( bytesRead <= 0 ) {
				throw new IOException("invalid result length");
			}
			
			totalBytes += bytesRead;
		}
		
		String resultLengthString = new String( acc, 0, totalBytes, "UTF-8" );
		// For example, "12\n" yields 12. Empty or non-digit text throws NumberFormatException.
		result = Integer.valueOf(resultLengthString);
		
		return result;
	}
	
	private InputStream in;  // this is the native media processor's stdout, which we read from
	private OutputStream out;  // native media processor's stdin.
	private Process process = null;
	private int numberOfRequests = 0;
	private long timeLimit = 0;	// time-to-die in system milliseconds

	//
	// it is possible for files with the same name to be processed simultaneously.
	// give each NativeMediaProcessor instance its own ImageMagick temporary path.
	//
	private File imageMagickTemporaryPath = createImageMagickTemporaryPath();
	
	// send a request to the process and receive the response.
	public String sendRequestAndReceiveResponse( String message ) throws IOException {
		log.debug("Sending message to native-media-processor: " + message);
		byte[] m = message.getBytes( "UTF-8" );
		// Framing is the decimal byte length of the UTF-8 body, a newline, then the body. For
		// example, {"command":"noop"} is 18 bytes, so the header is "18\n".
		String header = m.length + "\n";
		out.write( header.getBytes("UTF-8") );
		out.write( m );
		out.flush();
		int resultLength = readResultLength( in );
		byte[] acc = new byte[0];
		int totalBytes = 0;
		// Only lengths from 1 to 104857599 are read; any other length returns an empty string.
		if( resultLength > 0 && resultLength < 100*1024*1024 )
		{
			acc = new byte[resultLength];
			while( true )
			{
				int bytesRead = in.read( acc, totalBytes, resultLength-totalBytes );
				// If the stream ends early, a truncated response is returned instead of an
				// exception.
				if( bytesRead <= 0 )
				{
					break;
				}		
				totalBytes += bytesRead;
			}
		}
		String response = new String( acc, 0, totalBytes, "UTF-8" );
		log.debug("Received response: " + response);
		return response;
	}
	
	/**
	 * Idle pool, guarded by synchronizing on this list. activeProcessors shares the same lock, and
	 * the semaphore's permits gate how many callers may take from the pool.
	 */
	private static List<NativeMediaProcessor> processors = new ArrayList<NativeMediaProcessor>();
	private static Semaphore processorSemaphore = null;
	private static String nativeMediaProcessorFolder = null;
	private static String nativeMediaProcessorPath = null;
	private static Set<NativeMediaProcessor> activeProcessors = new HashSet<NativeMediaProcessor>();
	private static boolean isShuttingDown = false;

	/**
	 * Blocks until a permit is free. Returns null on interrupt or an empty pool. A non-null result
	 * must go back through releaseProcessor exactly once.
	 */
	public static NativeMediaProcessor acquireProcessor() {
		try {
			processorSemaphore.acquire();
			
			synchronized( processors ) {
				if( processors.isEmpty() ) {
					log.error("no more native media processors! Something is terribly wrong.");
					// Hands the permit back, since no processor left the pool.
					processorSemaphore.release();
					return null;
				}
			
				// Takes the most recently returned processor.
				NativeMediaProcessor result = processors.remove( processors.size()-1 );

				//
				// the time limit will be hardcoded to 30 minutes.
				// we may want to make this more dynamic later on.
				// We will have a thread that examines this field and kills the process if time expires.
				//			
				result.timeLimit = new Date().getTime() + 30*60*1000;
				
				// create ImageMagick temporary path. it may have been deleted previously
				result.imageMagickTemporaryPath.mkdirs();
				
				// The time limit enforcer only scans this set.
				activeProcessors.add( result );
				
				return result;
			}
		}
		catch( InterruptedException e ) {
			log.error( "interrupted while acquiring processorSemaphore", e );
			return null;
		}
	}

	/**
	 * A processor is relaunched at release once it has served this many requests.
	 */
	private static final int kMaxRequests = 30;
	
	public static void releaseProcessor( NativeMediaProcessor processor ) {
		boolean isProcessorRunning = false;
		boolean receivedError = false;

		processor.numberOfRequests++;

		// send a no-op request to the instance. if this fails, relaunch the process. this
		// will ensure that if the process segfaults, it will be relaunched. this happens outside the
		// pool lock and while the processor is still active, so that the time limit enforcer can kill a hung process.
		try {
			processor.sendRequestAndReceiveResponse( "{\"command\":\"noop\"}" );
			isProcessorRunning = true;
		}
		catch (Exception e) {
			log.error("native-media-processor failed no-op request. Relaunching.");
			receivedError = true;
		}
		finally {
			// if there was an exception from the no-op test or the number of requests
			// performed by this process is high enough, release and relaunch the process.
			if( receivedError == true || processor.numberOfRequests >= kMaxRequests ) {
				try {
					processor.cleanupInstance();
					processor.launch();
					isProcessorRunning = true;
				}
				catch( Exception e ) {
					log.error("unable to relaunch native-media-processor", e);
					isProcessorRunning = false;
				}
			}
		}

		// lock the array while we manipulate it
		synchronized( processors ) {
			// take it out of the 'active' pool
			activeProcessors.remove(processor);
			
			// Zero means no limit, so the enforcer skips this processor.
			processor.timeLimit = 0;	// NOTE: imageMagickTemporaryPath isn't reset.

			// If relaunch fails, the processor leaves the pool and its permit is not released.
			// Capacity drops by one from then on.
			if( isProcessorRunning ) {
				processors.add( processor );
			}
		}

		if( isProcessorRunning == true )
		{
			// tell the semaphore a process is available
			processorSemaphore.release();
		}
	}

	private static TimeLimitEnforcer timeLimitEnforcer;
	
	/**
	 * Every 10 seconds it destroys any active processor past its time limit and drops it from the
	 * active set. The dead process then fails the no-op in releaseProcessor, which relaunches it.
	 */
	private static class TimeLimitEnforcer extends Thread
	{
		public TimeLimitEnforcer() {
			super( "Time Limit Enforcer" );
		}
		
		@Override
		public void run() {
			while( isShuttingDown == false )
			{
				try {
					// cleanup interrupts this sleep. The loop does one more scan, then exits
					// because isShuttingDown is set.
					Thread.sleep( 10000 );
				}
				catch( Exception e ) {
					if( !isShuttingDown ) {
						// ignore error if we're shutting down.
						log.error("Time Limit Enforcer thread got exception", e);
					}
				}
				
				synchronized (processors) {
					List<NativeMediaProcessor> toRemove = new ArrayList<NativeMediaProcessor>();
					long now = new Date().getTime();
					for( NativeMediaProcessor p : activeProcessors ) {
						if( p.timeLimit != 0 && p.timeLimit < now ) {
							log.error("NativeMediaProcessor has exceeded time limit, destroying.");
							p.process.destroy();
							toRemove.add( p );
						}
					}
					
					// remove the processes from the active processors set
					for( NativeMediaProcessor p : toRemove ) {
						activeProcessors.remove( p );
					}
				}
			}
		}
	}
	
	// high level interface to get information about a file from the native media processor
	public static JSONObject sendNativeMediaProcessorRequest( String request ) throws Exception
	{
		NativeMediaProcessor processor = acquireProcessor();
		if( processor == null ) {
			throw new Exception("unable to get a media processor");
		}
		try {
			return new JSONObject( processor.sendRequestAndReceiveResponse( request ) );
		}
		catch( Exception e ) {
			// Destroying the process makes the no-op in releaseProcessor fail, so the instance is
			// relaunched rather than pooled with a half-read reply.
			processor.cleanupInstance();
			throw e;
		}
		finally {
			// Always runs, so the permit goes back even when the request throws.
			NativeMediaProcessor.releaseProcessor( processor );
		}
	}

	public static JSONObject makeJsonRequestForNativeMediaProcessor( String command ) throws JSONException
	{
		JSONObject request = new JSONObject();
		request.put( kRequestKey_Command, command );
		JSONObject params = new JSONObject();
		request.put( kRequestKey_Parameters, params );
		return request;
	}

	public static final String kCommand_Noop = "noop";
	public static final String kCommand_GetMediaArtifacts = "get media artifacts";
	public static final String kCommand_GetHardwareInformation = "get hardware information";
	public static final String kCommand_GetShortPathName = "get short path name";
	
	public static JSONObject getMediaArtifacts( String path, String workFolder, JSONArray artifactList ) throws Exception
	{
		JSONObject request = makeJsonRequestForNativeMediaProcessor( NativeMediaProcessor.kCommand_GetMediaArtifacts );
		JSONObject params = request.getJSONObject( kRequestKey_Parameters );
		params.put( kRequestKey_Path, path );
		params.put( NativeMediaProcessor.kRequestKey_ServerHome, Utilities.getServerHome().getAbsolutePath() );
		params.put( NativeMediaProcessor.kRequestKey_WorkFolder, workFolder );
		params.put( NativeMediaProcessor.kRequestKey_ArtifactList, artifactList );		
		return sendNativeMediaProcessorRequest( request.toString() );
	}

	public static final String kResponseKey_NumberOfHardwareThreads = "number of hardware threads";
	
	public static JSONObject getHardwareInformation() throws Exception
	{
		JSONObject request = makeJsonRequestForNativeMediaProcessor( NativeMediaProcessor.kCommand_GetHardwareInformation );
		return sendNativeMediaProcessorRequest( request.toString() );
	}

	/**
	 * Talks to this instance directly, bypassing the pool and semaphore. initialize uses it before
	 * any permits exist.
	 */
	public int getNumberOfHardwareThreads() throws Exception
	{
		JSONObject request = makeJsonRequestForNativeMediaProcessor( NativeMediaProcessor.kCommand_GetHardwareInformation );
		String response = sendRequestAndReceiveResponse( request.toString() );
		JSONObject jsonResponse = new JSONObject( response );
		return (int) jsonResponse.getLong( kResponseKey_NumberOfHardwareThreads );
	}
	
	public static String getWindowsShortPathName( String path) throws Exception
	{
		JSONObject request = makeJsonRequestForNativeMediaProcessor( NativeMediaProcessor.kCommand_GetShortPathName );
		JSONObject params = request.getJSONObject( kRequestKey_Parameters );
		params.put( kRequestKey_Path, path );
		JSONObject jsonResponse = sendNativeMediaProcessorRequest( request.toString() );
		return jsonResponse.getString( kRequestKey_Path );
	}
	
	private void launch() throws Exception
	{
		numberOfRequests = 0;
		
		ProcessBuilder pb = new ProcessBuilder();
		pb.directory( new File( nativeMediaProcessorFolder ) );
		
		
		// Per-instance ImageMagick environment for the child. MAGICK_TEMPORARY_PATH is unique per
		// instance so same-named files processed at once don't collide.
		pb.environment().put( "MAGICK_HOME", Utilities.getImageMagickHome() );
		pb.environment().put( "MAGICK_CODER_MODULE_PATH", getImageMagickModulesPath() + File.separator + "coders" );
		pb.environment().put( "MAGICK_CODER_FILTER_PATH", getImageMagickModulesPath() + File.separator + "filters" );
		
		// set the MAGICK_TEMPORARY_PATH environment variable
		pb.environment().put( "MAGICK_TEMPORARY_PATH", imageMagickTemporaryPath.getAbsolutePath() );
		
		// set MAGICK_CONFIGURATION_PATH on platforms other than Windows
		if( !SystemUtils.IS_OS_WINDOWS ) {
			pb.environment().put( "MAGICK_CONFIGURATION_PATH", Utilities.getImageMagickHome() + "/etc/ImageMagick-6" );
		}

		// set up the command
		List<String> command = new ArrayList<String>();
		command.add( nativeMediaProcessorPath );
		pb.command( command );
				
		// start the process and get its streams
		process = pb.start();
		connect();
		
		// read until a ready signal is received
		// no-op test it to ensure it's running
		String response = "";
		try {
			// The child must first write exactly the five bytes "ready". Reading stops at 5 bytes
			// or end of stream; anything else throws.
			byte readySignal[] = new byte[5];
			int totalBytes = 0;
			while( true ) {
				int bytesRead = in.read( readySignal, totalBytes, readySignal.length-totalBytes );
				if( bytesRead <= 0 ) {
					break;
				}		
				totalBytes += bytesRead;
			}

			if( ! "ready".equals( new String(readySignal, "UTF-8") ) ) {
				throw new Exception("no ready signal");
			}
			
			// A no-op round trip checks the framing. Parsing throws if the reply isn't JSON.
			response = sendRequestAndReceiveResponse( "{\"command\":\"noop\"}" );
			JSONObject jsonResponse = new JSONObject( response );
		}
		catch( Exception e )
		{
			log.error("unable to start native media processor", e);
			
			// On any startup failure the streams are closed, the child is destroyed, process is
			// left null, and the error is rethrown.
			disconnect();
			process.destroy();
			process = null;
			
			throw e;
		}
	}

	// creates a unique ImageMagick temporary path
	private static File createImageMagickTemporaryPath()
	{
		// Each instance gets a random UUID folder under the work folder. A failed mkdirs is only
		// logged.
		String workFolder = GlobalSettingsManager.getWorkFolder(true);
		
		File result = new File( workFolder
			+ File.separator + "native-media-processor"
			+ File.separator + "imagemagick"
			+ File.separator + UUID.randomUUID() );
		
		if( !result.mkdirs() ) {
			log.error("unable to create ImageMagick temporary folder at " + result.getAbsolutePath() );
		}
		
		return result;
	}

	private static final String IMAGEMAGICK_VERSION = "6.9.6";
	private static String getImageMagickModulesPath() {
		if (SystemUtils.IS_OS_WINDOWS) {
			return Utilities.getImageMagickHome() + File.separator + "modules";
		} else {
			return "/opt/pfo" + File.separator + "lib" + File.separator + "ImageMagick-" + IMAGEMAGICK_VERSION + File.separator + "modules-Q16";
		}
	}

	public static void initialize() throws Exception {
		nativeMediaProcessorFolder = Utilities.getMediaEnginePath() + File.separator + "Bin" + File.separator + "dalveza";
		nativeMediaProcessorPath = nativeMediaProcessorFolder + File.separator + (SystemUtils.IS_OS_WINDOWS ? "native-media-processor.exe" : "native-media-processor");
		
		// here, just create a single process and find out how many hardware threads it has. then we know how many to create!
		long systemMemory = SharedMediaEngineUtils.getTotalSystemMemory();
		// Starts at 1 so the loop launches a single probe. After the first pass it is replaced by
		// the computed count, and the loop launches the rest.
		int numProcessors = 1;

		// No permits until the count is known. The fair semaphore serves waiters in arrival order.
		processorSemaphore = new Semaphore(0, true);
		
		// launch the instance
		for( int i = 0; i < numProcessors; i++ ) {
			NativeMediaProcessor processor = new NativeMediaProcessor();
			processor.launch();
			processors.add( processor );

			// after the first launch, ask it how many threads the host hardware has. this number should
			// be used to compute the number of processors to launch for real.
			if( i == 0 ) {
				int hardwareThreads = processors.get(0).getNumberOfHardwareThreads();
				// If this comes out at 1 or less, the probe is the only processor.
				numProcessors = SharedMediaEngineUtils.computeNumberOfProcessors( hardwareThreads, systemMemory, Utilities.isExternalMediaEngine() );
				
				// release the full number of processors
				processorSemaphore.release( numProcessors );
			}
		}
		
		timeLimitEnforcer = new TimeLimitEnforcer();
		timeLimitEnforcer.start();
	}

	public void connect() throws IOException
	{
		in = process.getInputStream();
		out = process.getOutputStream();
	}

	
	public void disconnect()
	{
		try {
			if( in != null ) {
				in.close();
			}
		}
		catch( Exception e ) {
			log.debug("exception closing input stream", e);
		}
			
		try {
			if( out != null ) {
				out.close();
			}
		}
		catch( Exception e ) {
			log.debug("exception closing output stream", e);
		}
			
		in = null;
		out = null;
	}

	/**
	 * Destroys the child and deletes the ImageMagick temp files. acquireProcessor recreates the
	 * folder with mkdirs.
	 */
	private void cleanupInstance()
	{
		if( null != process ) {
			process.destroy();
		}
		
		// delete the ImageMagick temporary files
		FileUtils.deleteFolderStructure( imageMagickTemporaryPath, false );
	}
	
	public static void cleanup()
	{
		// Set before the interrupt so the enforcer treats the wake-up as shutdown and doesn't log
		// it.
		isShuttingDown = true;
		
		if( null != timeLimitEnforcer ) {
			timeLimitEnforcer.interrupt();
		}
		
		// Destroys both idle and active children. Neither collection is emptied.
		synchronized (processors) {
			for( NativeMediaProcessor p : processors ) {
				p.cleanupInstance();
			}
			
			for( NativeMediaProcessor p : activeProcessors ) {
				p.cleanupInstance();
			}
		}
	}
}
