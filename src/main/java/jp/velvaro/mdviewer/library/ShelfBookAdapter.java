/*
 * Feeds a RecyclerView of shelf books from a Cursor, showing each row in a grid or list layout and
 * marking books that have an expiry date. setCursor swaps in a new cursor, closing the old one,
 * and caches its column indexes, which onBindViewHolder and getItemId then read after moving the
 * cursor to the row. The view type is the layout resource itself, so onCreateViewHolder inflates
 * it directly and picks the matching holder. For each bound row a Runnable on the main Handler
 * compares the parsed expiry date with the current time and updates the holder; onViewRecycled
 * removes it. Clicks and long clicks are passed to the Listener by adapter position.
 */
package jp.velvaro.mdviewer.library;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Date;

import jp.velvaro.mdviewer.R;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.main.AppFile;

class ShelfBookAdapter extends CheckableAdapter<ShelfBookAdapter.ViewHolder> {

	interface Listener {
		void onClick( int position );
		boolean onLongClick( int position );
	}

	private final Handler handler;
	private final Listener listener;

	private boolean listLayout;
	private boolean moving;
	private boolean titleMode;
	private boolean seriesMode;

	/**
	 * Owned by the adapter: replacing it through setCursor closes the previous cursor, so callers
	 * must not close or reuse a cursor they have handed over.
	 */
	private Cursor cursor;
	private int idColumn;
	private int bookIdColumn;
	private int bookNameColumn;
	private int seriesNameColumn;
	private int authorColumn;
	private int keyColumn;
	private int expirationColumn;

	ShelfBookAdapter( Listener listener ) {
		this.listener = listener;
		// Stable ids come from the cursor's _id column through getItemId.
		setHasStableIds( true );
		handler = new Handler( Looper.getMainLooper() );
	}

	public Cursor getCursor() {
		return cursor;
	}

	@Override
	public int getItemCount() {
		// The list can be laid out before onStart hands it its first cursor.
		return cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public long getItemId( int position ) {
		// Every read goes through the shared cursor, so each access first moves it to the row in
		// question.
		cursor.moveToPosition( position );
		return cursor.getLong( idColumn );
	}

	@Override
	public int getItemViewType( int position ) {
		// Returning the layout id lets onCreateViewHolder inflate viewType as it is; only these
		// two values occur, so the null return there is not reached.
		return listLayout ? R.layout.library_list_item : R.layout.library_grid_item;
	}


	void setCursor( Cursor cursor, boolean titleMode, boolean seriesMode ) {
		if( this.cursor != null ) {
			this.cursor.close();
		}
		this.cursor = cursor;
		this.titleMode = titleMode;
		this.seriesMode = seriesMode;
		this.idColumn = cursor.getColumnIndex( "_id" );
		this.bookIdColumn = cursor.getColumnIndex( "book_id" );
		this.bookNameColumn = cursor.getColumnIndex( "book_name" );
		this.seriesNameColumn = cursor.getColumnIndex( "series_name" );
		this.authorColumn = cursor.getColumnIndex( "author_name" );
		this.keyColumn = cursor.getColumnIndex( "key" );
		this.expirationColumn = cursor.getColumnIndex( "expiration" );
		// While moving is set, no notifyDataSetChanged is issued, so the new cursor's rows are
		// shown only when something else rebinds the list.
		if( !moving ) {
			notifyDataSetChanged();
		}
	}

	void setListLayout( boolean listLayout ) {
		this.listLayout = listLayout;
		notifyDataSetChanged();
	}

	public void setMoving( boolean moving ) {
		this.moving = moving;
	}

	@Override
	public void onBindViewHolder( final ViewHolder holder, int position ) {
		cursor.moveToPosition( position );
		String bookId = cursor.getString( bookIdColumn );
		// The activated state mirrors the checked state kept by CheckableAdapter.
		holder.itemView.setActivated( isItemChecked( position ) );
		// titleMode shows the series name, seriesMode the book name, and otherwise both joined by
		// a space; the author is passed as detail, which only the list holder displays.
		if( holder instanceof GridViewHolder ) {
			((GridViewHolder)holder).bind(
					bookId,
					titleMode ? cursor.getString( seriesNameColumn )
							: seriesMode ? cursor.getString( bookNameColumn )
							: cursor.getString( seriesNameColumn ) + " " + cursor.getString( bookNameColumn ),
					cursor.getString( authorColumn ) );
		} else if( holder instanceof ListViewHolder ) {
			((ListViewHolder)holder).bind(
					bookId,
					titleMode ? cursor.getString( seriesNameColumn )
							: seriesMode ? cursor.getString( bookNameColumn )
							: cursor.getString( seriesNameColumn ) + " " + cursor.getString( bookNameColumn ),
					cursor.getString( authorColumn ) );
		}
		// expiration
		final Date date = DB.parseDate( cursor.getString( keyColumn ), cursor.getString( expirationColumn ) );
		// Rows with no parsed date keep the default look: the grid holder has already hidden its
		// expiry label in bind.
		if( date == null ) {
			return;
		}
		holder.runnable = new Runnable() {
			@Override
			public void run() {
				Date now = new Date();
				// Past the date the row is marked expired, before it the row is marked as limited;
				// only at exactly the same millisecond is the check posted again after 5 seconds.
				if( now.after( date ) ) {
					holder.expire();
				} else if( now.before( date ) ) {
					holder.noExpire();
				} else {
					handler.postDelayed( this, 5 * 1000 );
				}
			}
		};
		handler.post( holder.runnable );
	}

	@Override
	public ShelfBookAdapter.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
		View view = LayoutInflater.from( parent.getContext() ).inflate( viewType, parent, false );
		if( viewType == R.layout.library_grid_item ) {
			return new GridViewHolder( view );
		} else if( viewType == R.layout.library_list_item ) {
			return new ListViewHolder( view );
		}
		return null;
	}

