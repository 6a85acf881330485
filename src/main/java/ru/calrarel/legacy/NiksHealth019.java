/*
 * Gives players with the niks role a permanent +10 max-health modifier and, while their cast is
 * active, a transient +10 max-absorption ward, all through reflection. tick walks every player
 * each server tick, applies or removes the health bonus, then calls begin or end for the ward. The
 * absorption a player had before the ward is kept both in the shielded map and in an entity tag
 * holding the float's bits, so end can still strip the unspent ward after the map is cleared on a
 * server change. Each distinct error prints once and does not stop the loop.
 */
package ru.calrarel.legacy;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** Temporary +10 max health and a +10 absorption ward for the niks role. Reflection only. */
public final class NiksHealth019 {
    static final String PREFIX = "calrarel_niks_ward_";
    static final String HEALTH = "niks_health_019";
    static final String WARD = "niks_ward_019";
    /**
     * Tracks ward points still unspent. left starts at 10, and observe subtracts only drops in
     * absorption since last, so healing never refills it; e.g. last 14 and now 8 leaves left 4.
     */
    static final class Ward {
        final Object cast; float last; float left = 10f;
        Ward(Object c, float a){ cast=c; last=a; }
        void observe(float now){ left=Math.max(0f,left-Math.max(0f,last-now)); last=now; }
    }
    /**
     * Weak keys let players that are no longer referenced fall out; tick clears the map whenever
     * the server object changes.
     */
    static final Map<Object,Ward> shielded=new WeakHashMap<>();
    static final Set<String> logged=new HashSet<>(); static Object server;

