/*
 * Sets the captured custom list's enabled state by id to the passed boolean.
 */
package com.rentaza.adblocker.ui

import com.rentaza.adblocker.data.db.CustomList

internal class SettingsTabListToggle(private val vm: MainViewModel, private val list: CustomList) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) { vm.setListEnabled(list.id, it) }
}
