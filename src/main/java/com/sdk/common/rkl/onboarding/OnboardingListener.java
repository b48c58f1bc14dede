/*
 * Receives progress and error notifications for each onboarding stage, from key pair and CSR
 * generation through download, receipt and authentication to final success. Download and
 * authentication errors carry an ErrorCode, which may be null.
 */
package com.sdk.common.rkl.onboarding;

import com.torrovik.common.ErrorCode;

public interface OnboardingListener
{
    void beforeGenerateCSR();
    void keyPairGeneration();
    void keyPairGenerationError();

    void csrGeneration();
    void csrGenerationError();

    void beforeDownloadCertificates();
    void downloadLinkError(ErrorCode errorCode);
    void downloadResponseError(ErrorCode errorCode);

    void certsReceivedSuccess();
    void certsReceiveError();

    void certsAuth();
    void certsAuthError(ErrorCode errorCode);
    void certsAuthSuccess();

    void certsAllSuccess();
}
