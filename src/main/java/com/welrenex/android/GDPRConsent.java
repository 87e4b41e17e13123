/*
 * Two values reporting GDPR consent state for an ad request.
 */
package com.welrenex.android;

public enum GDPRConsent
{
	CONSENTED, DOES_NOT_CONSENT;
}
