/*
 * Implements the grid item, grid and toolbar icon listener interfaces with empty bodies, so a
 * holder can call its listener at any time without a null check.
 */
package com.tortedex.beqbe.utils;

import com.tortedex.beqbe.model.CubeGrid;
import com.tortedex.beqbe.views.GridPanel;
import com.tortedex.beqbe.views.ToolbarHelper;

/**
 * Listener that ignores every callback: the default until a screen sets its own.
 */
public class NoOpCallbacks implements GridPanel.ItemListener, GridPanel.GridListener,
        ToolbarHelper.IconClickListener {

    @Override
    public void onItemSelected(int index) {
    }

    @Override
    public void onGridSelected(CubeGrid cube) {
    }

    @Override
    public void onIconClicked(int resId) {
    }
}
