/*
 * Static helpers that place converted files and describe their results. getOutputDirectory() gives
 * the "PDF to Text" folder in the app's external files dir, and getWorkDirectory() returns that
 * same folder. getExtension() maps a job's conversion code to the result's extension, falling back
 * to the extension in its file name. getMimeType() maps that extension to a MIME type, so the two
 * must be kept in step when a code is added.
 */
package app.conversion.core.runner;

import android.content.Context;

import com.cyvetix.pdftotext.model.ConversionJob;

import java.io.File;

/**
 * File helpers for converted files: the output folder and the extension and MIME type of a job's result.
 */
public class ConversionRunner {

    /** The app's output folder "PDF to Text" in its external files dir, created if missing; null when storage is unavailable. */
    public static File getOutputDirectory(Context context) {
        File base = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not available, so every caller
        // must handle a null folder.
        if (base == null) {
            return null;
        }
        File dir = new File(base, "PDF to Text");
        // An existing folder is used as is; otherwise it is created, and null is returned if
        // mkdirs fails.
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }

    /** The folder whose files the folder scan lists as finished jobs: the output folder. */
    public static File getWorkDirectory(Context context) {
        return getOutputDirectory(context);
    }

    /** The result's extension with its dot, from the job's conversion code; else the extension of its file name. */
    public static String getExtension(ConversionJob job) {
        // A null code is replaced by "" because a switch on a null String throws
        // NullPointerException.
        String code = job.getConversionCode() == null ? "" : job.getConversionCode();
        switch (code) {
            case "PDF2TXT": case "CC-IMG2TXT": return ".txt";
            case "PDF2DOC": case "PDF2DOCX": case "XPS2DOC": case "CC-PUB2DOC": return ".docx";
            case "PDF2XLS": case "XPS2XLS": return ".xlsx";
            case "PDF2PPTX": case "XPS2PPT": return ".pptx";
            case "PDF2JPEG": return ".jpg";
            case "PDF2DWG": return ".dwg";
            case "2PDF": case "XPS2PDF": case "PUB2PDF": return ".pdf";
            case "ZIP": return ".zip";
        }
        String name = job.getFileName();
        // Unknown codes fall back to the file name, e.g. "Scan.PDF" gives ".pdf" and "notes" gives
        // "".
        return name != null && name.contains(".") ? name.substring(name.lastIndexOf('.')).toLowerCase() : "";
    }

    /** The MIME type of the job's result file. */
    public static String getMimeType(ConversionJob job) {
        switch (getExtension(job)) {
            case ".txt": return "text/plain";
            case ".pdf": return "application/pdf";
            case ".docx": return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case ".xlsx": return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case ".pptx": return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            case ".jpg": case ".jpeg": return "image/jpeg";
            case ".png": return "image/png";
            case ".dwg": return "image/vnd.dwg";
            case ".zip": return "application/zip";
            default: return "*/*";
        }
    }
}
