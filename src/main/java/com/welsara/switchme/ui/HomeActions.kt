package com.welsara.switchme.ui

/** Ana ekran aksiyonlarının geri çağrıları. */
class HomeActions(
    val onConvert: () -> Unit,
    val onRead: () -> Unit,
    val onSign: () -> Unit,
    val onMerge: () -> Unit,
    val onScan: () -> Unit,
    val onVault: () -> Unit,
    val onHistory: () -> Unit,
    val onShare: () -> Unit,
)
