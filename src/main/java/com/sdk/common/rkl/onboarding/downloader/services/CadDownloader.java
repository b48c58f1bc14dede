/*
 * Fetches the certificate chain through CadClient using the server URL, after its own
 * beforeDownloadCertificates notice and one-second pause. The first three list entries fill root,
 * intermediate and signed in that order. Protocol and data errors report downloadResponseError and
 * port or hardware errors report downloadLinkError, each followed by a three-second pause. It
 * returns a CertificateSet even after cancellation or a caught failure, possibly empty or partial,
 * so callers must check isComplete().
 */
package com.sdk.common.rkl.onboarding.downloader.services;

import com.torrovik.cardterminal.hal.exception.serial.SerialDataReadException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataWriteException;
import com.torrovik.cardterminal.hal.exception.serial.SerialHardwareException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialNotOpenedException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;
import com.sdk.common.remotekeyload.CadClient;
import com.sdk.common.rkl.exception.CadFrameException;
import com.sdk.common.rkl.exception.CadMissedAckException;
import com.sdk.common.rkl.exception.CadStxException;
import com.sdk.common.rkl.onboarding.CancelSignal;
import com.sdk.common.rkl.onboarding.downloader.BaseCertificateDownloader;
import com.sdk.common.rkl.onboarding.downloader.CertificateSet;

import java.util.List;

public class CadDownloader extends BaseCertificateDownloader {
    public CadDownloader(String serverUrl, CancelSignal session) {
        super(serverUrl, session);
    }

    @Override
    public CertificateSet fetchCertificates() {
        CertificateSet certificates = new CertificateSet();
        getListener().beforeDownloadCertificates();
        pause(1000);
        CadClient client = new CadClient(null);
        try {
            // When cancelled, no request is made and the empty set is returned without any error
            // callback.
            if (!getSession().isCancelled()) {

                List<String> list = client.fetchCertificateList(serverUrl);
                // A null list leaves the set empty; entries past index 2 are ignored, and the case
                // order keeps the setters in the order CertificateSet requires.
                for (int i = 0; list != null && i < list.size(); i++) {
                    switch (i) {
                        case 0:
                            certificates.setRootCert(list.get(i));
                            break;
                        case 1:
                            certificates.setIntermediateCert(list.get(i));
                            break;
                        case 2:
                            certificates.setSignedCert(list.get(i));
                            break;
                    }
                }
            }
        } catch (SerialTimeoutException | SerialDataWriteException | SerialDataReadException | CadStxException | CadFrameException | CadMissedAckException e) {
            // Read, write, timeout and frame-level failures mean the link worked but the exchange
            // failed.
            getListener().downloadResponseError(e.getErrorCode());
            pause(3000);
        } catch (SerialHardwareException | SerialOpenException | SerialInvalidParamsException | SerialNotOpenedException e) {
            getListener().downloadLinkError(e.getErrorCode());
            pause(3000);
        }
        return certificates;
    }
}
