/*
 * Queues the app's server requests onto an IntentService worker thread and reports their results
 * through local broadcasts. Public static start methods pack an action string and extras into an
 * Intent. onHandleIntent reloads the stored auth token, lazily builds one Retrofit client and
 * dispatches on the action to a private handler that makes blocking calls. Most handlers answer
 * with a LocalBroadcastManager intent whose action is the request's own action, carrying an error
 * flag and any parsed model, and several also write to the shared preferences file and to
 * controller or store singletons. Login chains into profile, category, alert, conversation and
 * contact fetches, and the grid fetch refreshes categories and agenda data before parsing.
 */
package com.tortedex.beqbe.services;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.webkit.MimeTypeMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.controllers.AlertManager;
import com.tortedex.beqbe.controllers.BoxesController;
import com.tortedex.beqbe.controllers.CategoriesController;
import com.tortedex.beqbe.controllers.ConversationsController;
import com.tortedex.beqbe.controllers.CreationsController;
import com.tortedex.beqbe.controllers.CreationsStore;
import com.tortedex.beqbe.controllers.FriendsController;
import com.tortedex.beqbe.controllers.FollowersController;
import com.tortedex.beqbe.controllers.FollowedsController;
import com.tortedex.beqbe.controllers.MessagesFileStore;
import com.tortedex.beqbe.controllers.CubeCache;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.model.Alert;
import com.tortedex.beqbe.model.Alerts;
import com.tortedex.beqbe.model.Asset;
import com.tortedex.beqbe.model.BoxesNew;
import com.tortedex.beqbe.model.Categories;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.model.Conversation;
import com.tortedex.beqbe.model.Conversations;
import com.tortedex.beqbe.model.Creations;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Cubes;
import com.tortedex.beqbe.model.CubesGrid;
import com.tortedex.beqbe.model.EmailsResponse;
import com.tortedex.beqbe.model.Followed;
import com.tortedex.beqbe.model.Followeds;
import com.tortedex.beqbe.model.Follower;
import com.tortedex.beqbe.model.Followers;
import com.tortedex.beqbe.model.Friends;
import com.tortedex.beqbe.model.Grid;
import com.tortedex.beqbe.model.Ingredient;
import com.tortedex.beqbe.model.Link;
import com.tortedex.beqbe.model.Message;
import com.tortedex.beqbe.model.Messages;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.model.User;
import com.tortedex.beqbe.retrofit.BeqbeClient;
import com.tortedex.beqbe.retrofit.FileStackClient;
import com.tortedex.beqbe.retrofit.ClientFactory;
import com.tortedex.beqbe.retrofit.RetrofitBuilder;
import com.tortedex.beqbe.utils.AppConfig;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import okhttp3.Cache;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Holds state only in the auth_token and client fields and the shared preferences. IntentService
 * handles one intent at a time, so requests run in the order they were started, and the client
 * with its disk cache is reused across intents handled by the same instance.
 */
public class MyIntentService extends IntentService {

    /**
     * Each action string is both the request action and the action of the reply broadcast, and it
     * is matched with equals, so receivers must register the exact same string. The package-like
     * prefixes carry no meaning to the code and differ among these constants.
     */
    private static final String ACTION_LOGIN = "com.bpmsocialmedia.services.action.LOGIN";
    private static final String ACTION_LOGIN_FB = "com.tortedex.beqbe.services.action.LOGIN_FB";
    private static final String ACTION_RECOVER_PASSWORD = "com.tortedex.beqbe.services.action.RECOVER_PASSWORD";
    private static final String ACTION_REGISTER = "com.bpmsocialmedia.services.action.REGISTER";
    private static final String ACTION_GET_PROFILE = "com.tortedex.beqbe.services.action.GET_PROFILE";
    private static final String ACTION_GET_BUSINESS = "com.tortedex.beqbe.services.action.GET_BUSINESS";
    private static final String ACTION_GET_BOXES = "com.tortedex.beqbe.services.action.GET_BOXES";
    private static final String ACTION_CLEAR_CACHE = "com.tortedex.beqbe.services.action.CLEAR_CACHE";
    private static final String ACTION_GET_CATEGORIES = "com.tortedex.beqbe.services.action.GET_CATEGORIES";
    private static final String ACTION_GET_GRID = "com.tortedex.beqbe.services.action.GET_GRID";
    private static final String ACTION_GET_CREATIONS = "com.tortedex.beqbe.services.action.GET_CREATIONS";
    private static final String ACTION_GET_CUBE = "com.tortedex.beqbe.services.action.GET_CUBE";
    private static final String ACTION_GET_CUBE_BYSLUG = "com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG";
    private static final String ACTION_GET_CUBE_BYSLUG_NOTOKEN = "com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG_NOTOKEN";
    private static final String ACTION_GET_PROFILE_BYSLUG = "com.tortedex.beqbe.services.action.GET_PROFILE_BYSLUG";
    private static final String ACTION_GET_ALERTS = "com.tortedex.beqbe.services.action.GET_ALERTS";
    private static final String ACTION_UPDATE_PROFILE = "com.tortedex.beqbe.services.action.UPDATE_PROFILE";
    private static final String ACTION_UPDATE_PROFILE_IMAGE = "com.tortedex.beqbe.services.action.UPDATE_PROFILE_IMAGE";
    private static final String ACTION_SEARCH = "com.tortedex.beqbe.services.action.SEARCH";
    private static final String ACTION_GET_FOLLOWERS = "com.tortedex.beqbe.services.action.GET_FOLLOWERS";
    private static final String ACTION_GET_FOLLOWED = "com.tortedex.beqbe.services.action.GET_FOLLOWED";
    private static final String ACTION_FOLLOW_USER = "com.tortedex.beqbe.services.action.FOLLOW_USER";
    private static final String ACTION_UNFOLLOW_USER = "com.tortedex.beqbe.services.action.UNFOLLOW_USER";
    private static final String ACTION_UPDATE_LINKS = "com.tortedex.beqbe.services.action.UPDATE_LINKS";
    private static final String ACTION_SAVE_CUBE = "com.tortedex.beqbe.services.action.SAVE_CUBE";
    private static final String ACTION_UNSAVE_CUBE = "com.tortedex.beqbe.services.action.UNSAVE_CUBE";
    private static final String ACTION_CLOSE_SESSION = "com.tortedex.beqbe.services.action.CLOSE_SESSION";
    private static final String ACTION_SEND_SHARE = "com.tortedex.beqbe.services.action.SEND_SHARE";
    private static final String ACTION_GET_CONVERSATIONS = "com.tortedex.beqbe.services.action.GET_CONVERSATIONS";
    private static final String ACTION_MARK_MSG_AS_READ = "com.tortedex.beqbe.services.action.MARK_MSG_AS_READ";
    private static final String ACTION_MARK_MSGS_AS_READ = "com.tortedex.beqbe.services.action.MARK_MSGS_AS_READ";
    private static final String ACTION_GET_BEQBE_CONTACTS_FROM_PHONE = "com.tortedex.beqbe.services.action.GET_BEQBE_CONTACTS_FROM_PHONE";
    private static final String ACTION_SEND_INVITES = "com.tortedex.beqbe.services.action.SEND_INVITES";
    private static final String ACTION_GET_BEQBE_CONTACTS = "com.tortedex.beqbe.services.action.GET_BEQBE_CONTACTS";
    private static final String ACTION_GET_MESSAGES = "com.tortedex.beqbe.services.action.GET_MESSAGES";
    private static final String ACTION_CREATE_MESSAGE = "com.tortedex.beqbe.services.action.CREATE_MESSAGE";
    private static final String ACTION_UPDATE_FCM_TOKEN = "com.tortedex.beqbe.services.action.UPDATE_FCM_TOKEN";
    private static final String ACTION_GET_AGENDA = "com.tortedex.beqbe.services.action.GET_AGENDA";
    private static final String ACTION_GO_TO_WEBINAR_URL = "com.tortedex.beqbe.services.action.GO_TO_WEBINAR_URL";
    private static final String ACTION_GET_USER_WEBINARS = "com.tortedex.beqbe.services.action.ACTION_GET_USER_WEBINARS";
    private static final String ACTION_GET_WEBPAGE_HEADING = "com.tortedex.beqbe.services.action.ACTION_GET_WEBPAGE_HEADING";
    private static final String ACTION_UPDATE_PROFILE_INFO = "com.tortedex.beqbe.services.action.ACTION_UPDATE_PROFILE_INFO";

    /**
     * Extra keys are plain strings shared between the start methods, onHandleIntent and the
     * receivers of the replies. Some handlers use literal keys such as "page", "conv_id",
     * "msg_id", "user_id", "text" and "emails" instead of these constants.
     */
    private static final String EXTRA_USER_EMAIL = "com.tortedex.beqbe.USER_EMAIL";
    private static final String EXTRA_USER_PASS = "com.tortedex.beqbe.USER_PASS";
    private static final String EXTRA_USER = "com.tortedex.beqbe.USER";
    private static final String EXTRA_PROFILE = "com.tortedex.beqbe.PROFILE";
    private static final String EXTRA_CUBE = "com.tortedex.beqbe.CUBE";
    private static final String EXTRA_CUBE_ID = "com.tortedex.beqbe.CUBE_ID";
    private static final String EXTRA_BOX_ID = "com.tortedex.beqbe.BOX_ID";
    private static final String EXTRA_PROFILE_INFO = "com.tortedex.beqbe.PROFILE_INFO";
    private static final String EXTRA_PROFILE_SLUG = "com.tortedex.beqbe.PROFILE_SLUG";
    private static final String EXTRA_CATID = "com.tortedex.beqbe.CATID";
    private static final String EXTRA_FROM = "com.tortedex.beqbe.FROM";
    private static final String EXTRA_PAGES = "com.tortedex.beqbe.PAGES";
    private static final String EXTRA_CUBE_SLUG = "com.tortedex.beqbe.CUBE_SLUG";
    /**
     * Besides keying the boolean result in the replies, this string is compared against the name
     * of the user returned by login. A server user whose name equals it is read as a
     * confirmation-required answer.
     */
    private static final String EXTRA_ERROR = "com.tortedex.beqbe.ERROR";
    private static final String EXTRA_FROM_CACHE = "com.tortedex.beqbe.FROM_CACHE";
    private static final String EXTRA_STRING_TO_SEARCH = "com.tortedex.beqbe.STRING_TO_SEARCH";
    private static final String EXTRA_FOLLOWEDS_PAGE = "com.tortedex.beqbe.FOLLOWEDS_PAGE";
    private static final String EXTRA_FOLLOWERS_PAGE = "com.tortedex.beqbe.FOLLOWERS_PAGE";
    /**
     * Both link extras carry ArrayList<Link> objects serialized into the intent. Only the exact
     * key matters, not its action-like prefix.
     */
    private static final String EXTRA_USER_LINKS = "com.tortedex.beqbe.services.action.USER_LINKS";
    private static final String EXTRA_USER_LINKS_OLD = "com.tortedex.beqbe.services.action.USER_LINKS_OLD";
    /**
     * Also the preferences key under which sendFcmToken keeps the last token the server accepted.
     * fetchProfile compares the current token against it, and closeSession sends it for deletion.
     */
    private static final String EXTRA_FCM_TOKEN = "com.tortedex.beqbe.FCM_TOKEN";
    /**
     * Used only as the preferences key for the string set of webinar keys saved by
     * fetchUserWebinars.
     */
    private static final String EXTRA_WEBINARS = "com.tortedex.beqbe.WEBINARS";
    /**
     * The menu option strings sent under this key keep their JSON quotes, as fetchMenuOptions
     * produces them.
     */
    private static final String EXTRA_MENU_OPTIONS = "com.tortedex.beqbe.MENU_OPTIONS";

    /**
     * Read as "is creator" by the profile fetch and as "my box" by the box creations fetch, and
     * false when absent.
     */
    private static final String EXTRA_IS_MINE = "com.tortedex.beqbe.IS_MINE";

    /**
     * One private preferences file holds the session: "auth_token", the user id, the profile id,
     * the private group, the default box id, the last FCM token with its "sended_to_server" flag,
     * the "is_google_login" flag and the webinar set.
     */
    private static final String PREFS_NAME = "MyApp_Settings";
    /**
     * Written by fetchProfile only while it is still 0, and by fetchBusinessProfile whenever the
     * server value differs. The follower lists read it to decide whether to merge into the stored
     * lists, and updateProfileImage reads it as the cube id to update.
     */
    private static final String PREF_PROFILE_ID = "com.tortedex.beqbe.PROFILE_ID";
    /**
     * Written by both logins. fetchCreations and fetchBoxes compare the requested id with it to
     * decide whether the result belongs to the signed-in user and should be stored.
     */
    private static final String PREF_USER_ID = "com.tortedex.beqbe.USER_ID";
    /**
     * Written at password login only when the user has a non-empty private group, at the same
     * moment AppConfig.groupEnv is switched in memory.
     */
    private static final String PREF_USER_PRIVATE_GROUP = "com.tortedex.beqbe.USER_PRIVATE_GROUP";
    /**
     * Set to the first box id the first time the signed-in user's own boxes arrive from the
     * network; 0 means no default has been chosen yet.
     */
    private static final String PREF_DEFAULT_BOX_ID = "defaultBoxId";

    /**
     * Reloaded from preferences at the start of each intent and overwritten by login, so calls
     * chained after a login within the same intent use the new token. It is null when no token was
     * ever stored.
     */
    private String auth_token;
    /**
     * Created on the first intent and kept for the life of the service. The file upload is the one
     * step that goes through a separate client.
     */
    private BeqbeClient client;

    /**
     * The name given to the superclass names the worker thread on which onHandleIntent runs.
     */
    public MyIntentService() {
        super("MyIntentService");
    }

    /**
     * A non-empty AppConfig.language wins; otherwise the device locale's language is used. With an
     * empty setting on a Spanish device, for example, the grid is requested with "es". The initial
     * "" is overwritten on both branches.
     */
    private String getLanguageCode() {
        String languageCode = "";
        if(AppConfig.language.isEmpty()) {
            languageCode = Locale.getDefault().getLanguage();
        } else {
            languageCode = AppConfig.language;
        }
        return languageCode;
    }

