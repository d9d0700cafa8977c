/*
 * Builds a MaterialDialog through chainable setters and shows it with show(), which returns a
 * promise that is resolved once the dialog is dismissed. The button callbacks record which button
 * was pressed in the shared state field. The dismiss listener then resolves the promise with a
 * Result that reads that field and the selected list index. resolveOnPositive narrows this to
 * success for the positive button and failure for every other outcome. The constructor taking a
 * Throwable fills the title and content from an AppException, which every call to show reports to
 * Crashlytics.
 */
package jp.velvaro.mdviewer.main;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import jp.velvaro.mdviewer.R;

import org.jdeferred.DonePipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class AppDialog {

    public interface Adapter<T> {}

    /**
     * Both getters read live values when they are called: getState returns the dialog's current
     * state field, and getSelectedIndex asks the dismissed dialog.
     */
    public interface Result {

        int getSelectedIndex();

        State getState();
    }

    /**
     * PENDING holds only until the first show(), which sets CANCEL, so a dismissal without any
     * button press reports CANCEL.
     */
    public enum State {
        PENDING,
        CANCEL,
        POSITIVE,
        NEGATIVE,
        NEUTRAL,
    }

    private MaterialDialog.Builder builder;
    private State state = State.PENDING;
    private AppException exception;

    public AppDialog(Context context, Throwable t) {
        exception = new AppException(context, t);
        initDialog(context);
    }

    public AppDialog(Context context) {
        initDialog(context);
    }

    private void initDialog(Context context) {
        builder = new MaterialDialog.Builder(context);
        if (exception != null) {
            builder.title(exception.getTitle());
            builder.content(exception.getDetailMessage());
        }
        // Back press and outside touch cannot close the dialog unless setCancelable(true) is
        // called.
        builder.cancelable(false);
    }

    public AppDialog setCancelable(boolean cancelable) {
        builder.cancelable(cancelable);
        return this;
    }

    public AppDialog setContentFormat(@StringRes int res, Object... args) {
        builder.content(res, args);
        return this;
    }

    public AppDialog setContentRes(@StringRes int res) {
        builder.content(res);
        return this;
    }

    public AppDialog setTitleRes(@StringRes int res) {
        builder.title(res);
        return this;
    }

    /**
     * Sets the label of the positive button; the content text is left unchanged.
     */
    public AppDialog setMessageRes(@StringRes int res) {
        builder.positiveText(res);
        return this;
    }

    public AppDialog setNegativeText(@StringRes int res) {
        Context context = builder.getContext();
        builder.negativeText(res)
            .negativeColor(context.getResources().getColor(R.color.app_text_secondary));
        return this;
    }

    public AppDialog setSingleChoiceItems(String[] items, int selected, MaterialDialog.ListCallbackSingleChoice callback) {
        builder.items(items)
            .itemsCallbackSingleChoice(selected, callback);
        return this;
    }

    /**
     * Resolves with null only when the Result state is POSITIVE. CANCEL, NEGATIVE and NEUTRAL all
     * reject with a null reason, so fail callbacks must not expect an exception object.
     */
    public Promise<Void, Exception, Void> resolveOnPositive() {
        return show()
            .then(new DonePipe<Result, Void, Exception, Void>() {
                @Override
                public Promise<Void, Exception, Void> pipeDone(Result result) {
                    if (result.getState() == State.POSITIVE) {
                        return new DeferredObject<Void, Exception, Void>()
                            .resolve(null);
                    }
                    return new DeferredObject<Void, Exception, Void>()
                        .reject(null);
                }
            });
    }

    public Promise<Result, Void, Void> show() {
        if (exception != null) {
            exception.reportToCrashlytics();
        }
        final DeferredObject<Result, Void, Void> deferred = new DeferredObject<>();
        // Reset before each showing, so a dismissal with no button press resolves as CANCEL rather
        // than keeping a value from an earlier showing.
        state = State.CANCEL;
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                    state = State.POSITIVE;
                }
            })
            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                    state = State.NEUTRAL;
                }
            })
            .onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                    state = State.NEGATIVE;
                }
            })
            .dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Guards against a second dismissal, so the deferred is resolved only once.
                    if (!deferred.isPending()) {
                        return;
                    }
                    deferred.resolve(new Result() {
                        @Override
                        public State getState() {
                            return state;
                        }

                        @Override
                        public int getSelectedIndex() {
                            return ((MaterialDialog)dialog).getSelectedIndex();
                        }
                    });
                }
            })
            .show();
        return deferred;
    }
}
