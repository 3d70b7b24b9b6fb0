/*
 * Lists a File array in a RecyclerView. Each row shows the file name and, when showDetails is set,
 * the last-modified time. Each bound row carries its File as the view tag. The adapter handles
 * clicks and long clicks for every row and passes that File to whichever listener is set. The
 * array comes from the constructor or setFiles, and a null array shows as empty.
 */
package com.torverel.libbase.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torverel.libbase.utils.aspect.FastClickChecker;
import com.elmelin.util.resources.ResourceStrings;
import com.torverel.resourcelib.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileListAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {

    private FileLongClickListener longClickListener;

    private FileClickListener clickListener;

    private Context context;

    private LayoutInflater inflater;

    /**
     * Fixed at construction; decides whether the date line is shown or collapsed with GONE.
     */
    private boolean showDetails;

    private File[] files;

    public FileListAdapter(Context context, boolean showDetails) {
        this.context = context;
        this.showDetails = showDetails;
        this.inflater = LayoutInflater.from(context);
    }

    public FileListAdapter(Context context, File[] files, boolean showDetails) {
        this.files = files;
        this.context = context;
        this.showDetails = showDetails;
        this.inflater = LayoutInflater.from(context);
    }

    public void setLongClickListener(FileLongClickListener listener) {
        this.longClickListener = listener;
    }

    public void setClickListener(FileClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Only replaces the array and notifies nothing, so the caller must refresh the list, e.g. with
     * notifyDataSetChanged, before the change shows.
     */
    public void setFiles(File[] files) {
        this.files = files;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public FileViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.libblebase_adapter_log_file_list_item, parent, false);
        FileViewHolder holder = new FileViewHolder(view);

        // Set once per created holder rather than per bind, since the File is read from the tag at
        // click time.
        holder.itemView.setOnClickListener(this);
        holder.itemView.setOnLongClickListener(this);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((FileViewHolder)holder, position);
    }

    public void bindItem(FileViewHolder holder, int position) {
        File item = files[position];
        holder.nameView.setText(item.getName());

        if (showDetails) {
            holder.descView.setVisibility(View.VISIBLE);
            // Uses the default locale and time zone, so a file changed at 2:05:09 PM local time
            // shows as ...14:05:09. A missing file reports lastModified 0, which formats as the
            // epoch in local time.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateString = format.format(new Date(item.lastModified()));
            holder.descView.setText(dateString);

        } else {
            holder.descView.setVisibility(View.GONE);
        }

        // onClick and onLongClick read this back to find the tapped file.
        holder.itemView.setTag(item);
    }

    @Override
    public int getItemCount() {
        return files == null ? 0 : files.length;
    }

    @Override
    public void onClick(View view) {
        try {
            // a "run system" entry is always handled; other clicks are dropped when they come too fast
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                // Only a three-child row whose first child is a TextView showing the localized
                // run-system text bypasses the throttle.
                if (group.getChildCount() == 3 && group.getChildAt(0) instanceof TextView) {
                    TextView firstChild = (TextView) group.getChildAt(0);
                    if (ResourceStrings.getStringById(R.string.I18N_COMMON_RUN_SYSTEM)
                            .equals(firstChild.getText().toString())) {
                        notifyFileClick(view);
                        return;
                    }
                }
            }
            if (!FastClickChecker.isFastClick()) {
                notifyFileClick(view);
            }
        } catch (Throwable e) {
            // Failures in the click path, such as a tag that is not a File, are printed and
            // swallowed.
            e.printStackTrace();
        }
    }

    /**
     * Long clicks get no fast-click check. Returns true, consuming the event, only when a
     * long-click listener exists.
     */
    @Override
    public boolean onLongClick(View view) {

        File item = (File) view.getTag();
        if (longClickListener != null) {
            longClickListener.onFileLongClick(item);
            return true;
        }

        return false;
    }

    /**
     * Ignored when no click listener is set.
     */
    private void notifyFileClick(View view) {
        File item = (File) view.getTag();
        if (clickListener != null) {
            clickListener.onFileClick(item);
        }
    }

    class FileViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView, descView;

        public FileViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_name);
            descView = itemView.findViewById(R.id.tv_desc);
        }
    }

    public interface FileClickListener {
        void onFileClick(File file);
    }

    public interface FileLongClickListener {
        void onFileLongClick(File file);
    }
}
