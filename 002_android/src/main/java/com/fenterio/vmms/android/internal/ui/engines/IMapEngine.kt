/*
 * Declares an empty interface shared by the map engine classes.
 */
package com.fenterio.vmms.android.internal.ui.engines

interface IMapEngine {
}
