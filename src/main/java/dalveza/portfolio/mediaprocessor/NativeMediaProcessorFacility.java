/*
 * Turns a media request into one native processing call and maps what comes back to per-task
 * results. Each task is serialised to JSON and flagged for GeoMedia handling when it is a
 * derivative of a file with a geo sidecar. The whole array then goes to the native
 * getMediaArtifacts call with the media file and work folder paths. Components returned with a
 * path become file results, optionally carrying the original's metadata. Components without one
 * become text results, and a Grayscale colorspace in general info is rechecked through ExifTool.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.server.mediaprocessorclient.GeneralInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeMediaProcessorFacility extends MediaProcessingFacility{

	private static final Logger log = LoggerFactory.getLogger(NativeMediaProcessorFacility.class);

	private static NativeMediaProcessorFacility instance = new NativeMediaProcessorFacility();

	private NativeMediaProcessorFacility() {
	}

	public static NativeMediaProcessorFacility instance() {
		return instance;
	}

	public static String NATIVE_MEDIA_PROCESSOR_FACILITY_ID="NATIVE_MEDIA_PROCESSOR";
	
	public String facilityId() {
		return NATIVE_MEDIA_PROCESSOR_FACILITY_ID;
	}

	public Map<String,Result> process(MediaProcessorRequest request) throws Exception {
		checkProcessParameters(request);
		
		File file = request.getMediaFile();
		File workFolder = request.getWorkFolder();
		Map<String,Task> tasks = request.getTasks();
		
		Map<String,Result> result = new HashMap<String, Result>();
		
		try {
			JSONArray jsonTasks =new JSONArray();
			for (String name : tasks.keySet()) {
				Task t = tasks.get(name);
				
				//TODO properly determine how to handle GeoMedia files
				//right now just say that all images with GeoMedia sidecars are
				//to be considered GeoMedia tasks
				t.useGeoMediaProcessor = t.type == TaskType.derivative && GeoMediaProcessorFacility.RasterFacility.hasGeoSidecar(file);
				
				jsonTasks.put(taskToJson(name, t));
			}
			
			// The native call returns one object whose components array holds an entry per
			// artifact; if that array is missing, getJSONArray throws, and the outer catch logs
			// and rethrows it.
			JSONObject jsonResult = NativeMediaProcessor.getMediaArtifacts(file.getAbsolutePath(), workFolder.getAbsolutePath(), jsonTasks);
			JSONArray jsonComponents = jsonResult.getJSONArray("components");
			for (int i = 0 ; i < jsonComponents.length(); i++) {
				JSONObject comp = jsonComponents.getJSONObject(i);
				String componentName = comp.getString("name");
				String path = comp.optString("path", null);
				Result r = null;
				// Components are matched back to tasks by name; a component with no matching task
				// still gets a result but skips the metadata and colorspace handling.
				Task t = tasks.get(componentName);
				
				if (path != null) {
					
					if (t != null && t.saveMetadata) {
						// The derivative's own profile description is read before the original's
						// metadata is copied over it, then written back as the XMP ICC profile
						// name when it is not empty.
						String derivativeProfile = Utilities.readMetadataExifTool(path, "ProfileDescription");
						Utilities.copyMetadataExifTool(file.getAbsolutePath(), path);
						if (!derivativeProfile.isEmpty()) Utilities.updateMetadataExifTool(path, "xmp:ICCProfileName", derivativeProfile);						
					}
					r = new Result(new File(path));
				}
				else {
					String textResults = comp.optString("text");
					
					if (t != null && TaskType.generalInfo == t.type){
						
						GeneralInfo gi = new GeneralInfo();
						gi.fromXml(textResults);
						// Only a Grayscale reading is second-guessed; if ExifTool fails, the error
						// is logged and the native colorspace is kept.
						if (gi.colorspace.equals("Grayscale")){
							try {
								GeneralInfo exifResults = ExifToolFacility.getGeneralInfo(workFolder, file.getAbsolutePath());
								
								gi.colorspace=exifResults.colorspace;
								textResults=gi.toXml();
							}
							catch (Exception e){
									log.error("unable to read colorspace using ExifTool for file: " + file.getAbsolutePath(), e);
							}
						}
					}
					
					r = new Result(textResults);
				}
				result.put(componentName, r);
			}
		} catch (Exception e){
			log.error("unexpected exception", e);
			throw e;
		}
		
		return result;

	}
}
