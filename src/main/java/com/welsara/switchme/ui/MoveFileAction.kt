package com.welsara.switchme.ui

import com.welsara.switchme.data.VaultFile
import com.welsara.switchme.data.VaultRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Being a suspend lambda type, it runs in any coroutine scope. The result is whatever repo.move
 * returns.
 */
internal class MoveFileAction(
    private val repo: VaultRepository,
    private val moving: VaultFile,
    private val cat: String
) : suspend CoroutineScope.() -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = repo.move(moving, cat)
}
