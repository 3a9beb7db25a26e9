/*
 * Draws a home-screen widget that summarizes a gold ledger from values the home_widget plugin
 * keeps in preferences. provideGlance sets the content inside GlanceTheme. GlanceContent reads the
 * stored strings, flags and JSON configs, and resolves the dark-theme choice and the colors. It
 * wraps everything in a full-size clickable Box that opens MainActivity, then passes the derived
 * values to GlanceContentLambda. The top-level helpers pick a book background color from a theme
 * string or type code, pick black or white text by luminance, and draw one title/value stat.
 */
package com.zalnorel.app.glance

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.ImageProvider
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.zalnorel.app.MainActivity
import es.antonborri.home_widget.HomeWidgetGlanceState
import es.antonborri.home_widget.HomeWidgetGlanceStateDefinition
import java.util.Locale
import org.json.JSONObject

class GoldStatisticsWidgetGlanceAppWidget : GlanceAppWidget() {
    /**
     * Glance loads state through HomeWidgetGlanceStateDefinition, so the state GlanceContent reads
     * is a HomeWidgetGlanceState whose preferences hold the keys read below.
     */
    override val stateDefinition: HomeWidgetGlanceStateDefinition =
        HomeWidgetGlanceStateDefinition()
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            GlanceTheme {
                // ProvideGlanceLambda returns a composable that is invoked at once by the trailing
                // (). Calling it inside GlanceTheme makes GlanceTheme.colors available to it.
                ProvideGlanceLambda(this@GoldStatisticsWidgetGlanceAppWidget, context)()
            }
        }
    }

    // CustomButton 外层加水平边距
    @Composable
    fun CustomButton(
        text: String,
        color: Color,
        outlined: Boolean = true,
        horizontal: Dp = 15.dp,
        vertical: Dp = 5.dp,
        onClick: Action
    ) {
        Box(modifier = GlanceModifier.padding(horizontal = 8.dp)) {
            // The 8dp margin sits outside whatever CustomButtonContent draws. The arguments are
            // passed positionally in an order that differs from this function's parameter order,
            // so keep them aligned with CustomButtonContent's signature.
            CustomButtonContent(horizontal, vertical, outlined, onClick, text, color)()
        }
    }

    @Composable
    fun Header(
        containerBg: ImageProvider,
        preferDarkTheme: Boolean?
    ) {
        // The row fills its space over the rounded 12dp image background. HeaderRowContent's
        // result is invoked with this RowScope as receiver.
        Row(
            modifier = GlanceModifier
                .background(containerBg)
                .cornerRadius(12.dp)
                .fillMaxSize()
                .padding(16.dp),
            verticalAlignment = Alignment.Top,
            content = { HeaderRowContent(preferDarkTheme)(this) }
        )
    }

    @Composable
    fun GlanceContent(
        context: Context,
        state: HomeWidgetGlanceState,
    ) {
        val preferences = state.preferences
        val eyeIsOpen = preferences.getBoolean("eyeIsOpen", true)
        val isLoggedIn = preferences.getBoolean("isLoggedIn", false)
        val enabled = preferences.getBoolean("enabled", false)
        // Unlike the strings below, totalWeight stays nullable here; it is asserted with !! only
        // where it is passed on.
        val totalWeight = preferences.getString("totalWeight", "0.00")
        val averageGramPrice = preferences.getString("averageGramPrice", "0.00")!!
        val totalPurchasePrice = preferences.getString("totalPurchasePrice", "0.00")!!
        val estimatedValue = preferences.getString("estimatedValue", "0.00")!!
        val estimatedProfit = preferences.getString("estimatedProfit", "0.00")!!
        val totalCount = preferences.getString("totalCount", "0")!!
        val yieldValue = preferences.getString("yield", "0")!!
        val estimatedProfitColor = preferences.getString("estimatedProfitColor", "red")!!
        val yieldColor = preferences.getString("yieldColor", "red")!!
        // The default JSON uses unquoted keys, which org.json's lenient parser accepts. By default
        // total, averageGramPrice and yield are 0, and the other three are 1.
        val goldConfig = JSONObject(
            preferences.getString(
                "goldConfig", """{total: 0,
            averageGramPrice: 0,
            totalPurchasePrice: 1,
            estimatedTotalPrice: 1,
            estimatedProfit: 1,
            yield: 0}"""
            )!!
        )
        // optInt yields 0 for a missing or non-numeric key, so a partial config just switches
        // those entries to 0.
        val configTotal = goldConfig.optInt("total");
        val configAverageGramPrice = goldConfig.optInt("averageGramPrice");
        val configTotalPurchasePrice = goldConfig.optInt("totalPurchasePrice");
        val configEstimatedTotalPrice = goldConfig.optInt("estimatedTotalPrice");
        val configEstimatedProfit = goldConfig.optInt("estimatedProfit");
        val configYield = goldConfig.optInt("yield");

        val currentGoldBookType = preferences.getString("currentGoldBookType", "0")!!
        val currentGoldBook = JSONObject(
            preferences.getString(
                "currentGoldBook",
                """{
            "name": "默认账本",
            "type": 0
          }"""
            )!!
        )
        // A stored book without "name" gives "" and one without "type" gives 0.
        val bookName = currentGoldBook.optString("name")
        val bookType = currentGoldBook.optInt("type")
        // A missing "theme" becomes "", which makes getBackgroundColor fall back to the type
        // codes. This Color is separate from the drawable chosen further down.
        val containerBg = getBackgroundColor(
            currentGoldBook.optString("theme", ""), bookType, currentGoldBookType
        )

        // 深色偏好：优先读取字符串 "true"/"false"，否则读取布尔值，仅 true 时生效
        val preferDarkTheme: Boolean? = when (
            runCatching { preferences.getString("widgetPreferDark", null) }.getOrNull()?.lowercase(Locale.ROOT)
        ) {
            "true" -> true
            "false" -> false
            else -> null
        } ?: if (runCatching { preferences.getBoolean("widgetPreferDark", false) }.getOrNull() == true) true else null

        // Only the night bits of uiMode are kept, so they can be compared with UI_MODE_NIGHT_YES.
        val systemDarkTheme =
            context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK

        // preferDarkTheme is non-null only for a stored string "true"/"false" in any case, or a
        // stored boolean true. For a stored boolean false, getString throws and runCatching
        // catches it, and getBoolean returns false, so the value stays null and the system night
        // mode decides.
        val isDarkTheme = preferDarkTheme ?: (systemDarkTheme == android.content.res.Configuration.UI_MODE_NIGHT_YES)

        // A forced dark or light choice gets its own drawable; following the system uses
        // box_background.
        val containerBgProvider = when (preferDarkTheme) {
            true -> ImageProvider(com.zalnorel.app.R.drawable.box_background_dark)
            false -> ImageProvider(com.zalnorel.app.R.drawable.box_background_light)
            else -> ImageProvider(com.zalnorel.app.R.drawable.box_background)
        }

        // Fixed colors are used only when the user forced a theme; otherwise the theme's
        // background is used.
        val lineColor = if (preferDarkTheme != null) {
            ColorProvider(
                color = Color(android.graphics.Color.parseColor(if (isDarkTheme) "#1A1C21" else "#F1F0F7"))
            )
        } else {
            GlanceTheme.colors.background
        }

        val subTextColor = if (isDarkTheme) {
            Color(android.graphics.Color.parseColor("#FFA4A4A4"))
        } else {
            Color(android.graphics.Color.parseColor("#FF86858A"))
        }
        // The highlight color stays the same in both themes.
        val successTextColor = Color(android.graphics.Color.parseColor("#FFEFC11F"))

        // The entire widget area is one tap target. The Intent gets the home_widget launch action
        // and null data.
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .padding(vertical = 0.dp)
                .clickable(
                    // 创建一个启动 MainActivity 的 Intent
                    onClick = actionStartActivity(
                        Intent(
                            context,
                            MainActivity::class.java
                        ).also { it.data = null; it.action = "es.antonborri.home_widget.action.LAUNCH" }
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            // Every argument is positional and many are Strings, so a swapped pair still compiles.
            // The order must follow GlanceContentLambda's parameters exactly. totalWeight!! throws
            // if a null was stored under that key.
            GlanceContentLambda(
                isLoggedIn, this@GoldStatisticsWidgetGlanceAppWidget, containerBgProvider, preferDarkTheme,
                enabled, context, subTextColor, containerBg, bookName, currentGoldBookType,
                configTotal, totalCount, configAverageGramPrice, averageGramPrice,
                configTotalPurchasePrice, totalPurchasePrice, configEstimatedTotalPrice, estimatedValue,
                configEstimatedProfit, estimatedProfit, estimatedProfitColor,
                configYield, yieldValue, yieldColor, eyeIsOpen, totalWeight!!, successTextColor
            )()
        }
    }

    companion object {
        fun typeString(currentGoldBookType: String): String {
            // Maps stored book-type codes to labels. For example, "5" gives 黄金ETF, while "0" or
            // any unknown code such as "9" falls to 黄金.
            return when (currentGoldBookType) {
                "1" -> "铂金"
                "2" -> "白银"
                "3" -> "K金"
                "4" -> "其他"
                "5" -> "黄金ETF"
                "6" -> "钯金"
                else -> "黄金"
            }
        }
    }
}

