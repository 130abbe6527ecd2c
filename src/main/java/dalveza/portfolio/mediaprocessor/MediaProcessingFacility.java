/*
 * Defines the shared base for media processing facilities, which take a request's media file and
 * named tasks and return results keyed by task name. Task holds one operation's options in public
 * fields. xmlComponentToTask fills a Task from an XML element's attributes, and taskToJson writes
 * a Task back out as a JSON object whose keys are mostly the same Parameter tokens. At class load,
 * RGB and CMYK ICC profile names are read once from a properties file under the server home, with
 * built-in defaults, and taskToJson adds them to every derivative task.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.esp.deployment.Manifest;
import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.server.mediaprocessorclient.Parameter;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.PortfolioPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.SystemUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xmlwise.XmlElement;

/**
 * Base class for a collection of media processing operations, for example "Collage mediaprocessor",
 * "GraphicsMagick".
 */

public abstract class MediaProcessingFacility
{
	/**
	 * The static block below logs through this field, so it must stay above that block in textual
	 * order; moved below it, the logger would still be null when a read failure is reported.
	 */
	private static Logger log = LoggerFactory.getLogger(MediaProcessingFacility.class);
	/**
	 * In milliseconds: 30 × 60 × 1000 = 1,800,000.
	 */
	public static final int DEFAULT_FACILITY_TIMEOUT = 1800000; // 30 minutes
	
	// Selected ICC profiles, read from the media engine's ICCProfilePreferences.properties file
	private static final String ICC_PROFILE_RGB;
	private static final String ICC_PROFILE_CMYK;

    static {
        // Runs once, when the class is initialized. Locals gather the values so that each final
        // field is assigned exactly once at the end, whichever path is taken.
        Properties prop = new Properties();
        String rgbProfile = ""; 
        String cmykProfile = ""; 
        // Try-with-resources closes the stream even if load fails; the path is computed again in
        // the catch only for the log message.
        try (FileInputStream in = new FileInputStream(getICCProfilePreferencesPath())) {
            prop.load(in);
            // getProperty returns null for a missing key, which the checks below treat like an
            // empty value.
            rgbProfile = prop.getProperty("rgb");
            cmykProfile = prop.getProperty("cmyk");
        } catch (IOException ex) {
            // Only IOException is handled here; the locals keep their empty initial values, which
            // sends both profiles to the defaults below.
            log.error("Failed to read ICC profile preferences from file " + getICCProfilePreferencesPath() + ", using defaults");
        }
        
        // Each profile falls back on its own, so a file that sets only "cmyk" still gets the
        // default RGB profile.
        if (rgbProfile == null || rgbProfile.isEmpty()) {
            rgbProfile = "sRGB Color Space Profile.icm";
        }
        
        if (cmykProfile == null || cmykProfile.isEmpty()) {
            cmykProfile = "ISOcoated_v2_eci.icc";
        }
        
        ICC_PROFILE_RGB = rgbProfile;
        ICC_PROFILE_CMYK = cmykProfile;
    }
	
	// Performs the tasks of the request on its media file; results are keyed by task name
	public abstract Map<String, Result> process( MediaProcessorRequest request )
		throws Exception;

	public abstract String facilityId();
	
	// ---------------------------------------------------------------------------------------
	public static void checkProcessParameters( MediaProcessorRequest request)
		throws Exception
	{
		// Checks only for null: an empty task map, or a file or folder that does not exist,
		// passes. Any null raises a plain Exception with a fixed message.
		File file = request.getMediaFile();
		Map<String, Task> tasks = request.getTasks();
		File workFolder = request.getWorkFolder();
		
		if (file == null || tasks == null || workFolder == null)
		{
			throw new Exception("bad parameters for process method");
		}
	}
	
	// ---------------------------------------------------------------------------------------
	static String getExtension( String path )
	{
		// Searches the whole path string for its last dot and lowercases what follows, e.g.
		// "photo.JPG" gives "jpg" and "a.tar.gz" gives "gz"; with no dot the result is "".
		int pos = path.lastIndexOf('.');
		if (pos == -1) return "";
		return path.substring(pos + 1).toLowerCase();
	}

