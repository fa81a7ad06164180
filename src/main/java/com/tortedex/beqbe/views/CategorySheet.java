/*
 * Wraps a bottom sheet that holds a vertical list of categories. The sheet starts hidden, and
 * expand and collapse switch it between the expanded and hidden states. The list contents and the
 * click listener pass straight to a CategoryAdapter.
 */
package com.tortedex.beqbe.views;

import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.tortedex.beqbe.adapters.CategoryAdapter;
import com.tortedex.beqbe.decoration.SpacingItemDecoration;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.model.Category;

import java.util.List;

public class CategorySheet {
    private BottomSheetBehavior<View> sheetBehavior;
    private ImageButton closeButton;
    private CategoryAdapter adapter;

    public CategorySheet(View rootView) {
        initViews(rootView);
    }

    private void initViews(View rootView) {
        sheetBehavior = BottomSheetBehavior.from(rootView.findViewById(R.id.main_categories_container));
        closeButton = rootView.findViewById(R.id.close);
        RecyclerView recyclerView = rootView.findViewById(R.id.categories);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        recyclerView.addItemDecoration(new SpacingItemDecoration(40, 0, 20, 20));
        // The adapter is created during construction, so setOnCategoryClickListener and
        // setCategories can be called at any time after the constructor returns.
        recyclerView.setAdapter(adapter = new CategoryAdapter());
        closeButton.setOnClickListener(v -> collapse());
        // Hides the sheet at once, so it appears only after an explicit expand.
        collapse();
    }

    public void collapse() {
        // Uses STATE_HIDDEN rather than a collapsed state, so the sheet leaves the screen
        // entirely.
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    public boolean isExpanded() {
        // Only the settled expanded state counts, so dragging, settling, collapsed and hidden
        // states all return false.
        return sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    public void setOnCategoryClickListener(GridPanel.ItemListener listener) {
        adapter.setListener(listener);
    }

    public void expand() {
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public void setCategories(List<Category> categories) {
        adapter.setCategories(categories);
    }
}
