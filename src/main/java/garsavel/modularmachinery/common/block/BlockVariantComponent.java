package garsavel.modularmachinery.common.block;

import garsavel.modularmachinery.common.block.prop.TierTipValue;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Machine component whose visual form is driven by a static {@link EnumProperty}.
 * <p>
 * Subclasses expose the property via {@link #variantProperty()} (whose declaration must be a
 * static final field), while concrete subclasses provide the block entity via {@link #createBlockEntity}
 * and gain the block-state definition, placement state and the tooltip from this class.
 */
public abstract class BlockVariantComponent<T extends Enum<T> & StringRepresentable> extends BlockMachineComponent {

	/**
	 * Item-stack tag whose entry named after the variant property picks the placed variant.
	 */
	private static final String BLOCK_STATE_TAG = "BlockStateTag";

	protected BlockVariantComponent(BlockBehaviour.Properties properties) {
		super(properties);
	}

	/**
	 * The static variant property. Must be backed by a static final field, since it is
	 * already queried while the block's state definition is built.
	 */
	protected abstract EnumProperty<T> variantProperty();

	/**
	 * Every state of this block carries the variant property, because the state definition always
	 * registers it.
	 */
	public T getVariant(BlockState state) {
		return state.m_61143_(this.variantProperty());
	}

	@Nullable
	@Override
	public Component tipLine(BlockState state, String tierName) {
		EnumProperty<T> property = this.variantProperty();
		Optional<T> tier = property.m_6215_(tierName);
		// Only the tier the block is actually in gets a line; unknown tier names and other tiers
		// yield null.
		if (tier.isEmpty() || !tier.get().equals(state.m_61143_(property))) {
			return null;
		}
		// Variant enums that do not implement TierTipValue, such as CasingType or EnergyHatchData,
		// never produce a tooltip line.
		if (!(tier.get() instanceof TierTipValue tipping)) {
			return null;
		}
		String key = this.tipKey();
		return key == null ? null : Component.m_237110_(key, tipping.getTipValue());
	}

	/** Translation key of the tooltip line, formatted with the tier's tip value. null means no tooltip. */
	@Nullable
	protected String tipKey() {
		return null;
	}

	@Nullable
	protected abstract BlockEntity createBlockEntity(T variant, BlockPos pos, BlockState state);

	@Nullable
	@Override
	public final BlockEntity m_142194_(BlockPos pos, BlockState state) {
		// Final so subclasses receive the variant already resolved from the state instead of
		// reading it themselves.
		return this.createBlockEntity(this.getVariant(state), pos, state);
	}

	/**
	 * @return The state of this block with the variant given in the item's {@link #BLOCK_STATE_TAG},
	 * or the default state if none is given.
	 */
	@Override
	public BlockState m_5573_(BlockPlaceContext context) {
		BlockState state = this.m_49966_();
		// A missing tag, missing key or unrecognised value all fall back to the default state
		// rather than failing placement.
		CompoundTag tag = context.m_43722_().m_41737_(BLOCK_STATE_TAG);
		if (tag == null) {
			return state;
		}
		EnumProperty<T> property = this.variantProperty();
		String key = property.m_61708_();
		if (!tag.m_128441_(key)) {
			return state;
		}
		Optional<T> variant = property.m_6215_(tag.m_128461_(key));
		return variant.isPresent() ? state.m_61124_(property, variant.get()) : state;
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		EnumProperty<T> property = this.variantProperty();
		// This runs while the state definition is built; a property kept in an instance field is
		// not assigned yet, so fail loudly instead of registering null.
		if (property == null) {
			throw new IllegalStateException(this.getClass().getName() + " returned a null blockstate property from variantProperty(); it must be a static final field");
		}
		builder.m_61104_(property);
	}
}
