/*
 * Retrofit contract for the upload endpoint.
 */
package com.tortedex.beqbe.retrofit;

import com.google.gson.JsonElement;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The upload service. It stores the raw file and answers with a JSON object whose "url" ends in
 * the stored file's handle.
 */
public interface FileStackClient {

    /**
     * The file goes as the raw request body, with its name and MIME type in the query rather than
     * in a multipart form.
     */
    @POST("upload")
    Call<JsonElement> uploadFileBqb(@Query("filename") String fileName, @Body RequestBody fileBody, @Query("mimetype") String mimeType);
}
