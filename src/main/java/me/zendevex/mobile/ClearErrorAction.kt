package me.zendevex.mobile

/**
 * Bound reference: the returned lambda always clears errors on this store.
 */
fun clearErrorAction(store: AppStore): () -> Unit = store::clearError
