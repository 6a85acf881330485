/**
 * Resolves each listed class through this class's loader without initializing it, printing one
 * line for each.
 */
public class VerifyLegion {
    public static void main(String[] args) throws Exception {
        String[] names = {"ru.calrarel.legacy.LegionSeal059","ru.calrarel.legacy.LegionStage061","ru.calrarel.legacy.ThreeUltimates","ru.calrarel.legacy.client.AbilitiesGuide"};
        for (String name : names) {
            // An unknown name throws, so later names go unchecked.
            Class<?> cls = Class.forName(name, false, VerifyLegion.class.getClassLoader());
            System.out.println("VERIFY-OK " + cls.getName());
        }
    }
}
