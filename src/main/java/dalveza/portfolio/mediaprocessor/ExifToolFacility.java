/*
 * Reads and writes image metadata by running a pooled ExifTool process and turning its JSON or
 * binary output into MediaProcessingFacility results. process() walks the request's tasks in key
 * order and sends each one to a helper for its kind of task: general info, EXIF, IPTC, XMP
 * extraction or embedding, or a preview JPEG from a camera raw file. Every ExifTool call follows
 * the same pattern: acquire an instance, run executeFile into a stream, then release the instance
 * in a finally block. The output is parsed from the first element of the JSON array, after its
 * Error and Warning entries are logged and removed. Results are stored in a map keyed by the
 * task's component name, and that map is returned to the caller.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.preferences.PortfolioPreferencesInitializer;
import dalveza.portfolio.server.mediaprocessorclient.DetectFileFormat;
import dalveza.portfolio.server.mediaprocessorclient.GeneralInfo;
import dalveza.portfolio.server.mediaprocessorclient.HttpConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One shared facility reached through instance(). It keeps no per-request state, so each call
 * works only from the request and files passed to it.
 */
public class ExifToolFacility extends MediaProcessingFacility
{

    private static final Logger log = LoggerFactory.getLogger(ExifToolFacility.class);
    /**
     * Created eagerly when the class loads, and the constructor is private, so this is the only
     * instance.
     */
    private static ExifToolFacility instance = new ExifToolFacility();

    public static ExifToolFacility instance()
    {
        return instance;
    }

    private ExifToolFacility()
    {
    }

    public static String kJpegPreviewResultName = "exiftool:jpegpreview";
    public static String EXIFTOOL_FACILITY_ID = "EXIFTOOL_FACILITY";
    /**
     * Used both as an ExifTool option and, without its leading dash, as the JSON key that
     * reportJSONWarning looks for: "-Error" gives "Error".
     */
    private static final String kArg_Error = "-Error";
    private static final String kArg_Warning = "-Warning";
    private static final String kArg_json = "-json";
    private static final String kArg_short = "-s";
    /**
     * Prefixed to a numeric EXIF tag id to form a result key, so id 34855 becomes "tid-34855".
     */
    public static final String kTagNumber_Prefix = "tid-";
    private static final String kGroupName_EXIF = "EXIF";
    private static final String kGroupName_XMP = "XMP";
    private static final String kGroupName_MakerNotes = "MakerNotes";
    private static final String kTagName_IsoSpeedRatings = "ISOSpeedRatings";
    /**
     * Matches the key that processEXIF builds for the EXIF ISO tag, so an ISO value is recognised
     * whether it comes from the EXIF group or from a remapped MakerNotes name.
     */
    private static final String kTagNumber_IsoSpeedRatings = kTagNumber_Prefix + "34855";
    private static final String kTagName_DateTimeDigitized = "DateTimeDigitized";
    private static final String kTagNumber_DateTimeDigitized = kTagNumber_Prefix + "36868";
    private static final String kTagNumber_DateTimeOriginal = kTagNumber_Prefix + "36867";
    private static final String kTagName_JpgFromRaw = "JpgFromRaw";
    private static final String kTagName_ThumbnailImage = "ThumbnailImage";
    private static final String kTagName_ImageWidth = "ImageWidth";
    private static final String kTagName_ImageHeight = "ImageHeight";
    private static final String kTagName_MaxPageSizeW = "MaxPageSizeW";
    private static final String kTagName_MaxPageSizeH = "MaxPageSizeH";
    private static final String kTagName_XResolution = "XResolution";
    private static final String kTagName_YResolution = "YResolution";
    private static final String kTagName_BitDepth = "BitDepth";
    private static final String kTagName_BitsPerSample = "BitsPerSample";
    private static final String kTagName_ColorMode = "ColorMode";
    private static final String kTagName_ColorType = "ColorType";
    private static final String kTagName_SwatchGroupsColorantsMode = "SwatchGroupsColorantsMode";
    private static final String kTagName_SwatchColorantMode = "SwatchColorantMode";
    private static final String kTagName_PhotometricInterpretation = "PhotometricInterpretation";
    private static final String kTagName_PageNumber = "PageNumber";
    private static final String kTagName_PageCount = "PageCount";
    private static final String kTagName_NPages = "NPages";
    private static final String kTagName_NumChannels = "NumChannels";
    private static final String kTagName_ColorComponents = "ColorComponents";
    private static final String kTagName_HasCrop = "HasCrop";
    private static final String kTagName_DefaultCropSize = "DefaultCropSize";
    private static final String kTagName_CropTop = "CropTop";
    private static final String kTagName_CropLeft = "CropLeft";
    private static final String kTagName_CropBottom = "CropBottom";
    private static final String kTagName_CropRight = "CropRight";

    @Override
    public String facilityId()
    {
        return EXIFTOOL_FACILITY_ID;
    }

