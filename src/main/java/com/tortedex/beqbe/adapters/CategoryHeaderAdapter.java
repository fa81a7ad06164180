/*
 * Shows child categories as a horizontal row of buttons and passes a tapped button's category id
 * to an ItemListener. setCategories swaps in the list and redraws it. Each bind sets one button's
 * label and its tap handler.
 */
package com.tortedex.beqbe.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.utils.NoOpCallbacks;
import com.tortedex.beqbe.views.GridPanel.ItemListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal strip of buttons for the child categories of the shown category. A tap reports the
 * child's id.
 */
public class CategoryHeaderAdapter extends RecyclerView.Adapter<CategoryHeaderAdapter.ChildHolder> {

    /**
     * Rows are inflated with this context rather than the parent's, so their styling follows the
     * context given at construction.
     */
    private final Context context;
    /**
     * Starts empty, so nothing shows before setCategories. The caller's list is held as given.
     */
    private List<Category> categories = new ArrayList<>();
    private ItemListener listener = new NoOpCallbacks();

    public CategoryHeaderAdapter(Context context) {
        this.context = context;
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    @Override
    public ChildHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row the parent's layout params without
        // adding it; RecyclerView adds the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.category_header_item, parent, false);
        return new ChildHolder(view);
    }

    @Override
    public void onBindViewHolder(ChildHolder holder, int position) {
        final Category child = categories.get(position);
        holder.button.setText(child.getTranslation());
        // The handler sits on the button, not on itemView, so only taps on the button report the
        // id. The listener is read at tap time.
        holder.button.setOnClickListener(view -> listener.onItemSelected(child.id));
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    class ChildHolder extends RecyclerView.ViewHolder {
        final Button button;

        ChildHolder(View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.category_button);
        }
    }
}
