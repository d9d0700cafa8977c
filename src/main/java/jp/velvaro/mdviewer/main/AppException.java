/*
 * Turns any Throwable into a title and a detail text for the user, and records whether the cause
 * should go to Crashlytics as a recorded exception or only as a log line. The main constructor
 * maps the exception type to a string resource of the form code|message|title. MessageBuilder
 * splits that resource and joins the detail text, and the title falls back to the generic error
 * string. Wrapping an AppException copies its values and unwraps the Throwable cause to the
 * innermost non-AppException. Each constructor that builds a message logs its title and detail to
 * Crashlytics.
 */
package jp.velvaro.mdviewer.main;

import android.content.ActivityNotFoundException;
import android.content.Context;

import androidx.annotation.StringRes;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import jp.velvaro.mdviewer.R;
import jp.velvaro.mdbooks.viewer.exception.NotSupportedContentException;
import jp.velvaro.mdcms.MDCMSException;
import jp.velvaro.mdcms.result.MDCMSResult;
import jp.velvaro.mdviewer.app.FirebaseCrashlyticsManager;
import jp.unizon.contentsdownloader.ContentDownloadException;

public class AppException extends Exception {

    private String detailMessage;
    private String title;
    /**
     * The original throwable, kept apart from Throwable.getCause so that reportToCrashlytics can
     * record it.
     */
    private Throwable cause;
    /**
     * Cleared for expected failures such as network errors, so they are logged instead of recorded
     * as exceptions.
     */
    private boolean reportable = true;

    public AppException(Context context, Throwable t) {    
        // A wrapped AppException takes over the values of the original one
        super(unwrapCause(t));
        // Nesting collapses: new AppException(ctx, new AppException(ctx, ioe)) has getCause() ==
        // ioe. Returning here skips the message building and logging for the outer wrapper.
        if (t instanceof AppException) {
            AppException other = (AppException)t;
            this.cause = other.cause;
            this.title = other.title;
            this.detailMessage = other.detailMessage;
            this.reportable = other.reportable;
            return;
        }
        this.cause = t;

        MessageBuilder messageBuilder = new MessageBuilder(context);
        if (t == null) {
            messageBuilder.parseResource(R.string.error_code_a000_null);

        } else if (t instanceof MDCMSException) {
            messageBuilder.parseResource(R.string.error_code_a004_mdcms_client);

            String detail = ((MDCMSException)t).getDetail();
            // A specific MDCMS detail replaces the resource's code in the text and marks the error
            // as expected. An Undefined detail keeps the a004 code and stays reportable.
            if (!MDCMSResult.RetDetail.Undefined.equals(detail)) {
                reportable = false;
                messageBuilder.errorCode = detail;
            }
            messageBuilder.extraMessage = t.getMessage();
        } else if (t instanceof UnknownHostException) {

            // UnknownHostException, SocketException, ProtocolException and SSLException are all
            // IOExceptions, so these branches must stay ahead of the message-based IOException
            // checks below.
            reportable = false;
            messageBuilder.parseResource(R.string.error_code_a003_network_host);

        } else if (t instanceof SocketException) {

            reportable = false;
            messageBuilder.parseResource(R.string.error_code_a002_network_socket);


        } else if (t instanceof ProtocolException) {

            reportable = false;
            messageBuilder.parseResource(R.string.error_code_a013_protocol);

        } else if (t instanceof SSLException) {

            messageBuilder.parseResource(R.string.error_code_a012_ssl);
            messageBuilder.extraMessage = t.getMessage();

        } else if (t instanceof IOException
            && t.getMessage() != null 
            && (t.getMessage().contains("ENOSPC") || t.getMessage().contains("ENOENT"))) {

            // Storage errors are told apart only by the errno name in the message text. ENOSPC or
            // ENOENT gives the storage code, EROFS gives the read-only code, and other
            // IOExceptions fall through to unknown.
            messageBuilder.parseResource(R.string.error_code_a005_storage);
            reportable = false;

        } else if (t instanceof IOException
            && t.getMessage() != null 
            && t.getMessage().contains("EROFS")) {
            messageBuilder.parseResource(R.string.error_code_a016_storage_readonly);

        } else if (t instanceof NotSupportedContentException) {
            NotSupportedContentException e = (NotSupportedContentException)t;
            if (e.getDetail().toString() == "UNSUPPORTED_REFLOW") {
                messageBuilder.parseResource(R.string.error_code_a006_viewer_unsupported_reflow);
            } else {
                messageBuilder.parseResource(R.string.error_code_a017_viewer_unsupported);
            }
        } else if (t instanceof ActivityNotFoundException
           && t.getMessage().contains("application/pdf")) {

           messageBuilder.parseResource(R.string.error_code_a014_need_pdf_app);

        } else if (t instanceof ContentDownloadException) {

            ContentDownloadException e = (ContentDownloadException)t;
            // The response's status code and message are filled into the resource as format
            // arguments before it is split.
            messageBuilder.parseResource(
                R.string.error_code_a015_download_response,
                e.getResponse().code(),
                e.getResponse().message()
            );

        } else {
            // Anything unmatched shows the unknown code with the raw exception message as extra
            // text, and stays reportable.
            messageBuilder.parseResource(R.string.error_code_a001_unknown);
            messageBuilder.extraMessage = t.getMessage();
        }
        this.title = messageBuilder.buildTitle();
        this.detailMessage = messageBuilder.buildDetail();
        // Leaves a breadcrumb in the Crashlytics log every time a message is built, whether or not
        // the error is reported later.
        FirebaseCrashlyticsManager.logMessage(title + ":" + detailMessage);

    }

