/*
 * Ensures that the ClinicServer process is listening on port 443 at the configured IP, starting it
 * only when nothing answers, and then asks it to return its data to the seed.
 */
package cl.ino.mobile;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

/** Starts stubs/standin/ClinicServer (the clinic's servers' stand-in) as its own process, once. */
public final class StandIn {
    /**
     * Kept so the shutdown hook can end the process when the JVM exits.
     */
    private static Process server;
    private static final String IP = System.getProperty("standin.ip", "127.0.0.1");

    private StandIn() {
    }

    /** Makes sure the stand-in answers, with its data back at the seed. */
    public static synchronized void reset() throws Exception {
        if (!listening()) {
            // Uses Surefire's test classpath when it is set, so the server finds the same classes.
            String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            server = new ProcessBuilder(java, "-Dstandin.ip=" + IP, "-cp", cp, "standin.ClinicServer")
                    .redirectErrorStream(true).redirectOutput(new File("target/standin.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Waits up to 100 times 200 ms, 20 seconds, then goes on to the reset request anyway.
            for (int i = 0; i < 100 && !listening(); i++) {
                Thread.sleep(200);
            }
        }
        HttpURLConnection c = (HttpURLConnection) new URL("https://pacientes.clinica.example/__reset").openConnection();
        if (c.getResponseCode() != 200) {
            throw new IllegalStateException("stand-in did not reset");
        }
    }

    private static boolean listening() {
        // A plain TCP connect is enough to tell that the server is up; any failure counts as not
        // listening.
        try (Socket s = new Socket(IP, 443)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
