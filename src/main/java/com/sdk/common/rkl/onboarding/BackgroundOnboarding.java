/*
 * Runs onboarding on a background thread started by onStart: it generates a key pair and a CSR on
 * the terminal's crypto device, hands the CSR to a downloader built from the configured mode, then
 * parses, verifies and stores the three returned certificates together with the key pair. Each
 * step reports to the OnboardingListener and is followed by a fixed sleep. cancelSignal is polled
 * before and after CSR generation and once more before verification. The key pair and the parsed
 * certificates are held in fields, so generateCsr must run before installCertificates, and parsing
 * must come before verification and saving. A save failure, or a stored chain that RklCertChecker
 * then finds invalid, triggers rollbackInstall.
 */
package com.sdk.common.rkl.onboarding;

import android.content.Context;

import androidx.annotation.NonNull;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.rkl.CSRGenerationException;
import com.torrovik.cardterminal.hal.exception.rkl.GenerateKeyPairException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePrivateKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePublicKeyException;
import com.sdk.common.remotekeyload.RklCallback;
import com.sdk.common.remotekeyload.RklCertChecker;
import com.sdk.common.remotekeyload.CertificateUtils;
import com.sdk.common.remotekeyload.RklError;
import com.sdk.common.remotekeyload.RklException;
import com.sdk.common.rkl.exception.ReadCaCertException;
import com.sdk.common.rkl.exception.ReadCertException;
import com.sdk.common.rkl.exception.ReadCertStateException;
import com.sdk.common.rkl.exception.RootBlacklistedException;
import com.sdk.common.rkl.exception.SaveCertAltException;
import com.sdk.common.rkl.exception.SaveCertException;
import com.sdk.common.rkl.exception.SaveCertFailureException;
import com.sdk.common.rkl.exception.VerifyCertException;
import com.sdk.common.rkl.exception.VerifyCertFailedException;
import com.sdk.common.rkl.onboarding.downloader.BaseCertificateDownloader;
import com.sdk.common.rkl.onboarding.downloader.CertificateDownloaderFactory;
import com.sdk.common.rkl.onboarding.downloader.CertificateSet;
import com.sdk.common.rkl.onboarding.downloader.exceptions.UnsupportedModeException;

import java.io.IOException;
import java.io.StringReader;
import java.security.KeyPair;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

public class BackgroundOnboarding implements RklCallback
{
    static final int CERT_INDEX_DEVICE = 2;
    static final int CERT_INDEX_INTERMEDIATE = 1;
    static final int CERT_INDEX_ROOT = 0;

    private static final int MAX_RETRIES = 5;

    /**
     * Set by generateCsr and written to the crypto device by saveCredentials; it stays set even
     * when CSR generation fails afterwards.
     */
    private KeyPair keyPair;
    /**
     * Parsed from CertificateSet.getRootCert(). verifyCertificateChain passes it to isTrustedRoot
     * and uses its public key to check intermediateCert. It is saved through saveCert only when
     * mustSaveRootCert is true.
     */
    private X509Certificate deviceCert;
    private X509Certificate intermediateCert;
    /**
     * Parsed from CertificateSet.getSignedCert(); it must verify against intermediateCert's key
     * and is stored through importCertAndVerify.
     */
    private X509Certificate rootCert;
    private OnboardingListener listener;
    private CancelSignal cancelSignal;
    /**
     * Holds the download mode rather than a downloader instance; onStart passes it to
     * CertificateDownloaderFactory.createDownloader.
     */
    private CertificateDownloaderFactory.DownloadMode downloader;

    public enum DownloadSource
    {
        CAD,
        REMOTE_CA
    }

    public BackgroundOnboarding(CertificateDownloaderFactory.DownloadMode downloadMode, @NonNull OnboardingListener listener, @NonNull CancelSignal cancelSignal)
    {
        this.downloader = downloadMode;
        this.listener = listener;
        this.cancelSignal = cancelSignal;
    }

