/*
 * Empty interface; DragHelperCallback reads the layout's stateListener field of this type.
 */
package com.obnomex.munchenmerkur.views;

interface SwipeStateListener {
}
