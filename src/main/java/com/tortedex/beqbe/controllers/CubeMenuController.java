/*
 * Builds the floating menu, sends every button's click to one handler, and passes each click on to
 * two optional listeners. Button visibility is worked out again whenever the menu type or the
 * MenuListener changes, so setMenuType and setMenuListener can be called in either order. pause
 * only blocks clicks; showing and hiding go through setVisible, hideMenu and showMenu.
 */
package com.tortedex.beqbe.controllers;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.tortedex.beqbe.canalsenior.R;

/**
 * The cube screens' floating bottom menu. It inflates its own buttons into the given parent.
 * btn_left acts on the open cube (edit one's own, save another's), so it shows only for the cube
 * types; btn_categories and btn_agenda show only once a MenuListener listens for them.
 */
public class CubeMenuController implements View.OnClickListener {

    public interface MenuListener {
        void onBottomNavSelected(int buttonId);
    }

    public interface OnMenuButtonClickListener {
        void onMenuButtonClicked(int id);
    }

    /**
     * Screen size in pixels, read once from the default display during construction.
     */
    public int screenWidth;
    public int screenHeight;

    private final View menu;
    private final ImageButton btnLeft;
    private final View btnCategories;
    private final View btnAgenda;
    private CubeMenuType menuType;
    private MenuListener menuListener;
    private OnMenuButtonClickListener buttonListener;
    private boolean paused;

    public CubeMenuController(Activity activity, ViewGroup parent, CubeMenuType type) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // Inflating with attachToRoot false returns the menu view itself rather than the parent;
        // the view is then added to the parent explicitly.
        menu = LayoutInflater.from(activity).inflate(R.layout.cube_menu, parent, false);
        parent.addView(menu);
        btnLeft = menu.findViewById(R.id.btn_left);
        btnCategories = menu.findViewById(R.id.btn_categories);
        btnAgenda = menu.findViewById(R.id.btn_agenda);
        btnLeft.setOnClickListener(this);
        btnCategories.setOnClickListener(this);
        btnAgenda.setOnClickListener(this);
        // Runs after the buttons are found, because updateButtons uses them. menuListener is still
        // null here, so btn_categories and btn_agenda start hidden.
        setMenuType(type);
    }

    public void setMenuListener(MenuListener listener) {
        menuListener = listener;
        updateButtons();
    }

    public void setOnMenuButtonClickListener(OnMenuButtonClickListener listener) {
        buttonListener = listener;
    }

    public void setMenuType(CubeMenuType type) {
        menuType = type;
        updateButtons();
    }

    private void updateButtons() {
        // Only the two cube types show btn_left; HOME and SEARCH hide it.
        boolean cube = menuType == CubeMenuType.USER_CUBE
                || menuType == CubeMenuType.OTHER_CUBE_NO_USER;
        btnLeft.setVisibility(cube ? View.VISIBLE : View.GONE);
        // The icon is set even when the button is hidden. USER_CUBE gets the edit icon and every
        // other type gets the save icon.
        btnLeft.setImageResource(menuType == CubeMenuType.USER_CUBE
                ? android.R.drawable.ic_menu_edit : android.R.drawable.ic_menu_save);
        // The visibility of the two nav buttons depends only on whether a MenuListener is set, not
        // on the menu type.
        int navVisibility = menuListener != null ? View.VISIBLE : View.GONE;
        btnCategories.setVisibility(navVisibility);
        btnAgenda.setVisibility(navVisibility);
    }

    /**
     * Both listeners hear every button; clicks are ignored while paused.
     */
    @Override
    public void onClick(View view) {
        if (paused) {
            return;
        }
        if (buttonListener != null) {
            // buttonListener runs before menuListener, and both receive the clicked view's id.
            buttonListener.onMenuButtonClicked(view.getId());
        }
        if (menuListener != null) {
            menuListener.onBottomNavSelected(view.getId());
        }
    }

    public void pause() {
        paused = true;
    }

    /**
     * Shows the menu again after pause.
     */
    public void resume() {
        paused = false;
        // Also makes the menu visible, even if hideMenu was called before pause.
        setVisible(true);
    }

    public void setVisible(boolean visible) {
        menu.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void hideMenu() {
        setVisible(false);
    }

    public void showMenu() {
        setVisible(true);
    }
}
