/*
 * Variant of the downloaded-news detail page that adds a backdrop image loaded from a local file.
 * It reuses the parent's view binding, listeners, title, content and audio handling. It inflates
 * its own layout, then loads the backdrop once the parent's onActivityCreated has set appContext.
 */
package io.github.renmezo.easynews.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.core.model.NewsDownloadedItem;
import io.github.renmezo.easynews.ui.anim.NewsDetailAnimation;

import java.io.File;
import java.util.ArrayList;

public class DownloadedNewsDetailWithImageFragment extends DownloadedNewsDetailWithoutImageFragment {
    ImageView backdrop;


    /**
     * The argument keys must match the ones the parent's onCreate reads, because that is where
     * items and position are restored.
     */
    public static DownloadedNewsDetailWithImageFragment newInstance(ArrayList<NewsDownloadedItem> items, int position) {
        DownloadedNewsDetailWithImageFragment fragment = new DownloadedNewsDetailWithImageFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("news_items", items);
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    protected void initViews(View view) {
        // bindViews also installs the parent's WebView and fab listeners, so this layout must
        // contain those views as well.
        super.bindViews(view);
        backdrop = (ImageView) view.findViewById(R.id.backdrop);
    }

    public void loadBackdrop() {
        // The item's imageLocation is used as a file path. fit and centerCrop scale the image to
        // the ImageView's measured size, and the placeholder shows until it loads.
        Picasso.with(appContext)
                .load(new File(newsItems.get(position).imageLocation))
                .placeholder(R.drawable.placeholder)
                .fit()
                .centerCrop()
                .into(backdrop);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after super so that appContext is already set when Picasso uses it.
        loadBackdrop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.downloadpage_news_detail_fragment_with_image, container, false);
        initViews(view); // Hide text when collapsed and appbar is over the image

        NewsDetailAnimation.startAlphaAnimation(toolbarTitle, 0, View.INVISIBLE);
        return view;
    }
}
