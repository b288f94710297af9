/*
 * A WeChat Pay order the app placed and waits on (kept by PurchaseRepository): the product's name,
 * its price in fen (cents) and its type (1 to 6 a prime subscription, 9 to 11 an unlocked product).
 */
package io.github.renmezo.easynews.wxapi;

public class PurchaseInfo {
    private String productName;
    private int price;
    private int productType;

    public String getProductName() {
        return productName;
    }

    public int getPrice() {
        return price;
    }

    public int getProductType() {
        return productType;
    }
}
