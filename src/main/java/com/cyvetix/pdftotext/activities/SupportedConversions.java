/*
 * Shows a fixed, scrollable list of the conversions the app offers. onCreate() builds a padded
 * vertical layout in code with a title and one text row per CONVERSIONS entry, then wraps it in a
 * ScrollView.
 */
package com.cyvetix.pdftotext.activities;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lists the conversions the app offers (the codes the conversion dialogs set), views built in code.
 */
public class SupportedConversions extends AppCompatActivity {

    /** Every conversion the dialogs offer, with its conversion code. */
    static final String[] CONVERSIONS = {
            "PDF to Text (TXT)",  // PDF2TXT
            "PDF to Word (DOCX)",  // PDF2DOC
            "PDF to Excel (XLSX)",  // PDF2XLS
            "PDF to PowerPoint (PPTX)",  // PDF2PPTX
            "PDF to Images (JPG)",  // PDF2JPEG
            "PDF to AutoCAD (DWG)",  // PDF2DWG
            "Image (JPG, PNG, GIF, TIFF) to PDF",  // 2PDF
            "Image to Text",  // CC-IMG2TXT
            "Word, Excel, PowerPoint, OpenDocument, Text, RTF, MHT, BMP to PDF",  // 2PDF
            "Publisher (PUB) to PDF",  // PUB2PDF
            "Publisher (PUB) to Word (DOCX)",  // CC-PUB2DOC
            "XPS to PDF",  // XPS2PDF
            "XPS to Word (DOCX)",  // XPS2DOC
            "XPS to Excel (XLSX)",  // XPS2XLS
            "XPS to PowerPoint (PPTX)",  // XPS2PPT
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 16 dp converted to pixels, e.g. density 3.0 gives 48 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText("Supported conversions");
        title.setTextSize(20);
        title.setPadding(0, 0, 0, pad);
        list.addView(title);
        for (String conversion : CONVERSIONS) {
            TextView row = new TextView(this);
            row.setText(conversion);
            row.setTextSize(16);
            // Each row gets half the padding above and below, e.g. 24 px at density 3.0.
            row.setPadding(0, pad / 2, 0, pad / 2);
            list.addView(row);
        }
        // The ScrollView lets the list scroll when its rows are taller than the screen.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }
}
