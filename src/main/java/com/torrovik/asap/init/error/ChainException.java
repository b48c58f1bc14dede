/*
 * Checked chain error that carries no message and code zero.
 */
package com.torrovik.asap.init.error;

import com.torrovik.asap.error.AsapException;

public class ChainException extends AsapException {
}
