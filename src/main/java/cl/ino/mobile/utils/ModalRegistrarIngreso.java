package cl.ino.mobile.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cl.ino.mobile.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Crea un Dialog de recordatorio para registrar ingreso,
 * con una flecha animada
 */

public class ModalRegistrarIngreso extends Dialog {

    private Drawable icon = null;
    private String btnOkText;
    private View.OnClickListener btnOkListener = null;
    private String btNoText;
    private View.OnClickListener btNoListener = null;
    private View.OnClickListener linkListener = null;
    private String encabezado;
    private String mensaje;
    private Button btnOk,btnNo;
    private ImageView flechaRegistrar;
    private int alignment = View.TEXT_ALIGNMENT_CENTER;
    private TextView messageText;
    private TextView textoConfirmación;
    private String estado;
    private String link;


    /**
     * Custom Alert Dialog, a diferencia de Alert Dialog
     * este se implementó fue hecho pensando en la
     * implementación donde se requerian y no se
     * mostraban los view de Alert Dialog;
     * @param context
     * @param estado UTILIZADO PARA EL COLOR DEL ICONO DE LA ALERTA
     * @param url  ENLACE A MOSTRAR EN ALERTA
     */
    public ModalRegistrarIngreso(@NonNull Context context, String estado, String url) {
        super(context);
        this.estado = estado;
        this.link = url;
    }

    /**
     * Custom Alert Dialog, a diferencia de Alert Dialog
     * este se implementó fue hecho pensando en la
     * implementación donde se requerian y no se
     * mostraban los view de Alert Dialog;
     * Por defecto no tiene link, en caso de querer un link en la alerta se debe llamar
     * al constructor que recibe un link
     * @param context
     * @param estado UTILIZADO PARA EL COLOR DEL ICONO DE LA ALERTA
     */
    public ModalRegistrarIngreso(@NonNull Context context, String estado) {
        super(context);
        this.estado = estado;
        link=null;
    }

