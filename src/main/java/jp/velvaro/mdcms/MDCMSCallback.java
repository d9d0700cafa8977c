/*
 * Settles a deferred from one OkHttp call. A transport failure rejects with the IOException, and a
 * 2xx body is parsed with Gson into the request's result class. A 307 or 308 with a Location
 * header reissues the shared request builder at the new URL, using this same callback, so
 * redirects chain until a non-redirect answer arrives. Any other failing status rejects with an
 * MDCMSException carrying the HTTP status message.
 */
package jp.velvaro.mdcms;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;

import java.io.IOException;

import jp.velvaro.mdcms.result.MDCMSResult;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jdeferred.android.AndroidDeferredObject;

public class MDCMSCallback<T extends MDCMSResult> implements Callback {
    /**
     * The builder is reused and mutated on redirect; only its URL changes, so headers, method and
     * any POST form body are sent again.
     */
    private Request.Builder requestBuilder;
    private OkHttpClient httpClient;
    private MDCMSRequest<T> request;
    private AndroidDeferredObject<T, Exception, Void> deferred;

    public MDCMSCallback(Request.Builder builder, OkHttpClient httpClient, MDCMSRequest<T> request, AndroidDeferredObject<T, Exception, Void> deferred) {
        this.requestBuilder = builder;
        this.httpClient = httpClient;
        this.request = request;
        this.deferred = deferred;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        deferred.reject(e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            // Only the status and headers are read here, so the body is released at once.
            response.close();
            switch (response.code()) {
                case 307:
                case 308:
                    String location = response.header("Location");
                    if (location == null || location.isEmpty()) {
                        deferred.reject(new MDCMSException(response.message(), request));
                        break;
                    }
                    // A relative location is resolved against the URL that answered.
                    requestBuilder.url(response.request().url().resolve(location));
                    // Passing this callback again means the redirected response is handled by the
                    // same rules and settles the same deferred.
                    FirebasePerfOkHttpClient.enqueue(httpClient.newCall(requestBuilder.build()), this);
                    break;
                default:
                    deferred.reject(new MDCMSException(response.message(), request));
                    break;
            }
            return;
        }

        try {
            Gson gson = new Gson();
            // Any failure reading the body or mapping the JSON is caught below and becomes a
            // rejection instead of escaping into OkHttp's thread.
            deferred.resolve(gson.fromJson(response.body().string(), request.getResultClass()));
        } catch (Throwable throwable) {
            deferred.reject(new MDCMSException(throwable, request));
        }
    }
}
