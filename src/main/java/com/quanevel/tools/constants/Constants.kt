/*
 * Lists Russian card rank names in ascending order, index 0 for two and 12 for ace.
 */
package com.quanevel.tools.constants

object Constants {
    val RANK_MAP = listOf("Два", "Три", "Четыре", "Пять", "Шесть", "Семь", "Восемь", "Девять", "Десять", "Валет", "Дама", "Король", "Туз")
}
