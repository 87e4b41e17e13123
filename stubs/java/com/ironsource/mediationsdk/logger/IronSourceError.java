// Plain stand-in for the IronSource SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.ironsource.mediationsdk.logger;

public class IronSourceError {

	/**
	 * This stub has no getErrorCode, unlike IronSource's class.
	 */
	private final int errorCode;
	private final String errorMessage;

	public IronSourceError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return "IronSourceError[" + errorCode + ": " + errorMessage + "]";
	}
}