    /**
     * estado and link stay null here, so the icon falls to the default branch and the link text is
     * empty.
     */
    protected ModalRegistrarIngreso(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);

    }

    public ModalRegistrarIngreso(@NonNull Context context, int themeResId) {
        super(context, themeResId);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, because the window rejects feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.registrar_ingreso_recordatorio);
        TextView titulo = findViewById(R.id.titulo);

        FloatingActionButton iconoAlerta =  findViewById(R.id.icono_alerta);
        // This layout must contain flecha_abajo, because the blink set up at the end of onCreate
        // uses it.
        flechaRegistrar = findViewById(R.id.flecha_abajo);

        // This uses this class's getTitle, so the text given to setTitle(String) appears here. A
        // null title leaves the title box blank.
        titulo.setText(getTitle());


        // A custom icon takes precedence, and estado is then not consulted.
        if (getIcon() != null) {
            iconoAlerta.setImageDrawable(getIcon());

        } else {
            // estado is compared ignoring case. A null or unknown value gets the same icon as
            // error.
            if("error".equalsIgnoreCase(estado)){
                iconoAlerta.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.ic_cerrar));
            }else if("exito".equalsIgnoreCase(estado)){
                iconoAlerta.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.ic_success));
                // ESTE ICONO ES EL CIRCULO ROJO CON SIGNO DE admiración
            } else if("alerta".equalsIgnoreCase(estado)){
                iconoAlerta.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.ic_alerta));
                // Only the alerta state also tints the icon background red.
                iconoAlerta.setBackgroundTintList(ColorStateList.valueOf(Color.RED));
            } else if("info".equalsIgnoreCase(estado)){
                iconoAlerta.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.ic_info));
            } else {
                iconoAlerta.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.ic_cerrar));
            }

        }


        messageText = findViewById(R.id.descripcion);
        TextView linkAlerta = findViewById(R.id.linkAlerta);
        // The window background is transparent, so only the layout's own shape is visible instead
        // of the default dialog frame.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // A message must be set before show(), because contains is called on it here. Only <b> or
        // <br>, matched case-sensitively, switch to HTML.
        if(getMessage().contains("<b>") || getMessage().contains("<br>")) messageText.setText(Html.fromHtml(getMessage()));
        else messageText.setText(getMessage());

        messageText.setTextAlignment(getAlignment());

        btnOk = findViewById(R.id.boton_ok);
        btnNo = findViewById(R.id.boton_no);
        textoConfirmación = findViewById(R.id.textoConfirmacion);

        btnOk.setText(getBtnOkText());
        // If setBtnOkListener was never called, this passes null and the button does nothing when
        // clicked.
        btnOk.setOnClickListener(getBtnOkListener());

        btnNo.setText(getBtNoText());
        btnNo.setTextColor(Color.WHITE);
        // The second button is shown only when a listener exists. setBtNoListener(null) still
        // counts, because it stores a dismiss listener.
        if (getBtNoListener() != null ) {
            btnNo.setOnClickListener(getBtNoListener());
        } else {
            btnNo.setVisibility(View.GONE);
        }
        // The link appears only when a listener exists. Its text is the url from the constructor,
        // which is empty when none was given.
        if (getLinkListener() != null ) {
            linkAlerta.setOnClickListener(getLinkListener());
            linkAlerta.setVisibility(View.VISIBLE);
            linkAlerta.setText(link);
            linkAlerta.setClickable(true);
            linkAlerta.setTextColor(Color.RED);
        } else {
            linkAlerta.setVisibility(View.GONE);
        }


        // Parpadeo continuo de la flecha
        AlphaAnimation anim = new AlphaAnimation(1, 0.3f);
        // The arrow fades from full to 30% opacity in 300 ms and then back, forever, so one blink
        // cycle takes 600 ms.
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setDuration(300);
        // setAnimation attaches the animation without starting it explicitly, and it runs once the
        // arrow is drawn.
        flechaRegistrar.setAnimation(anim);


    }

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    /**
     * Call this after show(), since messageText is assigned in onCreate. setLineHeight exists only
     * from API 28, and below that this does nothing.
     */
    public void setHeightLines(int lineHeight){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
            messageText.setLineHeight(lineHeight);
        }
    }
    /**
     * Retorna el titulo de la alerta
     * @return
     * se debe validar si se retorna nulo , dejar el cuadro del titulo en blanco
     */
    public String getTitle() {
        return this.encabezado;
    }

    /**
     * Asigna el título a la alerta
     * @param title
     * Se puede enviar vacio para dejar el cuadro del titulo en blanco
     */
    public void setTitle(String title) {
        this.encabezado = title;
    }
    /**
     * Este método asigna el fondo al cuadro del mensaje y le agrega un padding
     * @param background
     * Para regresar el cuadro a su color natural hacer un setBackground(new ColorDrawable(Color.TRANSPARENT));
     */
    public void setMessageBackgroundColor(Drawable background){
        // Call this after show(). The padding is 20 raw pixels on each side.
        messageText.setBackground(background);
        messageText.setPadding(20,20,20,20);
    }

    /**
     * Asigna el texto de confirmación y lo hace visible
     * @param message
     * Se puede enviar vacio o con mensaje para alertas informativas
     */
    public void setTextoConfirmacion(String message){
        // Call this after show(), since the view is looked up in onCreate.
        textoConfirmación.setText(message);
        textoConfirmación.setVisibility(View.VISIBLE);
    }

    /**
     * Método para asignar el tipo de justificación que tendrá el mensaje del modal
     * @param alignment
     * Se recomienda las siguientes alineaciones:
     * Center:View.TEXT_ALIGNMENT_CENTER para un texto alineado al centro
     * VIEW_START:View.TEXT_ALIGNMENT_VIEW_START el cual será de izquierda a derecha
     * VIEW_END:View.TEXT_ALIGNMENT_VIEW_END para un texto alineado de derecha a izquierda
     */
    public void setMessageAlignment(int alignment){
        // Call this after show(). Before that, use setAlignment.
        messageText.setTextAlignment(alignment);
    }

    /**
     * Obtiene el mensaje que se asignó previamente
     * @return
     */
    public String getMessage() {
        return this.mensaje;
    }

    /**
     * Asigna el mensaje de este alerta
     * Si el mensaje contiene <b> o <br> se muestra como HTML, Ejemplo ("<b>Hola</b>")
     * @param message
     */
    public void setMessage(String message) {
        this.mensaje = message;
    }

    /**
     * Obtiene el icono del ALerta custom
     * @return
     */
    public Drawable getIcon() {
        return icon;
    }

    /**
     * Permite agregar un icono personalizado a la alerta
     * @param icon
     */
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    /**
     * te permite obtener el texto del botón cancelar del alerta
     * @return
     */
    public String getBtNoText() {
        return btNoText;
    }

    /**
     * Asigna el texto al botón cancelar (posición 2)
     * @param btNoText
     */
    public void setBtNoText(String btNoText) {
        this.btNoText = btNoText;
    }

    /**
     * Obtiene el texto del botón ok
     * @return
     */
    public String getBtnOkText() {
        return btnOkText;
    }

    /**
     * Asigna el tecto del botón ok de este alerta (posición 1)
     * @param btnOkText
     */
    public void setBtnOkText(String btnOkText) {
        this.btnOkText = btnOkText;
    }

    /**
     * Obtiene el listener del btnOk
     * @return
     */
    public View.OnClickListener getBtnOkListener() {
        return btnOkListener;
    }

    /**
     * Asigna el listener del botón ok.
     * En caso de enviar nulo, el botón cierra la alerta
     * @param btnOkListener
     */
    public void setBtnOkListener(View.OnClickListener btnOkListener) {
        // Null is replaced by a listener that dismisses, so the stored listener is never null
        // after this call.
        if(btnOkListener==null){
            setBtnOkListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }else{
            this.btnOkListener = btnOkListener;
        }

    }

    /**
     * Obtiene el Listener de botón cancelar
     * @return
     */
    public View.OnClickListener getBtNoListener() {
        return btNoListener;
    }

    /**
     * Asigna el listener del botón cancelar
     * @param btNoListener
     * En caso de ir en null el botón cierra la alerta
     */
    public void setBtNoListener(View.OnClickListener btNoListener) {
        // Null is replaced by a dismiss listener, so even a null argument makes the second button
        // visible.
        if(btNoListener==null){
            setBtNoListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }else{
            this.btNoListener = btNoListener;
        }
    }

    /**
     * Obtiene el listener del link de la alerta
     * @return
     */
    public View.OnClickListener getLinkListener() {
        return linkListener;
    }

    /**
     * La acción al Link que se pasó al constructor
     * @param linkListener
     * En caso de ir en null el link cierra la alerta
     */
    public void setLinkListener(View.OnClickListener linkListener) {
        // Null is replaced by a dismiss listener, so even a null argument makes the link visible.
        if(linkListener==null){
            setLinkListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }else{
            this.linkListener = linkListener;
        }

    }

    /**
     * This looks the view up on every call, so it works only after show().
     */
    public void setBackgroundColorIcon(int backGroundColor){
        FloatingActionButton iconoAlerta = findViewById(R.id.icono_alerta);
        iconoAlerta.setBackgroundTintList(ColorStateList.valueOf(backGroundColor));
    }

    public void setColorIcon(int color){
        FloatingActionButton iconoAlerta = findViewById(R.id.icono_alerta);
        iconoAlerta.setColorFilter(color);
    }

    /**
     * Cierra el diálogo y asigna el texto del btnOk
     * @param textPositiveButton
     */
    public void setPositiveButton(String textPositiveButton){
        // The text is read in onCreate, so it only takes effect when set before show().
        this.dismiss();
        setBtnOkText(textPositiveButton);

    }

    /**
     * Cierra el diálogo y asigna el texto del btNo
     * @param textNegativeButton
     */
    public void setNegativeButton(String textNegativeButton){
        this.dismiss();
        setBtNoText(textNegativeButton);
    }

    /**
     * Permite cambiar el color de este onjeto a consideración
     * @param btnOk
     */
    public void setBtnOkColor(int btnOk){
        // Call this after show(), since btnOk is assigned in onCreate. The same applies to
        // setBtnNoColor.
        this.btnOk.setBackgroundColor(btnOk);
    }

    /**
     * Permite cambiar el color de este onjeto a consideración
     * @param btnNo
     */
    public void setBtnNoColor(int btnNo){
        this.btnNo.setBackgroundColor(btnNo);
    }
}
