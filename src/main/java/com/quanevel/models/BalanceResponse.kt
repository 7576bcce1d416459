/*
 * Serializable payload that carries a single integer balance.
 */
package com.quanevel.models

import kotlinx.serialization.Serializable

@Serializable
data class BalanceResponse(val balance: Int)
