/*
 * Stand-in for the clinic's servers: account status: payments, charges, debt, payment links.
 */
package standin;

public class Cuenta {

    static void routes() {
    }
}
