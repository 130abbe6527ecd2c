/*
 * Converts camera RAW files to TIFF by running a bundled dcraw-family executable (dcraw_emu while
 * USE_LIBRAW is set, dcraw otherwise) and passes the TIFF to the shared raster workflow. process
 * copies the RAW to a uniquely named file in the work folder, decides whether a TIFF is needed and
 * whether half-size decoding suffices, converts, optionally copies metadata, and returns only
 * derivative and general-info results. The static helpers build command lines, launch the tool
 * with its output redirected, and parse the size report used to correct general info after a
 * half-size decode. One shared instance is exposed through instance().
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.server.mediaprocessorclient.GeneralInfo;
import dalveza.portfolio.util.ProcessUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DCRawFacility extends MediaProcessingFacility {
    private static final Logger log = LoggerFactory.getLogger(DCRawFacility.class);

    public static void main(String[] args) throws Exception{
        DCRawFacility.convertRAWToTIFF("/Users/Shared/Portfolio/cat Files/def/DSC_0005.NEF",
                                       "/Users/example/t.tiff",
                                       false);
    }

    private DCRawFacility() {

    }

    /**
     * Built when the class loads; the constructor is private, so this is the only instance.
     */
    private static DCRawFacility instance = new DCRawFacility();
    public static DCRawFacility instance() {
        return instance;
    }

    public static String DCRAW_FACILITY_ID = "DCRAW_FACILITY";

    @Override
    public String facilityId() {
        return DCRAW_FACILITY_ID;
    }

    @Override
    public Map<String, MediaProcessingFacility.Result> process(MediaProcessorRequest request) throws Exception {
        checkProcessParameters(request);

        File workFolder = request.getWorkFolder();
        File file = request.getMediaFile();
        Map<String, MediaProcessingFacility.Task> originalTasks = request.getTasks();

        // The copy gets a random name inside the work folder, so a TIFF written beside it lands
        // there too and two requests for the same file do not collide.
        String tempPath = workFolder.getAbsolutePath() + File.separator + UUID.randomUUID().toString() + "." +
                          getExtension(file.getAbsolutePath());
        File tempFile = new File(tempPath);
        FileUtils.copyFile(file, tempFile);

        boolean saveMetadata = false;
        boolean useHalfSize = false;
        // A negative value means no dimension is known; zero still makes a workfile but never half
        // size.
        int maxDerivativeSize = Utilities.getMaximumDimension(originalTasks);

        // A workfile is needed when a maximum dimension is known or general info is requested
        boolean createWorkfile = maxDerivativeSize >= 0;

        Map<String, Task> tasks = new HashMap<String, Task>();
        for(String name : originalTasks.keySet()) {
            Task task = originalTasks.get(name);
            // The loop fills tasks with new Task objects built from the originals, and the
            // orientation changes below are made on those.
            tasks.put(name, new Task(task));
            if(task.type == TaskType.derivative) {
                if(task.saveMetadata) {
                    saveMetadata = true;
                }
            } else if(task.type == TaskType.generalInfo) {
                createWorkfile = true;
            }
        }

        // Half size is chosen only for a known maximum from 1 to 1024; e.g. 800 qualifies, while 0
        // or 2048 does not.
        if(createWorkfile && maxDerivativeSize > 0 && maxDerivativeSize <= 1024) {
            useHalfSize = true;
        }

        int[] widthAndHeight = null;

        Map<String, Result> result = new HashMap<String, Result>();

        try {
            if(useHalfSize) {
                    // A half-size TIFF reports reduced dimensions, so the size from dcraw's report
                    // is read first and later written into general info.
                    widthAndHeight = getOutputSize(tempFile.getAbsolutePath());
            }

            if(createWorkfile) {
                // With USE_LIBRAW the tool's standard output is discarded, so the TIFF is looked
                // for at the input path plus .tiff; otherwise standard output is redirected into a
                // new random name in the work folder.
                File tiffFile = USE_LIBRAW ? new File(tempFile.getAbsolutePath() + ".tiff") :
                                             new File(workFolder,
                                                               UUID.randomUUID().toString() + ".tif");
                DCRawFacility.convertRAWToTIFF(tempFile.getAbsolutePath(), tiffFile.getAbsolutePath(), useHalfSize);
                // The exit code from the conversion is not consulted; the presence of the TIFF is
                // the only success test.
                if(!tiffFile.exists()) {
                    log.error("DCRawFacility.process failed to generate TIFF");
                    throw new Exception("DCRawFacility.process failed to generate TIFF from " + file.getAbsolutePath());
                }

                if(saveMetadata) {
                    // Metadata is copied from the original RAW path, not the temporary copy, when
                    // any derivative set saveMetadata.
                    Utilities.copyMetadataExifTool(file.getAbsolutePath(), tiffFile.getAbsolutePath());
                }

                for(Entry<String, Task> entry : tasks.entrySet()) {
                    Task task =  entry.getValue();
                    if(task.type == TaskType.generalInfo || task.type == TaskType.derivative) {
                        task.orientation = 1;
                    }
                }

                Map<String, Result> tiffResults = Utilities.getResultsForRasterWorkfile(request, tiffFile, tasks, true, null);

                for(String name : tiffResults.keySet()) {
                    Result r = tiffResults.get(name);
                    Task t = tasks.get(name);
                    // Only derivative and general-info results are returned; results of other task
                    // types are dropped, and when no workfile is made the map stays empty.
                    if(t.type == TaskType.derivative) {
                        result.put(name, r);
                    }
                    else if(t.type == TaskType.generalInfo) {
                        // After a half-size decode the TIFF's own width and height are replaced by
                        // the values parsed by getOutputSize.
                        if(null != widthAndHeight) {
                            GeneralInfo info = new GeneralInfo();
                            info.fromXml(r.getText());
                            info.width = widthAndHeight[0];
                            info.height = widthAndHeight[1];
                            r.setText(info.toXml());
                        }

                        result.put(name, r);
                    }
                }
            }
        }
        catch (Exception ex) {
            // The exception is logged and rethrown unchanged, so callers still see the original
            // failure.
            log.error("unexpected error in dcraw processing", ex);
            throw ex;
        }

        return result;
    }

    /**
     * Chooses both the executable and the output handling: true runs dcraw_emu with its standard
     * output discarded, false runs dcraw with the embedded profile and TIFF on standard output.
     */
    private static boolean USE_LIBRAW = true;

    /**
     * Convert a camera RAW file to a TIFF file using dcraw.
     * @param rawFile the RAW input file
     * @param tiffFile the TIFF output file
     * @param bUseHalfSizeOption produce a half-size image
     */
    public static long convertRAWToTIFF(String rawFile, String tiffFile, boolean bUseHalfSizeOption)
           throws Exception {
        // Options are added in order, and invokeDcRawAndWriteOutputToFile appends the input path
        // last. mef and dng files get whole-image white balance averaging, tif paths get neither
        // -a nor -w, and every other file uses the camera white balance.
        List<String> command = new ArrayList<String>();
        command.add(getDCRawPath());
        if(isMEF(rawFile) || isDngImage(rawFile)) {
            command.add("-a"); //average the whole image for white balance
        } else if(false == isCanonEOS1DS(rawFile)) {// just use camera white balance
            command.add("-w");
        }

        if(!USE_LIBRAW) {
            command.add("-p"); //use embedded color profile.
            command.add("embed");
        }

        // Brightness 1.72 and interpolation quality 0 are fixed for every file.
        command.add("-b");
        command.add("1.72000000");
        command.add("-q");
        command.add("0"); // bilinear interpolation

        command.add("-W"); //Don't automatically brighten the image.

        // raf files are never decoded at half size, even when it is requested.
        if(bUseHalfSizeOption && !isRAF(rawFile)) {
            command.add("-h"); //Produce a half-size color image.
        }

        command.add("-T"); //ouput a TIFF file

        if(!USE_LIBRAW) {
            command.add("-c"); //output to std out
        }

        // Returns the process exit code, widened to long.
        return invokeDcRawAndWriteOutputToFile(rawFile, tiffFile, command);
    }

    /**
     * Returns {0, 0} when no size line can be found. For the line Output size: 6000 x 4000, the
     * trimmed text is 6000 x 4000: the first space gives width 6000, and the next space, after the
     * x, marks where height 4000 starts. A non-numeric token throws NumberFormatException.
     */
    public static int[] getOutputSize(String rawFile) throws Exception {
    	int[] result = new int[2];
    	result[0] = 0;
    	result[1] = 0;

    	List<String> command = new ArrayList<String>();
        command.add(getDCRawPath());
        command.add("-i");
        command.add("-v");

        ByteArrayOutputStream baos = invokeDcRawAndReadOutputIntoMemory(command, rawFile);
        String output = baos.toString("UTF-8");

        if(null != output) {
        	final String kOutputSizeToken = "Output size:";
	        int pos = output.indexOf(kOutputSizeToken);
	        if(pos >= 0) {
	        	// The size line must end in a newline; otherwise both values stay zero.
	        	int pos2 = output.indexOf('\n', pos + kOutputSizeToken.length());
	        	if(pos2 > 0) {
	        		output = output.substring(pos + kOutputSizeToken.length(), pos2).trim();
	        		pos2 = output.indexOf(' ');
	        		if(pos2 > 0) {
	        			result[0] = Integer.parseInt(output.substring(0, pos2));
	        			pos = pos2 + 1;
	        			pos2 = output.indexOf(' ', pos);
	        			if(pos2 > 0) {
	        				result[1] = Integer.parseInt(output.substring(pos2+1).trim());
	        			}
	        		}
	        	}
	        }
        }

        return result;
    }

    /**
     * Extract the embedded thumbnail of a RAW file using dcraw.
     * @param dngFile the RAW input file
     * @param jpgFile the output file
     */
    public static void extractEmbeddedJPG(String dngFile, String jpgFile) throws Exception {
        // With -c the result goes to standard output, which invokeDcRawAndWriteOutputToFile
        // redirects into jpgFile whatever USE_LIBRAW is set to.
        List<String> command = new ArrayList<String>();
        command.add(getDCRawPath());
        command.add("-e"); // extract embedded thumb
        command.add("-c"); // output to std out
        command.add("-T"); // write TIFF output
        invokeDcRawAndWriteOutputToFile(dngFile, jpgFile, command);
    }

    private static ByteArrayOutputStream invokeDcRawAndReadOutputIntoMemory(List<String> command,
                                                                            String inputFile) throws Exception {
        // Appends the input path to the caller's list and runs it with the default
        // media-processing timeout.
        command.add(inputFile);
        return ProcessUtilities.invokeProcessAndReadOutputIntoMemory(command, Utilities.DEFAULT_MEDIA_PROCESSING_TIMEOUT);
    }

    private static int invokeDcRawAndWriteOutputToFile(String inputFile, String outputFile,
                                                       List<String> command)
            throws Exception {
        // The input path is appended to the caller's list itself, so each command list serves a
        // single invocation.
        command.add(inputFile);
        ProcessBuilder builder = new ProcessBuilder();
        // a command that writes its result to stdout ("-c") has it go to the output file; any other output is not needed
        if(!USE_LIBRAW || command.contains("-c")) {
            builder.redirectOutput(new File(outputFile));
        } else {
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        }
        // Error output is discarded as well, so a failure shows only as an exit code or a missing
        // output file.
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        builder.command(command);
        Process process = builder.start();
        // Closing standard input at once keeps the tool from waiting for input; waitFor then
        // blocks until it exits, with no timeout here.
        process.getOutputStream().close();
        return process.waitFor();
    }

    private static String getDCRawFilename() {
        String baseName = USE_LIBRAW ? "dcraw_emu" : "dcraw";

        return SystemUtils.IS_OS_WINDOWS ? baseName + ".exe" : baseName;
    }

    /**
     * The executable lives under the server home in applications/media-engine/Bin/dcraw, with .exe
     * appended on Windows.
     */
    private static String getDCRawPath() {
        return Utilities.getServerHome().getAbsolutePath()
               + File.separator + "applications"
               + File.separator + "media-engine"
               + File.separator + "Bin"
               + File.separator + "dcraw" + File.separator
               + getDCRawFilename();
    }

    /**
     * Each check delegates to isExtension with one lowercase extension; isCanonEOS1DS matches tif
     * paths.
     */
    static boolean isCanonEOS1DS(String path)  {
        return isExtension(path, "tif");
    }

    static boolean isX3F(String path) {
        return isExtension(path, "x3f");
    }

    static boolean isFFF(String path) {
        return isExtension(path, "fff");
    }

    static boolean isMEF(String path) {
        return isExtension(path, "mef");
    }

    static boolean isRAF(String path) {
        return isExtension(path, "raf");
    }

    static boolean isDngImage(String path) {
        return isExtension(path, "dng");
    }
}
