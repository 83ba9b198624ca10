/*
 * Stand-in for the clinic's servers: the coins game, catalogue and achievements (inocoins and DentGameInoCoins-web).
 */
package standin;

public class Coins {

    static void routes() {
    }
}
