/*
 * Builds and sends the app's calls to a content-management API and returns each reply as a
 * promise. Every public call assembles an MDCMSRequest from the MDCMSProfile singleton and the
 * static config. Most of them also stamp it with addTimestamp and addChecksum, then add app_id and
 * any extra query pairs before handing it to execute. execute sends it through OkHttp with
 * Firebase Performance tracing and lets MDCMSCallback parse the JSON. It then pipes the result
 * through version and return-code checks that update the profile's login and update flags. The
 * config is static and shared, so setConfig must run before calls that need real URLs or keys.
 */
package jp.velvaro.mdcms;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.github.zafarkhaja.semver.Version;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.util.Map;

import jp.velvaro.mdcms.result.MDCMSCheckLimitResult;
import jp.velvaro.mdcms.result.MDCMSDownloadListResult;
import jp.velvaro.mdcms.result.MDCMSDownloadResult;
import jp.velvaro.mdcms.result.MDCMSOldKeyResult;
import jp.velvaro.mdcms.result.MDCMSPermitResult;
import jp.velvaro.mdcms.result.MDCMSReportTimeResult;
import jp.velvaro.mdcms.result.MDCMSResult;
import jp.velvaro.mdcms.result.MDCMSTicketListResult;
import jp.velvaro.mdcms.result.MDCMSUseTicketResult;
import jp.velvaro.mdcms.result.MDCMSVersionCheckResult;
import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdcms.value.MDCMSValueImageType;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredObject;
import org.jdeferred.impl.DeferredObject;

public class MDCMSClient {
    /**
     * Compared by identity in downloadList; until setConfig replaces it, URLs and keys are empty
     * strings and there is no extra query.
     */
    private static final MDCMSStoreConfig emptyConfig = new MDCMSStoreConfig("", "", "", "", null);
    private static MDCMSStoreConfig config = emptyConfig;
    private static MDCMSClient instance;
    private final OkHttpClient httpClient;
    private final Context context;
    private final Version version;

    private MDCMSClient(Context context) {
        this.context = context.getApplicationContext();
        this.httpClient = new OkHttpClient.Builder().build();

        // Any response whose version is greater than this one is treated as requiring an app
        // update in execute.
        this.version = parseVersion("1.1.0");
    }

    /**
     * Unparseable input falls back to 0.0.0, e.g. "abc" becomes 0.0.0, which is never greater than
     * the client's 1.1.0 and so never triggers an update by itself.
     */
    public static Version parseVersion(String versionString) {
        Version version;
        try {
            version = Version.valueOf(versionString);
        } catch (RuntimeException ex) {
            version = Version.forIntegers(0, 0, 0);
        }
        return version;
    }

    /**
     * Only the first caller's application context is kept; the argument is ignored on later calls.
     */
    public static MDCMSClient getInstance(Context context) {
        if (instance == null) {
            instance = new MDCMSClient(context.getApplicationContext());
        }
        return instance;
    }

    public static void setConfig(MDCMSStoreConfig config) {
        MDCMSClient.config = config;
    }

    /**
     * The image type is sent as its enum ordinal, so reordering MDCMSValueImageType changes the
     * numbers sent. The extra query is appended raw after "&". For example, a base with no query
     * gives "...?type=2&serviceid=s&id=i&size=240&k=v".
     */
    public static String getImageUrl(String serviceId, String id, MDCMSValueImageType type) {
        Uri.Builder uriBuilder = Uri.parse(config.getImageUrl()).buildUpon();
        String imageUrl = uriBuilder
                .appendQueryParameter("type", Integer.toString(type.ordinal()))
                .appendQueryParameter("serviceid", serviceId)
                .appendQueryParameter("id", id)
                .appendQueryParameter("size", "240")
                .build().toString();

        if (config.getExtraQuery() != null) {
            imageUrl += "&" + config.getExtraQuery();
        }

        return imageUrl;
    }

    private <T extends MDCMSResult> void applyExtraParams(MDCMSRequest<T> request) {
        if (config.getExtraQuery() == null) {
            return;
        }
        // Prefixing "?" makes Uri parse the string as a query. Each name then yields its first
        // decoded value, so "a=1&b=2" adds a=1 and b=2, and a repeated name contributes only its
        // first value.
        Uri queryUri = Uri.parse("?" + config.getExtraQuery());
        for (String key : queryUri.getQueryParameterNames()) {
            request.putParam(key, queryUri.getQueryParameter(key));
        }
    }

