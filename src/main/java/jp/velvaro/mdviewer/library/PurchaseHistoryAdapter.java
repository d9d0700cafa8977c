/*
 * Turns permit records into list rows with a thumbnail, a title, a subtitle, the download time and
 * download controls. Each row's ViewHolder holds the AppBook currently shown, subscribes to the
 * downloader's event bus while its view is attached, and switches between the download button,
 * progress bar and stop button according to the book's status. getView rebinds a recycled holder
 * to the new item's book and refreshes it.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Objects;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.List;

import jp.velvaro.mdviewer.R;
import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdviewer.main.AppBook;
import jp.velvaro.mdviewer.main.AppFile;
import jp.velvaro.mdviewer.main.AppSequence;
import jp.unizon.contentsdownloader.ContentDownloadTask;
import jp.unizon.contentsdownloader.ContentsDownloader;

import org.greenrobot.eventbus.Subscribe;

class PurchaseHistoryAdapter extends ArrayAdapter<MDCMSPermit> {

    private LayoutInflater inflater;

    PurchaseHistoryAdapter(Context context, List<MDCMSPermit> list) {
        super(context, 0, list);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The holder is also the row's attach listener, so its bus subscription and click listeners
     * follow the row view's attach and detach.
     */
    public static class ViewHolder implements View.OnAttachStateChangeListener {

        ImageView image;
        TextView title;
        TextView subtitle;
        TextView date;
        ProgressBar progress;
        ImageButton download;
        ImageButton stop;

        /**
         * Replaced on every getView, and the click listeners read this field at click time, so a
         * recycled row acts on the book it currently shows.
         */
        AppBook book;

        ViewHolder(View view) {
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
            date = view.findViewById(R.id.date);
            progress = view.findViewById(R.id.progress);
            download = view.findViewById(R.id.download);
            stop = view.findViewById(R.id.stop);
        }

        void update() {
            switch (book.getStatus()) {
                case NONE:
                    subtitle.setVisibility(View.VISIBLE);
                    date.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                    download.setVisibility(View.VISIBLE);
                    stop.setVisibility(View.GONE);
                    break;
                case COMPLETE:
                    subtitle.setVisibility(View.VISIBLE);
                    date.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                    download.setVisibility(View.GONE);
                    stop.setVisibility(View.GONE);
                    break;
                case DOWNLOAD:
                    // INVISIBLE keeps the subtitle and date space in the layout, unlike GONE,
                    // while the progress bar is shown.
                    subtitle.setVisibility(View.INVISIBLE);
                    date.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.VISIBLE);
                    download.setVisibility(View.GONE);
                    stop.setVisibility(View.VISIBLE);
                    // Scales the task's fraction to the bar's value: 0.42 becomes 42.
                    progress.setProgress((int) (book.getDownloadTask().getProgress() * 100f));
                    break;
            }
        }

        @Subscribe
        public void onTaskUpdate(ContentDownloadTask task) {
            // Download events carry the content id, which is matched here against the book's
            // permit key.
            if (!Objects.equal(task.getContentId(), book.getPermitKey())) {
                return;
            }

            update();
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AppSequence(v.getContext())
                            .downloadBook(book)
                            .recoverFailure()
                    ;
                }
            });

            stop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    book.getDownloadTask().cancel();
                }
            });

            // EventBus raises an error when an already registered subscriber registers again, and
            // attach can happen more than once.
            if (!ContentsDownloader.getInstance().getEventBus().isRegistered(this)) {
                ContentsDownloader.getInstance().getEventBus().register(this);
            }

            // Refreshes on attach so changes that arrived while the row was detached are shown.
            update();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {

            ContentsDownloader.getInstance().getEventBus().unregister(this);
        }
    }

    private String getSubtitle(MDCMSPermit p) {
        String[] array = getContext().getResources().getStringArray(R.array.download_type_label);

        // download_type indexes the label array from resources.
        int type = p.download_type;

        // An out-of-range type, or an empty or null label, falls back to the author's name.
        if (type >= array.length || type < 0) {
            return p.author_name;
        }
        else {
            String label = array[type];

            return (label != null && label.length() > 0) ? label : p.author_name;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated and gets its holder, tag and attach listener once; recycled rows
        // reuse the tagged holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.library_purchase_history_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
            convertView.addOnAttachStateChangeListener(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        MDCMSPermit p = getItem(position);
        // A fresh AppBook is built for the item on every getView call.
        AppBook book = new AppBook(p);

        Picasso.with(null)
                .load(AppFile.getThumbnailUri(book.getPermitKey()))
                .error(R.drawable.library_book_frame_error)
                .into(holder.image)
        ;

        String permitName = p.permit_name;
        String titleName = p.title_name;
        // Joins the two names, for example "Title - Permit".
        String title = titleName + " - " + permitName;

        holder.title.setText(title);

        String subtitle = getSubtitle(p);

        holder.subtitle.setText(subtitle);

        Context context = getContext();
        Date d = p.getDownloadTime();

        // Date and time are formatted using the device's locale and 12/24-hour settings.
        final String date = new StringBuilder()
                .append(DateFormat.getDateFormat(context).format(d))
                .append(" ")
                .append(DateFormat.getTimeFormat(context).format(d))
                .toString();

        holder.date.setText(date);
        holder.book = book;
        // Runs after the new book is assigned, so the controls match this item rather than the
        // row's previous one.
        holder.update();

        return convertView;
    }
}
