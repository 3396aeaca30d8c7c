/*
 * Defines a map engine implementing IMapEngine with no members of its own.
 */
package com.fenterio.vmms.android.internal.ui.engines

class WebMapEngine : IMapEngine {
}
