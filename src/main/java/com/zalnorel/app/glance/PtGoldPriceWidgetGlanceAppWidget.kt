/*
 * Renders a home-screen widget that shows a platinum price, reading everything from the key/value
 * preferences that the home_widget plugin's Glance state exposes. provideGlance hands the current
 * state to GlanceContent, which derives the login flag, membership flag, price, update time,
 * refresh status and theme override from those preferences. It then picks one of three layouts: a
 * login prompt, a membership prompt, or the price view. Each layout reuses Header and, for
 * prompts, CustomButton. Taps either start MainActivity with the plugin's launch action or run the
 * refresh callback.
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
import androidx.glance.action.actionParametersOf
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
import org.json.JSONObject

class PtGoldPriceWidgetGlanceAppWidget : GlanceAppWidget() {

  /**
   * Supplies HomeWidgetGlanceState, which is what currentState() returns below, so every
   * preference read in GlanceContent comes from this definition.
   */
  override val stateDefinition = HomeWidgetGlanceStateDefinition()

  override suspend fun provideGlance(
          context: Context,
          id: GlanceId,
  ) {
    // GlanceContent runs inside GlanceTheme, so the GlanceTheme.colors lookups used when no theme
    // is forced resolve against the widget theme.
    provideContent { GlanceTheme { GlanceContent(context, currentState()) } }
  }

  /**
   * Pill-shaped tappable label whose look comes from one of two drawables: outlined when outlined
   * is true, filled otherwise. horizontal and vertical set the inner padding, so larger values
   * give a bigger hit area around the text.
   */
  @Composable
  fun CustomButton(
          text: String,
          color: Color,
          outlined: Boolean = true,
          horizontal: Dp = 15.dp,
          vertical: Dp = 5.dp,
          onClick: Action,
  ) {
    // Outer 8dp horizontal padding sits outside the clickable area, so it spaces the button from
    // its neighbours without being tappable.
    Box(modifier = GlanceModifier.padding(horizontal = 8.dp)) {
      // Padding, background and click handler are chained on this inner box, so the drawable and
      // the tap target both cover the text plus its padding.
      Box(
              modifier =
                      GlanceModifier.padding(horizontal = horizontal, vertical = vertical)
                              .background(
                                      if (outlined) ImageProvider(R.drawable.outlined_button_bg)
                                      else ImageProvider(R.drawable.filled_button_bg)
                              )
                              .clickable(onClick),
              contentAlignment = Alignment.Center
      ) {
        Text(
                text = text,
                style = TextStyle(color = ColorProvider(color = color), fontSize = 13.sp),
        )
      }
    }
  }

  /**
   * Top bar with a fixed-width title on the left and the app icon pushed to the right by a
   * weighted spacer. It fills the whole area it is given and paints containerBg with 12dp corners,
   * so it also acts as the card background behind the layers drawn after it.
   */
  @Composable
  fun Header(containerBg: ImageProvider, preferDarkTheme: Boolean?) {

    Row(
            modifier =
                    GlanceModifier.background(containerBg)
                            .cornerRadius(12.dp)
                            .fillMaxSize()
                            .padding(16.dp),
            verticalAlignment = Alignment.Top,
    ) {
      // 左边文字
      Row(verticalAlignment = Alignment.CenterVertically) {
        // Title colour follows the same rule as the update-time text. A forced theme gives plain
        // white or black, and null falls back to the theme's onBackground. The 70dp width with
        // maxLines = 1 keeps the title from pushing the spacer.
        Text(
                text = "铂金价格",
                modifier = GlanceModifier.width(70.dp),
                style =
                        TextStyle(
                                color =
                                        if (preferDarkTheme != null) {
                                          ColorProvider(
                                                  if (preferDarkTheme) Color.White else Color.Black
                                          )
                                        } else {
                                          GlanceTheme.colors.onBackground
                                        },
                                fontSize = 14.sp
                        ),
                maxLines = 1
        )
      }

      // 中间弹性空间
      Spacer(GlanceModifier.defaultWeight())

      // The icon is placed after the weighted spacer, so it stays at the right edge of the row.
      Image(
              provider = ImageProvider(R.drawable.app_icon),
              contentDescription = "金攒攒",
              modifier = GlanceModifier.fillMaxSize().size(24.dp)
      )
    }
  }

  /**
   * Reads all widget data from prefs on each composition and chooses the layout. Nothing is cached
   * between runs, so a change written to the preferences only shows after the widget recomposes.
   */
  @Composable
  internal fun GlanceContent(context: Context, state: HomeWidgetGlanceState) {

    val prefs = state.preferences

    // 获取登录状态和会员状态
    val isLoggedIn = prefs.getBoolean("isLoggedIn", false)
    // Membership flag. It is only consulted once isLoggedIn is true, and a missing key counts as
    // not a member.
    val enabled = prefs.getBoolean("enabled", false)

    // 获取挂件数据
    val ptPriceData =
            prefs.getString(
                    "ptPriceData",
                    """{
          "updateTime": "等待更新",
          "goldPrice": "0.00"
        }"""
            )!!

    // When ptPriceData is absent, the inline default JSON is parsed instead, giving the waiting
    // text and "0.00". A stored string that is not valid JSON makes this constructor throw.
    val json = JSONObject(ptPriceData)
    val goldPriceStr = json.optString("goldPrice")
    // Any non-numeric or missing goldPrice becomes 0.0, and the value is always shown with two
    // decimals. For example "1234.5" becomes "1234.50", and "" or "abc" becomes "0.00".
    val goldPriceFormatted = (goldPriceStr.toDoubleOrNull() ?: 0.0).let { String.format("%.2f", it) }
    val updateTime = json.optString("updateTime")

    // 读取刷新状态与上次手动刷新时间（兼容 Boolean 与 String 存储）
    val isRefreshing: Boolean = run {
      // The last manual refresh time is read as a string of epoch milliseconds. If the key holds
      // another type, getString throws, runCatching turns that into null, and the timestamp falls
      // back to 0.
      val timestamp =
              runCatching { prefs.getString("ptGoldPriceLastManualRefreshAt", "0") }
                      .getOrNull()
                      ?.toLongOrNull()
                      ?: 0L
      // The flag is tried as a Boolean first. If that read throws because the value was stored as
      // a String, it is read as a string and parsed, so "true" counts as true and anything else as
      // false.
      val refreshing = runCatching { prefs.getBoolean("ptGoldPriceIsRefreshing", false) }.getOrNull()
              ?: runCatching { prefs.getString("ptGoldPriceIsRefreshing", "false") }.getOrNull()?.toBoolean()
              ?: false
      // The spinner is allowed for at most 20 seconds after the recorded manual refresh. With a
      // timestamp 5 s old the flag is honoured, but at 25 s old it is ignored.
      val timeout = System.currentTimeMillis() - timestamp >= 20_000L
      // A timestamp of 0 or less skips the timeout entirely, so a true flag with no recorded time
      // keeps the spinner showing.
      refreshing && (timestamp <= 0L || !timeout)
    }

    // 读取是否强制黑白样式（兼容 String 与 Boolean 存储）
    val preferDarkTheme: Boolean? =
            run {
                    // Lowercasing lets "TRUE" or "False" stored as strings force a theme. A
                    // non-string value makes getString throw, which is caught and falls through to
                    // the Boolean read.
                    val asString = runCatching { prefs.getString("widgetPreferDark", null) }.getOrNull()?.lowercase()
                    when (asString) {
                            "true" -> true
                            "false" -> false
                            else -> {
                                    // Only a stored Boolean true forces dark. A stored Boolean
                                    // false, a missing key or an unrecognised string all yield
                                    // null, meaning follow the system.
                                    val asBool = runCatching { prefs.getBoolean("widgetPreferDark", false) }.getOrNull() == true
                                    if (asBool) true else null
                            }
                    }
            }

    // 计算是否深色模式（用于文字颜色等）
    val isDark =
            preferDarkTheme
                    ?: ((context.resources.configuration.uiMode and
                            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)

    // 背景选择：未强制样式时使用默认背景，否则按深/浅色选择
    val containerBg: ImageProvider =
            when (preferDarkTheme) {
                // A null override keeps the neutral default drawable. Only an explicit override
                // swaps in the dark or light variant, so the card background does not follow
                // system night mode.
                null -> ImageProvider(R.drawable.box_background)
                true -> ImageProvider(R.drawable.box_background_dark)
                false -> ImageProvider(R.drawable.box_background_light)
            }

    // 背景色：强制样式时按深/浅色取固定颜色，否则取主题背景色
    val backgroundColor =
            if (preferDarkTheme != null) {
                if (isDark) {
                  ColorProvider(Color(android.graphics.Color.parseColor("#1A1C21")))
                } else {
                  ColorProvider(Color(android.graphics.Color.parseColor("#F1F0F7")))
                }
            } else {
                GlanceTheme.colors.background
            }

    // The price colour is the same gold in light and dark modes, and only the secondary text
    // colour switches with isDark.
    val themedPrimaryColor = Color(android.graphics.Color.parseColor("#FFEFC11F"))
    val themedTextColor =
            if (isDark) Color(android.graphics.Color.parseColor("#FFA4A4A4"))
            else Color(android.graphics.Color.parseColor("#FF86858A"))

    // 统一容器，所有状态都支持点击打开APP
    Box(
            modifier = GlanceModifier.fillMaxSize().padding(vertical = 0.dp),
            contentAlignment = Alignment.Center,
    ) {
      // The checks run in order, so a logged-out user sees the login prompt whatever the
      // membership flag says. The price layout is reached only when both flags are true.
      when {
        // The whole card opens the app with no data URI, while the login button inside sends a
        // URI, as the comment below describes.
        !isLoggedIn -> {
          // 未登录页面 - 整个区域可点击
          Box(
                  modifier = GlanceModifier.fillMaxSize().clickable(
                          actionStartActivity(
                                  Intent(context, MainActivity::class.java).apply {
                                    data = null
                                    action = "es.antonborri.home_widget.action.LAUNCH"
                                  }
                          )
                  ),
          ) {
            // 顶部icon和文字
            Header(containerBg, preferDarkTheme)

            Column(
                    modifier = GlanceModifier.fillMaxSize().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalAlignment = Alignment.CenterHorizontally,
            ) {
              Spacer(modifier = GlanceModifier.height(10.dp))
              // The button's intent carries the uri "zalnorel", while the surrounding area sends
              // data = null. The two taps differ only in that field.
              CustomButton(
                      "登录",
                      Color.Black,
                      false,
                      30.dp,
                      10.dp,
                      actionStartActivity(
                              Intent(context, MainActivity::class.java).apply {
                                data = Uri.parse("zalnorel")
                                action = "es.antonborri.home_widget.action.LAUNCH"
                              }
                      )
              )

              Spacer(modifier = GlanceModifier.height(10.dp))

              Text(
                      text = "登录后可查看",
                      style =
                              TextStyle(
                                      color = ColorProvider(color = themedTextColor),
                                      fontSize = 12.sp,
                                      textAlign = TextAlign.Center
                              ),
              )
            }
          }
        }
        // Reached only for logged-in users without membership. The layout matches the login prompt
        // except for the label, padding and the absence of a leading spacer.
        !enabled -> {
          // 非会员页面 - 整个区域可点击
          Box(
                  modifier = GlanceModifier.fillMaxSize().clickable(
                          actionStartActivity(
                                  Intent(context, MainActivity::class.java).apply {
                                    data = null
                                    action = "es.antonborri.home_widget.action.LAUNCH"
                                  }
                          )
                  ),
          ) {
            // 顶部icon和文字
            Header(containerBg, preferDarkTheme)

            Column(
                    modifier = GlanceModifier.fillMaxSize().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalAlignment = Alignment.CenterHorizontally,
            ) {

              // Like the login button, this intent carries the "zalnorel" URI, so the app receives
              // the same data from both prompt buttons.
              CustomButton(
                      "开通会员",
                      Color.Black,
                      false,
                      20.dp,
                      10.dp,
                      actionStartActivity(
                              Intent(context, MainActivity::class.java).apply {
                                data = Uri.parse("zalnorel")
                                action = "es.antonborri.home_widget.action.LAUNCH"
                              }
                      )
              )

              Spacer(modifier = GlanceModifier.height(10.dp))

              Text(
                      text = "成为会员后可用",
                      style =
                              TextStyle(
                                      color = ColorProvider(color = themedTextColor),
                                      fontSize = 14.sp,
                                      textAlign = TextAlign.Center
                              ),
              )
            }
          }
        }
        else -> {
          // 正常显示页面 - 整个区域可点击
          Box(
                  modifier = GlanceModifier.fillMaxSize().clickable(
                          actionStartActivity(
                                  Intent(context, MainActivity::class.java).apply {
                                    data = null
                                    action = "es.antonborri.home_widget.action.LAUNCH"
                                  }
                          )
                  ),
          ) {
            Header(containerBg, preferDarkTheme)
            Column(
                    modifier = GlanceModifier.fillMaxSize().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalAlignment = Alignment.CenterHorizontally,
            ) {
              // The price is centred in the full card, while the refresh control and update time
              // are drawn by the following column, which sits in the outer Box and overlays the
              // card's bottom edge.
              Text(
                      text = goldPriceFormatted,
                      style =
                              TextStyle(
                                      color = ColorProvider(color = themedPrimaryColor),
                                      fontSize = 30.sp,
                                      textAlign = TextAlign.Center
                              ),
              )
            }
          }
          // 内容展示
          Column(
                  modifier = GlanceModifier.fillMaxSize().padding(16.dp),
                  verticalAlignment = Alignment.Bottom,
                  horizontalAlignment = Alignment.Start,
          ) {
            // The row spans the full width, so the weighted spacer pushes the update time to the
            // right edge and leaves the refresh control on the left.
            Row(
                    modifier = GlanceModifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.Start,
                    verticalAlignment = Alignment.CenterVertically
            ) {
              // While a refresh is considered in progress, the icon slot has no click handler,
              // which blocks repeated taps until the flag clears or the 20-second window passes.
              if (isRefreshing) {
                Box(modifier = GlanceModifier.size(28.dp).padding(end = 8.dp), contentAlignment = Alignment.Center) { ptGoldRefreshingIcon() }
              } else {
                // The tap runs the RefreshPtGoldPriceAction callback with no parameters, and this
                // handler is attached only in the idle state.
                Box(modifier = GlanceModifier.size(28.dp).clickable(actionRunCallback<RefreshPtGoldPriceAction>(actionParametersOf())).padding(end = 8.dp), contentAlignment = Alignment.Center) { ptGoldRefreshIcon() }
              }

              Spacer(GlanceModifier.defaultWeight())

              // The update time is shown as stored, with no parsing, and tapping it opens the app
              // with no data URI, the same as tapping the card.
              Text(
                      text = updateTime,
                      modifier = GlanceModifier.clickable(
                              actionStartActivity(
                                      Intent(context, MainActivity::class.java).apply {
                                        data = null
                                        action = "es.antonborri.home_widget.action.LAUNCH"
                                      }
                              )
                      ),
                      style = TextStyle(color =
                              if (preferDarkTheme != null) {
                                ColorProvider(if (preferDarkTheme) Color.White else Color.Black)
                              } else {
                                GlanceTheme.colors.onBackground
                              }, fontSize = 13.sp, textAlign = TextAlign.Right),
              )
            }
          }
        }
      }
    }
  }
}
