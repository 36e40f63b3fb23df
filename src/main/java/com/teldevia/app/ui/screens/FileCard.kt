package com.teldevia.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.teldevia.app.data.db.ReceivedFileEntity
import com.teldevia.app.ui.components.InfoChip
import com.teldevia.app.ui.components.tvCard
import com.teldevia.app.ui.theme.TvColors
import com.teldevia.app.util.Formatters

/** 文件网格中的一张卡片：类型、名称、大小与接收时间；新文件带「新」标记。 */
@Composable
fun FileCard(file: ReceivedFileEntity, isNew: Boolean, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().tvCard(RoundedCornerShape(12.dp), onClick).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            InfoChip(categoryLabel(file.category), MaterialTheme.colorScheme.secondary)
            if (isNew) InfoChip("新", TvColors.success)
        }
        Text(
            file.displayName,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        Text(
            "${Formatters.formatSize(file.size)} · ${Formatters.formatTime(file.receivedAt)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
    }
}
