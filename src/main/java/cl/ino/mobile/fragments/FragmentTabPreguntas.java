/*
 * Builds a tabbed questions screen by linking the layout's TabLayout to a ViewPager backed by a
 * PagerAdapter2. That adapter gets the tab count from the inflated TabLayout plus two fixed string
 * arguments. Tab taps and swipes stay in step through setupWithViewPager and the extra listener.
 * The stored token and ficha are read from the "inoPreferences" store on each view creation, but
 * nothing here passes them on.
 */
package cl.ino.mobile.fragments;

import android.content.Context;
import android.content.SharedPreferences;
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

public class FragmentTabPreguntas extends Fragment {

    private MainActivity mainActivity;
    private View rootView;
    private ViewPager viewFragment;
    private TabLayout tabLayout;
    private PagerAdapter2 pagerAdapter2;

    private String ls_token;
    private String ficha;

    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached for onCreateView; the cast throws ClassCastException if the host activity is not
        // a MainActivity.
        mainActivity=(MainActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // onDestroyView sets rootView back to null, so this branch runs for each new view, not
        // only the first.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_preguntas_teleortodoncia, container, false);

            tabLayout = (TabLayout) rootView.findViewById(R.id.tab_preguntas);
            viewFragment = (ViewPager) rootView.findViewById(R.id.pager_fragment_preguntas);
        }

        //CARGO LOS DATOS GUARDADOS EN EL SHARED PREFERENCES
        preferences = mainActivity.getSharedPreferences("inoPreferences", mainActivity.MODE_PRIVATE);
        ls_token = preferences.getString("token", "");
        ficha = preferences.getString("ficha", "");

        // The page count comes from the tabs declared in the layout, so those tabs must exist
        // before this line runs. The child fragment manager ties the pages to this fragment rather
        // than to the activity.
        pagerAdapter2 = new PagerAdapter2(getChildFragmentManager(), tabLayout.getTabCount(),"preguntas","no");
        viewFragment.setAdapter(pagerAdapter2);

        tabLayout.setupWithViewPager(viewFragment);
        // The ViewPager's own instance state is not saved, so a recreated pager does not restore
        // its previous page from saved state.
        viewFragment.setSaveEnabled(false);

            tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewFragment){

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                    // Reselecting a tab sets the pager to that tab's position again.
                    viewFragment.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    super.onTabSelected(tab);
                    viewFragment.setCurrentItem(tab.getPosition());
                }
            });


        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        rootView = null;
        super.onDestroyView();
    }


}
