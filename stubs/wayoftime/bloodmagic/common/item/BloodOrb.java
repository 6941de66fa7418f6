// Stand-in for Blood Magic's blood orb data (wayoftime.bloodmagic.common.item.BloodOrb): the soul network capacity of one orb tier.
package wayoftime.bloodmagic.common.item;

public final class BloodOrb {
    private final int capacity;

    public BloodOrb(int capacity) {
        this.capacity = capacity;
    }

    public int getCapacity() {
        return capacity;
    }
}
