/*
 * Hands history clearing off to the DAO's suspend clear call.
 */
package com.teldevia.app.ui.screens

import com.teldevia.app.data.db.HistoryDao
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.clearHistory(historyDao: HistoryDao) {
    historyDao.clear()
}
