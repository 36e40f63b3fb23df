package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.OutlinedButton
import com.teldevia.app.data.db.ReceivedFileEntity
import com.teldevia.app.di.ServiceLocator
import com.teldevia.app.ui.components.EmptyHint
import com.teldevia.app.ui.components.ScreenHeader

/** 文件中心：已接收文件网格，上次查看之后收到的文件标记为新。 */
@Composable
fun FilesScreen(onFileClick: (String) -> Unit, onBack: () -> Unit) {
    val config = ServiceLocator.config
    val files by ServiceLocator.db.receivedFileDao().observeAll().collectAsState(initial = emptyList())
    // The marks use the time of the previous visit; opening the screen then moves it to now, which
    // clears the home badge.
    val lastViewAt = remember { config.lastFilesViewAt }
    LaunchedEffect(Unit) { config.setLastFilesViewAt(System.currentTimeMillis()) }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader("文件中心", "共 ${files.size} 个文件")
        if (files.isEmpty()) {
            EmptyHint("还没有收到文件\n用手机扫描首页二维码即可发送", Modifier.weight(1f))
        } else {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(240.dp),
                modifier = Modifier.weight(1f).padding(horizontal = 32.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                items(
                    count = files.size,
                    key = FilesGridKey({ (it as ReceivedFileEntity).fileId }, files),
                    span = FilesGridSpan({ GridItemSpan(1) }, files),
                    contentType = FilesGridContentType(FilesGridKeyNull, files),
                ) { index -> FilesGridItem(index, files, lastViewAt, onFileClick) }
            }
        }
        Row(Modifier.padding(32.dp)) {
            OutlinedButton(onClick = onBack, content = ComposableSingletonsFilesScreen.backLabel)
        }
    }
}
