package com.quanevel.localization

import java.io.InputStream
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

object LanguageChanger {
    /**
     * Set by load; calling get first throws.
     */
    lateinit var messages: JSONObject

    // Потік для відстеження стану
    private val _toneState = MutableStateFlow("normal") // "rude" якщо фіча увімкнена

    // Завантаження переводів з потоку
    fun load(inputStream: InputStream) {
        messages = JSONObject(inputStream.bufferedReader().use { it.readText() })
    }

    // Встановлення стану перемикача
    fun setTone(isRude: Boolean) {
        _toneState.value = if (isRude) "rude" else "normal"
    }

    // Основна функція отримання тексту
    fun get(action: String, args: Map<String, Any>? = null): String {
        // Дістаємо поточний стан (rude або normal)
        val currentTone = _toneState.value

        val actionObj = messages.optJSONObject(action)
        // Action name is used only when it has no object entry.
        var text = actionObj?.optString(currentTone) ?: action

        // Replaces every {key} with the value as it is, $ and \ included: "Hi {name}" with
        // name=Ann gives "Hi Ann".
        args?.forEach { (k, v) -> text = Regex("\\{$k\\}").replace(text, Regex.escapeReplacement(v.toString())) }
        return text
    }
}
