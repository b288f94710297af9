/*
 * Shows the items of the support page, each with a title, an image, an optional price and a
 * coin-gift text. A tap starts an in-app purchase for that item's SKU through the host fragment's
 * billing helper and purchase listener. The helper must be non-null and finished with setup, or a
 * toast is shown instead.
 */
package io.github.renmezo.easynews.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.donation.PayItem;
import io.github.renmezo.easynews.donation.SupportMeFragment;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.utils.inapp_billing_utils.IabHelper;

import java.util.List;

public class PayAdapter extends RecyclerView.Adapter<PayAdapter.PayItemHolder> {
    private Context context;
    private List<PayItem> items;
    private SupportMeFragment host;
    /**
     * Public, so the host can hide every price by setting it false before the rows are bound.
     */
    public boolean showDescription = true;

    public PayAdapter(Context context, List<PayItem> items, SupportMeFragment host) {
        this.context = context;
        this.items = items;
        this.host = host;
    }

    @Override
    public PayItemHolder onCreateViewHolder(ViewGroup parent, int vType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_support_me_pay_list, parent, false);
        return new PayItemHolder(itemView);
    }

    @Override
    public void onBindViewHolder(PayItemHolder holder, int pos) {
        holder.title.setText(items.get(pos).getTitle());
        holder.image.setImageResource(items.get(pos).getImageRes());
        // The price shows only when descriptions are on and the price is not an empty string. In
        // the other case the view is set to GONE, and this method never makes it visible again.
        if (showDescription && !items.get(pos).getPrice().isEmpty()) {
            holder.price.setText(items.get(pos).getPrice());
        } else {
            holder.price.setVisibility(View.GONE);
        }
        holder.coins.setText(items.get(pos).getCoinsGift());
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Both checks are needed: the helper may not exist yet, or may exist with
                    // setup still pending.
                    if (host.getHelper() != null && host.getHelper().isSetupDone()) {
                        // context is cast to Activity, so the adapter must be built with an
                        // Activity context or the tap throws ClassCastException. The request code
                        // and the extra string go to the helper unchanged.
                        host.getHelper().launchPurchaseFlow((Activity) context, items.get(pos).getSku(), 0x23fe, host.getPurchaseListener(), "03688794228140222909");
                    } else {
                        Toast.makeText(context, "SERVICE CANNOT SETUP " + UiUtils.codePointToString(128542), Toast.LENGTH_SHORT).show();
                    }

                } catch (IabHelper.IabAsyncInProgressException e) {
                    Toast.makeText(context, "Error launching purchase flow", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    class PayItemHolder extends RecyclerView.ViewHolder {
        final View rootView;
        final TextView title;
        final ImageView image;
        final TextView price;
        final TextView coins;

        PayItemHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            title = (TextView) itemView.findViewById(R.id.title);
            image = (ImageView) rootView.findViewById(R.id.image);
            price = (TextView) rootView.findViewById(R.id.price);
            coins = (TextView) rootView.findViewById(R.id.coins_gift);
        }
    }
}
