package com.welsara.switchme.ui

import com.welsara.switchme.data.VaultFile
import com.welsara.switchme.data.VaultRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Called with the coroutine scope it runs in. The result is whatever repo.move returns.
 */
internal class MoveFileAction(
    private val repo: VaultRepository,
    private val moving: VaultFile,
    private val cat: String
) {
    suspend operator fun invoke(scope: CoroutineScope): Boolean = repo.move(moving, cat)
}
