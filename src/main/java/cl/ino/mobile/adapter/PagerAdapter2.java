/*
 * Supplies the fragments and tab titles for a pager in the preguntas, alineadores or bitacora
 * sections, picked by the llamada string. Position 1 gets the second page, while position 0 and
 * any position past 1 get the first; each call creates a new fragment. getPageTitle splits
 * positions the same way for its labels. A llamada that matches none of these names gives a null
 * page and a null title.
 */
package cl.ino.mobile.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import cl.ino.mobile.fragments.FragmentAlineadoresEnProceso;
import cl.ino.mobile.fragments.FragmentAlineadoresTerminados;
import cl.ino.mobile.fragments.FragmentBitacora;
import cl.ino.mobile.fragments.FragmentBitacoraHistorico;
import cl.ino.mobile.fragments.FragmentFAQ;
import cl.ino.mobile.fragments.FragmentPreguntasTeleortodoncia;

public class PagerAdapter2 extends FragmentStatePagerAdapter {

    private String llamada;
    private String push;
    /**
     * Returned by getCount; above 2, the extra positions repeat the first page and its title, e.g.
     * position 2 under bitacora is another FragmentBitacora titled "Actual".
     */
    private int numbOfTabs;

    public PagerAdapter2(FragmentManager fm, int numbOfTabs, String llamada, String push) {
        super(fm);
        this.numbOfTabs = numbOfTabs;
        this.llamada = llamada;
        this.push = push;
    }

    @Override
    public Fragment getItem(int position) {
        if ("preguntas".equalsIgnoreCase(llamada)) {
            switch (position) {
                case 0:
                    return new FragmentPreguntasTeleortodoncia();
                case 1:
                    return new FragmentFAQ();
                default:
                    return new FragmentPreguntasTeleortodoncia();
            }
        }else if("alineadores".equalsIgnoreCase(llamada)){
            switch (position) {
                case 0:
                    return new FragmentAlineadoresEnProceso();
                case 1:
                    return new FragmentAlineadoresTerminados();
                default:
                    return new FragmentAlineadoresEnProceso();
            }
        }else if("bitacora".equalsIgnoreCase(llamada)){
            switch (position){
                case 0:
                    return new FragmentBitacora();
                case 1:
                    return new FragmentBitacoraHistorico();
                default:
                    return new FragmentBitacora();
            }
        }

        return null;
    }

    @Override
    public int getCount() {
        return numbOfTabs;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Labels follow the same position rule as getItem: position 1 gets the second label, every
        // other position the first.
        if ("bitacora".equalsIgnoreCase(llamada)) {
            switch (position){
                case 1:
                    return "Histórico";
                default:
                    return "Actual";
            }
        }else if("alineadores".equalsIgnoreCase(llamada)){
            switch (position){
                case 1:
                    return "Terminados";
                default:
                    return "En proceso";
            }
        } else if("preguntas".equalsIgnoreCase(llamada)){
            switch (position){
                case 1:
                    return "FAQ";
                default:
                    return "Mis preguntas";
            }
        }
        return null;
    }
}
