/*
 * Embeds XMP packets into PDF files in place using PDFBox. For each metadata task marked embed,
 * the PDF is opened and its catalog metadata is replaced by the task's text. The document is saved
 * to a hidden temp file beside the original, and the original is then deleted and replaced by that
 * file. Other tasks are ignored and get no result entry. All of this runs while holding a shared
 * semaphore permit.
 */
package dalveza.portfolio.mediaprocessor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PDFBoxFacility extends MediaProcessingFacility {

	public static String PDFBOX_FACILITY_ID="PDFBOX_FACILITY";
	private static final int OUTPUT_BUFFER_SIZE = 32 * 1024;
	private static final Logger log = LoggerFactory.getLogger(PDFBoxFacility.class);
	
	/**
	 * Static and fair with two permits, so PDF work across all callers is limited to two process
	 * calls at a time, served in arrival order.
	 */
	private static Semaphore sem = new Semaphore(2, true);
	
	@Override
	public Map<String, Result> process(MediaProcessorRequest request) throws Exception {

		checkProcessParameters(request);
		File file = request.getMediaFile();
		Map<String, Task> tasks = request.getTasks();
		
		Task t;
		
		Map<String, Result> results = new HashMap<String, Result>();
		
		
		try { 
			sem.acquire();

		  PDDocument document = null;
		  File tempFile = null;

		  for (String key : tasks.keySet()) {
		    t = tasks.get(key);

		    if ( null != t ) {
		
					if( TaskType.metadata == t.type ) {
						//XMP embedding is the only type of metadata operation supported by this facility
						if (t.embed) {
		
							// The temp file is created in the original's own folder, so the later
							// renameTo stays within one directory; its name is a dot followed by a
							// random UUID.
							tempFile = File.createTempFile("." + UUID.randomUUID().toString(), null, file.getParentFile());
		
							try {
								document = TikaUtilities.openPdf(file.getAbsolutePath());
		
									if (!document.isEncrypted() ){
										PDDocumentCatalog cat = document.getDocumentCatalog();
										PDMetadata metadata = new PDMetadata( document );
										metadata.importXMPMetadata( t.text.getBytes("UTF-8") );
										cat.setMetadata( metadata );
		
										try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempFile), OUTPUT_BUFFER_SIZE)) {
		
											document.save( bos );
											// Closing and clearing the reference here stops the
											// finally block from closing the document a second
											// time.
											document.close();
											document = null;
										}
									} else {
										log.error("PDF embedding failed:  Document is encrypted.");
										throw new Exception("Document is encrypted");
									}
								
								// The original is removed only after the new copy has been saved;
								// if it cannot be deleted, the temp copy is discarded and the task
								// fails.
								boolean deleted = file.delete();
								if (deleted) {
									tempFile.renameTo(file);
									results.put(key, new Result());
								} else {
									tempFile.delete();
									log.error("PDF embedding failed:  Could not delete original.");
									throw new Exception("Could not delete temp file");
								}
		
							} catch (Exception e) {
								log.error("PDF Embedding has failed: "+file.getAbsolutePath(), e);
								// Any failure, including an encrypted document, is logged with the
								// file path and rethrown as a generic exception, which ends the
								// loop for the remaining tasks.
								throw new Exception("PDF Embedding has failed");
							} finally {
								if (document != null) {
									try {document.close();} catch (IOException e){log.info("PDFembed:  Could not close the document.");}
								}
								if (tempFile.exists()) {
										tempFile.delete();
								}
							}
						}
					}
			}
		  }
		  
		} finally { sem.release(); }
		
		return results;
	}

	@Override
	public String facilityId() {
		return PDFBOX_FACILITY_ID;
	}

	private PDFBoxFacility() {}

	private static final PDFBoxFacility instance = new PDFBoxFacility();

	public static PDFBoxFacility instance(){ 

		return instance;
	}

}
