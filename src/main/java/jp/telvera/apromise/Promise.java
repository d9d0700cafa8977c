package jp.telvera.apromise;

/**
 * A value of type D that becomes available later; Pipe and PipeNonNull hand one on.
 */
public abstract class Promise<D> {
}
