/*
 * Renders the home-screen widget summary: total weight first, then a configurable set of holding
 * statistics. Each of six integer flags adds one stat only when it equals exactly 1. The count of
 * chosen stats decides both the weight font size and whether the stats fill one row or two rows of
 * three. Text color resolves in order: a stat's own color, then white or black from
 * preferDarkTheme, then the Glance theme's onBackground when that preference is null.
 */
package com.zalnorel.app.glance

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.toColorInt
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/**
 * The goldConfig* fields are display switches; any value other than 1, such as 0 or 2, hides the
 * matching stat. The paired String fields are shown as given, with no formatting here.
 */
internal class GlanceContentSummary(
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
    private val preferDarkTheme: Boolean?,
    private val eyeIsOpen: Boolean,
    private val totalWeight: String,
    private val primaryColor: Color,
    private val textColor: Color,
){
    /**
     * This is an extension on ColumnScope, so it must be called inside a Glance Column. It emits
     * the weight title, the weight value and then the stats, in that order.
     */
    @Composable
    fun ColumnScope.Content() {
        // 动态决定显示哪些统计数据
        val statsToShow = mutableListOf<GlanceStat>().apply {
            // Insertion order is display order. For example, with all six flags on, the first
            // three added form the first row and the last three form the second.
            if (goldConfigTotal == 1) {
                add(GlanceStat("总件数", totalCount, null))
            }
            if (goldConfigAverageGramPrice == 1) {
                add(GlanceStat("平均克价", averageGramPrice, null))
            }
            if (goldConfigTotalPurchasePrice == 1) {
                add(GlanceStat("购入总价", totalPurchasePrice, null))
            }
            if (goldConfigEstimatedTotalPrice == 1) {
                add(GlanceStat("预估价值", estimatedValue, null))
            }
            if (goldConfigEstimatedProfit == 1) {
                // The color string must equal "red" exactly (case-sensitive) to get the first
                // color; any other value, including empty, gets the second.
                add(
                    GlanceStat(
                        "预估收益",
                        estimatedProfit,
                        ColorProvider(
                            if (estimatedProfitColor == "red") Color(
                                "#FFf6465d".toColorInt()
                            ) else Color("#FF0ecb81".toColorInt())
                        )
                    )
                )
            }
            if (goldConfigYield == 1) {
                add(
                    GlanceStat(
                        "收益率",
                        `yield`,
                        ColorProvider(
                            if (yieldColor == "red") Color("#FFf6465d".toColorInt()) else Color(
                                "#FF0ecb81".toColorInt()
                            )
                        )
                    )
                )
            }
        }
        // Computed once and reused, so the font-size choice and the row-layout choice always
        // agree.
        val totalStatsCount = statsToShow.size
        // A null preferDarkTheme means following the launcher's theme instead of forcing white or
        // black.
        val contentColor = preferDarkTheme?.let { isDarkTheme ->
            ColorProvider(if (isDarkTheme) Color.White else Color.Black)
        } ?: GlanceTheme.colors.onBackground
        // 总重量标题
        Text(
            "总重量(克)",
            style = TextStyle(
                color = contentColor,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        )
        // 总重量
        val weightText = if (eyeIsOpen) totalWeight else "****"
        // When eyeIsOpen is false, the weight is masked as four asterisks; stat values are handled
        // by DataItem, which also receives eyeIsOpen.
        Text(
            weightText,
            style = TextStyle(
                color = ColorProvider(primaryColor),
                fontSize = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    30.sp
                } else if (totalStatsCount > 4) {
                    // On Android 12 and later, more than four stats means the two-row layout, and
                    // the weight shrinks to 24sp.
                    24.sp
                } else {
                    30.sp
                },
                textAlign = TextAlign.Center
            )
        )
        // 统计信息布局 - 根据数量决定单行或两行
        if (totalStatsCount <= 4) {
            // 单行显示（不超过4个统计项）
            Row(
                modifier = GlanceModifier.fillMaxWidth().padding(top = 5.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Every item uses defaultWeight, so the row width is split evenly. For example,
                // two stats each get half. With zero stats the row stays empty.
                statsToShow.forEach { stat ->
                    DataItem(
                        textColor = textColor,
                        eyeIsOpen = eyeIsOpen,
                        title = stat.title,
                        value = stat.value,
                        modifier = GlanceModifier.defaultWeight(),
                        fontColor = stat.color ?: if (preferDarkTheme != null) {
                            ColorProvider(if (preferDarkTheme) Color.White else Color.Black)
                        } else {
                            GlanceTheme.colors.onBackground
                        }
                    )
                }
            }
            // Bottom gap used only in the single-row layout.
            Spacer(modifier = GlanceModifier.height(5.dp))
        } else {
            // 两行显示（5个及以上统计项）
            val firstRowItems = statsToShow.take(3)
            // Holds whatever follows the first three. Six flags are the most possible, so this
            // holds two or three items: five stats give two, six give three.
            val secondRowItems = statsToShow.drop(3)

            Column(
                modifier = GlanceModifier.fillMaxWidth().padding(top = 5.dp),
                verticalAlignment = Alignment.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 第一行
                Row(
                    modifier = GlanceModifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    firstRowItems.forEach { stat ->
                        DataItem(
                            textColor = textColor,
                            eyeIsOpen = eyeIsOpen,
                            title = stat.title,
                            value = stat.value,
                            modifier = GlanceModifier.defaultWeight(),
                            fontColor = stat.color ?: if (preferDarkTheme != null) {
                                ColorProvider(if (preferDarkTheme) Color.White else Color.Black)
                            } else {
                                GlanceTheme.colors.onBackground
                            }
                        )
                    }
                    // 如果第一行不足3个项目，添加空白占位
                    val missingCount = 3 - firstRowItems.size
                    if (missingCount > 0) {
                        repeat(missingCount) {
                            Spacer(modifier = GlanceModifier.defaultWeight())
                        }
                    }
                }
                // 第二行
                Row(
                    modifier = GlanceModifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    secondRowItems.forEach { stat ->
                        DataItem(
                            textColor = textColor,
                            eyeIsOpen = eyeIsOpen,
                            title = stat.title,
                            value = stat.value,
                            modifier = GlanceModifier.defaultWeight(),
                            fontColor = stat.color ?: if (preferDarkTheme != null) {
                                ColorProvider(if (preferDarkTheme) Color.White else Color.Black)
                            } else {
                                GlanceTheme.colors.onBackground
                            }
                        )
                    }
                    // 如果第二行不足3个项目，添加空白占位
                    val missingCount = 3 - secondRowItems.size
                    // Padding with weighted Spacers keeps the columns lined up with the first row.
                    // For example, with five stats the second row has 2 items, so 3 - 2 = 1 Spacer
                    // fills the third slot.
                    if (missingCount > 0) {
                        repeat(missingCount) {
                            Spacer(modifier = GlanceModifier.defaultWeight())
                        }
                    }
                }
            }
        }
    }
}
