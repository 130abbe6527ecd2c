package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.mediaprocessor.MediaProcessingFacility.Result;
import dalveza.portfolio.mediaprocessor.MediaProcessingFacility.Task;
import dalveza.portfolio.mediaprocessor.MediaProcessingFacility.TaskType;
import dalveza.portfolio.server.mediaprocessorclient.GeneralInfo;

import java.util.Map;

/** a DefaultMediaHandler that uses tika facility to determine
 * the number of images in office documents
 */
class OfficeMediaHandler extends DefaultMediaHandler {

	public OfficeMediaHandler(){
		super(ServiceProfile.OfficeProfile);
	}
	
	/**
	 * After the base handling, the image count in the general info result is replaced with the one
	 * Tika reports. This happens only if Tika's info was parsed and the main task set held a
	 * general info task.
	 */
	public Map<String, Result> handleMedia(MediaProcessorRequest request) throws Exception {
		
		Map<String, Result> results = super.handleMedia(request);
		
		// fixup GeneralInfo task result with the number of images obtained by tika 
		if (tikaInfo != null && generalInfoTaskName != null){
			Result infoResult = results.get(generalInfoTaskName);
			GeneralInfo info = new GeneralInfo();
			info.fromXml(infoResult.getText());
			info.nimages = tikaInfo.nimages;
			infoResult.setText(info.toXml());
		}
		
		return results;
	}

	protected void preprocessFacilityTasks(	MediaProcessingFacility facility, Map<String, Task> tasks) {
	
		// The Tika facility gets an extra general info task of its own. Every other facility only
		// records the name of the caller's general info task; if there are several, the last one
		// found wins.
		if (facility.facilityId().equals(TikaFacility.TIKA_FACILITY_ID)){
		
			// add "special" task that asks for general info from Tika
			Task generalInfoTask = new Task();
			generalInfoTask.type = TaskType.generalInfo;
			tasks.put(kTikaInfoTaskName, generalInfoTask);
		}
		else {
			
			for (Map.Entry<String, Task> entry : tasks.entrySet()) {
				if (entry.getValue().type == TaskType.generalInfo) {
					generalInfoTaskName = entry.getKey();
				}
			}
		}
	}

	protected void postprocessFacilityTasks(MediaProcessingFacility facility, Map<String, Task> tasks,
		Map<String, Result> results) {
		
		if (facility.facilityId().equals(TikaFacility.TIKA_FACILITY_ID)){
			
			// Removed so the extra task never appears in the returned results. If parsing fails,
			// the error is logged and tikaInfo stays unset, so no fixup happens.
			Result r = results.remove(kTikaInfoTaskName);
			if (r != null) {
				GeneralInfo gi = new GeneralInfo();
				try {
					gi.fromXml(r.getText());
					tikaInfo = gi;
				}
				catch (Exception e){
					Utilities.getLogger().error("unable to parse general info from Tika facility", e);
				}
			}
		}
		
		return;
	}

	/**
	 * Must differ from every caller task name, or the put in preprocessFacilityTasks replaces the
	 * caller's task.
	 */
	private final String kTikaInfoTaskName = "generalInfo2";
	private GeneralInfo tikaInfo;
	private String generalInfoTaskName; // for main task set, the actual name
									    // of the GeneralInfo task name
}
