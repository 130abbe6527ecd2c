/*
 * Renders the first page of a PDF to a PNG in the request's work folder by running the bundled
 * mudraw tool (mutool draw on Windows) as a child process. The PNG is then passed to
 * Utilities.getResultsForRasterWorkfile to build the per-task results. process first checks every
 * task: only derivative tasks are accepted, and DNG or PDF output is refused. The render size is
 * the largest dimension across all tasks. A nonzero exit code is logged but does not stop results
 * from being built.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.esp.deployment.Manifest;
import dalveza.portfolio.util.ProcessUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MuPDFFacility extends MediaProcessingFacility {
	public static String MUPDF_FACILITY_ID = "MUPDF";

	private static final Logger log = LoggerFactory.getLogger(MuPDFFacility.class);
	
	private MuPDFFacility() {}
	
	private static final MuPDFFacility instance = new MuPDFFacility();
	
	public static MuPDFFacility instance() {
		return instance;
	}

	@Override
	public Map<String, Result> process(MediaProcessorRequest request) throws Exception {
		checkProcessParameters( request );
		
		File workFolder = request.getWorkFolder();
		File source = request.getMediaFile();
		Map<String, Task> tasks = request.getTasks();
		// The same value bounds both width and height, so 1024 yields "-w 1024 -h 1024".
		int maxPixelDimension = Utilities.getMaximumDimension(tasks);
		// One shared PNG serves every task, so a single JPEG, BMP or EPS task turns off the alpha
		// channel for all of them.
		boolean transparent = true;
		
		for( Map.Entry<String, Task> entry : request.getTasks().entrySet() )
		{
			Task t = entry.getValue();
			if( t.type != TaskType.derivative ) {
				throw new Exception("Unsupported task type " + t.type );
			}

			if( t.format.equals("DNG") || t.format.equals("PDF") ) {
				throw new Exception("Unsupported derivative format specified: " + t.format );
			}
			else if( "JPEG".equals(t.format) || t.format.equals("BMP") || t.format.equals("EPS") ) {
				transparent = false;
			}
		}
		
		// A random UUID name keeps concurrent requests that share a work folder from overwriting
		// each other's output.
		File png = new File( workFolder, UUID.randomUUID().toString()+".png" );
		int mupdfResult = createPNGFromPDF(source, maxPixelDimension, maxPixelDimension, png, transparent );
		if( mupdfResult != 0 ) {
			String path = source == null ? "null source" : source.getAbsolutePath();
			log.error( "mupdf returned " + mupdfResult + " for file " + path );
		}

		return Utilities.getResultsForRasterWorkfile(request, png, request.getTasks(), false, null);
	}

	@Override
	public String facilityId() {
		return MUPDF_FACILITY_ID;
	}

	
	/**
	 * Returns the exit code, or -1 if the process could not be run. For example, (doc.pdf, 800, 0,
	 * out.png, true) builds "mudraw -o out.png -w 800 -c rgba doc.pdf 1"; a dimension of zero or
	 * less leaves out its flag.
	 */
	public static int createPNGFromPDF( File source, int maxWidth, int maxHeight, File target, boolean transparent )
	{
		if( null == source )
			throw new IllegalArgumentException("source cannot be null.");
		
		if( null == target )
			throw new IllegalArgumentException("target cannot be null.");
		
		List<String> command = new ArrayList<String>();
		command.add( getMudrawPath() );
		
		if( SystemUtils.IS_OS_WINDOWS ) {
			// mutool.exe needs the draw subcommand to behave like mudraw.
			command.add( "draw" );                    
		}
		
		command.add( "-o" );
		command.add( target.getAbsolutePath() );
		if( maxWidth > 0 ) {
			command.add( "-w" );
			command.add( Integer.toString(maxWidth) );                    
		}
		
		if( maxHeight > 0 ) {
			command.add( "-h" );
			command.add( Integer.toString(maxHeight) );                    
		}
		
		if( transparent ) {
			command.add( "-c" );
			command.add( "rgba" );                    
		}
		
		command.add( source.getAbsolutePath() );                    
		// The trailing argument selects page 1 only.
		command.add( "1" );

		int result = -1;		
		try {
			result = invokeMuDrawAndWriteOutputToFile( command );
		}
		catch( Exception ioe ) {
			log.error("unexpected mudraw error", ioe);
		}
		return result;
	}

	private static int invokeMuDrawAndWriteOutputToFile( List<String> command ) throws Exception
	{
		return ProcessUtilities.invokeProcessAndDiscardOutput(command);
	}

	
	/**
	 * Falls back to a fixed install folder when looking up the server home throws or returns null.
	 */
	private static String getMudrawPath() {
		File serverHome = null;
		try {
			serverHome = Manifest.getServerHome();
		}
		catch( Exception e ) { }
		if( serverHome == null ) {
			serverHome = new File("/Applications/Dalveza/Portfolio Server");
		}
		return serverHome.getAbsolutePath() + File.separator + "applications" + File.separator + "media-engine" + File.separator + "Bin" + File.separator +	(SystemUtils.IS_OS_WINDOWS ? "mutool.exe" : "mudraw");
	}

}
