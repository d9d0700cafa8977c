/*
 * An empty final class that declares no fields or methods.
 */
package jp.velvaro.mdbooks.viewer.fragment;

public final class FragmentTokenL {
}
