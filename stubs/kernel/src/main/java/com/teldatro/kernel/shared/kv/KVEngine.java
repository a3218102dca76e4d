package com.teldatro.kernel.shared.kv;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Stand-in for the kernel library, which can't be had: only the members this SDK calls.
 */
public interface KVEngine {

    static <K> TtlFunc<K> newTtl(String name) {
        return new TtlFunc<>();
    }

    interface GetResult<K, V> {
        boolean exists();

        V value();
    }

    /**
     * An in-memory store whose keys are updated one at a time.
     */
    class TtlFunc<K> {
        private final Map<K, Object> values = new ConcurrentHashMap<>();

        public GetResult<K, Object> get(K key) {
            return result(values.get(key));
        }

        /**
         * Gives the current value of the key to the function and stores what it returns, all
         * under the key's lock; a null return removes the key.
         */
        public Object putAndGet(K key, Function<GetResult<K, Object>, Object> function) {
            return values.compute(key, (k, v) -> function.apply(result(v)));
        }

        private GetResult<K, Object> result(Object value) {
            return new GetResult<K, Object>() {
                @Override
                public boolean exists() {
                    return value != null;
                }

                @Override
                public Object value() {
                    return value;
                }
            };
        }
    }
}
