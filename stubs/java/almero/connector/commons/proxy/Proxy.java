// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.proxy;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.Optional;

import almero.connector.jdk.PropertyValueMap;

/**
 * The HTTP proxy the configuration names, if any.
 */
public final class Proxy {

    private final ProxySelector selector;

    private Proxy(ProxySelector selector) {
        this.selector = selector;
    }

    /**
     * @return the proxy selector to use, empty when no proxy is set
     */
    public Optional<ProxySelector> selector() {
        return Optional.ofNullable(selector);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private PropertyValueMap configuration = PropertyValueMap.create();

        public Builder configuration(PropertyValueMap configuration) {
            this.configuration = configuration;
            return this;
        }

        public Proxy build() {
            return new Proxy(configuration.get(ProxyCommonConfiguration.HOST)
                    .filter(host -> !host.isBlank())
                    .map(host -> ProxySelector.of(new InetSocketAddress(host,
                            configuration.get(ProxyCommonConfiguration.PORT).map(Integer::parseInt).orElse(8080))))
                    .orElse(null));
        }
    }
}