	@Override
	public void onViewRecycled( @NonNull ViewHolder holder ) {
		// Drops a pending expiry check so it cannot update a holder that has been rebound to
		// another book.
		if( holder.runnable != null ) {
			handler.removeCallbacks( holder.runnable );
			holder.runnable = null;
		}
	}

	class ViewHolder extends RecyclerView.ViewHolder {

		Runnable runnable;
		ImageView imageView;
		ProgressView progressView;

		public ViewHolder( View itemView ) {
			super( itemView );
			// find() is virtual, so subclasses assign their own views here, before their
			// constructors run; those fields have no initializers, which would otherwise reset
			// them.
			find();
			itemView.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					// getAdapterPosition may be RecyclerView.NO_POSITION while an update is
					// pending, and the listener receives it as is.
					listener.onClick( getAdapterPosition() );
				}
			} );
			itemView.setOnLongClickListener( new View.OnLongClickListener() {
				@Override
				public boolean onLongClick( View v ) {
					return listener.onLongClick( getAdapterPosition() );
				}
			} );
		}

		void bind( String bookId ) {
			progressView.setBookId( bookId );
		}

		void expire() {
			progressView.minimizeLevel();
		}

		void find() {
			imageView = itemView.findViewById( R.id.image );
			progressView = itemView.findViewById( R.id.progress );
		}

		void noExpire() { }
	}

	private class GridViewHolder extends ViewHolder {

		TextView expiredView;
		TextView titleView;

		public GridViewHolder( View itemView ) {
			super( itemView );
		}

		void bind( String bookId, String title, String detail ) {
			super.bind( bookId );
			titleView.setText( title );
			// The expiry label is hidden on every bind so a recycled view does not keep the
			// previous book's state until the posted check runs.
			expiredView.setVisibility( View.GONE );
			showTitle();
			Picasso.with( null ).load( AppFile.getThumbnailUri( bookId ) )
					.placeholder( R.drawable.library_book_frame_error )
					.error( R.drawable.library_book_frame_error )
					.into( imageView, new Callback() {
						@Override
						public void onSuccess() {
							// The title is shown first and hidden only once the thumbnail loads,
							// so it stays as the fallback on the placeholder and error images.
							hideTitle();
						}

						@Override
						public void onError() {
							showTitle();
						}
					} );
		}

		@Override
		void expire() {
			super.expire();
			expiredView.setText( "期限切れ" );
			expiredView.setVisibility( View.VISIBLE );
		}

		@Override
		void find() {
			super.find();
			expiredView = itemView.findViewById( R.id.expired );
			titleView = itemView.findViewById( R.id.content_title );
		}

		void hideTitle() {
			titleView.setVisibility( View.GONE );
		}

		@Override
		void noExpire() {
			super.noExpire();
			expiredView.setText( "期限付き" );
			expiredView.setVisibility( View.VISIBLE );
		}

		void showTitle() {
			titleView.setVisibility( View.VISIBLE );
		}
	}

	private class ListViewHolder extends ViewHolder {

		TextView textView;
		TextView detailTextView;

		public ListViewHolder( View itemView ) {
			super( itemView );
		}

		void bind( String bookId, String title, String detail ) {
			super.bind( bookId );
			// The list layout always shows its text, so the load callbacks have nothing to do.
			Picasso.with( null ).load( AppFile.getThumbnailUri( bookId ) )
					.placeholder( R.drawable.library_book_frame_error )
					.error( R.drawable.library_book_frame_error )
					.into( imageView, new Callback() {
						@Override
						public void onSuccess() {
						}

						@Override
						public void onError() {
						}
					} );
			textView.setText( title );
			detailTextView.setText( detail );
		}

		@Override
		void find() {
			super.find();
			textView = itemView.findViewById( R.id.text );
			detailTextView = itemView.findViewById( R.id.detail );
		}
	}
}
