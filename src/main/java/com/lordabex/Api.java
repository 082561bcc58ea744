package com.lordabex;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.lordabex.models.Beacon;
import com.lordabex.models.CreateBeaconResponse;
import com.lordabex.models.CreateCompanyResponse;
import com.lordabex.models.CreateUserResponse;
import com.lordabex.models.StatusNoFingerprint;
import com.lordabex.models.StatusNoFingerprintResponse;
import com.lordabex.models.Token;
import com.lordabex.models.User;
import com.lordabex.models.UserListResponse;
import com.lordabex.preferencehelper.PreferenceHelper;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The client of the time-clock server. Each call is sent in the background and answers on the
 * main thread: a 2xx goes to onResponse, anything else to onFailure as an ApiException. Calls
 * carry the stored access token ("accessToken") as a bearer token, except the token grants and
 * the password reset, which need none, and companyCreate, which carries the temporary token it is
 * given.
 */
public class Api {

    interface Service {
        @FormUrlEncoded
        @POST("oauth/token")
        Call<Token> passwordGrant(@Field("grant_type") String grantType, @Field("email") String email,
                                  @Field("password") String password, @Field("scope") String scope);

        @FormUrlEncoded
        @POST("oauth/token")
        Call<Token> clientGrant(@Field("grant_type") String grantType, @Field("client_id") String clientId,
                                @Field("client_secret") String secret, @Field("scope") String scope);

        @POST("companies")
        Call<CreateCompanyResponse> companyCreate(@Header("Authorization") String auth, @Body SendModels.CompanySend body);

        @GET("companies/my")
        Call<CreateCompanyResponse> companyMy(@Header("Authorization") String auth, @Query("include") String include);

        @POST("companies/my/badges")
        Call<CreateCompanyResponse> companyCreateBadges(@Header("Authorization") String auth);

        @GET("ok")
        Call<Object> ok(@Header("Authorization") String auth);

        @GET("users")
        Call<UserListResponse> usersList(@Header("Authorization") String auth);

        @GET("users/me")
        Call<CreateUserResponse> usersMyProfile(@Header("Authorization") String auth, @Query("expand") String expand,
                                                @Query("include") String include);

        @GET("users/{id}")
        Call<CreateUserResponse> usersProfile(@Header("Authorization") String auth, @Path("id") String id,
                                              @Query("expand") String expand, @Query("include") String include);

        @POST("users")
        Call<CreateUserResponse> usersCreate(@Header("Authorization") String auth, @Body SendModels.UserSend body);

        @PUT("users/{id}")
        Call<CreateUserResponse> usersUpdate(@Header("Authorization") String auth, @Path("id") String id,
                                             @Body SendModels.UserSend body);

        @PUT("users/{id}/status")
        Call<StatusNoFingerprintResponse> usersStatus(@Header("Authorization") String auth, @Path("id") String id,
                                                      @Body SendModels.StatusSendNoFingerprint body);

        @POST("beacons")
        Call<CreateBeaconResponse> beaconsCreate(@Header("Authorization") String auth, @Body SendModels.BeaconAdd body);

        @PUT("beacons/{id}")
        Call<CreateBeaconResponse> beaconsUpdate(@Header("Authorization") String auth, @Path("id") String id,
                                                 @Body SendModels.BeaconSend body);

        @DELETE("beacons/{id}")
        Call<Object> beaconsDelete(@Header("Authorization") String auth, @Path("id") String id);

        @GET("api_keys")
        Call<JsonObject> apiKeys(@Header("Authorization") String auth);

        @POST("passwords")
        Call<Object> passwordReset(@Body JsonObject body);
    }

    private final Gson gson = new Gson();
    private final Service service;

    public Api(String baseUrl) {
        // Retrofit only picks the main thread by itself on a device, so it is named here.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .callbackExecutor(mainHandler::post)
                .build();
        service = retrofit.create(Service.class);
    }

    private String bearer() {
        return "Bearer " + PreferenceHelper.get("accessToken", "");
    }

    /**
     * Password grant: the token, the refresh token and the user with its role.
     */
    public void getTokens(String email, String password, String scope, Callback<Token> callback) {
        enqueue(service.passwordGrant("password", email, password, scope), callback);
    }

    /**
     * Client-credentials grant for the app itself: a temporary token that may create a company.
     */
    public void temporaryAuth(String clientId, String secret, String scope, Callback<Token> callback) {
        enqueue(service.clientGrant("client_credentials", clientId, secret, scope), callback);
    }

    /**
     * A null lang leaves the language out (see CompanySend).
     */
    public void companyCreate(String tempAccessToken, String companyName, String userName, String email,
                              String password, String lang, Callback<CreateCompanyResponse> callback) {
        SendModels.CompanySend body = new SendModels.CompanySend(companyName, userName, email, password, lang);
        enqueue(service.companyCreate("Bearer " + tempAccessToken, body), callback);
    }

