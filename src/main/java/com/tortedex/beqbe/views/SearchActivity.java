/*
 * Runs a paged cube search and shows the results in a three-column grid. The search button and the
 * launch intent start page 1 through the intent service, and the scroll listener asks for the next
 * page when the last cube is visible. Replies come back as local broadcasts, which the receiver
 * handles only between onResume and onPause. The receiver drops cubes named "home…" or
 * "plantilla…", then replaces the results on page 1 or appends unseen cubes on later pages. page,
 * loading, hasMore, searchTerm and results are shared by the click handler, the scroll listener
 * and the receiver. Category picks from the bottom panel either fetch one cube by slug, whose
 * reply opens the web view, or open the categories screen.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tortedex.beqbe.AnalyticsApplication;
import com.tortedex.beqbe.adapters.CubesAdapter;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.controllers.CategoriesController;
import com.tortedex.beqbe.controllers.CubeMenuController;
import com.tortedex.beqbe.controllers.CubeMenuType;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.dialogs.NoticeDialogFragment;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Cubes;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.CubeAnalytics;
import com.tortedex.beqbe.utils.DisplayUtils;

import java.util.ArrayList;

public class SearchActivity extends ProgressDialogActivity implements View.OnClickListener,
        NoticeDialogFragment.NoticeListener, GridPanel.ItemListener, CubeMenuProvider {

    /**
     * Built in onCreate. onResume and onPause use it to resume and pause the menu.
     */
    private CubeMenuController cubeMenuController;
    private EditText searchEdit;
    private BroadcastReceiver searchReceiver;
    /**
     * The same list object is given to the CubesAdapter, so the receiver changes it in place and
     * then notifies the adapter. Assigning a new list here would leave the adapter showing the old
     * one.
     */
    private Cubes results = new Cubes();
    /**
     * Page number of the most recent request. The receiver treats page 1 as a new search and any
     * higher page as one to append.
     */
    private int page;
    /**
     * True from the moment a request is sent until its broadcast arrives. While true, the scroll
     * listener sends no further request.
     */
    private boolean loading;
    /**
     * Cleared when a reply yields no cubes after filtering, or when a later page adds no unseen
     * ids. A new search sets it back to true.
     */
    private boolean hasMore = true;
    /**
     * Null until a search runs, and paging stays off while it is null. It is saved in
     * onSaveInstanceState and restored in onCreate.
     */
    private String searchTerm;
    private Tracker tracker;
    private ToolbarHelper actionBarController;
    private MainNavigationListener bottomNavController;

    /**
     * Either a stored non-zero user id or a non-empty auth token counts as logged in. For example,
     * user id 0 with token "abc" returns true.
     */
    private boolean isLoggedIn() {
        SharedPreferences prefs = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
        int userId = prefs.getInt("com.tortedex.beqbe.USER_ID", 0);
        String authToken = prefs.getString("auth_token", null);
        return userId != 0 || !TextUtils.isEmpty(authToken);
    }

    /**
     * The avatar is set only when the profile controller returns a profile. Otherwise the
     * toolbar's avatar is not changed.
     */
    private void loadProfileThumbnail() {
        Profile profile = ProfileController.getInstance(this).getProfile();
        if (profile != null) {
            actionBarController.setAvatar(profile.thumbnail);
        }
    }

    @Override
    public void onConfirm() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
    }

    public CubeAnalytics getThemeHelper() {
        return CubeAnalytics.getInstance();
    }

    public void setCubeMenuController(CubeMenuController cubeMenuController) {
        this.cubeMenuController = cubeMenuController;
    }

    @Override
    public void onItemSelected(int index) {
        bottomNavController.hideCategories();
        CategoriesController repo = CategoriesController.getInstance(this);
        Category category = repo.getCategory(index);

        // Index -2 with a non-empty cube string fetches a single cube. The slug is the string
        // without its first and last characters, so "/intro/" becomes "intro". Any other index
        // opens CategoriesActivity with the category.
        if(index == -2 && !category.cube.equals("")) {
            SharedPreferences sharedPref = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
            String authToken = sharedPref.getString("auth_token", null);
            // A stored token selects the token request. With no token, the no-token request is
            // used instead. Each reply has its own action, and both are handled in the receiver.
            if(authToken != null) {
                MyIntentService.startGetCubeBySlug(this, category.cube.substring(1, category.cube.length() - 1));
            } else {
                MyIntentService.startGetCubeBySlugNoToken(this, category.cube.substring(1, category.cube.length() - 1));
            }
        } else {
            Intent intent = new Intent(this, CategoriesActivity.class);
            intent.putExtra("com.tortedex.beqbe.CATEGORY", category);
            startActivity(intent);
        }
    }

    @Override
    public CubeMenuController getCubeMenuController() {
        return cubeMenuController;
    }

    @Override
    public void onBackPressed() {
        // Back closes an expanded categories panel first. It leaves the screen only when the panel
        // is already closed.
        if (bottomNavController.isCategoriesExpanded()) {
            bottomNavController.hideCategories();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cubeSearchBtn:
                // Only an empty field is refused. Text made only of spaces passes this check and
                // is then sent trimmed, as an empty term.
                if (searchEdit.getText().length() == 0) {
                    Toast.makeText(this, R.string.texto_busqueda, Toast.LENGTH_SHORT).show();
                } else {
                    // Resetting to page 1 makes the receiver replace the results instead of
                    // appending to them. A new term may have more pages again. Loading is set
                    // before the request so the scroll listener asks for no other page meanwhile.
                    page = 1;
                    hasMore = true;
                    loading = true;
                    // The dialog is closed by the receiver when the reply arrives, or by onPause.
                    showProgressDialog("");
                    // Enviar GA de la busqueda
                    HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                    builder.setCategory("Action");
                    builder.setAction("Busqueda");
                    tracker.send(builder.build());
                    // The trimmed term is kept so the scroll listener can request later pages of
                    // the same search.
                    searchTerm= searchEdit.getText().toString().trim();
                    MyIntentService.startSearch(this, searchTerm, page);

                    // Esconder el teclado
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    }
                }
                break;
            case R.id.closeSearch:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getThemeHelper().applyTheme(this);
        // UI creation
        setContentView(R.layout.activity_search);
        tracker = ((AnalyticsApplication) getApplication()).getTracker();

        View container = findViewById(R.id.searchParent);
        ViewGroup parent = (ViewGroup) container.getParent();
        CubeMenuController cubeMenuController = new CubeMenuController(this, parent, CubeMenuType.SEARCH);
        setCubeMenuController(cubeMenuController);

        // Only the term is restored after recreation, which lets paging continue. results starts
        // empty in every new instance.
        if (savedInstanceState != null && savedInstanceState.containsKey("term_to_search")) {
            searchTerm = savedInstanceState.getString("term_to_search");
        }
        final Bundle extras = getIntent().getExtras();
        // A non-empty search string in the launch intent starts page 1 right away, replacing any
        // restored term. A recreated activity keeps the same intent, so this search runs again.
        if(extras != null && !TextUtils.isEmpty(extras.getString("com.tortedex.beqbe.STRING_TO_SEARCH", null))) {
            page = 1;
            loading = true;
            showProgressDialog("");
            searchTerm = extras.getString("com.tortedex.beqbe.STRING_TO_SEARCH");
            MyIntentService.startSearch(this, searchTerm, page);
        }

        // Item width is a third of the screen width minus 7.5 dp in pixels. For example, with a
        // width of 1080 and dpToPx(7.5) returning 22, it is 360 - 22 = 338.
        int itemSize = (cubeMenuController.screenWidth/3) - DisplayUtils.dpToPx(7.5);
        final TextView notFound = (TextView) findViewById(R.id.noResultsTxt);
        final RecyclerView resultsView = (RecyclerView) findViewById(R.id.customGrid);
        SharedPreferences sharedPref = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
        // The adapter receives 0 when no user id is stored.
        final int userId = sharedPref.getInt("com.tortedex.beqbe.USER_ID", 0);
        final CubesAdapter adapter = new CubesAdapter(results, itemSize, userId);
        // Three columns, which matches the one-third item width above.
        GridLayoutManager manager = new GridLayoutManager(getApplicationContext(), 3);
        resultsView.setLayoutManager(manager);
        resultsView.setItemAnimator(new DefaultItemAnimator());
        resultsView.setAdapter(adapter);
        searchEdit = findViewById(R.id.cubeSearchEdit);

        View search = findViewById(R.id.cubeSearchBtn);
        search.setOnClickListener(this);
        View close = findViewById(R.id.closeSearch);
        close.setOnClickListener(this);

        resultsView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // A negative dy means an upward scroll, and such a scroll never triggers paging.
                if (dy < 0) { //check for scroll down
                    return;
                }

                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                int totalItemCount = layoutManager.getItemCount();

                // A new page is requested only when nothing is loading, more pages are expected
                // and a term was searched. The page number advances before the request, and the
                // reply clears the loading flag.
                if (((layoutManager.findLastVisibleItemPosition() + 1) == totalItemCount) && !loading) {
                    if(hasMore && searchTerm != null) {
                        showProgressDialog("");
                        loading = true;
                        page++;
                        MyIntentService.startSearch(SearchActivity.this, searchTerm, page);
                    }
                }
            }
        });

        // Handles search replies and the by-slug cube replies. Both kinds arrive only while it is
        // registered, between onResume and onPause.
        searchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.tortedex.beqbe.services.action.SEARCH".equals(action)) {
                    hideProgressDialog();
                    // Every search reply clears loading, error or not, so a later scroll can send
                    // a request again.
                    loading = false;
                    boolean isError = intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false);
                    if(isError) {
                        Toast.makeText(context, R.string.error_busqueda, Toast.LENGTH_SHORT).show();
                    } else {
                        ArrayList<Cube> finalArray;
                        ArrayList<Cube> searchResults = (Cubes) intent.getSerializableExtra("com.tortedex.beqbe.CUBES");
                        // Both branches drop cubes whose lowercase name starts with "home" or
                        // "plantilla", so "Home Tour" is removed. The newer branch filters the
                        // received list in place, while the older one copies the kept cubes into a
                        // new Cubes.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            searchResults.removeIf(item -> (item.name.toLowerCase().startsWith("home") ||
                                    item.name.toLowerCase().startsWith("plantilla")));
                            finalArray = searchResults;
                        } else {
                            finalArray = new Cubes();
                            for(Cube item : searchResults) {
                                if (!item.name.toLowerCase().startsWith("home") &&
                                        !item.name.toLowerCase().startsWith("plantilla")) {
                                    finalArray.add(item);
                                }
                            }
                        }
                        // Check if list has more pages
                        if(finalArray == null || finalArray.isEmpty()) {
                            // A page whose cubes were all filtered out also stops further paging.
                            hasMore = false;
                        }

                        if(page == 1) {
                            if(finalArray == null || finalArray.isEmpty()) {
                                // An empty first page clears the old results, hides the grid and
                                // shows the not-found text.
                                results.clear();
                                resultsView.setVisibility(View.GONE);
                                notFound.setVisibility(View.VISIBLE);
                            } else {
                                resultsView.setVisibility(View.VISIBLE);
                                notFound.setVisibility(View.GONE);

                                // When the new first page equals the current results, they are
                                // left as they are and no refresh is sent.
                                if(!finalArray.equals(results)) {
                                    results.clear();
                                    results.addAll(finalArray);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            if(finalArray != null) {
                                // A page counts as already seen only if every id in it is already
                                // in results. Otherwise its cubes not shown yet are appended, e.g.
                                // shown ids 1,2,3 plus page 2,5 gives 1,2,3,5.
                                Cubes unseen = new Cubes();
                                for (Cube item: finalArray) {
                                    boolean contains = false;
                                    for (Cube result : results) {
                                        if (result.id == item.id) {
                                            contains = true;
                                            break;
                                        }
                                    }
                                    if(!contains) unseen.add(item);
                                }
                                if(unseen.isEmpty()) {
                                    // A later page whose ids are all already shown stops paging,
                                    // even if that page held cubes.
                                    hasMore = false;
                                } else {
                                    results.addAll(unseen);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                } else if ("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG".equals(action) ||
                        "com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG_NOTOKEN".equals(action)) {
                    hideProgressDialog();
                    Cube cube = (Cube) intent.getSerializableExtra("com.tortedex.beqbe.CUBE");
                    // A reply with no cube ends here after the dialog is closed. Otherwise the web
                    // view opens with the cube's id.
                    if (cube == null) return;
                    Intent i = new Intent(SearchActivity.this, CubeActivityWebView.class);
                    i.putExtra("com.tortedex.beqbe.CUBE_ID", cube.id);
                    startActivity(i);
                }
            }
        };

        // Created before loadProfileThumbnail runs at the end of onCreate, because that method
        // sets the avatar through it.
        actionBarController = new ToolbarHelper(this, findViewById(R.id.action_bar));

        BottomNavigationView bottomBar = findViewById(R.id.bottom_navigation_bar);
        View mainPanel = findViewById(R.id.main_categories);
        bottomNavController = new MainNavigationListener(this, bottomBar, mainPanel);
        // Category picks in the bottom panel call onItemSelected on this activity.
        bottomNavController.setCategoryListener(this);

        actionBarController.setIconClickListener(id -> {
                if(id == R.id.left_icon) {
                    Intent intent = new Intent(this, MainCubesActivity.class);
                    // CLEAR_TOP removes the activities above an existing MainCubesActivity in the
                    // task, and finish() also removes this screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else if(id == R.id.right_icon) {
                    // Logged-in users open their own profile. Other users get the notice dialog,
                    // and confirming it calls onConfirm.
                    if (isLoggedIn()) {
                        Intent intent = new Intent(this, ProfileActivityMain.class);
                        intent.putExtra("com.tortedex.beqbe.IS_MINE", true);
                        startActivity(intent);
                    } else {
                        NoticeDialogFragment newFragment = NoticeDialogFragment.newInstance(
                                R.string.need_login_title, R.string.need_login_msg);
                        newFragment.show(this.getSupportFragmentManager(), "log in");
                    }
                }
            });
            actionBarController.showLeftIcon(R.drawable.ic_logo_beqbe_short);
            actionBarController.setTitleRes(R.string.searcher);

            loadProfileThumbnail();
        }

    @Override
    protected void onPause() {
        super.onPause();
        hideProgressDialog();
        if (cubeMenuController != null) {
            cubeMenuController.pause();
            cubeMenuController.setVisible(false);
        }
        // The receiver is re-registered in onResume. Replies that arrive while the activity is
        // paused are not handled.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(searchReceiver);
    }

    @Override
    public void onResume(){
        super.onResume();
        cubeMenuController.resume();
        // The filter lists exactly the three actions that the receiver handles.
        IntentFilter intentFilter = new IntentFilter("com.tortedex.beqbe.services.action.SEARCH");
        intentFilter.addAction("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG");
        intentFilter.addAction("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG_NOTOKEN");
        // Registro el receiver para que reciba los cubos y despliegue el mensaje de no hay cubos
        LocalBroadcastManager.getInstance(this).registerReceiver(searchReceiver, intentFilter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the term is saved. The result list and the page number are not kept.
        outState.putString("term_to_search", searchTerm);
    }
}