    // CSR generation
    private String generateCsr(OnboardingListener listener)
    {
        // Stays null when CSR generation throws, and onStart treats a null CSR the same way as a
        // cancelled run.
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
            // Null makes onStart stop before any downloader is created.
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
            // There is no return here: csrBase64 is still null, so the final return hands null
            // back.
            listener.csrGenerationError();
            pause(3000);
        }

        return csrBase64;
    }

    // Installation / verification steps
    private boolean installCertificates(Context cxt, CertificateSet certificateSet)
    {
        // CertificateSet decides completeness, and an incomplete set stops the flow before any
        // parsing.
        if (!certificateSet.isComplete())
        {
            listener.certsReceiveError();
            pause(3000);
            return false;
        }

        listener.certsReceivedSuccess();
        pause(3000);

        try
        {
            // Any exception from parsing, not only CertificateException, ends the flow as a
            // receive error.
            parseCertificates(certificateSet);
        }
        catch (Exception e)
        {
            listener.certsReceiveError();
            pause(3000);
            return false;
        }

        listener.certsAuth();
        pause(2000);

        // This is the last cancellation check: once verification starts, verification and saving
        // run to the end even if cancelSignal changes.
        if (cancelSignal.isCancelled())
        {
            return false;
        }

        // Decides whether deviceCert is also stored and, on rollback, removed; it stays false
        // unless verification returns true.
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

        try
        {
            // Every failure below rolls back with the same mustSaveRootCert value, so
            // removeTerminalCert runs only if this run was meant to write deviceCert.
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

        // Re-reads the stored chain after saving; a chain that fails this check is rolled back and
        // reported as ERROR_NOT_CONSIST.
        if (!RklCertChecker.isCertChainValid(cxt))
        {
            rollbackInstall(cxt, mustSaveRootCert);
            listener.certsAuthError(RklError.ERROR_NOT_CONSIST);
            pause(3000);
            return false;
        }

        // On the success path this method sleeps 3000 + 2000 + 3000 + 3000 = 11000 ms across its
        // four listener steps.
        listener.certsAuthSuccess();
        pause(3000);

        listener.certsAllSuccess();
        pause(3000);

        return true;
    }

    // Verifies the chain; returns true when the stored fingerprint check fails
    private boolean verifyCertificateChain(Context cxt) throws RootBlacklistedException, VerifyCertException, VerifyCertFailedException
    {
        // isTrustedRoot is applied to deviceCert, the certificate parsed from getRootCert(). A
        // rejection throws RootBlacklistedException before any signature is checked.
        if (!RklCertChecker.isTrustedRoot(deviceCert))
        {
            throw new RootBlacklistedException();
        }
        try
        {
            // Checks that intermediateCert was signed with deviceCert's key; any exception,
            // whatever its cause, becomes VerifyCertException.
            intermediateCert.verify(deviceCert.getPublicKey());
        }
        catch (Exception exception)
        {
            throw new VerifyCertException();
        }

        try
        {
            // The second link checks that rootCert was signed with intermediateCert's key, and its
            // failures throw VerifyCertFailedException instead.
            rootCert.verify(intermediateCert.getPublicKey());
        }
        catch (Exception exception)
        {
            throw new VerifyCertFailedException();
        }

        boolean mustSaveRootCert = true;

        try
        {
            // Any exception from the fingerprint check leaves mustSaveRootCert true.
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
            // root CA key. For example, if getRootCaCert throws ReadCaCertException, the check is
            // skipped and false is returned; if verify throws, VerifyCertException is raised.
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
        // Writes deviceCert only when verifyCertificateChain returned true; otherwise the stored
        // certificate is left as it is.
        if (mustSaveRootCert)
        {
            String terminalPEM = CertificateUtils.toPem(deviceCert);
            RklCertChecker.saveCert(cxt, terminalPEM);
        }

        // intermediateCert goes through importCaCert and rootCert through importCertAndVerify; an
        // exception from either reaches installCertificates, which rolls back.
        String intermediatePEM = CertificateUtils.toPem(intermediateCert);
        RklCertChecker.importCaCert(cxt, intermediatePEM);

        // The key pair is written last, so an exception in any certificate step leaves the keys
        // unsaved, although rollbackInstall still calls deletePrivateKey2.
        String rootPEM = CertificateUtils.toPem(rootCert);
        RklCertChecker.importCertAndVerify(cxt, rootPEM);

        //keys
        AbstractTerminal.getInstance().getCryptoDevice().getRKL().saveKeyPair(cxt, keyPair);
    }

    private void rollbackInstall(Context cxt, boolean mustSaveRootCert)
    {
        // removeTerminalCert runs only when this run was meant to save deviceCert; the other three
        // removals run on every rollback, whichever step failed.
        if (mustSaveRootCert)
        {
            RklCertChecker.removeTerminalCert(cxt);
        }
        RklCertChecker.removeRklCert(cxt);
        RklCertChecker.removeRootCert(cxt);
        RklCertChecker.deletePrivateKey2(cxt);

    }

    private void parseCertificates(CertificateSet certificateSet) throws CertificateException, NoSuchProviderException, IOException
    {
        // Parses in order deviceCert, intermediateCert, rootCert. The first parse that fails
        // throws and leaves the later fields unchanged.
        deviceCert = CertificateUtils.readCertificate(new StringReader(certificateSet.getRootCert()));
        intermediateCert = CertificateUtils.readCertificate(new StringReader(certificateSet.getIntermediateCert()));
        rootCert = CertificateUtils.readCertificate(new StringReader(certificateSet.getSignedCert()));
    }

    private boolean areCertificatesComplete(List<String> certificateList)
    {
        boolean complete = (certificateList != null) && (certificateList.size() == 3);

        complete = complete && certificateList.get(CERT_INDEX_DEVICE) != null && !certificateList.get(CERT_INDEX_DEVICE).isEmpty();
        complete = complete && certificateList.get(CERT_INDEX_INTERMEDIATE) != null && !certificateList.get(CERT_INDEX_INTERMEDIATE).isEmpty();
        complete = complete && certificateList.get(CERT_INDEX_ROOT) != null && !certificateList.get(CERT_INDEX_ROOT).isEmpty();

        return complete;
    }

    private void pause(int ms)
    {
        // Re-sets the interrupt flag instead of stopping. Once the thread is interrupted, each
        // later pause returns at once because Thread.sleep throws immediately, so the flow keeps
        // running without delays.
        try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /**
     * Throws RklException when RklCertChecker reports the stored chain as invalid.
     */
    @Override
    public void onFinish(Context context) throws RklException
    {
        if (RklCertChecker.isCertChainValid(context))
        {

        }
        else
        {
            throw new RklException(null, null);
        }
    }

    @Override
    public void onStart(Context context) throws RklException
    {
        // The flow runs on this new thread, so onStart returns at once and progress reaches the
        // caller through listener callbacks; the thread reference is neither kept nor joined.
        Thread backgroundDownloadThread = new Thread(() -> {
            String csrBase64 = null;
            if (!cancelSignal.isCancelled())
            {
                csrBase64 = generateCsr(listener);
            }

            // Stops without a callback on cancellation or on a null or empty CSR; any key or CSR
            // error has already been reported inside generateCsr.
            if (cancelSignal.isCancelled() || csrBase64 == null || csrBase64.isEmpty())
            {
                return;
            }

            BaseCertificateDownloader baseCertificateDownloader;
            try
            {
                baseCertificateDownloader = CertificateDownloaderFactory.createDownloader(downloader, csrBase64, cancelSignal);
                baseCertificateDownloader.setListener(listener);
                // download() runs on this thread, and its CertificateSet goes to
                // installCertificates, which checks completeness before parsing.
                CertificateSet certificates = baseCertificateDownloader.download();
                installCertificates(context, certificates);
            }
            catch (UnsupportedModeException exception)
            {
                exception.printStackTrace();
            }
        });

        backgroundDownloadThread.start();
    }
}
