/*
 * Shows the detail page with a backdrop image above the text. It reuses the base class flow, but
 * inflates its own layout and binds the extra image view after the shared views. Once the base
 * populatePage has filled in the text, it loads the item's image, or a placeholder when the item
 * has no image path.
 */
package io.github.renmezo.easynews.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.core.model.NormalNewsItem;
import io.github.renmezo.easynews.ui.anim.NewsDetailAnimation;

public class NormalNewsDetailWithImageFragment extends NormalNewsDetailWithoutImageFragment{

    ImageView backdropImage;
    @Override
    protected void bindViews(View v){
        super.bindViews(v);
        // super.bindViews must run first so that the shared views are bound before the backdrop is
        // looked up.
        backdropImage = (ImageView) v.findViewById(R.id.backdrop);
    }

    @Override
    public NormalNewsDetailWithImageFragment newInstance(NormalNewsItem item){
        // Builds a new fragment instead of configuring this one; the item goes into the arguments,
        // where the base onCreate reads it under news_item.
        NormalNewsDetailWithImageFragment f = new NormalNewsDetailWithImageFragment();
        Bundle args = new Bundle();
        args.putParcelable("news_item", item);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_normal_news_detail_with_image, container, false);
        bindViews(v);
        // Hides the toolbar title at once, with zero duration; onOffsetChanged decides later when
        // it is shown.
        NewsDetailAnimation.startAlphaAnimation(toolbarTitleView, 0, View.INVISIBLE);
        return v;
    }

    @Override
    public void populatePage() {
        super.populatePage();

        // An empty path means the item has no image, so the placeholder itself is loaded. fit
        // waits for the view's measured size, and centerCrop fills it.
        if (!newsItem.imgPath.isEmpty()){
            Picasso.with(context)
                    .load(newsItem.imgPath)
                    .placeholder(R.drawable.placeholder) // a default placeholder drawable
                    .fit()
                    .centerCrop()
                    .into(backdropImage);
        }else {
            // The news contain no image
            Picasso.with(context)
                    .load(R.drawable.placeholder) // a default placeholder drawable
                    .fit()
                    .centerCrop()
                    .into(backdropImage);

        }

    }

}
