/*
 * Builds the widget column that offers membership. It shows a button that opens MainActivity, then
 * a 10dp gap, then a centred 14sp caption in the supplied textColor. invoke has to be called from
 * inside a Glance Column composition.
 */
package com.zalnorel.app.glance

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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

class GlanceContentJoinColumn(
    private val appWidget: GoldStatisticsWidgetGlanceAppWidget,
    private val context: Context,
    private val textColor: Color,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The button label is always black, while only the caption below follows textColor.
        appWidget.CustomButton(
            text = "去开通会员",
            color = Color.Black,
            outlined = false,
            horizontal = 40.dp,
            vertical = 10.dp,
            onClick = actionStartActivity(Intent(context, MainActivity::class.java).also { intent ->
                intent.data = Uri.parse("zalnorel")
                // The intent names MainActivity explicitly and carries this action and the data
                // URI. The login column sets the same values, so both buttons start the activity
                // the same way.
                intent.action = "es.antonborri.home_widget.action.LAUNCH"
            }),
        )
        Spacer(modifier = GlanceModifier.height(10.dp))
        Text(
            text = "成为会员后可用",
            style = TextStyle(
                color = ColorProvider(textColor),
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        )
    }
}
