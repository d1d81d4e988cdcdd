/*
 * Builds a Retrofit client for the fixed base URL with a Gson converter; each call creates a new
 * instance and overwrites the static field.
 */
package com.solrovio.app1.retrofit2Package;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    private static Retrofit retrofit = null;
    private static final String BaseUrl="http://messenger.example/";
    public static Retrofit getApiClient()
    {
            retrofit = new Retrofit.Builder().baseUrl(BaseUrl).
                    addConverterFactory(GsonConverterFactory.create()).build();

        return retrofit;
    }
}