    /**
     * include is a comma-separated list of groups, roles and beacons; parts not named come back null.
     */
    public void companyMy(String include, Callback<CreateCompanyResponse> callback) {
        enqueue(service.companyMy(bearer(), include), callback);
    }

    /**
     * Makes a new badge salt for the company; every badge printed before stops working.
     */
    public void companyCreateBadges(Callback<CreateCompanyResponse> callback) {
        enqueue(service.companyCreateBadges(bearer()), callback);
    }

    /**
     * Answers when the company and the user may work (a 403 otherwise).
     */
    public void ok(Callback<Object> callback) {
        enqueue(service.ok(bearer()), callback);
    }

    public void usersList(Callback<UserListResponse> callback) {
        enqueue(service.usersList(bearer()), callback);
    }

    /**
     * include names the parts to fill, e.g. "role" or "memberships, memberships.group, phones".
     */
    public void usersMyProfile(String expand, String include, Callback<CreateUserResponse> callback) {
        enqueue(service.usersMyProfile(bearer(), expand, include), callback);
    }

    public void usersProfile(String expand, String id, String include, Callback<CreateUserResponse> callback) {
        enqueue(service.usersProfile(bearer(), id, expand, include), callback);
    }

    public void usersCreate(User user, Callback<CreateUserResponse> callback) {
        enqueue(service.usersCreate(bearer(), new SendModels.UserSend(user, null)), callback);
    }

    /**
     * Memberships and phones are sent as changes: new ones without id, removed ones with _destroy.
     */
    public void usersUpdateProfile(String expand, String id, User user, Callback<CreateUserResponse> callback) {
        enqueue(service.usersUpdate(bearer(), id, new SendModels.UserSend(user, expand)), callback);
    }

    /**
     * userId is the id a badge decrypts to.
     */
    public void usersUpdateStatusNoFingerprint(String userId, StatusNoFingerprint status, String expand,
                                               Callback<StatusNoFingerprintResponse> callback) {
        SendModels.StatusSendNoFingerprint body = new SendModels.StatusSendNoFingerprint(status, expand);
        enqueue(service.usersStatus(bearer(), userId, body), callback);
    }

    /**
     * Only name and uuid are sent; the server fills the rest.
     */
    public void beaconsCreate(Beacon beacon, Callback<CreateBeaconResponse> callback) {
        enqueue(service.beaconsCreate(bearer(), new SendModels.BeaconAdd(beacon)), callback);
    }

    public void beaconsUpdate(String id, Beacon beacon, Callback<CreateBeaconResponse> callback) {
        enqueue(service.beaconsUpdate(bearer(), id, new SendModels.BeaconSend(beacon)), callback);
    }

    public void beaconsDelete(String id, Callback<Object> callback) {
        enqueue(service.beaconsDelete(bearer(), id), callback);
    }

    /**
     * {"keys": {amazon_access_key, amazon_secret_key, amazon_bucket}}.
     */
    public void getApiKeys(Callback<JsonObject> callback) {
        enqueue(service.apiKeys(bearer()), callback);
    }

    /**
     * Asks the server to mail a password reset to this address; an unknown one gets a 404.
     */
    public void passwordReset(String email, Callback<Object> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        enqueue(service.passwordReset(body), callback);
    }

    private <T> void enqueue(Call<T> call, final Callback<T> callback) {
        call.enqueue(new retrofit2.Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.isSuccessful()) {
                    callback.onResponse(response);
                } else {
                    callback.onFailure(errorFromResponse(response));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                callback.onFailure(errorFromFailure(t));
            }
        });
    }

    /**
     * message and first detail of the ApiError body, else the status as text for both.
     */
    ApiException errorFromResponse(Response<?> response) {
        int code = response.code();
        String body = null;
        ResponseBody errorBody = response.errorBody();
        if (errorBody != null) {
            try {
                body = errorBody.string();
            } catch (IOException e) {
                body = null;
            }
        }

        SendModels.ApiError apiError = null;
        if (body != null) {
            try {
                apiError = gson.fromJson(body, SendModels.ApiError.class);
            } catch (JsonParseException e) {
                apiError = null;
            }
        }

        String message = String.valueOf(code);
        if (apiError != null && apiError.message != null) {
            message = apiError.message;
        }
        String detail = message;
        if (apiError != null && apiError.details != null && !apiError.details.isEmpty()
                && apiError.details.get(0) != null) {
            detail = String.valueOf(apiError.details.get(0));
        }
        return new ApiException(code, message, new Exception(detail), body);
    }

    /**
     * No answer (no connection, or a body that could not be read): code 0 and the exception as cause.
     */
    static ApiException errorFromFailure(Throwable t) {
        if (t instanceof ApiException) {
            return (ApiException) t;
        }
        String message = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
        return new ApiException(0, message, t, null);
    }
}
