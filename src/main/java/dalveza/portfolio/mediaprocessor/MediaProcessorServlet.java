/*
 * Serves a media engine over HTTP beneath one fixed URI root. A POST carries a multipart form
 * whose action either returns hardware information or processes a media file, uploaded or named by
 * path, into the components listed in an XML string; the results are streamed back through
 * Utilities. PUT, DELETE and GET manage batches kept in a static map shared by all request
 * threads: PUT creates a batch and its work folder and uploads files into it, DELETE removes a
 * file or the whole batch, and GET runs the makePDF task on an uploaded FO file, returns the PDF
 * and discards the batch. Static logging switches, set through the logging URI, steer what the
 * handlers log. init must succeed or the process exits, and destroy releases the same facilities.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.esp.deployment.Manifest;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.preferences.PortfolioPreferencesInitializer;
import dalveza.portfolio.server.mediaprocessorclient.HttpConstants;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.NativeAgentManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xmlwise.XmlElement;
import xmlwise.Xmlwise;

public class MediaProcessorServlet extends BaseClassServlet
{
	private static final Logger log = LoggerFactory.getLogger(MediaProcessorServlet.class);
	private static final long serialVersionUID = 5581669943154827389L;
	
	/**
	 * Every handler checks for this prefix and uses the remainder to choose the operation, e.g.
	 * ".../MediaProcessor/batch/abc/x.fo" leaves "batch/abc/x.fo".
	 */
	private static final String kServletUriRoot = "/portfolio-media-processor/MediaProcessor/";

	/**
	 * Batches keyed by their id. Every access below is synchronized on this map because request
	 * threads share it. An entry leaves the map through a DELETE of the whole batch or through the
	 * GET that runs its task.
	 */
	private static Map<String,Batch> batchesInProgress = new HashMap<String,Batch>();
	
	/**
	 * String forms of the property keys, used wherever a request property is read or written by
	 * name rather than by the enum.
	 */
	private static final String kProperty_mediaFile = HttpConstants.Property.mediaFile.toString();
	private static final String kProperty_workFolder = HttpConstants.Property.workFolder.toString();
	private static final String kProperty_components = HttpConstants.Property.components.toString();
	private static final String kProperty_tasks = HttpConstants.Property.tasks.toString();

	
	/**
	 * Static so that one logging request changes the behaviour of every later request. In this
	 * file they are set only by the logging URI.
	 */
	static boolean logRequests = false;
	static boolean logCallstacks = false;
	static boolean logElapsedTime = false;
	static boolean logPeriodicRequestInfo = false;
	static boolean logResults = false; // logs json data to info log on successful completion
	static int logPeriod = 0;
	
	private static Thread monitorThread = null;
	
	public void init()
	{
		// The steps run in order: preferences first, then the server home check, the native
		// processor, and in external mode the agent manager and the work folder check. Any
		// exception ends in the catch below.
		try {
			
			PortfolioPreferencesInitializer.init();
			
			File serverHome = Manifest.getServerHome();
			if (serverHome.isDirectory() == false)
			{
				throw new Exception("server.home " + serverHome.getAbsolutePath() + " does not exist or is not a directory");
			}

			NativeMediaProcessor.initialize();
			if (Utilities.isExternalMediaEngine()) {
				log.info("Initializing as external media engine");
				NativeAgentManager.getInstance().initialize();
				// getWorkFolder(true) yielding null is treated as a missing folder, and the
				// configured path is read again with false so that it can be named in the error.
				if (GlobalSettingsManager.getWorkFolder(true) == null) {
					String workFolder = GlobalSettingsManager.getWorkFolder(false);
					throw new Exception("Configured work folder '" + workFolder + "' does not exist. Please reconfigure a valid work folder path in the preferences.");
				}
			}

			// Acquiring and releasing one ExifTool here makes a failure to obtain it surface
			// during init rather than on the first request.
			ExifTool.release(ExifTool.acquire());
			FopUtilities.initialize();
			Monitor.start();
			log.info("Media engine initialized.");
			
		} catch (Exception e) {
			// The finally makes the process exit with status 1 even when logging or cleanup itself
			// throws.
			try {
				log.error("unable to initialize media engine", e);
				cleanup();
			} finally {
				System.exit(1);
			}
		}
	}

	/**
	 * Also reached from a failed init, so it may run after only some facilities started. The agent
	 * manager is destroyed only in external mode, the only mode in which init initializes it.
	 */
	private void cleanup() {
		NativeMediaProcessor.cleanup();
		Monitor.shutdown();
		ExifTool.shutdown();
		if (Utilities.isExternalMediaEngine()) NativeAgentManager.getInstance().destroy();
	}
	
	
	public void destroy()
	{
		cleanup();
		
	}
	
	/**
	 * A batch's id, creation time and work folder path are fixed at construction. The folder path
	 * is the configured work folder plus the id, the same path doPut creates; constructing a Batch
	 * does not create the folder.
	 */
	public static class Batch
	{
		public final String id = UUID.randomUUID().toString();
		public final Date created = new Date();
		public final File workfolder = new File(GlobalSettingsManager.getWorkFolder(false) + File.separator + id);

		public Batch() { }
	}
	
	
	/**
	 * PUT:
	 *    URI         CREATES
	 *    logging     sets log properties (via query params: requests,callstacks,elapsedTime,results,periodicRequestInfo,logPeriod)
	 *                no body is required
	 *    batch       server creates a batch for files:
	 *                  {
	 *                    "id": "<uuid>"
	 *                  }
	 *    batch/<id>  server adds a file to the batch, name specified in path:
	 *                  batch/<id>/myfile.fo
	 *                  body is file content
	 */
	public void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		String uri = request.getRequestURI();
		// A URI outside the root fails the request with a ServletException rather than an error
		// status.
		if (uri.startsWith(kServletUriRoot) == false) {
			throw new ServletException("bad uri: " + uri);
		}
		String uriQualifier = uri.substring(kServletUriRoot.length());
		
		if (uriQualifier.startsWith("batch/")) {
			Batch batch = null;
			// For "batch/abc/x.fo" this gives "abc/x.fo", then pos 3, filename "x.fo" and batchId
			// "abc". With no slash the filename stays null and the request is refused below.
			String batchId = uriQualifier.substring("batch".length()+1);
			int pos = batchId.indexOf('/');
			String filename = null;
			if (pos >= 0) {
				// PUT a file to the batch
				filename = batchId.substring(pos+1);
				batchId = batchId.substring(0,pos);
			}
			
			// Only a lookup: the batch stays registered for further uploads and its task.
			synchronized (batchesInProgress) {
				batch = batchesInProgress.get(batchId);
			}
			
			if (filename == null || filename.isEmpty() || batch == null) {
				throw new ServletException("filename is null or empty or batch id " + batchId + " not found");
			}
			
			// fileInFolder refuses names that resolve outside the batch folder, such as
			// "../other".
			File file = fileInFolder(batch.workfolder, filename);
			// Each name can be written once per batch; replacing a file takes a DELETE of that
			// file first.
			if (file.exists()) {
				throw new ServletException("file " + file.getAbsolutePath() + " already exists");
			}
			
			Utilities.readInputStreamToFile(request.getInputStream(), request.getContentLength(), file);
			
			response.sendError(HttpServletResponse.SC_OK);
			
		} else if ("batch".equals(uriQualifier)) {
			// The batch is registered before its folder is made, and the id goes back to the
			// client as {"id":"<uuid>"}.
			Batch newBatch = new Batch();
			synchronized (batchesInProgress) {
				batchesInProgress.put(newBatch.id, newBatch);
			}

			File requestWorkFolder = new File (GlobalSettingsManager.getWorkFolder(false) + File.separator + newBatch.id);
			requestWorkFolder.mkdir();

			response.setContentType("text/json");
			// The Content-Length is the length of the UTF-8 bytes, not of the string.
			byte[] responseMessage = ("{\"id\":\"" + newBatch.id + "\"}").getBytes("UTF-8");
			response.setContentLength(responseMessage.length);
			OutputStream out = response.getOutputStream();
			out.write(responseMessage);
			out.flush();
			
		} else if ("logging".equals(uriQualifier)) {
			// Each switch changes only when its parameter is present: "true" sets it, and any
			// other value clears it, e.g. requests=yes turns request logging off.
			String requestsValue = request.getParameter("requests");
			if (requestsValue != null) logRequests = Boolean.TRUE.toString().equals(requestsValue);
			String callstacksValue = request.getParameter("callstacks");
			if (callstacksValue != null) logCallstacks = Boolean.TRUE.toString().equals(callstacksValue);
			String elapsedTimeValue = request.getParameter("elapsedTime");
			if (elapsedTimeValue != null) logElapsedTime = Boolean.TRUE.toString().equals(elapsedTimeValue);
			String resultsValue = request.getParameter("results");
			if (resultsValue != null) logResults = Boolean.TRUE.toString().equals(resultsValue);
			String periodicRequestInfoValue = request.getParameter("periodicRequestInfo");
			if (periodicRequestInfoValue != null) logPeriodicRequestInfo = Boolean.TRUE.toString().equals(periodicRequestInfoValue);
			String logPeriodValue = request.getParameter("logPeriod");
			if (logPeriodValue != null) {
				try {
					// A non-integer value such as logPeriod=abc fails the request, with the parse
					// error wrapped.
					logPeriod = Integer.valueOf(logPeriodValue);
				} catch (Exception e) {
					throw new ServletException("bad logPeriod value: " + logPeriodValue, e);
				}
			}
		} else {
			throw new ServletException("unexpected uri: " + uri);
		}
		
	}
	
	/**
	 * DELETE:
	 *     batch/<batch-id>  deletes the batch, i.e. workfolder and contents
	 *     batch/<batch-id>/<filename>   deletes the file from the workfolder
	 */
	public void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		String uri = request.getRequestURI();
		if (uri.startsWith(kServletUriRoot) == false) {
			throw new ServletException("bad uri: " + uri);
		}
		String uriQualifier = uri.substring(kServletUriRoot.length());
		
		if (uriQualifier.startsWith("batch/")) {
			Batch batch = null;
			// Splits id and file name exactly as doPut does.
			String batchId = uriQualifier.substring("batch".length()+1);
			int pos = batchId.indexOf('/');
			String filename = null;
			if (pos >= 0) {
				// DELETE a file from the batch's workfolder
				filename = batchId.substring(pos+1);
				// "batch/abc/" leaves an empty name, which is treated as deleting the whole batch
				// "abc".
				if (filename.isEmpty()) filename = null;
				batchId = batchId.substring(0,pos);
			}
			// A whole-batch delete removes the entry under the lock so no later request can find
			// the batch; a file delete only looks it up.
			synchronized (batchesInProgress) {
				if (filename == null) {
					batch = batchesInProgress.remove(batchId);
				} else {
					batch = batchesInProgress.get(batchId);
				}
			}

			if (filename == null) {
				// An unknown batch id is not an error here; the client still gets 204.
				if (batch != null) FileUtils.deleteDirectory(batch.workfolder);
			} else {
				if (batch == null) {
					throw new ServletException("batch " + batchId + " not found");
				}
				File file = fileInFolder(batch.workfolder, filename);
				// A file that is already gone is not an error either.
				if (file.exists()) {
					if (!file.delete()) throw new ServletException("unable to delete file " + file.getAbsolutePath());
				}
			}
			response.sendError(HttpServletResponse.SC_NO_CONTENT);
		} else {
			throw new ServletException("unexpected uri: " + uri);
		}
	}
	
	/*
	 * Updates fo file to update urls: <{{base}}>font.ttf --> absolute file path
	 */
	private static void updatePathsForFOP(File foFile, File folder) throws IOException
	{
		String basePath = folder.getAbsolutePath() + File.separator;
		if (File.separator.equals("\\")) {
			basePath = basePath.replace('\\', '/');
			basePath = "file:///" + basePath;
		}
		
		// The file is copied line by line into a sibling ".tmp" file, and each line ends with "\n"
		// whatever its original ending was.
		File tmp = new File(foFile.getAbsolutePath() + ".tmp");
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(foFile), "UTF-8"))) {
			try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8")) {
				String s = null;
				while ((s = reader.readLine()) != null) {
					s = s.replace("<{{base}}>", basePath);
					writer.write(s);
					writer.write("\n");
				}
			}
		}
		// The original is deleted before the rename so the temporary file can take its name.
		foFile.delete();
		tmp.renameTo(foFile);
		
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException 
	{
	    // "logging" is delegated to doPut, which reads the query parameters the same way.
	    // "initializeForServerStartup" empties the NativeAgent pool, and "batch/<id>" runs a task.
	    // Any other qualifier writes nothing and throws nothing.
	    String uri = request.getRequestURI();
			if (uri.startsWith(kServletUriRoot) == false) {
		      throw new ServletException("bad uri: " + uri);
		}
	    String uriQualifier = uri.substring(kServletUriRoot.length());
	
	    if (uriQualifier.equals("logging")) {
			doPut(request, response); // saves a few lines of code
	    } else if (uriQualifier.startsWith("initializeForServerStartup")) {
			NativeAgent.emptyPool();
			response.setStatus(HttpServletResponse.SC_NO_CONTENT);
		} else if (uriQualifier.startsWith("batch/")) {
			byte[] content = Utilities.readInputStreamToMemory(request.getInputStream(), request.getContentLength());
			String jsonDoc = new String(content, "UTF-8");
			// With an empty body the task JSON is taken from the query string, decoded as Base64
			// and then UTF-8.
			if (jsonDoc.isEmpty()) {
				String queryString = request.getQueryString();
				jsonDoc = new String(Base64.decodeBase64(queryString), "UTF-8");
			}
			
			Batch batch = null;
			try {
				JSONObject json = new JSONObject(jsonDoc);
				
				String task = json.getString("task");
				// The task is checked before the batch is removed, so an unknown task leaves the
				// batch registered and its folder in place.
				if (!"makePDF".equals(task)) {
					throw new ServletException("unknown task: " + task);
				}
				
				// Everything after "batch/" is the id; unlike PUT and DELETE this path is not
				// split at a slash.
				String batchId = uriQualifier.substring("batch".length()+1);
				synchronized (batchesInProgress) {
					batch = batchesInProgress.remove(batchId); // removing so that we can exercise control over when the workfolder gets closed
				}
				if (batch == null) {
					throw new ServletException("batch for batch id " + batchId + " not found.");
				}
				
				// The template name goes through fileInFolder, so it must lie inside the batch
				// folder. It must already have been uploaded by PUT.
				String fo = json.getString("fo");
				File foFile = fileInFolder(batch.workfolder, fo);
				if (fo == null || !foFile.exists()) {
					throw new ServletException("template file " + fo + " does not exist");
				}
				updatePathsForFOP(foFile,batch.workfolder);
				
				// The PDF is written into the batch folder as "<id>-output.pdf", so it is deleted
				// with the folder.
				File output = new File(batch.workfolder.getAbsolutePath() + File.separator + batch.id + "-output.pdf");

				try {
					FopUtilities.makePDF(foFile,output);
				} catch (Exception e) {
					throw new ServletException("FOP failed", e);
				}
				
				if (!output.exists()) {
					throw new ServletException("No pdf output");
				}
				
				response.setContentType("application/pdf");
				// The length is set from the finished file before streaming.
				response.setHeader("Content-Length",String.valueOf(output.length()));
				Utilities.writeFileToOutputStream(output, response.getOutputStream());
				
			} catch (JSONException e) {
				throw new ServletException("JSONException: " + e.getMessage(), e);
			} finally {
				// Runs after the PDF is streamed or any failure, since the batch has already left
				// the map. A failed deletion is only logged, so it does not replace the response
				// or the original exception.
				if (batch != null) {
					try {
						FileUtils.deleteDirectory(batch.workfolder);
					} catch (IOException e) {
						log.error("unable to delete directory " + batch.workfolder.getAbsolutePath(), e);
					}
				}
			}
		}
	}

	
	@Override
	public void doPost(
		HttpServletRequest request,
		HttpServletResponse response)
		throws IOException, ServletException 
	{
	    // The request is registered with Monitor first, and the outer finally removes it on every
	    // path.
	    MediaProcessorRequest mprequest = new MediaProcessorRequest();
	    Monitor.instance().addRequest(mprequest);

		// Create a work folder for this request.
		String requestUuid = UUID.randomUUID().toString();
		// Each POST gets its own folder, named by a fresh UUID, under the configured work folder.
		File requestWorkFolder = new File(GlobalSettingsManager.getWorkFolder(false) + File.separator + requestUuid);

		try { // for finally -> remove request from Monitor and delete the request work folder
		
	 		List<FileItem> items = null;

			requestWorkFolder.mkdir();
			mprequest.addProperty(HttpConstants.Property.workFolder, requestWorkFolder);
			
			try {
				// Items over 10 KB are spooled into the request folder, so the final folder
				// deletion also removes them.
				FileItemFactory factory = new DiskFileItemFactory(10 * 1024, requestWorkFolder);
				ServletFileUpload upload = new ServletFileUpload(factory);
				items = upload.parseRequest(request);
			} catch (Exception e) {
				String message = "unable to parse request";
				log.error(message, e);
				throw new ServletException(message, e);
			}
			
			File tempFile = null;
			String components = null;
			String action = null;
			String path = null;
			String filename = null;
			
			// Each file item is copied into a new UUID-named file. Only the last file item stays
			// in tempFile; earlier ones remain in the folder until it is deleted. Form fields are
			// read as UTF-8, and unknown field names are ignored.
			for (FileItem fi : items) {
				if (!fi.isFormField()) {
					tempFile = new File(requestWorkFolder.getAbsolutePath() + File.separator + UUID.randomUUID().toString());
					tempFile.createNewFile();
					try {
						fi.write(tempFile);
					} catch (Exception e) {
						log.error("error writing file", e);
						throw new ServletException(e);
					} finally {
						// Releases the item's own storage whether or not the copy succeeded.
						fi.delete();
					}
					
				} else {
					String fieldName = fi.getFieldName();
					if ("action".equals(fieldName)) {
						action = fi.getString("UTF-8");
					} else if ("components".equals(fieldName)) {
						components = fi.getString("UTF-8");
					} else if ("path".equals(fieldName)) {
						path = fi.getString("UTF-8");
					} else if ("filename".equals(fieldName)) {
						filename = fi.getString("UTF-8");
					}
				}
			}

			// handle request
			if (action == null) throw new ServletException("no action specified in request");
			mprequest.addProperty(HttpConstants.Property.action, action);
			
			// An action other than the two handled here writes no response and raises no error.
			if (action.equals(HttpConstants.Action.getHardwareInformation.toString())) {
				handleHardwareInformation(request,response);
			} else if (action.equals(HttpConstants.Action.processFile.toString())) {
				if (components == null) throw new ServletException("no components parameter provided for action " + action);
				mprequest.addProperty(HttpConstants.Property.components, components);
				if (tempFile == null && path == null) throw new ServletException("no file content or path provided for action " + action);
				// A path takes precedence over uploaded content: the upload is deleted and the
				// file is resolved through NativeAgent instead.
				if (path != null) {
					if (tempFile != null) tempFile.delete();
					try {
						tempFile = new File(NativeAgent.resolvePath(path));
					} catch (JSONException e) {
						throw new ServletException("JSONException thrown in request to native agent: " + e.getMessage());
					}
				} else {
					if (filename == null) {
						throw new ServletException("no filename provided for file upload");
					}
					// The upload takes the client's file name inside the request folder so
					// handlers see its real name and extension; fileInFolder keeps the name inside
					// that folder.
					File newFile = fileInFolder(tempFile.getParentFile(), filename);
					tempFile.renameTo(newFile);
					tempFile = newFile;
				}

				
				mprequest.addProperty(HttpConstants.Property.mediaFile, tempFile);
				handleProcessFile(request,response,mprequest);
				
			}

		} finally {
			// delete request work folder
			deleteFolderStructure(requestWorkFolder);
			Monitor.instance().removeRequest(mprequest);
		}
	}
	
	// For quick testing during development
	public static void main(String[] args) throws Exception
	{
		// Runs the processing path of handleProcessFile without a container: native
		// initialization, task parsing, handler dispatch and result writing, then prints the
		// written output as UTF-8 text.
		PortfolioPreferencesInitializer.init();
		
		NativeMediaProcessor.initialize();
		
		File requestWorkFolder = new File("/Users/example-user/work-folder");
		
		String path = "/Library/Application Support/Dalveza/Portfolio Server/Previews/cat_previews/00/00/00/02/p0000000275.jpg";

		File file = new File(path);
		
		String components = 
				"<xml>" +
				"<comp type=\"derivative\" name=\"thumb\" resolution=\"72\" jpeg-quality=\"92\" format=\"JPEG\" max-dimension-x=\"256\" max-dimension-y=\"256\" colorspace=\"RGB\"/>" +
				"<comp type=\"derivative\" name=\"preview\" resolution=\"72\" jpeg-quality=\"92\" format=\"JPEG\" max-dimension-x=\"4000\" max-dimension-y=\"4000\" colorspace=\"RGB\"/>" +			
				"<comp type=\"info\" name=\"info\"/>" +
				"<comp type=\"metadata\" name=\"exif\" metadata-type=\"exif\"/>" +
				"<comp type=\"metadata\" name=\"office\" metadata-type=\"ms-office\"/>" +
				"<comp type=\"metadata\" name=\"doctext\" metadata-type=\"doctext\"/>" +
				"</xml>"
				;
		

		if (!file.exists()) throw new ServletException("file not found: " + file.getAbsolutePath());
		if (!requestWorkFolder.exists()) throw new ServletException("file not found: " + requestWorkFolder.getAbsolutePath());
		
		Map<String, MediaProcessingFacility.Task> tasks = null;
		try {
			tasks = xmlComponentsToTaskMap(components, file);
		} catch (Exception e) {
			throw new ServletException("unexpected error parsing components", e);
		}
		
		MediaProcessorRequest mprequest = new MediaProcessorRequest();
		mprequest.addProperty(kProperty_mediaFile, file);
		mprequest.addProperty(kProperty_workFolder, requestWorkFolder);
		mprequest.addProperty(kProperty_tasks, tasks);
		MediaHandler handler = MediaHandler.getInstanceForFile(file);
		Map<String, MediaProcessingFacility.Result> results = handler.handleMedia(mprequest);
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeOutResults(out, results, mprequest);
		out.flush();
		System.out.println(new String(out.toByteArray(),"UTF-8"));
		
	}
	
	private void handleProcessFile(HttpServletRequest request, HttpServletResponse response, 
			MediaProcessorRequest mprequest) throws ServletException, IOException
	{
		File file = (File) mprequest.getProperty(kProperty_mediaFile);
		String components = (String) mprequest.getProperty(kProperty_components);
		
		if (logRequests) {
			Monitor.log(mprequest, "processing file " + file.getAbsolutePath());
			Monitor.log(mprequest, "components: " + components);
		}
				
		// When the file is missing, a hidden UUID-named file is created and deleted in the same
		// folder before a single second check.
		if (!file.exists()) {
			// retry on file not found, create and delete a dummy file to break cache
			log.debug("File " + file.getAbsolutePath() + " doesn't exist. Trying SMB 2.0 caching hack.");
			File tmp = new File(file.getParentFile(), "." + UUID.randomUUID().toString());
			tmp.createNewFile();
			tmp.delete();
			if (!file.exists()) 
				throw new ServletException("file not found: " + file.getAbsolutePath());
		}

		Map<String, MediaProcessingFacility.Task> tasks = null;
		try {
			// Tasks that do not apply to this file are already dropped here.
			tasks = xmlComponentsToTaskMap(components, file);
		} catch (Exception e) {
			throw new ServletException("unexpected error parsing components", e);
		}
		mprequest.addProperty(kProperty_tasks, tasks);
		
		MediaHandler handler = MediaHandler.getInstanceForFile(file);
		Map<String, MediaProcessingFacility.Result> results = null;
		try {
			results = handler.handleMedia(mprequest);
			// The entry under DefaultMediaHandler.kAddedExifComponentName is removed before the
			// results are written, so the client does not receive it.
			results.remove(DefaultMediaHandler.kAddedExifComponentName);
		} catch (Exception e) {
			Monitor.logError(mprequest, "handleMedia failed",e);
			throw new ServletException(e);
		}
		
		OutputStream out = response.getOutputStream();
		writeOutResults(out, results, mprequest);
		out.flush();
	}
	
	private static void writeOutResults(OutputStream out, Map<String, MediaProcessingFacility.Result> results, 
			MediaProcessorRequest mprequest) throws IOException
	{
		// The JSON log document is built only when logResults is on, and it records the same
		// components that are written out.
		JSONObject resultsDocument = null;
		String processedFile = null;
		if (logResults) {
			processedFile = ((File) mprequest.getProperty(kProperty_mediaFile)).toString();
			resultsDocument = new JSONObject();
		}
		
		for (String name : results.keySet()) {
			MediaProcessingFacility.Result result = results.get(name);
			if (logResults) {
				try {
					// A failure while building the log entry only warns and does not stop the
					// output.
					resultsDocument.put(name, toJson(result));
				} catch (Exception e) {
					Monitor.logWarning(mprequest, "failed to get json log data for file '" + processedFile + "', component " + name, e);
				}
				
			}
			// Each result is sent according to the first of file, text or data that is set;
			// otherwise its nested results are sent as tags. A result file that no longer exists
			// is skipped with a warning.
			if (result.getFile() != null) {
				if (result.getFile().exists()) {
					Utilities.returnFileContent(out, name, result.getFile().getAbsolutePath());
				} else {
					Monitor.logWarning(mprequest, "writeOutResults file for component " + name + " does not exist", null);
				}
			} else if (result.getText() != null) {
				Utilities.returnStringContent(out, name, result.getText());
			} else if (result.getData() != null) {
				Utilities.returnBinaryContent(out, name, result.getData());
			} else {
				Utilities.returnTagContent(out, name, result.results());
			}
		}
		
		if (logResults) {
			Monitor.log(mprequest, "results for '" + processedFile + "': " + resultsDocument.toString());
		}
	}
	
	/**
	 * Uses the same order as writeOutResults. A file gives its path and size, text gives the text
	 * itself, data gives only its byte length, and nested results are converted recursively under
	 * their keys.
	 */
	private static JSONObject toJson(MediaProcessingFacility.Result result) throws JSONException
	{
		JSONObject obj = new JSONObject();
		
		if (result.getFile() != null) {
			obj.put("file", result.getFile().getAbsolutePath());
			obj.put("size", result.getFile().length());
			
		} else if (result.getText() != null) {
			obj.put("text", result.getText());
			
		} else if (result.getData() != null) {
			obj.put("size", result.getData().length);
			
		} else {
			Map<String,MediaProcessingFacility.Result> map = result.results();
			for (Map.Entry<String, MediaProcessingFacility.Result> entry : map.entrySet()) {
				obj.put(entry.getKey(), toJson(entry.getValue()));
			}
		}
		
		return obj;
	}
	
	private void handleHardwareInformation(
			HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException
	{
		JSONObject hardwareInformation = null;
		
		try {
	    	// Any failure from the native call is wrapped, so hardwareInformation is non-null when
	    	// it is written.
	    	hardwareInformation = NativeMediaProcessor.getHardwareInformation();
	    	
	    } catch (Exception e) {
	    	throw new ServletException(e);
	    }
	    
	    OutputStream out = response.getOutputStream();
		Utilities.returnStringContent(out, "hardwareInformation", hardwareInformation.toString());
		out.flush();
	}
	
	/*
	 *  <comp type="derivative" name="preview" text-color="r255,g0,b0" font="Tahoma, Bold, 12" 
	 *    resolution="96" jpeg-quality="95" colorspace="RGB" format="JPEG" max-dimension-x="2048"/>
	 */
	static Map<String, MediaProcessingFacility.Task> xmlComponentsToTaskMap(String components, File file) throws Exception
	{
		// Each child of the root must be a comp element, and any other tag fails the whole list.
		// Components are keyed by their name attribute, so a repeated name keeps the later task.
		// Tasks not allowed for the file are left out without error.
		Map<String, MediaProcessingFacility.Task> result = new HashMap<String, MediaProcessingFacility.Task>();
		
		XmlElement element = Xmlwise.createXml(components);

		for (XmlElement el: element) {
			String tag = el.getName();
			if ("comp".equals(tag)) {
				String componentName = el.getAttribute("name");
				MediaProcessingFacility.Task task = MediaProcessingFacility.xmlComponentToTask(el);
				if (task.isAllowedForFile(file)) {
					result.put(componentName, task);
				}
			} else {
				throw new ServletException("unrecognized element '" + tag + "'");
			}
		}
		
		return result;
	}
	

	// a file that the client names inside the given folder; a name that leads out of the folder is refused
	private static File fileInFolder(File folder, String name) throws IOException, ServletException
	{
		File file = new File(folder.getAbsolutePath() + File.separator + name);
		// The separator appended to the folder path refuses sibling folders, e.g. "/w/abcd/x"
		// against folder "/w/abc". An empty name or "." resolves to the folder itself and is
		// refused as well.
		if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
			throw new ServletException("file name " + name + " leads out of its folder");
		}
		return file;
	}

	/**
	 * Contents are deleted depth-first because File.delete cannot remove a non-empty directory. A
	 * missing folder is a no-op.
	 */
	public static void deleteFolderStructure(File folder)
    {
        if(folder.exists())
        {
            if(folder.isDirectory())
            {
                for(File f : folder.listFiles())
                {
                    if(f.isDirectory())
                    {
                        deleteFolderStructure(f);
                    }
                    else 
                    {
                        f.delete();
                    }
                }
            }
            folder.delete();
        }
    }
	
	@Override
	protected String getContent(InputStream in) throws Exception
	{
		return null;
	}

}