    /**
     * Handles each task on its own, so one failing task does not stop the others. A task whose
     * type or metadata type matches no branch gets no entry in the returned map. A task whose
     * helper fails may get no entry, an empty result or a null, depending on the helper.
     */
    @Override
    public Map<String, MediaProcessingFacility.Result> process(MediaProcessorRequest request)
    {
        File workFolder = request.getWorkFolder();
        File file = request.getMediaFile();
        Map<String, MediaProcessingFacility.Task> tasks = request.getTasks();
        String extension = Utilities.getExtension(file);
        // Each helper adds to this map under the task's component name, and later puts for the
        // same name replace earlier ones.
        Map<String, MediaProcessingFacility.Result> result = new HashMap();
        for (String componentName : tasks.keySet())
        {
            MediaProcessingFacility.Task task = tasks.get(componentName);
            if (MediaProcessingFacility.TaskType.generalInfo == task.type)
            {
                processGeneralInfo(componentName, workFolder, file.getAbsolutePath(), result);
            }
            else if (MediaProcessingFacility.TaskType.metadata == task.type)
            {
                if (MediaProcessingFacility.MetadataType.xmp == task.metadataType)
                {
                    if (task.embed)
                    {
                        result.put(componentName, embedXMP(task.text, file, workFolder));
                    }
                    else
                    {
                        extractXMP(componentName, workFolder, file.getAbsolutePath(), result);
                    }
                }
                else if (MediaProcessingFacility.MetadataType.iptc == task.metadataType)
                {
                    processIPTC(componentName, workFolder, file.getAbsolutePath(), result);
                }
                else if (MediaProcessingFacility.MetadataType.exif == task.metadataType)
                {

                    // Starts as the original file; only the SID branch below can swap it for a
                    // derivative file's path.
                    String pathToProcess = file.getAbsolutePath();
                    /*
                     * For SID files, render a small intermediate TIFF derivative
                     * and read the EXIF data from that instead.
                     */
                    if ("sid".equals(extension))
                    {
                        // Asks for a TIFF derivative no larger than 128 by 128 pixels, marked as
                        // intermediate, to serve only as input for the EXIF read.
                        Task t = new Task();
                        t.type = TaskType.derivative;
                        t.maxDimensionX = 128;
                        t.maxDimensionY = 128;
                        t.format = "TIFF";
                        t.intermediateDerivative = true;
                        Map<String, Task> tmpTasks = new HashMap();
                        tmpTasks.put("intermediateDerivate", t);
                        // The media file, work folder and temporary task are added to the request
                        // before the raster helper is called, because that helper receives the
                        // request along with the task map.
                        request.addProperty(HttpConstants.Property.mediaFile, file);
                        request.addProperty(HttpConstants.Property.workFolder, workFolder);
                        request.addTasks(tmpTasks);
                        // If this returns null, has no "intermediateDerivate" entry, or the entry
                        // has no file, pathToProcess keeps the original SID path and EXIF is read
                        // from the SID file itself.
                        Map<String, Result> tmpResults = Utilities.getResultsForRasterWorkfile(request, file, tmpTasks, false, file);
                        if (tmpResults != null)
                        {
                            Result r = tmpResults.get("intermediateDerivate");
                            if (r != null && r.getFile() != null)
                            {
                                pathToProcess = r.getFile().getAbsolutePath();
                            }
                        }
                    }
                    processEXIF(componentName, workFolder, pathToProcess, result);
                }
            }
            else if (MediaProcessingFacility.TaskType.derivative == task.type)
            {
                // May put null under the component name when no JPEG preview could be produced.
                MediaProcessingFacility.Result derivativeResult = ExifToolFacility.getEmbeddedCameraRawPreview(file, workFolder);
                result.put(componentName, derivativeResult);
            }
        }
        return result;
    }

