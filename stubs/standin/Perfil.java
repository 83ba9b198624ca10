/*
 * Stand-in for the clinic's servers: profile data, e-mail, Facebook link, password, notifications.
 */
package standin;

public class Perfil {

    static void routes() {
    }
}
