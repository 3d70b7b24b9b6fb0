/*
 * Shows an array of File objects as rows with the file name and its last-modified time, and passes
 * a row's File to the registered listener interfaces on taps and long presses. Each bound row
 * stores its File as the view tag, and both onLongClick and clickClosure read it back. Taps build
 * an AspectJ join point and go through FileClickClosure to the shared FastClickFilterAspect, whose
 * closure run then calls clickClosure. Long presses are handled directly in onLongClick.
 */
package com.torverel.libes.logs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.torverel.libes.R;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {
    private Context context;
    private LayoutInflater inflater;

    /**
     * May be null, which getItemCount treats as no rows; setFiles swaps the array without
     * notifying the RecyclerView, so callers must refresh the list themselves.
     */
    private File[] files;
    private FileClickListener fileClickListener;
    private FileLongClickListener fileLongClickListener;

    public void setOnFileClickListener(FileClickListener listener) {
        this.fileClickListener = listener;
    }

    public void setOnFileLongClickListener(FileLongClickListener listener) {
        this.fileLongClickListener = listener;
    }

    public void setFiles(File[] files) {
        this.files = files;
    }

    public FileListAdapter(Context context, File[] files) {
        this.files = files;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FileViewHolder viewHolder = createItemViewHolder(parent, viewType);
        return viewHolder;
    }

    public FileViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.libes_adapter_log_file_list_item, parent, false);
        FileViewHolder viewHolder = new FileViewHolder(itemView);
        // Listeners are attached once per holder, not per bind; the tag set in bindViewHolder
        // identifies which file a recycled row now shows.
        viewHolder.itemView.setOnClickListener(this);
        viewHolder.itemView.setOnLongClickListener(this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((FileViewHolder) holder, position);
    }

    public void bindViewHolder(FileViewHolder holder, int position) {
        File file = files[position];
        holder.nameView.setText(file.getName());
        // Formats in the device's default time zone; File.lastModified returns 0 for a missing
        // file, which shows as the epoch, for example 1970-01-01 00:00:00 in a UTC zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String lastModifyDate = format.format(new Date(file.lastModified()));
        holder.descriptionView.setText(lastModifyDate);
        // The tag is the File that both click paths read back, so it must be set again on every
        // bind.
        holder.itemView.setTag(file);
    }

    @Override
    public int getItemCount() {
        return files == null ? 0 : files.length;
    }

    // The click is routed through an AspectJ around closure so the fast-click filter can run first
    @Override
    public void onClick(View view) {
        // The join point carries this adapter as this and target and the tapped view as its
        // argument.
        JoinPoint joinPoint = Factory.makeJP(clickJoinPoint, this, this, view);
        FastClickFilterAspect fastAspect = FastClickFilterAspect.getInstance();
        // The array order adapter, view, join point must match the indexes that
        // FileClickClosure.run reads.
        fastAspect.filterRunSystemClick(new FileClickClosure(new Object[]{this, view, joinPoint}).linkClosureAndJoinPoint(69648));
    }

    @Override
    public boolean onLongClick(View view) {
        // The returned value consumes the long press only when a listener took it; with no
        // listener, false leaves the event to the view.
        File file = (File) view.getTag();
        if (fileClickListener != null) {
            fileClickListener.onFileClick(file);
            return true;
        }
        return false;
    }


    private static void initJoinPoints() {
        Factory factory = new Factory("FileListAdapter.java", FileListAdapter.class);
        clickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.torverel.libes.adapter.more.FileListAdapter", "android.view.View", "view", "", "void"), 104);
    }

    static {
        initJoinPoints();
    }

    static final void clickClosure(FileListAdapter adapter, View view, JoinPoint joinPoint) {
        // The join point is unused, and the tap is dropped when no listener is registered.
        File tag = (File) view.getTag();
        if (adapter.fileLongClickListener != null) {
            adapter.fileLongClickListener.onFileLongClick(tag);
        }
    }

    class FileViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView descriptionView;

        public FileViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            descriptionView = (TextView) itemView.findViewById(R.id.tv_desc);
        }
    }

    public interface FileClickListener {
        void onFileClick(File f);
    }

    public interface FileLongClickListener {
        void onFileLongClick(File f);
    }

    /**
     * Has no initializer, so the value assigned by the static block earlier is not reset when
     * initialization reaches this declaration.
     */
    private static JoinPoint.StaticPart clickJoinPoint;

}
