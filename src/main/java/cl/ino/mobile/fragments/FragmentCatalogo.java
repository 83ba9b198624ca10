/*
 * Hosts a tabbed catalog screen: a TabLayout whose selected tab sets the page of a ViewPager
 * filled by PagerAdapter. The view and adapter are built once and cached, so later calls only
 * reset the title and the tab listener. Each view creation also calls askRating and backInit on
 * MainActivity, and detaching calls menuInit.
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
import cl.ino.mobile.adapter.PagerAdapter;

import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;

public class FragmentCatalogo extends Fragment {
    private MainActivity mainActivity;
    private View rootView;
    private TabLayout tabLayout;
    private TabItem tabCatalogo;
    private TabItem tabProducto;
    private ViewPager viewFragment;
    private PagerAdapter pagerAdapter;

    public FragmentCatalogo() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        if(rootView == null){
            // Runs only on the first call; the same view, tabs and pager are returned on later
            // calls.
            rootView = inflater.inflate(R.layout.fragment_catalogo, container, false);
            tabLayout = (TabLayout) rootView.findViewById(R.id.tabcatalogo);
            viewFragment = (ViewPager) rootView.findViewById(R.id.pagerfragment);

            // Any arguments bundle, whatever it holds, selects "si"; no bundle selects "no". The
            // tab count comes from the tabs declared in the layout.
            if(getArguments() != null){
                pagerAdapter = new PagerAdapter(mainActivity.getSupportFragmentManager(), tabLayout.getTabCount(), "catalogo", "si");
            }else{
                pagerAdapter = new PagerAdapter(mainActivity.getSupportFragmentManager(), tabLayout.getTabCount(), "catalogo", "no");
            }

            viewFragment.setAdapter(pagerAdapter);

        }

        mainActivity.getSupportActionBar().setTitle("Catálogo");

        // Cleared first because the cached tabLayout survives between calls; without this each
        // return to the fragment would add another listener.
        tabLayout.clearOnTabSelectedListeners();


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

        mainActivity.askRating();
        mainActivity.backInit();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Uses the activity reference saved in onCreate, after the base detach has run.
        mainActivity.menuInit();
    }
}
