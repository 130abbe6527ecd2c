/*
 * Integration tests for camera raw input. They make a 16-bit gradient TIFF, tag it with exiftool
 * as a linear DNG and, for some tests, splice in a JPEG preview as a second IFD or rename the file
 * to .nef. They then check the engine's thumbnails, info sizes, EXIF and DNG derivatives,
 * including copying a derivative to a destination.
 */
package dalveza.portfolio.mediaprocessor;

import static dalveza.portfolio.mediaprocessor.MediaEngine.run;
import static dalveza.portfolio.mediaprocessor.MediaEngine.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CameraRawJobsTest
{
	static final String THUMB = RasterJobsTest.THUMB;
	static final String INFO = RasterJobsTest.INFO;
	static final String EXIF = "<comp type=\"metadata\" name=\"exif\" metadata-type=\"exif\"/>";

	@TempDir
	Path folder;

	// a linear raw DNG of 600 x 400 pixels, which LibRaw reads like a camera's
	File raw(String name) throws Exception
	{
		// A red-to-blue gradient has a green channel of zero everywhere, which the preview test
		// relies on.
		run(folder, RasterJobsTest.CONVERT, "-size", "600x400", "gradient:red-blue", "-depth", "16", "-compress", "none", "TIFF:" + name);
		// -n makes exiftool take the values as given numbers; the tags turn the TIFF into a DNG
		// whose Make the EXIF test reads back.
		run(folder, "exiftool", "-q", "-n", "-overwrite_original", "-DNGVersion=1 4 0 0", "-UniqueCameraModel=Test Cam",
			"-ColorMatrix1=1 0 0 0 1 0 0 0 1", "-CalibrationIlluminant1=21", "-PhotometricInterpretation=34892",
			"-Make=TestMake", "-Model=TestModel", name);
		return folder.resolve(name).toFile();
	}

	// adds a JPEG preview to a little-endian TIFF as a second IFD, the way cameras store a thumbnail
	static void addPreview(File tiff, byte[] jpeg) throws Exception
	{
		byte[] original = Files.readAllBytes(tiff.toPath());
		// Room for the original, the JPEG, and a 30 byte IFD: a 2 byte count, two 12 byte entries
		// and a 4 byte next pointer.
		ByteBuffer buffer = ByteBuffer.allocate(original.length + jpeg.length + 30).order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(original).put(jpeg);
		// IFD0's offset sits at byte 4 of the header, and its next-IFD pointer follows its
		// entries; for example, 10 entries at offset 8 put that pointer at 8 + 2 + 120 = 130.
		int ifd0 = buffer.getInt(4);
		int nextIfdPointer = ifd0 + 2 + 12 * (buffer.getShort(ifd0) & 0xFFFF);
		// Whatever followed IFD0 is replaced by the new IFD, which starts right after the appended
		// JPEG, where the buffer's position now stands.
		buffer.putInt(nextIfdPointer, buffer.position());
		buffer.putShort((short) 2);
		// Each entry is tag, type 4 (32-bit), count 1, then the value: 0x201 holds the JPEG's
		// offset, which equals the original length, and 0x202 holds its byte count.
		buffer.putShort((short) 0x201).putShort((short) 4).putInt(1).putInt(original.length);
		buffer.putShort((short) 0x202).putShort((short) 4).putInt(1).putInt(jpeg.length);
		// A zero next pointer ends the IFD chain.
		buffer.putInt(0);
		Files.write(tiff.toPath(), buffer.array());
	}

	@Test
	void dngThumbInfoAndExif() throws Exception
	{
		Map<String, byte[]> answer = MediaEngine.processFile(raw("photo.dng"), THUMB + INFO + EXIF);
		int[] thumb = MediaEngine.imageSize(folder, answer.get("thumb"));
		assertEquals(256, thumb[0]);
		// Scaling 600 x 400 to 256 wide gives 400 * 256 / 600 = 170.67, rounded to 171.
		assertEquals(171, thumb[1]);
		assertEquals(600, RasterJobsTest.info(answer.get("info")).width);
		assertTrue(text(answer.get("exif")).contains("<tid-271>TestMake</tid-271>"), text(answer.get("exif")));
	}

	@Test
	void dngWithEmbeddedPreviewUsesThePreview() throws Exception
	{
		File dng = raw("preview.dng");
		run(folder, RasterJobsTest.CONVERT, "-size", "300x200", "xc:lime", "preview.jpg");
		addPreview(dng, Files.readAllBytes(folder.resolve("preview.jpg")));
		Map<String, byte[]> answer = MediaEngine.processFile(dng, THUMB);
		Path thumb = Files.write(folder.resolve("thumb.jpg"), answer.get("thumb"));
		assertEquals(256, MediaEngine.imageSize(folder, answer.get("thumb"))[0]);
		// The preview is solid lime while the raw gradient has no green, so a green value above
		// 200 at pixel (10,10) shows the thumb came from the preview.
		Process pixel = new ProcessBuilder("/usr/bin/convert", thumb.toString(), "-format", "%[fx:int(255*p{10,10}.g)]", "info:").start();
		assertTrue(Integer.parseInt(new String(pixel.getInputStream().readAllBytes()).trim()) > 200);
	}

	@Test
	void dngCropFromTheTopLeftCornerSizesTheInfo() throws Exception
	{
		File dng = raw("crop.dng");
		// Cropping right and bottom at 0.5 keeps the top-left quarter, so the 600 pixel width
		// becomes the 300 that info must report.
		run(folder, "exiftool", "-q", "-n", "-overwrite_original", "-IFD0:DefaultCropSize=600 400", "-XMP-crs:HasCrop=1", "-XMP-crs:CropTop=0",
			"-XMP-crs:CropLeft=0", "-XMP-crs:CropBottom=0.5", "-XMP-crs:CropRight=0.5", "crop.dng");
		run(folder, RasterJobsTest.CONVERT, "-size", "300x200", "xc:lime", "preview.jpg");
		addPreview(dng, Files.readAllBytes(folder.resolve("preview.jpg")));
		assertEquals(300, RasterJobsTest.info(MediaEngine.processFile(dng, THUMB + INFO).get("info")).width);
	}

	@Test
	void nefIsDevelopedByLibRaw() throws Exception
	{
		// The DNG-tagged TIFF is renamed to .nef so it goes to LibRaw as a camera raw; its full
		// 400 pixel height must survive.
		File nef = raw("camera.tif");
		File renamed = folder.resolve("camera.nef").toFile();
		assertTrue(nef.renameTo(renamed));
		Map<String, byte[]> answer = MediaEngine.processFile(renamed, THUMB + INFO);
		assertEquals(256, MediaEngine.imageSize(folder, answer.get("thumb"))[0]);
		assertEquals(400, RasterJobsTest.info(answer.get("info")).height);
	}

	@Test
	void dngDerivativeFromTheConverterReturnedOrCopiedToDestination() throws Exception
	{
		File nef = raw("convert.tif");
		File renamed = folder.resolve("convert.nef").toFile();
		assertTrue(nef.renameTo(renamed));
		// With no destination the DNG comes back as bytes, which are saved so exiftool can read
		// their DNGVersion.
		Map<String, byte[]> answer = MediaEngine.processFile(renamed, "<comp type=\"derivative\" name=\"dng\" format=\"DNG\"/>");
		Path dng = Files.write(folder.resolve("answer.dng"), answer.get("dng"));
		assertEquals("1.4.0.0", Utilities.readMetadataExifTool(dng.toString(), "DNGVersion"));

		Path destination = folder.resolve("out").resolve("copy.dng");
		Files.createDirectories(destination.getParent());
		Map<String, Object> fields = new LinkedHashMap<>();
		fields.put("action", "processFile");
		fields.put("path", renamed.getAbsolutePath());
		// With a destination, the converter's DNG is copied there and the answer carries only the
		// path.
		fields.put("components", "<xml><comp type=\"derivative\" name=\"dng\" format=\"DNG\" destination=\"" + destination + "\"/></xml>");
		Map<String, byte[]> copied = MediaEngine.components(MediaEngine.post(fields).body());
		assertEquals(destination.toString(), text(copied.get("dng")));
		assertEquals("1.4.0.0", Utilities.readMetadataExifTool(destination.toString(), "DNGVersion"));
	}
}
