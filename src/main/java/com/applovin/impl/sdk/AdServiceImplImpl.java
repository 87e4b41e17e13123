package com.applovin.impl.sdk;

/**
 * Exposes the superclass constructor under this name; adds no behaviour of its own.
 */
public class AdServiceImplImpl extends AppLovinAdServiceImpl {
	public AdServiceImplImpl(AppLovinSdkImpl sdk) {
		super(sdk);
	}
}
