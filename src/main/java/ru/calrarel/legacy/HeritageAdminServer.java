/*
 * A command handler that finds the caller through PartyUltimate reflection (context, then
 * getSource, then getPlayerOrException) and sends one fixed red chat line. The exception thrown
 * for a non-player source leaves deny and goes to its caller.
 */
package ru.calrarel.legacy;

/** Tells the player that heritage is only granted by an admin or a ceremony. */
public final class HeritageAdminServer {
  /**
   * Always returns 0, so the command never counts as a success; only a player source gets the
   * message.
   */
  public static int deny(Object context) throws Exception {
    Object source = PartyUltimate.call(context, "getSource");
    Object player = PartyUltimate.call(source, "getPlayerOrException");
    PartyUltimate.msg(
        player,
        "§cНаследие выдаёт администратор или церемония.");
    return 0;
  }
}
