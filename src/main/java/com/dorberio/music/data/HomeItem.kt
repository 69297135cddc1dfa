package com.dorberio.music.data

/** A card in a home or browse section. */
typealias HomeItem = CollectionItem
