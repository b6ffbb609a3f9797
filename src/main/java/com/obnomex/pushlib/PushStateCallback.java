/*
 * Empty callback type; PushStateTask accepts one but calls nothing on it.
 */
package com.obnomex.pushlib;

public interface PushStateCallback
{

}
