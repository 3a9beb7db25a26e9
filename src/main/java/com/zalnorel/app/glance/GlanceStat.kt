/*
 * One summary entry: label, shown value, optional override text color.
 */
package com.zalnorel.app.glance

import androidx.glance.unit.ColorProvider

data class GlanceStat(val title: String, val value: String, val color: ColorProvider?)
