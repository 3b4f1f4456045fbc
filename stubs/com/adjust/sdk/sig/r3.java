/*
 * Stand-in for a class of the Adjust signature library, which no registry reached here serves as a
 * jar. The widget calls a() only when a list has no element.
 */
package com.adjust.sdk.sig;

import java.util.NoSuchElementException;

public final class r3 {

    private r3() {
    }

    public static void a() {
        throw new NoSuchElementException("List is empty.");
    }
}
