/*
 * Lets the user pick one PDF and returns it to the caller. onCreate() scans external storage and
 * the work folder recursively into a set sorted by path, builds the title, empty text and list in
 * code, and shows each file's name over its folder. A tap replaces the store's selection with one
 * new job for that file and finishes with RESULT_OK.
 */
package com.cyvetix.pdftotext.activities;

import com.cyvetix.pdftotext.model.ConversionJob;
import com.cyvetix.pdftotext.model.ConversionStore;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeSet;

import app.conversion.core.runner.ConversionRunner;

/**
 * Lists the PDFs in the device storage and the app's work folder. The chosen file goes back to
 * MainActivity (request 104) as the store's selection, which MainActivity reads as selectedFiles.
 */
public class FileChooserListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sorted by path, so each folder's files stay together; a file found from both roots is listed once.
        TreeSet<File> found = new TreeSet<>();
        // The work folder may lie inside this root; both scans add absolute files to the same set,
        // so such a file is kept once.
        findPdfs(Environment.getExternalStorageDirectory(), found);
        findPdfs(ConversionRunner.getWorkDirectory(this), found);
        // Copied into a list so the adapter and click handler can address files by position in
        // sorted order.
        final ArrayList<File> files = new ArrayList<>(found);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, e.g. density 2.0 gives 32 px of padding.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        TextView title = new TextView(this);
        title.setText("Select a PDF file");
        title.setTextSize(20);
        title.setPadding(pad, pad, pad, pad);
        root.addView(title);
        TextView empty = new TextView(this);
        empty.setText("No PDF files found on this device");
        empty.setPadding(pad, pad, pad, pad);
        root.addView(empty);
        ListView list = new ListView(this);
        // Height 0 with weight 1 makes the list take whatever height the title leaves.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // The list shows the "No PDF files" text while the adapter is empty and hides it
        // otherwise.
        list.setEmptyView(empty);
        list.setAdapter(new ArrayAdapter<File>(this, android.R.layout.simple_list_item_2, android.R.id.text1, files) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The super call supplies or recycles the two-line row; text1 is then overwritten
                // with the name and text2 with the parent folder, instead of File.toString().
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(files.get(position).getName());
                ((TextView) row.findViewById(android.R.id.text2)).setText(files.get(position).getParent());
                return row;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            File file = files.get(position);
            ConversionJob job = new ConversionJob();
            job.setFilePath(file.getAbsolutePath());
            job.setFileName(file.getName());
            job.setExtension("pdf");
            job.setMimeType("application/pdf");
            job.setSourceUri(Uri.fromFile(file).toString());
            // The size in bytes is stored as text, e.g. a 2048-byte file gives "2048".
            job.setFileSize(String.valueOf(file.length()));
            // Cleared before adding, so the selection always holds exactly this one file.
            ConversionStore.getInstance(this).getSelectedFiles().clear();
            ConversionStore.getInstance(this).getSelectedFiles().add(job);
            setResult(RESULT_OK);
            finish();
        });
        setContentView(root);
    }

    /** Adds every readable .pdf under dir, skipping hidden folders. */
    private static void findPdfs(File dir, TreeSet<File> found) {
        // listFiles() gives null for a null, missing, unreadable or non-folder path, which ends
        // that branch.
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null)
            return;
        for (File child : children) {
            // Only folders whose names start with "." are skipped; the ".pdf" test ignores case,
            // so "A.PDF" is listed.
            if (child.isDirectory() && !child.getName().startsWith("."))
                findPdfs(child, found);
            else if (child.isFile() && child.canRead() && child.getName().toLowerCase().endsWith(".pdf"))
                found.add(child.getAbsoluteFile());
        }
    }
}
