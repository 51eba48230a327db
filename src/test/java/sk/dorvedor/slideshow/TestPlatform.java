package sk.dorvedor.slideshow;

/**
 * Sets the platform factory that the running player sets at start, so tests can run the code
 * that reaches it; tests reset it to null afterwards.
 */
public final class TestPlatform {

    private TestPlatform() {
    }

    public static void setFactory(PlatformDependentFactory factory) {
        PlatformDependentFactory.INSTANCE = factory;
    }
}