    /**
     * Starts this service to perform action RECOVER_PASSWORD with the given parameters. If
     * the service is already performing a task this action will be queued.
     */
    public static void startRecoverPassword(Context context, String email) {
        // Like the other start methods below, builds an explicit intent for this class and queues
        // it. The call returns at once, and the outcome arrives later as a broadcast with the same
        // action.
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_RECOVER_PASSWORD);
        intent.putExtra(EXTRA_USER_EMAIL, email);
        context.startService(intent);
    }

    /**
     * The profile id travels under the cube id key. Passing isCreator true makes the handler
     * record the profile id, sync the FCM token and cache the profile.
     */
    public static void startGetProfile(Context context, int id, boolean isCreator) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_PROFILE);
        intent.putExtra(EXTRA_CUBE_ID, id);
        intent.putExtra(EXTRA_IS_MINE, isCreator);
        context.startService(intent);
    }

    /**
     * The page goes under its own key, and the handler reads 1 when it is missing. Page 0 has a
     * special meaning in the handler's merge step, which puts new entries in front.
     */
    public static void startGetFollowers(Context context, int id, int page) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_FOLLOWERS);
        intent.putExtra(EXTRA_CUBE_ID, id);
        intent.putExtra(EXTRA_FOLLOWERS_PAGE, page);
        context.startService(intent);
    }

    /**
     * Same layout as the followers request, with the followed page key.
     */
    public static void startGetFollowed(Context context, int id, int page) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_FOLLOWED);
        intent.putExtra(EXTRA_CUBE_ID, id);
        intent.putExtra(EXTRA_FOLLOWEDS_PAGE, page);
        context.startService(intent);
    }

    /**
     * Both creation starters share one action. The handler takes this cube id path whenever the id
     * is non-zero.
     */
    public static void startGetCreationsForCube(Context context, int id) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra(EXTRA_CUBE_ID, id);
        intent.setAction(ACTION_GET_CREATIONS);
        context.startService(intent);
    }

    /**
     * Leaves the cube id unset, so the handler reads it as 0 and takes the box path. A box id of 0
     * here makes the handler reply with an error without making any request.
     */
    public static void startGetCreationsFromBox(Context context, int id, boolean myBox) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra(EXTRA_BOX_ID, id);
        intent.putExtra(EXTRA_IS_MINE, myBox);
        intent.setAction(ACTION_GET_CREATIONS);
        context.startService(intent);
    }

    /**
     * The user is read back with getSerializableExtra and cast to User, so it must travel as a
     * Serializable.
     */
    public static void startRegister(Context context, User user) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_REGISTER);
        intent.putExtra(EXTRA_USER, user);
        context.startService(intent);
    }

    /**
     * The handler passes these to login with the password first and the email second, the reverse
     * of this method's order.
     */
    public static void startLogin(Context context, String email, String password) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_LOGIN);
        intent.putExtra(EXTRA_USER_EMAIL, email);
        intent.putExtra(EXTRA_USER_PASS, password);
        context.startService(intent);
    }

    /**
     * The whole User is passed unchanged as the body of the Facebook login call.
     */
    public static void startLoginFacebook(Context context, User user) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_LOGIN_FB);
        intent.putExtra(EXTRA_USER, user);
        context.startService(intent);
    }

    /**
     * Starts this service to perform action GET_GRID with the given parameters. If
     * the service is already performing a task this action will be queued.
     */
    public static void startGetGrid(Context context, int catID, int pages) {
        // The pages count is sent only for a non-zero category. When the extra is missing the
        // handler uses -1.
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_GRID);
        intent.putExtra(EXTRA_CATID, catID);
        intent.putExtra(EXTRA_PAGES, pages);
        context.startService(intent);
    }
    /**
     * A non-null from switches the agenda part of the grid fetch from three calls to a single call
     * starting at that value, with a limit of 100.
     */
    public static void startGetGridFrom(Context context, int catID, int pages, String from) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_GRID);
        intent.putExtra(EXTRA_CATID, catID);
        intent.putExtra(EXTRA_PAGES, pages);
        intent.putExtra(EXTRA_FROM, from);
        context.startService(intent);
    }

    /**
     * The handler removes every slash from the slug before the request and replies with just the
     * creator user id.
     */
    public static void startGetProfileBySlug(Context context, String slug) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_PROFILE_BYSLUG);
        intent.putExtra(EXTRA_PROFILE_SLUG, slug);
        context.startService(intent);
    }

    /**
     * The handler removes only one leading slash, so "/a/b" is requested as "a/b".
     */
    public static void startGetCubeBySlug(Context context, String slug) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_CUBE_BYSLUG);
        intent.putExtra(EXTRA_CUBE_SLUG, slug);
        context.startService(intent);
    }

    /**
     * The handler removes every slash, so "/a/b" is requested as "ab", and the request is made
     * without the auth token.
     */
    public static void startGetCubeBySlugNoToken(Context context, String slug) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_CUBE_BYSLUG_NOTOKEN);
        intent.putExtra(EXTRA_CUBE_SLUG, slug);
        context.startService(intent);
    }

    /**
     * fetchCube builds the reply for this action and merges ingredients with a cached copy of the
     * same cube.
     */
    public static void startGetCube(Context context, int id) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_CUBE);
        intent.putExtra(EXTRA_CUBE_ID, id);
        context.startService(intent);
    }

    /**
     * The handler treats page 0 as a bulk request of 1000 alerts and any other page as a request
     * for 20; a missing page reads as 1.
     */
    public static void startGetAlerts(Context context, int page) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra("page", page);
        intent.setAction(ACTION_GET_ALERTS);
        context.startService(intent);
    }

    /**
     * Same page rules as alerts: page 0 asks for 1000 conversations, any other page for 20.
     */
    public static void startGetConversations(Context context, int page) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra("page", page);
        intent.setAction(ACTION_GET_CONVERSATIONS);
        context.startService(intent);
    }

    /**
     * Takes no extras. The handler always broadcasts, with the ordered menu categories on success.
     */
    public static void startGetCategories(Context context) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_CATEGORIES);
        context.startService(intent);
    }

    /**
     * The reply carries no data; the webinar keys are stored in the preferences file for receivers
     * to read.
     */
    public static void startGetUserWebinars(Context context) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_USER_WEBINARS);
        context.startService(intent);
    }

    /**
     * Handled by fetchMenuOptions, which replies with the menu names taken from the web page
     * headings.
     */
    public static void startGetWebpageHeadings(Context context) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_WEBPAGE_HEADING);
        context.startService(intent);
    }

    /**
     * The id goes under the cube id key. Boxes are stored locally only when it equals the stored
     * user id.
     */
    public static void startGetBoxes(Context context, int profileID) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_BOXES);
        intent.putExtra(EXTRA_CUBE_ID, profileID);
        context.startService(intent);
    }

    /**
     * The Profile is sent in two requests, user fields first and then cube name and description,
     * with one reply at the end.
     */
    public static void startUpdateProfile(Context context, Profile profile) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_UPDATE_PROFILE);
        intent.putExtra(EXTRA_PROFILE, profile);
        context.startService(intent);
    }

    /**
     * The asset's filePath must name a local file. The handler uploads it, registers it and sets
     * it as the profile thumbnail.
     */
    public static void startUpdateProfileImage(Context context, Asset asset) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_UPDATE_PROFILE_IMAGE);
        intent.putExtra("asset", asset);
        context.startService(intent);
    }

    /**
     * The map is serialized into the intent, and each entry becomes a string property of
     * profile_info.
     */
    public static void startUpdateProfileInfo(Context context, HashMap<String, String> info) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_UPDATE_PROFILE_INFO);
        intent.putExtra(EXTRA_PROFILE_INFO, info);
        context.startService(intent);
    }

    /**
     * Without a stored token the handler uses the unauthenticated search call.
     */
    public static void startSearch(Context context, String toSearch, int page) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_SEARCH);
        intent.putExtra(EXTRA_STRING_TO_SEARCH, toSearch);
        intent.putExtra("page", page);
        context.startService(intent);
    }

    /**
     * Success is reported only for a 201 answer.
     */
    public static void startFollowUser(Context context, int id) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_FOLLOW_USER);
        intent.putExtra(EXTRA_CUBE_ID, id);
        context.startService(intent);
    }

    /**
     * Success is reported only for a 204 answer.
     */
    public static void startUnfollowUser(Context context, int id) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_UNFOLLOW_USER);
        intent.putExtra(EXTRA_CUBE_ID, id);
        context.startService(intent);
    }

    public static void startUnsaveCube(Context context, int id) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_UNSAVE_CUBE);
        intent.putExtra(EXTRA_CUBE_ID, id);
        context.startService(intent);
    }

    /**
     * No "saved" extra is put here, so intents from this method always reach saveCubeToLibrary.
     */
    public static void startSaveCube(Context context, int id) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_SAVE_CUBE);
        intent.putExtra(EXTRA_CUBE_ID, id);
        context.startService(intent);
    }

    /**
     * The handler drops an empty token without a request or a reply.
     */
    public static void startUpdateFcmToken(Context context, String token) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_UPDATE_FCM_TOKEN);
        intent.putExtra(EXTRA_FCM_TOKEN, token);
        context.startService(intent);
    }

    /**
     * After the session call, the handler also signs out of Google when the Google login flag is
     * set.
     */
    public static void startCloseSession(Context context) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_CLOSE_SESSION);
        context.startService(intent);
    }

    /**
     * The handler ignores conversation ids that are not positive and sends no reply for them.
     */
    public static void startGetMessages(Context context, int convId) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra("conv_id", convId);
        intent.setAction(ACTION_GET_MESSAGES);
        context.startService(intent);
    }

    /**
     * Only the cache directory is emptied, which includes the client's HTTP cache. No reply is
     * sent.
     */
    public static void startClearCache(Context context) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_CLEAR_CACHE);
        context.startService(intent);
    }

    /**
     * Without a user id the handler calls the plain mark-as-read endpoint. A message id of 0 or
     * less does nothing.
     */
    public static void startMarkMessageAsRead(Context context, int msgId) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra("msg_id", msgId);
        intent.setAction(ACTION_MARK_MSG_AS_READ);
        context.startService(intent);
    }

    /**
     * Both ids must be positive for the per-user endpoint; with a user id of 0 the handler falls
     * back to the plain call.
     */
    public static void startMarkMessageAsReadForUser(Context context, int msgId, int userId) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("user_id", userId);
        intent.setAction(ACTION_MARK_MSG_AS_READ);
        context.startService(intent);
    }

    /**
     * The handler drops the request without a reply if the user id is 0 or the text is empty.
     */
    public static void startCreateUserMessage(Context context, int userId, String text) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("text", text);
        intent.setAction(ACTION_CREATE_MESSAGE);
        context.startService(intent);
    }

    /**
     * In the handler a conv_id extra takes precedence over any user_id, so this sends a
     * conversation message even if both keys are present.
     */
    public static void startCreateConversationMessage(Context context, int convId, String text) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra("conv_id", convId);
        intent.putExtra("text", text);
        intent.setAction(ACTION_CREATE_MESSAGE);
        context.startService(intent);
    }

    public static void startGetBeqbeContacts(Context context, int page) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra("page", page);
        intent.setAction(ACTION_GET_BEQBE_CONTACTS);
        context.startService(intent);
    }

    /**
     * The handler skips null and malformed addresses before joining the rest into one
     * comma-separated query.
     */
    public static void startGetBeqbeContactsFromPhone(Context context, ArrayList<String> emails) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra("emails", emails);
        intent.setAction(ACTION_GET_BEQBE_CONTACTS_FROM_PHONE);
        context.startService(intent);
    }

    /**
     * Uses the same filtering as the contact check. The reply reports only success or failure.
     */
    public static void startSendInvites(Context context, ArrayList<String> emailsToInvite) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.putExtra("emails", emailsToInvite);
        intent.setAction(ACTION_SEND_INVITES);
        context.startService(intent);
    }

    /**
     * The handler deletes every old link before sending any new one, and neither step sends a
     * reply.
     */
    public static void startUpdateLinks(Context context, ArrayList<Link> oldLinks, ArrayList<Link> newLinks) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_UPDATE_LINKS);
        intent.putExtra(EXTRA_USER_LINKS_OLD, oldLinks);
        intent.putExtra(EXTRA_USER_LINKS, newLinks);
        context.startService(intent);
    }

    /**
     * A null from gives the three combined agenda calls; a value gives one call with a limit of
     * 100.
     */
    public static void startGetAgenda(Context context, String from) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_AGENDA);
        intent.putExtra(EXTRA_FROM, from);
        context.startService(intent);
    }

    /**
     * On success the reply carries the join url under "GoToWebinarUrl".
     */
    public static void startGoToWebinarUrl(Context context, String ingredientId) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GO_TO_WEBINAR_URL);
        intent.putExtra("IngredientId", ingredientId);
        context.startService(intent);
    }

    /**
     * Runs on the worker thread, one intent at a time. An unknown action is ignored, and a null
     * intent only makes sure the client exists.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // 10 * 1024 * 1024 gives a 10485760-byte HTTP cache in the cache directory, the same
        // directory that the clear-cache action and closeSession empty.
        if (client == null) {
            client = RetrofitBuilder.createService(BeqbeClient.class, new Cache(getCacheDir(), 10 * 1024 * 1024));
        }

        if (intent != null) {

            SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Read on every intent, so a token written by an earlier login or removed elsewhere is
            // picked up. Handlers whose calls take no token still work when it is null.
            auth_token = sharedPref.getString("auth_token", null);

            final String action = intent.getAction();
            if (ACTION_REGISTER.equals(action)) {
                final User user = (User) intent.getSerializableExtra(EXTRA_USER);
                register(user);
            } else if (ACTION_LOGIN.equals(action)) {
                final String password = intent.getStringExtra(EXTRA_USER_PASS);
                final String email = intent.getStringExtra(EXTRA_USER_EMAIL);
                login(password, email, true);
            } else if (ACTION_LOGIN_FB.equals(action)) {
                final User user = (User) intent.getSerializableExtra(EXTRA_USER);
                loginWithFacebook(user);
            } else if (ACTION_GET_PROFILE.equals(action)) {
                int profileId = intent.getIntExtra(EXTRA_CUBE_ID, 0);
                boolean isCreator = intent.getBooleanExtra(EXTRA_IS_MINE, false);
                fetchProfile(profileId, isCreator, true);
            } else if (ACTION_GET_CREATIONS.equals(action)) {
                int id = intent.getIntExtra(EXTRA_CUBE_ID, 0);
                int boxId = intent.getIntExtra(EXTRA_BOX_ID, 0);
                boolean myBox = intent.getBooleanExtra(EXTRA_IS_MINE, false);

                // With neither a cube id nor a box id there is nothing to fetch, so an error reply
                // is sent under the same action and no request is made.
                if (id == 0 && boxId == 0) {
                    Intent i = new Intent(action);
                    i.putExtra(EXTRA_ERROR, true);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                } else {
                    // A non-zero cube id wins over a box id when both are present.
                    if (id != 0) {
                        fetchCreations(id);
                    } else {
                        fetchCreationsFromBox(boxId, myBox);
                    }
                }
            } else if (ACTION_GET_BUSINESS.equals(action)) {
                fetchBusinessProfile();
            } else if (ACTION_GET_BOXES.equals(action)) {
                int profileID = intent.getIntExtra(EXTRA_CUBE_ID, 0);
                fetchBoxes( profileID);
            } else if (ACTION_GET_FOLLOWERS.equals(action)) {
                int id = intent.getIntExtra(EXTRA_CUBE_ID, 0);
                int page = intent.getIntExtra(EXTRA_FOLLOWERS_PAGE, 1);
                fetchFollowers(id, page);
            } else if (ACTION_GET_FOLLOWED.equals(action)) {
                int id = intent.getIntExtra(EXTRA_CUBE_ID, 0);
                int page = intent.getIntExtra(EXTRA_FOLLOWEDS_PAGE, 1);
                fetchFollowed(id, page);
            } else if (ACTION_GET_CUBE.equals(action)) {
                int id = intent.getIntExtra(EXTRA_CUBE_ID, 0);
                fetchCube(id);
            } else if (ACTION_GET_CUBE_BYSLUG.equals(action)) {
                String slug = intent.getStringExtra(EXTRA_CUBE_SLUG);
                fetchCubeBySlug(slug);
            } else if (ACTION_GET_CUBE_BYSLUG_NOTOKEN.equals(action)) {
                String slug = intent.getStringExtra(EXTRA_CUBE_SLUG);
                fetchCubeBySlugNoToken(slug);
            } else if (ACTION_GET_PROFILE_BYSLUG.equals(action)) {
                String slug = intent.getStringExtra(EXTRA_PROFILE_SLUG);
                fetchProfileBySlug(slug);
            } else if (ACTION_GET_CATEGORIES.equals(action)) {
                fetchCategories(true);
            } else if (ACTION_UPDATE_PROFILE.equals(action)) {
                Profile profile = (Profile) intent.getSerializableExtra(EXTRA_PROFILE);
                updateProfileUser(profile);
            } else if (ACTION_UPDATE_PROFILE_IMAGE.equals(action)) {
                Asset asset = (Asset) intent.getSerializableExtra("asset");
                uploadAsset(asset);
            } else if (ACTION_UPDATE_LINKS.equals(action)) {
                // Unchecked casts: the extras are expected to be ArrayList<Link>, as
                // startUpdateLinks puts them.
                ArrayList<Link> oldLinks = (ArrayList<Link>) intent.getSerializableExtra(EXTRA_USER_LINKS_OLD);
                ArrayList<Link> newLinks = (ArrayList<Link>) intent.getSerializableExtra(EXTRA_USER_LINKS);
                // Deletions and updates run one after another on this thread, and their results
                // are discarded.
                for (Link ol : oldLinks) {
                    deleteProfileLink(ol);
                }
                for (Link nl : newLinks) {
                    updateProfileLink(nl);
                }
            } else if (ACTION_GET_GRID.equals(action)) {
                int catId = intent.getIntExtra(EXTRA_CATID, 0);
                // -1 marks a missing pages value; it is forwarded only for category grids.
                int pages = intent.getIntExtra(EXTRA_PAGES, -1);
                String from = intent.getStringExtra(EXTRA_FROM);
                fetchGrid(catId, pages, from);
            } else if (ACTION_SEARCH.equals(action)) {
                String textToSearch = intent.getStringExtra(EXTRA_STRING_TO_SEARCH);
                int page = intent.getIntExtra("page", 1);
                searchCubes(textToSearch, page);
            } else if (ACTION_SAVE_CUBE.equals(action)) {
                // An intent carrying saved=true gets an error and the already-saved text without a
                // call to the server.
                boolean alreadySaved = intent.getBooleanExtra("saved", false);
                if (alreadySaved) {
                    Intent i = new Intent(ACTION_SAVE_CUBE);
                    i.putExtra(EXTRA_ERROR, true);
                    i.putExtra("cube_exists", getString(R.string.already_saved_cube));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                } else {
                    int id = intent.getIntExtra(EXTRA_CUBE_ID, 0);
                    saveCubeToLibrary(id);
                }
            } else if (ACTION_UNSAVE_CUBE.equals(action)) {
                int id = intent.getIntExtra(EXTRA_CUBE_ID, 0);
                unsaveCube(id);
            } else if (ACTION_CLOSE_SESSION.equals(action)) {
                // closeSession runs first. The Google flag is still readable after it, because
                // clearing the files and cache directories leaves the preferences file in place.
                closeSession();
                boolean isGoogleLogin = sharedPref.getBoolean("is_google_login", false);
                if(isGoogleLogin){
                    signOutGoogle();
                }
            } else if (ACTION_SEND_SHARE.equals(action)) {
                int cubeId = intent.getIntExtra(EXTRA_CUBE_ID, 0);
                // The platform name arrives under its own literal key and is sent as it is. No
                // reply is broadcast for shares.
                String social = intent.getStringExtra("com.tortedex.beqbe.SOCIAL");
                sendShare(cubeId, social);
            } else if (ACTION_UNFOLLOW_USER.equals(action)) {
                int id = intent.getIntExtra(EXTRA_CUBE_ID, 0);
                unfollowUser(id);
            } else if (ACTION_FOLLOW_USER.equals(action)) {
                int id = intent.getIntExtra(EXTRA_CUBE_ID, 0);
                followUser(id);
            } else if (ACTION_RECOVER_PASSWORD.equals(action)) {
                String email = intent.getStringExtra(EXTRA_USER_EMAIL);
                recoverPassword(email);
            } else if (ACTION_GET_ALERTS.equals(action)) {
                int page = intent.getIntExtra("page", 1);
                fetchAlerts(page, true);
            } else if (ACTION_GET_CONVERSATIONS.equals(action)) {
                int page = intent.getIntExtra("page", 1);
                fetchConversations(page, true);
            } else if (ACTION_MARK_MSG_AS_READ.equals(action)) {
                // Both default to 0. With both positive the per-user endpoint is used, with only
                // msg_id positive the plain one, and otherwise nothing happens.
                int msg_id = intent.getIntExtra("msg_id", 0);
                int user_id = intent.getIntExtra("user_id", 0);
                if (msg_id > 0 && user_id > 0) {
                    markMessageAsReadForUser(msg_id, user_id);
                } else if (msg_id > 0) {
                    markMessageAsRead(msg_id);
                }
            } else if (ACTION_MARK_MSGS_AS_READ.equals(action)) {
                Messages messages;
                // The extra may hold a Messages or a plain ArrayList of messages; the latter is
                // wrapped so the loop below works on either.
                if (intent.getSerializableExtra("messages") instanceof Messages) {
                    messages = (Messages) intent.getSerializableExtra("messages");
                } else {
                    messages = new Messages((ArrayList) intent.getSerializableExtra("messages"));
                }

                // Only unread messages with a positive id are marked, each through the per-user
                // call with its sender id. One broadcast goes out per marked message, and none
                // when no message qualifies.
                for (Message msg : messages) {
                    if (msg.unread && msg.id > 0) {
                        markMessageAsReadForUser(msg.id, msg.sender_id);
                    }
                }
            } else if (ACTION_GET_MESSAGES.equals(action)) {
                int conv_id = intent.getIntExtra("conv_id", 0);
                if (conv_id > 0) {
                    fetchMessages(conv_id);
                }
            } else if (ACTION_CLEAR_CACHE.equals(action)) {
                clearDirectory(getCacheDir());
            } else if (ACTION_GET_BEQBE_CONTACTS.equals(action)) {
                int page = intent.getIntExtra("page", 1);
                fetchBeqbeContacts(page, true);
            } else if (ACTION_CREATE_MESSAGE.equals(action)) {
                // A conversation id is looked for first, then a user id. The flag records which
                // endpoint body to build.
                int id = 0;
                boolean isUserMsg = true;
                if (intent.hasExtra("conv_id")) {
                    isUserMsg = false;
                    id = intent.getIntExtra("conv_id", 0);
                } else if (intent.hasExtra("user_id")) {
                    id = intent.getIntExtra("user_id", 0);
                }
                String text = intent.getStringExtra("text");

                // Requests with no usable id or no text are dropped without a reply.
                if (id == 0 || TextUtils.isEmpty(text)) {
                    return;
                }

                if (isUserMsg) {
                    sendUserMessage(id, text);
                } else {
                    sendConversationMessage(id, text);
                }

            } else if (ACTION_GET_BEQBE_CONTACTS_FROM_PHONE.equals(action)) {
                // Unchecked cast: the list is expected to hold strings, as
                // startGetBeqbeContactsFromPhone puts them.
                ArrayList<String> emails = (ArrayList<String>) intent.getSerializableExtra("emails");
                checkFriends(emails);
            } else if (ACTION_GET_WEBPAGE_HEADING.equals(action)) {
                fetchMenuOptions();
            } else if (ACTION_SEND_INVITES.equals(action)) {
                ArrayList<String> emails = (ArrayList<String>) intent.getSerializableExtra("emails");
                sendInvites(emails);
            } else if (ACTION_UPDATE_FCM_TOKEN.equals(action)) {
                String token = intent.getStringExtra(EXTRA_FCM_TOKEN);
                if (!TextUtils.isEmpty(token)) {
                    sendFcmToken(token);
                }
            } else if (ACTION_GET_AGENDA.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM);
                fetchAgenda(from);
            }else if (ACTION_GO_TO_WEBINAR_URL.equals(action)){
                String ingredientId = intent.getStringExtra("IngredientId");
                goToWebinarUrl(ingredientId);
            }else if (ACTION_UPDATE_PROFILE_INFO.equals(action)){
                HashMap<String, String> profileInfo = (HashMap<String, String>) intent.getSerializableExtra(EXTRA_PROFILE_INFO);
                updateProfileInfo(profileInfo);
            }else if (ACTION_GET_USER_WEBINARS.equals(action)){
                fetchUserWebinars();
            }
        }
    }

    /**
     * Fetches one cube by id and takes the cube from a "qube" wrapper when present. It copies an
     * optional profile_info object into a string map and rebuilds the ingredient list against any
     * cached copy before replying with ACTION_GET_CUBE. A 200 answer with a null body returns with
     * no reply.
     */
    private void fetchCube(int id) {
        final Call<JsonElement> cubeCall = client.getQubeByIdJson(id, auth_token, AppConfig.groupEnv);

        final Intent intent = new Intent(ACTION_GET_CUBE);

        try {
            Response<JsonElement> resp = cubeCall.execute();

            if (resp.code() == 200) {
                JsonElement json = resp.body();

                if (json == null) {
                    return;
                }

                // The cached cube is read before parsing, so the merge can carry over local-only
                // ingredient fields.
                Cube current = CubeCache.getInstance(this).getCube(id);

                JsonObject mainJson = json.getAsJsonObject();

                Cube c;

                // The server may return the cube wrapped under "qube" or as the top-level object;
                // both parse into the same Cube.
                if (mainJson.has("qube")) {
                    c = new Gson().fromJson(json.getAsJsonObject().get("qube").getAsJsonObject(), Cube.class);
                } else {
                    c = new Gson().fromJson(json, Cube.class);
                }

                // Each value is read with getAsString, so a nested object or array value throws.
                // The exception is logged, and the map keeps the entries added before it.
                if (mainJson.has("profile_info")) {
                    try {
                        c.profileInfo = new HashMap<>();

                        JsonObject obj = mainJson.getAsJsonObject("profile_info");

                        for (Map.Entry<String, JsonElement> ent : obj.entrySet()) {
                            c.profileInfo.put(ent.getKey(), ent.getValue().getAsString());
                        }
                    } catch (Exception e) {
                        Log.e("PARSE_ERROR", e.getLocalizedMessage());
                    }
                }

                List<Ingredient> merged = null;

                // With a cached copy, the lists are merged by id or hash; without one, the server
                // ingredients just get their local flags reset.
                if (current != null && c != null) {
                    merged = mergeIngredients(current.ingredients, c.ingredients);
                } else if (c != null) {
                    merged = prepareIngredients(c.ingredients);
                }

                // The merged list replaces the contents of the parsed cube's own list, so the cube
                // sent in the reply carries it.
                if (c != null && merged != null) {
                    c.ingredients.clear();
                    c.ingredients.addAll(merged);
                }

                intent.putExtra(EXTRA_ERROR, false);
                intent.putExtra(EXTRA_CUBE, c);
            }else{
                intent.putExtra(EXTRA_ERROR, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            intent.putExtra(EXTRA_ERROR, true);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    /**
     * Removes only a single leading slash, unlike the no-token variant. The body must be a JSON
     * object, or the reply is an error.
     */
    private void fetchCubeBySlug(String slug) {
        if(slug.startsWith("/"))
            slug = slug.substring(1, slug.length());

        final Call<JsonElement> qubeCallBySlug = client.getQubeBySlugJson(slug, auth_token, AppConfig.groupEnv);

        final Intent intent = new Intent(ACTION_GET_CUBE_BYSLUG);

        try {
            Response<JsonElement> resp = qubeCallBySlug.execute();

            if (resp.code() == 200) {
                final JsonElement json = resp.body();

                if(json != null && json.isJsonObject()){
                    // resp.body() is the same element checked above.
                    final Cube c = new Gson().fromJson(resp.body(), Cube.class);

                    intent.putExtra(EXTRA_ERROR, false);
                    intent.putExtra(EXTRA_CUBE, c);
                }else{
                    intent.putExtra(EXTRA_ERROR, true);
                }
            } else {
                intent.putExtra(EXTRA_ERROR, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            intent.putExtra(EXTRA_ERROR, true);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Removes every slash, and the call carries only the group, not the auth token. Any 200 body
     * is parsed without checking that it is an object.
     */
    private void fetchCubeBySlugNoToken(String slug) {
        if(slug.contains("/"))
            slug = slug.replace("/", "");

        final Call<JsonElement> qubeCallBySlug = client.getQubeBySlugJson(slug, AppConfig.groupEnv);

        final Intent intent = new Intent(ACTION_GET_CUBE_BYSLUG_NOTOKEN);

        try {
            Response<JsonElement> resp = qubeCallBySlug.execute();

            if (resp.code() == 200) {
                final Cube c = new Gson().fromJson(resp.body(), Cube.class);

                intent.putExtra(EXTRA_ERROR, false);
                intent.putExtra(EXTRA_CUBE, c);
            } else {
                intent.putExtra(EXTRA_ERROR, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            intent.putExtra(EXTRA_ERROR, true);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Fetches a profile by slug but replies with just its creator user id under the literal
     * USER_ID key, not with the profile itself.
     */
    private void fetchProfileBySlug(String slug) {
        if(slug.contains("/"))
            slug = slug.replace("/", "");

        final Call<JsonElement> profileCallBySlug = client.getProfileBySlugJson(slug, auth_token, AppConfig.groupEnv);

        final Intent intent = new Intent(ACTION_GET_PROFILE_BYSLUG);

        try {
            Response<JsonElement> resp = profileCallBySlug.execute();

            if (resp.code() == 200) {
                final Profile p = new Gson().fromJson(resp.body(), Profile.class);

                intent.putExtra(EXTRA_ERROR, false);
                intent.putExtra("com.tortedex.beqbe.USER_ID", p.creator_user_id);
            } else {
                intent.putExtra(EXTRA_ERROR, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            intent.putExtra(EXTRA_ERROR, true);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Fetches a profile by id. When isCreator is set it also records the profile id, re-sends the
     * FCM token if needed and caches the profile. With sendBroadcast false, as in the login
     * chains, these side effects still happen but no reply is sent.
     */
    private void fetchProfile(int id, boolean isCreator, boolean sendBroadcast) {
        final Call<JsonElement> profileCallById = client.getProfileJson(id, auth_token, AppConfig.groupEnv);

        final Intent intent = new Intent(ACTION_GET_PROFILE);

        Profile p = null;
        boolean error = false;

        try {
            Response<JsonElement> resp = profileCallById.execute();

            if (resp.code() == 200) {
                p = new Gson().fromJson(resp.body(), Profile.class);

                if (p != null && isCreator) {
                    SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    int key = sp.getInt(PREF_PROFILE_ID, 0);

                    // 0 means no profile id has been stored yet. An existing id is never replaced
                    // here, only by fetchBusinessProfile.
                    if (key == 0) {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt(PREF_PROFILE_ID, p.id);
                        editor.apply();
                    }

                    // The token is re-sent when the server never confirmed one, or when the
                    // current token differs from the last confirmed one. For example, a stored "A"
                    // and a current "B" trigger a send, which stores "B" on success.
                    String currentToken = sp.getString(EXTRA_FCM_TOKEN, "");
                    String token = MyFirebaseMessagingService.getFcmToken(this);

                    if(token != null) {
                        if (!sp.getBoolean("sended_to_server", false) || !token.equals(currentToken)) {
                            sendFcmToken(token);
                        }
                    }

                    Profile oldProfile = ProfileController.getInstance(this).getProfile();

                    // The profile is saved only when none is cached or when its hashCode differs
                    // from the cached one.
                    if(oldProfile == null || oldProfile.hashCode() != p.hashCode()){
                        ProfileController.getInstance(this).saveProfile(p);
                    }
                }
            } else {
                error = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            error = true;
        }

        if (sendBroadcast) {
            if (p != null) {
                intent.putExtra(EXTRA_PROFILE, p);
            }
            // A missing profile is always reported as an error
            intent.putExtra(EXTRA_ERROR, p == null || error);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

    }

    /**
     * Reads the business record and keeps PREF_PROFILE_ID equal to its profile_id. It never
     * broadcasts, and a failure leaves the stored id unchanged.
     */
    private void fetchBusinessProfile() {
        final Call<JsonElement> businessCall = client.getBussines(auth_token, AppConfig.groupEnv);

        try {
            Response<JsonElement> resp = businessCall.execute();

            if (resp.code() == 200 || resp.code() == 201) {
                JsonElement json = resp.body();

                if (json == null) {
                    return;
                }

                JsonObject mainJson = json.getAsJsonObject();
                if (mainJson.has("profile_id")) {

                    int id = mainJson.get("profile_id").getAsInt();

                    SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    int key = sp.getInt(PREF_PROFILE_ID, 0);
                    if (id != key) {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt(PREF_PROFILE_ID, id);
                        editor.apply();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the category list shown in the menu: server categories whose names appear among the
     * web page menu names, plus link-only entries for menu names without a category, in menu
     * order. It makes several requests: the categories, the menu headings twice, and one heading
     * request per unmatched name. The result is saved through CategoriesController even when no
     * broadcast is wanted.
     */
    private void fetchCategories(boolean sendBroadcast) {
        final Call<Categories> categoriesCall = client.getCategories(AppConfig.groupEnv);

        // No intent exists when not broadcasting, so every use of it below sits behind the
        // sendBroadcast check.
        final Intent intent;
        if (sendBroadcast) {
            intent = new Intent(ACTION_GET_CATEGORIES);
        } else {
            intent = null;
        }

        boolean error = false;
        try {

            Response<Categories> resp = categoriesCall.execute();

            if (resp.code() == 200 || resp.code() == 201) {
                Categories temp = resp.body();
                Categories mainMenu = new Categories();

                Categories menuCategories = new Categories();

                // Menu names come quoted, as raw JSON strings
                List<String> menuNames = getMenuNames();

                 // Iterates the server list taken from the response body.
                 for (Category c : temp){
                     // The accented name is rewritten along with its translations, so it matches
                     // the menu name that getMenuNames produces for the videos heading.
                     if(c.name.equals("Vídeoteca")){
                         c.name = "Videoteca";
                         c.translations.put("en", "Videoteca");
                         c.translations.put("es", "Videoteca");
                         c.translations.put("fr", "Videoteca");
                     }
                     // Menu names keep their JSON quotes, so the category name is quoted before
                     // comparing. A match is removed, which leaves only unmatched names for the
                     // next loop. With menu names "\"A\"" and "\"B\"" and a category named A, only
                     // "\"B\"" is left.
                     if(menuNames.contains("\"" + c.name + "\"")){
                         mainMenu.add(c);
                         menuNames.remove("\"" + c.name + "\"");
                     }
                 }

                // Menu entries without a matching category become link categories
                for(String menuName: menuNames){
                    // Each leftover menu name becomes a category with id -2, its name unquoted and
                    // its cube field set to the menu url text.
                    Category category = new Category();
                    category.id = -2;
                    // Strips the first and last characters, the JSON quotes, so "\"B\"" becomes
                    // "B".
                    category.name = menuName.substring(1, menuName.length()-1);
                    // An anonymous HashMap subclass filled in its initializer. It captures
                    // category, which works because that local is effectively final.
                    category.translations = new HashMap<String, String>() {{
                        put("es", category.name);
                        put("en", category.name);
                    }};
                    // findMenuUrl returns the url as JSON text with its quotes, or "" when the
                    // heading is not found or the request fails.
                    category.cube = findMenuUrl(category.name);
                    mainMenu.add(category);
                }

                // Order the categories as the web menu does
                for(String menuName: getMenuNames()){
                    // Uses substring matching: a category is added once for each menu name that
                    // contains its name, so "A" is added for both "\"A\"" and "\"AB\"". Categories
                    // that match no menu name are left out of the saved list.
                    for (Category cat: mainMenu){
                        if(menuName.contains(cat.name))
                            menuCategories.add(cat);
                    }
                }

                // Only the ordered list is saved, replacing what CategoriesController held.
                CategoriesController.getInstance(this).saveCategories(menuCategories);

                if (sendBroadcast) {
                    intent.putExtra("categs", menuCategories);
                }


            } else {
                // Without a broadcast the error flag is never used, so it is set only when one is
                // wanted.
                if (sendBroadcast) {
                    error = true;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            if (sendBroadcast) {
                error = true;
            }
        }

        if (sendBroadcast) {
            intent.putExtra(EXTRA_ERROR, error);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Refreshes categories without a broadcast, then fetches the grid for all categories or for
     * one, with or without the token. The agenda results are added to the entry of the response's
     * "body" array whose category id is 77. The accented videos name is normalised across the
     * whole text, and the result is parsed into a Grid for the reply.
     */
    private void fetchGrid(int catID, int pages, String from) {

        final Intent intent = new Intent(ACTION_GET_GRID);
        String lang = getLanguageCode();
        boolean isCat = true;

        // Runs first and synchronously, so the categories saved for the menu are current before
        // the grid reply goes out.
        fetchCategories(false);
        final Call<JsonElement> gridCall;
        // catID 0 means the whole grid, requested without a pages count and without the is_cat
        // extra. A non-zero id asks for that category with pages.
        if (catID == 0) {
            if (TextUtils.isEmpty(auth_token))
                gridCall = client.getGridCubesWithoutAuth(AppConfig.groupEnv, lang);
            else
                gridCall = client.getGridCubes(auth_token, AppConfig.groupEnv, lang);
            isCat = false;
        } else {
            if (TextUtils.isEmpty(auth_token))
                gridCall = client.getGridCubesByCategoryWithoutAuth(catID, AppConfig.groupEnv, lang, pages);
            else
                gridCall = client.getGridCubesByCategory(catID, auth_token, AppConfig.groupEnv, lang, pages);
        }

        try {
            Response<JsonElement> resp = gridCall.execute();

            // Tracks whether OkHttp served the answer from its disk cache.
            boolean isFromCache = false;

            if (isCat) {
                // Put only when true, so a receiver reading it with a false default sees false for
                // the full grid.
                intent.putExtra("is_cat", isCat);
            }

            // A non-null raw().cacheResponse() sets EXTRA_FROM_CACHE and lets the body be parsed even when the
            // code is not 200.
            if (resp.raw().cacheResponse() != null) {
                intent.putExtra(EXTRA_ERROR, false);
                intent.putExtra(EXTRA_FROM_CACHE, true);
                isFromCache = true;
            }

            // A cached answer is parsed even if its code is not 200; otherwise only a 200 goes on.
            if (isFromCache || resp.code() == 200) {
                JsonElement json = resp.body();

                // The grid must be a JSON object. The loops below expect a "body" array whose
                // entries each have a category object with an id.
                if (json == null || !json.isJsonObject()) {
                    intent.putExtra(EXTRA_ERROR, true);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    return;
                }

                // The first response holder also receives the single from-based call, whatever its
                // name suggests.
                Response<JsonElement> agendaResp2020 = null;
                Response<JsonElement> agendaResp2021 = null;
                Response<JsonElement> agendaResp2022 = null;
                Call<JsonElement> agendaCallm1;
                Call<JsonElement> agendaCallm2;
                Call<JsonElement> agendaCallm3;
                // With a from value, one call with a limit of 100 is made. Without it, three calls
                // with a limit of 5000 each are made, differing only in the year argument.
                if(from != null) {
                    agendaCallm1 = client.getAgendaFrom(auth_token,  AppConfig.groupEnv, from, 100);
                    agendaCallm2 = null;
                    agendaCallm3 = null;
                }else{
                    agendaCallm1 = client.getAgenda(auth_token, AppConfig.groupEnv, 5000, 2020);
                    agendaCallm2 = client.getAgenda(auth_token, AppConfig.groupEnv, 5000, 2021);
                    agendaCallm3 = client.getAgenda(auth_token, AppConfig.groupEnv, 5000, 2022);
                }

                // The calls run one after another. An IOException from any of them lands in the
                // catch below, and the whole grid is reported as an error.
                agendaResp2020 = agendaCallm1.execute();
                if(agendaCallm2 != null)
                    agendaResp2021 = agendaCallm2.execute();
                if(agendaCallm3 != null)
                    agendaResp2022 = agendaCallm3.execute();
                // The agenda cubes are attached to the grid entry of category 77
                JsonArray qubes = (JsonArray) agendaResp2020.body();
                // Each agenda body is cast straight to JsonArray, so it must be a JSON array. An
                // empty array, or none from a failed call, leaves the grid untouched.
                if(qubes != null && qubes.size() != 0) {
                    // The category id is read through String.valueOf of the JsonElement, which
                    // gives its JSON text, and then parsed as an int: a number 77 gives "77" and
                    // then 77.
                    for (JsonElement category : json.getAsJsonObject().get("body").getAsJsonArray()) {
                        int idInt = Integer.valueOf(String.valueOf(category.getAsJsonObject().get("category").getAsJsonObject().get("id")));
                        if (idInt == 77) {
                            // The three results go under "qubes", "qubes2" and "qubes3" on the
                            // same entry; the from-based path fills only "qubes".
                            category.getAsJsonObject().add("qubes", agendaResp2020.body().getAsJsonArray());
                        }
                    }
                }
                // Each further response is used only when its call was made, that is, when from
                // was null.
                if(agendaResp2021 != null){
                    qubes = (JsonArray) agendaResp2021.body();
                    if(qubes != null && qubes.size() != 0) {
                        for (JsonElement category : json.getAsJsonObject().get("body").getAsJsonArray()) {
                            int idInt = Integer.valueOf(String.valueOf(category.getAsJsonObject().get("category").getAsJsonObject().get("id")));
                            if (idInt == 77) {
                                category.getAsJsonObject().add("qubes2", agendaResp2021.body().getAsJsonArray());
                            }
                        }
                    }
                }
                if(agendaResp2022 != null) {
                    qubes = (JsonArray) agendaResp2022.body();
                    if(qubes != null && qubes.size() != 0) {
                        for (JsonElement category : json.getAsJsonObject().get("body").getAsJsonArray()) {
                            int idInt = Integer.valueOf(String.valueOf(category.getAsJsonObject().get("category").getAsJsonObject().get("id")));
                            if (idInt == 77) {
                                category.getAsJsonObject().add("qubes3", agendaResp2022.body().getAsJsonArray());
                            }
                        }
                    }
                }

                // The whole tree is turned into text, and every occurrence of the accented name is
                // replaced, including inside titles or descriptions. The text is then parsed back
                // before mapping to Grid.
                String jsonParsed = json.toString();
                jsonParsed = jsonParsed.replace("Vídeoteca", "Videoteca");

                JsonParser parser = new JsonParser();
                JsonElement jsonTree = parser.parse(jsonParsed);

                final Grid grid = new Gson().fromJson(jsonTree, Grid.class);

                intent.putExtra(EXTRA_ERROR, false);
                intent.putExtra("grid", grid);
            } else {
                intent.putExtra(EXTRA_ERROR, true);
            }

        } catch (IOException e) {
            e.printStackTrace();
            intent.putExtra(EXTRA_ERROR, true);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    /**
     * Fetches the creations of a cube or user id and replies under ACTION_GET_CREATIONS. When the
     * id is the stored user id, a changed list is also saved through CreationsController.
     */
    private void fetchCreations(int id) {
        final Call<JsonElement> creationsCall = client.getCreationsJson(id, auth_token, AppConfig.groupEnv);

        final Intent intent = new Intent(ACTION_GET_CREATIONS);

        try {
            Response<JsonElement> resp = creationsCall.execute();

            boolean isFromCache = false;

            if (resp.raw().cacheResponse() != null) {
                intent.putExtra(EXTRA_FROM_CACHE, true);
                isFromCache = true;
            }

            // A 200 answer is used whether it came from the network or from the disk cache.
            if (resp.code() == 200) {
                JsonElement json = resp.body();

                Creations creations = new Gson().fromJson(json, Creations.class);
                SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                int userId = sp.getInt(PREF_USER_ID, 0);
                // Only the signed-in user's own creations are kept locally. With no stored user
                // id, the stored 0 never equals a non-zero requested id.
                if (userId == id) {
                    Creations oldCreations = CreationsController.getInstance(this).getCreations();

                    if (oldCreations == null || !creations.equals(oldCreations))
                        CreationsController.getInstance(this).saveCreations(creations);
                }

                intent.putExtra("com.tortedex.beqbe.CREATIONS", creations);
                intent.putExtra(EXTRA_ERROR, false);
            } else if (!isFromCache) {
                intent.putExtra(EXTRA_ERROR, true);
            }

        } catch (IOException e) {
            e.printStackTrace();
            intent.putExtra(EXTRA_ERROR, true);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Searches cubes for the text and page, using the authenticated call when a token is stored.
     * It replies with a Cubes list under the same cache rules as fetchCreations.
     */
    private void searchCubes(String textToSearch, int page) {
        final Call<JsonElement> searchCall;
        if (!TextUtils.isEmpty(auth_token))
            searchCall = client.doSearch(page, textToSearch, auth_token, AppConfig.groupEnv);
        else
            searchCall = client.doSearch(page, textToSearch, AppConfig.groupEnv);

        final Intent intent = new Intent(ACTION_SEARCH);

        try {
            Response<JsonElement> resp = searchCall.execute();

            boolean isFromCache = false;

            if (resp.raw().cacheResponse() != null) {
                intent.putExtra(EXTRA_FROM_CACHE, true);
                isFromCache = true;
            }

            if (resp.code() == 200) {
                JsonElement json = resp.body();

                final Cubes cubes = new Gson().fromJson(json, Cubes.class);
                intent.putExtra("com.tortedex.beqbe.CUBES", cubes);

                intent.putExtra(EXTRA_ERROR, false);
            } else if (!isFromCache) {
                intent.putExtra(EXTRA_ERROR, true);
            }

        } catch (IOException e) {
            e.printStackTrace();
            intent.putExtra(EXTRA_ERROR, true);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Fetches the creations inside one box and replies with them and the box id. For the user's
     * own box, a fresh network answer is also written to <box id>.json in the files directory, for
     * example 12.json for box 12.
     */
    private void fetchCreationsFromBox(int id, boolean myBox) {
        final Call<JsonElement> creationsCall = client.getCreationsFromBox(id, auth_token, AppConfig.groupEnv);

        final Intent intent = new Intent(ACTION_GET_CREATIONS);

        boolean error = false;

        try {
            Response<JsonElement> resp = creationsCall.execute();

            boolean isFromCache = false;

            if (resp.raw().cacheResponse() != null) {
                intent.putExtra(EXTRA_FROM_CACHE, true);
                isFromCache = true;
            }

            if (resp.code() == 200) {
                JsonElement json = resp.body();

                Creations creations = new Gson().fromJson(json, Creations.class);
                intent.putExtra("com.tortedex.beqbe.CREATIONS", creations);
                intent.putExtra("com.tortedex.beqbe.BOX_ID", id);
                // Cached answers are not written back, so the file changes only when the network
                // delivered the data.
                if (!isFromCache && myBox) {
                    File outFile = new File(getFilesDir(), id + ".json");
                    CreationsStore.getInstance().save(creations, outFile);
                }

            } else {
                error = true;
            }

        } catch (IOException e) {
            e.printStackTrace();
            error = true;
        }

        intent.putExtra(EXTRA_ERROR, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Fetches alerts, rewrites the new-cube phrase in their texts, formats each date for display
     * and saves a non-empty result through AlertManager; the reply is sent only when asked for.
     * Page 0 requests 1000 elements, as the login chains use it, and any other page 20.
     */
    private void fetchAlerts(int page, boolean sendBroadcast) {
        int elements = (page == 0) ? 1000 : 20;
        final Call<JsonElement> alertsCall = client.getAlerts(auth_token, page, elements, AppConfig.groupEnv);

        final Intent intent;
        Alerts alerts = new Alerts();

        boolean error = false;

        try {
            Response<JsonElement> resp = alertsCall.execute();

            if (resp.code() == 200) {
                JsonElement json = resp.body();

                // The answer is parsed as Alerts and read as an ArrayList<Alert>; each item is
                // copied into the fresh list after editing.
                ArrayList<Alert> temp = new Gson().fromJson(json, Alerts.class);

                // The pattern gives day, short month name, year and 24-hour time, with month names
                // in the device's language.
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());
                for (Alert a : temp) {
                    // Alerts announcing a new cube get that phrase swapped for a generic news
                    // phrase.
                    if(a.text.contains("ha creado un nuevo Cubo")){
                        a.text = a.text.replace("ha creado un nuevo Cubo:", "Hay una novedad:");
                    }

                    // A missing date gives an empty display string instead of a format call on
                    // null.
                    if (a.date != null) {
                        a.dateParsed = sdf.format(a.date);
                    } else {
                        a.dateParsed = "";
                    }

                    alerts.add(a);
                }

                // An empty page does not overwrite the saved alerts.
                if (alerts.size() != 0)
                    AlertManager.getInstance(this).saveAlerts(alerts);

                error = false;
            } else {
                error = true;
            }

        } catch (IOException e) {
            e.printStackTrace();
            error = true;
        }

        if (sendBroadcast) {
            intent = new Intent(ACTION_GET_ALERTS);
            if (!error) {
                intent.putExtra("alerts", alerts);
            }
            intent.putExtra(EXTRA_ERROR, error);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

    }

    /**
     * Fetches conversations and, when they differ from the stored list, saves the server list with
     * the cached messages of matching conversations carried over. The sendBroadcast argument is
     * not consulted: a reply goes out on every path, including the login chains.
     */
    private void fetchConversations(int page, boolean sendBroadcast) {
        int elements = (page == 0) ? 1000 : 20;
        final Call<JsonElement> conversationsCall = client.getConversations(auth_token, page, elements, AppConfig.groupEnv);

        final Intent intent;
        boolean error = false;
        Conversations conversations = new Conversations();

        try {
            Response<JsonElement> resp = conversationsCall.execute();

            if (resp.code() == 200) {
                JsonElement json = resp.body();

                Conversations temp = new Gson().fromJson(json, Conversations.class);

                Conversations oldConversations = ConversationsController.getInstance(this).getConversations();

                // When the stored list is non-empty and equals the server list, nothing is copied.
                // The stored list is left alone, and the reply carries an empty Conversations.
                if (oldConversations == null || oldConversations.isEmpty() || !oldConversations.equals(temp)) {
                    if (oldConversations != null && !oldConversations.isEmpty()) {
                        // Keep the cached messages of conversations that are already known
                        for (Conversation fromServer : temp) {

                            // Records whether this server conversation was already added with
                            // cached messages.
                            boolean msgsSended = false;

                            for (Conversation inCache : oldConversations) {
                                // Conversations match by the other participant's user id. The
                                // first cached match that has messages wins, and its message list
                                // is attached to the server conversation.
                                if (inCache.messages != null
                                        && !inCache.messages.isEmpty()
                                        && fromServer.conversator != null
                                        && inCache.conversator != null
                                        && fromServer.conversator.user_id == inCache.conversator.user_id) {
                                    msgsSended = true;
                                    fromServer.messages = inCache.messages;
                                    conversations.add(fromServer);
                                    break;
                                }
                            }

                            // Server conversations without a cached match are added with whatever
                            // messages the server sent.
                            if (!msgsSended) {
                                conversations.add(fromServer);
                            }
                        }
                    } else {
                        // With nothing stored, the server list is taken as it is.
                        conversations.addAll(temp);
                    }


                    ConversationsController.getInstance(this).saveConversations(conversations);
                }

                error = false;
            } else {
                error = true;
            }

        } catch (IOException e) {
            e.printStackTrace();
            error = true;
        }

        intent = new Intent(ACTION_GET_CONVERSATIONS);
        intent.putExtra(EXTRA_ERROR, error);
        if (!error) {
            intent.putExtra("conversations", conversations);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Logs in with email and password and stores the token, the user id and any private group. It
     * then runs the post-login fetches without their broadcasts before replying under
     * ACTION_LOGIN. The third call argument is a fixed string.
     */
    private void login(String password, String email, boolean sendBroadcast) {
        final Call<User> loginUser = client.loginUser(email, password, "canalsenior");

        final Intent intent = new Intent(ACTION_LOGIN);

        try {
            Response<User> resp = loginUser.execute();

            if (resp.code() == 200) {
                User u = resp.body();

                // A 200 answer without a user is reported as wrong credentials. This path
                // broadcasts even when sendBroadcast is false.
                if (u == null) {
                    intent.putExtra(EXTRA_ERROR, true);
                    intent.putExtra("text", getString(R.string.error_credenciales));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    return;
                }

                // The server marks an unconfirmed account with a user whose name equals the error
                // key string, and the reply carries the confirmation text.
                if (EXTRA_ERROR.equals(u.name)){
                    intent.putExtra(EXTRA_ERROR, true);
                    intent.putExtra("text", getResources().getString(R.string.confirmation_required));
                    if (sendBroadcast) LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    return;
                }

                // Set on the field as well as in preferences, so the chained fetches below use it
                // at once. apply writes the preferences asynchronously.
                auth_token = u.auth_token;

                SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("auth_token", u.auth_token);
                editor.putInt(PREF_USER_ID, u.id);

                // A private group replaces AppConfig.groupEnv for the rest of the process, so
                // every later call in this service is scoped to it.
                if (u.privateGroup != null && !u.privateGroup.isEmpty()) {
                    AppConfig.groupEnv = u.privateGroup;
                    editor.putString(PREF_USER_PRIVATE_GROUP, u.privateGroup);
                }

                editor.apply();

                intent.putExtra(EXTRA_ERROR, false);

                // These run in this order before the login reply, so receivers see success only
                // after the profile id and FCM token are handled and categories, alerts and
                // conversations are fetched and saved. The contacts are fetched without being
                // kept, and fetchConversations still sends its own reply here.
                fetchProfile(u.id, true, false);
                fetchCategories(false);
                fetchAlerts(0, false);
                fetchConversations(0, false);
                fetchBeqbeContacts(0, false);
            } else {
                intent.putExtra(EXTRA_ERROR, true);
            }

        } catch (IOException e) {
            e.printStackTrace();
            intent.putExtra(EXTRA_ERROR, true);
        }

        if (sendBroadcast) LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Logs in through the Facebook endpoint and replies under the password login's action. A JSON
     * "error" object yields its "description" as the reply text. On success it stores the token
     * and user id and runs the same fetch chain with categories first; no private group is read
     * here.
     */
    private void loginWithFacebook(User user) {
        final Call<JsonElement> loginUser = client.loginUserFB(user);

        final Intent intent = new Intent(ACTION_LOGIN);

        try {
            Response<JsonElement> resp = loginUser.execute();

            if (resp.code() == 200) {
                JsonElement json = resp.body();

                // A 200 answer without a body returns without any reply.
                if (json == null) {
                    return;
                }

                JsonObject mainJson = json.getAsJsonObject();
                if (mainJson.has("error")) {
                    intent.putExtra(EXTRA_ERROR, true);
                    intent.putExtra("text", mainJson.get("description").getAsString());
                } else {

                    User u = new Gson().fromJson(resp.body(), User.class);
                    auth_token = u.auth_token;

                    SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("auth_token", u.auth_token);
                    editor.putInt(PREF_USER_ID, u.id);
                    editor.apply();

                    intent.putExtra(EXTRA_ERROR, false);

                    fetchCategories(false);
                    fetchProfile(u.id, true, false);
                    fetchAlerts(0, false);
                    fetchConversations(0, false);
                    fetchBeqbeContacts(0, false);
                }


            } else {
                intent.putExtra(EXTRA_ERROR, true);
            }

        } catch (IOException e) {
            e.printStackTrace();
            intent.putExtra(EXTRA_ERROR, true);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Asks the server to send a recovery mail for the email, posting {"user":{"email":...}}. Only
     * 200 counts as success, and a 401 adds the user-does-not-exist text to the error reply.
     */
    private void recoverPassword(String email) {
        JsonObject json = new JsonObject();
        JsonObject user = new JsonObject();
        user.addProperty("email", email);
        json.add("user", user);

        final Call<Void> recoverCall = client.recoverPassword(json);

        boolean error = false;
        String message = "";

        try {
            Response<Void> resp = recoverCall.execute();
            error = resp.code() != 200;
            if(resp.code() == 401){
                message = getString(R.string.user_no_exists);
            }
        } catch (IOException e) {
            e.printStackTrace();
            error = true;
        }

        final Intent intent = new Intent(ACTION_RECOVER_PASSWORD);

        if (!TextUtils.isEmpty(message)) {
            intent.putExtra("text", message);
        }

        intent.putExtra(EXTRA_ERROR, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Removes a follow. Only 204 means success; any other code or an IOException gives an error
     * reply.
     */
    private void unfollowUser(int id) {
        final Call<Void> unfollowCall = client.unFollowUser(id, auth_token);

        boolean error = true;
        try {
            Response<Void> resp = unfollowCall.execute();

            if (resp.code() == 204) {
                error = false;
            }

        } catch (IOException e) {
            e.printStackTrace();
            error = true;
        }

        Intent intent = new Intent(ACTION_UNFOLLOW_USER);
        intent.putExtra(EXTRA_ERROR, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Adds a follow; only 201 means success.
     */
    private void followUser(int id) {
        final Call<Void> followCall = client.followUser(id, auth_token);

        boolean error = true;
        try {
            Response<Void> resp = followCall.execute();

            if (resp.code() == 201) {
                error = false;
            }

        } catch (IOException e) {
            e.printStackTrace();
            error = true;
        }

        Intent intent = new Intent(ACTION_FOLLOW_USER);
        intent.putExtra(EXTRA_ERROR, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Reports a share of a cube on a platform as {"qube_id":...,"platform":...}. The answer is
     * ignored, and no reply is broadcast.
     */
    private void sendShare(int cubeId, String social) {
        JsonObject json = new JsonObject();
        json.addProperty("qube_id", cubeId);
        json.addProperty("platform", social);

        final Call<JsonElement> shareCall = client.sendShare(auth_token, json);

        try {
            shareCall.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the session in two calls. It first asks the server to drop the last confirmed FCM
     * token, ignoring the outcome, and then closes the session. Only a 204 on the second call
     * clears the files and cache directories, the cached profile and the Firebase instance id, and
     * the reply reports that outcome.
     */
    private void closeSession() {
        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JsonObject json = new JsonObject();
        // An empty string is sent when no token was ever confirmed.
        String tokenToDelete = sharedPref.getString(EXTRA_FCM_TOKEN, "");
        json.addProperty("token", tokenToDelete);
        json.addProperty("kind", "android");
        final Call<Void> deleteFCMToken = client.deleteFCMToken(json, auth_token);
        try {
            deleteFCMToken.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        final Call<Void> closeCall = client.closeSession(auth_token);

        boolean error = true;
        try {
            Response<Void> resp = closeCall.execute();

            if (resp.code() == 204) {
                error = false;

            }

        } catch (IOException e) {
            e.printStackTrace();
            error = true;
        }

        // On failure, the local files, cache and profile are kept as they were.
        if (!error) {
            File dir = getFilesDir();
            clearDirectory(dir);
            File cache = getCacheDir();
            clearDirectory(cache);
            ProfileController.getInstance(this).clear();
            try {
                // deleteInstanceId is a blocking call, which this worker thread can make.
                FirebaseInstanceId.getInstance().deleteInstanceId();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent(ACTION_CLOSE_SESSION);
        intent.putExtra(EXTRA_ERROR, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 200 or 201 counts as success; another code or an IOException replies with an error.
     */
    private void unsaveCube(int id) {
        final Call<Void> unsaveCall = client.deleteFromLibrary(id, auth_token);
        try {
            Response<Void> resp = unsaveCall.execute();

            if (resp.code() == 201 || resp.code() == 200) {
                broadcastResult(ACTION_UNSAVE_CUBE, false);
            } else {
                broadcastResult(ACTION_UNSAVE_CUBE, true);
            }

        } catch (IOException e) {
            e.printStackTrace();
            broadcastResult(ACTION_UNSAVE_CUBE, true);
        }
    }

    /**
     * Adds a cube to the user's library with {"library_record":{"qube_id":...}}; only 201 counts
     * as success.
     */
    private void saveCubeToLibrary(int cubeId) {
        JsonObject json = new JsonObject();
        JsonObject qube = new JsonObject();
        qube.addProperty("qube_id", cubeId);
        json.add("library_record", qube);

        final Call<JsonElement> saveCall = client.addToLibrary(auth_token, json);

        try {
            Response<JsonElement> resp = saveCall.execute();

            if (resp.code() == 201) {
                broadcastResult(ACTION_SAVE_CUBE, false);
            } else {
                broadcastResult(ACTION_SAVE_CUBE, true);
            }

        } catch (IOException e) {
            e.printStackTrace();
            broadcastResult(ACTION_SAVE_CUBE, true);
        }
    }

    /**
     * Fetches one page of followers for a profile and replies with that page. When the profile is
     * the stored one, the page is merged into the stored followers. Duplicates are first dropped
     * from the stored list, then unseen followers are put in front for page 0 or appended for
     * other pages. An empty or missing page replies with success and no list.
     */
    private void fetchFollowers(int id, int page) {
        final Call<JsonElement> followersCall = client.getFollowers(id, auth_token, page, AppConfig.groupEnv);

        final Intent intent = new Intent(ACTION_GET_FOLLOWERS);

        try {
            Response<JsonElement> resp = followersCall.execute();

            boolean isFromCache = false;

            if (resp.raw().cacheResponse() != null) {
                intent.putExtra(EXTRA_FROM_CACHE, true);
                isFromCache = true;
            }

            if (resp.code() == 200) {
                JsonElement json = resp.body();

                final Followers followers = new Gson().fromJson(json, Followers.class);

                if (followers == null || followers.isEmpty()) {
                    intent.putExtra(EXTRA_ERROR, false);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    return;
                }

                SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                int profileId = sp.getInt(PREF_PROFILE_ID, 0);
                // Only the signed-in profile's followers are kept locally.
                if (profileId == id) {
                    Followers oldFollowers = FollowersController.getInstance(this).getFollowers();

                    // With nothing stored, the page becomes the stored list as it is.
                    if (oldFollowers == null || oldFollowers.isEmpty()) {
                        FollowersController.getInstance(this).saveFollowers(followers);
                    } else {
                        // Drop duplicates from the cached list
                        Followers oldClone = new Followers(oldFollowers);
                        // The list is refilled from the clone, skipping entries already re-added.
                        // Duplicates by equals are dropped, and each first occurrence keeps its
                        // place.
                        oldFollowers.clear();

                        for (Follower oldF : oldClone) {
                            if (oldFollowers.contains(oldF)) {
                                continue;
                            }

                            oldFollowers.add(oldF);
                        }

                        oldClone.clear();

                        // The cleaned list is saved even when no new follower follows.
                        FollowersController.getInstance(this).saveFollowers(oldFollowers);

                        boolean isNew = false;
                        int np = 0;

                        // The first page goes in front, later pages at the end
                        for (Follower fb : followers) {
                            if (oldFollowers.contains(fb)) {
                                continue;
                            }

                            isNew = true;

                            // np keeps page 0 entries in server order at the front: new followers
                            // X and Y with stored [A, B] give [X, Y, A, B], while a later page
                            // gives [A, B, X, Y].
                            if (page == 0) {
                                oldFollowers.add(np, fb);
                                np++;
                            } else {
                                oldFollowers.add(fb);
                            }
                        }

                        if (isNew) {
                            FollowersController.getInstance(this).saveFollowers(oldFollowers);
                        }
                    }
                }

                // The reply carries only the fetched page, not the merged stored list.
                intent.putExtra("com.tortedex.beqbe.FOLLOWERS", followers);
                intent.putExtra(EXTRA_ERROR, false);
            } else if (!isFromCache) {
                intent.putExtra(EXTRA_ERROR, true);
            }

        } catch (IOException e) {
            e.printStackTrace();
            intent.putExtra(EXTRA_ERROR, true);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Mirrors fetchFollowers for the accounts a profile follows, with its own controller and extra
     * key.
     */
    private void fetchFollowed(int id, int page) {
        final Call<JsonElement> followedsCall = client.getFollowed(id, auth_token, page, AppConfig.groupEnv);

        final Intent intent = new Intent(ACTION_GET_FOLLOWED);

        try {
            Response<JsonElement> resp = followedsCall.execute();

            boolean isFromCache = false;

            if (resp.raw().cacheResponse() != null) {
                intent.putExtra(EXTRA_FROM_CACHE, true);
                isFromCache = true;
            }

            if (resp.code() == 200) {
                JsonElement json = resp.body();

                final Followeds followeds = new Gson().fromJson(json, Followeds.class);

                if (followeds == null || followeds.isEmpty()) {
                    intent.putExtra(EXTRA_ERROR, false);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    return;
                }

                SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                int profileId = sp.getInt(PREF_PROFILE_ID, 0);
                // Same ownership check as for followers, against the stored profile id.
                if (profileId == id) {


                    Followeds oldFolloweds = FollowedsController.getInstance(this).getFolloweds();

                    if (oldFolloweds == null || oldFolloweds.isEmpty()) {
                        FollowedsController.getInstance(this).saveFolloweds(followeds);
                    } else {
                        // Drop duplicates from the cached list
                        Followeds oldClone = new Followeds(oldFolloweds);
                        oldFolloweds.clear();

                        for (Followed oldF : oldClone) {
                            if (oldFolloweds.contains(oldF)) {
                                continue;
                            }

                            oldFolloweds.add(oldF);
                        }

                        oldClone.clear();

                        FollowedsController.getInstance(this).saveFolloweds(oldFolloweds);

                        boolean isNew = false;
                        int np = 0;

                        // The first page goes in front, later pages at the end
                        for (Followed fb : followeds) {
                            if (oldFolloweds.contains(fb)) {
                                continue;
                            }

                            isNew = true;

                            // Page 0 puts new entries in front in server order; other pages append
                            // them.
                            if (page == 0) {
                                oldFolloweds.add(np, fb);
                                np++;
                            } else {
                                oldFolloweds.add(fb);
                            }
                        }

                        if (isNew) {
                            FollowedsController.getInstance(this).saveFolloweds(oldFolloweds);
                        }
                    }
                }

                intent.putExtra("com.tortedex.beqbe.FOLLOWEDS", followeds);
                intent.putExtra(EXTRA_ERROR, false);
            } else if (!isFromCache) {
                intent.putExtra(EXTRA_ERROR, true);
            }

        } catch (IOException e) {
            e.printStackTrace();
            intent.putExtra(EXTRA_ERROR, true);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Fetches a profile's boxes and replies with them. A fresh network answer for the stored user
     * id is also saved, and when no default box is set, the first box becomes the default.
     */
    private void fetchBoxes(int id) {
        final Call<JsonElement> boxesCall = client.getBoxesJson(id, auth_token, AppConfig.groupEnv);

        final Intent intent = new Intent(ACTION_GET_BOXES);

        try {
            Response<JsonElement> resp = boxesCall.execute();

            boolean isFromCache = false;

            // The cache flag is checked only inside the success branch, so a cached answer with
            // another code reports an error.
            if (resp.code() == 200 || resp.code() == 201) {
                if (resp.raw().cacheResponse() != null) {
                    intent.putExtra(EXTRA_FROM_CACHE, true);
                    isFromCache = true;
                }

                SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

                JsonElement json = resp.body();

                BoxesNew bn = new Gson().fromJson(json, BoxesNew.class);

                // The requested id is compared with the stored user id, not the profile id.
                if(!isFromCache && id == sp.getInt(PREF_USER_ID, 0)) {

                    int defaultBox = sp.getInt(PREF_DEFAULT_BOX_ID, 0);

                    // The first box in server order becomes the default; an empty list leaves the
                    // default unset at 0.
                    if (defaultBox == 0 && !bn.isEmpty()) {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt(PREF_DEFAULT_BOX_ID, bn.get(0).id);
                        editor.apply();
                    }

                    BoxesController.getInstance(this).saveBoxes(bn);
                }

                intent.putExtra(EXTRA_ERROR, false);
                intent.putExtra("boxes", bn);
            } else {
                intent.putExtra(EXTRA_ERROR, true);
            }

        } catch (IOException e) {
            e.printStackTrace();
            intent.putExtra(EXTRA_ERROR, true);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends a reply that carries only the error flag under the given action.
     */
    private void broadcastResult(String action, boolean hasError) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_ERROR, hasError);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Second step of a profile update: sends the profile's name and description as {"qube":{...}}
     * for its id, then sends the single ACTION_UPDATE_PROFILE reply covering both steps. An error
     * passed in stays an error whatever this call returns.
     */
    private void updateProfileCube(Profile p, boolean error) {
        JsonObject json = new JsonObject();
        JsonObject cubeJson = new JsonObject();

        cubeJson.addProperty("name", p.name);
        cubeJson.addProperty("description", p.description);

        json.add("qube", cubeJson);

        final Call<Void> qubeCall = client.updateProfileCube(p.id, auth_token, json);

        try {
            Response<Void> resp = qubeCall.execute();

            // Codes from 200 to 300 inclusive count as success here.
            if (resp.code() < 200 || resp.code() > 300) {
                if (!error) {
                    error = true;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            if (!error) {
                error = true;
            }
        }

        Intent intent = new Intent(ACTION_UPDATE_PROFILE);
        intent.putExtra(EXTRA_ERROR, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }



    /**
     * First step of a profile update: sends birth year, category ids, city, country, gender,
     * person type and a fixed "mobile" origin as {"user":{...}}. It then hands its outcome to
     * updateProfileCube, which sends the one reply. personalData and category_ids must be set on
     * the profile.
     */
    private void updateProfileUser(Profile p) {
        JsonObject json = new JsonObject();
        JsonObject userJson = new JsonObject();
        userJson.addProperty("birthyear", p.personalData.birthyear);
        JsonArray array = new JsonArray();
        // Each category id becomes a JSON primitive in the array, in list order.
        for (int i = 0; i < p.category_ids.size(); i++) {
            array.add(new JsonPrimitive(p.category_ids.get(i)));
        }
        userJson.add("category_ids", array);
        userJson.addProperty("city", p.personalData.city);
        userJson.addProperty("country", p.personalData.country);
        userJson.addProperty("gender", p.personalData.gender);
        userJson.addProperty("person_type", p.person_type);
        userJson.addProperty("registration_origin", "mobile");
        json.add("user", userJson);

        final Call<User> userCall = client.updateProfileUser(auth_token, json);

        // Starts as an error, so an IOException, which leaves it untouched, is reported as one.
        boolean error = true;

        try {
            Response<User> resp = userCall.execute();

            if (resp.code() < 200 || resp.code() > 300) {
                if (error) {
                    error = true;
                }
            } else {
                error = false;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Runs whatever the user step's outcome, so the cube update is still attempted after a
        // failure.
        updateProfileCube(p, error);
    }

    /**
     * Sends each map entry as a string property of {"profile_info":{...}}. Any 2xx answer is
     * success, and any exception, not just IOException, gives an error reply.
     */
    private void updateProfileInfo(HashMap<String, String> profileInfo) {
        JsonObject json = new JsonObject();
        JsonObject profileJson = new JsonObject();

        for (Map.Entry<String, String> info : profileInfo.entrySet()) {
            profileJson.addProperty(info.getKey(), info.getValue());
        }

        json.add("profile_info", profileJson);

        Call<Void> call = client.updateProfileInfo(auth_token, AppConfig.groupEnv, json);
        Intent intent = new Intent(ACTION_UPDATE_PROFILE_INFO);

        try {
            Response<Void> resp = call.execute();

            if (resp.isSuccessful()) {
                intent.putExtra(EXTRA_ERROR, false);
            }else{
                intent.putExtra(EXTRA_ERROR, true);
            }

        }catch (Exception e){
            e.printStackTrace();
            intent.putExtra(EXTRA_ERROR, true);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Uploads the file at the asset's path through the file storage client, registers the stored
     * file with the main server, then sets it as the profile image. Each step must succeed, or the
     * method returns without any reply; only updateProfileImage broadcasts.
     */
    private void uploadAsset(Asset asset) {
        final FileStackClient fileStackClient = ClientFactory.createService(FileStackClient.class);

        File file = new File(asset.filePath);
        Uri uri = Uri.fromFile(file);

        // For the file URI built here, the type comes from the lowercased extension, so "JPG"
        // gives "image/jpeg".
        String mimeType = getMimeType(uri);

        RequestBody fileBody = RequestBody.create(MediaType.parse(mimeType), file);

        final Call<JsonElement> assetCall = fileStackClient.uploadFileBqb(file.getName(), fileBody, mimeType);

        Response<JsonElement> resp;
        try {
            resp = assetCall.execute();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        JsonElement json = resp.body();

        // Only a 200 answer with a body carrying "url" goes on to the next step.
        if (json == null || resp.code() != 200) {
            return;
        }
        JsonObject jsonObject = json.getAsJsonObject();
        if (!jsonObject.has("url")) {
            return;
        }

        // The uploaded file's id is the last part of its url
        String[] urlParts = jsonObject.get("url").getAsString().split("/");
        // The asset is registered by the last url segment and the content type; for example,
        // "a/b/XYZ" gives fp_id "XYZ".
        JsonObject requestJson = new JsonObject();
        JsonObject assetJson = new JsonObject();
        assetJson.addProperty("fp_id", urlParts[urlParts.length - 1]);
        assetJson.addProperty("content_type", mimeType);
        requestJson.add("asset", assetJson);

        final Call<JsonElement> createAssetCall = client.createAsset(requestJson, auth_token);

        try {
            resp = createAssetCall.execute();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // Only a 201 answer counts as a created asset.
        if (resp.code() != 201) {
            return;
        }

        json = resp.body();

        if (json == null || resp.code() != 201) {
            return;
        }

        jsonObject = json.getAsJsonObject();

        if (!jsonObject.has("id")) return;

        // The asset handed on holds the server id and fp_id, plus the content type that was sent.
        Asset goodAsset = new Asset();
        goodAsset.id = jsonObject.get("id").getAsInt();
        goodAsset.fp_id = jsonObject.get("fp_id").getAsString();
        goodAsset.content_type = requestJson.get("asset").getAsJsonObject().get("content_type").getAsString();
        updateProfileImage(goodAsset);
    }

    /**
     * Sets the uploaded asset as the thumbnail of the cube whose id is the stored profile id, or 0
     * when none is stored. On success it rewrites the cached profile's thumbnail to a conversion
     * address built from the asset's fp_id, and it replies under ACTION_UPDATE_PROFILE_IMAGE.
     */
    private void updateProfileImage(Asset asset) {
        JsonObject json = new JsonObject();
        JsonObject cubeJson = new JsonObject();

        cubeJson.addProperty("thumbnail_id", asset.id);

        json.add("qube", cubeJson);

        int cubeId = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(PREF_PROFILE_ID, 0);

        final Call<Void> qubeCall = client.updateCube(cubeId, json, auth_token);

        boolean error = true;
        try {
            Response<Void> resp = qubeCall.execute();

            // Codes from 200 to 300 inclusive count as success; an IOException leaves error true.
            if (resp.code() < 200 || resp.code() > 300) {
                if (error) {
                    error = true;
                }
            } else {
                error = false;

                Profile p = ProfileController.getInstance(this).getProfile();

                // The same value is used for width and height, with a crop fit, giving a 200 by
                // 200 thumbnail.
                int size = 200;
                String imageUrl = "https://cdn.example/api/file/%s/convert?w=" + size + "&h=" + size + "&fit=crop";
                imageUrl = String.format(imageUrl, asset.fp_id);
                p.thumbnail = imageUrl;

                // The cached profile is updated in place, so the new image shows without a profile
                // fetch.
                ProfileController.getInstance(this).saveProfile(p);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(ACTION_UPDATE_PROFILE_IMAGE);
        intent.putExtra(EXTRA_ERROR, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Registers a user with a fixed invite code, the group and the user's account and profile
     * fields, and replies under ACTION_REGISTER. A 200 or 201 can still carry an "error":
     * "confirm_email" marks the reply as needing confirmation without an error, and any other
     * value makes it an error. An answer with an id stores any token and runs a silent login; a
     * missing body is an error.
     */
    private void register(User user) {
        JsonObject json = new JsonObject();
        JsonObject userJson = new JsonObject();
        JsonObject profileJson = new JsonObject();

        userJson.addProperty("password", user.password);
        userJson.addProperty("password_confirmation", user.password_confirmation);
        userJson.addProperty("email", user.email);
        userJson.addProperty("terms_of_use", user.terms_of_use);
        userJson.addProperty("locale", user.locale);
        userJson.addProperty("mobile", user.mobile);
        userJson.addProperty("group_env", AppConfig.groupEnv);

        profileJson.addProperty("name", user.name);
        profileJson.addProperty("email", user.email);
        profileJson.addProperty("last_name", user.lastName);
        profileJson.addProperty("postal_code", user.postalCode);
        profileJson.addProperty("region", user.region);

        json.addProperty("invite_code", "canalsenior");
        json.addProperty("name", user.name);
        json.add("user", userJson);
        json.add("profile_info", profileJson);

        final Call<JsonElement> registerCall = client.registerUser(json);

        final Intent intent = new Intent(ACTION_REGISTER);

        try {
            Response<JsonElement> resp = registerCall.execute();

            if (resp.code() == 200 || resp.code() == 201) {

                // Success is assumed first and is overridden below by an error field or a missing
                // body.
                intent.putExtra(EXTRA_ERROR, false);

                JsonElement mainJson = resp.body();
                if (mainJson != null) {
                    JsonObject jsonRes = mainJson.getAsJsonObject();
                    if (jsonRes.has("error")) {
                        if (jsonRes.get("error").getAsString().equals("confirm_email")) {
                            intent.putExtra("com.tortedex.beqbe.CONFIRMATION", true);
                        } else {
                            intent.putExtra(EXTRA_ERROR, true);
                        }
                    } else if (jsonRes.has("id")) {
                        if (jsonRes.has("auth_token")) {
                            SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                            String token = jsonRes.get("auth_token").getAsString();
                            sharedPref.edit().putString("auth_token", token).apply();
                        }

                        // A login without broadcast stores the token, user id and group and runs
                        // the post-login fetches, so only the register reply goes out.
                        login(user.password, user.email, false);
                    }
                } else {
                    intent.putExtra(EXTRA_ERROR, true);
                }
            } else {
                // For 401, 404 and 409 the error body's key picks the text: "email_restriction"
                // gets its own message, and any other key gets the user-exists message. Other
                // codes give an error without text.
                if (resp.code() == 404 || resp.code() == 409 || resp.code() == 401) {
                    String errorBody = null;
                    if (resp.errorBody() != null)
                        errorBody = resp.errorBody().string();

                    if(!Objects.equals(errorBody, "")){
                        // When the body has neither key, the JSONException from getErrorKey goes
                        // to the catch below, which reports an error with no text.
                        String messageError = getErrorKey(new JSONObject(errorBody));
                        if(messageError.equals("email_restriction")){
                            intent.putExtra("text", getString(R.string.email_restriction));
                        }else {
                            intent.putExtra("text", getString(R.string.error_usuario_existente));
                        }
                    }
                }
                intent.putExtra(EXTRA_ERROR, true);
            }

        } catch (IOException | JSONException e) {
            e.printStackTrace();
            intent.putExtra(EXTRA_ERROR, true);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Fetches the agenda and replies with one CubesGrid: a single call with a limit of 100 when
     * from is given, otherwise three calls with a limit of 200 differing only in the year
     * argument. Each 200 answer replaces the reply's list with its own items followed by those
     * gathered so far, so the last call's items come first. If no call answers 200, the reply
     * carries neither an agenda nor an error flag.
     */
    private void fetchAgenda(String from) {
        Call<JsonElement> agendaCallm1, agendaCallm2, agendaCallm3;
        if(from != null) {
            agendaCallm1 = client.getAgendaFrom(auth_token,  AppConfig.groupEnv, from, 100);
            agendaCallm2 = null;
            agendaCallm3 = null;
        }else{
            agendaCallm1 = client.getAgenda(auth_token, AppConfig.groupEnv, 200, 2020);
            agendaCallm2 = client.getAgenda(auth_token, AppConfig.groupEnv, 200, 2021);
            agendaCallm3 = client.getAgenda(auth_token, AppConfig.groupEnv, 200, 2022);
        }

        final Intent intent = new Intent(ACTION_GET_AGENDA);

        try {
            // The calls run in sequence before any result is looked at. Any exception, including a
            // parse failure, gives an error reply.
            Response<JsonElement> agendaResp1 = agendaCallm1.execute();
            Response<JsonElement> agendaResp2 = null;
            Response<JsonElement> agendaResp3 = null;
            if(agendaCallm2 != null)
                agendaResp2 = agendaCallm2.execute();
            if(agendaCallm3 != null)
                agendaResp3 = agendaCallm3.execute();
            if (agendaResp1.code() == 200) {
                CubesGrid agenda = new Gson().fromJson(agendaResp1.body(), CubesGrid.class);
                intent.putExtra(EXTRA_ERROR, false);
                intent.putExtra("agenda", agenda);
            }
            if (agendaResp2!= null && agendaResp2.code() == 200) {
                CubesGrid agenda = new Gson().fromJson(agendaResp2.body(), CubesGrid.class);
                intent.putExtra(EXTRA_ERROR, false);
                // The list already in the intent is appended after the new items, so calls one,
                // two and three yield three, two, one.
                if (intent.hasExtra("agenda")) agenda.addAll((CubesGrid) intent.getSerializableExtra("agenda"));
                intent.putExtra("agenda", agenda);
            }
            if (agendaResp3 != null && agendaResp3.code() == 200) {
                CubesGrid agenda = new Gson().fromJson(agendaResp3.body(), CubesGrid.class);
                intent.putExtra(EXTRA_ERROR, false);
                if (intent.hasExtra("agenda")) agenda.addAll((CubesGrid) intent.getSerializableExtra("agenda"));
                intent.putExtra("agenda", agenda);
            }
        } catch (Exception e) {
            e.printStackTrace();
            intent.putExtra(EXTRA_ERROR, true);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Asks for the join url of a webinar ingredient. A null body returns with no result intent;
     * every other path without a join_url, exceptions included, ends in the error result below.
     */
    private void goToWebinarUrl(String ingredientId){
        // The ingredient id is sent with the token. Only a successful answer whose object has
        // "join_url" gives a success reply.
        Call<JsonElement> call = client.getGoToWebinarUrl(ingredientId, auth_token);

        try{
            Response<JsonElement> jsonRes = call.execute();

            if(jsonRes.isSuccessful()){
                JsonElement mainJson = jsonRes.body();

                if (mainJson == null) return;

                // A body that is not a JSON object throws here and falls through to the error
                // reply below.
                JsonObject object = mainJson.getAsJsonObject();
                if(object.has("join_url")){
                    String joinUrl = object.get("join_url").getAsString();
                    Intent intent = new Intent(ACTION_GO_TO_WEBINAR_URL);
                    intent.putExtra("GoToWebinarUrl", joinUrl);
                    intent.putExtra(EXTRA_ERROR, false);

                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    return;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        Intent intent = new Intent(ACTION_GO_TO_WEBINAR_URL);
        intent.putExtra(EXTRA_ERROR, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Reads the same business endpoint as fetchBusinessProfile and stores the keys of its
     * "webinars" object as a string set in preferences. The reply carries no data, so receivers
     * read the set from there. A success with a null body returns with no reply; other failures
     * keep the stored set and still reply.
     */
    private void fetchUserWebinars(){
        final Call<JsonElement> businessCall = client.getBussines(auth_token, AppConfig.groupEnv);

        try {
            Response<JsonElement> resp = businessCall.execute();

            if (resp.code() == 200 || resp.code() == 201) {
                JsonElement json = resp.body();

                if (json == null) return;

                JsonObject mainJson = json.getAsJsonObject();
                if (mainJson.has("webinars")) {
                    // Only the keys are kept; the values of the webinars object are ignored.
                    Set<String> webinars = new HashSet<>();
                    JsonObject userWebinars = mainJson.getAsJsonObject("webinars");
                    for(Map.Entry<String, JsonElement> entry: userWebinars.entrySet()){
                        try {
                            webinars.add(entry.getKey());
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }

                    SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    // The whole set is replaced, so webinars missing from the answer disappear
                    // from the stored set.
                    sp.edit().putStringSet(EXTRA_WEBINARS, webinars).apply();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_GET_USER_WEBINARS));
    }

    /**
     * Fetches the web page headings and replies with the menu names, kept as JSON text with their
     * quotes. A success with a null body returns without a reply.
     */
    private void fetchMenuOptions(){
        final Intent intent = new Intent(ACTION_GET_WEBPAGE_HEADING);

        Call<JsonElement> heading = client.getWebpageHeadings();
        try {
            Response<JsonElement> resp = heading.execute();

            if (resp.isSuccessful()) {
                JsonElement json = resp.body();

                if (json == null) return;

                JsonObject webpageHeadings = json.getAsJsonObject();
                JsonArray headingList = webpageHeadings.get("menu").getAsJsonArray();
                ArrayList<String> menuOptions = new ArrayList<>();
                for(JsonElement headingJson: headingList){
                    // toString of a string element gives its JSON form with quotes, so the videos
                    // heading is compared as a quoted string and replaced by the quoted
                    // "Videoteca".
                    if(headingJson.getAsJsonObject().get("name").toString().equals("\"Vídeos\""))
                        menuOptions.add("\"Videoteca\"");
                    else
                        menuOptions.add(headingJson.getAsJsonObject().get("name").toString());
                }
                intent.putStringArrayListExtra(EXTRA_MENU_OPTIONS, menuOptions);
                intent.putExtra(EXTRA_ERROR, false);
            } else {
                intent.putExtra(EXTRA_ERROR, true);
            }
        }catch(Exception e){
            intent.putExtra(EXTRA_ERROR, true);
            e.printStackTrace();

        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Returns the same quoted menu names as fetchMenuOptions, without broadcasting. A failure
     * gives an empty or partial list, which fetchCategories then treats as a menu with fewer
     * entries.
     */
    private List<String> getMenuNames(){
        List<String> names = new ArrayList<>();
        Call<JsonElement> heading = client.getWebpageHeadings();

        try {
            Response<JsonElement> resp = heading.execute();

            if (resp.isSuccessful()) {
                JsonElement json = resp.body();

                if (json == null) return names;

                JsonObject webpageHeadings = json.getAsJsonObject();
                JsonArray headingList = webpageHeadings.get("menu").getAsJsonArray();
                for(JsonElement headingJson: headingList){
                    if(headingJson.getAsJsonObject().get("name").toString().equals("\"Vídeos\""))
                        names.add("\"Videoteca\"");
                    else
                        names.add(headingJson.getAsJsonObject().get("name").toString());
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return names;
    }

    /**
     * Requests the headings again and returns the url of the heading with this name, still as
     * quoted JSON text. It returns "" when the heading is not found or on any failure. The name is
     * quoted before comparing, so "B" is matched against "\"B\"".
     */
    private String findMenuUrl(String name){
        Call<JsonElement> heading = client.getWebpageHeadings();

        try {
            Response<JsonElement> resp = heading.execute();

            if (resp.isSuccessful()) {
                JsonElement json = resp.body();

                if (json == null) return "";

                JsonObject webpageHeadings = json.getAsJsonObject();
                JsonArray headingList = webpageHeadings.get("menu").getAsJsonArray();
                for(JsonElement headingJson: headingList){

                    if(headingJson.getAsJsonObject().get("name").toString().equals( "\"" + name + "\""))
                        return headingJson.getAsJsonObject().get("url").toString();

                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";

    }

    /**
     * Fetches a conversation's messages and writes them to messages_<conversation id>.json in the
     * files directory, apart from the boxes' <box id>.json files. A 200 object without messages
     * still counts as success, just without a messages extra.
     */
    private void fetchMessages(int convId) {
        // Only a 200 JSON object clears the error flag. A non-200 code, a non-object body or an
        // IOException leaves it set.
        final Call<JsonElement> messagesCall = client.getMessages(convId, auth_token, AppConfig.groupEnv);
        final Intent intent = new Intent(ACTION_GET_MESSAGES);

        boolean error = true;

        try {
            Response<JsonElement> resp = messagesCall.execute();

            if (resp.code() == 200) {
                JsonElement json = resp.body();

                if (json != null && json.isJsonObject()) {
                    JsonObject object = json.getAsJsonObject();

                    if (object.has("messages")) {
                        Messages messages = new Gson().fromJson(object.get("messages").getAsJsonArray(), Messages.class);

                        // Each conversation has its own file, overwritten with the saved list.
                        File inFile = new File(getFilesDir(), "messages_" + convId + ".json");
                        MessagesFileStore store = MessagesFileStore.forFile(inFile);
                        store.saveMessages(messages);

                        intent.putExtra("messages", messages);

                        Log.d("MESSAGES", "messages received: " + messages.size());
                    }

                    error = false;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        intent.putExtra(EXTRA_ERROR, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Marks one message read; 200 and 201 count as success. The reply shares
     * ACTION_MARK_MSG_AS_READ with the per-user variant, so receivers cannot tell the two apart.
     */
    private void markMessageAsRead(int msgId) {
        final Call<JsonElement> markMsgCall = client.markMessageAsRead(msgId, auth_token, AppConfig.groupEnv);

        final Intent intent = new Intent(ACTION_MARK_MSG_AS_READ);

        boolean error = true;

        try {
            Response<JsonElement> resp = markMsgCall.execute();

            if (resp.code() == 200 || resp.code() == 201) {
                error = false;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        intent.putExtra(EXTRA_ERROR, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Same as markMessageAsRead but also sends the user id. The mark-all action calls this once
     * per unread message, and each call sends its own reply.
     */
    private void markMessageAsReadForUser(int msgId, int userId) {
        final Call<JsonElement> markMsgCall = client.markMessageAsRead(msgId, auth_token, userId, AppConfig.groupEnv);

        final Intent intent = new Intent(ACTION_MARK_MSG_AS_READ);

        boolean error = true;

        try {
            Response<JsonElement> resp = markMsgCall.execute();

            if (resp.code() == 200 || resp.code() == 201) {
                error = false;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        intent.putExtra(EXTRA_ERROR, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends a direct message as {"user_id":...,"text":...} through the same endpoint as
     * conversation messages. 200 or 201 is success, and an IOException leaves the error flag set.
     */
    private void sendUserMessage(int userId, String text) {
        JsonObject json = new JsonObject();
        json.addProperty("user_id", userId);
        json.addProperty("text", text);

        final Call<Void> msgCall = client.createMessage(auth_token, json);

        final Intent intent = new Intent(ACTION_CREATE_MESSAGE);

        boolean error = true;

        try {
            Response<Void> resp = msgCall.execute();

            if (resp.code() == 200 || resp.code() == 201) {
                error = false;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        intent.putExtra(EXTRA_ERROR, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    /**
     * Sends a message into an existing conversation as {"conversation_id":...,"text":...}. The two
     * kinds of message differ only in which id key the body carries.
     */
    private void sendConversationMessage(int convId, String text) {
        JsonObject json = new JsonObject();
        json.addProperty("conversation_id", convId);
        json.addProperty("text", text);

        final Call<Void> msgCall = client.createMessage(auth_token, json);

        final Intent intent = new Intent(ACTION_CREATE_MESSAGE);

        boolean error = true;

        try {
            Response<Void> resp = msgCall.execute();

            if (resp.code() == 200 || resp.code() == 201) {
                error = false;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        intent.putExtra(EXTRA_ERROR, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Fetches contacts: 1000 for page 0, as the login chains use it, and 20 otherwise. Any
     * exception, parse failures included, leaves friends null and the error flag set. When
     * broadcasting, friends is put even when it is null.
     */
    private void fetchBeqbeContacts(int page, boolean sendBroadcast) {
        int elements = (page == 0) ? 1000 : 20;
        final Call<JsonElement> contactsCall = client.getBeqbeContacts(auth_token, page, elements, AppConfig.groupEnv);


        Friends friends = null;
        boolean error = true;

        try {
            Response<JsonElement> resp = contactsCall.execute();

            if (resp.code() == 200) {
                JsonElement json = resp.body();
                friends = new Gson().fromJson(json, Friends.class);
                error = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (sendBroadcast) {
            Intent intent = new Intent(ACTION_GET_BEQBE_CONTACTS);
            intent.putExtra("friends", friends);
            intent.putExtra(EXTRA_ERROR, error);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Joins the valid addresses into one comma-separated string and asks which of them belong to
     * registered users. The answer is saved through FriendsController and sent in the reply. Four
     * entries of which one is null and one fails the address pattern are sent as the two valid
     * ones joined by one comma.
     */
    private void checkFriends(ArrayList<String> emails) {
        String emailsStr = "";

        for (String email : emails) {
            if (email == null) continue;
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) continue;

            emailsStr += email;
            emailsStr += ",";
        }

        // The loop leaves a comma after the last address, and this removes only that one; an empty
        // input stays "".
        emailsStr = emailsStr.replaceAll(",$", "");

        final Call<JsonElement> contactsCall = client.checkFriends(auth_token, emailsStr);

        final Intent intent = new Intent(ACTION_GET_BEQBE_CONTACTS_FROM_PHONE);

        boolean error = true;

        try {
            Response<JsonElement> resp = contactsCall.execute();

            if (resp.code() == 200) {
                JsonElement json = resp.body();

                EmailsResponse res = new Gson().fromJson(json, EmailsResponse.class);
                FriendsController.getInstance(this).saveEmailsResponse(res);
                intent.putExtra("emails_response", res);

                error = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        intent.putExtra(EXTRA_ERROR, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Uses the same filtering and joining as checkFriends and posts the result as invitations;
     * only 200 counts as success.
     */
    private void sendInvites(ArrayList<String> emails) {
        String emailsStr = "";

        for (String email : emails) {
            if (email == null) continue;
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) continue;

            emailsStr += email;
            emailsStr += ",";
        }

        emailsStr = emailsStr.replaceAll(",$", "");

        final Call<Void> invitesCall = client.inviteFriends(auth_token, emailsStr);

        boolean error = true;

        try {
            Response<Void> resp = invitesCall.execute();

            if (resp.code() == 200) {
                error = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(ACTION_SEND_INVITES);
        intent.putExtra(EXTRA_ERROR, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends one link with the token. The answer is not reported, so a failed link leaves no trace
     * beyond the stack trace of an IOException.
     */
    private void updateProfileLink(Link link) {
        final Call<JsonElement> linkCreateCall = client.updateProfileLink(auth_token, link);

        try {
            Response<JsonElement> resp = linkCreateCall.execute();

            if (resp.code() < 200 || resp.code() > 300) {
                return;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Registers the token for push messages under the current group. On a 200 it records the token
     * and the "sended_to_server" flag; fetchProfile uses these to decide on re-sending and
     * closeSession for deletion. The reply carries only the error flag.
     */
    private void sendFcmToken(String token) {
        Log.d(MyIntentService.class.getSimpleName(), "Send FCM TOKEN");

        JsonObject json = new JsonObject();
        json.addProperty("token", token);
        json.addProperty("kind", "android");

        final Call<JsonElement> tokenCall = client.sendFCMToken(auth_token, AppConfig.groupEnv,json);

        final Intent intent = new Intent(ACTION_UPDATE_FCM_TOKEN);

        boolean error = true;

        try {
            Response<JsonElement> resp = tokenCall.execute();

            if (resp.code() == 200) {
                error = false;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        if(!error){
            SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(EXTRA_FCM_TOKEN, token);
            editor.putBoolean("sended_to_server", true);
            editor.apply();
        }

        intent.putExtra(EXTRA_ERROR, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Deletes one link by its id; the result is not reported.
     */
    private void deleteProfileLink(Link link) {
        final Call<Void> linkDeleteCall = client.deleteProfLink(link.id, auth_token);

        try {
            Response<Void> resp = linkDeleteCall.execute();

            if (resp.code() < 200 || resp.code() > 300) {
                return;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every file below dir, recursing into subdirectories, but keeps the directories
     * themselves, dir included. A missing dir is left as it is.
     */
    private void clearDirectory(File dir) {
        if (dir.exists()) {
            String[] children = dir.list();
            for (String child : children) {
                File f = new File(dir, child);

                if (f.isDirectory()) {
                    clearDirectory(f);
                } else if (f.isFile()) {
                    if (!f.exists()) {
                        continue;
                    } else {
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Resets the local edit flags on the server ingredients themselves and marks them uploaded,
     * returning the same objects in a new list in the same order. Used when no cached cube exists.
     */
    private List<Ingredient> prepareIngredients(List<Ingredient> remoteIng) {
        List<Ingredient> updated = new ArrayList<>();

        for (int i = 0; i < remoteIng.size(); i++) {
            Ingredient ing = remoteIng.get(i);
            ing.isNew = false;
            ing.uploaded = true;
            ing.update_position = false;
            ing.update = false;
            ing.updateMedia = false;
            ing.updateTitle = false;

            updated.add(ing);
        }

        return updated;
    }

    /**
     * Prefers "error" over "email" when both keys are present.
     */
    private String getErrorKey(JSONObject json) throws JSONException {
        if (json.has("error")) {
            return json.getString("error");
        }else if (json.has("email")) {
            return json.getString("email");
        } else {
            throw new JSONException("Error key not found");
        }
    }

    // Ingredients match by id, or by equal non-zero hashCode
    private List<Ingredient> mergeIngredients(List<Ingredient> local, List<Ingredient> remote) {
        // Keeps local order for the ingredients found on the server, building each from the server
        // data plus the local-only fields. Server ingredients with no local match are then
        // appended, and local ingredients missing on the server are dropped. With local ids [5, 7]
        // and remote ids [9, 5], the result holds 5 and then 9.
        List<Ingredient> merged = new ArrayList<>();

        for (Ingredient l : local) {
            // Skips a local ingredient that is already represented in the result, so local
            // duplicates give one merged entry.
            if (containsIngredient(l, merged)) continue;

            for (Ingredient r : remote) {
                if ((l.id == r.id)
                        || (l.hashCode != 0
                        && r.hashCode != 0
                        && l.hashCode == r.hashCode)
                ) {

                    merged.add(buildMergedIngredient(l, r));
                    break;
                }
            }
        }

        // A server ingredient is appended only if no local ingredient matches it by the same id or
        // hash test.
        for (Ingredient r : remote) {
            boolean exists = false;
            for (Ingredient l : local) {
                if ((r.id == l.id)
                        || (l.hashCode != 0
                        && r.hashCode != 0
                        && l.hashCode == r.hashCode)
                ) {

                    exists = true;
                    break;
                }
            }

            if (!exists) {
                merged.add(buildMergedIngredient(null, r));
            }
        }

        return merged;
    }
    /**
     * An ingredient with id 0 also matches any entry with the same hashCode; otherwise only equal
     * ids match, and an id of 0 still matches another entry with id 0.
     */
    private boolean containsIngredient(Ingredient ingredient, List<Ingredient> ingredients) {
        for (Ingredient currentIng : ingredients) {
            if (ingredient.id == 0 && ingredient.hashCode == currentIng.hashCode) {
                return true;
            }
            if (ingredient.id == currentIng.id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a fresh ingredient from the server's content and position, keeping the local video
     * path, file path, adapter position and old position; with no local ingredient these are ""
     * and 0. All edit flags are cleared, and the ingredient is marked uploaded.
     */
    private Ingredient buildMergedIngredient(Ingredient local, Ingredient remote) {
        Ingredient ingredient = new Ingredient();

        ingredient.title = remote.title;
        ingredient.position = remote.position;
        ingredient.gap = remote.gap;
        ingredient.kind = remote.kind;
        ingredient.videoPath = (local != null ? local.videoPath : "");
        ingredient.filePath = (local != null ? local.filePath : "");
        ingredient.isNew = false;
        ingredient.uploaded = true;
        ingredient.update_position = false;
        ingredient.update = false;

        ingredient.asset = remote.asset;

        ingredient.updateMedia = false;
        ingredient.updateTitle = false;
        ingredient.id = remote.id;
        ingredient.configs = remote.configs;
        ingredient.configsMap = remote.configsMap;
        ingredient.adapterPos = (local != null ? local.adapterPos : 0);
        ingredient.element_id = remote.element_id;
        ingredient.element_type = remote.element_type;
        ingredient.imgCaption = remote.imgCaption;
        ingredient.imgLink = remote.imgLink;
        ingredient.text = remote.text;
        ingredient.hashCode = remote.hashCode;
        ingredient.positionOld = (local != null ? local.positionOld : 0);
        ingredient.content_modified_at = remote.content_modified_at;

        return ingredient;
    }

    /**
     * Builds the default sign-in options with email and asks Google Sign-In to sign out. The
     * returned task is not awaited.
     */
    private void signOutGoogle(){
        GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        gsoBuilder.requestEmail();

        GoogleSignInOptions gso = gsoBuilder.build();
        GoogleSignIn.getClient(this, gso).signOut();
    }

    /**
     * Content URIs are resolved through the content resolver; for any other scheme the lowercased
     * extension is mapped through MimeTypeMap. The result is null when the type is unknown.
     */
    public String getMimeType(Uri uri) {
        String mimeType = null;

        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri
                    .toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }

        return mimeType;
    }
}
