/*
 * Picks one of three widget bodies from the login and enabled flags and draws it when the instance
 * is invoked inside a Glance composition. The caller prepares every value first and passes it
 * through the constructor, so the class only lays the values out. When signed out or not enabled,
 * the widget's header is followed by a login or join column. Otherwise a gold-book row on the
 * container background is followed by the summary column. Each child builder is built first and
 * then invoked with the current Row or Column scope, so its content lands inside that layout.
 */
package com.zalnorel.app.glance

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding

/**
 * Each goldConfig Int travels beside the string it belongs to, and the color strings come after
 * the profit and yield values, because GlanceContentSummary takes them by position.
 */
class GlanceContentLambda(
    private val isLoggedIn: Boolean,
    private val widget: GoldStatisticsWidgetGlanceAppWidget,
    private val containerBgImageProvider: ImageProvider,
    private val preferDarkTheme: Boolean?,
    private val enabled: Boolean,
    private val context: Context,
    private val textColor: Color,
    private val tagColor: Color,
    private val goldBookName: String,
    private val currentGoldBookType: String,
    private val goldConfigTotal: Int,
    private val totalCount: String,
    private val goldConfigAverageGramPrice: Int,
    private val averageGramPrice: String,
    private val goldConfigTotalPurchasePrice: Int,
    private val totalPurchasePrice: String,
    private val goldConfigEstimatedTotalPrice: Int,
    private val estimatedValue: String,
    private val goldConfigEstimatedProfit: Int,
    private val estimatedProfit: String,
    private val estimatedProfitColor: String,
    private val goldConfigYield: Int,
    private val `yield`: String,
    private val yieldColor: String,
    private val eyeIsOpen: Boolean,
    private val totalWeight: String,
    private val primaryColor: Color
) {
    @Composable
    operator fun invoke() {
        // The branches are tested in order, so a signed-out user sees the login column even when
        // enabled is also false; the summary only appears when both checks pass.
        when {
            !isLoggedIn -> {
                widget.Header(containerBgImageProvider,preferDarkTheme)
                Column(
                    modifier = GlanceModifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The builder is constructed with the widget and color, then called with this
                    // ColumnScope so its children are placed in this Column.
                    GlanceContentLoginColumn(widget,context,textColor)(this)
                }
            }
            !enabled -> {
                widget.Header(containerBgImageProvider,preferDarkTheme)
                Column(
                    modifier = GlanceModifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    GlanceContentJoinColumn(widget,context,textColor)(this)
                }
            }
            else -> {
                // In the data state no header is drawn, and this Row itself carries the container
                // background image clipped to 12dp corners, unlike the other two branches.
                Row(
                    modifier = GlanceModifier
                        .background(containerBgImageProvider)
                        .cornerRadius(12.dp) // 设置圆角半径
                        .fillMaxSize()
                        .padding(16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    GoldBookRowContent(
                        tagColor,
                        preferDarkTheme,
                        goldBookName,
                        currentGoldBookType
                    )(this)
                }
                // This Column comes after the gold-book Row and uses the same 16dp padding and
                // top-centred alignment as the login and join columns.
                Column(
                    modifier = GlanceModifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Arguments are positional, so they must stay in GlanceContentSummary's
                    // parameter order, each goldConfig value next to its string.
                    with(GlanceContentSummary(
                        goldConfigTotal, totalCount,
                        goldConfigAverageGramPrice, averageGramPrice,
                        goldConfigTotalPurchasePrice, totalPurchasePrice,
                        goldConfigEstimatedTotalPrice, estimatedValue,
                        goldConfigEstimatedProfit,estimatedProfit,estimatedProfitColor,
                        goldConfigYield, `yield`,yieldColor,preferDarkTheme,eyeIsOpen,totalWeight,
                        primaryColor,
                        textColor
                    )) { Content() }
                }
            }
        }

    }


}
