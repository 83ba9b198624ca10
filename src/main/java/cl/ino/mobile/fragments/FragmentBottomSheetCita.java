/*
 * Bottom-sheet dialog with four buttons for an appointment. Three of them pass the command
 * "ANULAR", "CONFIRMAR" or "INGRESAR" and the clicked view to the listener set through
 * setCustomButtonListner, then close the sheet; the cancel button only closes it.
 */
package cl.ino.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cl.ino.mobile.R;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class FragmentBottomSheetCita extends BottomSheetDialogFragment {

    private Button btn_ingresar;
    private Button btn_confirmar;
    private Button btn_anular;
    private Button btn_cancelar;

    /**
     * May be null; in that case the buttons still close the sheet but report nothing.
     */
    customButtonListener customListner;

    /**
     * cmd is one of the three command strings above, and v is the button that was pressed.
     */
    public interface customButtonListener{
        public void onButtonClickListner(String cmd, View v);
    }

    /**
     * Takes no arguments, so the caller has to set the listener on the returned instance before
     * the user can press a button.
     */
    static FragmentBottomSheetCita newInstance() {
        return new FragmentBottomSheetCita();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_bottom_sheet_dialog_cita, container, false);

        btn_anular = view.findViewById(R.id.buttonAnular);
        btn_confirmar = view.findViewById(R.id.buttonConfirmarAsistencia);
        btn_ingresar = view.findViewById(R.id.buttonIngresar);
        btn_cancelar = view.findViewById(R.id.buttonCancelar);

        btn_anular.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (customListner != null) {
                    customListner.onButtonClickListner("ANULAR", v);
                }
                // The listener is called before dismiss, so it runs while the sheet is still
                // shown.
                dismiss();
            }
        });

        btn_confirmar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (customListner != null) {
                    customListner.onButtonClickListner("CONFIRMAR", v);
                }
                dismiss();
            }
        });

        btn_ingresar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (customListner != null) {
                    customListner.onButtonClickListner("INGRESAR", v);
                }
                dismiss();
            }
        });

        btn_cancelar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel does not notify the listener at all.
                dismiss();
            }
        });

        return view;
    }

    public void setCustomButtonListner( customButtonListener listner) {
        this.customListner = listner;
    }

}
