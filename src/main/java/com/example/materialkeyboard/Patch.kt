/*
 * Groups one named set of colour, key and font settings as an immutable value with generated
 * equality and copy.
 */
package com.example.materialkeyboard

/**
 * Only blur and extras have defaults, so every other field must be supplied.
 */
data class Patch(
    val id:String, val name:String, val category:Int, val desc:String, val dark:Boolean,
    val surface:Long,val normal:Long,val special:Long,val accent:Long,
    val onNormal:Long,val onSpecial:Long,val onAccent:Long,
    val keyStyle:Int,val keyShape:Int,val pressGlow:Boolean,val keyAlpha:Int,
    val radius:Int,val gap:Int,val fontStyle:Int,
    val blur:Int=85, val extras:Map<String,Int> = emptyMap()
)
