/*
 * Hosts a tabbed ViewPager whose pages come from PagerAdapter2, built with the "alineadores" key
 * and the child fragment manager. The view and adapter are created once per view lifetime;
 * onDestroyView clears rootView, so the next onCreateView inflates and builds them again.
 * Selecting or reselecting a tab moves the pager to that tab's position.
 */
package cl.ino.mobile.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cl.ino.mobile.R;
import cl.ino.mobile.activity.MainActivity;
import cl.ino.mobile.adapter.PagerAdapter2;

import com.google.android.material.tabs.TabLayout;

public class FragmentTabAlineadores extends Fragment {


    private TabLayout tabLayout;
    private ViewPager viewFragment;
    private MainActivity mainActivity;
    private PagerAdapter2 pagerAdapter2;
    private View rootView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();


    }


    @Override
    public void onResume() {
        super.onResume();

    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The page count given to the adapter is the number of tabs the inflated layout declares.
        if (rootView == null) {
            mainActivity = (MainActivity) getActivity();
            rootView = inflater.inflate(R.layout.fragment_fabricacion_teleortodoncia, container, false);
            tabLayout = (TabLayout) rootView.findViewById(R.id.tab_fabricacion);
            viewFragment = (ViewPager) rootView.findViewById(R.id.pager_fabricacion);
            // The child fragment manager ties the pages to this fragment's lifecycle rather than
            // the activity's.
            pagerAdapter2 = new PagerAdapter2(this.getChildFragmentManager(), tabLayout.getTabCount(), "alineadores", "no");
        }


        viewFragment.setAdapter(pagerAdapter2);
        // The ViewPager then does not save or restore its own state, so its current page is not
        // carried over from an earlier instance.
        viewFragment.setSaveEnabled(false);
        // Links the tabs to the pager's pages; the listener below also makes a reselected tab jump
        // to its page.
        tabLayout.setupWithViewPager(viewFragment);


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
                viewFragment.setCurrentItem(tab.getPosition());

            }
        });

        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        super.onCreate(null);//invoca onCreate de Fragment sin estado guardado

    }


    @Override
    public void onDetach() {

        pagerAdapter2.getItem(viewFragment.getCurrentItem());

        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing rootView forces a full re-inflation with a new adapter the next time the view
        // is created.
        rootView = null;
    }

}
