/*
 * Shows a vertical list of rows, each with a category title, an optional "more" button and a
 * horizontal RecyclerView of cubes driven by its own CubeGridController. setRows copies the rows,
 * renames one category and refreshes. Binding then fills each holder's controller with that row's
 * cubes and passes it the cube listener. Every nested list shares one view pool, so cube views can
 * move between rows as they scroll.
 */
package com.tortedex.beqbe.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.decoration.SpacingItemDecoration;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.model.CubeGrid;
import com.tortedex.beqbe.model.Grid;
import com.tortedex.beqbe.utils.NoOpCallbacks;
import com.tortedex.beqbe.views.CubeGridController;
import com.tortedex.beqbe.views.GridPanel.GridListener;
import com.tortedex.beqbe.views.GridPanel.ItemListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CubeRowAdapter extends RecyclerView.Adapter<CubeRowAdapter.CubeRowHolder> {

    private List<Grid.Row> rows = new ArrayList<>();

    /**
     * Given to each row's inner RecyclerView in onCreateViewHolder, so cube views recycled by one
     * row can be reused by another.
     */
    private RecyclerView.RecycledViewPool recycledPool = new RecyclerView.RecycledViewPool();
    /**
     * Both listeners are never null, because the setters replace null with no-op objects.
     */
    private ItemListener rowListener = new NoOpCallbacks();
    private GridListener cubeListener = new NoOpCallbacks();

    @Override
    public void onBindViewHolder(CubeRowHolder holder, int position) {
        final Grid.Row row = rows.get(position);

        // A row without a category gets an empty title and no "more" button; otherwise the button
        // reports the category id.
        holder.title.setText(row.getCategory() != null ? row.getCategory().name : "");

        if(row.getCategory() != null) {
            holder.more.setVisibility(View.VISIBLE);
            holder.more.setOnClickListener(view -> rowListener.onItemSelected(row.getCategory().id));
        } else {
            holder.more.setVisibility(View.GONE);
        }

        // Set on every bind, so a listener changed after holders were created still reaches rows
        // bound later.
        holder.rowHelper.setListener(cubeListener);

        // Cubes are loaded only into an empty helper, so the helper is emptied first: the holder
        // may still show the cubes of the row it was bound to before.
        holder.rowHelper.updateGrids(Collections.<CubeGrid>emptyList());
        if (holder.rowHelper.isEmpty()) {
            holder.rowHelper.updateGrids(row.getCubes());
        }
    }

    @Override
    public CubeRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.element_cube_row, viewGroup, false);
        CubeRowHolder holder = new CubeRowHolder(view);
        holder.cubes.setRecycledViewPool(recycledPool);
        return holder;
    }

    public void setRowListener(ItemListener rowListener) {
        if (rowListener == null) {
            this.rowListener = new NoOpCallbacks();
        } else {
            this.rowListener = rowListener;
        }
    }

    public void setCubeListener(GridListener cubeListener) {
        if (cubeListener == null) {
            this.cubeListener = new NoOpCallbacks();
        } else {
            this.cubeListener = cubeListener;
        }
    }

    public void setRows(List<Grid.Row> rows) {
        if(rows == null) {
            return;
        }

        this.rows.clear();
        this.rows.addAll(rows);

        // The activities category also shows its time zone
        for(Grid.Row row : rows) {
            // After the first rename the name no longer equals "Actividades", so calling setRows
            // again with the same row objects does not add the suffix twice. The loop changes the
            // caller's category objects, which the copied list shares.
            if(row.getCategory() != null && row.getCategory().name.equals("Actividades")) {
                row.getCategory().setName("Actividades (Horario peninsular)");
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    public class CubeRowHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private ImageView more;
        private RecyclerView cubes;
        private CubeGridController rowHelper;

        public CubeRowHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            more = itemView.findViewById(R.id.more);
            cubes = itemView.findViewById(R.id.cubes);

            // The inner list scrolls only horizontally and leaves vertical gestures to the outer
            // list.
            cubes.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });

            cubes.addItemDecoration(new SpacingItemDecoration(5, 0, 5,0));

            rowHelper = new CubeGridController(itemView.getContext(), cubes,false);
        }
    }
}
