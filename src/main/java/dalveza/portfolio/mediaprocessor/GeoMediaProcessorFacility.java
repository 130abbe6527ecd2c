/*
 * Runs geospatial media processing through a native library and maps its JSON reply to per-task
 * results. process serializes every task of a request, marking each as a geo task, and passes them
 * with the media file path and work folder to NativeMediaProcessor. It then collects each returned
 * component into a map keyed by component name. Before the native call, a .j2c input may be copied
 * into the work folder as x.j2k. The nested RasterFacility follows the same path but first
 * declines, by returning null, any file with no world-file or .aux.xml sidecar beside it.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.server.mediaprocessorclient.GeneralInfo;
import dalveza.portfolio.util.PortfolioPath;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeoMediaProcessorFacility extends MediaProcessingFacility {

    public static String GEOMEDIA_FACILITY_ID = "GEO";
    private final static Logger log = LoggerFactory.getLogger(GeoMediaProcessorFacility.class);

    // singleton instance() - prevent instantiation
    private GeoMediaProcessorFacility() {
    }

    private static final GeoMediaProcessorFacility instance = new GeoMediaProcessorFacility();

    public static GeoMediaProcessorFacility instance() {
        return instance;
    }

    @Override
    public String facilityId() {
        return GEOMEDIA_FACILITY_ID;
    }

    @Override
    public Map<String, Result> process(MediaProcessorRequest request) throws Exception {
        checkProcessParameters(request);
        File file = request.getMediaFile();
        File workFolder = request.getWorkFolder();
        Map<String, Task> tasks = request.getTasks();

        if (file == null || tasks == null || workFolder == null) {
            throw new Exception("bad parameters");
        }

        Map<String, Result> resultMap = new HashMap<>();

        // call into native code to do the actual processing
        try {
            JSONArray jsonTasks = new JSONArray();
            for (String name : tasks.keySet()) {
                Task t = tasks.get(name);
                // The flag is set on the request's own Task objects before taskToJson serializes
                // them, so it stays set after process returns.
                t.useGeoMediaProcessor = true;
                jsonTasks.put(taskToJson(name, t));
            }

            // May point at a copy in the work folder rather than the request's own file; see
            // getNativeMediaProcessorFile.
            String mediaIMPath = getNativeMediaProcessorFile(request).getAbsolutePath();
            JSONObject jsonResult = NativeMediaProcessor.getMediaArtifacts(mediaIMPath, workFolder.getAbsolutePath(), jsonTasks);

            // parse the results - an array of components, each with a name and either a path (to a generated file), a text result or an error
            JSONArray jsonComponents = jsonResult.getJSONArray("components");

            for (int i = 0; i < jsonComponents.length(); i++) {
                JSONObject comp = jsonComponents.getJSONObject(i);
                // Error components are logged and left out of the map, so the caller finds no
                // entry for that name.
                if (comp.has("error")) {
                    log.info(comp.get("error").toString());
                    continue;
                }

                String componentName = comp.getString("name");
                // A null path selects the text branch; when a path is present it wins even if text
                // is also given.
                String path = comp.optString("path", null);
                Result result = null;
                // With no path and no task of this name, result stays null, but the name is still
                // put into the map with a null value.
                Task task = tasks.get(componentName);

                if (path != null) {
                    // result was a generated file
                    result = new Result(new File(path));
                } else {
                    // result was a string in the json
                    String output = comp.optString("text");

                    // optString without a default returns an empty string when text is missing, so
                    // output is never null here and only a missing task skips this block.
                    if (task != null && output != null) {
                        // general info result is stored as json
                        if (MediaProcessingFacility.TaskType.generalInfo == task.type && !output.isEmpty()) {
                            JSONObject metadata = new JSONObject(output);
                            // Without both height and width the general info result is an empty
                            // string. numbands and bitdepth are read unconditionally, so if either
                            // is missing getString throws and the whole call fails through the
                            // catch below.
                            if (metadata.has("height") && metadata.has("width")) {
                                GeneralInfo info = new GeneralInfo();
                                if (metadata.has("colorspace")) {
                                    info.colorspace = metadata.getString("colorspace");
                                }
                                // Values are read as strings and parsed, e.g. "480" becomes 480; a
                                // non-numeric value throws NumberFormatException, which also fails
                                // the whole call.
                                info.height = Integer.parseInt(metadata.getString("height"));
                                info.width = Integer.parseInt(metadata.getString("width"));
                                info.numberOfBands = Integer.parseInt(metadata.getString("numbands"));
                                info.bitDepth = Integer.parseInt(metadata.getString("bitdepth"));
                                if (metadata.has("hres")) {
                                    info.hres = Double.parseDouble(metadata.getString("hres"));
                                }
                                if (metadata.has("vres")) {
                                    info.vres = Double.parseDouble(metadata.getString("vres"));
                                }
                                result = new Result(info.toXml());
                            } else {
                                // no height and width
                                result = new Result("");
                            }
                        } else {
                            result = new Result(output);
                        }
                    }
                }
                resultMap.put(componentName, result);
            }
        } catch (Exception e) {
            // Any failure, whether from the native call or from parsing, discards the partial map
            // and is rethrown with the media file path, keeping the cause.
            throw new Exception("GeoMedia failed processing " + file.getAbsolutePath(), e);
        }

        return resultMap;
    }

    // unless the request is a metadata embed, copy a media file with a j2c extension
    // into the work folder with a j2k extension; else return the given file
    private File getNativeMediaProcessorFile(MediaProcessorRequest request) throws Exception {
        File original = request.getMediaFile();
        File result = original;
        boolean isEmbed = false;

        // sniff the first task to see if it is a metadata embed
        Task firstTask = request.getTasks().values().stream().findFirst().orElse(null);
        isEmbed = firstTask != null && firstTask.isMetadataEmbed();

        if (!isEmbed) {
            // The comparison ignores case, so IMG.J2C is copied as well.
            String extension = new PortfolioPath(original.getAbsolutePath()).getExtension().toLowerCase(); // lowercase for comparison
            if ("j2c".equals(extension)) {
                // The copy name is fixed; Files.copy without REPLACE_EXISTING throws if x.j2k
                // already exists in the work folder, which fails process.
                Path copy = Paths.get(request.getWorkFolder().getAbsolutePath(), "x.j2k");
                Files.copy(original.toPath(), copy);
                result = copy.toFile();
            }
        }

        return result;
    }

    public static class RasterFacility extends GeoMediaProcessorFacility {

        public static String RASTER_FACILITY_ID = "GEO-RASTER";

        private RasterFacility() {
        }

        private static final RasterFacility instance = new RasterFacility();

        public static RasterFacility instance() {
            return instance;
        }

        @Override
        public String facilityId() {
            return RASTER_FACILITY_ID;
        }

        /**
         * Parameters are checked before the sidecar lookup touches the media file; super.process
         * checks them again before the native call.
         */
        @Override
        public Map<String, Result> process(MediaProcessorRequest request) throws Exception {
            checkProcessParameters(request);

            // only handle media files that have a geo sidecar file
            if (!hasGeoSidecar(request.getMediaFile())) {
                return null; // indicate we decline to service this request
            }

            return super.process(request);
        }

        // --- implement lookup for known sidecar extension formats

        private static List<String> getList(Object... args) {
            List<String> result = new ArrayList<>();
            for (Object o : args) {
                result.add(o.toString());
            }
            return result;
        }

        // media extension -> world file sidecar extensions
        private static Map<String, List<String>> extensionToSidecarExtension = new HashMap<>();
        static {
            extensionToSidecarExtension.put("bmp", getList("bpw", "bmpw"));
            extensionToSidecarExtension.put("jpg", getList("jgw", "jpgw"));
            extensionToSidecarExtension.put("jpeg", getList("jgw", "jpegw"));
            extensionToSidecarExtension.put("jpe", getList("jew", "jpew"));
            extensionToSidecarExtension.put("png", getList("pgw", "pngw"));
            extensionToSidecarExtension.put("tif", getList("tfw", "tifw"));
            extensionToSidecarExtension.put("tiff", getList("tfw", "tiffw"));
            extensionToSidecarExtension.put("gif", getList("gfw", "gifw"));
        }

        /**
         * Returns the world-file extensions for the media extension plus, in every case, the aux
         * form. For example, "tif" gives [tfw, tifw, tif.aux.xml], and an unknown or empty
         * extension gives only the aux entry.
         */
        private static List<String> getSidecarExtensions(String extension) {
            List<String> result = new ArrayList<>();

            List<String> list = extensionToSidecarExtension.get(extension.toLowerCase());
            if (list != null) {
                result.addAll(list);
            }

            // auxiliary metadata sidecar: 'filename.ext.aux.xml'
            result.add(extension + ".aux.xml");

            return result;
        }

        /**
         * Checks beside the file for each candidate sidecar in order and returns true at the first
         * one that is a regular file.
         */
        public static boolean hasGeoSidecar(File file) {
            final String extension = new PortfolioPath(file.getAbsolutePath()).getExtension().toLowerCase(); // lowercase for comparison
            List<String> sidecarExtensions = getSidecarExtensions(extension);
            // Removing only the extension keeps the dot: "map.TIF" gives extension "tif" and base
            // "map.", so the candidates are map.tfw, map.tifw and map.tif.aux.xml, all with the
            // lowercased extension. With no extension the whole name is the base, and only
            // name.aux.xml is tried.
            final String nameBase = file.getName().substring(0, file.getName().length() - extension.length());
            for (String sidecarExtension : sidecarExtensions) {
                File sidecar = new File(file.getParentFile(), nameBase + sidecarExtension);
                if (sidecar.isFile()) {
                    return true;
                }
            }
            return false;
        }
    }

}
