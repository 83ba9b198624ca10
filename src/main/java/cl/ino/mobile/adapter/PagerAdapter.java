/*
 * Supplies the fragments for a tabbed pager, picking the set of pages from the llamada string
 * given to the constructor. For catalogo, logros, preguntas, alineadores and presupuesto, position
 * 1 gets the second page and every other position the first, and each call creates a new fragment.
 * For teleortodoncia, positions 1 to 4 and a default each map to a fragment held in a field,
 * created only on its first request. The tab count is whatever the caller passes, and a llamada
 * that matches none of these names yields null pages.
 */
package cl.ino.mobile.adapter;

import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import cl.ino.mobile.fragments.Fragment3dTeleortodoncia;
import cl.ino.mobile.fragments.FragmentAlineadoresEnProceso;
import cl.ino.mobile.fragments.FragmentAlineadoresTerminados;
import cl.ino.mobile.fragments.FragmentBoletas;
import cl.ino.mobile.fragments.FragmentFAQ;
import cl.ino.mobile.fragments.FragmentHomeTeleortodoncia;
import cl.ino.mobile.fragments.FragmentLogros;
import cl.ino.mobile.fragments.FragmentMisCanjes;
import cl.ino.mobile.fragments.FragmentMisLogros;
import cl.ino.mobile.fragments.FragmentPreguntasTeleortodoncia;
import cl.ino.mobile.fragments.FragmentProducto;
import cl.ino.mobile.fragments.FragmentTabAlineadores;
import cl.ino.mobile.fragments.FragmentTabBitacora;
import cl.ino.mobile.fragments.FragmentTabPreguntas;
import cl.ino.mobile.fragments.FragmentTratamientos;

public class PagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Compared case-insensitively with the section names in getItem; equalsIgnoreCase is called on
     * the literals, so a null value matches nothing instead of throwing.
     */
    private String llamada;
    /**
     * Passed only to the product page of the catalogo section.
     */
    private String push;
    /**
     * Returned unchanged by getCount; positions past those listed in getItem fall to the section's
     * default page, e.g. with 3 tabs under logros, positions 0 and 2 each get a new
     * FragmentLogros.
     */
    private int numbOfTabs;

    /**
     * These fields persist between getItem calls, so in the teleortodoncia section the pager gets
     * back the same instance for a position whenever it asks again, not a fresh one with empty
     * state.
     */
    private FragmentTabBitacora fragmentTabBitacora;
    private FragmentTabAlineadores fragmentTabAlineadores;
    private FragmentTabPreguntas fragmentTabPreguntas;
    private Fragment3dTeleortodoncia fragment3dTeleortodoncia;

    private FragmentHomeTeleortodoncia fragmentHomeTeleortodoncia;

    public PagerAdapter(FragmentManager fm, int numbOfTabs, String llamada, String push) {
        super(fm);
        this.numbOfTabs = numbOfTabs;
        this.llamada = llamada;
        this.push = push;
    }

    @Override
    public Fragment getItem(int position) {
        if ("catalogo".equalsIgnoreCase(llamada)) {
            switch (position) {
                case 1:
                    return new FragmentMisCanjes();
                default:
                    return new FragmentProducto(push);
            }
        }else if("logros".equalsIgnoreCase(llamada)){
            switch (position){
                case 1:
                    return new FragmentMisLogros();
                default:
                    return new FragmentLogros();
            }
        }else if("teleortodoncia".equalsIgnoreCase(llamada)){
            // Position 0 and any position above 4 land on the default branch and get the held
            // FragmentTabBitacora.
            switch (position){
                case 1:
                    if(fragmentHomeTeleortodoncia == null){
                        fragmentHomeTeleortodoncia = new FragmentHomeTeleortodoncia();
                    }
                    return fragmentHomeTeleortodoncia;
                case 2:
                    if(fragmentTabAlineadores==null){
                        fragmentTabAlineadores = new FragmentTabAlineadores();
                    }
                    return fragmentTabAlineadores;
                case 3:
                    if(fragmentTabPreguntas==null){
                        fragmentTabPreguntas = new FragmentTabPreguntas();
                    }
                    return fragmentTabPreguntas;
                case 4:
                    if(fragment3dTeleortodoncia==null){
                        fragment3dTeleortodoncia = new Fragment3dTeleortodoncia();
                    }
                    return fragment3dTeleortodoncia;
                default:
                    if(fragmentTabBitacora==null){
                        fragmentTabBitacora = new FragmentTabBitacora();
                    }
                    return fragmentTabBitacora;
            }
        }else if("preguntas".equalsIgnoreCase(llamada)){
            switch (position){
                case 1:
                    return new FragmentFAQ();
                default:
                    return new FragmentPreguntasTeleortodoncia();
            }
        }else if("alineadores".equalsIgnoreCase(llamada)){
            switch (position){
                case 1:
                    return new FragmentAlineadoresTerminados();
                default:
                    return new FragmentAlineadoresEnProceso();
            }
        }else if("presupuesto".equalsIgnoreCase(llamada)){
            switch (position){
                case 1:
                    return new FragmentBoletas();
                default:
                    return new FragmentTratamientos();
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return numbOfTabs;
    }

    /**
     * Returns no saved state, and restoreState below ignores its arguments, so the adapter carries
     * none of its pages' saved states across recreation.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }


}