// One stat: its title above its value, which is masked while the eye is closed.
@Composable
fun DataItem(
    textColor: Color,
    eyeIsOpen: Boolean,
    title: String,
    value: String,
    modifier: GlanceModifier,
    fontColor: ColorProvider = GlanceTheme.colors.onBackground
) {
    Column(
        modifier = modifier,
        verticalAlignment = Alignment.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title, style = TextStyle(
                color = ColorProvider(textColor),
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
        )
        // While masked, every value shows the same four stars, and maxLines = 1 clips long values.
        Text(
            text = if (eyeIsOpen) value else "****",
            style = TextStyle(
                color = fontColor, fontSize = 15.sp
                , textAlign = TextAlign.Center
            ),
            maxLines = 1
        )
    }
}

// 辅助函数，用于获取与背景色对比度高的文字颜色
fun getContrastingTextColor(backgroundColor: Color): Color {
    val bg = backgroundColor.toArgb()
    // Weighted RGB average in the range 0..255. For #3A7CA5: (58*299 + 124*587 + 165*114) / 1000 =
    // 108940 / 1000 = 108, which is not above 128, so the text is White.
    val luminance = (android.graphics.Color.red(bg) * 299 + android.graphics.Color.green(bg) * 587 + android.graphics.Color.blue(bg) * 114) / 1000
    return if (luminance > 128) Color.Black else Color.White
}

