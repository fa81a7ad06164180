/*
 * Home or category grid parsed from JSON: a list of category rows plus an optional highlighted
 * tile.
 */
package com.tortedex.beqbe.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Grid implements Serializable {
    /**
     * The annotation ties this field to the JSON member "body", so the Java name can change
     * without affecting parsing.
     */
    @SerializedName("body")
    private List<Row> rows = new ArrayList<>();
    /**
     * This field has no annotation, so Gson reads the member named highlightCube as it stands.
     */
    private CubeGrid highlightCube;

    /**
     * Returns the grid's own list, so removing from it changes the grid.
     */
    public List<Row> getRows() {
        return rows;
    }

    /**
     * Stores the given list as it is, null included; later getRows calls return that same list.
     */
    public void setRows(List<Row> rows) {
        this.rows = rows;
    }

    /**
     * May be null.
     */
    public CubeGrid getHighlightCube() {
        return highlightCube;
    }

    /**
     * One category with its cubes. The agenda category can carry two more lists of cubes.
     */
    public static class Row implements Serializable {
        private Category category;
        @SerializedName("qubes")
        private List<CubeGrid> cubes = new ArrayList<>();
        @SerializedName("qubes2")
        private List<CubeGrid> cubes2;
        @SerializedName("qubes3")
        private List<CubeGrid> cubes3;

        public Category getCategory() {
            return category;
        }

        public List<CubeGrid> getCubes() {
            return cubes;
        }

        /**
         * Null when the row's JSON has no qubes2 member.
         */
        public List<CubeGrid> getCubes2() {
            return cubes2;
        }

        public List<CubeGrid> getCubes3() {
            return cubes3;
        }
    }
}
