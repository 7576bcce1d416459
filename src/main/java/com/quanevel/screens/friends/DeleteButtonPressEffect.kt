package com.quanevel.screens.friends

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

class DeleteButtonPressEffect(
    private val onClick: () -> Unit,
    private val buttonPressed: MutableState<Boolean>
) {
    suspend fun execute() {
        // The action fires immediately. Only the pressed visual waits out the 150 ms.
        onClick()
        delay(150)
        // Release the pressed state once the press animation has had time to show
        buttonPressed.value = false
    }
}
