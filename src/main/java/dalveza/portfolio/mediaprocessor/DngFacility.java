/*
 * Converts camera raw files to DNG by running the Adobe DNG Converter as an external process,
 * exposed as a single shared instance through instance(). process accepts a file only if its
 * extension is a camera raw one, or if it is a tif whose header identifies a Canon EOS-1Ds. It
 * copies the input to a uniquely named file in the work folder, then handles each derivative task
 * by building a converter command line against that copy. Each result either carries the converted
 * file or names the task's destination after the file is copied there. Other task types only log
 * an error.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.server.mediaprocessorclient.DetectFileFormat;
import dalveza.portfolio.util.ProcessUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DngFacility extends MediaProcessingFacility
{
    private static final Logger log = LoggerFactory.getLogger(DngFacility.class);

    /**
     * Private so that the static instance below is the only one.
     */
    private DngFacility()
    {

    }

    private static DngFacility instance = new DngFacility();

    public static DngFacility instance()
    {
        return instance;
    }

    public static String DNG_FACILITY_ID = "DNG_FACILITY";

    public String facilityId()
    {
        return DNG_FACILITY_ID;
    }

    public java.util.Map< String, Result > process( MediaProcessorRequest request ) throws Exception
    {
        checkProcessParameters( request );

        File workFolder            = request.getWorkFolder();
        File file                  = request.getMediaFile();
        java.util.Map<String, Task> tasks = request.getTasks();

        boolean validFile = true;
        String extension = Utilities.getExtension( file );
		// A non-raw extension is rejected unless it is tif and the header check passes.
		if( ! MediaTypes.isCameraRawExtension( extension )){
			if( extension.equals( "tif" ))
			{
	            validFile = isCanonEOS1DS(file.getAbsolutePath());
			}
			else {
				validFile = false;
			}
		}
		if( ! validFile ){
            throw new Exception("Not a supported raw file:: " + file.getName());
        }
        
        // copy to temp file
        String tempPath = workFolder.getAbsolutePath() + File.separator + UUID.randomUUID().toString() + "." + getExtension(file.getAbsolutePath());
        File tempFile = new File(tempPath);
        // The converter reads this copy, not the caller's file; the same copy serves every task in
        // the loop.
        FileUtils.copyFile(file, tempFile);
        
        java.util.Map< String, Result > results = new HashMap< String, Result >();

        for ( String name : tasks.keySet() ) {

            Task task = tasks.get(name);

            try {
                
                if (task.type == TaskType.derivative) {

                    Boolean returnFileContents = false;
                    // Each derivative gets its own random name in the work folder, so several
                    // tasks in one request do not overwrite each other.
                    String derivativePath = workFolder.getAbsolutePath() + File.separator + UUID.randomUUID().toString() + ".dng";

                    // A null or empty destination means the caller gets the file itself; otherwise
                    // the file is copied to the destination path.
                    if (task.destination == null || task.destination.length() == 0) {
                        returnFileContents = true;
                    }

                    File derivativeFile = new File(derivativePath);
                    // The converter takes the output folder and file name as separate -d and -o
                    // arguments, so the path is split here.
                    String outputFolder = derivativeFile.getParent();
                    String outputFilename = derivativeFile.getName();

                    Result r = null;
                    List<String> command = new ArrayList<String>();

                    command.add( getAppPath() );
                    command.add( "-c" );

					// Only "None", "Medium" and "Large" map to a preview flag; any other value
					// adds nothing and leaves the converter's default.
					if( null != task.dngJpegPreview && task.dngJpegPreview.length() > 0){
	                    if ( task.dngJpegPreview.compareTo("None") == 0 ) {
	                        command.add("-p0");
	                    }
	                    else if ( task.dngJpegPreview.compareTo("Medium") == 0 ) {
	                        command.add("-p1");
	                    }
	                    else if ( task.dngJpegPreview.compareTo("Large") == 0 ) {
	                        command.add("-p2");
	                    }
					}
					// Only the four listed version names add a -cr flag; any other value leaves
					// the converter's default.
					if( null != task.dngCameraRawVersion && task.dngCameraRawVersion.length() > 0){
	                    if ( task.dngCameraRawVersion.compareTo("5-4-plus") == 0 ) {
	                        command.add("-cr5.4");
	                    }
	                    else if ( task.dngCameraRawVersion.compareTo("4-6-plus") == 0 ) {
	                        command.add("-cr4.6");
	                    }
	                    else if ( task.dngCameraRawVersion.compareTo("4-1-plus") == 0 ) {
	                        command.add("-cr4.1");
	                    }   
	                    else if ( task.dngCameraRawVersion.compareTo("2-4-plus") == 0 ) {
	                        command.add("-cr2.4");
	                    }   
					}

                    if ( task.dngEmbedRaw ) {
                        command.add("-e");
                    }

                    command.add("-d");
                    command.add( outputFolder );

                    command.add("-o");
                    command.add( outputFilename );

                    command.add( tempFile.getAbsolutePath() );

                    // The converter's output is discarded, so its messages never reach the log.
                    ProcessUtilities.invokeProcessAndDiscardOutput( command );

                    if ( returnFileContents ) {
                        log.warn("Returning contents of " + derivativeFile.getAbsolutePath() );
                        r = new Result( derivativeFile );
                    }
                    else {
                        log.warn("Copying " + derivativeFile.getAbsolutePath() + " to " + task.destination );
                        FileUtils.copyFile(derivativeFile, new File (task.destination));
                        r = new Result( task.destination );
                    }

                    // Results are keyed by the task's name from the request map, so callers can
                    // match results to tasks.
                    results.put( name, r );

                }
                else if( task.type == TaskType.generalInfo )
                {
                    // General info not provided by this facility
                    log.error( "DngFacility does not process generalInfo" );
                }
                else if( task.type == TaskType.metadata )
                {
                    // Metadata not provided by this facility
                    log.error( "DngFacility does not process metadata" );
                }
            }
            catch( Exception e ) {
                // The failure is logged and the loop goes on, so a failed task simply has no entry
                // in the returned map.
                log.error("unexpected error in dng processing", e );
            }
        }

        return results;
    }

    /**
     * Reads the first 4096 bytes of the file and checks them with DetectFileFormat's Canon EOS-1Ds
     * test.
     */
    private static boolean isCanonEOS1DS(String path)
    {
        byte[] header = new byte[4096];
        DetectFileFormat.readHeader( path, header  );
		return DetectFileFormat.isCanonEOS1DS( header );
    }

    /**
     * On Windows the x86 Program Files path is tried first, then the plain Program Files path;
     * every other OS uses the macOS bundle path.
     */
    private static String getAppPath()
    {
        File app = null;

        if (null == app)
        {
            if (SystemUtils.IS_OS_WINDOWS)
            {
                app = new File("C:\\Program Files (x86)\\Adobe\\Adobe DNG Converter.exe");
                if (!app.exists())
                    app = new File("C:\\Program Files\\Adobe\\Adobe DNG Converter\\Adobe DNG Converter.exe");
            }
            else
            {
                app = new File("/Applications/Adobe DNG Converter.app/Contents/MacOS/Adobe DNG Converter");
            }
        }
        // A missing converter is only logged; the path is still returned, so the failure surfaces
        // when the process is started.
        if (!app.exists())
        {
            log.error( "Adobe DNG Converter does not exist at the expected location: " + app.getAbsolutePath() );
        }
        return app.getAbsolutePath();
    }
}
