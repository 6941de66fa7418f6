package garsavel.modularmachinery.common.machine;

import garsavel.modularmachinery.common.modifier.ModifierReplacement;
import garsavel.modularmachinery.common.util.nbt.NbtMatchingHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Matches the structure of a {@link MachinePattern} against
 * the blocks placed in the world, anchored at the controller block.
 * Matched records structural validity and the number of parts matched.
 */
public final class StructureMatcher {

	/** Only report a handful of mismatches. */
	private static final int MAX_REPORTED_MISMATCHES = 8;

	/**
	 * matched is false whenever any mismatch was recorded. partsMatched still counts every part
	 * that passed, so a failed result can report partial progress.
	 */
	public record Result(boolean matched, int partsMatched, List<String> mismatches) {
		public static Result success(int parts) {
			return new Result(true, parts, List.of());
		}
	}

	/**
	 * Matches the machine structure at the given controller position and orientation.
	 * Modifier replacements are NOT applied — use the overload with replacements for that.
	 */
	public Result match(Level level, BlockPos controllerPos, Direction facing, MachinePattern pattern, MachineVariables variables, BlockStateResolver resolver) {
		// Delegates with an empty replacement list, so only the pattern's own elements are
		// accepted.
		return match(level, controllerPos, facing, pattern, variables, resolver, List.of());
	}

	/**
	 * Matches the machine structure at the given controller position and orientation.
	 * The controller position corresponds to the (0, 0, 0) offset of the pattern.
	 */
	public Result match(Level level, BlockPos controllerPos, Direction facing, MachinePattern pattern, MachineVariables variables, BlockStateResolver resolver, List<ModifierReplacement> replacements) {
		// An empty pattern fails outright instead of succeeding with zero parts.
		if (pattern.isEmpty()) {
			return new Result(false, 0, List.of("machine defines no parts"));
		}

		// The loop never stops early. Every part is checked so that matched is complete, but only
		// the first MAX_REPORTED_MISMATCHES messages are kept. Once that cap is hit the list is
		// already non-empty, so the cap never hides a failure.
		List<String> mismatches = new ArrayList<>();
		int matched = 0;

		for (MachinePattern.Part part : pattern.getParts()) {
			BlockPos worldPos = toWorldOffset(controllerPos, facing, part.x(), part.y(), part.z());
			List<BlockState> accepted = acceptedStates(part, variables, resolver, replacements);

			// A part whose elements resolve to no states can never match, so it counts as a
			// mismatch rather than being skipped.
			if (accepted.isEmpty()) {
				if (mismatches.size() < MAX_REPORTED_MISMATCHES) {
					mismatches.add(worldPos.m_123344_() + " " + part.elements() + " — unresolvable element");
				}
				continue;
			}

			// A position reported as not loaded fails the match without reading its block.
			if (!level.m_46749_(worldPos)) {
				if (mismatches.size() < MAX_REPORTED_MISMATCHES) {
					mismatches.add(worldPos.m_123344_() + " chunk not loaded");
				}
				continue;
			}

			BlockState actual = level.m_8055_(worldPos);
			// The NBT rule is only checked once the block state matches.
			if (matchesAny(actual, accepted, facing)) {
				if (matchesPartNbt(level, worldPos, part)) {
					matched++;
				} else if (mismatches.size() < MAX_REPORTED_MISMATCHES) {
					mismatches.add(worldPos.m_123344_() + " block matches but block entity NBT does not match");
				}
			} else if (mismatches.size() < MAX_REPORTED_MISMATCHES) {
				String expected = describe(accepted);
				ResourceLocation actualId = ForgeRegistries.BLOCKS.getKey(actual.m_60734_());
				// Block identity does not depend on rotation, so comparing against the unrotated
				// accepted states is enough to tell a wrong block from a wrong state of the right
				// block.
				boolean sameBlock = accepted.stream().anyMatch(s -> s.m_60734_() == actual.m_60734_());
				mismatches.add(worldPos.m_123344_() + " expected " + expected + " but found "
						+ (sameBlock ? actual.toString() + " — SAME BLOCK, DIFFERENT STATE" : actualId));
			}
		}

		if (!mismatches.isEmpty()) {
			return new Result(false, matched, mismatches);
		}

		return Result.success(matched);
	}

