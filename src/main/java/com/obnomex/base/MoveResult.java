/*
 * Outcomes of a storage change; ResultDialogRunnable maps each one to a title and a message.
 */
package com.obnomex.base;

enum MoveResult {
	MOVE_OK, DELETE_OK, LEAVE_OK, NEW_STORAGE_COULD_NOT_BE_SELECTED, MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET, CANCELED_CLEAN, CANCELED_DIRTY
}
