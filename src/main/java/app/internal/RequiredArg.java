package app.internal;

/**
 * The argument that RequiredArgHolder requires.
 */
public class RequiredArg {
}
