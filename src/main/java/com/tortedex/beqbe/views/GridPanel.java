/*
 * Shows a grid model as one header cube above a vertical list of cube rows that the list's layout
 * manager will not scroll. The constructor builds the header holder and the row adapter once.
 * showGrid binds the grid's highlight cube to the header and hands its rows to the adapter. The
 * grid listener is passed to both the header and the adapter, so a cube click in either reports to
 * the same listener.
 */
package com.tortedex.beqbe.views;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.adapters.CubeRowAdapter;
import com.tortedex.beqbe.decoration.SpacingItemDecoration;
import com.tortedex.beqbe.model.CubeGrid;
import com.tortedex.beqbe.model.Grid;

public class GridPanel {

    public interface ItemListener {
        void onItemSelected(int index);
    }

    public interface GridListener {
        void onGridSelected(CubeGrid cube);
    }

    private CubeViewHolder header;
    private CubeRowAdapter adapter;

    public GridPanel(View head, RecyclerView rows) {
        setup(head, rows);
    }

    private void setup(View headItem, RecyclerView rowsView) {
        header = new CubeViewHolder(headItem);
        adapter = new CubeRowAdapter();

        // Vertical list that never scrolls on its own
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(rowsView.getContext(),
                RecyclerView.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                // Returning false stops this layout manager from scrolling vertically, so the rows
                // stay laid out in place as a fixed list.
                return false;
            }
        };
        rowsView.setLayoutManager(mLayoutManager);
        rowsView.addItemDecoration(new SpacingItemDecoration(0, 10, 0, 10));
        rowsView.setAdapter(adapter);
    }

    public void setItemListener(ItemListener listener) {
        // Row selections are reported through the adapter, which holds the listener.
        adapter.setRowListener(listener);
    }

    public void setGridListener(GridListener listener) {
        adapter.setCubeListener(listener);
        // The header gets the same listener as the rows, so a click on the highlight cube and a
        // click on a row cube reach one callback.
        header.setOnCubeClickListener(listener);
    }

    public void showGrid(Grid grid) {
        header.bindCube(grid.getHighlightCube());
        adapter.setRows(grid.getRows());
    }
}
