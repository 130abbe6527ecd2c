/*
 * Handles camera RAW requests by routing derivative work through the JPEG preview embedded in DNG
 * and NEF files. handleMedia scans the tasks, extracts the preview, may read general info and copy
 * metadata with ExifTool, and may add a temporary EXIF task before calling the base handler,
 * during which preprocessFacilityTasks moves tasks into jpegPreviewTasks. Those moved tasks are
 * then adjusted for EXIF orientation, run against the preview through a handler chosen for that
 * file, and merged into the results. The fields carry this state between the two methods; a DNG
 * derivative switches the preview route off.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.mediaprocessor.MediaProcessingFacility.Result;
import dalveza.portfolio.mediaprocessor.MediaProcessingFacility.Task;
import dalveza.portfolio.mediaprocessor.MediaProcessingFacility.TaskType;
import dalveza.portfolio.server.mediaprocessorclient.GeneralInfo;
import dalveza.portfolio.server.mediaprocessorclient.HttpConstants.Property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * If this media file has an embedded JPEG preview then we will use the extracted JPEG
 * for media processing from here onwards.
 */
class CameraRawMediaHandler extends DefaultMediaHandler {

    public CameraRawMediaHandler(ServiceProfile profile) {
        super(profile);
    }

    /**
    * For DNG and NEF files with derivative tasks the embedded JPEG preview is extracted and used for
    * derivatives; everything else is passed to the base class.
    * @param request the processing request
    * @return Map of processing tasks and their results
    * @throws Exception
    */
   @Override
   public Map<String, Result> handleMedia(MediaProcessorRequest request) throws Exception {
       Map<String, Task> tasks = request.getTasks();

       boolean hasDerivativeTask = false;
       boolean saveMetadata = false;
       String exifComponentName = null;
       String generalInfoTaskName = null;
       // One pass records whether any derivative exists, ORs all saveMetadata flags together, and
       // keeps the last general-info and EXIF-extraction task names seen; any derivative whose
       // format is DNG in any letter case disables the preview route.
       for(Entry<String, Task> entry : tasks.entrySet()) {
           Task task =  entry.getValue();
           if(task.type == TaskType.derivative){
               hasDerivativeTask = true;
               saveMetadata = saveMetadata || task.saveMetadata;
               if(task.format.compareToIgnoreCase("DNG") == 0) {
                   convertToDNG = true;
               }
           } else if(task.type == TaskType.generalInfo) {
               generalInfoTaskName = entry.getKey();
           } else if(isExtractExifTask(task)){
               exifComponentName = entry.getKey();
           }
       }

       String extension = Utilities.getExtension(request.getMediaFile());

       // The preview route needs a derivative, no DNG conversion and a dng or nef extension; if
       // extraction returns null, every following step is skipped and preprocessFacilityTasks
       // leaves the tasks alone.
       if(hasDerivativeTask && false == convertToDNG &&
          ("dng".equals(extension) || "nef".equals(extension))) {
           // Only DNG and NEF use the embedded preview
           jpegPreviewResult = ExifToolFacility.getEmbeddedCameraRawPreview(request.getMediaFile(),request.getWorkFolder());

           if(null != jpegPreviewResult && null != generalInfoTaskName) {
               // Once general info is read from the RAW here, preprocessFacilityTasks no longer
               // moves the general-info task to the preview.
               generalInfo = ExifToolFacility.getGeneralInfo(request.getWorkFolder(), request.getMediaFile().getAbsolutePath());
           }

           if(null != jpegPreviewResult && saveMetadata) {
               // Metadata is copied from the RAW onto the preview so derivatives made from the
               // preview can carry it.
               Utilities.copyMetadataExifTool(request.getMediaFile().getAbsolutePath(), jpegPreviewResult.getFile().getAbsolutePath());
           }

           // Orientation is later read from an EXIF task's result, so one is added when the caller
           // did not request it; its result is removed before returning.
           if(null != jpegPreviewResult && null == exifComponentName) {
               tasks.put(kAddedExifComponentName,
                         createExtractExifTask());
               exifComponentName = kAddedExifComponentName; // so we know what to remove at end
           }
       }

       Map<String, Result> results = super.handleMedia(request);

       if(false == convertToDNG && this.jpegPreviewTasks != null && false == jpegPreviewTasks.isEmpty()) {
           // The last argument is 1, the EXIF orientation meaning no rotation.
           int orientation = getOrientationFromExifTag(results, exifComponentName, 1);

           for(String name : this.jpegPreviewTasks.keySet()) {
               Task task = this.jpegPreviewTasks.get(name);
               if(task.type == TaskType.derivative) {
                   task.orientation = orientation;
                   // EXIF orientations 5 to 8 transpose the image, so the bounds swap: a task
                   // asking for 1600 by 1200 is given 1200 by 1600 for the unrotated preview.
                   if(task.orientation >= 5) {
                       double tmp = task.maxDimensionX;
                       task.maxDimensionX = task.maxDimensionY;
                       task.maxDimensionY = tmp;
                   }
               }
           }

           // The moved tasks run as a new request on the preview file, sharing the original work
           // folder.
           MediaHandler jpegHandler = MediaHandler.getInstanceForFile(this.jpegPreviewResult.getFile());

           MediaProcessorRequest jpegRequest = new MediaProcessorRequest();
           jpegRequest.addProperty(Property.mediaFile, this.jpegPreviewResult.getFile());
           jpegRequest.addTasks(this.jpegPreviewTasks);
           jpegRequest.addProperty(Property.workFolder, request.getWorkFolder());

           Map<String, Result> jpegResults = jpegHandler.handleMedia(jpegRequest);
           if(null != generalInfoTaskName) {
               Result giResult = jpegResults.get(generalInfoTaskName);
               // A general-info result computed from the preview replaces the stored info;
               // otherwise the info read from the RAW earlier is reported under the caller's task
               // name.
               if(null != giResult) {
                   this.generalInfo = new GeneralInfo();
                   this.generalInfo.fromXml(giResult.getText());
               }
               else {// add general info to results
                   giResult = new Result();
                   results.put(generalInfoTaskName, giResult);
               }

               // swap the width and height if 5 <= orientation <= 8
               if(orientation >= 5 && orientation <= 8) {
                   int tmp = this.generalInfo.width;
                   this.generalInfo.width = this.generalInfo.height;
                   this.generalInfo.height = tmp;
               }

               giResult.setText(this.generalInfo.toXml());
           }
           // Preview results overwrite any same-named entries left by the base handler.
           results.putAll(jpegResults);
       }

       // Drops the EXIF task added above; when the caller supplied its own EXIF task this key is
       // absent and nothing is removed.
       results.remove(kAddedExifComponentName);

       return results;
   }

   @Override
   protected void preprocessFacilityTasks(MediaProcessingFacility facility,
                                           Map<String, Task> tasks) {
       // Acts only on the preview route. Names are collected first and removed afterwards because
       // removing entries while iterating the key set would break the iteration.
       if(false == convertToDNG && null != this.jpegPreviewResult) {
           List<String> namesToRemove = new ArrayList<String>();
           for(String name : tasks.keySet()) {
               Task task = tasks.get(name);
               // General info moves with the derivatives only when ExifTool supplied none, so it
               // is then measured from the preview.
               if((null == this.generalInfo && task.type == TaskType.generalInfo) ||
                  task.type == TaskType.derivative) {
                   namesToRemove.add(name);
                   this.jpegPreviewTasks.put(name, task);
               }
           }

           for(String name : namesToRemove) {
               tasks.remove(name);
           }
       }
   }

   /**
    * Tasks taken out of the base handler's facility run, to be run again against the preview file.
    */
   private Map<String, Task> jpegPreviewTasks = new HashMap<String, Task>();
   private Result jpegPreviewResult = null;
   private GeneralInfo generalInfo = null;
   private Boolean convertToDNG = false;
}
