// Stand-in for the ads SDK's internal type that g.a() returns.
package c.b.b.a.i;

public interface ym {
}