	// ---------------------------------------------------------------------------------------
	static boolean isExtension( String path, String ext )
	{
		// The extension side is lowercased already, so ext must be given in lowercase: ("a.PNG",
		// "png") is true, ("a.png", "PNG") is false.
		return getExtension(path).toLowerCase().equals(ext);
	}

	// ---------------------------------------------------------------------------------------
	public static class Result 
	{
		/**
		 * Each one-argument constructor fills one of file, data or text and leaves the other two
		 * null; nested results live in a separate map.
		 */
		public Result(File file) { this.file = file; }
		public Result(byte[] data) { this.data = data; }
		public Result(String text) { this.text = text; }
		public Result() {}
		
		public File getFile() { return file; }
		public void setFile(File file) { this.file = file; }

		public byte[] getData() { return data; }
		public void setData(byte[] data) { this.data = data; }

		public String getText() { return text; }
		public void setText(String text) { this.text = text; }

		/**
		 * Created lazily on first call and the same map is returned afterwards, so callers add
		 * nested results by putting into the returned map.
		 */
		public Map<String, Result> results() 
		{ 
			if (results == null) results = new HashMap<String, Result>();
			return results;
		}

		private File file;
		private byte[] data;
		private String text;

		private Map<String, Result> results;
	}

	/**
	 * taskToJson writes the constant name, so a task parsed from the XML type "info" is sent as
	 * "generalInfo".
	 */
	public static enum TaskType 
	{ 
		derivative,
		metadata,
		generalInfo 
	}

	/**
	 * The XML labels differ for some constants: "ms-office" maps to office, "movie" to av and
	 * "doctext" to docText. JSON output uses the constant names.
	 */
	public static enum MetadataType 
	{
		xmp,
		exif,
		iptc,
		docText,
		office,
		av,
    	geo
	}

	// What color space is used in resulting file of derivative task
	public static enum ColorSpace 
	{
		/**
		 * Parsed from the labels "RGB", "CMYK", "Grayscale" and "BlackWhite"; JSON output uses the
		 * lowercase constant names.
		 */
		rgb,
		cmyk,
		grayscale,
		blackwhite
	}

	/**
	 * Mutable bag of options with public fields; the initializers below are what a task has when
	 * the XML gives no value.
	 */
	public static class Task
	{
		public Task() {}
		/**
		 * Copies every field one by one, so a field added to Task must also be added here or in
		 * copyWatermarkSettings, or copies will silently keep its default. A null source leaves
		 * all defaults.
		 */
		public Task( Task o )
		{
			if (o == null) return;
			type = o.type;
			metadataType = o.metadataType;
			format = o.format;
			dimensionUnits = o.dimensionUnits;
			maxDimensionX = o.maxDimensionX;
			maxDimensionY = o.maxDimensionY;
			jpegQuality = o.jpegQuality;
			colorspace = o.colorspace;
			colors = o.colors;
			alwaysColorCorrect = o.alwaysColorCorrect;
			stripColorProfile = o.stripColorProfile;
			retainTransparency = o.retainTransparency;
			shouldRemoveAlpha = o.shouldRemoveAlpha;
			embed = o.embed;
			text = o.text;
			destination = o.destination;
			resolution = o.resolution;
			saveMetadata = o.saveMetadata;
			extractQuickly = o.extractQuickly;
			orientation = o.orientation;
			maxVideoDimensionX = o.maxVideoDimensionX;
			maxVideoDimensionY = o.maxVideoDimensionY;
			maxDuration = o.maxDuration;
			resizeType = o.resizeType;
			resizePercent = o.resizePercent;
			cropToFit = o.cropToFit;
			cropX = o.cropX;
			cropY = o.cropY;
			cropWidth = o.cropWidth;
			cropHeight = o.cropHeight;
			upscale = o.upscale;
			compressionType = o.compressionType;
			bigEndianTiff = o.bigEndianTiff;
			dngEmbedRaw = o.dngEmbedRaw;
			dngJpegPreview = o.dngJpegPreview;
			dngCameraRawVersion = o.dngCameraRawVersion;
			sphericalPercentEnlarge = o.sphericalPercentEnlarge;		
			sidCompressionRatio = o.sidCompressionRatio;
			useGeoMediaProcessor = o.useGeoMediaProcessor;
			applyDynamicRangeStretch = o.applyDynamicRangeStretch;
			intermediateDerivative = o.intermediateDerivative;
			// The watermark fields are copied by a separate public method so they can also be
			// taken from another task on their own.
			copyWatermarkSettings(o);
		}
		
