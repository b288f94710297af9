/*
 * Abstract base for the home-page list adapters. It keeps a context, a show-images flag and a
 * download receiver as package-visible fields for subclasses, and it defines the two view holders
 * those subclasses create. Each holder looks up its child views once, in its constructor, so
 * binding code reads fields instead of searching the view tree on every bind.
 */
package io.github.renmezo.easynews.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.utils.receivers.DownloadResultReceiver;

public abstract class HomePageNewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    boolean showImages;
    DownloadResultReceiver downloadReceiver;

    /**
     * Because this holder extends the image-less holder, binding code can treat both kinds as
     * ViewHolderWithoutImage and set image only for this subtype.
     */
    protected static class ViewHolderWithImage extends ViewHolderWithoutImage {
        public final ImageView image;

        protected ViewHolderWithImage(View itemView) {
            super(itemView);
            this.image = (ImageView) itemView.findViewById(R.id.image);
        }
    }

    protected static class ViewHolderWithoutImage extends RecyclerView.ViewHolder {
        public final View view;
        public final TextView title;
        public final TextView prearrangedTime;
        public final ImageButton popupMenu;

        protected ViewHolderWithoutImage(View itemView) {
            super(itemView);
            this.view = itemView;
            this.title = (TextView) itemView.findViewById(R.id.title);
            this.prearrangedTime = (TextView) itemView.findViewById(R.id.prearranged_time);
            this.popupMenu = (ImageButton) itemView.findViewById(R.id.popup_menu);
        }

    }
}
