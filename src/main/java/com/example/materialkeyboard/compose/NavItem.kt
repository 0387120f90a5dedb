/*
 * Immutable holder of an icon value, title, subtitle and target string.
 */
package com.example.materialkeyboard.compose

class NavItem(
    val icon: Int,
    val title: String,
    val sub: String,
    val target: String
)
