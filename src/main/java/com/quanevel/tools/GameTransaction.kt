/*
 * Holds one immutable record of a game transaction's amount, outcome and room.
 */
package com.quanevel.tools

data class GameTransaction(val time: Long,val amount:Int,val isWin:Boolean,val roomUuid:String)
