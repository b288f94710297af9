/*
 * Shows three contribution forms as pages of a tabbed pager: podcast, image and feedback.
 * onCreateView inflates the layout and finds the pager and the tab strip. setupViewPager then
 * builds the adapter from getChildFragmentManager() and links the tabs, so the tab titles come from getPageTitle. The
 * adapter reads the context saved in onAttach to resolve those titles, so attach must happen
 * before the tabs are drawn. Activity results that reach this fragment are passed on to the image
 * page.
 */
package io.github.renmezo.easynews.contribution;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.github.renmezo.easynews.R;

public class MakeElerBetterFragment extends Fragment {
    private Context context;

    private ViewPager viewPager;
    private ContributionPagerAdapter pagerAdapter;
    private TabLayout tabLayout;

    private void setupViewPager(){
        pagerAdapter = new ContributionPagerAdapter(getChildFragmentManager());

        // Keeping one page on each side alive lets a neighbouring page, such as the image page,
        // stay created while another tab is shown.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(pagerAdapter);
        // Called after setAdapter so the tab layout can read the adapter's three titles.
        tabLayout.setupWithViewPager(viewPager);
    }


    /**
     * The page order is fixed, and index 0, 1 and 2 must mean the same page in getPageTitle and in
     * getItem. onActivityResult also relies on index 1 being the image page.
     */
    private class ContributionPagerAdapter extends FragmentPagerAdapter {
        private ContributionPagerAdapter(FragmentManager fm){
            super(fm);
        }

        @Override
        public int getCount() {
            // Any position outside 0 to 2 falls into the default branches below.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position){
                case 0:
                    return context.getString(R.string.podcast);
                case 1:
                    return context.getString(R.string.image);
                case 2:
                    return context.getString(R.string.feedback);
                default:
                    return "";
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Each call creates a new fragment instance. The null default is never reached while
            // getCount stays at 3.
            switch (position){
                case 0:
                    return new PodContributionFragment();
                case 1:
                    return new ImageContributionFragment();
                case 2:
                    return new FeedbackFragment();
                default:
                    return null;
            }
        }

        // Pages are always treated as changed (POSITION_NONE)
        @Override
        public int getItemPosition(Object object) {
            return -2;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The crop result belongs to the image page
        if (viewPager.getAdapter() != null) {
            // The page at index 1 is cast to ImageContributionFragment. If the pages in getItem
            // are reordered without updating this index, this cast throws a ClassCastException.
            ImageContributionFragment fragment = (ImageContributionFragment) viewPager.getAdapter()
                    .instantiateItem(viewPager, 1);
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored so the adapter can call getString in getPageTitle.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contribution,container,false);
        viewPager = (ViewPager)v.findViewById(R.id.viewPager);
        tabLayout = (TabLayout) v.findViewById(R.id.tabs);

        // Must run after both views are found, because setupViewPager dereferences viewPager and
        // tabLayout.
        setupViewPager();

        return v;
    }

}
