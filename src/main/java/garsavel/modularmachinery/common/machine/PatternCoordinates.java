/*
 * Turns a pattern part's x, y and z JSON fields into block positions. Each axis may be absent
 * (taken as 0), a single integer, or a nonempty integer array. The result is the Cartesian product
 * of the three axes, with z varying fastest. Each axis and the total are capped at 65536, and
 * every bad input raises JsonParseException.
 */
package garsavel.modularmachinery.common.machine;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;

public final class PatternCoordinates {
   public static final int MAX_POSITIONS = 65536;

   private PatternCoordinates() {
   }

   public static List<BlockPos> expand(JsonObject part) {
      List<Integer> xs = axis(part, "x");
      List<Integer> ys = axis(part, "y");
      List<Integer> zs = axis(part, "z");
      // The product is taken in long, since three axes of 65536 values would give 2^48 and
      // overflow int. For example, x [0,1], no y and z [0,1,2] give 2 × 1 × 3 = 6 positions.
      long count = (long)xs.size() * ys.size() * zs.size();
      if (count > MAX_POSITIONS) {
         throw new JsonParseException("Coordinate expansion exceeds 65536 positions");
      } else {
         // The int cast cannot lose bits here, because count has just been checked to be at most
         // 65536.
         List<BlockPos> positions = new ArrayList<>((int)count);

         for (int x : xs) {
            for (int y : ys) {
               for (int z : zs) {
                  positions.add(new BlockPos(x, y, z));
               }
            }
         }

         return positions;
      }
   }

   private static List<Integer> axis(JsonObject part, String key) {
      if (!part.has(key)) {
         return List.of(0);
      } else {
         JsonElement value = part.get(key);
         if (!value.isJsonArray()) {
            return List.of(integer(value, key));
         } else if (value.getAsJsonArray().isEmpty()) {
            throw new JsonParseException("Coordinate '" + key + "' must not be an empty array");
         } else {
            // A LinkedHashSet drops repeats but keeps first-seen order, so [2,1,2] becomes [2,1].
            // Only distinct values count toward the limit.
            LinkedHashSet<Integer> values = new LinkedHashSet<>();

            for (JsonElement element : value.getAsJsonArray()) {
               values.add(integer(element, key));
               if (values.size() > 65536) {
                  throw new JsonParseException("Coordinate '" + key + "' exceeds 65536 values");
               }
            }

            return new ArrayList<>(values);
         }
      }
   }

   /**
    * Reads one integer with no array form; a missing key gives 0.
    */
   public static int scalar(JsonObject object, String key) {
      return object.has(key) ? integer(object.get(key), key) : 0;
   }

   private static int integer(JsonElement value, String key) {
      if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
         throw new JsonParseException("Coordinate '" + key + "' must be an integer or a nonempty integer array");
      } else {
         try {
            // intValueExact accepts 2.0 but rejects 1.5 and anything outside the int range, such
            // as 2147483648. Both failures are rethrown as JsonParseException.
            return value.getAsBigDecimal().intValueExact();
         } catch (ArithmeticException | NumberFormatException invalid) {
            throw new JsonParseException("Coordinate '" + key + "' must be a 32-bit integer", invalid);
         }
      }
   }
}
