package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.mediaprocessor.MediaProcessingFacility.MetadataType;
import dalveza.portfolio.mediaprocessor.MediaProcessingFacility.Result;
import dalveza.portfolio.mediaprocessor.MediaProcessingFacility.Task;
import dalveza.portfolio.mediaprocessor.MediaProcessingFacility.TaskType;
import dalveza.portfolio.server.mediaprocessorclient.GeneralInfo;
import dalveza.portfolio.server.mediaprocessorclient.HttpConstants;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * each asset type has a handler that takes a request and processes it
 * possibly multiple assets are generated
 * The assets are returned to the caller rather than written to disk
 */
class DefaultMediaHandler extends MediaHandler {
	
    /**
     * Request property holding the source File; handleMedia casts it to File without a type check.
     */
    public static final String kProperty_mediaFile = HttpConstants.Property.mediaFile.toString();
    /**
     * Task name used when handleMedia inserts its own exif extraction task. A request task already
     * under this name would be replaced.
     */
    public static final String kAddedExifComponentName = "surreptitiously_added_exif_task";
    
    public DefaultMediaHandler(ServiceProfile profile)
    {
    	this.profile = profile;
    }
    
    /**
     * Groups the request's tasks by facility and runs each facility in the order of facilities.
     * All results are then merged by task name. A facility with no tasks here is skipped.
     */
    public java.util.Map<String, Result> handleMedia(MediaProcessorRequest request) throws Exception
    {
        File file = (File) request.getProperty(kProperty_mediaFile);

        MediaProcessingFacility.checkProcessParameters(request);
        
        if (!file.exists())
        {
            throw new Exception("file " + file.getAbsolutePath() + " doesn't exist");
        }

        java.util.Map< String, Result > result = new HashMap<String, Result>();
        
        // find facilities and submit corresponding subrequest
        java.util.Map< MediaProcessingFacility, java.util.Map<String, Task>> tasksByFacility = new HashMap<MediaProcessingFacility, java.util.Map<String, Task>>();
        java.util.Map< String, Task> tasks = request.getTasks();
        String exifComponentName = getExifComponentName(request);
        // An exif extraction task is added only when the request has none and its first derivative
        // task is not intermediate, so orientation can be read for the derivatives. It goes into
        // the map returned by getTasks() and is grouped like any other task.
        if( StringUtils.isBlank(exifComponentName) && hasDerivativeTask(request))
        {
        	tasks.put( kAddedExifComponentName, createExtractExifTask());
            exifComponentName = kAddedExifComponentName;
        }
                
        for (String name : tasks.keySet())
        {
            Task task = tasks.get(name);
            MediaProcessingFacility facility = null;
            if (profile != null)
            {
                facility = profile.facilityForTask(task);
            }
            // Tasks with no profile or no matching facility are grouped under NullFacility.
            if (null == facility)
            {
                facility = NullFacility.instance();
            }
            
            java.util.Map<String, Task> facilityTasks = tasksByFacility.get(facility);
            
            if (null == facilityTasks)
            {
                facilityTasks = new HashMap<String, Task>();
                tasksByFacility.put(facility, facilityTasks);
            }
            
            facilityTasks.put(name, task);
        }
        File workFolder = request.getWorkFolder();
        int exifOrientation = 0;     

        for (MediaProcessingFacility facility : facilities)
        {
            java.util.Map<String, Task> facilityTasks = tasksByFacility.get(facility);
            if (null != facilityTasks)
            {
            	/*		
            	 * 	Get the orientation tag from the exif component even if the exif component requires less sophisticated 
            	 * technology and will be processed before the facility that actually calculates the derivatives		
            	 */
            	if( 0 == exifOrientation )   
            	{
            		// Orientation is read once, before the first facility after the exif task's
            		// results are in. Facilities run before or together with the exif task get no
            		// orientation.
            		if( null != exifComponentName )
            		{
            			// Passing the current value as the default keeps 0 while the exif result
            			// or its orientation entry is missing.
            			exifOrientation = getOrientationFromExifTag( result, exifComponentName, exifOrientation );
                		
            		}
            	}

            	// Hooks may change facilityTasks. If they empty it, the facility is not called and
            	// postprocess gets null results.
            	preprocessFacilityTasks( facility, facilityTasks );
            	
                java.util.Map<String, MediaProcessingFacility.Result> facilityResults = null;
                
                if( ! facilityTasks.isEmpty())
                {
	                MediaProcessorRequest facilityRequest = createSubRequest(request, file, facilityTasks, workFolder);
	                facilityRequest.description = facility.facilityId();
	                // 1 is the identity in addOrientation, so only 2-8 change task orientations; 0
	                // means not yet known.
	                if( 1 < exifOrientation ){
	                	facilityRequest = setOrientation( facilityRequest, exifOrientation );
	                }
	                // Alpha removal is decided from results gathered so far, so it can only be
	                // true once the exif facility has run.
	                facilityRequest = setShouldRemoveAlpha( facilityRequest, exifComponentName, result );            		
            		try {
    	                facilityResults = facility.process(facilityRequest);
    	            }
    	            finally
    	            {
    	                // Runs even when process throws, so the request's subrequest state is
    	                // unwound on both paths.
    	                request.popSubrequest();
    	            }
                }
                postprocessFacilityTasks( facility, facilityTasks, facilityResults );
                if( null != facilityResults )
                {
                	// putAll lets a later facility's result replace an earlier one under the same
                	// task name.
                	result.putAll(facilityResults);	                	
                }
            }
        }
        // The orientation is reported in the exif tag but the results from the derivative task are
        // correctly oriented, so the generalInfo dimensions are swapped to match
		if( exifOrientation >= 5 && exifOrientation <= 8 ){
			// Values 5-8 are the EXIF orientations that turn the image by 90 degrees; 1-4 keep
			// width and height. The result is rewritten in place.
			Result giResult = getResultOfType(request, TaskType.generalInfo, result);
	        if (null != giResult)
	        {
	            GeneralInfo generalInfo = new GeneralInfo();
	            generalInfo.fromXml(giResult.getText());
	            int tmp = generalInfo.width;
	            generalInfo.width = generalInfo.height;
	            generalInfo.height = tmp;
	            giResult.setText( generalInfo.toXml());
	        }
        }     
        
        return result;
    }
    /**
     * 
     * @param request
     * @return	true if the first derivative task found is not an intermediate derivative
     */
    private static boolean hasDerivativeTask(MediaProcessorRequest request)
    {
    	// Only the first derivative task in iteration order decides; no derivative task gives
    	// false.
    	boolean result		= false;
        for (Map.Entry<String, Task> entry : request.getTasks().entrySet())
        {
        	Task task = entry.getValue();
			if( task.type == TaskType.derivative){
				result = !task.intermediateDerivative;
				break;
			}
        }   

        return result;
    }
	/**
	 * Sets shouldRemoveAlpha on every generalInfo and derivative task of the subrequest, false
	 * included, so an earlier value is always overwritten.
	 */
	private MediaProcessorRequest setShouldRemoveAlpha(
			MediaProcessorRequest request, String exifComponentName,
			java.util.Map<String, Result> result) {
    	Boolean		shouldRemoveAlpha	= false;
    	Result      r             		= null;
    	
        if (null != exifComponentName)
        {
            r = result.get(exifComponentName);
        }
        if (null != r)
        {
        	Result expandedResult = r.results().get("tid-338");
        	if(expandedResult != null)
        	{
        		// matches() must fit the whole text, so the value has to begin with "Unknown (0"
        		// or "Unspecified".
        		shouldRemoveAlpha = expandedResult.getText().matches("Unknown \\(0.*|Unspecified.*");
        	}
        }  

        java.util.Map<String, Task> tasks = request.getTasks();
		if( null != tasks )
		{
	        for (String name : tasks.keySet())
	        {
	            Task task = tasks.get(name);
	            if( task.type == TaskType.generalInfo ||
	            	task.type == TaskType.derivative )
	            {
	            	task.shouldRemoveAlpha = shouldRemoveAlpha;
	            }
	        }
		}
		
		return request;
	}
    
