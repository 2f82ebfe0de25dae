/*
 * Holds the four views of one job_row so binding and the progress receivers can set them without
 * new lookups.
 */
package com.cyvetix.pdftotext.model;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvetix.pdftotext.R;

/**
 * Views of one job row (layout job_row). MainActivity's progress receivers update progressBar and
 * progressText through ConversionJob.getViewHolder().
 */
public class JobViewHolder extends RecyclerView.ViewHolder {

    public final TextView nameText;
    public final TextView stateText;
    public final TextView progressText;
    public final ProgressBar progressBar;

    public JobViewHolder(View itemView) {
        // Looked up once per inflated row; a field is null if the layout lacks its id.
        super(itemView);
        nameText = itemView.findViewById(R.id.job_row_name);
        stateText = itemView.findViewById(R.id.job_row_state);
        progressText = itemView.findViewById(R.id.job_row_progress_text);
        progressBar = itemView.findViewById(R.id.job_row_progress_bar);
    }
}
