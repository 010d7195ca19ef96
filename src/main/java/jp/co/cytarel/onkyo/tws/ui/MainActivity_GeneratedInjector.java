package jp.co.cytarel.onkyo.tws.ui;

/**
 * Declares one abstract method, so implementations must supply this single operation.
 */
public interface MainActivity_GeneratedInjector {
  /**
   * Receives the MainActivity instance to act on and returns nothing.
   */
  void injectMainActivity(MainActivity mainActivity);
}
