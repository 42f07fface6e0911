/*
 * Wraps the billing client for one non-consumable one-time product, "otete_guard_pro": connect
 * builds the client and opens a connection, after which product details and owned purchases are
 * queried. Ownership found by the purchase query or by a completed purchase is written through
 * Entitlements, and each change is reported to the Listener. restorePurchases sets a flag that the
 * next purchase-query result or failed setup answers with onRestoreFinished. A lost connection is
 * retried up to three times on the main-thread handler, and disconnect cancels those retries.
 */
package app.cydalix;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

/** 買い切り (非消費の INAPP) の Google Play 課金をラップ。
 *  商品 "otete_guard_pro" は {@code inapp} として扱い、購入は消費せず acknowledge する。
 *  購入結果は PurchasesUpdatedListener で受ける。 */
public final class BillingManager implements PurchasesUpdatedListener {

    public interface Listener {
        /** 接続/商品クエリの結果、Entitlements の購入状態などが変わった → UI 再評価。 */
        void onBillingStateChanged();
        void onPurchaseCompleted();
        void onPurchasePending();
        /**
         * Receives the response code of any purchase update that is neither OK with a list nor
         * ITEM_ALREADY_OWNED, user cancellation included.
         */
        void onPurchaseFailed(int responseCode);
        /** restorePurchases の結果（購入済みかどうか）。 */
        void onRestoreFinished(boolean purchased);
    }

    private final Context appContext;
    private final Listener listener;
    /**
     * Runs the delayed reconnect attempts; disconnect clears everything queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Created lazily by connect and set back to null by disconnect, so a later connect builds a
     * new client.
     */
    private BillingClient client;
    /**
     * Holds the last successful product query; launchPurchase needs it and formattedPrice reads
     * it.
     */
    private ProductDetails productDetails;
    /**
     * True while startConnection is outstanding, so a second connect call does not open a parallel
     * connection.
     */
    private boolean connecting = false;
    /**
     * Counts reconnects since the last successful setup; only an OK setup resets it.
     */
    private int reconnectAttempts = 0;
    /**
     * Set by restorePurchases and cleared by the first callback that answers it with
     * onRestoreFinished.
     */
    private boolean restoreRequested = false;

    public BillingManager(Context context, Listener listener) {
        // Keeping the application context avoids holding an Activity through the client.
        this.appContext = context.getApplicationContext();
        this.listener = listener;
    }

    /** 表示用の販売価格文字列。未取得なら null。 */
    public String formattedPrice() {
        if (productDetails == null) {
            return null;
        }
        ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
        return offer != null ? offer.getFormattedPrice() : null;
    }

    public boolean isReady() {
        return client != null && client.isReady();
    }

