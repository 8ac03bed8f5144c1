/*
 * Supplies a UserDataRepository built from the AppDatabase given by dbProvider, delegating to
 * AppModule.INSTANCE.provideUserDataRepository and rejecting a null result.
 */
package com.rentaza.adblocker.di;

import com.rentaza.adblocker.data.UserDataRepository;
import com.rentaza.adblocker.data.db.AppDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideUserDataRepositoryFactory implements Factory<UserDataRepository> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_ProvideUserDataRepositoryFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public UserDataRepository get() {
    // The database is taken from the provider at call time, not at construction, so the factory
    // can be created before any database is obtained.
    return provideUserDataRepository(dbProvider.get());
  }

  public static AppModule_ProvideUserDataRepositoryFactory create(Provider<AppDatabase> dbProvider) {
    return new AppModule_ProvideUserDataRepositoryFactory(dbProvider);
  }

  public static UserDataRepository provideUserDataRepository(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideUserDataRepository(db));
  }
}
