package com.mirabex.tunekast3.auto;

/**
 * The name under which the Android Auto media service logs and groups its broadcasts.
 */
public class AutoMusicService {
}
