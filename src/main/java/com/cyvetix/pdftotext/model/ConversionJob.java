/*
 * Holds one conversion job as plain fields with getters and setters, and converts it to and from a
 * JSONObject for the lists AppSettings stores. toJson writes every stored field under its own name
 * and fromJson reads the same names back. A field added to one of them must be added to the other,
 * or it is lost on the next save. The job id chosen at construction is what AppSettings matches
 * records by. The view holder is left out of both JSON and Java serialization.
 */
package com.cyvetix.pdftotext.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.UUID;

/**
 * One conversion job. Status codes: 1/10 uploading, 2 converting, 3 downloading, 4 done, 5 failed,
 * 6 remove-only, 7 conversion cancelled, 8 upload failed/cancelled, 9 download failed/cancelled.
 * Stored as JSON by AppSettings; the view holder is not stored.
 */
public class ConversionJob implements Serializable {

    /**
     * A random UUID for each new object; fromJson overwrites it with the stored value, which may
     * be null.
     */
    private String jobId = UUID.randomUUID().toString();
    /**
     * Defaults to a one-space string rather than null.
     */
    private String remoteId = " ";
    private String fileName;
    private String filePath;
    private String outputFileName;
    private String sourceUri;
    private String extension;
    private String mimeType;
    private String conversionCode;
    private String conversionType;
    private int jobType;
    /**
     * New jobs start in status 1 with state RUNNING; a record read back without these keys gets 0
     * and null instead.
     */
    private int status = 1;
    private String state = "RUNNING";
    private long startTime;
    private long finishTime;
    /**
     * Creation time in milliseconds; addFileEntry replaces it with the file's modification time.
     */
    private long timestamp = System.currentTimeMillis();
    private String lastModified;
    private String fileSize;
    private String resultUrl;
    private String sourceUrl;
    private String destination;
    private String checksum;
    /**
     * Transient and absent from toJson, so it is null on any job read back from JSON or
     * deserialized.
     */
    private transient JobViewHolder viewHolder;

    public String getJobId() { return jobId; }
    public void setJobId(String jobId) { this.jobId = jobId; }
    public String getRemoteId() { return remoteId; }
    public void setRemoteId(String remoteId) { this.remoteId = remoteId; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public String getOutputFileName() { return outputFileName; }
    public void setOutputFileName(String outputFileName) { this.outputFileName = outputFileName; }
    public String getSourceUri() { return sourceUri; }
    public void setSourceUri(String uri) { this.sourceUri = uri; }
    public String getExtension() { return extension; }
    public void setExtension(String extension) { this.extension = extension; }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    public String getConversionCode() { return conversionCode; }
    public void setConversionCode(String conversionCode) { this.conversionCode = conversionCode; }
    public String getConversionType() { return conversionType; }
    public void setConversionType(String conversionType) { this.conversionType = conversionType; }
    public int getJobType() { return jobType; }
    public void setJobType(int jobType) { this.jobType = jobType; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public long getStartTime() { return startTime; }
    public void setStartTime(long startTime) { this.startTime = startTime; }
    public long getFinishTime() { return finishTime; }
    public void setFinishTime(long finishTime) { this.finishTime = finishTime; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public String getLastModified() { return lastModified; }
    public void setLastModified(String lastModified) { this.lastModified = lastModified; }
    public String getFileSize() { return fileSize; }
    public void setFileSize(String fileSize) { this.fileSize = fileSize; }
    public String getResultUrl() { return resultUrl; }
    public void setResultUrl(String resultUrl) { this.resultUrl = resultUrl; }
    public String getSourceUrl() { return sourceUrl; }
    public void setSourceUrl(String sourceUrl) { this.sourceUrl = sourceUrl; }
    public String getDestination() { return destination; }
    public void setDestination(String destination) { this.destination = destination; }
    public String getChecksum() { return checksum; }
    public void setChecksum(String checksum) { this.checksum = checksum; }
    public JobViewHolder getViewHolder() { return viewHolder; }
    public void setViewHolder(JobViewHolder viewHolder) { this.viewHolder = viewHolder; }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so null fields are simply absent
            // from the output, and str reads them back as null.
            o.put("jobId", jobId).put("remoteId", remoteId).put("fileName", fileName)
                    .put("filePath", filePath).put("outputFileName", outputFileName)
                    .put("sourceUri", sourceUri).put("extension", extension).put("mimeType", mimeType)
                    .put("conversionCode", conversionCode).put("conversionType", conversionType)
                    .put("jobType", jobType).put("status", status).put("state", state)
                    .put("startTime", startTime).put("finishTime", finishTime).put("timestamp", timestamp)
                    .put("lastModified", lastModified).put("fileSize", fileSize).put("resultUrl", resultUrl)
                    .put("sourceUrl", sourceUrl).put("destination", destination).put("checksum", checksum);
        } catch (JSONException e) {
            // put throws only for a null name or a non-finite number, neither of which occurs
            // here, so the checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return o;
    }

    public static ConversionJob fromJson(JSONObject o) {
        ConversionJob job = new ConversionJob();
        // A missing jobId gives null, not a fresh UUID, so such a record never matches in
        // AppSettings.indexOf.
        job.jobId = str(o, "jobId");
        job.remoteId = str(o, "remoteId");
        job.fileName = str(o, "fileName");
        job.filePath = str(o, "filePath");
        job.outputFileName = str(o, "outputFileName");
        job.sourceUri = str(o, "sourceUri");
        job.extension = str(o, "extension");
        job.mimeType = str(o, "mimeType");
        job.conversionCode = str(o, "conversionCode");
        job.conversionType = str(o, "conversionType");
        // optInt and optLong give 0 for missing or unparsable values. A stripped record therefore
        // comes back with status 0, which none of the AppSettings counters includes.
        job.jobType = o.optInt("jobType");
        job.status = o.optInt("status");
        job.state = str(o, "state");
        job.startTime = o.optLong("startTime");
        job.finishTime = o.optLong("finishTime");
        job.timestamp = o.optLong("timestamp");
        job.lastModified = str(o, "lastModified");
        job.fileSize = str(o, "fileSize");
        job.resultUrl = str(o, "resultUrl");
        job.sourceUrl = str(o, "sourceUrl");
        job.destination = str(o, "destination");
        job.checksum = str(o, "checksum");
        return job;
    }

    /** A missing or JSON-null entry reads as null (optString would give ""). */
    private static String str(JSONObject o, String key) {
        // isNull is true for both a missing key and JSON null; any other value, including a
        // number, comes back as its string form.
        return o.isNull(key) ? null : o.optString(key);
    }
}