    /**
     * Only "GET", which puts params in the URL query, and "POST", which puts them in a form body,
     * are handled. The URL is the configured API URL with the action code appended as a path
     * segment.
     */
    private <T extends MDCMSResult> Promise<T, Exception, Void> execute(final MDCMSRequest<T> request) {
        AndroidDeferredObject<T, Exception, Void> deferred = new AndroidDeferredObject<>(new DeferredObject<T, Exception, Void>());
        final MDCMSProfile profile = MDCMSProfile.getInstance(this.context);
        Uri.Builder uriBuilder = Uri.parse(config.getApiUrl()).buildUpon();
        uriBuilder.appendPath(request.getActionCode());

        Request.Builder builder = new Request.Builder().header("User-Agent", profile.getUserAgent()).header("Connection", "close");

        if (request.getMethod().equals("GET")) {
            for (Map.Entry<String, String> param : request.getParams().entrySet()) {
                uriBuilder.appendQueryParameter(param.getKey(), param.getValue());
            }
            builder.url(uriBuilder.build().toString()).get();
        } else if (request.getMethod().equals("POST")) {
            builder.url(uriBuilder.build().toString());
            FormBody.Builder formBuilder = new FormBody.Builder();
            for (Map.Entry<String, String> param : request.getParams().entrySet()) {
                formBuilder.add(param.getKey(), param.getValue());
            }
            builder.post(formBuilder.build());
        }

        // The builder goes to the callback as well, so a redirect can resend the same headers and
        // body to a new URL.
        FirebasePerfOkHttpClient.enqueue(this.httpClient.newCall(builder.build()), new MDCMSCallback<>(builder, this.httpClient, request, deferred));

        // Callers receive this piped promise, not the raw deferred, so a reply that parsed
        // correctly can still be rejected by the checks below.
        return deferred.then(new DonePipe<T, T, Exception, Void>() {
            @Override
            public Promise<T, Exception, Void> pipeDone(T result) {
                DeferredObject<T, Exception, Void> subDeferred = new DeferredObject<>();

                Version resultVersion = parseVersion(result.version);
                // The version check runs before the return code, so a newer server version rejects
                // even a Normal result and sets the profile's update flag.
                if (resultVersion.compareTo(version) > 0) {
                    profile.setNeedUpdate(true);
                    MDCMSException exception = new MDCMSException("アプリをアップデートしてください", request);
                    return subDeferred.reject(exception);
                }
                if (result.retcode != MDCMSResult.RetCode.Normal) {
                    // A switch on a null String throws NullPointerException, so a missing detail
                    // is normalised first; this also gives MDCMSException a non-null detail.
                    if (result.retdetail == null) {
                        result.retdetail = MDCMSResult.RetDetail.Undefined;
                    }
                    switch (result.retdetail) {
                        // These three details clear the stored profile before the rejection is
                        // returned.
                        case MDCMSResult.RetDetail.BookShelfAccountLogin:
                        case MDCMSResult.RetDetail.NeedLogin:
                        case MDCMSResult.RetDetail.BadRequestLogin:
                            profile.reset();
                            break;
                    }
                    return subDeferred.reject(new MDCMSException(request, result));
                }

                String account = result.account;
                if (account != null) {
                    profile.setAccount(account);
                }

                // Only calls that sent an assertionid (login, download for non-samples,
                // checkLogin) store it, and only after the reply passes the checks above.
                String assertionId = request.getParams().get("assertionid");
                if (assertionId != null) {
                    profile.setAssertionId(assertionId);
                }

                // A Logout login value clears the profile even though the call itself is resolved.
                if (result.login == MDCMSResult.Login.Logout) {
                    profile.reset();
                }
                return subDeferred.resolve(result);
            }
        });
    }

    public Promise<MDCMSDownloadResult, Exception, Void> download(String permitId, String serviceId, MDCMSPermit.Type permitType) {
        // Sample downloads omit the assertion and device parameters.
        boolean isSample = permitType == MDCMSPermit.Type.Sample;
        MDCMSProfile profile = MDCMSProfile.getInstance(this.context);
        MDCMSRequest<MDCMSDownloadResult> request = new MDCMSRequest<>("download", MDCMSDownloadResult.class);
        if (!isSample) {
            request.appendParam("assertionid", profile.getAssertionId());
            request.putParam("devicecode", profile.getDeviceCode());
            request.putParam("devicename", profile.getDeviceName());
        }
        request.appendParam("serviceid", serviceId);
        request.appendParam("permitid", permitId);
        request.appendParam("permit_type", permitType);
        request.addTimestamp();
        request.addChecksum(config.getSecretKey());
        request.putParam("app_id", config.getAppId());

        applyExtraParams(request);

        return execute(request);
    }

