/*
 * Static helpers for the media processor: ExifTool metadata reads and writes, conversion of image
 * sizes to pixels, framing of results written to a caller's stream, stream and file copying,
 * XML-safe text, and locating the server and media engine folders. Each ExifTool helper acquires
 * an instance, runs one command, logs any exception from that command instead of rethrowing it,
 * and releases the instance in finally. The return*Content methods share one framing, built with
 * writeLine in UTF-8: a description line, a byte-count line, then the raw bytes.
 * getResultsForRasterWorkfile runs a media handler on a sub-request, pops that sub-request, and
 * then copies metadata into the derivatives it produced.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.mediaprocessor.MediaProcessingFacility.Result;
import dalveza.portfolio.mediaprocessor.MediaProcessingFacility.Task;
import dalveza.portfolio.mediaprocessor.MediaProcessingFacility.TaskType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.SystemUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utilities
{
	public final static long        DEFAULT_MEDIA_PROCESSING_TIMEOUT = 300000;

    private static final Logger log = LoggerFactory.getLogger(Utilities.class);

    /**
     * Return the logger object for the media engine.
     *
     */
	public static Logger getLogger() {return log;}

	static public void copyMetadataExifTool(String fromPath, String toPath) throws IOException
	{
     	// The "--" entries exclude tags matching *resolution* and the orientation tag from the
     	// copy, and the empty "-imagesourcedata=" assignment clears that tag in the destination.
     	String[] args = { "-tagsfromfile", fromPath, "--*resolution*", "--orientation", "-imagesourcedata=" };
     	ExifTool  exifTool = ExifTool.acquire();
    	try
        {
        	// ExifTool's console output is not needed here, so it goes into a throwaway buffer.
        	exifTool.executeFile(toPath, args, new ByteArrayOutputStream());
        }
    	catch(Exception e)
        {
    		log.error("exiftool failed to transfer metadata from original raw file.", e);
        }
    	finally
    	{
    		// Release runs in finally, so the instance is returned even when the command fails.
    		ExifTool.release(exifTool);
    	}
	}

	/**
	 * Filled by getImageSizeInformation. Dimensions are pixels, or a physical size when units is
	 * inches or centimeters.
	 */
	public static class ImageSizeInformation
    {
        double x_dimension;
        double y_dimension;
        double x_resolution;
        double y_resolution;
        String units;
    }

    /**
     * Null or "pixels" units only truncate the size. Any other unit multiplies by the resolution.
     * A resolution of zero or less falls back to 72 per inch, or 72/2.54 (about 28.35) per
     * centimeter. Example: 2 inches at resolution 0 gives 144; 5 centimeters at 0 gives (int)(5 ×
     * 28.35) = 141.
     */
    public static int sizeToPixels(double size, String units, double resolution)
    {
        int result = (int) size;
        if (units != null && !"pixels".equals(units))
        {
            if (resolution <= 0)
            {
                resolution = 72;
                if (kUnits_centimeters.equals(units))
                    resolution /= 2.54;
            }
            result = (int) (size * resolution);
        }
        return result;
    }

    public static final String kUnits_inches = "inches";
    public static final String kUnits_centimeters = "centimeters";

    private static String dash(String tagName)
    {
        return "-" + tagName;
    }

    /**
     * Asks ExifTool for five tags as JSON and reads the first object. Resolutions default to 72,
     * and a missing width or height comes back from optDouble as NaN. If the command or parsing
     * fails, the error is logged and the partly filled object is returned.
     */
    public static ImageSizeInformation getImageSizeInformation(File $file) throws IOException
    {
        ImageSizeInformation info = new ImageSizeInformation();

        final String kImageWidth = "ImageWidth";
        final String kImageHeight = "ImageHeight";
        final String kXResolution = "XResolution";
        final String kYResolution = "YResolution";
        final String kDisplayedUnitsX = "DisplayedUnitsX";

        String[] args = {dash(kImageWidth), dash(kImageHeight), dash(kXResolution), dash(kYResolution), dash(kDisplayedUnitsX), "-j"};

        ExifTool exifTool = ExifTool.acquire();
        try
        {
            ByteArrayOutputStream results = new ByteArrayOutputStream();
            String result = "";

            exifTool.executeFile($file.getAbsolutePath(), args, results);
            result = results.toString(CHARSET_UTF8);

            // With -j, ExifTool prints an array with one object per file. Only one file is passed,
            // so index 0 is the result.
            JSONArray jsonData = new JSONArray(result);
            JSONObject mainObject = jsonData.getJSONObject(0);

            info.x_dimension = mainObject.optDouble(kImageWidth);
            info.y_dimension = mainObject.optDouble(kImageHeight);
            info.x_resolution = mainObject.optDouble(kXResolution, 72);
            info.y_resolution = mainObject.optDouble(kYResolution, 72);
            info.units = mainObject.optString(kDisplayedUnitsX);
            // Physical units turn pixel counts into sizes. Example: width 1440 at XResolution 72
            // becomes 20 inches.
            if (kUnits_inches.equals(info.units) || kUnits_centimeters.equals(info.units))
            {
            	info.x_dimension /= info.x_resolution;
            	info.y_dimension /= info.y_resolution;
            }
        }
        catch(Exception e)
        {
            log.error("exiftool failed to read image size information", e);
        }
        finally
        {
            ExifTool.release(exifTool);
        }
        return info;
    }


    /**
     * Returns the trimmed tag value. The result is "" when the tag is absent from the JSON or when
     * the command fails.
     */
    public static String readMetadataExifTool(String $path, String $tagName) throws IOException
    {
        String value = "";
        String[] args = { dash($tagName), "-j"};

        ExifTool exifTool = ExifTool.acquire();
        try
        {
            ByteArrayOutputStream results = new ByteArrayOutputStream();
            String result = "";

            exifTool.executeFile($path, args, results);
            result = results.toString(CHARSET_UTF8);

            JSONArray jsonData = new JSONArray(result);
            JSONObject mainObject = jsonData.getJSONObject(0);
            if (mainObject.has($tagName))
            {
                value = mainObject.getString($tagName).trim();
            }
        }
        catch(Exception e)
        {
            log.error("exiftool failed to read tag " + $tagName, e);
        }
        finally
        {
            ExifTool.release(exifTool);
        }
        return value;
    }

    /**
     * Builds a single "-Tag=value" assignment and writes it to the file in place; ExifTool's
     * output is discarded.
     */
    public static void updateMetadataExifTool(String $path, String $tagName, String $tagValue) throws IOException
    {
        String[] args = { dash($tagName) + "=" + $tagValue };
        ExifTool exifTool = ExifTool.acquire();
        try
        {
            exifTool.executeFile($path, args, new ByteArrayOutputStream());
        }
        catch(Exception e)
        {
            log.error("exiftool failed to update tag " + $tagName, e);
        }
        finally
        {
            ExifTool.release(exifTool);
        }
    }


	/**
	 * Takes the lowercase text after the last dot. Example: "Photo.TAR.GZ" gives "gz". A null
	 * file, a name with no dot, or a name ending in a dot all give "".
	 */
	static public String getExtension(File $file)
	{
		if ($file == null)
			return "";

		String name = $file.getName();
		int pos = name.lastIndexOf('.');
		String extension = "";
		if (pos != -1)
			extension = name.substring(pos+1).toLowerCase();
		return extension;
	}

    public static final String CHARSET_UTF8 = "UTF-8";

	/**
	 * The description line is written before the file is opened, so a missing file throws after
	 * the description is already on the stream. The length line uses file.length(), and the bytes
	 * are then copied in 128 KiB chunks.
	 */
	static public void returnFileContent(OutputStream $out, String $description, String $filename) throws IOException
	{
		if ($out == null || $description == null || $filename == null)
			throw new IOException("one or more parameters are null");

		writeLine($out, $description);

		File file = new File($filename);
		try (InputStream is = new FileInputStream(file))
        {
            writeLine($out, String.valueOf(file.length()));

            byte[] buffer = new byte[131072];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) > 0)
                $out.write(buffer, 0, bytesRead);
        }
	}

	static public void returnStringContent(OutputStream $out, String $description, String $string) throws IOException
	{
		if ($out == null || $description == null || $string == null)
			throw new IOException("one or more parameters are null");

		writeLine($out, $description);

		// The length line counts UTF-8 bytes, not chars: "é" is sent as 2 bytes.
		byte[] bytes = $string.getBytes(CHARSET_UTF8);
		writeLine($out, String.valueOf(bytes.length));
		$out.write(bytes);
	}

	public static final String kXmlTag_comp = "comp";
	public static final String kXmlAttr_name = "name";
	public static final String kXmlAttr_type = "type";
	public static final String kXmlAttr_modify = "modify";

	public static final String kXmlValue_derivative = "derivative";
	public static final String kXmlValue_info = "info";
	public static final String kXmlValue_metadata = "metadata";
	public static final String kXmlValue_exif = "exif";
	public static final String kXmlValue_iptc = "iptc";
	public static final String kXmlValue_xmp = "xmp";
    public static final String kXmlValue_doctext = "doctext";
	public static final String kXmlValue_office = "ms-office";
	public static final String kXmlValue_movie = "movie";
	public static final String kXmlValue_geo = "geo";

	public static final String kXmlValue_RGB = "RGB";
	public static final String kXmlValue_CMYK = "CMYK";
	public static final String kXmlValue_Grayscale = "Grayscale";
	public static final String kXmlValue_BlackWhite = "BlackWhite";


    /**
     * Write to the output stream the text of the tag results as simple XML.
     *
     * @param $out the output stream to write to
     * @param $description the name of the component
     * @param results the tags that require a result
     * @throws IOException if something goes wrong writing to the output stream
     */
    static public void returnTagContent(OutputStream $out, String $description, Map<String,Result> results) throws IOException
    {
        if ($out == null || $description == null || results == null) {
            throw new IOException("one or more parameters are null");
        }

        writeLine($out, $description);

        // Each map entry becomes one element named by its key, in the map's iteration order.
        // Values are filtered and escaped by appendSimpleXmlTag.
        StringBuilder xml = new StringBuilder();

        xml.append("<xml>");

        for(String name : results.keySet()) {
            Result r = results.get(name);
            appendSimpleXmlTag(xml, name, r.getText());
        }


        xml.append("</xml>");
        // The length is taken from the finished, encoded document, so it matches the bytes that
        // follow.
        byte[] bytes = xml.toString().getBytes(CHARSET_UTF8);

        writeLine($out, String.valueOf(bytes.length));
        $out.write(bytes);
    }


	static public void returnBinaryContent(OutputStream $out, String $description, byte[] $data) throws IOException
	{
		if ($out == null || $description == null || $data == null)
			throw new IOException("one or more parameters are null");

		writeLine($out, $description);
		writeLine($out, String.valueOf($data.length));
		$out.write($data);
	}

	/**
	 * Lines end with a bare "\n", never "\r\n", whatever the platform.
	 */
	private static void writeLine(OutputStream $out, String $line) throws IOException
	{
		$out.write($line.getBytes(CHARSET_UTF8));
		$out.write("\n".getBytes(CHARSET_UTF8));
	}

    public static String stripOutIllegalXmlCharacters(String in) {

        if (in == null) {
            return null;
        }

        StringBuilder sb = null;
        for(int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);

            if ((c >= 0x00 && c < 0x20 && c != 0x0A && c != 0x0D && c != 0x09) ||
                    c == 0xFFFE || c == 0xFFFF) {
                c = '?';
                if(sb == null) {
                    sb = new StringBuilder(in.substring(0, i));
                }
            }

            if(sb != null) {
                sb.append(c);
            }
        }

		// If there were no illegal characters then return the original input.
        if (sb == null) {
        	return in;
        }

        return sb.toString();
    }

    /**
     * Only the value is filtered and escaped; the tag name is appended as given.
     */
    static public void appendSimpleXmlTag(StringBuilder $xml, String $tag, String $value) {

    	$xml.append("<").append($tag).append(">");
        $xml.append(StringEscapeUtils.escapeXml(stripOutIllegalXmlCharacters($value)));
    	$xml.append("</").append($tag).append(">");

    }

	/**
	 * Asks the deployment manifest first. If that throws or yields null, it falls back to a fixed
	 * install folder for the current OS, so the result is never null.
	 */
	static public File getServerHome()
	{
		File serverHome = null;
		try
		{
			serverHome = dalveza.esp.deployment.Manifest.getServerHome();
		}
		catch(Exception e)
		{
			serverHome = null;
		}
		if (serverHome == null)
		{
			// guess location on operating system
			if (SystemUtils.IS_OS_WINDOWS)
				serverHome = new File("C:\\Program Files (x86)\\Dalveza\\Portfolio Server");
			else
				serverHome = new File("/Applications/Dalveza/Portfolio Server");
		}
		return serverHome;
	}

	/**
	 * Returns the largest pixel dimension across derivative tasks, or -1 when there are none. A
	 * zero from any derivative task sets the result to 0, keeps it there, and stops the loop.
	 * Example: tasks (800,600) then (1024,0) give 800, then 1024, then 0, and the loop breaks.
	 */
	static public int getMaximumDimension(Map<String, Task> $tasks)
	{
		int result = -1; // unknown
		for(String name : $tasks.keySet())
		{
			Task task = $tasks.get(name);
			if (task.type == TaskType.derivative) {
				int x = sizeToPixels(task.maxDimensionX, task.dimensionUnits, task.resolution);
				int y = sizeToPixels(task.maxDimensionY, task.dimensionUnits, task.resolution);

				if ((result != 0) && ((result < x) || (x == 0)))
					result = x;
				if ((result != 0) && ((result < y) || (y == 0)))
					result = y;
			}
			if (result == 0) break;
		}
		return result;
	}

	static public String getMediaEnginePath()
	{
		// Resolves to <server home>/applications/media-engine.
		return getServerHome().getAbsolutePath() + File.separator + "applications" + File.separator + "media-engine";
	}

	static public String getImageMagickHome()
	{
		String home;
		// Under Bin the subfolder name differs by OS.
		if (SystemUtils.IS_OS_WINDOWS)
			home = getMediaEnginePath() + File.separator + "Bin" + File.separator + "dalveza";
		else
			home = getMediaEnginePath() + File.separator + "Bin" + File.separator + "ImageMagick";
		return home;
	}

	/**
	 * A positive length copies at most that many bytes and stops early at the end of the stream
	 * without error. A negative length copies until the end of the stream. Zero creates or
	 * truncates an empty file without reading. Example: 40000 is read as 32768, then 7232.
	 */
	static public void readInputStreamToFile(InputStream $inputStream, long $length, File $outputFile) throws IOException
	{
		byte[] inputBuffer = new byte[32768];

		try (OutputStream out = new FileOutputStream($outputFile))
        {
            if ($length > 0)
            {
                long totalRead = 0;
                while (totalRead < $length)
                {
                    // Each read is capped by what remains, so bytes past the requested length are
                    // never consumed.
                    int nBytes, nRead = (int) Math.min(inputBuffer.length, $length - totalRead);
                    nBytes = $inputStream.read(inputBuffer, 0, nRead);
                    if (nBytes > 0)
                    {
                        out.write(inputBuffer, 0, nBytes);
                        totalRead += nBytes;
                    }
                    else
                        break;
                }
            }
            else if ($length < 0)
            {
                int nBytes;
                while ((nBytes = $inputStream.read(inputBuffer)) > 0)
                    out.write(inputBuffer, 0, nBytes);
            }
            out.flush();
        }
    }

    /**
     * A positive length returns an array of exactly that size; if the stream ends early, the tail
     * stays zero. Zero returns an empty array, and a negative length reads to the end of the
     * stream.
     */
    public static byte[] readInputStreamToMemory(InputStream in, int length) throws IOException
    {
        if (length > 0)
        {
            byte[] contents = new byte[length];
            int totalRead = 0;
            while (totalRead < length)
            {
                int nBytes = in.read(contents, totalRead, length - totalRead);
                if (nBytes <= 0)
                    break;
                totalRead += nBytes;
            }
            return contents;
        }
        else if (length == 0)
            return new byte[0];

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[32768];
        int nBytes;
        while ((nBytes = in.read(buffer)) > 0)
            baos.write(buffer, 0, nBytes);
        return baos.toByteArray();
    }

	public static void writeFileToOutputStream(File file, OutputStream outputStream) throws IOException
	{
		// Only the file stream is closed here. The output stream is flushed but stays open for the
		// caller.
		try (InputStream is = new FileInputStream(file))
		{
			byte[] buffer = new byte[32768];
			int nBytes;
			while ((nBytes = is.read(buffer)) > 0)
				outputStream.write(buffer, 0, nBytes);
			outputStream.flush();
		}
	}

	/**
	 * Returns a new map holding the same Task objects; the input map is not changed.
	 */
	static public Map<String,Task> getTasksOfType(TaskType $type, Map<String,Task> $tasks)
	{
		Map<String,Task> result = new HashMap<>();
		for(Map.Entry<String,Task> entry : $tasks.entrySet())
		{
			if (entry.getValue().type == $type)
			{
				result.put(entry.getKey(), entry.getValue());
			}
		}
		return result;
	}

	/**
	 * Common repeated code to use MediaHandler for processing a workfile once it is rasterized.
	 *
	 * Also, handles copying EXIF, IPTC, and XMP metadata from an original source file into the
	 * eventual derivative(s).
	 *
	 * @param $request the request for which this work is performed
	 * @param $workfile the file to use as input for the media handler
	 * @param $tasks the tasks to pass to the media handler
	 * @param $copyMetadata true if metadata should be copied from a source to the tasks that should receive it
	 * @param $metadataSource the source of metadata to transfer to the eventual derivative(s)
	 */
    public static Map<String, Result> getResultsForRasterWorkfile(MediaProcessorRequest $request,
                                                                  File $workfile,
                                                                  Map<String, Task> $tasks,
                                                                  boolean $copyMetadata,
                                                                  File $metadataSource)
    {
		// Stays null if handleMedia throws, and in that case no metadata is copied.
		Map<String, Result> rasterResults = null;
        MediaHandler rasterHandler = MediaHandler.getInstanceForFile($workfile);
        MediaProcessorRequest rasterRequest =
                MediaHandler.createSubRequest(
                    $request,
                    $workfile,
                    $tasks,
                    $request.getWorkFolder());

        rasterRequest.description = "Processing raster workfile";

        try
        {
        	rasterResults = rasterHandler.handleMedia(rasterRequest);
        }
        catch(Exception e)
        {
        	getLogger().error("raster workfile processing failed", e);
        }
        finally
		{
        	// In finally, so the sub-request is popped whether handleMedia succeeds or throws.
        	$request.popSubrequest();
		}

        // Metadata is copied only into tasks flagged saveMetadata that produced a result with a
        // file. A failure for one task is logged, and the loop moves on.
        if ($metadataSource != null && $copyMetadata && rasterResults != null)
        {
            for (Map.Entry<String, Task> entry : $tasks.entrySet())
            {
                if (entry.getValue().saveMetadata)
                {
                    Result result = rasterResults.get(entry.getKey());
                    if (result == null)
                        continue;
                    File destination = result.getFile();
                    if (result.getFile() != null)
                    {
                        try
                        {
                            Utilities.copyMetadataExifTool($metadataSource.getAbsolutePath(), destination.getAbsolutePath());
                        }
                        catch (Exception e1)
                        {
                            Utilities.getLogger().error("unable to copy metadata from " + $metadataSource.getAbsolutePath()
                                    + " to " + destination.getAbsolutePath());
                        }
                    }
                }
            }
        }
		return rasterResults;
    }

    /**
     * Replace runs of whitespace and control characters with a single space and
     * truncate to the document text character limit.
     *
     * @param in the input string
     * @return the sanitized output string
     */
    public static String sanitizeDocText(String in)
    {
        StringBuffer out = new StringBuffer();

        final int CHARACTER_LIMIT = MediaTypes.getDocumentTextCharacterLimit();

        // The limit is counted in code points, so a surrogate pair counts as one character.
        int codePointCount = in.codePointCount(0, in.length());

        // Truncation happens before runs are collapsed, so the output can be shorter than the
        // limit.
        if (codePointCount > CHARACTER_LIMIT)
            codePointCount = CHARACTER_LIMIT;

        boolean lastCharacterWasWhitespace = false;

        int offset = 0;
        for(int k = 0; k < codePointCount; k++) {

            int codePoint = in.codePointAt(offset);
            offset += Character.charCount(codePoint);

            // Everything at or below 0x20, plus any Unicode whitespace, counts as whitespace.
            // Example: "a\t\n b" becomes "a b". A leading run becomes one leading space and is not
            // trimmed.
            if (codePoint > 0x20 && !Character.isWhitespace(codePoint)) {
                lastCharacterWasWhitespace = false;
            }
            else {

                if (lastCharacterWasWhitespace) {
                    continue;
                }

                codePoint = 0x20;
                lastCharacterWasWhitespace = true;
            }

            out.appendCodePoint(codePoint);
        }

        return out.toString();
    }


	/**
	 * Null means not yet computed. The first call caches whether the server home path contains
	 * "Media Engine". Unlike getServerHome, exceptions from the manifest are not caught here.
	 */
	private static Boolean isExternalMediaEngine = null;

	static public boolean isExternalMediaEngine()
	{
		if (isExternalMediaEngine == null)
			isExternalMediaEngine = dalveza.esp.deployment.Manifest.getServerHome().getAbsolutePath().contains("Media Engine");
		return isExternalMediaEngine;
	}
}
