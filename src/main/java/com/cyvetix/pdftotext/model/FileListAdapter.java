/*
 * Binds each ConversionJob in the shared jobs list to a job_row view and points the job at the
 * holder now showing it, so progress updates reach the right row. The status code picks the state
 * label and decides whether the bar shows a percentage, spins or hides. A tap passes the job and
 * its current position to MainActivity.
 */
package com.cyvetix.pdftotext.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvetix.pdftotext.R;
import com.cyvetix.pdftotext.activities.MainActivity;

import java.util.ArrayList;

/**
 * The job list: a row per job with its name, state text and progress. A tap opens the job's menu
 * in MainActivity with the row's position in jobs.
 */
public class FileListAdapter extends RecyclerView.Adapter<JobViewHolder> {

    private final Context context;
    private final ArrayList<ConversionJob> jobs;
    /**
     * Used only by the tap handler, which casts it to MainActivity, so it must be one or the first
     * tap throws ClassCastException.
     */
    private final Context activity;

    public FileListAdapter(Context context, ArrayList<ConversionJob> jobs, Context activity) {
        this.context = context;
        this.jobs = jobs;
        this.activity = activity;
    }

    @Override
    public JobViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new JobViewHolder(LayoutInflater.from(context).inflate(R.layout.job_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final JobViewHolder holder, int position) {
        final ConversionJob job = jobs.get(position);
        // A recycled holder may still be recorded on the job it showed before.
        for (ConversionJob other : jobs) if (other.getViewHolder() == holder) other.setViewHolder(null);
        // Set after the clearing loop so this job keeps the holder, which MainActivity's receivers
        // reach through getViewHolder.
        job.setViewHolder(holder);

        holder.nameText.setText(job.getFileName());
        holder.stateText.setText(stateText(job.getStatus()));
        int status = job.getStatus();
        // Codes 1 and 10 both count as uploading, as in stateText; 3 is downloading.
        boolean uploading = status == 1 || status == 10, downloading = status == 3;
        if (uploading || downloading) {
            // The store is asked for one upload and one download value with no job given, so every
            // row in the same phase shows the same percentage, e.g. 42 on the bar and "42%".
            int progress = uploading ? ConversionStore.getInstance(context).getUploadProgress()
                    : ConversionStore.getInstance(context).getDownloadProgress();
            holder.progressBar.setIndeterminate(false);
            holder.progressBar.setProgress(progress);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressText.setText(progress + "%");
            holder.progressText.setVisibility(View.VISIBLE);
        } else {
            // Converting on the server has no measurable progress.
            holder.progressBar.setIndeterminate(status == 2);
            holder.progressBar.setVisibility(status == 2 ? View.VISIBLE : View.GONE);
            holder.progressText.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at tap time rather than taken from position, since rows can shift after
                // binding; NO_POSITION while the row is being removed, and the tap is then
                // ignored.
                int at = holder.getAdapterPosition();
                if (at != RecyclerView.NO_POSITION) {
                    ((MainActivity) activity).showContextMenu(jobs.get(at), at);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return jobs.size();
    }

    private static String stateText(int status) {
        switch (status) {
            case 1: case 10: return "Uploading";
            case 2: return "Converting";
            case 3: return "Downloading";
            case 4: return "Completed";
            case 5: return "Conversion failed";
            case 7: return "Cancelled";
            case 8: return "Upload failed";
            case 9: return "Download failed";
            // Any code not listed, such as 0 or 6, shows as Removed.
            default: return "Removed";
        }
    }
}
