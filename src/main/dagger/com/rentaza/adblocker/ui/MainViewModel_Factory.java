/*
 * Creates MainViewModel objects by collecting its five constructor arguments from providers:
 * blocklist, stats, user data, rule engine and preferences. get() reads every provider and hands
 * the values to newInstance, which just calls the constructor, while create wraps the providers
 * into a factory. No null check is made on the arguments here.
 */
package com.rentaza.adblocker.ui;

import com.rentaza.adblocker.data.BlocklistRepository;
import com.rentaza.adblocker.data.RuleEngine;
import com.rentaza.adblocker.data.StatsRepository;
import com.rentaza.adblocker.data.UserDataRepository;
import com.rentaza.adblocker.data.UserPrefs;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MainViewModel_Factory implements Factory<MainViewModel> {
  private final Provider<BlocklistRepository> blocklistProvider;

  private final Provider<StatsRepository> statsProvider;

  private final Provider<UserDataRepository> userDataProvider;

  private final Provider<RuleEngine> ruleEngineProvider;

  private final Provider<UserPrefs> prefsProvider;

  public MainViewModel_Factory(Provider<BlocklistRepository> blocklistProvider,
      Provider<StatsRepository> statsProvider, Provider<UserDataRepository> userDataProvider,
      Provider<RuleEngine> ruleEngineProvider, Provider<UserPrefs> prefsProvider) {
    this.blocklistProvider = blocklistProvider;
    this.statsProvider = statsProvider;
    this.userDataProvider = userDataProvider;
    this.ruleEngineProvider = ruleEngineProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public MainViewModel get() {
    // A fresh MainViewModel is built on each get(), with every provider asked again. The argument
    // order must match the parameter order of the MainViewModel constructor.
    return newInstance(blocklistProvider.get(), statsProvider.get(), userDataProvider.get(), ruleEngineProvider.get(), prefsProvider.get());
  }

  public static MainViewModel_Factory create(Provider<BlocklistRepository> blocklistProvider,
      Provider<StatsRepository> statsProvider, Provider<UserDataRepository> userDataProvider,
      Provider<RuleEngine> ruleEngineProvider, Provider<UserPrefs> prefsProvider) {
    return new MainViewModel_Factory(blocklistProvider, statsProvider, userDataProvider, ruleEngineProvider, prefsProvider);
  }

  /**
   * Usable without providers when the five dependencies are already at hand, for example when
   * building the view model directly.
   */
  public static MainViewModel newInstance(BlocklistRepository blocklist, StatsRepository stats,
      UserDataRepository userData, RuleEngine ruleEngine, UserPrefs prefs) {
    return new MainViewModel(blocklist, stats, userData, ruleEngine, prefs);
  }
}
