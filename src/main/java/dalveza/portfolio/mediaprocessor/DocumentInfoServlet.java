/*
 * Answers a POST whose body names a file path on its first line and whether document text is
 * wanted on its second. It extracts the document's fields with TikaUtilities and writes them back
 * as UTF-8 XML, one item element per field inside an info element.
 */
package dalveza.portfolio.mediaprocessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentInfoServlet extends HttpServlet
{
    private static final Logger log = LoggerFactory.getLogger(DocumentInfoServlet.class);

    private static final long serialVersionUID = 5814832590431016424L;

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        log.warn("Entering DocumentInfoServlet.doPost");
        
        // read file path
        BufferedReader reader = request.getReader();
        // The path is trimmed, so stray whitespace or a carriage return around it is ignored.
        String path = reader.readLine().trim();
        log.warn("Processing " + path);
        
        // read whether the document text is wanted
        boolean wantDocText = "true".equals(reader.readLine());
        
        // extract fields
        java.util.Map<String, String> infomap = TikaUtilities.getDocumentInfo(new File(path), true, wantDocText);
        
        OutputStream out = response.getOutputStream();
        
        // build xml string
        StringBuilder xml = new StringBuilder();
        xml.append("<info>");
        // Both the field name and its value are XML-escaped, so quotes or angle brackets in
        // metadata cannot break the markup.
        for (Iterator<String> i = infomap.keySet().iterator(); i.hasNext(); ) {
            String key = i.next();
            xml.append("<item name=\"" + StringEscapeUtils.escapeXml(key) + "\">");
            xml.append(StringEscapeUtils.escapeXml(infomap.get(key)));
            xml.append("</item>");
        }
        xml.append("</info>");
        String xmlAsString = xml.toString();
        // The whole document is built first and then written in one call as UTF-8.
        out.write(xmlAsString.getBytes("UTF-8"));
        out.flush();
        out.close();
        
        log.warn("Done processing " + path);

    }

}
