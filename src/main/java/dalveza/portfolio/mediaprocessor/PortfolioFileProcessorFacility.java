/*
 * Renders the first page of a document to a JPEG with the external portfolio-file-processor
 * program, then runs the derivative pipeline on that JPEG. Plain-text files are first copied,
 * truncated, into the work folder so the program reads only their start. Only derivative and
 * general-info tasks are forwarded, as a sub-request to the handler returned for the JPEG, and
 * that handler's results are what this method returns. When any forwarded task asks to save
 * metadata, the original's metadata is copied into the JPEG first.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.util.ProcessUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortfolioFileProcessorFacility extends MediaProcessingFacility {
	
	private static final Logger log = LoggerFactory.getLogger(PortfolioFileProcessorFacility.class);

	private static PortfolioFileProcessorFacility instance = new PortfolioFileProcessorFacility();

	public static PortfolioFileProcessorFacility instance() {
		return instance;
	}

	private PortfolioFileProcessorFacility() {
	}

	public static String PORTFOLIO_FILE_PROCESSOR_FACILITY_ID = "PORTFOLIO_FILE_PROCESSOR_FACILITY";
	
	public String facilityId() {
		return PORTFOLIO_FILE_PROCESSOR_FACILITY_ID;
	}

	public Map<String, Result> process(MediaProcessorRequest request) throws Exception {
		Map<String, Result> results = null;
		
		checkProcessParameters(request);

		File originalFile = request.getMediaFile();
		String extension = Utilities.getExtension(originalFile);
		File file = originalFile;
				
		// Create a working file at work folder location
		File workFolder = request.getWorkFolder();

		if (MediaTypes.isPlainTextExtension(extension))
		{
			// Copy a limited number of bytes for plain text files.
			file = new File(workFolder.getAbsolutePath()+File.separator+UUID.randomUUID().toString()+"."+extension);

			try (
				InputStream is = new FileInputStream(originalFile);
				OutputStream os = new FileOutputStream(file);)
			{
				byte[] buffer = new byte[32 * 1024];
				int totalBytes = 0;
				int MAX_WORKING_FILE_SIZE = 64 * 1024;

				// The cap is checked before each read of up to 32 KiB, so the copy can run past 64
				// KiB: after 65535 bytes, one more full read brings it to 98303 bytes.
				while (totalBytes < MAX_WORKING_FILE_SIZE)
				{
					int nbytes = is.read(buffer);
					if (nbytes <= 0) break;
					totalBytes += nbytes;
					os.write(buffer, 0, nbytes);
				}
			}
		}
		
		Map<String, Task> tasks = request.getTasks();
		Map<String, Task> tasksForJpegHandler = new HashMap<String, Task>();
		
		// The same bound is passed below as both the maximum width and the maximum height of the
		// rendered page.
		int maxPixelDimension = Utilities.getMaximumDimension(tasks);
		
		boolean saveMetadata = false;
		
		// only derivative and general info tasks are passed on to the jpeg handler
		for (String componentName : tasks.keySet()) {
			Task task = tasks.get(componentName);
			if ((TaskType.derivative == task.type) || (TaskType.generalInfo == task.type)){
				tasksForJpegHandler.put(componentName, task);
			}
			else {
				continue;
			}
			// Only forwarded tasks can turn on metadata copying, because the others continue
			// before reaching this line.
			if (task.saveMetadata) saveMetadata = true;
		}	
		
		//portfolio-file-processor
		List<String>  command = new ArrayList<String>();
		command.add( getPortfolioFileProcessorPath() );
		command.add("inputfile=" + file.getAbsolutePath());		
		String tempFilePath = workFolder.getAbsolutePath() + File.separator + UUID.randomUUID().toString() + ".jpg";
		File tempFile = new File(tempFilePath);
		command.add("outputfile=" + tempFilePath);
		command.add("pagenumber=" + "1");
		command.add("maxwidth=" + maxPixelDimension);
		command.add("maxheight=" + maxPixelDimension);
		String commandOutput = null;
		
		// run the command and read its output, then remove the working copy
		try {
			// The program runs with the default media processing timeout, and its output is
			// collected as one string.
			commandOutput = ProcessUtilities.invokeProcessAndReadOutputIntoString(command, Utilities.DEFAULT_MEDIA_PROCESSING_TIMEOUT);
		}
		finally {
			// Comparing by identity tells whether a truncated copy was made; that copy is removed
			// whether or not the program call throws.
			if (file != originalFile) {
				file.delete();
			}
		}
		
		// if there's any error output or output at all, we have something to log
		if (!commandOutput.isEmpty()){
			log.debug(file.getAbsolutePath() + ": portfolio-file-processor reports: " + commandOutput);
		}
		// When no JPEG appears, the failure is only logged and results stays null.
		if (!tempFile.exists())
		{
			log.error("portfolio-file-processor failed to produce output for file "+file.getAbsolutePath());
		}
		else {

			//copy metadata from original file into the jpeg
			if (saveMetadata) {
				Utilities.copyMetadataExifTool(originalFile.getAbsolutePath(), tempFilePath);
			}
			
			//we got a jpeg, now run the derivative pipeline on it
			MediaHandler jpegHandler = MediaHandler.getInstanceForFile(tempFile);
			if (jpegHandler == null) throw new Exception("no jpeg handler found very bad");
			
			MediaProcessorRequest jpegRequest = MediaHandler.createSubRequest(request, tempFile, tasksForJpegHandler, workFolder);
			jpegRequest.description = 	"Processing JPEG from portfolio-file-processor";
			
			try {
				results = jpegHandler.handleMedia(jpegRequest);
			}
			finally {
				// The sub-request is popped whether or not the JPEG handler throws.
				request.popSubrequest();
			}
		}

		return results;
	}
	
	/**
	 * Builds the executable path under the server home's
	 * applications/media-engine/Bin/portfolio-file-processor folder, adding .exe on Windows.
	 */
	private static String getPortfolioFileProcessorPath(){
		
		return Utilities.getServerHome().getAbsolutePath() + File.separator + "applications" 
				+ File.separator + "media-engine" + File.separator + "Bin" + File.separator
				+ "portfolio-file-processor" + File.separator 
				+ (SystemUtils.IS_OS_WINDOWS ? "portfolio-file-processor.exe" : "portfolio-file-processor");
	}
	
}
