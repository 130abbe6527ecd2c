/*
 * Checks that geo-capable inputs (JPEG 2000 files, raw JPEG 2000 codestreams and KML) come back
 * with a thumbnail, an info record and a geo description from a single processFile request. Each
 * test builds its input in a JUnit temporary folder and posts it through MediaEngine.processFile.
 * The component list reuses THUMB and INFO from RasterJobsTest and adds GEO. The answer is then
 * read by component name.
 */
package dalveza.portfolio.mediaprocessor;

import static dalveza.portfolio.mediaprocessor.MediaEngine.run;
import static dalveza.portfolio.mediaprocessor.MediaEngine.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeoJobsTest
{
	/**
	 * Asks for geo metadata in an answer component named "geo", which is the key the tests look up
	 * in the answer map.
	 */
	static final String GEO = "<comp type=\"metadata\" name=\"geo\" metadata-type=\"geo\"/>";

	@TempDir
	Path folder;

	@Test
	void jpeg2000FileAndCodestreamThumbInfoAndGeo() throws Exception
	{
		run(folder, RasterJobsTest.CONVERT, "-size", "64x48", "gradient:", "area.jp2");
		// The "J2K:" prefix makes convert write a bare codestream instead of a JP2 file, so both
		// kinds of JPEG 2000 input are covered at the same 64x48 size.
		run(folder, RasterJobsTest.CONVERT, "-size", "64x48", "gradient:", "J2K:area.j2c");
		for (String name : new String[] { "area.jp2", "area.j2c" })
		{
			Map<String, byte[]> answer = MediaEngine.processFile(folder.resolve(name).toFile(), RasterJobsTest.THUMB + RasterJobsTest.INFO + GEO);
			// The thumbnail is expected at the source width of 64, below the 256 limit in THUMB,
			// so no upscaling is expected.
			assertEquals(64, MediaEngine.imageSize(folder, answer.get("thumb"))[0], name);
			assertEquals(48, RasterJobsTest.info(answer.get("info")).height, name);
			// For a raster input the geo text reports the pixel size, here "Size is 64, 48".
			assertTrue(text(answer.get("geo")).contains("Size is 64, 48"), name + ": " + text(answer.get("geo")));
		}
	}

	@Test
	void kmlIsRasterizedForThumbAndInfoAndDescribedAsVectorForGeo() throws Exception
	{
		// A closed polygon spanning longitude 10 to 11 and latitude 49 to 50, which the extent
		// assertion below expects back.
		Files.writeString(folder.resolve("field.kml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\">"
			+ "<Placemark><name>Field</name><Polygon><outerBoundaryIs><LinearRing><coordinates>10,50 11,50 11,49 10,49 10,50</coordinates>"
			+ "</LinearRing></outerBoundaryIs></Polygon></Placemark></kml>");
		Map<String, byte[]> answer = MediaEngine.processFile(folder.resolve("field.kml").toFile(), RasterJobsTest.THUMB + RasterJobsTest.INFO + GEO);
		// The vector input is expected to be rasterized 1024 wide for info, and the thumb is then
		// limited to 256. The geo component instead describes the polygon's coordinate extent.
		assertEquals(256, MediaEngine.imageSize(folder, answer.get("thumb"))[0]);
		assertEquals(1024, RasterJobsTest.info(answer.get("info")).width);
		assertTrue(text(answer.get("geo")).contains("Extent: (10.000000, 49.000000) - (11.000000, 50.000000)"), text(answer.get("geo")));
	}
}
