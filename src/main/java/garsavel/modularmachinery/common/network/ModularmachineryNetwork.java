/*
 * Defines one Forge SimpleChannel and the packet classes sent over it. Most are client-to-server
 * requests that change machine blocks, ME buses, pattern providers, or machine and recipe JSON
 * files on disk; a few go from server to client, such as selection sync and editor snapshot
 * chunks. Each packet class pairs static encode and decode methods that must write and read fields
 * in the same order with a handle method Forge calls with a context, and most server-bound packets
 * also have a static apply that validates and changes state on the server thread through
 * enqueueWork. Message ids come from the order of calls in register, so both sides need the same
 * list. The editor apply methods return null on success or a message string on refusal, write
 * through a sibling temporary file, and then trigger a reload.
 */
package garsavel.modularmachinery.common.network;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.menu.MenuGroupInputConfig;
import garsavel.modularmachinery.common.menu.MenuMEFluidInputBus;
import garsavel.modularmachinery.common.menu.MenuMEItemInputBus;
import garsavel.modularmachinery.common.menu.MenuMEItemOutputBus;
import garsavel.modularmachinery.common.menu.MenuMEPatternProvider;
import garsavel.modularmachinery.common.menu.MenuSmartInterface;
import garsavel.modularmachinery.common.selection.PlayerStructureSelectionHelper;
import garsavel.modularmachinery.common.tiles.TileParallelController;
import garsavel.modularmachinery.common.tiles.TileSmartInterface;
import garsavel.modularmachinery.common.tiles.base.MachineGroupInput;
import garsavel.modularmachinery.common.tiles.me.MEItemInputBus;
import garsavel.modularmachinery.common.tiles.me.MEItemOutputBus;
import garsavel.modularmachinery.common.tiles.me.TileMEPatternProvider;
import garsavel.modularmachinery.common.tiles.me.WorkModeSetting;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

import org.jetbrains.annotations.Nullable;

/** Networking for the Modular Machinery mod. */
public final class ModularmachineryNetwork {

	/**
	 * The class only holds static members and nested packet types, so it is never instantiated.
	 */
	private ModularmachineryNetwork() {
	}

	/**
	 * Sent as this side's channel version, and both acceptance checks compare a remote version to
	 * it with equals, so a peer holding any other string is refused by the channel.
	 */
	private static final String PROTOCOL = "32";

