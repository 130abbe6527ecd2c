/*
 * Exercises raster and SVG image jobs end to end against the embedded web app. Inputs are
 * generated with ImageMagick convert and tagged with exiftool in a per-test temporary folder, sent
 * through MediaEngine, and checked with identify and by parsing info components into GeneralInfo.
 * Besides uploads, some tests send a "path" field so the server reads a file where it lies, for
 * example to find a world-file sidecar or to embed XMP into the file itself. The class also covers
 * unsupported inputs and refused requests, and shares CONVERT, THUMB and INFO with GeoJobsTest.
 */
package dalveza.portfolio.mediaprocessor;

import static dalveza.portfolio.mediaprocessor.MediaEngine.run;
import static dalveza.portfolio.mediaprocessor.MediaEngine.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalveza.portfolio.server.mediaprocessorclient.GeneralInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RasterJobsTest
{
	static final String CONVERT = "/usr/bin/convert";
	/**
	 * A JPEG derivative named "thumb" that must fit in 256 by 256 pixels.
	 */
	static final String THUMB = "<comp type=\"derivative\" name=\"thumb\" format=\"JPEG\" max-dimension-x=\"256\" max-dimension-y=\"256\"/>";
	static final String INFO = "<comp type=\"info\" name=\"info\"/>";

	@TempDir
	Path folder;

	/**
	 * Turns an info component's XML into a GeneralInfo so width and height can be compared.
	 */
	static GeneralInfo info(byte[] xml)
	{
		GeneralInfo info = new GeneralInfo();
		info.fromXml(text(xml));
		return info;
	}

	int[] size(byte[] image) throws Exception
	{
		return MediaEngine.imageSize(folder, image);
	}

	/**
	 * Returns the format and colorspace, such as "JPEG Gray"; callers split on the space when only
	 * the format matters.
	 */
	String format(byte[] image) throws Exception
	{
		Path file = Files.write(folder.resolve("answer-" + System.nanoTime()), image);
		Process identify = new ProcessBuilder("/usr/bin/identify", "-format", "%m %[colorspace]", file.toString() + "[0]").start();
		return new String(identify.getInputStream().readAllBytes()).trim();
	}

	/**
	 * Makes a 400x300 gradient JPEG. exiftool's "#=" writes the Orientation as a raw number, and
	 * the IPTC keyword, by-line and XMP title are the values later assertions look for.
	 */
	File jpeg(String name, int orientation) throws Exception
	{
		run(folder, CONVERT, "-size", "400x300", "gradient:red-blue", name);
		run(folder, "exiftool", "-q", "-overwrite_original", "-Orientation#=" + orientation, "-IPTC:Keywords=cat",
			"-IPTC:By-line=Ann", "-XMP-dc:Title=Hello", name);
		return folder.resolve(name).toFile();
	}

	@Test
	void jpegThumbInfoAndMetadata() throws Exception
	{
		// EXIF orientation 6 is a quarter turn, so width and height swap.
		Map<String, byte[]> answer = MediaEngine.processFile(jpeg("photo.jpg", 6), THUMB + INFO
			+ "<comp type=\"metadata\" name=\"exif\" metadata-type=\"exif\"/>"
			+ "<comp type=\"metadata\" name=\"xmp\" metadata-type=\"xmp\"/>"
			+ "<comp type=\"metadata\" name=\"iptc\" metadata-type=\"iptc\"/>");
		int[] thumb = size(answer.get("thumb"));
		// The upright image is 300x400; scaled into 256x256 by 256/400 = 0.64, that gives 192x256.
		assertEquals(192, thumb[0]);
		assertEquals(256, thumb[1]);
		GeneralInfo info = info(answer.get("info"));
		assertEquals(300, info.width);
		assertEquals(400, info.height);
		// Tag 274 is the EXIF Orientation, so the raw value 6 must still be reported.
		assertTrue(text(answer.get("exif")).contains("<tid-274>6</tid-274>"), text(answer.get("exif")));
		assertTrue(text(answer.get("xmp")).contains("Hello"));
		assertTrue(text(answer.get("iptc")).contains(">cat<"), text(answer.get("iptc")));
		Path derivative = Files.write(folder.resolve("thumb.jpg"), answer.get("thumb"));
		// The IPTC keyword must survive into the derivative thumbnail, not only the metadata
		// components.
		assertEquals("cat", Utilities.readMetadataExifTool(derivative.toString(), "Keywords"));
	}

	@Test
	void mirroredJpegKeepsItsSize() throws Exception
	{
		// Orientation 4 is a mirror without a quarter turn, so the 400x300 size stays and the
		// thumb is 256 wide.
		Map<String, byte[]> answer = MediaEngine.processFile(jpeg("mirrored.jpg", 4), THUMB + INFO);
		int[] thumb = size(answer.get("thumb"));
		GeneralInfo info = info(answer.get("info"));
		assertEquals(256, thumb[0]);
		assertEquals(400, info.width);
		assertEquals(300, info.height);
	}

	@Test
	void pngGifAndBmpTurnIntoOtherFormats() throws Exception
	{
		for (String name : new String[] { "picture.png", "picture.gif", "picture.bmp" })
		{
			run(folder, CONVERT, "-size", "120x80", "plasma:", name);
			Map<String, byte[]> answer = MediaEngine.processFile(folder.resolve(name).toFile(),
				"<comp type=\"derivative\" name=\"gray\" format=\"JPEG\" colorspace=\"Grayscale\" max-dimension-x=\"60\" max-dimension-y=\"60\"/>"
				+ "<comp type=\"derivative\" name=\"png\" format=\"PNG\"/>" + INFO);
			assertEquals("JPEG Gray", format(answer.get("gray")), name);
			// 120x80 fitted into 60x60 becomes 60x40, so the width is 60.
			assertEquals(60, size(answer.get("gray"))[0], name);
			assertEquals("PNG", format(answer.get("png")).split(" ")[0], name);
			// Info describes the source file, not either derivative.
			assertEquals(120, info(answer.get("info")).width, name);
		}
	}

	@Test
	void tiffThumbInfoAndExif() throws Exception
	{
		run(folder, CONVERT, "-size", "300x200", "gradient:", "-depth", "8", "scan.tif");
		run(folder, "exiftool", "-q", "-overwrite_original", "-Make=Scanner", "scan.tif");
		Map<String, byte[]> answer = MediaEngine.processFile(folder.resolve("scan.tif").toFile(), THUMB + INFO
			+ "<comp type=\"metadata\" name=\"exif\" metadata-type=\"exif\"/>");
		assertEquals(256, size(answer.get("thumb"))[0]);
		assertEquals(300, info(answer.get("info")).width);
		// Tag 271 is the EXIF Make written above.
		assertTrue(text(answer.get("exif")).contains("<tid-271>Scanner</tid-271>"), text(answer.get("exif")));
	}

	@Test
	void geoTiffAndWorldFileImagesGoToTheGeoProcessor() throws Exception
	{
		run(folder, CONVERT, "-size", "64x48", "gradient:", "-depth", "8", "map.tif");
		// The GeoTIFF pixel-scale and tie-point tags are what make this plain TIFF a geo image.
		run(folder, "exiftool", "-q", "-overwrite_original", "-PixelScale=1 1 0", "-ModelTiePoint=0 0 0 500000 4000000 0", "map.tif");
		File geoTiff = folder.resolve("map.tif").toFile();
		// The handler chosen for the file must carry the geo profile; the cast assumes a
		// DefaultMediaHandler is returned.
		assertEquals(ServiceProfile.GeoMediaProfile, ((DefaultMediaHandler) MediaHandler.getInstanceForFile(geoTiff)).profile);
		Map<String, byte[]> answer = MediaEngine.processFile(geoTiff, THUMB + INFO);
		assertEquals(64, size(answer.get("thumb"))[0]);
		assertEquals(48, info(answer.get("info")).height);

		run(folder, CONVERT, "-size", "64x48", "gradient:", "site.jpg");
		// A world file beside site.jpg: x pixel size 10, two rotation terms of 0, y pixel size
		// -10, then the upper-left x and y.
		Files.writeString(folder.resolve("site.jgw"), "10\n0\n0\n-10\n500000\n4000000\n");
		Map<String, Object> fields = new java.util.LinkedHashMap<>();
		fields.put("action", "processFile");
		// Sent by path instead of uploaded, so the server reads the JPEG in the folder that also
		// holds its site.jgw sidecar.
		fields.put("path", folder.resolve("site.jpg").toString());
		fields.put("components", "<xml>" + THUMB + "<comp type=\"metadata\" name=\"geo\" metadata-type=\"geo\"/></xml>");
		Map<String, byte[]> sidecarAnswer = MediaEngine.components(MediaEngine.post(fields).body());
		// The pixel size comes from the sidecar, since the JPEG itself carries no geo tags.
		assertTrue(text(sidecarAnswer.get("geo")).contains("Pixel Size = (10.000000000000000,-10.000000000000000)"), text(sidecarAnswer.get("geo")));
		assertEquals(64, size(sidecarAnswer.get("thumb"))[0]);
	}

	@Test
	void photoshopThumbInfoAndMetadata() throws Exception
	{
		run(folder, CONVERT, "-size", "400x200", "gradient:green-yellow", "layers.psd");
		// The XMP title, IPTC keyword and Artist give each of the three metadata components a
		// value to check.
		run(folder, "exiftool", "-q", "-overwrite_original", "-XMP-dc:Title=Layered", "-IPTC:Keywords=psd", "-Artist=Bo", "layers.psd");
		Map<String, byte[]> answer = MediaEngine.processFile(folder.resolve("layers.psd").toFile(), THUMB + INFO
			+ "<comp type=\"metadata\" name=\"xmp\" metadata-type=\"xmp\"/>"
			+ "<comp type=\"metadata\" name=\"exif\" metadata-type=\"exif\"/>"
			+ "<comp type=\"metadata\" name=\"iptc\" metadata-type=\"iptc\"/>");
		assertEquals(256, size(answer.get("thumb"))[0]);
		assertEquals(400, info(answer.get("info")).width);
		assertTrue(text(answer.get("xmp")).contains("Layered"));
		assertTrue(text(answer.get("exif")).contains(">Bo<"), text(answer.get("exif")));
		assertTrue(text(answer.get("iptc")).contains(">psd<"), text(answer.get("iptc")));
	}

	@Test
	void svgThumbAndInfo() throws Exception
	{
		Files.writeString(folder.resolve("shape.svg"), "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"50\">"
			+ "<rect width=\"100\" height=\"50\" fill=\"red\"/></svg>");
		Map<String, byte[]> answer = MediaEngine.processFile(folder.resolve("shape.svg").toFile(), THUMB + INFO);
		assertEquals("JPEG", format(answer.get("thumb")).split(" ")[0]);
		// Info reports the width declared in the SVG, 100.
		assertEquals(100, info(answer.get("info")).width);
	}

	@Test
	void xmpIsEmbeddedIntoAJpeg() throws Exception
	{
		File photo = jpeg("embed.jpg", 1);
		Map<String, Object> fields = new java.util.LinkedHashMap<>();
		fields.put("action", "processFile");
		fields.put("path", photo.getAbsolutePath());
		// The XMP packet is escaped as text inside the comp element, and modify="true" asks for it
		// to be written into the file at the given path.
		fields.put("components", "<xml><comp type=\"metadata\" name=\"embed\" metadata-type=\"xmp\" modify=\"true\">"
			+ "&lt;x:xmpmeta xmlns:x=\"adobe:ns:meta/\"&gt;&lt;rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"&gt;"
			+ "&lt;rdf:Description rdf:about=\"\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"&gt;&lt;dc:creator&gt;&lt;rdf:Seq&gt;"
			+ "&lt;rdf:li&gt;Embedded Author&lt;/rdf:li&gt;&lt;/rdf:Seq&gt;&lt;/dc:creator&gt;&lt;/rdf:Description&gt;&lt;/rdf:RDF&gt;&lt;/x:xmpmeta&gt;"
			+ "</comp></xml>");
		// Only the status is checked here; the effect is read back from the file on disk.
		assertEquals(200, MediaEngine.post(fields).statusCode());
		assertEquals("Embedded Author", Utilities.readMetadataExifTool(photo.getAbsolutePath(), "Creator"));
	}

	@Test
	void unsupportedFilesAnswerEveryComponentEmpty() throws Exception
	{
		// Six bytes starting like a ZIP header, which is not a supported media file.
		Files.write(folder.resolve("bundle.zip"), new byte[] { 'P', 'K', 3, 4, 0, 0 });
		Map<String, byte[]> answer = MediaEngine.processFile(folder.resolve("bundle.zip").toFile(), THUMB + INFO
			+ "<comp type=\"metadata\" name=\"xmp\" metadata-type=\"xmp\"/>");
		// Every requested component is still answered, each with zero-length content.
		assertEquals(java.util.Set.of("thumb", "info", "xmp"), answer.keySet());
		assertTrue(answer.values().stream().allMatch(content -> content.length == 0));
	}

	@Test
	void badProcessFileRequestsAreRefused() throws Exception
	{
		File photo = jpeg("refused.jpg", 1);
		String components = "<xml>" + INFO + "</xml>";
		// Each request below lacks or breaks one thing: the action, the components, the file, the
		// upload's filename, a valid comp element, an existing path, a name without "..", or a
		// readable image.
		Map<String, Object> noAction = Map.of("components", components, "path", photo.getAbsolutePath());
		Map<String, Object> noComponents = Map.of("action", "processFile", "path", photo.getAbsolutePath());
		Map<String, Object> noFile = Map.of("action", "processFile", "components", components);
		Map<String, Object> noFilename = Map.of("action", "processFile", "components", components, "file", photo);
		Map<String, Object> badElement = Map.of("action", "processFile", "components", "<xml><component/></xml>", "path", photo.getAbsolutePath());
		Map<String, Object> missing = Map.of("action", "processFile", "components", components, "path", folder.resolve("none.jpg").toString());
		Map<String, Object> outsideName = Map.of("action", "processFile", "components", components, "filename", "../outside.jpg", "file", photo);
		Files.writeString(folder.resolve("text.jpg"), "not an image");
		Map<String, Object> notAnImage = Map.of("action", "processFile", "components", components, "path", folder.resolve("text.jpg").toString());
		// Starts the server first so its start-up files already exist in the work folder before
		// the listing is taken.
		MediaEngine.url("");
		File work = new File(dalveza.portfolio.domain.GlobalSettingsManager.getWorkFolder(true));
		java.util.List<String> before = java.util.Arrays.asList(work.list());
		for (Map<String, Object> fields : java.util.List.of(noAction, noComponents, noFile, noFilename, badElement, missing, outsideName, notAnImage))
		{
			// Every bad request is refused with status 500.
			assertEquals(500, MediaEngine.post(fields).statusCode(), fields.keySet().toString());
		}
		// Compared as sets, so any file created or removed by the refused requests fails the test.
		assertEquals(new java.util.TreeSet<>(before), new java.util.TreeSet<>(java.util.Arrays.asList(work.list())));
	}
}
