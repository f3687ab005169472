/*
 * Checks that the RequiredArgHolder constructor throws NullPointerException for a null argument
 * and accepts a new RequiredArg.
 */
package app.holder;

import static org.junit.Assert.assertThrows;

import app.internal.RequiredArg;

import org.junit.Test;

public class RequiredArgHolderTest {

    @Test
    public void refusesNullAndTakesARequiredArg() {
        assertThrows(NullPointerException.class, () -> new RequiredArgHolder(null));
        new RequiredArgHolder(new RequiredArg());
    }
}
