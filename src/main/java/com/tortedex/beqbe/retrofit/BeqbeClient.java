/*
 * Retrofit interface in which each REST call is a Call that the caller must execute. Most replies
 * come back as a raw JsonElement for the caller to take apart, and only a few bind directly to
 * model types. Most calls also send a group query, and Retrofit leaves out query and header values
 * that are null. Overloads with and without a token serve the same paths.
 */
package com.tortedex.beqbe.retrofit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tortedex.beqbe.model.Categories;
import com.tortedex.beqbe.model.Link;
import com.tortedex.beqbe.model.User;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The REST server's API. The auth token travels in the "token" header and is left out when null,
 * so the same calls serve logged-out users.
 */
public interface BeqbeClient {

    /* Cubes */

    @GET("cubes/{id}")
    Call<JsonElement> getQubeByIdJson(@Path("id") int id, @Header("token") String authToken, @Query("group") String group);

    /**
     * Same path as the overload below; this one adds the token header, so with a null token both
     * send the same request.
     */
    @GET("cubes/slug/{slug}")
    Call<JsonElement> getQubeBySlugJson(@Path("slug") String slug, @Header("token") String authToken, @Query("group") String group);

    /**
     * Token-free form of the slug lookup.
     */
    @GET("cubes/slug/{slug}")
    Call<JsonElement> getQubeBySlugJson(@Path("slug") String slug, @Query("group") String group);

    /**
     * Sends a JSON body by PUT to cubes/{id}; the reply body is discarded and only the status
     * counts.
     */
    @PUT("cubes/{id}")
    Call<Void> updateCube(@Path("id") int cubeId, @Body JsonObject body, @Header("token") String authToken);

    /**
     * Sends the same PUT cubes/{id} request as updateCube, with its arguments in another order.
     */
    @PUT("cubes/{id}")
    Call<Void> updateProfileCube(@Path("id") int profileId, @Header("token") String authToken, @Body JsonObject body);

    /**
     * Posts a comment as a JSON body on the cube named in the path.
     */
    @POST("cubes/{id}/comments")
    Call<Void> sendComment(@Path("id") int cubeId, @Body JsonObject body, @Header("token") String authToken);

    /**
     * Creates a share and returns the server's JSON unparsed.
     */
    @POST("shares")
    Call<JsonElement> sendShare(@Header("token") String authToken, @Body JsonObject body);

    /* Grid, categories, agenda, search, menu */

    @GET("categories")
    Call<Categories> getCategories(@Query("group") String group);

    /**
     * With a null token this sends exactly what getGridCubesWithoutAuth sends.
     */
    @GET("grid")
    Call<JsonElement> getGridCubes(@Header("token") String authToken, @Query("group") String group, @Query("lang") String lang);

    @GET("grid")
    Call<JsonElement> getGridCubesWithoutAuth(@Query("group") String group, @Query("lang") String lang);

    /**
     * page is an int, so unlike group and lang it can never be null and always appears in the
     * query.
     */
    @GET("categories/{id}/grid")
    Call<JsonElement> getGridCubesByCategory(@Path("id") int catId, @Header("token") String authToken, @Query("group") String group, @Query("lang") String lang, @Query("page") int page);

    @GET("categories/{id}/grid")
    Call<JsonElement> getGridCubesByCategoryWithoutAuth(@Path("id") int catId, @Query("group") String group, @Query("lang") String lang, @Query("page") int page);

    /**
     * Agenda for one year, capped at limit entries.
     */
    @GET("agenda")
    Call<JsonElement> getAgenda(@Header("token") String authToken, @Query("group") String group, @Query("limit") int limit, @Query("year") int year);

    /**
     * Agenda starting at the from string, which is passed through unchanged.
     */
    @GET("agenda")
    Call<JsonElement> getAgendaFrom(@Header("token") String authToken, @Query("group") String group, @Query("from") String from, @Query("limit") int limit);

    /**
     * The parameter order differs from most calls; Retrofit maps each argument by its annotation,
     * not by its position.
     */
    @GET("search")
    Call<JsonElement> doSearch(@Query("page") int page, @Query("q") String text, @Header("token") String authToken, @Query("group") String group);

    /**
     * Token-free search overload on the same path.
     */
    @GET("search")
    Call<JsonElement> doSearch(@Query("page") int page, @Query("q") String text, @Query("group") String group);

    /**
     * The only call with no token, group or query: it fetches the menu JSON as it is.
     */
    @GET("menu")
    Call<JsonElement> getWebpageHeadings();

    /* Profile, user, account */

    @GET("users/{id}/profile")
    Call<JsonElement> getProfileJson(@Path("id") int userId, @Header("token") String authToken, @Query("group") String group);

    /**
     * Profile lookup by slug instead of by user id.
     */
    @GET("profiles/slug/{slug}")
    Call<JsonElement> getProfileBySlugJson(@Path("slug") String slug, @Header("token") String authToken, @Query("group") String group);

    /**
     * Business data of the user the token belongs to.
     */
    @GET("users/me/business")
    Call<JsonElement> getBussines(@Header("token") String authToken, @Query("group") String group);

    /**
     * Binds the reply straight to User through Gson.
     */
    @PUT("users/me")
    Call<User> updateProfileUser(@Header("token") String authToken, @Body JsonObject body);

    /**
     * Updates profile_info members from a JSON body; the reply body is discarded.
     */
    @PUT("users/me/profile_info")
    Call<Void> updateProfileInfo(@Header("token") String authToken, @Query("group") String group, @Body JsonObject body);

    /**
     * The Link object itself is serialized as the body, so its id and url become the JSON members.
     */
    @POST("users/me/links")
    Call<JsonElement> updateProfileLink(@Header("token") String authToken, @Body Link link);

