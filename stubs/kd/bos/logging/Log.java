/*
 * Stand-in for the business platform's logger: writes to stderr.
 */
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void error(String message, Throwable e) {
        System.err.println(name + " ERROR " + message);
        e.printStackTrace();
    }
}
