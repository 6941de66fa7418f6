package garsavel.modularmachinery.common.selection;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.data.ModDataHolder;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Per-player corner selections keyed by player UUID, plus the export of a finished selection to a
 * machine JSON file.
 */
public final class PlayerStructureSelectionHelper {

    /**
     * Entries are created lazily by the corner setters and selectionOf. They are removed only
     * through purgeSelection, which onLogout calls.
     */
    private static final Map<UUID, StructureSelection> activeSelectionMap = new HashMap<>();
    public static StructureSelection clientSelection = null;

    /** Largest selection, in blocks, that can be saved; also the limit for each side of the box. */
    public static final int MAX_BOX_VOLUME = 65536;

    private PlayerStructureSelectionHelper() {}

    public static void setFirstCorner(Player player, BlockPos pos) {
        // Creates the entry on first use, so setting only one corner leaves a selection that is
        // neither empty nor complete.
        activeSelectionMap.computeIfAbsent(player.m_20148_(), uuid -> new StructureSelection()).setFirstCorner(pos);
    }

    public static void setSecondCorner(Player player, BlockPos pos) {
        activeSelectionMap.computeIfAbsent(player.m_20148_(), uuid -> new StructureSelection()).setSecondCorner(pos);
    }

    public static void purgeSelection(Player player) {
        if (player == null) return;
        // A null player is ignored rather than throwing.
        activeSelectionMap.remove(player.m_20148_());
    }

