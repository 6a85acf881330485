/**
 * Confirms each listed class resolves through this class's loader, printing one line per name.
 */
public class VerifyLegacy {
    public static void main(String[] args) throws Exception {
        String[] names = {"ru.calrarel.legacy.LegionSeal059","ru.calrarel.legacy.LegionSeal059$Legion","ru.calrarel.legacy.LegionSeal059$Buff","ru.calrarel.legacy.LegionSeal059$Zone","ru.calrarel.legacy.ThreeUltimates"};
        for (String name : names) {
            // Passing false skips static initializers; a missing name throws
            // ClassNotFoundException and ends the run.
            Class<?> cls = Class.forName(name, false, VerifyLegacy.class.getClassLoader());
            System.out.println("VERIFY-OK: " + cls.getName());
        }
    }
}
