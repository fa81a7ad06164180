/*
 * onCreate sorts the cube's ingredients and builds one display row for each, remembering every
 * row's ingredient by identity. The touch helper drags rows through the adapter's onItemMove and
 * removes swiped rows from cubeIngs. Saving walks cubeIngs in its final order, numbers the
 * ingredients, stores the cube in CubeCache and sends the new positions to the server; the screen
 * finishes without waiting for the answer. Discard finishes with nothing saved.
 */
package com.tortedex.beqbe.views;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tortedex.beqbe.adapters.CubeIngAdapter;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.controllers.CubeCache;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.CubeViewIng;
import com.tortedex.beqbe.model.CubeViewIngs;
import com.tortedex.beqbe.model.Ingredient;
import com.tortedex.beqbe.retrofit.BeqbeClient;
import com.tortedex.beqbe.retrofit.RetrofitBuilder;
import com.tortedex.beqbe.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Editor of one's own cube (extras CUBE_ID and CUBE): its ingredients are listed, a swipe (or the
 * row's delete area) removes one and a long-press drag moves one. Saving sends the kept ingredients,
 * in their new order, to the server and keeps the edited cube in CubeCache.
 */
public class EditCubeActivity extends AppCompatActivity implements CubeIngAdapter.CubeIngClickListener {

    /**
     * The cube from the intent, edited in place by saveCube; the CUBE extra must be present,
     * because it is sorted straight away.
     */
    private Cube cube;

    private final CubeViewIngs cubeIngs = new CubeViewIngs();
    // Each row's ingredient, so the edited rows give back the ingredients in their new order.
    private final IdentityHashMap<CubeViewIng, Ingredient> rowIngredients = new IdentityHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_cube);

        cube = (Cube) getIntent().getSerializableExtra("com.tortedex.beqbe.CUBE");
        // The rows start in the natural order of Ingredient.
        Collections.sort(cube.ingredients);

        ((TextView) findViewById(R.id.edit_cube_title)).setText(cube.name);

        for (Ingredient ing : cube.ingredients) {
            CubeViewIng row = new CubeViewIng();
            // kind maps to a row type: video is 2, audio or music is 3, text is 4, and anything
            // else, including a null kind, is 1.
            row.type = "video".equals(ing.kind) ? 2
                    : "audio".equals(ing.kind) || "music".equals(ing.kind) ? 3
                    : "text".equals(ing.kind) ? 4 : 1;
            row.thumbnail = ing.asset != null ? ing.asset.getThumbUrl() : null;
            row.filePath = ing.filePath;
            cubeIngs.add(row);
            // An identity map, so each row finds its own ingredient regardless of how CubeViewIng
            // defines equals.
            rowIngredients.put(row, ing);
        }

        // The adapter is built on cubeIngs itself and is given 96 dp in pixels, for example 288 at
        // density 3.
        final CubeIngAdapter adapter = new CubeIngAdapter(cubeIngs, DisplayUtils.dpToPx(96), this);
        RecyclerView list = (RecyclerView) findViewById(R.id.edit_cube_ingredients);
        list.setAdapter(adapter);

        // Rows are dragged up and down and swiped away left or right.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView,
                                  @NonNull RecyclerView.ViewHolder from, @NonNull RecyclerView.ViewHolder to) {
                // The helper is told from this result whether the adapter accepted the move.
                return adapter.onItemMove(
                        from.getAdapterPosition(), to.getAdapterPosition());
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction) {
                // A swiped row leaves cubeIngs; its ingredient stays in rowIngredients but is left
                // out of the save, which walks only cubeIngs.
                int pos = holder.getAdapterPosition();
                cubeIngs.remove(pos);
                adapter.notifyItemRemoved(pos);
            }
        }).attachToRecyclerView(list);

        findViewById(R.id.discardCube).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.saveCube).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // saveCube only enqueues the request, so finish does not wait for it.
                saveCube();
                finish();
            }
        });
    }

    /**
     * The kept ingredients take their row's place as their new position.
     */
    private void saveCube() {
        ArrayList<Ingredient> edited = new ArrayList<>();
        JsonArray sent = new JsonArray();
        for (CubeViewIng row : cubeIngs) {
            Ingredient ing = rowIngredients.get(row);
            // Each kept ingredient's new position is its index among the kept rows. For example,
            // with positions 0, 1 and 2, deleting the first row renumbers the others from 1 and 2
            // to 0 and 1, with positionOld 1 and 2 and update_position true. Ingredients already
            // in place are left untouched.
            if (ing.position != edited.size()) {
                ing.positionOld = ing.position;
                ing.position = edited.size();
                ing.update_position = true;
            }
            edited.add(ing);
            // The body carries only each kept ingredient's id and position; removed ingredients
            // are simply absent.
            JsonObject kept = new JsonObject();
            kept.addProperty("id", ing.id);
            kept.addProperty("position", ing.position);
            sent.add(kept);
        }
        cube.ingredients = edited;
        // The cache is updated before the server answers, so it holds the edit even if the request
        // later fails.
        CubeCache.getInstance(this).saveCube(cube);

        JsonObject qube = new JsonObject();
        qube.add("ingredients", sent);
        JsonObject body = new JsonObject();
        body.add("qube", qube);
        // The token is null when none is stored.
        String token = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE).getString("auth_token", null);
        final Context app = getApplicationContext();
        RetrofitBuilder.createService(BeqbeClient.class, null).updateCube(cube.id, body, token).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // A non-2xx reply shows the same error as a network failure, with a null
                // throwable.
                if (!response.isSuccessful()) onFailure(call, null);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // The application context is used because the activity has already finished by the
                // time the answer arrives.
                Toast.makeText(app, R.string.error_guardar_cubo, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onCubeClick(CubeViewIng cubeIng, int position) {
        // A tap changes nothing: rows are moved and removed by touch.
    }
}