	/**
	 * The raw element ids resolve their tiered variables, then any modifier replacement at
	 * this position contributes its own accepted states.
	 */
	public static List<BlockState> acceptedStates(MachinePattern.Part part, MachineVariables variables, BlockStateResolver resolver, List<ModifierReplacement> replacements) {
		List<BlockState> accepted = new ArrayList<>();
		if (part == null || variables == null || resolver == null) {
			return accepted;
		}

		// One element may resolve to several ids. The accepted states of all of them are unioned.
		for (String bound : variables.resolve(part.elements())) {
			accepted.addAll(resolver.resolveAccepted(bound));
		}

		if (replacements != null) {
			for (ModifierReplacement replacement : replacements) {
				// Replacements are keyed by the pattern offset before rotation. They add to the
				// accepted states and do not replace them.
				if (replacement.getX() == part.x() && replacement.getY() == part.y() && replacement.getZ() == part.z()) {
					accepted.addAll(resolver.resolveAccepted(replacement.getBlockId()));
				}
			}
		}

		return accepted;
	}

	public static boolean matchesAny(BlockState actual, List<BlockState> accepted) {
		return matchesAny(actual, accepted, Direction.NORTH);
	}

	public static boolean matchesAny(BlockState actual, List<BlockState> accepted, Direction facing) {
		// Each accepted state is rotated to the facing and compared by full state equality,
		// including every property. An empty list never matches.
		for (BlockState state : accepted) {
			BlockState rotated = rotateState(state, facing);
			if (rotated.equals(actual)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Applies the rotation to a BlockState based on the machine's facing direction.
	 */
	public static BlockState rotateState(BlockState state, Direction facing) {
		if (state == null) return null;
		// NORTH, UP and DOWN all fall to NONE. Keep these cases in step with toWorldOffset.
		Rotation rot = switch (facing) {
			case SOUTH -> Rotation.CLOCKWISE_180;
			case WEST -> Rotation.COUNTERCLOCKWISE_90;
			case EAST -> Rotation.CLOCKWISE_90;
			default -> Rotation.NONE;
		};
		return rot == Rotation.NONE ? state : state.m_60717_(rot);
	}

	/**
	 * Checks if the block entity state matches the NBT pattern required by the part.
	 */
	public static boolean matchesPartNbt(Level level, BlockPos worldPos, MachinePattern.Part part) {
		// A part without an NBT rule always passes. A rule with no level, position or block entity
		// always fails.
		if (part == null || part.nbtPattern() == null) return true;
		if (level == null || worldPos == null) return false;
		BlockEntity blockEntity = level.m_7702_(worldPos);
		if (blockEntity == null) return false;
		return NbtMatchingHelper.matchNbtCompound(part.nbtPattern(), blockEntity.m_187482_());
	}

	private static String describe(List<BlockState> accepted) {
		StringBuilder builder = new StringBuilder();
		// Lists at most four block ids. For example, six accepted states give four ids followed by
		// " (… 2 more)". Several states of one block repeat its id.
		for (int i = 0; i < accepted.size() && i < 4; i++) {
			if (i > 0) builder.append(" or ");
			builder.append(ForgeRegistries.BLOCKS.getKey(accepted.get(i).m_60734_()));
		}
		if (accepted.size() > 4) builder.append(" (… ").append(accepted.size() - 4).append(" more)");
		return builder.toString();
	}

	/**
	 * Converts an offset relative to the controller, as defined for a NORTH facing,
	 * into an absolute world position based on the machine's {@link Direction facing}.
	 */
	public static BlockPos toWorldOffset(BlockPos controllerPos, Direction facing, int x, int y, int z) {
		// The offset is rotated around the controller, and y is kept. For example, offset (1, 0,
		// 2) gives controller + (-2, 0, 1) facing EAST and controller + (-1, 0, -2) facing SOUTH.
		// UP and DOWN act as NORTH.
		return switch (facing) {
			case SOUTH -> controllerPos.m_7918_(-x, y, -z);
			case WEST -> controllerPos.m_7918_(z, y, -x);
			case EAST -> controllerPos.m_7918_(-z, y, x);
			default -> controllerPos.m_7918_(x, y, z);
		};
	}
}