    protected void preprocessFacilityTasks( MediaProcessingFacility facility, java.util.Map<String, Task> facilityTasks )
    {
    	// meant to be overriden if change to task list required
    }
    protected void postprocessFacilityTasks( MediaProcessingFacility facility, java.util.Map<String, Task> facilityTasks, java.util.Map<String, Result> facilityResults )
    {
    	// meant to be overriden if additional steps needed after calling facility
    }
    
    /**
     * Return the result returned by a particular facility
     * 
     * @param request: the media request
     * @param type: the type of result of interest
     * @param resultMap: the results of the media handling
     * @return the result of the specified type
     */
    protected static Result getResultOfType(MediaProcessorRequest request, TaskType type, java.util.Map<String, Result> resultMap) 
    {
        // Null when no task of the type exists or that task produced no result.
        String taskName   = getTaskNameForType(request.getTasks(), type, null);
        Result result     = null;
        if (null != taskName)
        {
            result = resultMap.get(taskName);
        }

        return result;
    }
    protected static boolean isExtractExifTask( Task task )
    {
    	// Tasks with embed set do not count; createExtractExifTask builds exactly the shape
    	// accepted here.
    	return ((task.type == TaskType.metadata) && (task.metadataType == MetadataType.exif) && ! task.embed );
    }
    private String getExifComponentName(MediaProcessorRequest request)
    {
        String result = null;

        // First extraction task in iteration order wins; null when there is none.
        for (Map.Entry<String, Task> entry : request.getTasks().entrySet())
        {
        	Task task = entry.getValue();
			if( isExtractExifTask(task)){
				result = entry.getKey();
		        break;
			}
        } 

        return result;
    }
    /**
     * this method modifies the values in the request!
     * 
     */
    private MediaProcessorRequest setOrientation(MediaProcessorRequest request, int orientation) 
    {
        java.util.Map<String, Task> tasks = request.getTasks();
		
		if( null != tasks )
		{
	        for (String name : tasks.keySet())
	        {
	            Task task = tasks.get(name);
	            if( task.type == TaskType.generalInfo ||
	            	task.type == TaskType.derivative )
	            {
	            	// Composes the exif orientation (base) with the task's own orientation
	            	// (addend), e.g. 6 with 6 gives 3.
	            	task.orientation = addOrientation(orientation,task.orientation);
	            }
	        }
		}

		return request;
	}
    static protected Task createExtractExifTask()
    {
    	Task result = new Task();
    	result.type = TaskType.metadata;
    	result.metadataType = MetadataType.exif;
    	result.embed = false;
    	
    	return result;
    }
	/**
	 * Zero-based composition of the eight orientations: row 0 and column 0 are the identity. Order
	 * matters: [4][5] is 3 but [5][4] is 1.
	 */
	static private int[][] orientationAdditionTable = { 
		{0,1,2,3,4,5,6,7},
		{1,0,3,2,5,4,7,6},
		{2,3,0,1,6,7,4,5},
		{3,2,1,0,7,6,5,4},
		{4,7,6,5,0,3,2,1},
		{5,6,7,4,1,2,3,0},
		{6,5,4,7,2,1,0,3},
		{7,4,5,6,3,0,1,2}
	};

