/*
 * Enumerates three screen states: Hub, SetEntry and Menu.
 */
package com.pelvavia.pelvavia

enum class WatchScreen { Hub, SetEntry, Menu }
