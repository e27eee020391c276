/*
 * Holds one purchase record. Type, sku, token and purchase time are final and set once in the
 * constructor, while sendTime stays writable after construction; toString joins every field into
 * one string for logging.
 */
package billing;

public class PurchaseInfo {
    public final ProductType type;
    public final String sku;
    public final String purchaseToken;
    public final long purchaseTime;
    /**
     * The only non-final field, so it can be changed after the record is created.
     */
    public long sendTime;

    public PurchaseInfo(ProductType type, String sku, String purchaseToken,
          long purchaseTime, long sendTime) {
        this.type = type;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
        this.sendTime = sendTime;
    }

    @Override
    public String toString() {
        return "BillingInfo{" +
            "type=" + type +
            "sku='" + sku + '\'' +
            "purchaseToken='" + purchaseToken + '\'' +
            "purchaseTime=" + purchaseTime +
            "sendTime=" + sendTime +
            '}';
    }
}
