/*
 * Stand-in for the clinic's servers: teleorthodontics and the chat with the clinic.
 */
package standin;

public class Teleortodoncia {

    static void routes() {
    }
}
