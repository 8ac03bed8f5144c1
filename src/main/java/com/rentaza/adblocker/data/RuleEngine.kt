/*
 * Decides whether a domain is blocked by checking in-memory copies of the database allow,
 * user-block and custom-list sets, plus the shared blocklist. The init block starts four
 * collectors that copy each flow's latest value into state flows, so isBlocked reads snapshots
 * without suspending. refresh reloads the three database sets directly, for callers that need
 * current values before the flows emit.
 */
package com.rentaza.adblocker.data

import com.rentaza.adblocker.data.db.AppDatabase
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 把公共黑名单 + 用户自定义黑名单 + 自定义列表 + 白名单整合成一条判断入口：[isBlocked]。
 */
@Singleton
class RuleEngine @Inject constructor(
    private val blocklist: BlocklistRepository,
    private val db: AppDatabase
) {
    /**
     * SupervisorJob keeps one failing collector from cancelling the other three.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _allow = MutableStateFlow<Set<String>>(emptySet())
    private val _userBlock = MutableStateFlow<Set<String>>(emptySet())
    private val _custom = MutableStateFlow<Set<String>>(emptySet())
    val allow: StateFlow<Set<String>> = _allow.asStateFlow()
    val userBlock: StateFlow<Set<String>> = _userBlock.asStateFlow()
    val custom: StateFlow<Set<String>> = _custom.asStateFlow()

    /** 只有公共黑名单加载完成(真·ready) 才允许生效。 */
    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready.asStateFlow()

    init {
        scope.launch { blocklist.ready.collect { _ready.value = it } }
        scope.launch { db.ruleDao().allowDomainSetFlow().collect { _allow.value = it.toSet() } }
        scope.launch { db.ruleDao().blockDomainSetFlow().collect { _userBlock.value = it.toSet() } }
        scope.launch { db.customListDao().enabledEntrySetFlow().collect { _custom.value = it.toSet() } }
    }

    fun isBlocked(domain: String): Boolean {
        val d = domain.lowercase().removePrefix("www.")
        // The allow list is checked first, so it overrides every block source, even before the
        // blocklist is ready.
        if (d in _allow.value) return false
        if (!_ready.value) return false // 黑名单未就绪时什么都不拦，绝不无差别拦网
        return d in _userBlock.value || d in _custom.value || blocklist.contains(d)
    }

    suspend fun refresh() {
        _allow.value = db.ruleDao().allowDomainSet().toSet()
        _userBlock.value = db.ruleDao().blockDomainSet().toSet()
        _custom.value = db.customListDao().enabledEntrySet().toSet()
    }
}
