/*
 * Hosts the nine category news lists in a swipeable pager. onCreateView inflates the layout, finds
 * the pager and gives it an adapter built on the child fragment manager. The adapter creates a
 * HomePageNormalNewsListFragment for each position, passing the position as its category, and
 * supplies a fixed title for each position.
 */
package io.github.renmezo.easynews.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.github.renmezo.easynews.R;

public class HomePageNormalNewsListPagerFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_normal_news_list, container, false);
        ViewPager mViewPager = (ViewPager) v.findViewById(R.id.normal_news_list_pager);
        // The child fragment manager ties the list pages to this fragment's lifecycle instead of
        // the activity's.
        mViewPager.setAdapter(new MyPagerAdapter(getChildFragmentManager()));

        return v;
    }

    private class MyPagerAdapter extends FragmentPagerAdapter{
        /**
         * Nine pages cover positions 0 to 8, the only positions for which getPageTitle and the
         * list fragment's category lookups give values.
         */
        final int pageCount = 9;
        private MyPagerAdapter(FragmentManager fm){
            super(fm);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
              // FragmentPagerAdapter calls this only when it holds no fragment for the position
              // yet, and the position becomes the new page's category.
              return HomePageNormalNewsListFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String cat;
            // Each position from 0 to 8 has its own escaped title string; any other position gives
            // null.
            switch (position){
                case 0: cat = "\u65b0\u7740\u30cb\u30e5\u30fc\u30b9\u4e00\u89a7"; break;
                case 1: cat = "\u793e\u4f1a\u30cb\u30e5\u30fc\u30b9\u4e00\u89a7"; break;
                case 2: cat = "\u6c17\u8c61\u30fb\u707d\u5bb3\u30cb\u30e5\u30fc\u30b9\u4e00\u89a7"; break;
                case 3: cat = "\u79d1\u5b66\u30fb\u6587\u5316\u30cb\u30e5\u30fc\u30b9\u4e00\u89a7"; break;
                case 4: cat = "\u653f\u6cbb\u30cb\u30e5\u30fc\u30b9\u4e00\u89a7"; break;
                case 5: cat = "\u30d3\u30b8\u30cd\u30b9\u30cb\u30e5\u30fc\u30b9\u4e00\u89a7"; break;
                case 6: cat = "\u56fd\u969b\u30cb\u30e5\u30fc\u30b9\u4e00\u89a7"; break;
                case 7: cat = "\u30b9\u30dd\u30fc\u30c4\u30cb\u30e5\u30fc\u30b9\u4e00\u89a7"; break;
                case 8: cat = "\u66ae\u3089\u3057\u30cb\u30e5\u30fc\u30b9\u4e00\u89a7"; break;
                default: cat = null;
            }
            return cat;
        }
    }





}
