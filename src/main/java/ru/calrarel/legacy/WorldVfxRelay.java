/*
 * Relays cinema marker commands from one player to other players in the scene's level, keeping at
 * most one scene per sender UUID. relay checks the command's first word and drops scenes older
 * than 90 seconds. A hero word opens a scene, and its body is rewritten with the center to four
 * decimals. Other words need an open scene and go only to the viewers recorded at the start. Each
 * forwarded body goes out as a VFXWATCH line through SceneDirector.send, and relay swallows any
 * Throwable.
 */
package ru.calrarel.legacy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Words that open a new scene; every one except COMBO also triggers HeroFx.cleanOld on the sender.
 */
public final class WorldVfxRelay { static final Set<String> HEROES=Set.of("NIKS","VIR","ERNEST","URIEL","AZRAIL","IVAN","BARD","MIRA","COMBO");
    /**
     * Open scenes keyed by sender UUID and shared across relay calls. A scene keeps the level and
     * center from its start, plus a nanoTime start that the 90 second expiry checks. Its viewers
     * set holds the players who received the start, and only they get later markers.
     */
    static final Map<UUID,Scene> scenes=new HashMap<>(); static class Scene{String hero;Object level;double[] center;long start;Set<UUID> viewers=new HashSet<>();Scene(String hero,Object level,double[] center){this.hero=hero;this.level=level;this.center=center;start=System.nanoTime();}}
    /**
     * Both helpers look up methods by name through SceneDirector.call; id casts the getUUID result
     * to UUID and throws ClassCastException on any other type.
     */
    static Object call(Object o,String n,Object... a)throws Exception{return SceneDirector.call(o,n,a);} static UUID id(Object o)throws Exception{return (UUID)call(o,"getUUID");}
    /**
     * Reads position() and then its x(), y() and z() as Numbers into an {x, y, z} array, the form
     * that dist and Scene.center use.
     */
    static double[] pos(Object player)throws Exception{Object p=call(player,"position");return new double[]{((Number)call(p,"x")).doubleValue(),((Number)call(p,"y")).doubleValue(),((Number)call(p,"z")).doubleValue()};}
    // Squared distance
    static double dist(double[] a,double[] b){double dx=a[0]-b[0],dy=a[1]-b[1],dz=a[2]-b[2];return dx*dx+dy*dy+dz*dz;}
    // Forwards cinema markers to other players: a hero start reaches everyone within 64 blocks, later markers only those who saw the start
    public static void relay(Object player,String command){try{if(player==null||!command.startsWith("[CALRAREL CINEMA] "))return;String body=command.substring(17).trim();String[] words=body.split(" +");String hero=words[0];if(!HEROES.contains(hero)&&!hero.equals("END")&&!hero.equals("RELEASE")&&!hero.startsWith("VFXP")&&!hero.equals("VFXFROM")&&!hero.equals("VFXTO")&&!hero.equals("FUSION"))return;UUID sender=id(player);Object level=call(player,"level");long now=System.nanoTime();scenes.entrySet().removeIf(e->now-e.getValue().start>90_000_000_000L);Scene scene=scenes.get(sender);if(HEROES.contains(hero)){double[] center=words.length==4?new double[]{Double.parseDouble(words[1]),Double.parseDouble(words[2]),Double.parseDouble(words[3])}:pos(player);scene=new Scene(hero,level,center);scenes.put(sender,scene);if(!hero.equals("COMBO")) HeroFx.cleanOld(player,hero);body=String.format(Locale.ROOT,"%s %.4f %.4f %.4f",hero,center[0],center[1],center[2]);}if(scene==null)return;if(hero.startsWith("VFXP")&&words.length==4) HeroFx.portal(player,new double[]{Double.parseDouble(words[1]),Double.parseDouble(words[2]),Double.parseDouble(words[3])});if(!(call(scene.level,"players") instanceof Iterable<?> viewers))return;for(Object viewer:viewers){UUID vid=id(viewer);if(vid.equals(sender))continue;if(HEROES.contains(hero)?!(dist(pos(viewer),scene.center)<=64.0*64.0):!scene.viewers.contains(vid))continue;scene.viewers.add(vid);SceneDirector.send(viewer,"[CALRAREL CINEMA] VFXWATCH "+sender+" "+body);}if(hero.equals("END"))scenes.remove(sender);}catch(Throwable ignored){}}}
