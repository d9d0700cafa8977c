package jp.telvera.apromise;

/**
 * The type parameter D is not used by any member.
 */
public interface Resolver<D> {
    // NOTE this has no method.
}
