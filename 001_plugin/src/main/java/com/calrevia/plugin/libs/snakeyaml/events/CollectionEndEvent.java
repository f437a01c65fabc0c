/*
 * Abstract Event base that adds nothing beyond passing its start and end marks to Event.
 */
package com.calrevia.plugin.libs.snakeyaml.events;

import com.calrevia.plugin.libs.snakeyaml.error.Mark;

public abstract class CollectionEndEvent extends Event {
    public CollectionEndEvent(Mark startMark, Mark endMark) {
        super(startMark, endMark);
    }
}