    /** 接続し、商品情報と購入状態を取得する（すでに接続中なら再利用）。 */
    public void connect() {
        if (client == null) {
            // This manager receives purchase updates, and pending purchases of one-time products
            // are enabled, so a purchase can arrive in the PENDING state.
            client = BillingClient.newBuilder(appContext)
                    .setListener(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
        }
        // A ready client is reused and both queries run right away.
        if (client.isReady()) {
            queryProductDetails();
            queryPurchases();
            return;
        }
        if (connecting) {
            return;
        }
        connecting = true;
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                connecting = false;
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    reconnectAttempts = 0;
                    queryProductDetails();
                    queryPurchases();
                } else {
                    // On a failed setup any waiting restore is answered from the stored
                    // entitlement rather than left waiting.
                    listener.onBillingStateChanged();
                    if (restoreRequested) {
                        restoreRequested = false;
                        listener.onRestoreFinished(Entitlements.isPurchased(appContext));
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                connecting = false;
                // The delay is 2000 ms times the incremented count, so retries come 2 s, 4 s and 6
                // s after each loss; after the third none is scheduled.
                if (reconnectAttempts < 3) {
                    reconnectAttempts++;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connect();
                        }
                    }, 2000L * reconnectAttempts);
                }
            }
        });
    }

    /** 接続を閉じ、保留中の再接続も取り消す。 */
    public void disconnect() {
        // Passing null removes every callback and message on this handler, which cancels pending
        // reconnects.
        handler.removeCallbacksAndMessages(null);
        if (client != null) {
            client.endConnection();
            client = null;
        }
        connecting = false;
    }

    private void queryProductDetails() {
        if (!isReady()) {
            return;
        }
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId("otete_guard_pro")
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(product))
                .build();
        client.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult result, List<ProductDetails> details) {
                // A failed or empty response keeps the previous product details, but the listener
                // is told either way.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && details != null && !details.isEmpty()) {
                    productDetails = details.get(0);
                }
                listener.onBillingStateChanged();
            }
        });
    }

    private void queryPurchases() {
        if (!isReady()) {
            return;
        }
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        client.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Pending purchases are not reported from this query; the owned result, false
                    // included, is passed to Entitlements so the saved state follows the purchase
                    // list.
                    boolean owned = handlePurchases(purchases, false);
                    Entitlements.setPurchased(appContext, owned);
                    if (restoreRequested) {
                        restoreRequested = false;
                        listener.onRestoreFinished(owned);
                    }
                } else if (restoreRequested) {
                    restoreRequested = false;
                    listener.onRestoreFinished(Entitlements.isPurchased(appContext));
                }
                listener.onBillingStateChanged();
            }
        });
    }

    /** 購入を復元する。購入クエリで状態を再同期し、結果を通知する。 */
    public void restorePurchases() {
        // The flag is set before either path so that the eventual query or failed setup answers
        // the restore.
        restoreRequested = true;
        if (isReady()) {
            queryPurchases();
        } else {
            connect(); // 接続完了の onBillingSetupFinished で queryProductDetails/queryPurchases + restore 応答
        }
    }

    /** 購入フローを起動する。未接続または商品情報が未取得なら接続を試みて false を返す。 */
    public boolean launchPurchase(Activity activity) {
        // A false return means no flow started; connect here begins fetching what was missing, so
        // a later call can succeed.
        if (!isReady() || productDetails == null) {
            connect();
            return false;
        }
        BillingFlowParams.ProductDetailsParams pdp = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build();
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(pdp))
                .build();
        BillingResult result = client.launchBillingFlow(activity, flowParams);
        // True only means the purchase screen was launched; the outcome arrives later in
        // onPurchasesUpdated.
        return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int code = result.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Pending purchases are reported from this path; completion is reported only when a
            // purchased entry is found, so an update holding only a pending purchase sends
            // onPurchasePending and a state change.
            boolean owned = handlePurchases(purchases, true);
            if (owned) {
                Entitlements.setPurchased(appContext, true);
                listener.onPurchaseCompleted();
            }
            listener.onBillingStateChanged();
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // すでに購入済み → 再同期して復元させる。
            queryPurchases();
        } else {
            listener.onPurchaseFailed(code);
        }
    }

    /** 購入一覧から "otete_guard_pro" を確認する。
     *  戻り値: 購入済みと判定できたか。{@code notifyPending} が true のときだけ保留を通知する
     *  （{@link #onPurchasesUpdated} 経由のときのみで、購入クエリからは出さない）。 */
    private boolean handlePurchases(List<Purchase> purchases, boolean notifyPending) {
        boolean owned = false;
        if (purchases == null) {
            return false;
        }
        for (Purchase purchase : purchases) {
            // Entries for other products are ignored.
            if (!purchase.getProducts().contains("otete_guard_pro")) {
                continue;
            }
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // A purchased entry counts as owned even before its acknowledgement completes.
                if (!purchase.isAcknowledged()) {
                    acknowledge(purchase);
                }
                owned = true;
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING && notifyPending) {
                listener.onPurchasePending();
            }
        }
        return owned;
    }

    /** 消費せずに確認済みにする（消費しない = 権利が残り続ける）。 */
    private void acknowledge(Purchase purchase) {
        // Skipped when the client is not ready.
        if (!isReady()) {
            return;
        }
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        client.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult result) {
                // 失敗時は次回の queryPurchases で再確認・再度ack される。
            }
        });
    }
}
