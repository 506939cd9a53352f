package org.eclipse.update.core;

import java.security.cert.Certificate;
import java.util.Date;

/**
 * Defines verification result for a content reference
 */

public interface IVerificationResult2 extends IVerificationResult {

	/**
	 * entry has valid signature
	 */
	public int TYPE_ENTRY_SIGNED_BIT = 0x1;
	
	/**
	 * signer of entry is trusted
	 */
	public int TYPE_ENTRY_SIGNER_TRUST_BIT = 0x2;
	
	/**
	 * entry is corrupted 
	 */
	public int TYPE_ENTRY_CORRUPTED_BIT = 0x4;
	
	/**
	 * one or more of the certificates used to 
	 * check the signatures of a signed entry is expired
	 */
	public int JAR_CERTIFICATE_EXPIRED_BIT = 0x10;
	

	/**
	 * one or more of the certificates used to 
	 * check the signatures of a signed entry is not yet valid
	 */
	public int JAR_CERTIFICATE_NOT_YET_VALID_BIT = 0x20;

	/**
	 * Timestamp Authority has valid signature
	 */
	public int TYPE_ENTRY_SIGNED_TSA_BIT = 0x100;
	
	/**
	 * Timestamp Authority is trusted
	 */
	public int TYPE_ENTRY_TSA_TRUST_BIT = 0x200;
	
	/**
	 * Unknown reason
	 */
	public int UNKNOWN_ERROR_BIT = 0x1000;

	/**
	 * Verification was cancelled
	 */
	public int VERIFICATION_CANCELLED_BIT = 0x2000;
	
	/**
	 * timestamp authority certificate is expired
	 */
	public int TSA_CERTIFICATE_EXPIRED_BIT = 0x100000;
	
	/**
	 * timestamp authority certificate is not yet valid
	 */
	public int TSA_CERTIFICATE_NOT_YET_VALID_BIT= 0x200000;
	


	/**
	 * Returns the verification codes 
	 * The int is a bit-or combination of the individual codes (TYPE_XXX) 
	 * @return int the return code
	 */
	public int getVerificationCodes() ;

	/**
	 * Returns the certificates that were used to sign the feature or plugin
	 * @see getVerificationCodes
	 * @return list of certificates <code>Certificate</code>
	 */
	public Certificate[] getSignerCertificates() ;	


	/**
	 * returns the certificates that were used to sign 
	 * the Timestamp Authority
	 */
	public Certificate[] getTSACertificates ();

	/**
	 * Returns the time of signing
	 * @return time of signing
	 */	
	public Date getSigningTime();
}
