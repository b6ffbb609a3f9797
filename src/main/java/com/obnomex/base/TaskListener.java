/*
 * An empty interface; DeleteArchivesTask keeps a field of this type.
 */
package com.obnomex.base;

public interface TaskListener {

}
