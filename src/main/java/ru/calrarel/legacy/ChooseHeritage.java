package ru.calrarel.legacy;

public final class ChooseHeritage {
  public static void register(Object dispatcher) {
    try {
      Object root = PartyUltimate.literal("archeonchoose");
      // Every hero except "none" gets a subcommand, and every choice is routed to
      // HeritageAdminServer.deny.
      for (String h : PartyUltimate.HEROES) if (!h.equals("none")) {
        Object command = PartyUltimate.handler(PartyUltimate.literal(h), c -> choose(c, h));
        PartyUltimate.call(root, "then", command);
      }
      PartyUltimate.call(dispatcher, "register", root);
    } catch (Exception e) { System.err.println("[CALRAREL Heritage] " + e); }
  }
  static int choose(Object c, String hero) throws Exception { return HeritageAdminServer.deny(c); }
}