    public String getDetailMessage() {
        return this.detailMessage;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isReportable() {
        return this.reportable;
    }

    /**
     * Reportable errors are recorded with the original cause. Others only log the cause's message,
     * or the detail text if there is no cause.
     */
    public void reportToCrashlytics() {
        if (isReportable()) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(this.cause);
        } else {
            if (cause != null) {
                FirebaseCrashlyticsManager.logMessage(cause.getMessage());
            } else if (detailMessage != null) {
                FirebaseCrashlyticsManager.logMessage(detailMessage);
            } else {        
                FirebaseCrashlyticsManager.logMessage("no thrwowable, no codedMessage");
            }
        }
    }

    public AppException(Context context, @StringRes int messageId, boolean deliverAppException) {
        super(context.getString(messageId));
        // This constructor takes no throwable, so the cause field stays null. The resource is
        // parsed like the mapped errors, and deliverAppException alone decides reportable.
        MessageBuilder messageBuilder = new MessageBuilder(context).parseResource(messageId);
        this.title = messageBuilder.buildTitle();
        this.detailMessage = messageBuilder.buildDetail();
        reportable = deliverAppException;
        FirebaseCrashlyticsManager.logMessage(title + ":" + detailMessage);
    }

    public AppException(Context context, @StringRes int titleId, @StringRes int messageId, boolean deliverAppException) {
        // Unlike the constructor above, both strings are used as they are, with no
        // code|message|title splitting.
        super(context.getString(messageId));
        this.title =  context.getString(titleId);
        this.detailMessage =  context.getString(messageId);
        reportable = deliverAppException;
        FirebaseCrashlyticsManager.logMessage(title + ":" + detailMessage); 
    }

    /**
     * Recurses through getCause while it finds AppExceptions and returns the first other
     * throwable, which may be null.
     */
    private static Throwable unwrapCause(Throwable t) {
        if (t instanceof AppException) {
            Throwable c = t.getCause();
            return unwrapCause(c);
        }
        return t;
    }

    private static class MessageBuilder {
        private String errorCode;
        private String message;
        private String extraMessage;
        private String title;
        private Context context;

        private MessageBuilder(Context c) {
            context = c;
        }

        /**
         * A resource such as X|Y|Z gives code X, message Y and title Z. With fewer parts the
         * missing message or title stays null, while the first part is always taken as the code.
         * formatArgs are applied before splitting.
         */
        public MessageBuilder parseResource(@StringRes int messageId, Object... formatArgs) {
            // [ErrorCode]|[Message]|[Title]
            String[] codeAndMessage = context.getString(messageId, formatArgs).split("\\|");

            this.errorCode = codeAndMessage[0];
            this.message = codeAndMessage.length > 1 ? codeAndMessage[1] : null;
            this.title = codeAndMessage.length > 2 ? codeAndMessage[2] : null;
            return this;
        }

        /**
         * Joins the parts that are present in a fixed order. For message Y, code X and extra E,
         * the text is Y, then a line with the error_code label and X, then E.
         */
        private String buildDetail() {
            StringBuilder message = new StringBuilder();
            if (this.message != null) {
                message.append(this.message);
                message.append('\n');
            }
            if (this.errorCode != null) {
                message.append(context.getString(R.string.error_code));
                message.append(' ');
                message.append(this.errorCode);
                message.append('\n');
            }
            if (this.extraMessage != null) {
                message.append(this.extraMessage);
            }
            return message.toString();
        }

        private String buildTitle() {
            return this.title == null 
                ? context.getString(R.string.error)
                : this.title;
        }
    }
}
