/*
 * Template for certificate downloaders: download() fires the listener's beforeDownloadCertificates
 * callback, waits one second, then calls the subclass's fetchCertificates(). Subclasses share the
 * server URL, the cancel signal from getSession(), the interrupt-aware pause helper and a listener
 * that is never null, because getListener() substitutes a no-op implementation when none was set.
 */
package com.sdk.common.rkl.onboarding.downloader;

import com.torrovik.common.ErrorCode;
import com.sdk.common.rkl.onboarding.CancelSignal;
import com.sdk.common.rkl.onboarding.OnboardingListener;

public abstract class BaseCertificateDownloader implements CertificateDownloader {
    /**
     * Kept for subclasses, which check it before contacting the server; this class never reads it.
     */
    private final CancelSignal session;
    private OnboardingListener listener;
    protected final String serverUrl;
    public BaseCertificateDownloader(String serverUrl, CancelSignal session) {
        this.serverUrl = serverUrl;
        this.session = session;

    }

    /**
     * May be called at any time; passing null makes the next getListener() install the no-op
     * listener.
     */
    public void setListener(OnboardingListener listener) {
        this.listener = listener;
    }

    protected abstract CertificateSet fetchCertificates( );

    /**
     * Final so every subclass keeps the notify, wait, fetch order; the result is whatever
     * fetchCertificates() returns, possibly incomplete.
     */
    @Override
    public final CertificateSet download() {
        getListener().beforeDownloadCertificates();
        pause(1000);
        return fetchCertificates();
    }

    /**
     * Sleeps for interval milliseconds and swallows every exception; on interruption it sets the
     * thread's interrupt flag again so code further up can still see it.
     */
    protected final void pause(int interval) {
        try {
            Thread.sleep(interval);
        } catch (Exception e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        }
    }

    /**
     * Lazily creates and keeps an anonymous listener whose callbacks do nothing, so callers can
     * notify without null checks.
     */
    protected final OnboardingListener getListener() {
        if (listener == null) {
            listener = new OnboardingListener() {
                @Override
                public void beforeGenerateCSR() {

                }

                @Override
                public void keyPairGeneration() {

                }

                @Override
                public void keyPairGenerationError() {

                }

                @Override
                public void csrGeneration() {

                }

                @Override
                public void csrGenerationError() {

                }

                @Override
                public void beforeDownloadCertificates() {

                }

                @Override
                public void downloadLinkError(ErrorCode errorCode) {

                }

                @Override
                public void downloadResponseError(ErrorCode errorCode) {

                }

                @Override
                public void certsReceivedSuccess() {

                }

                @Override
                public void certsReceiveError() {

                }

                @Override
                public void certsAuth() {

                }

                @Override
                public void certsAuthError(ErrorCode errorCode) {

                }

                @Override
                public void certsAuthSuccess() {

                }

                @Override
                public void certsAllSuccess() {

                }
            };
        }
        return listener;
    }

    protected final CancelSignal getSession() {
        return session;
    }
}