		/**
		 * Copies the ten watermark fields only; t must not be null.
		 */
		public void copyWatermarkSettings(Task t) {	
			watermark = t.watermark;
			watermarkColor = t.watermarkColor;
			watermarkFont = t.watermarkFont;
			watermarkFontSize = t.watermarkFontSize;
			watermarkFontStyle = t.watermarkFontStyle;
			watermarkPosition = t.watermarkPosition;
			watermarkTransparency = t.watermarkTransparency;
			watermarkType = t.watermarkType;
			watermarkIsTiled = t.watermarkIsTiled;
			watermarkTileSpacing = t.watermarkTileSpacing;
		}
		
		/**
		 * Only metadata tasks of type docText are limited, to files whose extension is a document
		 * text extension; every other task is allowed for any file.
		 */
		public boolean isAllowedForFile( File file )
		{
			boolean result = true;
			
			if (type == TaskType.metadata && metadataType == MetadataType.docText)
			{
				// DocText only runs on document text file formats
				result = MediaTypes.isDocumentTextExtension(Utilities.getExtension(file));
			}
			
			return result;
		}
		
		/**
		 * The embed flag counts only for metadata tasks; on other task types it is ignored here.
		 */
		public boolean isMetadataEmbed() { return type == TaskType.metadata && embed; } 

		public TaskType type;
		public MetadataType metadataType;
		public String format;
		public String dimensionUnits;
		/**
		 * Parsed through Float in xmlComponentToTask, so values carry float precision even though
		 * stored as double.
		 */
		public double maxDimensionX = 0f;
		public double maxDimensionY = 0f;
		public int jpegQuality = 0;
		public ColorSpace colorspace;
		public boolean alwaysColorCorrect = false;
		public boolean stripColorProfile = false;
		public int colors = 0;
		public boolean retainTransparency = true;
		public boolean shouldRemoveAlpha = false;
		public boolean embed = false;
		public String text;
		public String destination;
		public double resolution = 0f;
		public boolean saveMetadata = true;
		public boolean extractQuickly = false;
		/**
		 * Not read from XML; it keeps 1 unless set directly or copied, and taskToJson always sends
		 * it for derivative tasks.
		 */
		public int orientation = 1;
		public int maxVideoDimensionX = 0;
		public int maxVideoDimensionY = 0;
		public int maxDuration = 0;
		public String resizeType;
		public int resizePercent = 0;
		public boolean cropToFit = false;
		public int cropX = 0;
		public int cropY = 0;
		public int cropWidth = 0;
		public int cropHeight = 0;
		public boolean upscale = false;
		public String compressionType;
		public boolean bigEndianTiff = false;
		public boolean dngEmbedRaw = false;
		public String dngJpegPreview;
		public String dngCameraRawVersion;
		public double sphericalPercentEnlarge = 0;
		/**
		 * xmlComponentToTask assigns this field from its attribute without a check, so a parsed
		 * derivative task holds whatever the element gives rather than this default.
		 */
		public String sidCompressionRatio = "20";
		/**
		 * Not set from XML; taskToJson writes it for every task type.
		 */
		public boolean useGeoMediaProcessor = false;
		public boolean applyDynamicRangeStretch = false;
		public boolean intermediateDerivative = false;
		