	ServiceProfile profile;
	
	/**
	 * standard exif orientation uses values 1-8
	 * Table is zero-based so adjust inputs and outputs to be zero-based
	 * @param base	current orientation
	 * @param addend	orientation to add to the base
	 * @return
	 */
	private int addOrientation(int base, int addend) 
	{
		// An out-of-range base counts as 1 and an out-of-range addend leaves the base, e.g. (0, 0)
		// gives 1 and (6, 9) gives 6.
		int result  = 1;
		
		if( base >= 1 && base <= 8 )
		{
			result = base;
		}
		if( addend >= 1 && addend <= 8 )
		{
			// zero based
			result = orientationAdditionTable[result-1][addend-1] +1;
		}
		
		return result;
	}
	
	protected int getOrientationFromExifTag( java.util.Map<String, Result> mediaProcessingResult, String exifComponentName, int defaultOrientation)
	{
    	Result      r            = null;
    	int			orientation  = defaultOrientation;
    	
        if (null != exifComponentName)
        {
            r = mediaProcessingResult.get(exifComponentName);
        }
        if (null != r)
        {
        	Result expandedResult = r.results().get("tid-274");
        	if(expandedResult != null)
        	{
        		// parseInt throws NumberFormatException on non-numeric tag text, which ends
        		// handleMedia.
        		orientation = Integer.parseInt( expandedResult.getText());
        	}
        }    
    	
	    return orientation;
	 }
}
