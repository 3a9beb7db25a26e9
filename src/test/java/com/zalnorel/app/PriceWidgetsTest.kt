/*
 * Checks the three price widgets together. It covers their login and membership prompts, where the
 * logged-out hint sits at 400 x 400 px, and how a member's gold price and the two JSON price
 * entries are shown. shown places a fresh widget of each receiver in list order and collects its
 * texts, so data written before the call is what each first draw reads.
 */
package com.zalnorel.app

import android.content.Context
import com.zalnorel.app.glance.AgGoldPriceWidgetReceiver
import com.zalnorel.app.glance.GoldPriceWidgetReceiver
import com.zalnorel.app.glance.PtGoldPriceWidgetReceiver
import es.antonborri.home_widget.HomeWidgetPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PriceWidgetsTest {
    private val context: Context = Launcher.boot()
    /**
     * Each receiver is paired with the title its widget shows first.
     */
    private val widgets = listOf(
        "黄金价格" to GoldPriceWidgetReceiver::class.java,
        "铂金价格" to PtGoldPriceWidgetReceiver::class.java,
        "白银价格" to AgGoldPriceWidgetReceiver::class.java
    )

    private fun shown() = widgets.map { (_, receiver) -> Launcher.texts(context, Launcher.place(context, receiver)) }

    @Test
    fun loggedOutAndNonMemberSeeTheirPrompts() {
        // With nothing stored, every card shows its title, the login button and the hint.
        assertEquals(widgets.map { (title, _) -> listOf(title, "登录", "登录后可查看") }, shown())

        // isLoggedIn alone, without enabled, switches all three cards to the membership prompt.
        HomeWidgetPlugin.getData(context).edit().putBoolean("isLoggedIn", true).commit()
        assertEquals(widgets.map { (title, _) -> listOf(title, "开通会员", "成为会员后可用") }, shown())
    }

    @Test
    fun loggedOutPromptSitsInTheMiddleOfEachCard() {
        for ((_, receiver) in widgets) {
            // The test waits for the hint so it is measured in the finished layout.
            val hint = Launcher.drawn(context, Launcher.place(context, receiver), "登录后可查看", 400, 400)
                .first { it.text.toString() == "登录后可查看" }
            val top = Launcher.top(hint)
            // A top of 150 to 300 px on a 400 px card keeps the hint away from both edges.
            assertTrue("${receiver.simpleName}: hint at $top of 400", top in 150..300)
        }
    }

    @Test
    fun memberSeesEachPriceWithTwoDecimalsAndItsUpdateTime() {
        // Gold uses flat keys, while pt and ag each read one JSON string with its own price and
        // time.
        HomeWidgetPlugin.getData(context).edit()
            .putBoolean("isLoggedIn", true).putBoolean("enabled", true)
            .putString("goldPrice", "612.5").putString("updateTime", "12-16 10:00")
            .putString("ptPriceData", """{"goldPrice": "241", "updateTime": "12-16 10:05"}""")
            .putString("agPriceData", """{"goldPrice": "7.864", "updateTime": "12-16 10:10"}""")
            .commit()
        // Prices get exactly two decimals: 612.5 pads to 612.50, 241 to 241.00, and 7.864 rounds
        // to 7.86.
        assertEquals(
            listOf(
                listOf("黄金价格", "612.50", "12-16 10:00"),
                listOf("铂金价格", "241.00", "12-16 10:05"),
                listOf("白银价格", "7.86", "12-16 10:10")
            ),
            shown()
        )
    }
}
