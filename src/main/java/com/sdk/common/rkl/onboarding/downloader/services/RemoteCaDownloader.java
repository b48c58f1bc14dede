/*
 * Requests the certificate chain from AriaCertService in one call and maps the response body into
 * a CertificateSet in root, intermediate, signed order. A thrown exception, a cancelled session,
 * an unsuccessful response or a missing body each report downloadResponseError with a null code,
 * pause three seconds and return an empty set.
 */
package com.sdk.common.rkl.onboarding.downloader.services;

import com.sdk.common.rkl.onboarding.CancelSignal;
import com.sdk.common.rkl.onboarding.downloader.BaseCertificateDownloader;
import com.sdk.common.rkl.onboarding.downloader.CertificateSet;
import com.sdk.common.services.aria.AriaCertService;
import com.sdk.common.services.aria.CadCertResponse;
import com.sdk.common.services.aria.CsrRequest;

public class RemoteCaDownloader extends BaseCertificateDownloader {


    public RemoteCaDownloader(String serverUrl, CancelSignal session) {
        super(serverUrl, session);
    }

    @Override
    public CertificateSet fetchCertificates()  {
        CertificateSet certificates = new CertificateSet();
        CsrRequest csrRequest = new CsrRequest();
        csrRequest.setCsr(serverUrl);
        CadCertResponse cadCertResponse = null;
        // If cancelled, cadCertResponse stays null and the check below takes the error path.
        if (!getSession().isCancelled()) {
            try {
                cadCertResponse = AriaCertService.getInstance().requestCadCert(csrRequest);
            } catch (Exception e) {
                getListener().downloadResponseError(null);
                pause(3000);
                return certificates;
            }
        }
        if (cadCertResponse== null || !cadCertResponse.isSuccess() || cadCertResponse.getBody() == null ) {
            getListener().downloadResponseError(null);
            pause(3000);
            return certificates;
        } else {
            // The setters run in the order CertificateSet needs; null values are stored as given
            // and only fail isComplete().
            certificates.setRootCert (cadCertResponse.getBody().getRootCertificate());
            certificates.setIntermediateCert (cadCertResponse.getBody().getCadCertificate());
            certificates.setSignedCert (cadCertResponse.getBody().getCertificate());
            return  certificates;
        }
    }
}
