/*
 * Builds the RuleEngine from two inputs, a BlocklistRepository and an AppDatabase, each taken from
 * its own provider when get() runs. Both are handed to AppModule.INSTANCE.provideRuleEngine, and a
 * null result is rejected with a NullPointerException.
 */
package com.rentaza.adblocker.di;

import com.rentaza.adblocker.data.BlocklistRepository;
import com.rentaza.adblocker.data.RuleEngine;
import com.rentaza.adblocker.data.db.AppDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideRuleEngineFactory implements Factory<RuleEngine> {
  private final Provider<BlocklistRepository> blocklistProvider;

  private final Provider<AppDatabase> dbProvider;

  public AppModule_ProvideRuleEngineFactory(Provider<BlocklistRepository> blocklistProvider,
      Provider<AppDatabase> dbProvider) {
    this.blocklistProvider = blocklistProvider;
    this.dbProvider = dbProvider;
  }

  @Override
  public RuleEngine get() {
    // Each call asks both providers again and calls the module method again, because this class
    // keeps no RuleEngine of its own between calls.
    return provideRuleEngine(blocklistProvider.get(), dbProvider.get());
  }

  public static AppModule_ProvideRuleEngineFactory create(
      Provider<BlocklistRepository> blocklistProvider, Provider<AppDatabase> dbProvider) {
    return new AppModule_ProvideRuleEngineFactory(blocklistProvider, dbProvider);
  }

  public static RuleEngine provideRuleEngine(BlocklistRepository blocklist, AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideRuleEngine(blocklist, db));
  }
}