		// Watermarking
		public String watermark;
		public String watermarkType;
		public String watermarkPosition;
		public String watermarkFont;
		public String watermarkFontStyle;
		/**
		 * Defaults for the watermark: font size 9, transparency 50, color 0; they are replaced
		 * only when the attribute is present.
		 */
		public int watermarkFontSize = 9;
		public int watermarkTransparency = 50;
		public int watermarkColor = 0;
		public boolean watermarkIsTiled = false;
		public double watermarkTileSpacing = 0;
	}
	
	/**
	 * An unrecognized or missing type attribute leaves type null and fills no other field;
	 * taskToJson then cannot be called on that task, since it reads type.toString().
	 */
	public static Task xmlComponentToTask(XmlElement el ) {
		Task result = new Task();
		
		String componentType = el.getAttribute("type");
		if ("derivative".equals(componentType)) {
			result.type = TaskType.derivative;
		}
		else if ("metadata".equals(componentType)) {
			result.type = TaskType.metadata;
		}
		else if ("info".equals(componentType)) {
			result.type = TaskType.generalInfo;
		}

		// These three are used only in the metadata branch.
		String modify, metadataType, xmp;

		if ("derivative".equals(componentType)) {
			
			// Attribute names are the Parameter tokens, the same keys taskToJson writes, so most
			// options round-trip under one name.
			String format = el.getAttribute(Parameter.DerivativeFormat.token());
			String resolution = el.getAttribute(Parameter.Resolution.token());
			String maxDimensionX = el.getAttribute(Parameter.MaxDimensionX.token());
			String maxDimensionY = el.getAttribute(Parameter.MaxDimensionY.token());
			String maxVideoDimensionX = el.getAttribute(Parameter.MaxVideoDimensionX.token());
			String maxVideoDimensionY = el.getAttribute(Parameter.MaxVideoDimensionY.token());
			String jpegQuality = el.getAttribute(Parameter.JpegQuality.token());
			String colorspace = el.getAttribute(Parameter.Colorspace.token());
			String alwaysColorCorrect = el.getAttribute(Parameter.AlwaysColorCorrect.token());
			String stripColorProfile = el.getAttribute(Parameter.StripColorProfile.token());
			String colors = el.getAttribute(Parameter.Colors.token());
			String retainTransparency = el.getAttribute(Parameter.RetainTransparency.token());
			String shouldRemoveAlpha = el.getAttribute(Parameter.ShouldRemoveAlpha.token());
			String maxDuration = el.getAttribute(Parameter.MaxDuration.token());
			String destination = el.getAttribute(Parameter.Destination.token());
			String resizeType = el.getAttribute(Parameter.ResizeType.token());
			String dimensionUnits = el.getAttribute(Parameter.DimensionUnits.token());
			String resizePercent = el.getAttribute(Parameter.ResizePercent.token());
			String cropToFit = el.getAttribute(Parameter.CropToFit.token());
			String cropX = el.getAttribute(Parameter.CropX.token());
			String cropY = el.getAttribute(Parameter.CropY.token());
			String cropWidth = el.getAttribute(Parameter.CropWidth.token());
			String cropHeight = el.getAttribute(Parameter.CropHeight.token());
			String compressionType = el.getAttribute(Parameter.CompressionType.token());
			String bigEndianTiff = el.getAttribute(Parameter.BigEndianTiff.token());
			String dngEmbedRaw = el.getAttribute(Parameter.DngEmbedRaw.token());
			String dngJpegPreview = el.getAttribute(Parameter.DngJpegPreview.token());
			String dngCameraRawVersion = el.getAttribute(Parameter.DngCameraRawVersion.token());
			String sidCompressionRatio = el.getAttribute(Parameter.SidCompressionRatio.token());
			String applyDynamicRangeStretch = el.getAttribute(Parameter.ApplyDynamicRangeStretch.token());
		
			// Watermarking
			String watermark = el.getAttribute(Parameter.Watermark.token());
			String watermarkType = el.getAttribute(Parameter.WatermarkType.token());
			String watermarkFont = el.getAttribute(Parameter.WatermarkFont.token());
			String watermarkFontStyle = el.getAttribute(Parameter.WatermarkFontStyle.token());
			String watermarkFontSize = el.getAttribute(Parameter.WatermarkFontSize.token());
			String watermarkPosition = el.getAttribute(Parameter.WatermarkPosition.token());
			String watermarkTransparency = el.getAttribute(Parameter.WatermarkTransparency.token());
			String watermarkColor = el.getAttribute(Parameter.WatermarkColor.token());
			String watermarkIsTiled = el.getAttribute(Parameter.WatermarkIsTiled.token());
			String watermarkTileSpacing = el.getAttribute(Parameter.WatermarkTileSpacing.token());
			String saveMetadata = el.getAttribute(Parameter.SaveMetadata.token());
			String extractQuickly = el.getAttribute(Parameter.ExtractQuickly.token());
			String upscale = el.getAttribute(Parameter.Upscale.token());
			
			String sphericalPercentEnlarge = el.getAttribute(Parameter.SphericalPercentEnlarge.token());
			
			result.format = format;
			result.dimensionUnits = dimensionUnits;
			// parseBoolean gives true only for "true" in any case; any other value, including "",
			// sets false.
			if (saveMetadata != null) result.saveMetadata = Boolean.parseBoolean(saveMetadata);
			if (extractQuickly != null) result.extractQuickly = Boolean.parseBoolean(extractQuickly);
			// A non-numeric value throws NumberFormatException out of this method; no parse below
			// catches it.
			if (resolution != null && resolution.length() > 0) result.resolution = Double.valueOf(resolution);

			// The Y dimension is expected whenever the X dimension is given
			if (maxDimensionX != null && maxDimensionX.length() > 0) {
				// The Y value is parsed whenever X is non-empty, so an element with X but no Y
				// fails in Float.valueOf rather than leaving Y at 0.
				result.maxDimensionX = Float.valueOf(maxDimensionX).floatValue();
				result.maxDimensionY = Float.valueOf(maxDimensionY).floatValue();
			}
			
			// Boolean.valueOf is true only for "true" ignoring case, so "yes" or "1" give false.
			if (upscale != null && upscale.length() > 0) result.upscale = Boolean.valueOf(upscale);

			// Same pairing as the image dimensions: Y is parsed whenever X is present.
			if (maxVideoDimensionX != null && maxVideoDimensionX.length() > 0) {
				result.maxVideoDimensionX = Integer.valueOf(maxVideoDimensionX);
				result.maxVideoDimensionY = Integer.valueOf(maxVideoDimensionY);
			}
			
			if (jpegQuality != null && jpegQuality.length() > 0) result.jpegQuality = Integer.valueOf(jpegQuality);
			if (maxDuration != null && maxDuration.length() > 0) result.maxDuration = Integer.valueOf(maxDuration);

			// Rebuilds the destination as the parent resolved by NativeAgent, then File.separator,
			// then the file name. Any exception on the way falls back to the raw attribute value,
			// after a warning.
			if (destination != null && !destination.isEmpty()) {
				try {
					PortfolioPath ppath = new PortfolioPath(destination);
					String filename = ppath.getName();
					PortfolioPath parent = ppath.getParent();
					result.destination = NativeAgent.resolvePath(parent.toString()) + File.separator + filename;
				}
				catch(Exception e) {
					log.warn("MediaProcessorFacility: Could not convert destination path with NativeAgent");
					result.destination = destination;
				}
			}
			
			// Labels are matched case-sensitively; "rgb" or an absent attribute leaves colorspace
			// null, and taskToJson then omits the key.
			if ("RGB".equals(colorspace)) {
				result.colorspace = ColorSpace.rgb;
			}
			else if ("CMYK".equals(colorspace)) {
				result.colorspace = ColorSpace.cmyk;
			}
			else if ("Grayscale".equals(colorspace)) {
				result.colorspace = ColorSpace.grayscale;
			}
			else if ("BlackWhite".equals(colorspace)) {
				result.colorspace = ColorSpace.blackwhite;
			}

			// Matches exactly "true", case-sensitively, unlike the Boolean.valueOf checks used for
			// other flags.
			result.alwaysColorCorrect = Boolean.TRUE.toString().equals(alwaysColorCorrect);
			result.stripColorProfile = Boolean.TRUE.toString().equals(stripColorProfile);
			// Only null is skipped here, so a value that is present must be numeric; an empty
			// string reaches Integer.valueOf and throws.
			if (colors != null) result.colors = Integer.valueOf(colors);
			
			if (retainTransparency != null && retainTransparency.length() > 0) result.retainTransparency = Boolean.valueOf(retainTransparency);
			if (shouldRemoveAlpha != null && shouldRemoveAlpha.length() > 0) result.shouldRemoveAlpha = Boolean.valueOf(shouldRemoveAlpha);

			// resizeType and compressionType are copied as they are, null included.
			result.resizeType = resizeType;
			if (resizePercent != null && resizePercent.length() > 0) result.resizePercent = Integer.valueOf(resizePercent);
			if (cropToFit != null && cropToFit.length() > 0) result.cropToFit = Boolean.valueOf(cropToFit);
			if (cropX != null && cropX.length() > 0) result.cropX = Integer.valueOf(cropX);
			if (cropY != null && cropY.length() > 0) result.cropY = Integer.valueOf(cropY);
			if (cropWidth != null && cropWidth.length() > 0) result.cropWidth = Integer.valueOf(cropWidth);
			if (cropHeight != null && cropHeight.length() > 0) result.cropHeight = Integer.valueOf(cropHeight);
			result.compressionType = compressionType;
			
			if (bigEndianTiff != null && bigEndianTiff.length() > 0) result.bigEndianTiff = Boolean.valueOf(bigEndianTiff);
			if (dngEmbedRaw != null && dngEmbedRaw.length() > 0) result.dngEmbedRaw = Boolean.valueOf(dngEmbedRaw);
			// Parsed as double, e.g. "12.5" gives 12.5.
			if (sphericalPercentEnlarge != null && !sphericalPercentEnlarge.isEmpty()) {
				result.sphericalPercentEnlarge = Double.valueOf(sphericalPercentEnlarge);
			}
			if (applyDynamicRangeStretch != null && applyDynamicRangeStretch.length() > 0) result.applyDynamicRangeStretch = Boolean.valueOf(applyDynamicRangeStretch);
			result.dngJpegPreview = dngJpegPreview;
			result.dngCameraRawVersion = dngCameraRawVersion;
			// Copied without a check, replacing the field's "20" default.
			result.sidCompressionRatio = sidCompressionRatio;
			
			// Watermarking
			result.watermark = watermark;
			result.watermarkType = watermarkType;
			result.watermarkFont = watermarkFont;
			result.watermarkFontStyle = watermarkFontStyle;
			
			// As with colors, these watermark values are skipped only when null, so a present
			// value must parse.
			if (watermarkFontSize != null) result.watermarkFontSize = Integer.valueOf(watermarkFontSize);
			
			result.watermarkPosition = watermarkPosition;
			
			if (watermarkTransparency != null) result.watermarkTransparency = Integer.valueOf(watermarkTransparency);
			if (watermarkColor != null) result.watermarkColor = Integer.valueOf(watermarkColor);
			if (watermarkIsTiled != null) result.watermarkIsTiled = Boolean.valueOf(watermarkIsTiled);
			if (watermarkTileSpacing != null) result.watermarkTileSpacing = Double.valueOf(watermarkTileSpacing);
		}
		else if ("metadata".equals(componentType)) {
			// "modify" is a literal name rather than a Parameter token; taskToJson writes the same
			// literal key.
			modify = el.getAttribute("modify");
			metadataType = el.getAttribute(Parameter.MetadataType.token());
			
			// An unknown or absent metadata type leaves metadataType null, and taskToJson then
			// leaves out the key.
			if ("exif".equals(metadataType)) {
				result.metadataType = MetadataType.exif;
			}
			else if ("xmp".equals(metadataType)) {
				result.metadataType = MetadataType.xmp;
			}
			else if ("iptc".equals(metadataType)) {
				result.metadataType = MetadataType.iptc;
			}
			else if ("ms-office".equals(metadataType)) {
				result.metadataType = MetadataType.office;
			}
			else if ("movie".equals(metadataType)) {
				result.metadataType = MetadataType.av;
			}
			else if ("doctext".equals(metadataType)) {
				result.metadataType = MetadataType.docText;
			}
			else if ("geo".equals(metadataType)) {
				result.metadataType = MetadataType.geo;
			}
			
			// embed is true only for exactly "true"; "True" gives false.
			result.embed = "true".equals(modify);
			// The element's body text becomes task.text, only when it is non-empty.
			xmp = el.getValue();
			if (xmp != null && !xmp.isEmpty()) result.text = xmp;
		}
		
		return result;
	}
	
