/*
 * Static helpers shared by the procedures: an id generator that fills a version-4-style UUID
 * pattern from the clock and a random source and adds a fixed prefix, and an in-place sort that
 * puts maps without a parent first.
 */
package com.example.neo4j;

import java.util.List;
import java.util.Map;
import java.util.Random;

public class Common {

    private static final Random random = new Random();

    public static String generateNodeId() {
        long time = System.currentTimeMillis();
        time += System.nanoTime(); // add more entropy

        StringBuilder uuid = new StringBuilder();
        String pattern = "xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx";

        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == 'x' || c == 'y') {
                // Each x or y takes the low hex digit of the running time plus a random 0 to 15,
                // then time is shifted one hex digit right for the next slot.
                long r = (time + random.nextInt(16)) % 16;
                time /= 16;
                if (c == 'x') {
                    uuid.append(Long.toHexString(r));
                } else {
                    // The y slot keeps only the low two bits and sets bit 3, so it is always 8, 9,
                    // a or b; for example r = 13 gives (13 & 3) | 8 = 9.
                    uuid.append(Long.toHexString((r & 0x3) | 0x8));
                }
            } else {
                uuid.append(c);
            }
        }

        return "nwtN_" + uuid.toString();
    }

    public static void sortByParentNullFirst(List<Map<String,Object>> list) {
        list.sort((map1, map2) -> {
            // A key that is present with a null value counts the same as a missing key.
            Object parent1 = map1.get("parent");
            Object parent2 = map2.get("parent");

            boolean isNull1 = (parent1 == null);
            boolean isNull2 = (parent2 == null);

            // We want nulls to appear first, so this yields:
            // -1 if map1 should come before map2,
            //  1 if map1 should come after map2,
            //  0 if equal.
            return Boolean.compare(!isNull1, !isNull2);
        });
    }



}
