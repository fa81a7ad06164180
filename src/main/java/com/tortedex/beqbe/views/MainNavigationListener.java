/*
 * Handles the bottom navigation bar. Home and search start their activity unless the current
 * activity is already that one. Categories fills and expands a CategorySheet. Profile opens
 * profile editing or a login notice, depending on the stored credentials. The sheet is created
 * from the given root view, and the hosting activity controls it through hideCategories,
 * isCategoriesExpanded and setCategoryListener.
 */
package com.tortedex.beqbe.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.controllers.CategoriesController;
import com.tortedex.beqbe.dialogs.NoticeDialogFragment;
import com.tortedex.beqbe.model.Categories;

public class MainNavigationListener implements BottomNavigationView.OnNavigationItemSelectedListener {
    private AppCompatActivity activity;
    private CategorySheet categorySheet;

    public MainNavigationListener(AppCompatActivity activity, BottomNavigationView navigationView, View rootView) {
        init(activity, navigationView, rootView);
    }

    private void init(AppCompatActivity activity, BottomNavigationView navigationView, View rootView) {
        this.activity = activity;
        categorySheet = new CategorySheet(rootView);
        navigationView.setOnNavigationItemSelectedListener(this);
    }

    private boolean isLoggedIn() {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("MyApp_Settings",
                Context.MODE_PRIVATE);
        // A stored id of 0 and a missing entry both read as 0, which means no user id.
        int user_id = sharedPreferences.getInt("com.tortedex.beqbe.USER_ID", 0);
        String user_token = sharedPreferences.getString("auth_token", null);
        // Either credential is enough: id 0 with a non-empty token counts as logged in, while id 0
        // with no token does not.
        return user_id != 0 || !TextUtils.isEmpty(user_token);
    }

    private void loadCategories() {
        Categories categories = CategoriesController.getInstance(activity).getCategories();
        categorySheet.setCategories(categories);
        // Categories are reloaded from the controller on every tap, so the sheet shows the current
        // data each time it opens.
        categorySheet.expand();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.navigation_home:
                if (activity instanceof MainCubesActivity)
                    return false;
                activity.startActivity(new Intent(activity, MainCubesActivity.class));
                break;
            case R.id.navigation_search:
                if (activity instanceof SearchActivity)
                    return false;
                activity.startActivity(new Intent(activity, SearchActivity.class));
                break;
            case R.id.navigation_categories:
                loadCategories();
                break;
            case R.id.navigation_profile:
                if (isLoggedIn()) {
                    Intent intent = new Intent(activity, EditProfileActivity.class);
                    intent.putExtra("open_grid", false);
                    activity.startActivity(intent);
                } else {
                    // Without credentials only a notice dialog is shown, and no activity is
                    // started.
                    NoticeDialogFragment dialog = NoticeDialogFragment.newInstance(R.string.need_login_title, R.string.need_login_msg);
                    dialog.show(activity.getSupportFragmentManager(), "log in");
                }
                break;
        }
        // Returning false means BottomNavigationView does not mark the tapped item as selected.
        // The highlighted tab therefore stays the same for every item, including ids not listed in
        // the switch.
        return false;
    }

    public void hideCategories() {
        categorySheet.collapse();
    }

    public boolean isCategoriesExpanded() {
        return categorySheet.isExpanded();
    }

    public void setCategoryListener(GridPanel.ItemListener listener) {
        categorySheet.setOnCategoryClickListener(listener);
    }
}
