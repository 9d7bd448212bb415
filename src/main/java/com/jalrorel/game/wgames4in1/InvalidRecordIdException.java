/*
 * Thrown by RecordStore when a record id is below 1 or above the store's record count.
 */
package com.jalrorel.game.wgames4in1;

public final class InvalidRecordIdException extends LoadException {
}
