/*
 * Supplies the map engine: createMapEngine returns a new MapboxMapEngine typed as IMapEngine.
 */
package com.fenterio.vmms.android.internal.factories

import com.fenterio.vmms.android.internal.ui.engines.IMapEngine
import com.fenterio.vmms.android.internal.ui.engines.MapboxMapEngine

class MapEngineFactory {
    fun createMapEngine(): IMapEngine {
        return MapboxMapEngine()
    }
}
