/*
 * Shows a grid of cube cards in a RecyclerView, each with a name, an optional date and a
 * Glide-loaded image. setGrids copies grids into the adapter's own list and refreshes it. Binding
 * reads that list by position, rewrites the thumbnail URL when its last path segment contains "
 * (", and sends taps on the foreground image to the current GridListener. findTodayPosition
 * searches the same list for a start position near today.
 */
package com.tortedex.beqbe.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tortedex.beqbe.canalsenior.R;
import com.tortedex.beqbe.customviews.SquareLayout;
import com.tortedex.beqbe.model.CubeGrid;
import com.tortedex.beqbe.utils.NoOpCallbacks;
import com.tortedex.beqbe.views.GridPanel.GridListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

public class CubeGridAdapter extends RecyclerView.Adapter<CubeGridAdapter.CubeGridHolder> {

    private List<CubeGrid> grids = new ArrayList<>();

    private Context context;
    /**
     * No disk cache; the default picture replaces a null model (fallback) or a failed load
     * (error).
     */
    private com.bumptech.glide.request.RequestOptions requestOptions;

    /**
     * Never null: setListener replaces null with a no-op object, so the click lambda calls it
     * without checks.
     */
    private GridListener listener = new NoOpCallbacks();

    private boolean squareCubes = true;

    public CubeGridAdapter(Context context) {
        this.context = context;
        requestOptions = new com.bumptech.glide.request.RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .fallback(R.drawable.default_picture)
                .error(R.drawable.default_picture);
    }

    /**
     * Builds a JSON request with a bucket, the given key and a 220 by 220 cover resize that never
     * enlarges, and returns it as Base64 text. Below API 26 the encoder is skipped, and the
     * zero-length array yields an empty result.
     */
    public String encodeImageEdits(String thumbnail){
        String cubeSpec = "{\"bucket\": \"canal-senior-web-pre\", " +
                "\"key\": \"" +  thumbnail + "\", " +
                "\"edits\": { \"resize\": {\"width\": 220, \"height\": 220, \"fit\": \"cover\", \"withoutEnlargement\": true}}}";

        byte[] binaryData = new byte[0];

        // Codificar el texto entero
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            binaryData = Base64.getEncoder().encode(cubeSpec.getBytes());
        }

        return new String(binaryData, StandardCharsets.UTF_8);
    }

    public int findTodayPosition(){
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so 1 is added to compare with monthNumber, which this
        // method treats as 1-based.
        int actualMonth = c.get(Calendar.MONTH) + 1;
        int actualDay = c.get(Calendar.DAY_OF_MONTH);
        int actualYear = c.get(Calendar.YEAR);

        // Four passes in falling preference: today, later this month, a later month this year,
        // then this year or later. Each pass returns the first match in list order, not the
        // nearest date. With days 5, 20 and 18 of this month listed in that order and today being
        // day 16, pass two returns the index of day 20.
        for(int i = 0 ; i < grids.size() ; i++){
            CubeGrid grid = grids.get(i);

            if(grid.monthNumber == actualMonth && grid.dayOfMonth == actualDay && grid.year == actualYear){
                return i;
            }
        }

        for(int i = 0 ; i < grids.size() ; i++){
            CubeGrid grid = grids.get(i);

            if(grid.monthNumber == actualMonth && grid.dayOfMonth >= actualDay && grid.year == actualYear){
                return i;
            }
        }

        for(int i = 0 ; i < grids.size() ; i++){
            CubeGrid grid = grids.get(i);
            if(grid.monthNumber > actualMonth && grid.year == actualYear){
                return i;
            }
        }

        for(int i = 0 ; i < grids.size() ; i++){
            CubeGrid grid = grids.get(i);
            if(grid.year >= actualYear){
                return i;
            }
        }

        return 0;
    }

    @Override
    public void onBindViewHolder(CubeGridHolder cubeGridHolder, int position) {
        final CubeGrid grid = grids.get(position);
        cubeGridHolder.title.setText(grid.name);


        // String.split drops trailing empty pieces, so a thumbnail ending in "/" is rebuilt
        // without it: "a/b/" becomes ["a","b"] and then "a/b".
        String[] thumbParts = grid.thumbnail.split("/");
        String lastStr = thumbParts[thumbParts.length - 1];

        // Only a last segment containing " (" is replaced by its Base64 image-edit request; other
        // URLs are rejoined unchanged.
        if(lastStr.contains(" (")){
            String encodedURL = encodeImageEdits(lastStr);
            thumbParts[thumbParts.length - 1] = encodedURL;
        }

        String thumbnailURL = "";
        int i = 0;
        for(String part : thumbParts){
            if(i == thumbParts.length - 1){
                thumbnailURL = thumbnailURL + part;
            } else {
                thumbnailURL = thumbnailURL + part + "/";
            }

            i++;
        }

        RequestBuilder<Drawable> requestBuilder = Glide.with(context)
                .load(thumbnailURL);

        requestBuilder.thumbnail(0.4f);
        requestBuilder
                .apply(requestOptions)
                .into(cubeGridHolder.image);

        // The grid is fixed at bind time, but the listener field is read on each tap.
        cubeGridHolder.foregroundImage.setOnClickListener(
                view -> listener.onGridSelected(grid)
        );

        // The date text is the hour, then day/month/year on a second line. With an empty month
        // name the text is cleared, so a recycled holder drops the previous grid's date.
        if(!grids.get(position).month.isEmpty()){
            cubeGridHolder.date.setText(grids.get(position).hour + "\n" + grids.get(position).dayOfMonth  + "/" + grids.get(position).monthNumber + "/" + grids.get(position).year);
        }else{
            cubeGridHolder.date.setText("");
        }
    }

    @Override
    public CubeGridHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        SquareLayout cubeView = (SquareLayout) LayoutInflater.from(context).inflate(R.layout.element_cube,viewGroup,false);
        cubeView.setCubeSizeByWidth(squareCubes);
        return new CubeGridHolder(cubeView);
    }

    /**
     * Takes effect only for holders created afterwards, since squareCubes is read only in
     * onCreateViewHolder.
     */
    public void setSquareCubes(boolean squareCubes) {
        this.squareCubes = squareCubes;
    }

    public void setListener(GridListener listener) {
        if (listener == null) {
            this.listener = new NoOpCallbacks();
        } else {
            this.listener = listener;
        }
    }

    /**
     * A null list is ignored and leaves the current grids shown; an empty list clears them.
     */
    public void setGrids(List<CubeGrid> grids) {
        if(grids == null) {
            return;
        }

        this.grids.clear();
        this.grids.addAll(grids);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return grids.size();
    }

    public class CubeGridHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView title;
        private TextView date;
        private ImageView foregroundImage;

        public CubeGridHolder(View itemView) {
            super(itemView);
            this.image = itemView.findViewById(R.id.image);
            this.title = itemView.findViewById(R.id.title);
            this.date = itemView.findViewById(R.id.date);
            this.foregroundImage = itemView.findViewById(R.id.foreground_image);
        }
    }
}
