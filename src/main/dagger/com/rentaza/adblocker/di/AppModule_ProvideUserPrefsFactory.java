/*
 * Provides UserPrefs by fetching a Context from contextProvider on each get() and passing it to
 * AppModule.INSTANCE.provideUserPrefs.
 */
package com.rentaza.adblocker.di;

import android.content.Context;

import com.rentaza.adblocker.data.UserPrefs;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideUserPrefsFactory implements Factory<UserPrefs> {
  private final Provider<Context> contextProvider;

  public AppModule_ProvideUserPrefsFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public UserPrefs get() {
    return provideUserPrefs(contextProvider.get());
  }

  public static AppModule_ProvideUserPrefsFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideUserPrefsFactory(contextProvider);
  }

  public static UserPrefs provideUserPrefs(Context context) {
    // Static, so a caller that already holds a Context can get UserPrefs without a factory; a null
    // from the module ends in a NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideUserPrefs(context));
  }
}
