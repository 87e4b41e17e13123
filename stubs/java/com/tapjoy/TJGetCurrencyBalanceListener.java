// Plain stand-in for the Tapjoy SDK, written for this project (not the vendor's code): only what the project's code uses.
package com.tapjoy;

public interface TJGetCurrencyBalanceListener {

	void onGetCurrencyBalanceResponse(String currencyName, int balance);

	void onGetCurrencyBalanceResponseFailure(String error);
}
