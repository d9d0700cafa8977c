/*
 * Shows the user's purchase history as a searchable list. fetch() downloads the permit list from
 * MDCMSClient, drops permits already stored as books (unless the activity was started in secret
 * mode), and binds the result. It keeps an unsearched copy in resultList for later searches.
 * Typing narrows the rows by title, permit and author names and their readings, and losing focus
 * or an IME done/next/previous action reapplies or clears the search. When automatic sync is on,
 * permits downloaded after the stored last purchase date are written to DB and that date is moved
 * forward; clicking a complete book posts a BookSelectEvent.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.velvaro.mdviewer.R;
import jp.velvaro.mdcms.MDCMSClient;
import jp.velvaro.mdcms.result.MDCMSDownloadListResult;
import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdviewer.app.AppBus;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.model.Book;
import jp.velvaro.mdviewer.main.AppBook;
import jp.velvaro.mdviewer.main.AppConfig;
import jp.velvaro.mdviewer.main.AppException;

import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailPipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class PurchaseHistoryListFragment extends ListFragment  {

	private ViewGroup listBase;
	private View errorView;
	private TextView textView;
	private PurchaseHistoryAdapter baseAdapter;
	private EditText searchField;
	/**
	 * Filtered but unsearched permits from the last successful fetch; stays null until then, and
	 * every search guard checks it before touching the list.
	 */
	private List<MDCMSPermit> resultList;

	@Nullable
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		ViewGroup base = (ViewGroup)inflater.inflate( R.layout.library_purchase_history_list, container, false );
		// ListFragment's own view holds the ListView that setListAdapter and onListItemClick use,
		// so it is nested inside the custom layout rather than replaced by it.
		View view = super.onCreateView( inflater, container, savedInstanceState );
		listBase = base.findViewById( R.id.listBase );
		listBase.addView( view, ViewGroup.LayoutParams.MATCH_PARENT );
		errorView = base.findViewById( R.id.error );
		textView = base.findViewById( R.id.text );
		// searchField
		searchField = base.findViewById( R.id.searchField );
		searchField.setOnFocusChangeListener( new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange( View v, boolean hasFocus ) {
				// Leaving the field settles the search: an empty query restores the full list, any
				// other text is applied once more.
				if( !hasFocus ) {
					endSearch();
				}
			}
		} );
		searchField.setOnEditorActionListener( new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
				// Only these three actions are consumed and close the keyboard; other actions
				// return false so the default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
						|| actionId == EditorInfo.IME_ACTION_PREVIOUS) {
					InputMethodManager imm = (InputMethodManager) getContext()
							.getSystemService( Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow( searchField.getWindowToken(), 0);
					endSearch();
					return true;
				}
				return false;
			}
		} );
		searchField.addTextChangedListener( new TextWatcher() {
			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after ) { }

			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count ) {
				String query = String.valueOf(s);
				// 一文字入力ごとに検索
				if(resultList != null ){
					searchBooks( query );
				}
			}

			@Override
			public void afterTextChanged( Editable s ) { }
		} );

		// Retry reruns the whole fetch, which hides the error view again before downloading.
		base.findViewById( R.id.retry ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				fetch();
			}
		} );

		return base;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		MDCMSPermit permit = (MDCMSPermit)l.getItemAtPosition(position);
		AppBook appBook = new AppBook( permit );
		// Rows whose AppBook status is anything other than COMPLETE do nothing when clicked.
		if( appBook.getStatus() == AppBook.Status.COMPLETE ) {
			AppBus.postEvent( new BookSelectEvent( getActivity(), appBook.getUserBookId(), appBook.getPermitKey() ) );
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		fetch();
	}

	private void bind( List<MDCMSPermit> list ) {
		FragmentActivity activity = getActivity();
		// The adapter is created on the first successful fetch only; later calls, such as after a
		// retry, leave the existing adapter and its rows as they are.
		if( baseAdapter == null ) {
			baseAdapter = new PurchaseHistoryAdapter( activity, list );
			setListAdapter( baseAdapter );
		}
	}

	private void endSearch() {
		if( resultList != null ) {
			String query = searchField.getText().toString();
			// 検索窓がクリア済みの場合は全件表示
			if(query.isEmpty()) {
				if( baseAdapter != null ) {
					baseAdapter.clear();
					baseAdapter.addAll( resultList );
					baseAdapter.notifyDataSetChanged();
					baseAdapter.notifyDataSetInvalidated();
				}
			} else {
			// 入力済みの文字列で検索
				searchBooks( query );
			}
		}
	}

	private void fetch() {
		errorView.setVisibility( View.GONE );
		// Fetches the list, then updates the last purchase date. For example, with from at time
		// 100 and permits downloaded at 150 and 120, both are queued for DB.addPermit and the date
		// becomes 150; if no permit is newer, newest stays equal to from and nothing is saved.
		final Date from = AppConfig.getInstance( getContext() ).getLastPurchaseDate();
		MDCMSClient.getInstance( getContext() ).downloadList()
				.then( new DonePipe<MDCMSDownloadListResult, Void, Exception, Void>() {
					@Override
					public Promise<Void, Exception, Void> pipeDone( MDCMSDownloadListResult result ) {
						// Starts from an already resolved promise so each DB.addPermit can be
						// chained in order onto it.
						Promise<Void, Exception, Void> promise = new DeferredObject<Void, Exception, Void>().resolve(null);
						final Date newest = new Date(from.getTime());
						int size = result.permit_list != null ? result.permit_list.size() : 0;
						// 一覧初期表示
						if( result.permit_list != null ) {
							resultList = filter(result.permit_list);
							// filter is called twice, so the adapter and resultList hold separate
							// lists and clearing the adapter during a search cannot empty
							// resultList.
							List<MDCMSPermit> list = filter(result.permit_list);
							bind( list );
							// Reversed only after binding, so the display keeps the server order
							// while the sync loop below walks the list back to front.
							Collections.reverse(result.permit_list);
						}

						// Sync uses the full permit_list, including permits that filter hid from
						// the display.
						if (AppConfig.getInstance( getContext() ).isSyncAutomatic()) {
							for (int i = 0; i < size; i++) {
								final MDCMSPermit permit = result.permit_list.get(i);
								long newTime = permit.getDownloadTime().getTime();
								if (newTime > from.getTime()) {
									newest.setTime(Math.max(newTime, newest.getTime()));
									promise = promise.then(new DoneCallback<Void>() {
										@Override
										public void onDone( Void result ) {
											DB.addPermit( permit );
										}
									});
								}
							}
							if (newest.after(from)) {
								AppConfig.getInstance( getContext() ).setLastPurchaseDate(newest);
							}
						}
						return promise;
					}
				}, new FailPipe<Exception, Void, Exception, Void>() {
					@Override
					public Promise pipeFail( Exception e ) {
						// The failure is turned into a resolved promise after showing
						// AppException's detail message, so the chain ends as a success.
						AppException ex = new AppException( getContext(), e );
						errorView.setVisibility( View.VISIBLE );
						textView.setText(ex.getDetailMessage());
						return new DeferredObject<Void, Exception, Void>().resolve(null);
					}
				} );
	}

	private List<MDCMSPermit> filter( List<MDCMSPermit> list ) {
		List<String> keys = new ArrayList<>();
		// In secret mode no keys are collected, so every permit is kept.
		if( !getActivity().getIntent().getBooleanExtra( "secret_mode", false ) ) {
			for( Book book: DB.getBooks() ) {
				keys.add(book.bookId);
			}
		}
		List<MDCMSPermit> permits = new ArrayList<>(list.size());
		for( MDCMSPermit permit: list ) {
			// A permit is hidden when this key equals a stored book's bookId; service_id "s1" with
			// permit_id "p9" gives "s1/p9".
			String key = permit.service_id + "/" + permit.permit_id;
			if(!keys.contains(key)) {
				permits.add(permit);
			}
		}
		return permits;
	}

	private void searchBooks( String text ){
		// text becomes the hiragana form and katakana the katakana form of the query. Names are
		// matched against the hiragana form only, while the three reading fields are tried with
		// both, so typing "ア" matches readings holding "あ" or "ア".
		String katakana = zenHiraToZenKata( text );
		text = zenKataToZenHira( text );

		List<MDCMSPermit> mSearchList = new ArrayList<>();
		for( MDCMSPermit permit : resultList ){
			boolean isFinded = false;

			if( permit.title_name.contains( text ) ) { isFinded = true; }
			if( permit.permit_name.contains( text ) ) { isFinded = true; }
			if( permit.author_name.contains( text ) ) { isFinded = true; }
			if( permit.permit_read.contains( text ) ) { isFinded = true; }
			if( permit.permit_read.contains( katakana ) ) { isFinded = true; }
			if( permit.title_read.contains( text ) ) { isFinded = true; }
			if( permit.title_read.contains( katakana ) ) { isFinded = true; }
			if( permit.author_read.contains( text ) ) { isFinded = true; }
			if( permit.author_read.contains( katakana ) ) { isFinded = true; }

			if( isFinded ){
				mSearchList.add( permit );
			}
		}
		if( baseAdapter != null ) {
			baseAdapter.clear();
			baseAdapter.addAll(mSearchList);
			baseAdapter.notifyDataSetChanged();
			baseAdapter.notifyDataSetInvalidated();
		}
	}

	private String zenHiraToZenKata( String value ) {
		StringBuffer sb = new StringBuffer(value);

		for( int i = 0; i < sb.length(); i++ ) {
			char c = sb.charAt(i);
			// Characters in this range are shifted up by 0x60, the reverse of the shift in
			// zenKataToZenHira; all others are copied unchanged.
			if (c >= 0x3041 && c <= 0x3093) {
				sb.setCharAt( i, (char) (c + 0x60) );
			}
		}

		return sb.toString();
	}

	private String zenKataToZenHira( String value ) {
		StringBuffer sb = new StringBuffer(value);

		for( int i = 0; i < sb.length(); i++ ) {
			char c = sb.charAt(i);

			// ヵ, ヶ and ヴ lie just past ン, so the range test misses them and they need their own
			// branches.
			if (c >= 'ァ' && c <= 'ン') {
				// カタカナ -> ひらがな
				sb.setCharAt(i, (char) (c - 0x60));
			}
			else if (c == 'ヵ') {
				// 小書きのヵ・ヶ -> ひらがな
				sb.setCharAt(i, 'か');
			}
			else if (c == 'ヶ') {
				sb.setCharAt(i, 'け');
			}
			else if (c == 'ヴ') {
				sb.setCharAt(i, 'う');
				// The buffer grows by one here; the loop rereads sb.length() each pass, and the
				// inserted ゛ matches no branch, so it is skipped.
				sb.insert(i + 1, '゛');
			}
		}

		return sb.toString();
	}
}
