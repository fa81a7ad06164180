/*
 * One media entry of a cube view: its kind code, a thumbnail and a file path.
 */
package com.tortedex.beqbe.model;

public class CubeViewIng {
    /**
     * 1 image, 2 video, 3 audio, 4 text.
     */
    public int type;
    public String thumbnail;
    public String filePath;
}
