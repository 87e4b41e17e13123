// Plain stand-in for the Tapjoy SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.tapjoy;

public class TJError {

	private final int code;
	private final String message;

	TJError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public String toString() {
		return "TJError[" + code + ": " + message + "]";
	}
}
