/*
 * Receives a PDF path and an XMP packet over HTTP and embeds the packet into that PDF. The POST
 * body holds the path on one CR-LF terminated line, the packet's byte length on the next, then
 * exactly that many bytes of UTF-8 XMP. These become a single embed-metadata task under a random
 * UUID name. The task runs through the media handler returned for the source file, using a work
 * folder named after the task. Afterwards the folder is removed and an empty reply is sent;
 * failures surface as ServletException.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.mediaprocessorclient.HttpConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PDFxmpEmbedServlet extends HttpServlet{

  private static final long serialVersionUID = 10840653L;

  private static final Logger log = LoggerFactory.getLogger(PDFxmpEmbedServlet.class);

  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

    InputStream in = request.getInputStream();

    File source = new File(readLine(in));
    log.warn("Processing "+source.getAbsolutePath());

    // A length that is not a decimal integer throws NumberFormatException here.
    int length = Integer.valueOf(readLine(in));

    byte[] xmp = new byte[ length ];

    int bytesRead = 0;
    int totalRead = 0;

    do {

      // Reads continue until the buffer is full or a read returns no bytes. With a length of 20
      // and reads of 12 then 8 bytes, the loop stops at 20; a stream that ends after 12 leaves 12
      // and fails the check below.
      bytesRead = in.read(xmp, totalRead, length - totalRead );

      if ( bytesRead > 0 ) {
	totalRead = totalRead + bytesRead;
      } else {
	break;
      }

    } while ( totalRead != length );

    if ( totalRead != length ) {
      throw new ServletException("bad xmp packet length");
    }

    MediaProcessingFacility.Task t;
    Map<String, MediaProcessingFacility.Task> tasks = new HashMap<String, MediaProcessingFacility.Task>();

    t = new MediaProcessingFacility.Task();

    t.type = MediaProcessingFacility.TaskType.metadata;
    t.embed = true;
    t.metadataType = MediaProcessingFacility.MetadataType.xmp;
    t.text = new String(xmp, "UTF-8");

    String name = UUID.randomUUID().toString();
    tasks.put(name, t);

    MediaHandler pdfHandler = MediaHandler.getInstanceForFile(source);
    MediaProcessorRequest mprequest;
    File workFolder = new File(GlobalSettingsManager.getWorkFolder(false)+File.separator+name);

    mprequest = new MediaProcessorRequest();
    mprequest.addProperty(HttpConstants.Property.mediaFile, source);
    mprequest.addProperty(HttpConstants.Property.workFolder, workFolder);
    mprequest.addTasks(tasks);

    try {

      pdfHandler.handleMedia(mprequest);

    } catch (Exception e) {

      log.error("Error embedding metadata.", e);
      throw new ServletException("Error embedding metadata: "+e.getMessage());

    } finally {

      // File.delete also returns false when the folder was never created or is not empty, and that
      // case is only logged.
      if ( null != workFolder && !workFolder.delete() ) {
	log.warn("Could not delete work folder: "+workFolder.getAbsolutePath());
      }
    }

    // send an empty reply
    try ( ServletOutputStream out = response.getOutputStream() ) {

      out.print("");
      out.flush();

    } catch (IOException e) { 
     
      log.error("IOException writing PDF embedding response: "+source.getAbsolutePath(), e);
      throw e;
    }
    log.warn("Done processing "+source.getAbsolutePath());
  }


  /**
   * Each byte becomes one char, so the line is decoded as ISO-8859-1. A CR ends the line and the
   * byte after it, normally LF, is consumed and dropped; end of stream returns whatever was read
   * so far.
   */
  private String readLine(InputStream in) throws IOException {

    int i;
    StringBuilder line = new StringBuilder();

    while( (i = in.read()) >= 0 ) {

      char c = (char) i;

      if ( c == '\r' ) { in.read(); break; }

      line.append(c);
    }

    return line.toString();
  }
}
