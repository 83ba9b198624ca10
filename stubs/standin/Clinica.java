/*
 * Stand-in for the clinic's servers: clinic information, parking and locations.
 */
package standin;

public class Clinica {

    static void routes() {
    }
}
