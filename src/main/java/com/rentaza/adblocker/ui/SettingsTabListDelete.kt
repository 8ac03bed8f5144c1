/*
 * Click callback that deletes the captured custom list by id.
 */
package com.rentaza.adblocker.ui

import com.rentaza.adblocker.data.db.CustomList

internal class SettingsTabListDelete(private val vm: MainViewModel, private val list: CustomList) : () -> Unit {
    override fun invoke() { vm.deleteList(list.id) }
}
