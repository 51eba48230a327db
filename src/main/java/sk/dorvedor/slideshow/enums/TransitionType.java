/*
 * Lists the zone transitions. They are stored by name, so renaming a constant breaks stored rows.
 * Of the 20 constants, all but NONE and RANDOM form the 18-type pool that RANDOM draws from.
 */
package sk.dorvedor.slideshow.enums;

import java.util.Arrays;

/**
 * Transition between two files in a screen layout zone. Stored by name in the animation_type
 * column of the panel_item table (default NONE); names match AnimationTypeType of the configuration
 * XML. A player that can't draw a type shows the file without animation.
 */
public enum TransitionType {

    /**
     * NONE is left out of the random pool, so RANDOM always animates.
     */
    NONE,
    CROSSFADE,
    CROSSFADE_TRUE,
    TO_RIGHT,
    TO_LEFT,
    TO_TOP,
    TO_BOTTOM,
    SHRINK,
    ROTATE_SHRINK,
    ENLARGE_CROSSFADE,
    HIDE,
    EXPLODE,
    FOLD,
    VERTICAL_FLIP,
    HORIZONTAL_FLIP,
    CUBE_OUTSIDE,
    CUBE_OUTSIDE_RANDOM,
    CUBE_INSIDE,
    /**
     * The *_RANDOM cube types are ordinary members and belong to the pool. New constants join it
     * automatically, because it is built from values().
     */
    CUBE_INSIDE_RANDOM,
    /**
     * A type drawn from {@link #WITHOUT_RANDOM_NONE} on every change.
     */
    RANDOM;

    /**
     * All types except NONE and RANDOM, the pool RANDOM picks from.
     */
    public static final TransitionType[] WITHOUT_RANDOM_NONE = Arrays.stream(values())
            .filter(type -> type != NONE && type != RANDOM).toArray(TransitionType[]::new);

}
