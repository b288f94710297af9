/*
 * Hosts a two-page pager whose first page lists hiragana and second katakana, each page built
 * fresh by the nested adapter from the two syllabary fragments. onCreateView finds the pager and
 * the ad placeholder and attaches the adapter. onPause removes the page transformer, and onResume
 * puts the carousel transformer back and shows a banner ad in the placeholder, so those two calls
 * keep the pager's transformer state paired.
 */
package io.github.renmezo.easynews.syllabary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.api.message.UiUtils;

public class SyllabariesFragment extends Fragment {
    private ViewPager pager;
    private FrameLayout adContainer;

    /**
     * Stores the drawer flag under the key open_from_drawer in a Bundle handed to setArguments;
     * onCreateView reads the same key back.
     */
    public static SyllabariesFragment newInstance(boolean openFromDrawer) {
        SyllabariesFragment fragment = new SyllabariesFragment();
        Bundle args = new Bundle();
        args.putBoolean("open_from_drawer", openFromDrawer);
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onPause() {
        super.onPause();
        pager.setPageTransformer(false, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.setCarouselTransformer(pager);
        AdLoader.showBannerAd(requireContext(), adContainer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_syllabaries_pager, container, false);

        adContainer = rootView.findViewById(R.id.fl_adplaceholder);
        pager = rootView.findViewById(R.id.vpager);
        SyllabaryPagerAdapter adapter = new SyllabaryPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        if (getArguments() != null) {
            boolean isOpenFromDrawer = getArguments().getBoolean("open_from_drawer");
        }
        return rootView;
    }

    public static class SyllabaryPagerAdapter extends FragmentPagerAdapter {
        private static int pageCount = 2;

        SyllabaryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        /**
         * Positions outside 0 and 1 return null; the page count of 2 from getCount() keeps requests
         * within that range.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return HiraganaFragment.newInstance();
                case 1:
                    return KatakanaFragment.newInstance();
            }
            return null;
        }

        /**
         * Titles follow the same position order as getItem, so page 0 is labelled hiragana and page
         * 1 katakana.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return UiUtils.getString2(R.string.hiragana);
                case 1:
                    return UiUtils.getString2(R.string.katakana);
            }
            return null;
        }
    }
}
