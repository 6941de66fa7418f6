// Stand-in for Forge (net.minecraftforge.common.util.LazyOptional): a capability value made on first use that its owner can invalidate.
package net.minecraftforge.common.util;

import java.util.Optional;

public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final NonNullSupplier<T> supplier;
    private T resolved;
    private boolean valid = true;

    private LazyOptional(NonNullSupplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(NonNullSupplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    /** This same optional under another type (shares its value and validity). */
    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() {
        return (LazyOptional<X>) this;
    }

    private synchronized T value() {
        if (!valid || supplier == null) return null;
        if (resolved == null) {
            resolved = supplier.get();
            if (resolved == null) throw new IllegalStateException("Supplier of LazyOptional returned null");
        }
        return resolved;
    }

    public boolean isPresent() {
        return supplier != null && valid;
    }

    public Optional<T> resolve() {
        return Optional.ofNullable(value());
    }

    public <U> Optional<U> map(NonNullFunction<? super T, ? extends U> mapper) {
        T value = value();
        return value == null ? Optional.empty() : Optional.ofNullable(mapper.apply(value));
    }

    public T orElse(T other) {
        T value = value();
        return value != null ? value : other;
    }

    public <X extends Throwable> T orElseThrow(NonNullSupplier<? extends X> exceptionSupplier) throws X {
        T value = value();
        if (value == null) throw exceptionSupplier.get();
        return value;
    }

    /** Makes this optional empty for good. */
    public void invalidate() {
        // Forge's LazyOptional also runs the listeners added through addListener when it is
        // invalidated; this stub has no listeners, nor ifPresent.
        valid = false;
        resolved = null;
    }
}
