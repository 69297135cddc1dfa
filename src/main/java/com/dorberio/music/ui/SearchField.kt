/*
 * Renders the search area as one lazy-list item: a heading, a single-line query field and, while a
 * search runs, a progress bar. Each edit goes first to the caller through onQueryChange and then
 * to vm.search. The field shows only the query it is given, and loading is read from searchState
 * during composition.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dorberio.music.MainViewModel
import com.dorberio.music.data.SearchState

/**
 * The field is controlled. If the caller does not store the text from onQueryChange and pass it
 * back as query, typed characters will not appear.
 */
@Composable
internal fun LazyItemScope.SearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    vm: MainViewModel,
    searchState: State<SearchState>
) {
    SiteHeading("ENCONTRE", "Procurar", "Faixas, artistas, álbuns e playlists para todos os momentos.")
    // The indicator lines are transparent because the outline comes from the border modifier
    // below, which uses the same ArtShape as the field.
    val colors = TextFieldDefaults.colors(
        focusedTextColor = Text,
        unfocusedTextColor = Text,
        focusedContainerColor = Panel,
        unfocusedContainerColor = Panel,
        cursorColor = Red,
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent
    )
    TextField(
        value = query,
        onValueChange = {
            onQueryChange(it)
            vm.search(it)
        },
        label = null,
        placeholder = { androidx.compose.material3.Text("Procurar") },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        singleLine = true,
        colors = colors,
        shape = ArtShape,
        modifier = Modifier
            .padding(top = 26.dp, bottom = 26.dp)
            .fillMaxWidth()
            .heightIn(min = 68.dp)
            .border(1.dp, Red.copy(alpha = .4f), ArtShape),
    )
    // Reading searchState.value here makes this item recompose when the state changes, so the bar
    // shows only while the state is Loading.
    if (searchState.value is SearchState.Loading) {
        LinearProgressIndicator(Modifier.fillMaxWidth(), color = Red)
    }
}
