/*
 * Reports logged in only when both id and token are non-null.
 */
package com.quanevel.tools

fun isLoggedIn(id: Int?, token: String?) = id != null && token != null
