/*
 * Saves the category tree as JSON and looks up categories by id. getCategory reads and parses the
 * whole file on each call, so a lookup always sees the latest save.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.tortedex.beqbe.model.Categories;
import com.tortedex.beqbe.model.Category;

import java.io.File;
import java.util.List;

/**
 * Keeps the menu-ordered categories in categories.json in the files directory, which a language
 * change and the logout delete. Every get reads the file, so callers get their own objects.
 */
public class CategoriesController {

    private final File file;

    private CategoriesController(Context context) {
        file = new File(context.getFilesDir(), "categories.json");
    }

    public static CategoriesController getInstance(Context context) {
        return new CategoriesController(context);
    }

    public void saveCategories(Categories categories) {
        CreationsStore.writeJson(file, categories);
    }

    /**
     * The stored categories, or an empty list.
     */
    public Categories getCategories() {
        Categories categories = CreationsStore.readJson(file, Categories.class);
        return categories != null ? categories : new Categories();
    }

    /**
     * The first category, top-level or child, with this id, or Category.EMPTY itself when none
     * has it.
     */
    public Category getCategory(int id) {
        // When no category has the id, the result is the shared Category.EMPTY rather than null,
        // so callers can compare against it by reference.
        Category category = find(getCategories(), id);
        return category != null ? category : Category.EMPTY;
    }

    /**
     * Searches depth first: a category is checked before its children, and its children before its
     * next sibling. For [A id 1 with child B id 2, C id 2], id 2 finds B. A null children list is
     * skipped.
     */
    private static Category find(List<Category> categories, int id) {
        for (Category category : categories) {
            if (category.id == id) {
                return category;
            }
            Category child = category.children != null ? find(category.children, id) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }
}
