/*
 * Runs certificate onboarding on the caller's thread. startOnboarding generates a key pair and a
 * CSR, fetches three certificates either over the CAD serial link or from AriaCertService
 * depending on certSource, then checks, verifies and stores them with the key pair, returning true
 * only when all of that succeeds. Each step reports to the FlowListener and sleeps for a fixed
 * time, so a call blocks for many seconds. The key pair and the parsed certificates live in fields
 * shared by the private steps. runDownloadWithRetries is a separate retry loop that asks the CAD
 * for its serial number and reports through a DownloadCallback, which must be set first.
 */
package com.sdk.common.rkl.onboarding;

import android.content.Context;

import androidx.annotation.NonNull;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.rkl.CSRGenerationException;
import com.torrovik.cardterminal.hal.exception.rkl.GenerateKeyPairException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePrivateKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePublicKeyException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataReadException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataWriteException;
import com.torrovik.cardterminal.hal.exception.serial.SerialHardwareException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialNotOpenedException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.remotekeyload.CadClient;
import com.sdk.common.remotekeyload.CertificateUtils;
import com.sdk.common.remotekeyload.RklCertChecker;
import com.sdk.common.remotekeyload.RklError;
import com.sdk.common.rkl.exception.CadFrameException;
import com.sdk.common.rkl.exception.CadMissedAckException;
import com.sdk.common.rkl.exception.CadStxException;
import com.sdk.common.rkl.exception.ReadCaCertException;
import com.sdk.common.rkl.exception.ReadCertException;
import com.sdk.common.rkl.exception.ReadCertStateException;
import com.sdk.common.rkl.exception.RootBlacklistedException;
import com.sdk.common.rkl.exception.SaveCertAltException;
import com.sdk.common.rkl.exception.SaveCertException;
import com.sdk.common.rkl.exception.SaveCertFailureException;
import com.sdk.common.rkl.exception.VerifyCertException;
import com.sdk.common.rkl.exception.VerifyCertFailedException;
import com.sdk.common.services.aria.AriaCertService;
import com.sdk.common.services.aria.CadCertResponse;
import com.sdk.common.services.aria.CsrRequest;