	/**
	 * Requires a non-null type. Every task gets type, name and the geo flag; a generalInfo task
	 * gets only those three keys.
	 */
	public static JSONObject taskToJson(String name, Task task) throws JSONException {
		JSONObject jsonComp = new JSONObject();
		String componentType = task.type.toString();
		jsonComp.put("type", componentType);
		jsonComp.put("name", name);
		jsonComp.put(Parameter.UseGeoMediaProcessor.token(), task.useGeoMediaProcessor);

		if (task.type == TaskType.derivative) {

			// org.json drops a key when put is given a null value, so unset string options such as
			// format or resizeType are simply absent from the output.
			jsonComp.put(Parameter.DerivativeFormat.token(), task.format);
			jsonComp.put(Parameter.Resolution.token(), task.resolution);
			jsonComp.put(Parameter.DimensionUnits.token(), task.dimensionUnits);
			jsonComp.put(Parameter.MaxDimensionX.token(), task.maxDimensionX);
			jsonComp.put(Parameter.MaxDimensionY.token(), task.maxDimensionY);
			jsonComp.put(Parameter.Upscale.token(), task.upscale);
			jsonComp.put(Parameter.JpegQuality.token(), task.jpegQuality);
			
			if (task.colorspace != null) {
				jsonComp.put(Parameter.Colorspace.token(), task.colorspace.toString());
			}
			
			// Written only when true, so the consumer must read a missing key as false.
			if (task.alwaysColorCorrect) {
				jsonComp.put(Parameter.AlwaysColorCorrect.token(), task.alwaysColorCorrect);
			}
			
			if (task.stripColorProfile) {
				jsonComp.put(Parameter.StripColorProfile.token(), task.stripColorProfile);
			}
			
			jsonComp.put(Parameter.Colors.token(), task.colors);
			// Every derivative task carries the profile names chosen once at class load, whatever
			// its colorspace.
			jsonComp.put(Parameter.ICCProfileRGB.token(), ICC_PROFILE_RGB);
			jsonComp.put(Parameter.ICCProfileCMYK.token(), ICC_PROFILE_CMYK);
			jsonComp.put(Parameter.RetainTransparency.token(), task.retainTransparency);
			jsonComp.put(Parameter.ShouldRemoveAlpha.token(), task.shouldRemoveAlpha);
			jsonComp.put(Parameter.Orientation.token(), task.orientation);
			jsonComp.put(Parameter.ResizeType.token(), task.resizeType);
			jsonComp.put(Parameter.ResizePercent.token(), task.resizePercent);
			jsonComp.put(Parameter.CropToFit.token(), task.cropToFit);
			jsonComp.put(Parameter.CropX.token(), task.cropX);
			jsonComp.put(Parameter.CropY.token(), task.cropY);
			jsonComp.put(Parameter.CropWidth.token(), task.cropWidth);
			jsonComp.put(Parameter.CropHeight.token(), task.cropHeight);
			jsonComp.put(Parameter.CompressionType.token(), task.compressionType);
			jsonComp.put(Parameter.BigEndianTiff.token(), task.bigEndianTiff);
			jsonComp.put(Parameter.DngEmbedRaw.token(), task.dngEmbedRaw);
			jsonComp.put(Parameter.DngJpegPreview.token(), task.dngJpegPreview);
			jsonComp.put(Parameter.DngCameraRawVersion.token(), task.dngCameraRawVersion);
			jsonComp.put(Parameter.SidCompressionRatio.token(), task.sidCompressionRatio);
			
			jsonComp.put(Parameter.ApplyDynamicRangeStretch.token(), task.applyDynamicRangeStretch);
			
			jsonComp.put(Parameter.SphericalPercentEnlarge.token(), task.sphericalPercentEnlarge);
			
			// Only text watermarks are unescaped; any other type, or a null watermark, is passed
			// on unchanged.
			String watermarkText = task.watermark;
			if ("text".equals(task.watermarkType) && task.watermark != null) {
				watermarkText = watermarkText.replace("\\n", "\n");  // turn escaped \n sequences into real line breaks
			}
			jsonComp.put(Parameter.Watermark.token(), watermarkText);
			jsonComp.put(Parameter.WatermarkType.token(), task.watermarkType);
			jsonComp.put(Parameter.WatermarkPosition.token(), task.watermarkPosition);
			jsonComp.put(Parameter.WatermarkFont.token(), task.watermarkFont);
			jsonComp.put(Parameter.WatermarkFontStyle.token(), task.watermarkFontStyle);
			jsonComp.put(Parameter.WatermarkFontSize.token(), task.watermarkFontSize);
			jsonComp.put(Parameter.WatermarkTransparency.token(), task.watermarkTransparency);
			jsonComp.put(Parameter.WatermarkColor.token(), task.watermarkColor);
			// Spacing is sent only with the tiled flag; for untiled watermarks neither key
			// appears.
			if (task.watermarkIsTiled) {
				jsonComp.put(Parameter.WatermarkIsTiled.token(), true);
				jsonComp.put(Parameter.WatermarkTileSpacing.token(), task.watermarkTileSpacing);
			}
		}
		else if (task.type == TaskType.metadata) {
			// Metadata tasks carry only the type, the extractQuickly flag, the modify flag and,
			// when present, the content.
			boolean modify = task.embed;
			
			if (task.metadataType != null) {
				jsonComp.put(Parameter.MetadataType.token(), task.metadataType.toString());
			}
			
			jsonComp.put(Parameter.ExtractQuickly.token(), task.extractQuickly);
			jsonComp.put("modify", modify);
			
			String xmp = task.text;
			// An empty text is treated as no content, mirroring the check in xmlComponentToTask.
			if (xmp != null && !xmp.isEmpty()) {
				jsonComp.put(Parameter.MetadataContent.token(), xmp);
			}
		}
	
		return jsonComp;
	}

	/**
	 * Uses the server home from Manifest; if that throws or gives null, falls back to a fixed
	 * install folder chosen by operating system. The file is then looked up at
	 * home/applications/media-engine/Bin/ICCProfilePreferences.properties.
	 */
	private static String getICCProfilePreferencesPath() {
        File serverHome = null;
        try {
            serverHome = Manifest.getServerHome();
        } catch(Exception e) {
            // falls back to the default install locations below
        }
        if (serverHome == null) {
            if (SystemUtils.IS_OS_WINDOWS) {
                serverHome = new File("C:\\Program Files (x86)\\Dalveza\\Portfolio Server");
            }
            else {
                serverHome = new File("/Applications/Dalveza/Portfolio Server");	
            }
        }
        // Joined with File.separator, so the path uses backslashes on Windows and slashes
        // elsewhere.
        String path = serverHome.getAbsolutePath() + File.separator + "applications" + File.separator + "media-engine" + File.separator + "Bin" + File.separator + "ICCProfilePreferences.properties";
        return path;
    }
}
