/*
 * Collects what an inventory query found: owned purchases and, when asked for, product details,
 * both keyed by product id.
 */
package com.brabelia.util;

import java.util.*;

public class Inventory {
    Map<String, Object> skuMap = new HashMap<>();
    Map<String, Purchase> purchaseMap = new HashMap<>();

    public List<String> getAllOwnedSkus() { return new ArrayList<>(purchaseMap.keySet()); }
    public boolean hasPurchase(String sku) { return purchaseMap.containsKey(sku); }
    public Purchase getPurchase(String sku) { return purchaseMap.get(sku); }
}