// 背景色选择函数
fun getBackgroundColor(color: String?, type: Int?, currentGoldBookType: String?): Color {
    // A null or empty theme becomes "#3A7CA5", and a hex string without '#' gets one prefixed.
    val cl = color?.takeIf { it.isNotEmpty() } ?: "#3A7CA5"
    // Parsing runs before the branch, so parseColor throws on a malformed theme even when ret is
    // not used.
    val ret = Color(android.graphics.Color.parseColor(if (cl.startsWith("#")) cl else "#$cl"))
    // The theme wins only when it is non-empty and type is not -1. Otherwise the color comes from
    // a type code.
    if((type == null || type != -1) && color != null && color != ""){
        return ret
    } else {
        var finalType : String? = currentGoldBookType
        // A type other than -1 overrides currentGoldBookType. For example, theme "" with type 3
        // gives "3", which is 0xFFD4AF37. Theme "#112233" with type -1 and currentGoldBookType "2"
        // gives 0xFFBCC6CC.
        if(type != null){
            val res = if(type == -1) null else type
            if(res != null) finalType = res.toString()
        }
        if (finalType != null) {
            return when (finalType) {
                "0" -> Color(0xFF3A7CA5)
                "1" -> Color(0xFFB0C4DE)
                "2" -> Color(0xFFBCC6CC)
                "3" -> Color(0xFFD4AF37)
                "6" -> Color(0xFF8E9AA6)
                else -> Color(0xFFA9A9A9)
            }
        }
    }
    // Reached only when type is null or -1 and currentGoldBookType is null.
    return Color(0xFFA9A9A9)
}
