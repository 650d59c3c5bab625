package unnamed

import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * The tile's listening coroutine: shows each connection state on the tile while it listens.
 * The constructor keeps the compiled lambda's shape (completion and group kind are unused).
 */
class ServiceCoroutineLambda(
    private val service: TileService,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Any?>?,
    @Suppress("UNUSED_PARAMETER") kind: Byte,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ConnectionStatus.state.collect { state ->
            val tile = service.qsTile ?: return@collect
            tile.state = if (state is Connected) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                tile.subtitle = (state as? Connected)?.node?.name
            }
            tile.updateTile()
        }
    }
}
