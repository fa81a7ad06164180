/*
 * Stores the content language chosen with one of two buttons in AppConfig.language. It then
 * deletes two cached JSON files from the app's files directory, opens the main cube list and
 * closes itself.
 */
package com.tortedex.beqbe.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.utils.AppConfig;

import java.io.File;

public class SelectLanguageActivity extends AppCompatActivity {

    private void clearCachedFiles() {
        File gridCache = new File(getFilesDir(), "grid_cache.json");
        // delete() returns false for a file that does not exist, and the result is ignored, so a
        // missing cache file does not matter.
        gridCache.delete();
        File categories = new File(getFilesDir(), "categories.json");
        categories.delete();
    }

    private void openMainCubes() {
        Intent intent = new Intent(this, MainCubesActivity.class);
        clearCachedFiles();
        startActivity(intent);
        // Finishing removes the language screen, so Back from the main list does not return to it.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_content_language);
        View spanish = findViewById(R.id.language_select_spanish);
        View english = findViewById(R.id.language_select_english);
        spanish.setOnClickListener(v -> {
            // The language is set before the main screen is started.
            AppConfig.language = "es";
            openMainCubes();
        });
        english.setOnClickListener(v -> {
            AppConfig.language = "en";
            openMainCubes();
        });
    }
}
