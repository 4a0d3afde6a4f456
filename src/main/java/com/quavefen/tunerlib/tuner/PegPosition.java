/*
 * Maps each of six tuning-peg slots, three upper and three lower, to the string note it turns,
 * with a slot index from 0 to 5 and a turning direction. forNote finds the slot for a note. The
 * direction starts as NONE. Enum constants are single shared instances, so a value set through
 * setDirection is seen by every caller.
 */
package com.quavefen.tunerlib.tuner;

import com.quavefen.tunerlib.view.StringNote;
import com.quavefen.tunerlib.fragment.Direction;

import java.util.Locale;

public enum PegPosition {

    UPPER_LEFT(0, StringNote.E), UPPER_CENTER(1, StringNote.A), UPPER_RIGHT(2, StringNote.D),
    LOWER_LEFT(3, StringNote.E_HIGH), LOWER_CENTER(4, StringNote.B), LOWER_RIGHT(5, StringNote.G);
    public static PegPosition forNote(StringNote name) {
        for (PegPosition position : PegPosition.values()) {
            if (position.note.equals(name))
                return position;
        }
        // Not reached for the six current notes, since each StringNote has a slot.
        throw new RuntimeException("no such peg for string name: " + name);
    }
    private int index;
    private StringNote note;

    private Direction direction = Direction.NONE;

    private PegPosition(int index, StringNote note) {
        this.index = index;
        this.note = note;
    }

    public int getIndex() {
        return index;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public boolean isUpper() {
        return name().startsWith("upper".toUpperCase(Locale.ENGLISH));
    }

    public Direction getDirection() {
        return direction;
    }

    public boolean isClockwise() {
        return Direction.CLOCKWISE.equals(getDirection());
    }
}
