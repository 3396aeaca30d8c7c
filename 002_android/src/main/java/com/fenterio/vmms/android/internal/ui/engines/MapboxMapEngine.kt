/*
 * Declares an empty map engine type that implements IMapEngine.
 */
package com.fenterio.vmms.android.internal.ui.engines

class MapboxMapEngine : IMapEngine {
}