    public Promise<MDCMSDownloadResult, Exception, Void> redownload(String permitId, String serviceId) {
        MDCMSProfile profile = MDCMSProfile.getInstance(this.context);
        MDCMSRequest<MDCMSDownloadResult> request = new MDCMSRequest<>("redownload", MDCMSDownloadResult.class);
        request.appendParam("account", profile.getAccount());
        request.appendParam("devicecode", profile.getDeviceCode());
        request.appendParam("serviceid", serviceId);
        request.appendParam("permitid", permitId);
        request.addTimestamp();
        request.addChecksum(config.getSecretKey());
        request.putParam("app_id", config.getAppId());

        applyExtraParams(request);

        return execute(request);
    }

    public Promise<MDCMSResult, Exception, Void> login(String assertionId) {
        MDCMSProfile profile = MDCMSProfile.getInstance(this.context);
        MDCMSRequest<MDCMSResult> request = new MDCMSRequest<>("login", MDCMSResult.class);
        request.appendParam("assertionid", assertionId);
        request.appendParam("devicecode", profile.getDeviceCode());
        request.putParam("devicename", profile.getDeviceName());
        request.addTimestamp();
        request.addChecksum(config.getSecretKey());
        request.putParam("app_id", config.getAppId());

        applyExtraParams(request);

        return execute(request);
    }

    public Promise<MDCMSResult, Exception, Void> logout() {
        final MDCMSProfile profile = MDCMSProfile.getInstance(this.context);
        if (!profile.isLoggedIn()) {
            DeferredObject<MDCMSResult, Exception, Void> deferred = new DeferredObject<>();
            // Returns an already rejected promise without any network call; the exception carries
            // no request.
            return deferred.reject(new MDCMSException("ログインしていません。", null));
        }
        MDCMSRequest<MDCMSResult> request = new MDCMSRequest<>("logout", MDCMSResult.class);
        request.appendParam("account", profile.getAccount());
        request.appendParam("devicecode", profile.getDeviceCode());
        request.addTimestamp();
        request.addChecksum(config.getSecretKey());
        request.putParam("app_id", config.getAppId());

        applyExtraParams(request);

        // The profile is reset whether the server call resolves or rejects.
        return execute(request).always(new AlwaysCallback<MDCMSResult, Exception>() {
            @Override
            public void onAlways(Promise.State state, MDCMSResult resolved, Exception rejected) {
                MDCMSProfile.getInstance(context).reset();
            }
        });
    }

    public Promise<MDCMSPermitResult, Exception, Void> getPermitDetail(String ticketId, String serviceId) {
        MDCMSRequest<MDCMSPermitResult> request = new MDCMSRequest<>("permit_detail", MDCMSPermitResult.class);
        request.putParam("permitid", ticketId);
        request.putParam("serviceid", serviceId);
        request.putParam("app_id", config.getAppId());

        applyExtraParams(request);

        return execute(request);
    }

    public Promise<MDCMSDownloadListResult, Exception, Void> downloadList() {
        // With no config set, the returned deferred is never resolved or rejected, so attached
        // callbacks never run.
        if (config == emptyConfig) {
            return new DeferredObject<>();
        }

        MDCMSProfile profile = MDCMSProfile.getInstance(this.context);
        MDCMSRequest<MDCMSDownloadListResult> request = new MDCMSRequest<>("download_list", MDCMSDownloadListResult.class);
        request.putParam("account", profile.getAccount());
        request.putParam("app_id", config.getAppId());

        applyExtraParams(request);

        return execute(request);
    }

    public Promise<MDCMSTicketListResult, Exception, Void> checkTickets(String[] ticketIds, String serviceId) {
        MDCMSProfile profile = MDCMSProfile.getInstance(this.context);
        MDCMSRequest<MDCMSTicketListResult> request = new MDCMSRequest<>("tt_check", MDCMSTicketListResult.class);
        request.appendParam("account", profile.getAccount());
        request.appendParam("serviceid", serviceId);
        // Ticket ids are sent as one comma-joined value, e.g. {"a","b"} becomes "a,b".
        request.appendParam("ticketid", TextUtils.join(",", ticketIds));
        request.appendParam("devicecode", profile.getDeviceCode());
        request.addTimestamp();
        request.addChecksum(config.getSecretKey());
        request.putParam("app_id", config.getAppId());

        applyExtraParams(request);

        return execute(request);
    }

    public Promise<MDCMSTicketListResult, Exception, Void> getTicketBasic(String serviceId) {
        MDCMSProfile profile = MDCMSProfile.getInstance(this.context);
        MDCMSRequest<MDCMSTicketListResult> request = new MDCMSRequest<>("tt_basic", MDCMSTicketListResult.class);
        request.appendParam("account", profile.getAccount());
        request.appendParam("serviceid", serviceId);
        request.appendParam("devicecode", profile.getDeviceCode());
        request.addTimestamp();
        request.addChecksum(config.getSecretKey());
        request.putParam("app_id", config.getAppId());

        applyExtraParams(request);

        return execute(request);
    }