    static Object call(Object o,String n,Object...a)throws Exception{return PartyUltimate.call(o,n,a);}
    static Object attr(Object e,String n)throws Exception{return call(e,"getAttribute",Class.forName("net.minecraft.world.entity.ai.attributes.Attributes").getField(n).get(null));}
    /**
     * Builds the identifier through whichever factory the parameter type of getModifier offers.
     * Two-argument factories are tried first, then parsing "calrarel_legacy:"+path.
     */
    static Object id(Object attribute,String path)throws Exception{for(Method m:attribute.getClass().getMethods())if(m.getName().equals("getModifier")&&m.getParameterCount()==1){Class<?> t=m.getParameterTypes()[0];for(String f:new String[]{"fromNamespaceAndPath","of"})try{return t.getMethod(f,String.class,String.class).invoke(null,"calrarel_legacy",path);}catch(NoSuchMethodException x){}for(String f:new String[]{"parse","tryParse"})try{return t.getMethod(f,String.class).invoke(null,"calrarel_legacy:"+path);}catch(NoSuchMethodException x){}}throw new NoSuchMethodException("attribute modifier identifier");}
    /**
     * Returns whether anything changed. Removal reports whether the modifier existed, and adding
     * returns false when one with this identifier is already present, so calling this every tick
     * never stacks bonuses.
     */
    static boolean setModifier(Object e,String attribute,String path,double amount,boolean add)throws Exception{Object instance=attr(e,attribute); if(instance==null)throw new IllegalStateException("missing "+attribute); Object ident=id(instance,path),old=call(instance,"getModifier",ident);
        if(!add){if(old!=null)call(instance,"removeModifier",ident);return old!=null;} if(old!=null)return false;
        Class<?> modifierType=Class.forName("net.minecraft.world.entity.ai.attributes.AttributeModifier"),operationType=Class.forName(modifierType.getName()+"$Operation");
        Object operation=operationType.getField("ADD_VALUE").get(null),modifier=modifierType.getConstructor(ident.getClass(),double.class,operationType).newInstance(ident,amount,operation);
        call(instance,path.equals(HEALTH)?"addPermanentModifier":"addTransientModifier",modifier); return true;}
    static float number(Object v){return ((Number)v).floatValue();} static float getAbs(Object e)throws Exception{return number(call(e,"getAbsorptionAmount"));}
    static void setAbs(Object e,float v)throws Exception{call(e,"setAbsorptionAmount",Math.max(0f,v));}
    static boolean hasRole(Object p)throws Exception{return "niks".equals(PartyUltimate.roles.get(PartyUltimate.id(p)));}
    static boolean live(Object e)throws Exception{return Boolean.TRUE.equals(call(e,"isAlive"));}
    static void warn(String where,Exception e){String key=where+e.toString(); if(logged.add(key))System.err.println("[CALRAREL Niks health] "+where+": "+e);}
    /**
     * Counts ward points still above a baseline, capped at the ward's 10; e.g. now 13 with base 4
     * gives 9.
     */
    static float remaining(float now,float base){return Math.max(0f,Math.min(10f,now-base));}
    /**
     * Stores the baseline's exact float bits as hex so it survives in a tag. baseline reverses
     * this and returns null for malformed, negative or non-finite values.
     */
    static String tag(float v){return PREFIX+Integer.toHexString(Float.floatToIntBits(v));}
    static Float baseline(String t){try{float v=Float.intBitsToFloat(Integer.parseUnsignedInt(t.substring(PREFIX.length()),16));return Float.isFinite(v)&&v>=0f?v:null;}catch(Exception x){return null;}}
    static List<String> tags(Object p)throws Exception{List<String> out=new ArrayList<>(); for(Object t:(Set)call(p,"entityTags"))if(t instanceof String s&&s.startsWith(PREFIX))out.add(s); return out;}
    /**
     * When the role is lost and the player is alive, health above the reduced maximum is cut down
     * to it.
     */
    static void health(Object p,boolean niks)throws Exception{Guards.hunger(p,niks);Patch048.balance(p,niks);setModifier(p,"MAX_HEALTH",HEALTH,10,niks);if(!niks&&live(p)){float h=number(call(p,"getHealth")),m=number(call(p,"getMaxHealth"));if(h>m)call(p,"setHealth",m);} }
    /**
     * If the same cast is already shielded, left is refreshed and the tag is rewritten as now
     * minus left, the absorption the player keeps without the ward. Old tags are removed only
     * after the new one is added, so a tag always remains. E.g. base 4, ward set to 14, then 6
     * damage: now 8, left 4, tag holds 4.
     */
    static void begin(Object p,Object c)throws Exception{Ward w=shielded.get(p); if(w!=null&&w.cast==c){float now=getAbs(p);w.observe(now);String updated=tag(Math.max(0f,now-w.left));List<String>old=tags(p);if(!old.contains(updated)&&Boolean.TRUE.equals(call(p,"addTag",updated)))for(String s:old)call(p,"removeTag",s);return;}
        // A new or different cast first ends any earlier ward, then tags the baseline before
        // absorption changes, so end can undo the ward even without the map entry.
        end(p); float base=getAbs(p); String desired=tag(base); if(!Boolean.TRUE.equals(call(p,"addTag",desired)))throw new IllegalStateException("could not mark ward");
        // last is read back after setting because the maximum may have clamped it; any failure
        // undoes the partial ward and rethrows.
        try{setModifier(p,"MAX_ABSORPTION",WARD,10,true); setAbs(p,base+10f); shielded.put(p,new Ward(c,getAbs(p)));}catch(Exception x){end(p);throw x;}}
    /**
     * Removes only unspent ward points: by left when the map has an entry, otherwise by remaining
     * against the first tag's baseline. Absorption the player had before the ward therefore stays.
     */
    static void end(Object p)throws Exception{List<String>tags=tags(p);Ward w=shielded.remove(p);boolean touched=w!=null; if(w!=null){float now=getAbs(p);w.observe(now);setAbs(p,now-Math.min(now,w.left));} else if(!tags.isEmpty()){Float base=baseline(tags.get(0));if(base!=null){float now=getAbs(p);setAbs(p,now-remaining(now,base));}}
        // After the modifier is removed, absorption is clamped to the lowered maximum, and then
        // every ward tag is dropped.
        if(touched||!tags.isEmpty()){setModifier(p,"MAX_ABSORPTION",WARD,10,false);float max=number(call(attr(p,"MAX_ABSORPTION"),"getValue"));if(getAbs(p)>max)setAbs(p,max);} for(String t:tags)call(p,"removeTag",t);} public static void cleanup(Object a){try{end(PartyUltimate.f(a,"player"));}catch(Exception e){warn("cleanup",e);}}
    /**
     * A cast counts only if it names this same player object and is in the player's current level.
     * A failure for one player is logged and the loop moves on.
     */
    @SuppressWarnings("unchecked") public static void tick(Object s,Map<?,?>casts){if(server!=s){server=s;shielded.clear();}try{for(Object p:PartyUltimate.players())try{boolean niks=hasRole(p);health(p,niks);Object c=casts.get(PartyUltimate.id(p));boolean active=niks&&c!=null&&live(p)&&PartyUltimate.f(c,"player")==p&&PartyUltimate.f(c,"level")==call(p,"level");if(active)begin(p,c);else if(shielded.containsKey(p)||!tags(p).isEmpty())end(p);}catch(Exception e){warn("player",e);}
        }catch(Exception e){warn("tick",e);} }
}
