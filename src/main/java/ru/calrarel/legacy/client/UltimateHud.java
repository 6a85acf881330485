/*
 * Holds the ultimate-ability HUD state (hero, ticks left, state string), which receive fills from
 * four-part messages and tick counts down once per call, resetting it when the client level
 * changes. install registers a Fabric HUD element through a dynamic proxy, placed before the
 * vanilla chat element, and drawing is passed to AbilityPanel. The titles and colors maps are
 * keyed by lowercase hero ids.
 */
package ru.calrarel.legacy.client;

import java.lang.reflect.Proxy;
import java.util.Map;

public final class UltimateHud {
    static Object world; static String hero="none"; static int left; static String state="ready"; static boolean installed;
    static final Map<String,String> titles=Map.of("niks","Алый резонанс","vir","Разлом пространства","ernest","Последний суд","ivan","Чёрный карантин","azrail","Низвержение небес","uriel","Пришествие Демониума","bard","Летопись миров","mira","Сердце топи");
    static final Map<String,Integer> colors=Map.of("niks",-1500625,"vir",-4355073,"ernest",-10374,"ivan",-11212384,"azrail",-40340,"uriel",-2394631,"bard",-16022,"mira",-6754682);
    static boolean failed;
    /**
     * values[0] is ignored and a negative count is clamped to 0; hero is assigned before parsing,
     * so a bad number updates hero but leaves left and state as they were.
     */
    public static void receive(String[] values){if(values.length!=4)return;try{hero=values[1];left=Math.max(0,Integer.parseInt(values[2]));state=values[3];}catch(Exception ignored){}}
    /**
     * The proxy draws on extractRenderState, answers hashCode, equals and toString by identity,
     * and returns null for other calls; installed is set only after registration succeeds, so a
     * failed attempt is tried again on the next call.
     */
    static void install(){if(installed)return;try{Class<?> element=Class.forName("net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement");Object drawer=Proxy.newProxyInstance(element.getClassLoader(),new Class<?>[]{element},(p,m,a)->{if(m.getName().equals("extractRenderState")){draw(a[0]);return null;}return m.getName().equals("hashCode")?System.identityHashCode(p):m.getName().equals("equals")?p==a[0]:m.getName().equals("toString")?"CALRAREL Ultimate HUD":null;});Object id=PartyMenu.stat("net.minecraft.resources.Identifier","fromNamespaceAndPath","calrarel_legacy","ultimate_hud");Object before=Class.forName("net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements").getField("CHAT").get(null);PartyMenu.stat("net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry","attachElementBefore",before,id,drawer);installed=true;}catch(Exception e){System.err.println("[CALRAREL HUD registration] "+e);}}
    static void fill(Object g,int x,int y,int w,int h,int c)throws Exception{PartyMenu.call(g,"fill",x,y,x+w,y+h,c);}
    static void text(Object g,Object f,String s,int x,int y,int c)throws Exception{PartyMenu.call(g,"text",f,s,x,y,c,false);}
    /**
     * Falls back to "F8" when the key name cannot be read.
     */
    static String key(){try{return (String)PartyMenu.call(PartyMenu.call(PartyMenu.solo,"getTranslatedKeyMessage"),"getString");}catch(Exception e){return "F8";}}
    static void draw(Object g){AbilityPanel.draw(g);}
    /**
     * A new level object resets the HUD to its defaults before the countdown step.
     */
    public static void tick(Object mc){try{Object level=PartyMenu.field(mc,"level");if(level!=world){world=level;hero="none";left=0;state="ready";}if(left>0)left--;}catch(Exception ignored){}}}
