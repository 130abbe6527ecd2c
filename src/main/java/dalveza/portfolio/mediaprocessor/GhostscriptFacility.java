/*
 * Renders EPS and PostScript media with the Ghostscript executable and reports basic document
 * facts. process() first collects the request's derivative tasks and links the media file as
 * link.eps in the work folder. It then renders that file once to a JPEG, at a resolution sized
 * from the DSC bounding box, and passes the JPEG to Utilities.getResultsForRasterWorkfile for the
 * derivatives. getGeneralInfo() supplies size, colorspace and page count by scanning DSC comments
 * in the file's first and last 500 KiB. A second Ghostscript run with the txtwrite device extracts
 * document text, and both runs share one environment map on non-Windows systems.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.preferences.PortfolioPreferencesInitializer;
import dalveza.portfolio.server.mediaprocessorclient.GeneralInfo;
import dalveza.portfolio.server.mediaprocessorclient.HttpConstants;
import dalveza.portfolio.util.ProcessUtilities;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.SystemUtils;

public class GhostscriptFacility extends MediaProcessingFacility {

    private GhostscriptFacility() {
    }

    /**
     * The single shared instance, created eagerly when the class loads; the constructor is
     * private, so instance() is the only way to reach it.
     */
    private static GhostscriptFacility instance = new GhostscriptFacility();

    public static GhostscriptFacility instance() {
        return instance;
    }

    public static String GHOSTSCRIPT_FACILITY_ID = "GHOSTSCRIPT_FACILITY";

    @Override
    public String facilityId() {
        return GHOSTSCRIPT_FACILITY_ID;
    }

    /**
     * Returns the trimmed text after commentKey up to the next "%%" or the end of contents, or
     * null when the key is absent; only the first occurrence counts. With key "%%BoundingBox:" and
     * contents "%%BoundingBox: 0 0 612 792\n%%Pages: 1", the value is "0 0 612 792".
     */
    private static String getCommentValue(String contents, String commentKey) {
        int pos = contents.indexOf(commentKey);
        if (pos != -1) {
            int pos2 = contents.indexOf("%%", pos+commentKey.length());
            if (pos2 == -1) {
                pos2 = contents.length();
            }
            String value = contents.substring(pos+commentKey.length(), pos2);
            return value.trim();
        }
        return null;
    }

    // a comment's value; one that defers to the trailer with "(atend)" is read from there
    private static String getCommentValue(String beginning, String ending, String commentKey) {
        String value = getCommentValue(beginning, commentKey);
        if ("(atend)".equals(value)) {
            // The deferred value is searched in the trailer when it holds the key, otherwise in
            // the header; ending is null when the header already covers the whole file.
            String atEnd = ending != null && ending.contains(commentKey) ? ending : beginning;
            // Starting at the last occurrence skips the "(atend)" entry itself: header "%%Pages:
            // (atend)" with trailer "%%Pages: 3" yields "3". If the "(atend)" entry is the only
            // occurrence, the result stays "(atend)", which callers test for.
            value = getCommentValue(atEnd.substring(atEnd.lastIndexOf(commentKey)), commentKey);
        }
        return value;
    }

    /**
     * Replaces every byte at or below zero in the first len bytes with a space. Java bytes are
     * signed, so this covers NUL and every byte from 0x80 up, and the UTF-8 decode that follows
     * sees only 7-bit ASCII.
     */
    private static void ensureLowerAscii(byte[] bytes, int len) {
        for (int i=0; i<len; ++i) {
            if (bytes[i] <= 0) {
                bytes[i] = (byte)32;
            }
        }
    }

    /**
     * Builds a GeneralInfo from DSC comments without running Ghostscript. Width and height come
     * from %%BoundingBox, or from %ImageData when that holds two nonzero integers. Colorspace
     * comes from %%DocumentProcessColors, and nimages from %%Pages, defaulting to 1. boundingBox,
     * when not null, receives only the %%BoundingBox size. Fields with no matching comment keep
     * GeneralInfo's defaults, and workFolder is not read.
     */
    static private GeneralInfo getGeneralInfo(File file, File workFolder, Dimension boundingBox) throws Exception {
        GeneralInfo result = new GeneralInfo();
        long len = file.length();
        // An empty file yields null instead of an info object.
        if (len == 0) {
            return null;
        }

        String beginning = null, ending = null;

        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // One 500 KiB buffer serves both reads; the header is turned into a String before the
            // buffer is reused for the trailer.
            byte[] buffer = new byte[500*1024];
            int beginningLength = buffer.length;
            if (len < beginningLength) {
                beginningLength = (int)len;
            }
            int nBytes = in.read(buffer, 0, beginningLength);
            if (nBytes <= 0) {
                throw new Exception("unable to read from file "+file.getAbsolutePath());
            }
            ensureLowerAscii(buffer, nBytes);
            beginning = new String(buffer, 0, nBytes, "UTF-8");
            // Only files longer than the buffer get a trailer: their last 500 KiB, which overlaps
            // the header for files under 1000 KiB.
            if (beginningLength < len) {
                int endingLength = buffer.length;
                if (len < endingLength) {
                    endingLength = (int)len;
                }
                in.seek(len-endingLength);
                nBytes = in.read(buffer, 0, endingLength);
                if (nBytes > 0) {
                    ensureLowerAscii(buffer, nBytes);
                    ending = new String(buffer, 0, nBytes, "UTF-8");
                }
            }
            // A box that still reads "(atend)" after the trailer lookup is skipped, so no size is
            // set from it.
            String box = getCommentValue(beginning, ending, "%%BoundingBox:");
            if (box != null && !"(atend)".equals(box)) {
                int[] coords = { 0, 0, 0, 0 };
                int pos = 0, pos2 = 0, i = 0;
                // Splits on spaces, skipping runs of them, and fills at most four coordinates;
                // missing ones stay 0. A token that is not an integer, such as 0.5, makes
                // Integer.valueOf throw NumberFormatException out of this method.
                while (i < 4 && pos < box.length()) {
                    if (box.charAt(pos) == ' ') {
                        ++pos;
                        continue;
                    }
                    pos2 = box.indexOf(' ', pos);
                    if (pos2 == -1) {
                        pos2 = box.length();
                    }
                    coords[i] = Integer.valueOf(box.substring(pos, pos2).trim());
                    pos = pos2+1;
                    ++i;
                }
                // Size is upper right minus lower left: "10 20 622 812" gives 612 by 792.
                result.width = coords[2]-coords[0];
                result.height = coords[3]-coords[1];
                if (boundingBox != null) {
                    boundingBox.setSize(result.width, result.height);
                }
            }

            // Read from the header only. For a value beginning 800 600 8 3, the split limit of 3
            // leaves width 800 and height 600, which replace the bounding-box size; a zero or a
            // non-numeric field keeps the earlier values.
            String imageData = getCommentValue(beginning, "%ImageData: ");
            if (imageData != null && imageData.indexOf(' ') != -1) {
                String[] imageDataParts = imageData.split(" ", 3);
                if (imageDataParts != null && imageDataParts.length >= 2) {
                    try {
                        int width = Integer.valueOf(imageDataParts[0]);
                        int height = Integer.valueOf(imageDataParts[1]);
                        if (width != 0 && height != 0) {
                            result.width = width;
                            result.height = height;
                        }
                    } catch (NumberFormatException e) {
                        // do nothing
                    }
                }
            }

            // Any list starting with Black is reported as grayscale, and every other list present
            // is reported as CMYK.
            String processColors = getCommentValue(beginning, "%%DocumentProcessColors:");
            if (processColors != null) {
                if (processColors.startsWith("Black")) {
                    result.colorspace = "Grayscale";
                } else {
                    result.colorspace = "CMYK";
                }
            }

            // A resolved %%Pages value replaces the default of 1; a non-integer value throws
            // NumberFormatException.
            result.nimages = 1;
            String pages = getCommentValue(beginning, ending, "%%Pages:");
            if (pages != null && !"(atend)".equals(pages)) {
                result.nimages = Integer.valueOf(pages);
            }
        } 
        return result;
    }

    /**
     * The environment for Ghostscript runs on non-Windows systems. The library path covers the
     * Ghostscript folder and the ImageMagick lib folder, and GS_LIB covers the bundled
     * Resource/Init and Resource/Font folders plus /Library/Fonts. It is built once at class load,
     * from the media engine and ImageMagick paths available at that moment.
     */
    static Map<String, String> macGhostscriptEnvironment = new HashMap<>();

    static {
        macGhostscriptEnvironment.put("DYLD_LIBRARY_PATH", getGhostscriptFolder()+":"+Utilities.getImageMagickHome()+"/lib");
        macGhostscriptEnvironment.put("GS_LIB", getGhostscriptFolder()+"/Resource/Init:"+getGhostscriptFolder()+"/Resource/Font:"+"/Library/Fonts");
    }

    /**
     * Decodes captured process output for log messages; a decoding failure is logged and yields
     * null instead of throwing.
     */
    static private String byteArrayOutputStreamToText(ByteArrayOutputStream baos) {
        String result = null;
        try {
            result = new String(baos.toByteArray(), "UTF-8");
        } catch (Exception e) {
            Utilities.getLogger().error("Unable to convert output to text.", e);
        }
        return result;
    }

    /**
     * Returns results keyed by the request's task names: one rendered JPEG serves all derivative
     * tasks, then generalInfo and docText tasks are answered in a second pass. Other task types
     * get no entry. Ghostscript failures are logged rather than thrown, so a failed render leaves
     * the derivative keys absent.
     */
    @Override
    public Map<String, Result> process(MediaProcessorRequest request) throws Exception {
        checkProcessParameters(request);

        File workFolder = request.getWorkFolder();
        File file = request.getMediaFile();
        Map<String, Task> tasks = request.getTasks();

        Map<String, Result> results = new HashMap<>();
        Map<String, Task> derivativeTasks = new HashMap<>();

        for (String key : tasks.keySet()) {
            Task task = tasks.get(key);
            if (task.type == TaskType.derivative) {
                // Each derivative task becomes a new Task object, so the resolution filled in
                // below is set on these objects and not on the request's entries.
                derivativeTasks.put(key, new Task(task));
            }
        }

        GeneralInfo info = null;
        File link = new File(workFolder.getAbsolutePath()+File.separator+"link.eps");
        // Both Ghostscript runs read the media through this link.eps symbolic link.
        // Files.createSymbolicLink throws FileAlreadyExistsException when the work folder already
        // holds a link.eps.
        Files.createSymbolicLink(link.toPath(), file.toPath());

        if (!derivativeTasks.isEmpty()) {
            double resolution = 200;
            Dimension boundingBox = new Dimension();
            info = getGeneralInfo(file, workFolder, boundingBox);
            if (boundingBox.width > 0 && boundingBox.height > 0) {
                double maxDerivativeDimension = Utilities.getMaximumDimension(derivativeTasks);

                // With no maximum from the tasks (0), the target is the box's longer side, giving
                // factor 1 on that side and so 72 dpi.
                if (maxDerivativeDimension == 0) {
                    maxDerivativeDimension = Math.max(boundingBox.width, boundingBox.height);
                }
                // EPS coordinates are in points, 72 per inch, so 72 dpi gives one pixel per point.
                // The smaller ratio fits both sides: a 612 x 792 box and a 2048 maximum give
                // ratios 3.35 and 2.59, so about 186 dpi and a 1583 x 2048 image.
                double tmpres = 72;
                double factor = maxDerivativeDimension / boundingBox.width;
                double hfactor = maxDerivativeDimension / boundingBox.height;
                if (hfactor < factor)
                    factor = hfactor;
                tmpres *= factor;
                // Clamped to 1..300 dpi; without a positive bounding box the default of 200 dpi is
                // used instead.
                if (tmpres < 1)
                    tmpres = 1;
                else if (tmpres > 300)
                    tmpres = 300;
                resolution = tmpres;
            }

            String outputFilePath = workFolder.getAbsolutePath()+File.separator+"ghostscript-output.jpg";
            List<String> command = new ArrayList<>();
            command.add(getGhostscriptPath());
            command.add("-dBATCH");
            command.add("-dNOPAUSE");
            command.add("-dNOPROMPT");
            command.add("-dSAFER");
            command.add("-dQUIET");
            command.add("-dDOINTERPOLATE");
            // Missing fonts fall back to Courier New from /Library/Fonts on non-Windows systems,
            // or to cour.ttf in the Windows Fonts folder of SystemDrive.
            if (!SystemUtils.IS_OS_WINDOWS) {
                command.add("-dNONATIVEFONTMAP");
                command.add("-sSUBSTFONT=/Library/Fonts/Courier New.ttf");
            } else {    // standard windows path to font
                command.add("-sSUBSTFONT=" + System.getenv("SystemDrive") + "\\Windows\\Fonts\\cour.ttf");
            }
            command.add("-dTextAlphaBits=4");
            command.add("-dGraphicsAlphaBits=2");
            command.add("-sDEVICE=jpeg");
            command.add("-dEPSCrop");
            command.add("-r"+resolution);
            command.add("-sOutputFile="+outputFilePath);
            command.add(link.getAbsolutePath());
            ByteArrayOutputStream gsOutput = new ByteArrayOutputStream();
            // Exceptions from the run are logged with the captured output and not rethrown;
            // whether the JPEG exists decides what follows.
            try {
                Map<String, String> env = new HashMap<>();
                if (!SystemUtils.IS_OS_WINDOWS) {
                    env = macGhostscriptEnvironment;
                }
                ProcessUtilities.invokeProcessAndReadOutputToStream(command, gsOutput, DEFAULT_FACILITY_TIMEOUT, env);
            } catch (Exception e) {
                Utilities.getLogger().error("Ghostscript invocation failed. Output was "+byteArrayOutputStreamToText(gsOutput), e);
            }
            File workfile = new File(outputFilePath);
            if (!workfile.exists()) {
                Utilities.getLogger().error("No workfile produced from " + file.getAbsolutePath() + ". Ghostscript output: " + byteArrayOutputStreamToText(gsOutput));
            } else {
                String kGeneralInfoTaskName = "generalInfo";
                // When the DSC comments gave no size, a generalInfo task joins the derivatives so
                // that the rendered JPEG gets measured.
                boolean needGeneralInfoFromRaster = info.width == 0 || info.height == 0;
                if (needGeneralInfoFromRaster) {
                    Task generalInfoTask = new Task();
                    generalInfoTask.type = TaskType.generalInfo;
                    derivativeTasks.put(kGeneralInfoTaskName, generalInfoTask);
                }

                for (Map.Entry<String, Task> entry : derivativeTasks.entrySet()) {
                    Task task = entry.getValue();
                    // Tasks with no resolution take info.hres. getGeneralInfo never sets hres, so
                    // they get whatever value a new GeneralInfo holds.
                    if (task.resolution == 0) {
                        task.resolution = info.hres;
                    }
                }

                Map<String, Result> rasterHandlerResults = Utilities.getResultsForRasterWorkfile(request, workfile, derivativeTasks, false, null);
                // The added generalInfo result is taken out so it does not reach the caller under
                // this internal name.
                Result generalInfoResult = rasterHandlerResults.remove(kGeneralInfoTaskName);

                if (generalInfoResult != null && needGeneralInfoFromRaster) {
                    GeneralInfo rasterGeneralInfo = new GeneralInfo();
                    rasterGeneralInfo.fromXml(generalInfoResult.getText());
                    // Pixels convert back to points: a 1700-pixel width rendered at 200 dpi gives
                    // 1700 / 200 * 72 = 612.
                    info.width = (int)((rasterGeneralInfo.width/resolution)*72);
                    info.height = (int)((rasterGeneralInfo.height/resolution)*72);
                }
                results.putAll(rasterHandlerResults);
            }
        }


        for (String key : tasks.keySet()) {
            Task task = tasks.get(key);
            if (task.type == TaskType.generalInfo) {
                // Reuses the info from the derivative pass when there is one; if getGeneralInfo
                // returns null, the task gets no result.
                if (info == null) {
                    info = getGeneralInfo(file, workFolder, null);
                }
                if (info != null) {
                    results.put(key, new Result(info.toXml()));
                }
            } else if (task.type == TaskType.metadata && task.metadataType == MetadataType.docText) {
                File docTextFile = new File(workFolder.getAbsolutePath()+File.separator+"docText.txt");
                List<String> command = new ArrayList<>();
                command.add(getGhostscriptPath());
                command.add("-dQUIET");
                command.add("-dSAFER");
                // Ghostscript's -o option also implies batch, no-pause operation, so only the text
                // device settings and output path are needed.
                command.add("-sDEVICE=txtwrite");
                command.add("-dTextFormat=3");
                command.add("-o");
                command.add(docTextFile.getAbsolutePath());
                command.add(link.getAbsolutePath());
                try {
                    Map<String, String> env = new HashMap<>();
                    if (!SystemUtils.IS_OS_WINDOWS) {
                        env = macGhostscriptEnvironment;
                    }
                    ProcessUtilities.invokeProcessAndReadOutputIntoString(command, DEFAULT_FACILITY_TIMEOUT, env);
                } catch (Exception e) {
                    Utilities.getLogger().error("Ghostscript invocation for doc text failed.", e);
                }
                // A failed run leaves no file, and the task then gets the sanitized empty string
                // rather than no entry.
                String docText = "";
                if (docTextFile.exists()) {
                    try (InputStream docTextStream = new FileInputStream(docTextFile)) {
                        docText = new String(Utilities.readInputStreamToMemory(docTextStream, -1), "UTF-8");
                    }
                }
                results.put(key, new Result(Utilities.sanitizeDocText(docText)));
            }
        }

        return results;
    }

    /**
     * Ghostscript sits under Bin/gs in the media engine path, and this folder also feeds
     * DYLD_LIBRARY_PATH and GS_LIB.
     */
    private static String getGhostscriptFolder() {
        return Utilities.getMediaEnginePath()+File.separator+"Bin"+File.separator+"gs";
    }

    private static String getGhostscriptPath() {
        return getGhostscriptFolder()+File.separator+(SystemUtils.IS_OS_WINDOWS ? "gswin64c.exe" : "gs");
    }

    /**
     * A manual run: it initializes preferences and the native processor, asks for a 2048-pixel RGB
     * JPEG derivative plus generalInfo and docText, and prints each textual result.
     */
    public static void main(String[] args) throws Exception {

        PortfolioPreferencesInitializer.initForTesting();
        NativeMediaProcessor.initialize();

        File file = new File("/Volumes/Groups/Engineering/Portfolio/Test Images/Assorted/EPS/photoshop.EPS");
        File workfolder = new File("/Users/tester/work-folder");

        Task task = new Task();
        task.type = TaskType.derivative;
        task.colorspace = ColorSpace.rgb;
        task.maxDimensionX = 2048;
        task.maxDimensionY = 2048;
        task.format = "JPEG";
        Map<String, Task> tasks = new HashMap<>();
        tasks.put("x", task);

        task = new Task();
        task.type = TaskType.generalInfo;
        tasks.put("y", task);

        task = new Task();
        task.type = TaskType.metadata;
        task.metadataType = MetadataType.docText;
        tasks.put("z", task);

        MediaProcessorRequest request = new MediaProcessorRequest();
        request.addProperty(HttpConstants.Property.mediaFile, file);
        request.addProperty(HttpConstants.Property.workFolder, workfolder);
        request.addTasks(tasks);

        Map<String, Result> results = GhostscriptFacility.instance().process(request);
        System.out.println(results.size());
        for (String key : results.keySet()) {
            Result r = results.get(key);
            if (r.getText() != null) {
                System.out.println(key+": "+r.getText());
            }
        }
    }
}
