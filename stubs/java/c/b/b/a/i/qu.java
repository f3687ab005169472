// Stand-in for the ads SDK's internal marker annotation.
package c.b.b.a.i;

public @interface qu {
}
