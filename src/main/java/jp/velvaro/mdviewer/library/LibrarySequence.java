/*
 * Runs library book operations as a chain of steps on one shared jdeferred promise, so each step
 * starts only after the previous one has resolved. The promise field starts already resolved with
 * this instance. deleteBooks and reverseBooks each append steps that may wait on a dialog, and
 * each returns this so calls can be chained. done appends a final callback. When a user cancels, a
 * step rejects its deferred, and no later step or done callback in the chain runs.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.ArrayList;

import jp.velvaro.mdviewer.R;
import jp.velvaro.mdviewer.app.AppBus;
import jp.velvaro.mdviewer.app.FirebaseAnalyticsManager;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.event.DataChangeEvent;
import jp.velvaro.mdviewer.data.model.ShelfBook;
import jp.velvaro.mdviewer.data.model.ShelfBook_Table;
import jp.velvaro.mdviewer.data.model.ShelfSeries;
import jp.velvaro.mdviewer.data.model.ShelfSeries_Table;
import jp.velvaro.mdviewer.data.model.UserBook;
import jp.velvaro.mdviewer.main.AppBook;

import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class LibrarySequence {
    /**
     * Tail of the chain. Each public method replaces it with the promise returned by then(), so a
     * later call queues behind every earlier step. It starts resolved, so the first step runs as
     * soon as it is appended.
     */
    private Promise<LibrarySequence, Exception, Void> promise = new DeferredObject<LibrarySequence, Exception, Void>().resolve(this);
    private Context       context;
    /**
     * Created once per sequence in the constructor and used only to log which delete choice the
     * user confirmed.
     */
    private FirebaseAnalyticsManager analyticsManager;

    public LibrarySequence(Context context) {
        this.context = context;
        analyticsManager = new FirebaseAnalyticsManager(context);
    }

    /**
     * Wraps each UserBook in an AppBook and removes its download. leavingCover is passed through
     * unchanged: the "without cover" path passes true and the "with cover" path passes false. An
     * empty list does nothing.
     */
    private void deleteUserBooks(ArrayList<UserBook> userBooks, boolean leavingCover) {
        for (UserBook userBook : userBooks) {
            AppBook appBook = new AppBook(userBook);

            appBook.removeDownload(leavingCover);
        }
    }

    /**
     * Queues a delete step. ids are ShelfSeries ids when seriesMode is true, otherwise ShelfBook
     * ids. The step resolves only after the user confirms in a second dialog. Cancelling, or
     * closing either dialog without confirming, rejects it and stops the rest of the chain.
     */
    public LibrarySequence deleteBooks(final boolean seriesMode, final long[] ids) {
        promise = promise.then(new DonePipe<LibrarySequence, LibrarySequence, Exception, Void>() {
            @Override
            public Promise<LibrarySequence, Exception, Void> pipeDone(LibrarySequence result) {
                // The books to delete are collected before any dialog is shown. Both confirm
                // handlers later use this same list, so the choice of button only changes how the
                // deletion is done.
                final ArrayList<UserBook> userBooks = new ArrayList<>();
                // In series mode each id expands to every ShelfBook of that series on that shelf.
                // Shelf books with no UserBook are skipped, so the list can hold fewer entries
                // than there are shelf rows.
                if (seriesMode) {
                    for (long id : ids) {
                        ShelfSeries shelfSeries = SQLite.select().from(ShelfSeries.class).where(ShelfSeries_Table.id.eq(id)).querySingle();

                        for (ShelfBook book : DB.queryShelfBooks(shelfSeries.getShelfId(), shelfSeries.getSeriesId()).queryList()) {
                            UserBook userBook = book.getUserBook();
                            if (userBook != null) {
                                userBooks.add(userBook);
                            }
                        }
                    }
                } else {
                    for (long id : ids) {
                        ShelfBook shelfBook = SQLite.select().from(ShelfBook.class).where(ShelfBook_Table.id.eq(id)).querySingle();
                        UserBook userBook = shelfBook.getUserBook();
                        if (userBook != null) {
                            userBooks.add(userBook);
                        }
                    }
                }

                // This step's own deferred. It is returned to the chain at once and settled later
                // by whichever dialog callback fires first.
                final DeferredObject<LibrarySequence, Exception, Void> deferredObject = new DeferredObject<>();
                // A one-element array lets the anonymous listeners change the flag. It is set when
                // a delete button opens the confirm dialog, so the first dialog's dismiss listener
                // does not reject while the confirm dialog is still open.
                final Boolean dismissedByDialog[] = { false };
                new MaterialDialog.Builder(context)
                        .title(R.string.title_delete_book)
                        .positiveText(R.string.delete_without_cover)
                        .negativeText(R.string.delete_with_cover)
                        .neutralText(R.string.cancel)
                        .neutralColor(context.getResources().getColor(R.color.app_text_secondary))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Set before the confirm dialog is built, so the dismiss listener
                                // that fires as this first dialog closes sees true and leaves the
                                // deferred pending.
                                dismissedByDialog[0] = true;
                                new MaterialDialog.Builder(context)
                                        .title(R.string.title_delete_book_confirm)
                                        .positiveText(R.string.delete_without_cover)
                                        .neutralText(R.string.cancel)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                analyticsManager.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_DeleteEventDeleteLeavingTheCover);

                                                // true keeps the cover while removing the download.
                                                // Only this path posts DataChangeEvent, and it does
                                                // so after resolving.
                                                deleteUserBooks(userBooks, true);

                                                deferredObject.resolve(LibrarySequence.this);
                                                AppBus.getEventBus().post(new DataChangeEvent());
                                            }
                                        })
                                        .dismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                // Fires after confirming too, but by then the
                                                // deferred is resolved, so only a cancel or back-out
                                                // reaches the reject.
                                                if (deferredObject.isPending()) {
                                                    deferredObject.reject(null);
                                                }
                                            }
                                        })
                                        .show();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dismissedByDialog[0] = true;
                                new MaterialDialog.Builder(context)
                                        .title(R.string.title_delete_book_confirm)
                                        .positiveText(R.string.delete_with_cover)
                                        .neutralText(R.string.cancel)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                analyticsManager.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_DeleteEventDeleteTheEntireCover);

                                                // false removes the cover as well. The shelf rows
                                                // named by ids are then removed: series rows in
                                                // series mode, book rows otherwise.
                                                deleteUserBooks(userBooks, false);
                                                if (seriesMode) {
                                                    DB.removeShelfSeries(ids);
                                                } else {
                                                    DB.removeShelfBooks(ids);
                                                }
                                                deferredObject.resolve(LibrarySequence.this);
                                            }
                                        })
                                        .dismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                // A rejection here skips any later step and any done
                                                // callback.
                                                if (deferredObject.isPending()) {
                                                    deferredObject.reject(null);
                                                }
                                            }
                                        })
                                        .show();
                            }
                        })
                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // The dismiss listener also fires after this. isPending keeps it
                                // from settling the deferred a second time.
                                if (deferredObject.isPending()) {
                                    deferredObject.reject(null);
                                }
                            }
                        })
                        .dismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Covers closing the first dialog by back press or outside touch.
                                // The flag check skips the case where a delete button handed
                                // control to the confirm dialog.
                                if (!dismissedByDialog[0] && deferredObject.isPending()) {
                                    deferredObject.reject(null);
                                }
                            }
                        })
                        .contentGravity(GravityEnum.START)
                        .btnStackedGravity(GravityEnum.START)
                        .buttonsGravity(GravityEnum.START)
                        .stackingBehavior(StackingBehavior.ALWAYS)
                        .show();
                // Returning the still-pending deferred makes the chain wait for the dialogs.
                return deferredObject;
            }
        });
        return this;
    }

    /**
     * Runs the runnable only if every earlier queued step resolved. After a rejection it never
     * runs. It returns nothing, but calls made after it still chain behind it.
     */
    public void done(final Runnable runnable) {
        promise = promise.then(new DoneCallback<LibrarySequence>() {
            @Override
            public void onDone(LibrarySequence result) {
                runnable.run();
            }
        });
    }

    /**
     * Queues two steps. The first asks for confirmation only when moving to the secret shelf. The
     * second updates the shelf in the database. titleMode chooses removeFromShelf over addToShelf,
     * and toSecret is passed to either one.
     */
    public LibrarySequence reverseBooks(final boolean titleMode, final boolean toSecret, final long[] ids) {
        promise = promise.then(new DonePipe<LibrarySequence, LibrarySequence, Exception, Void>() {
            @Override
            public Promise<LibrarySequence, Exception, Void> pipeDone(LibrarySequence result) {
                final DeferredObject<LibrarySequence, Exception, Void> deferredObject =
                        new DeferredObject<>();
                // The "no" button has no callback of its own. Closing the dialog with it runs the
                // dismiss listener, which rejects, so the database step never runs.
                if (toSecret) {
                    //秘密書庫への移動は確認させる
                    new MaterialDialog.Builder(context)
                            .content(R.string.title_move_book_to_shelf, context.getString(R.string.secret_shelf))
                            .positiveText(R.string.yes)
                            .negativeText(R.string.no)
                            .negativeColor(context.getResources().getColor(R.color.app_text_secondary))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    deferredObject.resolve(LibrarySequence.this);
                                }
                            })
                            .dismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // After "yes", the deferred is already resolved when dismiss
                                    // fires, so nothing is rejected.
                                    if (deferredObject.isPending()) {
                                        deferredObject.reject(null);
                                    }
                                }
                            })
                            .contentGravity(GravityEnum.START)
                            .btnStackedGravity(GravityEnum.START)
                            .buttonsGravity(GravityEnum.START)
                            .show();
                } else {
                    // Moves to the normal shelf need no confirmation, so the second step runs
                    // right away.
                    deferredObject.resolve(LibrarySequence.this);
                }

                return deferredObject;
            }
        }).then(new DonePipe<LibrarySequence, LibrarySequence, Exception, Void>() {
            @Override
            public Promise<LibrarySequence, Exception, Void> pipeDone(LibrarySequence result) {
                final DeferredObject<LibrarySequence, Exception, Void> deferredObject = new DeferredObject<>();
                // Runs only after the first step resolves, so a declined secret move never touches
                // the database.
                if (titleMode) {
                    DB.removeFromShelf(ids, toSecret);
                } else {
                    DB.addToShelf(ids, toSecret);
                }

                // Secret moves use the message variant with a hint. Other moves name the normal
                // shelf.
                final String message = toSecret ? context.getString(R.string.message_moved_book_to_shelf_with_hint, context.getString(R.string.secret_shelf)) : context.getString(R.string.message_moved_book_to_shelf, context.getString(R.string.normal_shelf));

                new MaterialDialog.Builder(context)
                        .title(R.string.title_moved_book)
                        .content(message)
                        .positiveText(android.R.string.ok)
                        .show();

                // Resolves at once without waiting for OK, so a later done callback can run while
                // this message is still showing.
                return deferredObject.resolve(LibrarySequence.this);
            }
        });
        return this;
    }
}
