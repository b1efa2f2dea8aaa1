package com.bytedance.sdk.adnet.core;

/**
 * Stand-in for the outside network library's request params. No member of it is called, so it
 * holds none.
 */
public class e {
}
