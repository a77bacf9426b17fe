/*
 * Static entry point that builds a single `SupercodesAPI` on first use and turns each app request
 * into an asynchronous Retrofit call. Each public method checks the shared static `api` field and
 * calls `initApi` if it is still null. It then builds the call's parameters and enqueues it, so
 * the result reaches the caller only through the `Callback` passed in. Nothing is returned
 * directly.
 */
package com.ralnora.supercodes.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralnora.supercodes.models.Campaign;
import com.ralnora.supercodes.models.Code;
import com.ralnora.supercodes.utils.AppHelper;

import java.io.File;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SupercodesClient {

    /**
     * Stays null until the first public method runs. After that, every request reuses the same
     * Retrofit-generated instance.
     */
    private static SupercodesAPI api = null;

    private static void initApi() {
        // A lenient Gson still parses responses that stray from strict JSON, instead of failing
        // the call in the converter.
        Gson gson = new GsonBuilder().setLenient().create();

        // The base URL ends in "/" so the relative paths in SupercodesAPI keep its "v1.0/"
        // segment. The system property supercodes.api.url points the app at another server.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("supercodes.api.url", "https://api.vendor.example/v1.0/"))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        api = retrofit.create(SupercodesAPI.class);
    }

    public static void submitCampaign(Context context,
                                      String packageName,
                                      String email,
                                      String csvFilePath,
                                      Callback<ResponseBody> callback) {
        if (api == null) initApi();

        File file = new File(csvFilePath);

        // Package name and email are sent as plain form-data text parts. The CSV is read from disk
        // by path when the request body is written.
        RequestBody packageNameRB = RequestBody.create(MultipartBody.FORM, packageName);
        RequestBody emailRB = RequestBody.create(MultipartBody.FORM, email);
        RequestBody fileRB = RequestBody.create(MediaType.parse("text/csv"), file);

        // The server sees the upload under the field name "file", with the local file's own name,
        // which is tempCSV.csv when it comes from AddCampaignActivity.
        MultipartBody.Part partFile = MultipartBody.Part.createFormData("file", file.getName(), fileRB);

        api.postCampaign(packageNameRB, emailRB, partFile).enqueue(callback);
    }

    public static void fetchCampaigns(String category,
                                      String lastCampaignId,
                                      long lastCampaignTimestamp,
                                      Callback<List<Campaign>> callback) {
        if (api == null) initApi();

        // The id and timestamp of the last campaign the caller holds are passed through unchanged
        // as query parameters.
        api.getCampaigns(category, lastCampaignId, lastCampaignTimestamp).enqueue(callback);
    }

    public static void claimCode(String campaignId,
                                 Callback<List<Code>> callback) {
        if (api == null) initApi();

        // Hash of the campaign id and a shared secret, sent along with the claim
        String hash = AppHelper.hash(campaignId + ":" + "YOUR_CLAIM_SECRET");
        // The hash depends only on the campaign id, so repeated claims for the same campaign send
        // the same value.
        api.claimCode(campaignId, hash).enqueue(callback);
    }
}
