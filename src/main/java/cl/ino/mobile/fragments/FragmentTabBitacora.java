/*
 * Shows the bitacora tabs over a ViewPager of PagerAdapter2 pages built with the "bitacora" key,
 * and remembers across visits whether the second tab was last chosen. The layout is inflated once
 * per view lifetime, but preferences are reread and a new adapter is attached on every
 * onCreateView. Selecting a tab writes "chatTabSelected" to preferences, and the next onCreateView
 * reads it to reopen tab 1.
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

public class FragmentTabBitacora extends Fragment{
    
    
    private TabLayout tabLayout;
    private ViewPager viewFragment;
    private PagerAdapter2 pagerAdapter2;
    private View rootView;
    private String ls_token;
    private String ficha; //ficha del paciente seleccionado
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private MainActivity mainActivity;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = ( MainActivity ) getActivity();
    }

    
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
    
    
        if ( rootView == null ) {
            rootView = inflater.inflate( R.layout.fragment_bitacora_tab_teleortodoncia, container, false );
            tabLayout = ( TabLayout ) rootView.findViewById( R.id.tab_bitacora );
            viewFragment = ( ViewPager ) rootView.findViewById( R.id.pager_tab_home );
    
        }
    
        preferences = mainActivity.getSharedPreferences( "inoPreferences", Context.MODE_PRIVATE );
        editor = preferences.edit();
        ls_token = preferences.getString( "token", "" );
        ficha = preferences.getString( "ficha", "" );
    
    
        // Recreated on every call, unlike the views, so pages are rebuilt from the current
        // layout's tab count.
        pagerAdapter2 = new PagerAdapter2( this.getChildFragmentManager(), tabLayout.getTabCount(), "bitacora", "no" );
        viewFragment.setAdapter( pagerAdapter2 );
        viewFragment.setSaveEnabled( false );
        tabLayout.setupWithViewPager( viewFragment );
    
    
        // ViewPagerOnTabSelectedListener moves the pager in super.onTabSelected; the override adds
        // persisting the selected tab.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener( viewFragment ){
            @Override
            public void onTabSelected( TabLayout.Tab tab ) {
                super.onTabSelected(tab);
                viewFragment.setCurrentItem(tab.getPosition());
            
                //almacena en las preferencias la última pestaña seleccionada del chat
                if(tab.getPosition() == 1) editor.putString("chatTabSelected", "historico");
                else editor.putString("chatTabSelected", "");
                // apply saves asynchronously; only position 1 stores historico, and any other tab
                // resets the value to an empty string.
                editor.apply();
            
            }
        
            @Override
            public void onTabUnselected( TabLayout.Tab tab ) {
            
            }
        
            @Override
            public void onTabReselected( TabLayout.Tab tab ) {
                viewFragment.setCurrentItem( tab.getPosition() );
            
            }
        } );
    
    
        // Restores the saved tab after the listener is attached, so selecting it also writes
        // historico again; getTabAt(1) requires the layout to have at least two tabs.
        if(preferences.getString("chatTabSelected", "").equalsIgnoreCase("historico")) tabLayout.getTabAt(1).select();
    
        return rootView;
    }
    
    
    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );
    }
    
    
    @Override
    public void onDetach() {
        super.onDetach();
    
    }
    
    
    @Override
    public void onDestroyView() {
        // Cleared so the next onCreateView inflates fresh views instead of reusing ones from the
        // destroyed hierarchy.
        rootView = null;
        
        super.onDestroyView();
    }
    
    
}
