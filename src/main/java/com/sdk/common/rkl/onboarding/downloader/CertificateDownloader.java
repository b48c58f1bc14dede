/*
 * Single-method contract that yields a certificate set; BaseCertificateDownloader implements it.
 */
package com.sdk.common.rkl.onboarding.downloader;

interface CertificateDownloader {
    CertificateSet download();

}
