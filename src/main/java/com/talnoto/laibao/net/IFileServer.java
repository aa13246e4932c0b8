/*
 * Retrofit declarations for the file server. The multipart uploads each send a "description" part
 * plus one file part and return an EntityT<String>. The GET calls list or download files by guid.
 */
package com.talnoto.laibao.net;

import com.talnoto.laibao.entity.EntityT;

import io.reactivex.Flowable;
import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface IFileServer {

    @Multipart
    @POST("upload/pic")
    Observable<EntityT<String>> uploadSharePic(@Part("description") RequestBody description, @Part MultipartBody.Part file);

    @Multipart
    @POST("upload/photopic/{guid}")
    Observable<EntityT<String>> uploadHead(@Path("guid") String guid, @Part("description") RequestBody description, @Part MultipartBody.Part file);

    /**
     * The guid is placed after the literal "goodsID_" prefix in the path.
     */
    @Multipart
    @POST("upload/backimg/goodsID_{guid}")
    Observable<EntityT<String>> uploadBackground(@Path("guid") String guid, @Part("description") RequestBody description, @Part MultipartBody.Part file);

    @Multipart
    @POST("upload/mediaimg/{guid}")
    Observable<EntityT<String>> uploadMedia(@Path("guid") String guid, @Part("description") RequestBody description, @Part MultipartBody.Part file);

    @Multipart
    @POST("upload/product/{name}")
    Observable<EntityT<String>> uploadAR(@Path("name") String name, @Part("description") RequestBody description, @Part MultipartBody.Part file);

    /**
     * Uses the same download/{guid} path as down3DFile but sends no query parameters and is
     * declared to return a list of strings.
     */
    @GET("download/{guid}")
    Flowable<EntityT<List<String>>> down3DList(@Path("guid") String guid);

    @GET("download/{guid}")
    @Streaming
    Flowable<ResponseBody> down3DFile(@Path("guid") String guid, @Query("filename") String filename, @Query("type") String type);

    @GET("showmediapic/{guid}")
    Flowable<EntityT<List<String>>> fetch3DList(@Path("guid") String guid);

    /**
     * Same endpoint and signature as IChatService.feedback.
     */
    @POST("leaveMessage")
    Observable<EntityT<Object>> feedback(@Body Map<String, String> request);
}
