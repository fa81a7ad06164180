/*
 * Connects a RecyclerView to a CubeGridAdapter and feeds it lists of cube grids, scrolling to the
 * adapter's today position whenever the list is replaced.
 */
package com.tortedex.beqbe.views;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.adapters.CubeGridAdapter;
import com.tortedex.beqbe.model.CubeGrid;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CubeGridController {
    private AtomicBoolean needsUpdate = new AtomicBoolean(true);
    private RecyclerView recyclerView;
    private CubeGridAdapter adapter;

    public CubeGridController(Context context, RecyclerView recyclerView, boolean withSquareCubes) {
        this.recyclerView = recyclerView;
        adapter = new CubeGridAdapter(context);
        adapter.setSquareCubes(withSquareCubes);
        this.recyclerView.setAdapter(adapter);
    }

    public boolean isEmpty() {
        return adapter.getItemCount() == 0;
    }

    public void setListener(GridPanel.GridListener listener) {
        adapter.setListener(listener);
    }

    public void updateGrids(List<CubeGrid> grids) {
        // The data is replaced only when the adapter is empty or the new list is empty. With 5
        // grids shown, a new list of 7 is ignored, while an empty list clears the adapter.
        if (adapter.getItemCount() == 0 || grids.isEmpty()) {
            adapter.setGrids(grids);
            recyclerView.scrollToPosition(adapter.findTodayPosition());
        }
    }
}
