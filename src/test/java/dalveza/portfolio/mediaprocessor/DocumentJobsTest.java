/*
 * Integration tests for documents. They write PostScript, PDFs made with gs, flat OpenDocument
 * files converted by soffice, and plain text, RTF and HTML into a temporary folder. They then
 * check thumbs, info, extracted text, and office or XMP metadata from the media engine. The later
 * tests call the engine's direct endpoints: DocumentInfo, PDFxmpEmbed and the FO batch resource,
 * whose files live in per-batch folders under the global work folder.
 */
package dalveza.portfolio.mediaprocessor;

import static dalveza.portfolio.mediaprocessor.MediaEngine.run;
import static dalveza.portfolio.mediaprocessor.MediaEngine.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalveza.portfolio.server.mediaprocessorclient.GeneralInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocumentJobsTest
{
	static final String THUMB = RasterJobsTest.THUMB;
	static final String INFO = RasterJobsTest.INFO;
	/**
	 * Asks for the document's extracted text.
	 */
	static final String DOCTEXT = "<comp type=\"metadata\" name=\"doctext\" metadata-type=\"doctext\"/>";
	static final String XMP = "<comp type=\"metadata\" name=\"xmp\" metadata-type=\"xmp\"/>";
	/**
	 * An XMP packet that names a creator, so embedding can be proven by finding that name
	 * afterwards.
	 */
	static final String XMP_PACKET = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
		+ "<rdf:Description rdf:about=\"\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:creator><rdf:Seq>"
		+ "<rdf:li>Embedded Author</rdf:li></rdf:Seq></dc:creator></rdf:Description></rdf:RDF></x:xmpmeta>";

	@TempDir
	Path folder;

	static GeneralInfo info(byte[] xml)
	{
		return RasterJobsTest.info(xml);
	}

	// a PostScript file of two letter-size pages, each with a line of text; its bounding box and page count in the header or the trailer
	String postscript(boolean pagesAtEnd)
	{
		// With pagesAtEnd, the header defers both bounding box and page count with (atend) and the
		// trailer supplies them, with doubled spaces in the box, so both parse paths must yield 2
		// pages and a width of 612.
		return "%!PS-Adobe-3.0\n%%BoundingBox: " + (pagesAtEnd ? "(atend)" : "0 0 612 792") + "\n%%Pages: " + (pagesAtEnd ? "(atend)" : "2") + "\n%%EndComments\n"
			+ "<< /PageSize [612 792] >> setpagedevice\n"
			+ "%%Page: 1 1\n/Helvetica findfont 24 scalefont setfont 72 700 moveto (Hello first page) show showpage\n"
			+ "%%Page: 2 2\n/Helvetica findfont 24 scalefont setfont 72 700 moveto (Second page) show showpage\n"
			+ "%%Trailer\n" + (pagesAtEnd ? "%%BoundingBox: 0  0 612  792\n%%Pages: 2\n" : "") + "%%EOF\n";
	}

	File pdf(String name) throws Exception
	{
		Files.writeString(folder.resolve("source.ps"), postscript(false));
		// -dBATCH and -dNOPAUSE make gs exit without prompting, and pdfwrite turns the two-page
		// PostScript into a PDF of the same pages.
		run(folder, "gs", "-q", "-dSAFER", "-dBATCH", "-dNOPAUSE", "-sDEVICE=pdfwrite", "-sOutputFile=" + name, "source.ps");
		return folder.resolve(name).toFile();
	}

	@Test
	void pdfThumbInfoTextAndXmp() throws Exception
	{
		Map<String, byte[]> answer = MediaEngine.processFile(pdf("report.pdf"), THUMB + INFO + DOCTEXT + XMP);
		// Letter pages are taller than wide (612 x 792), so the thumb is bounded by its height of
		// 256.
		assertEquals(256, MediaEngine.imageSize(folder, answer.get("thumb"))[1]);
		GeneralInfo info = info(answer.get("info"));
		// Two pages give nimages 2, and the page width in points, 612, becomes the info width.
		assertEquals(2, info.nimages);
		assertEquals(612, info.width);
		assertTrue(text(answer.get("doctext")).contains("Hello first page"), text(answer.get("doctext")));
		assertTrue(text(answer.get("xmp")).contains("xmpmeta"), text(answer.get("xmp")));
	}

	@Test
	void xmpIsEmbeddedIntoAPdf() throws Exception
	{
		File pdf = pdf("embed.pdf");
		Map<String, Object> fields = new LinkedHashMap<>();
		fields.put("action", "processFile");
		fields.put("path", pdf.getAbsolutePath());
		// The packet is escaped so it sits as text inside the comp element; with modify=true the
		// request writes it into the PDF, which is then read back through TikaUtilities.
		fields.put("components", "<xml><comp type=\"metadata\" name=\"embed\" metadata-type=\"xmp\" modify=\"true\">"
			+ XMP_PACKET.replace("<", "&lt;").replace(">", "&gt;") + "</comp></xml>");
		assertEquals(200, MediaEngine.post(fields).statusCode());
		assertTrue(TikaUtilities.getDocumentInfo(pdf, false, false).get("XMP").contains("Embedded Author"));
	}

	@Test
	void epsThumbInfoAndText() throws Exception
	{
		// The same PostScript saved under an .eps name must give the same width and text.
		Files.writeString(folder.resolve("art.eps"), postscript(false));
		Map<String, byte[]> answer = MediaEngine.processFile(folder.resolve("art.eps").toFile(), THUMB + INFO + DOCTEXT);
		assertEquals(256, MediaEngine.imageSize(folder, answer.get("thumb"))[1]);
		assertEquals(612, info(answer.get("info")).width);
		assertTrue(text(answer.get("doctext")).contains("Hello first page"), text(answer.get("doctext")));
	}

	@Test
	void postscriptPageCountInHeaderOrAtEnd() throws Exception
	{
		// Runs once with the counts in the header and once with them deferred to the trailer.
		for (boolean atEnd : new boolean[] { false, true })
		{
			Files.writeString(folder.resolve("pages.ps"), postscript(atEnd));
			Map<String, byte[]> answer = MediaEngine.processFile(folder.resolve("pages.ps").toFile(), INFO);
			assertEquals(2, info(answer.get("info")).nimages, "pages at end: " + atEnd);
			assertEquals(612, info(answer.get("info")).width, "bounding box at end: " + atEnd);
		}
	}

	@Test
	void officeDocumentsThumbInfoMetadataAndText() throws Exception
	{
		String ns = " xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
			+ " xmlns:meta=\"urn:oasis:names:tc:opendocument:xmlns:meta:1.0\" xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\""
			+ " xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\" xmlns:draw=\"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0\""
			+ " xmlns:presentation=\"urn:oasis:names:tc:opendocument:xmlns:presentation:1.0\" office:version=\"1.2\"";
		// A flat ODF document is one XML file that soffice can convert directly.
		Files.writeString(folder.resolve("letter.fodt"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document" + ns + " office:mimetype=\"application/vnd.oasis.opendocument.text\">"
			+ "<office:body><office:text><text:p>Office text body</text:p></office:text></office:body></office:document>");
		Files.writeString(folder.resolve("sheet.fods"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document" + ns + " office:mimetype=\"application/vnd.oasis.opendocument.spreadsheet\">"
			+ "<office:body><office:spreadsheet><table:table table:name=\"One\"><table:table-row><table:table-cell><text:p>Office text body</text:p>"
			+ "</table:table-cell></table:table-row></table:table></office:spreadsheet></office:body></office:document>");
		Files.writeString(folder.resolve("slides.fodp"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document" + ns + " office:mimetype=\"application/vnd.oasis.opendocument.presentation\">"
			+ "<office:body><office:presentation><draw:page draw:name=\"one\"><draw:frame svg:width=\"10cm\" svg:height=\"2cm\" xmlns:svg=\"urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0\">"
			+ "<draw:text-box><text:p>Office text body</text:p></draw:text-box></draw:frame></draw:page><draw:page draw:name=\"two\"/>"
			+ "</office:presentation></office:body></office:document>");
		// Each pair holds the target extension and its flat source; all three carry the same text
		// body.
		String[][] conversions = { { "docx", "letter.fodt" }, { "xlsx", "sheet.fods" }, { "pptx", "slides.fodp" } };
		for (String[] conversion : conversions)
		{
			// -env:UserInstallation points soffice at a profile inside the temporary folder, so
			// the run writes nothing outside it.
			run(folder, "soffice", "--headless", "-env:UserInstallation=file://" + folder.resolve("profile"), "--convert-to", conversion[0], conversion[1]);
			// The regex swaps the flat extension for the target one; for example, letter.fodt
			// becomes letter.docx and slides.fodp becomes slides.pptx.
			File document = folder.resolve(conversion[1].replaceAll("\\.f?od.$", "." + conversion[0])).toFile();
			// Opening the converted file as a zip file system lets the test overwrite its docProps
			// entries in place; closing it writes the archive back.
			try (java.nio.file.FileSystem zip = java.nio.file.FileSystems.newFileSystem(document.toPath()))
			{
				Files.writeString(zip.getPath("docProps/core.xml"), "<cp:coreProperties xmlns:cp=\"http://schemas.openxmlformats.org/package/2006/metadata/core-properties\""
					+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Quarterly</dc:title><dc:creator>Ann Author</dc:creator></cp:coreProperties>");
				// The app properties declare 2 pages and 2 slides, matching the nimages of 2
				// expected for every format.
				Files.writeString(zip.getPath("docProps/app.xml"), "<Properties xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/extended-properties\">"
					+ "<Pages>2</Pages><Slides>2</Slides></Properties>");
			}
			Map<String, byte[]> answer = MediaEngine.processFile(document, THUMB + INFO + DOCTEXT
				+ "<comp type=\"metadata\" name=\"office\" metadata-type=\"ms-office\"/>");
			// A JPEG's first byte is 0xFF, so this checks for a non-empty JPEG thumb without
			// decoding it.
			assertTrue(answer.get("thumb").length > 0 && (answer.get("thumb")[0] & 0xFF) == 0xFF, conversion[0]);
			assertEquals(2, info(answer.get("info")).nimages, conversion[0]);
			assertTrue(text(answer.get("office")).contains("<Title>Quarterly</Title>"), text(answer.get("office")));
			assertTrue(text(answer.get("office")).contains("<Author>Ann Author</Author>"), text(answer.get("office")));
			assertTrue(text(answer.get("doctext")).contains("Office text body"), conversion[0] + ": " + text(answer.get("doctext")));
		}
	}

	@Test
	void textRtfAndHtmlThumbAndText() throws Exception
	{
		// The .txt line carries an emoji as a surrogate pair, written as UTF-8, which must come
		// back intact in the extracted text.
		Files.writeString(folder.resolve("notes.txt"), "Plain notes line \uD83D\uDE00 smile\n");
		Files.writeString(folder.resolve("notes.rtf"), "{\\rtf1\\ansi Plain notes line\\par}");
		Files.writeString(folder.resolve("notes.html"), "<html><body><p>Plain notes line</p></body></html>");
		for (String name : new String[] { "notes.txt", "notes.rtf", "notes.html" })
		{
			Map<String, byte[]> answer = MediaEngine.processFile(folder.resolve(name).toFile(), THUMB + DOCTEXT);
			assertEquals(256, MediaEngine.imageSize(folder, answer.get("thumb"))[1], name);
			// The RTF and HTML bodies hold only the plain words, so only the .txt expects the
			// emoji.
			String expected = name.endsWith(".txt") ? "Plain notes line \uD83D\uDE00 smile" : "Plain notes line";
			assertTrue(text(answer.get("doctext")).contains(expected), name + ": " + text(answer.get("doctext")));
		}
	}

	@Test
	void documentInfoWithTextOnlyWhenAsked() throws Exception
	{
		File pdf = pdf("info.pdf");
		// The DocumentInfo body is the path, a newline, and then true or false to ask for the
		// document text.
		String withText = text(MediaEngine.send("POST", "DocumentInfo", (pdf.getAbsolutePath() + "\ntrue\n").getBytes(StandardCharsets.UTF_8)).body());
		String withoutText = text(MediaEngine.send("POST", "DocumentInfo", (pdf.getAbsolutePath() + "\nfalse\n").getBytes(StandardCharsets.UTF_8)).body());
		// The answer is an info element of named items, with a doctext item only when the flag was
		// true.
		assertTrue(withText.startsWith("<info><item name=\""), withText);
		assertTrue(withText.contains("<item name=\"doctext\">"), withText);
		assertTrue(!withoutText.contains("<item name=\"doctext\">"), withoutText);
	}

	@Test
	void pdfXmpEmbedServletEmbedsAndRefusesShortPackets() throws Exception
	{
		File pdf = pdf("servlet.pdf");
		byte[] xmp = XMP_PACKET.getBytes(StandardCharsets.UTF_8);
		// PDFxmpEmbed takes the path, the packet's length in UTF-8 bytes and the packet, separated
		// by CRLF.
		byte[] body = (pdf.getAbsolutePath() + "\r\n" + xmp.length + "\r\n" + XMP_PACKET).getBytes(StandardCharsets.UTF_8);
		assertEquals(200, MediaEngine.send("POST", "PDFxmpEmbed", body).statusCode());
		assertTrue(TikaUtilities.getDocumentInfo(pdf, false, false).get("XMP").contains("Embedded Author"));
		// Declaring ten more bytes than are sent must make the request fail with 500.
		byte[] shortBody = (pdf.getAbsolutePath() + "\r\n" + (xmp.length + 10) + "\r\n" + XMP_PACKET).getBytes(StandardCharsets.UTF_8);
		assertEquals(500, MediaEngine.send("POST", "PDFxmpEmbed", shortBody).statusCode());
	}

	@Test
	void foBatchRendersAPdf() throws Exception
	{
		// PUT on the batch resource creates a batch and answers with JSON holding its id; files
		// are then PUT under that id.
		String id = new org.json.JSONObject(text(MediaEngine.send("PUT", "MediaProcessor/batch", null).body())).getString("id");
		run(folder, "/usr/bin/convert", "-size", "40x40", "xc:red", "logo.png");
		assertEquals(200, MediaEngine.send("PUT", "MediaProcessor/batch/" + id + "/logo.png", Files.readAllBytes(folder.resolve("logo.png"))).statusCode());
		// The graphic refers to the uploaded logo through the <{{base}}> prefix, while the
		// rendered text is what the test checks.
		String fo = "<fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\"><fo:layout-master-set><fo:simple-page-master master-name=\"p\">"
			+ "<fo:region-body/></fo:simple-page-master></fo:layout-master-set><fo:page-sequence master-reference=\"p\"><fo:flow flow-name=\"xsl-region-body\">"
			+ "<fo:block>Batch text</fo:block><fo:block><fo:external-graphic src=\"url('<{{base}}>logo.png')\"/></fo:block></fo:flow></fo:page-sequence></fo:root>";
		assertEquals(200, MediaEngine.send("PUT", "MediaProcessor/batch/" + id + "/page.fo", fo.getBytes(StandardCharsets.UTF_8)).statusCode());
		// Deleting a file the batch never held still answers 204.
		assertEquals(204, MediaEngine.send("DELETE", "MediaProcessor/batch/" + id + "/unused.txt", null).statusCode());
		// The task goes as a JSON body on a GET; makePDF renders the named FO file and answers
		// with application/pdf.
		var response = MediaEngine.send("GET", "MediaProcessor/batch/" + id, "{\"task\":\"makePDF\",\"fo\":\"page.fo\"}".getBytes(StandardCharsets.UTF_8));
		assertEquals("application/pdf", response.headers().firstValue("Content-Type").orElse(""));
		Path pdf = Files.write(folder.resolve("batch.pdf"), response.body());
		assertTrue(TikaUtilities.getDocumentInfo(pdf.toFile(), false, true).get("doctext").contains("Batch text"));
		// After rendering, the batch's folder under the work folder no longer exists.
		assertTrue(!new File(dalveza.portfolio.domain.GlobalSettingsManager.getWorkFolder(true), id).exists());
	}

	@Test
	void foBatchRefusals() throws Exception
	{
		// The task here is Base64-encoded into the query string and aimed at a batch that does not
		// exist, which must fail.
		String query = java.util.Base64.getEncoder().encodeToString("{\"task\":\"makePDF\",\"fo\":\"page.fo\"}".getBytes(StandardCharsets.UTF_8));
		assertEquals(500, MediaEngine.send("GET", "MediaProcessor/batch/no-such-batch?" + query, null).statusCode());
		String id = new org.json.JSONObject(text(MediaEngine.send("PUT", "MediaProcessor/batch", null).body())).getString("id");
		// An unknown task and an FO file that was never uploaded each answer 500.
		assertEquals(500, MediaEngine.send("GET", "MediaProcessor/batch/" + id, "{\"task\":\"print\",\"fo\":\"page.fo\"}".getBytes(StandardCharsets.UTF_8)).statusCode());
		assertEquals(500, MediaEngine.send("GET", "MediaProcessor/batch/" + id, "{\"task\":\"makePDF\",\"fo\":\"missing.fo\"}".getBytes(StandardCharsets.UTF_8)).statusCode());
		String other = new org.json.JSONObject(text(MediaEngine.send("PUT", "MediaProcessor/batch", null).body())).getString("id");
		byte[] fo = ("<fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\"><fo:layout-master-set><fo:simple-page-master master-name=\"p\"><fo:region-body/>"
			+ "</fo:simple-page-master></fo:layout-master-set><fo:page-sequence master-reference=\"p\"><fo:flow flow-name=\"xsl-region-body\">"
			+ "<fo:block>Kept</fo:block></fo:flow></fo:page-sequence></fo:root>").getBytes(StandardCharsets.UTF_8);
		assertEquals(200, MediaEngine.send("PUT", "MediaProcessor/batch/" + other + "/kept.fo", fo).statusCode());
		// Names that climb out of one batch with .. into another are refused for PUT, for DELETE
		// and, below, as the fo of a render.
		assertEquals(500, MediaEngine.send("PUT", "MediaProcessor/batch/" + id + "/../" + other + "/put.fo", fo).statusCode());
		assertEquals(500, MediaEngine.send("DELETE", "MediaProcessor/batch/" + id + "/../" + other + "/kept.fo", null).statusCode());
		id = new org.json.JSONObject(text(MediaEngine.send("PUT", "MediaProcessor/batch", null).body())).getString("id");
		assertEquals(500, MediaEngine.send("GET", "MediaProcessor/batch/" + id, ("{\"task\":\"makePDF\",\"fo\":\"../" + other + "/kept.fo\"}").getBytes(StandardCharsets.UTF_8)).statusCode());
		File otherFolder = new File(dalveza.portfolio.domain.GlobalSettingsManager.getWorkFolder(true), other);
		// The other batch still holds exactly kept.fo, so neither the refused put.fo nor the
		// refused deletion reached it.
		assertEquals(java.util.Set.of("kept.fo"), java.util.Set.of(otherFolder.list()));
		// Deleting the batch itself answers 204 and removes its folder.
		assertEquals(204, MediaEngine.send("DELETE", "MediaProcessor/batch/" + other, null).statusCode());
		assertTrue(!otherFolder.exists());
	}
}
