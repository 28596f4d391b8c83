package com.adobe.reader.activation;

/**
 * Told when the list of sign-in providers (vendor IDs) has loaded, or why it did not.
 */
public interface VendorIDDelegate
{
	void onSuccess();

	void onError(String error);
}
