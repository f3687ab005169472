// Stand-in for the ads SDK's internal second ad listener type.
package c.b.b.a.i;

public interface im {
}
