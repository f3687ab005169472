package app.monitor.protocol;

/**
 * Implemented by the host of each BackHandlingFragment, which registers itself here from onResume.
 */
public interface BackHandledInterface {
    void registerFragment(BackHandlingFragment backHandlingFragment);
}