    /**
     * Tries three sources in turn and stops at the first that gives a file detected as JPEG: the
     * JpgFromRaw tag, then the byte range named by the EXIF PreviewImageStart and
     * PreviewImageLength tags, then the ThumbnailImage tag. Every attempt writes to the same file
     * in the work folder, and opening a FileOutputStream truncates it, so what an earlier attempt
     * left behind is overwritten. Returns null if no attempt gives a JPEG or if any step throws.
     */
    public static MediaProcessingFacility.Result getEmbeddedCameraRawPreview(File cameraRawFile, File workFolder)
    {
        String kTagName_ExifPreviewImageStart = "EXIF:PreviewImageStart";
        String kTagName_ExifPreviewImageLength = "EXIF:PreviewImageLength";
        String cameraRawPath = cameraRawFile.getAbsolutePath();
        // One fixed name for each work folder, so two calls that share a work folder write to the
        // same file.
        String jpegPath = workFolder.getAbsolutePath() + File.separator + "jpegpreviewforcameraraw.jpg";
        File jpegFile = new File(jpegPath);
        ExifTool exiftool = null;
        MediaProcessingFacility.Result result = null;
        try
        {
            exiftool = ExifTool.acquire();
            /*
             * Attempt #1: extract JpgFromRaw.
             */
            try (OutputStream jpegOut = new FileOutputStream(jpegPath))
            {
                // With -b the tag's raw binary value is streamed into the file, and -m lets minor
                // errors pass. If the tag is missing the file may be empty, and the format check
                // below then rejects it.
                exiftool.executeFile(cameraRawPath, new String[]
                        {
                            "-b", "-m", "-" + kTagName_JpgFromRaw
                        }, jpegOut);
                // Detection reads the file's content rather than trusting the tag, so a non-JPEG
                // payload does not count as success.
                if (jpegFile.exists() && DetectFileFormat.detect(jpegFile.getAbsolutePath()) == DetectFileFormat.Format.JPEG)
                {
                    result = new MediaProcessingFacility.Result(jpegFile);
                }
            }
            if (result == null)
            {
                /*
                 * Attempt #2: extract PreviewImage via EXIF tags.
                 */
                try (OutputStream fallbackOut = new FileOutputStream(jpegPath))
                {
                    // Tag values are collected in memory first, because they have to be parsed as
                    // JSON before any bytes can be copied into fallbackOut.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // With -D and -G each key is group-qualified, such as
                    // "EXIF:PreviewImageStart", and its value is an object whose "val" holds the
                    // number, which is why the lookups below go through optJSONObject and "val".
                    exiftool.executeFile(cameraRawPath, new String[]
                            {
                                "-json", "-D", "-G", "-" + kTagName_ExifPreviewImageStart, "-" + kTagName_ExifPreviewImageLength
                            }, baos);
                    // Decoded as UTF-8 to match how every other ExifTool JSON reply is read in
                    // this class.
                    JSONArray jsonData = new JSONArray(baos.toString("UTF-8"));

                    JSONObject mainObject = jsonData.getJSONObject(0);

                    long imageStart = 0;
                    long imageLength = 0;
                    JSONObject imageStartObject = mainObject.optJSONObject(kTagName_ExifPreviewImageStart);
                    if (imageStartObject != null)
                    {
                        imageStart = imageStartObject.optLong("val", 0);
                    }
                    JSONObject imageLengthObject = mainObject.optJSONObject(kTagName_ExifPreviewImageLength);
                    if (imageLengthObject != null)
                    {
                        imageLength = imageLengthObject.optLong("val", 0);
                    }

                    // Copies only when both values are positive and the range fits in the raw
                    // file. For example, a start of 5,000 and a length of 300,000 need a file of
                    // at least 305,000 bytes; otherwise attempt #2 writes nothing and the
                    // thumbnail attempt follows.
                    if (imageStart > 0 && imageLength > 0 && imageStart + imageLength <= new File(cameraRawPath).length())
                    {
                        try (RandomAccessFile raf = new RandomAccessFile(cameraRawPath, "r"))
                        {
                            // Copies in 128 KiB chunks, so a preview of any size is never held in
                            // memory all at once.
                            byte[] buffer = new byte[128 * 1024];
                            long totalBytes = 0;

                            raf.seek(imageStart);

                            while (totalBytes < imageLength)
                            {
                                // Each read is limited to what is left. For a length of 300,000
                                // the reads ask for 131,072, then 131,072, then 37,856 bytes.
                                final int nbytes = raf.read(buffer, 0, (int) Math.min(buffer.length, imageLength - totalBytes));
                                if (nbytes > 0)
                                {
                                    totalBytes += nbytes;
                                    fallbackOut.write(buffer, 0, nbytes);
                                }
                                else
                                {
                                    // A short file ends the whole method through the outer catch,
                                    // so the thumbnail attempt is not tried and null is returned.
                                    throw new Exception("unable to extract preview from given exif offsets");
                                }
                            }
                        }
                        // Flushed before detection, because detection opens the file by path while
                        // this stream is still open.
                        fallbackOut.flush();

                        if (DetectFileFormat.detect(jpegFile.getAbsolutePath()) == DetectFileFormat.Format.JPEG)
                        {
                            result = new MediaProcessingFacility.Result(jpegFile);
                        }
                    }
                }
            }
            if (result == null)
            {
                // The last resort is the embedded thumbnail, read in binary form just like
                // JpgFromRaw in attempt #1.
                try (OutputStream thumbOut = new FileOutputStream(jpegPath))
                {
                    exiftool.executeFile(cameraRawPath, new String[]
                            {
                                "-b", "-m", "-" + kTagName_ThumbnailImage
                            }, thumbOut);
                    if (jpegFile.exists() && DetectFileFormat.detect(jpegFile.getAbsolutePath()) == DetectFileFormat.Format.JPEG)
                    {
                        result = new MediaProcessingFacility.Result(jpegFile);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Errors from any attempt, including JSON parsing and the copy loop, end up here;
            // result keeps whatever it held when the exception was thrown.
            log.error("unable to write jpeg preview", e);
        }
        finally
        {
            // Returns the ExifTool instance to the pool whether or not an attempt worked.
            ExifTool.release(exiftool);
        }
        return result;
    }

    // for manual test only
    public static void main(String[] args) throws Exception
    {
        PortfolioPreferencesInitializer.initForTesting();
        NativeMediaProcessor.initialize();

        Map<String, MediaProcessingFacility.Task> tasks = new HashMap();
        MediaProcessingFacility.Task task = new MediaProcessingFacility.Task();
        task.type = MediaProcessingFacility.TaskType.metadata;
        task.metadataType = MediaProcessingFacility.MetadataType.exif;
        task.embed = false;
        tasks.put("exif", task);

        File file = new File("\\\\fileserver.example\\Groups\\Engineering\\Portfolio\\Test Images\\Assorted\\Images with Exif Data\\nikon880.tif");

        MediaProcessorRequest request = new MediaProcessorRequest();
        request.addProperty(HttpConstants.Property.mediaFile, file);
        request.addProperty(HttpConstants.Property.workFolder, new File("C:\\tmp"));
        request.addTasks(tasks);
        final ExifToolFacility instance = ExifToolFacility.instance();
        Map<String, MediaProcessingFacility.Result> results = instance.process(request);
        System.out.println(results.get("exif").getText());

        ExifTool.shutdown();
    }

    /**
     * Keeps only ASCII letters and digits and drops everything else, then escapes the rest for
     * XML. For example, "Caption-Abstract" becomes "CaptionAbstract" and "GPS Latitude" becomes
     * "GPSLatitude".
     */
    private static String makeIntoXmlTag(String s)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Skips any character below '0', any between '9' and 'A', any between 'Z' and 'a', and
            // any above 'z', which leaves only 0-9, A-Z and a-z.
            if ((c < '0') || (c > '9' && c < 'A')
                    || (c > 'Z' && c < 'a') || (c > 'z'))
            {
                continue;
            }
            sb.append(c);
        }
        // Once the filter has run only alphanumerics are left, so escaping here has nothing to
        // change in practice.
        return StringEscapeUtils.escapeXml(sb.toString());

    }

    /**
     * Logs ExifTool's Error and Warning entries and then removes them from the object, so later
     * loops over the keys, such as the IPTC XML builder, do not treat them as tags. Any exception
     * here is swallowed so that a problem while reporting cannot stop the parsing.
     */
    private static void reportJSONWarning(String path, JSONObject mainObject)
    {
        try
        {
            // The JSON keys are the option names without their leading dash, here "Error" and
            // "Warning".
            if (mainObject.has(kArg_Error.substring(1)))
            {
                log.error("exiftool: " + path + ": " + mainObject.get(kArg_Error.substring(1)).toString());
                mainObject.remove(kArg_Error.substring(1));
            }
            if (mainObject.has(kArg_Warning.substring(1)))
            {
                log.warn("exiftool: " + path + ": " + mainObject.get(kArg_Warning.substring(1)).toString());
                mainObject.remove(kArg_Warning.substring(1));
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Runs one ExifTool query with -s short tag names and fills a GeneralInfo with width, height,
     * resolution, bit depth, color space and image count. Failures to run ExifTool, decode the
     * output or parse the JSON are logged and rethrown. A single tag value that is not a number is
     * logged and the field keeps its earlier value.
     */
    public static GeneralInfo getGeneralInfo(File workFolder, String path) throws Exception
    {
        String generalData = null;
        GeneralInfo gi = new GeneralInfo();

        ByteArrayOutputStream results = new ByteArrayOutputStream();
        ExifTool exiftool = null;
        try
        {
            exiftool = ExifTool.acquire();
            // Some tags are qualified by group, such as XMP:HasCrop and EXIF:DefaultCropSize.
            // Because -s is used, the JSON keys still come back as bare names like "HasCrop", and
            // the DNG block below reads them that way.
            exiftool.executeFile(path, new String[]
                    {
                        kArg_json, kArg_short, kArg_Error, kArg_Warning,
                        "-" + kTagName_ImageWidth,
                        "-" + kTagName_ImageHeight,
                        "-" + kTagName_MaxPageSizeW,
                        "-" + kTagName_MaxPageSizeH,
                        "-" + kTagName_XResolution,
                        "-" + kTagName_YResolution,
                        "-" + kTagName_PageNumber,
                        "-" + kTagName_PageCount,
                        "-" + kTagName_NPages,
                        "-" + kTagName_NumChannels,
                        "-" + kTagName_ColorMode,
                        "-" + kTagName_ColorType,
                        "-" + kTagName_SwatchGroupsColorantsMode,
                        "-" + kTagName_SwatchColorantMode,
                        "-" + kTagName_ColorComponents,
                        "-" + kTagName_PhotometricInterpretation,
						"-" + kTagName_BitDepth,
						"-" + kTagName_BitsPerSample,
						"-" + kGroupName_XMP + ":" + kTagName_HasCrop,
						"-" + kGroupName_EXIF + ":" + kTagName_DefaultCropSize,
						"-" + kGroupName_XMP + ":" + kTagName_CropTop,
						"-" + kGroupName_XMP + ":" + kTagName_CropLeft,
						"-" + kGroupName_XMP + ":" + kTagName_CropBottom,
						"-" + kGroupName_XMP + ":" + kTagName_CropRight
                    }, results);
        }
        catch (IOException e)
        {
            log.error("error retrieving GeneralInfo data", e);
            // The instance is still released by the finally block before the exception leaves the
            // method.
            throw e;
        }
        finally
        {
            ExifTool.release(exiftool);
        }

        try
        {
            generalData = results.toString("UTF-8");
        }
        catch (Exception e)
        {
            log.error("error decoding GeneralInfo data");
            throw e;
        }

        try
        {
            log.debug("GeneralInfo: " + generalData);

            JSONArray jsonData = new JSONArray(generalData);

            final JSONObject mainObject = jsonData.getJSONObject(0);

            // Must run before the key loop so that the Error and Warning entries are not read as
            // tag values.
            reportJSONWarning(path, mainObject);

            Iterator<?> iter = mainObject.keys();
            // These are gathered across every key and used only after the loop, because several
            // tags add to the same result and the JSON keys arrive in no fixed order.
            int pageCount = 0;
            int pageNumber = 0;
            String colorSpace = "";
            int numChannels = 0;
            int colorComponents = 0;
            int bitDepth = 0;

            while (iter.hasNext())
            {
                String tag = (String) iter.next();
                // Trimmed so that padding around a value does not make the integer and double
                // parsers fail.
                String value = mainObject.getString(tag).trim();

                if (kTagName_ImageWidth.equals(tag))
                {
                    gi.width = parseInteger(value, gi.width, "width");
                }
                else if (kTagName_MaxPageSizeW.equals(tag))
                {
                    // Page sizes are multiplied by 72 and rounded, so 8.5 becomes 612. Whichever
                    // of ImageWidth or MaxPageSizeW comes later in key order decides gi.width.
                    double d = parseDouble(value, 0.0, "width");
                    gi.width = (int) Math.round(d * 72.0);
                }
                else if (kTagName_ImageHeight.equals(tag))
                {
                    gi.height = parseInteger(value, gi.height, "height");
                }
                else if (kTagName_MaxPageSizeH.equals(tag))
                {
                    double d = parseDouble(value, 0.0, "height");
                    gi.height = (int) Math.round(d * 72.0);
                }
                else if (kTagName_XResolution.equals(tag))
                {
                    gi.hres = parseDouble(value, gi.hres, "horizontal resolution");
                }
                else if (kTagName_YResolution.equals(tag))
                {
                    gi.vres = parseDouble(value, gi.vres, "vertical resolution");
                }
                else if (kTagName_PageNumber.equals(tag))
                {
                    // Feeds the page-count fallback below, where it is used only if no PageCount
                    // or NPages value above zero was found.
                    pageNumber = parseInteger(value, pageNumber, "page number");
                }
                else if (kTagName_PageCount.equals(tag) || kTagName_NPages.equals(tag))
                {
                    // PageCount and NPages write the same variable, so if both are present the one
                    // that comes later wins.
                    pageCount = parseInteger(value, pageCount, "page count");
                }
                else if (kTagName_NumChannels.equals(tag))
                {
                    numChannels = parseInteger(value, numChannels, "num channels");
                }
                else if (kTagName_ColorComponents.equals(tag))
                {
                    colorComponents = parseInteger(value, colorComponents, "color components");
                }
                else if (kTagName_BitDepth.equals(tag) || kTagName_BitsPerSample.equals(tag))
                {
					// BitsPerSample can be of the format: 1 1 1 1 but we need only the first number
					// BitDepth seems to always be a single number
		    		bitDepth = parseInteger(truncateAfterFirstNonIntegerCharacter(value), bitDepth, "bit depth");	
		        }
                else if (kTagName_ColorMode.equals(tag) || kTagName_ColorType.equals(tag) || kTagName_SwatchGroupsColorantsMode.equals(tag))
                {
                    // Assigned without checking, so a ColorMode, ColorType or swatch mode replaces
                    // a color space set earlier from PhotometricInterpretation, whatever the key
                    // order.
                    colorSpace = exifColorModeToColorSpace(value);
                }
                else if (kTagName_SwatchColorantMode.equals(tag))
                {
                    //   "SwatchColorantMode" : "[ \"Lab\", \"Palette\" ]"
                    final String [] colorModes = value.replaceAll("[ \\[\\]\"]", "").split(",");

                    // Counts each mode after the quotes, brackets and spaces are removed and picks
                    // the most frequent one. For example, "Lab,Palette,Lab" gives Lab twice, which
                    // maps to "LAB". When counts tie, the choice depends on the iteration order of
                    // the grouping map.
                    Optional<Map.Entry<String, Long>> entry = Stream.of(colorModes)
                            .collect(Collectors.groupingBy(x -> x, Collectors.counting()))
                            .entrySet().
                            stream().max((x, y) -> Long.compare(x.getValue(), y.getValue()));
                    if (entry.isPresent())
                    {
                        colorSpace = exifColorModeToColorSpace(entry.get().getKey());
                    }
                }
                else if (kTagName_PhotometricInterpretation.equals(tag))
                {
                    // Maps TIFF photometric names onto the color space vocabulary used here. Any
                    // other value, such as "CMYK", is passed through unchanged.
                    if ("BlackIsWhite".equals(value) || "WhiteIsBlack".equals(value))
                    {
                        value = "Grayscale";
                    }
                    else if ("RGB Palette".equals(value)
                            || "Color Filter Array".equals(value)
                            || "YCbCr".equals(value)
                            || "Linear Raw".equals(value)
                            || "Pixar LogL".equals(value)
                            || "Pixar LogLuv".equals(value))
                    {
                        value = "RGB";
                    }
                    else if ("CIELab".equals(value) || "ITULab".equals(value) || "ICCLab".equals(value))
                    {
                        value = "LAB";
                    }
                    // Fills the color space only if no ColorMode-type tag has set it yet, so those
                    // tags take precedence.
                    if (colorSpace.isEmpty())
                    {
                        colorSpace = value;
                    }
                }
            }

            //
            // For DNG files, use the default crop size as the image dimensions,
            // scaled by the XMP crop rectangle when one is present.
            //
            if ("dng".equals(Utilities.getExtension(new File(path))))
            {
                int defaultCropWidth = 0;
                int defaultCropHeight = 0;
                // Reads the short key without a group, matching the -s output.
                String defaultCrop = mainObject.optString("DefaultCropSize", null);
                if (defaultCrop != null)
                {
                	// Splits on one or more spaces and needs exactly two parts. For example, "6000
                	// 4000" gives a width of 6000 and a height of 4000.
                	String [] defaultCropParts = defaultCrop.split(" +");
                	
                	if (defaultCropParts != null && defaultCropParts.length == 2) 
                	{
                		defaultCropWidth = parseInteger(defaultCropParts[0], defaultCropWidth, "defaultCropWidth");
                		defaultCropHeight = parseInteger(defaultCropParts[1], defaultCropHeight, "defaultCropHeight");
                	}
                }

                // use the default crop size as width and height when both were found
                if (!(defaultCropWidth == 0 || defaultCropHeight == 0))
                {
                	gi.width = defaultCropWidth;
                	gi.height = defaultCropHeight;
                	
            		// The crop edges are treated as fractions of the default crop size and are
            		// used only when HasCrop is true.
            		boolean hasCrop = mainObject.optBoolean("HasCrop", false);
            	    if (hasCrop)
            	    {
            	    	double cropTop = mainObject.optDouble("CropTop", 0);
            	    	double cropBottom = mainObject.optDouble("CropBottom", 0);
            	    	double cropLeft = mainObject.optDouble("CropLeft", 0);
            	    	double cropRight = mainObject.optDouble("CropRight", 0);
            	    	
            	    	// A zero bottom or right edge leaves the default crop size unchanged.
            	    	// Otherwise, for a 6000 by 4000 size with left 0.1, right 0.9, top 0.0 and
            	    	// bottom 0.5, the result is 4800 by 2000.
            	    	if (!(cropBottom == 0 || cropRight == 0)) 
            	    	{
                        	gi.width = (int) Math.round(defaultCropWidth * (cropRight - cropLeft));
                        	gi.height = (int) Math.round(defaultCropHeight * (cropBottom - cropTop));
            	    	}
            	    }
                }
            }

        	// A bit depth of 1 replaces any color space found from the tags with "BlackWhite".
        	if (bitDepth == 1)
        	{
        		colorSpace = "BlackWhite";
        	}
        	else if (colorSpace.isEmpty())
            {
                // no color space determined, set a default
                if (colorComponents == 1)
                {
                    // When no tag named a color space, ColorComponents decides: 1 gives Grayscale,
                    // 4 gives CMYK, and any other count, including 0 when the tag is absent, gives
                    // RGB.
                    colorSpace = "Grayscale";
                }
                else if (colorComponents == 4)
                {
                    colorSpace = "CMYK";
                }
                else
                {
                    colorSpace = "RGB";
                }
            }
            
            gi.bitDepth = bitDepth;
            gi.colorspace = colorSpace;

            // Prefers the page count, then the page number, then the channel count, and uses 1
            // when all of them are zero or missing.
            if (pageCount > 0)
            {
                gi.nimages = pageCount;
            }
            else if (pageNumber > 0)
            {
                gi.nimages = pageNumber;
            }
            else if (numChannels > 0)
            {
                gi.nimages = numChannels;
            }
            else
            {
                gi.nimages = 1;
            }
        }
        catch (Exception e)
        {
            log.error("invalid json", e);
            throw e;
        }

        return gi;
    }

    /**
     * Converts "Lab" to "LAB" and "Palette" to "RGB" and returns every other mode unchanged, such
     * as "CMYK".
     */
    private static String exifColorModeToColorSpace(String exifMode)
    {
        String value = exifMode;
        if ("Lab".equals(value))
        {
            value = "LAB";
        }
        else if ("Palette".equals(value))
        {
            value = "RGB";
        }
        return value;
    }

    /**
     * Errors from running ExifTool propagate to the caller, while a reply that cannot be parsed is
     * logged and gives false.
     */
    public static boolean isGeoTIFF(File file) throws Exception
    {
        ExifTool exiftool = null;
        final ByteArrayOutputStream exifResults = new ByteArrayOutputStream();

        // Acquired outside the try block, so if acquiring fails the finally block below does not
        // run.
        exiftool = ExifTool.acquire();

        try
        {
            exiftool.executeFile(file.getAbsolutePath(), new String[]
                    {
                        kArg_json, kArg_short, kArg_Error, kArg_Warning, "-GeoTiffVersion", "-PixelScale", "-ModelTiePoint"
                    }, exifResults);
        }
        finally
        {
            ExifTool.release(exiftool);
        }

        try
        {
            JSONArray jsonData = new JSONArray(exifResults.toString("UTF-8"));
            JSONObject mainObject = jsonData.getJSONObject(0);
            reportJSONWarning(file.getAbsolutePath(), mainObject);
            // True if GeoTiffVersion is present, or if PixelScale and ModelTiePoint are both
            // present; either one alone is not enough.
            return mainObject.has("GeoTiffVersion") || (mainObject.has("PixelScale") && mainObject.has("ModelTiePoint"));
        }
        catch (Exception e)
        {
            log.error("invalid json", e);
        }

        return false;
    }
    
    //
    // given a string, return a string containing all the characters up to
    // the first non-integer character. Any further characters are dropped.
    //
    private static String truncateAfterFirstNonIntegerCharacter(String value) {
    	
    	// Removes everything from the first non-digit to the end. "8 8 8" gives "8" and "16" stays
    	// "16", while "abc" and "" both give "", which parseInteger then rejects, leaving the
    	// default in place.
    	return value.replaceAll("[^0-9].*","");
    }

    /**
     * When reading fails, the error is logged and nothing is stored under componentName.
     */
    private void processGeneralInfo(String componentName, File workFolder, String path, Map<String, MediaProcessingFacility.Result> result)
    {
        try
        {
            GeneralInfo gi = getGeneralInfo(workFolder, path);
            MediaProcessingFacility.Result generalInfo = new MediaProcessingFacility.Result();
            // The GeneralInfo is turned into XML text and stored as a text result.
            generalInfo.setText(gi.toXml());
            result.put(componentName, generalInfo);
        }
        catch (Exception e)
        {
            log.error("Failed to read general info for file: " + path, e);
        }
    }

    /**
     * Returns defaultValue and logs the field name and raw value when the text is not a valid int,
     * such as "12.5" or "".
     */
    private static int parseInteger(String value, int defaultValue, String fieldName)
    {
        int result = defaultValue;
        try
        {
            result = Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            log.error("Failed to parse " + fieldName + " value: " + value, e);
        }
        return result;
    }

    /**
     * Like parseInteger, but returns a boxed Double. Callers pass either 0.0 or the field's
     * current value as the default.
     */
    private static Double parseDouble(String value, Double defaultValue, String fieldName)
    {
        Double result = defaultValue;
        try
        {
            result = Double.parseDouble(value);
        }
        catch (NumberFormatException e)
        {
            log.error("Failed to parse " + fieldName + " value: " + value, e);
        }
        return result;
    }

    /**
     * Used as the first pass over the EXIF JSON to gather the English names of every EXIF-group
     * tag, so the second pass can leave out MakerNotes tags with the same name.
     */
    private static class ExifTagAccumulator implements ExifTagProcessor
    {
        public Set<String> exifTagNames = new HashSet();

        @Override
        public void processTag(String groupName, String englishTagName, String tagId, String value)
        {
            // Only the EXIF group is recorded; tags from any other group are ignored.
            if (kGroupName_EXIF.equals(groupName))
            {
                exifTagNames.add(englishTagName);
            }
        }
    }

    /**
     * A callback that receives each group-qualified tag after its key has been split into group
     * and name.
     */
    private interface ExifTagProcessor
    {
        void processTag(String groupName, String englishTagName, String tagId, String value);
    }

    /**
     * Applies the same key filtering as the main loop in processEXIF, so both passes see the same
     * set of tags.
     */
    private void iterateExifTags(JSONObject tagsObject, ExifTagProcessor processor) throws Exception
    {
        Iterator<?> iter = tagsObject.keys(); // key is a group name followed by ":" followed by an English tag name - example: MakerNotes:Make

        while (iter.hasNext())
        {
            String key = (String) iter.next();
            JSONObject prop = tagsObject.optJSONObject(key);
            if (prop == null)
            {
                continue;
            }

            // Splits at the first colon only, so a name that itself contains a colon stays in one
            // piece after the group.
            int pos = key.indexOf(':');
            if (pos == -1)
            {
                continue;
            }

            String groupName = key.substring(0, pos);
            String englishTagName = key.substring(pos + 1);
            String value = prop.optString("val", "").trim();
            String tag = prop.optString("id");
            processor.processTag(groupName, englishTagName, tag, value);
        }
    }

    /**
     * Reads EXIF and MakerNotes tags and stores each one as a child result of a single Result
     * under componentName. EXIF tags are keyed by "tid-" and the numeric id, except GPS tags,
     * which are keyed by their alphanumeric name. MakerNotes tags are renamed and kept only when
     * no EXIF tag shares their name. DateTimeDigitized and ISOSpeedRatings are filled from
     * fallbacks when missing.
     */
    private void processEXIF(String componentName, File workFolder, String shortPathName, Map<String, MediaProcessingFacility.Result> result)
    {
        String exifData = null;

        ByteArrayOutputStream results = new ByteArrayOutputStream();
        ExifTool exiftool = null;
        try
        {
            exiftool = ExifTool.acquire();
            // The # suffix asks for numeric values of Flash, MeteringMode and Orientation; -c sets
            // the coordinate format used for GPS values; and -D with -G gives group-qualified keys
            // whose values carry "id" and "val".
            exiftool.executeFile(shortPathName, new String[]
                    {
                        kArg_json, kArg_Error, kArg_Warning, "-EXIF:Flash#", "-EXIF:MeteringMode#", "-EXIF:Orientation#",
                        "-c", "%d %d %f", "-D", "-G", "-EXIF:*", "-MakerNotes:*"
                    }, results);
        }
        catch (IOException e)
        {
            // Only logged; the code goes on to parse whatever output was collected.
            log.error("error retrieving exif data", e);
        }
        finally
        {
            ExifTool.release(exiftool);
        }

        try
        {
            exifData = results.toString("UTF-8");
        }
        catch (Exception e)
        {
            log.error("error decoding exif data");
        }

        // Stored before parsing, so that if the JSON is invalid the component still gets a result,
        // with whatever tags were added before the failure.
        final MediaProcessingFacility.Result tags = new MediaProcessingFacility.Result();
        result.put(componentName, tags);
        try
        {
            log.debug("EXIF: " + exifData);
            JSONArray jsonData = new JSONArray(exifData);

            JSONObject mainObject = jsonData.getJSONObject(0);

            // Removes the Error and Warning entries before either pass runs.
            reportJSONWarning(shortPathName, mainObject);

            String dateTimeOriginal = null;
            boolean foundDateTimeDigitized = false;
            boolean foundIsoSpeedRatings = false;
            String baseIsoSpeedRatings = null;

            Map<String, String> makerNotes = new HashMap();

            ExifTagAccumulator exifTA = new ExifTagAccumulator();
            // Must finish before the main loop, because a MakerNotes key can come before the EXIF
            // key with the same name.
            iterateExifTags(mainObject, exifTA);

            // A tag is included from MakerNotes if it is not also part of the EXIF group
            // This is because if a tag exists in the EXIF group, then it's value is preferred over
            // similar one from the MakerNotes group.
            Set<String> exifTagNames = exifTA.exifTagNames;

            // The second pass over the same keys, this time building the result entries.
            Iterator<?> iter = mainObject.keys(); // key is a group name followed by ":" followed by an English tag name - example: MakerNotes:Make

            while (iter.hasNext())
            {
                String key = (String) iter.next();

                JSONObject prop = mainObject.optJSONObject(key);
                if (prop == null)
                {
                    continue;
                }

                int pos = key.indexOf(':');
                if (pos == -1)
                {
                    continue;
                }

                String groupName = key.substring(0, pos);
                String englishTagName = key.substring(pos + 1);
                String value = prop.optString("val", "").trim();
                String tag = prop.optString("id");

                if (kGroupName_EXIF.equals(groupName))
                {
                    // GPS tags keep a readable key, such as "GPSLatitude", instead of a numeric
                    // one.
                    if (englishTagName.indexOf("GPS") == 0)
                    {
                        tag = makeIntoXmlTag(englishTagName);
                    }
                    else
                    {
                        // If the id is missing, optString gives "", so the key becomes the bare
                        // "tid-".
                        tag = kTagNumber_Prefix + tag;
                    }
                }
                else if (kGroupName_MakerNotes.equals(groupName))
                {
                    // Only report MakerNotes tags if they're not also present in the EXIF tags
                    // This is because if a tag exists in the EXIF group, then it's value is preferred
                    // over similar one from the MakerNotes group.
                    if (exifTagNames.contains(englishTagName))
                    {
                        // Skipped before any other check, so this tag cannot set dateTimeOriginal,
                        // BaseISO or the ISO flag either.
                        continue;
                    }

                    // Renames these tags to the names the rest of the code and its consumers
                    // expect, so a MakerNotes CameraISO is later treated as ISOSpeedRatings.
                    if ("CameraModelName".equals(englishTagName))
                    {
                        tag = "Model";
                    }
                    else if ("CameraISO".equals(englishTagName) || "ISO".equals(englishTagName))
                    {
                        tag = kTagName_IsoSpeedRatings;
                    }
                    else if ("ExposureCompensation".equals(englishTagName))
                    {
                        tag = "ExposureBiasValue";
                    }
                    else
                    {
                        tag = makeIntoXmlTag(englishTagName);
                    }

                    // Checks the renamed key, so this applies only to a MakerNotes tag whose name
                    // is exactly LightSource.
                    if ("LightSource".equals(tag) && "natural".equals(value.toLowerCase()))
                    {
                        // map a natural light source to EXIF LightSource code 9
                        value = "9";
                    }
                }

                // Matches both the EXIF numeric key and a MakerNotes name, and keeps whichever
                // comes last in key order.
                if ("DateTimeOriginal".equals(tag) || kTagNumber_DateTimeOriginal.equals(tag))
                {
                    dateTimeOriginal = value;
                }

                if (kTagName_DateTimeDigitized.equals(tag) || kTagNumber_DateTimeDigitized.equals(tag))
                {
                    foundDateTimeDigitized = true;
                }

                if ("BaseISO".equals(tag))
                {
                    baseIsoSpeedRatings = value;
                }

                // A value that does not start with a digit, or an empty one, is dropped by the
                // continue below and does not count as an ISO found, which leaves room for the
                // BaseISO fallback.
                if (kTagName_IsoSpeedRatings.equals(tag) || kTagNumber_IsoSpeedRatings.equals(tag))
                {
                    // Skip an empty or non-numeric ISO value, keep looking
                    if (!value.isEmpty() && Character.isDigit(value.charAt(0)))
                    {
                        foundIsoSpeedRatings = true;
                    }
                    else
                    {
                        continue;
                    }
                }

                // EXIF tags go straight into the result, while MakerNotes tags wait in a map until
                // after the fallbacks. Tags from other groups are not stored.
                if (kGroupName_EXIF.equals(groupName))
                {
                    tags.results().put(tag, new MediaProcessingFacility.Result(value));
                }
                else if (kGroupName_MakerNotes.equals(groupName))
                {
                    // A later MakerNotes tag that renames to the same key, such as both CameraISO
                    // and ISO, replaces the earlier one.
                    makerNotes.put(tag, value);
                }
            }

            // Uses the DateTimeOriginal value as DateTimeDigitized when no digitized time was
            // found. Note that the key here is the name, not the "tid-36868" form.
            if (false == foundDateTimeDigitized && dateTimeOriginal != null)
            {
                tags.results().put(kTagName_DateTimeDigitized, new MediaProcessingFacility.Result(dateTimeOriginal));
            }

            // ensure the ISO tag exists, if no other ISO tags exist, use BaseISO if exists
            if (false == foundIsoSpeedRatings && baseIsoSpeedRatings != null)
            {
                // Uses BaseISO only when no tag with a numeric ISO value was seen.
                tags.results().put(kTagName_IsoSpeedRatings, new MediaProcessingFacility.Result(baseIsoSpeedRatings));
            }

            // Written last, so a MakerNotes entry replaces any fallback already stored under the
            // same key. The name check repeats the one at 857, which has already removed these
            // names.
            for (String tag : makerNotes.keySet())
            {
                // ignore the tags that are also part of the EXIF group.
                if (!exifTagNames.contains(tag))
                {
                    tags.results().put(tag, new MediaProcessingFacility.Result(makerNotes.get(tag)));
                }
            }
        }
        catch (Exception e)
        {
            log.error("invalid json", e);
        }
    }

    public static final String kTagName_IPTC_Caption = "Caption-Abstract";
    public static final String kTagName_IPTC_Writer = "Writer-Editor";
    public static final String kTagName_IPTC_ByLineWriter = "By-line";
    public static final String kTagName_IPTC_ByLineTitle = "By-lineTitle";
    public static final String kTagName_IPTC_State = "Province-State";
    public static final String kTagName_IPTC_CountryName = "Country-PrimaryLocationName";
    public static final String kTagName_IPTC_CountryCode = "Country-PrimaryLocationCode";

    /**
     * Maps IPTC short tag names to shorter XML element labels, and processIPTC reads it. Tags not
     * listed keep their own name.
     */
    protected static Map<String, String> elementMapTagToIptcLabel = new HashMap();

    /**
     * Runs once when the class loads, before any call to processIPTC.
     */
    static
    {
        elementMapTagToIptcLabel.put(kTagName_IPTC_Caption, "Caption");
        elementMapTagToIptcLabel.put(kTagName_IPTC_Writer, "Writer");
        elementMapTagToIptcLabel.put(kTagName_IPTC_ByLineWriter, "ByLineWriter");
        elementMapTagToIptcLabel.put(kTagName_IPTC_ByLineTitle, "ByLineTitle");
        elementMapTagToIptcLabel.put(kTagName_IPTC_State, "State");
        elementMapTagToIptcLabel.put(kTagName_IPTC_CountryName, "CountryName");
        elementMapTagToIptcLabel.put(kTagName_IPTC_CountryCode, "CountryCode");
    }

    /**
     * Turns each IPTC tag into XML elements inside a single iptc root and stores that XML as text
     * under componentName. An empty placeholder is stored first, so if the JSON is invalid the
     * placeholder stays there.
     */
    private void processIPTC(String componentName, File workFolder, String shortPathName, Map<String, MediaProcessingFacility.Result> result)
    {
        String iptcData = null;

        ByteArrayOutputStream results = new ByteArrayOutputStream();
        ExifTool exiftool = null;
        try
        {
            exiftool = ExifTool.acquire();
            // Uses -s short names so the keys can be looked up directly in
            // elementMapTagToIptcLabel.
            exiftool.executeFile(shortPathName, new String[]
                    {
                        kArg_json, kArg_short, kArg_Error, kArg_Warning, "-IPTC:*"
                    }, results);
        }
        catch (IOException e)
        {
            log.error("error retrieving IPTC data", e);
        }
        finally
        {
            ExifTool.release(exiftool);
        }

        try
        {
            iptcData = results.toString("UTF-8");
        }
        catch (Exception e)
        {
            log.error("error decoding IPTC data");
        }

        StringBuilder iptcXml = new StringBuilder();
        iptcXml.append("<iptc>");

        final MediaProcessingFacility.Result tags = new MediaProcessingFacility.Result();
        result.put(componentName, tags);
        try
        {
            JSONArray jsonData = new JSONArray(iptcData);
            JSONObject mainObject = jsonData.getJSONObject(0);

            reportJSONWarning(shortPathName, mainObject);

            Iterator<?> iter = mainObject.keys();
            while (iter.hasNext())
            {
                String tag = (String) iter.next();
                String label = tag;
                // Uses the mapped label if there is one, so "Caption-Abstract" becomes "Caption";
                // otherwise the tag name is used.
                if (elementMapTagToIptcLabel.containsKey(label))
                {
                    label = elementMapTagToIptcLabel.get(label);
                }
                // Removes characters that cannot appear in an element name, so "By-lineTitle" with
                // no mapping would become "BylineTitle".
                label = makeIntoXmlTag(label);

                Object valueObj = mainObject.opt(tag);
                if (valueObj == null)
                {
                    continue;
                }

                // A repeated IPTC field arrives as a JSON array and becomes one element per entry.
                // For example, keywords ["sea","sky"] give two Keywords elements.
                if (valueObj.getClass().equals(JSONArray.class))
                {
                    JSONArray array = mainObject.optJSONArray(tag);
                    if (array != null)
                    {
                        for (int i = 0; i < array.length(); i++)
                        {
                            // Values are trimmed and XML-escaped, so text such as "A & B" is
                            // written as "A &amp; B".
                            String value = array.getString(i).trim();
                            iptcXml.append("<" + label + ">");
                            iptcXml.append(StringEscapeUtils.escapeXml(value));
                            iptcXml.append("</" + label + ">");
                        }
                    }
                }
                else
                {
                    String value = mainObject.getString(tag).trim();
                    iptcXml.append("<" + label + ">");
                    iptcXml.append(StringEscapeUtils.escapeXml(value));
                    iptcXml.append("</" + label + ">");
                }
            }

            iptcXml.append("</iptc>");
            MediaProcessingFacility.Result iptc = new MediaProcessingFacility.Result();
            iptc.setText(iptcXml.toString());
            // Replaces the empty placeholder stored at 1006 with the finished XML.
            result.put(componentName, iptc);
            log.debug("IPTC: " + iptc.getText());
        }
        catch (Exception e)
        {
            log.error("invalid json", e);
        }
    }

    /**
     * Reads the raw XMP packet in binary form and stores it as text. Output that does not contain
     * an xpacket header is stored as an empty string.
     */
    private void extractXMP(String componentName, File workFolder, String shortPathName, Map<String, MediaProcessingFacility.Result> result)
    {
        String xmpData = null;

        ByteArrayOutputStream results = new ByteArrayOutputStream();
        ExifTool exiftool = null;
        try
        {
            exiftool = ExifTool.acquire();
            // With -xmp and -b the whole XMP block is written out as raw bytes instead of
            // individual tags.
            exiftool.executeFile(shortPathName, new String[]
                    {
                        "-xmp", "-b", "-m"
                    }, results);
        }
        catch (IOException e)
        {
            log.error("error retrieving xmp data", e);
        }
        finally
        {
            ExifTool.release(exiftool);
        }

        try
        {
            xmpData = results.toString("UTF-8");
        }
        catch (Exception e)
        {
            log.error("error decoding xmp data");
        }

        // figure out if exiftool reported any errors instead of XMP file contents here, and if so, put in a warning
        int pos = xmpData.indexOf("<?xpacket");
        // No packet header means the output held only messages or nothing at all, so the stored
        // text is empty.
        if (pos < 0)
        {
            xmpData = "";
        }
        else if (pos > 0)
        {
            // Any text before the header is treated as ExifTool messages; it is logged and cut off
            // so that the stored text starts at "<?xpacket".
            String warning = xmpData.substring(0, pos);
            log.warn("exiftool reports: " + warning);
            xmpData = xmpData.substring(pos);
        }

        MediaProcessingFacility.Result xmp = new MediaProcessingFacility.Result();
        xmp.setText(xmpData);
        result.put(componentName, xmp);
        log.debug("XMP: " + xmpData);
    }

    /**
     * Writes the given XMP to tmp.xmp in the work folder, then has ExifTool copy every XMP tag
     * from it into a new file next to the media file. Returns an empty Result when the ExifTool
     * call returns, or a Result holding a message when writing the temp file fails or the media
     * file still exists afterwards.
     */
    private MediaProcessingFacility.Result embedXMP(String xmp, File file, File workFolder)
    {
        // Fixed name in the work folder, so two embeds that share a folder overwrite each other's
        // input.
        File tagsFile = new File(workFolder, "tmp.xmp");
        try
        {
            try (OutputStream out = new FileOutputStream(tagsFile))
            {
                // Written as UTF-8 so that non-ASCII XMP values keep their bytes.
                out.write(xmp.getBytes("UTF-8"));
            }
        }
        catch (Exception e)
        {
            log.error("unable to write xmp to tmp.xmp", e);
            // Stops before ExifTool is acquired and gives the exception message back as text.
            return new MediaProcessingFacility.Result("unexpected error: " + e.getMessage());
        }

        ExifTool exiftool = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The output goes in the same directory under a dot-prefixed random name, so the later
        // renameTo stays on the same file system and does not clash with existing files.
        File outputFile = new File(file.getParentFile(), "." + UUID.randomUUID().toString());

        MediaProcessingFacility.Result result = new MediaProcessingFacility.Result();

        try
        {
            exiftool = ExifTool.acquire();
            // -tagsfromfile with -xmp:all copies the XMP tags from tmp.xmp, and -o sends the
            // result to outputFile; any messages are collected in baos.
            exiftool.executeFile(file.getAbsolutePath(), new String[]
                    {
                        "-overwrite_original", "-tagsfromfile", tagsFile.getAbsolutePath(),
                        "-xmp:all",
                        "-o", outputFile.getAbsolutePath()
                    }, baos);

            /*
             * If the media file is still present, report exiftool's output as the error;
             * otherwise move the output file into its place.
             */
            if (file.exists())
            {
                log.error("unable to embed xmp in " + file.getAbsolutePath() + ", exiftool reports:\n" + baos.toString("UTF-8"));
                result = new MediaProcessingFacility.Result("unable to embed, exiftool reports: " + baos.toString("UTF-8"));
            }
            else
            {
                // The boolean returned by renameTo is not checked, so a failed rename still gives
                // the empty, successful-looking result.
                outputFile.renameTo(file);
            }
        }
        catch (IOException e)
        {
            // Only logged; the empty Result created above is returned.
            log.error("error embedding xmp into " + file.getAbsolutePath(), e);
        }
        finally
        {
            ExifTool.release(exiftool);
        }

        // An empty Result stands for success here, while a text Result holds the error message.
        return result;
    }
}
