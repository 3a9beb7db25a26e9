/*
 * Renders a home-screen widget card that shows a silver price, using only key/value entries from
 * the home_widget Glance state. provideGlance wraps GlanceContent in GlanceTheme. GlanceContent
 * reads the login, membership, price JSON, refresh and theme keys, then picks one of three
 * layouts: a login prompt, a membership prompt, or the price with a footer. Each layout stacks
 * Header as the full-card background under a centred Column. Every whole-card and text tap
 * launches MainActivity with the home_widget launch action, while the footer's refresh icon runs
 * RefreshAgGoldPriceAction and is replaced by a spinner while a recent refresh is flagged.
 */
package com.zalnorel.app.glance

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.appwidget.CircularProgressIndicator
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.zalnorel.app.MainActivity
import com.zalnorel.app.R
import es.antonborri.home_widget.HomeWidgetGlanceState
import es.antonborri.home_widget.HomeWidgetGlanceStateDefinition
import org.json.JSONObject

/**
 * The widget holds no data of its own beyond the state definition, so what it shows depends only
 * on the stored preferences and the device's night-mode setting.
 */
class AgGoldPriceWidgetGlanceAppWidget : GlanceAppWidget() {

    /**
     * Makes currentState a HomeWidgetGlanceState, whose preferences are the only data
     * GlanceContent reads; every key name used below must match whatever writes those preferences.
     */
    override val stateDefinition = HomeWidgetGlanceStateDefinition()

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            GlanceTheme {
                // The state is read inside provideContent, so a later update to the state
                // definition recomposes the widget with the new values.
                GlanceContent(context, currentState<HomeWidgetGlanceState>())
            }
        }
    }

    /**
     * Draws a single-line pill button. The outer Box adds 8dp of horizontal spacing, and the inner
     * Box applies the drawable background, the caller's padding and the click action. outlined
     * picks outlined_button_bg, otherwise filled_button_bg, and both callers here pass false.
     */
    @Composable
    fun CustomButton(text: String, color: Color, outlined: Boolean = true, horizontal: Dp = 15.dp, vertical: Dp = 5.dp, onClick: Action) {
        // 使用 Box 包裹按钮
        Box(
            modifier = GlanceModifier.padding(horizontal = 8.dp) // 按钮外边距
        ) {
            // 按钮的背景和点击效果
            Box(
                modifier = GlanceModifier
                    .padding(horizontal = horizontal, vertical = vertical) // 内部填充
                    .background(if (outlined) ImageProvider(R.drawable.outlined_button_bg) else ImageProvider(R.drawable.filled_button_bg)) // 背景
                    .clickable(onClick = onClick),
                contentAlignment = Alignment.Center, // 内容居中
            ) {
                Text(
                    text = text,
                    style = TextStyle(
                        color = ColorProvider(color),
                        fontSize = 13.sp, // 设置字体大小
                    ),
                    maxLines = 1 // 确保文本不会换行
                )
            }
        }
    }


    // 封装顶部标题栏绘制逻辑
    @Composable
    fun Header(containerBg: ImageProvider, preferDarkTheme: Boolean?) {
        // The Row fills the whole card with containerBg and 12dp corners, so Header also serves as
        // the card background, and the Column after it in each branch draws on top of it inside
        // the same Box.
        Row(
            verticalAlignment = Alignment.Top,
            modifier = GlanceModifier
                .background(containerBg)
                .cornerRadius(12.dp)
                .fillMaxSize()
                .padding(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 显式跟随外部强制深浅色传入的颜色，否则为默认 GlanceTheme
                val titleColor = if (preferDarkTheme != null) {
                    ColorProvider(if (preferDarkTheme) Color.White else Color.Black)
                } else {
                    GlanceTheme.colors.onBackground
                }
                // The fixed 70dp width and the single line stop the title from pushing the icon
                // aside; a longer label is cut to that width.
                Text(
                    text = "白银价格",
                    modifier = GlanceModifier.width(70.dp),
                    style = TextStyle(
                        color = titleColor,
                        fontSize = 14.sp
                    ),
                    maxLines = 1
                )
            }

            // The weighted Spacer takes all remaining width, which pushes the app icon into the
            // top-right corner.
            Spacer(GlanceModifier.defaultWeight())

            // 添加应用图标到右上角
            Image(
                provider = ImageProvider(R.drawable.app_icon),
                contentDescription = "金攒攒",
                modifier = GlanceModifier
                    .fillMaxSize()
                    .size(24.dp)
            )
        }
    }

    /**
     * Computes every display value from prefs first, then chooses the layout by testing isLoggedIn
     * before enabled, so a stored enabled=true has no effect while isLoggedIn is false or absent.
     */
    @Composable
    private fun GlanceContent(context: Context, currentState: HomeWidgetGlanceState) {
        val prefs = currentState.preferences

        // 获取登录状态和会员状态
        val isLoggedIn = prefs.getBoolean("isLoggedIn", false)
        val enabled = prefs.getBoolean("enabled", false)

        // 获取价格数据
        val agPriceDataJson = prefs.getString(
            "agPriceData",
            "{\n          \"updateTime\": \"等待更新\",\n          \"goldPrice\": \"0.00\"\n        }"
        )!!

        // 解析数据
        val jsonObject = JSONObject(agPriceDataJson)
        // optString returns an empty string for a missing key. The JSONObject constructor above
        // throws JSONException if the stored text is not valid JSON, and nothing here catches it.
        val goldPrice: String = jsonObject.optString("goldPrice")
        // Any non-numeric value becomes 0.0. For example, "1234.5" becomes "1234.50" and an empty
        // goldPrice becomes "0.00". String.format uses the device's default locale, so the decimal
        // separator can differ.
        val goldPriceStr = String.format("%.2f", goldPrice.toDoubleOrNull() ?: 0.0)
        val updateTime: String = jsonObject.optString("updateTime")
        // The spinner shows only if the flag is true and, when a manual-refresh timestamp exists,
        // that refresh began less than 20000 ms ago, so a flag left true expires on its own. For
        // example, last = now − 25000 gives 25000 < 20000 = false, and the refresh icon returns;
        // with no timestamp, last is 0 and the raw flag is kept.
        val isRefreshing = run {
            // SharedPreferences.getBoolean throws ClassCastException when the key holds a string;
            // runCatching turns that into null so the string form on the next line is tried.
            val stateRefresh = runCatching { prefs.getBoolean("agGoldPriceIsRefreshing", false) }.getOrNull()
            val strRefresh = runCatching { prefs.getString("agGoldPriceIsRefreshing", "false") }.getOrNull()?.toBoolean()
            // A stored boolean, true or false, wins over the string form, and the parsed string
            // decides only when the boolean read failed. An absent key reads as the default false,
            // so raw is false.
            val raw = (stateRefresh ?: strRefresh) ?: false
            if (!raw) return@run false
            // The timestamp is read as a string of epoch milliseconds; a missing, non-numeric or
            // non-string value becomes 0.
            val last = runCatching { prefs.getString("agGoldPriceLastManualRefreshAt", "0") }.getOrNull()?.toLongOrNull() ?: 0L
            if (last <= 0L) raw else System.currentTimeMillis() - last < 20000L
        }

        // 强制深浅色主题读取
        val widgetPreferDarkStr = runCatching { prefs.getString("widgetPreferDark", null) }.getOrNull()
        // Only the strings "true" and "false", in any letter case, force a theme; any other string
        // or an absent value gives null here.
        val strToDark = when (widgetPreferDarkStr?.lowercase()) {
            "true" -> true
            "false" -> false
            else -> null
        }
        // A stored boolean can force dark but not light: true maps to true, and false maps to null
        // so the system setting applies. A string value makes getBoolean throw, which also gives
        // null.
        val boolToDark = runCatching { prefs.getBoolean("widgetPreferDark", false) }.getOrNull()?.let { if (it) true else null }
        // The string form takes precedence. null means no forced theme, which selects GlanceTheme
        // colours and the plain box_background.
        val preferDarkTheme = strToDark ?: boolToDark

        // 根据主题选择背景
        val systemDark = (context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
        // Falls back to the system night-mode bit only when no theme is forced; the result drives
        // textColor.
        val isDark = preferDarkTheme ?: systemDark
        val containerBg = when (preferDarkTheme) {
            null -> ImageProvider(R.drawable.box_background)
            true -> ImageProvider(R.drawable.box_background_dark)
            false -> ImageProvider(R.drawable.box_background_light)
        }
        // 背景层也跟随强制深浅色
        val widgetBg = if (preferDarkTheme != null) {
            val colorStr = if (isDark) "#1A1C21" else "#F1F0F7"
            ColorProvider(Color(android.graphics.Color.parseColor(colorStr)))
        } else {
            GlanceTheme.colors.background
        }

        // 颜色定义
        val goldPriceColor = Color(android.graphics.Color.parseColor("#FFEFC11F")) // 黑神话：悟空金 #FFEFC11F
        // 获取中间内容的主文字色
        val textColor = if (isDark) {
            Color(android.graphics.Color.parseColor("#FFA4A4A4")) // 暗色文字颜色：银池
        } else {
            Color(android.graphics.Color.parseColor("#FF86858A")) // 亮色文字颜色：烟灰
        }

        // The outer Box stacks its children: the clickable card draws first, and in the price
        // branch the footer Column is laid over it, aligned to the bottom.
        Box(
            modifier = GlanceModifier.fillMaxSize().padding(vertical = 0.dp),
            contentAlignment = Alignment.Center
        ) {
            if (!isLoggedIn) {
                // 状态：未登录 -> 显示“登录”按钮
                Box(
                    modifier = GlanceModifier
                        .fillMaxSize().clickable(onClick = actionStartActivity(Intent(context, MainActivity::class.java).apply {
                            // 以 home_widget 的启动动作打开应用
                            data = null
                            // The home_widget launch action opens MainActivity. The whole-card
                            // click sends no data, while the buttons send "zalnorel", and that
                            // data is the only difference between them.
                            action = "es.antonborri.home_widget.action.LAUNCH"
                        }))
                ) {
                    Header(containerBg, preferDarkTheme)
                    Column(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = GlanceModifier.fillMaxSize().padding(16.dp)
                    ) {
                        Spacer(GlanceModifier.height(10.dp))
                        // This inner click target sits inside the card's clickable Box, so a tap
                        // on the button sends the "zalnorel" data instead of the card's null
                        // data.
                        CustomButton("登录", Color.Black, outlined = false, horizontal = 30.dp, vertical = 10.dp, onClick = actionStartActivity(Intent(context, MainActivity::class.java).apply {
                            data = Uri.parse("zalnorel")
                            action = "es.antonborri.home_widget.action.LAUNCH"
                        }))
                        Spacer(GlanceModifier.height(10.dp))
                        Text(
                            text = "登录后可查看",
                            style = TextStyle(
                                color = ColorProvider(textColor),
                                fontSize = 12.sp,
                                textAlign = TextAlign.Center
                            )
                        )
                    }
                }
            } else if (!enabled) {
                // 状态：已登录但未开通 -> 显示“开通会员”按钮
                Box(
                    modifier = GlanceModifier
                        .fillMaxSize()
                        .clickable(onClick = actionStartActivity(Intent(context, MainActivity::class.java).apply {
                            data = null
                            action = "es.antonborri.home_widget.action.LAUNCH"
                        }))
                ) {
                    Header(containerBg, preferDarkTheme)
                    Column(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = GlanceModifier.fillMaxSize().padding(16.dp)
                    ) {
                        // This sends the same intent as the login button, so the two buttons
                        // differ only in which card state was showing when tapped.
                        CustomButton("开通会员", Color.Black, outlined = false, horizontal = 20.dp, vertical = 10.dp, onClick = actionStartActivity(Intent(context, MainActivity::class.java).apply {
                            data = Uri.parse("zalnorel")
                            action = "es.antonborri.home_widget.action.LAUNCH"
                        }))
                        Spacer(GlanceModifier.height(10.dp))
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
            } else {
                // 状态：已登录且已开通 -> 显示价格
                Box(
                    modifier = GlanceModifier
                        .fillMaxSize()
                        .clickable(onClick = actionStartActivity(Intent(context, MainActivity::class.java).apply {
                            data = null
                            action = "es.antonborri.home_widget.action.LAUNCH"
                        }))
                ) {
                    Header(containerBg, preferDarkTheme)
                    Column(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = GlanceModifier.fillMaxSize().padding(16.dp)
                    ) {
                        // Shows only the formatted price; 0.00 appears when the stored price is
                        // missing or non-numeric, and there is no separate empty state.
                        Text(
                            text = goldPriceStr,
                            style = TextStyle(
                                color = ColorProvider(goldPriceColor), // ✅ 金色突出
                                fontSize = 30.sp,
                                textAlign = TextAlign.Center
                            )
                        )
                    }
                }
                // This Column is a sibling of the card Box rather than inside it, so the refresh
                // icon and time text sit above the card and taps on them run their own actions.
                Column(
                    verticalAlignment = Alignment.Bottom,
                    horizontalAlignment = Alignment.Start,
                    modifier = GlanceModifier.fillMaxSize().padding(16.dp)
                ) {
                    // 刷新图标与更新时间：强制模式直接使用静色
                    val footerColor = if (preferDarkTheme != null) {
                        ColorProvider(if (preferDarkTheme) Color.White else Color.Black)
                    } else {
                        GlanceTheme.colors.onBackground
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalAlignment = Alignment.Start, modifier = GlanceModifier.fillMaxWidth()) {
                        // While refreshing, the spinner replaces the icon and has no click action.
                        // A second refresh cannot start until isRefreshing turns false, which
                        // happens at most 20000 ms after a timestamped manual refresh.
                        if (isRefreshing) {
                            Box(modifier = GlanceModifier.size(28.dp).padding(end = 8.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator()
                            }
                        } else {
                            // The 28dp Box gives a larger tap target than the 16dp icon drawn
                            // inside it.
                            Box(
                                modifier = GlanceModifier
                                    .size(28.dp)
                                    .clickable(actionRunCallback<RefreshAgGoldPriceAction>())
                                    .padding(end = 8.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // Tinting with footerColor keeps the icon matched to the
                                // update-time text in both forced and theme modes.
                                Image(
                                    provider = ImageProvider(R.drawable.refresh_icon),
                                    contentDescription = "刷新",
                                    modifier = GlanceModifier.size(16.dp),
                                    colorFilter = ColorFilter.tint(footerColor)
                                )
                            }
                        }

                        // Pushes the update time to the right edge, opposite the refresh icon.
                        Spacer(GlanceModifier.defaultWeight())

                        // updateTime is shown as stored, without parsing. It shows the default
                        // JSON's placeholder until real data is written, and is empty if the JSON
                        // lacks the key.
                        Text(
                            text = updateTime,
                            modifier = GlanceModifier.clickable(onClick = actionStartActivity(Intent(context, MainActivity::class.java).apply {
                                data = null
                                action = "es.antonborri.home_widget.action.LAUNCH"
                            })),
                            style = TextStyle(
                                color = footerColor,
                                fontSize = 13.sp,
                                // 右对齐
                                textAlign = TextAlign.Right
                            )
                        )
                    }
                }
            }
        }
    }
}
