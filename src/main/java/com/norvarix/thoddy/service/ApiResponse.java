/*
 * Callback that receives one call's outcome as a success flag and a typed value.
 */
package com.norvarix.thoddy.service;

/**
 * The answer of a Mixle call: status false and a null value on failure.
 */
public interface ApiResponse<T> {
    void done(boolean status, T value);
}