    public Promise<MDCMSUseTicketResult, Exception, Void> useTicket(String ticketId, String serviceId) {
        MDCMSProfile profile = MDCMSProfile.getInstance(this.context);
        MDCMSRequest<MDCMSUseTicketResult> request = new MDCMSRequest<>("tt_use", MDCMSUseTicketResult.class);
        request.appendParam("account", profile.getAccount());
        request.appendParam("serviceid", serviceId);
        request.appendParam("ticketid", ticketId);
        request.appendParam("devicecode", profile.getDeviceCode());
        request.addTimestamp();
        request.addChecksum(config.getSecretKey());
        request.putParam("app_id", config.getAppId());

        applyExtraParams(request);

        return execute(request);
    }

    public Promise<MDCMSReportTimeResult, Exception, Void> reportTime(String ticketId, String serviceId, int time) {
        MDCMSProfile profile = MDCMSProfile.getInstance(this.context);
        MDCMSRequest<MDCMSReportTimeResult> request = new MDCMSRequest<>("tt_time", MDCMSReportTimeResult.class);
        request.appendParam("account", profile.getAccount());
        request.appendParam("serviceid", serviceId);
        request.appendParam("ticketid", ticketId);
        request.appendParam("devicecode", profile.getDeviceCode());
        request.appendParam("time", time);
        request.addTimestamp();
        request.addChecksum(config.getSecretKey());
        request.putParam("app_id", config.getAppId());

        applyExtraParams(request);

        return execute(request);
    }

    public Promise<MDCMSCheckLimitResult, Exception, Void> checkLimit(String readingLimit) {
        MDCMSRequest<MDCMSCheckLimitResult> request = new MDCMSRequest<>("check_limit", MDCMSCheckLimitResult.class);
        request.putParam("readinglimit", readingLimit);
        request.putParam("app_id", config.getAppId());

        applyExtraParams(request);

        return execute(request);
    }

    public Promise<MDCMSResult, Exception, Void> checkLogin() {
        MDCMSProfile profile = MDCMSProfile.getInstance(this.context);
        MDCMSRequest<MDCMSResult> request = new MDCMSRequest<>("check_login", MDCMSResult.class);
        request.appendParam("assertionid", profile.getAssertionId());
        request.appendParam("devicecode", profile.getDeviceCode());
        request.addTimestamp();
        request.addChecksum(config.getSecretKey());
        request.putParam("app_id", config.getAppId());

        applyExtraParams(request);

        return execute(request);
    }

    public Promise<MDCMSOldKeyResult, Exception, Void> getOldKey(String ticketId, String serviceId, String fileId) {
        MDCMSProfile profile = MDCMSProfile.getInstance(this.context);
        MDCMSRequest<MDCMSOldKeyResult> request = new MDCMSRequest<>("old_key", MDCMSOldKeyResult.class);
        request.appendParam("account", profile.getAccount());
        request.appendParam("serviceid", serviceId);
        // The ticketId argument is sent under the permitid name.
        request.appendParam("permitid", ticketId);
        request.appendParam("fileid", fileId);
        request.addTimestamp();
        request.addChecksum(config.getSecretKey());
        request.putParam("devicecode", profile.getDeviceCode());
        request.putParam("app_id", config.getAppId());

        applyExtraParams(request);

        return execute(request);
    }

    public Promise<MDCMSVersionCheckResult, Exception, Void> checkVersion(final String appVersion) {
        MDCMSRequest<MDCMSVersionCheckResult> request = new MDCMSRequest<>("version_check", MDCMSVersionCheckResult.class);
        request.putParam("app_id", config.getAppId());
        request.putParam("app_version", appVersion);

        applyExtraParams(request);

        // The update flag is only ever set here, never cleared. For example, required "2.0.0"
        // against current "1.5.3" sets it. An unparseable current version becomes 0.0.0, so any
        // parseable required version above that also sets it.
        return execute(request).then(new DoneCallback<MDCMSVersionCheckResult>() {
            @Override
            public void onDone(MDCMSVersionCheckResult result) {
                try {
                    Version requiredVersion = parseVersion(result.app_require);

                    Version currentVersion = parseVersion(appVersion);
                    if (requiredVersion.compareTo(currentVersion) > 0) {
                        MDCMSProfile profile = MDCMSProfile.getInstance(context);
                        profile.setNeedUpdate(true);
                    }
                } catch (IllegalArgumentException ex) {

                }
            }
        });
    }
}
