// Stand-in for Flux Networks' device transfer handler: the per-tick limit and the energy a device holds in transit.
package sonar.fluxnetworks.common.device;

public final class TransferHandler {
    private long limit = Long.MAX_VALUE;
    long buffer;

    public void setLimit(long limit) {
        this.limit = Math.max(0, limit);
    }

    public long getLimit() {
        return limit;
    }

    public long getBuffer() {
        return buffer;
    }

    /** Room left under the limit. */
    long room() {
        return Math.max(0, limit - buffer);
    }
}
