/*
 * Immutable result of ItemResolver: source is a cached file path when streamed is false, and the
 * item's location when it is true.
 */
package com.sellevel.haruskahakumatimp3;

/**
 * What a resolved track plays from: a cached file, or its location streamed.
 */
final class PlayerState {
    final String source;
    final boolean streamed;

    PlayerState(String source, boolean streamed) {
        this.source = source;
        this.streamed = streamed;
    }
}
