package com.sdk.common.services.aria;

import com.sdk.common.messages.aria.common.ServerResponse;
import com.sdk.common.messages.terminal.TerminalMessage;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

/**
 * This interface provides api methods for the aria file service.
 */
public interface AriaFileApi {

    /**
     * Sends messages
     *
     * @param messages messages
     * @return Call
     */
    @POST("aria-web/message")
    Call<ServerResponse> sendMessages(@Body List<TerminalMessage> messages);

    /**
     * Downloads stop list
     *
     * @param supplierName supplier name
     * @param listName     list name
     * @param lastUpdate   last update
     * @return Call
     */
    @GET("aria-web/getStopList")
    Call<ResponseBody> getStopList(@Query("supplier") String supplierName, @Query("list") String listName, @Query("lastUpdate") Long lastUpdate);

    /**
     * Downloads a file
     *
     * @param resourceName   resource name
     * @param terminalSn terminal serial number
     * @return Call
     */
    @Streaming
    @GET("aria-web/getFile")
    Call<ResponseBody> getFile(@Query("name") String resourceName, @Query("terminalSN") String terminalSn);

    /**
     * Downloads software
     *
     * @param range    range
     * @param fileName file name
     * @return Call
     */
    @Streaming
    @GET("aria-web/getSoftware")
    Call<ResponseBody> getSoftware(@Header("Range") String range, @Query("file") String fileName);
}
