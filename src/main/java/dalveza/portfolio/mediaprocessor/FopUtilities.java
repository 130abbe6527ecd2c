/*
 * Builds one shared Apache FOP factory from a font-aware configuration and uses it to render
 * XSL-FO files to PDF. initialize checks a platform-specific list of system fonts and turns the
 * first one found into a FOP font element. It writes the configuration resource into the work
 * folder with that element substituted, then creates the static factory from the written file.
 * makePDF depends on that factory, so initialize must have succeeded first; otherwise fopFactory
 * is still null and makePDF fails with a NullPointerException.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.esp.deployment.Manifest;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.util.HtmlContentUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.SystemUtils;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FopUtilities {
    private final static Logger log = LoggerFactory.getLogger(FopUtilities.class);

    /**
     * Set only by initialize and read by makePDF; stays null if initialize never ran or its
     * configuration step threw.
     */
    private static FopFactory fopFactory = null;

    /**
     * Candidate font: url is a file URI on Windows and a plain path elsewhere; subfont names the
     * face inside a .ttc collection and is null for single-font .ttf files.
     */
    private static class FontEmbedInfo {
        public String url;
        public String family;
        public String subfont;
        public FontEmbedInfo(String url, String family, String subfont) {
            this.url = url;
            this.family = family;
            this.subfont = subfont;
        }
    }

    private static String getWindowsSystemFontPath() {
        String result = System.getenv("SYSTEMROOT") + "\\fonts\\";
        result = result.replace('\\', '/');
        result = "file:///" + result;
        return result;
    }
    public static void initialize() {
        final String fopConfigFilename = "fop.xconf";

        String mediaEngineBinPath = Manifest.getServerHome().getAbsolutePath() +
            File.separator + "applications" +
            File.separator + "media-engine" +
            File.separator + "Bin";
        Path fopConfigPath = Paths.get(mediaEngineBinPath + File.separator + fopConfigFilename);

        String kSystemFontPath = (SystemUtils.IS_OS_WINDOWS) ? getWindowsSystemFontPath() : "/Library/Fonts/";
        FontEmbedInfo fontEmbedInfo[] = null;
        // Array order is the priority order, since the loop below keeps only the first candidate
        // whose file exists.
        if (SystemUtils.IS_OS_WINDOWS) { 
            fontEmbedInfo = new FontEmbedInfo[] { 
                new FontEmbedInfo(kSystemFontPath + "arialuni.ttf", "Arial Unicode MS", null), 
                new FontEmbedInfo(kSystemFontPath + "meiryo.ttc", "Meiryo", "Meiryo"),
                new FontEmbedInfo(kSystemFontPath + "gulim.ttc", "Gulim", "Gulim"),
                new FontEmbedInfo(kSystemFontPath + "arial.ttf", "Arial", null)
            };
        } else { 
            fontEmbedInfo = new FontEmbedInfo[] { 
                new FontEmbedInfo(kSystemFontPath + "Arial Unicode.ttf", "Arial Unicode MS", null) 
            };
        }        
        // Template whose EMBED_URL, FONT_FAMILY and SUBFONT placeholders are filled by plain text
        // replacement; for Meiryo, SUBFONT becomes sub-font="Meiryo", and for a null subfont it
        // becomes empty.
        final String kFontEmbedElement = "\n" + "<font kerning=\"yes\" embed-url=\"EMBED_URL\" SUBFONT subset=\"yes\">" + "\n" + "   <font-triplet name=\"FONT_FAMILY\" style=\"normal\" weight=\"normal\"/>" + "\n" + "</font>";
        String embeddableFont = "";
        for (FontEmbedInfo info : fontEmbedInfo) {
            try {
                // On Windows the URI string has to go through URI to become a File; a malformed
                // URI throws, which is logged, and the next candidate is tried.
                File fontFile = (SystemUtils.IS_OS_WINDOWS) ? new File(new URI(info.url)) : new File(info.url);
                if (fontFile.exists()) {
                    log.info("Configuring FOP to use font " + info.url);
                    String subFont = "";
                    if (info.subfont != null) {
                        subFont = "sub-font=\"" + info.subfont + "\"";
                    }
                    embeddableFont = embeddableFont + kFontEmbedElement.replace("EMBED_URL", info.url).replace("FONT_FAMILY", info.family).replace("SUBFONT", subFont);
                    // Stops after the first font found, so at most one font element is ever
                    // produced.
                    break;
                }
            } catch (Exception e) {
                log.error("exception looking for font " + info.url);
            }
        }
        // Empty markup is still written below, giving a configuration with no embedded fonts.
        if (embeddableFont.isEmpty()) {
            log.error("No embeddable system fonts found for FOP - will default to Helvetica");
        }

        // write out fop.xconf to the work folder
        Map<String, String> replaceData = new HashMap<>();
        replaceData.put("EMBEDDABLE_FONTS", embeddableFont);

        Path workingConfigPath = Paths.get(GlobalSettingsManager.getWorkFolder(true) + File.separator + "fop.xconf");
        // A failure while writing or in FopFactory.newInstance is only logged, leaving fopFactory
        // unchanged.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(workingConfigPath.toFile()),
                StandardCharsets.UTF_8)) {
            // The bundled fop-config.xml resource is written out with the EMBEDDABLE_FONTS token
            // replaced by the font markup built above.
            HtmlContentUtils.writeOutResourceAndReplaceTokens(writer, FopUtilities.class, "fop-config.xml", replaceData);
            fopFactory = FopFactory.newInstance(workingConfigPath.toFile());
        } catch (Exception e) {
            log.error("unable to set FOP config file for path '" + fopConfigPath + "'", e);
        }
    }

    /**
     * Renders an XSL-FO file to PDF at outputFile, which is created or truncated before any
     * rendering; errors propagate, and try-with-resources closes the stream.
     */
    public static void makePDF(File foFile, File outputFile) throws Exception {
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile))) {

            // Construct the fop object and set it to pdf.
            Fop fop = fopFactory.newFop("application/pdf", out);

            // Set up the transformer to handle the input file
            TransformerFactory factory = TransformerFactory.newInstance();
            // A transformer with no stylesheet is an identity copy, so foFile must already be
            // XSL-FO; its parse events go straight into FOP's handler.
            Transformer transformer = factory.newTransformer();

            // Make sure the XSL transformation's result is piped through to FOP
            Source src = new StreamSource(foFile);
            Result res = new SAXResult(fop.getDefaultHandler());

            transformer.transform(src, res);
        }
    }
}