import java.io.StringReader;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class OnboardingController
{
    /**
     * Positions in the three-item certificate list. downloadFromRemoteCa fills it as root,
     * intermediate, device, and installCertificates parses index 0 into deviceCert and index 2
     * into rootCert.
     */
    static final int CERT_INDEX_DEVICE = 2;
    static final int CERT_INDEX_INTERMEDIATE = 1;
    static final int CERT_INDEX_ROOT = 0;

    /**
     * Caps the attempts in runDownloadWithRetries; the counter rises before each request, so at
     * most five requests are made.
     */
    private static final int MAX_RETRIES = 5;

    /**
     * Chooses the branch in startOnboarding; a null value makes it return false after the CSR has
     * already been generated.
     */
    private CertSource certSource;
    /**
     * Created in generateCsr and written by saveCredentials; the same pair signs the CSR and is
     * later saved.
     */
    private KeyPair keyPair;
    private X509Certificate deviceCert;
    private X509Certificate intermediateCert;
    private X509Certificate rootCert;
    private FlowListener listener;
    /**
     * Null until setDownloadCallback is called, and runDownloadWithRetries dereferences it on
     * every attempt.
     */
    private DownloadCallback downloadCallback;
    private CancelCheck cancelSignal;

    public enum CertSource
    {
        CAD,
        REMOTE_CA
    }

    public interface CancelCheck
    {
        boolean isCancelled();
    }

    public interface DownloadCallback
    {
        void onAttemptStarted();
        void onRequestSent();
        void downloadLinkError(ErrorCode errorCode);
        void downloadResponseError(ErrorCode errorCode);
        void onCertificateReceived(String certBase64);
        void onNoResponse();
    }

    public interface FlowListener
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

    public OnboardingController(CertSource certSource, @NonNull FlowListener listener, @NonNull CancelCheck cancelSignal)
    {
        this.certSource = certSource;
        this.listener = listener;
        this.cancelSignal = cancelSignal;
    }

    // -------------------------
    // HELPERS
    // -------------------------
    private void pause(int ms)
    {
        // Re-sets the interrupt flag instead of stopping. After an interrupt, every later pause
        // returns at once because Thread.sleep throws immediately.
        try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    public void setDownloadCallback(@NonNull DownloadCallback callback)
    {
        this.downloadCallback = callback;
    }

    /**
     * Each attempt builds a new CadClient whose request hook forwards to onRequestSent, then asks
     * for the serial number and passes the first non-empty one to onCertificateReceived. A failed
     * attempt sleeps 1000 + 3000 ms, so five failures add 20000 ms on top of the serial time.
     */
    public boolean runDownloadWithRetries()
    {
        int attempt = 0;

        while (attempt < MAX_RETRIES && !cancelSignal.isCancelled())
        {
            downloadCallback.onAttemptStarted();
            pause(1000);

            attempt++;

            CadClient cad = new CadClient(() -> downloadCallback.onRequestSent());
            String serialNumber = null;

            try
            {
                // If cancellation arrives after onAttemptStarted, the request is skipped and
                // serialNumber stays null. That path calls onNoResponse once, and then the loop
                // condition ends the loop.
                if (!cancelSignal.isCancelled())
                {
                    serialNumber = cad.getSerialNumber();
                }
            }
            catch (SerialTimeoutException | SerialDataWriteException | SerialDataReadException |
                   CadStxException | CadFrameException | CadMissedAckException exception)
            {
                // Timeouts, read or write errors and frame errors count as response errors, while
                // open, parameter and hardware errors count as link errors; either kind only ends
                // the current attempt.
                downloadCallback.downloadResponseError(exception.getErrorCode());
                pause(3000);
                continue;
            }
            catch (SerialOpenException | SerialInvalidParamsException | SerialHardwareException | SerialNotOpenedException exception)
            {
                downloadCallback.downloadLinkError(exception.getErrorCode());
                pause(3000);
                continue;
            }

            // An empty reply is treated like no reply and uses up an attempt.
            if (serialNumber == null || serialNumber.isEmpty())
            {
                downloadCallback.onNoResponse();
                pause(3000);
                continue;
            }

            downloadCallback.onCertificateReceived(serialNumber);
            pause(3000); // 3s
            return true;
        }

        // Reached after MAX_RETRIES failed attempts or on cancellation, without any serial number
        // having been delivered.
        return false;
    }

    /**
     * Blocks the calling thread through every step and pause. It returns true only when the
     * certificates and keys were saved and the stored chain passed isCertChainValid.
     */
    public boolean startOnboarding(Context cxt)
    {
        String csrBase64 = null;

        if (!cancelSignal.isCancelled())
        {
            csrBase64 = generateCsr(listener);
        }

        if (cancelSignal.isCancelled() || csrBase64 == null || csrBase64.isEmpty())
        {
            return false;
        }

        // Because this is a plain == comparison, a null certSource matches neither branch and
        // falls through to false.
        if (certSource == CertSource.CAD)
        {
            return downloadFromCad(cxt, csrBase64);
        }
        else if (certSource == CertSource.REMOTE_CA)
        {
            return downloadFromRemoteCa(cxt, csrBase64);
        }

        return false;
    }

    // CSR generation
    private String generateCsr(FlowListener listener)
    {
        String csrBase64 = null;

        listener.beforeGenerateCSR();
        pause(1000);

        listener.keyPairGeneration();
        try
        {
            // The pair is kept in the field because the CSR below is built from it and
            // saveCredentials later stores this same pair.
            keyPair = AbstractTerminal.getInstance().getCryptoDevice().getRKL().generateClearKeyPair();
        }
        catch (GenerateKeyPairException exception)
        {
            listener.keyPairGenerationError();
            pause(3000);
            // Null makes startOnboarding stop before any download.
            return null;
        }

        listener.csrGeneration();
        pause(1000);
        try
        {
            csrBase64 = AbstractTerminal.getInstance().getCryptoDevice().getRKL().generateCSR(keyPair);
        }
        catch (CSRGenerationException exception)
        {
            // csrBase64 stays null after a CSR error, and startOnboarding checks for that before
            // downloading.
            listener.csrGenerationError();
            pause(3000);
        }

        return csrBase64;
    }

    // Download from CAD via CAD class
    private boolean downloadFromCad(Context cxt, String csrBase64)
    {
        listener.beforeDownloadCertificates();
        pause(1000);

        List<String> certificateList = null;
        // This CadClient gets no request hook, unlike the ones in runDownloadWithRetries.
        CadClient cad = new CadClient(null);

        try
        {
            // When cancelled, certificateList stays null, and installCertificates reports
            // certsReceiveError through its completeness check instead of returning without a
            // callback.
            if (!cancelSignal.isCancelled())
            {
                certificateList = cad.fetchCertificateList(csrBase64);
            }
        }
        catch (SerialTimeoutException | SerialDataWriteException | SerialDataReadException |
               CadStxException | CadFrameException | CadMissedAckException exception)
        {
            listener.downloadResponseError(exception.getErrorCode());
            pause(3000);
            return false;
        }
        catch (SerialHardwareException | SerialOpenException | SerialInvalidParamsException | SerialNotOpenedException exception)
        {
            listener.downloadLinkError(exception.getErrorCode());
            pause(3000);
            return false;
        }

        return installCertificates(cxt, certificateList);
    }

    // Download from remote CA via CertificateService (blocking)
    private boolean downloadFromRemoteCa(Context cxt, String csrBase64)
    {
        listener.beforeDownloadCertificates();
        pause(1000);

        CsrRequest csrRequest = new CsrRequest();
        csrRequest.setCsr(csrBase64);

        CadCertResponse response = null;

        // When cancelled, response stays null, and the check below reports
        // downloadResponseError(null).
        if (!cancelSignal.isCancelled())
        {
            try
            {
                AriaCertService certService = AriaCertService.getInstance();
                response = certService.requestCadCert(csrRequest);
            }
            catch (Exception exception)
            {
                // Any exception from the service is reported with a null error code, so the
                // listener receives null here.
                listener.downloadResponseError(null);
                pause(3000);
                return false;
            }
        }

        // A successful response with a body is not enough on its own; null certificate fields
        // inside it are caught later by areCertificatesComplete.
        if (response == null || !response.isSuccess() || response.getBody() == null)
        {
            listener.downloadResponseError(null);
            pause(3000);
            return false;
        }

        String deviceCert = response.getBody().getCertificate();
        String intermediateCert = response.getBody().getCadCertificate();
        String rootCert = response.getBody().getRootCertificate();

        // Each add(index) appends because the index equals the current size: 0 into an empty list,
        // 1 after one item, 2 after two. Adding in any other order would throw
        // IndexOutOfBoundsException.
        List<String> certificateList = new ArrayList<>(3);
        certificateList.add(CERT_INDEX_ROOT, rootCert);
        certificateList.add(CERT_INDEX_INTERMEDIATE, intermediateCert);
        certificateList.add(CERT_INDEX_DEVICE, deviceCert);

        return installCertificates(cxt, certificateList);
    }

    // Installation / verification steps
    private boolean installCertificates(Context cxt, List<String> certificateList)
    {
        // Must contain 3 non-empty certificates
        if (!areCertificatesComplete(certificateList))
        {
            listener.certsReceiveError();
            pause(3000);
            return false;
        }

        listener.certsReceivedSuccess();
        pause(3000);

        try
        {
            // deviceCert comes from index 0 and rootCert from index 2. With the remote CA list,
            // this puts getRootCertificate into deviceCert and getCertificate into rootCert, and
            // verification and saving work on these fields.
            deviceCert = CertificateUtils.readCertificate(new StringReader(certificateList.get(CERT_INDEX_ROOT)));
            intermediateCert = CertificateUtils.readCertificate(new StringReader(certificateList.get(CERT_INDEX_INTERMEDIATE)));
            rootCert = CertificateUtils.readCertificate(new StringReader(certificateList.get(CERT_INDEX_DEVICE)));
        }
        catch (Exception e)
        {
            listener.certsReceiveError();
            pause(3000);
            return false;
        }

        listener.certsAuth();
        pause(2000);

        // This is the last cancellation point; once past it, verification, saving and the final
        // chain check run to completion.
        if (cancelSignal.isCancelled())
        {
            return false;
        }

        // Decides whether deviceCert is also stored and, on rollback, removed.
        boolean mustSaveRootCert = false;
        try
        {
            mustSaveRootCert = verifyCertificateChain(cxt);
        }
        catch (RootBlacklistedException | VerifyCertException | VerifyCertFailedException exception)
        {
            listener.certsAuthError(exception.getErrorCode());
            pause(3000);
            return false;
        }

        // Rollback uses the same flag, so removeTerminalCert runs only if this install was meant
        // to write deviceCert.
        try
        {
            saveCredentials(cxt, mustSaveRootCert);
        }
        catch (ReadCertException | SaveCertFailureException | ReadCertStateException |
               SaveCertException | SaveCertAltException | ReadCaCertException |
               VerifyCertFailedException | VerifyCertException exception)
        {
            rollbackInstall(cxt, mustSaveRootCert);
            listener.certsAuthError(exception.getErrorCode());
            pause(3000);
            return false;
        }
        catch (SavePublicKeyException | SavePrivateKeyException exception)
        {
            rollbackInstall(cxt, mustSaveRootCert);
            // Key-save failures are reported with the fixed ERROR_SAVE_KEYS code instead of a code
            // taken from the exception.
            listener.certsAuthError(RklError.ERROR_SAVE_KEYS);
            pause(3000);
            return false;
        }

        // Checks the stored state again after saving: if RklCertChecker finds the chain invalid,
        // everything is rolled back and ERROR_NOT_CONSIST is reported.
        if (!RklCertChecker.isCertChainValid(cxt))
        {
            rollbackInstall(cxt, mustSaveRootCert);
            listener.certsAuthError(RklError.ERROR_NOT_CONSIST);
            pause(3000);
            return false;
        }

        listener.certsAuthSuccess();
        pause(3000);

        listener.certsAllSuccess();
        pause(3000);

        return true;
    }

    private boolean areCertificatesComplete(List<String> certificateList)
    {
        // Short-circuiting keeps get() from running on a null or short list. For example, a
        // two-item list gives false at once with no index read, and three items with an empty
        // string at index 1 give false at the intermediate check.
        boolean complete = (certificateList != null) && (certificateList.size() == 3);

        complete = complete && certificateList.get(CERT_INDEX_DEVICE) != null && !certificateList.get(CERT_INDEX_DEVICE).isEmpty();
        complete = complete && certificateList.get(CERT_INDEX_INTERMEDIATE) != null && !certificateList.get(CERT_INDEX_INTERMEDIATE).isEmpty();
        complete = complete && certificateList.get(CERT_INDEX_ROOT) != null && !certificateList.get(CERT_INDEX_ROOT).isEmpty();

        return complete;
    }

    // Verifies the chain; returns true when the stored fingerprint check fails
    private boolean verifyCertificateChain(Context cxt) throws RootBlacklistedException, VerifyCertException, VerifyCertFailedException
    {
        // isTrustedRoot is applied to deviceCert, which holds the certificate from index 0 of the
        // list.
        if (!RklCertChecker.isTrustedRoot(deviceCert))
        {
            throw new RootBlacklistedException();
        }

        try
        {
            // intermediateCert must verify with deviceCert's key, and then rootCert with
            // intermediateCert's key; the first link throws VerifyCertException and the second
            // throws VerifyCertFailedException.
            intermediateCert.verify(deviceCert.getPublicKey());
        }
        catch (Exception exception)
        {
            throw new VerifyCertException();
        }

        try
        {
            rootCert.verify(intermediateCert.getPublicKey());
        }
        catch (Exception exception)
        {
            throw new VerifyCertFailedException();
        }

        boolean mustSaveRootCert = true;

        try
        {
            // Any exception from the fingerprint check, whatever its cause, leaves
            // mustSaveRootCert true.
            RklCertChecker.checkRootFingerprint(cxt);
            mustSaveRootCert = false;
        }
        catch (Exception ignored)
        {
            mustSaveRootCert = true;
        }

        if (!mustSaveRootCert)
        {
            // With a passing fingerprint, intermediateCert must also verify against the stored
            // root CA key. A ReadCaCertException skips this check and false is returned, while any
            // other failure becomes VerifyCertException.
            try
            {
                X509Certificate existingCaCert = RklCertChecker.getRootCaCert(cxt);
                intermediateCert.verify(existingCaCert.getPublicKey());
            }
            catch (ReadCaCertException exception)
            {
            }
            catch (Exception exception)
            {
                throw new VerifyCertException();
            }
        }

        return mustSaveRootCert;
    }

    private void saveCredentials(Context cxt, boolean mustSaveRootCert) throws SaveCertFailureException, SaveCertAltException, ReadCertException, VerifyCertFailedException, ReadCertStateException, ReadCaCertException, SaveCertException, VerifyCertException, SavePublicKeyException, SavePrivateKeyException
    {
        // deviceCert is written only when the fingerprint check failed.
        if (mustSaveRootCert)
        {
            String terminalPEM = CertificateUtils.toPem(deviceCert);
            RklCertChecker.saveCert(cxt, terminalPEM);
        }

        // The order is intermediate via importCaCert, root via importCertAndVerify, then the key
        // pair. An exception at any step leaves the later steps undone, and installCertificates
        // rolls back.
        String intermediatePEM = CertificateUtils.toPem(intermediateCert);
        RklCertChecker.importCaCert(cxt, intermediatePEM);

        String rootPEM = CertificateUtils.toPem(rootCert);
        RklCertChecker.importCertAndVerify(cxt, rootPEM);

        // KEYS
        AbstractTerminal.getInstance().getCryptoDevice().getRKL().saveKeyPair(cxt, keyPair);
    }

    private void rollbackInstall(Context cxt, boolean mustSaveRootCert)
    {
        // removeTerminalCert runs only when deviceCert was meant to be saved; the other three
        // removals run on every rollback.
        if (mustSaveRootCert)
        {
            RklCertChecker.removeTerminalCert(cxt);
        }
        RklCertChecker.removeRklCert(cxt);
        RklCertChecker.removeRootCert(cxt);
        RklCertChecker.deletePrivateKey2(cxt);

    }


}
