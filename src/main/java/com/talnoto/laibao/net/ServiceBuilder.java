/*
 * Creates two Retrofit service proxies over the shared OkHttpClient, one for the domain API and
 * one for the file server, each using Gson conversion and RxJava2 call adapters. Base addresses
 * pass through url(), which can swap in a host saved in SpUtil. The holder class builds the
 * instance on the first getService or getFileService call, so the host is read once, and later
 * changes do not affect proxies already created.
 */
package com.talnoto.laibao.net;

import com.talnoto.laibao.App;
import com.talnoto.laibao.util.SpUtil;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceBuilder {
    private static final String BASE_URL = "http://api.service.example:8071/Domain.svc/";
    private static final String FILE_URL = "http://203.0.113.10/pidan/user/";
    private static final String ACTUAL_FILE_URL = "http://203.0.113.10/pidan/user/";

    public static final String LOCATE_FILE_URL = "http://192.168.10.17:8080/laibao/user/";

    /**
     * The host saved under "const.server" (the start and the tests set it to the server stand-in
     * on this machine) takes the place of each fixed address's host; ports and paths stay.
     */
    public static String url(String fixed) {
        String host = SpUtil.findString("const.server");
        // Only the first "//" match is replaced, and that match ends at the first ":" or "/" after
        // it. A null lookup returns the fixed address unchanged.
        return host == null ? fixed : fixed.replaceFirst("//[^/:]+", "//" + host);
    }

    public static String fileUrl() {
        return url(FILE_URL);
    }

    private IService mIService;
    private IFileServer mFileIService;

    public static IService getService() {
        return ServiceBuilder.SingletonHolder.INSTANCE.mIService;
    }

    public static IFileServer getFileService() {
        return ServiceBuilder.SingletonHolder.INSTANCE.mFileIService;
    }

    /**
     * 单例生成
     */
    private static class SingletonHolder {
        /**
         * Created under JVM class-initialization locking, so concurrent first callers all get the
         * same instance.
         */
        private static final ServiceBuilder INSTANCE = new ServiceBuilder();
    }

    private ServiceBuilder() {
        // Retrofit requires the base URL to end with "/". url() keeps the trailing path, so both
        // fixed addresses still meet this.
        Retrofit retrofit = new Retrofit.Builder()
                .client(OKHttpClientWrap.getInstance().get())
                .addConverterFactory(GsonConverterFactory.create(App.get().getGson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(url(BASE_URL))
                .build();

        Retrofit retrofitFile = new Retrofit.Builder()
                .client(OKHttpClientWrap.getInstance().get())
                .addConverterFactory(GsonConverterFactory.create(App.get().getGson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(fileUrl())
                .build();
        // The proxies are created once here and reused by every caller.
        mIService = retrofit.create(IService.class);
        mFileIService = retrofitFile.create(IFileServer.class);
    }
}
