/*
 * Checked, message-less exception thrown by the downloader factory for a mode it cannot build.
 */
package com.sdk.common.rkl.onboarding.downloader.exceptions;

public class UnsupportedModeException extends Exception {
}