    /**
     * Deletes the link whose id is in the path.
     */
    @DELETE("users/me/links/{id}")
    Call<Void> deleteProfLink(@Path("id") int linkId, @Header("token") String authToken);

    /**
     * Creates an asset from a JSON body and returns the reply JSON.
     */
    @POST("assets")
    Call<JsonElement> createAsset(@Body JsonObject body, @Header("token") String authToken);

    /* Auth, session, push */

    @FormUrlEncoded
    @POST("users/login")
    Call<User> loginUser(@Field("email") String email, @Field("password") String password, @Field("group") String group);

    /**
     * Posts a User as the JSON body; by default Gson leaves out its null fields.
     */
    @POST("users/login/facebook")
    Call<JsonElement> loginUserFB(@Body User user);

    /**
     * Registration takes a hand-built JSON body and returns the raw reply.
     */
    @POST("users")
    Call<JsonElement> registerUser(@Body JsonObject body);

    /**
     * Password recovery; only the status of the reply counts.
     */
    @POST("users/password")
    Call<Void> recoverPassword(@Body JsonObject body);

    /**
     * Ends the server session tied to the token.
     */
    @DELETE("users/session")
    Call<Void> closeSession(@Header("token") String authToken);

    /**
     * Registers a push token carried in the JSON body.
     */
    @POST("users/me/fcm_tokens")
    Call<JsonElement> sendFCMToken(@Header("token") String authToken, @Query("group") String group, @Body JsonObject body);

    @HTTP(method = "DELETE", path = "users/me/fcm_tokens", hasBody = true)
    Call<Void> deleteFCMToken(@Body JsonObject body, @Header("token") String authToken);

    /* Social graph and contacts */

    @POST("users/{id}/follow")
    Call<Void> followUser(@Path("id") int id, @Header("token") String authToken);

    /**
     * Same path as followUser; only the HTTP verb tells following from unfollowing.
     */
    @DELETE("users/{id}/follow")
    Call<Void> unFollowUser(@Path("id") int id, @Header("token") String authToken);

    /**
     * Paged lists keyed by profile id.
     */
    @GET("profiles/{id}/followers")
    Call<JsonElement> getFollowers(@Path("id") int profileId, @Header("token") String authToken, @Query("page") int page, @Query("group") String group);

    @GET("profiles/{id}/followed")
    Call<JsonElement> getFollowed(@Path("id") int profileId, @Header("token") String authToken, @Query("page") int page, @Query("group") String group);

    /**
     * per_page takes the elements argument and sets the page size.
     */
    @GET("users/me/contacts")
    Call<JsonElement> getBeqbeContacts(@Header("token") String authToken, @Query("page") int page, @Query("per_page") int elements, @Query("group") String group);

    /**
     * All addresses travel as one query string, joined by the caller.
     */
    @GET("users/me/check_emails")
    Call<JsonElement> checkFriends(@Header("token") String authToken, @Query("emails") String emails);

    /**
     * Form-encoded, so emails is sent as a single form field.
     */
    @FormUrlEncoded
    @POST("users/me/invites")
    Call<Void> inviteFriends(@Header("token") String authToken, @Field("emails") String emails);

    /* Library, creations, boxes */

    @POST("library_records")
    Call<JsonElement> addToLibrary(@Header("token") String authToken, @Body JsonObject body);

    /**
     * Removes the library record whose id is in the path.
     */
    @DELETE("library_records/{id}")
    Call<Void> deleteFromLibrary(@Path("id") int cubeId, @Header("token") String authToken);

    /**
     * Creations of a user, returned as raw JSON.
     */
    @GET("users/{id}/creations")
    Call<JsonElement> getCreationsJson(@Path("id") int id, @Header("token") String authToken, @Query("group") String group);

    /**
     * Creations inside one box.
     */
    @GET("boxes/{id}/creations")
    Call<JsonElement> getCreationsFromBox(@Path("id") int boxId, @Header("token") String authToken, @Query("group") String group);

    /**
     * Boxes of a user, returned as raw JSON.
     */
    @GET("users/{id}/boxes")
    Call<JsonElement> getBoxesJson(@Path("id") int id, @Header("token") String authToken, @Query("group") String group);

    /* Alerts, conversations, messages */

    @GET("alerts")
    Call<JsonElement> getAlerts(@Header("token") String authToken, @Query("page") int page, @Query("per_page") int elements, @Query("group") String group);

    /**
     * Paged conversations with a page size set by per_page.
     */
    @GET("conversations")
    Call<JsonElement> getConversations(@Header("token") String authToken, @Query("page") int page, @Query("per_page") int elements, @Query("group") String group);

    /**
     * Messages of one conversation.
     */
    @GET("conversations/{id}/messages")
    Call<JsonElement> getMessages(@Path("id") int convId, @Header("token") String authToken, @Query("group") String group);

    /**
     * Two overloads on the same path; the second one adds user_id to the query.
     */
    @PUT("messages/{id}/read")
    Call<JsonElement> markMessageAsRead(@Path("id") int msgId, @Header("token") String authToken, @Query("group") String group);

    @PUT("messages/{id}/read")
    Call<JsonElement> markMessageAsRead(@Path("id") int msgId, @Header("token") String authToken, @Query("user_id") int userId, @Query("group") String group);

    /**
     * Creates a message from a JSON body; the reply body is discarded.
     */
    @POST("messages")
    Call<Void> createMessage(@Header("token") String authToken, @Body JsonObject body);

    /* Webinars */

    @GET("ingredients/{id}/webinar")
    Call<JsonElement> getGoToWebinarUrl(@Path("id") String ingredientId, @Header("token") String authToken);
}
