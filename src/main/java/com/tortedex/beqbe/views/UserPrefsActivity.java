/*
 * Lets the user mark preferred categories and returns their ids. onCreate takes the categories
 * from CategoriesController and marks those whose id is in the "user_prefs" extra. If nothing
 * results, it shows all cached categories or, with none cached, fetches them behind a spinner. The
 * receiver replaces the shown list with the fetched categories in place. Saving collects the
 * selected ids into the "cube_cats" extra of the launching intent and returns it as RESULT_OK.
 */
package com.tortedex.beqbe.views;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.adapters.CategoriesAdapter;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.controllers.CategoriesController;
import com.tortedex.beqbe.model.Categories;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.services.MyIntentService;

import java.util.ArrayList;

public class UserPrefsActivity extends AppCompatActivity implements View.OnClickListener {

    private BroadcastReceiver receiver;
    private ProgressDialog progressDialog;
    private CategoriesAdapter categoryAdapter;
    /**
     * After onCreate this refers to the same list the adapter shows. saveCube reads the selected
     * flags from it, and fetched categories reach it too, because the receiver fills that list in
     * place.
     */
    private ArrayList<Category> categories = new Categories();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_prefs);

        // Configurar listeners de los botones
        findViewById(R.id.discardCube).setOnClickListener(this);
        findViewById(R.id.saveCube).setOnClickListener(this);

        final RecyclerView categoryPreview = findViewById(R.id.recycler_view);
        // Cargo las categorias para saber si el perfil tiene alguna preferida
        CategoriesController repo = CategoriesController.getInstance(this);
        categories = repo.getCategories();

        Bundle extras = getIntent().getExtras();
        final Categories usrCategories = new Categories();
        if(extras.containsKey("user_prefs")){
            ArrayList<Integer> userPrefs = extras.getIntegerArrayList("user_prefs");
            if(userPrefs != null) {
                // The selected flag is set on the Category objects that getCategories returned. An
                // id found in the preferences stops the inner loop for that category.
                for (Category cat : categories) {
                    for (Integer usrCategory : userPrefs) {
                        if(cat.id == usrCategory) {
                            cat.selected = true;
                            break;
                        }
                    }
                    // Every category is added, marked or not, so usrCategories holds the whole
                    // list with the user's marks.
                    usrCategories.add(cat);
                }
            }
        }

        // Empty when there is no "user_prefs" extra, when its list is null, or when no categories
        // are cached.
        if(usrCategories.isEmpty()) {
            // With nothing cached, the adapter starts on an empty list and the receiver fills it
            // when the service replies.
            if(categories == null || categories.isEmpty()) {
                // Build progress dialog
                progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
                MyIntentService.startGetCategories(this);
            } else {
                // No preferences given: all cached categories are shown with whatever selected
                // flags they already carry.
                usrCategories.addAll(categories);
            }
        }

        categories = usrCategories;
        categoryAdapter = new CategoriesAdapter(this, usrCategories, 0);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        categoryPreview.setLayoutManager(mLayoutManager);
        categoryPreview.setItemAnimator(new DefaultItemAnimator());
        categoryPreview.setAdapter(categoryAdapter);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if ("com.tortedex.beqbe.services.action.GET_CATEGORIES".equals(action)) {
                    // The dialog exists only when onCreate started a fetch, hence the null check.
                    if(progressDialog != null) progressDialog.dismiss();
                    boolean isError = intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false);
                    if(isError) {
                        Toast.makeText(context, R.string.error_categorias, Toast.LENGTH_SHORT).show();
                    } else {
                        ArrayList<Category> category_list = (Categories) intent.getSerializableExtra("categs");
                        // A missing or empty reply leaves the shown list unchanged.
                        if(category_list != null && !category_list.isEmpty()) {
                            usrCategories.clear();
                            usrCategories.addAll(category_list);
                            categoryAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Registered only between onResume and onPause. A reply that arrives while the screen is
        // paused is not handled.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onResume(){
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("com.tortedex.beqbe.services.action.GET_CATEGORIES");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onClick(View v) {
        // Gets the button's id to perform the specific action
        switch (v.getId()) {
            case R.id.saveCube:
                // The result is put on the launching intent, so that intent's other extras,
                // including "user_prefs", are returned as well.
                Intent intent = getIntent();
                ArrayList<Integer> preferidas = new ArrayList<>();
                for(Category cat : categories) {
                    if(cat.selected) {
                        preferidas.add(cat.id);
                    }
                }
                // Holds only the selected ids, in list order. If nothing is selected, it is an
                // empty list.
                intent.putIntegerArrayListExtra("cube_cats", preferidas);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.discardCube:
                // Finishing without setResult returns RESULT_CANCELED to the caller.
                finish();
                break;
        }
    }
}
