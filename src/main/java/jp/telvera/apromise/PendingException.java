/*
 * Unchecked exception that adds nothing to what RuntimeException already has.
 */
package jp.telvera.apromise;

public class PendingException extends RuntimeException {

}
