/*
 * Serves general-info, document-text, XMP and office-metadata tasks by making one
 * `TikaUtilities.getDocumentInfo` call per request. It then turns the returned key/value map into
 * one result per task. Requests are serialised through a single static fair semaphore, so only one
 * request is processed at a time across all threads. Office metadata is rebuilt as a flat XML
 * document containing only a fixed set of renamed keys.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.server.mediaprocessorclient.GeneralInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * A singleton facility; its constructor is private, so `instance()` is the only way to get an
 * instance.
 */
public class TikaFacility extends MediaProcessingFacility {
    private static TikaFacility instance = new TikaFacility();

    public static TikaFacility instance() {
        return instance;
    }

    /**
     * This semaphore has one permit with fair ordering, so waiting callers proceed in arrival
     * order. Because it is static, it serialises every call to `process`.
     */
    private static final Semaphore sem = new Semaphore(1, true);

    private TikaFacility() {
    }

    /**
     * The facility id is a non-final public static, so the value returned by `facilityId()`
     * follows any reassignment.
     */
    public static String TIKA_FACILITY_ID = "TIKA_FACILITY";

    @Override
    public String facilityId() {
        return TIKA_FACILITY_ID;
    }

    /**
     * The result map is keyed by task name. It contains only the tasks this facility recognises;
     * tasks of any other type or metadata type are skipped without a result.
     */
    @Override
    public Map<String, MediaProcessingFacility.Result> process(MediaProcessorRequest request) throws Exception {
        Map<String, MediaProcessingFacility.Result> results = new HashMap<String, MediaProcessingFacility.Result>();
        // The permit is acquired before the try block, so the finally block releases only a permit
        // that was actually obtained. Validation and any parse failure below still release it.
        sem.acquire();
        try {
            MediaProcessingFacility.checkProcessParameters(request);
            File file = request.getMediaFile();
            Map<String, MediaProcessingFacility.Task> tasks = request.getTasks();

            String generalInfoName = null;
            String docTextName = null;
            String xmpName = null;
            String officeMetadataName = null;

            // Only one task name per kind is kept. If two tasks share a kind, the one iterated
            // later overwrites the earlier name and only that task gets a result.
            for (String name : tasks.keySet()) {
                MediaProcessingFacility.Task task = tasks.get(name);
                if (task.type == MediaProcessingFacility.TaskType.generalInfo) {
                    generalInfoName = name;
                } else if (task.type == MediaProcessingFacility.TaskType.metadata) {
                    if (task.metadataType == MediaProcessingFacility.MetadataType.docText) {
                        docTextName = name;
                    } else if (task.metadataType == MediaProcessingFacility.MetadataType.xmp) {
                        xmpName = name;
                    } else if (task.metadataType == MediaProcessingFacility.MetadataType.office) {
                        officeMetadataName = name;
                    }
                }
            }

            // The two flags ask the document-info call for general info and document text only
            // when those tasks exist. The same map feeds all four result kinds.
            Map<String, String> documentInfo = TikaUtilities.getDocumentInfo(
                file, generalInfoName != null, docTextName != null);

            if (generalInfoName != null) {
                GeneralInfo gi = new GeneralInfo();
                String sWidth = documentInfo.get(TikaUtilities.kInfo_Width);
                if (sWidth != null) {
                    // `Integer.parseInt` throws `NumberFormatException` on a non-numeric value.
                    // That aborts the whole request and discards any results already collected.
                    gi.width = Integer.parseInt(sWidth);
                }

                String sHeight = documentInfo.get(TikaUtilities.kInfo_Height);
                if (sHeight != null) {
                    gi.height = Integer.parseInt(sHeight);
                }

                String sNImages = documentInfo.get(TikaUtilities.kInfo_PageCount);
                if (sNImages != null) {
                    gi.nimages = Integer.parseInt(sNImages);
                }

                gi.colorspace = documentInfo.get(TikaUtilities.kInfo_Colorspace);
                // Resolution is fixed at 72 in both directions rather than read from the document.
                gi.hres = 72;
                gi.vres = 72;
                MediaProcessingFacility.Result r = new MediaProcessingFacility.Result(gi.toXml());
                results.put(generalInfoName, r);
            }

            if (docTextName != null) {
                results.put(docTextName, new MediaProcessingFacility.Result(documentInfo.get(TikaUtilities.kInfo_DocText)));
            }

            if (xmpName != null) {
                results.put(xmpName, new MediaProcessingFacility.Result(documentInfo.get(TikaUtilities.kInfo_XMP)));
            }

            if (officeMetadataName != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("<xml>");
                // dot-delimited so that only whole key names match
                String expectedOfficeKeys = ".Manager.Company.Title.Subject.Author.Keywords.Comment.Template.LastEditedBy.";

                for (String key : documentInfo.keySet()) {
                    String value = documentInfo.get(key);
                    // Tika key names are mapped onto the expected tag names before filtering. For
                    // example "Last-Author" becomes "LastEditedBy", which matches ".LastEditedBy."
                    // in the list.
                    if (key.equals("title")) {
                        key = "Title";
                    } else if (key.equals("Last-Author")) {
                        key = "LastEditedBy";
                    } else if (key.equals("Comments")) {
                        key = "Comment";
                    } else if (key.equals("meta:author")) {
                        key = "Author";
                    } else if (key.equals("extended-properties:Template")) {
                        key = "Template";
                    }
                    // Wrapping the key in dots means "Author" matches, but a partial name such as
                    // "Auth" or "Edit" does not. If the map holds both "meta:author" and "Author",
                    // two Author tags are written.
                    if (expectedOfficeKeys.contains("." + key + ".")) {
                        Utilities.appendSimpleXmlTag(sb, key, value);
                    }
                }
                sb.append("</xml>");
                results.put(officeMetadataName, new MediaProcessingFacility.Result(sb.toString()));
            }
        } finally {
            // The permit is released whether processing succeeds or throws.
            sem.release();
        }
        return results;
    }
}
