/*
 * Builds the single OkHttpClient that both Retrofit services share. Each call is logged at BASIC
 * level. A network interceptor then copies the request and adds a "session" header taken from
 * UserManager's current login entity. Because the session is read again for every request, login
 * and logout take effect without rebuilding the client.
 */
package com.talnoto.laibao.net;

import com.talnoto.laibao.manager.UserManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class OKHttpClientWrap {

    private static OKHttpClientWrap wrap;
    private OkHttpClient client;
    /**
     * In seconds, and applied equally to connect, read and write.
     */
    private static final int DEFAULT_TIMEOUT = 10;

    public static OKHttpClientWrap getInstance() {
        if (wrap == null) {
            wrap = new OKHttpClientWrap();
        }
        return wrap;
    }

    public OkHttpClient get() {
        return client;
    }

    /**
     * Package-private, so code in this package could create a second wrapper with its own client.
     */
    OKHttpClientWrap() {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // The logger is added as an application interceptor and sees each call once. The network
        // interceptor runs for every network attempt, including redirects.
        httpClientBuilder.addInterceptor(logging).addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();

                Request.Builder requestBuilder = originalRequest.newBuilder()
                        .headers(originalRequest.headers())
                        .method(originalRequest.method(), originalRequest.body());
                // The header is added only when both the login entity and its session are
                // non-null; otherwise the request goes out without it.
                if (UserManager.getInstance().getLoginEntity() != null && UserManager.getInstance().getLoginEntity().getSession() != null) {
                    requestBuilder.addHeader("session", UserManager.getInstance().getLoginEntity().getSession());

                }
                Request request = requestBuilder.build();

                return chain.proceed(request);
            }
        }).connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);

        client = new OkHttpClient();
        client = httpClientBuilder.build();
    }
}
