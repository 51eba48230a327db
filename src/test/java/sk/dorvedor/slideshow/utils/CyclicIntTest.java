/*
 * Checks that CyclicInt.add, with size 3 from its supplier, wraps results into 0..2 both ways: 0 -
 * 1 gives 2, 0 - 5 gives 1.
 */
package sk.dorvedor.slideshow.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CyclicIntTest {

    @Test
    void addWrapsForwardAndBackwardWithinSize() {
        CyclicInt index = new CyclicInt(() -> 3);
        assertEquals(0, index.add(1));
        assertEquals(2, index.add(-1));
        assertEquals(0, index.add(4));
        assertEquals(1, index.add(-5));
    }
}
