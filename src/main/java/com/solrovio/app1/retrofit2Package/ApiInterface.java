/*
 * Declares one multipart POST to the upload script that sends a file part and a file_name text
 * part and parses the reply into Img_Pojo.
 */
package com.solrovio.app1.retrofit2Package;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ApiInterface {
    @Multipart
    @POST("divsecapp/upload.php")
    Call<Img_Pojo> uploadFile(@Part MultipartBody.Part file, @Part("file_name") RequestBody name);
}
