package org.eclipse.update.core;

/**
 * Verification result for a content reference; IVerificationResult2 adds its members.
 */
public interface IVerificationResult {
}
