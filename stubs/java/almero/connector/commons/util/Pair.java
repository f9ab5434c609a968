// Stand-in for the scanner's connector SDK, which cannot be had: written from the connector's calls.
package almero.connector.commons.util;

import java.util.ArrayList;
import java.util.List;

public record Pair<A, B>(A first, B second) {

    public static <A, B> List<Pair<A, B>> listOf(A first, B second) {
        return List.of(new Pair<>(first, second));
    }

    public static <A, B> ListBuilder<A, B> listBuilder(A first, B second) {
        return new ListBuilder<A, B>().add(first, second);
    }

    public static class ListBuilder<A, B> {
        private final List<Pair<A, B>> pairs = new ArrayList<>();

        public ListBuilder<A, B> add(A first, B second) {
            pairs.add(new Pair<>(first, second));
            return this;
        }

        public List<Pair<A, B>> build() {
            return List.copyOf(pairs);
        }
    }
}
