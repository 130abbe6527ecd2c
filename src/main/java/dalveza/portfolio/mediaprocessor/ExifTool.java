package dalveza.portfolio.mediaprocessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this is a special class that handles a persistent process to process objects of our choosing
 *
 */
public class ExifTool {
	    
    private static final Logger log = LoggerFactory.getLogger( ExifTool.class );

    /**
     * Idle running exiftool processes. acquiredInstances tracks those handed out so shutdown
     * reaches both. All access goes through the synchronized static methods.
     */
    private static List<ExifTool> availableInstances	= new ArrayList<ExifTool>();
    private static Set<ExifTool> acquiredInstances	= new HashSet<ExifTool>();

    private Process process;
    
    private ExifTool(){
		// instances are created through acquire()
    }
    
    private final static String lineTerminator = SystemUtils.IS_OS_WINDOWS ? "\r\n" : "\n";

    /**
     * Sends one command over the -stay_open protocol and copies the output, minus the ready
     * sentinel, to results. An instance is meant for one caller between acquire and release.
     */
    public void executeFile(String path, String [] args, OutputStream results) throws IOException
    {
		// process file
		if (log.isDebugEnabled())
		{
		    String message = "calling exiftool for '" + path + "' with args ";
		    for (int iArg = 0; iArg < args.length; iArg++)
		    {
		    	message = message + "'" + 	args[iArg] + "' ";
		    }
		    log.debug(message);
		}

        // runs of arguments are terminated with something like this
        String sentinel = "737373";
        
        OutputStream os = process.getOutputStream();		
		// feed arguments into standard in (one per line) and they will get combined into a single command for processing
		byte [] newline = lineTerminator.getBytes("UTF-8");
		// With -@ - each stdin line is one argument, and nothing runs until the -execute line.
		for (String s : args){
			os.write(s.getBytes("UTF-8"));
			os.write(newline);
		}        
		// On Windows, -charset filename=UTF8 makes exiftool read the path bytes written below as
		// UTF-8.
		if( SystemUtils.IS_OS_WINDOWS){
			os.write("-charset".getBytes("UTF-8"));
			os.write(newline);
			os.write("filename=UTF8".getBytes("UTF-8"));
			os.write(newline);
		}
		
		os.write(path.getBytes("UTF-8"));
		os.write(newline);
		// exiftool answers -executeNNN with {readyNNN} after the command's output, marking its
		// end.
		os.write(("-execute" + sentinel + "\n").getBytes("UTF-8"));
		os.flush();
        
		String terminatingSentinel = "{ready" + sentinel + "}" + lineTerminator;
		InputStream is = process.getInputStream();
		readBytesUntilSentinel(is, terminatingSentinel, results);
		results.flush();		
	}
	
