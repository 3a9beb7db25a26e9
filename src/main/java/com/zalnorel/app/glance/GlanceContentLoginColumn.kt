/*
 * Builds the sign-in column shown in the widget. It shows a 10dp gap, a login button that opens
 * MainActivity, another 10dp gap, and a centred 14sp caption in the supplied textColor. It follows
 * the membership column except for the leading spacer and its texts.
 */
package com.zalnorel.app.glance

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.zalnorel.app.MainActivity

class GlanceContentLoginColumn(
    private val appWidget: GoldStatisticsWidgetGlanceAppWidget,
    private val context: Context,
    private val textColor: Color,
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // This leading gap is the one layout difference from the membership column, which starts
        // directly with its button.
        Spacer(modifier = GlanceModifier.height(10.dp))
        appWidget.CustomButton(
            text = "登录",
            color = Color.Black,
            outlined = false,
            horizontal = 40.dp,
            vertical = 10.dp,
            onClick = actionStartActivity(Intent(context, MainActivity::class.java).also { intent ->
                intent.data = Uri.parse("zalnorel")
                // The action and data URI are the same as on the membership button, so
                // MainActivity gets an identical intent from either one.
                intent.action = "es.antonborri.home_widget.action.LAUNCH"
            }),
        )
        Spacer(modifier = GlanceModifier.height(10.dp))
        Text(
            text = "登录看看你攒的黄金值多少？",
            style = TextStyle(
                color = ColorProvider(textColor),
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        )
    }

}
