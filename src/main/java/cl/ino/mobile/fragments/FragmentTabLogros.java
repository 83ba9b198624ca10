/*
 * Shows the achievements as a ViewPager filled by PagerAdapter and kept in step with a TabLayout
 * in both directions. onCreateView builds the pager and tabs only once and reuses them on later
 * calls. Each call also sets the title and calls mainActivity.backInit, which onDetach pairs with
 * menuInit.
 */
package cl.ino.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.adapter.PagerAdapter;

import com.google.android.material.tabs.TabLayout;

/**
 * The achievements as two tabs of PagerAdapter ("logros"): all achievements and mine.
 */
public class FragmentTabLogros extends Fragment {
    private MainActivity mainActivity;
    private View rootView;
    private TabLayout tabLayout;
    private ViewPager viewFragment;
    private PagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_tab_logros, container, false);
            tabLayout = (TabLayout) rootView.findViewById(R.id.tablogros);
            viewFragment = (ViewPager) rootView.findViewById(R.id.pagerlogros);

            // The tab count comes from the tabs of the layout.
            pagerAdapter = new PagerAdapter(getChildFragmentManager(), tabLayout.getTabCount(), "logros", "no");
            viewFragment.setAdapter(pagerAdapter);
            // Swiping the pager selects the matching tab; the listener below does the reverse for
            // taps.
            viewFragment.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            // A tap on a tab moves the pager to the same position; unselect and reselect events
            // are ignored.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewFragment.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        }

        mainActivity.getSupportActionBar().setTitle(R.string.titulo_logros);

        // Runs on every onCreateView, including when the cached view is reused after returning
        // from the back stack.
        mainActivity.backInit();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // mainActivity was kept in onCreate, so it is still set here for the call that pairs with
        // backInit.
        mainActivity.menuInit();
    }
}
