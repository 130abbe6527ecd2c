/*
 * Collects document facts into a string map: files ending in .pdf or .ai are read with PDFBox, and
 * all others go through Tika's auto-detecting parser. getDocumentInfo picks the path by extension,
 * catches and logs exceptions, and returns whatever the map holds by then. On the PDF path the XMP
 * packet is stored first, then getGeneralInfo adds page count, first-page size and a color space.
 * The color space comes from the XMP plate names when present, otherwise from counting page
 * resource color spaces, so the XMP step must run before general info. Text extraction is optional
 * and passes through Utilities.sanitizeDocText.
 */
package dalveza.portfolio.mediaprocessor;

import com.adobe.xmp.XMPIterator;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.options.IteratorOptions;
import com.adobe.xmp.properties.XMPPropertyInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.pdfbox.cos.COSInputStream;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDIndexed;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.Office;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TikaUtilities {
    private static final Logger log = LoggerFactory.getLogger(TikaUtilities.class);
    /**
     * Map keys for the results; on the Tika path the parser's metadata names go into the same map
     * after the page count, so a metadata name equal to one of these keys replaces the value
     * stored under it.
     */
    public static final String kInfo_Width = "Width";
    public static final String kInfo_Height = "Height";
    public static final String kInfo_Colorspace = "colorspace";
    public static final String kInfo_PageCount = "pagecount";
    public static final String kInfo_DocText = "doctext";
    public static final String kInfo_XMP = "XMP";
    private static final String DEFAULT_COLOR_SPACE = "RGB";

    public static PDDocument openPdf(String path) throws Exception {
        // setupMixed keeps up to 512 MiB (536,870,912 bytes) in main memory and spills the rest to
        // temporary files; the caller owns the returned document and must close it.
        return PDDocument.load(new File(path),MemoryUsageSetting.setupMixed(512 * 1024 * 1024));
    }

    /**
     * Once the tally for a color-space name already equals this value, the rest of the current
     * page's names are skipped; later pages are still visited.
     */
    private static final Integer COLORSPACE_SAMPLE_SIZE = 3;

    private static void getDocumentInfoForUnknownType(final File file, boolean wantGeneralInfo,
                                                      boolean wantDocText,
                                                      Map<String, String> infomap) throws Exception {
        log.warn("Opening document " + file.getAbsolutePath() + " with parser interface.");

        final Parser parser = new AutoDetectParser();
        // A limit of -1 turns off the write limit, so the whole body text is buffered in memory.
        final BodyContentHandler handler = new BodyContentHandler(-1);
        final Metadata metadata = new Metadata();
        // The check is case-sensitive and needs no dot, so any name ending in "txt" gets the
        // plain-text hint.
        if ( file.getName().endsWith("txt")) {
            metadata.set("Content-Type", "text/plain");
        }
        final ParseContext context = new ParseContext();

        final InputStream parserInputStream = TikaInputStream.get(file.toPath());

        // run() executes the parse on the calling thread; get() then rethrows any parse failure
        // wrapped in an ExecutionException, which reaches getDocumentInfo's general catch.
        FutureTask<Object> futureTask =
                new FutureTask<Object>(new Callable<Object>() {
                    public Object call() throws Exception {
                        try {
                            parser.parse(parserInputStream, handler, metadata, context);
                        } catch (Throwable t) {
                            log.warn("Error parsing file", t);
                            throw t;
                        }
                        return null;
                    }
                });
        try {
            futureTask.run();
            futureTask.get();
        } finally {
            // Closing in finally releases the file even when parsing fails.
            parserInputStream.close();
        }

        log.warn("Done parsing document " + file.getAbsolutePath());
        // Document mime-type
        log.debug("Document mime-type: " + metadata.get(Metadata.CONTENT_TYPE));
        //
        // Document info
        //
        if (wantGeneralInfo) {
            // A slide count is preferred over a page count; with neither, the count stays 1, and a
            // non-numeric value makes Integer.valueOf throw, ending this method before any
            // metadata is copied.
            String tmp = metadata.get(Office.SLIDE_COUNT);
            int pageCount = 1;
            if (tmp == null) {
                tmp = metadata.get(Office.PAGE_COUNT);
            }
            if (tmp != null) {
                pageCount = Integer.valueOf(tmp);
            }

            infomap.put(kInfo_PageCount, String.valueOf(pageCount));
        }
        // All other metadata
        String[] names = metadata.names();
        // Every metadata name is copied; for a multi-valued name Metadata.get yields only its
        // first value.
        for (String name : names) {
            infomap.put(name, metadata.get(name));
        }

        //
        // Document text
        //
        if (wantDocText) {
            String docText = Utilities.sanitizeDocText(handler.toString());
            log.warn("retrieved document text of length " + docText.length());
            infomap.put(kInfo_DocText, docText);
        }
    }

    /**
     * Never returns null; on failure the map holds only what was stored before the exception,
     * which on the Tika path means it stays empty.
     */
    public static Map<String, String> getDocumentInfo(File file, boolean generalInfo, boolean wantDocText) {
        Map<String, String> infomap = new HashMap<String, String>();
        final String lcFilename = file.getName().toLowerCase();
        // Lower-casing first makes the extension test case-insensitive, so "Report.PDF" takes the
        // PDF path.
        boolean isPDF = lcFilename.endsWith(".pdf") || lcFilename.endsWith(".ai");

        try {
            if (isPDF)
                getDocumentInfoForPDF(file, generalInfo, wantDocText, infomap);
            else
                getDocumentInfoForUnknownType(file, generalInfo, wantDocText, infomap);
        } catch (FileNotFoundException e) {
            // A FileNotFoundException from either path gets a warning without a stack trace; every
            // other exception is logged as an error.
            log.warn("File does not exist: " + file.getAbsolutePath());
        } catch (Exception e) {
            log.error(file.getAbsolutePath(), e);
        }
        return infomap;
    }

    private static void getDocumentInfoForPDF(File file, boolean generalInfo, boolean wantDocText, Map<String, String> infomap) throws Exception {
        // Everything, including getGeneralInfo's use of the catalog, runs inside this block,
        // because the catalog and pages are only usable while the document is open.
        try (PDDocument doc = openPdf(file.getAbsolutePath())) {
            PDDocumentCatalog catalog = doc.getDocumentCatalog();
            try {
                PDMetadata metadata = catalog.getMetadata();
                if (metadata == null) {
                    log.warn("No PDMetadata found.");
                } else {

                    // Reads the raw metadata stream to the end in 64 KiB chunks; the loop stops
                    // only when read returns -1, so zero-length reads just repeat.
                    ByteArrayOutputStream acc = new ByteArrayOutputStream();
                    try (COSInputStream stream = metadata.createInputStream()) {
                        byte[] buf = new byte[64 * 1024];
                        int n;
                        do {
                            n = stream.read(buf);
                            if (n > 0) {
                                acc.write(buf, 0, n);
                            }
                        } while (n >= 0);
                    }

                    // The XMP bytes are decoded as UTF-8; a read failure leaves this key unset and
                    // the remaining steps still run.
                    infomap.put(kInfo_XMP, acc.toString("UTF-8"));
                }
            } catch (Exception metadataError) {
                // Don't fail the entire document extraction if the metadata can't be read.
                log.error("unable to read metadata for " + file.getAbsolutePath(), metadataError);
            }

            // Runs after the XMP step because getGeneralInfo looks up kInfo_XMP to pick the color
            // space.
            if (generalInfo) {
                getGeneralInfo(catalog, infomap);
            }

            //
            // Document text
            //
            if (wantDocText) {
                try {
                    PDFTextStripper stripper = new PDFTextStripper();
                    // Position sorting orders text by its place on the page rather than by
                    // content-stream order.
                    stripper.setSortByPosition(true);
                    StringWriter writer = new StringWriter();
                    stripper.writeText(doc, writer);

                    infomap.put(kInfo_DocText, Utilities.sanitizeDocText(writer.toString()));
                } catch (Exception textError) {
                    // A text failure is only logged, so the metadata and general info already
                    // stored are kept.
                    log.warn("unable to get document text for " + file.getAbsolutePath(), textError);
                }
            }
        }
    }


    /**
     * The page count is stored even when it is 0; width, height and color space are added only
     * when at least one page exists, and they describe the first page.
     */
    private static void getGeneralInfo(PDDocumentCatalog catalog, Map<String, String> infomap) throws Exception {
        PDPageTree pageTree = catalog.getPages();
        int pageCount = pageTree.getCount();
        infomap.put(kInfo_PageCount, String.valueOf(pageTree.getCount()));
        if (null != pageTree && 0 < pageCount) {
            PDPage p = pageTree.get(0);
            PDRectangle cropBox = p.getCropBox();

            // Crop-box sizes are floats in PDF units and are truncated to int.
            int height = (int) cropBox.getHeight();
            int width = (int) cropBox.getWidth();

            // correct for PDF rotations
            int rotation = p.getRotation();
            // Dividing by 90 turns the rotation into quarter turns; odd values swap the axes. For
            // example a 612 x 792 box rotated 90 gives width 792 and height 612, while 180 gives 2
            // and no swap; -90 gives -1, whose remainder -1 is also non-zero.
            rotation = rotation / 90;

            if ((rotation % 2) != 0) {  // if rotation of 90 or 270 degrees...
                int tmp = height;
                height = width;
                width = tmp;
            }

            infomap.put(TikaUtilities.kInfo_Width, String.valueOf(width));
            infomap.put(TikaUtilities.kInfo_Height, String.valueOf(height));

            String colorSpace = null;
            // A color space read from the XMP plate names wins; the page-resource scan runs only
            // when that yields null.
            String xmp = infomap.get(kInfo_XMP);
            if (xmp != null)
                colorSpace = getColorSpaceFromXMP(xmp);

            if (colorSpace == null) {
                colorSpace = getColorSpaceFromPageTree(pageTree);
            }

            infomap.put(kInfo_Colorspace, colorSpace);
        }
    }

    /**
     * Counts the leaf values of the PlateNames property: 4 means CMYK, 3 RGB and 1 Grayscale. Any
     * other count, including 0, 2 or 5, returns null, as does XMP that fails to parse or iterate.
     */
    private static String getColorSpaceFromXMP(String xmpText) throws Exception {
        String colorSpace = null;
        try {
            XMPMeta xmp = XMPMetaFactory.parseFromString(xmpText);
            XMPIterator plateNamesIter = xmp.iterator("http://ns.adobe.com/xap/1.0/t/pg/", "PlateNames", new IteratorOptions().setJustLeafnodes(true));
            List<String> plateNames = new ArrayList<>();
            while (plateNamesIter.hasNext()) {
                XMPPropertyInfo pi = (XMPPropertyInfo) plateNamesIter.next();
                plateNames.add(pi.getValue());
            }
            switch (plateNames.size()) {
                case 4:
                    colorSpace = "CMYK";
                    break;

                case 3:
                    colorSpace = "RGB";
                    break;

                case 1:
                    colorSpace = "Grayscale";
                    break;
            }
        } catch (Exception e) {
            // unparseable XMP: color space stays unknown
        }
        return colorSpace;
    }

    /**
     * Tallies normalized color-space names over all pages, skipping pages without resources or
     * color-space names, then chooses among RGB, CMYK and gray.
     */
    private static String getColorSpaceFromPageTree(PDPageTree pageTree) throws IOException {
        // Get color space from page(s). If there are several, the more frequent of RGB and CMYK wins.
        Map<String, Integer> colorSpaceCount = new HashMap<String, Integer>();
        for (PDPage page : pageTree) {
            PDResources pageResources = page.getResources();
            if (null == pageResources) {
                continue;
            }

            Iterable<COSName> pageColors = pageResources.getColorSpaceNames();
            if (null == pageColors) {
                continue;
            }
            Integer count = 0;
            for (COSName cosName : pageColors) {
                PDColorSpace colorSpace = pageResources.getColorSpace(cosName);
                // An indexed space is replaced by its base space, so its palette counts as RGB,
                // CMYK or gray.
                if (colorSpace.getName().equals(COSName.INDEXED.getName())) {
                    PDIndexed cs = (PDIndexed) colorSpace;
                    colorSpace = cs.getBaseColorSpace();
                }
                String colorSpaceKey = colorSpace.getName();
                // ICC-based spaces are mapped by component count: 1 to gray, 4 to CMYK, and any
                // other count to RGB. Other names keep their own key and are tallied but never
                // read by the decision below.
                if (colorSpaceKey.equals(COSName.ICCBASED.getName())) {
                    int numOfComponents = colorSpace.getNumberOfComponents();
                    switch (numOfComponents) {
                        case 1:
                            colorSpaceKey = COSName.DEVICEGRAY.getName();
                            break;

                        case 4:
                            colorSpaceKey = COSName.DEVICECMYK.getName();
                            break;

                        default:
                            colorSpaceKey = COSName.DEVICERGB.getName();
                            break;
                    }
                }
                count = colorSpaceCount.get(colorSpaceKey);
                if (COLORSPACE_SAMPLE_SIZE.equals(count)){  // stop processing out early if we already have enough data points
                    break;
                }
                if (null == count) {
                    colorSpaceCount.put(colorSpaceKey, 1);
                } else {
                    colorSpaceCount.put(colorSpaceKey, count + 1);
                }
            }
        }

        // RGB is returned when no page yields an RGB, CMYK or gray tally, including a document
        // whose pages have no color spaces.
        String colorSpace = DEFAULT_COLOR_SPACE; // if unknown, use default

        int maxCountRgb = 0;
        int maxCountCmyk = 0;
        int maxCountGray = 0;

        Integer count = colorSpaceCount.get(COSName.DEVICERGB.getName());
        maxCountRgb = (count == null) ? 0 : count;
        count = colorSpaceCount.get(COSName.DEVICECMYK.getName());
        maxCountCmyk = (count == null) ? 0 : count;
        count = colorSpaceCount.get(COSName.DEVICEGRAY.getName());
        maxCountGray = (count == null) ? 0 : count;

        // RGB wins only with a strictly higher count, so a tie goes to CMYK: RGB 2 and CMYK 2 give
        // "CMYK". Gray is chosen only when both are 0, for example gray 3 with no RGB or CMYK
        // gives "Grayscale".
        if ((0 < maxCountRgb) || (0 < maxCountCmyk)) {
            colorSpace = (maxCountRgb > maxCountCmyk ? "RGB" : "CMYK");
        } else if (0 < maxCountGray) {
            colorSpace = "Grayscale";
        }
        return colorSpace;
    }

}
