package com.mivorio.dev625086.app610955;

/**
 * Marks the service that controls the audio cache (AudioCacheService). The screens keep a field of
 * this type; no member is called through it.
 */
public interface CacheController {
}
