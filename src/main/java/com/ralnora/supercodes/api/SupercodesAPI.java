/*
 * Retrofit interface that declares the app's three server calls, each relative to the base URL set
 * in SupercodesClient. It posts a campaign as a multipart form, lists campaigns as JSON `Campaign`
 * objects, and claims codes as JSON `Code` objects. Retrofit generates the implementation from
 * these annotations.
 */
package com.ralnora.supercodes.api;

import com.ralnora.supercodes.models.Campaign;
import com.ralnora.supercodes.models.Code;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface SupercodesAPI {

    @Multipart
    @POST("campaigns/")
    Call<ResponseBody> postCampaign(@Part("package_name") RequestBody packageName,
                                @Part("email") RequestBody email,
                                @Part MultipartBody.Part file);

    @GET("campaigns/")
    Call<List<Campaign>> getCampaigns(@Query("category") String category,
                                      @Query("last_id") String lastCampaignId,
                                      @Query("last_timestamp") long lastCampaignTimestamp);

    @GET("claim/")
    Call<List<Code>> claimCode(@Query("campaign_id") String campaignId,
                               @Query("hash") String hash);
}
