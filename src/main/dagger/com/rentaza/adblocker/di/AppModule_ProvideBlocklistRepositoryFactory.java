/*
 * Supplies BlocklistRepository instances by pulling a Context from its provider and passing it to
 * AppModule.INSTANCE.provideBlocklistRepository. Callers can go through get() on an instance, or
 * through the static create and provideBlocklistRepository methods, and the result is null-checked
 * before it is returned.
 */
package com.rentaza.adblocker.di;

import android.content.Context;

import com.rentaza.adblocker.data.BlocklistRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideBlocklistRepositoryFactory implements Factory<BlocklistRepository> {
  private final Provider<Context> contextProvider;

  public AppModule_ProvideBlocklistRepositoryFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BlocklistRepository get() {
    return provideBlocklistRepository(contextProvider.get());
  }

  public static AppModule_ProvideBlocklistRepositoryFactory create(
      Provider<Context> contextProvider) {
    return new AppModule_ProvideBlocklistRepositoryFactory(contextProvider);
  }

  public static BlocklistRepository provideBlocklistRepository(Context context) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // callers never receive null from here.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideBlocklistRepository(context));
  }
}
