/*
 * Composables for the friends screen: a title bar, back and reload actions, and the scaffold body.
 * The body is a tab row over a two-page pager, with friends on page 0 and received requests on
 * page 1. Every piece reads the same FriendsUiState and calls into FriendsViewModel. Rows navigate
 * to the friend_profile route, passing the id, whether to open the public view, and a room id in
 * the query.
 */
package com.quanevel.screens.friends

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.quanevel.localization.LanguageChanger
import com.quanevel.models.FriendInfo
import com.quanevel.models.FriendProfile
import com.quanevel.tools.utils.vibrate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun FriendsTopBar() {
    Text(
        LanguageChanger.get("friends_label"),
        style = MaterialTheme.typography.headlineSmall,
        modifier = Modifier.fillMaxWidth().padding(16.dp)
    )
}

/** Back to the previous screen and a reload of both lists. */
@Composable
fun AppBarActions(context: Context, nav: NavController, vm: FriendsViewModel = viewModel()) {
    // Back pops the navigation stack, and reload asks the view model for both lists again. Both
    // taps vibrate first.
    IconButton(onClick = { vibrate(context); nav.popBackStack() }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = LanguageChanger.get("back_label"))
    }
    // Unless a view model is passed in, viewModel() returns the instance held by the current
    // owner, which is the same instance the content gets when both share that owner.
    IconButton(onClick = { vibrate(context); vm.loadAllData() }) {
        Icon(Icons.Default.Refresh, contentDescription = "refresh")
    }
}

/** The tabs (friends, received requests) over their pager pages. */
@Composable
fun FriendsScaffoldContent(
    pagerState: PagerState,
    tabs: List<String>,
    scope: CoroutineScope,
    uiState: FriendsUiState,
    nav: NavController,
    roomId: String?,
    vm: FriendsViewModel,
    paddingValues: PaddingValues
) {
    // Each visit shows the lists as the server has them now (a friend removed or accepted meanwhile).
    LaunchedEffect(Unit) { vm.loadAllData() }
    Column(Modifier.fillMaxSize().padding(paddingValues)) {
        // Tab selection follows the pager's current page, so swiping and tapping stay in step.
        TabRow(selectedTabIndex = pagerState.currentPage) {
            tabs.forEachIndexed { index, title ->
                Tab(
                    selected = pagerState.currentPage == index,
                    onClick = { scope.launch { pagerState.animateScrollToPage(index) } },
                    text = { Text(title) }
                )
            }
        }
        // Any page other than 0 falls through to the requests page. Both pages draw at scale 1.
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            if (page == 0) FriendsTabContent(uiState, nav, 1f, roomId)
            else RequestsTabContent(uiState, vm, 1f, nav)
        }
    }
}

/** A friend row; a tap opens the friend's profile (with the room to invite to, if any). */
@Composable
fun FriendsTabItem(friend: FriendInfo, roomId: String?, nav: NavController, scale: Float) {
    // isPublicView is true exactly when a room id is given. For example, id 7 with room abc gives
    // friend_profile/7?isPublicView=true&roomId=abc. With no room, the route carries
    // isPublicView=false and the text null as roomId.
    FriendItem(
        friend = friend,
        onClick = { nav.navigate("friend_profile/${friend.id}?isPublicView=${roomId != null}&roomId=$roomId") },
        scale = scale
    )
}

/** A received request; a tap on it opens the sender's public profile. */
@Composable
fun RequestsTabItem(request: FriendProfile, vm: FriendsViewModel, scale: Float, nav: NavController) {
    // Accept and reject go straight to the view model by request id. The row itself opens the
    // sender's profile in public view with the literal text null as roomId, the same form
    // FriendsTabItem produces when it has no room.
    RequestItem(
        profile = request,
        onAccept = { vm.acceptRequest(request.id) },
        onReject = { vm.rejectRequest(request.id) },
        modifier = Modifier.clickable { nav.navigate("friend_profile/${request.id}?isPublicView=true&roomId=null") },
        scale = scale
    )
}
