/*
 * Satisfies a request without any processing: after the usual parameter check, every task name
 * maps to an empty text result, so the map holds one entry per task.
 */
package dalveza.portfolio.mediaprocessor;

import java.util.HashMap;
import java.util.Map;

class NullFacility extends MediaProcessingFacility{

	private NullFacility(){
	}

	private static NullFacility instance = new NullFacility();
	public static NullFacility instance(){
		return instance;
	}
	

	public static String NULL_FACILITY_ID = "NULL_FACILITY_ID";
	public String facilityId(){
		return NULL_FACILITY_ID;
	}

	public Map<String,Result> process(MediaProcessorRequest request) throws Exception{
		
		checkProcessParameters(request);

		Map<String,Task> tasks = request.getTasks();
		Map<String,Result> result = new HashMap<String,Result>();
		
		// put in empty results for every task
		for (String name : tasks.keySet()){
			result.put(name, new Result(""));
		}		

		return result;
	}

}
