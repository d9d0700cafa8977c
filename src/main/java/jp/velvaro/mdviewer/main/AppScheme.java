package jp.velvaro.mdviewer.main;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.velvaro.mdviewer.R;

public class AppScheme {

    public enum Action {
        UNKNOWN(""),
        LOGIN("login"),
        GUEST("guest"),
        DOWNLOAD("download"),
        SAMPLE("sample"),
        ADD("add"),
        TICKET("ticket"),
        PLACEMENT("placement");

        String label;

        Action(String label) {
            this.label = label;
        }

        /**
         * Matching ignores case, and a null host or a label not in the list yields UNKNOWN.
         */
        static Action fromLabel(String label) {
            if (label == null) {
                return UNKNOWN;
            }
            for (Action a : Action.values()) {
                if (a.label.equalsIgnoreCase(label)) {
                    return a;
                }   
            }
            return UNKNOWN;
        }
    }

    private Uri uri;
    private Action action;

    private AppScheme(@NonNull Uri uri) {
        this.uri = uri;
        this.action = Action.fromLabel(uri.getHost());
    }

    @Nullable
    public static AppScheme parse(@NonNull Context context, @Nullable Uri uri) {
        if (!AppScheme.isAppScheme(context, uri)) {
            return null;
        }
        return new AppScheme(uri);
    }

    public static boolean isAppScheme(@NonNull Context context, @Nullable Uri uri) {
        if (uri == null) {
            return false;
        }

        String scheme = uri.getScheme();

        return scheme != null && (
            scheme.equalsIgnoreCase("app") ||
                scheme.equalsIgnoreCase(context.getString(R.string.app_scheme)));
    }

    public Action getAction() {
        return this.action;
    }

    /**
     * Each getter returns null when its parameter is missing from the query.
     */
    public String getAssertionId() {
        return this.uri.getQueryParameter("assertionid");
    }

    public String getName() {
        return this.uri.getQueryParameter("name");
    }

    public String getPermitId() {
        return this.uri.getQueryParameter("permitid");
    }

    public String getResult() {
        return this.uri.getQueryParameter("result");
    }

    public String getServiceId() {
        return this.uri.getQueryParameter("serviceid");
    }

    public String getTicketId() {
        return this.uri.getQueryParameter("ticketid");
    }

}
