package jp.velvaro.mdviewer.library;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * A builder to create instances of {@link LibraryData} with their arguments set.
 */
@SuppressWarnings("all")
public final class LibraryDataBuilder  {

  private final Bundle mArguments;

  public LibraryDataBuilder(boolean secretMode) {
    this.mArguments = new Bundle();
    // The key must match the one injectArguments checks for; a missing key makes injection throw.
    this.mArguments.putBoolean("secretMode", secretMode);
  }

  /**
   * Injects the arguments within the given bundle (created via the corresponding FragmentBuilder)
   * to the given fragment.
   *
   * @param fragment The fragment you want to inject the arguments in
   */
  public static final void injectArguments(@NonNull LibraryData fragment) {
    Bundle args = fragment.getArguments();
    if (args == null) {
      throw new IllegalStateException("No arguments set. Have you setup this Fragment with the corresponding FragmentArgs Builder? ");
    }
    if (!args.containsKey("secretMode")) {
      throw new IllegalStateException("required argument secretMode is not set");
    }

    // This goes through the setter, so a true value posts a SecretModeChangeEvent on the
    // fragment's bus.
    fragment.setSecretMode(args.getBoolean("secretMode"));
  }

  /**
   * Creates a new {@link LibraryData} instance with the given arguments set.
   */
  @NonNull
  public static LibraryData newLibraryData(boolean secretMode) {
    return new LibraryDataBuilder(secretMode).build();
  }

  /**
   * Creates a new {@link LibraryData} instance and sets the arguments on it.
   */
  @NonNull
  public LibraryData build() {
    LibraryData fragment = new LibraryData();
    fragment.setArguments(this.mArguments);
    return fragment;
  }

  /**
   * Just like {@link #build()} but with a custom fragment instance given as parameter.
   */
  @NonNull
  public <F extends LibraryData> F build(@NonNull F f) {
    // Every fragment built by one builder receives this same Bundle instance.
    f.setArguments(this.mArguments);
    return f;
  }


}
