package com.mbridge.msdk.videocommon.preload;

/**
 * Handed through the template preload callbacks. Nothing reads it, so it holds nothing.
 */
public class PreloadResult {
}
