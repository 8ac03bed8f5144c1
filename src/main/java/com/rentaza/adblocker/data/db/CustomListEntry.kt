/*
 * One domain of one custom list; the unique (listId, domain) index allows a domain once per list
 * but in any number of lists.
 */
package com.rentaza.adblocker.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "custom_list_entries",
    indices = [Index("listId"), Index("domain"), Index(value = ["listId", "domain"], unique = true)],
)
data class CustomListEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val listId: Long,
    val domain: String,
)
