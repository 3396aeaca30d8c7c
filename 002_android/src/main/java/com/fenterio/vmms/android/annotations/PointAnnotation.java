/*
 * Floor annotation subtype that adds nothing and inherits all of its state and JSON output.
 */
package com.fenterio.vmms.android.annotations;

@SuppressWarnings("unused")
public class PointAnnotation extends FloorAnnotation {
}
