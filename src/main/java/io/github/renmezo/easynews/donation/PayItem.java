/*
 * One item of the support page's donation list (PayAdapter): its title, image, store price ("" until
 * the store has answered), the coins it gives and its in-app product id.
 */
package io.github.renmezo.easynews.donation;

public class PayItem {
    private final String title;
    private final int imageRes;
    private final String price;
    private final String coinsGift;
    private final String sku;

    public PayItem(String title, int imageRes, String price, String coinsGift, String sku) {
        this.title = title;
        this.imageRes = imageRes;
        this.price = price;
        this.coinsGift = coinsGift;
        this.sku = sku;
    }

    public String getTitle() {
        return title;
    }

    public int getImageRes() {
        return imageRes;
    }

    public String getPrice() {
        return price;
    }

    public String getCoinsGift() {
        return coinsGift;
    }

    public String getSku() {
        return sku;
    }
}
