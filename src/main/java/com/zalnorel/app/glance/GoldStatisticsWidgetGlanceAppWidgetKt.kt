package com.zalnorel.app.glance

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

// 辅助函数，用于获取与背景色对比度高的文字颜色
fun getContrastingTextColor(backgroundColor: Color): Color {
    val bg = backgroundColor.toArgb()
    // Weighted 0–255 brightness, e.g. pure red gives 255*299/1000 = 76, so white text.
    val luminance = (android.graphics.Color.red(bg) * 299 + android.graphics.Color.green(bg) * 587 + android.graphics.Color.blue(bg) * 114) / 1000
    return if (luminance > 128) Color.Black else Color.White
}

// 背景色选择函数
fun getBackgroundColor(color: String?, type: Int?, currentGoldBookType: String?): Color {
    // Null or empty falls back to "#3A7CA5", and a missing "#" is added. parseColor throws on bad
    // input even when ret goes unused.
    val cl = color?.takeIf { it.isNotEmpty() } ?: "#3A7CA5"
    val ret = Color(android.graphics.Color.parseColor(if (cl.startsWith("#")) cl else "#$cl"))
    // A non-empty colour wins unless type is -1. Otherwise a preset is chosen by type.
    if((type == null || type != -1) && color != null && color != ""){
        return ret
    } else {
        var finalType : String? = currentGoldBookType
        if(type != null){
            // -1 keeps currentGoldBookType; any other type replaces it.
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
    // Reached only when type and currentGoldBookType give no book type.
    return Color(0xFFA9A9A9)
}
