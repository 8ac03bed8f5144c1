/*
 * Holds one row of QueryLogDao.topBlocked: a domain and its count.
 */
package com.rentaza.adblocker.data.db

data class DomainCount(val domain: String, val c: Long)
