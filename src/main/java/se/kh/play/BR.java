package se.kh.play;

/**
 * Ids of the data-binding variables, as the binding classes use them (setVariable, notifyPropertyChanged).
 */
public class BR {
  public static final int _all = 0;

  public static final int shareHandler = 1;

  public static final int viewModel = 2;
}
