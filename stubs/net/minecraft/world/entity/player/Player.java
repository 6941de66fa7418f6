// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.player.Player): a player with inventory, open menu, abilities, profile and the messages sent to them.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Here creative comes from the instabuild flag and spectator is a fixed false, whereas the game
 * answers both from the player's game mode.
 */
public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    protected final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    /** Every system/chat/action-bar message sent to this player, in order (the launcher prints them). */
    public final List<Component> messages = new ArrayList<>();

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(level);
        this.gameProfile = profile;
        this.f_19820_ = profile.getId();
        m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        m_146922_(yRot);
        this.f_36095_ = new InventoryMenu(inventory, !level.f_46443_, this);
        this.f_36096_ = f_36095_;
    }

    public Inventory m_150109_() { return inventory; }
    public Abilities m_150110_() { return abilities; }
    public GameProfile m_36316_() { return gameProfile; }
    public String m_6302_() { return gameProfile.getName(); }
    @Override public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); }

    @Override public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.m_36056_() : inventory.f_35976_.get(0);
    }

    @Override public void m_21008_(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.f_35974_.set(inventory.f_35977_, stack);
        else inventory.f_35976_.set(0, stack);
    }

    public boolean m_7500_() { return abilities.f_35937_; }
    public boolean m_5833_() { return false; }

    public void m_213846_(Component message) { messages.add(message); }
    public void m_5661_(Component message, boolean actionBar) { messages.add(message); }

    /** Drops the stack into the level at the player (null for an empty stack). */
    public ItemEntity m_36176_(ItemStack stack, boolean withThrower) {
        // Unlike the game, the second argument is ignored and the item gets no motion or pickup
        // delay.
        if (stack.m_41619_()) return null;
        ItemEntity entity = new ItemEntity(m_9236_(), m_20185_(), m_146892_().f_82480_ - 0.3, m_20189_(), stack);
        m_9236_().m_7967_(entity);
        return entity;
    }

    /** Closes the open menu, going back to the inventory menu. */
    public void m_6915_() {
        f_36096_.m_6877_(this);
        f_36096_ = f_36095_;
    }
}
