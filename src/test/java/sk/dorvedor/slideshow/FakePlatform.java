/*
 * Stands in for the desktop factory through the static INSTANCE. install saves the previous
 * instance so uninstall can restore it. The ApiService it hands out records each operation and
 * then runs the real dispatch, records beeps instead of sounding them and reads screenshots from a
 * byte array the test sets. Network info reports the gateway the test sets.
 */
package sk.dorvedor.slideshow;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import sk.dorvedor.slideshow.exception.ApiException;
import sk.dorvedor.slideshow.network.NetworkInfo;

/**
 * The desktop factory, set by {@link #install()}, with what a test must see: API calls (operation and "v" parameter, then "beep"
 * when the real dispatch reaches the device), reboots, and a gateway and screenshot the test sets.
 */
public class FakePlatform extends PlatformDependentFactoryImpl {

    /**
     * A copy-on-write list, so entries added on other threads can be read while the test iterates.
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public volatile String gateway;
    /** What the screenshot operation answers with; null: no screenshot can be taken. */
    public volatile byte[] screenshot;
    private PlatformDependentFactory previous;

    public static FakePlatform install() {
        FakePlatform platform = new FakePlatform();
        // The old instance is read before it is replaced, so nested installs are undone by
        // uninstalling in reverse order.
        platform.previous = INSTANCE;
        INSTANCE = platform;
        return platform;
    }

    public void uninstall() {
        INSTANCE = previous;
    }

    @Override
    protected ApiService getApiServiceInternal() {
        return new ApiService() {
            @Override
            public Object process(String operation, Map<String, ?> params, boolean fromRemote) throws ApiException {
                // With a "v" parameter of 1, operation "x" is recorded as "x 1"; without one, only
                // the operation name is recorded.
                calls.add(operation + (params != null && params.containsKey("v") ? " " + params.get("v") : ""));
                return super.process(operation, params, fromRemote);
            }

            @Override
            protected void beep() {
                calls.add("beep");
            }

            @Override
            protected InputStream takeScreenshot() {
                // A new stream on each call, so repeated screenshots each read the whole array.
                return screenshot != null ? new ByteArrayInputStream(screenshot) : null;
            }
        };
    }

    @Override
    protected void rebootInternal() {
        calls.add("reboot");
    }

    @Override
    protected NetworkInfo getNetworkInfoInternal() {
        NetworkInfo info = new NetworkInfo();
        info.setGateway(gateway);
        return info;
    }
}
