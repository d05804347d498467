/*
 * Stand-in for the business platform's business exception, which carries a message for the user.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }
}
