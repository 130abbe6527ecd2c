/*
 * Tracks one unit of media processing work for logging: an id, the thread that created it, a
 * creation timestamp, a key-sorted property map and a list of nested subrequests. Top-level ids
 * come from a static counter shared by every instance, while subrequest ids append a per-request
 * counter in parentheses. popSubrequest removes the most recently added subrequest and passes it
 * to Monitor.logElapsedTime, so createSubrequest and popSubrequest pair in last-in-first-out
 * order. Property access, subrequest changes and toString synchronize on the instance.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.server.mediaprocessorclient.HttpConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Logging helper class for MediaProcessor
 */
public class MediaProcessorRequest {
    
    /**
     * Shared by all instances; because incrementAndGet runs before use, the first top-level
     * request gets id "1".
     */
    public static AtomicLong requestIdCounter = new AtomicLong(0);
    /**
     * The copy constructor replaces this with the original's counter object, so copies and their
     * original never hand out the same subrequest number.
     */
    public AtomicInteger subrequestIdCounter = new AtomicInteger(0);
    // Composite id, appending sub-request numbers in parentheses to the main number
    public String id;
    // Thread this request was created on
    public Thread thread;
    /**
     * A TreeMap keeps keys sorted, so toString lists properties in key order.
     */
    private Map<String, Object> properties = new TreeMap<String, Object>();
    private long createTime = (new Date()).getTime(); 
    public String description = null;
    private List<MediaProcessorRequest> subrequests = new ArrayList<MediaProcessorRequest>(); 

    public MediaProcessorRequest() {
        id = String.valueOf(requestIdCounter.incrementAndGet());
        thread = Thread.currentThread();
    }
    
    // creates a new Request that inherits most of the state from the specified original,
    // except for that it has its own edits.
    public MediaProcessorRequest(MediaProcessorRequest original) {
        id = original.id;
        thread = original.thread;
        subrequestIdCounter = original.subrequestIdCounter;
        // Locks the original so its synchronized methods cannot change its map or list while they
        // are copied into this instance's own collections.
        synchronized(original) {
            properties.putAll(original.properties);
            subrequests.addAll(original.subrequests);
        }
        createTime = original.createTime;    
        description = original.description;
    }
    
    // Create a subrequest
    private MediaProcessorRequest(String id) {
        // Skips the top-level counter and leaves thread null; the new subrequest gets a fresh
        // counter, so its own children get ids like "7(1)(1)".
        this.id = id;
    }

    // Creates a sub-request when an another action starts inside an action we've
    // already logged.
    public MediaProcessorRequest createSubrequest() {
        // For a request with id "7", the first call yields "7(1)" and the second yields "7(2)".
        String newId = id + "(" + subrequestIdCounter.incrementAndGet() + ")";         
        MediaProcessorRequest result = new MediaProcessorRequest(newId);
        // The subrequest list is guarded by this instance's lock, which popSubrequest and toString
        // also hold.
        synchronized(this) {
            subrequests.add(result);
        }
        return result;
    }
    
    public synchronized void popSubrequest() {
        // With no subrequests this does nothing, so an unmatched pop logs nothing.
        if (subrequests.size() > 0) {
            MediaProcessorRequest subrequest = subrequests.remove(subrequests.size() - 1);
            Monitor.logElapsedTime(subrequest);
        }
    }

    /**
     * A null value is silently dropped here, while setProperty stores it.
     */
    synchronized public void addProperty(String key, Object value) {
        if (key == null) 
            throw new RuntimeException("null key argument to Monitor.Request.addProperties");
        else if (value != null) {
            properties.put(key, value);
        }
    }
    public void addProperty(HttpConstants.Property key, Object value) {
        if (key == null) 
            throw new RuntimeException("null key enum argument to Monitor.Request.addProperties");
        else if (value != null) {
            addProperty(key.toString(), value);
        }
    }

    // add one or more key/value pairs to properties
    synchronized public void addProperties(String[] keyValuePairs) {
        if (keyValuePairs == null) 
            throw new RuntimeException("null argument to Monitor.Request.addProperties");
        // Pairs are read as key then value; stopping at length-1 drops a trailing unpaired key, so
        // {"a","1","b"} stores only a=1.
        for (int i = 0; i < keyValuePairs.length-1; i += 2) {
            // NOTE: ignore null values
            String value = keyValuePairs[i + 1];
            if (value != null) {
                properties.put(keyValuePairs[i], value);
            }
        }
    }

    synchronized public Object getProperty(String key) {
        if (key == null) 
            throw new RuntimeException("null key argument to MediaProcessorRequest.getProperty");
        return properties.get(key);    
    }
    
    synchronized public void setProperty(String key, Object property) {
        if (key == null) 
            throw new RuntimeException("null key argument to MediaProcessorRequest.setProperty");
        properties.put(key, property);
    }
    
    public Object getProperty(HttpConstants.Property key) {
        if (key == null) 
            throw new RuntimeException("null key enum argument to MediaProcessorRequest.getProperty");
        return getProperty(key.toString());
    }
    
    public void addTasks(Map<String, MediaProcessingFacility.Task> taskMap) {
        addProperty(HttpConstants.Property.tasks.toString(), taskMap);
    }
    
    @SuppressWarnings("unchecked")
    public Map<String,MediaProcessingFacility.Task> getTasks() {
        return (Map<String,MediaProcessingFacility.Task>)getProperty(HttpConstants.Property.tasks.toString());
    }
    
    public File getMediaFile() {
        // Returns null when no media file was set, and throws ClassCastException if the stored
        // value is not a File.
        return (File)getProperty(HttpConstants.Property.mediaFile.toString());
    }
    
    public void setMediaFile(File mediaFile) {
        setProperty(HttpConstants.Property.mediaFile.toString(), mediaFile);
    }
    
    public File getWorkFolder() {
        return (File)getProperty(HttpConstants.Property.workFolder.toString());
    }
    
    // Elapsed time since this request started
    public long getElapsedTime() {
        // Milliseconds since this request was created; copies keep the original's creation time.
        return (new Date()).getTime() - createTime;
    }

    // Request id and description, if available
    public String getLoggingPrefix() {
        StringBuilder sb = new StringBuilder("Request id " + id);

        if (description != null) {
            sb.append(", ");
            sb.append(description);
        }
        
        return sb.toString();
    }

    /**
     * Output looks like "Request id 7, desc, a=1 {Request id 7(1)}", with each subrequest rendered
     * recursively inside braces.
     */
    synchronized public String toString() {

        StringBuilder sb = new StringBuilder(getLoggingPrefix());
        
        // Append each pair
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            sb.append(", ");
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(entry.getValue());
        }
        
        for (MediaProcessorRequest sub : subrequests) {
            sb.append(" {");
            sb.append(sub.toString());
            sb.append("}");
        }
        
        return sb.toString();   
    }
    
}
