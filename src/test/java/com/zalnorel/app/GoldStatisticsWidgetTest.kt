/*
 * Checks the statistics widget's drawn texts for the logged-out, non-member and member states. It
 * also checks how the masking, stat layout and dark preference follow stored keys, and calls two
 * colour helpers directly. Each test writes the plugin's preferences before placing a fresh
 * widget, so the first draw reads the new data. member supplies the keys every member case shares
 * and lets a test add or override others.
 */
package com.zalnorel.app

import android.content.Context
import android.widget.TextView
import androidx.compose.ui.graphics.Color
import com.zalnorel.app.glance.GoldStatisticsWidgetReceiver
import com.zalnorel.app.glance.getBackgroundColor
import com.zalnorel.app.glance.getContrastingTextColor
import es.antonborri.home_widget.HomeWidgetPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoldStatisticsWidgetTest {
    /**
     * JUnit creates one instance per test, so each test boots its own WorkManager.
     */
    private val context: Context = Launcher.boot()

    /**
     * Booleans are stored as booleans and everything else is cast to String, so numbers must be
     * passed as text.
     */
    private fun member(vararg data: Pair<String, Any>): Int {
        val editor = HomeWidgetPlugin.getData(context).edit()
            .putBoolean("isLoggedIn", true).putBoolean("enabled", true)
            .putString("currentGoldBook", """{"name": "攒金本", "type": 5}""")
            .putString("totalWeight", "88.80")
        // These are applied after the defaults, so a pair with a default's key replaces that key
        // before commit.
        for ((key, value) in data) {
            if (value is Boolean) editor.putBoolean(key, value) else editor.putString(key, value as String)
        }
        editor.commit()
        // The widget is placed after commit so its first draw already sees the member data.
        return Launcher.place(context, GoldStatisticsWidgetReceiver::class.java)
    }

    /** The drawn widget, laid out at 400 x 200 px. */
    private fun drawn(id: Int, expected: String): List<TextView> = Launcher.drawn(context, id, expected, 400, 200)

    @Test
    fun loggedOutAndNonMemberSeeTheirPrompts() {
        // Nothing is stored yet, and the widget shows its login button and hint.
        val loggedOut = Launcher.texts(context, Launcher.place(context, GoldStatisticsWidgetReceiver::class.java))
        assertEquals(listOf("攒金统计", "登录", "登录看看你攒的黄金值多少？"), loggedOut)

        // Only isLoggedIn is set, not enabled, and the expected texts switch to the membership
        // prompt.
        HomeWidgetPlugin.getData(context).edit().putBoolean("isLoggedIn", true).commit()
        val notMember = Launcher.texts(context, Launcher.place(context, GoldStatisticsWidgetReceiver::class.java))
        assertEquals(listOf("攒金统计", "去开通会员", "成为会员后可用"), notMember)
    }

    @Test
    fun memberSeesBookWeightAndTheDefaultStats() {
        // totalCount is stored, but its stat is not in the expected texts: with no goldConfig the
        // widget shows only purchase price, value and profit after the weight.
        val texts = Launcher.texts(context, member(
            "currentGoldBookType" to "5", "totalPurchasePrice" to "50000.00",
            "estimatedValue" to "54000.00", "estimatedProfit" to "4000.00", "totalCount" to "7"
        ))
        assertEquals(listOf("黄金ETF", "攒金本", "总重量(克)", "88.80", "购入总价", "50000.00",
            "预估价值", "54000.00", "预估收益", "4000.00"), texts)
    }

    @Test
    fun closedEyeMasksEveryValue() {
        val texts = Launcher.texts(context, member("eyeIsOpen" to false, "totalPurchasePrice" to "50000.00"))
        // Only texts with a digit or the mask are kept, so labels drop out. Four masks and no
        // digits mean the weight and the three default values are all hidden.
        assertEquals(listOf("****", "****", "****", "****"), texts.filter { it.any(Char::isDigit) || it == "****" })
        assertFalse(texts.contains("50000.00"))
    }

    @Test
    fun fiveStatsTakeTwoRowsAndFourStayOnOne() {
        // Five stats are set to 1 and yield to 0, and the keys are written unquoted.
        val five = """{total: 1, averageGramPrice: 1, totalPurchasePrice: 1, estimatedTotalPrice: 1, estimatedProfit: 1, yield: 0}"""
        // The test waits for 总件数, a label absent from the default stats, so the draw that is
        // measured uses this goldConfig.
        val rows = drawn(member("goldConfig" to five, "totalCount" to "7"), "总件数")
            .filter { it.text.toString() in listOf("总件数", "平均克价", "购入总价", "预估价值", "预估收益") }
            .map(Launcher::top)
        assertEquals(5, rows.size)
        // Equal tops mean one row. The first three share a row and the last two share another.
        assertEquals(1, rows.take(3).distinct().size)
        assertEquals(1, rows.drop(3).distinct().size)
        // The second row lies below the first.
        assertTrue(rows[3] > rows[0])

        // Four stats fit on one row, so all four tops are equal.
        val four = """{total: 1, averageGramPrice: 1, totalPurchasePrice: 1, estimatedTotalPrice: 1}"""
        val row = drawn(member("goldConfig" to four), "总件数")
            .filter { it.text.toString() in listOf("总件数", "平均克价", "购入总价", "预估价值") }
            .map(Launcher::top)
        assertEquals(4, row.size)
        assertEquals(1, row.distinct().size)
    }

    @Test
    fun preferDarkIsReadAsAStringOrABoolean() {
        // The book name's text colour after drawing shows which theme the widget took for the
        // stored value.
        fun nameColor(value: Any) = drawn(member("widgetPreferDark" to value), "攒金本")
            .first { it.text.toString() == "攒金本" }.currentTextColor
        assertEquals(android.graphics.Color.WHITE, nameColor("true"))
        assertEquals(android.graphics.Color.WHITE, nameColor(true))
        // The string is read without regard to case: "FALSE" forces black text, unlike a stored
        // boolean false.
        assertEquals(android.graphics.Color.BLACK, nameColor("FALSE"))
        // A stored false is no preference: the theme's colour, neither forced one.
        val themed = nameColor(false)
        assertNotEquals(android.graphics.Color.WHITE, themed)
        assertNotEquals(android.graphics.Color.BLACK, themed)
    }

    @Test
    fun bookColourComesFromItsThemeOrItsType() {
        // The arguments are a hex theme colour with or without '#', a theme type, and the stored
        // book type. A valid theme colour wins for type 0 and for null.
        assertEquals(Color(0xFF112233), getBackgroundColor("112233", 0, "0"))
        assertEquals(Color(0xFF112233), getBackgroundColor("#112233", null, null))
        // Type -1 ignores the theme and keeps the book type that the app stored.
        assertEquals(Color(0xFFD4AF37), getBackgroundColor("#112233", -1, "3"))
        // An empty theme colour falls through to a colour by type. Here type 1 decides, not the
        // stored book type 3, whose colour differs.
        assertEquals(Color(0xFFB0C4DE), getBackgroundColor("", 1, "3"))
        // With no theme colour or type, the stored book type picks the colour.
        assertEquals(Color(0xFF8E9AA6), getBackgroundColor(null, null, "6"))
        // Type 4 with book type 0 and the all-null case end on the same colour.
        assertEquals(Color(0xFFA9A9A9), getBackgroundColor(null, 4, "0"))
        assertEquals(Color(0xFFA9A9A9), getBackgroundColor(null, null, null))
    }

    @Test
    fun labelsContrastWithTheirBackground() {
        // Light backgrounds get black text and darker ones white, and pure red counts as dark.
        assertEquals(Color.Black, getContrastingTextColor(Color(0xFFD4AF37)))
        assertEquals(Color.Black, getContrastingTextColor(Color.White))
        assertEquals(Color.White, getContrastingTextColor(Color(0xFF3A7CA5)))
        assertEquals(Color.White, getContrastingTextColor(Color.Red))
    }
}