	/**
	 * Single channel for every packet type in this class; the lambdas supply this side's version
	 * and accept a remote version only when it equals PROTOCOL exactly.
	 */
	public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
			new ResourceLocation("modularmachinery", "main"),
			() -> PROTOCOL,
			PROTOCOL::equals,
			PROTOCOL::equals
	);

	/**
	 * Each message's id is its position in this list, starting at 0, so client and server must run
	 * the same list in the same order. Inserting a line in the middle shifts the id of every
	 * message after it. Entries given an Optional direction are accepted only in that direction;
	 * entries without one get no direction restriction from this call.
	 */
	public static void register() {
		// Incremented after each use, so after the last registration id equals the number of
		// registered types (21 here), which the log line reports as the count.
		int id = 0;
		CHANNEL.registerMessage(id++, PktSetParallelism.class, PktSetParallelism::encode, PktSetParallelism::decode, PktSetParallelism::handle);
		CHANNEL.registerMessage(id++, PktGroupInputConfig.class, PktGroupInputConfig::encode, PktGroupInputConfig::decode, PktGroupInputConfig::handle);
		CHANNEL.registerMessage(id++, PktOpenGroupInputConfig.class, PktOpenGroupInputConfig::encode, PktOpenGroupInputConfig::decode, PktOpenGroupInputConfig::handle);
		CHANNEL.registerMessage(id++, PktSyncSelection.class, PktSyncSelection::encode, PktSyncSelection::decode, PktSyncSelection::handle);
		CHANNEL.registerMessage(id++, PktSmartInterfaceUpdate.class, PktSmartInterfaceUpdate::encode, PktSmartInterfaceUpdate::decode, PktSmartInterfaceUpdate::handle);
		CHANNEL.registerMessage(id++, PktMEFluidInputBusConfig.class, PktMEFluidInputBusConfig::encode, PktMEFluidInputBusConfig::decode, PktMEFluidInputBusConfig::handle);
		CHANNEL.registerMessage(id++, PktMEPatternProviderAction.class, PktMEPatternProviderAction::encode, PktMEPatternProviderAction::decode, PktMEPatternProviderAction::handle);
		CHANNEL.registerMessage(id++, PktMEItemOutputBusStackSize.class, PktMEItemOutputBusStackSize::encode, PktMEItemOutputBusStackSize::decode, PktMEItemOutputBusStackSize::handle);
		CHANNEL.registerMessage(id++, PktMEItemOutputBusStackSizeSet.class, PktMEItemOutputBusStackSizeSet::encode, PktMEItemOutputBusStackSizeSet::decode, PktMEItemOutputBusStackSizeSet::handle);
		CHANNEL.registerMessage(id++, PktMEItemInputBusCount.class, PktMEItemInputBusCount::encode, PktMEItemInputBusCount::decode, PktMEItemInputBusCount::handle);
		CHANNEL.registerMessage(id++, PktMEItemInputBusGhost.class, PktMEItemInputBusGhost::encode, PktMEItemInputBusGhost::decode, PktMEItemInputBusGhost::handle);
		CHANNEL.registerMessage(id++, DefinitionSyncPacket.class, DefinitionSyncPacket::encode, DefinitionSyncPacket::decode, DefinitionSyncPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
		CHANNEL.registerMessage(id++, PktAutoAssemblyRequest.class, PktAutoAssemblyRequest::encode, PktAutoAssemblyRequest::decode, PktAutoAssemblyRequest::handle);
		CHANNEL.registerMessage(id++, PktMachineEditorEdit.class, PktMachineEditorEdit::encode, PktMachineEditorEdit::decode, PktMachineEditorEdit::handle);
		CHANNEL.registerMessage(id++, PktMachineEditorMachineEdit.class, PktMachineEditorMachineEdit::encode, PktMachineEditorMachineEdit::decode, PktMachineEditorMachineEdit::handle);
		// Snapshot chunks are registered as client-bound only, matching their handler, which does
		// its work only on the client dist.
		CHANNEL.registerMessage(id++, PktMachineEditorSnapshot.class, PktMachineEditorSnapshot::encode, PktMachineEditorSnapshot::decode, PktMachineEditorSnapshot::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
		CHANNEL.registerMessage(id++, PktMachineEditorAction.class, PktMachineEditorAction::encode, PktMachineEditorAction::decode, PktMachineEditorAction::handle);
		CHANNEL.registerMessage(id++, PktMachineEditorRecipeEdit.class, PktMachineEditorRecipeEdit::encode, PktMachineEditorRecipeEdit::decode, PktMachineEditorRecipeEdit::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
		CHANNEL.registerMessage(id++, PktMachineEditorRequirementAdd.class, PktMachineEditorRequirementAdd::encode, PktMachineEditorRequirementAdd::decode, PktMachineEditorRequirementAdd::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
		CHANNEL.registerMessage(id++, PktMachineEditorRequest.class, PktMachineEditorRequest::encode, PktMachineEditorRequest::decode, PktMachineEditorRequest::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
		CHANNEL.registerMessage(id++, PktMachineEditorResult.class, PktMachineEditorResult::encode, PktMachineEditorResult::decode, PktMachineEditorResult::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
		Modularmachinery.LOG.info("[MMCE] network channel registered ({} packet type(s))", id);
	}

	/** One requirement field edit submitted from the MMCE editor menu. */
	public static final class PktMachineEditorEdit {
		/**
		 * recipeName picks the recipe whose source file is edited; requirementIndex is a position
		 * in that file's "requirements" array; amount and chance are written into that entry, with
		 * amount becoming energyPerTick for energy entries; an empty itemId leaves the entry's
		 * resource unchanged.
		 */
		final String recipeName; final int requirementIndex; final int amount; final float chance; final String itemId;
		/**
		 * Null strings become empty strings, so encode never has to write a null.
		 */
		public PktMachineEditorEdit(String recipeName, int requirementIndex, int amount, float chance, String itemId) { this.recipeName = recipeName == null ? "" : recipeName; this.requirementIndex = requirementIndex; this.amount = amount; this.chance = chance; this.itemId = itemId == null ? "" : itemId; }
		public static void send(String recipeName, int requirementIndex, int amount, float chance, String itemId) { CHANNEL.sendToServer(new PktMachineEditorEdit(recipeName, requirementIndex, amount, chance, itemId)); }
		/**
		 * Write order must match decode exactly: name, index, amount, chance, item id. Both
		 * strings use the same 256 argument on the writing and reading side.
		 */
		public static void encode(PktMachineEditorEdit msg, FriendlyByteBuf buf) { buf.m_130072_(msg.recipeName, 256); buf.m_130130_(msg.requirementIndex); buf.m_130130_(msg.amount); buf.writeFloat(msg.chance); buf.m_130072_(msg.itemId, 256); }
		public static PktMachineEditorEdit decode(FriendlyByteBuf buf) { return new PktMachineEditorEdit(buf.m_130136_(256), buf.m_130242_(), buf.m_130242_(), buf.readFloat(), buf.m_130136_(256)); }
		public static void handle(PktMachineEditorEdit msg, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context context = ctx.get();
			// Queued through enqueueWork, this only sends the sender a fixed message through
			// m_5661_ and marks the packet handled; no file is read or written from this handler.
			context.enqueueWork(() -> { net.minecraft.server.level.ServerPlayer player = context.getSender(); if (player != null) player.m_5661_(net.minecraft.network.chat.Component.m_237113_("请使用新版编辑器重新提交修改"), true); });
			context.setPacketHandled(true);
		}
		/**
		 * Edits one requirement in a recipe's JSON file. Returns null once the file was replaced
		 * and a reload started; otherwise returns the text to show, and for some refusals also
		 * sends it to the player. Checks run in order: player gate and open MenuMachineEditor,
		 * numeric ranges, loader editability, then file location and JSON shape, so nothing is
		 * read from disk for a request that fails an earlier check.
		 */
		static String apply(net.minecraft.server.level.ServerPlayer player, PktMachineEditorEdit msg) {
			// Both the m_20310_(2) check and an open MenuMachineEditor in the player's f_36096_
			// are required; failing either returns the shared refusal text without sending the
			// player a message.
			if (!player.m_20310_(2) || !(player.f_36096_ instanceof garsavel.modularmachinery.common.menu.MenuMachineEditor)) return "编辑数据无效、来源只读或文件不存在，未保存修改";
			// Range gate on raw client values: index 0..512, amount 1..2,000,000,000, chance
			// finite and within 0..1. For example chance NaN fails isFinite, and amount 0 fails
			// here before any file is touched.
			if (msg.requirementIndex < 0 || msg.requirementIndex > 512 || msg.amount < 1 || msg.amount > 2_000_000_000 || !Float.isFinite(msg.chance) || msg.chance < 0f || msg.chance > 1f) { player.m_5661_(net.minecraft.network.chat.Component.m_237113_("编辑值无效"), true); return "编辑数据无效、来源只读或文件不存在，未保存修改"; }
			garsavel.modularmachinery.common.crafting.RecipeLoader recipeLoader = garsavel.modularmachinery.common.machine.MachineReloadListener.getRecipeLoader();
			// Recipes the loader reports as not source-editable are refused, and the player is
			// told to change the original source instead.
			if (!recipeLoader.isSourceEditable(msg.recipeName)) { player.m_5661_(net.minecraft.network.chat.Component.m_237113_("该配方来自适配器或脚本，必须修改其源文件"), true); return "编辑数据无效、来源只读或文件不存在，未保存修改"; }
			String source = recipeLoader.getSourcePath(msg.recipeName);
			// Paths with the internal/ or CraftTweaker: prefix are refused before any File is
			// built from them, as is a recipe with no recorded source.
			if (source == null || source.startsWith("internal/") || source.startsWith("CraftTweaker:")) return "编辑数据无效、来源只读或文件不存在，未保存修改";
			try {
				// The canonical forms resolve ".." segments and symbolic links, so the startsWith
				// test compares real locations; recipes/../config.json canonicalizes outside the
				// recipe folder and is refused. Path.startsWith compares whole name elements, so a
				// sibling folder named recipes2 does not count as inside recipes.
				java.io.File file = new java.io.File(source).getCanonicalFile();
				java.io.File root = garsavel.modularmachinery.common.data.ModDataHolder.INSTANCE.getRecipeDirectory().getCanonicalFile();
				if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) return "编辑数据无效、来源只读或文件不存在，未保存修改";
				// The file is read as UTF-8 and parsed whole; a top-level value that is not an
				// object makes getAsJsonObject throw, which the generic catch turns into a failure
				// message.
				com.google.gson.JsonObject recipeJson; try (java.io.Reader reader = java.nio.file.Files.newBufferedReader(file.toPath(), java.nio.charset.StandardCharsets.UTF_8)) { recipeJson = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject(); }
				if (!recipeJson.has("requirements") || !recipeJson.get("requirements").isJsonArray()) return "编辑数据无效、来源只读或文件不存在，未保存修改";
				com.google.gson.JsonArray requirements = recipeJson.getAsJsonArray("requirements");
				// The entry check already ensured the index is at least 0; this bounds it by the
				// real array, so index 3 in a three-entry array is refused.
				if (msg.requirementIndex >= requirements.size()) return "编辑数据无效、来源只读或文件不存在，未保存修改";
				com.google.gson.JsonObject selected = requirements.get(msg.requirementIndex).getAsJsonObject();
				String oldType = selected.has("type") ? selected.get("type").getAsString() : "";
				// Durability and fuel requirements are sent back to their own editors before the
				// type filter, so they never get amount or chance written here.
				if (garsavel.modularmachinery.common.editor.DurabilityEditor.isDurability(selected)) return "请使用耐久需求编辑窗口提交修改";
				if (garsavel.modularmachinery.common.editor.FuelEditor.isFuel(selected)) return "请使用燃料需求编辑窗口提交修改";
				// Only the item, fluid and energy type strings pass; any other type, including a
				// missing one (oldType is then ""), is refused with a player message.
				if (!"modularmachinery:item".equals(oldType) && !"modularmachinery:fluid".equals(oldType) && !"modularmachinery:energy".equals(oldType)) { player.m_5661_(net.minecraft.network.chat.Component.m_237113_("当前版本只允许编辑普通物品和流体需求"), true); return "编辑数据无效、来源只读或文件不存在，未保存修改"; }
				boolean energy = "modularmachinery:energy".equals(oldType);
				// Item entries are capped at 64 even though the entry gate allows up to
				// 2,000,000,000; amount 100 on an item requirement returns this message without
				// saving.
				if ("modularmachinery:item".equals(oldType) && msg.amount > 64) { player.m_5661_(net.minecraft.network.chat.Component.m_237113_("普通物品需求数量为 1～64，可通过批量倍率放大"), true); return "普通物品需求数量为 1～64，可通过批量倍率放大"; }
				// replace may return a different object, so the array slot is reassigned and the
				// later addProperty calls act on the object the array now holds. Any
				// IllegalArgumentException thrown in this try block reaches the dedicated catch,
				// which shows and returns its message as is.
				if (!msg.itemId.isBlank()) { selected = garsavel.modularmachinery.common.editor.RequirementResourceSelection.replace(selected, msg.itemId); requirements.set(msg.requirementIndex, selected); }
				// Energy entries take the amount as energyPerTick and ignore chance; item and
				// fluid entries get both amount and chance. addProperty replaces a key that is
				// already present.
				if (energy) selected.addProperty("energyPerTick", msg.amount);
				if (!energy) { selected.addProperty("amount", msg.amount); selected.addProperty("chance", msg.chance); }
				// The temporary file sits next to the target, so a.json is written first as
				// a.json.mmce.tmp in the same directory. The original stays untouched until the
				// new content has been written in full.
				java.nio.file.Path temp = file.toPath().resolveSibling(file.getName() + ".mmce.tmp");
				// The whole object is serialized again with pretty printing, so the rewritten file
				// takes Gson's layout, not the layout the file had before.
				String json = new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(recipeJson);
				java.nio.file.Files.writeString(temp, json, java.nio.charset.StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.TRUNCATE_EXISTING);
				// ATOMIC_MOVE replaces the target in one step where the file system supports it;
				// when that throws AtomicMoveNotSupportedException the move is repeated as a plain
				// replacing move.
				try { java.nio.file.Files.move(temp, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE); }
				catch (java.nio.file.AtomicMoveNotSupportedException ex) { java.nio.file.Files.move(temp, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING); }
				player.m_5661_(net.minecraft.network.chat.Component.m_237113_("已保存配方，正在重新加载"), true);
				// The reload starts only after the replacement is in place, so it reads the new
				// content.
				garsavel.modularmachinery.common.machine.MachineReloadListener.reloadNow();
			} catch (IllegalArgumentException invalid) { player.m_5661_(net.minecraft.network.chat.Component.m_237113_(invalid.getMessage()), true); return invalid.getMessage(); }
			catch (Exception ex) { garsavel.modularmachinery.Modularmachinery.LOG.error("[MMCE] editor could not save recipe {}", msg.recipeName, ex); player.m_5661_(net.minecraft.network.chat.Component.m_237113_("保存失败："+ex.getMessage()), true); return "保存失败："+ex.getMessage(); }
			// null tells the caller the edit was saved.
			return null;
		}
	}

	/** Edit the localized machine name exposed by the integrated MMCE editor. */
	public static final class PktMachineEditorMachineEdit {
		/**
		 * machineName picks the machine definition file; localizedName is the new display name,
		 * which apply requires to be non-blank and at most 200 characters.
		 */
		final String machineName; final String localizedName;
		public PktMachineEditorMachineEdit(String machineName, String localizedName) { this.machineName = machineName == null ? "" : machineName; this.localizedName = localizedName == null ? "" : localizedName; }
		public static void send(String machineName, String localizedName) { CHANNEL.sendToServer(new PktMachineEditorMachineEdit(machineName, localizedName)); }
		public static void encode(PktMachineEditorMachineEdit msg, FriendlyByteBuf buf) { buf.m_130072_(msg.machineName, 256); buf.m_130072_(msg.localizedName, 256); }
		/**
		 * Reads the two strings in the order encode wrote them, each with the same 256 argument.
		 */
		public static PktMachineEditorMachineEdit decode(FriendlyByteBuf buf) { return new PktMachineEditorMachineEdit(buf.m_130136_(256), buf.m_130136_(256)); }
		public static void handle(PktMachineEditorMachineEdit msg, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context context = ctx.get();
			// Like the recipe edit handler, this only sends a fixed message to the sender and
			// edits nothing.
			context.enqueueWork(() -> { net.minecraft.server.level.ServerPlayer p = context.getSender(); if (p != null) p.m_5661_(net.minecraft.network.chat.Component.m_237113_("请使用新版编辑器重新提交修改"), true); });
			context.setPacketHandled(true);
		}
		/**
		 * Rewrites the "localizedname" key of a machine JSON file inside the machinery folder.
		 * Returns null after the write and reload, otherwise a refusal or failure string. Unlike
		 * the recipe edit, its exception path only logs and returns the string; no message goes to
		 * the player.
		 */
		static String apply(net.minecraft.server.level.ServerPlayer player, PktMachineEditorMachineEdit msg) {
			// All request checks are combined into one test: the m_20310_(2) gate, an open
			// MenuMachineEditor, non-blank names, and the 200 character cap on the new name.
			if (!player.m_20310_(2) || !(player.f_36096_ instanceof garsavel.modularmachinery.common.menu.MenuMachineEditor) || msg.machineName.isBlank() || msg.localizedName.isBlank() || msg.localizedName.length() > 200) return "编辑数据无效、来源只读或文件不存在，未保存修改";
			try {
				String source = garsavel.modularmachinery.common.machine.MachineReloadListener.getLoader().getSourcePath(msg.machineName);
				// A machine with no recorded source gives null here, which the containment check
				// below refuses.
				java.io.File file = source == null ? null : new java.io.File(source).getCanonicalFile();
				java.io.File root = garsavel.modularmachinery.common.data.ModDataHolder.INSTANCE.getMachineryDirectory().getCanonicalFile();
				// Same canonical containment rule as the recipe edit, but against the machinery
				// folder.
				if (file == null || !file.toPath().startsWith(root.toPath()) || !file.isFile()) return "编辑数据无效、来源只读或文件不存在，未保存修改";
				com.google.gson.JsonObject machineJson; try (java.io.Reader reader = java.nio.file.Files.newBufferedReader(file.toPath(), java.nio.charset.StandardCharsets.UTF_8)) { machineJson = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject(); }
				// The stored value is whatever MachineNameFormatting.display returns for the
				// input, not necessarily the raw text; the rest of the object is written back
				// unchanged but with pretty printing.
				machineJson.addProperty("localizedname", garsavel.modularmachinery.common.editor.MachineNameFormatting.display(msg.localizedName));
				// Same temp-then-move write as the recipe edit, so the original file stays whole
				// until the replacement is complete.
				java.nio.file.Path temp = file.toPath().resolveSibling(file.getName() + ".mmce.tmp");
				java.nio.file.Files.writeString(temp, new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(machineJson), java.nio.charset.StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.TRUNCATE_EXISTING);
				try { java.nio.file.Files.move(temp, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE); }
				catch (java.nio.file.AtomicMoveNotSupportedException ex) { java.nio.file.Files.move(temp, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING); }
				player.m_5661_(net.minecraft.network.chat.Component.m_237113_("已保存机器名称，正在重新加载"), true);
				garsavel.modularmachinery.common.machine.MachineReloadListener.reloadNow();
				return null;
			} catch (Exception ex) { garsavel.modularmachinery.Modularmachinery.LOG.error("[MMCE] editor could not save machine {}", msg.machineName, ex); return "保存失败："+ex.getMessage(); }
		}
	}

	/** One bounded chunk of a client editor snapshot. */
	public record PktMachineEditorSnapshot(int containerId, UUID transfer, int totalBytes, int offset, byte[] data) {
		/**
		 * Every chunk but the last carries exactly 24,576 bytes, and offsets must be multiples of
		 * this. A 50,000 byte snapshot travels as offsets 0, 24,576 and 49,152, the last carrying
		 * 848 bytes.
		 */
		public static final int CHUNK_BYTES = 24 * 1024;
		/**
		 * Caps one transfer at 16,777,216 bytes, so a transfer has at most 683 chunks (16,777,216
		 * / 24,576, rounded up).
		 */
		public static final int MAX_SNAPSHOT_BYTES = 16 * 1024 * 1024;
		/**
		 * The compact constructor also runs for records built by decode, so a malformed chunk
		 * throws IllegalArgumentException before handle is reached. data must be exactly
		 * min(CHUNK_BYTES, totalBytes - offset) long, which makes only the final chunk allowed to
		 * be short, and offset must lie below totalBytes.
		 */
		public PktMachineEditorSnapshot {
			if (containerId < 0 || transfer == null || totalBytes < 1 || totalBytes > MAX_SNAPSHOT_BYTES || offset < 0 || offset >= totalBytes || offset % CHUNK_BYTES != 0 || data == null || data.length != Math.min(CHUNK_BYTES, totalBytes - offset))
				throw new IllegalArgumentException("Invalid machine editor snapshot chunk");
		}
		/**
		 * Field order must match decode: container id, transfer UUID, total size, offset, then the
		 * byte array last.
		 */
		public static void encode(PktMachineEditorSnapshot msg, FriendlyByteBuf buf) { buf.m_130130_(msg.containerId); buf.m_130077_(msg.transfer); buf.m_130130_(msg.totalBytes); buf.m_130130_(msg.offset); buf.m_130087_(msg.data); }
		/**
		 * The byte array read is given CHUNK_BYTES as its argument, and the built record then goes
		 * through the constructor's checks.
		 */
		public static PktMachineEditorSnapshot decode(FriendlyByteBuf buf) { return new PktMachineEditorSnapshot(buf.m_130242_(), buf.m_130259_(), buf.m_130242_(), buf.m_130242_(), buf.m_130101_(CHUNK_BYTES)); }
		public static void handle(PktMachineEditorSnapshot msg, Supplier<NetworkEvent.Context> ctx) {
			// The receive call is wrapped in DistExecutor so it runs only on the client dist; on a
			// dedicated server the supplier is not run and the client class is not called.
			NetworkEvent.Context context = ctx.get(); context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> garsavel.modularmachinery.client.ClientMachineEditorSnapshot.receive(msg))); context.setPacketHandled(true);
		}
	}

	/** Editor operations on machine and recipe files. Recipe creation refuses to overwrite an existing file. */
	public static final class PktMachineEditorAction {
		/**
		 * Action codes carried as one byte; apply compares msg.action with these and refuses any
		 * other value.
		 */
		public static final byte DELETE_MACHINE = 1, DELETE_RECIPE = 2, DELETE_REQUIREMENT = 3, ADD_ITEM_REQUIREMENT = 4, SET_RECIPE_TIME = 5, CREATE_RECIPE = 6;
		/**
		 * Fields are shared across actions: machineName serves DELETE_MACHINE and CREATE_RECIPE,
		 * recipeName the recipe actions, value holds an item id, a recipe time as decimal text, or
		 * the new recipe name, and output picks input or output for an added item.
		 * requirementIndex is -1 where unused.
		 */
		final byte action; final String machineName; final String recipeName; final int requirementIndex; final String value; final boolean output;
		public PktMachineEditorAction(byte action, String machineName, String recipeName, int requirementIndex, String value, boolean output) {
			this.action = action; this.machineName = machineName == null ? "" : machineName; this.recipeName = recipeName == null ? "" : recipeName; this.requirementIndex = requirementIndex; this.value = value == null ? "" : value; this.output = output;
		}
		/**
		 * Each helper sets only the fields its action reads and fills the rest with "", -1 or
		 * false.
		 */
		public static void deleteMachine(String machineName) { send(new PktMachineEditorAction(DELETE_MACHINE, machineName, "", -1, "", false)); }
		public static void deleteRecipe(String recipeName) { send(new PktMachineEditorAction(DELETE_RECIPE, "", recipeName, -1, "", false)); }
		public static void deleteRequirement(String recipeName, int index) { send(new PktMachineEditorAction(DELETE_REQUIREMENT, "", recipeName, index, "", false)); }
		public static void addItemRequirement(String recipeName, String itemId, boolean output) { send(new PktMachineEditorAction(ADD_ITEM_REQUIREMENT, "", recipeName, -1, itemId, output)); }
		/**
		 * The time travels as text in value and is parsed back in apply; 40 is sent as "40".
		 */
		public static void setRecipeTime(String recipeName, int time) { send(new PktMachineEditorAction(SET_RECIPE_TIME, "", recipeName, -1, Integer.toString(time), false)); }
		/**
		 * CREATE_RECIPE reads the new recipe name from value and the owning machine from
		 * machineName; recipeName stays empty.
		 */
		public static void createRecipe(String machineName, String recipeName) { send(new PktMachineEditorAction(CREATE_RECIPE, machineName, "", -1, recipeName, false)); }
		private static void send(PktMachineEditorAction msg) {
			CHANNEL.sendToServer(msg);
		}

		/**
		 * Write order must match decode: action byte, machine name, recipe name, index, value,
		 * output flag; the three strings use the same 256 argument on both sides.
		 */
		public static void encode(PktMachineEditorAction msg, FriendlyByteBuf buf) {
			buf.writeByte(msg.action);
			buf.m_130072_(msg.machineName, 256);
			buf.m_130072_(msg.recipeName, 256);
			buf.m_130130_(msg.requirementIndex);
			buf.m_130072_(msg.value, 256);
			buf.writeBoolean(msg.output);
		}
		/**
		 * Reads the fields back in encode's order; the constructor turns no value into null, so
		 * apply can call string methods directly.
		 */
		public static PktMachineEditorAction decode(FriendlyByteBuf buf) { return new PktMachineEditorAction(buf.readByte(), buf.m_130136_(256), buf.m_130136_(256), buf.m_130242_(), buf.m_130136_(256), buf.readBoolean()); }
		public static void handle(PktMachineEditorAction msg, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context context = ctx.get();
			// Only sends the sender a fixed message; apply is not called from this handler.
			context.enqueueWork(() -> { net.minecraft.server.level.ServerPlayer p = context.getSender(); if (p != null) p.m_5661_(net.minecraft.network.chat.Component.m_237113_("请使用新版编辑器重新提交修改"), true); });
			context.setPacketHandled(true);
		}

		/**
		 * Performs one file-level editor action, then reloads. Returns null after success,
		 * otherwise a refusal or failure string. DELETE_MACHINE and CREATE_RECIPE work on the
		 * machinery and recipe folders directly; every other code first resolves recipeName to an
		 * editable source file inside the recipe folder.
		 */
		static String apply(net.minecraft.server.level.ServerPlayer player, PktMachineEditorAction msg) {
			if (!player.m_20310_(2) || !(player.f_36096_ instanceof garsavel.modularmachinery.common.menu.MenuMachineEditor)) {
				return "编辑数据无效、来源只读或文件不存在，未保存修改";
			}
			// -1 is the "no index" value the helpers send, and 0..512 is the range
			// DELETE_REQUIREMENT may use; value is held to 256 characters, the same bound used on
			// the wire.
			if (msg.value.length() > 256 || msg.requirementIndex < -1 || msg.requirementIndex > 512) {
				return "编辑数据无效、来源只读或文件不存在，未保存修改";
			}
			try {
				if (msg.action == DELETE_MACHINE) {
					// Resolves the machine's recorded source path; with no source the file stays
					// null and is refused below.
					String source = garsavel.modularmachinery.common.machine.MachineReloadListener.getLoader().getSourcePath(msg.machineName);
					java.io.File file = source == null ? null : new java.io.File(source).getCanonicalFile();
					java.io.File root = garsavel.modularmachinery.common.data.ModDataHolder.INSTANCE.getMachineryDirectory().getCanonicalFile();
					// Same canonical containment test as the edits, against the machinery folder,
					// so only a regular file inside it can be deleted.
					if (file == null || !file.toPath().startsWith(root.toPath()) || !file.isFile()) return "编辑数据无效、来源只读或文件不存在，未保存修改";
					java.nio.file.Files.delete(file.toPath());
				} else if (msg.action == CREATE_RECIPE) {
					// The machine must be known to the loader; a recipe for an unknown machine, or
					// a blank name, is refused before any path is built.
					if (msg.machineName.isBlank() || msg.value.isBlank() || garsavel.modularmachinery.common.machine.MachineReloadListener.getLoader().findByName(msg.machineName) == null) return "编辑数据无效、来源只读或文件不存在，未保存修改";
					java.io.File root = garsavel.modularmachinery.common.data.ModDataHolder.INSTANCE.getRecipeDirectory().getCanonicalFile();
					// Every character outside letters, digits, underscore, dot and hyphen becomes
					// an underscore, so "My Recipe!" becomes "My_Recipe_".
					String fileName = msg.value.replaceAll("[^A-Za-z0-9_.-]", "_");
					// The name must start with a letter or digit and be 1 to 121 characters long,
					// so "..", ".hidden" and "_x" are refused; no path separator can remain after
					// the replacement above.
					if (!fileName.matches("[A-Za-z0-9][A-Za-z0-9_.-]{0,120}")) return "编辑数据无效、来源只读或文件不存在，未保存修改";
					java.io.File file = new java.io.File(root, fileName + ".json").getCanonicalFile();
					// An existing file is refused here, and CREATE_NEW below makes the write
					// itself fail if a file appears in between, so creation never overwrites a
					// recipe.
					if (!file.toPath().startsWith(root.toPath()) || file.exists()) return "编辑数据无效、来源只读或文件不存在，未保存修改";
					com.google.gson.JsonObject created = new com.google.gson.JsonObject();
					// New recipes start with recipeTime 20, registryName equal to the sanitized
					// file name, and an empty requirements array; reaching this branch does not
					// depend on recipeName.
					created.addProperty("machine", msg.machineName); created.addProperty("registryName", fileName); created.addProperty("recipeTime", 20); created.add("requirements", new com.google.gson.JsonArray());
					java.nio.file.Files.writeString(file.toPath(), new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(created), java.nio.charset.StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE_NEW);
				} else {
					garsavel.modularmachinery.common.crafting.RecipeLoader recipeLoader = garsavel.modularmachinery.common.machine.MachineReloadListener.getRecipeLoader();
					// This check uses recipeName, so an unknown action byte also passes through
					// here and may be refused before the final else is reached.
					if (!recipeLoader.isSourceEditable(msg.recipeName)) return "编辑数据无效、来源只读或文件不存在，未保存修改";
					String source = recipeLoader.getSourcePath(msg.recipeName);
					java.io.File file = source == null ? null : new java.io.File(source).getCanonicalFile();
					java.io.File root = garsavel.modularmachinery.common.data.ModDataHolder.INSTANCE.getRecipeDirectory().getCanonicalFile();
					if (file == null || !file.toPath().startsWith(root.toPath()) || !file.isFile()) return "编辑数据无效、来源只读或文件不存在，未保存修改";
					// DELETE_RECIPE removes the file outright; every remaining action reads,
					// changes and rewrites it.
					if (msg.action == DELETE_RECIPE) java.nio.file.Files.delete(file.toPath());
					else {
						com.google.gson.JsonObject editedRecipe; try (java.io.Reader reader = java.nio.file.Files.newBufferedReader(file.toPath(), java.nio.charset.StandardCharsets.UTF_8)) { editedRecipe = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject(); }
						if (msg.action == DELETE_REQUIREMENT) {
							// The index must fall inside the current array, so the -1 sent by the
							// other helpers fails here, as does a file without a requirements
							// array.
							if (!editedRecipe.has("requirements") || !editedRecipe.get("requirements").isJsonArray() || msg.requirementIndex < 0 || msg.requirementIndex >= editedRecipe.getAsJsonArray("requirements").size()) return "编辑数据无效、来源只读或文件不存在，未保存修改";
							// Removing the last remaining requirement is refused, so this action
							// never leaves a recipe with an empty list.
							if (editedRecipe.getAsJsonArray("requirements").size() == 1) { player.m_5661_(net.minecraft.network.chat.Component.m_237113_("配方至少需要一个需求，请先添加替代需求，或删除整个配方"), true); return "配方至少需要一个需求，请先添加替代需求，或删除整个配方"; }
							editedRecipe.getAsJsonArray("requirements").remove(msg.requirementIndex);
						} else if (msg.action == ADD_ITEM_REQUIREMENT) {
							// The value must parse to a ResourceLocation and pass the registry
							// check on the next line; a null parse result or a failed lookup is
							// refused.
							net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(msg.value);
							if (id == null || !net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7804_(id)) return "编辑数据无效、来源只读或文件不存在，未保存修改";
							// New entries are fixed at amount 1 and chance 1.0, and io-type is
							// "output" when msg.output is true, otherwise "input".
							com.google.gson.JsonObject requirement = new com.google.gson.JsonObject(); requirement.addProperty("type", "modularmachinery:item"); requirement.addProperty("io-type", msg.output ? "output" : "input"); requirement.addProperty("item", id.toString()); requirement.addProperty("amount", 1); requirement.addProperty("chance", 1.0f);
							// A file lacking a requirements array, or holding a non-array under
							// that key, gets a new empty array before the append.
							if (!editedRecipe.has("requirements") || !editedRecipe.get("requirements").isJsonArray()) editedRecipe.add("requirements", new com.google.gson.JsonArray());
							editedRecipe.getAsJsonArray("requirements").add(requirement);
						} else if (msg.action == SET_RECIPE_TIME) {
							// Non-numeric text is refused; parsed times must lie in
							// 1..2,000,000,000, so "0" and "-5" are refused too.
							int time; try { time = Integer.parseInt(msg.value); } catch (NumberFormatException ex) { return "编辑数据无效、来源只读或文件不存在，未保存修改"; }
							if (time < 1 || time > 2_000_000_000) return "编辑数据无效、来源只读或文件不存在，未保存修改";
							editedRecipe.addProperty("recipeTime", time);
						} else return "编辑数据无效、来源只读或文件不存在，未保存修改";
						// Same temporary sibling file and replacing move as the other editor
						// writes.
						java.nio.file.Path temp = file.toPath().resolveSibling(file.getName() + ".mmce.tmp");
						java.nio.file.Files.writeString(temp, new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(editedRecipe), java.nio.charset.StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.TRUNCATE_EXISTING);
						try { java.nio.file.Files.move(temp, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE); }
						catch (java.nio.file.AtomicMoveNotSupportedException ex) { java.nio.file.Files.move(temp, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING); }
					}
				}
				// Reached after every successful branch, including machine deletion, recipe
				// creation and recipe deletion.
				player.m_5661_(net.minecraft.network.chat.Component.m_237113_("编辑已保存，正在重新加载"), true);
				garsavel.modularmachinery.common.machine.MachineReloadListener.reloadNow();
			} catch (Exception ex) { garsavel.modularmachinery.Modularmachinery.LOG.error("[MMCE] editor action failed", ex); player.m_5661_(net.minecraft.network.chat.Component.m_237113_("编辑失败："+ex.getMessage()), true); return "保存失败："+ex.getMessage(); }
			return null;
		}
	}

	/** Request that the server attempts to build a machine. */
	public static final class PktAutoAssemblyRequest {
		/**
		 * pos is the block the assembly request names; dynamicPatternSize is handed to
		 * AutoAssemblyEvents.processAssemblyRequest after negatives are raised to 0.
		 */
		private final BlockPos pos; private final int dynamicPatternSize;
		public PktAutoAssemblyRequest(BlockPos pos, int dynamicPatternSize) { this.pos = pos; this.dynamicPatternSize = dynamicPatternSize; }
		public static void send(BlockPos pos, int dynamicPatternSize) { CHANNEL.sendToServer(new PktAutoAssemblyRequest(pos, dynamicPatternSize)); }
		public static void encode(PktAutoAssemblyRequest msg, FriendlyByteBuf buf) { buf.m_130064_(msg.pos); buf.m_130130_(msg.dynamicPatternSize); }
		/**
		 * Reads position then size, the order encode wrote them.
		 */
		public static PktAutoAssemblyRequest decode(FriendlyByteBuf buf) { return new PktAutoAssemblyRequest(buf.m_130135_(), buf.m_130242_()); }
		public static void handle(PktAutoAssemblyRequest msg, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context c = ctx.get();
			// The sender is read before enqueueWork; with no sender nothing is queued, but the
			// packet is still marked handled.
			net.minecraft.server.level.ServerPlayer player = c.getSender();
			if (player != null) {
				// Math.max keeps the size non-negative, so -3 becomes 0 while 4 passes unchanged.
				c.enqueueWork(() -> garsavel.modularmachinery.common.event.AutoAssemblyEvents.processAssemblyRequest(player.m_284548_(), player, msg.pos, Math.max(0, msg.dynamicPatternSize)));
			}
			c.setPacketHandled(true);
		}
	}

	/** Client->Server: set/update parallelism of a controller. */
	public static final class PktSetParallelism {
		private final BlockPos pos;
		private final int value;

		public PktSetParallelism(BlockPos pos, int value) {
			this.pos = pos;
			this.value = value;
		}

		/** Clamp a requested parallelism value to the controller's actual maximum. */
		public static int clampParallelism(int requested, int max) {
			// A reported max of 0 or below is treated as 1. Examples: requested 0 with max 8 gives
			// 1; requested 20 with max 8 gives 8; requested 5 with max 0 gives 1.
			int safeMax = Math.max(1, max);
			return Math.min(Math.max(requested, 1), safeMax);
		}

		public static void send(BlockPos pos, int value) {
			CHANNEL.sendToServer(new PktSetParallelism(pos, value));
		}

		/**
		 * Position first, then value; decode reads in the same order.
		 */
		public static void encode(PktSetParallelism msg, FriendlyByteBuf buf) {
			buf.m_130064_(msg.pos);
			buf.m_130130_(msg.value);
		}

		public static PktSetParallelism decode(FriendlyByteBuf buf) {
			return new PktSetParallelism(buf.m_130135_(), buf.m_130242_());
		}

		public static void handle(PktSetParallelism msg, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context c = ctx.get();
			// The change runs on the server thread; a missing sender drops the request.
			c.enqueueWork(() -> {
				net.minecraft.server.level.ServerPlayer player = c.getSender();
				if (player == null) {
					return;
				}
				// Server side: clamp to controller's imposed max and apply
				apply((ServerLevel) player.m_9236_(), player, msg.pos, msg.value);
			});
			c.setPacketHandled(true);
		}

		/** Apply a requested parallelism after range and controller-type validation. */
		public static boolean apply(ServerLevel level, ServerPlayer player, BlockPos pos, int value) {
			if (level == null || player == null) {
				return false;
			}
			// The reach test uses the block centre, hence the 0.5 offsets. Results above 64
			// reject the request before the block entity is looked up.
			if (player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) > 64) {
				return false;
			}
			// The value is clamped against this tile's own getMaxParallelism, so 1000 sent to a
			// controller reporting 16 stores 16.
			if (level.m_7702_(pos) instanceof TileParallelController ctrl) {
				ctrl.setParallelism(clampParallelism(value, ctrl.getMaxParallelism()));
				return true;
			}
			return false;
		}
	}

	/** Client->Server: configure group input behavior for a machine tile. */
	public static final class PktGroupInputConfig {
		private final BlockPos pos;
		private final int groupId;
		private final boolean groupInput;

		public PktGroupInputConfig(BlockPos pos, int groupId, boolean groupInput) {
			this.pos = pos;
			this.groupId = groupId;
			this.groupInput = groupInput;
		}

		/**
		 * Negative ids become 0 and others pass unchanged, so -7 becomes 0 and 3 stays 3.
		 */
		public static int clampGroupId(int requested) {
			return Math.max(0, requested);
		}

		public static void send(BlockPos pos, int groupId, boolean groupInput) {
			CHANNEL.sendToServer(new PktGroupInputConfig(pos, groupId, groupInput));
		}

		/**
		 * Position, group id, then flag; decode reads them in this order.
		 */
		public static void encode(PktGroupInputConfig msg, FriendlyByteBuf buf) {
			buf.m_130064_(msg.pos);
			buf.m_130130_(msg.groupId);
			buf.writeBoolean(msg.groupInput);
		}

		public static PktGroupInputConfig decode(FriendlyByteBuf buf) {
			return new PktGroupInputConfig(buf.m_130135_(), buf.m_130242_(), buf.readBoolean());
		}

		public static void handle(PktGroupInputConfig msg, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context c = ctx.get();
			c.enqueueWork(() -> {
				net.minecraft.server.level.ServerPlayer player = c.getSender();
				if (player == null) {
					return;
				}

				// The position comes from the client, so the reach test comes before the tile
				// lookup and the tile type is checked before any change.
				// Validate distance to reduce abuse: require player near the machine
				if (player.m_20275_(msg.pos.m_123341_() + 0.5, msg.pos.m_123342_() + 0.5, msg.pos.m_123343_() + 0.5) > 64) return;
				var be = player.m_9236_().m_7702_(msg.pos);
				if (be instanceof MachineGroupInput mgi) {
					// Only allow enabling group input when the machine capability allows it.
					mgi.setGroupInput(msg.groupInput && mgi.canGroupInput());
					// Set after the group flag, and clamped whether or not group input ended up
					// enabled.
					mgi.setGroupId(clampGroupId(msg.groupId));
				}
			});
			c.setPacketHandled(true);
		}
	}

	/** Client -> Server: open the group input config screen for a machine (server-side will call NetworkHooks.openScreen). */
	public static final class PktOpenGroupInputConfig {
		private final BlockPos pos;

		public PktOpenGroupInputConfig(BlockPos pos) {
			this.pos = pos;
		}

		public static void send(BlockPos pos) {
			CHANNEL.sendToServer(new PktOpenGroupInputConfig(pos));
		}

		/**
		 * Only the position is sent; the server decides everything else.
		 */
		public static void encode(PktOpenGroupInputConfig msg, FriendlyByteBuf buf) {
			buf.m_130064_(msg.pos);
		}

		public static PktOpenGroupInputConfig decode(FriendlyByteBuf buf) {
			return new PktOpenGroupInputConfig(buf.m_130135_());
		}

		public static void handle(PktOpenGroupInputConfig msg, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context c = ctx.get();
			c.enqueueWork(() -> {
				net.minecraft.server.level.ServerPlayer player = c.getSender();
				if (player == null) return;
				// Validate player is close enough
				if (player.m_20275_(msg.pos.m_123341_() + 0.5, msg.pos.m_123342_() + 0.5, msg.pos.m_123343_() + 0.5) > 64) return;
				var be = player.m_9236_().m_7702_(msg.pos);
				// Only a MachineGroupInput at pos opens the screen. The same pos goes to
				// MenuGroupInputConfig on the server and as the extra data of
				// NetworkHooks.openScreen, which sends it to the client so its menu is built for
				// the same block.
				if (!(be instanceof MachineGroupInput)) return;

					// Server-side: open the menu for the client
					net.minecraftforge.network.NetworkHooks.openScreen(player, new net.minecraft.world.SimpleMenuProvider((wid, inv, pl) -> new MenuGroupInputConfig(wid, inv, msg.pos), net.minecraft.network.chat.Component.m_237115_("gui.groupinputconfig.title")), msg.pos);
			});
			c.setPacketHandled(true);
		}
	}

	/** Server → Client: sync selection corners */
	public static final class PktSyncSelection {
		/**
		 * Either corner may be null, meaning that corner is not set; the constructor passes
		 * non-null corners through m_7949_ before storing them.
		 */
		@Nullable private final BlockPos firstCorner;
		@Nullable private final BlockPos secondCorner;

		public PktSyncSelection(@Nullable BlockPos firstCorner, @Nullable BlockPos secondCorner) {
			this.firstCorner = firstCorner == null ? null : firstCorner.m_7949_();
			this.secondCorner = secondCorner == null ? null : secondCorner.m_7949_();
		}

		/**
		 * First corner, then second, each through m_236821_ with a position writer; decode reads
		 * them back with m_236868_ in the same order, so swapping either side swaps the corners.
		 */
		public static void encode(PktSyncSelection msg, FriendlyByteBuf buf) {
			buf.m_236821_(msg.firstCorner, (b, p) -> b.m_130064_(p));
			buf.m_236821_(msg.secondCorner, (b, p) -> b.m_130064_(p));
		}

		public static PktSyncSelection decode(FriendlyByteBuf buf) {
			BlockPos c1 = buf.m_236868_((b) -> b.m_130135_());
			BlockPos c2 = buf.m_236868_((b) -> b.m_130135_());
			return new PktSyncSelection(c1, c2);
		}

		/**
		 * The assignment runs in the handler itself, not through enqueueWork, and replaces
		 * PlayerStructureSelectionHelper.clientSelection with a new StructureSelection built from
		 * both corners.
		 */
		public static void handle(PktSyncSelection msg, Supplier<NetworkEvent.Context> ctx) {
			// Store the synced selection for the client
			PlayerStructureSelectionHelper.clientSelection = new PlayerStructureSelectionHelper.StructureSelection(msg.firstCorner, msg.secondCorner);
			ctx.get().setPacketHandled(true);
		}
	}

	/** Client -> Server: update a manual-input value on a Smart Interface. */
	public static final class PktSmartInterfaceUpdate {
		private final BlockPos interfacePos;
		/**
		 * Key handed to getMachineData to pick which value on the interface is changed.
		 */
		private final String type;
		private final float value;

		public PktSmartInterfaceUpdate(BlockPos interfacePos, String type, float value) {
			// The position goes through m_7949_ before storage; passing null here throws, since a
			// method is called on it.
			this.interfacePos = interfacePos.m_7949_();
			this.type = type;
			this.value = value;
		}

		public static void send(BlockPos interfacePos, String type, float value) {
			CHANNEL.sendToServer(new PktSmartInterfaceUpdate(interfacePos, type, value));
		}

		public static void encode(PktSmartInterfaceUpdate msg, FriendlyByteBuf buf) {
			buf.m_130064_(msg.interfacePos);
			// Order is position, type, value; type is written with m_130070_ and read back with
			// m_130277_.
			buf.m_130070_(msg.type);
			buf.writeFloat(msg.value);
		}

		public static PktSmartInterfaceUpdate decode(FriendlyByteBuf buf) {
			return new PktSmartInterfaceUpdate(buf.m_130135_(), buf.m_130277_(), buf.readFloat());
		}

		public static void handle(PktSmartInterfaceUpdate msg, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context c = ctx.get();
			c.enqueueWork(() -> {
				ServerPlayer player = c.getSender();
				if (player == null) {
					return;
				}
				// Server side: update the machine data
				apply((ServerLevel) player.m_9236_(), player, msg.interfacePos, msg.type, msg.value);
			});
			c.setPacketHandled(true);
		}

		/** Apply a Smart Interface edit after validating the player's open menu and range. */
		public static boolean apply(ServerLevel level, ServerPlayer player, BlockPos interfacePos, String type, float value) {
			if (level == null || player == null || type == null) {
				return false;
			}

			// The player's open menu must be a MenuSmartInterface for exactly this position;
			// BlockPos equality compares coordinates, so a request naming another block is refused
			// even when it is in reach.
			if (!(player.f_36096_ instanceof MenuSmartInterface menu) || !menu.getInterfacePos().equals(interfacePos)) {
				return false;
			}
			if (player.m_20275_(interfacePos.m_123341_() + 0.5, interfacePos.m_123342_() + 0.5, interfacePos.m_123343_() + 0.5) > 64) {
				return false;
			}
			if (level.m_7702_(interfacePos) instanceof TileSmartInterface iface) {
				TileSmartInterface.SmartInterfaceProvider provider = iface.provideComponent();
				// An unknown type key gives null and leaves the interface unchanged.
				TileSmartInterface.Data data = provider.getMachineData(type);
				if (data == null) {
					return false;
				}

				data.setNumber(value);
				// trigger recipe recalculation so changes are visible immediately
				TileSmartInterface.onDataUpdate(iface, data);
				// Called after onDataUpdate, once the new number has been stored.
				iface.markForUpdate();
				return true;
			}
			return false;
		}
	}

	/** Client -> Server: configure an ME fluid input bus ghost slot. */
	public static final class PktMEFluidInputBusConfig {
		/**
		 * Written in place of a fluid id for empty stacks; readFluid maps it back to
		 * FluidStack.EMPTY.
		 */
		private static final int FLUID_NONE = -1;
		private final BlockPos pos;
		private final int slot;
		private final FluidStack fluid;

		public PktMEFluidInputBusConfig(BlockPos pos, int slot, FluidStack fluid) {
			this.pos = pos.m_7949_();
			this.slot = slot;
			// Stored as a copy or as EMPTY, never null, so encode can always call writeFluid.
			this.fluid = fluid == null ? FluidStack.EMPTY : fluid.copy();
		}

		public static void send(BlockPos pos, int slot, FluidStack fluid) {
			CHANNEL.sendToServer(new PktMEFluidInputBusConfig(pos, slot, fluid));
		}

		public static void encode(PktMEFluidInputBusConfig msg, FriendlyByteBuf buf) {
			buf.m_130064_(msg.pos);
			buf.m_130130_(msg.slot);
			writeFluid(buf, msg.fluid);
		}

		public static PktMEFluidInputBusConfig decode(FriendlyByteBuf buf) {
			return new PktMEFluidInputBusConfig(buf.m_130135_(), buf.m_130242_(), readFluid(buf));
		}

		/**
		 * Writes two values: the fluid's integer id from BuiltInRegistries.f_257020_, then the
		 * amount. Only these two are sent, so tag data on the stack does not cross the network. A
		 * null or empty stack writes -1 and 0.
		 */
		public static void writeFluid(FriendlyByteBuf buf, FluidStack stack) {
			if (stack == null || stack.isEmpty()) {
				buf.m_130130_(FLUID_NONE);
				buf.m_130130_(0);
				return;
			}
			buf.m_130130_(net.minecraft.core.registries.BuiltInRegistries.f_257020_.m_7447_(stack.getFluid()));
			buf.m_130130_(stack.getAmount());
		}

		/**
		 * Reverse of writeFluid. Id -1, an amount of 0 or less, a lookup giving null, or a lookup
		 * giving Fluids.f_76191_ all yield FluidStack.EMPTY; a packet with id 5 and amount 0
		 * decodes to EMPTY whatever the id.
		 */
		public static FluidStack readFluid(FriendlyByteBuf buf) {
			int fluidId = buf.m_130242_();
			int amount = buf.m_130242_();
			if (fluidId == FLUID_NONE || amount <= 0) {
				return FluidStack.EMPTY;
			}
			net.minecraft.world.level.material.Fluid fluid =
					net.minecraft.core.registries.BuiltInRegistries.f_257020_.m_7942_(fluidId);
			if (fluid == null || fluid == net.minecraft.world.level.material.Fluids.f_76191_) {
				return FluidStack.EMPTY;
			}
			return new FluidStack(fluid, amount);
		}

		public static void handle(PktMEFluidInputBusConfig msg, Supplier<NetworkEvent.Context> ctx) {
			NetworkEvent.Context c = ctx.get();
			c.enqueueWork(() -> {
				net.minecraft.server.level.ServerPlayer player = c.getSender();
				if (player == null) {
					return;
				}
				apply(player, msg.pos, msg.slot, msg.fluid);
			});
			c.setPacketHandled(true);
		}

		/** Configure a fluid slot only while this exact bus is open for the sending player. */
		public static boolean apply(ServerPlayer player, BlockPos pos, int slot, FluidStack fluid) {
			AbstractContainerMenu menu = player.f_36096_;
			if (!MenuMEFluidInputBus.isOpenFor(menu, pos)) {
				return false;
			}
			MenuMEFluidInputBus fluidMenu = (MenuMEFluidInputBus) menu;
			MenuMEFluidInputBus.ConfigSlot configSlot = fluidMenu.configSlotAt(slot);
			if (configSlot == null) {
				return false;
			}
			return configSlot.configureFrom(player, fluid);
		}
	}

	/**
	 * Server-bound request for a pattern provider: RETURN_ITEMS calls returnToNetwork,
	 * SET_WORK_MODE sets the mode from the ordinal carried in workMode. Both require the sender to
	 * have this provider's menu open.
	 */
	public static final class PktMEPatternProviderAction {
		private final BlockPos pos; private final int action; private final int workMode;
		/**
		 * Action codes sent as an int; any other value falls to the switch's default and is
		 * refused.
		 */
		public static final int RETURN_ITEMS = 0; public static final int SET_WORK_MODE = 1;
		/**
		 * The two-argument form sends workMode 0, which RETURN_ITEMS does not read.
		 */
		public PktMEPatternProviderAction(BlockPos pos, int action) { this(pos, action, 0); }
		public PktMEPatternProviderAction(BlockPos pos, int action, int workMode) { this.pos = pos; this.action = action; this.workMode = workMode; }
		public static PktMEPatternProviderAction workMode(BlockPos pos, int ordinal) { return new PktMEPatternProviderAction(pos, SET_WORK_MODE, ordinal); }
		public static PktMEPatternProviderAction returnItems(BlockPos pos) { return new PktMEPatternProviderAction(pos, RETURN_ITEMS); }
		public static void sendWorkMode(BlockPos pos, int ordinal) { CHANNEL.sendToServer(new PktMEPatternProviderAction(pos, SET_WORK_MODE, ordinal)); }
		public static void sendReturnItems(BlockPos pos) { CHANNEL.sendToServer(returnItems(pos)); }
		/**
		 * Position, action, work mode; decode reads the same order.
		 */
		public static void encode(PktMEPatternProviderAction msg, FriendlyByteBuf buf) { buf.m_130064_(msg.pos); buf.m_130130_(msg.action); buf.m_130130_(msg.workMode); }
		public static PktMEPatternProviderAction decode(FriendlyByteBuf buf) { return new PktMEPatternProviderAction(buf.m_130135_(), buf.m_130242_(), buf.m_130242_()); }
		public static void handle(PktMEPatternProviderAction msg, Supplier<NetworkEvent.Context> ctx) { NetworkEvent.Context c = ctx.get(); c.enqueueWork(() -> { net.minecraft.server.level.ServerPlayer player = c.getSender(); if (player == null) return; apply((net.minecraft.server.level.ServerLevel) player.m_9236_(), player, msg.pos, msg.action, msg.workMode); }); c.setPacketHandled(true); }
		/**
		 * RETURN_ITEMS returns true once returnToNetwork has run. SET_WORK_MODE returns true only
		 * when the provider reports the requested setting afterwards, so a setter that keeps its
		 * old value shows up as false.
		 */
		public static boolean apply(net.minecraft.server.level.ServerLevel level, net.minecraft.server.level.ServerPlayer player, BlockPos pos, int action, int workMode) {
			if (level == null || player == null) return false;
			AbstractContainerMenu menu = player.f_36096_;
			if (!MenuMEPatternProvider.isOpenFor(menu, pos)) return false;
			if (level.m_7702_(pos) instanceof TileMEPatternProvider provider) { switch (action) { case RETURN_ITEMS -> { provider.returnToNetwork(); return true; } case SET_WORK_MODE -> { WorkModeSetting setting = WorkModeSetting.fromOrdinal(workMode); provider.setWorkMode(setting); return provider.getWorkMode() == setting; } default -> { return false; } } }
			return false;
		}
		/**
		 * Derives the level from the player; a null player passes a null level, and the first
		 * overload then returns false.
		 */
		public static boolean apply(net.minecraft.server.level.ServerPlayer player, BlockPos pos, int action, int workMode) { return apply(player == null ? null : (net.minecraft.server.level.ServerLevel) player.m_9236_(), player, pos, action, workMode); }
	}

	/** C->S: adjust the configured stack size of an ME item output bus by a delta. */
	public static final class PktMEItemOutputBusStackSize {
		/**
		 * delta may be negative; it is added to the bus's current configured size, not stored as
		 * is.
		 */
		private final BlockPos pos; private final int delta;
		public PktMEItemOutputBusStackSize(BlockPos pos, int delta) { this.pos = pos.m_7949_(); this.delta = delta; }
		public static void send(BlockPos pos, int delta) { CHANNEL.sendToServer(new PktMEItemOutputBusStackSize(pos, delta)); }
		public static void encode(PktMEItemOutputBusStackSize msg, FriendlyByteBuf buf) { buf.m_130064_(msg.pos); buf.m_130130_(msg.delta); }
		public static PktMEItemOutputBusStackSize decode(FriendlyByteBuf buf) { return new PktMEItemOutputBusStackSize(buf.m_130135_(), buf.m_130242_()); }
		public static void handle(PktMEItemOutputBusStackSize msg, Supplier<NetworkEvent.Context> ctx) { NetworkEvent.Context context = ctx.get(); context.enqueueWork(() -> { net.minecraft.server.level.ServerPlayer player = context.getSender(); if (player == null) return; apply(player, msg.pos, msg.delta); }); context.setPacketHandled(true); }
		/**
		 * Lower bound 1 with no upper bound other than int, so 0 and -4 both become 1.
		 */
		public static int clampStackSize(int requested) { return Math.max(1, requested); }
		/**
		 * Checks the open menu, the 64 distance test and the tile type in turn. The sum is done in
		 * long so it cannot overflow int; the delta bound only maps Integer.MIN_VALUE to
		 * -Integer.MAX_VALUE. Configured 2,000,000,000 plus delta 500,000,000 gives 2,500,000,000,
		 * clamped to 2,147,483,647; configured 5 plus -10 gives -5, clamped to 1. Success means
		 * the bus then reports the clamped value.
		 */
		public static boolean apply(net.minecraft.server.level.ServerPlayer player, BlockPos pos, int delta) { if (player == null) return false; AbstractContainerMenu menu = player.f_36096_; if (!MenuMEItemOutputBus.isOpenFor(menu, pos)) return false; if (player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) > 64) return false; if (!(player.m_9236_().m_7702_(pos) instanceof MEItemOutputBus bus)) return false; long adjusted = bus.getConfiguredStackSize() + Math.max(-Integer.MAX_VALUE, Math.min((long) Integer.MAX_VALUE, delta)); int clamped = (int) Math.max(1L, Math.min(Integer.MAX_VALUE, adjusted)); bus.setConfiguredStackSize(clamped); return bus.getConfiguredStackSize() == clamped; }
	}

	/** C->S: replace the configured stack size of an ME item output bus. */
	public static final class PktMEItemOutputBusStackSizeSet {
		private final BlockPos pos; private final int value;
		public PktMEItemOutputBusStackSizeSet(BlockPos pos, int value) { this.pos = pos.m_7949_(); this.value = value; }
		public static void send(BlockPos pos, int value) { CHANNEL.sendToServer(new PktMEItemOutputBusStackSizeSet(pos, value)); }
		public static void encode(PktMEItemOutputBusStackSizeSet msg, FriendlyByteBuf buf) { buf.m_130064_(msg.pos); buf.m_130130_(msg.value); }
		public static PktMEItemOutputBusStackSizeSet decode(FriendlyByteBuf buf) { return new PktMEItemOutputBusStackSizeSet(buf.m_130135_(), buf.m_130242_()); }
		public static void handle(PktMEItemOutputBusStackSizeSet msg, Supplier<NetworkEvent.Context> ctx) { NetworkEvent.Context context = ctx.get(); context.enqueueWork(() -> { net.minecraft.server.level.ServerPlayer player = context.getSender(); if (player != null) apply(player, msg.pos, msg.value); }); context.setPacketHandled(true); }
		/**
		 * Absolute set with the same menu, distance and tile checks as the delta packet; values
		 * below 1 become 1, so 0 is stored as 1. The result comes from reading the size back.
		 */
		public static boolean apply(net.minecraft.server.level.ServerPlayer player, BlockPos pos, int value) { if (player == null) return false; if (!MenuMEItemOutputBus.isOpenFor(player.f_36096_, pos)) return false; if (player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) > 64) return false; if (!(player.m_9236_().m_7702_(pos) instanceof MEItemOutputBus bus)) return false; int clamped = Math.max(1, value); bus.setConfiguredStackSize(clamped); return bus.getConfiguredStackSize() == clamped; }
	}

	/** C->S: set the exact count of one configured ME item input filter. */
	public static final class PktMEItemInputBusCount {
		/**
		 * slot indexes the menu's config slots; count is the exact new count for the filter in
		 * that slot.
		 */
		private final BlockPos pos; private final int slot; private final int count;
		public PktMEItemInputBusCount(BlockPos pos, int slot, int count) { this.pos = pos.m_7949_(); this.slot = slot; this.count = count; }
		public static void send(BlockPos pos, int slot, int count) { CHANNEL.sendToServer(new PktMEItemInputBusCount(pos, slot, count)); }
		public static void encode(PktMEItemInputBusCount msg, FriendlyByteBuf buf) { buf.m_130064_(msg.pos); buf.m_130130_(msg.slot); buf.m_130130_(msg.count); }
		public static PktMEItemInputBusCount decode(FriendlyByteBuf buf) { return new PktMEItemInputBusCount(buf.m_130135_(), buf.m_130242_(), buf.m_130242_()); }
		public static void handle(PktMEItemInputBusCount msg, Supplier<NetworkEvent.Context> ctx) { NetworkEvent.Context context = ctx.get(); context.enqueueWork(() -> { net.minecraft.server.level.ServerPlayer player = context.getSender(); if (player != null) apply(player, msg.pos, msg.slot, msg.count); }); context.setPacketHandled(true); }
		/**
		 * Counts below 1 are refused first, so clamped equals count when reached. The menu cast
		 * relies on isOpenFor. A slot whose stack reports m_41619_ true is refused, so only a
		 * filter that already has a stack can have its count changed. The new stack comes from
		 * current via m_41777_, gets the count through m_41764_, and goes to setMarked; success is
		 * read back from the bus's config inventory at the same slot index.
		 */
		public static boolean apply(net.minecraft.server.level.ServerPlayer player, BlockPos pos, int slot, int count) { if (player == null || count < 1) return false; if (!MenuMEItemInputBus.isOpenFor(player.f_36096_, pos)) return false; if (player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) > 64) return false; if (!(player.m_9236_().m_7702_(pos) instanceof MEItemInputBus bus)) return false; MenuMEItemInputBus menu = (MenuMEItemInputBus) player.f_36096_; MenuMEItemInputBus.ConfigSlot configSlot = menu.configSlotAt(slot); if (configSlot == null) return false; net.minecraft.world.item.ItemStack current = configSlot.m_7993_(); if (current.m_41619_()) return false; int clamped = Math.max(1, count); net.minecraft.world.item.ItemStack updated = current.m_41777_(); updated.m_41764_(clamped); configSlot.setMarked(updated); return bus.getConfigInventory().getStackInSlot(slot).m_41613_() == clamped; }
	}

	/** C->S: configure an ME item input bus slot with one item. */
	public static final class PktMEItemInputBusGhost {
		/**
		 * The stack is stored through m_41777_, or as ItemStack.f_41583_ when null, so the field
		 * is never null.
		 */
		private final BlockPos pos; private final int slot; private final ItemStack stack;
		public PktMEItemInputBusGhost(BlockPos pos, int slot, ItemStack stack) { this.pos = pos.m_7949_(); this.slot = slot; this.stack = stack == null ? ItemStack.f_41583_ : stack.m_41777_(); }
		public static void send(BlockPos pos, int slot, ItemStack stack) { CHANNEL.sendToServer(new PktMEItemInputBusGhost(pos, slot, stack)); }
		/**
		 * Position, slot, then the stack; decode reads them in this order.
		 */
		public static void encode(PktMEItemInputBusGhost msg, FriendlyByteBuf buf) { buf.m_130064_(msg.pos); buf.m_130130_(msg.slot); buf.m_130055_(msg.stack); }
		public static PktMEItemInputBusGhost decode(FriendlyByteBuf buf) { return new PktMEItemInputBusGhost(buf.m_130135_(), buf.m_130242_(), buf.m_130267_()); }
		public static void handle(PktMEItemInputBusGhost msg, Supplier<NetworkEvent.Context> ctx) { NetworkEvent.Context context = ctx.get(); context.enqueueWork(() -> { net.minecraft.server.level.ServerPlayer player = context.getSender(); if (player != null) apply(player, msg.pos, msg.slot, msg.stack); }); context.setPacketHandled(true); }
		/**
		 * Refused when the stack reports m_41619_ true, the bus menu for pos is not open, or the
		 * 64 distance test fails; then the block must be an MEItemInputBus and configSlotAt must
		 * resolve the slot. setMarked receives a fresh m_41777_ result, and success comes from
		 * ItemStack.m_41728_ comparing the bus's config inventory slot with the sent stack.
		 */
		public static boolean apply(net.minecraft.server.level.ServerPlayer player, BlockPos pos, int slot, ItemStack stack) { if (player == null || stack == null || stack.m_41619_() || !MenuMEItemInputBus.isOpenFor(player.f_36096_, pos) || player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) > 64) return false; if (!(player.m_9236_().m_7702_(pos) instanceof MEItemInputBus bus)) return false; MenuMEItemInputBus menu = (MenuMEItemInputBus) player.f_36096_; MenuMEItemInputBus.ConfigSlot configSlot = menu.configSlotAt(slot); if (configSlot == null) return false; configSlot.setMarked(stack.m_41777_()); return ItemStack.m_41728_(bus.getConfigInventory().getStackInSlot(slot), stack); }
	}
}
