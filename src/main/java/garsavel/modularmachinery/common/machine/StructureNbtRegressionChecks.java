/*
 * Checks that structure NBT parsing and matching behave as expected against a live server level.
 * It parses a part that has both `nbt` and `preview-nbt`, then places an item input bus next to
 * `origin`. The matcher must accept a pattern whose NBT rule fits the bus and reject one that
 * requires a `missing` key. The original block is restored afterwards, and a JSON array given as
 * `nbt` must be refused. Any failed check throws `AssertionError`.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonParser;

import garsavel.modularmachinery.common.registry.RegistryBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public final class StructureNbtRegressionChecks {

	private StructureNbtRegressionChecks() {
	}

	public static void run(ServerLevel level, BlockPos origin) {
		StructureNbt data = StructureNbt.read(JsonParser.parseString("""
				{"x":1,"y":0,"z":0,"elements":"modularmachinery:blockinputbus",
				 "selector-tag":"red","nbt":{"inventory":{}},
				 "preview-nbt":{"Items":[],"CustomName":"preview"}}
				""").getAsJsonObject());
		require(data != null && data.hasMatching() && data.preview() != null, "structure nbt fields were not parsed");
		require(data.preview().m_128441_("CustomName"), "preview-nbt concrete tag was lost");

		MachinePattern pattern = new MachinePattern();
		pattern.addPart(new MachinePattern.Part(1, 0, 0, "modularmachinery:blockinputbus", "red", data));

		MachineLoader loader = new MachineLoader();
		// With NORTH facing, `toWorldOffset` adds the offset unchanged, so the bus goes at
		// `origin` plus (1, 0, 0).
		BlockPos busPos = StructureMatcher.toWorldOffset(origin, Direction.NORTH, 1, 0, 0);
		BlockState before = level.m_8055_(busPos);
		// The prior state and block data are captured first so the finally block can restore the
		// world even when a check throws.
		CompoundTag beforeData = BlockDataSnapshot.take(level, busPos);
		try {
			level.m_7731_(busPos, RegistryBlocks.itemInputBus.get().m_49966_(), 3);
			// `matchesPartNbt` returns false without a block entity, so this confirms the NBT
			// comparison itself is what gets exercised.
			require(level.m_7702_(busPos) != null, "input bus block entity was not created");

			require(new StructureMatcher()
					.match(level, origin, Direction.NORTH, pattern, loader.getVariables(), loader.getResolver())
					.matched(), "matching structure NBT rejected a matching block entity");

			StructureNbt wrong = StructureNbt.read(JsonParser.parseString(
					"{\"nbt\":{\"inventory\":{\"missing\":1}}}").getAsJsonObject());
			MachinePattern wrongPattern = new MachinePattern();
			wrongPattern.addPart(new MachinePattern.Part(1, 0, 0, "modularmachinery:blockinputbus", null, wrong));
			require(!new StructureMatcher()
					.match(level, origin, Direction.NORTH, wrongPattern, loader.getVariables(), loader.getResolver())
					.matched(), "mismatching block entity NBT was accepted");
		} finally {
			BlockDataSnapshot.restore(level, busPos, before, beforeData);
		}

		boolean rejected = false;
		try {
			// An array is neither an object nor a string, so `read` throws `JsonParseException`,
			// which is a `RuntimeException`.
			StructureNbt.read(JsonParser.parseString("{\"nbt\":[]}").getAsJsonObject());
		} catch (RuntimeException expected) {
			rejected = true;
		}
		require(rejected, "non-object structure nbt was accepted");
	}

	/**
	 * An explicit throw is used instead of `assert`, so the checks run whether or not JVM
	 * assertions are enabled.
	 */
	private static void require(boolean value, String message) {
		if (!value) {
			throw new AssertionError(message);
		}
	}
}
