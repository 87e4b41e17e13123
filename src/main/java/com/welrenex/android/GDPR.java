/*
 * Two values reporting whether GDPR applies to an ad request.
 */
package com.welrenex.android;

public enum GDPR
{
	APPLIES, DOES_NOT_APPLY;
}
