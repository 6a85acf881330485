/*
 * Turns skill and ultimate events into a text line of player id, action and duration, and sends it
 * to each player in the caster's level, but only for the one name checked in send.
 */
package ru.calrarel.legacy;

/** Sends model animation signals for one player's casts to everyone in the level. */
public final class NiksModelSignal {
    private static boolean warned;
    /**
     * Slot 2 sends attack for 20 ticks; the other slots send cast, e.g. slot 3 for 48.
     */
    public static void skill(IvanUltimate.Cast cast,int slot){ if(cast==null||slot<0||slot>3)return; send(cast.p,cast.level,slot==2?"attack":"cast",(new int[]{24,30,20,48})[slot]); }
    public static void ultimate(Object caster,int tick){ if(tick!=1)return; try{Object p=SceneDirector.f(caster,"player");send(p,SceneDirector.call(p,"level"),"ultimate",154);}catch(Exception|LinkageError e){warn(e);} }
    static void send(Object p,Object level,String action,int duration){try{if(!"ExamplePlayer".equalsIgnoreCase(PartyUltimate.name(p)))return;String s="[CALRAREL MODEL] "+PartyUltimate.id(p)+" "+action+" "+duration;if(PartyUltimate.call(level,"players") instanceof Iterable<?>it)for(Object r:it)SceneDirector.send(r,s);}catch(Exception|LinkageError e){warn(e);}}
    static void warn(Throwable e){ if(!warned){warned=true;System.err.println("[CALRAREL model signals] "+e);} }
}
