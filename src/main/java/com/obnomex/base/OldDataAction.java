/*
 * The choice for data on the previous volume, passed from the confirmation dialog into
 * StorageMoveTask.
 */
package com.obnomex.base;

enum OldDataAction {
	LEAVE_OLD_UNTOUCHED, MOVE_OLD_TO_NEW, DELETE_OLD
}
