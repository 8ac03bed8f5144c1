/*
 * Declares the hook that performs member injection on a MainActivity.
 */
package com.rentaza.adblocker.ui;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
