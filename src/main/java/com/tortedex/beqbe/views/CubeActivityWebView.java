/*
 * Shows one cube as HTML in a WebView, with a backdrop image, a title and date header, and a
 * bottom menu whose left button either edits the cube or saves it. Cube data comes from intent
 * extras and CubeCache, or from MyIntentService requests whose results come back as local
 * broadcasts to cubeReceiver. That receiver is registered only between onResume and onPause, and
 * the loaded flag makes it ignore results once one has been handled. Page scripts call back into
 * the activity through JsBridge, and PageWebViewClient turns every link tap into another activity,
 * a service request or an external app. FullscreenChromeClient swaps the page for a full-screen
 * video view and restores it afterwards.
 */
package com.tortedex.beqbe.views;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.tortedex.beqbe.AnalyticsApplication;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.controllers.CategoriesController;
import com.tortedex.beqbe.controllers.CubeHtmlBuilder;
import com.tortedex.beqbe.controllers.CubeMenuController;
import com.tortedex.beqbe.controllers.CubeMenuType;
import com.tortedex.beqbe.controllers.CubeCache;
import com.tortedex.beqbe.customviews.CircleImageView;
import com.tortedex.beqbe.dialogs.NoticeDialogFragment;
import com.tortedex.beqbe.model.Categories;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.model.Creation;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Ingredient;
import com.tortedex.beqbe.retrofit.BeqbeClient;
import com.tortedex.beqbe.retrofit.RetrofitBuilder;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.CubeAnalytics;
import com.tortedex.beqbe.utils.DisplayUtils;

import java.io.File;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import okhttp3.Cache;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Collaborators call back through the implemented interfaces. Login notices reach onConfirm, the
 * bottom navigation's category grid reaches onItemSelected, the cube menu reaches
 * onMenuButtonClicked, and app bar movement reaches onOffsetChanged.
 */
