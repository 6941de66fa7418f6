// Stand-in for Blood Magic's soul network (wayoftime.bloodmagic.core.data.SoulNetwork): the LP one player owns.
package wayoftime.bloodmagic.core.data;

public final class SoulNetwork {
    private int currentEssence;

    public synchronized int getCurrentEssence() {
        return currentEssence;
    }

    public synchronized void setCurrentEssence(int essence) {
        currentEssence = essence;
    }

    /** Takes the ticket's amount when the network holds it all; returns what was taken (0 otherwise). */
    public synchronized int syphon(SoulTicket ticket) {
        int amount = ticket.getAmount();
        if (amount <= 0 || currentEssence < amount) {
            return 0;
        }
        currentEssence -= amount;
        return amount;
    }

    /** Adds the ticket's amount without passing maximum; returns what was added. */
    public synchronized int add(SoulTicket ticket, int maximum) {
        int added = (int) Math.max(0, Math.min(ticket.getAmount(), (long) maximum - currentEssence));
        currentEssence += added;
        return added;
    }
}
