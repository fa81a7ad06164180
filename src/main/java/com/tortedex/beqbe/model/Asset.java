/*
 * Holds one media asset read from JSON and builds the addresses the app loads it from. Each
 * get*Url method checks the sources in the same order, file first, then fp_id, then url, and
 * formats the first non-empty one with a template. A file source gets the asset id and a name
 * prefix, and an fp_id source gets a fit-in size taken from the static size constants. getExternal
 * rewrites external_file_url by replacing a last path segment that contains " (" with the Base64
 * text built by getBase64EncodedImage.
 */
package com.tortedex.beqbe.model;

import android.os.Build;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Asset implements Serializable {
    @Expose
    public int id;
    @Expose
    public String content_type;
    @Expose
    public String fp_id;
    public String src_url;
    public String file;
    public String url;
    public String filePath;
    public String external_file_url;
    /**
     * Static and not final, so the value is shared by every Asset; changing it alters every
     * thumbnail address built afterwards, as does PREVIEW_SIZE for previews.
     */
    public static int THUMB_SIZE = 200;
    public static int PREVIEW_SIZE = 300;

    public boolean uploaded = false;

    private String fpUrl = "https://cdn.example/%s";
    private String fpUrlThumb = "https://cdn.example/fit-in/%dx%d/%s";
    private String fpUrlThumbMax = "https://cdn.example/fit-in/1024x1024/%s";
    private String fpUrlThumbCrop = "https://cdn.example/fit-in/%dx%d/%s";
    /**
     * The slots take the id, a name prefix and the file name; id 7, prefix "preview_" and file
     * "p.jpg" give a path ending in 7/preview_p.jpg.
     */
    private String fileUrl = "https://uploads.example/uploads/asset/file/%d/%s%s";
    private String fileMicro = "micro_";
    private String fileIcon = "icon_";
    private String fileGalleryThhumbnail = "gallery_thumbnail_";
    private String fileThumbnail = "thumbnail_";
    private String filePreview = "preview_";
    private String fileOriginal = "";

    /**
     * Builds a JSON request with the given name as key and a 220 by 220 cover resize, then encodes
     * it with standard Base64. java.util.Base64 only exists from API 26, so below that the byte
     * array stays empty and the method returns an empty string.
     */
    public String getBase64EncodedImage(String name) {
        String fieldStr = "{\"bucket\": \"example-bucket-pre\", " +
                "\"key\": \"" + name + "\", " +
                "\"edits\": { \"resize\": {\"width\": 220, \"height\": 220, \"fit\": \"cover\", \"withoutEnlargement\": true}}}";

        byte[] encodedBytes = new byte[0];

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            encodedBytes = Base64.getEncoder().encode(fieldStr.getBytes());
        }

        return new String(encodedBytes, StandardCharsets.UTF_8);
    }

    public String getExternal() {
        // external_file_url must be non-null here, since contains is called on it directly. Only "
        // (" in the last segment triggers a rewrite; a URL matching on "+" alone is split and
        // rejoined with the same segments.
        if (external_file_url.contains(" (") ||
                external_file_url.contains("+")) {
            // String.split drops trailing empty strings, so a URL ending in "/" loses that slash
            // when rebuilt.
            String[] splitUrl = external_file_url.split("/");
            String lastField = splitUrl[splitUrl.length - 1];
            if (lastField.contains(" (")) {
                splitUrl[splitUrl.length - 1] = getBase64EncodedImage(lastField);
            }

            String modifiedUrl = "";
            int index = 0;
            // Rejoins with "/" after every segment but the last; ["a", "b", "x (1).jpg"] becomes
            // "a/b/" followed by the encoded text.
            for (String u : splitUrl) {
                if (index == splitUrl.length - 1) {
                    modifiedUrl = modifiedUrl + u;
                } else {
                    modifiedUrl = modifiedUrl + u + "/";
                }
                ++index;
            }

            return modifiedUrl;
        }

        return external_file_url;
   }

    // <info>
    // This method return the max url to be shown in the app.
    // Returns null when the asset has no source.
    // </info>
    public String getMaxUrl() {
        String maxUrl = null;

        if (file != null && !file.equals("")) {
            // fileOriginal is empty, so for a file source getMaxUrl, getOriginalUrl and
            // getPreviewUrl all return the same address; only fp_id sources differ between them.
            maxUrl = String.format(fileUrl, id, fileOriginal, file);
        } else if(fp_id != null && !fp_id.equals("")) {
            maxUrl = String.format(fpUrlThumbMax, fp_id);
        } else if (url != null && !url.equals("")) {
            maxUrl = url;
        }

        return maxUrl;
    }

    // <info>
    // This method return the url of the original file of given asset.
    // </info>
    public String getOriginalUrl() {
        String originalUrl = null;

        if (file != null && !file.equals("")) {
            originalUrl = String.format(fileUrl, id, fileOriginal, file);
        } else if(fp_id != null && !fp_id.equals("")) {
            originalUrl = String.format(fpUrl, fp_id);
        } else if (url != null && !url.equals("")) {
            originalUrl = url;
        }

        return originalUrl;
    }

    // <info>
    // This method return the preview url to be shown in the app.
    // </info>
    public String getPreviewUrl() {
        String previewUrl = null;

        if (file != null && !file.equals("")) {
            previewUrl = String.format(fileUrl, id, fileOriginal, file);
        } else if(fp_id != null && !fp_id.equals("")) {
            previewUrl = String.format(fpUrlThumb, PREVIEW_SIZE, PREVIEW_SIZE, fp_id);
        } else if (url != null && !url.equals("")) {
            previewUrl = url;
        }

        return previewUrl;
    }

    // <info>
    // This method return the thumb for the image that this asset
    // represents.
    // </info>
    public String getThumbUrl() {
        String thumbUrl = null;

        if (file != null && !file.equals("")) {
            // Unlike the max, original and preview addresses, file thumbnails use the "preview_"
            // name prefix.
            thumbUrl = String.format(fileUrl, id, filePreview, file);
        } else if(fp_id != null && !fp_id.equals("")) {
            thumbUrl = String.format(fpUrlThumb, THUMB_SIZE, THUMB_SIZE, fp_id);
        } else if (url != null && !url.equals("")) {
            thumbUrl = url;
        }

        return thumbUrl;
    }

    public String getThumbUrlCrop() {
        String thumbUrl = null;

        if (file != null && !file.equals("")) {
            thumbUrl = String.format(fileUrl, id, filePreview, file);
        } else if(fp_id != null && !fp_id.equals("")) {
            // fpUrlThumbCrop holds the same pattern as fpUrlThumb, so for fp_id sources this
            // returns the same address as getThumbUrl.
            thumbUrl = String.format(fpUrlThumbCrop, THUMB_SIZE, THUMB_SIZE, fp_id);
        } else if (url != null && !url.equals("")) {
            thumbUrl = url;
        }

        return thumbUrl;
    }
}
