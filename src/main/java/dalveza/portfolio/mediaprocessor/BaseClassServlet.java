/*
 * Serves POST requests whose body's first line is a file path: it opens that file, passes the
 * stream to a subclass's getContent, and writes one XML response element whose result attribute is
 * ok, MissingFileNameParameter, FileNotFoundException or Unknown Exception. Subclasses supply the
 * fragment placed inside an ok response, and metadataToXml builds such a fragment from Tika
 * metadata.
 */
package dalveza.portfolio.mediaprocessor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.tika.metadata.Metadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a file name from the request body and answers with the file's content wrapped in an XML response.
 */
public abstract class BaseClassServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(BaseClassServlet.class);

    private static final long serialVersionUID = 5369177315186946700L;

    /**
     * Must return an XML fragment, since doPost writes it unescaped between the response tags;
     * null or empty yields an empty ok response.
     */
    protected abstract String getContent(InputStream stream) throws Exception;

    /**
     * Bytes go straight to the raw output stream, so the encoding done here has to match the UTF-8
     * charset declared on the response.
     */
    protected void writeUtf8(OutputStream out, String s) throws IOException {
        out.write(s.getBytes("UTF-8"));
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/xml");
        OutputStream out = response.getOutputStream();
        BufferedReader requestReader = request.getReader();

        // Only the first line of the body is used as the path; anything after it is ignored.
        String fileName = requestReader.readLine();
        if (null == fileName || fileName.equals("")) {
            writeUtf8(out, "<response result=\"MissingFileNameParameter\"/>\n");
            log.debug("request is missing filename parameter.");
            return;
        }

        // Read content from file
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(fileName);
            // getContent runs before any ok markup is written, so an exception from it produces a
            // single error element rather than a half-written ok response.
            String content = getContent(inputStream);

            writeUtf8(out, "<response result=\"ok\">");
            if(content != null && content.length() > 0){
                writeUtf8(out, content);
            }
            writeUtf8(out, "</response>");
        } catch (FileNotFoundException e) {
            log.warn("Could not open the file" + fileName);
            writeUtf8(out, "<response result=\"FileNotFoundException\">");
            // The path and the exception message are escaped because either can contain quotes or
            // angle brackets that would break the XML.
            writeUtf8(out, "Could not open the file: \"" + StringEscapeUtils.escapeXml(fileName));
            writeUtf8(out, "\" with error message \"" + StringEscapeUtils.escapeXml(e.getMessage()) + "\"");
            writeUtf8(out, "</response>");
        } catch (Exception e) {
            //We don't know what happened so we have to handle and report it accordingly
            log.error("Unkown error occurred for file: " + fileName, e);
            writeUtf8(out, "<response result=\"Unknown Exception\">");
            writeUtf8(out, "Unknown error: " + StringEscapeUtils.escapeXml(e.toString()));
            writeUtf8(out, "</response>");
        } finally {
            // Every request that gets past the file-name check ends here, so the output is flushed
            // and closed on success and on both error paths.
            if (null != inputStream) {
                inputStream.close();
            }
            out.flush();
            out.close();
        }
    }

    /**
     * Produces one item element per metadata name, with key and value both escaped, e.g. name
     * Content-Type with value image/jpeg becomes <item key="Content-Type">image/jpeg</item>
     * followed by a newline. Only the single value returned by get is written for each name.
     */
    protected static String metadataToXml(Metadata metadata) {
        StringBuilder result = new StringBuilder();
        for(String name : metadata.names()) {
            result.append("<item key=\"");
            result.append(StringEscapeUtils.escapeXml(name));
            result.append("\">");
            result.append(StringEscapeUtils.escapeXml(metadata.get(name)));
            result.append("</item>\n");
        }
        return result.toString();
    }
}
