/*
 * Builds one shared HTTP API client when the class loads. Gson converts request and response
 * bodies, and the OkHttp client has connect and read timeouts of 30 seconds each.
 */
package valmeMex.valmeMex.services;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Services {

  public static final AppSheetService APPSHEET = new Retrofit.Builder()
      .baseUrl("https://www.appsheet.com")
      .addConverterFactory(GsonConverterFactory.create())
      .client(createClient())
      .build()
      .create(AppSheetService.class);

  private static OkHttpClient createClient() {
    return new OkHttpClient.Builder()
        .readTimeout(30, TimeUnit.SECONDS)
        .connectTimeout(30, TimeUnit.SECONDS)
        .build();
  }

  private Services() {
  }
}
