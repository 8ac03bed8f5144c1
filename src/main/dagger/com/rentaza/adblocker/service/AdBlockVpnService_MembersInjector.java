/*
 * Fills the five dependency fields of an AdBlockVpnService from providers that are stored at
 * construction. injectMembers takes one value from each provider and assigns it through the static
 * inject methods, and those methods can also be called alone to set a single field. The fields are
 * written directly from this class, so they must be visible within the same package and must not
 * be final.
 */
package com.rentaza.adblocker.service;

import com.rentaza.adblocker.data.BlocklistRepository;
import com.rentaza.adblocker.data.RuleEngine;
import com.rentaza.adblocker.data.StatsRepository;
import com.rentaza.adblocker.data.UserPrefs;
import com.rentaza.adblocker.data.db.AppDatabase;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AdBlockVpnService_MembersInjector implements MembersInjector<AdBlockVpnService> {
  private final Provider<BlocklistRepository> blocklistProvider;

  private final Provider<StatsRepository> statsProvider;

  private final Provider<RuleEngine> ruleEngineProvider;

  private final Provider<UserPrefs> userPrefsProvider;

  private final Provider<AppDatabase> dbProvider;

  public AdBlockVpnService_MembersInjector(Provider<BlocklistRepository> blocklistProvider,
      Provider<StatsRepository> statsProvider, Provider<RuleEngine> ruleEngineProvider,
      Provider<UserPrefs> userPrefsProvider, Provider<AppDatabase> dbProvider) {
    this.blocklistProvider = blocklistProvider;
    this.statsProvider = statsProvider;
    this.ruleEngineProvider = ruleEngineProvider;
    this.userPrefsProvider = userPrefsProvider;
    this.dbProvider = dbProvider;
  }

  /**
   * Returns the injector typed as MembersInjector, so callers depend only on the interface.
   */
  public static MembersInjector<AdBlockVpnService> create(
      Provider<BlocklistRepository> blocklistProvider, Provider<StatsRepository> statsProvider,
      Provider<RuleEngine> ruleEngineProvider, Provider<UserPrefs> userPrefsProvider,
      Provider<AppDatabase> dbProvider) {
    return new AdBlockVpnService_MembersInjector(blocklistProvider, statsProvider, ruleEngineProvider, userPrefsProvider, dbProvider);
  }

  /**
   * Fields are set in this order: blocklist, stats, rule engine, prefs, then database. Each
   * provider is queried once per call, and if one throws, the fields later in the order are left
   * as they were.
   */
  @Override
  public void injectMembers(AdBlockVpnService instance) {
    injectBlocklist(instance, blocklistProvider.get());
    injectStats(instance, statsProvider.get());
    injectRuleEngine(instance, ruleEngineProvider.get());
    injectUserPrefs(instance, userPrefsProvider.get());
    injectDb(instance, dbProvider.get());
  }

  /**
   * A plain field assignment with no null check, so it stores whatever is passed, null included.
   */
  public static void injectBlocklist(AdBlockVpnService instance, BlocklistRepository blocklist) {
    instance.blocklist = blocklist;
  }

  public static void injectStats(AdBlockVpnService instance, StatsRepository stats) {
    instance.stats = stats;
  }

  public static void injectRuleEngine(AdBlockVpnService instance, RuleEngine ruleEngine) {
    instance.ruleEngine = ruleEngine;
  }

  public static void injectUserPrefs(AdBlockVpnService instance, UserPrefs userPrefs) {
    instance.userPrefs = userPrefs;
  }

  public static void injectDb(AdBlockVpnService instance, AppDatabase db) {
    instance.db = db;
  }
}