    public void shutdownInstance()
    {
    	if( process == null ){
    		return;
    	}
        OutputStream os = process.getOutputStream();
        try
        {
	    	// stay open false lets the exiftool process exit
        	os.write(("-stay_open" + lineTerminator).getBytes("UTF-8"));
	    	os.write(("False" + lineTerminator).getBytes("UTF-8"));
	        os.flush();
        }
        catch( Exception e )
        {
      		// not uncommon to have the process already terminated after a timeout exception
        	// kill the process if it cannot be asked to exit
        	process.destroy();
        }
    }
    /**
     * Holds back the last sentinel-length bytes and writes everything older to results, so the
     * sentinel is never copied out. With a 14-byte sentinel, a 100-byte read writes bytes 0-85 and
     * keeps 86-99. A following 5-byte read writes the 5 oldest kept bytes and appends the new 5.
     */
    private static void readBytesUntilSentinel( InputStream is, String terminatingSentinel, OutputStream results ) throws IOException
    {
		// read data from is, accumulate stdout/stderr and look for sentinel
		byte [] buf	= new byte[10240];
		byte [] lastBytes = new byte [ terminatingSentinel.length()];
		int numberOfLastBytes = 0;
		boolean	foundSentinel = false;
		int nbytes;
	
		ByteArrayOutputStream debugOutput = new ByteArrayOutputStream();
		
		while( 0 < (nbytes = is.read(buf)) ) 
		{
		    if( log.isDebugEnabled() )
		    {
				debugOutput.write(buf, 0, nbytes);
		    }

		    int numberOfNewLastBytes = nbytes > terminatingSentinel.length() ? terminatingSentinel.length() : nbytes;
			int startingIndexOfBytesRead = nbytes-numberOfNewLastBytes; 
			int startingIndexOfNewLastBytes = terminatingSentinel.length() - numberOfNewLastBytes;
			if( startingIndexOfNewLastBytes > numberOfLastBytes ){
				startingIndexOfNewLastBytes = numberOfLastBytes;
			}
			int numberOfReplacedLastBytes = numberOfNewLastBytes + numberOfLastBytes - terminatingSentinel.length();
			if( numberOfReplacedLastBytes > 0 ){
				for( int i = 0; i < numberOfReplacedLastBytes; i++){
					results.write(lastBytes[i]);
				}
				for( int i = numberOfReplacedLastBytes; i < numberOfLastBytes; i++)
				{
					lastBytes[i - numberOfReplacedLastBytes] = lastBytes[i];
				}
			}
			for( int i = startingIndexOfBytesRead, j= startingIndexOfNewLastBytes; i < nbytes; i++, j++){
				lastBytes[j] = buf[i];
			}		
			numberOfLastBytes = startingIndexOfNewLastBytes+numberOfNewLastBytes;
			
			// special handling if nbytes is small
			if( startingIndexOfBytesRead > 0 )
			{
				results.write(buf, 0, startingIndexOfBytesRead);
			}
			
			// The window is compared only after each read, so the sentinel must be the last bytes
			// of a read.
			if( numberOfLastBytes == terminatingSentinel.length())
			{		
					// possible we found the terminating sentinel if it matches the lastBytes			
					try {
						if(terminatingSentinel.equals(new String (lastBytes, "UTF-8")))
						{
							foundSentinel = true;
							break;
						}
					}
					catch (Exception e) 
					{
						continue;
					}	
				}
		}	
		if( log.isDebugEnabled() ){
			try {
				log.debug("exiftool returned " + debugOutput.size() + " bytes: [" + new String(debugOutput.toByteArray(), "UTF-8") + "]");
			}catch( Exception e ){
				log.debug("unable to utf-8 encode exiftool output of size " + debugOutput.size());
			}
		}
		// End of stream before the sentinel is reported as an IOException.
		if (!foundSentinel) {
		    throw new IOException("sentinel not found");
		}
    }
    public synchronized static ExifTool acquire() throws IOException
    {
    	ExifTool result = null;
    	
		if( availableInstances.size() == 0 ){
			result = startInstance();
		} else {
			// Reuses the most recently released instance; a new process starts only when none is
			// idle.
			result = availableInstances.remove( availableInstances.size()-1 );
		}
		if( result != null ){
			acquiredInstances.add(result);
		}
    	return result;
    }
    /**
     * Each acquired instance must be released to return to the pool.
     */
    public synchronized static void release( ExifTool et )
    {
    	if(et != null ){
    		acquiredInstances.remove(et);
    		availableInstances.add(et);
    	}
    }
    public synchronized static void shutdown()
    {
    	// shutdown instances available for use later
    	for( ExifTool et : availableInstances ){
    		et.shutdownInstance();
    	}
			
    	// shutdown all instances currently in use
    	for( ExifTool et : acquiredInstances ){
    		et.shutdownInstance();
    	}
    }
    
    private static ExifTool startInstance() throws IOException
    {
		List<String> command = new ArrayList<String>();
		command.add( getExifToolPath());
		// do not exit after processing the first object
		command.add( "-stay_open" );
		command.add( "True" );
		
		// read arguments from input and do not begin processing until we run into -execute command
		command.add("-@");
		command.add("-");
		
		ProcessBuilder builder = new ProcessBuilder();
		// Merging stderr into stdout lets error text reach readBytesUntilSentinel and keeps an
		// unread stderr pipe from blocking the process.
		builder.redirectErrorStream(true);
		builder.command( command );

		Process process = builder.start();
    	ExifTool result = new ExifTool();
    	result.process = process;
    	
    	return result;
    }
    private static String getExifToolPath()
    {
        // exiftool lives under the server home in applications/media-engine/Bin/exiftool.
        return Utilities.getServerHome().getAbsolutePath() + File.separator +
            "applications" + File.separator + 
            "media-engine" + File.separator + 
            "Bin" + File.separator + 
            "exiftool" + File.separator + (SystemUtils.IS_OS_WINDOWS ? "exiftool.exe" : "exiftool");
    }
}
