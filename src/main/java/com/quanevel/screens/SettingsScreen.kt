/*
 * Builds the settings screen. SettingsScreen gathers the shared state: it reads stored values from
 * SettingsDataStore as Compose state and keeps local flags and the edited name in remembered
 * holders. It hands all of these to SettingsScreenPaddingContent, which the Scaffold calls with
 * its inner padding. SettingsClickableItem and SettingsSwitchRow are the row types the screen is
 * built from. The switch row only reports taps, so the switch changes only when the caller passes
 * a new checked value.
 */
package com.quanevel.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.quanevel.tools.SettingsDataStore
import kotlinx.coroutines.flow.first

/**
 * The settings screen: the state that SettingsScreenPaddingContent and the pieces below it share.
 * The name field starts from the stored nickname.
 */
@Composable
fun SettingsScreen(nav: NavController, dataStore: SettingsDataStore) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val tempName = remember { mutableStateOf("") }
    // Reads the stored nickname once, when the screen enters composition, and a null nickname
    // gives an empty field. Later changes to the stored nickname do not reach tempName.
    LaunchedEffect(Unit) { tempName.value = dataStore.nickname.first() ?: "" }

    // The arguments are positional, so their order must match SettingsScreenPaddingContent's
    // constructor. A new content object is built on every recomposition, but the states it
    // receives are remembered here and survive. The collected flows show 0 or false until the data
    // store's first value arrives.
    val content = SettingsScreenPaddingContent(
        context, scope, dataStore,
        dataStore.cardType.collectAsState(initial = 0),
        dataStore.customTheme.collectAsState(initial = false),
        nav,
        remember { mutableStateOf(false) },
        remember { mutableStateOf(false) },
        tempName,
        remember { mutableStateOf(false) },
        remember { mutableIntStateOf(0) },
        snackbarHostState,
        dataStore.darkTheme.collectAsState(initial = false),
        dataStore.rudeMode.collectAsState(initial = false),
        remember { mutableStateOf(false) }
    )
    // The transparent container lets whatever is drawn behind the screen show through. The
    // snackbar host uses the same SnackbarHostState that was handed to the content, which is how
    // the content shows its messages.
    Scaffold(
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onBackground,
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding -> content(padding) }
}

/**
 * A tappable row: icon, title and the current value; a tap runs onClick.
 */
@Composable
fun SettingsClickableItem(title: String, value: String, icon: Any, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // SettingsClickableItemIcon(icon) returns something that is called with the Column's
        // scope, so the icon draws inside the 40 dp box.
        Column(Modifier.size(40.dp)) { SettingsClickableItemIcon(icon)(this) }
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(value, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * A label with a switch; the switch shows checked and reports taps through onCheckedChange.
 */
@Composable
fun SettingsSwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, scale: Float) {
    // Padding and font size scale together: scale 0.8 gives 3.2 dp of vertical padding and 12.8 sp
    // text. The label takes the leftover width, so a long label stays to the left of the switch
    // instead of pushing it away.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = (4 * scale).dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, style = MaterialTheme.typography.titleMedium.copy(fontSize = (16 * scale).sp), modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
