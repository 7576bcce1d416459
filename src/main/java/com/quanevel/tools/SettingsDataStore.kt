/*
 * Keeps the player's login, room, theme and game-history settings in a preferences DataStore.
 * Reads go through Flows mapped from context.dataStore.data, which emit again whenever the stored
 * preferences change. Writes are suspend functions that each run a single edit transaction. The
 * companion keys tie the reads and the writes together. The transaction history is one JSON string
 * under a single key: it is parsed on every read and rewritten whole on every addition.
 */
package com.quanevel.tools

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

class SettingsDataStore(private val context: Context) {

    val cardType: Flow<Int> = context.dataStore.data.map { prefs -> prefs[CARD_TYPE] ?: 0 }
    val playerId: Flow<Int?> = context.dataStore.data.map { prefs -> prefs[PLAYER_ID_KEY] }
    val playerToken: Flow<String?> = context.dataStore.data.map { prefs -> prefs[PLAYER_TOKEN_KEY] }
    /**
     * Both inputs come from the same preferences data, so a login counts only when both an id and
     * a non-empty token are stored; an empty token string counts as logged out.
     */
    val isLoggedIn: Flow<Boolean> = combine(playerId, playerToken) { id, token ->
        id != null && !token.isNullOrEmpty()
    }
    val roomUuid: Flow<String?> = context.dataStore.data.map { prefs -> prefs[ROOM_UUID_KEY] }
    val playerUuid: Flow<String?> = context.dataStore.data.map { prefs -> prefs[PLAYER_UUID_KEY] }
    val nickname: Flow<String?> = context.dataStore.data.map { prefs -> prefs[KEY_NICKNAME] }
    val darkTheme: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[KEY_DARK_THEME] ?: false }
    val rudeMode: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[KEY_RUDE_MODE] ?: false }
    val lastDisconnectTimestamp: Flow<Long> = LastDisconnectMapFlow(context.dataStore.data)
    val registerTimestamp: Flow<Long?> = context.dataStore.data.map { prefs -> prefs[REGISTER_TIMESTAMP] }
    /**
     * A missing balance maps to 0 here.
     */
    val balance: Flow<Int> = context.dataStore.data.map { prefs -> prefs[KEY_BALANCE] ?: 0 }
    val transactionHistory: Flow<List<GameTransaction>> = context.dataStore.data.map { prefs ->
        prefs[KEY_HISTORY]?.let { parseHistory(it) } ?: emptyList()
    }
    val customTheme: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[CUSTOM_THEME_KEY] ?: false }
    /** The stored balance; a player who has none yet has 100. */
    @JvmName("balanceOrStart")
    fun getBalance(): Flow<Int> = BalanceMapFlow(context.dataStore.data)

    /** The stored game transactions, newest first. */
    @JvmName("storedTransactionHistory")
    fun getTransactionHistory(): Flow<List<GameTransaction>> = TransactionHistoryMapFlow(context.dataStore.data, this)

    /**
     * first() suspends until the first stored snapshot is read and then stops collecting, giving a
     * one-off value where a stream is not wanted.
     */
    suspend fun getInitialDarkTheme(): Boolean =
        context.dataStore.data.map { prefs -> prefs[KEY_DARK_THEME] ?: false }.first()

    suspend fun setCustomTheme(isCustom: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[CUSTOM_THEME_KEY] = isCustom
        }
    }

    suspend fun saveCardType(type: Int) {
        context.dataStore.edit { prefs ->
            prefs[CARD_TYPE] = type
        }
    }

    suspend fun updateBalance(newBalance: Int) {
        context.dataStore.edit { prefs ->
            prefs[KEY_BALANCE] = newBalance
        }
    }

    suspend fun addTransaction(transaction: GameTransaction) {
        // Read and written in one edit, so two entries added at once both stay.
        context.dataStore.edit { prefs ->
            // Newest entry first, at most 50 entries are kept
            val currentHistory = (prefs[KEY_HISTORY]?.let { parseHistory(it) } ?: emptyList()).toMutableList()
            currentHistory.add(0, transaction)
            // With 50 entries already stored, the new one makes 51 and take(50) drops the oldest,
            // last-positioned entry.
            val limitedHistory = currentHistory.take(50)
            val jsonString = serializeHistory(limitedHistory)
            prefs[KEY_HISTORY] = jsonString
        }
    }

    /**
     * The short keys t, a, w and r must match the ones serializeHistory writes. If any entry is
     * malformed or a key is absent, the catch returns an empty list for the whole history, not the
     * entries read so far.
     */
    fun parseHistory(json: String): List<GameTransaction> {
        return try {
            val jsonArray = JSONArray(json)
            val list = mutableListOf<GameTransaction>()
            for (i in 0 until jsonArray.length()) {
                val jsonObj = jsonArray.getJSONObject(i)
                list.add(
                    GameTransaction(
                        time = jsonObj.getLong("t"),
                        amount = jsonObj.getInt("a"),
                        isWin = jsonObj.getBoolean("w"),
                        roomUuid = jsonObj.getString("r")
                    )
                )
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Produces a JSON array of objects with keys t (time), a (amount), w (isWin) and r (roomUuid),
     * in list order, so the newest-first order from addTransaction survives a round trip.
     */
    fun serializeHistory(list: List<GameTransaction>): String {
        val jsonArray = JSONArray()
        list.forEach { tx ->
            val jsonObj = JSONObject()
            jsonObj.put("t", tx.time)
            jsonObj.put("a", tx.amount)
            jsonObj.put("w", tx.isWin)
            jsonObj.put("r", tx.roomUuid)
            jsonArray.put(jsonObj)
        }
        return jsonArray.toString()
    }

    /**
     * All four values are written in one transaction, so isLoggedIn never sees a new id without
     * its token.
     */
    suspend fun saveAuthData(id: Int, token: String, name: String, timestamp: Long) {
        context.dataStore.edit { prefs ->
            prefs[PLAYER_ID_KEY] = id
            prefs[PLAYER_TOKEN_KEY] = token
            prefs[KEY_NICKNAME] = name
            prefs[REGISTER_TIMESTAMP] = timestamp
        }
    }

    /**
     * Removes the login fields and the transaction history together. The balance, room, theme and
     * card settings are left in place.
     */
    suspend fun clearAuthData() {
        context.dataStore.edit { prefs ->
            prefs.remove(PLAYER_ID_KEY)
            prefs.remove(PLAYER_TOKEN_KEY)
            prefs.remove(KEY_NICKNAME)
            prefs.remove(REGISTER_TIMESTAMP)
            prefs.remove(KEY_HISTORY)
        }
    }

    /**
     * The write goes to LAST_DISCONNECT_TIMESTAMP. It is read back only through
     * LastDisconnectMapFlow.
     */
    suspend fun saveDisconnectTimestamp(timestamp: Long) {
        context.dataStore.edit { prefs ->
            prefs[LAST_DISCONNECT_TIMESTAMP] = timestamp
        }
    }
    suspend fun setNickname(name: String) {
        context.dataStore.edit { prefs ->
            prefs[KEY_NICKNAME] = name
        }
    }

    suspend fun setRudeMode(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[KEY_RUDE_MODE] = enabled
        }
    }

    suspend fun setDarkTheme(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[KEY_DARK_THEME] = enabled
        }
    }

    suspend fun setRoomUuid(uuid: String) {
        context.dataStore.edit { prefs ->
            prefs[ROOM_UUID_KEY] = uuid
        }
    }

    suspend fun setPlayerUuid(uuid: String) {
        context.dataStore.edit { prefs ->
            prefs[PLAYER_UUID_KEY] = uuid
        }
    }

    /**
     * Clears both room identifiers in one edit so they are never left half-set.
     */
    suspend fun clearRoomInfo() {
        context.dataStore.edit { prefs ->
            prefs.remove(ROOM_UUID_KEY)
            prefs.remove(PLAYER_UUID_KEY)
        }
    }
    /**
     * The string names are the keys in the stored file. Renaming one leaves the old value unread
     * and makes the matching Flow fall back to its default or null.
     */
    companion object {
        val KEY_NICKNAME = stringPreferencesKey("nickname")
        val CUSTOM_THEME_KEY = booleanPreferencesKey("custom_theme")
        val KEY_DARK_THEME = booleanPreferencesKey("dark_theme")
        val ROOM_UUID_KEY = stringPreferencesKey("room_uuid")
        val PLAYER_UUID_KEY = stringPreferencesKey("player_uuid")
        val KEY_RUDE_MODE = booleanPreferencesKey("rude_mode")
        val LAST_DISCONNECT_TIMESTAMP = longPreferencesKey("last_disconnect_timestamp")
        val REGISTER_TIMESTAMP = longPreferencesKey("register_timestamp")
        val PLAYER_ID_KEY = intPreferencesKey("player_id")
        val PLAYER_TOKEN_KEY = stringPreferencesKey("player_token")
        /**
         * The stored name is "player_balance", not the constant's name.
         */
        val KEY_BALANCE = intPreferencesKey("player_balance")
        /**
         * Holds the whole history as a single JSON string, capped at 50 entries by addTransaction.
         */
        val KEY_HISTORY = stringPreferencesKey("transaction_history")
        val CARD_TYPE = intPreferencesKey("card_type")
    }
}
