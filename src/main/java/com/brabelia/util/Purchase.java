/*
 * Purchase data parsed by Gson from market JSON, plus its signature.
 */
package com.brabelia.util;

public class Purchase {
    String productId, developerPayload, purchaseToken, signature;

    public String getDeveloperPayload() { return developerPayload; }
}
