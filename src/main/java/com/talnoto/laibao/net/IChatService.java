/*
 * Retrofit declaration of one POST call that sends a string map as the body of leaveMessage.
 */
package com.talnoto.laibao.net;

import com.talnoto.laibao.entity.EntityT;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface IChatService {
    @POST("leaveMessage")
    Observable<EntityT<Object>> feedback(@Body Map<String, String> request);
}
