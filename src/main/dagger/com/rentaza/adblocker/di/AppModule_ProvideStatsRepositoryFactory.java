/*
 * Turns a Context from its provider into a StatsRepository by calling
 * AppModule.INSTANCE.provideStatsRepository, and fails with a NullPointerException if that call
 * returns null.
 */
package com.rentaza.adblocker.di;

import android.content.Context;

import com.rentaza.adblocker.data.StatsRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideStatsRepositoryFactory implements Factory<StatsRepository> {
  private final Provider<Context> contextProvider;

  public AppModule_ProvideStatsRepositoryFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public StatsRepository get() {
    // This class stores no StatsRepository, so every get() fetches the Context and runs the module
    // method again.
    return provideStatsRepository(contextProvider.get());
  }

  /**
   * Does the same as the constructor and gives a static entry point for wiring the provider.
   */
  public static AppModule_ProvideStatsRepositoryFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideStatsRepositoryFactory(contextProvider);
  }

  public static StatsRepository provideStatsRepository(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideStatsRepository(context));
  }
}
