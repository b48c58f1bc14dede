/*
 * Polled by the onboarding code between steps to decide whether to stop.
 */
package com.sdk.common.rkl.onboarding;

public interface CancelSignal
{
    boolean isCancelled();
}
