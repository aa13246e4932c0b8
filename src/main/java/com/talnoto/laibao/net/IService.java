/*
 * Retrofit declarations for the main domain service. Every call sends a "Content-Type:text/plain"
 * header and is declared to emit the response as a String. Map bodies are serialized by the Gson
 * converter, and path values are URL-encoded by Retrofit into the URL. Several "Set" paths take a
 * fixed 0 where others take a guid.
 */
package com.talnoto.laibao.net;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface IService {

    /**
     * POST that sends no body.
     */
    @POST("list/Product")
    @Headers("Content-Type:text/plain")
    Observable<String> getListProduct();

    /**
     * Sends the same request as setProduct.
     */
    @POST("Set/Product/0")
    @Headers("Content-Type:text/plain")
    Observable<String> newProduct(@Body Map<String, String> product);

    @GET("Delete/Product/{guid}")
    @Headers("Content-Type:text/plain")
    Observable<String> deleteProduct(@Path("guid") String guid);

    @POST("login/{code}")
    @Headers("Content-Type:text/plain")
    Observable<String> login(@Path("code") String code, @Body Map<String, String> request);

    @POST("ForgetPassword")
    @Headers("Content-Type:text/plain")
    Observable<String> forgetPassword(@Body Map<String, String> request);

    @POST("register/{code}")
    @Headers("Content-Type:text/plain")
    Observable<String> register(@Path("code") String code, @Body Map<String, String> request);

    @POST("Set/Relate/0")
    @Headers("Content-Type:text/plain")
    Observable<String> tryConnect(@Body Map<String, Object> request);

    /**
     * guidlist fills a single path segment, so the caller must join several guids into one string
     * before calling.
     */
    @GET("Get/Product/{guidlist}")
    @Headers("Content-Type:text/plain")
    Observable<String> getProductList(@Path("guidlist") String guidlist);

    @POST("list/Relate")
    @Headers("Content-Type:text/plain")
    Observable<String> getRelateList(@Body Map<String, Object> request);

    @POST("Set/Scenario/0")
    @Headers("Content-Type:text/plain")
    Observable<String> newMedia(@Body Map<String, Object> request);

    @GET("get/Scenario/{guid}")
    @Headers("Content-Type:text/plain")
    Observable<String> getMedias(@Path("guid") String guid);

    @POST("list/Scenario/{guid}")
    @Headers("Content-Type:text/plain")
    Observable<String> getOneMedia(@Path("guid") String guid, @Body Map<String, Object> request);

    @POST("list/Scenario")
    @Headers("Content-Type:text/plain")
    Observable<String> listMedias(@Body Map<String, Object> request);

    /**
     * modifyMedia and pushMedia send identical requests.
     */
    @POST("Set/Scenario/{guid}")
    @Headers("Content-Type:text/plain")
    Observable<String> modifyMedia(@Path("guid") String guid, @Body Map<String, Object> request);

    @GET("Delete/Scenario/{guid}")
    @Headers("Content-Type:text/plain")
    Observable<String> deleteMedia(@Path("guid") String guid);

    @POST("Set/Scenario/{guid}")
    @Headers("Content-Type:text/plain")
    Observable<String> pushMedia(@Path("guid") String guid, @Body Map<String, Object> request);

    @POST("list/Goods")
    @Headers("Content-Type:text/plain")
    Observable<String> getListGoods(@Body Map<String, Object> request);

    @GET("Delete/Goods/{guid}")
    @Headers("Content-Type:text/plain")
    Observable<String> deleteGood(@Path("guid") String guid);

    @POST("Set/Product/{guid}")
    @Headers("Content-Type:text/plain")
    Observable<String> modifyProduct(@Path("guid") String guid, @Body Map<String, String> model);

    /**
     * The Java parameter is named guid but fills the productid placeholder.
     */
    @POST("Set/Goods/{productid}")
    @Headers("Content-Type:text/plain")
    Observable<String> catchGoods(@Path("productid") String guid, @Body Map<String, Object> model);

    @GET("LoginOut")
    @Headers("Content-Type:text/plain")
    Observable<String> loginOut();

    @GET("Get/Scenes/{scenesIDarray}")
    @Headers("Content-Type:text/plain")
    Observable<String> getBusinessList(@Path("scenesIDarray") String scenesIDarray);

    @GET("Delete/Relate/{guid}")
    @Headers("Content-Type:text/plain")
    Observable<String> deleteFriend(@Path("guid") String guid);

    @POST("list/Notes")
    @Headers("Content-Type:text/plain")
    Observable<String> getChat(@Body Map<String, Object> request);

    @POST("Set/Notes/0")
    @Headers("Content-Type:text/plain")
    Observable<String> sendMessage(@Body Map<String, Object> request);

    /**
     * The guid is wrapped in literal square brackets in the path.
     */
    @GET("Get/Account/[{guid}]")
    @Headers("Content-Type:text/plain")
    Observable<String> getAccount(@Path("guid") String guid);

    @POST("Set/Account/{guid}")
    @Headers("Content-Type:text/plain")
    Observable<String> setAccount(@Path("guid") String guid, @Body Map<String, Object> request);

    /**
     * Same path as catchGoods, but the body map holds only strings.
     */
    @POST("Set/Goods/{guid}")
    @Headers("Content-Type:text/plain")
    Observable<String> setGoods(@Path("guid") String guid, @Body Map<String, String> request);

    @POST("Set/Product/0")
    @Headers("Content-Type:text/plain")
    Observable<String> setProduct(@Body Map<String, String> request);

    /**
     * The account goes into the path rather than a body.
     */
    @GET("getCheckCode/{account}")
    @Headers("Content-Type:text/plain")
    Observable<String> getCode(@Path("account") String account);
}
