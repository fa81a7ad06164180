/*
 * Shows categories as a vertical list with one text row each, and passes a tapped row's category
 * id to an ItemListener. setCategories swaps in the whole list and redraws it. onBindViewHolder
 * reads the list by position and sets each row's text and tap handler.
 */
package com.tortedex.beqbe.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.utils.NoOpCallbacks;
import com.tortedex.beqbe.views.GridPanel.ItemListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical list of category names in the category sheet. A tap reports the category id.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryHolder> {

    /**
     * Starts empty, so getItemCount is zero until setCategories runs. The caller's list is held as
     * given, not copied.
     */
    private List<Category> categories = new ArrayList<>();
    /**
     * Starts non-null, so a tap that comes before setListener still has a target.
     */
    private ItemListener listener = new NoOpCallbacks();

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    @Override
    public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, parent, false);
        return new CategoryHolder(view);
    }

    @Override
    public void onBindViewHolder(CategoryHolder holder, int position) {
        final Category category = categories.get(position);
        holder.name.setText(category.getTranslation());
        // The lambda keeps this row's category but reads the listener field only when tapped, so a
        // later setListener also covers rows already bound.
        holder.itemView.setOnClickListener(view -> listener.onItemSelected(category.id));
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    class CategoryHolder extends RecyclerView.ViewHolder {
        final TextView name;

        CategoryHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.category_name);
        }
    }
}
