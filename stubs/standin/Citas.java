/*
 * Stand-in for the clinic's servers: appointments: list, booking, confirm and cancel, in progress, check-in, rating (and the summary's appointments).
 */
package standin;

public class Citas {

    static void routes() {
    }
}
