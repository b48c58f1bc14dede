package com.sdk.common.services.aria;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * This interface provides api methods for the aria certificate service.
 */
public interface CadCertApi {

    /**
     * Gets CadCertificate
     *
     * @param request CsrRequest
     * @return Call
     */
    @POST("aria-web/getCadCert")
    Call<CadCertResponse> getCadCert(@Body CsrRequest request);
}
