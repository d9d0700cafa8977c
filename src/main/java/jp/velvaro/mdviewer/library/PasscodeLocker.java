/*
 * Shows a four-digit keypad dialog that either sets a new passcode or checks the stored one. In
 * New mode a full entry opens a second locker in Confirm mode seeded with that entry; only a
 * matching repeat is written to storage, and that locker's unlock callback runs this locker's
 * unlock handler and closes this dialog. In Unlock mode the entry is compared with the code read
 * at construction, and wrong entries are counted until the fail handler runs. The dialog field is
 * assigned only in show(), so the key listeners, sync() and alert() all rely on show() having run
 * first, and handlers should be set before show().
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.base.Objects;

import java.io.UnsupportedEncodingException;

import jp.velvaro.mdviewer.R;
import jp.velvaro.mdviewer.main.AppProfile;

public class PasscodeLocker {
    /**
     * Wrong entries allowed in Unlock mode before failing: with 3, the first two wrong codes show
     * an alert numbered 1 and 2, and the third runs onFail.
     */
    private static final int MaxFailCount = 3;
    private static final int MaxPasscodeLength = 4;
    private static final String PasscodeKey = "PasscodeKey";

    public interface OnUnlockHandler {
        void onUnlock();
    }

    public interface OnFailHandler {
        void onFail();
    }

    public interface OnDismissHandler {
        void onDismiss();
    }

    public enum Mode {
        New, Confirm, Unlock
    }

    /**
     * The code read from storage in Unlock mode, or the code to be repeated in Confirm mode; null
     * when nothing could be read.
     */
    private String pass;
    private AppProfile storage;
    /**
     * Digits typed so far, never longer than MaxPasscodeLength; reset() replaces it rather than
     * clearing it.
     */
    private StringBuilder input;
    private int failCount;
    private Context context;
    private Mode mode;
    private MaterialDialog dialog;
    /**
     * Default handlers do nothing, so callers need only set the ones they care about.
     */
    private OnUnlockHandler onUnlockHandler = new OnUnlockHandler() {
        @Override
        public void onUnlock() {

        }
    };
    private OnFailHandler onFailHandler = new OnFailHandler() {
        @Override
        public void onFail() {

        }
    };
    private OnDismissHandler onDismissHandler = new OnDismissHandler() {
        @Override
        public void onDismiss() {

        }
    };
    private View.OnClickListener numberButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Further presses are ignored once four digits are present, since checkPasscode has
            // already acted on the full code.
            if (input.length() >= MaxPasscodeLength) {
                return;
            }
            Button button = (Button) v;
            // Appends the button's label, so each digit is whatever text the layout gives that
            // button.
            input.append(button.getText());
            sync();
            checkPasscode();
        }
    };
    private View.OnClickListener backspaceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (input.length() == 0) {
                return;
            }

            input.deleteCharAt(input.length() - 1);
            sync();
            checkPasscode();
        }
    };

    public PasscodeLocker(Context context) {
        this.context = context;
        this.input = new StringBuilder();
        this.storage = new AppProfile(context);

        try {
            // If read yields null, the String constructor throws and the empty catch leaves pass
            // null, which selects New mode below.
            pass = new String(this.storage.read(PasscodeKey), "UTF-8");
        } catch (Exception e) {
        }

        // The confirm locker overrides this through mode(Mode.Confirm) before show().
        this.mode = (pass == null) ? Mode.New : Mode.Unlock;
        this.failCount = 0;
    }

    private void checkPasscode() {
        // Acts only when all four digits have been entered.
        if (input.length() < MaxPasscodeLength) {
            return;
        }

        switch (mode) {
            case New:
                // Ask for the new passcode a second time before storing it
                new PasscodeLocker(context)
                        .pass(input.toString())
                        .onUnlockHandler(new OnUnlockHandler() {
                            @Override
                            public void onUnlock() {
                                onUnlockHandler.onUnlock();
                                // This dialog is the outer New-mode one, so a successful confirm
                                // closes both dialogs.
                                dialog.dismiss();
                            }
                        })
                        .onDismissHandler(new OnDismissHandler() {
                            @Override
                            public void onDismiss() {
                                // Whenever the confirm dialog closes, by success, mismatch or the
                                // user, the New dialog's input is cleared for another try.
                                reset();
                            }
                        })
                        .mode(Mode.Confirm)
                        .show()
                ;
                break;
            case Confirm:
                // Objects.equal is null-safe, so a null pass simply never matches.
                if (Objects.equal(input.toString(), pass)) {
                    try {
                        // Only a matching repeat is persisted, as UTF-8 bytes under PasscodeKey.
                        storage.write(PasscodeKey, pass.getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                    }
                    this.onUnlockHandler.onUnlock();
                }
                else {
                    onFailHandler.onFail();
                }
                // The confirm dialog closes after one attempt whatever the result; its dismiss
                // then resets the New dialog.
                dialog.dismiss();
                break;
            case Unlock:
                if (Objects.equal(input.toString(), pass)) {
                    onUnlockHandler.onUnlock();
                    dialog.dismiss();
                }
                else if (failCount < (MaxFailCount - 1)) {
                    alert(context.getString(R.string.passcode_fail, ++failCount));
                    reset();
                }
                else {
                    onFailHandler.onFail();
                    dialog.dismiss();
                }
                break;
        }
    }

    /**
     * mode() and pass() are used only to configure the confirm locker in its call chain.
     */
    private PasscodeLocker mode(Mode mode) {
        this.mode = mode;
        return this;
    }

    private PasscodeLocker pass(String pass) {
        this.pass = pass;
        return this;
    }

    private String title() {
        switch (this.mode) {
            case New:
                return context.getString(R.string.passcode_new);
            case Confirm:
                return context.getString(R.string.passcode_confirm);
            case Unlock:
                return context.getString(R.string.passcode_unlock);
            default:
                return null;
        }
    }

    /**
     * Copies the typed digits into the visible field after every change.
     */
    private PasscodeLocker sync() {
        ((EditText) dialog.findViewById(R.id.passcode_input)).setText(this.input);
        return this;
    }

    private PasscodeLocker alert(String message) {
        ((TextView) dialog.findViewById(R.id.passcode_alert)).setText(message);
        return this;
    }

    private PasscodeLocker reset() {
        this.input = new StringBuilder();
        return sync();
    }

    public PasscodeLocker onDismissHandler(OnDismissHandler onDismissHandler) {
        this.onDismissHandler = onDismissHandler;
        return this;
    }

    public PasscodeLocker onUnlockHandler(OnUnlockHandler onUnlockHandler) {
        this.onUnlockHandler = onUnlockHandler;
        return this;
    }

    public PasscodeLocker onFailHandler(OnFailHandler onFailHandler) {
        this.onFailHandler = onFailHandler;
        return this;
    }

    /**
     * Builds a fresh keypad view on each call and keeps the resulting dialog for the listeners to
     * use.
     */
    public void show() {
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.passcode, null, false);

        view.findViewById(R.id.button_one).setOnClickListener(numberButtonListener);
        view.findViewById(R.id.button_two).setOnClickListener(numberButtonListener);
        view.findViewById(R.id.button_three).setOnClickListener(numberButtonListener);
        view.findViewById(R.id.button_four).setOnClickListener(numberButtonListener);
        view.findViewById(R.id.button_five).setOnClickListener(numberButtonListener);
        view.findViewById(R.id.button_six).setOnClickListener(numberButtonListener);
        view.findViewById(R.id.button_seven).setOnClickListener(numberButtonListener);
        view.findViewById(R.id.button_eight).setOnClickListener(numberButtonListener);
        view.findViewById(R.id.button_nine).setOnClickListener(numberButtonListener);
        view.findViewById(R.id.button_zero).setOnClickListener(numberButtonListener);
        view.findViewById(R.id.button_bs).setOnClickListener(backspaceListener);

        ((TextView) view.findViewById(R.id.passcode_title)).setText(title());

        dialog = new MaterialDialog.Builder(this.context)
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs for every dismissal, whether from dismiss() calls above or from the
                        // user closing the dialog.
                        onDismissHandler.onDismiss();
                    }
                })
                .customView(view, true)
                .show();
    }
}
