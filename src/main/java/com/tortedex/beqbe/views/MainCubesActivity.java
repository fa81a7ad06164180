/*
 * Main screen that shows a grid of cubes grouped in category rows and opens a cube's web page when
 * one is picked. onCreate may first open a cube from a notification message, then builds the views
 * under a progress dialog and asks the service for the grid. Replies arrive through gridReceiver
 * in a fixed chain: the grid broadcast stores the grid and removes empty rows, then asks for page
 * headings, and the headings broadcast filters the stored grid by them, shows it and hides the
 * dialog. The bottom navigation opens categories, some of which resolve straight to a cube by
 * slug.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.controllers.AlertManager;
import com.tortedex.beqbe.controllers.CategoriesController;
import com.tortedex.beqbe.controllers.CubeMenuController;
import com.tortedex.beqbe.controllers.CubeMenuType;
import com.tortedex.beqbe.controllers.GridCache;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.dialogs.NoticeDialogFragment;
import com.tortedex.beqbe.model.Alert;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.CubeGrid;
import com.tortedex.beqbe.model.CubesGrid;
import com.tortedex.beqbe.model.Grid;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.AppConfig;
import com.tortedex.beqbe.utils.CubeAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MainCubesActivity extends ProgressDialogActivity implements GridPanel.ItemListener,
        GridPanel.GridListener, NoticeDialogFragment.NoticeListener, CubeMenuProvider {

    private GridPanel cubesView;
    private ToolbarHelper toolbar;
    private MainNavigationListener bottomBar;
    /**
     * Set by the GET_GRID reply and read by the headings reply; the headings are only requested
     * from the GET_GRID branch, so the grid is in place by then.
     */
    private Grid grid;
    private CubeMenuController cubeMenu;
    /**
     * Registered in onResume and unregistered in onPause, so replies that arrive while paused are
     * not received.
     */
    private BroadcastReceiver gridReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.tortedex.beqbe.services.action.GET_GRID".equals(intent.getAction())) {
                if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                    // No pudimos obtener la rejilla
                    Toast.makeText(context, R.string.error_obtener_grid, Toast.LENGTH_SHORT).show();
                    MainCubesActivity.this.hideProgressDialog();
                } else {
                    // Obtenemos la rejilla completa y pedimos los encabezados para filtrarla después
                    grid = (Grid) intent.getSerializableExtra("grid");
                    removeEmptyRows(grid); // Quitamos las filas sin cubos
                    MyIntentService.startGetWebpageHeadings(MainCubesActivity.this);
                }
            } else if ("com.tortedex.beqbe.services.action.ACTION_GET_WEBPAGE_HEADING".equals(intent.getAction())) {
                // Without the headings the grid can't be filtered: the same notice as a failed grid.
                if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                    Toast.makeText(context, R.string.error_obtener_grid, Toast.LENGTH_SHORT).show();
                    MainCubesActivity.this.hideProgressDialog();
                    return;
                }
                // The order of this list decides the order of the rows shown.
                ArrayList<String> headingsToIncludeList = intent.getStringArrayListExtra("com.tortedex.beqbe.MENU_OPTIONS");
                filterGridByHeadings(grid, headingsToIncludeList, intent);
                // Pintamos la rejilla filtrada por el menú
                cubesView.showGrid(grid);
                cacheGrid(grid);
                MainCubesActivity.this.hideProgressDialog();
            } else if ("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG".equals(intent.getAction()) || "com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG_NOTOKEN".equals(intent.getAction())) {
                MainCubesActivity.this.hideProgressDialog(); // Ocultamos dialog de barra de progreso.
                // A reply without a cube only hides the dialog and stays on this screen.
                Cube cube = (Cube) intent.getSerializableExtra("com.tortedex.beqbe.CUBE");
                if (cube == null) return;
                Intent i = new Intent(MainCubesActivity.this, CubeActivityWebView.class);
                i.putExtra("com.tortedex.beqbe.CUBE_ID", cube.id);
                MainCubesActivity.this.startActivity(i);
            } else if ("com.tortedex.beqbe.services.action.GET_AGENDA".equals(intent.getAction())) {
                try {
                    CubesGrid cubesGrid = (CubesGrid) intent.getSerializableExtra("agenda");
                    if (cubesGrid == null || cubesGrid.isEmpty())
                        return;
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }
    };

    public CubeAnalytics getTracker() {
        return CubeAnalytics.getInstance();
    }

    /**
     * A category chosen in the bottom bar closes the category panel before it is opened.
     */
    @Override
    public void onItemSelected(int category) {
        bottomBar.hideCategories();
        openCategory(category);
    }

    /**
     * Anonymous users get the login notice for cubes with privacyLevel 0 or below and may open
     * only those above 0; logged-in users open any cube.
     */
    @Override
    public void onGridSelected(CubeGrid cubeGrid) {
        // Open cube details page
        if(!isUserLoggedIn() && cubeGrid.privacyLevel <= 0 ) {
            DialogFragment loginDialog = NoticeDialogFragment.newInstance(R.string.need_login_title, R.string.need_login_msg);
            loginDialog.show(getSupportFragmentManager(), "log in");
        } else {
            Intent i = new Intent(this, CubeActivityWebView.class);
            i.putExtra("com.tortedex.beqbe.CUBE_ID", cubeGrid.id);
            startActivity(i);
        }
    }

    @Override
    public CubeMenuController getCubeMenuController() {
        return cubeMenu;
    }

    /**
     * Removes rows with no cubes through the iterator, editing the list returned by getRows in
     * place without a ConcurrentModificationException.
     */
    private void removeEmptyRows(Grid grid) {
        Iterator<Grid.Row> iterator = grid.getRows().iterator();
        while (iterator.hasNext()) {
            Grid.Row row = iterator.next();
            if (row.getCubes().isEmpty()) {
                iterator.remove();
            }
        }
    }

    /**
     * Keeps only rows whose category name equals a heading with its first and last characters
     * dropped, e.g. the 8-character heading xAgendax matches a row named Agenda. Headings are the
     * outer loop, so rows follow the headings' order and a row matching two headings appears
     * twice; a heading shorter than two characters makes substring throw.
     */
    private void filterGridByHeadings(Grid grid, List<String> headingsToIncludeList, Intent intent) {
        ArrayList<Grid.Row> filteredRows = new ArrayList<>();

        // If headingsToIncludeList is empty, add nothing to grid
        for (String heading : headingsToIncludeList) {
            for (Grid.Row row : grid.getRows()) {
                // The row name with the accented spelling written in the code matches the heading
                // spelled Videoteca, which the plain name comparison below would not.
                if (row.getCategory().name.equals("V\u00eddeoteca") && heading.substring(1, heading.length() - 1).equals("Videoteca")) {
                    filteredRows.add(row);
                } else if (row.getCategory().name.equals(heading.substring(1, heading.length() - 1))) {
                    filteredRows.add(row);
                }
            }
        }

        // The filtered rows replace the grid's rows, then the grid is written to grid_cache.json
        // and put back into the broadcast intent under grid.
        grid.setRows(filteredRows);
        File jsonFile = new File(getFilesDir(), "grid_cache.json");
        GridCache.getInstance().save(grid, jsonFile);
        // Attach the filtered grid to the Intent
        intent.putExtra("grid", grid);
    }

    /**
     * Shows the progress dialog that the grid chain later hides, then wires the toolbar, grid
     * panel and bottom bar to this activity as listeners and creates the cube menu. It runs in
     * onCreate, before onResume calls cubeMenu.resume.
     */
    private void setupViews() {
        // Mostramos dialog de barra de progreso.
        showProgressDialog(getString(R.string.loading));
        toolbar = new ToolbarHelper(this, findViewById(R.id.action_bar));
        toolbar.resetBackground();
        cubesView = new GridPanel(findViewById(R.id.main_cube),
                (RecyclerView)findViewById(R.id.categories));
        bottomBar = new MainNavigationListener(this,
                (BottomNavigationView) findViewById(R.id.bottom_navigation_bar),
                findViewById(R.id.main_categories));
        cubesView.setItemListener(this);
        cubesView.setGridListener(this);

        bottomBar.setCategoryListener(this);

        toolbar.showCenterIcon(R.drawable.ic_logo_beqbe);
        // El icono derecho abre el perfil o pide iniciar sesión
        toolbar.setIconClickListener(clickedId -> {
            if (clickedId == R.id.right_icon) {
                if (hasSavedSession()) {
                    Intent profileIntent = new Intent(MainCubesActivity.this, ProfileActivityMain.class);
                    profileIntent.putExtra("com.tortedex.beqbe.IS_MINE", true);
                    startActivity(profileIntent);
                } else
                    NoticeDialogFragment.newInstance(R.string.need_login_title, R.string.need_login_msg).show(getSupportFragmentManager(), "log in");
            }
        });
        showUserAvatar();
        // The cube menu is built in the parent view of cubes_container.
        ViewGroup cubeMenuContainer = (ViewGroup)findViewById(R.id.cubes_container).getParent();
        setCubeMenu(new CubeMenuController(this, cubeMenuContainer,
                CubeMenuType.HOME));
    }

    /**
     * Subscribes to the notifications topic on every start, then checks the launch intent for a
     * message extra. That extra is parsed as JSON, stored as an Alert, and its attached_qube id
     * opens CubeActivityWebView while this screen finishes; any exception on the way is printed
     * and the screen carries on.
     */
    private void handleNotificationExtras() {
        FirebaseMessaging.getInstance().subscribeToTopic(AppConfig.NOTIFICATIONS_TOPIC);
        Log.d("Notifications", "Subscribed to topic: " + AppConfig.NOTIFICATIONS_TOPIC);

        Bundle extras = getIntent().getExtras();
        // Vemos si hay extras: ¿viene de una notificación?
        if (extras != null) {
            // Comprobar si vienen extras
            for (String key : extras.keySet()) {
                Log.d("Notifications", "Extras received at onCreate:  Key: " + key + " Value: " + extras.get(key));
            }
            // Si viene notificación entrar a la alerta
            if (extras.keySet().contains("message")) {
                JsonParser parser = new JsonParser();
                JsonObject o;
                try {
                    String jsonLine = String.valueOf(extras.get("message"));
                    o = parser.parse(jsonLine).getAsJsonObject(); //Se debe almacenar la notificación y luego envocar la actividad del cubo
                    Log.d("Notifications", jsonLine);
                    //Store alert
                    Gson gson = new Gson();
                    Alert alert = gson.fromJson(o, Alert.class);
                    AlertManager.getInstance(this).addAlert(alert);
                    //Make intent to open Qube
                    String id = String.valueOf(o.get("attached_qube").getAsJsonObject().get("id"));
                    Intent qubeIntent = new Intent(this, CubeActivityWebView.class);
                    qubeIntent.putExtra("com.tortedex.beqbe.CUBE_ID", Integer.valueOf(id));
                    startActivity(qubeIntent);
                    finish();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Counts the user as logged in when either a non-zero user id or a non-empty token is stored;
     * e.g. id 0 with no token gives false. hasSavedSession applies the same test for the toolbar's
     * profile icon.
     */
    private boolean isUserLoggedIn() {
        SharedPreferences settings = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
        int userId = settings.getInt("com.tortedex.beqbe.USER_ID", 0);
        String token = settings.getString("auth_token", null);
        return (userId != 0 || !TextUtils.isEmpty(token));
    }

    private boolean hasSavedSession() {
        SharedPreferences settings = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
        int userId = settings.getInt("com.tortedex.beqbe.USER_ID", 0);
        String token = settings.getString("auth_token", null);
        return (userId != 0 || !TextUtils.isEmpty(token));
    }

    /**
     * The avatar is set only when a profile is cached; otherwise the toolbar is left as it is.
     */
    private void showUserAvatar() {
        Profile profile = ProfileController.getInstance(this).getProfile();
        if (profile != null) {
            toolbar.setAvatar(profile.thumbnail);
        }
    }

    /**
     * Category -2 with a non-empty cube slug fetches that cube instead of listing the category,
     * dropping the slug's first and last characters, e.g. xnewsx becomes news; a stored token
     * picks the authenticated fetch. A -2 category named Ayuda without a slug fetches the ayuda
     * cube without a token, and every other case opens CategoriesActivity. The fetched cube is
     * opened by the slug branch of gridReceiver.
     */
    private void openCategory(int category) {
        Category cat = CategoriesController.getInstance(this).getCategory(category);

        // La categoría -2 abre directamente su cubo asociado
        if (category == -2 && !cat.cube.equals("")) {
            SharedPreferences settings = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
            String token = settings.getString("auth_token", null);
            if(token!=null)
                MyIntentService.startGetCubeBySlug(MainCubesActivity.this, cat.cube.substring(1, cat.cube.length() - 1));
            else
                MyIntentService.startGetCubeBySlugNoToken(MainCubesActivity.this, cat.cube.substring(1, cat.cube.length() - 1));
        }
        else if (category == -2 && cat.cube.equals("") && "Ayuda".equals(cat.name)) {
            MyIntentService.startGetCubeBySlugNoToken(MainCubesActivity.this, "ayuda");

        } else {
            Intent i = new Intent(MainCubesActivity.this, CategoriesActivity.class);
            i.putExtra("com.tortedex.beqbe.CATEGORY", cat);
            startActivity(i);
        }
    }

    private void openHome() {
        Intent i = new Intent(this, HomeActivity.class);
        startActivity(i);
    }

    private void cacheGrid(Grid grid) {
        if (grid == null) {
            File jsonFile = new File(getFilesDir(), "grid_cache.json");
            if (!jsonFile.exists()) {
                try {
                    jsonFile.createNewFile();
                } catch (Exception ignore) {
                }
            }
            GridCache.getInstance().save(grid, jsonFile);
        }
    }

    /**
     * Called once from onCreate after setupViews, so the progress dialog is already showing when
     * the request goes out.
     */
    private void requestTodayAgenda() {
        MyIntentService.startGetGridFrom(this, 0, 1, "today");
    }

    /**
     * Both login notices in this class are NoticeDialogFragment instances, so confirming either
     * one opens HomeActivity.
     */
    @Override
    public void onConfirm() {
        openHome();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupViews looks up its views; handleNotificationExtras
        // needs no views and may finish the screen before they are built.
        getTracker().init(this);
        setContentView(R.layout.activity_cubes);
        handleNotificationExtras();

        setupViews();
        requestTodayAgenda();
    }

    @Override
    protected void onPause() {
        // The receiver is dropped before super.onPause, and the cube menu is paused and hidden
        // while the screen is not in front.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gridReceiver);
        if(cubeMenu != null) {
            cubeMenu.pause();
            cubeMenu.setVisible(false);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listens for the grid, agenda, headings and both slug replies; onPause undoes the
        // registration.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tortedex.beqbe.services.action.GET_GRID");
        filter.addAction("com.tortedex.beqbe.services.action.GET_AGENDA");
        filter.addAction("com.tortedex.beqbe.services.action.ACTION_GET_WEBPAGE_HEADING");
        filter.addAction("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG_NOTOKEN");
        filter.addAction("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG");
        LocalBroadcastManager.getInstance(this).registerReceiver(gridReceiver, filter);
        cubeMenu.resume();
    }

    /**
     * Back first collapses an expanded category panel and leaves the screen only when it is
     * already collapsed.
     */
    @Override
    public void onBackPressed() {
        if(bottomBar.isCategoriesExpanded())
            bottomBar.hideCategories();
        else
            super.onBackPressed();
    }

    public void setCubeMenu(CubeMenuController menu) {
        cubeMenu = menu;
    }
}
