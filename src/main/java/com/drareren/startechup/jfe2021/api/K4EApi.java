/*
 * Declares the event server's HTTP endpoints as a Retrofit interface and builds their
 * implementation through ServiceFactory. Every endpoint carries an absolute URL, so the Retrofit
 * base URL never decides where a call goes, and a client interceptor can then move each call to
 * the host named by the k4e.api.host system property. GET methods return JSON that Gson parses
 * into the response and model classes. Most POST methods pass their data as query parameters and
 * return Call<Void>, whose body is ignored. K4EApiDefaults lets callers reach installDevice with
 * Kotlin-style default arguments.
 */
package com.drareren.startechup.jfe2021.api;

import com.drareren.startechup.jfe2021.api.response.AbstractListResponse;
import com.drareren.startechup.jfe2021.api.response.EventData;
import com.drareren.startechup.jfe2021.api.response.FilesResponse;
import com.drareren.startechup.jfe2021.api.response.LoginResponse;
import com.drareren.startechup.jfe2021.api.response.MyVisitsResponse;
import com.drareren.startechup.jfe2021.api.response.SessionsResponse;
import com.drareren.startechup.jfe2021.api.response.SplashRefResponse;
import com.drareren.startechup.jfe2021.repository.local.model.Abstract;
import com.drareren.startechup.jfe2021.repository.local.model.Exhibitor;
import com.drareren.startechup.jfe2021.repository.local.model.Faculty;
import com.drareren.startechup.jfe2021.repository.local.model.Intervention;
import com.drareren.startechup.jfe2021.repository.local.model.Message;
import com.drareren.startechup.jfe2021.repository.local.model.Settings;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import com.google.gson.GsonBuilder;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface K4EApi {
    /**
     * Same singleton as ServiceFactory.INSTANCE, reachable through the interface; callers use
     * FACTORY.createApi() to get an implementation.
     */
    public ServiceFactory FACTORY = ServiceFactory.INSTANCE;

    @GET("https://secure.eventhost.example/eventregister/ext/mobile/APIV5.ashx?e=1287&file=settings")
    Call<Settings> getSettings(@Query("mobilehash") String sign);

    @GET("https://secure.eventhost.example/eventregister/ext/mobile/APIV5.ashx?e=1287&file=splash")
    Call<SplashRefResponse> getSplash();

    @GET("https://secure.eventhost.example/eventregister/ext/mobile/APIV5.ashx?e=1287&file=")
    Call<EventData> getHomeData(@Query("mobilehash") String sign);

    @GET("https://secure.eventhost.example/eventregister/ext/mobile/APIV5.ashx?e=1287&file=faculties")
    Call<List<Faculty>> getFaculties(@Query("mobilehash") String sign);

    @GET("https://secure.eventhost.example/eventregister/ext/mobile/APIV5.ashx?e=1287&file=sessions")
    Call<SessionsResponse> getSessions(@Query("mobilehash") String sign);

    @GET("https://secure.eventhost.example/eventregister/ext/mobile/APIV5.ashx?e=1287&file=abstractslist")
    Call<AbstractListResponse> getAbstractsList(@Query("mobilehash") String sign);

    @GET("https://secure.eventhost.example/eventregister/ext/mobile/APIV5.ashx?e=1287&file=abstracts")
    Call<Abstract> getAbstracts(@Query("mobilehash") String sign);

    @GET("https://secure.eventhost.example/eventregister/ext/mobile/APIV5.ashx?e=1287&file=interventions")
    Call<List<Intervention>> getInterventions(@Query("mobilehash") String sign);

    @GET("https://secure.eventhost.example/eventregister/ext/mobile/APIV5.ashx?e=1287&file=exhibitors")
    Call<List<Exhibitor>> getExhibitors(@Query("mobilehash") String sign);

    /**
     * Unlike the APIV5 endpoints, this one takes the hash under the name signhash.
     */
    @GET("https://secure.eventhost.example/eventregister/ext/mobile/attendee.ashx?e=1287")
    Call<FilesResponse> getAttendee(@Query("signhash") String sign);

    @GET("https://secure.eventhost.example/eventregister/ext/mobile/APIV5.ashx?e=1287&file=myvisits")
    Call<MyVisitsResponse> getMyVisits(@Query("mobilehash") String sign);

    @GET("https://secure.eventhost.example/eventregister/ext/mobile/APIV5.ashx?e=1287&file=push&device=android")
    Call<List<Message>> getPushMessages(@Query("mobilehash") String sign);
    /*******************************************
     * POST METHODS
     *******************************************/
    @POST("https://secure.eventhost.example/eventregister/ext/mobile?e=1287&action=install&device=android")
    Call<Void> installDevice(@Query("id") String sign, @Query("long") String lng, @Query("lat") String lat);

    // The password goes in the form body, not in the URL that servers and proxies log
    @FormUrlEncoded
    @POST("https://secure.eventhost.example/eventregister/ext/mobile/attendee.ashx?e=1287&device=android")
    Call<LoginResponse> login(@Query("login") String login, @Field("pwd") String pwd, @Query("token") String token);

    @POST("https://secure.eventhost.example/eventregister/ext/mobile/attendee.ashx?e=1287")
    Call<LoginResponse> verifyAttendee(@Query("code") String code, @Query("phone") String phone);

    /**
     * rating is an Integer, so a null leaves the eval parameter out; every argument, the free-text
     * comment included, is URL-encoded into the query rather than sent in a body.
     */
    @POST("https://secure.eventhost.example/eventregister/ext/mobile/eval.aspx?e=1287")
    Call<Void> submitEvaluation(@Query("type") String type, @Query("id") String id, @Query("eval") Integer rating, @Query("comments") String comment, @Query("mobilehash") String sign, @Query("deviceID") String devID);

    @POST("https://secure.eventhost.example/eventregister/ext/mobile/eval.aspx?e=1287&type=question&device=android")
    Call<Void> submitQuestion(@Query("intervention") String id, @Query("question") String question, @Query("deviceID") String devID);

    /**
     * Each map entry becomes its own query parameter, and Retrofit throws when the call is built
     * if the map, a key or a value is null. postCallbackFields below has the same signature and
     * URL, so both send identical requests.
     */
    @POST("https://secure.eventhost.example/eventregister/ext/mobile/callback.aspx?e=1287&device=android")
    Call<Void> postCallbackData(@QueryMap Map<String, String> data, @Query("mobilehash") String sign, @Query("deviceID") String devID);

    /**
     * The body is read as Object, so Gson yields whatever JSON shape arrives (maps, lists, strings
     * or numbers) instead of a fixed model.
     */
    @POST("https://secure.eventhost.example/eventregister/ext/mobile/callback.aspx?e=1287&device=android")
    Call<Object> postCallbackPage(@Query("deviceID") String devID, @Query("page") String url);

    @POST("https://secure.eventhost.example/eventregister/ext/mobile/callback.aspx?e=1287&device=android")
    Call<Void> postCallbackFields(@QueryMap Map<String, String> data, @Query("mobilehash") String sign, @Query("deviceID") String devID);

    /**
     * note is added beside the map's entries; if the map also holds a "note" key, both are sent.
     */
    @POST("https://secure.eventhost.example/eventregister/ext/mobile/callback.aspx?e=1287&device=android")
    Call<Void> postCallbackNote(@QueryMap Map<String, String> data, @Query("note") String note, @Query("mobilehash") String sign, @Query("deviceID") String deviceId);

    @Multipart
    @POST("https://secure.eventhost.example/eventregister/ext/mobile/selfie.aspx?e=1287&device=android")
    Call<Void> uploadSelfie(
            @Part MultipartBody.Part file,
            @Query("mobilehash") String sign,
            @Query("deviceID") String devID
    );

    final class ServiceFactory {
        static final ServiceFactory INSTANCE = new ServiceFactory();

        private ServiceFactory() {}

        /** The url with the scheme, host and port of the setting k4e.api.host when it is set, which points the event's servers at another one. */
        public static String hostUrl(String url) {
            // Read again on every request through the interceptor in createApi, so setting or
            // clearing the property redirects later calls without rebuilding the client.
            String apiHost = System.getProperty("k4e.api.host");
            if (apiHost == null || apiHost.isEmpty()) {
                return url;
            }
            HttpUrl target = HttpUrl.get(apiHost);
            return HttpUrl.get(url).newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build().toString();
        }

        @NotNull
        public final K4EApi createApi() {
            Retrofit.Builder builder = new Retrofit.Builder();
            // Retrofit will not build without a base URL, but because every endpoint is absolute,
            // this value does not choose the target.
            builder.baseUrl("https://secure.eventhost.example");

            OkHttpClient.Builder okHttp = new OkHttpClient.Builder();
            HttpLoggingInterceptor logger = new HttpLoggingInterceptor();
            // Requests carry passwords and session hashes in their URLs and bodies, so nothing is logged
            logger.setLevel(HttpLoggingInterceptor.Level.NONE);
            // Application interceptors run in the order they are added, so this logger sees each
            // request before the host rewrite below.
            okHttp.addInterceptor(logger);
            TimeUnit timeout = TimeUnit.SECONDS;
            // Connecting, writing the request and reading the response may each take up to three
            // minutes before OkHttp fails the call with a timeout.
            long timeoutValue = 180;
            okHttp.connectTimeout(timeoutValue, timeout);
            okHttp.writeTimeout(timeoutValue, timeout);
            okHttp.readTimeout(timeoutValue, timeout);
            // Rewrites each outgoing request's URL through hostUrl, so the override reaches every
            // endpoint from this one place.
            okHttp.addInterceptor(chain -> chain.proceed(chain.request().newBuilder().url(hostUrl(chain.request().url().toString())).build()));
            builder.client(okHttp.build());

            GsonBuilder gson = new GsonBuilder();
            // These are the modifiers Gson skips by default, so static and transient fields are
            // neither read nor written, and every other field, final ones included, is set from
            // the JSON by reflection.
            gson.excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT);
            builder.addConverterFactory(GsonConverterFactory.create(gson.create()));
            Retrofit retrofit = builder.build();

            // Each call to createApi builds a new OkHttpClient, Gson and Retrofit, so each
            // returned API has its own connection pool and dispatcher; the proxy implements every
            // interface method from its annotations.
            Object serviceCalls = retrofit.create(K4EApi.class);
            Intrinsics.checkNotNullExpressionValue(serviceCalls, "Retrofit.Builder()\n     …reate(K4EApi::class.java)");
            return (K4EApi) serviceCalls;
        }
    }
    final class K4EApiDefaults {
        // Kotlin default-arguments bridge: a set mask bit replaces longitude or latitude with "0"
        public static Call<Void> installDevice(K4EApi k4eApi, String sign, String lng, String lat, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: installDevice");
            } else {
                // Bit 1 would stand for sign and is never tested, so sign always passes through.
                // For example, mask 6 sends sign with "0" for both coordinates, and mask 0 sends
                // all three values as given.
                return k4eApi.installDevice(sign, (mask & 2) != 0 ? "0" : lng, (mask & 4) != 0 ? "0" : lat);
            }
        }
    }
}