public class CubeActivityWebView extends ProgressDialogActivity implements View.OnClickListener, NoticeDialogFragment.NoticeListener,
        AppBarLayout.OnOffsetChangedListener, GridPanel.ItemListener, CubeMenuController.OnMenuButtonClickListener, CubeMenuProvider
{
    /**
     * Bundle key for the loaded flag. It is written by the persistable onSaveInstanceState
     * overload and read back in onRestoreInstanceState.
     */
    private static final String LOADED = "LOADED";

    /**
     * True when the shown cube belongs to the logged-in user. It makes the left menu button open
     * the editor instead of toggling saved, and it decides which broadcast actions onResume
     * registers. It is recomputed whenever a cube arrives, but the receiver's filter keeps the
     * value it had at the last onResume.
     */
    private boolean isMine = false;
    /**
     * While true, cubeReceiver hides the progress dialog and drops every broadcast. The receiver
     * sets it after handling a result. Link handlers and openCategory reset it to false just
     * before starting a request whose result should be acted on.
     */
    private boolean loaded = false;
    /**
     * Set when a JsBridge callback gives the scroll view a bottom margin for the keyboard.
     * onBackPressed uses it to know it must zero that margin before leaving.
     */
    private boolean hasBottomMargin = false;

    /**
     * Loaded once in onCreate. It is passed to CubeHtmlBuilder and searched for a category name
     * when a category link is tapped.
     */
    private Categories categories;
    private RequestOptions imageOptions;
    private Context appContext;

    private Tracker analyticsTracker;

    /**
     * Replaced by the cube from the extras, from CubeCache or from a service broadcast.
     * readIntentExtras puts a fresh Cube back here when the cache has no entry, so later code does
     * not see null from that path.
     */
    private Cube cube = new Cube();
    AppBarLayout appBarLayout;
    Toolbar toolbar;
    private NestedScrollView scrollView;
    private WebView webView;
    /**
     * Holds the full-screen video view. It is visible only while customView is non-null; otherwise
     * it is GONE.
     */
    private FrameLayout customViewContainer;
    private FullscreenChromeClient chromeClient;
    /**
     * Callback the WebView gave with the current full-screen view. onHideCustomView calls it so
     * the page leaves full-screen mode.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Non-null exactly while a full-screen video is shown. isCustomViewShowing, onBackPressed,
     * onKeyDown and onStop all test this field.
     */
    private View customView;
    private AppCompatImageView backdropView;
    private CircleImageView homeButton;

    private TextView titleView;
    private TextView dateView;
    private com.facebook.share.widget.ShareDialog shareDialog;

    private CubeMenuController cubeMenu;

    private MainNavigationListener bottomNav;

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause. Broadcasts sent
     * while the activity is paused are never seen.
     */
    private BroadcastReceiver cubeReceiver;

    /**
     * Set in onCreate before readIntentExtras runs, because the ownership checks there read user
     * and profile ids from it.
     */
    private SharedPreferences prefs;
    /**
     * Read once in onCreate and sent with comment posts. A login made later is not seen here until
     * the activity is created again.
     */
    private String authToken;

    /**
     * Passes both the id and the whole cube so the editor can start from the current data.
     */
    private void openEditCube() {
        Intent i = new Intent(this,EditCubeActivity.class);
        i.putExtra("com.tortedex.beqbe.CUBE_ID", this.cube.id);
        i.putExtra("com.tortedex.beqbe.CUBE", this.cube);
        this.startActivity(i);
    }

    /**
     * Needs both a non-zero user id and a non-empty token; otherwise it shows the login notice,
     * whose confirm button leads to HomeActivity. The local saved_by_user flag and the toast
     * change at once, before the service answers. The SAVE_CUBE and UNSAVE_CUBE broadcasts set the
     * flag again on success and only show a toast on error.
     */
    private void toggleSaved() {
        int userId = this.prefs.getInt("com.tortedex.beqbe.USER_ID", 0);
        String authToken = this.prefs.getString("auth_token", null);
        if (userId == 0 || TextUtils.isEmpty(authToken)) {
            NoticeDialogFragment.newInstance(
                    R.string.need_login_title,
                    R.string.need_login_msg).show(this.getSupportFragmentManager(), "log in");
        } else {
            if (this.cube.saved_by_user) {
                MyIntentService.startUnsaveCube(this, this.cube.id);
                Toast.makeText(this.getApplicationContext(), R.string.exito_borrar_de_libreria, Toast.LENGTH_SHORT).show();
                this.cube.saved_by_user = false;
            } else {
                MyIntentService.startSaveCube(this, this.cube.id);
                Toast.makeText(this.getApplicationContext(), R.string.exito_guardar_cubo, Toast.LENGTH_SHORT).show();
                this.cube.saved_by_user = true;
            }


        }
    }

    /**
     * Counts the user as logged in when either a user id or a token is stored. It returns false
     * only when the id is 0 and the token is null or empty.
     */
    private boolean isLoggedIn () {
        SharedPreferences prefs = this.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
        int user_id = prefs.getInt("com.tortedex.beqbe.USER_ID", 0);
        String auth_token = prefs.getString("auth_token", null);
        if (user_id == 0 && TextUtils.isEmpty(auth_token)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Category -2 with a non-empty cube field is opened as a cube by slug, not as a category list.
     * The first and last characters of that field are cut off to form the slug; for example
     * "/abc/" gives "abc". loaded is reset so the slug broadcast is acted on, and the request
     * carries the token only when one is stored. Every other category opens CategoriesActivity.
     */
    private void openCategory(int categoryId) {
        Category category = CategoriesController.getInstance(this).getCategory(categoryId);
        if (categoryId == -2 && !category.cube.equals("")) {
            // Category linked to a cube: load the cube by its slug
            this.loaded = false;
            SharedPreferences prefs = this.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
            String auth_token = prefs.getString("auth_token", null);
            if (auth_token != null) {
                MyIntentService.startGetCubeBySlug(this, category.cube.substring(1, category.cube.length() - 1));
            } else {
                MyIntentService.startGetCubeBySlugNoToken(this, category.cube.substring(1, category.cube.length() - 1));
            }
        } else {
            Intent intent = new Intent(this, CategoriesActivity.class);
            intent.putExtra("com.tortedex.beqbe.CATEGORY", category);
            this.startActivity(intent);
        }
    }

    /**
     * Finishes at once when there are no extras. A Creation extra is swapped for the cached Cube
     * with the same id, and a Cube extra is used as is. A known cube is rendered right away and,
     * unless it was just created, a fresh copy is requested by id with a progress dialog. When
     * only an id is known, nothing is rendered until the GET_CUBE broadcast arrives.
     * is_just_created skips every fetch.
     */
    private void readIntentExtras() {
        Intent intent = this.getIntent();
        Bundle parameters = intent.getExtras();
        if (parameters == null) {
            this.finish();
            return;
        }

        // Default for ownership when no cube is passed in. It is overwritten below when a cube is
        // known.
        this.isMine = parameters.getBoolean("com.tortedex.beqbe.IS_MINE", false);
        boolean is_create = parameters.getBoolean("is_just_created", false);
        Serializable cubeSerializable = parameters.getSerializable("com.tortedex.beqbe.CUBE");
        int cubeId = parameters.getInt("com.tortedex.beqbe.CUBE_ID", 0);
        if (cubeSerializable != null) {
            if (cubeSerializable instanceof Creation) {
                cubeId = ((Creation) cubeSerializable).id;
                this.cube = CubeCache.getInstance(this).getCube(((Creation) cubeSerializable).id);
            } else {
                this.cube = (Cube) cubeSerializable;
            }
            if (this.cube != null) {
                // Ownership uses the first non-zero creator field: creator_user_id against the
                // stored user id, then creator_profile_id against the stored profile id, then
                // creator.id against the profile id. The last check uses -11 as its default
                // instead of 0.
                if (this.cube.creator_user_id != 0) {
                    this.isMine = this.cube.creator_user_id == this.prefs.getInt("com.tortedex.beqbe.USER_ID", 0);
                } else if (this.cube.creator_profile_id != 0) {
                    this.isMine = this.cube.creator_profile_id == this.prefs.getInt("com.tortedex.beqbe.PROFILE_ID", 0);
                } else if (this.cube.creator != null) {
                    this.isMine = this.cube.creator.id == this.prefs.getInt("com.tortedex.beqbe.PROFILE_ID", -11);
                }
                // The cube passed in is shown immediately. A fresh copy is still fetched, and the
                // GET_CUBE branch of cubeReceiver re-renders it when it arrives.
                if (this.cube.id != 0 && !is_create) {
                    this.showProgressDialog(this.getString(R.string.cargando_cubo));
                    MyIntentService.startGetCube(this, this.cube.id);
                }
                // Ingredients are put in their natural order before rendering, the same as in the
                // GET_CUBE branch, so both renders list them the same way.
                Collections.sort(this.cube.ingredients);
                this.loadCubeHtml(this.cube);
                this.loadThumbnail();
            } else {
                // Cache miss for a Creation. An empty Cube keeps later code off null while the
                // cube is fetched by its id.
                this.cube = new Cube();
                if (cubeId != 0 && !is_create) {
                    this.showProgressDialog(this.getString(R.string.cargando_cubo));
                    MyIntentService.startGetCube(this, cubeId);
                }
            }
        } else if (cubeId != 0){
            if (!is_create) {
                this.showProgressDialog(this.getString(R.string.cargando_cubo));
                MyIntentService.startGetCube(this, cubeId);
            }
        }

        if (this.isMine) {
            for (Ingredient i : this.cube.ingredients) {
                if (!"header".equals(i.kind)
                        && !"title".equals(i.kind)
                        && !"subtitle".equals(i.kind)
                        && !i.uploaded) {
                    break;
                }
            }
        }
    }

    /**
     * Builds the page with CubeHtmlBuilder, re-reading the token from preferences on every call.
     * It loads the page with the site's base URL, so relative URLs in the HTML resolve against
     * that site. Links to that site are then routed by the site branch of
     * shouldOverrideUrlLoading.
     */
    private void loadCubeHtml(Cube cube) {
        SharedPreferences prefs = this.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
        String auth_token = prefs.getString("auth_token", null);
        String htmlString = new CubeHtmlBuilder(this, cube, this.categories, auth_token, true, this.webView).getHtml();
        this.webView.loadDataWithBaseURL("https://videoportal.example/", htmlString, "text/html", "UTF-8", null);
    }

    /**
     * The source is chosen in order: external_file_url, then the local filePath, then getMaxUrl.
     * Nothing changes when the cube has no thumbnail. When the external URL contains " (", only
     * its last path segment is replaced with the encoded resize request from buildResizeUrl. For
     * example "a/b/pic (1).jpg" splits into ["a","b","pic (1).jpg"] and becomes "a/b/" plus the
     * encoded string.
     */
    private void loadThumbnail() {
        if (this.cube.thumbnail != null) {
            if (this.cube.thumbnail.external_file_url != null) {
                if (this.cube.thumbnail.external_file_url.contains(" (")) {
                    String[] image_split = this.cube.thumbnail.external_file_url.split("/");
                    String img_id = image_split[image_split.length - 1];
                    if (img_id.contains(" (")) {
                        // File name with a space: replace it with an encoded resize request
                        image_split[image_split.length - 1] = buildResizeUrl(img_id);
                    }
                    // Rejoins the segments with "/" between them and none after the last one.
                    // String.split drops trailing empty pieces, so a trailing slash in the
                    // original URL is not kept.
                    String new_img_url = "";
                    int i = 0;
                    for (String img_split_part : image_split) {
                        if (i == image_split.length - 1) {
                            new_img_url += img_split_part;
                        } else {
                            new_img_url += img_split_part + "/";
                        }
                        i++;
                    }
                    Glide
                            .with(this)
                            .load(new_img_url)
                            .apply(this.imageOptions)
                            .into(this.backdropView);
                } else {
                    // No space (default)
                    Glide
                            .with(this)
                            .load(this.cube.thumbnail.external_file_url)
                            .apply(this.imageOptions)
                            .into(this.backdropView);
                }
            } else if (this.cube.thumbnail.filePath != null) {
                Glide
                        .with(this)
                        .load(new File(this.cube.thumbnail.filePath))
                        .apply(this.imageOptions)
                        .into(this.backdropView);
            } else {
                Glide
                        .with(this)
                        .load(this.cube.thumbnail.getMaxUrl())
                        .apply(imageOptions)
                        .into(this.backdropView);

            }
        }
    }

    /**
     * Positive button of every login notice shown here, from toggleSaved, the bridge, the webinar
     * link and the private-cube check.
     */
    @Override
    public void onConfirm() {
        this.startActivity(new Intent(this, HomeActivity.class));
    }

    /**
     * Collapses the categories panel first so it is not left open behind the screen that
     * openCategory starts.
     */
    @Override
    public void onItemSelected(int categoryId) {
        this.bottomNav.hideCategories();
        this.openCategory(categoryId);
    }

    // menu controller getter
    @Override
    public CubeMenuController getCubeMenuController() {
        return this.cubeMenu;
    }

    @Override
    public void onMenuButtonClicked(int id) {
        // Only the left button is handled; other ids do nothing.
        switch (id) {
            case R.id.btn_left:
                if(this.isMine) {
                    this.openEditCube();
                } else {
                    this.toggleSaved();
                }
        }
    }

    public CubeAnalytics getTrackerHelper() {
        return CubeAnalytics.getInstance();
    }

    /**
     * Back first closes an expanded categories panel and stays on the page. Otherwise a keyboard
     * margin is cleared unless a full-screen video is showing, and then the default back handling
     * runs.
     */
    @Override
    public void onBackPressed() {
        if (this.bottomNav.isCategoriesExpanded()) {
            this.bottomNav.hideCategories();
        } else {
            if (this.hasBottomMargin) {
                if (!this.isCustomViewShowing()) {
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) this.scrollView.getLayoutParams();
                    layoutParams.bottomMargin = 0;
                    this.scrollView.setLayoutParams(layoutParams);
                    this.hasBottomMargin = false;
                }

            }
            super.onBackPressed();
        }
    }

    /**
     * The home image and the user name both return to MainCubesActivity. CLEAR_TOP reuses an
     * existing instance in the back stack and finishes the activities above it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home:
            case R.id.user_name:
                Intent i = new Intent(this, MainCubesActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(i);
                break;
        }
    }

    /**
     * Exposed to page scripts under the name "ok". Its methods are called on a WebView thread, not
     * the UI thread, so view changes are posted with runOnUiThread.
     */
    class JsBridge {

        /**
         * Zeroes the scroll view's bottom margin and clears hasBottomMargin. Both are applied
         * together on the UI thread.
         */
        @JavascriptInterface
        public void removeWebViewParentMargin() {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) CubeActivityWebView.this.scrollView.getLayoutParams();
            layoutParams.bottomMargin = 0;
            Runnable changeParams =  new Runnable() {
                @Override
                public void run() {
                    CubeActivityWebView.this.hasBottomMargin = false;
                    CubeActivityWebView.this.scrollView.setLayoutParams(layoutParams);
                }
            };
            CubeActivityWebView.this.runOnUiThread(changeParams);

        }

        @JavascriptInterface
        public void resizeWebView() {
            final View decorView = getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    decorView.getWindowVisibleDisplayFrame(r);

                    //Calculate the height that has changed
                    int hiddenDifference = cubeMenu.screenHeight - r.bottom;

                    boolean keyboardShown = false;

                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) CubeActivityWebView.this.scrollView.getLayoutParams();
                    // Only a negative difference clears the margin and stops listening. A
                    // difference of exactly 0 still counts as keyboard shown, with a zero margin,
                    // and keeps the listener.
                    if(hiddenDifference < 0){
                        layoutParams.bottomMargin = 0;
                        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        keyboardShown = true;
                        layoutParams.bottomMargin = hiddenDifference;
                    }
                    // Copied into a final local so the runnable can read it. hasBottomMargin is
                    // set true on both branches.
                    final boolean finalKeyboardShown = keyboardShown;
                    Runnable changeParams =  new Runnable() {
                        @Override
                        public void run() {
                            CubeActivityWebView.this.hasBottomMargin = true;
                            CubeActivityWebView.this.scrollView.setLayoutParams(layoutParams);
                            if (finalKeyboardShown) {
                                // Posted again so fullScroll runs after the new margin has been
                                // laid out, not against the old height.
                                CubeActivityWebView.this.scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        CubeActivityWebView.this.scrollView.fullScroll(View.FOCUS_DOWN);
                                    }
                                });
                            }
                        }
                    };
                    CubeActivityWebView.this.runOnUiThread(changeParams);
                }
            });
        }

        @JavascriptInterface
        public void scrollToBottom() {
            Runnable scroll =  new Runnable() {
                @Override
                public void run() {
                    CubeActivityWebView.this.scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            CubeActivityWebView.this.scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            };
            CubeActivityWebView.this.runOnUiThread(scroll);
        }

        @JavascriptInterface
        public void sendCommentToServer(final String comment_text) {
            JsonObject comment_json = new JsonObject();
            comment_json.addProperty("text", comment_text);

            JsonObject body = new JsonObject();
            body.add("comment", comment_json);
            Cache cache = new Cache(CubeActivityWebView.this.getCacheDir(), 10 * 1024 * 1024);

            Call<Void> call = RetrofitBuilder.createService(BeqbeClient.class, cache)
                    .sendComment(CubeActivityWebView.this.cube.id, body, CubeActivityWebView.this.authToken);
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    CubeActivityWebView.this.webView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (response.isSuccessful()) {
                                CubeActivityWebView.this.webView.loadUrl("javascript:addMessageTolist()");
                            } else {
                                Toast.makeText(CubeActivityWebView.this, R.string.error_posting_comment, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    Toast.makeText(CubeActivityWebView.this, R.string.error_posting_comment, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @JavascriptInterface
        public void showLoginDialog() {
            Runnable openDialog =  new Runnable() {
                @Override
                public void run() {
                    NoticeDialogFragment.newInstance(
                            R.string.need_login_title,
                            R.string.need_login_msg).show(CubeActivityWebView.this.getSupportFragmentManager(), "log in");
                }
            };
            CubeActivityWebView.this.runOnUiThread(openDialog);
        }


    }

    /**
     * Handles HTML5 full-screen video by hiding the app bar, page and menu, and by showing the
     * video in customViewContainer until the WebView or the back key hides it.
     */
    private class FullscreenChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            this.onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);

            // if a view already exists then immediately terminate the new one
            if (CubeActivityWebView.this.customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            CubeActivityWebView.this.customView = view;
            CubeActivityWebView.this.findViewById(R.id.app_bar).setVisibility(View.INVISIBLE);
            CubeActivityWebView.this.scrollView.setVisibility(View.INVISIBLE);
            CubeActivityWebView.this.cubeMenu.hideMenu();
            CubeActivityWebView.this.customViewContainer.setVisibility(View.VISIBLE);
            CubeActivityWebView.this.customViewContainer.addView(view, new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            CubeActivityWebView.this.customViewCallback = callback;

            // let the user rotate the screen while the video is in full screen
            CubeActivityWebView.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();

            // forcefully set orientation back to portrait
            CubeActivityWebView.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // user is exiting the full screen mode
            if (CubeActivityWebView.this.customView == null) {
                return;
            }

            CubeActivityWebView.this.cubeMenu.showMenu();
            CubeActivityWebView.this.findViewById(R.id.app_bar).setVisibility(View.VISIBLE);
            CubeActivityWebView.this.scrollView.setVisibility(View.VISIBLE);
            CubeActivityWebView.this.customViewContainer.setVisibility(View.GONE);
            CubeActivityWebView.this.customView.setVisibility(View.GONE);
            CubeActivityWebView.this.customViewContainer.removeView(customView);
            CubeActivityWebView.this.customView = null;
            CubeActivityWebView.this.customViewCallback.onCustomViewHidden();

        }

    }

    /**
     * Closes the progress dialog when a page finishes loading, and handles every link tap itself.
     */
    private class PageWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Also runs for the locally built HTML, so a dialog opened for a fetch can close when
            // the first render finishes.
            CubeActivityWebView.this.hideProgressDialog();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("intent://")) {
                try {
                    // The parsed intent is made to resolve like a browser link. It gets
                    // CATEGORY_BROWSABLE, loses any explicit component and selector, and has its
                    // URI permission grant flags cleared. It starts only when resolveActivity
                    // finds a default handler; otherwise the tap is just consumed.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (intent != null) {
                        view.stopLoading();

                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));

                        PackageManager packageManager = CubeActivityWebView.this.getPackageManager();
                        ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (info != null) {
                            CubeActivityWebView.this.startActivity(intent);
                        }

                        return true;
                    }
                } catch (URISyntaxException e) {
                    //not an intent uri
                    e.printStackTrace();
                }
            } else {
                if (url.startsWith("custom:///gotoqube") || url.startsWith("custom:///gotoprofile")) {
                    int parsedId = 0;

                    String[] customUrl = url.split("-");
                    try {
                        parsedId = Integer.parseInt(customUrl[1]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        return true;
                    }

                    Intent intent;

                    // A cube link opens a new instance of this activity with only the id, so
                    // readIntentExtras fetches the cube there.
                    if (url.startsWith("custom:///gotoqube")) {
                        intent = new Intent(CubeActivityWebView.this, CubeActivityWebView.class);
                        intent.putExtra("com.tortedex.beqbe.CUBE_ID", parsedId);
                    } else {
                        int mUserId = CubeActivityWebView.this.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE).getInt("com.tortedex.beqbe.USER_ID", 0);
                        boolean isMine = false;
                        // A profile matching the stored user id opens the user's own profile
                        // screen without an id. Any other id opens OtherProfileActivity with that
                        // id.
                        if (parsedId == mUserId) {
                            isMine = true;
                        }
                        if (!isMine) {
                            intent = new Intent(CubeActivityWebView.this, OtherProfileActivity.class);
                            intent.putExtra("com.tortedex.beqbe.USER_ID", parsedId);
                        } else {
                            intent = new Intent(CubeActivityWebView.this, ProfileActivityMain.class);
                        }
                        intent.putExtra("com.tortedex.beqbe.IS_MINE", isMine);
                    }
                    CubeActivityWebView.this.startActivity(intent);


                    return true;
                } else if (url.startsWith("custom:///category")) {
                    int parsedId = 0;

                    // Parsed the same way as the cube links. The matching category's name is
                    // looked up only for the analytics label.
                    String[] customUrl = url.split("-");
                    try {
                        parsedId = Integer.parseInt(customUrl[1]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        return true;
                    }

                    String title = null;
                    for (Category category : CubeActivityWebView.this.categories) {
                        if (category.id == parsedId) {
                            title = category.name;
                            break;
                        }
                    }

                    // Tracking category click from cube
                    com.google.android.gms.analytics.HitBuilders.EventBuilder googleAnalyticsCategoryHitBuilder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
                    googleAnalyticsCategoryHitBuilder.setCategory("Action");
                    googleAnalyticsCategoryHitBuilder.setAction("Pulsar Categoria");
                    // The label joins the id and the name with nothing between them; for example 7
                    // and "Music" give "7Music". A missing category gives "7null".
                    googleAnalyticsCategoryHitBuilder.setLabel(parsedId + title);
                    CubeActivityWebView.this.analyticsTracker.send(googleAnalyticsCategoryHitBuilder.build());

                    CubeActivityWebView.this.openCategory(parsedId);
                    return true;
                } else if (url.startsWith("custom:///etiqueta")) {
                    String[] customUrl = url.split("-");
                    if (customUrl.length > 1 && !TextUtils.isEmpty(customUrl[1])) {
                        Intent intent = new Intent(CubeActivityWebView.this, SearchActivity.class);
                        intent.putExtra("com.tortedex.beqbe.STRING_TO_SEARCH", customUrl[1].replace(" ", "+"));
                        CubeActivityWebView.this.startActivity(intent);
                    }
                    return true;
                } else if (url.startsWith("https://videoportal.example/")) {
                    // Links to the site itself are mapped to app requests by their first path
                    // segment. The root and "help" are ignored. "p/<slug>" fetches a profile,
                    // "category" fetches the grid for id 148, and any other first segment is used
                    // as a cube slug. The results are handled in cubeReceiver.
                    Uri uri = Uri.parse(url);
                    // A link to the site root names no page to open.
                    if (uri.getPathSegments().isEmpty()) {
                        return true;
                    }
                    String parsedSlug = uri.getPathSegments().get(0);
                    if ("p".equals(parsedSlug)) {
                        // A p/ link without a slug names no profile.
                        if (uri.getPathSegments().size() < 2) return true;
                        parsedSlug = uri.getPathSegments().get(1);
                        CubeActivityWebView.this.loaded = false;
                        MyIntentService.startGetProfileBySlug(CubeActivityWebView.this, parsedSlug);
                    } else {
                        if ("help".equals(parsedSlug)) {
                            return true;
                        } else {
                            if ("category".equals(parsedSlug)) {
                                // Open category item
                                if (uri.getPathSegments().size() > 1 && uri.getPathSegments().get(1).equals("videos")) {
                                    CubeActivityWebView.this.loaded = false;
                                }
                                MyIntentService.startGetGrid(CubeActivityWebView.this, 148, 0);
                            } else {
                                // Open cube
                                CubeActivityWebView.this.loaded = false;
                                MyIntentService.startGetCubeBySlugNoToken(CubeActivityWebView.this, parsedSlug);
                            }

                        }
                    }
                } else if (url.startsWith("custom:///gotowebinar")) {
                    // Handled only when isLoggedIn holds; otherwise the login notice is shown. The
                    // webinar id is the text after the first "-". Any exception is printed and the
                    // tap is consumed.
                    try {
                        if (isLoggedIn()) {
                            showProgressDialog(getString(R.string.loading));
                            String[] customUrl = url.split("-");
                            String goToWebinarId = customUrl[1];
                            loaded = false;

                            SharedPreferences prefs = appContext.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
                            Set<String> userWebinars = prefs.getStringSet("com.tortedex.beqbe.WEBINARS", Collections.<String>emptySet());
                            String currentWebinarId = prefs.getString("WebinarActual", "0");
                            SharedPreferences.Editor editor = prefs.edit();
                            // Si hay un id actual y el webinar no está en la lista, se añade el id actual a la lista.
                            if (!"0".equals(currentWebinarId) && !userWebinars.contains(goToWebinarId)) {
                                Set<String> updatedList = new HashSet<String>(userWebinars);
                                updatedList.add(currentWebinarId);
                                editor.putStringSet("com.tortedex.beqbe.WEBINARS", updatedList).apply();

                            }

                            // The reply arrives as GO_TO_WEBINAR_URL, which is why loaded was
                            // reset above.
                            MyIntentService.startGoToWebinarUrl(CubeActivityWebView.this, goToWebinarId);
                        } else {
                            NoticeDialogFragment.newInstance(
                                    R.string.need_login_title,
                                    R.string.need_login_msg).show(getSupportFragmentManager(), "log in");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } else if (url.startsWith("http")) {
                    // Plain web links and any other scheme are handed to an external app with
                    // ACTION_VIEW.
                    CubeActivityWebView.this.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
                }
                else {
                    CubeActivityWebView.this.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
                }
            }
            return true;
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        // Views and prefs must be set up before readIntentExtras at the end, because it renders
        // into webView and backdropView and reads ownership ids from prefs.
        super.onCreate(savedInstanceState);

        this.getTrackerHelper().trackScreen(this);
        MyIntentService.startGetUserWebinars(this);

        this.setContentView(R.layout.activity_cube_webview);

        // Used by the webinar link handler to read preferences.
        this.appContext = this.getBaseContext();

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) this.getApplication();
        this.analyticsTracker = application.getTracker();

        this.appBarLayout = (AppBarLayout) this.findViewById(R.id.app_bar);
        ViewGroup parent = (ViewGroup) this.appBarLayout.getParent();

        if (savedInstanceState != null) {
            if (this.webView != null) {
                this.webView.restoreState(savedInstanceState);
            }
        }

        // Pan mode keeps the window from resizing for the keyboard; room for typing comes from the
        // margins that resizeWebView sets. The keyboard also starts hidden.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The menu is attached to the app bar's parent with the HOME type. The GET_CUBE branch of
        // the receiver switches it to an own-cube or other-cube type.
        this.setCubeMenu(new CubeMenuController(this, parent, CubeMenuType.HOME));
        this.cubeMenu.setOnMenuButtonClickListener(this);

        // Glide caches the transformed image on disk and shows the default picture both while
        // loading and on failure.
        this.imageOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);

        this.categories = CategoriesController.getInstance(this).getCategories();
        // Facebook share dialog
        CallbackManager callbackManager = CallbackManager.Factory.create();
        this.shareDialog = new com.facebook.share.widget.ShareDialog(this);
        this.shareDialog.registerCallback(callbackManager, new FacebookCallback<com.facebook.share.Sharer.Result>() {
            @Override
            public void onSuccess(com.facebook.share.Sharer.Result result) {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }
        });


        this.toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.backdropView = this.findViewById(R.id.main_backdrop);

        // Disable dragging of the app bar
        if (this.appBarLayout.getLayoutParams() != null) {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) this.appBarLayout.getLayoutParams();
            AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
            behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(AppBarLayout appBarLayout) {
                    return false;
                }
            });
            layoutParams.setBehavior(behavior);
        }

        this.scrollView = (NestedScrollView) this.findViewById(R.id.webViewParent);
        this.customViewContainer = (FrameLayout) this.findViewById(R.id.customViewContainer);

        this.webView = this.findViewById(R.id.web_view);

        // Chrome client initialization
        this.chromeClient = new FullscreenChromeClient();
        this.webView.setWebChromeClient(this.chromeClient);

        // Web view client
        this.webView.setWebViewClient(new PageWebViewClient());

        // JavaScript is required by the page and by the "ok" bridge. LOAD_CACHE_ELSE_NETWORK uses
        // any cached copy of a resource, even an expired one, before going to the network. A fixed
        // mobile Chrome user agent is sent with page requests.
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setLoadsImagesAutomatically(true);
        this.webView.getSettings().setAllowContentAccess(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setAllowFileAccess(true);
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        this.webView.getSettings().setBuiltInZoomControls(false);
        this.webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        this.webView.getSettings().setAllowFileAccessFromFileURLs(true);
        this.webView.getSettings().setBlockNetworkImage(false);
        this.webView.getSettings().setBlockNetworkLoads(false);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 10; SM-A205U) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.101 Mobile Safari/537.36.");
        CubeActivityWebView.JsBridge jsBridge = new CubeActivityWebView.JsBridge();
        // Page scripts reach the JsBridge methods as window.ok.
        this.webView.addJavascriptInterface(jsBridge, "ok");

        // On finger up, an image hit with an http or https URL is opened in an external image
        // viewer, and a failure to start one is only logged. Returning false lets the WebView
        // still handle the touch normally.
        this.webView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                WebView.HitTestResult hr = ((WebView)v).getHitTestResult();
                if (WebView.HitTestResult.IMAGE_TYPE==hr.getType()) {
                    String imgUrl = hr.getExtra();
                    if (imgUrl != null && imgUrl.startsWith("http")) {
                        try {
                            // Open the image in an external viewer
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setDataAndType(Uri.parse(imgUrl), "image/*");
                            startActivity(i);
                        } catch (Exception e) {
                            Log.e("StartActivityError", e.getLocalizedMessage());
                        }
                    }
                }
            }
            return false;
        });

        DisplayUtils.dpToPx(80.0 * 3);
        DisplayUtils.getStatusBarHeight(this);

        this.prefs = this.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
        this.authToken = this.prefs.getString("auth_token", null);

        // Receives the service results for this screen. Each one first hides the progress dialog,
        // and all are skipped while loaded is true. The slug, profile, grid and webinar results
        // usually lead to another activity, while GET_CUBE and ING_UPLOADED re-render this page.
        this.cubeReceiver = new BroadcastReceiver() {
            // Uses the same rule as isLoggedIn: false only when the user id is 0 and the token is
            // null or empty.
            private boolean hasLoginSession(Context context) {
                SharedPreferences prefs = context.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
                int user_id = prefs.getInt("com.tortedex.beqbe.USER_ID", 0);
                String auth_token = prefs.getString("auth_token", null);
                if (user_id == 0 && TextUtils.isEmpty(auth_token)) {
                    return false;
                }
                return true;
            }
            @Override
            public void onReceive(Context context, Intent intent) {
                CubeActivityWebView.this.hideProgressDialog();

                // Once any result has been handled, later broadcasts of every action, including
                // save and upload results, are dropped here until a link handler or openCategory
                // resets the flag.
                if (CubeActivityWebView.this.loaded) {
                    return;
                }

                // A cube found by slug is opened in a new instance of this activity, which fetches
                // it again by id. The exception is a privacy_level of 0 with no login session,
                // which shows the login notice instead. A null cube returns early and leaves
                // loaded false.
                if ("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG".equals(intent.getAction())
                        || "com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG_NOTOKEN".equals(intent.getAction())) {
                    Cube parsedCube = (Cube) intent.getSerializableExtra("com.tortedex.beqbe.CUBE");
                    if (parsedCube == null) return;
                    CubeActivityWebView.this.cube = parsedCube;

                    if (CubeActivityWebView.this.cube.privacy_level == 0 && !hasLoginSession(context)) {
                        NoticeDialogFragment.newInstance(
                                R.string.need_login_title,
                                R.string.need_login_msg).show(CubeActivityWebView.this.getSupportFragmentManager(), "log in");
                    } else {
                        Intent cubeIntent = new Intent(CubeActivityWebView.this, CubeActivityWebView.class);
                        cubeIntent.putExtra("com.tortedex.beqbe.CUBE", cube);
                        // Stops listening to app bar offsets before leaving. onPause removes the
                        // same listener again.
                        CubeActivityWebView.this.appBarLayout.removeOnOffsetChangedListener(CubeActivityWebView.this);
                        CubeActivityWebView.this.startActivity(cubeIntent);
                    }

                } else {
                    // An error only shows a toast. Success replaces the cube, recomputes ownership
                    // with the same order as readIntentExtras (with a -2 default for the last
                    // check), fills the header, renders the page and reloads the thumbnail. The
                    // menu type is set afterwards on both paths from the current isMine.
                    if ("com.tortedex.beqbe.services.action.GET_CUBE".equals(intent.getAction())) {
                        if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                            Toast.makeText(context, R.string.error_obtener_cubo, Toast.LENGTH_SHORT).show();
                        } else {
                            Cube parsedCube = (Cube) intent.getSerializableExtra("com.tortedex.beqbe.CUBE");
                            if (parsedCube == null) return;
                            CubeActivityWebView.this.cube = parsedCube;
                            if (CubeActivityWebView.this.cube.creator_user_id != 0) {
                                CubeActivityWebView.this.isMine =
                                        CubeActivityWebView.this.cube.creator_user_id == CubeActivityWebView.this.prefs.getInt("com.tortedex.beqbe.USER_ID", 0);
                            } else if (CubeActivityWebView.this.cube.creator_profile_id != 0) {
                                CubeActivityWebView.this.isMine =
                                        CubeActivityWebView.this.cube.creator_profile_id == CubeActivityWebView.this.prefs.getInt("com.tortedex.beqbe.PROFILE_ID", 0);
                            } else if (CubeActivityWebView.this.cube.creator != null) {
                                CubeActivityWebView.this.isMine =
                                        CubeActivityWebView.this.cube.creator.id == CubeActivityWebView.this.prefs.getInt("com.tortedex.beqbe.PROFILE_ID", -2);
                            }
                            // Fill headers
                            CubeActivityWebView.this.titleView.setText(CubeActivityWebView.this.cube.name);
                            if (CubeActivityWebView.this.cube.scheduled) {
                                try {
                                    // Parses a timestamp with a numeric zone offset, then
                                    // reformats the same Date as day/month/year hour:minute in the
                                    // device's default zone. A parse failure is printed and leaves
                                    // the date text unchanged.
                                    SimpleDateFormat source = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
                                    Date parsed = source.parse(CubeActivityWebView.this.cube.scheduledDate);
                                    source.applyPattern("dd/MM/yyyy HH:mm");
                                    String dateString = source.format(parsed);
                                    CubeActivityWebView.this.dateView.setText(dateString + " (Horario peninsular)");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if (CubeActivityWebView.this.isMine) {
                                for (Ingredient i : CubeActivityWebView.this.cube.ingredients) {
                                    if (!"header".equals(i.kind)
                                            && !"title".equals(i.kind)
                                            && !"subtitle".equals(i.kind)
                                            && !i.uploaded) {
                                        break;
                                    }
                                }
                            }
                            Collections.sort(CubeActivityWebView.this.cube.ingredients);
                            CubeActivityWebView.this.loadCubeHtml(parsedCube);
                            CubeActivityWebView.this.loadThumbnail();

                            // Only the user's own cubes are cached. readIntentExtras later reads
                            // this cache when it is given a Creation.
                            if (CubeActivityWebView.this.isMine) {
                                CubeCache.getInstance(CubeActivityWebView.this).saveCube(parsedCube);
                            }
                        }

                        if (CubeActivityWebView.this.isMine) {
                            CubeActivityWebView.this.cubeMenu.setMenuType(CubeMenuType.USER_CUBE);
                        } else {
                            CubeActivityWebView.this.cubeMenu.setMenuType(CubeMenuType.OTHER_CUBE_NO_USER);
                        }

                    } else if ("com.tortedex.beqbe.services.action.SAVE_CUBE".equals(intent.getAction())) {
                        if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                            if (intent.hasExtra("cube_exists")) {
                                Toast.makeText(context, intent.getStringExtra("cube_exists"), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, R.string.error_guardar_cubo, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            CubeActivityWebView.this.cube.saved_by_user = true;
                        }

                    } else if ("com.tortedex.beqbe.services.action.UNSAVE_CUBE".equals(intent.getAction())) {
                        if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                            Toast.makeText(context, R.string.error_guardar_cubo, Toast.LENGTH_SHORT).show();
                        } else {
                            CubeActivityWebView.this.cube.saved_by_user = false;
                        }

                    } else if ("com.tortedex.beqbe.services.action.GET_PROFILE_BYSLUG".equals(intent.getAction())) {
                        if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                            Toast.makeText(context, R.string.error_obtener_perfil, Toast.LENGTH_SHORT).show();
                        } else {
                            int parsedUserId = intent.getIntExtra("com.tortedex.beqbe.USER_ID", 0);
                            if (parsedUserId == 0) return;

                            int mUserId = CubeActivityWebView.this.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE).getInt("com.tortedex.beqbe.USER_ID", 0);
                            boolean isMine = parsedUserId == mUserId;

                            Intent profileIntent;
                            if (!isMine) {
                                profileIntent = new Intent(CubeActivityWebView.this, OtherProfileActivity.class);
                                profileIntent.putExtra("com.tortedex.beqbe.USER_ID", parsedUserId);
                            } else {
                                profileIntent = new Intent(CubeActivityWebView.this, ProfileActivityMain.class);
                            }
                            profileIntent.putExtra("com.tortedex.beqbe.IS_MINE", isMine);
                            CubeActivityWebView.this.startActivity(profileIntent);
                            CubeActivityWebView.this.finish();
                        }
                    } else if ("com.tortedex.beqbe.services.action.GET_GRID".equals(intent.getAction())) {
                        if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                            Toast.makeText(context, "Error al cargar los vídeos", Toast.LENGTH_SHORT).show();
                        } else {
                            Intent homeIntent = new Intent(CubeActivityWebView.this, CategoriesActivity.class);

                            homeIntent.putExtra("com.tortedex.beqbe.CATEGORY", CategoriesController.getInstance(CubeActivityWebView.this).getCategory(148));
                            CubeActivityWebView.this.startActivity(homeIntent);
                            CubeActivityWebView.this.finish();
                        }
                    } else if ("com.tortedex.beqbe.services.action.ING_UPLOADED".equals(intent.getAction())) {
                        if (!intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                            Cube parsedCube = (Cube) intent.getSerializableExtra("com.tortedex.beqbe.CUBE");
                            if (parsedCube != null) {
                                CubeActivityWebView.this.cube = parsedCube;
                                CubeCache.getInstance(CubeActivityWebView.this).saveCube(parsedCube);
                                for (Ingredient i : CubeActivityWebView.this.cube.ingredients) {
                                    if (!"header".equals(i.kind)
                                            && !"title".equals(i.kind)
                                            && !"subtitle".equals(i.kind)
                                            && !i.uploaded) {
                                        break;
                                    }
                                }
                                CubeActivityWebView.this.loadCubeHtml(parsedCube);
                            }
                        }
                    } else if ("com.tortedex.beqbe.services.action.GO_TO_WEBINAR_URL".equals(intent.getAction())) {
                        if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                            Toast.makeText(context, R.string.unable_to_load_go_to_webinard_link, Toast.LENGTH_SHORT).show();
                        } else {
                            String webinarUrl = intent.getStringExtra("GoToWebinarUrl");
                            intent.removeExtra("GoToWebinarUrl");

                            SharedPreferences prefs = CubeActivityWebView.this.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
                            boolean isLess20 = prefs.getBoolean("com.tortedex.beqbe.LESS_THAN_20", false);
                            if (webinarUrl != null && !webinarUrl.isEmpty() && isLess20) {
                                if (webinarUrl.startsWith("http")) {
                                    // loadUrl starts navigation directly; shouldOverrideUrlLoading
                                    // is not called for this load, only for links tapped inside
                                    // the loaded page.
                                    CubeActivityWebView.this.webView.loadUrl(webinarUrl);
                                } else {
                                    // Cargar cubo con slug
                                    CubeActivityWebView.this.showProgressDialog(CubeActivityWebView.this.getString(R.string.loading));
                                    if (webinarUrl.startsWith("/")) {
                                        webinarUrl = webinarUrl.substring(1);
                                    }

                                    MyIntentService.startGetCubeBySlugNoToken(CubeActivityWebView.this, webinarUrl);
                                    CubeActivityWebView.this.loaded = false;
                                    return;
                                }
                            }
                            else {
                                // Recargar la actividad
                                if (!isLess20) {
                                    CubeActivityWebView.this.recreate();
                                } else {
                                    Toast.makeText(context, "Vídeo no disponible", Toast.LENGTH_SHORT).show();
                                }

                            }
                        }
                    }
                }
                // Reached by every path without an early return, including error toasts, so after
                // this point later broadcasts are skipped.
                CubeActivityWebView.this.loaded = true;
            }
        };

        // Category choices from the bottom bar come back through onItemSelected.
        this.bottomNav = new MainNavigationListener(this,
                ((BottomNavigationView) this.findViewById(R.id.bottom_navigation_bar)), this.findViewById(R.id.main_categories));
        this.bottomNav.setCategoryListener(this);

        this.homeButton = (CircleImageView) this.findViewById(R.id.home);
        this.homeButton.setOnClickListener(this);

        this.titleView = this.findViewById(R.id.action_bar_title);
        this.dateView = this.findViewById(R.id.date);


        this.readIntentExtras();
        // Does nothing when the cube has no thumbnail, such as the empty Cube left when only an id
        // was passed.
        this.loadThumbnail();
    }

    @Override
    protected void onDestroy() {
        // The WebView is detached from its parent before destroy() releases it.
        if (this.webView != null) {
            ViewGroup parent = (ViewGroup) this.webView.getParent();
            if (parent != null) {
                parent.removeView(this.webView);
            }
            this.webView.removeAllViews();
            this.webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // back closes the full screen video view if one is shown
        if (keyCode == KeyEvent.KEYCODE_BACK && this.isCustomViewShowing()) {
            this.hideCustomView();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        intent.getBooleanExtra("reset_cube", false);
        this.setIntent(intent);
    }

    @Override
    protected void onPause() {
        // Stops WebView timers and media, pauses and hides the cube menu, closes the dialog, and
        // unregisters the receiver and app bar listener added in onResume.
        super.onPause();
        this.webView.onPause();
        if (this.cubeMenu != null) {
            this.cubeMenu.pause();
            this.cubeMenu.setVisible(false);
        }
        this.hideProgressDialog();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.cubeReceiver);
        this.appBarLayout.removeOnOffsetChangedListener(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the flag written under LOADED by the persistable onSaveInstanceState overload;
        // it is false when that key was never written.
        super.onRestoreInstanceState(savedInstanceState);
        this.loaded = savedInstanceState.getBoolean(LOADED, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.webView.onResume();
        this.appBarLayout.addOnOffsetChangedListener(this);
        this.cubeMenu.resume();

        IntentFilter intentFilter = new IntentFilter("com.tortedex.beqbe.services.action.GET_CUBE");
        intentFilter.addAction("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG_NOTOKEN");
        intentFilter.addAction("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG");
        intentFilter.addAction("com.tortedex.beqbe.services.action.GET_PROFILE_BYSLUG");
        intentFilter.addAction("com.tortedex.beqbe.services.action.GET_GRID");
        intentFilter.addAction("com.tortedex.beqbe.services.action.GO_TO_WEBINAR_URL");
        if (this.isMine) {
            intentFilter.addAction("com.tortedex.beqbe.services.action.ING_UPLOADED");
        } else {
            intentFilter.addAction("com.tortedex.beqbe.services.action.SAVE_CUBE");
            intentFilter.addAction("com.tortedex.beqbe.services.action.UNSAVE_CUBE");
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(this.cubeReceiver, intentFilter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the WebView's history into the same bundle the activity saves.
        super.onSaveInstanceState(outState);
        this.webView.saveState(outState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        outState.putBoolean(LOADED, this.loaded);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.isCustomViewShowing()) {
            this.hideCustomView();
        }
        this.webView.stopLoading();
    }

    /**
     * Puts the file name into a JSON resize request for a 220 by 220 cover crop without
     * enlargement and returns it Base64-encoded. For example "pic (1).jpg" becomes the key of that
     * JSON before encoding. java.util.Base64 needs API 26, so the encoder runs only from that
     * level.
     */
    public String buildResizeUrl(String imgUrl){
        String jsonTemplate = "{\"bucket\": \"example-web-pre\", \"key\": \"{imgUrl}\", \"edits\": { \"resize\": {\"width\": 220, \"height\": 220, \"fit\": \"cover\", \"withoutEnlargement\": true}}}";
        String jsonWithImage = jsonTemplate.replace("{imgUrl}",imgUrl);
        byte[] buffer;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            buffer = Base64.getEncoder().encode(jsonWithImage.getBytes());
        } else {
            buffer = new byte[]{};
        }
        return new String(buffer, StandardCharsets.UTF_8);
    }

    /**
     * Delegates to the chrome client. When no full-screen view is shown, it only resets the
     * orientation to portrait.
     */
    public void hideCustomView() {
        this.chromeClient.onHideCustomView();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (this.bottomNav.isCategoriesExpanded()) {
            this.appBarLayout.setExpanded(false, false);
        }
    }

    public boolean isCustomViewShowing() {
        // True between onShowCustomView storing a view and onHideCustomView clearing it.
        return this.customView != null;
    }

    public void setCubeMenu(CubeMenuController cubeMenu) {
        this.cubeMenu = cubeMenu;
    }
}
