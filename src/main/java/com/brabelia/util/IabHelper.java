/*
 * Connects to a market app's billing service and wraps its calls. startSetup binds to the service
 * named in MARKETS, and the other calls work only after onServiceConnected has set service.
 * Blocking calls run on a new thread through inBackground, and each IabResult is posted to the
 * main looper for the listener. A purchase calls the service on the caller's thread and parks its
 * listener by request code until handleActivityResult gets the screen's result; market data is
 * kept only if its RSA signature matches publicKey.
 */
package com.brabelia.util;

import android.app.*;
import android.content.*;
import android.os.*;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.*;

import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.function.*;

public class IabHelper implements ServiceConnection {
    /**
     * Each entry is the market app's package, then the action of its billing service; an unknown
     * name gives null.
     */
    static final Map<String, String[]> MARKETS = Map.of(
        "bazaar", new String[] {"com.farsitel.bazaar", "ir.cafebazaar.pardakht.InAppBillingService.BIND"},
        "myket", new String[] {"ir.mservices.market", "ir.mservices.market.InAppBillingService.BIND"});

    final Context context;
    final String marketName, publicKey;
    boolean debugLogging;
    /**
     * Set only after bindService succeeds; dispose takes non-null as the sign that there is a
     * binding to undo.
     */
    Consumer<IabResult> setupListener;
    /**
     * Null before connecting and after a disconnect or dispose; calls on it then end as response 6
     * in inBackground, or throw from launchPurchaseFlow.
     */
    IInAppBillingService service;
    /**
     * A second purchase with the same request code replaces the earlier listener, which then never
     * hears back.
     */
    final Map<Integer, BiConsumer<IabResult, Purchase>> pendingPurchases = new HashMap<>();

    public IabHelper(Context context, String marketName, String publicKey) {
        this.context = context;
        this.marketName = marketName;
        this.publicKey = publicKey;
    }

    public void enableDebugLogging(boolean enable) { debugLogging = enable; }

    public void startSetup(Consumer<IabResult> listener) {
        String[] market = MARKETS.get(marketName);
        // Failures give response 3 at once on the caller's thread; success is reported later, from
        // onServiceConnected.
        if (market == null) listener.accept(new IabResult(3, "Unknown market " + marketName));
        else if (context.bindService(new Intent(market[1]).setPackage(market[0]), this, Context.BIND_AUTO_CREATE)) setupListener = listener;
        else listener.accept(new IabResult(3, "Cannot bind to " + market[0]));
    }

    @Override public void onServiceConnected(ComponentName name, IBinder binder) {
        service = IInAppBillingService.Stub.asInterface(binder);
        inBackground(() -> new IabResult(service.isBillingSupported(3, context.getPackageName(), "inapp"), "Setup"), setupListener);
    }

    @Override public void onServiceDisconnected(ComponentName name) { service = null; }

    /**
     * Starts one thread per call; any exception, a null service included, becomes response 6 with
     * its text, and done always runs on the main looper.
     */
    void inBackground(Callable<IabResult> work, Consumer<IabResult> done) {
        new Thread(() -> {
            IabResult result;
            try {
                result = work.call();
            } catch (Exception e) {
                if (debugLogging) e.printStackTrace();
                result = new IabResult(6, e.toString());
            }
            IabResult finished = result;
            new Handler(Looper.getMainLooper()).post(() -> done.accept(finished));
        }).start();
    }

    public void queryInventoryAsync(BiConsumer<IabResult, Inventory> listener) { queryInventoryAsync(false, null, listener); }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, BiConsumer<IabResult, Inventory> listener) {
        // Filled on the background thread and handed to the listener even on failure, when it
        // holds whatever pages were read.
        Inventory inventory = new Inventory();
        inBackground(() -> {
            // Starts empty, so the first page is asked for with a null token; the loop runs until
            // a page carries no token.
            Bundle owned = new Bundle();
            do {
                owned = service.getPurchases(3, context.getPackageName(), "inapp", owned.getString("INAPP_CONTINUATION_TOKEN"));
                int response = owned.getInt("RESPONSE_CODE");
                if (response != 0) return new IabResult(response, "Querying purchases");
                List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                for (int i = 0; i < data.size(); i++) {
                    Purchase purchase = purchase(data.get(i), signatures.get(i));
                    // Items whose signature fails are dropped without notice; a repeated productId
                    // keeps the last one.
                    if (purchase != null) inventory.purchaseMap.put(purchase.productId, purchase);
                }
            } while (owned.getString("INAPP_CONTINUATION_TOKEN") != null);
            if (querySkuDetails) {
                Bundle query = new Bundle();
                // moreSkus must be non-null here; null makes the copy throw, which ends as
                // response 6.
                query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(moreSkus));
                Bundle details = service.getSkuDetails(3, context.getPackageName(), "inapp", query);
                int response = details.getInt("RESPONSE_CODE");
                if (response != 0) return new IabResult(response, "Querying details");
                for (String json : details.getStringArrayList("DETAILS_LIST")) {
                    JsonObject item = JsonParser.parseString(json).getAsJsonObject();
                    inventory.skuMap.put(item.get("productId").getAsString(), item);
                }
            }
            return new IabResult(0, "Inventory loaded");
        }, result -> listener.accept(result, inventory));
    }

    /**
     * Returns null on any failure, a bad key or a signature that does not match, so callers test
     * for null instead of catching.
     */
    Purchase purchase(String json, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            verifier.update(json.getBytes());
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) return null;
        } catch (Exception e) {
            return null;
        }
        Purchase purchase = new Gson().fromJson(json, Purchase.class);
        // Gson fills only fields named in the JSON, so the signature is set afterwards.
        purchase.signature = signature;
        return purchase;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            BiConsumer<IabResult, Purchase> listener, String extraData) throws Exception {
        Bundle buy = service.getBuyIntent(3, context.getPackageName(), sku, "inapp", extraData);
        int response = buy.getInt("RESPONSE_CODE");
        if (response != 0) {
            listener.accept(new IabResult(response, "Could not buy " + sku), null);
            return;
        }
        // Registered before the screen starts, so its result always finds the listener.
        pendingPurchases.put(requestCode, listener);
        PendingIntent screen = buy.getParcelable("BUY_INTENT");
        activity.startIntentSenderForResult(screen.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Removed so each listener fires at most once; false tells the caller the result belongs
        // to someone else.
        BiConsumer<IabResult, Purchase> listener = pendingPurchases.remove(requestCode);
        if (listener == null) return false;
        // Any result other than RESULT_OK gives 1; OK with no data gives 6; otherwise the extra's
        // code, 0 when absent.
        int response = resultCode != Activity.RESULT_OK ? 1 : data == null ? 6 : data.getIntExtra("RESPONSE_CODE", 0);
        if (response != 0) {
            listener.accept(new IabResult(response, "Purchase failed"), null);
            return true;
        }
        Purchase purchase = purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        listener.accept(purchase == null ? new IabResult(6, "Bad purchase signature") : new IabResult(0, "Purchased"), purchase);
        return true;
    }

    public void consumeAsync(Purchase purchase, BiConsumer<Purchase, IabResult> listener) {
        inBackground(() -> new IabResult(service.consumePurchase(3, context.getPackageName(), purchase.purchaseToken),
                "Consuming " + purchase.productId), result -> listener.accept(purchase, result));
    }

    public void dispose() {
        if (setupListener != null) context.unbindService(this);
        setupListener = null;
        service = null;
    }
}
