// Plain stand-in for the Tapjoy SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.tapjoy;

/**
 * A purchase or reward request from shown content; the stand-in's content makes none.
 */
public class TJActionRequest {

	private TJActionRequest() {
	}
}
