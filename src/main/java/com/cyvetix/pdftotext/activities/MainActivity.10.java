package com.cyvetix.pdftotext.activities;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.cyvetix.pdftotext.R;
import com.cyvetix.pdftotext.model.AppSettings;
import com.cyvetix.pdftotext.model.AnalyticsParams;
import com.cyvetix.pdftotext.model.ConversionJob;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {

    private CoordinatorLayout coordinatorLayout;

    private String mimeType;
    private String extension;
    private String fileName;

    private AppSettings settings;

    private FirebaseAnalytics analytics;

    /**
     * Builds a job from a picked URI, or shows a toast and returns null when the URI is null, the
     * network is down, the file info is incomplete or the type is unsupported. It overwrites the
     * mimeType, extension and fileName fields as it goes.
     */
    public ConversionJob buildTaskFromUri(Uri uri, String suppliedName, boolean forSearchablePdf) {

        if (uri == null) {
            Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();

            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                    .putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason", "URI null"));
            analytics.logEvent("A_Conversions", AnalyticsParams.createBundle("Output", "Fail","Failure_reason", "URI null"));

            // Premium users get this paid event in addition to the general failure event above.
            if (settings.isPremiumUser()) {
                Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "URI null"));
                analytics.logEvent("A_Conversions_Paid", AnalyticsParams.createBundle("Output", "Fail","Failure_reason", "URI null"));
            }
            return null;
        }

        //check for network connection
        if (!AnalyticsParams.isNetworkAvailable(this))
        {
            Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
            return null;
        }

        // The resolver's MIME type comes first. The extension falls back from the MIME type to the
        // URL, and only then is a missing MIME type looked up from the extension.
        mimeType = getContentResolver().getType(uri);
        extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

        if (extension == null)
            extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

        if (mimeType == null && extension != null)
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        ConversionJob fileInfo = new ConversionJob();
        fileInfo.setJobType(1);
        fileInfo.setMimeType(mimeType);
        fileInfo.setExtension(extension);
        fileInfo.setStatus("RUNNING");
        fileInfo.setUuid(UUID.randomUUID().toString());
        fileInfo.setUri(uri.toString());


        Cursor cursor = null;
        try {
            /*
             * Get URI relative Cursor.
             */
            cursor = getContentResolver().query( uri, null, null, null, null, null );
            /*
             * If Cursor is valid.
             */
            if ( cursor != null && cursor.moveToFirst() ) {
                /*
                 * Get value of "Name" column.
                 */
                fileName = cursor.getString( cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                fileInfo.setFileName(fileName);

                int sizeIndex = cursor.getColumnIndex( OpenableColumns.SIZE );
                /*
                 * If size is known.
                 */
                if ( !cursor.isNull( sizeIndex ) ) {
                    /*
                     * Get String size.
                     */
                    fileInfo.setFileSize(cursor.getString(sizeIndex));
                }

                // take the extension from the display name when none is known yet
                if (extension == null || extension.equals("")) {
                    // The text after the last dot is used, e.g. "report.v2.docx" gives "docx".
                    if (fileName.lastIndexOf('.') != -1) {
                        extension = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());
                        fileInfo.setExtension(extension);

                        if (mimeType == null) {
                            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            fileInfo.setMimeType(mimeType);
                        }
                    }
                }
            }
        }
        catch (Throwable ignored) {
            // file info stays partial when the query fails
        }
        finally {
            /*
             * Close Cursor, or fall back to the last URI segment.
             */
            if ( cursor != null ) {
                cursor.close();
            }
            else {
                fileName = uri.toString().substring(uri.toString().lastIndexOf('/')+1).replaceAll("%20"," ");
                if (fileName != null) {
                    if (fileName.contains(".")) {
                        extension = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());
                        fileInfo.setExtension(extension);
                    }
                    fileInfo.setFileName(fileName);
                }
            }
        }

        // The supplied name always replaces any display name or URI-derived name set above. Only
        // the extension and MIME type found from those names are kept.
        fileName = suppliedName;

        fileInfo.setFileName(fileName);

        // Rejects the job when no name was supplied, when neither extension nor MIME type is
        // known, or when the extension is empty.
        if (suppliedName == null || (extension == null && mimeType == null) || extension.equals("")) {
            Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
            return null;
        }

        // Derives the extension from the MIME type, e.g. "application/pdf" gives "pdf". An
        // unlisted type leaves "mismatch", which isSupportedExtension rejects through its default
        // case.
        if (extension == null) {
            extension = "mismatch";
            if (mimeType.equals("application/pdf")) extension = "pdf";
            if (mimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) extension = "docx";
            if (mimeType.equals("application/msword")) extension = "doc";
            if (mimeType.equals("application/vnd.ms-excel")) extension = "xls";
            if (mimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) extension = "xlsx";
            if (mimeType.equals("application/vnd.ms-powerpoint")) extension = "ppt";
            if (mimeType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")) extension = "pptx";
            if (mimeType.equals("application/vnd.oasis.opendocument.text")) extension = "odt";
            if (mimeType.equals("application/vnd.oasis.opendocument.presentation")) extension = "odp";
            if (mimeType.equals("application/vnd.oasis.opendocument.spreadsheet")) extension = "ods";
            if (mimeType.equals("text/plain")) extension = "txt";
            if (mimeType.equals("application/rtf")) extension = "rtf";
            if (mimeType.equals("message/rfc822")) extension = "mht";
            if (mimeType.equals("application/x-mspublisher")) extension = "pub";
            if (mimeType.equals("application/vnd.ms-xpsdocument")) extension = "xps";
            if (mimeType.equals("image/bmp")) extension = "bmp";
            if (mimeType.equals("image/jpeg")) extension = "jpg";
            if (mimeType.equals("image/gif")) extension = "gif";
            if (mimeType.equals("image/tiff")) extension = "tiff";
            if (mimeType.equals("image/png")) extension = "png";
            if (mimeType.equals("image/x-citrix-png")) extension = "png";
            if (mimeType.equals("image/x-png")) extension = "png";

            fileInfo.setExtension(extension);
        }

        // This is the reverse table, e.g. "tif" gives "image/tiff". It also maps "mhtml" and
        // "tif", which the table above never produces. An unlisted extension stores "mismatch" as
        // the MIME type, and the support check below does not look at it.
        if (mimeType == null) {
            mimeType = "mismatch";
            if (extension.equals("pdf")) mimeType = "application/pdf";
            if (extension.equals("docx")) mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            if (extension.equals("doc")) mimeType = "application/msword";
            if (extension.equals("xls")) mimeType = "application/vnd.ms-excel";
            if (extension.equals("xlsx")) mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            if (extension.equals("ppt")) mimeType = "application/vnd.ms-powerpoint";
            if (extension.equals("pptx")) mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            if (extension.equals("odt")) mimeType = "application/vnd.oasis.opendocument.text";
            if (extension.equals("odp")) mimeType = "application/vnd.oasis.opendocument.presentation";
            if (extension.equals("ods")) mimeType = "application/vnd.oasis.opendocument.spreadsheet";
            if (extension.equals("txt")) mimeType = "text/plain";
            if (extension.equals("rtf")) mimeType = "application/rtf";
            if (extension.equals("mht")) mimeType = "message/rfc822";
            if (extension.equals("mhtml")) mimeType = "message/rfc822";
            if (extension.equals("pub")) mimeType = "application/x-mspublisher";
            if (extension.equals("xps")) mimeType = "application/vnd.ms-xpsdocument";
            if (extension.equals("bmp")) mimeType = "image/bmp";
            if (extension.equals("jpg")) mimeType = "image/jpeg";
            if (extension.equals("gif")) mimeType = "image/gif";
            if (extension.equals("tiff")) mimeType = "image/tiff";
            if (extension.equals("tif")) mimeType = "image/tiff";
            if (extension.equals("png")) mimeType = "image/png";

            fileInfo.setMimeType(mimeType);
        }

        // Runs after both fallbacks, so it sees the final extension.
        if (!isSupportedExtension(extension, forSearchablePdf)) {
            Toast.makeText(this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show();
            return null;
        }

        // A name without a dot gets the resolved extension appended, e.g. "scan" plus "jpg" gives
        // "scan.jpg".
        if (!fileName.contains(".")) {
            fileName = fileName + "." + extension;

            fileInfo.setFileName(fileName);
        }

        return fileInfo;
    }

    /**
     * The match ignores case, and extension must not be null. "pdf" is always supported. "jpg" and
     * "jpeg" are also supported for searchable PDF output. Every other listed format depends on
     * canConvertAllFormats(), and anything unlisted, including "mismatch", is rejected.
     */
    public boolean isSupportedExtension(String extension, boolean searchablePdf) {
        boolean supported = false;

        switch (extension.toLowerCase()) {
            case "docx": supported = settings.canConvertAllFormats();
                break;
            case "doc": supported = settings.canConvertAllFormats();
                break;
            case "xls": supported = settings.canConvertAllFormats();
                break;
            case "xlsx": supported = settings.canConvertAllFormats();
                break;
            case "ppt": supported = settings.canConvertAllFormats();
                break;
            case "pptx": supported = settings.canConvertAllFormats();
                break;
            case "pps": supported = settings.canConvertAllFormats();
                break;
            case "odt": supported = settings.canConvertAllFormats();
                break;
            case "odp": supported = settings.canConvertAllFormats();
                break;
            case "ods": supported = settings.canConvertAllFormats();
                break;
            case "txt": supported = settings.canConvertAllFormats();
                break;
            case "log": supported = settings.canConvertAllFormats();
                break;
            case "rtf": supported = settings.canConvertAllFormats();
                break;
            case "mht": supported = settings.canConvertAllFormats();
                break;
            case "mhtml": supported = settings.canConvertAllFormats();
                break;
            case "xps": supported = settings.canConvertAllFormats();
                break;
            case "pub": supported = settings.canConvertAllFormats();
                break;
            case "bmp": supported = settings.canConvertAllFormats();
                break;
            case "jpg": supported = searchablePdf || settings.canConvertAllFormats();
                break;
            case "jpeg": supported = searchablePdf || settings.canConvertAllFormats();
                break;
            case "gif": supported = settings.canConvertAllFormats();
                break;
            case "png": supported = settings.canConvertAllFormats();
                break;
            case "tiff": supported = settings.canConvertAllFormats();
                break;
            case "tif": supported = settings.canConvertAllFormats();
                break;
            case "pdf": supported = true;
                break;
            default: supported = false;
                break;
        }

        return supported;
    }
}