    public static void sendSelection(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        // selectionOf creates an entry if none exists, so a player with no selection still
        // receives a packet, with two null corners.
        StructureSelection selection = selectionOf(serverPlayer);
        ModularmachineryNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> serverPlayer),
                new ModularmachineryNetwork.PktSyncSelection(selection.getFirstCorner(),
                        selection.getSecondCorner()));
    }

    public static StructureSelection selectionOf(Player player) {
        return activeSelectionMap.computeIfAbsent(player.m_20148_(), uuid -> new StructureSelection());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        purgeSelection(event.getEntity());
    }

    public static void register(IEventBus gameBus) {
        gameBus.register(PlayerStructureSelectionHelper.class);
    }

    /** Inclusive AABB minimum corner of {@code a}/{@code b}. */
    public static BlockPos boxMin(BlockPos a, BlockPos b) {
        return new BlockPos(
                Math.min(a.m_123341_(), b.m_123341_()),
                Math.min(a.m_123342_(), b.m_123342_()),
                Math.min(a.m_123343_(), b.m_123343_())
        );
    }

    /**
     * Each axis is ordered independently. Corners (5,0,2) and (1,3,7) give min (1,0,2) and max
     * (5,3,7).
     */
    public static BlockPos boxMax(BlockPos a, BlockPos b) {
        return new BlockPos(
                Math.max(a.m_123341_(), b.m_123341_()),
                Math.max(a.m_123342_(), b.m_123342_()),
                Math.max(a.m_123343_(), b.m_123343_())
        );
    }

    /**
     * Volume of the inclusive AABB between two corners.
     * Returns {@link Long#MAX_VALUE} when any side exceeds {@link #MAX_BOX_VOLUME}, so the
     * caller can safely do {@code volume > MAX_BOX_VOLUME} without overflow.
     */
    public static long boxVolume(BlockPos a, BlockPos b) {
        // Widening to long before subtracting keeps a side length from overflowing when corners
        // lie near the int range.
        long dx = (long) boxMax(a, b).m_123341_() - boxMin(a, b).m_123341_() + 1L;
        long dy = (long) boxMax(a, b).m_123342_() - boxMin(a, b).m_123342_() + 1L;
        long dz = (long) boxMax(a, b).m_123343_() - boxMin(a, b).m_123343_() + 1L;
        // Capping each side first keeps the product within a long, since 65536^3 is 2^48. Example:
        // (0,0,0) to (2,1,3) gives 3*2*4 = 24.
        if (dx > MAX_BOX_VOLUME || dy > MAX_BOX_VOLUME || dz > MAX_BOX_VOLUME) return Long.MAX_VALUE;
        return dx * dy * dz;
    }

    public static List<BlockPos> boxPositions(BlockPos a, BlockPos b) {
        long volume = boxVolume(a, b);
        // Oversized boxes yield an empty list. Past this check the volume is at most 65536, so the
        // int cast below cannot overflow.
        if (volume > MAX_BOX_VOLUME) return List.of();
        BlockPos min = boxMin(a, b);
        BlockPos max = boxMax(a, b);
        int sizeX = max.m_123341_() - min.m_123341_() + 1;
        int sizeY = max.m_123342_() - min.m_123342_() + 1;
        int sizeZ = max.m_123343_() - min.m_123343_() + 1;
        List<BlockPos> out = new ArrayList<>((int) volume);
        // y is the outermost loop, then x, then z, which matches the order writeJson sorts by.
        for (int iy = 0; iy < sizeY; iy++) {
            for (int ix = 0; ix < sizeX; ix++) {
                for (int iz = 0; iz < sizeZ; iz++) {
                    out.add(new BlockPos(min.m_123341_() + ix, min.m_123342_() + iy, min.m_123343_() + iz));
                }
            }
        }
        return out;
    }

    /**
     * Validate the player's selection, expand it into a list of blocks, capture
     * each selected block plus any block-entity NBT, write the machine JSON file
     * into the machinery directory, and report success or failure to the player.
     *
     * Refuses on:
     * - no selection
     * - the two corners of the selection not being set yet
     * - volume > {@link #MAX_BOX_VOLUME}
     * - a missing machinery directory
     * - an invalid requested name
     * The controller position itself is left out of the captured blocks.
     */
    public static boolean finalizeSelection(Direction controllerFacing, Level level, BlockPos controllerPos, Player player) {
        return finalizeSelection(controllerFacing, level, controllerPos, player, null);
    }

    public static boolean finalizeSelection(Direction controllerFacing, Level level, BlockPos controllerPos,
                                            Player player, @Nullable String requestedName) {
        // Uses get rather than computeIfAbsent, so a player with no entry is refused without one
        // being created.
        StructureSelection sel = activeSelectionMap.get(player.m_20148_());
        if (sel == null || sel.isEmpty()) {
            player.m_5661_(Component.m_237115_("message.structurebuild.empty"),
                    false);
            return false;
        }
        // Reached when exactly one corner has been set.
        if (!sel.isComplete()) {
            player.m_5661_(Component.m_237115_("message.structurebuild.incomplete"),
                    false);
            return false;
        }

        long volume = sel.volume();
        if (volume > MAX_BOX_VOLUME) {
            player.m_5661_(Component.m_237110_("message.structurebuild.toobig",
                    String.valueOf(volume), String.valueOf(MAX_BOX_VOLUME)),
                    false);
            return false;
        }

        // These messages go out before the directory and name checks, so a player can see them and
        // then still get a failure message.
        player.m_5661_(Component.m_237110_(
                "message.structurebuild.confirmrotation", controllerFacing),
                false);

        {
            Direction face = controllerFacing;
            int degrees = 0;
            // Adds 90 for each m_122428_() step until the facing is NORTH. A NORTH controller
            // gives 0 and no rotating message.
            while (face != Direction.NORTH) {
                face = face.m_122428_();
                degrees += 90;
            }
            if (degrees != 0) {
                player.m_5661_(Component.m_237110_(
                        "message.structurebuild.confirmrotation.rotating",
                        String.valueOf(degrees)), false);
            }
        }

        if (level instanceof ServerLevel serverLevel) {
            if (serverLevel.m_7654_() != null && serverLevel.m_7654_().m_6982_()) {
                player.m_5661_(Component.m_237115_("message.structurebuild.warndedicated"),
                        false);
            }
        }

        File directory = ModDataHolder.INSTANCE.getMachineryDirectory();
        if (directory == null) {
            Modularmachinery.LOG.error("[MMCE] no machinery directory to write into: "
                    + "ModDataHolder.setup() has not run");
            player.m_5661_(Component.m_237115_("message.structurebuild.fail"),
                    false);
            return false;
        }

        // Only a requested name is checked against isValidMachineName. The default name is built
        // from safeForResourcePath and the timestamp instead.
        String baseName = requestedName == null ? machineFileName(player) : requestedName;
        if (requestedName != null && !isValidMachineName(requestedName)) {
            player.m_5661_(Component.m_237113_("机器名只能使用小写字母、数字、点、下划线和连字符"), false);
            return false;
        }
        // The selection is complete and within the limit here, so sel.positions() lists the whole
        // box.
        Selection selection = selectionAt(level, controllerPos, controllerFacing, sel.positions());

        String json = writeJson(baseName, baseName, selection);

        Optional<File> written = write(directory, baseName, json);
        if (written.isPresent()) {
            player.m_5661_(Component.m_237110_("message.structurebuild.save",
                    written.get().getName()), false);
            return true;
        } else {
            player.m_5661_(Component.m_237115_("message.structurebuild.fail"),
                    false);
            return false;
        }
    }

    /**
     * Capture every selected non-air block plus any block-entity NBT, as offsets
     * from the controller in its north-facing frame, producing a {@link Selection} ready to serialise via
     * {@link #writeJson}. The controller position itself is skipped.
     */
    public static Selection selectionAt(Level level, BlockPos controllerPos, Direction facing, List<BlockPos> selected) {
        List<BlockPos> positions = new ArrayList<>();
        // Both maps use the same offset keys as positions, which is how writeJson pairs each part
        // with its element and data.
        Map<BlockPos, String> elements = new LinkedHashMap<>();
        Map<BlockPos, CompoundTag> blockEntityData = new LinkedHashMap<>();

        for (BlockPos worldPos : selected) {
            // The controller block is never captured, even when it lies inside the box.
            if (worldPos.equals(controllerPos)) continue;
            BlockPos d = worldPos.m_121996_(controllerPos);
            // The reverse of StructureMatcher.toWorldOffset, which reads the offsets for a NORTH facing.
            BlockPos offset = switch (facing) {
                case SOUTH -> new BlockPos(-d.m_123341_(), d.m_123342_(), -d.m_123343_());
                case WEST -> new BlockPos(-d.m_123343_(), d.m_123342_(), d.m_123341_());
                case EAST -> new BlockPos(d.m_123343_(), d.m_123342_(), -d.m_123341_());
                default -> d;
            };
            BlockState state = level.m_8055_(worldPos);
            if (state.m_60795_()) continue;
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
            if (id == null) {
                // A block without a registry name can't be written to the file; skip it.
                Modularmachinery.LOG.warn("[MMCE] selected block at {} has no registry name, so it is left out of the "
                        + "generated machine", worldPos);
                continue;
            }
            // A position is added only together with its element, so every written part has an
            // element id.
            positions.add(offset);
            elements.put(offset, id.toString());
            BlockEntity be = level.m_7702_(worldPos);
            if (be != null) {
                CompoundTag tag = be.m_187482_();
                tag.m_128473_("x");
                tag.m_128473_("y");
                tag.m_128473_("z");
                blockEntityData.put(offset, tag);
            }
        }
        return new Selection(positions, elements, blockEntityData);
    }

    /**
     * Render a selection into the machine JSON string:
     * <pre>{@code
     * {
     *     "registryname": "<name>",
     *     "localizedname": "<human readable>",
     *     "parts": [
     *         { "x":N, "y":N, "z":N, "nbt":"...", "elements":"<modid:blockid>" }
     *     ]
     * }
     * }</pre>
     * offsets are emitted in a deterministic y-then-x-then-z ascending order.
     */
    public static String writeJson(String registryName, String localizedName, Selection selection) {
        // Sorting here fixes the output order, because Selection copies the maps with Map.copyOf
        // and their insertion order is lost.
        List<BlockPos> positions = new ArrayList<>(selection.positions());
        positions.sort(Comparator.comparingInt(Vec3i::m_123342_)
                .thenComparingInt(Vec3i::m_123341_)
                .thenComparingInt(Vec3i::m_123343_));

        // Line endings in the file follow the host platform.
        String newline = System.lineSeparator();
        String move = "    ";
        StringBuilder sb = new StringBuilder();
        sb.append('{').append(newline);
        // The trailing comma is always correct because "parts" always follows.
        sb.append(move).append("\"registryname\": \"").append(registryName).append("\",").append(newline);
        // A null or empty localized name drops the key entirely.
        if (localizedName != null && !localizedName.isEmpty()) {
            sb.append(move).append("\"localizedname\": \"").append(localizedName).append("\",").append(newline);
        }
        sb.append(move).append("\"parts\": [").append(newline);

        for (int i = 0; i < positions.size(); i++) {
            BlockPos pos = positions.get(i);
            sb.append(move).append(move).append('{').append(newline);
            sb.append(move).append(move).append(move).append("\"x\": ").append(pos.m_123341_()).append(',').append(newline);
            sb.append(move).append(move).append(move).append("\"y\": ").append(pos.m_123342_()).append(',').append(newline);
            sb.append(move).append(move).append(move).append("\"z\": ").append(pos.m_123343_()).append(',').append(newline);

            CompoundTag tag = selection.blockEntityData().get(pos);
            if (tag != null && !tag.m_128456_()) {
                // Ends with a comma because "elements" always follows within the same part.
                sb.append(move).append(move).append(move).append("\"nbt\": \"")
                  // SNBT may contain quotes and backslashes, which must be escaped inside a JSON string.
                  .append(escapeForJson(NbtUtils.m_178063_(tag))).append("\",").append(newline);
            }

            sb.append(move).append(move).append(move).append("\"elements\": \"")
              .append(selection.elements().getOrDefault(pos, "")).append('"').append(newline);
            sb.append(move).append(move).append('}');
            // Only parts before the last get a comma, since JSON allows no trailing comma. With no
            // positions, "parts" is an empty array.
            if (i < positions.size() - 1) sb.append(',');
            sb.append(newline);
        }

        sb.append(move).append(']').append(newline);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Generate the per-player default output filename from the player's name
     * and the current time.
     */
    public static String machineFileName(Player player) {
        // The timestamp has second resolution. Two default saves by the same player in one second
        // differ only through the " (N)" suffix added in write.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date());
        return "machine-" + safeForResourcePath(player.m_6302_()) + "-" + timestamp;
    }

    public static boolean isValidMachineName(String name) {
        // Allows lowercase letters, digits, '.', '_' and '-' only. '/' is rejected here although
        // safeForResourcePath keeps it.
        return name != null && !name.isBlank() && name.matches("[a-z0-9._-]+");
    }

    /**
     * Minecraft resource paths reject uppercase letters and a few separators
     * — replace anything not in {@code [a-z0-9/._-]} with '_' so the
     * default registry segment survives {@link ResourceLocation} parsing.
     */
    static String safeForResourcePath(String name) {
        // A null name becomes empty, giving "machine--" followed by the timestamp.
        if (name == null) return "";
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean allowed = (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || c == '/' || c == '.' || c == '_' || c == '-';
            sb.append(allowed ? c : '_');
        }
        return sb.toString();
    }

    /**
     * Write {@code json} to {@code <directory>/<baseName>.json}, walking up a zero-indexed
     * collision sequence with a " (N)" suffix if {@code baseName.json} already exists.
     *
     * <p>Uses {@link Files#write} with {@link StandardOpenOption#CREATE_NEW}, which fails atomically when the
     * file already exists; the loop retries with an incremented counter until a free name is found.
     *
     * <p>An IOException deletes a half written attempt and bails out.
     */
    public static Optional<File> write(File directory, String baseName, String json) {
        // Tries baseName.json, then "baseName (1).json" up to "baseName (999).json". Once all 1000
        // names are taken it gives up.
        for (int increment = 0; increment < 1000; increment++) {
            String suffix = increment == 0 ? "" : " (" + increment + ")";
            File out = new File(directory, baseName + suffix + ".json");
            // This check only skips names already known to exist. CREATE_NEW still decides, and a
            // race ends in the FileAlreadyExistsException branch.
            if (out.exists()) continue;
            try {
                Files.write(out.toPath(), json.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                return Optional.of(out);
            } catch (FileAlreadyExistsException ignore) {
                // Concurrent create; advance to the next increment.
            } catch (IOException e) {
                Modularmachinery.LOG.error("[MMCE] couldn't write the machine file {}", out, e);
                // Clean up the half-written file; best-effort only.
                if (out.exists() && !out.delete()) {
                    Modularmachinery.LOG.warn("[MMCE] couldn't clean up the incomplete file {}", out);
                }
                return Optional.empty();
            }
        }
        Modularmachinery.LOG.error("[MMCE] couldn't find a free file name for {}", baseName);
        return Optional.empty();
    }

    /**
     * Escape a raw SNBT string so it can be embedded as a JSON string
     * value in a machine JSON file. Only {@code "} and {@code \\} are escaped.
     */
    private static String escapeForJson(String snbt) {
        StringBuilder sb = new StringBuilder(snbt.length() + 8);
        for (int i = 0; i < snbt.length(); i++) {
            char c = snbt.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** Pure-data view of a completed selection: positions plus per-position
     *  element id and block-entity data. Produced by {@link #selectionAt}
     *  and consumed by {@link #writeJson}. */
    public record Selection(
            java.util.List<BlockPos> positions,
            java.util.Map<BlockPos, String> elements,
            java.util.Map<BlockPos, CompoundTag> blockEntityData
    ) {
        public Selection {
            // The copies make the record immutable and throw NullPointerException on any null
            // element, key or value.
            positions = java.util.List.copyOf(positions);
            elements = java.util.Map.copyOf(elements);
            blockEntityData = java.util.Map.copyOf(blockEntityData);
        }

        public boolean isEmpty() {
            return positions.isEmpty();
        }

        public int size() {
            return positions.size();
        }
    }

    public static final class StructureSelection {

        private BlockPos firstCorner, secondCorner;

        /** Empty selection used as the map seed. */
        StructureSelection() {
        }

        /** Snapshot of two corner positions (either may be {@code null}). */
        public StructureSelection(@Nullable BlockPos firstCorner, @Nullable BlockPos secondCorner) {
            // Stores m_7949_() of each argument rather than the argument itself. Either corner may
            // be null.
            this.firstCorner = firstCorner == null ? null : firstCorner.m_7949_();
            this.secondCorner = secondCorner == null ? null : secondCorner.m_7949_();
        }

        public void setFirstCorner(BlockPos pos) {
            this.firstCorner = pos.m_7949_();
        }

        public void setSecondCorner(BlockPos pos) {
            this.secondCorner = pos.m_7949_();
        }

        @Nullable
        public BlockPos getFirstCorner() { return firstCorner; }

        @Nullable
        public BlockPos getSecondCorner() { return secondCorner; }

        public boolean isComplete() {
            return firstCorner != null && secondCorner != null;
        }

        /** Whether neither corner has been set yet. */
        public boolean isEmpty() {
            return firstCorner == null && secondCorner == null;
        }

        /** Volume (in blocks) of the AABB between the two corners, or 0 if incomplete. */
        public long volume() {
            // An incomplete selection reports 0, which never exceeds the limit, so callers check
            // isComplete first, as finalizeSelection does.
            if (!isComplete()) return 0L;
            return boxVolume(firstCorner, secondCorner);
        }

        /** All positions in the AABB between the two corners (inclusive).
         *  Empty list when either corner is missing. */
        public List<BlockPos> positions() {
            if (!isComplete()) return List.of();
            return boxPositions(firstCorner, secondCorner);
        }
    }
}
