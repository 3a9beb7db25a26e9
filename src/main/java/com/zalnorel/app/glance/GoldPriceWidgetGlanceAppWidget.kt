/*
 * Draws a home-screen widget with Glance from the key-value preferences exposed by the home_widget
 * plugin's state definition, reading them through currentState inside provideContent so the layout
 * is rebuilt from whatever the state holds. GlanceContent decodes the login, enablement, price,
 * update-time, refreshing and theme keys, then picks one of three layouts: a login prompt, an
 * enable prompt, or the price with a refresh control and the update time. Every layout reuses
 * Header for the framed title row and CustomButton for drawable-backed buttons. Every tap except
 * the refresh control starts MainActivity with the plugin's launch action, while the refresh
 * control runs RefreshGoldPriceAction.
 */
package com.zalnorel.app.glance

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.Action
import androidx.glance.action.clickable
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

/**
 * 黄金价格Glance小组件（Compose实现）
 */
class GoldPriceWidgetGlanceAppWidget : GlanceAppWidget() {
    /**
     * Ties the widget's state to the home_widget plugin's storage, so currentState() below yields
     * a HomeWidgetGlanceState whose preferences hold the values written for this widget.
     */
    override val stateDefinition = HomeWidgetGlanceStateDefinition()

    /**
     * Builds the content for one widget instance; the id is not used, so every instance renders
     * the same shared preferences.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // currentState() is read inside the composable so that it picks up the state behind
            // stateDefinition; GlanceTheme supplies the colors used when no theme preference is
            // stored.
            GlanceTheme { GlanceContent(context, currentState()) }
        }
    }

    /**
     * Text button whose shape and fill come from a drawable rather than a Glance color; outlined
     * picks the outlined background, otherwise the filled one, and horizontal/vertical set the
     * inner padding that sizes that background around the label.
     */
    @Composable
    fun CustomButton(
        text: String,
        color: Color,
        outlined: Boolean = true,
        horizontal: Dp = 15.dp,
        vertical: Dp = 5.dp,
        onClick: Action
    ) {
        // Outer box adds an 8dp gap on each side, outside the clickable area, so neighbouring
        // content does not touch the button.
        Box(modifier = GlanceModifier.padding(horizontal = 8.dp)) {
            // Padding is applied before background and clickable, so the drawable and the tap
            // target both cover the padded area, not just the text.
            Box(
                modifier = GlanceModifier
                    .padding(horizontal = horizontal, vertical = vertical)
                    .background(
                        if (outlined) ImageProvider(R.drawable.outlined_button_bg)
                        else ImageProvider(R.drawable.filled_button_bg)
                    )
                    .clickable(onClick),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = text,
                    style = TextStyle(
                        color = ColorProvider(color),
                        fontSize = 13.sp,
                    )
                )
            }
        }
    }

    /**
     * Title row drawn as the framed card behind each layout; preferDarkTheme null means follow the
     * system theme, true/false force white/black title text.
     */
    @Composable
    fun Header(containerBg: ImageProvider, preferDarkTheme: Boolean?) {
        // fillMaxSize makes this row the full-size rounded background of the widget, and
        // Alignment.Top keeps the title and icon in the top band while the callers overlay their
        // content on top of it.
        Row(
            modifier = GlanceModifier
                .background(containerBg)
                .cornerRadius(12.dp)
                .fillMaxSize()
                .padding(16.dp),
            verticalAlignment = Alignment.Top
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Fixed 70dp width with a single line keeps the title from pushing the icon off
                // the row on narrow widgets.
                Text(
                    text = "黄金价格",
                    modifier = GlanceModifier.width(70.dp),
                    style = TextStyle(
                        color = if (preferDarkTheme != null) {
                            // An explicit preference overrides the theme: true gives white text,
                            // false gives black.
                            ColorProvider(if (preferDarkTheme) Color.White else Color.Black)
                        } else {
                            // With no stored preference the theme color follows the system
                            // light/dark mode.
                            GlanceTheme.colors.onBackground
                        },
                        fontSize = 14.sp
                    ),
                    maxLines = 1
                )
            }
            // Weighted spacer takes all free width, pushing the icon to the right edge.
            Spacer(modifier = GlanceModifier.defaultWeight())
            // fillMaxSize is followed by size(24.dp), so the icon is drawn at 24dp.
            Image(
                provider = ImageProvider(R.drawable.app_icon),
                contentDescription = "金攒攒",
                modifier = GlanceModifier.fillMaxSize().size(24.dp)
            )
        }
    }

    /**
     * Reads every preference once per composition, derives the theme and refresh state, then
     * renders exactly one of three branches: not logged in, logged in but not enabled, or the
     * normal price view.
     */
    @Composable
    private fun GlanceContent(context: Context, currentState: HomeWidgetGlanceState) {
        // Keys missing from the preferences fall back to the defaults below, so a widget placed
        // before any data is written shows the login prompt.
        val data = currentState.preferences
        val isLoggedIn = data.getBoolean("isLoggedIn", false)
        val enabled = data.getBoolean("enabled", false)
        // The price is stored as a String; the elvis covers a null return so the later parse
        // always gets text.
        val goldPrice = data.getString("goldPrice", "0.00") ?: "0.00"
        // Any non-numeric price becomes 0.0 and shows as "0.00"; a valid value is rounded to two
        // decimals, e.g. "1234.567" becomes "1234.57".
        val formattedGoldPrice = "%.2f".format(goldPrice.toDoubleOrNull() ?: 0.0)
        // Nullable String; the default is shown until the first update time is written.
        val updateTime = data.getString("updateTime", "等待更新")
        // 既支持存为布尔，也支持写成String的情况
        val isRefreshing = run {
            // getBoolean throws when the key was stored as a String; runCatching turns that into
            // null so the String path below is tried.
            val asBool = runCatching { data.getBoolean("goldPriceIsRefreshing", false) }.getOrNull()
            if (asBool != null) asBool else {
                // A String value counts as true only if it equals "true" ignoring case; anything
                // else, or a failed read, means not refreshing.
                val asString = runCatching { data.getString("goldPriceIsRefreshing", "false") }.getOrNull()
                asString?.toBoolean() ?: false
            }
        }
        // 最后手动刷新时间（毫秒）
        val lastManualRefreshAt = runCatching {
            // The timestamp must be a String of milliseconds; a Long-stored value, unparsable text
            // or a missing key all give 0. Below, the spinner stays while the flag is set and this
            // is 0 or under 20000 ms old; e.g. 25000 ms old hides it even if the flag is still
            // true.
            data.getString("goldPriceLastManualRefreshAt", "0")?.toLongOrNull() ?: 0L
        }.getOrDefault(0L)
        // 安全回退：如果时间戳非空且超过20s仍显示刷新中，则以非刷新展示
        val safeRefreshing = isRefreshing && (lastManualRefreshAt <= 0L || (System.currentTimeMillis() - lastManualRefreshAt) < 20000)
        // 解析偏好主题：兼容布尔与字符串类型的持久化值
        val preferDark: Boolean? = run {
            // The String form is tried first; reading a Boolean-stored key as String throws and
            // yields null, handing over to the Boolean read.
            val asStr = runCatching { data.getString("widgetPreferDark", null) }.getOrNull()
            // Only "true" or "false" in any case are accepted; other text such as "yes" gives
            // null.
            val strVal = asStr?.lowercase()?.toBooleanStrictOrNull()
            if (strVal != null) strVal else {
                // From a Boolean only true is kept; a stored false yields null, so the widget then
                // follows the system theme.
                val asBool = runCatching { data.getBoolean("widgetPreferDark", false) }.getOrNull()
                if (asBool == true) true else null
            }
        }
        // Checks the night bit of the configuration's uiMode for the system dark mode.
        val isSystemDark = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        // An explicit preference wins; with none, the system mode decides the secondary text
        // color.
        val isEffectiveDark = preferDark ?: isSystemDark
        // 背景：根据preferDark选择资源
        val containerBg = when (preferDark) {
            // Neutral background drawable used when the system theme decides; true and false force
            // the dark or light variant.
            null -> ImageProvider(R.drawable.box_background)
            true -> ImageProvider(R.drawable.box_background_dark)
            false -> ImageProvider(R.drawable.box_background_light)
        }
        val backgroundColor = if (preferDark != null) {
            ColorProvider(
                Color(
                    if (isEffectiveDark) android.graphics.Color.parseColor("#1A1C21")
                    else android.graphics.Color.parseColor("#F1F0F7")
                )
            )
        } else {
            GlanceTheme.colors.background
        }

        // 颜色
        val themeSecondaryTextColor = Color(android.graphics.Color.parseColor("#FFEFC11F"))
        // Grey tone for hint text, lighter on a dark background and darker on a light one.
        val textColor = if (isEffectiveDark) Color(android.graphics.Color.parseColor("#FFA4A4A4"))
        else Color(android.graphics.Color.parseColor("#FF86858A"))

        // Root box stacks the card from Header and each branch's content on top of one another.
        Box(
            modifier = GlanceModifier.fillMaxSize().padding(vertical = 0.dp),
            contentAlignment = Alignment.Center
        ) {
            // 登录状态
            if (!isLoggedIn) {
                // Tapping anywhere on the login prompt opens the app; the button inside has its
                // own intent that also carries a data Uri.
                Box(
                    modifier = GlanceModifier.fillMaxSize().clickable(
                        actionStartActivity(
                            Intent(context, MainActivity::class.java).apply {
                                // This action string is the one the home_widget plugin uses for
                                // widget launches, so MainActivity can tell this start came from
                                // the widget.
                                action = "es.antonborri.home_widget.action.LAUNCH"
                            }
                        )
                    )
                ) {
                    // Header fills the box first, and the Column after it is drawn over the card.
                    Header(containerBg, preferDark)
                    Column(
                        modifier = GlanceModifier.fillMaxSize().padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Spacer(modifier = GlanceModifier.height(10.dp))
                        // Filled black-label button with wider padding than the default.
                        CustomButton(
                            "登录",
                            Color.Black,
                            outlined = false,
                            horizontal = 30.dp,
                            vertical = 10.dp,
                            onClick = actionStartActivity(
                                Intent(context, MainActivity::class.java).apply {
                                    // Sets the intent's data to this Uri, so a tap on the button
                                    // reaches MainActivity with data, unlike a tap elsewhere on
                                    // the widget.
                                    this.data = Uri.parse("zalnorel")
                                    action = "es.antonborri.home_widget.action.LAUNCH"
                                }
                            )
                        )
                        Spacer(modifier = GlanceModifier.height(10.dp))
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
            } else {
                // 是否是vip
                if (!enabled) {
                    // Same layout as the login prompt: a whole-widget tap opens the app, and the
                    // button inside sends the intent with data.
                    Box(
                        modifier = GlanceModifier.fillMaxSize()
                            .clickable(
                                onClick = actionStartActivity(
                                    Intent(context, MainActivity::class.java).apply {
                                        action = "es.antonborri.home_widget.action.LAUNCH"
                                    }
                                )
                            )
                    ) {
                        Header(containerBg, preferDark)
                        Column(
                            modifier = GlanceModifier.fillMaxSize().padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Filled button with 20dp horizontal padding; the trailing comma after
                            // onClick is allowed Kotlin syntax.
                            CustomButton(
                                "开通会员",
                                Color.Black,
                                outlined = false,
                                horizontal = 20.dp,
                                vertical = 10.dp,
                                onClick = actionStartActivity(
                                    Intent(context, MainActivity::class.java).apply {
                                        this.data = Uri.parse("zalnorel")
                                        action = "es.antonborri.home_widget.action.LAUNCH"
                                    }
                                ),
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
                } else {
                    // 正常
                    Box(
                        modifier = GlanceModifier.fillMaxSize().clickable(
                            onClick = actionStartActivity(
                                Intent(context, MainActivity::class.java).apply {
                                    action = "es.antonborri.home_widget.action.LAUNCH"
                                }
                            )
                        )
                    ) {
                        // Card plus the large centred price, drawn under the bottom row declared
                        // after this box.
                        Header(containerBg, preferDark)
                        Column(
                            modifier = GlanceModifier.fillMaxSize().padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Shows the two-decimal price in the fixed gold-tone color, which does
                            // not change with the theme.
                            Text(
                                text = formattedGoldPrice,
                                style = TextStyle(
                                    color = ColorProvider(themeSecondaryTextColor),
                                    fontSize = 30.sp,
                                    textAlign = TextAlign.Center
                                )
                            )
                        }
                    }
                    
                    // Second full-size layer in the root box; Alignment.Bottom places the refresh
                    // control and update time along the lower edge, over the card.
                    Column(
                        modifier = GlanceModifier.fillMaxSize().padding(16.dp),
                        verticalAlignment = Alignment.Bottom,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(
                            modifier = GlanceModifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Uses the time-limited flag, so a stale refreshing flag cannot hide
                            // the refresh button for good.
                            if (safeRefreshing) {
                                // 加载指示器
                                Box(
                                    modifier = GlanceModifier.size(28.dp).padding(end = 8.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // Spinner has no click action, so a refresh cannot be started
                                    // again while one is shown.
                                    goldRefreshingIcon()
                                }
                            } else {
                                // 刷新按钮
                                Box(
                                    modifier = GlanceModifier
                                        .size(28.dp)
                                        .clickable(actionRunCallback<RefreshGoldPriceAction>())
                                        .padding(end = 8.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // clickable is placed before padding, so the whole 28dp box
                                    // runs RefreshGoldPriceAction, not just the icon.
                                    goldRefreshIcon()
                                }
                            }
                            // Weighted spacer pushes the update time to the right edge.
                            Spacer(modifier = GlanceModifier.defaultWeight())
                            // updateTime is nullable, so toString() is used to get the text to
                            // display.
                            Text(
                                text = updateTime.toString(),
                                modifier = GlanceModifier.clickable(
                                    actionStartActivity(
                                        Intent(context, MainActivity::class.java).apply {
                                            action = "es.antonborri.home_widget.action.LAUNCH"
                                        }
                                    )
                                ),
                                style = TextStyle(
                                    color = if (preferDark != null) {
                                        // Follows the same rule as the Header title: a forced
                                        // theme picks white or black, otherwise the theme's
                                        // onBackground color.
                                        ColorProvider(if (preferDark) Color.White else Color.Black)
                                    } else {
                                        GlanceTheme.colors.onBackground
                                    },
                                    fontSize = 13.sp,
                                    textAlign = TextAlign.Right
                                )
                            )
                        }
                    }
                }
            }
        }
    }
}
