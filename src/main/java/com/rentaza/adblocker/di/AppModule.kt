/*
 * Wires the app's data layer into Hilt's application-wide singleton graph. The repositories and
 * preferences are built once from the application context. The Room database is built once, and
 * both the user-data repository and the rule engine receive that same instance, so every consumer
 * reads and writes through one database.
 */
package com.rentaza.adblocker.di

import android.content.Context
import androidx.room.Room
import com.rentaza.adblocker.data.BlocklistRepository
import com.rentaza.adblocker.data.RuleEngine
import com.rentaza.adblocker.data.StatsRepository
import com.rentaza.adblocker.data.UserDataRepository
import com.rentaza.adblocker.data.UserPrefs
import com.rentaza.adblocker.data.db.AppDatabase
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    @Provides @Singleton fun provideBlocklistRepository(@ApplicationContext c: Context) = BlocklistRepository(c)
    @Provides @Singleton fun provideStatsRepository(@ApplicationContext c: Context) = StatsRepository(c)
    @Provides @Singleton fun provideUserPrefs(@ApplicationContext c: Context) = UserPrefs(c)
    /**
     * With destructive fallback, a schema version change that has no migration drops and recreates
     * the tables instead of failing, so stored rows are lost.
     */
    @Provides @Singleton
    fun provideAppDatabase(@ApplicationContext c: Context) =
        Room.databaseBuilder(c, AppDatabase::class.java, "netshield.db")
            .fallbackToDestructiveMigration().build()
    @Provides @Singleton fun provideUserDataRepository(db: AppDatabase) = UserDataRepository(db)
    /**
     * The rule engine gets the same blocklist singleton that the service injects directly, so both
     * see one blocklist state.
     */
    @Provides @Singleton
    fun provideRuleEngine(blocklist: BlocklistRepository, db: AppDatabase) = RuleEngine(blocklist, db)
}
