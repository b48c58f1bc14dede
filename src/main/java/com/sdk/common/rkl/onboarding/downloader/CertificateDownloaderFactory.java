/*
 * Chooses the downloader for a download mode: REMOTE_CA gives RemoteCaDownloader and CAD gives
 * CadDownloader, each built with the same server URL and cancel signal.
 */
package com.sdk.common.rkl.onboarding.downloader;

import com.sdk.common.rkl.onboarding.CancelSignal;
import com.sdk.common.rkl.onboarding.downloader.exceptions.UnsupportedModeException;
import com.sdk.common.rkl.onboarding.downloader.services.CadDownloader;
import com.sdk.common.rkl.onboarding.downloader.services.RemoteCaDownloader;

public abstract class CertificateDownloaderFactory {
    public enum DownloadMode {
        CAD, REMOTE_CA
    }

    public static BaseCertificateDownloader createDownloader(DownloadMode downloadMode, String serverUrl, CancelSignal session) throws UnsupportedModeException {
        switch (downloadMode) {
            case REMOTE_CA:
                return new RemoteCaDownloader(serverUrl, session);
            case CAD:
                return new CadDownloader(serverUrl, session);
        }
        // Reached only for a mode the switch does not handle; a null mode fails earlier with a
        // NullPointerException from the switch.
        throw new UnsupportedModeException();
    }
}
