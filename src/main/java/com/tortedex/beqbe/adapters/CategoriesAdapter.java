/*
 * Shows selectable categories as checkboxes labelled in the current language. It keeps
 * selectedCategories in step with each category's selected flag. The check listener enforces
 * limits set by maxSelections. A positive value caps how many can be checked. Zero sets no cap but
 * keeps at least one checked. A negative value sets neither limit. getSelectedIds turns the
 * selection into ids for the caller.
 */
package com.tortedex.beqbe.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.utils.AppConfig;
import com.tortedex.beqbe.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.CategoryViewHolder> {

    private List<Category> categories = new ArrayList<>();
    /**
     * Seeded in the constructor from the categories whose selected flag is already true, then
     * changed only by the check listener.
     */
    private List<Category> selectedCategories = new ArrayList<>();
    private final ArrayList<Integer> selectedIds = new ArrayList<>();
    private final Context context;
    private final int maxSelections;
    private final String language;

    public CategoriesAdapter(Context context, List<Category> categories, int maxSelections) {
        // An empty AppConfig.language falls back to the device language; this choice is fixed for
        // the adapter's life.
        language = AppConfig.language.isEmpty()
            ? DisplayUtils.getDeviceLanguage(context)
            : AppConfig.language;

        this.categories = categories;
        for (Category category: categories) {
            if (category.selected) {
                selectedCategories.add(category);
            }
        }
        this.maxSelections = maxSelections;
        this.context = context;
    }

    /**
     * Refills the selectedIds field with the ids of selectedCategories and returns that same list,
     * not a copy.
     */
    public ArrayList<Integer> getSelectedIds() {
        selectedIds.clear();
        for (Category category: selectedCategories) {
            selectedIds.add ( category.id);
        }

        return selectedIds;
    }

    @Override
    public void onBindViewHolder(final CategoryViewHolder holder, int position) {
        final Category category = categories.get(position);
        // The label is looked up by language key, so a category lacking that key gets whatever the
        // lookup returns for it.
        String translation = category.translations.get(this.language);
        holder.checkBox.setText (translation);

        // The listener is detached first so that setChecked on a recycled checkbox does not fire
        // the previous row's listener and change another category.
        holder.checkBox.setOnCheckedChangeListener(null);

        holder.checkBox.setChecked(category.selected);
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The position is read at click time rather than captured at bind, so the listener
                // follows the row if items move.
                Category clickedCategory = categories.get(holder.getAdapterPosition());
                // The flag is set before the limit checks; the refusal branches below set it back.
                clickedCategory.selected = b;
                if (b) {
                    // With a positive maxSelections, a check is refused once that many are selected.
                    // setChecked(false) called from this listener does not call it again, so
                    // selected is reset here. The category was never added, so nothing is removed.
                    if (maxSelections > 0 && selectedCategories.size() >= maxSelections) {
                        Toast.makeText(context, R.string.limite_maximo_categorias, Toast.LENGTH_SHORT).show();
                        clickedCategory.selected = false;
                        compoundButton.setChecked(false);
                        return;

                    } else {
                        // The scan uses equals, so a category already listed is not added twice.
                        boolean found = false;
                        for (Category cat: selectedCategories) {
                            if (cat.equals(clickedCategory)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found)
                            selectedCategories.add(clickedCategory);
                    }
                } else {
                    // With maxSelections 0, the last remaining selection cannot be unchecked.
                    // setChecked(true) called from this listener does not call it again, so
                    // selected is restored here; the category is still listed.
                    if (maxSelections == 0 && selectedCategories.size() == 1) {
                        Toast.makeText(context, R.string.limite_minimo_categorias, Toast.LENGTH_SHORT).show();
                        clickedCategory.selected = true;
                        compoundButton.setChecked(true);
                        return;
                    } else {
                        boolean found = false;
                        for (Category cat: selectedCategories) {
                            if (cat.equals(clickedCategory)) {
                                found = true;
                                break;
                            }
                        }
                        // List.remove also matches by equals, so it removes the entry the scan
                        // found.
                        if (found)
                            selectedCategories.remove(clickedCategory);
                    }
                }
            }
        });
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.categoria_select_item, parent, false);
                break;
        }
        return new CategoriesAdapter.CategoryViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same type, so onCreateViewHolder always inflates
        // categoria_select_item.
        return 0;
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder {

        final CheckBox checkBox;
        CategoryViewHolder(final View view) {
            super(view);
            checkBox = (CheckBox) view.findViewById(R.id.categoryCheck);
        }
    }
}
