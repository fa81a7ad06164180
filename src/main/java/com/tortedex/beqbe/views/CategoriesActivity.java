/*
 * Shows a three-column grid of cubes for either a category or the agenda, and lets the user open a
 * cube. Each load runs through MyIntentService. loadCategory or loadAgenda opens a progress dialog
 * and starts a request. resultReceiver, registered only between onResume and onPause, takes the
 * broadcast result, fills cubesView and sets the title. The page number sent for a category comes
 * from loadCounter, which handleIntent, onNewIntent, onItemSelected and onBottomNavSelected reset
 * or advance. Taps on a cube, a category, the toolbar or the bottom bar arrive as listener
 * callbacks, and actions that need a login show NoticeDialogFragment, whose confirm opens
 * HomeActivity.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tortedex.beqbe.decoration.SpacingItemDecoration;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.controllers.CategoriesController;
import com.tortedex.beqbe.controllers.CubeMenuController;
import com.tortedex.beqbe.controllers.CubeMenuType;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.dialogs.NoticeDialogFragment;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.CubeGrid;
import com.tortedex.beqbe.model.CubesGrid;
import com.tortedex.beqbe.model.Grid;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.AppConfig;
import com.tortedex.beqbe.utils.CubeAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CategoriesActivity extends ProgressDialogActivity
        implements GridPanel.ItemListener,
        GridPanel.GridListener,
        NoticeDialogFragment.NoticeListener,
        CubeMenuProvider, CubeMenuController.MenuListener {

    private ToolbarHelper actionBar;
    private TextView actionBarTitle;
    private MainNavigationListener bottomBar;
    private CategoryHeaderController categoryHeader;
    private CubeGridController cubesView;
    private CubeMenuController cubeMenu;

    /**
     * Page number sent with a category request; callers reset it to 1 whenever a request starts
     * over.
     */
    private AtomicInteger loadCounter = new AtomicInteger(1);
    /**
     * Cleared by the receiver when a grid or agenda result comes back empty.
     */
    private AtomicBoolean hasMore = new AtomicBoolean(true);
    /**
     * Cleared by the receiver once a result has been shown or has failed.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Category whose grid was last requested; the GET_GRID branch reads its translation for the
     * title, so it must be set before that result arrives.
     */
    private Category currentCategory = null;

    /**
     * Every branch calls hideProgressDialog to close the spinner that loadCategory or loadAgenda opened
     * before the request.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Clearing first means a failed or empty result leaves an empty grid rather than the
            // previous category's cubes.
            if ("com.tortedex.beqbe.services.action.GET_GRID".equals(action)) {
                clearCubes();
                hideProgressDialog();
                actionBar.setTitleRes(R.string.categories);
                // An error result carries no grid, so the branch stops after the toast with the
                // title already reset.
                if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                    Toast.makeText(context, R.string.error_obtener_grid, Toast.LENGTH_SHORT).show();
                    loading.set(false);
                    return;
                }
                try {
                    Grid g = (Grid) intent.getSerializableExtra("grid");
                    // Only the first row is read; a null grid or a first row without cubes counts
                    // as no more data and leaves the grid empty.
                    if ((g != null) && !(g.getRows().get(0).getCubes().isEmpty())) {
                        categoryHeader.bind(currentCategory);
                        actionBarTitle.setText(currentCategory.getTranslation());

                        // When the first row also has a second list, the lists are joined in the
                        // order cubes, cubes2, then cubes3 if present; for example 4, 3 and no
                        // third list give 7 cells. Without a second list only cubes is shown, even
                        // if a third list exists.
                        List<CubeGrid> fullRow = null;
                        if (g.getRows().get(0).getCubes2() != null) {
                            fullRow = new ArrayList<CubeGrid>();
                            fullRow.addAll(g.getRows().get(0).getCubes());
                            fullRow.addAll(g.getRows().get(0).getCubes2());
                            if (g.getRows().get(0).getCubes3() != null) {
                                fullRow.addAll(g.getRows().get(0).getCubes3());
                            }
                        }
                        if (fullRow != null) {
                            cubesView.updateGrids(fullRow);
                        } else {
                            cubesView.updateGrids(g.getRows().get(0).getCubes());
                        }
                        loading.set(false);
                    } else {
                        hasMore.set(false);
                    }
                } catch (Exception e) {
                    loading.set(false);
                    cubesView.updateGrids(Collections.<CubeGrid>emptyList());
                }
            } else if ("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG_NOTOKEN".equals(action) ||
                    "com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG".equals(action)) {
                // Results of a slug lookup started by onItemSelected; either variant opens the
                // returned cube in the web view, and a missing cube ends silently.
                hideProgressDialog();
                Cube cube = (Cube) intent.getSerializableExtra("com.tortedex.beqbe.CUBE");
                if (cube == null) return;

                Intent showCubeIntent = new Intent(CategoriesActivity.this, CubeActivityWebView.class);
                showCubeIntent.putExtra("com.tortedex.beqbe.CUBE_ID", cube.id);
                startActivity(showCubeIntent);
            }
            else if ("com.tortedex.beqbe.services.action.GET_AGENDA".equals(action)) {
                clearCubes();
                hideProgressDialog();
                actionBar.setTitleRes(R.string.agenda);
                try {
                    // The extra is cast to CubesGrid and held as an ArrayList of CubeGrid; a null
                    // or empty list leaves the grid empty.
                    ArrayList<CubeGrid> list = (CubesGrid) intent.getSerializableExtra("agenda");
                    if ((list != null) && !(list.isEmpty())) {
                        cubesView.updateGrids(list);
                        loading.set(false);
                    } else {
                        hasMore.set(false);
                    }
                } catch (Exception e) {
                    loading.set(false);
                    cubesView.updateGrids(Collections.<CubeGrid>emptyList());
                }
            }
        }
    };

    /**
     * Chooses what to load from the current intent. The agenda action loads the agenda; anything
     * else loads the category in the CATEGORY extra with the current page and advances
     * loadCounter. An intent without extras loads nothing, and loadCategory ignores a missing
     * category.
     */
    private void handleIntent () {
        if ("com.tortedex.beqbe.services.action.GET_AGENDA".equals(getIntent().getAction())) {
            loadAgenda ();
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                Category cat = (Category) getIntent().getSerializableExtra("com.tortedex.beqbe.CATEGORY");
                loadCategory(cat, loadCounter.getAndIncrement());
            }
        }
    }

    private void clearCubes () {
        cubesView.updateGrids(new ArrayList<CubeGrid>());
    }

    public CubeAnalytics getCubeAnalytics () {
        return CubeAnalytics.getInstance();
    }

    /**
     * Builds the helpers around the layout's views and registers this activity as their listener;
     * it must run after setContentView and before onResume, which calls cubeMenu.resume.
     */
    private void initViews() {

        actionBar = new ToolbarHelper(this, findViewById(R.id.action_bar));

        categoryHeader = new CategoryHeaderController(this, findViewById(R.id.category_header));
        bottomBar = new MainNavigationListener(this,
                (BottomNavigationView) findViewById(R.id.bottom_navigation_bar),
                findViewById(R.id.main_categories));
        RecyclerView grid = (RecyclerView) findViewById(R.id.cubes);
        // Three cubes per row.
        grid.setLayoutManager(new GridLayoutManager(this, 3));
        grid.addItemDecoration(new SpacingItemDecoration(5, 0, 5, 30));
        cubesView = new CubeGridController(this, grid, true);

        categoryHeader.setCategoryListener(this);
        cubesView.setListener(this);
        bottomBar.setCategoryListener(this);
        actionBar.setIconClickListener(new ToolbarHelper.IconClickListener() {
            @Override
            public void onIconClicked(int iconId) {
                // The logo icon goes back to MainCubesActivity. CLEAR_TOP reuses an instance
                // already in the task and closes the activities above it, and finish closes this
                // one.
                if (iconId == R.id.left_icon) {
                    Intent intent = new Intent(CategoriesActivity.this, MainCubesActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // Any other icon opens the user's own profile, or shows the login notice when
                    // isLoggedIn is false.
                    if (isLoggedIn()) {
                        Intent profileIntent =
                                new Intent(CategoriesActivity.this, ProfileActivityMain.class);
                        profileIntent.putExtra("com.tortedex.beqbe.IS_MINE", true);
                        startActivity(profileIntent);
                    } else {
                        // populate the alert dialog fragment
                        NoticeDialogFragment
                                .newInstance(R.string.need_login_title,
                                        R.string.need_login_msg)
                                .show(getSupportFragmentManager(), "log in");
                    }
                }
            }
        });
        actionBar.showLeftIcon(R.drawable.ic_logo_beqbe_short);

        loadProfileThumbnail();

        // cube menu
        ViewGroup parent = (ViewGroup) findViewById(R.id.cubes).getParent();
        // The menu attaches to the grid's parent view; setCubeMenu stores it in the field and
        // registers this activity as its listener.
        CubeMenuController cubeMenu = new CubeMenuController(this, parent, CubeMenuType.HOME);
        setCubeMenu(cubeMenu);
    }

    /**
     * Treats the user as logged in when either a non-zero user id or a non-empty auth token is
     * stored. For example, id 0 with no token gives false, and id 0 with a token gives true.
     */
    private boolean isLoggedIn() {
        SharedPreferences settings = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
        int userId = settings.getInt("com.tortedex.beqbe.USER_ID", 0);
        String token = settings.getString("auth_token", null);
        return (userId != 0 || !TextUtils.isEmpty(token));
    }

    /**
     * The agenda request sends no page number.
     */
    private void loadAgenda() {
        showProgressDialog(getString(R.string.loading));
        MyIntentService.startGetAgenda(this, null);
    }

    /**
     * Stores the category before the request because the GET_GRID result reads currentCategory;
     * counter is the page number passed to the service.
     */
    private void loadCategory (Category cat, int counter) {
        if (cat == null) {
            return;
        }
        currentCategory = cat;
        showProgressDialog(getString(R.string.loading));
        MyIntentService.startGetGrid(this, currentCategory.id, counter);
    }

    /**
     * The avatar is set only when ProfileController already holds a profile.
     */
    private void loadProfileThumbnail() {
        Profile profile = ProfileController.getInstance(this).getProfile();
        if (profile != null) {
            actionBar.setAvatar(profile.thumbnail);
        }
    }

    @Override
    public void onConfirm() {
        startActivity(new Intent(this, HomeActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Analytics is set up before any view is built.
        getCubeAnalytics().init(this);

        setContentView(R.layout.activity_categories);

        actionBarTitle = (TextView) findViewById(R.id.action_bar_title);

        initViews();

        // The first load starts only after initViews has created the helpers that the result
        // handler uses.
        handleIntent();
    }

    @Override
    protected void onNewIntent (Intent intent) {
        super.onNewIntent(intent);
        // The new request is read from the new intent, from its first page.
        setIntent(intent);
        loadCounter.set(1);
        handleIntent();
    }

    @Override
    protected void onPause() {
        // Results broadcast while the activity is paused are not delivered to it; the cube menu is
        // paused and hidden at the same time.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        if (cubeMenu != null) {
            cubeMenu.pause();
            cubeMenu.setVisible(false);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers the same four actions that onReceive handles.
        IntentFilter filter = new IntentFilter("com.tortedex.beqbe.services.action.GET_GRID");
        filter.addAction("com.tortedex.beqbe.services.action.GET_AGENDA");
        filter.addAction("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG_NOTOKEN");
        filter.addAction("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG");
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, filter);
        cubeMenu.resume();
    }

    public void setCubeMenu(CubeMenuController cubeMenu) {
        this.cubeMenu = cubeMenu;
        cubeMenu.setMenuListener(this);
    }

    @Override
    public void onGridSelected(CubeGrid cube) {
        // Logged-out users may open only cubes whose privacyLevel is above 0; for example level 0
        // or -1 shows the login notice, and level 1 opens the cube.
        if (!isLoggedIn() && (cube.privacyLevel <= 0)) {
            // populate the alert dialog fragment
            NoticeDialogFragment
                .newInstance(R.string.need_login_title, R.string.need_login_msg)
                .show(getSupportFragmentManager(), "log in");
        } else {
            Intent showCubeIntent = new Intent(this, CubeActivityWebView.class);
            showCubeIntent.putExtra("com.tortedex.beqbe.CUBE_ID", cube.id);
            startActivity(showCubeIntent);
        }
    }

    @Override
    public void onItemSelected(int categoryId) {
        // The category panel is closed before any load.
        bottomBar.hideCategories();
        Category cat = CategoriesController.getInstance(this).getCategory(categoryId);
        // Category -2 with a non-empty cube value links to one cube. The first and last characters
        // of cube are dropped and the rest is sent as the slug, so a 6-character value gives its
        // middle 4. A stored token selects the authenticated lookup, otherwise the no-token one is
        // used, and the result arrives in the receiver's slug branch.
        if ((categoryId == -2) && !cat.cube.equals("")) {
            SharedPreferences settings = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
            String token = settings.getString("auth_token", null);

            if (token != null) {
                MyIntentService.startGetCubeBySlug(this,
                        cat.cube.substring(1, cat.cube.length() - 1));
            } else {
                MyIntentService.startGetCubeBySlugNoToken(this,
                        cat.cube.substring(1, cat.cube.length() - 1));
            }
        } else {
            // Resets paging so the new category's first request sends 1 and leaves the counter at
            // 2.
            loadCounter.set(1);
            // Clears the grid at once so the previous category is not shown while the new one
            // loads.
            cubesView.updateGrids(new ArrayList<CubeGrid>());
            currentCategory = cat;
            loadCategory(cat, loadCounter.getAndIncrement());
        }
    }

    /* CALLBACK METHODS */

    @Override
    public CubeMenuController getCubeMenuController() {
        return cubeMenu;
    }

    @Override
    public void onBottomNavSelected(int btnId) {
        switch (btnId) {
            case R.id.btn_categories:
                // This path sends the value without advancing it, so the counter stays at 1 after
                // the home category request.
                loadCounter.getAndSet(1);
                Category homeCategory =
                        CategoriesController.getInstance(this).getCategory(AppConfig.getHomeCategoryId());
                loadCategory(homeCategory, loadCounter.get());
                break;
            case R.id.btn_agenda:
                loadAgenda ();
                break;
            // Other buttons are ignored here.
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open category panel, and leaves the activity only when the panel
        // is closed.
        if (bottomBar.isCategoriesExpanded()) {
            bottomBar.hideCategories();
        } else {
            super.onBackPressed();
        }
    }
}
