package com.cyvetix.pdftotext.activities;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.cyvetix.pdftotext.R;
import com.cyvetix.pdftotext.iab.BillingManager;
import com.cyvetix.pdftotext.model.AnalyticsParams;
import com.cyvetix.pdftotext.model.AppSettings;
import com.cyvetix.pdftotext.model.ConversionJob;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {
	private AppSettings settings;
	private FirebaseAnalytics analytics;
	private CoordinatorLayout coordinatorLayout;
	private String fileName,mimeType,extension,lastFileName;
	private BillingManager billingHelper;

	/**
	 * Sets the lifetime flag only when sku exactly matches one of the listed product ids; any
	 * other id does nothing. sku must not be null.
	 */
	public void unlockLifetime(String sku) {
		if (sku.equals("com.cyvetix.pdftotext.lifetime") ||
				sku.equals("com.cyvetix.pdftotext.lifetime_push") ||
				sku.equals("com.cyvetix.pdftotext.lifetime_a") ||
				sku.equals("com.cyvetix.pdftotext.lifetime_b") ||
				sku.equals("com.cyvetix.pdftotext.lifetime_1") ||
				sku.equals("com.cyvetix.pdftotext.lifetime_2") ||
				sku.equals("com.cyvetix.pdftotext.lifetime_3") ||
				sku.equals("com.cyvetix.pdftotext.lifetime_4") ||
				sku.equals("com.cyvetix.pdftotext.lifetime_5") ||
				sku.equals("com.cyvetix.pdftotext.lifetime_6") ||
				sku.equals("com.cyvetix.pdftotext.lifetime_7") ||
				sku.equals("com.cyvetix.pdftotext.lifetime_8") ||
				sku.equals("com.cyvetix.pdftotext.lifetime_9") ||
				sku.equals("com.cyvetix.pdftotext.lifetime_10") ||
				sku.equals("com.cyvetix.pdftotext.lifetime_11") ||
				sku.equals("com.cyvetix.pdftotext.lifetime_12") ||
				sku.equals("com.cyvetix.pdftotext.lifetime_13") ||
				sku.equals("com.cyvetix.pdftotext.lifetime_14") ||
				sku.equals("com.cyvetix.pdftotext.lifetime_15")) {
			settings.setLifetimePurchased(true);
		}
	}

	/**
	 * Refreshes mimeType, extension, fileName and lastFileName from the content resolver. A null
	 * uri leaves all four untouched.
	 */
	public void loadFileInfo(Uri uri) {
		if (uri != null) {
			mimeType = getContentResolver().getType(uri);
			// getExtensionFromMimeType gives null for a null or unknown MIME type, so the URL
			// suffix is tried next.
			extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
			if (extension == null)
				extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
			if (mimeType == null && extension != null)
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			Cursor cursor = MainActivity.this.getContentResolver().query(uri, null, null, null, null, null);
			String name = null;
			try {
				if (cursor != null && cursor.moveToFirst()) {
					int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					name = cursor.getString(nameIndex);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				} else {
					// No provider row: fall back to the last path segment of the URI
					name = uri.toString();
					name = name.substring(name.lastIndexOf('/') + 1).replaceAll("%20", " ");
				}
				fileName = name;
				lastFileName = fileName;
			}
		}
	}

	public void unlockBusinessExtension(String sku) {
		if (sku.equals("com.cyvetix.pdftotext.businessextension") ||
				sku.equals("com.cyvetix.pdftotext.businessextension_push") ||
				sku.equals("com.cyvetix.pdftotext.businessextension_a") ||
				sku.equals("com.cyvetix.pdftotext.businessextension_b") ||
				sku.equals("com.cyvetix.pdftotext.businessextension_1") ||
				sku.equals("com.cyvetix.pdftotext.businessextension_2") ||
				sku.equals("com.cyvetix.pdftotext.businessextension_3") ||
				sku.equals("com.cyvetix.pdftotext.businessextension_4") ||
				sku.equals("com.cyvetix.pdftotext.businessextension_5") ||
				sku.equals("com.cyvetix.pdftotext.businessextension_6") ||
				sku.equals("com.cyvetix.pdftotext.businessextension_7") ||
				sku.equals("com.cyvetix.pdftotext.businessextension_8") ||
				sku.equals("com.cyvetix.pdftotext.businessextension_9") ||
				sku.equals("com.cyvetix.pdftotext.businessextension_10")) {
			settings.setBusinessExtensionPurchased(true);
		}
	}

	/**
	 * Returns null after showing a toast whenever the file can't be described or isn't accepted.
	 * Only the null-uri case is also logged to analytics. As a side effect it overwrites the
	 * activity's mimeType, extension and fileName fields.
	 */
	public ConversionJob createConversion(final Uri uri, boolean isRetry) {
		if (uri == null) {
			Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
			Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "URI null"));
			analytics.logEvent("A_Conversions", AnalyticsParams.createBundle("Output", "Fail", "Failure_reason", "URI null"));
			// Paid users get a second event pair under the "Paid" names, on top of the general
			// one.
			if (settings.isPaidUser()) {
				Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "URI null"));
				analytics.logEvent("A_Conversions_Paid", AnalyticsParams.createBundle("Output", "Fail", "Failure_reason", "URI null"));
			}
			return null;
		} else if (!AnalyticsParams.isNetworkAvailable(this)) {
			Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
			return null;
		}
		mimeType = getContentResolver().getType(uri);

		String displayName = null;
		extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
		if (extension == null)
			extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		if (mimeType == null) {
			if (extension != null){
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			}
		}

		ConversionJob conv = new ConversionJob();
		conv.setConversionType(1);
		conv.setMimeType(mimeType);
		conv.setExtension(extension);
		conv.setStatus("RUNNING");
		// Every call, retries included, gets a fresh random job id.
		conv.setJobId(UUID.randomUUID().toString());
		conv.setUri(uri.toString());
		Cursor cursor = null;
		try {
			cursor = MainActivity.this.getContentResolver().query(uri, null, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				fileName = displayName;
				conv.setFileName(displayName);
				int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
				// Providers may leave SIZE null; the file size is then never set.
				if (!cursor.isNull(sizeIndex)) conv.setFileSize(cursor.getString(sizeIndex));
				// Takes the text after the last dot, e.g. "report.final.pdf" gives "pdf".
				if ((extension == null || extension.equals("")) && displayName.lastIndexOf('.') != -1) {
					extension = displayName.substring(displayName.lastIndexOf('.') + 1, displayName.length());
					conv.setExtension(extension);
					if (mimeType == null) {
						mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
						conv.setMimeType(mimeType);
					}
				}
			}
		} catch (Throwable e) {
			// Query failures fall through to the checks below
		} finally {
			if (cursor != null) {
				cursor.close();
			} else {
				fileName = uri.toString();
				fileName = fileName.substring(fileName.lastIndexOf('/') + 1).replaceAll("%20", " ");
				displayName = fileName;
				if (fileName != null) {
					if (fileName.contains(".")) {
						extension = displayName.substring(displayName.lastIndexOf('.') + 1, displayName.length());
						conv.setExtension(extension);
					}
					conv.setFileName(fileName);
				}

			}
		}
		if (displayName != null && ((extension != null || mimeType != null) && !extension.equals(""))) {
			if (extension == null) {
				// "mismatch" stays when the MIME type is not listed below, and is passed on to
				// isSupportedExtension as is.
				extension = "mismatch";
				// These are separate ifs, not else-ifs; three MIME types all map to "png".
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
				conv.setExtension(extension);
			}
			if (mimeType == null) {
				// This table is not the inverse of the one above: "mht" and "mhtml" share one MIME
				// type, as do "tif" and "tiff".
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
				if (extension.equals("mht")) 	mimeType = "message/rfc822";
				if (extension.equals("mhtml")) 	mimeType = "message/rfc822";
				if (extension.equals("pub")) mimeType = "application/x-mspublisher";
				if (extension.equals("xps")) mimeType = "application/vnd.ms-xpsdocument";
				if (extension.equals("bmp")) mimeType = "image/bmp";
				if (extension.equals("jpg")) mimeType = "image/jpeg";
				if (extension.equals("gif")) mimeType = "image/gif";
				if (extension.equals("tiff")) mimeType = "image/tiff";
				if (extension.equals("tif")) mimeType = "image/tiff";
				if (extension.equals("png")) mimeType = "image/png";
				conv.setMimeType(mimeType);
			}
			// isRetry is passed through so the accepted set may differ on a retry.
			if (isSupportedExtension(extension,isRetry)) {
				// A name with no dot gets the resolved extension appended, e.g. "scan" becomes
				// "scan.pdf".
				if (!fileName.contains(".")) {
					fileName = (fileName + "." + extension);
					conv.setFileName(fileName);
				}
			} else {
				Toast.makeText(this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show();
				return null;
			}
		} else {
			Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
			return null;
		}
		return conv;
	}

}
