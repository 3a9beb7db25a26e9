package com.zalnorel.app.glance

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.size

// Refresh icon shown while a refresh is running
internal val goldRefreshingIcon: @Composable () -> Unit = {
    Image(
        provider = ImageProvider(android.R.drawable.ic_popup_sync),
        contentDescription = "刷新中",
        modifier = GlanceModifier.size(18.dp)
    )
}

// Idle refresh icon
internal val goldRefreshIcon: @Composable () -> Unit = {
    Image(
        provider = ImageProvider(android.R.drawable.ic_popup_sync),
        contentDescription = "刷新",
        modifier = GlanceModifier.size(18.dp)
    )
}
