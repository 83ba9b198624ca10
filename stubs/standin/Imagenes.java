/*
 * Stand-in for the clinic's servers: the image service (DentImagenesMaestro-web) and the patient's photos.
 */
package standin;

public class Imagenes {

    static void routes() {
    }
}
