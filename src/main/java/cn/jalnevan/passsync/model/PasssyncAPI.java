/*
 * Retrofit interface for the cloud calls; each method returns an unstarted Call that the caller
 * runs. Relative paths such as meta and upload resolve against the base URL, while the leading
 * slash on /oauth2/token makes it resolve from the host root.
 */
package cn.jalnevan.passsync.model;

import app.model.AccessTokenResponse;
import app.model.AnnounceResponse;
import app.model.ProfileResponse;
import app.model.ValidateResponse;

import cn.jalnevan.passsync.model.calls.Meta;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * The cloud's HTTP API. authorization is "Bearer " plus the access token; the token calls go to
 * the OAuth token endpoint beside /oauth2/authorize on the same host.
 */
public interface PasssyncAPI {

    @GET("meta")
    Call<Meta> getMeta(@Header("Authorization") String authorization);

    @GET("download")
    Call<ResponseBody> download(@Header("Authorization") String authorization);

    /**
     * The database travels as one multipart part, and its meta goes in query parameters named like
     * Meta's fields.
     */
    @Multipart
    @POST("upload")
    Call<ResponseBody> upload(@Header("Authorization") String authorization,
                              @Query("db_version") int dbVersion,
                              @Query("db_token") String dbToken,
                              @Query("lastUpdate") long lastUpdate,
                              @Part MultipartBody.Part passwords);

    /**
     * The token calls carry no Authorization header; the caller passes the grant type, and the
     * form field names are the OAuth ones.
     */
    @FormUrlEncoded
    @POST("/oauth2/token")
    Call<AccessTokenResponse> getAccessTokenByAuthorizationCode(@Field("redirect_uri") String redirectUri,
                                                                @Field("code") String code,
                                                                @Field("scope") String scope,
                                                                @Field("grant_type") String grantType);

    /**
     * Same endpoint as the code exchange, told apart by the grant_type the caller sends with the
     * refresh token.
     */
    @FormUrlEncoded
    @POST("/oauth2/token")
    Call<AccessTokenResponse> getAccessTokenByRefreshToken(@Field("refresh_token") String refreshToken,
                                                           @Field("scope") String scope,
                                                           @Field("grant_type") String grantType);

    /**
     * validate, announce and profile are plain authorized GETs whose JSON bodies map onto the
     * app.model response types.
     */
    @GET("validate")
    Call<ValidateResponse> validateUser(@Header("Authorization") String authorization);

    @GET("announce")
    Call<AnnounceResponse> getAnnounce(@Header("Authorization") String authorization);

    @GET("profile")
    Call<ProfileResponse> getProfile(@Header("Authorization") String authorization);
}
