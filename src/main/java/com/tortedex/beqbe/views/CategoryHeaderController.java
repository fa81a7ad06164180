/*
 * Drives a category header made of a button leading to the parent category and a horizontal list
 * of child categories. The constructor wires the views and the adapter. bind fills them for one
 * category, and setCategoryListener routes both parent clicks and child clicks to one
 * GridPanel.ItemListener. On every bind the parent is looked up by id through the
 * CategoriesController singleton.
 */
package com.tortedex.beqbe.views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.adapters.CategoryHeaderAdapter;
import com.tortedex.beqbe.decoration.SpacingItemDecoration;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.controllers.CategoriesController;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.utils.NoOpCallbacks;

public class CategoryHeaderController {
    private CategoryHeaderAdapter adapter;
    private Context context;
    private Button parentButton;
    /**
     * Starts as a NoOpCallbacks instance, so a click before setCategoryListener is called does not
     * dereference null.
     */
    private GridPanel.ItemListener listener = new NoOpCallbacks();

    public CategoryHeaderController(Context context, View rootView) {
        init(context, rootView);
    }

    private void init(Context context, View headerView) {
        this.context = context;
        parentButton = headerView.findViewById(R.id.parent);
        TextView nameView = headerView.findViewById(R.id.name);
        adapter = new CategoryHeaderAdapter(context);
        RecyclerView recyclerView = headerView.findViewById(R.id.categories);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL,
                false));
        recyclerView.addItemDecoration(
                new SpacingItemDecoration(10, 0, 10, 0));
        recyclerView.setAdapter(adapter);
    }

    private void bindParent(int parentId) {
        Category parent = CategoriesController.getInstance(context).getCategory(parentId);
        // Category.EMPTY marks a missing parent, so the button is hidden and its click listener is
        // cleared, which stops a previously bound parent from still being reported.
        if (Category.EMPTY.equals(parent)) {
            parentButton.setOnClickListener(null);
            parentButton.setVisibility(View.GONE);
        } else {
            parentButton.setText(parent.getTranslation());
            // The lambda reads the listener field at click time, so a later setCategoryListener
            // call also applies to a parent that is already bound.
            parentButton.setOnClickListener(view -> listener.onItemSelected(parent.id));
            parentButton.setVisibility(View.VISIBLE);
        }
    }

    public void setCategoryListener(GridPanel.ItemListener listener) {
        if (listener == null) {
            this.listener = new NoOpCallbacks();
        } else {
            this.listener = listener;
        }
        // The adapter gets the same resolved listener, which is not null here because a null
        // argument was replaced just above.
        adapter.setListener(this.listener);
    }

    public void bind(@NonNull Category category) {
        bindParent(category.parentId);
        adapter.setCategories(category.children);
    }
}
